package unnamed;

/**
 * A named file in a folder; open() gives access to its contents.
 */
public abstract class Entity {
    private final FileStore store;
    private final String name;

    protected Entity(FileStore store, String name) {
        this.store = store;
        this.name = name;
    }

    /** mode 0 read, 1 write, 2 read and write */
    public abstract BaseEntity open(int mode) throws FileException;

    public abstract void delete() throws FileException;

    public abstract long size() throws FileException;
}
