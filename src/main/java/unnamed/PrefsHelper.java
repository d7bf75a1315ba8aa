/*
 * Typed get and put for shared preferences, choosing the accessor by a type code from 1 to 5. The
 * public methods fetch the context's default preferences and delegate to the protected overloads,
 * which check their arguments and switch on the code.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

	// prefType: 1 boolean, 2 float, 3 int, 4 long, 5 string
	protected Object readPref(SharedPreferences prefs,String key,Context context,int prefType){
		Object value=null;
		// Invalid arguments return null. Missing keys give -1 for int, long and float, false for
		// boolean and null for string, so a stored -1 looks the same as no value.
		if(prefs==null || key==null || key.length()==0 || context==null || prefType<=0 || prefType>5){
			return value;
		}
		
		switch(prefType){
			case 5:
				value=prefs.getString(key, null);
				break;
			case 4:
				value=Long.valueOf(prefs.getLong(key, -1L));
				break;
			case 3:
				value=Integer.valueOf(prefs.getInt(key, -1));
				break;
			case 1:
				value=Boolean.valueOf(prefs.getBoolean(key, false));
				break;
			case 2:
				value=Float.valueOf(prefs.getFloat(key, (float)-1.0));
				break;
		}
		
		return value;
	}
	
	public Object readPref(String key, Context context, int prefType){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return readPref(prefs, key, context, prefType);
	}
	protected void writePref(SharedPreferences prefs, String key, Object value, Context context, int prefType){
		// Bad arguments, including a null value, write nothing; the value must match the type code
		// or the cast throws ClassCastException, for example code 3 needs an Integer.
		if(prefs==null || key==null || key.length()==0 || value==null || context==null || prefType<=0 || prefType>5){
			return;
		}
		SharedPreferences.Editor editor=prefs.edit();
		
		switch(prefType){
		case 5:
			editor.putString(key, (String)value);
			break;
		case 4:
			editor.putLong(key, ((Long)value).longValue());
			break;
		case 3:
			editor.putInt(key, ((Integer)value).intValue());
			break;
		case 1:
			editor.putBoolean(key, ((Boolean)value).booleanValue());
			break;
		case 2:
			editor.putFloat(key, ((Float)value).floatValue());
			break;
	}
    // commit() writes synchronously, so the value is saved before the method returns.
    editor.commit();
	}
	
	public void writePref(String key, Object value, Context context, int prefType){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		writePref(prefs, key, value, context, prefType);
	}
	
}
