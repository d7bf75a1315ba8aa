package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

/** The client's readers of the game server's replies refuse a reply that is out of step. */
public class ServerReplyReadersTest {
    private static final int VERSION = 11062208;

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static DataInputStream reply(Body body) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes(body)));
    }

    private static Body head(int status, int version, int end) {
        return out -> {
            out.writeShort(100);
            out.writeByte(status);
            out.writeInt(version);
            out.writeInt(end);
        };
    }

    @Test
    public void theFrameNeedsTheClientsVersionStatusZeroAndAClosedTail() throws IOException {
        GameTuusinUtil.clientVersion = VERSION;
        TeikiSession.checkHead(reply(head(0, VERSION, 0x704FFFFF)));
        assertThrows(RuntimeException.class, () -> TeikiSession.readHead(reply(head(0, VERSION - 1, 0x704FFFFF))));
        assertThrows(RuntimeException.class, () -> TeikiSession.readHead(reply(head(0, VERSION, 0x704FFFFE))));
        assertEquals(8, TeikiSession.readHead(reply(head(8, VERSION, 0x704FFFFF))));
        assertThrows(RuntimeException.class, () -> TeikiSession.checkHead(reply(head(8, VERSION, 0x704FFFFF))));

        TeikiSession.checkTail(reply(out -> { out.writeShort(101); out.writeByte(255); }));
        assertThrows(IOException.class, () -> TeikiSession.checkTail(reply(out -> { out.writeShort(101); out.writeByte(0); })));
        assertThrows(EOFException.class, () -> TeikiSession.checkTail(reply(out -> {
            out.writeShort(101);
            out.writeByte(255);
            out.writeByte(0);
        })));
    }

    @Test
    public void entryRepliesWithoutTheirEndMarkerAreRefused() throws IOException {
        Body blacklist = out -> {
            out.writeShort(1040);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(7);
            ProtocolIo.writeString(out, "名前");
        };
        BlacklistManager list = new BlacklistManager();
        assertTrue(!list.load(reply(out -> { blacklist.write(out); out.writeByte(255); out.writeByte(255); })));
        assertTrue(list.loaded && list.containsId(7));
        assertThrows(IOException.class, () -> new BlacklistManager().load(reply(out -> { blacklist.write(out); out.writeByte(255); })));
        assertThrows(IOException.class, () -> new BlacklistManager().load(reply(out -> { blacklist.write(out); out.writeByte(0); })));

        Body eventLog = out -> {
            out.writeShort(1011);
            out.writeByte(0);
            out.writeInt(5);
        };
        assertTrue(EventLog.instance.readLog(reply(out -> { eventLog.write(out); out.writeByte(255); })));
        assertThrows(IOException.class, () -> EventLog.instance.readLog(reply(eventLog)));
    }

    private static Body ack(int sequence, int commandId, int error) {
        return out -> {
            out.writeInt(sequence);
            out.writeShort(commandId);
            out.writeByte(error);
            out.writeByte(255);
        };
    }

    private static Body acks(Body... each) {
        return out -> {
            out.writeInt(0);
            out.writeByte(each.length);
            for (Body b : each) {
                b.write(out);
            }
        };
    }

    @Test
    public void commandAcksMustComeOldestFirstWithoutError() throws IOException {
        PlayerUpdateCommandBuffer commands = new PlayerUpdateCommandBuffer();
        commands.addStateCommand(2);
        commands.addCountCommand(40);
        Error skipped = assertThrows(Error.class, () -> commands.applyCommands(reply(acks(ack(2, 60, 0), ack(1, 19, 0)))));
        assertEquals("InvCommandOrder", skipped.getMessage());
        Error failed = assertThrows(Error.class, () -> commands.applyCommands(reply(acks(ack(1, 19, 3)))));
        assertEquals("CommandErr(19):3", failed.getMessage());
        assertEquals(2, commands.getCommandCount());
        commands.applyCommands(reply(acks(ack(1, 19, 0), ack(2, 60, 0))));
        assertEquals(0, commands.getCommandCount());
    }

    /** The account list (chunk 0) may offer to reconnect to a server; one that is not in its server list is not offered, and the list still reads. */
    @Test
    public void accountListDropsAReconnectToAServerItDoesNotList() throws Exception {
        byte[] answer = bytes(out -> {
            head(0, VERSION, 0x704FFFFF).write(out);
            out.writeShort(0);
            out.writeByte(0); // status
            out.writeLong(0);
            out.writeByte(255);
            out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 255, 0, 0}); // 3 slots, no notice, no extras
            out.write(new byte[] {0, (byte) 255}); // no units
            out.write(new byte[] {1, 1, 1, 0}); // one server: id 1, open, index 0, its address and name, no pairs
            ProtocolIo.writeString(out, "http://gs1.game.example/ls1/");
            ProtocolIo.writeString(out, "ls1");
            out.write(new byte[] {0, (byte) 255});
            out.writeBoolean(false);
            out.writeBoolean(true); // reconnect to server 2
            out.writeByte(2);
            out.writeInt(77);
            out.write(new byte[] {(byte) 255, 0, (byte) 255}); // no member flags
            out.write(new byte[] {0, 101, (byte) 255}); // the tail
        });
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        SocialRulesTest.screen(); // a 240x320 screen, which the classes read when they load
        String savedUrl = GameTuusinUtil.serverUrl;
        try {
            GameTuusinUtil.clientVersion = VERSION;
            GameTuusinUtil.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals(3, GameTuusinUtil.getAccountData().length);
            assertEquals(0, SystemData.instance.accountStatus);
            assertEquals(1, SystemData.instance.count);
            assertTrue(!SystemData.instance.boolValueX);
        } finally {
            GameTuusinUtil.serverUrl = savedUrl;
            server.stop(0);
        }
    }
}
