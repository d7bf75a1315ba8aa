package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The queued player commands that TeikiController sends with each update. */
public class PlayerUpdateCommandBufferTest {

    /** writeCommands sends the count byte and then these bytes (it is not called: it needs GameEngine). */
    private static DataInputStream sent(PlayerUpdateCommandBuffer commands) {
        return new DataInputStream(new ByteArrayInputStream(commands.buffer.toByteArray()));
    }

    private static DataInputStream reply(int sequence, int commandId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(1);
        out.writeInt(sequence);
        out.writeShort(commandId);
        out.writeByte(0);
        out.writeByte(255);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void commandsGoOutCountedAndNumberedEachClosedByTheEndMarker() throws IOException {
        PlayerUpdateCommandBuffer commands = new PlayerUpdateCommandBuffer();
        commands.addValueCommand(7, 100, -5);
        commands.addStateCommand(3);
        assertEquals(2, commands.getCommandCount());
        DataInputStream in = sent(commands);
        assertEquals(1, in.readInt());
        assertEquals(14, in.readUnsignedShort());
        assertEquals(7, in.readShort());
        assertEquals(100, in.readInt());
        assertEquals(-5, in.readInt());
        assertEquals(255, in.readUnsignedByte());
        assertEquals(2, in.readInt());
        assertEquals(19, in.readUnsignedShort());
        assertEquals(3, in.readUnsignedByte());
        assertEquals(255, in.readUnsignedByte());
        assertEquals(-1, in.read());
    }

    /** Sub-commands of id 6 patch their length byte; the frame's sequence number stays intact. */
    @Test
    public void aSubCommandKeepsItsSequenceAndCarriesItsPatchedLength() throws IOException {
        PlayerUpdateCommandBuffer commands = new PlayerUpdateCommandBuffer();
        commands.addFlagCommand(7);
        DataInputStream in = sent(commands);
        assertEquals(1, in.readInt());
        assertEquals(6, in.readUnsignedShort());
        assertEquals(6, in.readUnsignedByte());
        assertEquals(8, in.readUnsignedByte());
        assertEquals(7, in.readUnsignedByte());
        assertEquals(255, in.readUnsignedByte());
    }

    @Test
    public void anAcknowledgedCommandIsDroppedAndOnlyTheOldestCanBeAcknowledged() throws IOException {
        PlayerUpdateCommandBuffer commands = new PlayerUpdateCommandBuffer();
        commands.addValueCommand(7, 100, -5);
        commands.addStateCommand(3);
        commands.applyCommands(reply(1, 14));
        assertEquals(1, commands.getCommandCount());
        DataInputStream in = sent(commands);
        assertEquals(2, in.readInt());
        assertEquals(19, in.readUnsignedShort());
        assertEquals(3, in.readUnsignedByte());
        assertEquals(255, in.readUnsignedByte());
        assertEquals(-1, in.read());
        try {
            commands.applyCommands(reply(1, 14));
            fail("a reply for an already acknowledged command was accepted");
        } catch (Error expected) {
            assertEquals("InvCommandOrder", expected.getMessage());
        }
    }
}
