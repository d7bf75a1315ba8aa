/*
 * Holds an RGBA texture, either an empty sized one or pixels decoded from BMP bytes, and lazily
 * creates its OpenGL texture. The BMP constructor checks header offsets, expands 4-bit images to
 * 8-bit, then turns indexed, 24-bit or 32-bit rows stored bottom-up into top-down RGBA in pixels.
 * upload or copyFromFramebuffer create the GL texture once, cache its id and drop pixels; onReset
 * deletes it and clears both.
 */
package unnamed;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture extends Chunk {
    /**
     * RGBA bytes, four per pixel, top row first; set to null once a GL texture exists.
     */
    public ByteBuffer pixels;

    public int width;

    public int height;

    /**
     * Zero means no GL texture yet; both creation methods act only while it is zero.
     */
    private int textureId;

    // Creates an empty texture of the given size
    public Texture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Texture(GL10 gl10, byte[] data, boolean directBuffer) {
        // Bits per pixel is read from the single byte at offset 28.
        byte colorDepth = data[28];
        int pixelDataOffset = GlUtil.getInt(data, 10);
        // pixelDataEnd is 14 plus the header size stored at 14, the end of the headers and start
        // of the palette, which runs up to pixelDataOffset.
        int pixelDataEnd = GlUtil.getInt(data, 14) + 14;
        // A negative pixelDataEnd means the addition overflowed; pixel data must start no earlier
        // than the palette and within the array.
        if (pixelDataEnd < 0 || pixelDataOffset < pixelDataEnd
                || pixelDataOffset > data.length) {
            throw new IllegalArgumentException("Invalid bitmap header");
        }

        int rowAlign = 4;
        // Convert 16-color to 256-color(8bits)
        if (colorDepth == 4) {
            int imgSize = data.length - pixelDataOffset;
            // Computed in long so a very large image cannot wrap totalSize negative.
            if ((long) pixelDataEnd + 1024 + (long) imgSize * 2 > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid bitmap header");
            }
            // Keeps the headers, reserves 1024 bytes for the palette and stores one byte per
            // pixel: pixelDataEnd 54 with 100 packed bytes gives 54 + 1024 + 200 = 1278.
            int totalSize = pixelDataEnd - 0 + 1024 + (imgSize) * 2;

            byte[] newArr = new byte[totalSize];
            System.arraycopy(data, 0, newArr, 0, pixelDataEnd - 0);

            // Copy the palette
            System.arraycopy(data, pixelDataEnd, newArr,
                    0 + pixelDataEnd - 0, pixelDataOffset - pixelDataEnd);

            // Expand each byte into two 4-bit indices
            int j = 0 + pixelDataEnd - 0 + 1024;
            for (int i = 0; i < imgSize; i++) {
                int x = data[pixelDataOffset + i] & 0xff;
                // The high nibble holds the left pixel, so it is written first.
                newArr[j + 0] = (byte) ((x >>> 4) & 0x0f);
                newArr[j + 1] = (byte) (x & 0x0f);
                j += 2;
            }

            // Modify pixelDataOffset
            pixelDataOffset = pixelDataEnd - 0 + 1024;
            // The header's pixel offset is rewritten so later reads find the expanded pixels after
            // the 1024-byte palette area.
            GlUtil.writeIntLittleEndian(newArr, 10, pixelDataOffset);

            // Modify dataSize
            GlUtil.writeIntLittleEndian(newArr, 2, newArr.length);
            // Set depth to 8
            newArr[28] = 8;
            data = newArr;
            colorDepth = 8;
            // A 4-byte padded row of 4-bit pixels expands to 8 bytes, so rows are now 8-aligned.
            rowAlign = 8;
        }

        // Width can be retrieved without reading into a textureData object
        int width = GlUtil.getInt(data, 18);
        int height = GlUtil.getInt(data, 22);
        // Rejects sizes whose last row would read past data before any buffer is allocated.
        checkPixelData(data, colorDepth, pixelDataOffset, width, height, rowAlign);
        // Init buffer for object
        ByteBuffer finalPixels;
        if (directBuffer) {
            finalPixels = ByteBuffer.allocateDirect(width * 4 * height);
        } else {
            finalPixels = ByteBuffer.allocate(width * 4 * height);
        }

        // -- 1 index array ------------------------------
        if (colorDepth <= 16) {
            // Entries are blue, green, red, unused; they become red, green, blue with alpha 255.
            // After 4-bit expansion paletteCount is 256 and slots past the copied ones are zero.
            int paletteCount = (pixelDataOffset - pixelDataEnd) / 4;
            byte[][] palette = new byte[paletteCount][4];
            for (int i = 0; i < paletteCount; i++) {
                palette[i][0] = data[i * 4 + pixelDataEnd + 2];
                palette[i][1] = data[i * 4 + pixelDataEnd + 1];
                palette[i][2] = data[i * 4 + pixelDataEnd + 0];
                palette[i][3] = -1;// 255;
            }
            // Palette index 0 becomes fully transparent.
            palette[0][3] = 0;
            // BMP rows are padded to 4 bytes (8 pixels once expanded from 4-bit): a width of 5 becomes 8.
            int alignedWidth = (width + rowAlign - 1) / rowAlign * rowAlign;
            int offset;
            // destH starts at the last stored row, so the bottom-up BMP rows come out top-down.
            int destH = height - 1;
            for (int y = 0; y < height; y++, destH--) {
                offset = pixelDataOffset + (destH * alignedWidth);

                for (int x = 0; x < width; x++) {
                    finalPixels.put(palette[data[offset + x] & 0xff], 0, 4);
                }
            }
            finalPixels.position(0);
        }
        // -- 24bit/32bit color ----------------------
        else {
            byte[] pixel = new byte[4];
            int alignedWidth;
            // Bytes per pixel: 24 bits gives 3, 32 gives 4; width 5 at 24 bits pads to 16 bytes
            // per row.
            int pxWidth = (colorDepth + 7) / 8;
            alignedWidth = (width * pxWidth + 3) / 4 * 4;
            int dataIndex;
            int destH = height - 1;

            for (int y = 0; y < height; y++, destH--) {
                dataIndex = pixelDataOffset + (destH * alignedWidth);

                for (int x = 0; x < width; x++, dataIndex += pxWidth) {

                    // 32-bit pixels are blue, green, red, alpha, and the alpha byte is kept.
                    if (colorDepth > 24) {

                        pixel[0] = data[dataIndex + 2];
                        pixel[1] = data[dataIndex + 1];
                        pixel[2] = data[dataIndex + 0];
                        dataIndex += 0;
                        pixel[3] = data[dataIndex + 3];
                    } else {
                        pixel[0] = data[dataIndex + 2];
                        pixel[1] = data[dataIndex + 1];
                        dataIndex += 0;
                        pixel[2] = data[dataIndex];
                        pixel[3] = -1;// 255;
                    }
                    finalPixels.put(pixel, 0, 4);
                }
            }
            // Rewinds so upload reads the buffer from its start.
            finalPixels.position(0);
        }
        pixels = finalPixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Checks that width*4*height fits an int and that the last source row lies inside data: width
     * 5, 24-bit, rowAlign 4, height 2 needs pixelDataOffset + 16 + 15 bytes. Zero width or height
     * returns without a bounds check.
     */
    private static void checkPixelData(byte[] data, int colorDepth, int pixelDataOffset,
                                       int width, int height, int rowAlign) {
        if (width < 0 || height < 0 || (long) width * 4 * height > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid bitmap size");
        }
        if (width == 0 || height == 0) {
            return;
        }
        long pxWidth = colorDepth <= 16 ? 1 : (colorDepth + 7) / 8;
        long rowBytes = ((long) width * pxWidth + rowAlign - 1) / rowAlign * rowAlign;
        long required = pixelDataOffset + rowBytes * (height - 1) + (long) width * pxWidth;
        if (required > data.length) {
            throw new IllegalArgumentException("Invalid bitmap size");
        }
    }

    // Creates an OpenGL Texture from pixel data only if it has not been created before
    int upload(GL10 gl10) {
        // pixels is dropped after upload so the heap copy can be collected; later calls return the
        // cached id.
        if (textureId == 0) {

            textureId = GlUtil.createTexture(gl10, GL10.GL_RGBA, width, height, pixels);
            pixels = null;
        }
        return textureId;
    }

    int copyFromFramebuffer(GL10 gl10) {
        if (textureId == 0) {
            int[] ids = {0};
            gl10.glGenTextures(1, ids, 0);
            gl10.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
            // Copies a region from the framebuffer origin, sized by roundUpToTextureSize of width
            // and height, as RGB without alpha.
            gl10.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 0, 0, GlUtil.roundUpToTextureSize(width), GlUtil.roundUpToTextureSize(height), 0);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // Leaves texture unit bound to 0 afterwards.
            gl10.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            textureId = ids[0];
            pixels = null;
        }
        return textureId;
    }

    @Override
    public void onReset() {
        // Delete texture
        if (GlEngine.instance.getGL2() != null) {
            GlEngine.instance.requireGL().glDeleteTextures(1, new int[]{textureId}, 0);
        } else {
            // When getGL2 returns null, onStart and onStop bracket requireGL and the delete.
            GlEngine.instance.onStart();
            GlEngine.instance.requireGL().glDeleteTextures(1, new int[]{textureId}, 0);
            GlEngine.instance.onStop();
        }
        // Clearing the id lets a later upload or copyFromFramebuffer create a new texture.
        textureId = 0;
        pixels = null;
        super.onReset();
    }

}
