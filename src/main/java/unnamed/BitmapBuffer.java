/*
 * Wraps an Android Bitmap as a texture and applies its transparent-colour mask by rewriting the
 * bitmap's pixels. reset() marks the buffer dirty and forgets the mask, so the next setTransparent
 * call rebuilds it.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapBuffer extends Texture2 {
	static int size=512;
	
	/**
	 * Scratch buffer shared by every instance and locked while in use. Rows are stored with stride
	 * size, so the bitmap must fit within 512 by 512.
	 */
	static int[] pixels2=new int[size*size];
	
	Bitmap bitmap;
	
	// 0:false, 1:true, -1:not calculated
	int maskState=-1;
	
	public BitmapBuffer(Bitmap $bitmap) {
		this.bitmap=$bitmap;
		texWidth=bitmap.getWidth();
		texHeight=bitmap.getHeight();
		width=GlUtil.roundUpToTextureSize(texWidth);
		height=GlUtil.roundUpToTextureSize(texHeight);
		pixels=null;
	}

	@Override
	public Canvas2 getCanvas() {
		return new BitmapCanvas(this);
	}



	@Override
	public void fill(int $color) {
		bitmap.eraseColor($color);
	}
	
	@Override
	public void setTransparent(boolean $isTransparent) {
		if (maskState<0 || $isTransparent!=(maskState!=0)) {
			dirty=true;
			maskState= $isTransparent ? 1 : 0;
			int color=transparentColor&0xffffff;
			// Alpha is ignored when matching, so the swap can be reversed. With transparentColor
			// 0xFF00FF, matching pixels become 0x00FF00FF when transparent and 0xFFFF00FF when
			// opaque.
			int color2= $isTransparent ? color&0xffffff : 0xff000000|color;
			synchronized (pixels2) {
				bitmap.getPixels(pixels2, 0, size, 0, 0, texWidth, texHeight);
				for (int y=0; y<texHeight; ++y)
					for (int x=0; x<texWidth; ++x) {
						int p=size*y+x;
						if ((pixels2[p]&0xffffff)==color)
							pixels2[p]=color2;
					}
				bitmap.setPixels(pixels2, 0, size, 0, 0, texWidth, texHeight);
			}
		}
	}
	
	/**
	 * Frees the GL texture and the bitmap behind it.
	 */
	public void recycle() {
		delete();
		bitmap.recycle();
	}

	public void reset() {
		dirty=true;
		maskState=-1;
	}
	
}
