/*
 * A singleton, created by init, that holds entries read from chunk 1017 plus two small local lists
 * of slots and labels. resetLoaded clears loaded and queues a type-14 delegate; load rebuilds the
 * entry arrays and sets loaded. Player actions share sendRequest, which builds numbered action
 * entries and refuses while a type-15 delegate is queued. The wrappers differ only in the action
 * code and the last argument.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class PendingRequests {
    public static PendingRequests instance;

    public int selection;

    public int entryCount;

    public int[] entryIds;

    public int[] entryFlags;

    public int[] entryValues;

    public String[] entryNames;
    public String[] entryLabels;

    public boolean flagged = false;
    public Vector queue = new Vector();
    public boolean loaded = false;
    public int slotCount = 0;
    public int[] slotIds = new int[10];
    public String[] slotNames = new String[10];
    public int labelCount = 0;
    /** Wait left before another request may be sent; each exchange takes the timeout off it. */
    public int dirtyCount;
    public int[] labelIds = new int[10];
    public String[] labelNames = new String[10];

    private PendingRequests() {
    }

    public static void init() {
        // Later calls leave the existing instance in place.
        if (instance == null)
            instance = new PendingRequests();
    }

    public IntValue sendRequest(int action, int playerId, String senderName, int convert) {
        if (PacketDelegate.containsType(TeikiController.instance, 15)) {
            return null;
        }
        // Uses the same guard as BlacklistManager.sendRequest and draws serials from the same
        // SystemData counter.
        ActionEntry entry = new ActionEntry(++SystemData.instance.intValueK, action, playerId, senderName, 0, convert);
        PacketDelegate delegate = new PacketDelegate(15, entry);
        TeikiController.instance.addClient(delegate);
        return entry;
    }

    public IntValue sendTypedRequest(int playerId, String senderName, int typeFlag) {
        return sendRequest(1, playerId, senderName, typeFlag);
    }

    public IntValue sendFlaggedRequest(int playerId, String senderName, boolean shouldFlag) {
        // The flag is inverted: true sends 0, and false sends 1.
        return sendRequest(1, playerId, senderName, shouldFlag ? 0 : 1);
    }

    public void removeLabel(int index) {
        // Shifts the later entries of both parallel arrays down before the count drops, so ids and
        // names stay paired.
        GeneralUtil.removeIntAt(labelIds, 0, labelCount, index);
        GeneralUtil.removeObjectAt(labelNames, 0, labelCount, index);
        labelCount--;
    }

    public void addSlot(int id, String name) {
        // The slot and label arrays hold 10 each with no bound check, so an eleventh add throws
        // ArrayIndexOutOfBoundsException.
        int slot = slotCount;
        slotIds[slot] = id;
        slotNames[slot] = name;
        slotCount++;
    }

    public void save(DataOutput out) {
        ProtocolIo.writeUShort(out, 1017);
        ProtocolIo.writeEndMarker(out);
    }

    public void addLabel(String name, int id) {
        // Adding a label resets the selection to the first one.
        selection = 0;
        int count = labelCount;
        labelNames[count] = name;
        labelIds[count] = id;
        labelCount++;
    }

    public boolean load(DataInput in) throws IOException {
        ProtocolIo.expectChunkId(in, 1017);

        int status = ProtocolIo.readSignedByte(in);

        // Up to 255 entries can arrive, and the arrays are rebuilt on each load.
        int count = in.readUnsignedByte();
        entryCount = count;

        entryIds = new int[count];
        entryFlags = new int[count];
        entryValues = new int[count];
        entryNames = new String[count];
        entryLabels = new String[count];

        for (int i = 0; i < count; i++) {
            entryIds[i] = in.readInt();
            entryNames[i] = ProtocolIo.readString(in);
            entryValues[i] = in.readUnsignedShort();

            entryFlags[i] = in.readUnsignedByte();
            // A byte here and a short below are read and dropped to keep the stream aligned.
            in.readByte();

            entryLabels[i] = ProtocolIo.readString(in);

            in.readShort();

            ProtocolIo.expectEndMarker(in);
        }

        ProtocolIo.expectEndMarker(in);

        loaded = true;

        return false;
    }

    public void resetLoaded() {
        loaded = false;
        PacketDelegate delegate = new PacketDelegate(14, this);
        TeikiController.instance.addClient(delegate);
    }

    public void removeSlot(int index) {
        GeneralUtil.removeIntAt(slotIds, 0, slotCount, index);
        GeneralUtil.removeObjectAt(slotNames, 0, slotCount, index);
        slotCount--;
    }

    public boolean tryRequest(int playerId, String senderName) {
        // False only when another type-15 delegate is queued and the action was refused.
        if (sendRequest(0, playerId, senderName, 0) == null) {
            return false;
        }
        return true;
    }

    public void removeSlotById(int id) {
        // Looks up the id among the first slotCount slots and removes that position.
        int slotIndex = GeneralUtil.indexOfIntRequired(slotIds, 0, slotCount, id);
        removeSlot(slotIndex);
    }

    public IntValue requestInfo(int targetId) {
        return sendRequest(2, targetId, "", 0);
    }

}
