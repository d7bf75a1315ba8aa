/*
 * Holds an image decoded from a byte range together with its encoded bytes, which ImageSaver
 * writes out unchanged when they are present. addChild builds a mutable ARGB_8888 copy as the
 * texture, start recycles it, and stop also drops the bitmap and bytes. After stop, most calls
 * throw StatusException(1).
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

/**
 * The image class
 */
public class BitmapImage implements Sprite {

	Bitmap bitmap;
	byte[] bytes;

	private BitmapBuffer texture;

	BitmapImage(byte[] bytes, int offset, int length) {
		// decodeStream returns null for undecodable data, which leaves bitmap null and makes most
		// calls throw.
		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes, offset, length));

		// An array covering exactly the range is kept as is, and otherwise only the range is
		// copied.
		if (bytes.length == length && offset == 0) {
			this.bytes = bytes;
		} else {
			this.bytes = new byte[length];
			System.arraycopy(bytes, offset, this.bytes, 0, length);
		}
	}

	@Override
	public String getAttribute(String name) {
		if (bitmap == null) {
			throw new StatusException(1);
		}
		return null;
	}

	@Override
	public Texture2 getTexture() {
		if (texture == null) {
			throw new StatusException(1);
		} else {
			return texture;
		}
	}

	@Override
	public void addChild(Node node, boolean fullUnload) {
		if (bitmap == null) {
			throw new StatusException(1);
		}

		texture = new BitmapBuffer(bitmap.copy(Bitmap.Config.ARGB_8888, true));

		// With fullUnload the bytes are dropped, so a later save compresses the bitmap instead.
		if (fullUnload) {
			bytes = null;
		}
	}

	@Override
	public void update() {
		addChild(null, false);
	}

	@Override
	public void start() {
		if (texture != null) {
			texture.recycle();
			texture = null;
		}
	}

	@Override
	public void stop() {
		start();
		bitmap = null;
		bytes = null;
	}

	@Override
	public boolean isActive() {
		if (bitmap == null) {
			throw new StatusException(1);
		}
		return false;
	}

}
