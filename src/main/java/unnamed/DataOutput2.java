/*
 * Forwards writes to a wrapped OutputStream and adds little-endian writers for ints and shorts.
 * This is the byte order that CountingInputStream.readInt and readUnsignedShort read back.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class DataOutput2 extends OutputStream
{
	protected OutputStream out;

	public DataOutput2(OutputStream outputStream)
	{
		out = outputStream;
	}

	public void close() throws IOException
	{
		out.close();
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	/**
	 * OutputStream.write keeps only the low 8 bits of its argument, so 0x12345678 goes out as
	 * bytes 78 56 34 12.
	 */
	public void writeInt(int v) throws IOException
	{
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}

	public void writeShort(int v) throws IOException
	{
		out.write(v);
		out.write(v >>> 8);
	}
}
