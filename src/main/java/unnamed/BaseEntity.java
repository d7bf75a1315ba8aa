package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open file; its streams are released by close().
 */
public abstract class BaseEntity {
    private final Entity entity;
    private final int mode;

    protected BaseEntity(Entity entity, int mode) {
        this.entity = entity;
        this.mode = mode;
    }

    public abstract void close() throws IOException;

    public abstract InputStream openInputStream() throws FileNotFoundException, FileException, ErrorCodeException;

    public abstract OutputStream openOutputStream() throws FileNotFoundException, FileException, ErrorCodeException;

    public void release() throws IOException {
        close();
    }
}
