/*
 * Reads n-bit unsigned or sign-extended fields from a byte array, advancing a public byte and bit
 * cursor that callers also move directly.
 */
package unnamed;

class BitReader {

	public BitReader(byte data[]) {
		this.data = data;
		bytePos = 0;
		bitPos = 0;
	}

	public static int readBits(BitReader dm, int n) {
		int decoded = 0;
		for (int i = 0; i < n; i++) {
			decoded |= (dm.data[dm.bytePos] >> dm.bitPos & 1) << i; // 下位ビットから順に読む
			if (++dm.bitPos >= 8) {
				dm.bytePos++;
				dm.bitPos = 0;
			}
		}
		return decoded;
	}

	public static int readSignedBits(BitReader dm, int n) {
		int c = readBits(dm, n);
		int x = 32 - n; // 符号拡張
		// Example: n=4 and bits 1111 give -1.
		return c << x >> x;
	}

	public byte data[];
	public int bytePos;
	public int bitPos;
}
