/*
 * Parses comma-separated text held in memory into rows of string cells and reads those cells by
 * header name or by column index. A byte constructor counts newline bytes for rowCount, wraps the
 * bytes in a character reader and consumes one or two header rows. readDefaults may then take the
 * next row as fallback values, and each nextRow call replaces row with the next non-blank record.
 * findValue maps a header name to its column and falls back to defaults when the cell is empty,
 * and the typed getters build on it. readRow reuses the cells and cell buffers, so every call on
 * one instance shares that parsing state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class CsvReader
	implements PropertyReader
{
	/**
	 * Row read by readDefaults; when set, an empty cell in row is replaced by the cell at the same
	 * column here.
	 */
	String[] defaults;
	/**
	 * Counts rows returned by readRow, including header and defaults rows, and appears in the
	 * missing-value error thrown by getRequired.
	 */
	int lineNumber;
	/**
	 * Column names searched by findValue; they stay empty when headerMode is 0, so lookups by name
	 * then find nothing.
	 */
	public String[] headers;
	private final Vector cells;
	private final StringBuffer cell;
	/**
	 * Holds the name argument of the byte constructors, which is the file path when built from a
	 * FileSystem, not the charset; the pseudo-row constructor sets it empty.
	 */
	public final String encoding;
	/**
	 * Estimated data rows: the newline count plus one for an unterminated last line, minus the
	 * header rows; blank lines are counted too, though nextRow skips them.
	 */
	public int rowCount;
	private Reader reader;
	public String[] row;
	
	public CsvReader(FileSystem fs, String filepath) throws IOException
	{
		this(StreamUtils.readBytes(fs, filepath), filepath, 1);
	}
	
	public CsvReader(FileSystem fs, String filepath, int headerMode) throws IOException
	{
		this(StreamUtils.readBytes(fs, filepath), filepath, headerMode);
	}
	
	public CsvReader(FileSystem fs, String filepath, String encoding) throws IOException
	{
		this(StreamUtils.readBytes(fs, filepath), filepath, 1, encoding);
	}
	
	/**
	 * bytes must hold at least one byte, because the last byte is read to detect an unterminated
	 * final line.
	 */
	public CsvReader(byte[] bytes, String name, int headerMode) throws UnsupportedEncodingException
	{
		headers = new String[0];
		this.cells = new Vector(0x10);
		this.cell = new StringBuffer(0x40);
		this.encoding = name;
		this.rowCount = 0;
		// Example: "id,n\n1,a\n2,b" has two newline bytes and no trailing newline, so rowCount
		// becomes 3, then 2 after a single header row is consumed.
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == 0xa)
			{
				this.rowCount++;
			}
		}
		if (bytes[bytes.length - 1] != 0xa)
		{
			this.rowCount++;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		// Decodes with StreamUtils.charset; the four-argument constructor takes a charset name
		// instead.
		this.reader = new InputStreamReader(stream, StreamUtils.charset);
		this.readHeaders(headerMode);
	}
	
	/**
	 * An unknown charset name raises UnsupportedEncodingException, which is passed on undeclared
	 * through sneakyThrow.
	 */
	public CsvReader(byte[] bytes, String name, int headerMode, String encoding)
	{
		try
		{
			headers = new String[0];
			this.cells = new Vector(0x10);
			this.cell = new StringBuffer(0x40);
			this.encoding = name;
			this.rowCount = 0;
			for (int i = 0; i < bytes.length; i++)
			{
				if (bytes[i] == 0xa)
				{
					this.rowCount++;
				}
			}
			if (bytes[bytes.length - 1] != 0xa)
			{
				this.rowCount++;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			this.reader = new InputStreamReader(stream, encoding);
			this.readHeaders(headerMode);
		}
		catch (UnsupportedEncodingException e)
		{
			throw sneakyThrow(e);
		}
	}
	
	// タイトル行とデータ行を突っ込んで行を擬似的に作るためのメソッド。
	public CsvReader(String[] csv_headers, String[] csv_row)
	{
		headers = new String[0];
		this.cells = new Vector(0x10);
		this.cell = new StringBuffer(0x40);
		this.headers = csv_headers;
		// No reader is attached, so only the accessors that read row, headers and defaults apply
		// to this instance.
		this.row = csv_row;
		this.rowCount = 1;
		this.encoding = "";
	}
	
	/**
	 * Returns the first matching index, so when header names repeat, the later columns cannot be
	 * reached by name.
	 */
	private static int indexOfName(String[] names, String name)
	{
		int result = -1;
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	public float getFloat(String name, float val_if_no_such)
	{
		String s = this.findValue(name);
		if (s != null && s.length() != 0)
		{
			return Float.parseFloat(s);
		}
		else
		{
			return val_if_no_such;
		}
	}
	
	/**
	 * Uses the cell when the column exists in row and is non-empty, otherwise the defaults cell;
	 * returns the fallback when both are missing or empty, and throws NumberFormatException for
	 * non-numeric text.
	 */
	public int getIntAt(int column, int val_if_no_such)
	{
		String str;
		if (column < this.row.length && this.row[column].length() > 0)
		{
			str = this.row[column];
		}
		else
		{
			if (this.defaults != null)
			{
				str = this.defaults[column];
			}
			else
			{
				str = null;
			}
		}
		
		if (str == null || str.length() == 0)
		{
			return val_if_no_such;
		}
		
		return Integer.parseInt(str);
	}
	
	public String getStringAt(int column, String val_if_no_such)
	{
		if (column < this.row.length && this.row[column] != null && this.row[column].length() != 0)
		{
			return this.row[column];
		}
		else
		{
			return val_if_no_such;
		}
	}
	
	public String getString(String name, String val_if_no_such)
	{
		String result;
		String s = this.findValue(name);
		if (s == null || s.length() == 0)
		{
			result = val_if_no_such;
		}
		else
		{
			result = s;
		}
		
		return result;
	}
	
	/**
	 * Narrows by cast, so 70000 wraps to 4464 instead of failing.
	 */
	public short getShort(String name, int val_if_no_such)
	{
		return (short) this.getIntOr(name, val_if_no_such);
	}
	
	public void close() throws IOException
	{
		this.reader.close();
	}
	
	/**
	 * headerMode 0 reads no header, 1 reads one row, and any other value merges two rows into
	 * dotted names.
	 */
	public void readHeaders(int headerMode)
	{
		if (headerMode != 0)
		{
			if (headerMode == 1)
			{
				this.rowCount--;
				this.headers = this.readRow(this.reader);
			}
			else
			{
				this.rowCount -= 2;
				String[] names1 = this.readRow(this.reader);
				String[] names2 = this.readRow(this.reader);
				int count = names1.length;
				this.headers = new String[count];
				String last_nonempty = "";
				// A blank top cell inherits the last non-blank top name, so tops ["pos","","id"]
				// over ["x","y",""] give "pos.x", "pos.y" and "id."; the second row needs at least
				// as many cells as the first.
				for (int i = 0; i < count; i++)
				{
					if (names1[i].length() > 0)
					{
						last_nonempty = names1[i];
					}
					
					// A column blank in both rows gets an empty name instead of a bare dot.
					if (names1[i].length() == 0 && names2[i].length() == 0)
					{
						this.headers[i] = "";
					}
					else
					{
						this.headers[i] = last_nonempty + "." + names2[i];
					}
				}
			}
		}
	}
	
	public boolean hasValue(String name)
	{
		return this.getString(name, "").length() > 0;
	}
	
	public boolean getBool(String name, boolean val_if_no_such)
	{
		boolean result;
		String s = this.findValue(name);
		if (s == null || s.length() == 0)
		{
			result = val_if_no_such;
		}
		else
		{
			// Booleans are stored as integers: any non-zero value is true, and text such as "true"
			// throws NumberFormatException.
			result = Integer.parseInt(s) != 0;
		}
		
		return result;
	}
	
	/**
	 * Reads one record. Commas split cells outside quotes, a line feed or the end of the stream
	 * ends the record, and carriage returns are dropped. Returns null only when the stream ends
	 * with nothing read since the last record.
	 */
	String[] readRow(Reader stream)
	{
		try
		{
			boolean got_quote = false;
			int last_char = -1;
			this.cells.removeAllElements();
			for (;;)
			{
				this.cell.setLength(0);
				last_char = -1;
				got_quote = false;
				boolean eos;
				boolean got_eol;
				for (;;)
				{
					int ch = stream.read();
					eos = ch < 0;
					got_eol = eos || ch == 0xa;
					// A comma inside quotes is kept as text, but a line feed ends the cell even
					// inside quotes.
					boolean got_field_delim = got_eol || !got_quote && ch == 0x2c;
					if (ch == 0x22)
					{
						// A doubled quote inside a quoted cell yields a literal quote.
						last_char++;
						// last_char counts quotes since the last appended character, starting at
						// -1. A quote at the start of a cell makes it 0, a closing quote makes it
						// 1, and a quote straight after that makes it 2, which appends one quote
						// and reopens quoting; so "a""b" yields a"b.
						if (last_char != 2)
						{
							if (!got_quote)
							{
								got_quote = true;
							}
							else
							{
								got_quote = false;
							}
							continue;
						}
						else
						{
							got_quote = true;
						}
					}
					else
					{
						if (got_field_delim)
						{
							break;
						}
						
						if (ch == 13)
						{
							continue;
						}
					}
					
					this.cell.append((char) ch);
					last_char = 0;
				}
				
				String cell_str = this.cell.toString();
				this.cells.addElement(cell_str);
				if (got_eol)
				{
					// A stream that ends right after a line feed, or is empty, leaves one empty
					// cell, which is reported as null to signal the end.
					boolean got_empty_row = eos && this.cells.size() == 1 && this.cells.firstElement().equals("");
					String[] result;
					if (got_empty_row)
					{
						result = null;
					}
					else
					{
						result = new String[this.cells.size()];
						this.cells.copyInto(result);
						this.cells.removeAllElements();
						this.lineNumber++;
					}
					return result;
				}
			}
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Prints the tag and text to standard output before rethrowing a parse failure, so the bad
	 * cell can be found.
	 */
	public int getIntOr(String name, int val_if_no_such)
	{
		String s = this.findValue(name);
		if (s != null && s.length() != 0)
		{
			try
			{
				return Integer.parseInt(s);
			}
			catch (RuntimeException e)
			{
				System.out.println("tag=" + name + ",str=" + s);
				throw e;
			}
			
		}
		else
		{
			return val_if_no_such;
		}
	}
	
	public String getText(String name)
	{
		return this.getRequired(name);
	}
	
	/**
	 * Must run after the header rows and before the first nextRow so that it takes the defaults
	 * row.
	 */
	public void readDefaults()
	{
		this.defaults = this.readRow(this.reader);
	}
	
	public boolean isFilled(int column)
	{
		return column < this.row.length && this.row[column].length() > 0;
	}
	
	public short getShortValue(String name)
	{
		String s = this.getRequired(name);
		return Short.parseShort(s);
	}
	
	/**
	 * Skips blank lines, which arrive as a single empty cell; returns false at the end of the
	 * stream and leaves row null.
	 */
	public boolean nextRow()
	{
		boolean result = false;
		do
		{
			this.row = this.readRow(this.reader);
			if (this.row == null)
			{
				return result;
			}
		}
		while (this.row.length == 1 && this.row[0].length() == 0);
		result = true;
		
		return result;
	}
	
	/**
	 * Checks against the header count, not against the current row's length.
	 */
	public boolean hasIndex(int column)
	{
		return column < this.headers.length;
	}
	
	public int getInt(String name)
	{
		String s = this.getRequired(name);
		try
		{
			return Integer.parseInt(s);
		}
		catch (RuntimeException e)
		{
			System.out.println("tag=" + name + ",str=" + s);
			throw e;
		}
		
	}
	
	public String getField(int column)
	{
		return this.row[column];
	}
	
	public float getFloatValue(String name)
	{
		String s = this.getRequired(name);
		return Float.parseFloat(s);
	}
	
	/**
	 * An empty cell falls back to defaults; with no defaults, parseInt receives null and throws
	 * NumberFormatException.
	 */
	public int getIntField(int column)
	{
		try
		{
			return Integer.parseInt(this.row[column].length() > 0 ? this.row[column] : (this.defaults != null ? this.defaults[column] : null));
		}
		catch (RuntimeException e)
		{
			System.out.println("CsvInputStream.get_int()" + column);
			throw e;
		}
	}
	
	public float getFloatField(int index)
	{
		String s = this.row[index].length() > 0 ? this.row[index] : (this.defaults != null ? this.defaults[index] : null);
		return Float.parseFloat(s);
	}
	
	public boolean getBoolValue(String name)
	{
		try
		{
			String intstr = this.getRequired(name);
			return Integer.parseInt(intstr) != 0;
		}
		catch (RuntimeException e)
		{
			System.out.println("CsvInputStream.get_bool()" + name);
			throw e;
		}
	}
	
	/**
	 * Throws an IOException, undeclared through sneakyThrow, that names the line number and tag
	 * when findValue returns null; an empty string taken from defaults is returned as is.
	 */
	String getRequired(String name)
	{
		String str = this.findValue(name);
		if (str == null)
		{
			throw sneakyThrow(new IOException(this.lineNumber + "\u884c\u76ee\u306e" + name + ":\u7a7a\u306e\u9805\u76ee\u3067\u3059tag:" + name));
		}
		return str;
	}
	
	/**
	 * Returns null for an unknown header, or for an empty cell when no defaults row was read.
	 */
	String findValue(String name)
	{
		String str = null;
		int index = indexOfName(this.headers, name);
		if (index >= 0)
		{
			if (this.row[index].length() != 0)
			{
				str = this.row[index];
			}
			else if (this.defaults != null)
			{
				str = this.defaults[index];
			}
		}
		
		return str;
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
