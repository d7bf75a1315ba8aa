/*
 * Reads little-endian 16- and 32-bit values from a byte-array window and exposes the current read
 * position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

class LittleEndianInputStream extends ByteArrayInputStream {

	public LittleEndianInputStream(final byte[] bytes, final int pos, final int len) {
		super(bytes, pos, len);
	}

	/**
	 * Offset into the whole backing array, not into the window given to the constructor.
	 */
	int getPosition() {
		return pos;
	}

	public long skipBytes(final long len) {
		return skip(len);
	}

	public void readFully(final byte[] bytes, final int pos, final int len) {
		// One read call copies min(len, bytes left), so any shortfall throws rather than returning
		// partial data.
		if (read(bytes, pos, len) != len) {
			throw sneakyThrow(new EOFException());
		}
	}

	public short readLittleShort() {
		// A check failure throws before pos moves, so the stream is left unchanged.
		if (pos + 2 > count) {
			throw sneakyThrow(new EOFException());
		}

		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		final short val = (short) (buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8);
		pos += 2;
		return val;
	}

	public int readUnsignedLittleShort() {
		if (pos + 2 > count) {
			throw sneakyThrow(new EOFException());
		}

		// Same layout without sign: bytes 0xFF, 0xFF give 65535 here but -1 from readLittleShort.
		final int val = buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8;
		pos += 2;
		return val;
	}

	public int readLittleInt() {
		if (pos + 4 > count) {
			throw sneakyThrow(new EOFException());
		}

		final int val = buf[pos] & 0xFF | (buf[pos + 1] & 0xFF) << 8 | (buf[pos + 2] & 0xFF) << 16 | (buf[pos + 3] & 0xFF) << 24;
		pos += 4;
		return val;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
