package unnamed;

import android.util.Log;

/**
 * Debug log of a labelled value.
 */
public class LogHelper {
	public static void log(String label, String value) {
		Log.d("LogHelper", label + value);
	}
}
