/*
 * Stores an RGB color as 0–255 shorts and converts it to 0.0–1.0 floats. setRgb takes raw 0–255
 * values, while setRgbScaled takes 0–1 values and multiplies them by 255 first.
 */
package unnamed;

public class ColorRgb {
	public short red, green, blue;

	public ColorRgb(int red, int green, int blue) {
		setRgb(red, green, blue);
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
	void setRgbScaled(float red, float green, float blue) {
		// The cast truncates, so 0.5 becomes 127, not 128.
		this.red   = (short)(0xff * red);
		this.green = (short)(0xff * green);
		this.blue  = (short)(0xff * blue);
	}
	void setRgb(float red, float green, float blue) {
		this.red   = (short)red;
		this.green = (short)green;
		this.blue  = (short)blue;
	}
	public float[] toFloatArray() {
		// Alpha is fixed at 1.0, so the array has the same four-entry layout as ColorRgba's.
		return new float[] {
				red   / 255.0f,
				green / 255.0f,
				blue  / 255.0f,
				1.0f
		};
	}
	@Override
	public String toString() {
		// %02x prints each channel as hex digits padded to two, e.g. 255 as ff and 10 as 0a.
		return String.format("(%02x,%02x,%02x)", new Object[] {
				Short.valueOf(red),
				Short.valueOf(green),
				Short.valueOf(blue)
		});	}
}
