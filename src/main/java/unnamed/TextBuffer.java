/*
 * Stores up to capacity lines in one char array at a fixed stride of width, with a length, flag,
 * value and prefix length for each line. addLine joins an optional prefix and the text with ':',
 * truncates the result to width as measured by MiscUtil.charWidth, and, when full, shifts every
 * array down one line to drop the oldest. Readers address characters as line times width plus
 * column, and colorForFlag turns a line's flag into its draw color.
 */
package unnamed;

public class TextBuffer
{
    public static final int WHITE = Canvas2.opaqueColor(255, 255, 255);
	public static final int YELLOW = Canvas2.opaqueColor(255, 212, 0);
	public static final int CYAN = Canvas2.opaqueColor(0, 183, 239);
	public static final int GREEN = Canvas2.opaqueColor(143, 196, 31);
	public static final int PINK = Canvas2.opaqueColor(245, 78, 150);
	public static final int ORANGE = Canvas2.opaqueColor(244, 152, 0);
	public static final int BRIGHT_WHITE = Canvas2.opaqueColor(255, 255, 255);
	public static final int PALE_WHITE = Canvas2.opaqueColor(255, 255, 255);
	public static final int FLAG_COLOR_512 = UiTheme.colorRed;
	private int width;
	private int capacity;
	private char[] chars;
	private byte[] lengths;
	private short[] flags;
	private int[] values;
	private byte[] prefixLengths;
	private int lineCount;

	public TextBuffer(int width, int capacity)
	{
		this.width = width;
		this.capacity = capacity;
		this.chars = new char[width * capacity];
		this.lengths = new byte[capacity];
		this.flags = new short[capacity];
		this.values = new int[capacity];
		this.prefixLengths = new byte[capacity];
		this.lineCount = 0;
	}

	/**
	 * Only the listed single flags map to a color; combined or unlisted flags such as 3 fall to
	 * the theme white.
	 */
	public static int colorForFlag(int flag) {
		int color;
		switch (flag) {
			case 1:
			    color = WHITE;
			    break;
			case 2:
			    color = YELLOW;
			    break;
			case 4:
			    color = CYAN;
			    break;
			case 8:
			    color = GREEN;
			    break;
			case 16:
			    color = PINK;
			    break;
			case 32:
			    color = ORANGE;
			    break;
			case 128:
			    color = BRIGHT_WHITE;
			    break;
			case 256:
			    color = PALE_WHITE;
			    break;
			case 512:
				color = FLAG_COLOR_512;
			    break;
			default:
			    color = UiTheme.colorWhite;
			    break;
		}
		return color;
	}

	public char charAt(int line, int col)
	{
		return chars[width * line + col];
	}

	public int getLineCount()
	{
		return lineCount;
	}

	public int getLineLength(int line)
	{
		if (line >= lineCount)
			return 0;
		else
			return lengths[line];
	}

	public void drawLine(int x, int y, int offset, int length, Canvas2 canvas)
	{
		// Offsets start at line times width, so dividing by width recovers the line whose flag
		// gives the color.
		canvas.setMode(getLineColor(offset / width));
		canvas.drawChars(chars, x, y, offset, length);
	}

	public void drawLineWithColor(int x, int y, int offset, int length, Canvas2 canvas, int color)
	{
		canvas.setMode(color);
		canvas.drawChars(chars, x, y, offset, length);
	}

	public boolean addLine(String text, int flag, String prefix, int value)
	{
		// Returns true only when the oldest line was dropped to make room.
		boolean added = true;
		char[] prefixChars = null;
		char[] lineChars;
		if (prefix != null)
		{
			prefixChars = prefix.toCharArray();
			char[] textChars = text.toCharArray();
			lineChars = new char[prefixChars.length + 1 + textChars.length];
			System.arraycopy(prefixChars, 0, lineChars, 0, prefixChars.length);
			lineChars[prefixChars.length] = ':';
			System.arraycopy(textChars, 0, lineChars, prefixChars.length + 1, textChars.length);
		}
		else
		{
			lineChars = text.toCharArray();
		}
		// Buffer full: drop the oldest line to make room
		if (lineCount >= capacity)
		{
			// Every array shifts one slot down, so line indexes held elsewhere now point one line
			// later.
			System.arraycopy(chars, width, chars, 0, chars.length - width);
			System.arraycopy(lengths, 1, lengths, 0, lengths.length - 1);
			System.arraycopy(flags, 1, flags, 0, flags.length - 1);
			System.arraycopy(values, 1, values, 0, values.length - 1);
			System.arraycopy(prefixLengths, 1, prefixLengths, 0, prefixLengths.length - 1);
			lineCount--;
		}
		else
		{
			added = false;
		}
		// Keep only as many characters as fit in the line width
		int used = 0;
		int fit = 0;
		// Stops at the first character that overflows: with width 10 and width-1 characters, a
		// 14-character line keeps 10.
		for (int i = 0; i < lineChars.length; i++)
		{
			used += MiscUtil.charWidth(lineChars[i]);
			if (used > width)
				break;
			fit++;
		}

		System.arraycopy(lineChars, 0, chars, lineCount * width, fit);
		lengths[lineCount] = (byte) fit;
		flags[lineCount] = (short) flag;
		values[lineCount] = value;
		if (prefixChars != null)
			prefixLengths[lineCount] = (byte) prefixChars.length;
		else
			prefixLengths[lineCount] = 0;
		lineCount++;
		return added;
	}

	public int getWidth()
	{
		return width;
	}

	public int getLineValue(int line)
	{
		return values[line];
	}

	/**
	 * Wraps by the same rule as ScrollingTextView.rebuildRows, and any matching line, even an
	 * empty one, counts at least one row; 12 width-1 characters with maxWidth 5 give 3.
	 */
	public int countWrappedLines(int maxWidth, int flagMask)
	{
		int count = 0;
		for (int line = 0; line < lineCount; line++)
		{
			if ((flags[line] & flagMask) != 0)
			{
				int lineWidth = 0;
				for (int col = 0; col < lengths[line]; col++)
				{
					int w = MiscUtil.charWidth(chars[width * line + col]);
					if (lineWidth + w > maxWidth)
					{
						count++;
						lineWidth = 0;
					}
					lineWidth += w;
				}

				count++;
			}
		}

		return count;
	}

	public String getLineText(int line)
	{
		// Only the prefix; it is empty when the line had none.
		return new String(chars, width * line, prefixLengths[line]);
	}

	public String getLineBody(int line)
	{
		// Skips the prefix and the ':' that addLine puts after it, when the line has a prefix.
		int start = prefixLengths[line] > 0 ? prefixLengths[line] + 1 : 0;
		return new String(chars, width * line + start, lengths[line] - start);
	}

	public int getLineFlags(int line)
	{
		return flags[line];
	}

	public int getLineColor(int line)
	{
		return colorForFlag(flags[line]);
	}

	public boolean hasHighlight(int line)
	{
		// 0x380 covers flags 128, 256 and 512, the ones colorForFlag maps to BRIGHT_WHITE,
		// PALE_WHITE and FLAG_COLOR_512.
		return (getLineFlags(line) & 0x380) != 0;
	}
}
