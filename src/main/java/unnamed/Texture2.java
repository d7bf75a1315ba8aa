/*
 * Holds a texture's sizes, GL id and pixel buffer. Creation goes through the engine's
 * createTexture. fill and setTransparent edit the pixels and set dirty. delete frees the GL id and
 * zeroes it.
 */
package unnamed;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture2
{
	public boolean dirty;
	public int textureId;
	public int width;
	public int height;
	public int texWidth;
	public int texHeight;
	public IntBuffer pixels;
	int alpha;
	protected int transparentColor;
	
	protected Texture2() {
		alpha = 255;
		transparentColor = 0;
	}
	
	public static Texture2 create(int w, int h) {
		// Passes a zero-filled w*h array and a stride of 0.
		return createFromPixels(w, h, new int[w * h], 0);
	}
	
	public static Texture2 createFromPixels(int w, int h, int[] pixels, int stride) {
		return createFromGl(GlEngine.instance.getGL2(), w, h, pixels, stride);
	}
    public static Texture2 createFromGl(GL10 gl, int w, int h, int[] pixels, int stride) {
      return GlEngine.instance.createTexture(gl, w, h, pixels, stride);
    }
	public Canvas2 getCanvas() {
		return new Canvas2();
	}
	public void fill(int col) {
		dirty = true;
		// Uses absolute puts from position to limit, so the buffer's position is left as it was.
		int pos = pixels.position();
		for(int i = pos; i < pixels.limit(); i++) {
			pixels.put(i, col);
		}
	}
	public void setTransparent(boolean flag) {
		dirty = true;
		// Matching uses only the low 24 bits: true clears the top byte of matching pixels and
		// false sets it to 0xFF. For example, transparentColor 0x80336699 gives basecol 0x336699,
		// and with false a pixel 0x00336699 becomes 0xFF336699.
		int basecol = transparentColor & 0xFFFFFF;
		int col = flag ? basecol & 0xFFFFFF : 0xFF000000 | basecol;
		int pos = pixels.position();
		for(int i = pos; i < pixels.limit(); i++) {
			if((pixels.get(i) & 0xFFFFFF) == basecol) {
				pixels.put(i, col);
			}
		}
	}
	public void setTransparentColor(int col) {
		transparentColor = col;
	}
	public int getTexWidth() {
		return texWidth;
	}
	public void setAlpha(int a) {
		alpha = a;
	}
	public int getTexHeight() {
		return texHeight;
	}
	public void delete() {
		if (this.textureId != 0)
      {
        // With no GL handle, the delete is bracketed by the engine's onStart and onStop calls.
        if (GlEngine.instance.getGL2() != null)
        {
          GlEngine.instance.requireGL().glDeleteTextures(1, new int[]{ this.textureId }, 0);
        }
        else
        {
          GlEngine.instance.onStart();
          GlEngine.instance.requireGL().glDeleteTextures(1, new int[]{ this.textureId }, 0);
          GlEngine.instance.onStop();
        }
      }
      // Reset to 0 in either path, so a second delete skips the GL call.
      this.textureId = 0;
	}
	public int getAlpha() {
		return alpha;
	}

}
