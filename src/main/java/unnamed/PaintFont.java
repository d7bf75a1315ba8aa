/*
 * Wraps a Paint set up from an attribute word and a size, and answers text measurements from it.
 * On one device name the typeface is a system family and style picked by attribute bits; elsewhere
 * it is loaded from the Font.ttf asset. Two PaintFonts are equal when text size and ascent match.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Font backed by an Android Paint.
 */
public class PaintFont extends Size {
	Paint paint = new Paint();

	PaintFont() {
		// Default font: a fixed attribute word and size 12.
		this(1896875008, 12);
	}

	public PaintFont(int attr, int size) {
		super(attr, size);
		paint.setTextSize(size);
		paint.setAntiAlias(false);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		Typeface typeface;
		if (Build.DEVICE.equals("supersonic")) {
			// Bit 0 picks serif over monospace.
			Typeface face = ((attr & 1) == 1) ? Typeface.SERIF : Typeface.MONOSPACE;
			int style;
			// Masks are tested in order, and the first whose bits are all set in attr decides the
			// style.
			if ((attr & 0x70110000) == 0x70110000) {
				style = Typeface.BOLD;
			} else if ((attr & 0x70120000) == 0x70120000) {
				style = Typeface.ITALIC;
			} else if ((attr & 0x70130000) == 0x70130000) {
				style = Typeface.BOLD_ITALIC;
			} else {
				style = Typeface.NORMAL;
			}
			
			typeface =	Typeface.create(face, style);
		} else {
			// Needs DojaSystem.activity to be set before any font is built.
			typeface = Typeface.createFromAsset(DojaSystem.activity.getAssets(), "Font.ttf");
		}

		paint.setTypeface(typeface);
	}

	@Override
	public int getMinWidth() {
		// ascent is negative above the baseline, so negating gives a positive pixel count.
		return -(int) paint.ascent();
	}

	@Override
	public int measureWidth(String string) {
		// measureHeight computes the string's width, so this returns that width.
		return measureHeight(string);
	}

	@Override
	public int measureWidthStyled(String string, int start, int end, int maxWidth) {
		// Returns how many chars from start to end fit within maxWidth, measured forward.
		return paint.breakText(string, start, end, true, maxWidth, null);
	}

	@Override
	public int getMinHeight() {
		return (int) paint.descent();
	}

	@Override
	public int measureHeight(String string) {
		int w;
		if (GlEngine.verbose) {
			float charWidth = paint.getTextSize();
			float halfCharWidth = charWidth / 2;
			w = 0;
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				// w is an int, so each step truncates: "ab" at size 13 gives 6, then 12.5
				// truncated to 12.
				w += c < 127 || (65377 <= c && c <= 65439) ? halfCharWidth : charWidth;
			}
		} else {
			Rect r0 = new Rect();
			paint.getTextBounds(string, 0, string.length(), r0);
			// Bounds width minus 1, clamped at 0.
			w = Math.max(0, r0.width() - 1);
		}
		return w;		
	}

	@Override
	public int getDefaultHeight() {
		return (int) paint.getTextSize();
	}

	@Override
	public int measureDefaultHeight(String string) {
		Rect r0 = new Rect();
		paint.getTextBounds(string, 0, string.length(), r0);
		return Math.max(0, r0.height() + 1);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PaintFont) {
			PaintFont font2 = ((PaintFont) obj);
			return font2.getDefaultHeight() == this.getDefaultHeight()
					 && font2.getMinWidth() == this.getMinWidth();
		}
		return false;
	}
}
