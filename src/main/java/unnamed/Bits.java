package unnamed;

/**
 * Part keys and equipment masks packed in a long, and the file names of the parts they name.
 * <p>
 * A key holds three fields: A in bits 40-63 (24 bits), B in bits 16-39 (24 bits) and C in bits
 * 0-15. A is the slot letter ('A' + slot, bits 56-63), the kind (bits 48-55) and the part number
 * (bits 40-47); B is the flag byte (bits 32-39, bit 0 set: the part hides the base part) and the
 * variant (bits 16-31); C is the palette number, 0 for none. AvatarLoader.partKeyA,
 * packKey(0x430401, 0x400001, 0), is part 1 of kind 4 in slot 2 ('C'), variant 1, no palette.
 * <p>
 * The files of a part lie under the prefix as {slot letter}_{number}_{variant}_{m|f}, with
 * ".mbac" for the model and ".bmp" for the texture, and _{palette}.pal for the palette; the last
 * argument of the path methods picks "m" (0) or "f".
 */
public class Bits {

    public static long pack(int a, int b, int c) {
        return ((long) (a & 0xFFFFFF) << 40) | ((long) (b & 0xFFFFFF) << 16) | (c & 0xFFFFL);
    }

    public static long packKey(int a, int b, int c) {
        return pack(a, b, c);
    }

    /** Four 16-bit fields, a highest. */
    public static long pack(int a, int b, int c, int d) {
        return ((long) (a & 0xFFFF) << 48) | ((long) (b & 0xFFFF) << 32) | ((long) (c & 0xFFFF) << 16) | (d & 0xFFFFL);
    }

    /**
     * A key from CSV text: model and texture are the numbers of fields A and B, extra the palette
     * (empty for 0). An empty model gives 0, no part.
     */
    public static long modelKey(String model, String texture, String extra) {
        if (model == null || model.length() == 0) {
            return 0L;
        }
        int b = (texture == null || texture.length() == 0) ? 0 : Integer.parseInt(texture.trim());
        int c = (extra == null || extra.length() == 0) ? 0 : Integer.parseInt(extra.trim());
        return packKey(Integer.parseInt(model.trim()), b, c);
    }

    /** The slot, 0 to 9; a key without a slot letter (0, no part) reads as slot 0. */
    public static int slotOf(long key) {
        int letter = (int) (key >>> 56) & 0xFF;
        return letter >= 'A' ? letter - 'A' : 0;
    }

    public static int kindOf(long key) {
        return (int) (key >>> 48) & 0xFF;
    }

    public static int numberOf(long key) {
        return (int) (key >>> 40) & 0xFF;
    }

    public static boolean isFlagged(long key) {
        return ((key >>> 32) & 1L) != 0;
    }

    public static int variantOf(long key) {
        return (int) (key >>> 16) & 0xFFFF;
    }

    public static int paletteOf(long key) {
        return (int) key & 0xFFFF;
    }

    // other names of the fields above, as the callers read them
    public static int bitIndex(long key) {
        return slotOf(key);
    }

    /** prefix + {slot letter}_{number}_{variant}_{m|f} */
    static String baseName(String prefix, long key, int gender) {
        return prefix + (char) ('a' + slotOf(key)) + "_" + GeneralUtil.threeDigits(numberOf(key)) + "_"
                + GeneralUtil.threeDigits(variantOf(key)) + "_" + (gender == 0 ? "m" : "f");
    }

    /** null when the part has no palette */
    public static String palettePath(String prefix, long key, int gender) {
        int palette = paletteOf(key);
        return palette == 0 ? null : baseName(prefix, key, gender) + "_" + GeneralUtil.threeDigits(palette) + ".pal";
    }

    public static String mbacPath(String prefix, long key, int gender) {
        return baseName(prefix, key, gender) + ".mbac";
    }

    public static String bmpPath(String prefix, long key, int gender) {
        return baseName(prefix, key, gender) + ".bmp";
    }

}
