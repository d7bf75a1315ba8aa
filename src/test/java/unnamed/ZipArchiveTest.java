package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

/** The resource archives (work_res, map and quest archives) are read through ZipArchive. */
public class ZipArchiveTest {
    private static final byte[] TEXT = "map=1,2,3\n".getBytes();
    private static final byte[] MODEL = "vertex 0.5 1.5 2.5\n".repeat(200).getBytes();

    private static byte[] deflateRaw(byte[] data) {
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        d.setInput(data);
        d.finish();
        byte[] out = new byte[data.length + 64];
        return Arrays.copyOf(out, d.deflate(out));
    }

    /** Sizes and crc are set up front, so no entry uses a data descriptor (flag bit 3). */
    private static byte[] archive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "map/a.txt", TEXT, ZipEntry.STORED);
            put(zip, "map/model.d4d", MODEL, ZipEntry.DEFLATED);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data, int method) throws IOException {
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32(); crc.update(data);
        e.setMethod(method);
        e.setSize(data.length); e.setCrc(crc.getValue());
        e.setCompressedSize(method == ZipEntry.STORED ? data.length : deflateRaw(data).length);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    public void storedAndDeflatedEntriesReadBackAsWritten() throws IOException {
        byte[][] data = new ZipArchive(archive()).readAll(new String[] {"map/a.txt", "map/model.d4d", "map/no.txt"});
        assertArrayEquals(TEXT, data[0]);
        assertArrayEquals(MODEL, data[1]);
        assertNull("a missing name gives null, not an exception", data[2]);
    }

    @Test
    public void damagedDataRaisesIOException() throws IOException {
        byte[] whole = archive();
        // Cut inside the deflated entry's data: two local headers (30 bytes + name) and the 10 stored bytes.
        assertThrows(IOException.class, () -> new ZipArchive(Arrays.copyOf(whole, 30 + 9 + 10 + 30 + 13 + 5)));
        // An entry that inflates to fewer bytes than its declared size, and one with bytes to spare.
        byte[] packed = deflateRaw(MODEL);
        assertThrows(IOException.class, () -> ZipArchive.readAll(inflater(packed), new byte[MODEL.length + 1]));
        assertThrows(IOException.class, () -> ZipArchive.readAll(inflater(packed), new byte[MODEL.length - 1]));
    }

    private static InflaterStream inflater(byte[] packed) {
        return new InflaterStream(new ByteArrayInputStream(packed), true, packed.length);
    }
}
