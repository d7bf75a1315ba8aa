/*
 * Captures a GameScreen's pixels and compresses them into an in-memory ByteImage. The constructor
 * accepts only names listed in encodings. onMeasure records attribute 0 with a value of 0, 1 or 2,
 * and qualityFor maps that value to quality 80, 60 or 40 when encoding.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class JpegEncoder extends Painter {

	private static final String[] encodings = new String[] {
		"JPEG"
	};

	private static final int[] validAttributes = new int[] {
		0
	};

	private static final int[] attributeValues = new int[] {
		0,
		1,
		2
	};

	// Compression quality for each entry of attributeValues
	private static final int[] qualities = new int[] {
		80,
		60,
		40
	};

	private int attribute;
	private int quality;
	private String encoding;

	protected JpegEncoder() {
	}

	protected JpegEncoder(String encoding) {
		super(encoding);

		if (encoding == null) {
			throw new NullPointerException();
		}

		// Set only on a match, so any other name ends in StatusException(4).
		this.encoding = null;

		for(int i=0; i<encodings.length; i++) {
			if(encodings[i].equals(encoding)){
				this.encoding = encoding;
				break;
			}
		}

		if (this.encoding == null) {
			throw new StatusException(4, "Unsupported encoding algorithm");
		}

	}

	private Asset encode(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// valueOf needs each name in encodings to match a Bitmap.CompressFormat constant, as
		// "JPEG" does.
		bitmap.compress(Bitmap.CompressFormat.valueOf(this.encoding), this.qualityFor(this.quality), stream);
		byte[] data = stream.toByteArray();

		try {
			stream.close();
		} catch (IOException e) {
		}

		return new ByteImage(data);
	}

	private int qualityFor(int desiredQuality) {
		// Before any onMeasure call both fields are 0, giving 80. After onMeasure(0, 1), value 1
		// sits at index 1, giving 60.
		if (this.attribute == 0) {
			for(int i=0; i<attributeValues.length; i++) {
				if (attributeValues[i] == desiredQuality) {
					return qualities[i];
				}
			}
		}

		// An attribute other than 0 yields quality 0.
		return 0;
	}

	@Override
	public Asset paint(Screen target, int x, int y, int w, int h) {
		// Width and height are only checked to be positive, and the capture covers the whole
		// surface.
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException();
		}
		// target.host must be a GameScreen, or the cast throws ClassCastException.
		return encode(((GameScreen)target.host).captureBitmap());
	}

	@Override
	public void onMeasure(int attr, int value) {
		// Unsupported attributes are ignored. For attribute 0, a value outside the table throws
		// before either field changes.
		if (isSupported(attr)) {
			if (attr == 0) {
				boolean matched = false;

				for(int i=0; i<attributeValues.length; i++) {
					if (attributeValues[i] == value) {
						matched = true;
						break;
					}
				}

				if (!matched) {
					throw new IllegalArgumentException("Invalid attribute value");
				}
			}

			this.attribute = attr;
			this.quality = value;
		}
	}

	@Override
	public boolean isSupported(int param) {
		boolean supported = false;

		for(int i=0; i<validAttributes.length; i++) {
			if (validAttributes[i] == param) {
				supported = true;
				break;
			}
		}

		return supported;
	}
}
