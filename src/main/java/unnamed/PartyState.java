/*
 * Applies the server's party chunk 1008 to the shared PartyData and ages its timed lists every
 * frame. load appends incoming s and a entries with fresh timers and replaces the member arrays
 * when the party is enabled. It also remembers the titles of members who left, then moves any s
 * entry whose kind is blacklisted into a record. update counts the same timers down by
 * GameEngine.frameInterval and removes entries that reach zero. Both paths edit one PartyData
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PartyState implements Persistable, Scene {

    PartyData state;

    public PartyState() {
        // Captures the instance at construction, so a later reassignment of PartyData.instance is
        // not seen.
        state = PartyData.instance;
    }

    @Override
    public void save(DataOutput out) {
        ProtocolIo.writeUShort(out, 1008);
        ProtocolIo.writeEndMarker(out);
    }

    @Override
    public void update(GameEngine system) {
        int linkIndex = 0;
        int i;

        for (i = 0; i < state.sCount; i++) {
            state.sSlots[i] -= GameEngine.frameInterval;
            // After a removal the index steps back, so the entry shifted into slot i is checked
            // too. For example, with frameInterval 50, an entry started at 60000 is gone after
            // 1200 updates.
            if (state.sSlots[i] <= 0) {
                state.removeSlotAt(i);
                i--;
            }
        }

        while (linkIndex < state.aCount) {
            state.aTimers[linkIndex] -= GameEngine.frameInterval;
            if (state.aTimers[linkIndex] <= 0) {
                state.removeLinkedAt(linkIndex);
                linkIndex--;
            }
            linkIndex++;
        }

    }

    @Override
    public boolean load(DataInputStream in) throws IOException {
        ProtocolIo.expectChunkId(in, 1008);

        int marker = ProtocolIo.readSignedByte(in);

        int sIn = in.readUnsignedByte();
        for (int i = 0; i < sIn; i++) {
            int kind = in.readInt();
            int level = in.readInt();
            String name = ProtocolIo.readString(in);

            ProtocolIo.expectEndMarker(in);

            // The record is read in full before this check, so an entry dropped for lack of
            // capacity still leaves the stream aligned.
            if (state.sCount >= state.sCapacity) continue;

            int slot = state.sCount;
            // Ids come from the running rank counter, not from the stream.
            state.sIds[slot] = state.rank;
            state.sKinds[slot] = kind;
            state.sLevels[slot] = level;
            state.sNames[slot] = name;
            state.sSlots[slot] = 60000;

            state.sCount++;
            state.rank++;
        }

        int aIn = in.readUnsignedByte();
        for (int i = 0; i < aIn; i++) {
            int kind = in.readInt();
            String name = ProtocolIo.readString(in);
            byte level = in.readByte();
            ProtocolIo.expectEndMarker(in);

            if (state.aCount >= state.aCapacity) continue;

            int slot = state.aCount;
            state.aIds[slot] = state.nextSerial;
            state.aNames[slot] = name;
            state.aKinds[slot] = kind;
            state.aLevels[slot] = level;
            state.aTimers[slot] = 10000;
            state.aCount++;
            state.nextSerial++;
        }

        boolean wasEnabled = state.enabled;
        state.enabled = in.readBoolean();
        // True only on an enabled-to-disabled switch; staying disabled or becoming enabled leaves
        // it false.
        state.changed = wasEnabled && !state.enabled;

        if (state.enabled) {
            int previousHCount = state.hCount;

            int id = in.readInt();
            if (!in.readBoolean()) {
            }

            int count = in.readUnsignedByte();

            System.out.println("PartyManager.partyGeneral_recive()" + count);

            int[] newIds = new int[count];
            float[] newSpeed = new float[count];
            String[] newTitles = new String[count];
            int[] newLevel = new int[count];
            int[] newKind = new int[count];
            int[] newTime = new int[count];
            String[] newTags = new String[count];
            int[] newFlags = new int[count];
            boolean[] newLocks = new boolean[count];

            for (int i = 0; i < count; i++) {
                int kind = in.readInt();
                String title = ProtocolIo.readString(in);
                int current = in.readUnsignedByte();
                int status = in.readUnsignedShort();
                String tag = ProtocolIo.readString(in);
                int level = in.readUnsignedShort();
                short speed = in.readShort();
                boolean lock = in.readBoolean();

                ProtocolIo.expectEndMarker(in);

                // The id is just the member's position in this message.
                newIds[i] = i;
                // Speed arrives in hundredths: a raw 150 becomes 1.5F.
                newSpeed[i] = speed / 100.0F;
                newLevel[i] = level;
                newLocks[i] = lock;
                newTitles[i] = title;
                newKind[i] = kind;
                newTime[i] = status;
                newTags[i] = tag;
                newFlags[i] = current;
            }

            // remember the titles of members who are no longer in the party
            for (int i = 0; i < state.hCount; i++) {
                // This runs before the copy below, because that copy overwrites kinds and titles.
                // A title is added only once, and only while mCount is below mCapacity.
                int kind = state.kinds[i];
                String title = state.titles[i];
                int existingIndex = GeneralUtil.indexOfIntInRange(newKind, 0, count, kind);
                if (existingIndex < 0 && state.mCount < state.mCapacity &&
                        GeneralUtil.indexOfObject(state.names, 0, state.mCount, title) < 0) {
                    int index = state.mCount;
                    state.names[index] = title;
                    state.mCount++;
                }
            }

            // Members past the length of the PartyData arrays are dropped; for example, 12
            // incoming with room for 10 keeps the first 10.
            int stored = Math.min(count, state.ids.length);
            for (int i = 0; i < stored; i++) {
                state.ids[i] = newIds[i];
                state.speeds[i] = newSpeed[i];
                state.levels[i] = newLevel[i];
                state.locks[i] = newLocks[i];
                state.titles[i] = newTitles[i];
                state.kinds[i] = newKind[i];
                state.timers[i] = newTime[i];
                state.tags[i] = newTags[i];
                state.flags[i] = newFlags[i];
            }
            state.hCount = stored;
        } else {
            // Only the count is cleared; the member arrays keep their old contents.
            state.hCount = 0;
        }

        BlacklistManager blacklist = BlacklistManager.instance;

        // Needs BlacklistManager.instance to be set. Each matching entry is logged with addRecord
        // type 1 and removed, and i steps back to recheck the shifted slot.
        for (int i = 0; i < state.sCount; i++) {
            if (blacklist.containsId(state.sKinds[i])) {
                state.addRecord(1, state.sKinds[i], state.sLevels[i]);
                state.removeSlotAt(i);
                i--;
            }
        }

        ProtocolIo.expectEndMarker(in);
        // Returns true, where the other chunk readers in these files return false.
        return true;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "Party";
    }
}
