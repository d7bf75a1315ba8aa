/*
 * Holds one shop's catalogue and sends shop actions to the server. requestList and requestByName
 * queue delegates of type 18 and 17, each carrying a fresh IntValue. loadData parses chunk 1032
 * into the parallel per-item arrays, and loadResult parses chunk 1033; each stores the status byte
 * in that IntValue. The other requests go through sendOrder as numbered action entries.
 * requestPurchase reuses the value that loadResult stored.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ItemShopData {

    public int[] ids;

    public String[] names;
    public String[] descriptions;
    public int count;
    public byte[] flags;

    public byte[] kinds;
    public int version;

    public short[] levels;
    public String name;

    public IntValue requestList() {
        IntValue result = new IntValue();
        PacketDelegate delegate = new PacketDelegate(result, 18, this, (Object)null);
        TeikiController.instance.addClient(delegate);
        return result;
    }

    public IntValue requestItem(int itemId) {
        return sendOrder(10, itemId, 0);
    }

    public IntValue requestAmount(int itemId, int amount) {
        return sendOrder(12, itemId, amount);
    }

    /**
     * Unlike the blacklist and pending-request senders, this does not check for a queued type-15
     * delegate, so it always returns a new entry.
     */
    public IntValue sendOrder(int action, int itemId, int quantity) {
        ActionEntry entry = new ActionEntry(++SystemData.instance.intValueK, action, itemId, "", quantity, 0);
        PacketDelegate delegate = new PacketDelegate(15, entry);
        TeikiController.instance.addClient(delegate);
        return entry;
    }

    public IntValue requestToggle(int itemId, boolean enable) {
        // Enable is sent as quantity 1, and disable as 0.
        return sendOrder(14, itemId, enable ? 1 : 0);
    }

    public IntValue requestByName(String itemName) {
        IntValue result = new IntValue();
        PacketDelegate delegate = new PacketDelegate(result, 17, this, itemName);
        TeikiController.instance.addClient(delegate);
        return result;
    }

    public void save(DataOutput out) {
        ProtocolIo.writeUShort(out, 1032);
        ProtocolIo.writeEndMarker(out);
    }

    public void saveWithName(DataOutput out, String itemName) throws IOException {
        ProtocolIo.writeUShort(out, 1033);
        ProtocolIo.writeUtf(out, itemName);
        ProtocolIo.writeEndMarker(out);
    }

    public boolean loadResult(IntValue result, DataInputStream in) throws IOException {
        ProtocolIo.expectChunkId(in, 1033);
        int status = ProtocolIo.readUnsignedByte(in);

        // A non-zero status carries no payload: only the end marker follows, and statB keeps its
        // old value.
        if (status == 0) {
            LevelStatus.current.statB = in.readInt();
            LevelStatus.current.statC = -1;
        }

        ProtocolIo.expectEndMarker(in);
        result.setIntValue(status);
        return false;
    }

    public IntValue requestPurchase(int itemId) {
        // Sends whatever statB holds, so loadResult with status 0 should have run first.
        return sendOrder(11, itemId, LevelStatus.current.statB);
    }

    public boolean loadData(IntValue result, DataInputStream in) throws IOException {
        ProtocolIo.expectChunkId(in, 1032);
        int status = ProtocolIo.readUnsignedByte(in);

        // On a non-zero status the arrays from the previous load are kept, and only the status
        // reaches the caller.
        if (status == 0) {
            name = ProtocolIo.readString(in);
            version = in.readInt();
            int count = in.readUnsignedByte();
            this.count = count;
            ids = new int[count];
            levels = new short[count];
            kinds = new byte[count];
            flags = new byte[count];
            names = new String[count];
            descriptions = new String[count];

            for(int i = 0; i < count; i++) {
                ids[i] = in.readInt();
                names[i] = ProtocolIo.readString(in);
                levels[i] = in.readShort();
                kinds[i] = in.readByte();

                // One byte per item is read and dropped to keep the stream aligned with the next
                // field.
                in.readUnsignedByte();

                descriptions[i] = ProtocolIo.readString(in);
                // Another two bytes are skipped here for the same reason.
                in.readUnsignedShort();
                flags[i] = in.readByte();
                ProtocolIo.expectEndMarker(in);
            }
        }

        ProtocolIo.expectEndMarker(in);
        result.setIntValue(status);
        return false;
    }

    public IntValue requestSell(int itemId) {
        return sendOrder(15, itemId, 0);
    }
}
