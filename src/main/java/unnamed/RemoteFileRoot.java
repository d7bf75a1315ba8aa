/*
 * Serves files from an HTTP server as a FileSystem. openStream downloads one file whole into
 * memory, readAll fetches several files in one request, and the directory queries filter a path
 * list shared by all instances. openStream builds the request from baseUrl, basePath and the
 * relative path; when a reply is shorter than the full length the server reports, it keeps
 * requesting from the current offset and joins the pieces. The listing is read from a server tree
 * dump and then matched by string prefix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class RemoteFileRoot extends FileSystem
{
	/**
	 * Shared by all instances; loadListing fills it only while it is null, and exists reads it
	 * without loading.
	 */
	static String[] listing = new String[0];
	public static FileSystem sharedRoot;
	
	public String baseUrl;
	public String basePath;
	
	/**
	 * Adds a trailing slash to a non-empty basePath so that file paths can be appended directly.
	 */
	public RemoteFileRoot(String baseUrl, String basePath)
	{
		String newpath = basePath;
		if (newpath.length() > 0 && !newpath.endsWith("/"))
		{
			newpath = newpath + "/";
		}
		this.baseUrl = baseUrl;
		this.basePath = newpath;
	}
	
	@Override
	public InputStream openStream(String filepath) throws IOException
	{
		HttpConnection2 cn = null;
		String url = this.baseUrl;
		// A path that already holds a query is sent as a ready request relative to baseUrl; other
		// paths go to the download script with basePath prefixed.
		if (filepath.indexOf('?') >= 0)
		{
			url = url + filepath;
		}
		else
		{
			url = url + "dlPath.php?path=" + this.basePath + filepath + "&limit=153600" + "&guid=on&uid=NULLGWDOCOMO";
		}
		try
		{
			cn = DojaIoUtil.openHttp(url);
			System.out.println("NerRoot openInputStream_try" + (cn != null ? cn.getContentLength() : -1000L));
			if (cn == null)
			{
				return null;
			}
			int contentLen = (int)cn.getContentLength();
			int request_size = contentLen;
			// When present, the x-full_len header gives the file's total size; otherwise the
			// content length of this reply is taken as the whole file.
			String x_req_len_str = cn.getHeader("x-full_len");

			if (x_req_len_str != null)
			{
				request_size = Integer.parseInt(x_req_len_str);
			}
			// A negative size, such as an unknown content length with no header, is reported as a
			// missing file by returning null.
			if (request_size < 0)
			{
				return null;
			}

			if (contentLen >= request_size)
			{
				return new ByteArrayInputStream(DojaIoUtil.readResponseBody(cn));
			}
			else
			{
				// The body arrives in chunks; keep requesting from the current position until complete.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				// pos is the byte offset reached so far. With a full length of 200000 and replies
				// of 150000 and 50000 bytes, the first pass reads 150000, the next request carries
				// pos=150000, and the loop ends once pos reaches 200000.
				int pos = 0;
				while (true)
				{
					DataInputStream stream = null;
					
					try
					{
						stream = cn.openInput();
						int chunkLen = (int)cn.getContentLength();
						// A reply with no length, or one that claims more than the bytes still
						// missing, aborts the download.
						if (chunkLen < 0 || chunkLen > request_size - pos)
						{
							throw new IOException("invalid chunk length: " + chunkLen);
						}
						readChunk(stream, data, chunkLen);
						pos += chunkLen;
					}
					finally
					{
						if (stream != null)
						{
							stream.close();
						}
					}
					if (pos >= request_size)
					{
						break;
					}

					// Each connection is closed before the next one opens; the outer finally
					// closes the last one.
					if (cn != null)
					{
						cn.disconnect();
						cn = null;
					}
					
					cn =  DojaIoUtil.openHttpChecked(url + "&pos=" + pos);
				}
				
				return new ByteArrayInputStream(data.toByteArray());
			}
		}
		finally
		{
			if (cn != null)
			{
				cn.disconnect();
			}
		}
	}
	
	/**
	 * Copies exactly length bytes through a buffer of 1 to 4096 bytes and throws EOFException if
	 * the stream ends first; a length of 0 copies nothing.
	 */
	private static void readChunk(InputStream in, ByteArrayOutputStream out, int length) throws IOException
	{
		byte[] buffer = new byte[Math.max(1, Math.min(length, 4096))];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
	}
	
	@Override
	public void collectDirectories(Vector output, String parent_raw)
	{
		if (listing == null)
		{
			loadListing();
		}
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
	
	@Override
	public byte[][] readAll(String[] paths) throws IOException
	{
		final String url = "dlFileSetBinTry.php?&guid=on&uid=NULLGWDOCOMO";
		String urlStr = url;
		for (int i = 0; i < paths.length; ++i)
		{
			urlStr += "&f" + i + "=" + this.basePath + paths[i];
		}
		
		InputStream stream = this.openRequired(urlStr);
		DataInputStream in = new DataInputStream(stream);

		try
		{
			final int count = in.readInt();
			final Vector list = new Vector();
			for (int i = 0; i < count; ++i)
			{
				final int size = in.readInt();
				if (size > 0)
				{
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					readChunk(in, bytes, size);
					list.addElement(bytes.toByteArray());
				}
				else
				{
					list.addElement(null);
				}
			}
			final byte[][] results = new byte[list.size()][];
			list.copyInto(results);
			return results;
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Reads one path per line until the end or a blank line. It skips lines containing the text
	 * \.svn, drops the first two characters, trims, and turns backslashes into slashes. Any
	 * failure prints the stack trace and throws a RuntimeException with no message.
	 */
	public void loadListing()
	{
		if (RemoteFileRoot.listing == null)
		{
			try
			{
				Vector array = new Vector();
				LineReader stream = StreamUtils.createReader(this.openRequired("res_list_tree.php?dir=."));
				try
				{
					for (;;)
					{
						String s = stream.readLine();
						if (s == null || s.length() == 0)
						{
							break;
						}
						if (s.indexOf("\\.svn") < 0)
						{
							String trimmed_path = s.substring(2).trim().replace('\\', '/');
							array.addElement(trimmed_path);
						}
					}
					RemoteFileRoot.listing = new String[array.size()];
					array.copyInto(RemoteFileRoot.listing);
				}
				finally
				{
					stream.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException();
			}
		}
	}
	
	@Override
	public void collectEntries(Vector output, String parent_raw)
	{
		if (listing == null)
		{
			loadListing();
		}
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
	
	@Override
	public boolean exists(String path)
	{
		boolean result = false;
		for (int i = 0; i < listing.length; i++)
		{
			if (listing[i].equals(path))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
