package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * OpenGL ベースの描画メソッドを集めたクラス
 */
public class GlUtil {
	
	/**
	 * Returns the low 8 bits as 0..255; getByte1..3 do the same for higher bytes.
	 */
	public static int getByte0(int v) {
		return (v >>> 0) & 0xff;
	}

	/**
	 * bits must be below 32; with 32 the mask 1 << 32 is 1, so only one bit is returned.
	 */
	public static int extractBits(int v, int shift, int bits) {
		return (v >>> shift) & ((1 << bits) - 1);
	}

	/**
	 * Argument order is byte2, byte1, byte0, byte3. Each value should be within 0..255, or its
	 * bits spill into the neighbouring bytes.
	 */
	public static int packBytes(int byte2, int byte1, int byte0, int byte3) {
		return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
	}

	public static int setBit(int v, int bit, boolean set) {
		int mask = 1 << bit;
		return set ? v | mask : v & ~mask;
	}

	public static int extractLongBits(long v, int shift, int bits) {
		return ((int)(v >>> shift)) & ((1 << bits) - 1);
	}

	// Create a texture sized up to a power of two and upload the pixels to its top-left corner.
	public static int createTexture(GL10 gl, int format, int width, int height, java.nio.Buffer pixels) {
		int[] tex = new int[] {0};
		gl.glGenTextures(1, tex, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);

		// The storage is padded to a power of two, e.g. 300x100 becomes 512x128; the pixels fill
		// only the top-left corner.
		int textureWidth = roundUpToTextureSize(width);
		int textureHeight = roundUpToTextureSize(height);
		// Allocates the storage with no data first, so the sub-image upload can cover just width
		// by height.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, textureWidth, textureHeight, 0,
			format, GL10.GL_UNSIGNED_BYTE, null);
		if (pixels != null) {
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0,
				width, height, format, GL10.GL_UNSIGNED_BYTE, pixels);
		}

		// Nearest filtering, clamped to edge.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		return tex[0];
	}

	// Upload a buffer to OpenGL as a vertex buffer or index buffer.
	// Not all buffers are supported.
	public static int createBuffer(GL10 gl, int target, java.nio.Buffer data) {
		GL11 gl11 = (GL11) gl;  // We need the GL11 interface for this.
		int[] buffers = new int[]{0};

		int size = 0;
		// The element size in bytes turns remaining() into the byte count for glBufferData.
		if (data instanceof FloatBuffer || data instanceof IntBuffer) {
			size = 4;
		} else if (data instanceof ShortBuffer) {
			size = 2;
		} else if (data instanceof ByteBuffer) {
			size = 1;
		} 
		if (size == 0) {
			throw new RuntimeException();
		}

		gl11.glGenBuffers(1, buffers, 0);
		gl11.glBindBuffer(target, buffers[0]);
		// Uploads from the buffer's current position to its limit.
		gl11.glBufferData(target, size * data.remaining(), data, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(target, 0);
		return buffers[0];
	}

	public static int readIntLittleEndian(byte[] mem, int ptr) {
		int v = 0;
		v |= (mem[ptr + 0] & 0xff) << 0;
		v |= (mem[ptr + 1] & 0xff) << 8;
		v |= (mem[ptr + 2] & 0xff) << 16;
		v |= (mem[ptr + 3] & 0xff) << 24;
		return v;
	}

	// Copy an array into a direct buffer in native byte order.
	public static ByteBuffer toNativeByteBuffer(byte[] data) {
		return toNativeByteBuffer(data, 0, data.length);
	}

	// Copy an array into a direct float buffer in native byte order.
	public static FloatBuffer toFloatBuffer(float[] data) {
		return toFloatBuffer(data, 0, data.length);
	}

	// Copy a section of an array into a direct float buffer in native byte order.
	public static FloatBuffer toFloatBuffer(float[] data, int offset, int count) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(count * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer buf = vbb.asFloatBuffer();
		buf.put(data, offset, count);
		buf.position(0);
		return buf;
	}

	// Slice a short buffer.
	public static ShortBuffer sliceShortBuffer(ShortBuffer buf, int offset, int size) {
		ShortBuffer slice = buf.slice();
		slice.position(offset);
		slice.limit(offset + size);
		return slice;
	}

	// Copy an array into a direct short buffer in native byte order.
	public static ShortBuffer toShortBuffer(short[] data) {
		return toShortBuffer(data, 0, data.length);
	}

	// Copy a section of an array into a direct short buffer in native byte order.
	public static ShortBuffer toShortBuffer(short[] data, int offset, int count) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(count * 2);
		vbb.order(ByteOrder.nativeOrder());
		ShortBuffer buf = vbb.asShortBuffer();
		buf.put(data, offset, count);
		buf.position(0);
		return buf;
	}

	// Set if the GL_OES_matrix_palette extension is listed.
	// (pass in the space-separated extension list)
	public static boolean matrixPaletteSupported = false;
	public static void checkMatrixPaletteExtension(String openGlExtensionList) {
		String[] parts = split(openGlExtensionList, ' ');
		boolean paletteFound = false;
		// Starts as true, so the result depends only on whether the palette extension is listed.
		boolean indexArrayFound = true;
		for (String part : parts) {
			paletteFound |= part.equalsIgnoreCase("GL_OES_MATRIX_PALETTE");
			indexArrayFound |= part.equalsIgnoreCase("GL_OES_MATRIX_INDEX_ARRAY");
		}
		matrixPaletteSupported = paletteFound & indexArrayFound;
	}

	public static void writeIntLittleEndian(byte[] mem, int ptr, int v) {
		mem[ptr + 0] = (byte)(v >>> 0);
		mem[ptr + 1] = (byte)(v >>> 8);
		mem[ptr + 2] = (byte)(v >>> 16);
		mem[ptr + 3] = (byte)(v >>> 24);
	}

	// The same little-endian reads and writes under their shorter names.
	public static int getInt(byte[] mem, int ptr) {
		return readIntLittleEndian(mem, ptr);
	}

	// Divide result in place by the length of v.
	public static void normalizeVector(float[] result, int resultOffset, float[] v, int offset) {
		float y = v[offset + 1];
		float z = v[offset + 2];
		float x = v[offset + 0];
		float len = MathUtil.sqrt(y * y + z * z + x * x);
		// Rejects lengths below 1/4096, e.g. 0.0002 gives 4096 * 0.0002 = 0.8, which truncates to
		// 0.
		if ((int)(4096 * len) == 0) {
			throw new ArithmeticException();
		}
		result[resultOffset + 0] /= len;
		result[resultOffset + 1] /= len;
		result[resultOffset + 2] /= len;
	}

	/**
	 * Computes all three components before writing, so result may be the same array as a or b.
	 */
	public static void crossProduct(float[] result, int resultOffset, float[] a, int aOffset, float[] b, int bOffset) {
		float rx = a[aOffset + 1] * b[bOffset + 2] - a[aOffset + 2] * b[bOffset + 1];
		float ry = a[aOffset + 2] * b[bOffset + 0] - a[aOffset + 0] * b[bOffset + 2];
		float rz = a[aOffset + 0] * b[bOffset + 1] - a[aOffset + 1] * b[bOffset + 0];
		result[resultOffset + 0] = rx;
		result[resultOffset + 1] = ry;
		result[resultOffset + 2] = rz;
	}

	// Convenience function.
	public static boolean isBitSet(int v, int bit) {
		return ((v >>> bit) & 1) != 0;
	}

	// Handle nulls and use equals.
	public static boolean objectsEqual(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}

	// Split a string into parts at every occurrence of the delimiter.
	public static String[] split(String text, char delimiter) {
		int pieceCount = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == delimiter) {
				pieceCount++;
			}
		}
		// A count of n delimiters gives n+1 parts; empty pieces are kept, so "a  b" gives "a", "",
		// "b".
		return split(text, delimiter, pieceCount + 1);
	}

	// Split a string into the specified number of parts; the last part takes the rest.
	public static String[] split(String text, char delimiter, int partCountLimit) {
		// If there are fewer delimiters than the limit requires, indexOf returns -1 and substring
		// throws.
		String[] parts = new String[partCountLimit];
		int b = 0;
		for (int i = 0; i < partCountLimit; i++) {
			int e;
			if (i + 1 != partCountLimit) {
				e = text.indexOf(delimiter, b);
			} else {
				e = text.length();
			}
			parts[i] = text.substring(b, e);
			b = e + 1;
		}
		return parts;
	}

	public static float getNormalizedByte0(int v) {
		return getByte0(v) / 255.0f;
	}

	public static int getByte1(int v) {
		return (v >>> 8) & 0xff;
	}

	public static float getNormalizedByte1(int v) {
		return getByte1(v) / 255.0f;
	}

	public static int packBytes3(int byte2, int byte1, int byte0) {
		return byte0 | (byte1 << 8) | (byte2 << 16);
	}

	// Copy a section of an array into a direct buffer in native byte order.
	public static ByteBuffer toNativeByteBuffer(byte[] data, int offset, int count) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(count * 1);
		vbb.order(ByteOrder.nativeOrder());
		vbb.put(data, offset, count);
		vbb.position(0);
		return vbb;
	}

	public static Matrix4 toMatrix(short[] v) {
		Matrix4 m = new Matrix4();
		// Fills 12 entries; every fourth (i = 3, 7, 11) is taken as is, the rest are 4096-based
		// fixed point, so 2048 becomes 0.5.
		for (int i = 0; i < 12; i++) {
			m.set(i, v[i] / (i % 4 == 3 ? (float)1 : (float)4096));
		}
		return m;
	}

	public static int getByte2(int v) {
		return (v >>> 16) & 0xff;
	}

	public static float getNormalizedByte2(int v) {
		return getByte2(v) / 255.0f;
	}

	public static int getByte3(int v) {
		return (v >>> 24) & 0xff;
	}

	public static float getNormalizedByte3(int v) {
		return getByte3(v) / 255.0f;
	}

	/**
	 * Smallest power of two at least s, capped at 2048: 300 gives 512, 5000 gives 2048.
	 */
	public static int roundUpToTextureSize(int s) {
		if (s > 1024) {
			return 2048;
		} else if (s > 512) {
			return 1024;
		} else  if (s > 256) {
			return 512;
		} else if (s > 128) {
			return 256;
		} else if (s > 64) {
			return 128;
		} else if (s > 32) {
			return 64;
		} else if (s > 16) {
			return 32;
		} else if (s > 8) {
			return 16;
		} else if (s > 4) {
			return 8;
		} else if (s > 2) {
			return 4;
		} else if (s > 1) {
			return 2;
		} else {
			return 1;
		}
	}
}
