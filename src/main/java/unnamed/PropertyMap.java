/*
 * Holds string properties in a Hashtable and reads them back as strings, numbers, booleans or
 * float arrays, with or without defaults. The table comes from a key=value text file or from an
 * IniParser section, or it starts empty; a file whose stream comes back null also gives an empty
 * map. The getters only read the table and convert on each call, so a malformed value throws
 * NumberFormatException when it is read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PropertyMap
{
	Hashtable values;
	
	public PropertyMap()
	{
		this.values = new Hashtable();
	}
	
	public PropertyMap(FileSystem fs, String filepath) throws IOException
	{
		InputStream stm = fs.openStream(filepath);
		if (stm == null)
		{
			this.values = new Hashtable();
		}
		else
		{
			try
			{
				this.values = readProperties(StreamUtils.createReader(stm));
			}
			finally
			{
				stm.close();
			}
		}
	}
	
	public PropertyMap(Hashtable table)
	{
		// Keeps the given table as its storage, so changes made through either side are seen by
		// the other.
		this.values = table;
	}
	
	/**
	 * Text from '#' onward is ignored, lines without '=' before the comment are skipped, empty
	 * values are kept, and for a repeated key the last line wins. Example: " speed = 3 # fast"
	 * stores speed with value 3.
	 */
	static Hashtable readProperties(LineReader reader) throws IOException
	{
		Hashtable result = new Hashtable();
		for (;;)
		{
			String line = reader.readLine();
			if (line == null)
			{
				break;
			}
			int commentIndex = line.indexOf('#');
			if (commentIndex < 0)
			{
				commentIndex = line.length();
			}
			int eqIndex = line.indexOf('=');
			if (eqIndex >= 0 && eqIndex <= commentIndex)
			{
				String key = line.substring(0, eqIndex).trim();
				String value = line.substring(eqIndex + 1, commentIndex).trim();
				result.put(key, value);
			}
		}
		return result;
	}
	
	public float getFloat(String name, float defaultValue)
	{
		String raw = this.getRaw(name);
		// A value that is present but empty reaches parseFloat and throws, whereas CsvReader
		// treats empty as missing.
		return raw != null ? Float.parseFloat(raw) : defaultValue;
	}
	
	public int getInt(String name, int defaultValue)
	{
		String raw = this.getRaw(name);
		return raw != null ? Integer.parseInt(raw) : defaultValue;
	}
	
	public String getString(String name, String defaultValue)
	{
		String value = (String) this.values.get(name);
		return value != null ? value : defaultValue;
	}
	
	public boolean has(String key)
	{
		return this.values.containsKey(key);
	}
	
	/**
	 * Booleans are integer text: "0" is false and any other integer is true.
	 */
	public boolean getBool(String key, boolean defaultValue)
	{
		String value = this.getOptional(key);
		return value != null ? Integer.parseInt(value) != 0 : defaultValue;
	}
	
	public String[] keys()
	{
		String[] result = new String[this.values.size()];
		Enumeration e = this.values.keys();
		for (int i = 0; e.hasMoreElements(); i++)
		{
			result[i] = (String) e.nextElement();
		}
		return result;
	}
	
	public float getFloatOr(String name, float defaultValue)
	{
		String value = this.getOptional(name);
		return value != null ? Float.parseFloat(value) : defaultValue;
	}
	
	public int getIntOr(String name, int defaultValue)
	{
		String value = this.getOptional(name);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	/**
	 * Throws a RuntimeException naming the key when the key is absent.
	 */
	public String getRequired(String name)
	{
		String value = (String) this.values.get(name);
		if (value == null)
		{
			throw new RuntimeException(name + ":\u305d\u3093\u306a\u30ad\u30fc\u306a\u3044\u3067\u3059");
		}
		return value;
	}
	
	public String getStringOr(String name, String defaultValue)
	{
		String value = this.getOptional(name);
		return value != null ? value : defaultValue;
	}
	
	public String getRaw(String name)
	{
		return (String) this.values.get(name);
	}
	
	public float[] getFloatArray(String name)
	{
		final String str = this.getRequired(name);
		// Splits on commas and trims each part, so "1, 2.5,3" gives {1.0, 2.5, 3.0}; a missing key
		// throws through getRequired.
		final String[] parts = GeneralUtil.splitByChar(str, ',');
		float[] result = new float[parts.length];
		for (int i = 0; i < parts.length; ++i)
		{
			result[i] = Float.parseFloat(parts[i].trim());
		}
		return result;
	}
	
	/**
	 * Collects the values whose key starts with prefix, ignoring case, and continues with nothing
	 * or with a digit: for prefix item, ITEM and item12 match but items does not. The order
	 * follows the Hashtable, not the file.
	 */
	public String[] getValuesWithPrefix(String prefix)
	{
		Vector list = new Vector();
		Enumeration keys = this.values.keys();

		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			if (key.length() >= prefix.length() && key.regionMatches(true, 0, prefix, 0, prefix.length()))
			{
				if (key.length() == prefix.length() || Character.isDigit(key.charAt(prefix.length())))
				{
					list.addElement(this.values.get(key));
				}
			}
		}
		
		final String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}
	
	public String getOptional(String name)
	{
		return (String) this.values.get(name);
	}
	
	/**
	 * No default: a missing key passes null to parseFloat, which throws.
	 */
	public float getFloatValue(String name)
	{
		final String value = this.getOptional(name);
		return Float.parseFloat(value);
	}
	
	/**
	 * A missing key passes null to parseInt, which throws NumberFormatException.
	 */
	public boolean getBoolValue(String name)
	{
		String value = this.getOptional(name);
		return Integer.parseInt(value) != 0;
	}
	
}
