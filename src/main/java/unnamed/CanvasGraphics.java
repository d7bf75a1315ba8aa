/*
 * Draws straight onto an Android Canvas through one shared Paint, whose color, alpha, style and
 * font settings each call updates before drawing. setMode and fillColor together fix the paint
 * color, with the fill alpha scaling the color's own alpha byte. setSize copies text settings from
 * a PaintFont. The orientation stored by setStroke picks a flip or rotation that
 * drawTextureTransformed applies to bitmaps. Text is drawn whole, or one character at a time with
 * fixed half or full advances, depending on the device model and the GlEngine.verbose flag.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

/**
 * Graphics implementation that draws on an Android Canvas.
 */
public class CanvasGraphics extends BlendCanvas {
	/** Whether the model-specific text drawing path applies */
	public static boolean isSpecialModel = Build.MODEL.equals("IS12S");
	
	/** aka transform mode */
	int orientation = 0;
	
	/**
	 * Target of every draw call; begin clips it to its full size and setTranslation resets its
	 * matrix.
	 */
	Canvas canvas;
	/**
	 * Current drawing color
	 */
	int color = Canvas2.opaqueColor(0, 0, 0);
	
	/**
	 * fillColor alpha
	 */
	int alpha = 0x000000FF;
	/**
	 * Gets its color from setMode and fillColor and its text settings from setSize; most draw
	 * calls set its style first, since the previous call may have left STROKE or FILL.
	 */
	Paint paint = new Paint();
	
	/**
	 *  Create canvas-based graphics
	 */
	CanvasGraphics(Canvas c) {
		canvas = c;
		// Copies the default font's text size, antialias flag and typeface into the paint.
		setSize(Size.empty());
	}
	
	/** Draw on canvas directly */
	@Override
	public void begin() {
		// clipRect intersects with the current clip, so a clip narrowed earlier by rotate or
		// clearRect stays in force.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Sets the drawing color, keeping the current fill alpha.
	 */
	@Override
	public void setMode(int u1ColorVal) {
		color = u1ColorVal;
		// The fill alpha scales the color's alpha byte: with getByte3 giving 200 and alpha 128,
		// the paint alpha is 200*128/255 = 100 in integer math. The other three bytes pass through
		// unscaled as red, green and blue.
		paint.setARGB(GlUtil.getByte3(color) * alpha / 255,
				GlUtil.getByte2(color),
				GlUtil.getByte1(color),
				GlUtil.getByte0(color));
	}
	
	/**
	 * Sets the fill alpha when mode is 1, otherwise makes drawing opaque.
	 */
	@Override
	public void fillColor(int mode, int alphaValue, int param) {
		// Any mode other than 1 resets the fill alpha to 0xFF, so the paint alpha then equals the
		// color's own alpha byte.
		this.alpha = mode == 1 ? alphaValue : 0xFF;
		// Re-applies the stored color so the new alpha takes effect immediately, without another
		// setMode call.
		paint.setARGB(GlUtil.getByte3(color) * alpha / 255,
				GlUtil.getByte2(color),
				GlUtil.getByte1(color),
				GlUtil.getByte0(color));
	}
	
	/** Fills the rectangle in black and restores the previous color. */
	@Override
	public void drawPoint(int x, int y, int width, int height) {
		// Saves the current drawing color, without the fill alpha applied, so it can be restored
		// afterwards.
		int reset = color;
		// -16777216 is 0xFF000000, opaque black; the current fill alpha still scales it.
		setMode(-16777216);
		// strokeRect uses FILL style, so the whole rectangle is painted, not just its outline.
		strokeRect(x, y, width, height);
		setMode(reset);
	}
	
	/** Copies the pixels of a rectangle to another position. */
	@Override
	public void drawQuad(int x, int y, int width, int height, int destX, int destY) {
		// Holds width*height ARGB values; a negative size makes the allocation throw
		// NegativeArraySizeException.
		int[] colors = new int[width * height];
		// The whole block is read before anything is written, so overlapping source and
		// destination still copy the original pixels.
		readPixels(x, y, width, height, colors, 0);
		copyArea(destX, destY, width, height, colors, 0);
	}
	
	/**
	 * Pre-concatenates a flip or rotation for a width by height source onto m, shifting the result
	 * back into positive coordinates. Because each step is pre-applied, the scale or rotate acts
	 * on source points before the translate: for orientation 1, x maps to width - x. Orientation 5
	 * maps (x, y) to (height - y, x), and 7 maps it to (height - y, width - x). Orientations 4
	 * through 7 swap the axes, so the image covers height by width. Orientation 0, or any value
	 * outside 1 to 7, leaves m unchanged.
	 */
	protected void applyOrientation(Matrix m, int width, int height) {
		if (orientation == 1) {
			m.preTranslate(width, 0);
			m.preScale(-1, 1);
		} else if (orientation == 2) {
			m.preTranslate(0, height);
			m.preScale(1, -1);
		} else if (orientation == 3) {
			m.preTranslate(width, height);
			m.preRotate(180);
		} else if (orientation == 5) {
			m.preTranslate(height, 0);
			m.preRotate(90);
		} else if (orientation == 4) {
			m.preTranslate(0, width);
			m.preRotate(-90);
		} else if (orientation == 6) {
			m.preScale(-1, 1);
			m.preRotate(90);
		} else if (orientation == 7) {
			m.preTranslate(height, width);
			m.preScale(1, -1);
			m.preRotate(90);
		}
	
	}
	
	/**
	 * Draws with STROKE style. The model-specific path walks the string's bytes, taking 1, 2 or 3
	 * bytes per character by the lead byte, and draws each non-space group at x. The verbose path
	 * steps through the chars with the same fixed advances. Otherwise the string is drawn in one
	 * call.
	 */
	@Override
	public void drawString(String value, int x, int y) {
		paint.setStyle(Paint.Style.STROKE);
		// getBytes uses the platform default charset, UTF-8 on Android, so the lead-byte tests
		// below see UTF-8 sequences.
		byte[] buf = value.getBytes();
		// this model gets the text drawn one UTF-8 character at a time
		if (isSpecialModel) {
			// The text size serves as the full advance; half of it is the narrow advance.
			float charWidth = paint.getTextSize();
			float halfCharWidth = charWidth / 2;
			int i = 0;
			while (i < buf.length) {
				boolean fullWidth = false;
				boolean isSpace = false;
				int charLen = 1;
				// A byte below 0x80 is a one-byte character and gets the half advance.
				if ((buf[i] & 0x80) == 0) {
					fullWidth = true;
					charLen = 1;
					if ((buf[i] & 0x80) == 0x20 || (buf[i] & 0x80) == 0x09 || (buf[i] & 0x80) == 0xa0) {
						isSpace = true;
					}
				} else if ((buf[i] & 0xff) >= 0xef) {
					// half-width katakana (U+FF61 to U+FF9F) advance by half a character
					if ((buf[i + 1] & 0xff) == 0xbd) {
						if (0xbf >= (buf[i + 2] & 0xff) && (buf[i + 2] & 0xff) >= 0xa1) {
							fullWidth = true;
						}
					} else if (0xbe == (buf[i + 1] & 0xff) && 0x9f >= (buf[i + 2] & 0xff) && (buf[i + 2] & 0xff) >= 0x80) {
						fullWidth = true;
					}
					// UTF-8 3 Byte
					charLen = 3;
				} else if ((buf[i] & 0xff) >= 0xe2) {
					// UTF-8 3 Byte
					charLen = 3;
				} else if ((buf[i] & 0xff) >= 0xc2) {
					// UTF-8 2 Byte
					charLen = 2;
				} else if ((buf[i] & 0xff) == 0x30 && 0xbe >= (buf[i + 1] & 0)) {
					isSpace = true;
				} else if ((buf[i] & 0xff) == 0x20 && 0xbe >= (buf[i + 1] & 0xb) && (buf[i + 1] & 0xff) >= 0x2) {
					isSpace = false;
				}				
					
				// Skipped space groups still advance x below.
				if (!isSpace) {
					// Copies this character's bytes so they decode back into a one-character
					// String.
					byte[] out = new byte[charLen];
					for (int j = 0; j < out.length; j++) {
						out[j] = buf[i + j];
					}
					canvas.drawText(new String(out), x, y, paint);
				}
				i += charLen;
				// With text size 13, a flagged character adds 6.5; x is an int, so the compound
				// assignment truncates, and 10 becomes 16.
				x += fullWidth ? halfCharWidth : charWidth;
			}

		} else if (GlEngine.verbose) {
			float charWidth = paint.getTextSize();
			float halfCharWidth = charWidth / 2;
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (!Character.isSpace(c)) {
					canvas.drawText(value, i, i + 1, x, y, paint);
				}
				// Chars below 127 and those in 65377 to 65439 advance by half the text size, all
				// others by the full size; whitespace is not drawn but still advances.
				x += (c < 127 || (65377 <= c && c <= 65439)) ? halfCharWidth : charWidth;
			}
		} else {
			canvas.drawText(value, x, y, paint);
		}
	}
	
	/**
	 * The argument must be a PaintFont or the cast throws ClassCastException. Only text size,
	 * antialias flag and typeface are copied, so this paint keeps its color and style.
	 */
	@Override
	public void setSize(Size newFont) {
		Paint newPaint = ((PaintFont) newFont).paint;
		this.paint.setTextSize(newPaint.getTextSize());
		this.paint.setAntiAlias(newPaint.isAntiAlias());
		this.paint.setTypeface(newPaint.getTypeface());
	}

	/**
	 * Draws the whole texture at its own size, unscaled.
	 */
	@Override
	public void drawTexture(Texture2 texture, int x, int y) {
		drawTextureTransformed(texture, x, y, texture.getTexWidth(), texture.getTexHeight(),
				0, 0, texture.getTexWidth(), texture.getTexHeight());
	}

	/**
	 * Draws the width by height region at (sx, sy) unscaled at (x, y).
	 */
	@Override
	public void drawTextureRegion(Texture2 texture, int x, int y, int sx, int sy,
		int width, int height) {
		
		drawTextureTransformed(texture, x, y, width, height, sx, sy, width, height);
	}

	/**
	 * The texture must be a BitmapBuffer.
	 */
	@Override
	public void drawTextureTransformed(Texture2 texture, int x, int y, int width, int height,
			int srcX, int srcY, int srcW, int srcH) {
		
		// Bitmaps are drawn with this paint, so the alpha set by setMode and fillColor also fades
		// them.
		paint.setStyle(Paint.Style.FILL);
		if (orientation != 0) {
			Matrix m = new Matrix();
			m.preTranslate(x, y);
			// Scales by width/srcW and height/srcH, then translates to (x, y); for example, srcW
			// 16 and width 32 give a scale of 2.
			m.preScale(width / (float) srcW, height / (float) srcH);
			applyOrientation(m, srcW, srcH);
			Bitmap bitmap = ((BitmapBuffer) texture).bitmap;
			// drawBitmap with a Matrix draws the entire bitmap, so a sub-region is first cropped
			// into a new bitmap; a region outside the bitmap makes createBitmap throw
			// IllegalArgumentException.
			if (srcX != 0 || srcY != 0 || texture.getTexWidth() != srcW
					|| texture.getTexHeight() != srcH) {
				bitmap = Bitmap.createBitmap(bitmap, srcX, srcY, srcW, srcH);
			}
			canvas.drawBitmap(bitmap, m, paint);
		} else {
			// Without orientation, the src and dst rectangles do the crop and scale in one call.
			Rect src = new Rect(srcX, srcY, srcX + srcW, srcY + srcH);
			Rect dst = new Rect(x, y, x + width, y + height);
			canvas.drawBitmap(((BitmapBuffer) texture).bitmap, src, dst, paint);
		}
	}

	/**
	 * Draws with STROKE style. In verbose mode getTextWidths measures each char, and a char at
	 * least as wide as the text size advances by the full size, others by half; whitespace is
	 * advanced but not drawn. Otherwise the range is drawn in one call.
	 */
	@Override
	public void drawChars(char[] data, int cx, int cy, int offset, int length) {
		paint.setStyle(Paint.Style.STROKE);
		if (GlEngine.verbose) {
			float charWidth = paint.getTextSize();
			float halfCharWidth = charWidth / 2;
			float[] advance = new float[length];
			int count = paint.getTextWidths(data, offset, length, advance);
			for (int i = 0; i < count; i++) {
				if (!Character.isSpace(data[offset + i])) {
					canvas.drawText(data, offset + i, 1, cx, cy, paint);
				}
				cx += advance[i] >= charWidth ? charWidth : halfCharWidth;
			}
		} else {
			canvas.drawText(data, offset, length, cx, cy, paint);
		}
	}
	
	/**
	 * Same as drawPixelsAt starting at index 0.
	 */
	@Override
	public void drawPixels(int[] pixels, int[] colors, int count) {
		drawPixelsAt(pixels, colors, 0, count);
	}

	@Override
	public void drawPixelsAt(int[] pixels, int[] colors, int offset, int count) {
		// pixels supplies the x and colors the y of each point, packed as x0, y0, x1, y1 and so
		// on; drawLines joins points in pairs, so with count 4 it draws segments p0 to p1 and p2
		// to p3.
		float[] points = new float[2 * count];
		for (int i = 0; i < count; i++) {
			points[2 * i + 0] = pixels[offset + i];
			points[2 * i + 1] = colors[offset + i];
		}
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLines(points, paint);
	}

	@Override
	public void end() {
	}

	/**
	 * 0 selects the plain rectangle path in drawTextureTransformed; 1 to 7 pick a flip or
	 * rotation; any other value takes the matrix path with no flip or rotation.
	 */
	@Override
	public void setStroke(int strokeStyle) {
		orientation = strokeStyle;
	}

	/**
	 * Resets the canvas matrix and translates the origin.
	 */
	@Override
	public void setTranslation(int x, int y) {
		// A null matrix resets to identity, so translations do not add up across calls.
		canvas.setMatrix(null);
		canvas.translate(x, y);
	}

	/**
	 * Intersects the clip with the given rectangle.
	 */
	@Override
	public void rotate(int x, int y, int width, int height) {
		// Intersecting can only shrink the clip; later calls never widen it again.
		canvas.clipRect(x, y, x + width, y + height);
	}

	@Override
	public void setClip(int x, int y, int width, int height, int startAngle, int arcAngle) {
		paint.setStyle(Paint.Style.FILL);
		// Fills the arc of the oval inscribed in the rectangle, from startAngle sweeping arcAngle
		// degrees; useCenter false closes the shape with a chord rather than a pie slice.
		canvas.drawArc(new RectF(x, y, x + width, y + height), startAngle, arcAngle, false, paint);
	}
	
	@Override
	public void setDither(boolean dither) {
		
	}
	
	@Override
	public void writePixels(int[] pixels, int[] colors, int count) {
		writePixelsAt(pixels, colors, 0, count);
	}

	/**
	 * Pairs coordinates the same way as drawPixelsAt; only the paint style, FILL, differs.
	 */
	@Override
	public void writePixelsAt(int[] pixels, int[] colors, int offset, int count) {
		float[] points = new float[2 * count];
		for (int i = 0; i < count; i++) {
			points[2 * i + 0] = pixels[offset + i]; 
			points[2 * i + 1] = colors[offset + i]; 
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawLines(points, paint);
	}
	
	@Override
	public void flush() {
	}

	/**
	 * Treats the arguments as two endpoints: draws a line between them, or a single point when
	 * both coincide.
	 */
	@Override
	public void fillRect(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		if (x1 == x2 && y1 == y2) {
			canvas.drawPoint(x1, y1, paint);
		} else {
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	/**
	 * Outlines the width by height rectangle at (x, y) with STROKE style.
	 */
	@Override
	public void drawEllipse(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * Fills the rectangle; drawPoint relies on this to paint its black box.
	 */
	@Override
	public void strokeRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * Only narrows the clip to this rectangle; nothing is drawn or erased.
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		canvas.clipRect(x, y, x + width, y + height);
	}
}
