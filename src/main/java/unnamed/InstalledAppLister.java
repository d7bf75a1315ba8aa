/*
 * Lists the package names of installed applications by querying the PackageManager with no extra
 * flags and copying each ApplicationInfo's packageName into a new list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstalledAppLister {
    protected List getInstalledApps(Context context) {
        List list = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            list = packageManager.getInstalledApplications(0);
        }
        return list;
    }

    /**
     * Returns null, not an empty list, when the context is null or no applications are reported,
     * so callers must check for null.
     */
    @SuppressWarnings("unchecked")
    public List getInstalledPackageNames(Context context) {
        List packageNames = null;

        if (context != null) {
            List installedApplications = getInstalledApps(context);

            if ((installedApplications != null) && (installedApplications.size() != 0)) {
                packageNames = new ArrayList();
                ApplicationInfo ai;
                for (Iterator it = installedApplications.iterator(); it.hasNext();) {
                    ai = (ApplicationInfo) it.next();
                    packageNames.add(ai.packageName);
                }
            }
        }
        return packageNames;
    }
}
