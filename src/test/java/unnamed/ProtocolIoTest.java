package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Test;

/** Requests are built in a PacketBuffer (GameTuusinUtil.sendAction) and replies read with ProtocolIo. */
public class ProtocolIoTest {
    private static final String NAME = "ナナオク勇者";

    private static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void whatIsWrittenReadsBackAndAnOutOfStepStreamIsRefused() throws IOException {
        PacketBuffer out = new PacketBuffer(4); // small, so the buffer has to grow
        ProtocolIo.writeUShort(out, 4);
        ProtocolIo.writeString(out, NAME);
        out.writeInt(3);
        out.write(new byte[] {9, 8, 7});
        out.writeInt(0); // uncompressed
        out.writeInt(0); // and empty
        ProtocolIo.writeEndMarker(out);
        byte[] packet = out.toByteArray();
        // The length prefix counts UTF-8 bytes, not characters.
        assertEquals(NAME.getBytes("UTF-8").length, ((packet[2] & 0xff) << 8) | (packet[3] & 0xff));

        DataInputStream in = in(packet);
        ProtocolIo.expectChunkId(in, 4);
        assertEquals(NAME, ProtocolIo.readString(in));
        assertArrayEquals(new byte[] {9, 8, 7}, ProtocolIo.readByteArray(in));
        assertNull(ProtocolIo.readOptionalBytes(in));
        ProtocolIo.expectEndMarker(in);
        assertEquals(-1, in.read());

        assertThrows(IOException.class, () -> ProtocolIo.expectChunkId(in(packet), 5));
        assertThrows(IOException.class, () -> ProtocolIo.expectEndMarker(in(new byte[] {0})));
        // A declared length beyond the data ends in EOF, a compressed payload is refused.
        assertThrows(IOException.class, () -> ProtocolIo.readByteArray(in(new byte[] {0x7f, 0, 0, 0, 1, 2})));
        assertThrows(IOException.class, () -> ProtocolIo.readOptionalBytes(in(new byte[] {0, 0, 0, 1, 0, 0, 0, 0})));
    }
}
