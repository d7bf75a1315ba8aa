package unnamed;

public class HtmlColorTagRenderer {

	private static int currentColor;

	public static final char[] brTag = "br".toCharArray();
	public static final char[] colorTag = "color".toCharArray();
	
	private static final char[][] tagNames = {brTag, colorTag};
	
	// Returns the index in tagNames of the known tag name found at position i, or -1
	private static int findTagIndex(int i, char[] text) {
		for( int k = 0; k < tagNames.length; k++ ) {
			if( CharUtil.matchesAt(tagNames[k], i, text) ) {
				int end = tagNames[k].length + i;
				// A name that ends exactly at the last char counts as no tag, so the char after it
				// can always be read.
				if( end >= text.length ) return -1;
				char c = text[end];
				// Only '>' or a space may follow the name, so "<brx>" or "<colors>" is not a tag.
				if( c == '>' || c == ' ' ) return k;
			}
		}
		return -1;
	}
	
	// If fromPos lies inside a known tag, returns the position after the next '>'
	public static int skipKnownTag(char[] text, int fromPos) {
		// Scans left from fromPos and stops at a '>', since fromPos then lies after any tag.
		search:for( int i = fromPos; i >= 0 && text[i] != '>'; --i ) {
			if( text[i] != '<' ) continue search; // look backwards for the start of a tag
			// A '<' as the last char cannot start a tag, so the position is returned unchanged.
			if( i >= text.length -1 ) return fromPos;
			int pos = i+1;
			if( text[i+1] == '/' ) ++pos;
			int idx = findTagIndex(pos, text);
			if( idx < 0 ) continue search;
			// We have a known tag,
			// we start reading from the end of fromPos:
			for( int k = fromPos+1; k < text.length; ++k ) {
				// The result is one past the first '>' right of fromPos, e.g. fromPos 3 in "<br>x"
				// gives 4.
				if( text[k] == '>' ) return k+1;
			}
		}
		return fromPos;
	}

	/**
	 * Sets the default color of the text.
	 * Note: the color is reset if a closing color tag is found.
	 */
	public static void setCurrentColor(int newDefaultColor) {
		currentColor = newDefaultColor;
	}

	/**
	 * Renders text, handling the br and color tags and line breaks.
	 */
	public static void renderText(char[] textToRender, int x, int y, int offset, int len, Canvas2 graphics) {
		graphics.setMode(currentColor);
		
		int wcost = Colors.referenceCharWidth();
		// the width of the characters not drawn yet
		int w = 0; 
		// the horizontal offset from x of the next drawn run
		int xOffset = 0;
		// Position of the last call to g.drawChars
		int o = 0;
		// Length of the line (string) to be writen
		int l = 0;
		// Render using the graphics object
		// Write all characters in the string
		boolean failed = false;
		boolean toSkip = false;
		// Indices i, o and l are relative to offset; only array reads add offset.
		for( int i = 0; i < len; i++ ) {
			if( textToRender[offset + i] == '\r' || textToRender[offset + i] == '\n') {
				graphics.drawChars(textToRender, x + xOffset, y, offset + o, l);

				if( textToRender[offset + i] == '\r' && textToRender.length > (offset + i +1) && textToRender[offset + i +1] == '\n' )
					o = i + 1;
				else
					o = i;
				++o;
				
				l = 0;
				w = 0;
				xOffset = 0;
				y += Colors.font.lineHeight();
				// A line break as the last char ends the loop so nothing past len is read.
				if( o >= len ) break;
				i = o - 1;
				xOffset = 0;
				continue;
			}
			if( toSkip )  {
				if( textToRender[offset + i] == '>' ) {
					o = i + 1;
					toSkip = false;
					failed = false;
				}
			} else if( textToRender[offset + i] == '<' && offset + i < textToRender.length -1 ) {
				graphics.drawChars(textToRender, x + xOffset, y, offset + o, l);
				xOffset += w;
				w = 0;
				toSkip = true;

				int idx;
				// Check tag name
				if( textToRender[offset + i +1] == '/' ) {
					idx = findTagIndex(offset + i +2, textToRender);
					// Index 1 is colorTag; a closing br or unknown closing tag changes nothing.
					if( idx == 1 ) {
						// closing color tag restores the default color
						i += colorTag.length + 1;
						graphics.setMode(currentColor);
					}
				} else {
					idx = findTagIndex(offset + i +1, textToRender);
					switch(idx) {
					case 0: // br
						i += brTag.length;
						y += Colors.font.lineHeight();
						xOffset = 0;
						break;
					case 1: // color
						// Read color as three hexadecimal bytes
						int pixel = colorTag.length+2 + i;
						int[] color = new int[3];
						for( int icolor = 0; icolor < 3; ++icolor )
							color[icolor] = (Character.digit(textToRender[offset + pixel + (icolor * 2)], 16) << 4)
									| Character.digit(textToRender[offset + pixel + (icolor * 2) + 1], 16);
						i = pixel + 5;
						// A non-hex char makes Character.digit return -1, which spoils that
						// component.
						graphics.setMode(Canvas2.opaqueColor(color[0], color[1], color[2]));
						break;
					}
				}
				// An unknown '<' is kept as a one-char run at reference width.
				if( idx < 0 ) {
					// It was not a tag at all.
					toSkip = false;
					l = 1;
					w = wcost;
					o = i;
				} else {
					l = 0;
				}
				// With failed set, the trailing run after a tag or a '<' is not drawn.
				failed = true;
			} else {
				l += 1;
				w += CharUtil.charWidth(textToRender[offset + i]) * wcost;
				failed = false;
			}
		}
		// Write last characters
		if( ! failed )
			graphics.drawChars(textToRender, x + xOffset, y, offset + o, l);
	}
	
}
