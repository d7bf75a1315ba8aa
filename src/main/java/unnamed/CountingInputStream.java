/*
 * Wraps another InputStream and forwards every standard stream call to it unchanged. It adds
 * little-endian readers for 32-bit and unsigned 16-bit values, built from single-byte reads on the
 * same source.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream
{
	protected InputStream source;

	public CountingInputStream(InputStream inputStream)
	{
		source = inputStream;
	}

	public int available() throws IOException
	{
		return source.available();
	}

	public void close() throws IOException
	{
		source.close();
	}

	public synchronized void mark(int readLimit)
	{
		source.mark(readLimit);
	}

	public boolean markSupported()
	{
		return source.markSupported();
	}

	public int read() throws IOException
	{
		return source.read();
	}

	public int read(byte[] b) throws IOException
	{
		return source.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return source.read(b, off, len);
	}

	/**
	 * Assembles four bytes lowest first, so bytes 0x78 0x56 0x34 0x12 give 0x12345678. End of
	 * stream at the first byte raises EOFException.
	 */
	public int readInt() throws IOException
	{
		int first = source.read();
		if (first >= 0)
		{
			first |= (source.read() << 8);
			first |= (source.read() << 16);
			first |= (source.read() << 24);
			return first;
		}
		else
		{
			throw new EOFException();
		}
	}

	/**
	 * Passes the raw read result through, so end of stream comes back as -1 rather than as an
	 * exception.
	 */
	public int readUnsignedByte() throws IOException
	{
		return source.read();
	}

	/**
	 * Low byte first: bytes 0x34 then 0x12 yield 0x1234.
	 */
	public int readUnsignedShort() throws IOException
	{
		int result = source.read();
		if (result >= 0)
		{
			result |= (source.read() << 8);
			return result;
		}
		else
		{
			throw new EOFException();
		}
	}

	public synchronized void reset() throws IOException
	{
		source.reset();
	}

	public long skip(long n) throws IOException
	{
		return source.skip(n);
	}
}
