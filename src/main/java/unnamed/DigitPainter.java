/*
 * Draws integers as bitmap digits cut from sprite sheets, along with sign and marker glyphs.
 * drawNumberCore does all the digit drawing, working right to left from a bottom-right corner.
 * drawNumberAligned measures the width first, so callers can anchor at the top-left instead, and
 * the wrappers fill in glyph regions from the layout table. drawDifference picks a layout row by
 * the sign of a change and can add a marker glyph beside the number.
 */
package unnamed;

public class DigitPainter {

	/**
	 * 数字画像の切り出し位置 {x, y, 幅, 高さ}
	 */
	public static final int layout[][] = { { 0, 0, 4, 6 }, { 0, 12, 4, 6 },
			{ 0, 18, 4, 6 }, { 0, 6, 4, 6 }, { 0, 24, 5, 7 }, { 0, 31, 5, 7 }, };

	/** The same layout table under its other name. */
	public static final int digitRows[][] = layout;

	/**
	 * Counts decimal digits by repeated division. Zero gives 1, and a minus sign is not counted,
	 * so -123 gives 3.
	 */
	public static int countDigits(int digit) {
		int count = 1;
		while (true) {
			digit /= 10;
			if (digit == 0) {
				break;
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * Takes the glyph region from layout row idx. Anchor 0 treats (dx, dy) as the top-left corner;
	 * any other value treats it as the bottom-right.
	 */
	public static int drawNumberAt(int value, int dx, int dy, int idx,
			int anchor, Canvas2 canvas) {
		return drawNumberAligned(value, SpriteBank.sprite0, dx, dy,
				layout[idx][0], layout[idx][1], layout[idx][2], layout[idx][3],
				1, anchor, false, canvas);
	}

	public static int drawNumberFlagged(int value, int dx, int dy, int idx,
			int anchor, boolean zeroPad, Canvas2 canvas) {
		return drawNumberAligned(value, SpriteBank.sprite0, dx, dy,
				layout[idx][0], layout[idx][1], layout[idx][2], layout[idx][3],
				1, anchor, zeroPad, canvas);
	}

	public static int drawNumberDefault(int value, int dx, int dy, int idx,
			Canvas2 canvas) {
		return drawNumberAligned(value, SpriteBank.sprite0, dx, dy,
				layout[idx][0], layout[idx][1], layout[idx][2], layout[idx][3],
				1, 1, false, canvas);
	}

	public static int drawDifference(int current, int delta, int dx, int dy,
			boolean allowThreshold, boolean leftAdjust, boolean rightSide,
			Canvas2 canvas) {

		// A zero delta uses layout row 0 and never draws the marker; a positive delta uses row 2
		// and a negative one uses row 1.
		boolean absThreshold = false;
		int idx = 0;
		if (delta > 0) {
			idx = 2;
			absThreshold = true;
		} else if (delta < 0) {
			idx = 1;
			absThreshold = true;
		}

		// length covers the digits and the gaps between them, not a minus sign.
		int length = drawNumberAligned(current + delta, SpriteBank.sprite0, dx,
				dy, layout[idx][0], layout[idx][1], layout[idx][2],
				layout[idx][3], 1, 1, false, canvas);
		if (allowThreshold && absThreshold) {
			int x;
			if (rightSide) {
				x = dx + 2;
			} else {
				// Left of the number, 6 pixels are left for the marker. When leftAdjust is set and
				// the total is negative, another 6 pixels clear the minus sign drawn by
				// drawNumberCore.
				x = dx - (6 + length);
				if (leftAdjust && current + delta < 0) {
					x -= 6;
				}
			}
			int y = dy - 6;

			// The marker's source x is 55 with leftAdjust, otherwise 50 for a negative delta and
			// 45 for a positive one, taken from the same glyph row as the digits.
			int frameIdx = 45;
			if (leftAdjust) {
				frameIdx = 55;
			} else if (delta <= 0) {
				frameIdx = 50;
			}
			canvas.drawTextureRegion(SpriteBank.sprite0, x, y, frameIdx,
					layout[idx][1], 5, 6);
		}
		return length;
	}

	/**
	 * 数字の描画 (戻り値は数字の幅)
	 */
	public static int drawNumberAligned(int value, Texture2 tex, int dx, int dy,
			int fx, int fy, int fw, int fh, int extraX,
			int anchor, boolean zeroPad, Canvas2 canvas) {

		int digits = countDigits(value);
		// Example: 3 digits of width 4 with gap 1 give 4*3 + 2*1 = 14.
		int length = (fw * digits) + ((digits - 1) * extraX);
		if (anchor == 0) {
			// Anchor 0 shifts the corner by the width and the height, so (dx, dy) becomes the
			// top-left of the number.
			drawNumberCore(value, tex, dx + length, dy + fh, fx, fy, fw, fh, extraX,
					zeroPad, canvas);
		} else {
			drawNumberCore(value, tex, dx, dy, fx, fy, fw, fh, extraX, zeroPad,
					canvas);
		}
		return length;
	}

	/**
	 * Left-pads with zeros up to places digits, so 7 with 3 gives "007". A places value at or
	 * below the digit count adds nothing.
	 */
	public static String zeroPad(int value, int places) {
		int len = countDigits(value);
		String result = "";
		for (int i = 0; i < (places - len); i++) {
			result = result + "0";
		}
		return result + value;
	}

	public static void drawNumberSmall(int value, int dx, int dy,
			Canvas2 canvas) {
		drawNumberCore(value, SpriteBank.sprite0, dx, dy, 0, 0, 4, 6, 1, false,
				canvas);
	}

	/**
	 * Subtracts the texture size so that sprite2's bottom-right corner lands on (dx, dy).
	 */
	public static void drawAtOffset(int dx, int dy, Canvas2 canvas) {
		canvas.drawTexture(SpriteBank.sprite2, dx
				- SpriteBank.sprite2.getTexWidth(), dy
				- SpriteBank.sprite2.getTexHeight());
	}

	public static void drawNumberNoFlag(int value, Texture2 tex, int dx, int dy,
			int fx, int fy, int fw, int fh, int extraX, Canvas2 canvas) {
		drawNumberCore(value, tex, dx, dy, fx, fy, fw, fh, extraX, false,
				canvas);
	}

	/**
	 * 数字の描画
	 */
	public static void drawNumberCore(int value, Texture2 tex, int dx, int dy,
			int fx, int fy, int fw, int fh, int extraX,
			boolean zeroPad, Canvas2 canvas) {

		boolean negative;
		if (value < 0) {
			negative = true;
			value = -value;
		} else if (value == 0) {
			negative = false;
			// Zero gets no flag glyph even when zeroPad is set.
			zeroPad = false;
		} else {
			negative = false;
		}

		// (dx, dy) is the bottom-right corner. The ones digit is drawn first, and each later digit
		// steps left by fw + extraX.
		int x = dx - fw;
		int y = dy - fh;
		int digits = 0;
		while (true) {
			int digit = value % 10;
			// Each digit's glyph sits digit * fw to the right of fx within one horizontal strip.
			canvas.drawTextureRegion(tex, x, y, fx + digit * fw, fy, fw, fh);
			value /= 10;
			if (value == 0) {
				break;
			}
			x -= (fw + extraX);
			digits++;
		}
		if (negative) {
			// After the loop, x is at the leftmost digit, so the 5-pixel sign or flag glyph goes
			// just left of it, extraX away.
			canvas.drawTextureRegion(tex, x - (5 + extraX), y, 50, fy, 5, 5);
		} else if (zeroPad) {
			canvas.drawTextureRegion(tex, x - (5 + extraX), y, 45, fy, 5, 5);
		}
	}

	public static int drawNumberFull(int current, int delta, int dx, int dy,
			Canvas2 canvas) {
		return drawDifference(current, delta, dx, dy, true, true, true, canvas);
	}

	public static int drawNumberPlain(int current, int delta, int dx, int dy,
			Canvas2 canvas) {
		return drawDifference(current, delta, dx, dy, false, false, false,
				canvas);
	}

	public static void drawCountRow(int value, int row, int dx, int dy,
			Canvas2 canvas) {
		// Uses 16x11 glyphs from sprite1, one strip per row index, with no gap between digits.
		drawNumberNoFlag(value, SpriteBank.sprite1, dx, dy, 0, row * 11, 16,
				11, 0, canvas);
	}
}
