/*
 * Shared wire helpers for the chunk framing used by the managers. A chunk starts with a short id,
 * and a 255 end marker follows each record and each chunk. The helpers also read and write
 * length-prefixed strings and byte arrays. fetchWithRetry posts a body over HTTP, XORing the
 * request and the response with xorKey when one is set, and retries by a weighted count.
 * packedState keeps three values in one long, reached through the word and byte accessors. Checked
 * IOExceptions in the framing helpers escape unchecked through sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ProtocolIo {
    public static long packedState;
    public static boolean enabled;
    /**
     * When non-null, both directions of fetchWithRetry are XORed with it, with the key repeating
     * every key.length bytes.
     */
    static byte[] xorKey;

    public ProtocolIo() {
    }

    public static int getLowWord() {
        return (int)(packedState & 65535L);
    }

    public static int lowWordOf(long v){
        // Keeps the bottom 16 bits of any long; for example, 0x12345 gives 0x2345.
        return (int) (0xFFFF & v);
    }

    public static int readUnsignedByte(DataInputStream in) throws IOException {
        return in.readUnsignedByte();
    }

    public static long pack(int lowWord, int middleByte) {
        return packState(lowWord, middleByte, 0);
    }

    public static ByteArrayInputStream fetchWithRetry(float maxDelay, String url, byte[] body) {
        if(xorKey != null){
            // Passing null makes xorBytes allocate a new array, so the caller's body is left as it
            // was.
            body = xorBytes(null, body, xorKey);
        }
        // Each attempt adds 1.0; failures that should be retried take 0.8 back, so only
        // a plain I/O error counts fully towards the limit.
        float delay = 1.0F;

        while(true) {
            try {
                DojaIoUtil.awaitReadersDone();
                int responseCode = -1;
                HttpConnection2 conn = DojaIoUtil.postBytes(url, body);
                ByteArrayInputStream bais;

                try {
                    try {
                        if (GameEngine.isAndroid) {
                            conn.setHeader("X-GALNENIA-TOKEN", GameTuusinUtil.authToken);
                            if (!GameEngine.isGooglePlay && !DebugFlags.showFps) {
                                conn.setHeader("X-ISGOOGLEPLAY", "FALSE");
                            } else {
                                conn.setHeader("X-ISGOOGLEPLAY", "TRUE");
                            }
                        }
                        if (GameEngine.isIOS && GameTuusinUtil.accountId != null) {
                            conn.setHeader("X-GALNENIA-ID", GameTuusinUtil.accountId);
                            conn.setHeader("X-GALNENIA-TOKEN", GameTuusinUtil.authToken);
                        }
                        // The game token header carries the system property only in build mode 2
                        // with language cn; otherwise it is sent empty.
                        if (BuildInfo.getMode() == 2 && LanguageSettings.getLanguageCode().equals("cn")) {
                            conn.setHeader("X-GAME-TOKEN", System.getProperty("galnenia.authToken"));
                        } else {
                            conn.setHeader("X-GAME-TOKEN", "");
                        }
                        System.out.println("TuushinUtil X-IMEI:" + System.getProperty("galnenia.user.imeisum"));
                        System.out.println("TuushinUtil X-IMEI2:" + System.getProperty("galnenia.user.imeisum"));
                        System.out.println("TuushinUtil X-IMEI3:" + System.getProperty("galnenia.user.imeisum"));
                        conn.setHeader("X-IMEI", System.getProperty("galnenia.user.imeisum"));
                        DojaIoUtil.executeRequest(conn);
                        byte[] data = DojaIoUtil.readResponseBody(conn);
                        if(xorKey != null){
                            // The response is decoded in place, reusing data as the output array.
                            xorBytes(data,data,xorKey);
                        }
                        bais = new ByteArrayInputStream(data);
                    } finally {
                        // Read in a finally block so the 503 check below sees the code even when
                        // executing the request or reading the body threw.
                        responseCode = conn.getResponseCode();
                    }
                } finally {
                    System.out.println("cone_res=" + describeResponse(conn));
                    conn.disconnect();
                    // server busy: back off for a random 3 to 6 seconds
                    if (responseCode == 503) {
                        GameLog.sleepQuietly(GeneralUtil.someOf(3000) + 3000);
                    }
                }
                return bais;
            } catch (RuntimeException e) {
                e.printStackTrace();
                GameLog.sleepQuietly(100L);
                // A runtime failure pauses briefly and is retried; the 0.8 taken back means it
                // adds only 0.2 to delay.
                delay -= 0.8F;
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    // Checked exceptions other than IOException are rethrown at once, without a
                    // retry.
                    throw sneakyThrow(e);
                }
                e.printStackTrace();

                if (e instanceof ErrorCodeException &&
                        ((ErrorCodeException) e).getCode() == 9) {
                    GameLog.sleepQuietly(100L);
                    delay -= 0.8F;
                }
                // For example, with maxDelay 3 and plain I/O errors, delay is 1, 2, then 3 at the
                // third failure, which is rethrown. An error code 9 makes that failure's check 0.8
                // lower.
                if (delay >= maxDelay) {
                    throw sneakyThrow(e);
                }
            }

            delay += 1.0F;
        }
    }

    /**
     * Never throws for an Exception: a failed read returns the error text instead, so it can be
     * logged from the finally block in fetchWithRetry.
     */
    static String describeResponse(HttpConnection2 conn) {
        String httpStatus;
        try {
            String message = conn.readResponseMessage();
            int code = conn.getResponseCode();
            httpStatus = message + ":" + code;
        } catch (Exception e) {
            httpStatus = "cone_get_err" + e;
        }

        return httpStatus;
    }

    public static void setMiddleByte(int middle) {
        // Rebuilds the long from the current low and high words, so only bits 16-23 change.
        packedState = packState(getLowWord(), middle, getHighWord());
    }

    // bits 0-15: low word, bits 16-23: middle byte, bits 32-63: high word
    public static long packState(int lowWord, int middleByte, int highWord) {
        // The int part tops out at 0xFFFFFF, so it never sign-extends into the high word; for
        // example, packState(0x1234, 0x56, 7) gives 0x700561234.
        return 0xFFFF & lowWord | (middleByte & 0xFF) << 16 | (long) highWord << 32;
    }

    public static void writeRecord(PacketBuffer out, ItemStack stack, int folder) {
        // A missing stack is written as the same 14 bytes of zeros, so the record length stays
        // fixed.
        if(stack == null){
            out.writeLong(0);
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(0);
        }
        else {
            out.writeLong(stack.uid);
            out.writeInt(stack.item.itemId);
            out.writeByte(stack.getCount());
            out.writeByte(folder);
        }
    }

    public static void writeString(PacketBuffer out, String s) {
        try {
            // The length goes out as a short byte count, matching what readString reads back as an
            // unsigned short.
            byte[] bytes = s.getBytes(StreamUtils.charset);
            out.writeShort(bytes.length);
            out.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new Error();
        }
    }

    /** The same record as writeString(PacketBuffer, String), to any DataOutput. */
    public static void writeString(DataOutput out, String s) throws IOException {
        byte[] bytes = s.getBytes(StreamUtils.charset);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Throws the IOException unchecked, both on a wrong marker and when the stream ends.
     */
    public static void expectEndMarker(DataInput in) {
        int marker;
        try {
            marker = in.readUnsignedByte();
            if (marker != 255) {
                throw new IOException();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void expectChunkId(DataInput in, int expectedId) {
        try {
            // Read as a signed short and compared to the expected id; the error message gives both
            // values.
            int chunkId = in.readShort();
            if (chunkId != expectedId) {
                throw new IOException("invChuncId read:" + chunkId + " need:" + expectedId);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same check as expectEndMarker, but the IOException is declared and carries the caller's
     * message.
     */
    public static void expectMarker(DataInput in, String errorMessage) throws IOException {
        int marker = in.readUnsignedByte();
        if (marker != 255) {
            throw new IOException(errorMessage);
        }
    }

    public static void writeEndMarker(DataOutput out) {
        try {
            out.writeByte(255);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeUShort(DataOutput out, int value) {
        try {
            out.writeShort(value);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeUtf(DataOutput out, String value) throws IOException {
        byte[] bytes = value.getBytes(StreamUtils.charset);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static byte[] xorBytes(byte[] out,byte[] src, byte[] key) {

        if(out == null) {
            out = new byte[src.length];
        }
        for(int i = 0; i < src.length; i++) {
            // The key repeats: with a 4-byte key, source byte 5 is XORed with key byte 1. out may
            // be src itself for in-place use.
            out[i] = (byte)(src[i] ^ key[i % key.length]);
        }

        return out;
    }

    public static int getMiddleByte() {
        // The unsigned shift and the mask return bits 16-23 as 0 to 255.
        return (int)(packedState >>> 16 & 255L);
    }

    public static String readString(DataInput in) throws IOException {
        // The length is an unsigned short, so strings are at most 65535 bytes; readFully fails if
        // the stream ends early.
        int length = in.readUnsignedShort();
        byte[] bytes = new byte[length];
        in.readFully(bytes);

        return new String(bytes, StreamUtils.charset);
    }

    // reads length bytes, growing the buffer only as data actually arrives
    private static byte[] readBytes(DataInput in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length:" + length);
        }
        // Starts at no more than 65536 and doubles, so a huge length on a short stream fails
        // before the full array is allocated. For example, 200000 grows 65536, then 131072, then
        // 200000.
        byte[] bytes = new byte[Math.min(length, 65536)];
        int filled = 0;
        while (filled < length) {
            if (filled == bytes.length) {
                byte[] grown = new byte[(int) Math.min((long) length, (long) bytes.length * 2)];
                System.arraycopy(bytes, 0, grown, 0, filled);
                bytes = grown;
            }
            int n = bytes.length - filled;
            in.readFully(bytes, filled, n);
            filled += n;
        }
        return bytes;
    }


    public static void writeRecordOffset(PacketBuffer out, ItemStack item, int offset) {
        if(item == null) {
            out.writeLong(0);
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(0);
        } else {
            out.writeLong(item.uid);
            out.writeInt(item.item.itemId);
            // The count byte is raised by offset, and offset itself is written where writeRecord
            // puts the folder.
            out.writeByte(item.getCount()+offset);
            out.writeByte(offset);
        }
    }
    public static int getHighWord() {
        return (int)(packedState >>> 32);
    }

    public static byte[] readByteArray(DataInput in) throws IOException {
        // readBytes rejects a negative length with an IOException.
        int length = in.readInt();
        byte[] bytes = readBytes(in, length);

        return bytes;
    }

    public static byte[] readOptionalBytes(DataInput in) throws IOException {
        int compressBin = in.readInt();
        // A non-zero compression flag is rejected, and a zero length returns null rather than an
        // empty array.
        if(compressBin != 0){
            throw new IOException("compressBin is unsuported");
        }
        int length = in.readInt();
        byte[] data;
        if(length == 0){
            data = null;
        } else {
            data = readBytes(in, length);
        }
        return data;
    }

    public static int readSignedByte(DataInput in) {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
