/*
 * Storage root that accepts only the paths "/ext0" and "/ext1" and hands out directory stores
 * named from open-option bits. The constructor rejects any other path. createFolder merges the
 * flags and mode into one value and takes the base directory from the activity's files directory
 * for the first root. It then builds a DirectoryEntity at the base plus "/SVC" plus that value as
 * four decimal digits.
 */
package unnamed;

import android.app.Activity;

public class AppStorageRoot extends FileSystem2 {
    private static final String[] ROOT_PATHS = { "/ext0", "/ext1" };

    private String path;
    private Activity activity;

    /**
     * The superclass is given the path before it is validated; a null path then throws
     * NullPointerException and any other unlisted path throws IllegalArgumentException.
     */
    public AppStorageRoot(String path, StorageConfig config, Activity activity) {
        super(path, config);

        if (path == null) {
            throw new NullPointerException();
        }
        boolean found = false;
        for (int i = 0; i < ROOT_PATHS.length; i++) {
            if (path.equals(ROOT_PATHS[i])) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException();
        }
        this.path = path;
        this.activity = activity;
    }

    @Override
    public FileStore createFolder(OpenOptions options) {
        if (options == null) {
            throw new NullPointerException();
        }
        // Only DefaultOpenOptions can be used, since the flags and mode are read from it.
        if (!(options instanceof DefaultOpenOptions)) {
            throw new IllegalArgumentException();
        }
        DefaultOpenOptions opt = (DefaultOpenOptions) options;
        int flags = opt.getFlags();
        int mode = opt.getMode();
        flags |= mode;
        // bit 2 takes precedence over bit 4
        if ((flags & 2) != 0 && (flags & 4) != 0) {
            flags ^= 4;
        }
        final String base;
        if (path.equals(ROOT_PATHS[0])) {
            base = activity.getFilesDir().getPath(); 
        } else {
            base = null;
        }
        // For example, flags 6 has both bit values 2 and 4 set, so the 4 is cleared, leaving 2,
        // and the name becomes "/SVC0002".
        String svcName = "/SVC" + String.format("%04d", flags);
        String fullPath = base + svcName;
        
        return new DirectoryEntity(this, options, fullPath);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
