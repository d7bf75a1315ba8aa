/*
 * Represents one named file inside a DirectoryEntity's directory and controls how it is opened,
 * sized and deleted. A static Vector shared by all instances records the FileEntity handles
 * currently open, matched by absolute path. open hands back an existing handle only when both it
 * and the request are read mode, and delete refuses while any handle for the path is registered.
 * removeOpenHandle takes handles back out of that shared list.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class LocalFile extends Entity {

    private FileStore fileSystem;

    /**
     * Created lazily by the first successful open; while null, findOpenHandle reports no open
     * handles.
     */
    private static Vector openHandles;

    private File file;

    // Constructs the entity in the specified store
    protected LocalFile(DirectoryEntity store, String name) {
        super(store, name);
        fileSystem = store;
        file = new File(store.getDirectory(), name);
    }

    /**
     * Linear search by absolute path, so two File objects naming the same path match; returns the
     * first hit or null.
     */
    private static FileEntity findOpenHandle(File target) {
        if (openHandles != null) {
            Enumeration enumerator = openHandles.elements();
            FileEntity search;
            while (enumerator.hasMoreElements()) {
                search = (FileEntity) enumerator.nextElement();
                if (search.getFile().getAbsolutePath().equals(target.getAbsolutePath())) {
                    return search;
                }
            }
        }
        return null;
    }

    protected static void removeOpenHandle(FileEntity handle) {
        // Remove all matching handles and not just the first one
        while (openHandles.removeElement(handle));
    }

    /**
     * open, delete and size all call this first, so a file missing on disk raises code 1 before
     * any other check.
     */
    private void ensureExists() throws FileException {
        if (!file.exists()) {
            throw new FileException(1, "Already deleted");
        }
    }

    protected File getFile() {
        return file;
    }

    @Override
    public BaseEntity open(int flag) throws FileException {
        boolean valid = false;
        ensureExists();
        // Read, write and read-write
        int[] modes = new int[] { 0, 1, 2 };
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == flag) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid mode.");
        }
        // An existing handle can be shared only when it and the new request are both read mode
        // (0); any other combination throws code 3.
        FileEntity entity = findOpenHandle(file);
        if (entity != null) {
            if (entity.getMode() != 0) {
                throw new FileException(3, "Already opened for output");
            }
            if (flag != 0) {
                throw new FileException(3, "open for writing is prohibited");
            }
        }
        // Mode 2 must pass both the read and the write permission checks, so it enters both
        // blocks.
        if (flag == 0 || flag == 2) {
            if (!file.canRead()) {
                throw new FileException(5, file.getName() + ": Permission denied");
            }
        }
        if (flag == 1 || flag == 2) {
            if (!file.canWrite()) {
                throw new FileException(5, file.getName() + ": Permission denied");
            }
        }
        // A new FileEntity is registered only when none existed; a shared read handle is returned
        // without adding a duplicate entry.
        if (entity == null) {
            entity = new FileEntity(this, flag);
            if (openHandles == null) {
                openHandles = new Vector();
            }
            openHandles.addElement(entity);
        }
        return entity;
    }

    /**
     * Returns false instead of throwing when the file already exists.
     */
    protected boolean create() throws IOException {
        return file.createNewFile();
    }

    @Override
    public void delete() throws FileException {
        ensureExists();
        if (findOpenHandle(file) != null) {
            throw new FileException(3, "This file is in-use");
        }
        file.delete();
    }

    @Override
    public long size() throws FileException {
        ensureExists();
        return file.length();
    }
}
