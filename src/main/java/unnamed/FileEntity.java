/*
 * Open handle on a file that allows at most one input stream and one output stream at a time,
 * limited by its access mode. Mode 1 refuses reading, mode 0 refuses writing, and an open
 * DataInput or DataOutput blocks both kinds of stream. When a stream closes, it calls back the
 * matching release method so another can be opened. close shuts whatever streams and data views
 * are still held, passes this handle to LocalFile.removeOpenHandle and marks the handle closed.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルエンティティの実装
 */
public class FileEntity extends BaseEntity {
    /**
     * Once set, checkOpen throws for every later stream request, and further close calls do
     * nothing.
     */
    private boolean closed;
    private FileDataInput dataInput = null;
    private FileDataOutput dataOutput = null;
    private FileEntityInputStream inputStream = null;
    private FileEntityOutputStream outputStream = null;
    private int mode;
    private File file;

    protected FileEntity(LocalFile localFile, int mode) {
        super(localFile, mode);
        this.mode = mode;
        this.file = localFile.getFile();
    }
    
    /**
     * The deleted-file check comes first, so a deleted file reports FileException code 1 even
     * after the handle was closed.
     */
    private void checkOpen() throws FileException {
        if (!file.exists()) {
            throw new FileException(1, "Already deleted");
        }
        if (closed) {
            throw new RuntimeException("Illegal file entity state.");
        }
    }

    protected File getFile() {
        return file;
    }

    protected int getMode() {
        return mode;
    }
    
    @Override
    public synchronized void close() throws IOException {
        // Only the first call does any work. It still runs checkOpen, so if the file was deleted
        // it throws FileException before anything is released and leaves closed false.
        if (!closed) {
            checkOpen();
            LocalFile.removeOpenHandle(this);
            if (dataInput != null) {
                dataInput.close();
                dataInput = null;
            }
            if (dataOutput != null) {
                dataOutput.close();
                dataOutput = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            closed = true;
        }
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException, FileException, ErrorCodeException {
        checkOpen();
        if (mode == 1) {
            throw new ErrorCodeException(1, "This file is opened in WRITE_ONLY mode");
        }
        if ((dataInput != null) || (dataOutput != null)) {
            throw new ErrorCodeException(1, "Now DataInput/DataOutput is opened");
        }
        // Only one input stream may be open at a time. The slot frees up when that stream's close
        // calls releaseInputStream.
        if (inputStream != null) {
            throw new ErrorCodeException(1, "Multiple open of the same stream is prohibited");
        }
        inputStream = new FileEntityInputStream(this);
        return inputStream;
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException, FileException, ErrorCodeException {
        checkOpen();
        if (mode == 0) {
            throw new ErrorCodeException(1, "This file is opened in READ_ONLY mode");
        }
        if ((dataInput != null) || (dataOutput != null)) {
            throw new ErrorCodeException(1, "Now DataInput/DataOutput is opened");
        }
        // As with input, a second output stream is refused until the first one's close calls
        // releaseOutputStream.
        if (outputStream != null) {
            throw new ErrorCodeException(1, "Multiple open of the same stream is prohibited");
        }
        outputStream = new FileEntityOutputStream(this);
        return outputStream;
    }

    /**
     * The release methods only clear a slot and close nothing themselves; the stream classes call
     * them after closing the file.
     */
    protected void releaseDataInput() {
        dataInput = null;
    }

    protected void releaseDataOutput() {
        dataOutput = null;
    }

    protected void releaseInputStream() {
        inputStream = null;
    }

    protected void releaseOutputStream() {
        outputStream = null;
    }
}
