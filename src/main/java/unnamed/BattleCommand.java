/*
 * Holds one battle action: who acts, the Waza used, and its targets. Targets are either Actor
 * objects, for commands built locally, or numeric ids with per-target points, values, flags and
 * hit masks decoded from a stream by read. The constructors chain into the id-based one, which
 * sets repeatCount from the skill's category; read then overwrites repeatCount, counter and flags
 * with stream values. The small predicates test single bits of flags and targetFlags.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class BattleCommand {
    public int actorId;
    public Waza waza;
    public int[] targetIds;
    public int argument;
    public int repeatCount;
    public ItemStack item;
    public Actor actor;
    public Actor[] targets;
    public boolean needRecalc;
    public byte[] targetFlags;
    public int[][] targetPoints;
    public int[][] targetValues;
    public byte[] extraFlags;
    public boolean[][] targetHitMask;
    public int counter;
    public byte flags;
    public int priority;
    public short commandId = -1;
    /** 0 = an action, 1 = a member joins (actor is the new member), 2 = a member leaves (actorId). */
    public int kind;

    public BattleCommand() {
    }

    public BattleCommand(final short id, final int uid, final Waza skill, final int[] targets, final int ts) {
        this.actorId = uid;
        this.waza = skill;
        this.targetIds = targets;
        this.argument = ts;
        this.repeatCount = skill.category;
        this.commandId = id;
    }

    public BattleCommand(final short id, final Actor user, final ItemStack source, final Actor[] targets, final int ts) {
        // The skill is looked up in sortedList by the item's material index, and the item is kept
        // alongside it.
        this(id, user, SkillList.sortedList.getById(source.asMaterial().index), targets, ts);
        this.item = source;
    }

    public BattleCommand(final short id, final Actor user, final Waza skill, final Actor[] targets, final int ts) {
        // targetIds stays null here, which is how dumpCommand tells locally built commands apart.
        this(id, user.turnCounter, skill, (int[]) null, ts);
        this.actor = user;
        this.targets = targets;
    }

    static BattleCommand read(final DataInputStream dis, final Waza[] skills) throws IOException {
        // Fields read and discarded keep the stream aligned with its fixed layout.
        dis.readBoolean();
        final int masterUid = dis.readInt();
        final int skillId = dis.readUnsignedShort();
        dis.readInt();
        final short id = dis.readShort();
        final int hitCount = dis.readUnsignedByte();
        final byte flags = dis.readByte();
        dis.readByte();
        dis.readBoolean();
        final int timestamp = dis.readInt();
        final boolean fl2 = dis.readBoolean();
        final int costValue = dis.readUnsignedByte();
        ProtocolIo.readString(dis);
        final int reqTgtNum = dis.readUnsignedByte();
        final int[] targetUids = new int[reqTgtNum];
        final Actor[] targets = new Actor[reqTgtNum];
        final int[][] targetPoints = new int[reqTgtNum][];
        final int[][] targetIds = new int[reqTgtNum][];
        final byte[] targetFlags = new byte[reqTgtNum];
        final byte[] extraFlags = new byte[reqTgtNum];
        final boolean[][] targetHitMask = new boolean[reqTgtNum][];
        int loaded = 0;
        // Each target holds an id, a count-prefixed list of point/id pairs, two flag bytes and an
        // optional hit mask, followed by an end marker. A count of 0 leaves that target's mask
        // null.
        for (int k = 0; k < reqTgtNum; ++k) {
            dis.readBoolean();
            final int targetUid = dis.readInt();
            final int num2 = dis.readUnsignedByte();
            final int[] points = new int[num2];
            final int[] iu_id = new int[num2];
            for (int j = 0; j < num2; ++j) {
                points[j] = dis.readUnsignedShort();
                iu_id[j] = dis.readInt();
            }
            final byte targetFlag = dis.readByte();
            final byte byte3 = dis.readByte();
            final int count = dis.readUnsignedByte();
            if (count > 0) {
                targetHitMask[k] = new boolean[count];
                for (int l = 0; l < count; ++l) {
                    targetHitMask[k][l] = dis.readBoolean();
                }
            }
            ProtocolIo.expectEndMarker((DataInput) dis);
            targetUids[loaded] = targetUid;
            targets[loaded] = null;
            targetFlags[loaded] = targetFlag;
            targetIds[loaded] = iu_id;
            targetPoints[loaded] = points;
            extraFlags[loaded] = byte3;
            ++loaded;
        }
        ProtocolIo.expectEndMarker((DataInput) dis);
        if (loaded != reqTgtNum) {
            final Actor[] newTargets = new Actor[loaded];
            System.arraycopy(targets, 0, newTargets, 0, loaded);
        }
        Waza info = null;
        // With bit 1 of flags set, the supplied skills are searched first. Then sortedList,
        // defaultList, sharedList, the supplied skills and emptyList are tried in turn, and the
        // method throws if none has the id.
        if (GeneralUtil.testBit(flags, 1)) {
            info = Waza.find(skills, skillId);
        }
        if (info == null) {
            info = SkillList.sortedList.findById(skillId);
        }
        if (info == null) {
            info = SkillList.defaultList.findById(skillId);
        }
        if (info == null) {
            info = SkillList.sharedList.findById(skillId);
        }
        if (info == null) {
            info = Waza.find(skills, skillId);
        }
        if (info == null) {
            info = SkillList.emptyList.findById(skillId);
        }
        if (info == null) {
            throw new RuntimeException(skillId + ":NoSuchSkillId");
        }
        final BattleCommand cmd = new BattleCommand(id, masterUid, info, targetUids, timestamp);
        // When the stream says target results are included, they are attached. Otherwise
        // needRecalc marks the command for recomputation.
        if (fl2) {
            cmd.targetPoints = targetPoints;
            cmd.targetValues = targetIds;
            cmd.targetFlags = targetFlags;
            cmd.extraFlags = extraFlags;
        } else {
            cmd.needRecalc = true;
        }
        cmd.repeatCount = costValue;
        cmd.counter = hitCount;
        cmd.flags = flags;
        cmd.targetHitMask = targetHitMask;
        return cmd;
    }

    public boolean isInterrupted() {
        return GeneralUtil.testBit(this.flags, 1);
    }

    public boolean isTargetFlagged(final int index) {
        return GeneralUtil.testBit(this.targetFlags[index], 2);
    }

    public boolean isCancelled() {
        return GeneralUtil.testBit(this.flags, 5);
    }
}
