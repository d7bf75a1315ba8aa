package unnamed;

/** Another name of ArchiveStore. */
public class CacheArchive extends ArchiveStore {
    public CacheArchive(FileSystem fileSystem, String tag) {
        super(fileSystem, tag);
    }
}
