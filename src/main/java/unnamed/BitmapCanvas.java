/*
 * Draws into a BitmapBuffer's bitmap through an Android Canvas. Every drawing, writing and clip
 * call first calls buffer.reset(), so the transparency mask is recomputed and the texture is
 * marked dirty. The pixel-reading calls leave the buffer untouched.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapCanvas extends CanvasGraphics {
	BitmapBuffer buffer;
	Bitmap bitmap;

	BitmapCanvas(BitmapBuffer buffer) {
		super(new Canvas(buffer.bitmap));
		this.buffer=buffer;
		bitmap=buffer.bitmap;
		setSize(Size.empty());
	}

	@Override
	public int getPixel(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	@Override
	public void drawString(String string, int x, int y) {
		buffer.reset();
		super.drawString(string, x, y);
	}

	@Override
	public void drawTextureTransformed(Texture2 texture, int sx, int sy, int dx, int dy, int w, int h, int degrees, int antialiased) {
		buffer.reset();
		super.drawTextureTransformed(texture, sx, sy, dx, dy, w, h, degrees, antialiased);
	}
	
	@Override
	public void drawChars(char[] chars, int offset, int length, int x, int y) {
		buffer.reset();
		super.drawChars(chars, offset, length, x, y);
	}

	@Override
	public void drawPixels(int[] xs, int[] ys, int count) {
		buffer.reset();
		super.drawPixels(xs, ys, count);
	}

	@Override
	public void drawPixelsAt(int[] xs, int[] ys, int offset, int count) {
		buffer.reset();
		super.drawPixelsAt(xs, ys, offset, count);
	}

	@Override
	public int[] readPixels(int x, int y, int w, int h, int[] pixels, int u0) {
		// When pixels is null, a w*h array is allocated. A supplied array is filled from index u0
		// with row stride w, so it needs room for u0 plus w*h values.
		int[] pixels2=pixels!=null ? pixels : new int[w*h];
		bitmap.getPixels(pixels2, u0, w, x, y, w, h);
		return pixels2;
	}

	@Override
	public void setTransform(int x, int y, int color) {
		buffer.reset();
		// Writes a single pixel straight into the bitmap instead of going through the Canvas.
		bitmap.setPixel(x, y, color);
	}

	@Override
	public void setClip(int base, int types, int x, int y, int w, int h) {
		buffer.reset();
		super.setClip(base, types, x, y, w, h);
	}

	@Override
	public void writePixels(int[] xs, int[] ys, int count) {
		buffer.reset();
		super.writePixels(xs, ys, count);
	}

	@Override
	public void writePixelsAt(int[] xs, int[] ys, int offset, int count) {
		buffer.reset();
		super.writePixelsAt(xs, ys, offset, count);
	}

	@Override
	public int[] getPixelsInto(int x, int y, int w, int h, int[] pixels, int u0) {
		int[] pixels2=pixels!=null ? pixels : new int[w*h];
		bitmap.getPixels(pixels2, u0, w, x, y, w, h);
		return pixels2;
	}

	@Override
	public void fillRect(int x1, int y1, int x2, int y2) {
		buffer.reset();
		super.fillRect(x1, y1, x2, y2);
	}

	@Override
	public void copyArea(int x1, int y1, int w, int h, int[] pixels, int base) {
		buffer.reset();
		// Copies into the w by h rectangle at (x1, y1), reading rows of length w starting at index
		// base.
		bitmap.setPixels(pixels, base, w, x1, y1, w, h);
	}

	@Override
	public void drawEllipse(int x1, int y1, int x2, int y2) {
		buffer.reset();
		super.drawEllipse(x1, y1, x2, y2);
	}

	@Override
	public void copyPixels(int x1, int y1, int x2, int y2, int[] pixels, int base) {
		buffer.reset();

		// force the pixels opaque before writing them
		for (int i=base; i<pixels.length; ++i)
			pixels[i]|=0xff000000;
		// Here x2 and y2 serve as width and height, and x2 also serves as the row stride.
		bitmap.setPixels(pixels, base, x2, x1, y1, x2, y2);
	}

	@Override
	public void strokeRect(int x1, int y1, int x2, int y2) {
		buffer.reset();
		super.strokeRect(x1, y1, x2, y2);
	}
	
}
