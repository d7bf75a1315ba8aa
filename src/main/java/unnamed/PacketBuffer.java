package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A growable byte buffer written through DataOutput, big-endian; written values can be patched in
 * place.
 */
public class PacketBuffer extends ByteArrayOutputStream implements DataOutput {

    public PacketBuffer() {
        this(256);
    }

    public PacketBuffer(int capacity) {
        super(capacity);
    }

    /** The backing array; the first size() bytes are the written data. */
    public byte[] getBuffer() {
        return this.buf;
    }

    public byte[] data() {
        return this.buf;
    }

    public int position() {
        return this.count;
    }

    /** Overwrites two bytes at pos with v, high byte first. */
    public void writeShortAt(int pos, int v) {
        this.buf[pos] = (byte) (v >>> 8);
        this.buf[pos + 1] = (byte) v;
    }

    /**
     * Overwrites the one-byte length of a sub-command whose counted span starts at pos, one byte
     * into its frame: the length byte follows the rest of the 6-byte header and the kind byte.
     */
    public void patchLength(int pos, int length) {
        this.buf[pos + 6] = (byte) length;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void close() {
    }

    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeShort(int v) {
        write(v >>> 8);
        write(v);
    }

    public void writeChar(int v) {
        writeShort(v);
    }

    public void writeInt(int v) {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    public void writeChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    /** Modified UTF-8 with a two-byte length, as DataOutputStream writes it. */
    public void writeUTF(String s) {
        try {
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            new DataOutputStream(tmp).writeUTF(s);
            tmp.writeTo(this);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
