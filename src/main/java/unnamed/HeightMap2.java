/*
 * Builds a height grid from an 8-bit paletted BMP: each palette entry is turned into a height or
 * an infinite marker, and each pixel's palette index then looks up its height. An optional sidecar
 * .txt with min and max fixes the height range. sampleAt reads the grid at a world cell shifted by
 * offsetX and offsetY, and tick discards the grid.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Array;

public class HeightMap2 extends HeightMap {
    float[][] y;
    int width;
    int height;
    int offsetX;
    int offsetY;
    Float minValue;
    Float maxValue;

    public HeightMap2(FileSystem fileSystem, String file, float defaultHeight) {
        this.y = (float[][]) null;
        this.width = 0;
        this.height = 0;
        try {
            String path = StreamUtils.resolveClassName(file, ".txt");
            if (fileSystem.exists(path)) {
                PropertyMap props = new PropertyMap(fileSystem, path);
                minValue = new Float(props.getFloatValue("min"));
                maxValue = new Float(props.getFloatValue("max"));
            }
            InputStream is = fileSystem.openRequired(file);
            try {
                // 'BM' signature; the skips that follow step over header fields this loader does
                // not use, and i is the offset of the pixel data.
                if (is.read() != 66 || is.read() != 77) {
                    throw new Exception("no bitmap");
                }
                is.skip(8L);
                int i = StreamUtils.readInt32LE(is);
                is.skip(4L);
                width = StreamUtils.readInt32LE(is);
                height = StreamUtils.readInt32LE(is);
                int[] size = new int[] { width, height };
                y = (float[][]) Array.newInstance(float.class, size);
                is.skip(2L);
                if (StreamUtils.readUShortLE(is) != 8) {
                    throw new Exception("no 8bit");
                }
                is.skip(8L);
                // The two header words after compression and image size are read as float bits for
                // the start and end heights; when they are equal no range is stored and the
                // palette decides the mode.
                int startColor = StreamUtils.readInt32LE(is);
                int endColor = StreamUtils.readInt32LE(is);
                boolean allGray = startColor == endColor;
                float start = Float.intBitsToFloat(startColor);
                float range = Float.intBitsToFloat(endColor) - start;
                boolean autoRange = startColor == endColor;
                is.skip(8L);
                // Sidecar min and max replace the header range and turn off the automatic mode;
                // special palette entries can still replace both.
                if (minValue != null) {
                    start = minValue.floatValue();
                    range = maxValue.floatValue() - start;
                    autoRange = false;
                }
                float[] table = new float[256];
                int[] buf = new int[2];
                boolean special = false;
                int index;
                // The first two palette entries are read ahead: if the header gave no range and
                // either one is not gray, the palette uses the special encoding.
                for (index = 0; index < 2; ++index) {
                    buf[index] = StreamUtils.readInt32LE(is);
                    if (allGray && !GeneralUtil.isGray(buf[index])) {
                        special = true;
                    }
                }
                for (index = 0; index < table.length; ++index) {
                    int color = index < buf.length ? buf[index] : StreamUtils.readInt32LE(is);
                    int value = (color & 255);
                    // Special mode: entries 0 and 1 hold the start and end heights as signed
                    // 16-bit tenths, e.g. a low word of 1234 gives 123.4, and the range is end
                    // minus start; green-dominant entries give negative infinity, red-dominant
                    // ones positive infinity, and the rest scale the low byte over 252 steps.
                    if (special) {
                        float pen;
                        if (index == 0) {
                            table[index] = pen = (short) color / 10.0F;
                            start = pen;
                            continue;
                        }
                        if (index == 1) {
                            table[index] = pen = (short) color / 10.0F - start;
                            range = pen;
                            continue;
                        }
                        if (GeneralUtil.isGreenDominant(color)) {
                            table[index] = Float.NEGATIVE_INFINITY;
                            continue;
                        }
                        if (GeneralUtil.isRedDominant(color)) {
                            table[index] = Float.POSITIVE_INFINITY;
                            continue;
                        }
                        table[index] = start + value * range / 252.0F;
                        continue;
                    }
                    if (autoRange) {
                        if (value == 0) {
                            table[index] = Float.POSITIVE_INFINITY;
                        } else if (value == 1) {
                            table[index] = Float.NEGATIVE_INFINITY;
                        } else {
                            // Automatic mode inverts the byte, e.g. byte 200 with defaultHeight
                            // 0.5 gives 27.5.
                            table[index] = (255 - value) * defaultHeight;
                        }
                    } else if (value == 0) {
                        table[index] = Float.NEGATIVE_INFINITY;
                    } else if (value == 255) {
                        table[index] = Float.POSITIVE_INFINITY;
                    } else {
                        // Bytes 0 and 255 are reserved markers; byte 128 with start 0 and range
                        // 254 gives 127.
                        table[index] = start + (value - 1) * range / 254.0F;
                    }
                }
                // 1078 is 14 file-header bytes, 40 info-header bytes and a 1024-byte palette; any
                // larger data offset is skipped.
                int padding = i - 1078;
                if (padding > 0) {
                    is.skip(padding);
                }
                // BMP rows are padded to 4 bytes, e.g. width 10 leaves 2 pad bytes, and stored
                // bottom-up, so the first row read fills the last grid row.
                int pad = (width + 3) / 4 * 4;
                int rowPad = pad - width;
                int row = height - 1;
                while (row >= 0) {
                    for (index = 0; index < width; ++index) {
                        int gray = is.read() & 255;
                        y[index][row] = table[gray];
                    }
                    is.skip(rowPad);
                    --row;
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any exception leaves an empty 0 by 0 grid and logs the error.
            int[] size = new int[] { 0, 0 };
            y = (float[][]) Array.newInstance(float.class, size);
            width = 0;
            height = 0;
            GameLog.printError(StringTable.lookup(115), e);
        }
    }

    /**
     * posY is not used; cells outside the grid, including every cell after tick, read as negative
     * infinity.
     */
    @Override
    public float sampleAt(int x, float posY, int z) {
        int lx = x - offsetX;
        int ly = z - offsetY;
        if (lx < 0 || lx >= width || ly < 0 || ly >= height) {
            return Float.NEGATIVE_INFINITY;
        }
        return y[lx][ly];
    }

    @Override
    public void tick() {
        y = (float[][]) null;
        width = 0;
        height = 0;
    }

}
