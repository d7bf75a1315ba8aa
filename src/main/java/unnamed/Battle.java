/*
 * Runs one battle scene. It tracks the members who have joined and places each non-immortal one at
 * the next free slot among four fixed ground positions. It queues the player's command followed by
 * a random reply from the opponent. Reward totals are scaled down by updateDamage and
 * computeDamage, then paid out by executeCommands, which grants experience, money and items and,
 * when GameEngine.soundOn is set, writes a battle record from replayBuffer. The static energy
 * gauge and the static instance pointer are shared program-wide: the constructor sets instance and
 * dispose clears it. Subclasses supply canEngage, onMemberRemoved and onMessage.
 */
package unnamed;

import java.util.Vector;

public abstract class Battle extends BaseScene {
    /**
     * Level subtracted from a member's level2 in computeDamage and updateDamage, so members far
     * above it earn less.
     */
    protected int baseLevel;
    /**
     * Index where addMember starts its free-slot search; after each placement it advances by one
     * and wraps at slotCount.
     */
    protected int slotIndex;
    protected int mark;
    protected boolean playerInBattle;
    /**
     * Compared with maxHp in updateDamage; a negative value is first replaced by maxHp.
     */
    protected int startTotal;
    /**
     * Reward totals as executeCommands pays them out: primaryDamage becomes player experience,
     * secondaryDamage pet experience and pendingDamage money.
     */
    public int primaryDamage;
    public int secondaryDamage;
    public int pendingDamage;
    protected int logCount;
    public boolean flag;
    public int turn;
    protected int maxHp;
    /**
     * Post-incremented for every queued command, whether the player's or the opponent's; as a
     * short it wraps after 32767.
     */
    protected short nextCommandId;
    public int speed;
    public boolean dirty;
    public int tier;
    protected int tickCount;
    public int difficulty;
    protected boolean forced;
    protected int elapsed;
    protected int cooldown;
    protected Actor player;
    protected Actor target;
    protected Actor partner;
    protected final float speedFactor = 2.0f;
    public BattleCamera actionQueue = new BattleCamera();
    protected String label = BattleConfig.bgmPath;
    public Vector log = new Vector(64);
    public String message = "";
    /**
     * -1 means no battle is running; isActive2, render and addMember treat any value of 0 or above
     * as running.
     */
    protected int state = -1;
    public Vector members = new Vector();
    public Vector activeMembers = new Vector();
    protected Vector pool = new Vector();
    /**
     * Four ground positions; slotAngles gives each one's facing in the same index order. The
     * constructor rebuilds both arrays with the same values.
     */
    public Vector3[] slots = { new Vector3(26.46f, 0.2f, 10.37f), new Vector3(23.95f, 0.2f, 10.27f),
            new Vector3(20.89f, 0.2f, 11.51f), new Vector3(25.42f, 0.2f, 14.27f) };
    public float[] slotAngles = { -34.900f, 314.934f, 1.567f, 271.520f };
    public Vector history = new Vector();
    /**
     * Holds the player's command and the opponent's reply; queueSkillId and queueSkillEntry add
     * nothing while it is non-empty.
     */
    public Vector commands = new Vector(2);
    public int lastPoints = 0;
    /**
     * Items won in this battle; executeCommands moves them into the bag and then clears the set.
     */
    public ItemBag targetSet = new ItemBag(false);
    /**
     * Item stacks kept apart from targetSet; updateDamage adds them only when the battle has two
     * or more members.
     */
    public Vector pendingHits = new Vector();
    protected Vector effects = new Vector();
    protected PacketBuffer replayBuffer = new PacketBuffer();
    protected NpcSet world;
    public int slotCount;
    public static int idCounter = 0;
    /**
     * Gauge shared by all battles, kept between 0 and energyCap by addEnergy.
     */
    public static int energy;
    public static int gainedEnergy;
    public static int count;
    public static Battle instance;
    public static int baseEnergy = 100;
    public static int energyCap = 100;

    public Battle(NpcSet world) {
        // Published first so static code can reach the running battle through Battle.instance;
        // dispose sets it back to null.
        Battle.instance = this;
        this.world = world;
        this.slotCount = 4;
        this.slots = new Vector3[] { new Vector3(26.46f, 0.2f, 10.37f), new Vector3(23.95f, 0.2f, 10.27f),
                new Vector3(20.89f, 0.2f, 11.51f), new Vector3(25.42f, 0.2f, 14.27f) };
        this.slotAngles = new float[] { -34.900f, 314.934f, 1.567f, 271.520f };
    }

    /**
     * Caps only gains: 35 becomes 20, while a loss such as -50 passes through unchanged.
     */
    public static void addEnergyCapped(final Actor back, int energy) {
        energy = Math.min(energy, 20);
        addEnergy(back, energy);
    }

    public static void addEnergy(final Actor back, final int param) {
        // Only the actor that is the current screen changes the gauge; calls for any other actor
        // are ignored.
        if (back == GameEngine.instance.getCurrentScreen()) {
            int i1 = param;
            // Gains are scaled by baseEnergy as a percentage, with truncating integer division
            // (baseEnergy 50 turns 3 into 1), while losses are applied in full.
            if (i1 > 0) {
                i1 = param * Battle.baseEnergy / 100;
            }
            Battle.energy = GeneralUtil.clampInt(Battle.energy + i1, 0, Battle.energyCap);
        }
    }

    // The special gauge is the battle energy.
    public static void addGauge(final Actor back, final int param) {
        addEnergy(back, param);
    }

    public int getLevelTitle() {
        return BattleConfig.rashRate(this.tier);
    }

    /**
     * Computes levelDiffCoef times spareS/100 times str times spare times factor times (1 +
     * floatValueP), truncated and floored at 0. For example, str 200, spareS 100, spare, factor
     * and bonus all 1, and a level gap of 12 give 0.7 * 200 = 140.
     */
    int computeDamage(final int str, final Actor actor, final float spare, final float factor) {
        float levelDiffCoef = 1.0f;
        final LevelStatus param = LevelStatus.current;
        final float bonus = SystemData.instance.floatValueP + 1.0f;
        final float rate = param.spareS / 100.0f;
        // members far above the battle's base level earn less
        final int levelDiff = actor.level2 - this.baseLevel;
        if (levelDiff > 15) {
            levelDiffCoef = 0.4f;
        } else if (levelDiff > 10) {
            levelDiffCoef = 0.7f;
        }
        return Math.max(0, (int) (levelDiffCoef * (rate * str) * spare * factor * bonus));
    }

    protected Actor requireMember(final int netId) {
        final Actor unit = this.findMember(netId);
        // findMember skips hidden members, so a hidden member also makes this throw.
        if (unit == null) {
            throw new RuntimeException(netId + ":noSuchBatMember");
        }
        return unit;
    }

    public void queueSkillId(final int i, Actor[] targets) {
        // A new choice is dropped while any command is still queued, so each round holds at most
        // the player's command and the opponent's reply.
        if (this.commands.size() > 0) {
        } else {
            commands
                    .addElement(new BattleCommand(this.nextCommandId++, this.player,
                            SkillList.sortedList.getById(i), targets, (int) System.currentTimeMillis()));
            // Queues the opponent's reply right after the player's command.
            queueRandomSkill();
        }
    }

    public void queueSkillEntry(final ItemStack ir, Actor[] targets) {
        if (this.commands.size() > 0) {
        } else {
            commands.addElement(
                    new BattleCommand(this.nextCommandId++, this.player, ir, targets, (int) System.currentTimeMillis()));
            queueRandomSkill();
        }
    }

    public abstract void onMemberRemoved(final Actor player3);

    public abstract void onMessage(final String msg);

    /**
     * Prints one of two layouts: commands decoded by BattleCommand.read carry targetIds with flags
     * and points per target, so targetPoints must be non-null then. Commands built locally carry
     * only Actor targets.
     */
    public void dumpCommand(final String s, final BattleCommand cmd) {
        System.out.println("cmd_cout(" + s + ")cmd_uid=" + cmd.actorId + ":" + cmd.commandId);
        System.out.println("  flags=" + cmd.flags);
        System.out.println("  interupted=" + cmd.isInterrupted());
        System.out.println("  need_recalc=" + cmd.needRecalc);
        System.out.println("  user.name=" + ((cmd.actor != null) ? (cmd.actor.displayName + ":") : "") + cmd.actorId);
        System.out.println("  mas_name=" + cmd.waza.name + "[" + cmd.repeatCount);
        if (cmd.targetIds != null) {
            System.out.println("  tgtS_num()=" + cmd.targetIds.length);
            for (int j = 0; j < cmd.targetIds.length; ++j) {
                System.out.print("      ");
                System.out.print(
                        ((cmd.targets != null && cmd.targets[j] != null) ? (cmd.targets[j].displayName + ":") : "")
                                + cmd.targetIds[j] + ",fl=" + cmd.targetFlags[j] + ",");
                for (int k = 0; k < cmd.targetPoints[j].length; ++k) {
                    System.out.print(cmd.targetPoints[j][k] + ",");
                }
                System.out.println();
            }
        } else {
            System.out.println("  tgtS_num()=" + cmd.targets.length);
            for (int j = 0; j < cmd.targets.length; ++j) {
                System.out.print("      ");
                System.out.print(cmd.targets[j].displayName + ":" + cmd.targets[j].turnCounter + ",");
                System.out.println();
            }
        }
    }

    public Vector getActiveUnits() {
        return activeMembers;
    }

    public void executeCommands(Vector replBack) {
        // Nothing is paid out while the player is dying, and the reward totals and targetSet stay
        // as they are.
        if (player.dying) {
            return;
        }
        {
            // Members at LevelStatus.maxLevel receive no experience, so their share is zeroed
            // before it is granted.
            if (player.getLevel() >= LevelStatus.maxLevel) {
                this.primaryDamage = 0;
            }
            if (target == null || target.getLevel() >= LevelStatus.maxLevel) {
                this.secondaryDamage = 0;
            }
            if (this.target != null && !this.target.dying) {
                // Pet experience goes to the pet at the current roster index; that pet's level
                // progress is then copied into target.moveSpeed2 and lastPoints for the record.
                PetRoster.instance.gainExp(PetRoster.instance.activePet, PetRoster.instance.currentIndex(),
                        this.secondaryDamage);
                this.target.moveSpeed2 = PetRoster.instance.levelProgress[PetRoster.instance.currentIndex()];
                this.lastPoints = this.target.moveSpeed2;
            }
            final LevelStatus ct = LevelStatus.current;
            ct.gainExp(this.player, this.primaryDamage);
            ItemBag tmpIb = null;
            // With a collector vector, items that do not fit in the bag are gathered into it
            // through tmpIb. Without one, each overflow shows message 47 instead.
            if (replBack != null) {
                replBack.ensureCapacity(this.targetSet.size());
                tmpIb = new ItemBag(false, replBack);
                tmpIb.capacity = this.targetSet.size();
            }
            final Inventory2 instance = Inventory2.instance;
            instance.changeMoney(this.pendingDamage);
            EventLog.instance.logSnapshotSync(1, null, 0, this.pendingDamage, "", "", false);
            for (int k = 0; k < this.targetSet.size(); ++k) {
                final ItemStack ir = this.targetSet.getItem(k);
                final ItemBag retValue2 = instance.bag;
                // Splits each won stack into the part the bag can take and the rest: a stack of 12
                // with room for 10 gives 10 inserted and 2 left over.
                int couldInsert = Math.min(retValue2.maxAddable(ir.item), ir.getCount());
                int couldntInsert = ir.getCount() - couldInsert;
                if (couldInsert > 0) {
                    // Inserts in chunks sized by countAddable, logging each chunk and, when
                    // soundOn is set, writing a replay record. countAddable must return a positive
                    // amount for the loop to advance.
                    while (couldInsert > 0) {
                        final int numGive = retValue2.countAddable(ir.item, couldInsert);
                        final ItemStack ir2 = retValue2.addOrCreate(ir.item, numGive);
                        EventLog.instance.logSnapshotSync(1, ir2, numGive, 0, "", "", false);
                        if (GameEngine.soundOn) {
                            ++this.logCount;
                            ProtocolIo.writeRecord(this.replayBuffer, ir2, numGive);
                        }
                        couldInsert -= numGive;
                    }
                    GameEngine.instance.stopSound(
                            GeneralUtil.replaceFirst(StringTable.lookup(46), "$infoMasName", ir.item.name));
                }
                if (couldntInsert > 0) {
                    if (tmpIb != null) {
                        tmpIb.addCount(ir.item, couldntInsert);
                    } else {
                        GameEngine.instance
                                .stopSound(GeneralUtil.replaceFirst(StringTable.lookup(47), "$infoMasName", ir.item.name));
                    }
                }
            }
            EventLog.instance.nextHandle();
            // The record is written only when no leftovers were collected, or when the bag is
            // already over capacity, with empty lost and gained lists.
            if (GameEngine.soundOn && (replBack == null || replBack.size() == 0
                    || instance.bag.size() > instance.bag.capacity)) {
                final PetRoster partyPetData = PetRoster.instance;
                final int currentPet = partyPetData.findActiveIndex();
                BattleHelper.createBattleRecord(this.primaryDamage, this.pendingDamage, this.logCount,
                        this.replayBuffer.toByteArray(), 0, GeneralUtil.emptyBytes, 0, GeneralUtil.emptyBytes,
                        this.secondaryDamage, this.lastPoints, partyPetData, currentPet);
            }
            GameEngine.instance.resumeGame();
            this.targetSet.clear();
            // The partner actor is taken out of the world once rewards are paid.
            if (this.partner != null) {
                NpcSet.instance.removeNode((Scene) this.partner);
            }
        }
    }

    /**
     * Applies a bag edit made after battle. restSet entries with a uid are removed from the bag
     * and logged as negative counts; uid-less ones must not already be in the bag. acqSet entries
     * without a uid are new: each gets a fresh uid, gridY one higher and the selected mark before
     * being added. Entries with a uid must already be in the bag. Any broken rule throws Error.
     * One battle record then carries both lists.
     */
    public void syncBattleSet(final Vector acqSet, final Vector restSet) {
        final Inventory2 instance = Inventory2.instance;
        final ItemBag ib = instance.bag;
        final PacketBuffer byteBuffer2 = new PacketBuffer();
        final PacketBuffer byteBuffer3 = new PacketBuffer();
        int nRestRec = 0;
        for (int l = 0; l < restSet.size(); ++l) {
            final ItemStack ir2 = (ItemStack) restSet.elementAt(l);
            if (ir2.uid != 0L) {
                {
                    final int n = ir2.getCount();
                    ib.removeCount(ir2, n);
                    if (GameEngine.soundOn) {
                        ++nRestRec;
                        ProtocolIo.writeRecord(byteBuffer2, ir2, n);
                    }
                    EventLog.instance.logSnapshotSync(1, ir2, -ir2.getCount(), 0, "", "", false);
                }
            } else {
                if (ib.items.contains(ir2)) {
                    throw new Error();
                }
            }
        }
        int nAcqRec = 0;
        for (int m = 0; m < acqSet.size(); ++m) {
            final ItemStack ir3 = (ItemStack) acqSet.elementAt(m);
            if (ir3.uid == 0L) {
                if (ib.items.contains(ir3)) {
                    throw new Error();
                }
                ir3.uid = instance.nextUid();
                ++ir3.gridY;
                ir3.selected = true;
                ib.addItem(ir3);
                if (GameEngine.soundOn) {
                    ++nAcqRec;
                    ProtocolIo.writeRecord(byteBuffer3, ir3, ir3.getCount());
                }
                EventLog.instance.logSnapshotSync(1, ir3, ir3.getCount(), 0, "", "", false);
            } else {
                if (!ib.items.contains(ir3)) {
                    throw new Error();
                }
            }
        }
        EventLog.instance.nextHandle();
        if (GameEngine.soundOn) {
            final PetRoster partyPetData2 = PetRoster.instance;
            final int currentPet2 = partyPetData2.findActiveIndex();
            BattleHelper.createBattleRecord(this.primaryDamage, this.pendingDamage, this.logCount,
                    this.replayBuffer.toByteArray(), nRestRec, byteBuffer2.toByteArray(), nAcqRec,
                    byteBuffer3.toByteArray(), this.secondaryDamage, this.lastPoints, partyPetData2, currentPet2);
        }
    }

    /**
     * Orbits the camera around the player, or around the midpoint of player and partner. After
     * t.reset(), yaw grows by 120 degrees per second of elapsed, pitch drops by 60 and distance by
     * 1.2: elapsed 500 gives yaw +60, pitch -30 and distance -0.6. The results are then clamped to
     * 1..179 yaw, -80..0 pitch and a distance of at least 0.1.
     */
    protected void updateView(final GameEngine f, final Camera2 t) {
        t.reset();
        t.followTargetEnabled = false;
        t.yaw += 120.0f * this.elapsed / 1000.0f;
        t.xTolerance = 0.1f * this.elapsed / 1000.0f;
        t.distance += -1.2f * this.elapsed / 1000.0f;
        t.pitch += -60.0f * this.elapsed / 1000.0f;
        if (this.partner != null) {
            VectorMath.combineInto(t.eye, this.player.position, 0.5f, this.partner.position, 0.5f);
        } else {
            t.eye.setFrom(this.player.position);
        }
        t.yaw = GeneralUtil.clampFloat(t.yaw, 1.0f, 179.0f);
        t.pitch = GeneralUtil.clampFloat(t.pitch, -80.0f, 0.0f);
        t.distance = Math.max(0.1f, t.distance);
        f.sceneChanged = true;
    }

    public void addMember(final GameEngine f, final Actor unit) {
        // Joins are ignored while no battle is running.
        if (!this.isActive2()) {
            return;
        }
        if (DebugFlags.developerMode) {
            f.stopSound(StringTable.lookup(44));
            f.stopSound("  name=" + unit.displayName);
            f.stopSound("  id=" + unit.turnCounter);
            f.stopSound("  battle_room_id=" + unit.stepCount);
            if (unit.parentUnit != null) {
                f.stopSound("  battle_tgt.net_id=" + unit.parentUnit.turnCounter);
                f.stopSound("  battle_tgt.battle_detail.room_id=" + unit.parentUnit.vehicle.turn);
            }
        }
        this.members.addElement(unit);
        // Only immortal units enter activeMembers, the pool the opponent picks non-attack targets
        // from.
        if (unit.immortal) {
            this.activeMembers.addElement(unit);
        }
        // The position held before joining is saved in offsetVector before placement moves the
        // unit.
        unit.offsetVector.setFrom(unit.position);
        unit.vehicle = this;
        unit.effectMode = true;
        unit.setState(6);
        unit.applyPendingMove();
        Vector3 position = null;
        float angle = 1.0f;
        if (!unit.immortal) {
            // Takes the first slot, starting at slotIndex, with no other member within 0.1
            // horizontally. With slotIndex 3 and slot 3 taken, slot 0 is used and slotIndex
            // becomes 1. If every slot is taken, the current slotIndex is reused.
            for (int i = 0; i < this.slotCount; ++i) {
                final int param = (this.slotIndex + i) % this.slotCount;
                final Vector3 pos = this.slots[param];
                boolean flag = false;
                for (int l = 0; l < this.members.size(); ++l) {
                    final Actor u = (Actor) this.members.elementAt(l);
                    if (u != unit && VectorMath.horizontalDistance(u.position, pos) < 0.1f) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    this.slotIndex = param;
                    break;
                }
            }
            position = this.slots[this.slotIndex];
            angle = this.slotAngles[this.slotIndex];
            this.slotIndex = (this.slotIndex + 1) % this.slotCount;
        } else {
            position = unit.position;
            angle = unit.groundY;
        }
        // While the engine reports active, or for immortal units, the unit is placed at once.
        // Otherwise a BattleApproachAction walks it to the slot.
        if (f.isActive()) {
            unit.position.setFrom(position);
            unit.groundY = angle;
        } else if (unit.immortal) {
            unit.position.setFrom(position);
            unit.groundY = angle;
        } else {
            this.actionQueue.effects.addElement(new BattleApproachAction(unit, null, position, angle));
        }
    }

    public boolean tryStart(final GameEngine f, final Actor self, final int lvl, final boolean param,
            final String message) {
        // Asks the subclass with no target actor; message, difficulty and forced are stored only
        // when it agrees.
        if (!this.canEngage(f, self, null)) {
            return false;
        }
        this.message = message;
        this.difficulty = lvl;
        this.forced = param;
        return true;
    }

    public void dispatchCommands(final GameEngine controller, final Actor[] targets) {
        this.actionQueue.startBattle(targets);
    }

    public abstract boolean canEngage(final GameEngine param0, final Actor param1, final Actor param2);

    /**
     * Returns the first visible member whose turnCounter equals netId, or null.
     */
    protected Actor findMember(final int netId) {
        for (int i = 0; i < this.members.size(); ++i) {
            final Actor u = (Actor) this.members.elementAt(i);
            if (u.turnCounter == netId && !u.wasHidden) {
                return u;
            }
        }
        return null;
    }

    public void removeMember(final Actor unit) {
        // For an immortal unit, its won items (matched by uid against turnCounter) are dropped
        // from targetSet and pendingHits. Its attackPower and moveSpeed2 are taken back out of the
        // totals, floored at 0.
        if (unit.immortal) {
            {
                ItemStack ir;
                while ((ir = this.targetSet.findByUid(unit.turnCounter)) != null) {
                    this.targetSet.moveToDeleted(ir);
                }
                for (int i = 0; i < this.pendingHits.size(); ++i) {
                    if (((ItemStack) this.pendingHits.elementAt(i)).uid == unit.turnCounter) {
                        // Decrementing i rechecks the element that shifted into the freed index.
                        this.pendingHits.removeElementAt(i--);
                    }
                }
                this.pendingDamage = Math.max(0, this.pendingDamage - unit.attackPower);
                this.primaryDamage = Math.max(0, this.primaryDamage - unit.moveSpeed2);
                this.secondaryDamage = Math.max(0, this.secondaryDamage - unit.moveSpeed2);
            }
        }
        // When the current screen actor leaves, the battle moves to state 8 and queues a walk away
        // facing 180 degrees from its current facing. Other units go to the subclass hook.
        if (unit == GameEngine.instance.getCurrentScreen()) {
            this.enterWaitState();
            this.state = 8;
            this.elapsed = 0;
            this.actionQueue.effects
                    .addElement(new BattleApproachAction(unit, unit.position, null, 180.0f + unit.groundY, true));
            this.playerInBattle = false;
        } else {
            this.onMemberRemoved(unit);
        }
    }

    public void render(final GameEngine f) {
        if (this.state >= 0) {
            final Canvas2 layer = f.currentLayer;
            this.actionQueue.drawFlash(layer);
        }
    }

    public void notifyMember(final GameEngine f, final Actor u) {
        this.actionQueue.setFollowTarget(u);
    }

    public boolean isActive2() {
        return this.state >= 0;
    }

    public BattleCommand findCommand(final int uid) {
        for (int i = 0; i < this.commands.size(); ++i) {
            final BattleCommand b = (BattleCommand) this.commands.elementAt(i);
            // Returns the first queued command whose actor id matches, or null.
            if (b.actorId == uid) {
                return b;
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        Battle.instance = null;
    }

    public void enterWaitState() {
        this.state = 6;
        this.elapsed = 0;
    }

    public void addEffect(final int id) {
        this.effects.addElement(GameTuusinUtil.getItemRes(id));
    }

    protected void checkOccupied() {
        // Logs message 45 for every world actor that still has a vehicle set.
        for (int i = 0; i < this.world.size(); ++i) {
            final Actor u = this.world.get(i);
            if (u.vehicle != null) {
                GameEngine.logDebug(StringTable.lookup(45));
            }
        }
    }

    /**
     * The opponent picks an action only when there are active members. When the confusion count (attrP) is above
     * zero, a random shared skill hits any member. Skill 8 targets the opponent itself. Attack
     * skills pick a random member that is not immortal. Other skills pick an active member.
     */
    void queueRandomSkill() {
        if (target == null || target.dying) {
            return;
        }
        Actor[] targets = null;
        Waza info = null;
        if (this.activeMembers.size() > 0) {
            if (this.target.model2.attrP > 0) {
                info = SkillList.sharedList.skills[GeneralUtil.randomBelow(SkillList.sharedList.size)];
                // A confused opponent may pick any member, immortal or not.
                targets = new Actor[] { (Actor) this.members.elementAt(GeneralUtil.randomBelow(this.members.size())) };
            } else {
                info = PetRoster.instance.rollAction(PetRoster.instance.currentIndex(), this.target);
                if (info.id == 8) {
                    // Skill 8 is the one queueRecover also uses on its caller.
                    targets = new Actor[] { this.target };
                } else if (info.isAttackType()) {
                    Actor[] alivePlayers = new Actor[0];
                    for (int l = 0; l < this.members.size(); ++l) {
                        final Actor u = (Actor) this.members.elementAt(l);
                        if (u.immortal) {
                            continue;
                        }
                        final Actor[] newArray = new Actor[alivePlayers.length + 1];
                        // Grows the candidate array by one element per non-immortal member.
                        alivePlayers = (Actor[]) GeneralUtil.appendObject(newArray, alivePlayers, u);
                    }
                    targets = new Actor[] { alivePlayers[GeneralUtil.randomBelow(alivePlayers.length)] };
                } else {
                    targets = new Actor[] { (Actor) this.activeMembers.elementAt(GeneralUtil.randomBelow(this.activeMembers.size())) };
                }
            }
            // The command's actor is the opponent itself, so findCommand can find it by the
            // opponent's turnCounter.
            this.commands.addElement(new BattleCommand(this.nextCommandId++, this.target, info, targets,
                    (int) System.currentTimeMillis()));
        }
    }

    public void queueNextSkill() {
        this.queueRandomSkill();
    }

    public void queueRest() {
        this.queueSkillId(9, new Actor[] { this.player });
    }

    public void queueRecover() {
        this.queueSkillId(8, new Actor[] { this.player });
    }

    public void queueAutoSkill() {
        // Picks skill 99 when the player's model has autoSkillFlag set, otherwise skill 0, with no
        // targets.
        this.queueSkillId((this.player.model2.autoSkillFlag > 0) ? 99 : 0, new Actor[0]);
    }

    @Override
    public boolean isActive() {
        return this.isActive2();
    }

    public Vector getMembers() {
        return this.members;
    }

    /**
     * Clears player experience, money and items for a fresh count; secondaryDamage is left as it
     * is.
     */
    public void resetDamage() {
        this.primaryDamage = 0;
        this.pendingDamage = 0;
        this.targetSet.clear();
        this.pendingHits.removeAllElements();
    }

    protected void updateDamage() {
        if (this.startTotal < 0) {
            this.startTotal = this.maxHp;
        }
        final LevelStatus param = LevelStatus.current;
        final int prn = this.player.level2 - this.baseLevel;
        int var = 100;
        if (this.startTotal < 0) {
            var = 0;
        } else if (this.maxHp >= 15) {
            // The score is 100 minus startTotal as a percentage of maxHp, clamped to 10..100, and
            // used only when maxHp is at least 15. For example, maxHp 40 and startTotal 10 give
            // 75, while startTotal 30 gives 25.
            var = GeneralUtil.clampInt(100 - this.startTotal * 100 / ((this.maxHp != 0) ? this.maxHp : 100), 10, 100);
        }
        final float spare = param.spareT / 100.0f;
        float levelDiffCoef;
        // A score of 60 or more keeps full rewards and 50 to 59 gives 0.8. Lower scores use their
        // tens digit: a score of 25 gives 0.2.
        if (var >= 60) {
            levelDiffCoef = 1.0f;
        } else if (var >= 50) {
            levelDiffCoef = 0.8f;
        } else {
            levelDiffCoef = var / 10 * 10 / 100.0f;
        }
        final float factor = 1.0f + SystemData.instance.floatValueQ;
        // The score coefficient is passed as computeDamage's spare factor; pet experience is
        // further cut to 85 percent.
        this.primaryDamage = this.computeDamage(this.primaryDamage, this.player, levelDiffCoef, 1.0f);
        this.secondaryDamage = (this.target != null)
                ? (this.computeDamage(this.secondaryDamage, this.target, levelDiffCoef, 1.0f) * 85 / 100)
                : 0;
        // Money is scaled by the score coefficient, spareT/100 and 1 + floatValueQ, truncated and
        // floored at 0.
        this.pendingDamage = Math.max(0,
                (int) (levelDiffCoef * (this.pendingDamage * spare * 1.0f) * 1.0f * factor));
        boolean var2 = var >= 40;
        // Below a score of 40 no items are won at all.
        if (!var2) {
            this.targetSet.clear();
        } else {
            this.targetSet.mergeStacks();
            if (this.members.size() >= 2) {
                for (int i = 0; i < this.pendingHits.size(); ++i) {
                    final ItemStack ir = (ItemStack) this.pendingHits.elementAt(i);
                    this.targetSet.addItem(ir);
                }
            }
        }
    }

    public void flushCommands() {
        // With no collector, any item the bag cannot hold is reported by message instead of being
        // kept.
        this.executeCommands(null);
    }

    @Override
    public String toString() {
        return "Battle";
    }
}
