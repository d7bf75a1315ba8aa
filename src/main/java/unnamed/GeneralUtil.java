/*
 * Static helpers whose only shared state is the random source. They cover arithmetic clamps and
 * random ranges, bit packing and extraction, searches over primitive arrays, object arrays and int
 * Vectors, in-place shifts and copies that delete one element, and string splitting, replacing and
 * padding. Display widths come from the rule in charWidth, which displayWidth and padRight repeat
 * and wrapText calls. Search helpers return -1 on a miss, and the Required variants turn a miss
 * into a RuntimeException.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class GeneralUtil {

    /**
     * Zero counts as negative here, so sign(0) is -1.
     */
    public static float sign(float a) {
        return (a > 0) ? 1 : -1;
    }

    /**
     * Arguments are (value, min, max): a value above max gives max and one below min gives min, so
     * clampFloat(7, 0, 5) is 5.
     */
    public static float clampFloat(float a, float b, float c) {
        return (a > c) ? c : ((a < b) ? b : a);
    }

    /**
     * Chars below 127 take one column. Chars from 127 up take two, except 165, 8254 and the range
     * 65377 to 65439, which stay at one.
     */
    public static int charWidth(char i) {
        return (((i >= 127) && (i != 165) && (i != 8254) && ((65377 > i) || (i > 65439))) ? 2 : 1);
    }

    /**
     * Uniform in [0, i) from the shared random source; an i of zero or below gives 0 without
     * drawing.
     */
    public static int someOf(int i) {
        return (i <= 0) ? 0 : GeneralUtil.random.nextInt(i);
    }

    /**
     * Uniform in [i, j); when j is not above i it returns i, so rightSomeOf(3, 3) is 3.
     */
    public static int rightSomeOf(int i, int j) {
        return someOf(j - i) + i;
    }

    /**
     * Packs four components with i in the top byte. None is masked, so each must be 0 to 255 or it
     * spills into its neighbour.
     */
    public static int premultiply(int i, int j, int k, int l) {
        return (i << 24) | (j << 16) | (k << 8) | l;
    }

    public static int withBit(int value, int bit, boolean on) {
        int mask = 1 << bit;
        return on ? (mask | value) : (~mask & value);
    }

    public static int bitOf(int a, boolean b) {
        return b ? (1 << a) : 0;
    }

    /**
     * The mask is the low wid bits, so wid must stay below 32, since 1 << 32 is 1 in Java and the
     * mask would be 0. For example, off 4 and wid 4 over 0x1F0 give 0xF.
     */
    public static int longBitField(long src, int off, int wid) {
        return (int)(src >>> off) & ((1 << wid) - 1);
    }

//Look for j in vector's ints
//return index of int if it exists else return -1
    public static int indexOfVectorInt(Vector vector, int j) {
        // Each element must be an Integer, or the cast throws ClassCastException.
        for (int index = 0; index < vector.size(); index++)
            if (
                ((Integer) vector.elementAt(index)).intValue() == j
            ) return index;

        return -1;
    }

    public static int indexOfCharRequired(char[] chAry, int ofst, int len, char c) {
        int r = indexOfChar(chAry, ofst, len, c);

        if (r < 0) {
            throw new RuntimeException(c + ": no such data");
        }

        return r;
    }

    /**
     * A null array gives 0, and an empty non-null array throws at ary[0].
     */
    public static int maxOf(int[] ary) {
        int r = 0;

        if (ary != null) {
            r = ary[0];
            for (int i = 1; i < ary.length; ++ i) {
                if (r < ary[i]) {
                    r = ary[i];
                }
            }
        }

        return r;
    }

    public static int countOf(int[] ary, int n) {
        int count = 0;

        for (int i = 0; i < ary.length; ++ i) {
            if (ary[i] == n) {
                ++ count;
            }
        }

        return count;
    }

    /**
     * ofst and len mark the searched window. The returned index is absolute in ary, so a hit in
     * the first window slot with ofst 2 returns 2.
     */
    public static int indexOfLong(long[] ary, int ofst, int len, long v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    public static int indexOfObjectRequired(Object[] ary, int ofst, int len, Object o) {
        int r = indexOfObject(ary, ofst, len, o);
        if (r < 0) {
            throw new RuntimeException(o + ": no such data");
        }

        return r;
    }

    public static int indexOfBoolean(boolean[] ary, int ofst, int len, boolean v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    /**
     * Expects "Y/M/D h:m:s" with each field readable by Integer.parseInt; a missing separator
     * makes indexOf return -1 and a substring call throw. Fields are set on
     * Calendar.getInstance(), so they are read in the default time zone. The result is epoch
     * milliseconds with the milliseconds zeroed.
     */
    public static long parseDateTime(String s) {
        int p1 = s.indexOf('/', 0);
        int p2 = s.indexOf('/', p1 + 1);
        int p3 = s.indexOf(' ', p2 + 1);
        int p4 = s.indexOf(':', p3 + 1);
        int p5 = s.indexOf(':', p4 + 1);

        String year = s.substring(0, p1);
        String month = s.substring(p1 + 1, p2);
        String day = s.substring(p2 + 1, p3);
        String hour = s.substring(p3 + 1, p4);
        String min = s.substring(p4 + 1, p5);
        String sec = s.substring(p5 + 1);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        // Calendar counts months from 0, so the one-based month is shifted down by one.
        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(min));
        calendar.set(Calendar.SECOND, Integer.parseInt(sec));
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime().getTime();
    }

    /**
     * Only the first occurrence is replaced, and a missing key returns str unchanged.
     */
    public static String replaceFirst(String str, String key, String value) {
        String result = str;
        int index = result.indexOf(key);
        if (index >= 0) {
            result = result.substring(0, index) + value +
                result.substring(index + key.length());
        }
        return result;
    }

    /**
     * The array holds key, value, key, value and so on. Each key replaces only its first
     * occurrence, in array order, so later keys see text produced by earlier values. A trailing
     * key without a value throws only when that key is found.
     */
    public static String replacePairs(String str, String[] replacePairs) {
        String result = str;
        int pairLength = replacePairs.length;
        for (int i = 0; i < pairLength; i += 2) {
            String key = replacePairs[i];
            int index = result.indexOf(key);
            if (index >= 0) {
                String value = replacePairs[i + 1];
                result = result.substring(0, index) + value +
                    result.substring(index + key.length());
            }
        }
        return result;
    }

    /**
     * An empty array gives "", and the delimiter goes only between elements, so {"a","b"} with ","
     * gives "a,b".
     */
    public static String joinStrings(String[] elements, String delimiter) {
        String message = "";
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                message += delimiter;
            }
            message += elements[i];
        }
        return message;
    }

    /**
     * Splits at the first '=', so "a=b=c" maps "a" to "b=c". Entries without '=' are skipped, and
     * a repeated key keeps the last value.
     */
    public static Hashtable parseParams(String[] params) {

        Hashtable paramTable = new Hashtable(params.length);

        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            int index = param.indexOf('=');
            if (index >= 0) {
                String key = param.substring(0, index);
                String value = param.substring(index + 1);
                paramTable.put(key, value);
            }
        }

        return paramTable;
    }

    /**
     * All exceptions, including an interrupt, are swallowed, so it can return before the thread
     * has ended.
     */
    public static void joinQuietly(Thread thread) {
        try {
            thread.join();
        } catch (Exception e) {}
    }

    public static void addAllElements(Vector vector, Object[] elements) {
        // Grows the Vector once, before the adds.
        vector.ensureCapacity(vector.size() + elements.length);
        for (int i = 0; i < elements.length; i++) {
            vector.addElement(elements[i]);
        }
    }

    public static void clearBytes(byte[] ary, int start, int len) {
        for (int i = start, end = start + len; i < end; ++ i) {
            ary[i] = 0;
        }
    }

    /**
     * Shifts ary[remFrom+1 .. end-1] one slot left, overwriting remFrom, and the last slot keeps
     * its old value. [a,b,c,d] with start 0, len 4 and remFrom 1 becomes [a,c,d,d]. The char, int,
     * long, short and boolean variants below work the same way.
     */
    public static void removeByteAt(byte[] ary, int start,
                                    int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    public static void removeCharAt(char[] ary, int start,
                                    int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    public static void clearInts(int[] ary, int s, int l) {
        int e = s + l;
        for (int i = s; i < e; ++ i) {
            ary[i] = 0;
        }
    }

    public static void removeIntAt(int[] ary, int start, int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    public static void removeLongAt(long[] ary, int start,
                                    int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    public static void clearObjects(Object[] ary, int start, int len) {
        for (int i = start, end = start + len; i < end; ++ i) {
            ary[i] = null;
        }
    }

    public static void removeObjectAt(Object[] ary, int start,
                                      int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
        // Unlike the primitive variants, this nulls the freed last slot so it holds no reference.
        ary[end - 1] = null;
    }

    public static void fillArray(Object[] ary, Object object) {
        for (int i = 0; i < ary.length; ++ i) {
            ary[i] = object;
        }
    }

    public static void removeShortAt(short[] ary, int start,
                                     int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    public static void clearBooleans(boolean[] ary, int s, int l) {
        int e = s + l;
        for (int i = s; i < e; ++ i) {
            ary[i] = false;
        }
    }

    public static void removeBooleanAt(boolean[] ary, int start,
                                       int len, int remFrom) {
        int end = start + len;
        for (int i = remFrom; i + 1 < end; ++ i) {
            ary[i] = ary[i + 1];
        }
    }

    /** Returns true if value is within [min..max) **/
    public static boolean inRange(int value, int min, int max) {
        return min <= value && value < max;
    }

    /**
     * Null arrays throw. Lengths must match before the byte-by-byte comparison runs.
     */
    public static boolean equalBytes(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) {
            return false;
        }

        //Check each byte
        for (int i = 0; i < b1.length; i ++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }

        return true;
    }

    // Whether s1 and s2 have same elements, not regarding to position in array.
    public static boolean equalIntSets(int[] s1, int[] s2) {
        if (s1.length != s2.length) {
            return false;
        }

        // Counts each value of s1 in both arrays. With equal lengths, matching counts for every s1
        // value means both hold the same multiset, so {1,1,2} against {1,2,2} fails on 1 (2
        // against 1). The cost grows with the square of the length.
        for (int i = 0; i < s1.length; i ++) {
            if (countOf(s1, s1[i])!=
                countOf(s2, s1[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Always allocates a new array one element longer and leaves src untouched.
     */
    public static byte[] appendByte(byte[] src, byte newValue) {
        byte[] newBytes = new byte[src.length + 1];
        System.arraycopy(src, 0, newBytes, 0, src.length);
        newBytes[src.length] = newValue;
        return newBytes;
    }

    /**
     * dest must have at least length slots, and the same dest is returned.
     */
    public static byte[] copyBytes(byte[] dest, byte[] src,
                                   int start, int length) {
        System.arraycopy(src, start, dest, 0, length);
        return dest;
    }

    /**
     * dest needs at least src.length - 1 slots. The first match of n is dropped, and a missing n
     * throws before anything is copied.
     */
    public static int[] removeIntValueCopy(int[] dest, int[] src, int n) {
        int i = indexOfIntRequired(src, 0, src.length, n);
        System.arraycopy(src, 0, dest, 0, i);
        System.arraycopy(src, i + 1, dest, i, src.length - i - 1);
        return dest;
    }

    public static int[] copyInts(int[] dest, int[] src, int start, int length) {
        System.arraycopy(src, start, dest, 0, length);
        return dest;
    }

    /**
     * Writes src[start .. start+len) minus the element at remFrom into dst from index 0. The loop
     * fills the part after the removed slot first, then arraycopy fills the part before it. For
     * example, src [a,b,c,d] with start 0, len 4 and remFrom 1 gives dst [a,c,d].
     */
    public static int[] copyIntRange(int[] dst, int[] src, int start,
                                     int len, int remFrom) {
        for (int d = remFrom, e = start + len; d + 1 < e; ++ d) {
            dst[d - start] = src[d + 1];
        }
        System.arraycopy(src, start, dst, 0, remFrom - start);
        return dst;
    }

    public static Object[] copyObjects(Object[] dest, Object[] src,
                                       int start, int length) {
        System.arraycopy(src, start, dest, 0, length);
        return dest;
    }

    /**
     * Finds o with equals and drops its first occurrence, throwing RuntimeException if it is
     * absent. dest needs src.length - 1 slots.
     */
    public static Object[] removeObjectCopy(
        Object[] dest, Object[] src, Object o
    ) {
        int i = indexOfObjectAll(src, o);
        System.arraycopy(src, 0, dest, 0, i);
        System.arraycopy(src, i + 1, dest, i, src.length - i - 1);
        return dest;
    }

    /**
     * The result has one more slot than there are separators, so "a,,b" gives "a", "" and "b".
     */
    public static String[] splitByChar(String str, char ch) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return splitByCharCount(str, ch, count + 1);
    }

    /**
     * split must not exceed the separator count plus one, because a miss before the last piece
     * makes indexOf return -1 and substring throw. The last piece takes the rest of the string,
     * separators included, so "a,b,c" with split 2 gives "a" and "b,c".
     */
    public static String[] splitByCharCount(
        String str, char ch, int split
    ) {
        String[] strs = new String[split];

        int start = 0;
        for (int i = 0; i < strs.length; i++) {
            int end;
            if (i + 1 < strs.length) {
                end = str.indexOf(ch, start);
            } else {
                end = str.length();
            }
            strs[i] = str.substring(start, end);
            start = end + 1;
        }

        return strs;
    }

    /**
     * The first pass counts lines. The second cuts each line from the front of the remaining
     * string, adding char widths until width is reached; if one column is left and the next char
     * is two wide, that char is left for the next line. With width 4 and "abcdef", the count pass
     * breaks after "abcd" for 2 lines, and the cuts give "abcd" and "ef".
     */
    public static String[] wrapText(String str, int width) {

        int length = 1;
        int type = 0;

        for(int i = 0; i < str.length(); i ++) {
            char c = str.charAt(i);
            type += charWidth(c);
            // Only the char at the last position skips the break check, since no line follows it.
            if (i != str.length() - 1) {
                // The current char's width stands in for the next one's: the line breaks when
                // that would not fit.
                if ((type + charWidth(str.charAt(i))) > width) {
                    length ++;
                    type = 0;
                }
            }
        }
        //Array for strings
        String[] strs = new String[length];

        if (strs.length > 1) {
            for(int i = 0; i < strs.length; i ++) {
                boolean s = false;
                int j = 0;
                int w = 0;
                while ((j < str.length()) && (w < width) && (!s)){
                    char c = str.charAt(j);
                    if (((width - w) == 1) && (charWidth(c) == 2)) {
                        // The j - 1 cancels the j + 1 below, so the wide char is not taken, and s
                        // ends this line.
                        j = j - 1;
                        s = true;
                    }
                    else {
                        int cType = charWidth(c);
                        w = w + cType;
                    }
                    j = j + 1;

                }

                if (str.length() >= j) {
                    strs[i] = str.substring(0, j);
                }
                else  {
                    strs[i] = str.substring(0, str.length());
                }

                // The taken prefix is dropped, so the next line starts from what remains.
                str = str.substring(j);
            }
        }
        else {
            strs = new String[] {str};
        }

        return strs;
    }

    /**
     * Rounds up for positive values, so 7 and 3 give (7 + 2) / 3 = 3. A denominator of 0 throws
     * ArithmeticException.
     */
    public static int ceilDiv(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    public static int bitField(int src, int off, int wid) {
        return (src >>> off) & ((1 << wid) - 1);
    }

    /**
     * Applies the charWidth rule to every char and sums the results, so "a" plus one wide char
     * gives 3.
     */
    public static int displayWidth(String s) {
        int len = 0;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            len += (((c >= 127) && (c != 165) && (c != 8254) && ((65377 > c) || (c > 65439))) ? 2 : 1);
        }

        return len;
    }

    /**
     * Pads with spaces up to len display columns. A string already that wide or wider comes back
     * unchanged.
     */
    public static String padRight(String s, int len) {
        String r = s;

        for (int i = displayWidth(s); i < len; i++) {
            r += " ";
        }

        return r;
    }

    /**
     * Each search resumes after the inserted replacement, so a repl containing pattern is not
     * replaced again. Replacing "a" with "ba" in "aa" gives "baba".
     */
    public static String replaceAll(String text, String pattern, String repl) {
        String r = text;

        for (int ofst = 0; ; ) {
            ofst = r.indexOf(pattern, ofst);
            if (ofst < 0) {
                break;
            }

            r = r.substring(0, ofst) + repl +
                r.substring(ofst + pattern.length());
            ofst += repl.length();
        }

        return r;
    }

    /**
     * Scans from the end and keeps the first hit of each kind, so both results hold the highest
     * matching index. An exact match wins; otherwise it returns the highest index whose string
     * contains s or lies inside s, and -1 when there is none or ary is null. For {"ab","abc"} and
     * "ab", inexact is 1 and exact is 0, so it returns 0.
     */
    public static int indexOfBestString(String[] ary, String s) {
        int ext = -1;
        int inexact = -1;

        if (ary != null) {
            for (int i = ary.length - 1; i >= 0; -- i) {
                if (inexact < 0
                    && (
                        (ary[i].indexOf(s) >= 0) || (s.indexOf(ary[i]) >= 0)
                    )
                ) {
                    inexact = i;
                }
                if (ext < 0 && ary[i].equals(s)) {
                    ext = i;
                }
            }

            if (ext < 0) {
                ext = inexact;
            }
        }

        return ext;
    }

    /**
     * Removes only the first Integer equal to i and returns 1, or returns 0 when there is none.
     * Every element must be an Integer.
     */
    public static int removeVectorInt(Vector vector, int i) {
        for (int j = 0; j < vector.size(); j++) {
            if (((Integer) (vector.elementAt(j))).intValue() == i) {
                vector.removeElementAt(j--);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Masks each byte to 0..255 and pads it to two lowercase hex digits, so -1 gives "ff" and 10
     * gives "0a". end is exclusive.
     */
    public static String toHex(byte[] b, int start, int end) {
        String result = "";
        for (int i = start; i < end; i ++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() < 2) {
                hex = "00".substring(hex.length()) + hex;
            }
            result += hex;
        }
        return result;
    }

    public static int indexOfByte(byte[] ary, int ofst, int len, int v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    public static int indexOfChar(char[] ary, int ofst, int len, char v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    /**
     * Zero-pads only below 10, so 5 gives "05", and larger values keep all their digits.
     */
    public static String twoDigits(int i) {
        return (i < 10) ? ("0" + i) : String.valueOf(i);
    }

    public static int[] appendInt(int[] src, int newValue) {
        int[] newInts = new int[src.length + 1];
        System.arraycopy(src, 0, newInts, 0, src.length);
        newInts[src.length] = newValue;
        return newInts;
    }

    /**
     * end is an exclusive index here, not a length as in the indexOf helpers.
     */
    public static int countIntMatches(int[] ary, int ofst, int end, int e) {
        int r = 0;
        for (int i = ofst; i < end; ++i) {
            if (ary[i] == e) {
                ++r;
            }
        }
        return r;
    }


    public static int indexOfLongRequired(long[] ary, int ofst, int len, long l) {
        int r = indexOfLong(ary, ofst, len, l);

        if (r < 0) {
            throw new RuntimeException(l + ":nosuchNo");
        }

        return r;
    }

    public static int indexOfShortRequired(short[] ary, int ofst, int len, int v) {
        int r = indexOfShort(ary, ofst, len, v);
        if (r < 0) {
            throw new RuntimeException(v + ": no such data");
        }

        return r;
    }

    public static int indexOfObjectAll(Object[] ary, Object o) {
        return indexOfObjectRequired(ary, 0, ary.length, o);
    }

    /**
     * dest needs at least src.length + 1 slots, and newObj goes right after the copied elements.
     */
    public static Object[] appendObject(Object[] dest, Object[] src, Object newObj) {
        System.arraycopy(src, 0, dest, 0, src.length);
        dest[src.length] = newObj;
        return dest;
    }


    /**
     * Matches with null in mind: a null v matches null slots, and otherwise v is compared with
     * equals against each non-null slot.
     */
    public static int indexOfObject(Object[] ary, int ofst, int len, Object v) {
        boolean isNull = (v == null);

        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == null ? isNull : ary[ofst + i].equals(v)) {
                return ofst + i;
            }
        }

        return -1;
    }

    /**
     * Counts occurrences of ch, restarting indexOf just past each hit.
     */
    public static int countChar(String text, int ch) {
        int fromIndex = 0;
        int count = 0;
        while (true) {
            fromIndex = text.indexOf(ch, fromIndex);
            if (fromIndex < 0) {
                return count;
            }
            ++fromIndex;
            ++count;
        }
    }

    /**
     * Zero-pads to three digits, so 7 gives "007" and 42 gives "042".
     */
    public static String threeDigits(int i) {
        return (i < 10) ? ("00" + i)
            : (i < 100) ? ("0" + i) :
                ("" + i);
    }

    public static boolean testBit(int i, int a) {
        return (bitField(i, a, 1) != 0);
    }

    /**
     * b is a length here: the test is a <= i < a + b, so (5, 3, 2) is false.
     */
    public static boolean inIntRange(int i, int a, int b) {
        return (a <= i && i < a + b);
    }


    public static int indexOfIntArray(int[] ary, int i) {
        return indexOfIntInRange(ary, 0, ary.length, i);
    }

    public static int indexOfIntRequired(int[] ary, int ofst, int len, int v) {
        int r = indexOfIntInRange(ary, ofst, len, v);
        if (r < 0) {
            throw new RuntimeException(v + ":NoSuchNo");
        }
        return r;
    }

    /**
     * Matches with equals through indexOfObject, not by reference identity.
     */
    public static int indexOfObjectRef(Object[] ary, Object v) {
        return indexOfObject(ary, 0, ary.length, v);
    }

    public static int indexOfShort(short[] ary, int ofst, int len, int v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    /**
     * Arguments are (value, min, max), as in clampFloat.
     */
    public static int clampInt(int i, int j, int k) {
        return (i > k) ? k : ((i < j) ? j : i);
    }

    /**
     * Keeps empty pieces, including a trailing one: "a," gives "a" and "", and "" gives one empty
     * string.
     */
    public static String[] splitAt(String text, int separator) {
        Vector stringList = new Vector();

        int fromIndex = 0;

        do {
            int nextPosition = text.indexOf(separator, fromIndex);

            if (nextPosition < 0) {
                nextPosition = text.length();
            }

            stringList.addElement(text.substring(fromIndex, nextPosition));
            fromIndex = nextPosition + 1;
        } while (fromIndex <= text.length());

        String[] result = new String[stringList.size()];

        stringList.copyInto(result);

        return result;
    }

    /**
     * Zero-pads to four digits, so 42 gives "0042".
     */
    public static String fourDigits(int i) {
        return (i < 10) ? ("000" + i)
            : (i < 100) ? ("00" + i)
                : (i < 1000) ? "0" + i
                : "" + i;
    }

    public static int indexOfIntInRange(int[] ary, int ofst, int len, int v) {
        for (int i = 0; i < len; ++ i) {
            if (ary[ofst + i] == v) {
                return ofst + i;
            }
        }

        return -1;
    }

    /**
     * Returns i when it lies within [j, k]. Above k it returns j and below j it returns k, so with
     * j 0 and k 9, 12 gives 0 and -1 gives 9.
     */
    public static int clampHigh(int i, int j, int k) {
        return (i >= j)?((i > k) ? j : i):k;
    }

    /**
     * Returns (r == g == b).
     */
    public static boolean isGray(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = (rgb >> 0) & 0xff;
        return (r == g) && (r == b);
    }

    /**
     * Packs three bytes with r on top; like the four-argument form, nothing is masked.
     */
    public static int premultiply(int r, int g, int b) {
        return ((r << 16) | (g << 8) | b);
    }

    /**
     * Returns (r > g && r > b).
     */
    public static boolean isRedDominant(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = (rgb >> 0) & 0xff;
        return (r > g) && (r > b);
    }

    /**
     * A tie does not count: g must exceed both r and b.
     */
    public static boolean isGreenDominant(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = (rgb >> 0) & 0xff;
        return (g > r) && (g > b);
    }

    // other names of the helpers above
    public static int setBit(int value, int bit, boolean on) {
        return withBit(value, bit, on);
    }

    public static int randomBelow(int i) {
        return someOf(i);
    }

    public static int packRgb(int r, int g, int b) {
        return premultiply(r, g, b);
    }

    /**
     * The random source used by someOf, and through it by rightSomeOf and randomBelow.
     */
    public static Random random = new Random();
    public static Integer zeroInteger = new Integer(0);
    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] emptyByteArray = new byte[0];
    public static final short[] emptyShorts = new short[0];
    public static final int[] emptyInts = new int[0];
    public static final Object[] emptyObjects = new Object[0];
    public static final String[] emptyStrings = new String[0];
}
