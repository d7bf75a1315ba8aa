/*
 * Keeps several groups of parallel arrays (h, m, a, s, i and r), each with its own count and a
 * fixed size of 8. Entries are appended only while below capacity and are removed by shifting
 * later entries down. save/load and saveRecords/loadRecords write and read chunks 1006 and 1007
 * with ProtocolIo framing. Loading chunk 1006 takes the matching i entries out and, for a nonzero
 * level, adds an a entry with a new serial. startPartyComm registers a PacketDelegate with
 * TeikiController and returns an IntValue of the kind that loadPartyResult fills with the
 * chunk-1039 status.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PartyData {
    public static PartyData instance;

    public boolean enabled = false;
    public boolean changed = false;
    public int hCount = 0;
    public int[] ids = new int[8];
    public float[] speeds = new float[8];
    public float[] rates = new float[8];
    public String[] titles = new String[8];
    public int[] levels = new int[8];
    public int[] kinds = new int[8];
    public int[] timers = new int[8];
    public String[] tags = new String[8];
    public int[] flags = new int[8];
    public boolean[] locks = new boolean[8];
    int rank;
    public int mCount = 0;
    public int mCapacity = 8;
    public String[] names = new String[8];
    /**
     * This is the serial given to each a entry created by load; it rises by one for each entry and
     * clear does not reset it.
     */
    int nextSerial;
    public int aCount = 0;
    public int aCapacity = 8;
    public int[] aIds = new int[8];
    public String[] aNames = new String[8];
    public int[] aKinds = new int[8];
    public int[] aLevels = new int[8];
    public int[] aTimers = new int[8];
    public int sCount = 0;
    public int sCapacity = 8;
    public int[] sIds = new int[8];
    public int[] sKinds = new int[8];
    public int[] sLevels = new int[8];
    public String[] sNames = new String[8];
    public int[] sSlots = new int[8];
    int iCount = 0;
    int iCapacity = 8;
    int[] iTimers = new int[8];
    int[] iIds = new int[8];
    String[] iNames = new String[8];
    int rCount = 0;
    int rCapacity = 8;
    int[] rIds = new int[8];
    int[] rKeys = new int[8];
    int[] rValues = new int[8];

    /**
     * Resets the counts only, so stale values stay in the arrays beyond each count.
     */
    public void clear() {
        resetCount();
        hCount = 0;
        sCount = 0;
        aCount = 0;
        iCount = 0;
        rCount = 0;
    }

    /**
     * The argument is an id looked up among the first sCount sIds, not a position, and an unknown
     * id is ignored.
     */
    public void removeSlot(int i) {
        i = GeneralUtil.indexOfIntInRange(sIds, 0, sCount, i);
        if (i >= 0) {
            removeSlotAt(i);
        }
    }

    /**
     * Shifts the later entries down by one across all five s arrays to keep them aligned; the
     * caller must pass a position below sCount, because the count is decremented regardless.
     */
    public void removeSlotAt(int i) {
        for (; i+1 < sCount; i++) {
            sIds[i] = sIds[i+1];
            sKinds[i] = sKinds[i+1];
            sLevels[i] = sLevels[i+1];
            sNames[i] = sNames[i+1];
            sSlots[i] = sSlots[i+1];
        }
        sCount--;
    }
    /**
     * The argument is an id searched in aIds, and the first match is removed through
     * removeLinkedAt.
     */
    public void removeLinked(int i) {
        i = GeneralUtil.indexOfIntInRange(aIds, 0, aCount, i);
        if (i >= 0) {
            removeLinkedAt(i);
        }
    }
    public void removeLinkedAt(int i) {
        for (; i+1 < aCount; i++) {
            aIds[i] = aIds[i+1];
            aNames[i] = aNames[i+1];
            aKinds[i] = aKinds[i+1];
            aLevels[i] = aLevels[i+1];
            aTimers[i] = aTimers[i+1];
        }
        aCount--;
    }
    /**
     * When rCount has reached rCapacity, the record is dropped without notice.
     */
    public void addRecord(int id, int param1, int param2) {
        if (rCount < rCapacity) {
            int index = rCount;
            rIds[index] = id;
            rKeys[index] = param1;
            rValues[index] = param2;
            rCount++;
        }
    }
    protected void removeRecordAt(int index) {
        GeneralUtil.removeIntAt(rIds, 0, rCount, index);
        GeneralUtil.removeIntAt(rKeys, 0, rCount, index);
        GeneralUtil.removeIntAt(rValues, 0, rCount, index);
        rCount--;
    }

    /**
     * When iCount has reached iCapacity, the entry is dropped without notice.
     */
    void addEntry(int id, String name, int timer) {
        if (iCount < iCapacity) {
            int index = iCount;
            iTimers[index] = timer;
            iIds[index] = id;
            iNames[index] = name;
            iCount++;
        }
    }
    public void addNamed(String name, int timer) {
        addEntry(0, name, timer);
    }
    public void addDefault() {
        addEntry(1, "", 0);
    }

    protected void removeEntryAt(int index) {
        GeneralUtil.removeIntAt(iTimers, 0, iCount, index);
        GeneralUtil.removeIntAt(iIds, 0, iCount, index);
        GeneralUtil.removeObjectAt(iNames, 0, iCount, index);
        iCount--;
    }

    /**
     * The chunk 1006 layout is a ushort id and a byte count, then for each entry an int timer, a
     * byte id, a UTF string taken from PlayerActor.instance.displayName and an end marker, then a
     * closing marker.
     */
    public void save(DataOutput output) throws IOException {
        ProtocolIo.writeUShort(output, 1006);
        output.writeByte(iCount);
        for (int i = 0; i < iCount; i++) {
            output.writeInt(iTimers[i]);
            output.writeByte(iIds[i]);
            ProtocolIo.writeUtf(output, PlayerActor.instance.displayName);
            ProtocolIo.writeEndMarker(output);
        }
        ProtocolIo.writeEndMarker(output);
    }
    public boolean load(DataInputStream stream) throws IOException {
        ProtocolIo.expectChunkId(stream, 1006);
        // After the chunk id, one signed byte is read and discarded before the entry count.
        ProtocolIo.readSignedByte(stream);

        int num = stream.readUnsignedByte();
        String str;
        int flg = 0;
        int tmp = 0;
        for (int i = 0; i < num; i++) {
            int id = stream.readInt();
            int idFoe = stream.readUnsignedByte();
            str = "";
            ProtocolIo.expectEndMarker(stream);
            // Every i entry whose timer equals the read int is removed, and the name of the last
            // one removed is kept. For example, timers {7,3,7} with names {a,b,c} give str "c" and
            // leave {3}.
            while ((flg = GeneralUtil.indexOfIntInRange(iTimers, 0, iCount, id)) >= 0) {
                str = iNames[flg];
                removeEntryAt(flg);
            }
            // Adds an a entry with id nextSerial, the kept name, kind set to the read int, level
            // set to the read byte and timer 10000. It is skipped when the level is 0 or the list
            // is full, but the i entries have already been removed by then.
            if (idFoe != 0 && aCount < aCapacity) {
                tmp = aCount;
                aIds[tmp] = nextSerial;
                aNames[tmp] = str;
                aKinds[tmp] = id;
                aLevels[tmp] = idFoe;
                aTimers[tmp] = 10000;
                aCount++;
                nextSerial++;
            }
        }
        ProtocolIo.expectEndMarker(stream);
        return true;
    }

    /**
     * Each record is written as an int key, an int value, a byte id and an end marker.
     */
    public void saveRecords(DataOutput output) throws IOException {
        ProtocolIo.writeUShort(output, 1007);
        output.writeByte(rCount);
        for (int i = 0; i < rCount; i++) {
            output.writeInt(rKeys[i]);
            output.writeInt(rValues[i]);
            output.writeByte(rIds[i]);
            ProtocolIo.writeEndMarker(output);
        }
        ProtocolIo.writeEndMarker(output);
    }
    /**
     * For each entry it reads the key, then discards an int and a byte, and removes every record
     * whose rKeys value equals that key; the flag variable is reused as the search result.
     */
    public boolean loadRecords(DataInputStream stream) throws IOException {
        ProtocolIo.expectChunkId(stream, 1007);
        ProtocolIo.readSignedByte(stream);

        int num = stream.readUnsignedByte();
        int param1 = 0;
        int flag = 0;
        for (int i = 0; i < num; i++) {
            param1 = stream.readInt();
            flag = stream.readInt();
            stream.readByte();
            ProtocolIo.expectEndMarker(stream);
            while ((flag = GeneralUtil.indexOfIntInRange(rKeys, 0, rCount, param1)) >= 0) {
                removeRecordAt(flag);
            }
        }
        ProtocolIo.expectEndMarker(stream);
        return true;
    }

    public void sendPartyReply(DataOutput output) {
        System.out.println("パーティ作成通信送信");
        ProtocolIo.writeUShort(output, 1039);
        ProtocolIo.writeEndMarker(output);
    }
    /**
     * Only status 0 carries an int, which is stored into LevelStatus.current.statE. The status is
     * written to stat in every case, and the method returns false.
     */
    public boolean loadPartyResult(IntValue stat, DataInputStream stream) throws IOException {
        System.out.println("パーティ作成通信受信");
        ProtocolIo.expectChunkId(stream, 1039);
        int flamA = ProtocolIo.readUnsignedByte(stream);
        if (flamA == 0) {
            int flamB = stream.readInt();
            LevelStatus.current.statE = flamB;
        }
        ProtocolIo.expectEndMarker(stream);
        stat.setIntValue(flamA); //パーティ作成フラグ返す
        return false;
    }

    public IntValue startPartyComm() {
        System.out.println("パーティ作成通信開始");
        // The IntValue is returned at once, and its value is set later through the PacketDelegate
        // wiring.
        IntValue intValueStat = new IntValue();
        PacketDelegate packet = new PacketDelegate(intValueStat, 50, this, null);
        TeikiController.instance.addClient(packet);
        return intValueStat;
    }
    public void resetCount() {
        mCount = 0;
    }
    public boolean hasMembers() {
        // This reads the shared instance's mCount, not this object's.
        return PartyData.instance.mCount > 0 ? true : false;
    }
    public boolean hasTarget(Actor target) {
        // Searches for target.turnCounter among the first hCount kinds.
        int i = GeneralUtil.indexOfIntInRange(kinds, 0, hCount, target.turnCounter);
        return i >= 0;
    }
    public boolean hasKind(int kind) {
        // kind is used directly as an array index, so it must be between 0 and 7.
        return kinds[kind] == PlayerActor.counter2;
    }
    /**
     * Read-and-clear: returns true once after changed is set, then false until it is set again.
     */
    public boolean takeChanged() {
        boolean retValue = false;
        if (changed) {
            changed = false;
            retValue = true;
        }
        return retValue;
    }
}
