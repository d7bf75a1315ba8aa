package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the browser, or starts an app by its package and class name, for the ad and
 * cloud notice screens.
 */
public class UrlOpener {
	public void openUrl(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent, context);
	}

	/**
	 * Does nothing unless both the package and the class name are given.
	 */
	public void launchApp(String packageName, String className, Context context) {
		if (packageName == null || className == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, className);
		startActivity(intent, context);
	}

	// A context that is not an activity (a receiver's, the application's) needs a new task.
	private static void startActivity(Intent intent, Context context) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
