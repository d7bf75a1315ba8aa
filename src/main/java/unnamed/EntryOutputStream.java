/*
 * Output stream over an opened BaseEntity that forwards all writes to the entity's stream and
 * releases the entity when closed.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class EntryOutputStream extends OutputStream {
    OutputStream stream;
    BaseEntity entity;

    public EntryOutputStream(BaseEntity entity) throws FileNotFoundException, FileException, ErrorCodeException {
        stream = entity.openOutputStream();
        this.entity = entity;
    }

    public void close() throws IOException {
        stream.close();
        // The entity is nulled after release so a second close does not release it again.
        if(entity != null) {
            entity.release();
            entity = null;
        }
    }

    public void flush() throws IOException {
        stream.flush();
    }

    public void write(int i) throws IOException {
        stream.write(i);
    }

    public void write(byte[] bu) throws IOException {
        stream.write(bu);
    }

    public void write(byte[] bu, int off, int len) throws IOException {
        stream.write(bu, off, len);
    }
}
