/*
 * Serves files packaged as application resources through ResourceStreams, and answers directory
 * queries from a listing file read by loadListing. Reading the listing and opening a file both
 * hold the same lock, so resource streams are opened one at a time. Until loadListing succeeds the
 * listing is null, and both directory queries add nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ResourceRoot extends FileSystem
{
	static String[] listing;
	public final static FileSystem instance = new ResourceRoot();
	private final static Object lock = new Object();
	
	public static void loadListing(String name, boolean verify)
	{
		if (listing == null)
		{
			try
			{
				Vector array = new Vector();
				synchronized (lock)
				{
					LineReader stream = StreamUtils.createReader(ResourceStreams.openStream("resource:///" + name));
					try
					{
						String prefix = stream.readLine();
						// The first line is a base path that is cut from each later line together
						// with the separator after it: for base C:\res, index is 7, so
						// C:\res\img\a.png becomes img/a.png.
						int index = prefix.length() + (prefix.endsWith("\\") ? 0 : 1);
						for (;;)
						{
							String s = stream.readLine();
							if (s == null || s.length() == 0)
							{
								break;
							}
							if (s.indexOf("\\.svn") < 0)
							{
								String entry = s.substring(index).trim().replace('\\', '/');
								try
								{
									// With verify set, an entry whose resource cannot be opened is
									// left out without any message.
									if (verify)
									{
										ResourceStreams.openStream("resource:///" + entry).close();
									}
									array.addElement(entry);
								}
								catch (Exception e)
								{
								}
							}
						}
						listing = new String[array.size()];
						array.copyInto(listing);
					}
					finally
					{
						stream.close();
					}
				}
			}
			catch (Exception e)
			{
				// A failed load leaves the listing null, so a later call tries again.
				listing = null;
				GameLog.printError(StringTable.lookup(225), e);
			}
		}
	}
	
	@Override
	public InputStream openStream(String filepath)
	{
		try
		{
			synchronized (lock)
			{
				byte[] bytes = StreamUtils.readAllBytes(ResourceStreams.openStream("resource:///" + filepath), filepath);
				return new ByteArrayInputStream(bytes);
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	@Override
	public void collectDirectories(Vector output, String parent_raw)
	{
		if (listing != null)
		{
			if (!parent_raw.endsWith("/"))
			{
				parent_raw = parent_raw + "/";
			}
			int index = parent_raw.length();
			for (int i = 0; i < listing.length; i++)
			{
				String path = listing[i];
				if (path.startsWith(parent_raw))
				{
					int slash = path.indexOf('/', index);
					if (slash < 0)
					{
						slash = path.length();
					}
					String name = path.substring(index, slash);
					if (!output.contains(name))
					{
						output.addElement(name);
					}
				}
			}
		}
	}
	
	@Override
	public void collectEntries(Vector output, String parent_raw)
	{
		if (listing != null)
		{
			if (!parent_raw.endsWith("/"))
			{
				parent_raw = parent_raw + "/";
			}
			int index = parent_raw.length();
			for (int i = 0; i < listing.length; i++)
			{
				String path = listing[i];
				if (path.startsWith(parent_raw) && !output.contains(path))
				{
					output.addElement(path);
				}
			}
		}
	}
}
