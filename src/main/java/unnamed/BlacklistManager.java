/*
 * Keeps a list of blocked ids and names that the server fills, and queues blacklist actions
 * through TeikiController. requestBlacklist clears loaded and queues a type-19 delegate carrying
 * this object. load parses chunk 1040 into ids, names and count, then sets loaded again.
 * startRequest and requestCancel go through sendRequest, which yields nothing while any type-15
 * delegate is still queued. clearPending releases the stored request once it reports complete.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlacklistManager {

    public static BlacklistManager instance;
    public int updateTime;

    public boolean loaded;
    public int[] ids;
    public String[] names;

    public int count;

    public int selectedIndex;

    public IntValue pendingRequest;

    String url = "shop-test.php?guid=on&uid=NULLGWDOCOMO&zpass=ZPASS_PLACEHOLDER&db=" + GameTuusinUtil.region;

    /**
     * Returns null when a type-15 delegate is already queued, so only one action is in flight at a
     * time. Otherwise it numbers the entry from the shared SystemData counter and hands it back
     * for polling.
     */
    public IntValue sendRequest(int action, int blockId, String blockName, int convert) {
        if (PacketDelegate.containsType(TeikiController.instance, 15)) {
            return null;
        }

        ActionEntry entry = new ActionEntry(++SystemData.instance.intValueK, action, blockId, blockName, 0, convert);

        PacketDelegate delegate = new PacketDelegate(15, entry);

        TeikiController.instance.addClient(delegate);

        return entry;
    }


    public void refresh() {
        requestBlacklist();
    }

    public void save(DataOutput out) {
        ProtocolIo.writeUShort(out, 1040);
        ProtocolIo.writeEndMarker(out);
    }

    public boolean containsId(int id) {
        // Only the first count slots are searched, so the lookup matches what load last filled.
        int n = GeneralUtil.indexOfIntInRange(ids, 0, count, id);
        return n >= 0;
    }

    public boolean load(DataInput in) throws IOException {

        ProtocolIo.expectChunkId(in, 1040);

        ProtocolIo.readSignedByte(in);
        // Count is one unsigned byte, so at most 255 entries arrive; the arrays are replaced on
        // each load, not grown.
        int count = in.readUnsignedByte();
        this.count = count;

        this.ids = new int[count];
        this.names = new String[count];

        for(int i = 0; i < count; i++) {
            ids[i] = in.readInt();
            names[i] = ProtocolIo.readString(in);
            ProtocolIo.expectEndMarker(in);
        }

        ProtocolIo.expectEndMarker(in);
        System.out.println("blacklist_recive : Num:" + count);
        loaded = true;
        return false;
    }

    public void requestBlacklist() {
        loaded = false;
        updateTime = TeikiController.instance.successCount;
        PacketDelegate delegate = new PacketDelegate(19, this);
        TeikiController.instance.addClient(delegate);
    }

    public void startRequest(int id) {
        // Stays null if the action was refused, and in that case clearPending keeps returning
        // false.
        pendingRequest = sendRequest(40, id, "", 0);
    }

    public IntValue requestCancel(int id) {
        return sendRequest(41, id, "", 0);
    }

    public boolean clearPending() {
        boolean result = false;
        if (pendingRequest != null
                && pendingRequest.isComplete()) {
            pendingRequest = null;
            selectedIndex = 0;
            result = true;
        }

        return result;
    }


    public boolean isBlacklisted(int id) {
        boolean found = false;

        // Scans names.length entries rather than count; after a load both are equal. This needs a
        // prior load, because until then names is null.
        for(int i = 0; i < names.length; i++) {
            if (ids[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }
}
