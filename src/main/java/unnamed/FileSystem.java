/*
 * Abstract file source whose subclasses supply openStream, which returns null for a missing file,
 * and the two name collectors. The shared methods here build batch reads, required opens,
 * existence checks and array or Vector listings on top of those three. A process-wide instance can
 * be kept in the static current field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class FileSystem
{
	/**
	 * Stays null until something assigns it; getInstance just returns it.
	 */
	public static FileSystem current;

	public static FileSystem getInstance()
	{
		return current;
	}


	/**
	 * Result slots line up with filenames. A null name, or a file that openStream cannot find,
	 * leaves its slot null. Each opened stream is closed even if reading it throws.
	 */
	public byte[][] readAll(String[] filenames) throws IOException
	{
		byte[][] data = new byte[filenames.length][];
		for (int i = 0; i < filenames.length; i++)
		{
			if (filenames[i] != null)
			{
				InputStream in = openStream(filenames[i]);
				if (in != null)
				{
					try
					{
						data[i] = StreamUtils.readAllBytes(in, filenames[i]);
					}
					finally
					{
						in.close();
					}
				}
			}
		}
		return data;
	}

	/**
	 * ファイルを開く。見つからなければnullを返す。
	 */
	public abstract InputStream openStream(String name) throws IOException;

	/**
	 * 指定ディレクトリ直下の名前を集める
	 */
	public abstract void collectDirectories(Vector results, String filename);

	/**
	 * Fails on the first null slot, including slots whose name was itself null.
	 */
	public final byte[][] readAllRequired(String[] filenames) throws IOException
	{
		byte[][] data = readAll(filenames);
		for (int i = 0; i < filenames.length; i++)
		{
			if (data[i] == null)
			{
				throw new IOException("fileNotFound " + filenames[i]);
			}
		}
		return data;
	}

	public InputStream openRequired(String path) throws IOException
	{
		InputStream in = openStream(path);
		if (in == null)
		{
			throw new IOException(path + ":file not found");
		}
		return in;
	}

	public abstract void collectEntries(Vector results, String filename);

	public DataInputStream openDataStream(String path) throws IOException
	{
		return new DataInputStream(openRequired(path));
	}

	/**
	 * Existence means openStream returned a stream, which is then closed at once.
	 */
	public boolean exists(String path) throws IOException
	{
		InputStream stream = openStream(path);
		if (stream == null)
		{
			return false;
		}
		stream.close();
		return true;
	}

	public final String[] listDirectoryNames(String path)
	{
		Vector v = new Vector();
		collectDirectories(v, path);
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	public final Vector listDirectoryVector(String path)
	{
		Vector v = new Vector();
		collectDirectories(v, path);
		return v;
	}

	public final String[] listEntryNames(String path)
	{
		Vector v = new Vector();
		collectEntries(v, path);
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
}
