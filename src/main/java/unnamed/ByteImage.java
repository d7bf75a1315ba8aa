/*
 * Wraps encoded image bytes and decodes them into a BitmapImage on first request, then returns
 * that same object on later calls.
 */
package unnamed;

public class ByteImage extends Asset {

	private byte[] data;
	private BitmapImage decoded = null;

	protected ByteImage(byte[] bytes) {
		super(bytes);
		data = bytes;
	}

	@Override
	public Sprite getSprite() {
		if (this.decoded == null) {
			this.decoded = new BitmapImage(this.data, 0, this.data.length);
		}

		return this.decoded;
	}
}
