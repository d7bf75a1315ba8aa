/*
 * Wraps another input stream, adds readers for little-endian values, and forwards the standard
 * InputStream calls unchanged to the wrapped stream. Multi-byte values are built lowest byte
 * first, so the bytes 0x34 0x12 read as 0x1234.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream2 extends InputStream {
    protected InputStream in;

    public LittleEndianInputStream2(InputStream in) {
        this.in = in;
    }

    /**
     * Returns whatever the wrapped skip reports, which may be fewer than n bytes.
     */
    public long skipBytes(long n) throws IOException {
        return in.skip(n);
    }

    public void readFully(byte[] b) throws IOException {
        // A single read call must fill the whole array; any shorter count, including -1 at end of
        // stream, throws EOFException.
        if (in.read(b) != b.length) {
            throw new EOFException();
        }
    }

    public boolean readBoolean() throws IOException {
        return (in.read() != 0);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    public byte readByte() throws IOException {
        return (byte) in.read();
    }

    public int readUnsignedByte() throws IOException {
        return in.read();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public short readShortLE() throws IOException {
        int ch1 = in.read();
        if (ch1 < 0) {
            throw new EOFException();
        }
        // The first byte is the low byte, and the cast keeps only 16 bits, so 0xFF 0xFF reads as
        // -1.
        return (short)(ch1 | (in.read() << 8));
    }

    public int readUnsignedShortLE() throws IOException {
        int ch1 = in.read();
        if (ch1 < 0) {
            throw new EOFException();
        }
        // Same byte order as readShortLE but without the cast, so 0xFF 0xFF reads as 65535.
        return ch1 | (in.read() << 8);
    }

    public int readIntLE() throws IOException {
        int ch1 = in.read();
        if (ch1 < 0) {
            throw new EOFException();
        }
        // Four bytes, lowest first: 0x78 0x56 0x34 0x12 gives 0x12345678.
        return ch1 |
            (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
    }

    public float readFloatLE() throws IOException {
        // Assembles four bytes lowest first, as readIntLE does, and reinterprets them as an IEEE
        // 754 float; 0x00 0x00 0x80 0x3F gives 1.0f.
        return Float.intBitsToFloat(
                in.read() |
                (in.read() << 8) |
                (in.read() << 16) |
                (in.read() << 24));
    }

    @Override
    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return in.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }
}
