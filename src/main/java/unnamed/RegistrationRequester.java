package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Asks Google's cloud messaging service (C2DM) to register this app. The answer comes back to
 * CloudReceiver as a REGISTRATION broadcast. The sender account is the C2DM_SENDER meta-data of
 * the application.
 */
public class RegistrationRequester {
	public void requestRegistration(Context context) {
		String sender = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				sender = appInfo.metaData.getString("C2DM_SENDER");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", sender);
		context.startService(intent);
	}
}
