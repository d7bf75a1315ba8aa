/*
 * Wraps drawing and pixel calls of AndroidGraphics in a load and update of the drawable. The wrap
 * applies only when the call comes from a thread other than the one that built the object, the
 * drawable is not already loaded, and skipSync is false. skipSync starts true when logging is off,
 * which disables the wrapping. With logging on, flush on the creating thread loads the drawable
 * once, sets skipSync and clears depth and stencil; flushAndClear on that thread clears skipSync
 * and updates the drawable.
 */
package unnamed;

import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Graphics that acquires the drawable around each call made from a thread
 * other than the one that created it.
 * @see unnamed.AndroidGraphics
 */
public class ThreadSafeGraphics extends AndroidGraphics {
	/** The thread the Graphics is used on */
	Thread renderThread;
	/**
	 * While true, no call takes the per-call load and update path.
	 */
	boolean skipSync;
	
	public ThreadSafeGraphics(GlView view) {
		super(view.getGL(), view);
		// setSize writes into this font's paint, so it must exist before the setSize call below.
		font = new PaintFont();
		// Calls on this same thread never take the wrapping path.
		renderThread = Thread.currentThread();
		skipSync = !DojaSystem.instance.logEnabled;
		setSize(Size.empty());
	}

	
	@Override
	public int getPixel(int x, int y) {
		// The condition is evaluated once and reused, so update runs only if this call did the
		// load, even if the drawable state changes meanwhile; every wrapper below follows the same
		// pattern.
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		int pixel = super.getPixel(x, y);
		if (needSync) {
			drawable.update();
		}
		return pixel;
	}

	/**
	 * Forwards without any load or update.
	 */
	@Override
	public void setMode(int colorVal) {
		super.setMode(colorVal);
	}

	@Override
	public void drawQuad(int x, int y, int width, int height, int sx, int sy) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawQuad(x, y, width, height, sx, sy);
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void drawString(String s, int x, int y) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawString(s, x, y);
		if (needSync) {
			drawable.update();
		}
	}
	
	/**
	 * Rewrites the one PaintFont created in the constructor instead of caching per font; the size
	 * is scaled by drawable width over screen width.
	 */
	@Override
	public void setSize(Size newFont) {
		Paint fontPaint = ((PaintFont) font).paint;
		Paint newPaint = ((PaintFont) newFont).paint;
		fontPaint.setTextSize(newPaint.getTextSize() * drawable.getWidth() / CurrentFrame.getScreenWidth());
		fontPaint.setAntiAlias(true);
		fontPaint.setSubpixelText(true);
		fontPaint.setTypeface(newPaint.getTypeface());
	}
	
	@Override
	protected void uploadSubImage(Texture2 texture, int x, int y, int tw, int th) {
		// Empty regions skip the upload.
		if (tw > 0 && th > 0) {
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, ((BitmapBuffer) texture).bitmap);
		}
	}
	
	/**
	 * Texture draws need the drawable loaded, so they are wrapped like the other drawing calls.
	 */
	@Override
	protected void drawTexture(Texture2 texture, int bytesPerPixel, float[] region, int offset, int count,
			int width, int height) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawTexture(texture, bytesPerPixel, region, offset, count, width, height);
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void applyParameter(Parameter paint, Matrix4 transformGl) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.applyParameter(paint, transformGl);
		if (needSync) {
			drawable.update();
		}
	}

	@Override
	public void drawChars(char[] data, int cx, int cy, int offset, int length) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawChars(data, cx, cy, offset, length);
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void drawPixelsAt(int[] xs, int[] ys, int offset, int count) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawPixelsAt(xs, ys, offset, count);
		if (needSync) {
			drawable.update();
		}
	}
	
	
	/**
	 * The read is wrapped too, so pixels come from a loaded drawable.
	 */
	@Override
	public int[] readPixels(int x, int y, int width, int height, int[] pixels, int offset) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		int[] r = super.readPixels(x, y, width, height, pixels, offset);
		if (needSync) {
			drawable.update();
		}
		return r;
	}

	@Override
	public void writePixelsAt(int[] xs, int[] ys, int offset, int count) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.writePixelsAt(xs, ys, offset, count);
		if (needSync) {
			drawable.update();
		}
	}


	@Override
	public void setTransform(int translateX, int translateY, int angle) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.setTransform(translateX, translateY, angle);
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void setClip(int clipX, int clipY, int width, int height, int arcStartAngle, int arcEndAngle) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.setClip(clipX, clipY, width, height, arcStartAngle, arcEndAngle);
		if (needSync) {
			drawable.update();
		}
	}

	@Override
	public int[] getPixelsInto(int x, int y, int width, int height, int[] rgb, int offset) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		int[] r = super.getPixelsInto(x, y, width, height, rgb, offset);
		if (needSync) {
			drawable.update();
		}
		return r;
	}

	/**
	 * When logging is enabled on the render thread, acquires the drawable
	 * and clears it; flushAndClear releases it again.
	 */
	@Override
	public void flush() {
		// skipSync is set before the load so calls made while this frame is open skip their own
		// load and update. The masks are enabled because glClear honors them; color is left
		// uncleared.
		if (DojaSystem.instance.logEnabled && Thread.currentThread() == renderThread) {
			if (!drawable.isLoaded()) {
				skipSync = true;
				drawable.load();
				gl.glDepthMask(true);
				gl.glStencilMask(1);
				gl.glClear(GL10.GL_STENCIL_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			}
		}
		super.flush();
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.fillRect(x, y, width, height);
		if (needSync) {
			drawable.update();
		}
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int[] pixels, int offset) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.copyArea(x, y, width, height, pixels, offset);
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void flush2() {
		// Same wrapping around the inherited flush2.
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.flush2();
		if (needSync) {
			drawable.update();
		}
	}
	
	@Override
	public void drawEllipse(int x, int y, int innerW, int innerH) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.drawEllipse(x, y, innerW, innerH);
		if (needSync) {
			drawable.update();
		}
	}

	@Override
	public void copyPixels(int x, int y, int width, int height, int[] pixels, int offset) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.copyPixels(x, y, width, height, pixels, offset);
		if (needSync) {
			drawable.update();
		}
	}

	@Override
	protected void flushAndClear() {
		// needSync is taken before the release below, so a load by another thread here is matched
		// by its own update.
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.flushAndClear();
		if (DojaSystem.instance.logEnabled && Thread.currentThread() == renderThread) {
			// release the drawable acquired in flush()
			skipSync = false;
			drawable.update();
		}
		if (needSync) {
			drawable.update();
		}
	}


	/**
	 * Same wrapping as the other drawing calls.
	 */
	@Override
	public void strokeRect(int x, int y, int width, int height) {
		boolean needSync = !skipSync && Thread.currentThread() != renderThread && !drawable.isLoaded();
		if (needSync) {
			drawable.load();
		}
		super.strokeRect(x, y, width, height);
		if (needSync) {
			drawable.update();
		}
	}
}
