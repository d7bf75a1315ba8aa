/*
 * Stores an RGBA color as 0–255 shorts and converts it to 0.0–1.0 floats. setRgba takes raw 0–255
 * values; setRgbaScaled takes 0–1 values and multiplies them by 255 first. Material2 uses the
 * getters and setRgbaScaled together to change one part of the color while keeping the rest.
 */
package unnamed;

public class ColorRgba {
	public short red, green, blue, alpha;

	public ColorRgba(int red, int green, int blue, int alpha) {
		setRgba(red, green, blue, alpha);
	}
	public float getRed() {
		return red / 255.0f;
	}
	public float getGreen() {
		return green / 255.0f;
	}
	public float getBlue() {
		return blue / 255.0f;
	}
	public float getAlpha() {
		return alpha / 255.0f;
	}
	void setRgbaScaled(float red, float green, float blue, float alpha) {
		// The cast truncates, so 0.5 becomes 127, not 128.
		this.red   = (short)(0xff * red);
		this.green = (short)(0xff * green);
		this.blue  = (short)(0xff * blue);
		this.alpha = (short)(0xff * alpha);
	}
	void setRgba(float red, float green, float blue, float alpha) {
		this.red   = (short)red;
		this.green = (short)green;
		this.blue  = (short)blue;
		this.alpha = (short)alpha;
	}
	public float[] toFloatArray() {
		// The order is red, green, blue, alpha, each divided by 255.
		return new float[] {
				red   / 255.0f,
				green / 255.0f,
				blue  / 255.0f,
				alpha / 255.0f
		};
	}
	@Override
	public String toString() {
		// %02x prints each channel as hex digits padded to two, e.g. 255 as ff.
		return String.format("(%02x,%02x,%02x,%02x)", new Object[] {
				Short.valueOf(red),
				Short.valueOf(green),
				Short.valueOf(blue),
				Short.valueOf(alpha)
		});
	}
}
