package unnamed;

import java.io.IOException;

/**
 * A folder of a storage root, holding entities by name.
 */
public abstract class FileStore {
    private final FileSystem2 root;
    private final OpenOptions options;
    private final String path;

    protected FileStore(FileSystem2 root, OpenOptions options, String path) {
        this.root = root;
        this.options = options;
        this.path = path;
    }

    public abstract Entity openEntity(String name) throws FileException;

    public abstract Entity createEntity(String name, CreateOption[] createOptions) throws IOException;

    public abstract boolean supportsOption(Class optionClass);

    public Entity getEntity(String name) throws FileException {
        return openEntity(name);
    }
}
