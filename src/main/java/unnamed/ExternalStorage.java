/*
 * Reports whether external storage is mounted for reading and writing, refreshing the stored state
 * from Environment on every isExternalAvailable call.
 */
package unnamed;

import android.os.Environment;

public class ExternalStorage {

    private String storageState;

    private boolean isMounted() {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            result = true;
        }
        return result;
    }

    protected boolean isExternalAvailable() {
        storageState = Environment.getExternalStorageState();
        return isMounted();
    }
}
