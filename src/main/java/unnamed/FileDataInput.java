/*
 * Reads primitive values and strings from a RandomAccessFile by forwarding each DataInput2 call to
 * it unchanged. Byte order, end-of-file and IOException behavior are therefore exactly those of
 * RandomAccessFile. Closing closes the file and then notifies the owning FileEntity through
 * releaseDataInput.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataInput extends DataInput2 {

    private RandomAccessFile file;
    private FileEntity handle;

    @Override
    public void close() throws IOException {
        // The file is closed first; if file.close throws, releaseDataInput is not reached.
        file.close();
        handle.releaseDataInput();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return file.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return file.readByte();
    }

    @Override
    public char readChar() throws IOException {
        return file.readChar();
    }

    @Override
    public double readDouble() throws IOException {
        return file.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return file.readFloat();
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        file.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        file.readFully(b, off, len);
    }

    @Override
    public int readInt() throws IOException {
        return file.readInt();
    }

    @Override
    public String readLine() throws IOException {
        // RandomAccessFile.readLine turns each byte into one char, so multi-byte encodings are not
        // decoded.
        return file.readLine();
    }

    @Override
    public long readLong() throws IOException {
        return file.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return file.readShort();
    }

    @Override
    public String readUTF() throws IOException {
        // Expects a two-byte length followed by modified UTF-8, as written by writeUTF.
        return file.readUTF();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return file.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return file.readUnsignedShort();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        // May skip fewer than n bytes, for example at end of file; the return value is the count
        // actually skipped.
        return file.skipBytes(n);
    }

}
