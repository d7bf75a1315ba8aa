/*
 * Directory-backed store that creates its folder when constructed and hands out LocalFile entries
 * inside it. Name lookups compare against the directory listing without regard to case. openEntity
 * fails with code 1 when no name matches, and createEntity fails with code 2 when one already
 * does. createEntity also checks every creation option through supportsOption before it creates
 * anything.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * ディレクトリエントリの実装
 */
public class DirectoryEntity extends FileStore {
    private FileSystem2 root;
    private OpenOptions options;
    private File directory;
    
    protected DirectoryEntity(FileSystem2 root, OpenOptions options, String path) {
        super(root, options, path);
        this.root = root;
        this.options = options;
        directory = new File(path);
        // Creates the directory along with any missing parent directories when it does not exist
        // yet.
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }
    
    /**
     * Upper-cases both sides, so "a.txt" matches "A.TXT". A listing that comes back null, such as
     * for a path that is not a directory, counts as no match.
     */
    private boolean existsIgnoreCase(String name) {
        boolean found = false;
        String[] names = directory.list();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].toUpperCase().equals(name.toUpperCase())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    protected File getDirectory() {
        return directory;
    }
    
    @Override
    public Entity openEntity(String name) throws FileException {
        if (name == null) {
            throw new NullPointerException();
        }
        if (!existsIgnoreCase(name)) {
            throw new FileException(1, name + ": No such file or directory");
        }
        return new LocalFile(this, name);
    }

    @Override
    public Entity createEntity(String name, CreateOption[] createOptions)
            throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // A null options array skips these checks. A null element throws NullPointerException, and
        // an unsupported option class throws IllegalArgumentException, both before the name is
        // checked or a file is created.
        if (createOptions != null) {
            for (int i = 0; i < createOptions.length; i++) {
                if (createOptions[i] == null) {
                    throw new NullPointerException();
                }
                if (!supportsOption(createOptions[i].getClass())) {
                    throw new IllegalArgumentException();
                }
            }
        }
        if (existsIgnoreCase(name)) {
            throw new FileException(2);
        }
        LocalFile localFile = new LocalFile(this, name);
        localFile.create();
        return localFile;
    }

    /**
     * Throws for a null class or one that is not a CreateOption; otherwise returns true only for
     * subtypes of CreateFileOption or CreateDirectoryOption.
     */
    @Override
    public boolean supportsOption(Class optionClass) {
        boolean supported = true;
        if (optionClass == null) {
            throw new NullPointerException();
        }
        if (!CreateOption.class.isAssignableFrom(optionClass)) {
            throw new IllegalArgumentException();
        }
        if (!CreateFileOption.class.isAssignableFrom(optionClass)
                && !CreateDirectoryOption.class.isAssignableFrom(optionClass)) {
            supported = false;
        }
        return supported;
    }
}
