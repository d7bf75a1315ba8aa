/*
 * Queues client state-change commands as encoded records in one growing byte buffer and matches
 * the server's replies back to them in order. Each add method calls beginCommand, which writes the
 * sequence number and command id and enforces the 255-command cap. It then writes its payload and
 * closes the record through appendCommand or endCommand, which write the 255 end marker and push
 * the record's byte length, sequence and optional reply holder onto three parallel Vectors.
 * writeCommands sends the count byte and every record not yet removed. applyCommands reads replies
 * first in, first out, passes payloads to CommandReader for records that registered a holder, and
 * drops the acknowledged bytes from the front of the buffer.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Keeps track of pending update commands and serializes them for the server.
 */
public class PlayerUpdateCommandBuffer
{
    /**
     * Shared instance; writeCommands queues the quest sync commands through this field rather than
     * through the receiver.
     */
    public static PlayerUpdateCommandBuffer instance;

    /**
     * Number of queued records not yet acknowledged, kept equal to the size of each of the three
     * Vectors; beginCommand keeps it below 256 because writeCommands sends it as one byte.
     */
    int commandCount;
    /**
     * Sequence number for the next record; starts at 1, rises by one per appended record and is
     * not reset here, so each reply is matched against the value stored for the oldest record.
     */
    int sequence = 1;
    /**
     * Full byte length of each queued record (header, payload and end marker), in send order;
     * applyCommands sums these to know how many leading buffer bytes to discard.
     */
    Vector offsets = new Vector();
    Vector sequences = new Vector();
    /**
     * Reply holder per record, null for records closed with endCommand.
     */
    Vector commands = new Vector();
    /**
     * Holds the encoded records back to back, from the oldest unacknowledged record to the newest.
     */
    PacketBuffer buffer = new PacketBuffer();
    Vector pending = new Vector();


    public int getCommandCount() {
        return this.commandCount;
    }

    /**
     * Queues command 9 and returns a BoolValue that applyCommands later casts back to BoolValue
     * for CommandReader.readUseItemCommand, so the holder type here must match that case. The last
     * int is the money left after deducting n: with 500 money and n = 120 it writes 380.
     */
    public BoolValue addUnitStatusCommand(boolean w, ItemStack slotEntry, ItemType i, ItemStack slotEntry2, int n) {
        final BoolValue pendingCommandA = new BoolValue();
        final int beginCommand = this.beginCommand(9);
        this.buffer.writeBoolean(w);
        CommandWriter.writeRecordOffset(this.buffer, slotEntry, 0);
        this.buffer.writeInt(i.itemId);
        // The offset argument is -1 when a second stack is given and 0 when it is null.
        CommandWriter.writeRecordOffset(this.buffer, slotEntry2, (slotEntry2 != null) ? -1 : 0);
        this.buffer.writeInt(Game.instance.getMoney() - n);
        this.appendCommand(beginCommand, pendingCommandA);
        return pendingCommandA;
    }


    /**
     * Queues command 37; the returned BoolValue carries defaults, which the id 37 reply case
     * passes to readUnequipCommand along with the holder.
     */
    public BoolValue addUnitMoveCommand(Object[] defaults, PetRoster skillData, int index, ItemStack itemEntry, ItemType item) {
        BoolValue pendingCommandA = new BoolValue();
        pendingCommandA.defaults = defaults;
        final int beginCommand = this.beginCommand(37);
        this.buffer.writeLong(skillData.petIds[index]);
        CommandWriter.writeRecordOffset(this.buffer, itemEntry, -1);
        this.buffer.writeInt(item.itemId);
        this.appendCommand(beginCommand, pendingCommandA);
        return pendingCommandA;
    }

    /**
     * Queues command 38 and returns a plain ValueHolder, the type the id 38 reply case passes to
     * readSkillCommand without a cast.
     */
    public ValueHolder addUnitHealCommand(Object[] defaults, PetRoster skillData, int index, int inDelta) {
        ValueHolder dialogCallback = new ValueHolder();
        dialogCallback.defaults = defaults;
        final int beginCommand = this.beginCommand(38);
        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeInt(CommandWriter.getLowWord());
        this.buffer.writeInt(inDelta);
        this.appendCommand(beginCommand, dialogCallback);
        return dialogCallback;
    }

    /**
     * Queues command 41; its reply goes to readSkipCommand, after which applyCommands calls
     * markChanged on this holder. slotEntry is dereferenced for getCount, so it must not be null.
     */
    public ValueHolder addItemUseCommand(Object[] defaults, PetRoster skillData, ItemStack slotEntry, int n2) {
        IntValue cb = new IntValue();
        cb.defaults = defaults;
        final int beginCommand = this.beginCommand(41);
        CommandWriter.writeRecordOffset(this.buffer, slotEntry, -slotEntry.getCount());
        this.buffer.writeByte(n2);
        this.appendCommand(beginCommand, cb);
        return cb;
    }

    /**
     * Queues command 7. Each data array is written raw with no length in front; size1 and size2
     * follow data1 and data2 as single bytes, while size3 is written as an int after the move
     * speed, money and turn values.
     */
    public IntValue addBattleStartCommand(int battleId, int gridX, int gridY, byte[] data1, int size1, byte[] data2, int size2, byte[] data3, int size3, int arg) {
        IntValue cb = new IntValue();
        final int beginCommand = this.beginCommand(7);
        this.buffer.writeInt(battleId);
        this.buffer.writeInt(gridX);
        this.buffer.writeByte(gridY);
        this.buffer.write(data1);
        this.buffer.writeByte(size1);
        this.buffer.write(data2);
        this.buffer.writeByte(size2);
        this.buffer.write(data3);
        this.buffer.writeInt(PlayerActor.instance.moveSpeed2);
        this.buffer.writeInt(Game.instance.getMoney());
        this.buffer.writeInt(Game.instance.turn);
        this.buffer.writeInt(size3);
        this.buffer.writeInt(arg);
        this.appendCommand(beginCommand, cb);
        return cb;
    }


    /**
     * Queues command 70, whose reply is read by CommandReader.readSaveData. slotEntry.item must be
     * an ItemStats, or the cast throws ClassCastException.
     */
    public IntValue addKakinKoukaCommand(ItemStack slotEntry) {

        System.out.println("PlayerUpdateCommandBuffer.addKakinKoukaCommand()");

        IntValue cb = new IntValue();
        ItemStats pos = (ItemStats) slotEntry.item;

        final int beginCommand = this.beginCommand(70);
        this.buffer.writeLong(slotEntry.uid);
        this.buffer.writeInt(pos.power);
        this.buffer.writeInt(pos.durability);
        this.buffer.writeInt(pos.weight2);

        // Exactly one of the two checks on GameConfig.clientVersion passes, so the bag is written
        // either as a long signature or as the bytes from computeHash, depending on which side of
        // the threshold the version falls.
        if (GameConfig.clientVersion < 11062200) {
            this.buffer.writeLong(Game.instance.bag.getSignature());
        }

        if (GameConfig.clientVersion >= 11062200) {
            this.buffer.write(Game.instance.bag.computeHash());
        }

        // The payload ends with its own 255 byte; appendCommand then adds the usual 255 end marker
        // after it.
        this.buffer.writeByte(255);
        this.appendCommand(beginCommand, cb);
        return cb;
    }

    /**
     * Queues command 11. affCount is written as one byte and bounds the loop, so affRecords and
     * affCounts must each hold at least affCount entries; each affected stack is written with its
     * count negated, so a count of 3 gives -3.
     */
    public IntValue addSkillCommand(boolean w, int skillId, ItemStack skillEntry, ItemStack targetEntry, int accuracy, int moneyCost, int affCount, ItemStack[] affRecords, int[] affCounts) {
        IntValue cb = new IntValue();
        final int beginCommand = this.beginCommand(11);
        this.buffer.writeBoolean(w);
        this.buffer.writeInt(skillId);
        CommandWriter.writeRecordOffset(this.buffer, skillEntry, 0);
        CommandWriter.writeRecordOffset(this.buffer, targetEntry, (targetEntry != null) ? -1 : 0);
        this.buffer.writeInt(accuracy);
        this.buffer.writeByte(affCount);
        for (int i = 0; i < affCount; ++i) {
            CommandWriter.writeRecordOffset(this.buffer, affRecords[i], -affCounts[i]);
        }
        this.buffer.writeInt(Game.instance.getMoney() - moneyCost);
        this.appendCommand(beginCommand, cb);
        return cb;
    }

    /**
     * Queues command 12; the third stack always gets offset -1, while the second gets -1 only when
     * it is non-null.
     */
    public IntValue addTargetCommand(boolean w, ItemStack slotEntry, int n2, ItemStack slotEntry2, int n3, ItemStack slotEntry3) {
        IntValue cb = new IntValue();
        final int beginCommand = this.beginCommand(12);
        this.buffer.writeBoolean(w);
        this.buffer.writeByte(n2);
        CommandWriter.writeRecordOffset(this.buffer, slotEntry, 0);
        CommandWriter.writeRecordOffset(this.buffer, slotEntry2, (slotEntry2 != null) ? -1 : 0);
        CommandWriter.writeRecordOffset(this.buffer, slotEntry3, -1);
        this.buffer.writeInt(Game.instance.getMoney() - n3);
        this.appendCommand(beginCommand, cb);
        return cb;
    }


    /**
     * Queues command 39, whose reply is read into this IntValue by readResultCommand.
     */
    public IntValue addUnitRecoverCommand(Object[] defaults, PetRoster skillData, int index) {
        IntValue cb = new IntValue();
        cb.defaults = defaults;

        final int beginCommand = this.beginCommand(39);
        this.buffer.writeLong(skillData.petIds[index]);
        // Integer division by 60 and then by 24: 2880 gives 48 and then 2, and any value below
        // 1440 gives 0.
        this.buffer.writeInt(skillData.evoTimer[index] / 60 / 24);
        this.appendCommand(beginCommand, cb);
        return cb;
    }

    /**
     * Queues command 13 and returns an ObjectValue, which the id 13 reply case casts back. Each
     * byte count is widened to int before negation, so a count of 5 becomes offset -5; n2 is
     * deducted from the money written last.
     */
    public ObjectValue addChatCommand(String commandName, int n, int n2, int affCount, ItemStack[] affRecords, byte[] affCounts) {
        ObjectValue pendingCommandC = new ObjectValue();
        final int beginCommand = this.beginCommand(13);
        CommandWriter.writeString(this.buffer, commandName);
        this.buffer.writeByte(n);
        this.buffer.writeByte(affCount);
        for (int i = 0; i < affCount; ++i) {
            CommandWriter.writeRecordOffset(this.buffer, affRecords[i], -(int) affCounts[i]);
        }
        this.buffer.writeInt(Game.instance.getMoney() - n2);
        this.appendCommand(beginCommand, pendingCommandC);
        return pendingCommandC;
    }


    /**
     * Records a command with no payload and no reply holder: 4 sequence bytes, 2 id bytes and the
     * end marker, 7 bytes in all.
     */
    public void addSimpleCommand(int n) {
        this.endCommand(this.beginCommand(n));
    }

    public void addPositionCommand(int n, float n2, float n3, float n4) {
        int beginCommand = this.beginCommand(25);
        this.buffer.writeShort(n);
        this.buffer.writeFloat(n2);
        this.buffer.writeFloat(n3);
        this.buffer.writeFloat(n4);

        this.endCommand(beginCommand);
    }

    public void addValueCommand(int id, int n, int n2) {
        int beginCommand = this.beginCommand(14);
        this.buffer.writeShort(id);
        this.buffer.writeInt(n);
        this.buffer.writeInt(n2);

        this.endCommand(beginCommand);
    }

    /**
     * Command 20. The 1 or 0 byte tells the reader whether a record follows, because the record is
     * written only when itemEntry is non-null.
     */
    public void addSpawnCommand(int id, int n, int n2, ItemStack itemEntry, int starMax, boolean b) {
        int beginCommand = this.beginCommand(20);
        this.buffer.writeInt(id);
        this.buffer.writeInt(n);

        this.buffer.writeInt(n2);
        this.buffer.writeInt(0);
        this.buffer.writeInt(0);

        this.buffer.writeByte((itemEntry != null) ? 1 : 0);
        if (itemEntry != null) {
            CommandWriter.writeRecord(this.buffer, itemEntry, starMax);
        }
        this.buffer.writeInt(Game.instance.getMoney());
        this.buffer.writeInt(PlayerActor.instance.moveSpeed2);
        this.buffer.writeBoolean(b);

        this.endCommand(beginCommand);
    }


    public void addItemCommand(int itemId, ItemStack slotEntry) {
        final int beginCommand = this.beginCommand(51);
        this.buffer.writeInt(itemId);
        CommandWriter.writeRecord(this.buffer, slotEntry, -1);
        this.endCommand(beginCommand);
    }

    /**
     * Command 10. equipCount is written as a byte and bounds the loop, so both arrays need at
     * least that many entries; each equipment record is written with its slot negated.
     */
    public void addEquipListCommand(int partySlot, ItemStack unitEntry, int equipCount, ItemStack[] equipEntries, int[] equipSlots) {
        int beginCommand = this.beginCommand(10);
        this.buffer.writeByte(PlayerActor.instance.accuracy);
        CommandWriter.writeRecord(this.buffer, unitEntry, (unitEntry != null) ? 1 : 0);
        this.buffer.writeByte(equipCount);
        for (int i = 0; i < equipCount; ++i) {
            CommandWriter.writeRecord(this.buffer, equipEntries[i], -equipSlots[i]);
        }

        this.endCommand(beginCommand);
    }

    /**
     * Closes the record opened at startPosition. It writes the 255 end marker, then stores the
     * record's full length (marker included), its sequence and its holder at the same index of the
     * three Vectors, and then advances sequence and commandCount. For example, an addStateCommand
     * record starting at position 40 ends at 48, so 8 is stored.
     */
    protected void appendCommand(int startPosition, ValueHolder dialogCallback) {
        this.buffer.writeByte(255);
        this.offsets.addElement(new Integer(this.buffer.position() - startPosition));
        this.sequences.addElement(new Integer(this.sequence));
        this.commands.addElement(dialogCallback);
        ++this.sequence;
        ++this.commandCount;
    }

    public void addUnitSpeedCommand(PetRoster skillData, int index) {
        final int beginCommand = this.beginCommand(30);
        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeShort(skillData.petSlotIndex[index]);

        this.endCommand(beginCommand);
    }


    /**
     * Command 6 carries a subtype byte and a length byte ahead of its body. Subtype 3 is followed
     * by 26, which equals this body's size: one long (8), six shorts (12), one int (4) and two
     * bytes (2).
     */
    public void addUnitFullCommand(PetRoster skillData, int index, int newSkill) {
        final int beginCommand = this.beginCommand(6);
        this.buffer.writeByte(3);
        this.buffer.writeByte(26);

        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeShort(skillData.petLevel[index]);
        this.buffer.writeShort(skillData.attackRaises[index]);
        this.buffer.writeShort(skillData.defenseRaises[index]);
        this.buffer.writeShort(skillData.hpRaises[index]);
        this.buffer.writeShort(skillData.mpRaises[index]);
        this.buffer.writeShort(skillData.spdRaises[index]);
        this.buffer.writeInt(skillData.affection[index]);
        this.buffer.writeByte(skillData.eatCount[index]);
        this.buffer.writeByte(newSkill);

        // patchLength receives beginCommand + 1 and the number of bytes from that position to the
        // current end of the buffer.
        this.buffer.patchLength(beginCommand + 1, this.buffer.size() - (beginCommand + 1));
        this.endCommand(beginCommand);
    }

    /**
     * Commands 35 and 36 share a layout of pet id followed by a record with offset -1; this one
     * adds the pet's affection after it.
     */
    public void addUnitItemCommand(PetRoster skillData, int index, ItemStack slotEntry) {
        final int beginCommand = this.beginCommand(35);
        this.buffer.writeLong(skillData.petIds[index]);
        CommandWriter.writeRecord(this.buffer, slotEntry, -1);
        this.buffer.writeInt(skillData.affection[index]);
        this.endCommand(beginCommand);
    }

    public void addUnitNameCommand(PetRoster skillData, int index, String name) {

        int beginCommand = this.beginCommand(42);
        this.buffer.writeLong(skillData.petIds[index]);
        CommandWriter.writeString(this.buffer, name);
        this.endCommand(beginCommand);
    }


    public void addTimeCommand(PetRoster skillData, long time) {
        int beginCommand = this.beginCommand(40);
        this.buffer.writeLong(time);
        this.endCommand(beginCommand);
    }

    /**
     * Command 15; a null itemEntry is sent as uid 0.
     */
    public void addChangeEquipCommand(Inventory equipment, int slotIndex, ItemStack itemEntry) {
        System.out.println("PlayerUpdateCommandBuffer.addChangeEquipCmd()");

        final int beginCommand = this.beginCommand(15);
        this.buffer.writeByte(slotIndex);
        this.buffer.writeLong((itemEntry == null) ? 0L : itemEntry.uid);
        this.endCommand(beginCommand);
    }


    public void addUnitSelectCommand(ItemStack slotEntry, int n) {
        int beginCommand = this.beginCommand(5);
        this.buffer.writeByte(1);
        CommandWriter.writeRecord(this.buffer, slotEntry, -n);
        this.endCommand(beginCommand);
    }

    public void addUnitPairCommand(ItemStack unitEntry, int affinity, int difficulty) {
        int beginCommand = this.beginCommand(1);
        CommandWriter.writeRecord(this.buffer, unitEntry, -1);
        this.buffer.writeInt(affinity);
        this.buffer.writeInt(difficulty);
        this.endCommand(beginCommand);
    }

    /**
     * Command 8: the source stack is written only by its uid, the target as a full record with
     * offset -1, followed by the current money and the flag.
     */
    public void addUnitSwapCommand(ItemStack sourceEntry, ItemStack targetEntry, boolean w) {
        int beginCommand = this.beginCommand(8);
        this.buffer.writeLong(sourceEntry.uid);
        CommandWriter.writeRecord(this.buffer, targetEntry, -1);
        this.buffer.writeInt(Game.instance.getMoney());
        this.buffer.writeBoolean(w);
        this.endCommand(beginCommand);
    }

    /**
     * Command 52: the number of ids is written as one byte, followed by each id as an int.
     */
    public void addReorderCoreCommand(ItemStack unitEntry, int[] skillIds) {

        System.out.println("PlayerUpdateCommandBuffer.addReorderCoreCommand()");

        int i;
        final int beginCommand = this.beginCommand(52);
        this.buffer.writeLong(unitEntry.uid);
        this.buffer.writeByte(skillIds.length);
        for (i = 0; i < skillIds.length; ++i) {
            this.buffer.writeInt(skillIds[i]);
        }
        this.endCommand(beginCommand);
    }


    /**
     * Command 3: a count byte, then one record per entry with slotIds[i] passed unnegated as the
     * offset argument, unlike most callers here.
     */
    public void addGroupCommand(ItemType item, int count, int[] slotIds, ItemStack[] itemEntries, int n3) {
        final int beginCommand = this.beginCommand(3);
        this.buffer.writeByte(count);
        for (int i = 0; i < count; ++i) {
            CommandWriter.writeRecord(this.buffer, itemEntries[i], slotIds[i]);
        }
        this.buffer.writeInt(n3);
        this.endCommand(beginCommand);
    }

    /**
     * Queues a separate command 6 with subtype 1 for each stack rather than one combined command,
     * so an empty array adds nothing and every stack counts toward the 255 cap.
     */
    public void addUnitListCommand(ItemType item, int n, ItemStack[] itemEntries) {

        try {
            for (int i = 0; i < itemEntries.length; ++i) {
                int beginCommand = this.beginCommand(6);
                this.buffer.writeByte(1);
                this.buffer.writeByte(42);
                ItemWriter.writeCore(itemEntries[i], this.buffer);
                this.buffer.patchLength(beginCommand + 1, this.buffer.size() - (beginCommand + 1));
                this.endCommand(beginCommand);
            }

        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Command 6 subtype 2: seven shorts, the player level followed by six LevelStatus values, 14
     * bytes in total, which is the length byte written before them.
     */
    public void addStatsFullCommand(LevelStatus stats) {
        final int beginCommand = this.beginCommand(6);
        this.buffer.writeByte(2);
        this.buffer.writeByte(14);

        this.buffer.writeShort(PlayerActor.instance.getLevel());
        this.buffer.writeShort(stats.stat1);
        this.buffer.writeShort(stats.stat2);
        this.buffer.writeShort(stats.stat3);
        this.buffer.writeShort(stats.stat4);
        this.buffer.writeShort(stats.stat5);
        this.buffer.writeShort(stats.totalExp);

        this.buffer.patchLength(beginCommand + 1, this.buffer.size() - (beginCommand + 1));
        this.endCommand(beginCommand);
    }

    /**
     * Queues two records without holders: command 21 with the pManager.save output and command 22
     * with its registers. An IOException becomes an Error; if saveRegisters throws it, command 21
     * is already queued.
     */
    public void addSyncCommand(QuestManager pManager) {
        try {
            final int beginCommand = this.beginCommand(21);
            pManager.save(this.buffer, true);
            this.endCommand(beginCommand);
            final int beginCommand2 = this.beginCommand(22);
            pManager.saveRegisters(this.buffer);
            this.endCommand(beginCommand2);
        } catch (IOException e) {
            throw new Error();
        }
    }

    /**
     * Handles the server's reply to sent records. Each entry must carry the sequence of the oldest
     * pending record, or Error("InvCommandOrder") is thrown, so replies are matched strictly first
     * in, first out; a nonzero error byte also throws. If the reply lists more entries than are
     * pending, elementAt(0) on an empty Vector throws ArrayIndexOutOfBoundsException.
     */
    public void applyCommands(DataInputStream ds)
            throws IOException {
        // The leading int is read and not used.
        ds.readInt();

        int count = ds.readUnsignedByte();
        int totalSize = 0;

        for (int i = 0; i < count; ++i) {
            int sequence = ds.readInt();
            int commandId = ds.readUnsignedShort();
            int errorCode = ds.readUnsignedByte();

            if (sequence != ((Integer) this.sequences.elementAt(0)).intValue())
                throw new Error("InvCommandOrder");

            if (errorCode != 0)
                throw new Error("CommandErr(" + commandId + "):" + errorCode);

            ValueHolder cmdObj = (ValueHolder) this.commands.elementAt(0);

            // Records closed with endCommand have a null holder, so their entries carry no payload
            // before the end marker. Each case casts the holder to the type its add method
            // created, and an id without a case throws Error.
            if (cmdObj != null)
                switch (commandId) {
                    case 7:
                        CommandReader.readMoveCommand(cmdObj.defaults, (DataInput) ds);
                        break;
                    case 9:
                        CommandReader.readUseItemCommand((BoolValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 11:
                        CommandReader.readItemCommand((IntValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 12:
                        CommandReader.readSwapCommand((IntValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 13:
                        CommandReader.readPartyCommand((ObjectValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 37:
                        CommandReader.readUnequipCommand((BoolValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 38:
                        CommandReader.readSkillCommand(cmdObj, cmdObj.defaults, ds);
                        break;
                    case 39:
                        CommandReader.readResultCommand((IntValue) cmdObj, cmdObj.defaults, ds);
                        break;
                    case 41:
                        CommandReader.readSkipCommand(cmdObj.defaults, ds);
                        cmdObj.markChanged();
                        break;
                    case 70:
                        CommandReader.readSaveData(cmdObj.defaults, ds);
                        break;
                    default:
                        throw new Error();
                }
            // Every entry, with or without payload, must end with this marker before the next one
            // is read.
            CommandWriter.expectEndMarker((DataInput) ds);
            // Example: pending records of 7, 8 and 12 bytes (27 in all) with two replies give
            // totalSize 15, so the last 12 bytes are copied to the front below.
            totalSize += ((Integer) this.offsets.elementAt(0)).intValue();
            this.offsets.removeElementAt(0);
            this.sequences.removeElementAt(0);
            this.commands.removeElementAt(0);
            --this.commandCount;
        }
        // Drop the acknowledged commands and keep the remaining bytes at the start of the buffer
        int bufferSize = this.buffer.size() - totalSize;
        this.buffer.reset();
        // With no pending records left, nothing is copied and the buffer stays empty.
        if (this.commandCount > 0) {
            this.buffer.write(this.buffer.data(), totalSize, bufferSize);
        }
    }

    /**
     * When Game2.soundOn is true and the quest revision has changed since the last sync, the
     * revision is stored and the sync commands are queued first, so they go out in this same send.
     * Nothing is removed here, so unacknowledged records are sent again on the next call.
     */
    public void writeCommands(DataOutput dataOutput)
            throws IOException {
        if (Game2.soundOn && QuestManager.INSTANCE.revision != QuestManager.INSTANCE.saveRevision) {
            QuestManager.INSTANCE.saveRevision = QuestManager.INSTANCE.revision;
            PlayerUpdateCommandBuffer.instance.addSyncCommand(QuestManager.INSTANCE);
        }
        dataOutput.writeByte(this.commandCount);
        this.buffer.writeTo((OutputStream) dataOutput);
    }


    public void addEndCommand() {
        int beginCommand = this.beginCommand(50);

        this.endCommand(beginCommand);
    }


    /**
     * Command 6 subtype 5 with length byte 4 for its single money int; any Exception is rethrown
     * as a RuntimeException.
     */
    public void addTurnCommand(int turn) {
        try {
            int beginCommand = this.beginCommand(6);
            this.buffer.writeByte(5);
            this.buffer.writeByte(4);
            this.buffer.writeInt(Game.instance.getMoney());
            this.buffer.patchLength(beginCommand + 1, this.buffer.size() - (beginCommand + 1));
            this.endCommand(beginCommand);

        } catch (Exception e) {
            throw new RuntimeException();
        }
    }


    public void addUnitLevelCommand(PetRoster skillData, int index) {
        final int beginCommand = this.beginCommand(31);
        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeShort(skillData.petSlotIndex[index]);

        this.endCommand(beginCommand);
    }


    /**
     * Command 32 begins with the player's turnCounter, followed by the pet id, exp and affection.
     */
    public void addUnitExpCommand(PetRoster skillData, int index, int exp) {
        final int beginCommand = this.beginCommand(32);
        this.buffer.writeInt(PlayerActor.instance.turnCounter);
        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeInt(exp);
        this.buffer.writeInt(skillData.affection[index]);

        this.endCommand(beginCommand);
    }


    public void addUnitRemoveItemCommand(PetRoster skillData, int index, ItemStack slotEntry) {
        final int beginCommand = this.beginCommand(36);
        this.buffer.writeLong(skillData.petIds[index]);
        CommandWriter.writeRecord(this.buffer, slotEntry, -1);
        this.endCommand(beginCommand);
    }


    /**
     * Command 4: the unit record uses attr negated as its offset and is followed by value.
     */
    public void addUnitAttrCommand(ItemStack unitEntry, int attr, int value) {
        int beginCommand = this.beginCommand(4);
        CommandWriter.writeRecord(this.buffer, unitEntry, -attr);

        this.buffer.writeInt(value);

        this.endCommand(beginCommand);
    }


    /**
     * Command 16 sends the same six LevelStatus shorts as addStatsFullCommand, without the level
     * or the subtype and length bytes.
     */
    public void addStatsCommand(LevelStatus stats) {
        final int beginCommand = this.beginCommand(16);
        this.buffer.writeShort(stats.stat1);
        this.buffer.writeShort(stats.stat2);
        this.buffer.writeShort(stats.stat3);
        this.buffer.writeShort(stats.stat4);
        this.buffer.writeShort(stats.stat5);
        this.buffer.writeShort(stats.totalExp);
        this.endCommand(beginCommand);
    }


    /**
     * Command 6 subtype 6 with length byte 1 for the single value byte.
     */
    public void addFlagCommand(int value) {
        final int beginCommand = this.beginCommand(6);
        this.buffer.writeByte(6);
        this.buffer.writeByte(1);
        this.buffer.writeByte(value);
        this.buffer.patchLength(beginCommand + 1, this.buffer.size() - (beginCommand + 1));
        this.endCommand(beginCommand);
    }

    public void addUnitStateCommand(PetRoster skillData, int index) {
        final int beginCommand = this.beginCommand(43);
        this.buffer.writeLong(skillData.petIds[index]);
        this.buffer.writeBoolean(skillData.tradable[index]);
        this.buffer.writeByte(skillData.actionTier[index]);
        this.endCommand(beginCommand);
    }

    public void addStateCommand(int state) {
        final int beginCommand = this.beginCommand(19);
        this.buffer.writeByte(state);
        this.endCommand(beginCommand);
    }


    public void addCountCommand(int count) {
        final int beginCommand = this.beginCommand(60);
        this.buffer.writeInt(count);
        this.endCommand(beginCommand);
    }


    /**
     * Opens a record at the current position by writing the int sequence and the short id, and
     * returns that position so appendCommand can measure the record. The Error at 255 keeps the
     * count within the one byte writeCommands sends. Because sequence advances only in
     * appendCommand, every begin must be closed by exactly one appendCommand or endCommand before
     * the next begin.
     */
    protected int beginCommand(int n) {
        if (this.commandCount >= 255) {
            throw new Error();
        }
        int position = this.buffer.position();
        this.buffer.writeInt(this.sequence);
        this.buffer.writeShort(n);
        return position;
    }

    /**
     * Closes a record whose reply carries no payload by storing a null holder.
     */
    protected void endCommand(int startPosition) {
        this.appendCommand(startPosition, (ValueHolder) null);
    }


}
