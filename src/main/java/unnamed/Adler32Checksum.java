/*
 * Computes an Adler-32 checksum over a slice of a byte array, continuing from the checksum passed
 * in so that data can be summed in pieces. The two 16-bit running sums are unpacked from that
 * value, updated byte by byte in blocks of at most NMAX bytes, and reduced modulo 65521 after each
 * block. They are then repacked with s2 in the high half and s1 in the low half.
 */
package unnamed;

/*
 * Adler-32 チェックサムの計算
 */
final class Adler32Checksum {
    // NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
    private static final int NMAX = 5552;

    long computeAdler32(long adler, byte[] buf, int off, int len) {
        // bufがnullの場合は初期値1を返す
        if (buf == null) {
            return 1L;
        }

        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int k;

        while (len > 0) {
            // Each block is capped at NMAX bytes so the sums are reduced once per block; for
            // example, len 6000 gives a block of 5552 bytes and then one of 448.
            k = len < NMAX ? len : NMAX;
            len -= k;
            // Sixteen bytes are taken per pass. Each byte adds to s1, and the new s1 adds to s2,
            // so earlier bytes weigh more in s2.
            while (k >= 16) {
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                s1 += buf[off++] & 0xff;
                s2 += s1;
                k -= 16;
            }
            // Handles the 0 to 15 bytes left over from the unrolled loop.
            if (k != 0) {
                do {
                    s1 += buf[off++] & 0xff;
                    s2 += s1;
                } while (--k != 0);
            }
            // 65521 is the largest prime smaller than 65536
            s1 %= 65521L;
            s2 %= 65521L;
        }

        // Starting from 1 and summing the single byte 97 gives s1 = 98 and s2 = 98, so the result
        // is 0x00620062.
        return (s2 << 16) | s1;
    }
}
