/*
 * Loads an INI-style file into a table of sections, each a table of trimmed key-value strings, and
 * answers lookups by section and key. readLine cuts text from ';' and the constructor then cuts
 * from '#', so both characters start comments. A line starting with '[' opens a section named by
 * the trimmed text up to ']', and key=value lines go into the current section. Any failure while
 * reading, such as a '[' line with no ']', becomes a RuntimeException naming the file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IniParser
{
	Hashtable sections;
	
	public IniParser(FileSystem fs, String filename)
	{
		try
		{
			InputStream input = fs.openRequired(filename);
			LineReader reader = StreamUtils.createReader(input);
			
			try
			{
				Hashtable secs = new Hashtable();
				String sec_name;
				// Stays null until a section header appears; pairs before any header go into a
				// section whose name is the empty string.
				Hashtable values = null;
				for (;;)
				{
					String s = this.readLine(reader);
					if (s == null)
					{
						break;
					}
					int index = s.indexOf('#');
					if (index >= 0)
					{
						s = s.substring(0, index);
					}
					if (s.startsWith("["))
					{
						int bracket2_index = s.indexOf(']');
						sec_name = s.substring(1, bracket2_index).trim();
						values = new Hashtable();
						// A repeated section name replaces the earlier section's table.
						secs.put(sec_name, values);
					}
					else
					{
						index = s.indexOf('=');
						if (index >= 0)
						{
							if (values == null)
							{
								values = new Hashtable();
								secs.put("", values);
							}
							String key_str = s.substring(0, index).trim();
							String val_str = s.substring(index + 1).trim();
							val_str = this.stripChar(val_str, '"');
							// Pairs with an empty key, or an empty value after quote stripping,
							// are dropped, so lookups for them fail.
							if (key_str.length() != 0 && val_str.length() != 0)
							{
								values.put(key_str, val_str);
							}
						}
					}
				}
				this.sections = secs;
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e + "\nini\u306e\u8aad\u307f\u8fbc\u307f\u5931\u6557:" + filename);
		}
	}
	
	public int sectionCount()
	{
		return this.sections.size();
	}
	
	public PropertyMap getSection(String sec_name)
	{
		Hashtable sect = (Hashtable) this.sections.get(sec_name);
		if (sect == null)
		{
			throw new RuntimeException(sec_name + ":\u305d\u3093\u306a\u30bb\u30af\u30b7\u30e7\u30f3\u306a\u3044\u3067\u3059");
		}
		// The PropertyMap wraps this section's own table, not a copy.
		return new PropertyMap(sect);
	}
	
	/**
	 * Walks the Hashtable's key order, which is hash order and not file order; index must be below
	 * sectionCount.
	 */
	public String getSectionName(int index)
	{
		Enumeration e = this.sections.keys();
		for (int i = 0; i < index; i++)
		{
			e.nextElement();
		}
		return (String) e.nextElement();
	}
	
	/**
	 * Removes at most one ch0 from each end, so a value written with surrounding double quotes,
	 * such as "abc", becomes abc.
	 */
	String stripChar(String str, int ch0)
	{
		String result = str;
		int i = 0;
		int end = result.length();
		if (result.indexOf(ch0) == 0)
		{
			i++;
		}
		if (result.length() > 0 && result.charAt(result.length() - 1) == ch0)
		{
			end--;
		}
		return result.substring(i, end);
	}
	
	public String getValue(String secname, String key)
	{
		Hashtable values = (Hashtable) this.sections.get(secname);
		if (values == null)
		{
			throw new RuntimeException(secname + ":\u305d\u3093\u306a\u30bb\u30af\u30b7\u30e7\u30f3\u306a\u3044\u3067\u3059");
		}
		String str = (String) values.get(key);
		if (str == null)
		{
			throw new RuntimeException(key + ":\u305d\u3093\u306a\u30ad\u30fc\u306a\u3044\u3067\u3059");
		}
		return str;
	}
	
	String readLine(LineReader reader) throws IOException
	{
		String str = reader.readLine();
		if (str == null)
		{
			str = null;
		}
		else
		{
			int index = str.indexOf(';');
			if (index >= 0)
			{
				str = str.substring(0, index);
			}
		}
		return str;
	}
}
