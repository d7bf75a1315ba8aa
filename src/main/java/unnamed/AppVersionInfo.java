package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionInfo {
    protected String[] getVersionInfo(Context context) {
        String[] versionData = null;
        if (context != null) {
            String[] versionStrings = new String[2];
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                versionStrings[0] = packageInfo.versionName;
                versionStrings[1] = String.valueOf(packageInfo.versionCode);
                versionData = versionStrings;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionData;
    }
}
