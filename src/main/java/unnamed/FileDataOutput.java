/*
 * Writes primitive values and strings to a RandomAccessFile by forwarding each DataOutput3 call to
 * it unchanged, so encoding and IOException behavior follow RandomAccessFile. Closing closes the
 * file and then notifies the owning FileEntity through releaseDataOutput.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataOutput extends DataOutput3 {

    private RandomAccessFile file;
    private FileEntity handle;

    @Override
    public void close() throws IOException {
        // The handle is released only after the file closes without throwing.
        file.close();
        handle.releaseDataOutput();
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        file.writeBoolean(v);
    }

    @Override
    public void writeByte(int b) throws IOException {
        file.writeByte(b);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        // Writes only the low byte of each char, so characters above 0xFF lose their high bits.
        file.writeBytes(s);
    }

    @Override
    public void writeChar(int c) throws IOException {
        file.writeChar(c);
    }

    @Override
    public void writeChars(String s) throws IOException {
        // Writes two bytes per char, high byte first.
        file.writeChars(s);
    }

    @Override
    public void writeDouble(double d) throws IOException {
        file.writeDouble(d);
    }

    @Override
    public void writeFloat(float f) throws IOException {
        file.writeFloat(f);
    }

    @Override
    public void writeInt(int i) throws IOException {
        file.writeInt(i);
    }

    @Override
    public void writeLong(long l) throws IOException {
        file.writeLong(l);
    }

    @Override
    public void writeShort(int s) throws IOException {
        file.writeShort(s);
    }

    @Override
    public void writeUTF(String str) throws IOException {
        // Writes a two-byte length then modified UTF-8; throws UTFDataFormatException when the
        // encoded form exceeds 65535 bytes.
        file.writeUTF(str);
    }

}
