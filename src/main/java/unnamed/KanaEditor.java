/*
 * Runs a modal text-entry screen for a PendingRequest, driven by handleKey on every update. Keys
 * 0–11 pick rows of the hiragana table and build a composing buffer, while a three-state mode
 * moves between plain editing, composing and candidate choice. In candidate choice, showCandidates
 * splits off a leading segment of the composing buffer. It lists that segment as hiragana, as
 * katakana, as any matching dictionary values, as upper- and lower-case romaji and as digits. It
 * finds these by looking up each character's row and column in the parallel tables. The chosen
 * string is inserted at the cursor. paintText lays out the text before the cursor, then the
 * composing buffer, then the rest, and records the origin where the candidate list is placed.
 */
package unnamed;

import java.io.IOException;

public class KanaEditor extends Group {

	// hiragana, katakana, romaji (misc)
	static char[][] hiraganaRows = new char[][] {
		{'わ','を','ん','ー','～','0'},
		{0x3042,0x3044,0x3046,0x3048,0x304a,0x3041,0x3043,0x3045,0x3047,0x3049,'1'},
		{0x304b,0x304d,0x304f,0x3051,0x3053,'2'},
		{0x3055,0x3057,0x3059,0x305b,0x305d,'3'},
		{0x305f,0x3061,0x3064,0x3066,0x3068,0x3063,'4'},
		{0x306a,0x306b,0x306c,0x306d,0x306e,'5'},
		{0x306f,0x3072,0x3075,0x3078,0x307b,'6'},
		{0x307e,0x307f,0x3080,0x3081,0x3082,'7'},
		{0x3084,0x3086,0x3088,0x3083,0x3085,0x3087,'8'},
		{0x3089,0x308a,0x308b,0x308c,0x308d,'9'},
		{0x3041,0x3043,0x3045,0x3047,0x3049,0x30f4,0x304c,0x304e,0x3050,0x3052,0x3054,0x3056,0x3058,0x305a,0x305c,0x305e,0x3060,0x3062,0x3065,0x3067,0x3069,0x3070,0x3073,0x3076,0x3079,0x307c,0x3071,0x3074,0x3077,0x307a,0x307d,0x308e},
		{0x3001,0x3002,'?','!',0x30fb,' ','#'}
	};
	/**
	 * Has the same shape as hiraganaRows, row by row and column by column. showCandidates reads
	 * the same row and column here to turn each composed character into its katakana form.
	 */
	static char[][] katakanaRows = new char[][] {
		{0x30ef,0x30f2,0x30f3,0x30fc,0xff5e,'0'},
		{0x30a2,0x30a4,0x30a6,0x30a8,0x30aa,0x30a1,0x30a3,0x30a5,0x30a7,0x30a9,'1'},
		{0x30ab,0x30ad,0x30af,0x30b1,0x30b3,'2'},
		{0x30b5,0x30b7,0x30b9,0x30bb,0x30bd,'3'},
		{0x30bf,0x30c1,0x30c4,0x30c6,0x30c8,0x30c3,'4'},
		{0x30ca,0x30cb,0x30cc,0x30cd,0x30ce,'5'},
		{0x30cf,0x30d2,0x30d5,0x30d8,0x30db,'6'},
		{0x30de,0x30df,0x30e0,0x30e1,0x30e2,'7'},
		{0x30e4,0x30e6,0x30e8,0x30e3,0x30e5,0x30e7,'8'},
		{0x30e9,0x30ea,0x30eb,0x30ec,0x30ed,'9'},
		{0x30a1,0x30a3,0x30a5,0x30a7,0x30a9,0x30f4,0x30ac,0x30ae,0x30b0,0x30b2,0x30b4,0x30b6,0x30b8,0x30ba,0x30bc,0x30be,0x30c0,0x30c2,0x30c5,0x30c7,0x30c9,0x30d0,0x30d3,0x30d6,0x30d9,0x30dc,0x30d1,0x30d4,0x30d7,0x30da,0x30dd,0x30ee},
		{0x3001,0x3002,'?','!',0x30fb,' ','#'}
	};
	/**
	 * Also parallel to hiraganaRows, so each row and column gives the romaji candidate for the
	 * same position.
	 */
	static char[][] romajiRows = new char[][] {
		{'-','~','0','-','~','0'},
		{'.','-','@','_','.','-','@','_','.','-','@'},
		{'a','b','c','a','b','c'},
		{'d','e','f','d','e','f'},
		{'g','h','i','g','h','i','g'},
		{'j','k','l','j','k','l'},
		{'m','n','o','m','n','o'},
		{'p','q','r','s','p','q'},
		{'t','u','v','t','u','v','t'},
		{'w','x','y','z','w','x'},
		{'_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_',
		 '_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_'},
		{',','.','?','!','\uff65',' ','#'}
	};
	/**
	 * Indexed by row only, one entry for each of the twelve key rows, giving the digit candidate
	 * for any character in that row.
	 */
	static char[] digitChars = new char[] {
		'0','1','2','3','4','5','6','7','8','9','*','#'
	};

	/**
	 * Pixel width is the sum of MyMath.charWidth units times the width of one space. With unit
	 * widths 1 and 2 and a space of 6, the result is 18.
	 */
	public static int measureChars(Size font, char[] chars, int offset, int len) {
		int w = font.measureWidth(" ");
		int r = 0;
		for (int i = offset; i < offset + len; i++) {
			r += MyMath.charWidth(chars[i]);
		}
		return r * w;
	}

	/**
	 * Returns an absolute index, not a count: the first index whose running unit total goes past
	 * maxw / spaceWidth, or offset + len if everything fits. With maxw 60, a space of 6 (10
	 * units), offset 3 and characters of 2 units each, the total reaches 12 at index 8, so it
	 * returns 8 and the caller draws 5 characters.
	 */
	public static int fitCharCount(Size font, char[] chars, int offset, int len, int maxw) {
		int w = font.measureWidth(" ");
		int wi = maxw / w;
		int r = 0;
		int i;
		for (i = offset; i < offset + len; i++) {
			r += MyMath.charWidth(chars[i]);
			if (r > wi) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Shared by all instances. Entries are appended after those already present, so each call to
	 * loadDictionary adds to the earlier entries.
	 */
	static int entryCount;
	static String[] dictKeys = new String[128];
	static String[] dictValues = new String[128];
	/**
	 * Each line is split at commas. The first field becomes the match key and the second the text
	 * offered as a candidate. The reader is closed in finally, even if reading or parsing throws.
	 */
	public static void loadDictionary(FileSystem cartridgeSpace, String filename) throws IOException {
		LineReader r = StreamUtils.createReader(cartridgeSpace.openRequired(filename));
		try {
			while (true) {
				String line = r.readLine();
				if (line == null) {
					break;
				}
				// entry: matchkey,committext
				String[] elem = GeneralUtil.splitByChar(line, ',');
				dictKeys[entryCount] = elem[0];
				dictValues[entryCount] = elem[1];
				entryCount++;
			}
		} finally {
			r.close();
		}
	}

	/**
	 * Set by open, which must run before any update, since handleKey reads it straight away.
	 */
	PendingRequest inputState;
	// text box origin
	int posX3;
	int posY3;

	int mode; // 2 editing text, 3 composing kana, 4 choosing a candidate

	/**
	 * compLength and textLength are the used lengths of composing and text, whose sizes are fixed
	 * by open.
	 */
	int compLength;
	char[] composing; // always hiragana
	int cursor;
	int textLength;
	char[] text; // hiragana, katakana, romaji (whatever's used)
	/**
	 * Length of the leading part of composing that the current candidate list stands for. It is 0
	 * until showCandidates picks it.
	 */
	int candidateEnd;

	SelectList candidateList;

	public KanaEditor() {
	}

	/**
	 * An unfinished request is reset, which cancels it. The confirm path sets complete and payload
	 * first, so its result survives. Screenshots, turned off in open, are turned back on.
	 */
	void finish() {
		ScreenshotHandler.instance.enabled = true;
		if (candidateList != null) {
			UiFactory.removeLastChild(this);
			candidateList = null;
		}
		if (inputState.pending && !inputState.complete) {
			inputState.reset();
		}
		ScreenHost.close(this);
	}

	void handleKey() {
		int keyRow = -1;
		InputState input = InputState.instance;
		// Keys 0–11 map directly to the rows of hiraganaRows. If several are pressed, the lowest
		// index wins.
		for (int i = 0; i <= 11; i++) {
			if (input.isPressed(i)) {
				keyRow = i;
				break;
			}
		}
		// Key 22 being released, or the request no longer being pending, ends the screen in any
		// mode before any other key is handled.
		if (input.isReleased(22) || !inputState.pending) {
			finish();
			return;
		}
		if (mode == 2) {
			if (input.isMenuPressed()) {
				// Inserts the composing buffer at the cursor, clipped to free space. For example,
				// with text "ab", cursor 1, two composing characters and capacity 5, "b" moves to
				// index 3, the composed pair fills 1–2, textLength becomes 4 and cursor becomes 3.
				if (compLength > 0) {
					int csize = Math.min(compLength, text.length - textLength);
					if (cursor < textLength) {
						System.arraycopy(text, cursor, text, cursor + csize, textLength - cursor);
					}
					System.arraycopy(composing, 0, text, cursor, csize);
					textLength += csize;
					cursor += csize;
					compLength = 0;
				} else {
					inputState.complete = true;
					inputState.payload = new String(text, 0, textLength);
					finish();
				}
				return;
			} else if (GeneralUtil.inIntRange(input.getHoldTime(24), 2000, GameEngine.frameInterval)) {
				compLength = 0;
				textLength = 0;
				cursor = 0;
				return;
			} else if (input.isPressed(24) && compLength > 0) {
				compLength--;
					return;
			} else if (input.isPressed(24) && textLength > 0) {
				// At the end of the text, the last character is dropped. Otherwise removeCharAt
				// takes out the character at the cursor and the cursor stays where it is.
				if (cursor >= textLength) {
					textLength--;
					cursor = textLength;
				} else {
					GeneralUtil.removeCharAt(text, 0, textLength, cursor);
					textLength--;
				}
				return;
			} else if (input.isPressed(24)) {
				finish();
				return;
			} else if (keyRow >= 0 && !input.isPressed(10)) {
				if (compLength < composing.length) {
					mode = 3;
					composing[compLength] = hiraganaRows[keyRow][0];
					compLength++;
				}
				return;
			} else if (input.getPressedForwardAxis() != 0 && compLength == 0) {
				cursor = GeneralUtil.clampInt(cursor + input.getPressedForwardAxis(), 0, textLength);
				return;
			} else if (input.getPressedSideAxis() != 0) {
				mode = 4;
				return;
			}
			// reset + backspace handled above
		} else if (mode == 3) {
			// look up last
			int lastIdx = compLength - 1;
			int nowRow = -1;
			int nowCol = -1;
			char cprev = 0;
			// Finds the row and column of the last composed character. The first matching row
			// wins, which matters because some characters appear in more than one row.
			if (lastIdx >= 0) {
				cprev = composing[lastIdx];
				for (int i = 0; i < hiraganaRows.length; i++) {
					int r = GeneralUtil.indexOfChar(hiraganaRows[i], 0, hiraganaRows[i].length, cprev);
					if (r >= 0) {
						nowRow = (byte) i;
						nowCol = r;
						break;
					}
				}
			}
			// Both branches go back to mode 2 and run handleKey again with the same input, so
			// confirm commits the composition and key 24 removes its last character, as handled in
			// mode 2.
			if (input.isMenuPressed()) {
				mode = 2;
				handleKey();
			} else if (input.isPressed(24)) {
				mode = 2;
				handleKey();
			} else if (input.isPressed(10) && lastIdx >= 0) {
				char replacement = cprev;
				if (cprev == 'う') {
					replacement = 0x30f4;
				} else if (cprev == 0x30f4) {
					replacement = 0x3045;
				} else if (0x3041 <= cprev && cprev <= 0x3062) {
					replacement = (char) (cprev + (1 - ((cprev - 0x3041) % 2) * 2));
				} else if (0x3063 <= cprev && cprev <= 0x3065) {
					replacement = (char) (cprev + (((cprev - 0x3063) % 3 == 2) ? -2 : 1));
				} else if (0x3066 <= cprev && cprev <= 0x3069) {
					replacement = (char) (cprev + (1 - ((cprev - 0x3066) % 2) * 2));
				} else if (0x306f <= cprev && cprev <= 0x307d) {
					replacement = (char) (cprev + (((cprev - 0x306f) % 3 == 2) ? -2 : 1));
				} else if (0x3083 <= cprev && cprev <= 0x3088) {
					replacement = (char) (cprev + (1 - ((cprev - 0x3083) % 2) * 2));
				} else if (0x308e <= cprev && cprev <= 0x308f) {
					replacement = (char) (cprev + (1 - ((cprev - 0x308e) % 2) * 2));
				}
				composing[lastIdx] = replacement;
			} else if (keyRow >= 0 && keyRow == nowRow) {
				composing[lastIdx] = hiraganaRows[nowRow][(nowCol + 1) % hiraganaRows[nowRow].length];
			} else if (keyRow >= 0 && keyRow != nowRow) {
				if (compLength < composing.length) {
					composing[compLength] = hiraganaRows[keyRow][0];
					compLength++;
				}
			} else if (input.isPressed(18)) {
				mode = 2;
				return;
			} else if (input.getPressedSideAxis() != 0) {
				mode = 4;
				return;
			} else if (input.getPressedForwardAxis() != 0) {
				mode = 2;
				return;
			}
			// backspace handled above
		} else if (mode == 4) {
			// On first entry the segment is chosen again from scratch, since candidateEnd 0 tells
			// showCandidates to search the dictionary.
			if (candidateList == null) {
				candidateEnd = 0;
				showCandidates();
			}
			if (input.isMenuPressed()) {
				// commit to text
				String s2 = (String) candidateList.getSelectedItem();
				int clen = Math.min(s2.length(), text.length - textLength);
				if (cursor < textLength) {
					System.arraycopy(text, cursor, text, cursor + clen, textLength - cursor);
				}
				s2.getChars(0, clen, text, cursor);
				textLength += clen;
				cursor += clen;
				// remove committed composing text
				if (candidateEnd < compLength) {
					System.arraycopy(composing, candidateEnd, composing, 0, compLength - candidateEnd);
				}
				compLength -= candidateEnd;
				// close the list
				UiFactory.removeLastChild(this);
				candidateList = null;
				if (compLength > 0) {
					candidateEnd = 0;
					showCandidates();
				} else {
					mode = 2;
					return;
				}
			} else if (input.isPressed(24)) {
				UiFactory.removeLastChild(this);
				candidateList = null;
				mode = 2;
				return;
			} else if (input.getPressedForwardAxis() != 0) {
				// Changes the segment length by one within 1..compLength and rebuilds the list for
				// the new segment.
				if (candidateEnd > 0) {
					candidateEnd = GeneralUtil.clampInt(candidateEnd + input.getPressedForwardAxis(), 1, compLength);
					showCandidates();
					return;
				}
				candidateList.update();
			} else if (input.getPressedSideAxis() != 0) {
				candidateList.update();
				return;
			}
		}
	}

	void showCandidates() {
		SelectList l = candidateList;
		int i;
		if (l == null) {
			l = UiFactory.newList(-1, this, 6, posX3, posY3 + 32);
			l.setXEdge(-1);
			candidateList = l;
		} else {
			l.clearItems();
		}
		// The earliest dictionary key of two or more characters found in the buffer sets the
		// segment. A key at index 0 makes the segment that key and stops the search. A key found
		// later ends the segment where the key begins, so a later key such as "CD" in "ABCDE"
		// gives segment "AB".
		if (candidateEnd == 0 && compLength >= 2) {
			String hs = new String(composing, 0, compLength);
			int minIdx = Integer.MAX_VALUE;
			for (int ind = 0; ind < entryCount; ind++) {
				if (dictKeys[ind].length() < 2) {
					continue;
				}
				i = hs.indexOf(dictKeys[ind]);
				if (i >= 0 && i < minIdx) {
					candidateEnd = i == 0
						? dictKeys[ind].length()
						: i;
					if (i == 0) {
						break;
					}
					minIdx = i;
					continue;
				}
			}
		}
		if (candidateEnd == 0) {
			candidateEnd = compLength;
		}
		// now resolve
		byte[] rowBytes = new byte[candidateEnd];
		byte[] colBytes = new byte[candidateEnd];
		for (i = 0; i < candidateEnd; i++) {
			char ch = composing[i];
			for (int j = 0; j < hiraganaRows.length; j++) {
				int col = GeneralUtil.indexOfChar(hiraganaRows[j], 0, hiraganaRows[j].length, ch);
				if (col >= 0) {
					rowBytes[i] = (byte) j;
					colBytes[i] = (byte) col;
					break;
				}
			}
		}
		String hs = new String(composing, 0, candidateEnd);
		char[] ch = new char[candidateEnd];
		// This happens only when compLength is 0. In that case the list offers an empty string
		// plus the dictionary values stored under empty keys.
		if (candidateEnd == 0) {
			l.addItem("");
		}
		if (candidateEnd > 0) {
			l.addItem(hs); // hiragana unchanged
			for (i = 0; i < candidateEnd; i++) {
				ch[i] = katakanaRows[rowBytes[i]][colBytes[i]];
			}
			l.addItem(new String(ch)); // katakana
		}
		for (i = 0; i < entryCount; i++) {
			if (candidateEnd > 0 && dictKeys[i].equals(hs)) {
				l.addItem(dictValues[i]); // dictionary matches
			} else if (candidateEnd == 0 && dictKeys[i].length() == 0) {
				l.addItem(dictValues[i]); // entries with an empty key
			}
		}

		if (candidateEnd > 0) {
			for (i = 0; i < candidateEnd; i++) {
				ch[i] = Character.toUpperCase(romajiRows[rowBytes[i]][colBytes[i]]);
			}
			l.addItem(new String(ch));
			for (i = 0; i < candidateEnd; i++) {
				ch[i] = romajiRows[rowBytes[i]][colBytes[i]];
			}
			l.addItem(new String(ch));
			for (i = 0; i < candidateEnd; i++) {
				ch[i] = digitChars[rowBytes[i]];
			}
			l.addItem(new String(ch));
		}
		// The width is saved before bringToFront and restored after it, so that call leaves the
		// list's width as it was.
		l.hideNow();
		int oldw = l.width;
		l.bringToFront(6);
		l.width = oldw;
	}

	/**
	 * Marks the request pending and sets up both buffers. The composing buffer is capped at 16
	 * characters, while the text buffer holds maxLen. Screenshots stay off until finish or
	 * release.
	 */
	public void open(Group parent, PendingRequest back, int maxLen) {
		enabled = true;
		alwaysPaint = true;
		if (parent != null) {
			parent.add(this);
		}
		show();

		inputState = back;
		inputState.pending = true;
		mode = 2;

		compLength = 0;
		composing = new char[Math.min(maxLen, 16)];
		cursor = 0;
		textLength = 0;
		text = new char[maxLen];
		BlockingPrompt.instance.setLine(0, "");
		BlockingPrompt.instance.setLine(1, StringTable.lookup(428));
		ScreenshotHandler.instance.enabled = false;
	}

	void paintText(Canvas2 g) {
		Size font = RuntimeStats.font;

		// The origin is recomputed on every paint. showCandidates places its list 32 pixels below
		// it, so the list's position depends on the last paint.
		posX3 = 0;
		posY3 = CurrentFrame.getScreenHeight() / 2 - font.getDefaultHeight();

		int x = posX3;
		int y1 = font.getDefaultHeight();
		// existing
		int i = 0;
		// The first pass only measures. It wraps lines the same way drawing does, to find the
		// height of the frame.
		int ii = textLength;
		while (i < ii) {
			int fc = fitCharCount(font, text, i, ii - i, CurrentFrame.getScreenWidth() - x);
			int j = fc - i;
			x += measureChars(font, text, i, j);
			i += j;
			if (i < ii) {
				y1 += font.getDefaultHeight();
				x = 0;
			}
		}

		if (compLength == 0) {
			// draw a marker for next char
			if (font.measureWidthStyled("＿", 0, 1, CurrentFrame.getScreenWidth() - x) == 0) {
				y1 += font.getDefaultHeight();
				x = 0;
			}
			int endx = x + font.measureWidth("＿");
		} else {
			// pending
			i = 0;
			ii = compLength;
			while (i < ii) {
				int fc = fitCharCount(font, composing, i, ii - i, CurrentFrame.getScreenWidth() - x);
				int j = fc - i;
				x += measureChars(font, composing, i, j);
				i += j;
				if (i < ii) {
					y1 += font.getDefaultHeight();
					x = 0;
				}
			}
		}
		int y2 = y1;

		g.setMode(Canvas2.colorById(7));
		g.strokeRect(posX3, posY3, CurrentFrame.getScreenWidth(), y2 + 1);
		g.setMode(Canvas2.colorById(0));

		x = posX3;
		y1 = posY3;
		if (compLength == 0) {
			// draw a cursor for next char
			int noff = measureChars(font, text, 0, cursor);
			int xx = posX3 + (noff) % CurrentFrame.getScreenWidth();
			int basey = (posY3) + ((noff) / CurrentFrame.getScreenWidth()) * font.getDefaultHeight();
			// blink the cursor
			if (((GameEngine.tickCounter / 1000) % 2) == 0) {
				g.drawString("＿", xx, basey + 1 + font.getMinHeight());
			}
		}
		// existing
		i = 0;
		ii = cursor;
		while (i < ii) {
			int fc = fitCharCount(font, text, i, ii - i, CurrentFrame.getScreenWidth() - x);
			int j = fc - i;
			g.drawChars(text, x, y1 + font.getMinHeight(), i, j);
			x += measureChars(font, text, i, j);
			i += j;
			if (i < ii) {
				y1 += font.getDefaultHeight();
				x = 0;
			}
		}

		// pending
		i = 0;
		ii = compLength;
		while (i < ii) {
			int fc = fitCharCount(font, composing, i, ii - i, CurrentFrame.getScreenWidth() - x);
			int j = fc - i;

			int j3;
			if (candidateList != null) {
				// While the list is shown, the second underline covers only the first candidateEnd
				// characters. Otherwise it covers the whole composing buffer.
				j3 = fitCharCount(font, composing, i, Math.max(candidateEnd - i, 0), CurrentFrame.getScreenWidth() - x);
			} else {
				j3 = fitCharCount(font, composing, i, Math.max(ii - i, 0), CurrentFrame.getScreenWidth() - x);
			}
			j3 -= i;
			g.drawChars(composing, x, y1 + font.getMinHeight(), i, j);
			g.fillRect(x , y1 + font.getDefaultHeight(), x + MyMath.rangeWidth(composing, i, j) * font.measureWidth(" "), y1 + font.getDefaultHeight());
			// highlight selected portion
			g.fillRect(x , y1 + font.getDefaultHeight() + 1, x + MyMath.rangeWidth(composing, i, j3) * font.measureWidth(" "), y1 + font.getDefaultHeight() + 1);
			x += measureChars(font, composing, i, j);
			i += j;
			if (i < ii) {
				y1 += font.getDefaultHeight();
				x = 0;
			}
		}

		// existing, trailing
		i = cursor;
		ii = textLength;
		while (i < ii) {
			int fc = fitCharCount(font, text, i, ii - i, CurrentFrame.getScreenWidth() - x);
			int j = fc - i;
			g.drawChars(text, x, y1 + font.getMinHeight(), i, j);
			x += measureChars(font, text, i, j);
			i += j;
			if (i < ii) {
				y1 += font.getDefaultHeight();
				x = 0;
			}
		}
	}

	@Override
	public void update() {
		handleKey();
	}

	@Override
	public void release() {
		ScreenshotHandler.instance.enabled = true;
		if (inputState != null && inputState.pending && !inputState.complete) {
			inputState.reset();
		}
		super.release();
	}

	@Override
	public void draw(Canvas2 g) {
		super.draw(g);
		// text input is drawn here
		paintText(g);
	}
}
