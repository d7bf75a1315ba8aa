package unnamed;

/**
 * A storage device root such as "/ext0"; its folders are opened with open options.
 */
public abstract class FileSystem2 {
    private final String path;
    private final StorageConfig config;

    protected FileSystem2(String path, StorageConfig config) {
        this.path = path;
        this.config = config;
    }

    /** The root of the device at path, made by the running engine; null when it has none. */
    public static FileSystem2 open(String path) {
        return GlEngine.instance.createFont(path);
    }

    public abstract FileStore createFolder(OpenOptions options);

    public abstract boolean isAvailable();
}
