package unnamed;

/** Another name of FileSystem; getCode is its getInstance, the file system texts load from. */
public abstract class Language extends FileSystem {
    public static FileSystem getCode() {
        return getInstance();
    }
}
