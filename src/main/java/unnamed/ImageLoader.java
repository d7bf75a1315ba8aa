package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
	/**
	 * Reads four bytes as a little-endian int, the byte order BMP headers use; readShort does the
	 * same for two bytes.
	 */
	private static int readInt(DataInputStream in) throws IOException {
		int v = in.readByte() & 255;
		v |= (in.readByte() & 255) << 8;
		v |= (in.readByte() & 255) << 16;
		v |= (in.readByte() & 255) << 24;
		return v;
	}

	public static Texture2 readImage(InputStream buf) {
		Texture2 img = null;
		Canvas2 offscreen = null;
		Texture2 border = null;

		try {
			if (!GameEngine.platformIsApple) {
				;
			}

			img = decodeImage(buf);
			img.setTransparentColor(UiTheme.colorGreen);
			img.setTransparent(true);
			// The copy is outlined in bright green before the image is drawn onto it, and bright
			// green is then keyed out, so the outline does not show.
			border = Texture2.create(img.getTexWidth(), img.getTexHeight());
			offscreen = border.getCanvas();
			offscreen.setMode(UiTheme.colorBrightGreen);
			offscreen.strokeRect(0, 0, border.getTexWidth(), border.getTexHeight());
			offscreen.drawTexture(img, 0, 0);
			border.setTransparentColor(UiTheme.colorBrightGreen);
			border.setTransparent(true);
		} catch (Throwable e) {
			e.printStackTrace();

			try {
				if (border != null) {
					border.delete();
				}
			} catch (Throwable ignored) {
				;
			}

			// Rethrowing a Throwable compiles without a throws clause because the try block throws
			// no checked exception.
			throw e;
		} finally {
			// The canvas is ended and the decoded image freed on success and failure alike; only
			// the framed copy is returned.
			if (offscreen != null) {
				offscreen.end();
			}

			try {
				if (img != null) {
					img.delete();
				}
			} catch (Exception ignored) {
				;
			}

		}

		return border;
	}

	public static Texture2 loadImage(String linkname) {
		Texture2 result = null;
		InputStream out = null;

		try {
			out = GameApp.uiResources.openStream(linkname);
			result = readImage(out);
		} catch (Throwable e) {
			System.out.println(linkname + " img load failed.");
			e.printStackTrace();
			GameLog.logError(" img load failed.", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return result;
	}

	private static int readShort(DataInputStream in) throws IOException {
		int v = in.readByte() & 255;
		v |= (in.readByte() & 255) << 8;
		return v;
	}

	// Decodes a palette-based BMP stream into ARGB pixels.
	private static Texture2 decodeImage(InputStream buf) {
		try {
			DataInputStream in = new DataInputStream(buf);

			int xSize;
			int ySize;
			int[] pal;
			int[] img;
			try {
				// Skips the 14-byte file header and the info-header size, reads width and height,
				// skips planes and reads bits per pixel. A colour count of zero means a full
				// palette of 2^bpp entries, for example 16 at 4 bpp.
				in.skipBytes(14);
				in.skipBytes(4);
				xSize = readInt(in);
				ySize = readInt(in);
				in.skipBytes(2);
				int byteWidth = readShort(in);
				in.skipBytes(16);
				int arraySize = readInt(in);
				if (arraySize == 0) {
					arraySize = 1 << byteWidth;
				}

				in.skipBytes(4);
				pal = new int[arraySize];

				for (int i = 0; i < arraySize; ++i) {
					// Palette entries are stored blue, green, red, reserved, so blue lands in the
					// low byte and the fourth byte is dropped.
					pal[i] = in.readByte() & 255;
					pal[i] |= (in.readByte() & 255) << 8;
					pal[i] |= (in.readByte() & 255) << 16;
					in.readByte();
				}

				img = new int[xSize * ySize];
				// rows are padded to a multiple of 4 bytes
				int totalWidth = xSize * byteWidth / 8;
				// Example: 10 pixels at 4 bpp is 40 bits, or 5 bytes, which is padded up to 8.
				if (xSize * byteWidth % 8 != 0) {
					++totalWidth;
				}

				if (totalWidth % 4 != 0) {
					totalWidth = (totalWidth / 4 + 1) * 4;
				}

				// rows are stored bottom-up
				for (int y = ySize - 1; y >= 0; --y) {
					byte[] b = new byte[totalWidth];
					in.read(b);

					for (int x = 0; x < xSize; ++x) {
						// Pixels are packed high bits first. At 4 bpp, x = 3 gives byte 1 with
						// shift 0, which is the low nibble, and the mask also strips the sign
						// carried by Java bytes.
						int perbyte = 8 / byteWidth;
						int idx = x / perbyte;
						int shift = perbyte - 1 - x % perbyte;
						int pix = b[idx] >> shift * byteWidth & (1 << byteWidth) - 1;
						img[y * xSize + x] = pal[pix];
					}
				}
			} finally {
				in.close();
			}

			return Texture2.createFromPixels(xSize, ySize, img, 0);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is inferred as an unchecked type at the call site, callers need no throws
		// clause, and the return type lets them write throw.
		throw (T) thrown;
	}
}
