/*
 * Extends AndroidGraphics with a font cache: setSize maps each requested font to a PaintFont whose
 * text size is scaled by the drawable width over the screen width, and reuses that entry on later
 * requests. Texture uploads copy a bitmap into the bound GL texture. onResume loads the drawable
 * and clears it; onPause updates it and destroys its surface.
 */
package unnamed;

import android.graphics.Paint;
import android.opengl.GLUtils;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Graphics that caches a scaled font for each requested font.
 * @see unnamed.AndroidGraphics
 */
public class GlCachedGraphics extends AndroidGraphics {
	static EGL10 egl = (EGL10) EGLContext.getEGL();
	/**
	 * Keyed by the requested font and matched through PaintFont.equals, which compares text size
	 * and ascent.
	 */
	HashMap fontCache = new HashMap();

	public GlCachedGraphics(GlView drawable) {
		super(drawable.getGL(), drawable);
		setSize(Size.empty());
	}
	
	@Override
	public void setSize(Size newFont) {
		if (fontCache.containsKey(newFont)) {
			font = (PaintFont) fontCache.get(newFont);
		} else {
			font = new PaintFont();
			Paint fontPaint = ((PaintFont) font).paint;
			Paint newPaint = ((PaintFont) newFont).paint;
			// Text size 12 on a 480-wide drawable with a screen width of 240 gives 12*480/240 =
			// 24.
			fontPaint.setTextSize(newPaint.getTextSize() * drawable.getWidth() / CurrentFrame.getScreenWidth());
			fontPaint.setAntiAlias(true);
			fontPaint.setSubpixelText(true);
			fontPaint.setTypeface(newPaint.getTypeface());
			fontCache.put(newFont, font);
		}
	}

	@Override
	protected void uploadSubImage(Texture2 texture, int x, int y, int tw, int th) {
		// Empty regions skip the upload; otherwise the whole bitmap is written at (x, y) of the
		// bound texture, so tw and th only gate the call.
		if (tw > 0 && th > 0) {
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, ((BitmapBuffer) texture).bitmap);
		}
	}

	@Override
	public void flush() {
		((GlView) drawable).updateContext();
		super.flush();
	}
	
	@Override
	protected void flushAndClear() {
		super.flushAndClear();
	}
	
	@Override
	public void onResume() {
		System.out.println("AndroidDojaGrafics.beginDrawing()");
		drawable.load();
		// glClear honors the depth and stencil write masks, so both are enabled before the clear.
		gl.glDepthMask(true);
		gl.glStencilMask(0x1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
	}

	@Override
	public void onPause() {
		System.out.println("AndroidDojaGrafics.endDrawing()");
		drawable.update();
		((GlView) drawable).destroySurface();
	}
}
