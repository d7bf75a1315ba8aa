/*
 * Wraps a byte array with a byte cursor and a bit cursor, reading bit fields least significant bit
 * first and writing whole bytes in little-endian order. Reads advance bitPos and carry into
 * bytePos, but writes use only bytePos, so a writer must be byte-aligned first.
 */
package unnamed;

class BitStream {
   public byte[] data;
   public int bytePos;
   public int bitPos;

   public BitStream(int size) {
      this.data = new byte[size];
      this.bytePos = 0;
      this.bitPos = 0;
   }

   public BitStream(byte[] data) {
      this.data = data;
      this.bytePos = 0;
      this.bitPos = 0;
   }

   // Reads bits least significant first.
   public int readBits(int count) {
      int result = 0;

      for(int i = 0; i < count; ++i) {
         // Bit i of the result comes from the current stream bit, so reading bits 1, 0, 1 with
         // count 3 gives 1 + 0 + 4 = 5.
         result |= (this.data[this.bytePos] >> this.bitPos & 1) << i;
         ++this.bitPos;
         if (this.bitPos >= 8) {
            ++this.bytePos;
            this.bitPos = 0;
         }
      }

      return result;
   }

   public void alignToByte() {
      if (this.bitPos > 0) {
         // Keeps only the bits already consumed in the partial byte before moving to the next
         // byte; with bitPos 3 the mask is 0b111.
         this.data[this.bytePos] &= (1 << this.bitPos) - 1;
         this.bitPos = 0;
         ++this.bytePos;
      }

   }

   public void writeLong(long value, int byteCount) {
      for(int i = 0; i < byteCount; ++i) {
         // Low byte first, so byteCount 6 writes only the low 48 bits of value.
         this.data[this.bytePos + i] = (byte)((int)(value >> i * 8));
      }

      this.bytePos += byteCount;
   }

   public void writeBytes(byte[] bytes) {
      for(int i = 0; i < bytes.length; ++i) {
         this.data[this.bytePos + i] = bytes[i];
      }

      this.bytePos += bytes.length;
   }

   public int readSignedBits(int count) {
      int value = this.readBits(count);
      int shift = 32 - count;
      // Shifting left then arithmetically right copies bit count-1 into the upper bits; with count
      // 8 a raw 0xFF becomes -1.
      value = value << shift >> shift;
      return value;
   }

   public void writeByte(int value) {
      this.data[this.bytePos++] = (byte)value;
   }

   public void writeInt(int value) {
      for(int i = 0; i < 4; ++i) {
         this.data[this.bytePos + i] = (byte)(value >> i * 8);
      }

      this.bytePos += 4;
   }

   public void writeShort(int value) {
      this.data[this.bytePos] = (byte)value;
      this.data[this.bytePos + 1] = (byte)(value >> 8);
      this.bytePos += 2;
   }
}
