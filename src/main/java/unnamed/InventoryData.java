/*
 * Reads and writes inventory protocol chunks and moves ActionEntry objects between three lists:
 * pending entries wait for a reply, storedItems holds those accepted with status 0, and items
 * holds entries created from a server listing.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class InventoryData {
    Vector pending;
    public Vector items;
    public Vector storedItems;
    public short count;

    /**
     * Reads one 1018 chunk per pending entry, in list order; an entry whose status and reply are
     * both 0 moves to storedItems, and any other gets the reply through setResult().
     */
    public void readUpdates(DataInput input) throws IOException {
        for (int i = 0; i < pending.size(); i++) {
            ProtocolIo.expectChunkId(input, 1018);
            ProtocolIo.readSignedByte(input);
            byte k = input.readByte();
            int l = input.readInt();
            ProtocolIo.expectEndMarker(input);
            ActionEntry entry = (ActionEntry) pending.elementAt(i);
            if (entry.status == 0 && k == 0)
                storedItems.addElement(entry);
            else
                entry.setResult(k, l);
            // Removing at i and stepping i back keeps the index at 0, so the loop empties the
            // list.
            pending.removeElementAt(i--);
        }
    }

    public void writeCount(DataOutput o) throws IOException {
        ProtocolIo.writeUShort(o, 1020);
        o.writeShort(count);
        ProtocolIo.writeEndMarker(o);
    }

    public void readItems(DataInput input) throws IOException {
        ActionEntry ent = null;
        ProtocolIo.expectChunkId(input, 1020);
        ProtocolIo.readSignedByte(input);
        byte k = input.readByte();
        count = input.readShort();
        byte l = input.readByte();
        for (int i1 = 0; i1 < l; i1++) {
            int itemId = input.readInt();
            String name = ProtocolIo.readString(input);
            byte type = input.readByte();
            input.readByte();
            int k2 = 0;
            // The extra int is present only from that client version on; otherwise the result
            // value is 0.
            if (GameTuusinUtil.clientVersion >= 11062003)
                k2 = input.readInt();
            ProtocolIo.expectEndMarker(input);
            ent = null;
            // Type-1 listings reuse and remove the matching stored entry; other types, or no
            // match, create a new entry in items.
            if (type == 1) {
                ent = ActionEntry.find(storedItems, 0, itemId);
                storedItems.removeElement(ent);
            }
            if (ent == null) {
                ent = new ActionEntry(0, type, itemId, name, 0, 0);
                items.addElement(ent);
            }
            ent.setResult(k, k2);
        }
        ProtocolIo.expectEndMarker(input);
    }
}
