/*
 * Helpers that read option descriptions from JSON objects: string and boolean arrays from named
 * arrays, an integer default from the first entry of "def", and a label built from "lab" that is
 * added to a layout.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonOptionParser {

	/**
	 * Returns 0 when "def" is missing or empty; otherwise parses its first entry, which throws
	 * NumberFormatException if it is not an integer.
	 */
	protected int parseDefaultInt(JSONObject obj) throws JSONException {
		int defaultValue=0;
		String[] defaultValueArray=getStringArray(obj, "def");
		if(defaultValueArray!=null && defaultValueArray.length!=0){
			defaultValue=Integer.parseInt(defaultValueArray[0]);
		}
		return defaultValue;
	}
	
	protected void addLabelView(JSONObject obj, Activity activity,
			LinearLayout parent, ViewGroup.LayoutParams layparam) throws JSONException {
		TextView textview = new TextView(activity);
		textview.setTextSize(17.0F);
		textview.setTextColor(Color.WHITE);

		// The label is "lab" followed by ": ", and getString throws JSONException when "lab" is
		// absent.
		String label = obj.getString("lab") + ": ";
		textview.setText(label);
		parent.addView(textview, layparam);
	}
	
	/**
	 * Returns null when obj or type is null or empty or the key is absent; each entry is read
	 * through JSONArray.getString.
	 */
	protected String[] getStringArray(JSONObject obj, String type)throws JSONException{
		String[] stringArray=null;
		if(obj!=null && type!=null && type.length()>0 && obj.has(type)){
			JSONArray array = obj.getJSONArray(type);
			int length=array.length();
			stringArray=new String[length];
			for(int i=0;i<length;i++){
				stringArray[i]=array.getString(i);
			}
		}
		return stringArray;
	}

	/**
	 * Reads "def" as integers: 0 gives false, 1 gives true, and any other value keeps the default
	 * false. Example: [1, 0, 5] gives {true, false, false}.
	 */
	protected boolean[] getBooleanArray(JSONObject obj) throws JSONException {
	    boolean[] array=null;
	    
	    if(obj!=null && obj.has("def")){
	        JSONArray beforeArray = obj.getJSONArray("def");
	        int length = beforeArray.length();
	        array=new boolean[length];
	        for (int i = 0; i < length; i ++){
	            int value=beforeArray.getInt(i);
	            switch (value) {
	            case 0:
	                array[i]=false;
	                break;
	            case 1:
	                array[i]=true;
	                break;
	            default:
	                break;
	            }
	        }
	    }
	    
	    return array;
	}
}
