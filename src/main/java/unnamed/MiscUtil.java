/*
 * Static helpers for a game UI. They cover angle arithmetic, text measurement where wide
 * characters count double, line breaking and wrapping, gradient and tinted textures, bar and text
 * drawing, fixed-length array insert and remove, and loading text lines from files. wrapText
 * depends on findBreak, which depends on charWidth. The text loaders go through readLines and
 * readAllLines, then split on "<br>". Each texture builder creates a texture, draws through its
 * canvas and calls canvas.end() before returning it. tintTexture treats UiTheme.colorBrightGreen
 * as a key colour, so the tinted-copy builders paint that colour first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

public class MiscUtil {
	/**
	 * Shared generator; randomBelow is its only user.
	 */
	private static Random random = new Random();

	/**
	 * Each pass moves the angle by one full turn until it lies in [0, 360), so -30 becomes 330 and
	 * 725 becomes 5 after two passes; the number of passes grows with the angle's magnitude.
	 */
	public static float normalizeAngle(float angle) {
		do {
			if (angle < 0.0F)
				angle += 360.0F;
			else if (angle >= 360.0F)
				angle -= 360.0F;
		} while (!(0.0F <= angle) || !(angle < 360.0F));
		return angle;
	}

	/**
	 * Signed shortest turn from angle1 to angle2, in (-180, 180]: from 350 to 10 gives
	 * normalize(-340) = 20, from 10 to 350 gives 340 - 360 = -20, and an exact half turn stays
	 * +180.
	 */
	public static float angleDiff(float angle1, float angle2) {
		float diff = normalizeAngle(angle2 - angle1);
		if (diff > 180.0F) {
			diff -= 360.0F;
		}
		return diff;
	}

	// Half-width characters (ASCII, half-width katakana, surrogates) count as 1, all others as 2.
	public static int charWidth(char c) {
		// Splits the char into its high and low bytes; besides the listed ranges, U+203E is also
		// counted as narrow.
		int high = c >> 8 & 0xFF;
		int low = c & 0xFF;
		if ((high == 0 && low <= 127) || (high == 255 && 97 <= low && low <= 159) || (high == 32 && low == 62) || isHighSurrogate(c) || isLowSurrogate(c))
			return 1;
		return 2;
	}

	/**
	 * A limit of 0 or below yields 0. Otherwise the result is in [0, limit), and Random.nextInt
	 * requires limit to be positive.
	 */
	public static int randomBelow(int limit) {
		if (limit <= 0)
			return 0;
		return random.nextInt(limit);
	}

	/**
	 * Euclidean distance truncated to int, e.g. (0,0) to (3,4) gives 5.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		int result = 0;
		try {
			// If MathUtil.sqrt throws, the exception is swallowed and 0 is returned.
			result = (int) MathUtil.sqrt(dx * dx + dy * dy);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Result is in character-width units (1 or 2 per char), not pixels.
	 */
	public static int stringWidth(String text) {
		return rangeWidth(text.toCharArray(), 0, text.length());
	}

	public static int findBreak(String s, int start, int maxWidth, int maxPixels, boolean html, Size size) {
		return findBreak(s.toCharArray(), start, maxWidth, maxPixels, html, size);
	}

	public static int rangeWidth(char[] chars, int start, int count) {
		int width = 0;
		for (int i = start; i < start + count; i++) {
			width += charWidth(chars[i]);
		}
		return width;
	}

	// Returns the index where the next line starts; tags are skipped when html is set.
	public static int findBreak(char[] chars, int start, int maxChars, int maxWidth, boolean html, Size size) {
		int inTag = 0;
		// Every unit of charWidth is scaled by the pixel width of "A", so the font is treated as
		// monospaced.
		int widthPerChar = size.measureWidth("A");
		int width = 0;
		int count = 0;
		// The scan stops at maxChars, at the end of the array, after a line-ending character,
		// before a character that would exceed maxWidth, or after a br tag.
		while (count < maxChars && start + count < chars.length) {
			// Tab, CR and LF each end the line and are consumed; CR followed by LF is consumed as
			// one ending.
			if (chars[start + count] != '\n' && chars[start + count] != '\r' && chars[start + count] != '\t') {
				// While inside a tag, characters add no width until the closing '>'.
				if (inTag != 0) {
					if (chars[start + count] == '>') {
						inTag = 0;
					}
				} else {
					if (html && chars[start + count] == '<') {
						inTag = 1;
						// If the tag name matches HtmlColorTagRenderer.brTag, the added two cover
						// the '<' and the closing '>', so the next line starts after the whole
						// tag.
						if (start + count + 1 < chars.length && matchesAt(HtmlColorTagRenderer.brTag, start + count + 1, chars)) {
							count += HtmlColorTagRenderer.brTag.length + 2;
							break;
						}
					} else {
						width += charWidth(chars[start + count]) * widthPerChar;
						// The break comes before count++, so the overflowing character begins the
						// next line; with widthPerChar 6 and maxWidth 20, "abcdef" breaks after
						// "abc" (18 px) because "d" would reach 24.
						if (width > maxWidth) {
							break;
						}
					}
				}
				count++;
			} else {
				if (chars[start + count] == '\r' && start + count + 1 < chars.length && chars[start + count + 1] == '\n')
					count++;
				count++;
				break;
			}
		}
		return count + start;
	}

	/**
	 * Pixel width of all chars with the same monospaced scaling; tags are not skipped here.
	 */
	public static int textWidth(char[] chars, Size size) {
		int sum = 0;
		int widthPerChar = size.measureWidth("A");
		for (int i = 0; i < chars.length; i++) {
			sum += charWidth(chars[i]) * widthPerChar;
		}
		return sum;
	}

	public static String replaceAll(String text, String target, String replacement) {
		// Each pass rescans from the start and replaces the leftmost match, e.g. "a-b-c" with "-"
		// to "+" gives "a+b+c" after two passes.
		while (true) {
			int index = text.indexOf(target);
			if (index == -1)
				return text;
			text = text.substring(0, index) + replacement + text.substring(index + target.length(), text.length());
		}
	}

	/**
	 * One pixel wide and size pixels tall, shading from the start colour at the top.
	 */
	public static Texture2 createGradientTexture(int size, int startR, int startG, int startB, int endR, int endG, int endB) {
		Texture2 texture = Texture2.create(1, size);
		Canvas2 canvas = texture.getCanvas();
		drawVerticalGradient(texture, canvas, startR, startG, startB, endR, endG, endB);
		canvas.end();
		return texture;
	}

	public static Texture2 createTintedCopy(Texture2 source, int color) {
		Texture2 texture = Texture2.create(source.getTexWidth(), source.getTexHeight());
		Canvas2 canvas = texture.getCanvas();
		// Painting the whole area with the key colour first means pixels the source leaves
		// uncovered are skipped by tintTexture and later become transparent.
		canvas.setMode(UiTheme.colorBrightGreen);
		canvas.strokeRect(0, 0, texture.getTexWidth(), texture.getTexHeight());
		canvas.drawTexture(source, 0, 0);
		// Mode 0 at full strength sets every non-key pixel to color, giving a one-colour
		// silhouette of the source.
		tintTexture(texture, canvas, color, 0, 0, 255);
		canvas.end();
		return texture;
	}

	public static Texture2 createTintedCopy(MenuItem2 item, int color) {
		Texture2 texture = Texture2.create(item.getWidth(), item.getHeight());
		Canvas2 canvas = texture.getCanvas();
		canvas.setMode(UiTheme.colorBrightGreen);
		canvas.strokeRect(0, 0, texture.getTexWidth(), texture.getTexHeight());
		// The menu item draws itself onto this canvas; the steps are otherwise the same as the
		// texture overload.
		item.drawImage(canvas);
		tintTexture(texture, canvas, color, 0, 0, 255);
		canvas.end();
		return texture;
	}

	public static void rotatePoint(int x, int y, float angle, int[] result) {
		// Rotates by the negated angle; both results are truncated toward zero and written to
		// result[0] and result[1], so result needs at least two slots.
		float radians = -angle;
		result[0] = (int) (x * MathUtil.cos(radians) - y * MathUtil.sin(radians));
		result[1] = (int) (x * MathUtil.sin(radians) + y * MathUtil.cos(radians));
	}

	public static void drawProgressBar(int value, int max, int x, int y, int width, int height, int r, int g, int b, Canvas2 canvas) {
		// Below max the filled width scales over width - 1, and a positive value never shows as
		// empty: value 1 of 100 on width 50 gives 49 / 100 = 0, raised to 1. At or above max the
		// full width is kept.
		if (value < max) {
			width = value * (width - 1) / max;
			if (width <= 0 && value > 0) {
				width = 1;
			}
		}
		// The height is split into three bands, e.g. height 8 gives top 2, middle (8 - 2) / 2 = 3
		// and bottom 3.
		int topHeight = height / 4;
		if (topHeight <= 0 && height >= 2) {
			topHeight = 1;
		}
		int middleHeight = (height - topHeight) / 2;
		if (middleHeight <= 0 && height >= 3) {
			middleHeight = 1;
		}
		int bottomHeight = height - topHeight - middleHeight;
		canvas.setMode(Canvas2.opaqueColor(r, g, b));
		// The base colour fills the band just below the top band; the middle band is drawn beneath
		// it, at y + topHeight + bottomHeight.
		canvas.strokeRect(x, y + topHeight, width, bottomHeight);
		// Each later band is 64 brighter per channel, clamped at 255, so the top band is the
		// lightest.
		r += 64;
		g += 64;
		b += 64;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		if (middleHeight > 0) {
			canvas.setMode(Canvas2.opaqueColor(r, g, b));
			canvas.strokeRect(x, y + topHeight + bottomHeight, width, middleHeight);
		}
		r += 64;
		g += 64;
		b += 64;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		if (topHeight > 0) {
			canvas.setMode(Canvas2.opaqueColor(r, g, b));
			canvas.strokeRect(x, y, width, topHeight);
		}
	}

	public static void drawScrollBar(int total, int max, int offset, int x, int y, int width, int height, Canvas2 canvas) {
		// Thumb height is proportional to total / max of the track; nothing is drawn when the
		// track is shorter than 3 pixels.
		int barHeight = total * height / max;
		if (height >= 3) {
			int barOffset = offset * height / max + y;
			// A non-empty thumb is at least 3 pixels tall, and once offset reaches max - total it
			// is pinned to the bottom: total 10, max 40, height 100 and offset 30 give a thumb of
			// 25 placed at y + 75.
			if (total > 0 && barHeight < 3) {
				barHeight = 3;
			}
			if (offset >= max - total) {
				barOffset = height - barHeight + y;
			}
			// A thumb as tall as the track keeps the track's full position and height.
			if (barHeight < height) {
				y = barOffset;
				height = barHeight;
			}
			// Bars up to 2 pixels wide draw only the stretched centre slice; wider bars add two
			// edge slices, each 2 wide, or 1 when width is under 5.
			if (width <= 2) {
				canvas.drawTextureTransformed(SpriteBank.sprite3, x, y + 1, width, height - 2, 26, 12, width, 2);
			} else {
				int sideWidth = 2;
				if (width < 5) {
					sideWidth = 1;
				}
				canvas.drawTextureTransformed(SpriteBank.sprite3, x, y + 1, sideWidth, height - 2, 24, 12, sideWidth, 2);
				canvas.drawTextureTransformed(SpriteBank.sprite3, x + width - sideWidth, y + 1, sideWidth, height - 2, 31 - sideWidth, 12, sideWidth, 2);
				canvas.drawTextureTransformed(SpriteBank.sprite3, x + sideWidth, y + 1, width - sideWidth - sideWidth, height - 2, 26, 12, 3, 2);
			}
			// Bottom edge row, then the top edge row, with its rightmost pixel drawn from a
			// separate sprite cell when the bar is wider than 2.
			canvas.drawTextureTransformed(SpriteBank.sprite3, x, y + height - 1, width, 1, 24, 14, 1, 1);
			int extra;
			if (width <= 2) {
				extra = 0;
			} else {
				canvas.drawTextureRegion(SpriteBank.sprite3, x + width - 1, y, 30, 11, 1, 1);
				extra = 1;
			}
			canvas.drawTextureTransformed(SpriteBank.sprite3, x, y, width - extra, 1, 24, 11, 1, 1);
		}
	}

	/**
	 * Draws the rectangle twice: the copy is shifted 2 pixels down when y equals y2 (a horizontal
	 * line), otherwise 2 pixels right.
	 */
	public static void drawBorderRect(int x, int y, int x2, int y2, Canvas2 canvas) {
		canvas.fillRect(x, y, x2, y2);
		if (y == y2) {
			y += 2;
			y2 += 2;
		} else {
			x += 2;
			x2 += 2;
		}
		canvas.fillRect(x, y, x2, y2);
	}

	public static void drawOutlinedText(String text, int x, int y, int mode, int shadowMode, Canvas2 canvas) {
		// The shadow is drawn at the four orthogonal neighbours of (x + 1, y + 1), and the text on
		// top of it, so the output sits one pixel right of and below the given point.
		canvas.setMode(shadowMode);
		canvas.drawString(text, x + 1, y);
		canvas.drawString(text, x + 1, y + 2);
		canvas.drawString(text, x, y + 1);
		canvas.drawString(text, x + 2, y + 1);
		canvas.setMode(mode);
		canvas.drawString(text, x + 1, y + 1);
	}

	public static void setLabels(String left, String right) {
		CurrentFrame.getCurrent().setLine(0, left);
		CurrentFrame.getCurrent().setLine(1, right);
	}

	// mode: 0 = replace, 1 = add, 2 = subtract, 3 = multiply
	public static void tintTexture(Texture2 texture, Canvas2 canvas, int color, int mode, int lightness, int strength) {
		// The tint is scaled by strength / 255, e.g. 0xFF8000 at strength 128 gives r 128, g 64, b
		// 0; the clamps matter only when strength exceeds 255.
		int r = (color >> 16 & 0xFF) * strength / 255;
		int g = (color >> 8 & 0xFF) * strength / 255;
		int b = (color & 0xFF) * strength / 255;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		int tintedColor = r << 16 | g << 8 | b;
		// Reads the whole texture, changes the pixels in the array and writes them back at the
		// end.
		int[] pixels = canvas.getPixelsInto(0, 0, texture.getTexWidth(), texture.getTexHeight(), null, 0);
		for (int i = 0; i < pixels.length; i++) {
			// Pixels whose RGB, rebuilt as opaque, equals the key colour are left as they are, so
			// they still match the transparent colour set below.
			if (Canvas2.opaqueColor(pixels[i] >> 16 & 0xFF, pixels[i] >> 8 & 0xFF, pixels[i] & 0xFF) != UiTheme.colorBrightGreen) {
				// lightness scales the original pixel first: 0 discards it, 255 keeps it.
				int pr = (pixels[i] >> 16 & 0xFF) * lightness / 255;
				int pg = (pixels[i] >> 8 & 0xFF) * lightness / 255;
				int pb = (pixels[i] & 0xFF) * lightness / 255;
				// Multiply, for example, takes a channel of 200 and a tint of 128 to 200 * 128 /
				// 255 = 100; any mode other than 0 to 3 leaves the pixel unchanged.
				switch (mode) {
				case 0:
					pixels[i] = tintedColor;
					break;
				case 1:
					pr += r;
					pg += g;
					pb += b;
					if (pr > 255)
						pr = 255;
					if (pg > 255)
						pg = 255;
					if (pb > 255)
						pb = 255;
					pixels[i] = pr << 16 | pg << 8 | pb;
					break;
				case 2:
					pr -= r;
					pg -= g;
					pb -= b;
					if (pr < 0)
						pr = 0;
					if (pg < 0)
						pg = 0;
					if (pb < 0)
						pb = 0;
					pixels[i] = pr << 16 | pg << 8 | pb;
					break;
				case 3:
					pixels[i] = pr * r / 255 << 16 | pg * g / 255 << 8 | pb * b / 255;
				}
			}
		}
		canvas.copyPixels(0, 0, texture.getTexWidth(), texture.getTexHeight(), pixels, 0);
		// Applied after the write-back, so the key-coloured background drops out when drawn.
		texture.setTransparentColor(UiTheme.colorBrightGreen);
		texture.setTransparent(true);
	}

	public static void drawVerticalGradient(Texture2 texture, Canvas2 canvas, int startR, int startG, int startB, int endR, int endG, int endB) {
		// Fills each row from 0 to height - 1 in turn.
		drawGradientRange(texture, canvas, 0, 0, texture.getTexHeight() - 1, startR, startG, startB, endR, endG, endB);
	}

	public static void drawGradientRange(Texture2 texture, Canvas2 canvas, int direction, int start, int end, int startR, int startG, int startB, int endR, int endG, int endB) {
		// Direction 0 fills rows, any other value fills columns.
		int steps = end - start + 1;
		int colorMode;
		for (int i = 0; i < steps; i++) {
			// Step i gets start - i * (start - end) / steps, so the last step falls one step short
			// of the end colour: 0 to 100 over 4 steps gives 0, 25, 50, 75.
			colorMode = Canvas2.opaqueColor(startR - i * (startR - endR) / steps, startG - i * (startG - endG) / steps, startB - i * (startB - endB) / steps);
			canvas.setMode(colorMode);
			int pos = i + start;
			if (direction == 0) {
				canvas.fillRect(0, pos, texture.getTexWidth() - 1, pos);
			} else {
				canvas.fillRect(pos, 0, pos, texture.getTexHeight());
			}
		}
	}

	public static void drawHorizontalGradient(Texture2 texture, Canvas2 canvas, int startR, int startG, int startB, int endR, int endG, int endB) {
		drawGradientRange(texture, canvas, 1, 0, texture.getTexWidth() - 1, startR, startG, startB, endR, endG, endB);
	}

	public static void drawMultiGradient(Texture2 texture, Canvas2 canvas, int[] colors) {
		int width = texture.getTexWidth();
		// colors.length - 1 segments share the width; with fewer than two colours the loop does
		// not run.
		int gradientCount = colors.length - 1;
		for (int i = 0; i < gradientCount; i++) {
			// Segments overlap by one column, which the next segment overwrites: width 100 with
			// three colours gives 0..50 and 50..99, the last end clamped to width - 1.
			int start = i * width / gradientCount;
			int end = (i + 1) * width / gradientCount;
			if (start < 0)
				start = 0;
			if (end >= width)
				end = width - 1;
			drawGradientRange(texture, canvas, 1, start, end, colors[i] >> 16 & 0xFF, colors[i] >> 8 & 0xFF, colors[i] & 0xFF, colors[i + 1] >> 16 & 0xFF, colors[i + 1] >> 8 & 0xFF, colors[i + 1] & 0xFF);
		}
	}

	public static void insertFloat(float[] array, float value, int index) {
		// Length is fixed, so the last element is dropped: inserting 9 at 1 in [1,2,3,4] gives
		// [1,9,2,3]; at the last index the value just overwrites it.
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index, array, index + 1, array.length - (index + 1));
		}
		array[index] = value;
	}

	public static void removeFloat(float[] array, int index) {
		// Shifts the tail left and zeroes the freed last slot: removing index 1 from [1,2,3,4]
		// gives [1,3,4,0].
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index + 1, array, index, array.length - (index + 1));
		}
		array[array.length - 1] = 0f;
	}

	public static void removeInt(int[] array, int index) {
		// Same shift as removeFloat, with 0 in the freed slot.
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index + 1, array, index, array.length - (index + 1));
		}
		array[array.length - 1] = 0;
	}

	public static void insertInt(int[] array, int value, int index) {
		// Same shift as insertFloat; the last element is lost.
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index, array, index + 1, array.length - (index + 1));
		}
		array[index] = value;
	}

	// Each group of five ints is x1, y1, x2, y2, mode.
	public static void drawRects(int[] coords, Canvas2 canvas) {
		for (int i = 0; i < coords.length / 5; i++) {
			canvas.setMode(coords[i * 5 + 4]);
			canvas.fillRect(coords[i * 5 + 0], coords[i * 5 + 1], coords[i * 5 + 2], coords[i * 5 + 3]);
		}
	}

	public static void removeObject(Object[] array, int index) {
		// Shifts left and nulls the last slot.
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index + 1, array, index, array.length - (index + 1));
		}
		array[array.length - 1] = null;
	}

	public static void insertObject(Object[] array, Object value, int index) {
		// Shifts right, dropping the last element.
		int moveCount = array.length - (index + 1);
		if (moveCount > 0) {
			System.arraycopy(array, index, array, index + 1, array.length - (index + 1));
		}
		array[index] = value;
	}

	public static boolean containsPoint(int x, int y, int[] rect) {
		// rect is x, y, width, height with exclusive right and bottom edges: {10,10,5,5} contains
		// x 14 but not 15.
		return rect[0] <= x && x < rect[0] + rect[2] && rect[1] <= y && y < rect[1] + rect[3];
	}

	public static boolean containsRef(Object item, Object[] array) {
		// Compares by reference (==), not equals().
		boolean found = false;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == item) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static boolean matchesAt(char[] text, int offset, char[] chars) {
		boolean match = false;
		// The length check keeps the comparison inside chars; an empty text matches at any offset
		// up to chars.length.
		if (chars.length - offset >= text.length) {
			match = true;
			for (int i = 0; i < text.length; i++) {
				if (text[i] != chars[i + offset]) {
					match = false;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * Returns null, without logging, when the entry size is negative; a null archive is logged and
	 * gives null.
	 */
	public static byte[] readFileBytes(ZipArchive archive, String path) {
		byte[] data = null;
		if (archive != null) {
			int length = (int) archive.getEntrySize(path);
			if (length >= 0) {
				// The buffer is created before reading, so after a caught IOException the returned
				// array is non-null but may be unfilled.
				data = new byte[length];
				ByteArrayInputStream ain = null;
				try {
					// The stream must be a ByteArrayInputStream; one read call fills the buffer
					// from it.
					ain = (ByteArrayInputStream) archive.openStream(path);
					ain.read(data);
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
					GameEngine.logException(path + " load failed.", ex);
				} finally {
					if (ain != null) {
						try {
							ain.close();
						} catch (java.io.IOException e) {
						}
					}
				}
			}
		} else {
			GameEngine.logMessage(path + " load failed.");
		}
		return data;
	}

	public static String[] readAllLines(InputStream inputStream) {
		InputStreamReader reader = null;
		LineReader lineReader = null;
		// Asks for a collection before building the line list.
		GameEngine.runGcIfAllowed();
		try {
			reader = StreamUtils.createCharReader(inputStream);
			lineReader = new LineReader(reader);
			Vector<String> lines = new Vector<String>();
			String line;
			// Reads until readLine returns null; the list is then copied into an exactly sized
			// array.
			while ((line = lineReader.readLine()) != null) {
				lines.addElement(line);
			}
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			String[] seed = result;
			return seed;
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			// On an IOException the message from StringTable entry 468 is logged and null is
			// returned after both readers are closed.
			GameEngine.logMessage(StringTable.lookup(468));
		} finally {
			try {
				if (lineReader != null)
					lineReader.close();
				if (reader != null)
					reader.close();
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public static String[] wrapText(String text, int maxWidth) {
		return wrapText(text, maxWidth, UiTheme.font);
	}

	public static String[] wrapText(String text, int maxWidth, Size size) {
		return wrapText(text, maxWidth, false, size);
	}

	public static String[] wrapText(String text, int maxWidth, boolean html) {
		return wrapText(text, maxWidth, html, UiTheme.font);
	}

	/**
	 * Two passes with the same findBreak arguments: the first counts lines, the second cuts them,
	 * so both agree on the break positions.
	 */
	public static String[] wrapText(String text, int maxWidth, boolean html, Size font) {
		if (text != null) {
			int lineCount = 1;
			int start = 0;
			while (true) {
				// Each line may use all the remaining characters, so only the pixel width, line
				// endings and br tags decide the breaks.
				start = findBreak(text, start, text.length() - start, maxWidth, html, font);
				// Counting stops when a break reaches the end of the text, or when it is at 0
				// because the first character alone is too wide, in which case one empty line is
				// produced.
				if (start <= 0 || start >= text.length())
					break;
				lineCount++;
			}
			String[] lines = new String[lineCount];
			int lineIdx = 0;
			int searchStart = 0;
			while (lineIdx < lines.length) {
				int end = findBreak(text, searchStart, text.length() - searchStart, maxWidth, html, font);
				// Line-ending characters consumed by findBreak stay in the line; only a trailing
				// "<br>" is removed, and only in html mode.
				lines[lineIdx] = text.substring(searchStart, end);
				if (html && lines[lineIdx].endsWith("<br>")) {
					lines[lineIdx] = lines[lineIdx].substring(0, lines[lineIdx].length() - "<br>".length());
				}
				lineIdx++;
				searchStart = end;
			}
			return lines;
		} else {
			return null;
		}
	}

	public static String[] loadTextLine(String file, String value, int line) {
		// The file under "ui/txt/" is read again on every call; the chosen line goes through
		// GeneralUtil.replaceFirst with "XX" and value, then is split on "<br>".
		String[] raw = readLines("ui/txt/" + file, FileSystem.getInstance());
		String processed = GeneralUtil.replaceFirst(raw[line], "XX", value);
		return split(processed, "<br>");
	}

	// Replaces each "XX" in the line with the next value, in order.
	public static String[] loadTextLineArgs(String file, String[] values, int line) {
		// Needs at least as many values as placeholders in the line.
		String[] lines = readLines("ui/txt/" + file, FileSystem.getInstance());
		String pattern = "XX";
		int argIndex = 0;
		int searchFrom = 0;
		while (true) {
			int placeholder = lines[line].indexOf(pattern, searchFrom);
			if (placeholder < 0) {
				break;
			}
			String indexed = lines[line];
			String before = indexed.substring(0, placeholder);
			String afterPlaceholder = indexed.substring(pattern.length() + placeholder);
			lines[line] = before + values[argIndex] + afterPlaceholder;
			// Searching resumes after the inserted value, so an "XX" inside a value is not
			// replaced: "XX of XX" with {"3","5"} gives "3 of XX", then "3 of 5".
			searchFrom = placeholder + values[argIndex].length();
			argIndex++;
		}
		return split(lines[line], "<br>");
	}

	public static String[] splitEach(String[] lines, String delimiter) {
		Vector<String> parts = new Vector<String>();
		int totalParts = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] split = split(lines[i], delimiter);
			for (int j = 0; j < split.length; j++) {
				parts.addElement(split[j]);
			}
			totalParts += split.length;
		}
		// When the number of parts equals the number of lines, the input array itself is returned,
		// not a copy.
		if (parts.size() != lines.length) {
			String[] result = new String[totalParts];
			parts.copyInto(result);
			return result;
		}
		return lines;
	}

	public static String[][] splitTable(String path, FileSystem fs) {
		// Reads through FileSystem.getInstance(); each line becomes a row split on "<br>", so rows
		// may differ in length.
		String[] lines = readLines(path, FileSystem.getInstance());
		String[][] table = new String[lines.length][];
		for (int i = 0; i < table.length; i++) {
			table[i] = split(lines[i], "<br>");
		}
		return table;
	}

	/**
	 * Keeps the longest prefix whose charWidth total is at most maxWidth: with maxWidth 3, "ab"
	 * plus a double-width char stops before that char (1 + 1 + 2 = 4).
	 */
	public static String truncateToWidth(String text, int maxWidth) {
		if (text == null) {
			return null;
		}
		if (text.length() > 0) {
			int width = 0;
			int i = 0;
			while (i < text.length()) {
				width += charWidth(text.charAt(i));
				if (width > maxWidth) {
					break;
				}
				i++;
			}
			if (i < text.length())
				text = text.substring(0, i);
		} else {
			return text;
		}
		return text;
	}

	/**
	 * length pixels wide and one tall, shading left to right.
	 */
	public static Texture2 createGradientStrip(int length, int startR, int startG, int startB, int endR, int endG, int endB) {
		Texture2 texture = Texture2.create(length, 1);
		Canvas2 canvas = texture.getCanvas();
		drawHorizontalGradient(texture, canvas, startR, startG, startB, endR, endG, endB);
		canvas.end();
		return texture;
	}

	public static void drawShadowText(String text, int x, int y, int mode, int shadowMode, Canvas2 canvas) {
		// The shadow is offset one pixel to the right only.
		canvas.setMode(shadowMode);
		canvas.drawString(text, x + 1, y);
		canvas.setMode(mode);
		canvas.drawString(text, x, y);
	}

	public static boolean isHighSurrogate(char c) {
		// U+D800 to U+DBFF.
		return 55296 <= c && c <= 56319;
	}

	public static String[] readLines(String path, FileSystem fs) {
		String[] result = null;
		InputStream in = null;
		try {
			in = fs.openRequired(path);
			result = readAllLines(in);
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			GameEngine.logMessage(path + " load failed.");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	public static String[] split(String str, String sep) {
		String[] result;
		if (str == null) {
			result = null;
		} else if (str.length() > 0) {
			if (!sep.equals("\r\n"))
				str = str + sep;
			int sepLen = sep.length();
			int count = 0;
			int idx = str.indexOf(sep);
			// The first pass counts occurrences to size the array; the second pass cuts the pieces
			// between them.
			while (idx >= 0) {
				idx++;
				idx = str.indexOf(sep, idx);
				count++;
			}
			result = new String[count];
			count = 0;
			idx = 0;
			int next = str.indexOf(sep);
			while (next >= 0) {
				result[count] = str.substring(idx, next);
				idx = next + sepLen;
				next = str.indexOf(sep, idx);
				count++;
			}
		} else {
			// An empty string gives one empty element; null gives null.
			result = new String[] { "" };
		}
		return result;
	}

	public static boolean isLowSurrogate(char c) {
		// U+DC00 to U+DFFF.
		return 56320 <= c && c <= 57343;
	}
	// Other names of the helpers above, as the callers spell them.

	public static String[] loadLines(String file, String value, int line) { return loadTextLine(file, value, line); }
	public static String[] loadText(String file, String value, int line) { return loadTextLine(file, value, line); }
	public static String[] loadLinesFormatted(String file, String value, int line) { return loadTextLine(file, value, line); }
	public static String[] formatLines(String file, String value, int line) { return loadTextLine(file, value, line); }
	public static String[][] loadTable(String path, FileSystem fs) { return splitTable(path, fs); }
	public static String[][] readTable(String path, FileSystem fs) { return splitTable(path, fs); }
	public static String[] wrapLines(String text, int maxWidth) { return wrapText(text, maxWidth); }
	public static String[] joinLines(String[] lines, String sep) { return split(GeneralUtil.joinStrings(lines, sep), sep); }
	public static void setStatus(String left, String right) { setLabels(left, right); }
	public static void showMessage(String left, String right) { setLabels(left, right); }
	public static void removeAt(float[] array, int index) { removeFloat(array, index); }
	public static void putAt(float[] array, float value, int index) { insertFloat(array, value, index); }
	public static void putAt(int[] array, int value, int index) { insertInt(array, value, index); }
	/**
	 * Draws a doubled line through drawBorderRect.
	 */
	public static void drawLine(int x, int y, int x2, int y2, Canvas2 canvas) { drawBorderRect(x, y, x2, y2, canvas); }
	public static void paintBar(Texture2 texture, Canvas2 canvas, int[] colors) { drawMultiGradient(texture, canvas, colors); }
	/**
	 * The whole file, or null when it cannot be read; like readLines, a failure is logged.
	 */
	public static byte[] readBytes(FileSystem fs, String path) {
		try {
			return StreamUtils.readBytes(fs, path);
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			GameEngine.logMessage(path + " load failed.");
		}
		return null;
	}
}
