/*
 * In-memory FileSystem keyed by full path strings, holding each file's bytes in a Hashtable. It
 * can be filled from a zip archive or through add. Listings and toText walk the table's keys, so
 * their order follows Hashtable enumeration, not insertion order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MemoryFileSystem extends FileSystem
{
	final Hashtable data = new Hashtable();

	public MemoryFileSystem()
	{
	}

	/**
	 * Holds every entry of the zip archive in archive.
	 */
	public MemoryFileSystem(byte[] archive) throws java.io.IOException
	{
		// Every entry name the archive reports is read fully into memory; entries the archive
		// cannot open are skipped.
		ZipArchive zip = new ZipArchive(archive);
		Vector names = new Vector();
		zip.collectEntries(names, "");
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.elementAt(i);
			InputStream in = zip.openStream(name);
			if (in != null)
			{
				add(name, StreamUtils.readAllBytes(in, name));
			}
		}
	}

	/**
	 * One line per entry, its name and size, each line starting with indent.
	 */
	public String toText(String indent)
	{
		StringBuffer text = new StringBuffer();
		Enumeration e = data.keys();
		while (e.hasMoreElements())
		{
			String name = (String) e.nextElement();
			text.append(indent).append(name).append(' ').append(((byte[]) data.get(name)).length).append('\n');
		}
		return text.toString();
	}

	@Override
	public InputStream openStream(String path)
	{
		byte[] x = (byte[]) data.get(path);
		// Each call wraps the stored array in a new stream, so separate readers keep separate
		// positions.
		return x != null ? new ByteArrayInputStream(x) : null;
	}

	public void add(String filePath, byte[] bytes)
	{
		// A second add for the same path replaces the earlier bytes.
		data.put(filePath, bytes);
	}

	public void put(String filePath, byte[] bytes)
	{
		add(filePath, bytes);
	}

	@Override
	public void collectDirectories(Vector results, String path)
	{
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		// Adds the first path segment after the prefix: with path "img", keys "img/a/b" and
		// "img/c" add "a" and "c". A segment shared by several keys is added once for each key.
		int beginIndex = path.length();
		Enumeration e = data.keys();
		while (e.hasMoreElements())
		{
			String name = (String) e.nextElement();
			if (name.startsWith(path))
			{
				int end = name.indexOf('/', beginIndex);
				if (end < 0)
				{
					end = name.length();
				}
				String sample = name.substring(beginIndex, end);
				results.addElement(sample);
			}
		}

	}

	@Override
	public void collectEntries(Vector results, String path)
	{
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		Enumeration enumeration = data.keys();
		while (enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();
			// An empty path becomes "/", which lists every key, since stored keys need not start
			// with a slash.
			if (key.startsWith(path) || path.equals("/"))
			{
				results.addElement(key);
			}
		}
	}
}
