/*
 * Runs the client side of a networked battle. It reads the whole battle state (chunk 1003) or
 * per-turn updates (chunk 1004) from a stream, queues each decoded record as a BattleCommand in
 * log, and plays the queue out frame by frame through the integer state machine in update.
 * canEngage resets the battle and sets tickCount to -1; registering with SaveManager sets it to 0.
 * From then on load and save both switch on tickCount: 0 selects the full format and any other
 * value selects the delta format. readFullState sets tickCount to 1. Units are decoded by
 * readUnit, readBattleUnit and readUnitStats and encoded by writeUnitWithCommand, writeUnit and
 * writeUnitStats. onBattleEnd tears down the members, camera, UI and music and sets state to -1,
 * which makes update and render return at once.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Battle state codes used here: 0 moves to 5 (loading and fade), 5 moves to 4 (turns played), 4
 * moves to 7 (victory) or 6 (closing fade), 6 ends the battle, 8 is the run-away exit, 10 counts
 * down to 6, and -1 means ended.
 */
public class BattleImpl extends Battle implements Persistable
{
	public static boolean verbose = false;
	/**
	 * Gates console output of command kinds; together with DebugFlags.developerMode it also gates
	 * the dumpCommand traces for received, sent and executed commands.
	 */
	public static boolean logCommands = true;

	/**
	 * The pet's enabled2 value, saved by readMembers before it forces the flag true, and restored
	 * by onMemberRemoved when the pet leaves.
	 */
	boolean savedAutoFlag;
	/**
	 * Polled at the end of processQueues: a non-null value is logged, cleared and followed by
	 * enterWaitState; onBattleStart clears it.
	 */
	public Throwable pendingError;
	/**
	 * Created in canEngage and disposed and nulled in onBattleEnd; update, render and handleEvent
	 * dereference it without a null check, so they depend on the state guard or on the battle
	 * being set up.
	 */
	public BattleScene battleUi;

	/** ChaseAiのスキン読み込み用のキュー */
	Vector pendingLoads = new Vector(5);
	/**
	 * Only read from the full-state chunk when GameConfig.clientVersion reaches the threshold;
	 * otherwise it keeps its previous value.
	 */
	boolean serverFlag = false;
	/** Hit counter of the current turn, taken from the command being run. */
	int hitCount;

	public BattleImpl(NpcSet npcSet)
	{
		super(npcSet);
	}

	/** 戦闘参加メンバーの状態を読み込む */
	static void readBattleUnit(DataInput in, Actor pc) throws IOException
	{
		// Fields are consumed strictly in stream order, so inserting or reordering a read shifts
		// every field after it.
		pc.turnCounter = in.readInt();
		System.out.println("BattleImpl999999.read_pcFullData()" + pc.turnCounter);
		pc.displayName = ProtocolIo.readString(in);
		System.out.println("BattleImpl999999.read_pcFullData()" + pc.displayName);
		pc.level2 = in.readUnsignedByte();
		pc.setHealthDirect(in.readInt());
		pc.energy = in.readInt();
		pc.dying = in.readBoolean();
		pc.lastAction = in.readUnsignedShort();
		// The byte that writeUnit fills from chainIndex; it is read and discarded.
		in.readUnsignedByte();
		// The Actor is passed as the BattleStats here, so its own live stats come first and the
		// saved lists come later.
		readUnitStats(in, pc);
		// Sixteen one-byte status attributes in a fixed order, the same order writeUnit sends
		// them.
		pc.model2.attrL = in.readByte();
		pc.model2.attrK = in.readByte();
		pc.model2.attrM = in.readByte();
		pc.model2.attrN = in.readByte();
		pc.model2.attrP = in.readByte();
		pc.model2.attrQ = in.readByte();
		pc.model2.attrO = in.readByte();
		pc.model2.attrR = in.readByte();
		pc.model2.attrS = in.readByte();
		pc.model2.attrZ = in.readByte();
		pc.model2.attrT = in.readByte();
		pc.model2.attrU = in.readByte();
		pc.model2.attrV = in.readByte();
		pc.model2.attrW = in.readByte();
		pc.model2.attrX = in.readByte();
		pc.model2.attrY = in.readByte();
		pc.hidden = in.readBoolean();
		pc.hasDefense = in.readBoolean();
		pc.model2.slotCount = in.readShort();
		pc.queued = in.readBoolean();
		pc.model2.locked = in.readBoolean();

		// The count is a signed byte, so a negative value runs the loop zero times. A count larger
		// than any of the four parallel arrays is rejected, and count is reset to 0 first so
		// resetUnitTurn never loops past the arrays, e.g. 12 against arrays of length 8 throws.
		int n = pc.model2.count = in.readByte();
		if (n > pc.model2.bytes.length || n > pc.model2.values.length
				|| n > pc.model2.flags.length || n > pc.model2.byteRows.length) {
			pc.model2.count = 0;
			throw new IOException("invalid status count: " + n);
		}
		// Each status entry carries a byte, an int, a boolean and a length-prefixed byte array,
		// stored at the same index in the four arrays.
		for (int i = 0; i < n; i++) {
			pc.model2.bytes[i] = in.readByte();
			pc.model2.values[i] = in.readInt();
			pc.model2.flags[i] = in.readBoolean();
			pc.model2.byteRows[i] = ProtocolIo.readByteArray(in);
		}
		// Separator byte, matching the zero that writeUnit writes at this point.
		in.readByte();
		// firstList is always present; secondList follows only when the visible flag is true, the
		// same condition writeUnit uses.
		readUnitStats(in, pc.model2.firstList);
		pc.model2.visible = in.readBoolean();
		if (pc.model2.visible) {
			readUnitStats(in, pc.model2.secondList);
		}
	}

	/** ステータスを読み込む */
	static void readUnitStats(DataInput in, BattleStats stats) throws IOException
	{
		// Layout: two ints, eight shorts, four short arrays whose lengths come from this stats
		// object (so both sides need equal array sizes), a short hit, a byte avoid, 9 and 9 skill
		// bytes, and a final hitCount byte.
		stats.statCap = in.readInt();
		stats.statCapMax = in.readInt();
		stats.level = in.readShort();
		stats.unitCount = in.readShort();
		stats.hp = in.readShort();
		stats.mp = in.readShort();
		stats.exp = in.readShort();
		stats.str = in.readShort();
		stats.rate = in.readShort();
		stats.def = in.readShort();
		for (int j = 0; j < stats.statBase.length; j++) {
			stats.statBase[j] = in.readShort();
		}
		for (int j = 0; j < stats.attrBase.length; j++) {
			stats.attrBase[j] = in.readShort();
		}
		for (int j = 0; j < stats.statBonus.length; j++) {
			stats.statBonus[j] = in.readShort();
		}
		for (int j = 0; j < stats.attrBonus.length; j++) {
			stats.attrBonus[j] = in.readShort();
		}
		stats.hit = in.readShort(); // 命中
		stats.avoid = in.readByte(); // 回避
		// The skill loops use a fixed count of 9 rather than the array length, so skillLevels and
		// skillExp need at least 9 entries.
		for (int j = 0; j < 9; j++) {
			stats.skillLevels[j] = in.readByte();
		}
		for (int j = 0; j < 9; j++) {
			stats.skillExp[j] = in.readByte();
		}
		stats.hitCount = in.readByte();
	}

	/** ステータスを書き込む */
	static void writeUnitStats(DataOutput out, BattleStats stats) throws IOException
	{
		// Writes the same fields in the order readUnitStats consumes them.
		out.writeInt(stats.statCap);
		out.writeInt(stats.statCapMax);
		out.writeShort(stats.level);
		out.writeShort(stats.unitCount);
		out.writeShort(stats.hp);
		out.writeShort(stats.mp);
		out.writeShort(stats.exp);
		out.writeShort(stats.str);
		out.writeShort(stats.rate);
		out.writeShort(stats.def);
		for (int j = 0; j < stats.statBase.length; j++) {
			out.writeShort(stats.statBase[j]);
		}
		for (int j = 0; j < stats.attrBase.length; j++) {
			out.writeShort(stats.attrBase[j]);
		}
		for (int j = 0; j < stats.statBonus.length; j++) {
			out.writeShort(stats.statBonus[j]);
		}
		for (int j = 0; j < stats.attrBonus.length; j++) {
			out.writeShort(stats.attrBonus[j]);
		}
		out.writeShort(stats.hit); // 命中
		out.writeByte(stats.avoid); // 回避
		for (int j = 0; j < 9; j++) {
			out.writeByte(stats.skillLevels[j]);
		}
		for (int j = 0; j < 9; j++) {
			out.writeShort(stats.skillExp[j]);
		}
		out.writeByte(stats.hitCount);
	}

	/**
	 * Shows the dying countdown in whole seconds: mark counts milliseconds down from 120000, so
	 * 120000 shows 120 and 59999 shows 59.
	 */
	private void updateTimer(Canvas2 pg) {
		this.battleUi.showLevelBanner(this.mark / 1000);
	}

	/**
	 * Called by runCommand for each executed action. It snapshots slotCount, gives the player its
	 * per-turn energy and ticks bad statuses, and rebuilds the stats only if the tick changed the
	 * slot count.
	 */
	static void applyUnitTurn(Actor pc)
	{
		int slotCount = pc.model2.slotCount;
		// Only the single PlayerActor gets spareW energy, and only when spareW is positive;
		// addEnergyCapped applies the cap.
		if (pc == PlayerActor.instance && Stats.current.spareW > 0) {
			Battle.addEnergyCapped(pc, Stats.current.spareW);
		}
		BadStatusEffect.tickBadStatuses(pc);
		// Compared against the snapshot taken before tickBadStatuses, so the rebuild runs only
		// when a status was added or removed by this tick.
		if (pc.model2.slotCount != slotCount) {
			resetUnitTurn(pc);
		}
	}

	/**
	 * Rebuilds an actor's derived stats from its saved lists. With no status entries it copies
	 * firstList. Otherwise it copies secondList (if visible) or firstList, runs each entry's
	 * script bytes on the actor, copies firstList back when visible, and adds the battle bonus. It
	 * then applies the attribute penalties and clamps.
	 */
	public static void resetUnitTurn(Actor actor)
	{
		SlotTable status = actor.model2;
		EventScriptRunner runner = EventScriptRunner.instance;
		// lastAction returns to 100 on every rebuild.
		actor.lastAction = 100;
		if (status.count > 0) {
			if (status.visible) {
				actor.copyFrom(status.secondList);
			} else {
				actor.copyFrom(status.firstList);
			}
			// selectEnemySlot runs once on the shared runner before the per-entry scripts run.
			runner.selectEnemySlot();
			for (int i = 0; i < status.count; i++) {
				CommandReader.runScriptBytes(EventScriptRunner.instance, status.byteRows[i], actor, null);
			}
			if (status.visible) {
				actor.copyFrom(status.firstList);
			}
			CommandReader.addBattleBonus(actor, runner, 1);
		} else {
			actor.copyFrom(status.firstList);
		}
		// attrL halves mp with integer division (7 becomes 3) and zeroes rate.
		if (status.attrL > 0) {
			actor.mp = actor.mp / 2;
			actor.rate = 0;
		}
		if (status.attrM > 0) {
			// attrM keeps 85 percent of exp; multiplying first means 200 becomes 170 and 5 becomes
			// 4.
			actor.exp = actor.exp * (100 - 15) / 100;
		}
		if (status.attrO > 0) {
			// attrO keeps 30 percent of str, e.g. 50 becomes 15.
			actor.str = actor.str * (100 - 70) / 100;
		}
		// attrR zeroes mp and exp and runs after the L and M adjustments, so it overrides both.
		if (status.attrR > 0) {
			actor.mp = 0;
			actor.exp = 0;
		}
		// attrX lowers hitCount by attrY and attrV raises it by attrW; both can apply in the same
		// rebuild.
		if (status.attrX > 0) {
			actor.hitCount -= status.attrY;
		}
		if (status.attrV > 0) {
			actor.hitCount += status.attrW;
		}
		// Clamping comes last, so the adjustments above may push values out of range for a moment.
		CommandReader.clampStats(actor);
	}

	/** 戦闘データ(1003)を読み込む */
	private void readFullState(DataInputStream in) throws IOException
	{
		// count rises on every full-state reply, error replies included.
		count++;
		ProtocolIo.expectChunkId(in, 1003);
		// A nonzero status means an error reply: it is logged, the battle enters the wait state,
		// and only the end marker is consumed, leaving battle fields untouched.
		int status = ProtocolIo.readUnsignedByte(in); // エラーチェック 0 orエラーコード
		if (status != 0) {
			Game2.logDebugPair(Messages.lookup(230), status + "");
			enterWaitState();

			ProtocolIo.expectEndMarker(in);
		} else {
			in.readInt();
			in.readBoolean();
			if (GameConfig.clientVersion >= 99999999) {
				serverFlag = in.readBoolean();
			}
			// N is a result code that is only acted on after the whole chunk is parsed, so the
			// stream stays aligned even when it reports a failure.
			this.turn = in.readUnsignedShort();
			int N = in.readUnsignedByte();
			int T = in.readUnsignedShort();
			int S = in.readInt();
			// A non-empty name becomes "bgm/<name>". An empty one falls back to
			// BattleConfig.bgmPath, which onBattleStart compares against to choose the main BGM.
			label = ProtocolIo.readString(in);
			if (label.length() > 0) {
				label = "bgm/" + label;
			} else {
				label = BattleConfig.bgmPath;
			}
			hitCount = 0;
			resetDamage();
			// maxHp takes the value of S here; readDeltaState later overwrites it and save echoes
			// it back. startTotal of -1 means the player's first action has not yet been seen.
			maxHp = S;
			startTotal = -1;
			TurnInfo.instance.setValue(T);
			// Members are read before the item list because they come first in the stream.
			readMembers(in);
			int m = in.readUnsignedByte();
			// The item collections are emptied before the new entries are added, so entries never
			// pile up across replies.
			targetSet.clear();
			targetSet.capacity = 100;
			pendingHits.removeAllElements();
			int M = 0;
			// Each entry is a boolean, an int tick, an item record, a count byte and an end
			// marker. Referenced entries go to pendingHits and the rest to targetSet.
			for (int i = 0; i < m; i++) {
				boolean referenced = in.readBoolean();
				int tick = in.readInt();
				ItemType item = CoreSynthesis.readItemEntry(in, CoreSynthesis.instance.stock, 10072202);
				int count = in.readUnsignedByte();
				// The end marker is read whether or not the item resolved, so an unknown item
				// still consumes its bytes.
				ProtocolIo.expectEndMarker(in);
				if (item != null) {
					ItemStack stack = new ItemStack(item);
					stack.count = count;
					stack.uid = tick;
					if (referenced) {
						pendingHits.addElement(stack);
					} else {
						targetSet.addItem(stack);
					}
				} else {
					M++;
				}
			}
			ProtocolIo.expectEndMarker(in);
			// Switches load and save to the delta format (1004) for the rest of the battle.
			this.tickCount = 1;
			if (N != 0) {
				// The message is picked by code: 1 gives 231, 2 or 4 give 232, 3 gives 233, 6
				// gives 234, 5 gives 235, and anything else gives 236. For example N=4 shows
				// message 232.
				String errorMessage = N == 1 ? Messages.lookup(231) : N == 2 || N == 4 ? Messages.lookup(232) : N == 3 ? Messages.lookup(233) : N == 6 ? Messages.lookup(234) : N == 5 ? Messages.lookup(235) : Messages.lookup(236);
				Game2.logDebugPair(errorMessage, "" + N);
				enterWaitState();
			}
			// Damage totals and the history are rebuilt from activeMembers. history gets a tag and
			// then a name per member, so its size is twice the member count. pendingDamage is
			// added onto whatever value it already holds.
			baseLevel = 0;
			this.history.removeAllElements();
			primaryDamage = 0;
			secondaryDamage = 0;
			for (int MN = 0; MN < activeMembers.size(); MN++) {
				Actor player2 = (Actor) activeMembers.elementAt(MN);
				this.history.addElement(player2.tag);
				this.history.addElement(player2.displayName);
				this.pendingDamage += player2.getAttackPower();
				this.primaryDamage += player2.moveSpeed2;
				this.secondaryDamage += player2.moveSpeed2;
				this.baseLevel += player2.level2;
			}
			// Average level with integer division, guarded against no members; levels 10, 11 and
			// 13 give 34/3 = 11.
			if (this.activeMembers.size() > 0) {
				this.baseLevel /= this.activeMembers.size();
			}
			QuestManager.getInstance().onBattleResult(this.history);
		}
	}

	/** 戦闘データ(1004)を読み込む */
	private void readDeltaState(DataInputStream in) throws IOException
	{
		// Same error-reply handling as the full state, under chunk id 1004.
		ProtocolIo.expectChunkId(in, 1004);
		int e = ProtocolIo.readUnsignedByte(in);
		if (e != 0) {
			Game2.logDebugPair(Messages.lookup(237), "" + e);
			enterWaitState();
			ProtocolIo.expectEndMarker(in);
		} else {
			// The skill table comes before the commands, which are decoded against it.
			Waza[] skills = new Waza[in.readUnsignedByte()];
			for (int i = 0; i < skills.length; i++) {
				skills[i] = Waza.readFull(in);
			}
			maxHp = in.readInt();
			flag = in.readBoolean();
			int N = in.readUnsignedByte();
			System.out.println("Battle.recieve()rev=" + maxHp + ",N=" + N);
			for (int i = 0; i < N; i++) {
				BattleCommand command = this.readCommand(in, skills);
				// startTotal is set once, at the player's first action (kind 0) whose waza id is
				// not 0, 8 or 9. The value is maxHp - N + i, e.g. maxHp 50, N 5, i 2 gives 47.
				if (this.startTotal < 0 && command.kind == 0 && command.actorId == this.player.turnCounter && command.waza.id != 8 && command.waza.id != 9 && command.waza.id != 0) {
					this.startTotal = this.maxHp - N + i;
				}
			}
			// Avatar part updates: each is an actor id plus part bytes. The bytes are consumed
			// even when no member has that id.
			int U = in.readUnsignedByte();
			for (int i = 0; i < U; i++) {
				Actor pc2 = this.findMember(in.readInt());
				byte[][][] u = AvatarLoader.readPartBytes(in);
				if (pc2 != null) {
					pc2.tileData = u;
				}
			}
			ProtocolIo.expectEndMarker(in);
			// readExtra runs after the end marker; here it reads nothing, and subclasses can
			// override it to consume trailing data.
			this.readExtra(in);
		}
	}

	/** 現在の戦闘インスタンスを返す */
	public static BattleImpl getInstance()
	{
		// Returns null when no battle exists, and the cast throws ClassCastException when
		// Battle.instance is another Battle subclass.
		return (BattleImpl)Battle.instance;
	}

	/** Script ops 179 and 180: the id a script starts and stops, which op 181 reads back from Battle.idCounter. */
	public void start(int id)
	{
		Battle.idCounter = id;
	}

	public void stop()
	{
		Battle.idCounter = 0;
	}

	/** <p>戦闘コマンドを読み込む</p>
	 * */
	protected BattleCommand readCommand(DataInputStream in, Waza[] skills) throws IOException
	{
		// Kind 0 is an action, 1 is a member joining, and any other value is handled as kind 2, a
		// member leaving. Every kind is appended to log, so processQueues plays them in arrival
		// order.
		int kind = in.readUnsignedByte(); // 0=行動 | 1=メンバー登場 | 2=メンバー離脱
		if (logCommands) { System.out.println("BattleImpl999999.recieve_cmd()" + kind); }
		BattleCommand command;
		if (kind == 0) {
			command = BattleCommand.read(in, skills);
			this.log.addElement(command);
			if (DebugFlags.developerMode && logCommands) {
				dumpCommand("recieve", command);
			}
		} else if (kind == 1) {
			System.out.println("BattleSystem.recieve_cmd() cmd_type == 1");
			// A joining unit is decoded in full right away but only added to the battle when
			// executeCommand reaches it.
			Actor pc = this.readUnit((DataInput)in);
			command = new BattleCommand();
			command.kind = 1;
			command.actor = pc;
			command.actorId = pc.turnCounter;
			this.log.addElement(command);
		} else {
			command = new BattleCommand();
			command.kind = 2;
			command.actorId = in.readInt();
			this.log.addElement(command);
		}
		return command;
	}

	/** <p>戦闘ユニットを読み込む</p>
	 * */
	ChaseAi readUnit(DataInput in) throws IOException
	{
		BlacklistManager list = BlacklistManager.instance;
		// Each unit gets a fresh SlotTable, so readBattleUnit fills new arrays instead of sharing
		// any.
		ChaseAi chaseUnit = new ChaseAi();
		chaseUnit.model2 = new SlotTable();
		// The type byte selects the trailing block: 1 appearance, 2 bound to another unit, 3 mob.
		// Any other value reads only the common part and the end marker.
		byte t = in.readByte();
		chaseUnit.kind = t;

		/* 戦闘参加メンバーの状態を読み込む */
		readBattleUnit(in, chaseUnit);

		// Appearance bytes are followed by action codes with a one-byte count, so at most 255
		// codes.
		if (t == 1) {
			chaseUnit.hairStyle = in.readByte();
			chaseUnit.faceStyle = in.readByte();
			chaseUnit.bodyStyle = in.readByte();
			chaseUnit.accessory = in.readShort();
			chaseUnit.gender = in.readByte();
			long[] u = new long[in.readUnsignedByte()];
			for (int i = 0; i < u.length; i++) {
				u[i] = in.readLong();
			}
			// Names of ids on the blacklist are replaced with BattleConfig.maskText.
			if (list.containsId(chaseUnit.turnCounter)) {
				chaseUnit.displayName = BattleConfig.maskText;
			}
			chaseUnit.immortal = false;
			chaseUnit.resetToDefault();
			chaseUnit.actionCodes = u;
			// actionCodes and timestamps refer to the same array.
			chaseUnit.timestamps = u;
		} else if (t == 2) {
			// targetId is matched first against actors carried by commands still in log (units
			// that joined but are not yet added), then against current members through
			// requireMember.
			int tamingRate = in.readInt();
			int targetId = in.readInt();
			for (int i = 0; i < this.log.size(); i++) {
				BattleCommand command = (BattleCommand)this.log.elementAt(i);
				if (command.actor != null && command.actor.turnCounter == targetId) {
					chaseUnit.targetNpc = command.actor;
					break;
				}
			}
			if (chaseUnit.targetNpc == null) {
				chaseUnit.targetNpc = this.requireMember(targetId);
			}
			long[] u = new long[in.readUnsignedByte()];
			for (int i = 0; i < u.length; i++) {
				u[i] = in.readLong();
			}
			chaseUnit.immortal = false;
			// tamingRate is stored as accuracy, which writeUnitWithCommand sends back for
			// aggressive units.
			chaseUnit.accuracy = tamingRate;
			chaseUnit.actionCodes = u;
			chaseUnit.timestamps = u;
		} else if (t == 3) {
			// The slot byte is sent 1-based, so 1 places the mob at slot 0. Marking it immortal
			// keeps it out of the living count in processTurn.
			String bin = ProtocolIo.readString(in);
			int N = in.readByte() - 1;
			chaseUnit.attackPower = in.readInt();
			chaseUnit.moveSpeed2 = in.readInt();
			chaseUnit.tag = bin;
			chaseUnit.immortal = true;
			chaseUnit.side = 0;
			// Cached motion loads at once; otherwise the unit and its PendingLoad are queued, and
			// state 5 in update waits for that queue to empty.
			if (ActorModel.cache.get(bin) != null) {
				chaseUnit.loadMobMotion(FileSystem.current, bin);
			} else {
				PendingLoad pr = GameConfig.getMobRes(bin);
				this.pendingLoads.addElement(new Object[] { pr, chaseUnit });
			}
			this.actionQueue.placeUnit(chaseUnit, N);
		}
		ProtocolIo.expectEndMarker(in);
		// Starting at a random frame keeps identical units from animating in step.
		chaseUnit.setState(6);
		chaseUnit.progress = GeneralUtil.randomBelow(chaseUnit.getFrameLength());
		return chaseUnit;
	}

	/** <p>戦闘コマンドを実行する</p>
	 *  */
	public void executeCommand(BattleCommand command)
	{
		// Join and leave both show a message and set speed to 3000 ms in frames (frameInterval 50
		// gives 60). update lowers speed by one per frame, and processQueues waits for 0 before
		// taking the next log entry.
		if (command.kind == 2) {
			Actor pc = this.requireMember(command.actorId);
			this.removeMember(pc);
			this.onMessage(GeneralUtil.replaceFirst(Messages.lookup(239), "$Player", pc.displayName));
			this.speed = 3000 / Game2.frameInterval;
		} else if (command.kind == 1) {
			Actor pc = command.actor;
			world.addNode(pc);
			this.addMember(Game2.instance, pc);
			this.onMessage(GeneralUtil.replaceFirst(Messages.lookup(240), "$Player", pc.displayName));
			this.speed = 3000 / Game2.frameInterval;
		} else {
			// A local command from the same actor is dropped in favour of the server's, unless the
			// server's command is marked cancelled.
			BattleCommand command2 = this.findCommand(command.actorId);
			if (command2 != null && !command.isCancelled()) {
				System.out.println("user_cmd_removed:" + command.actorId);
				this.commands.removeElement(command2);
			}
			this.runCommand(command);
		}
	}

	/** <p>キャラクターを除去する</p>
	 * */
	@Override
	public void onMemberRemoved(Actor pc)
	{
		// findCommand returns one command per call, so the loop repeats until none remain for this
		// actor.
		while (true) {
			BattleCommand command = this.findCommand(pc.turnCounter);
			if (command == null) {
				break;
			}
			this.commands.removeElement(command);
		}
		// The node is destroyed unless it is the player, the pet target or an active enemy; active
		// enemies are pooled below and removed later in onBattleEnd.
		if (pc != PlayerActor.instance && pc != target && !this.activeMembers.contains(pc)) {
			world.destroyNode(pc);
		}
		if (this.members.contains(pc)) {
			if (pc.animator.isActive()) {
				pc.animator.finish();
			}
			BadStatusEffect.clearBadStatuses(pc);
			pc.hasDefense = false;
			pc.vehicle = null;
			this.members.removeElement(pc);
			// Active enemies are pooled and destroyed in onBattleEnd, while other members get
			// back the field position saved when they joined (Battle.addMember, canEngage).
			if (this.activeMembers.removeElement(pc)) {
				this.pool.addElement(pc);
			} else {
				pc.position.setFrom(pc.offsetVector);
			}
		}
		// When the pet leaves, it is reset if its target is dying or the battle is still in state
		// 4; otherwise its stats are written back to the roster slot. The saved enabled2 flag is
		// then restored and target cleared.
		if (pc == PetRoster.instance.activePet) {
			if (this.target.dying || state == 4) {
				PetRoster.instance.resetActive();
			} else {
				PetRoster.instance.applyStats(pc, PetRoster.instance.currentIndex());
			}
			this.target.turnCounter = 0;
			this.target.enabled2 = this.savedAutoFlag;
			this.target = null;
		}
	}

	/** <p>現在の戦闘状態を書き込む</p>
	 * */
	@Override
	public void save(DataOutput out) throws IOException
	{
		// index is the default member count, 1, used when there is no pet.
		int index = 1;
		int index2 = 0;
		// Nothing is written when no player is set.
		if (this.player != null) {
			// tickCount 0 sends the 1003 request: partner id (or 0), forced only when difficulty
			// is nonzero, difficulty, and the member count followed by each unit.
			if (this.tickCount == 0) {
				ProtocolIo.writeUShort(out, 1003);
				out.writeInt(this.partner != null ? this.partner.turnCounter : 0);
				out.writeBoolean(this.difficulty != 0 ? this.forced : false);
				out.writeByte(0);
				out.writeBoolean(this.difficulty != 0);
				out.writeShort(this.difficulty);
				out.writeByte(0);
				// The count is 2 with a pet target and 1 without, and it matches the units written
				// next.
				out.writeByte(this.target != null ? 2 : index);
				this.writeUnitWithCommand(out, this.player);
				if (this.target != null) {
					this.writeUnitWithCommand(out, this.target);
				}
				ProtocolIo.writeEndMarker(out);
			} else {
				// Delta request: maxHp twice, then every locally queued command with a one-byte
				// count.
				ProtocolIo.writeUShort(out, 1004);
				out.writeInt(this.maxHp);
				out.writeInt(this.maxHp);
				out.writeByte(this.commands.size());
				for (int k = 0; k < this.commands.size(); k++) {
					BattleCommand command = (BattleCommand)this.commands.elementAt(k);
					WazaAction.writeTarget(out, command.actor);
					out.writeShort(command.commandId);
					out.writeShort(command.waza.id);
					out.writeInt(command.item != null ? command.item.item.itemId : 0);
					out.writeLong(command.item != null ? command.item.uid : 0L);
					// The item count is sent minus one, and 0 is sent when there is no item.
					out.writeByte(command.item != null ? command.item.getCount() - 1 : 0);
					// The flags byte goes through setBit for positions 2 and 3: 2 with the
					// condition category equals repeatCount, 3 with the condition category is
					// positive.
					out.writeByte(GeneralUtil.setBit(GeneralUtil.setBit(command.flags, 2, command.waza.category == command.repeatCount), 3, command.waza.category > 0));
					out.writeByte(0);
					out.writeInt(command.argument);
					out.writeBoolean(false);
					out.writeByte(command.repeatCount);
					ProtocolIo.writeUtf(out, "");
					out.writeByte(command.targets.length);
					for (int k3 = 0; k3 < command.targets.length; k3++) {
						WazaAction.writeTarget(out, command.targets[k3]);
						out.writeByte(0);
						out.writeByte(0);
						out.writeByte(0);
						ProtocolIo.writeEndMarker(out);
					}
					ProtocolIo.writeEndMarker(out);
					if (DebugFlags.developerMode && BattleImpl.logCommands) {
						this.dumpCommand("send", command);
					}
				}
				// Collects the ids of members whose timestamps array is set, which readUnit
				// assigns for types 1 and 2, and sends them with a byte count.
				int[] u = GeneralUtil.emptyInts;
				for (int k = 0; k < this.members.size(); k++) {
					Actor pc2 = (Actor)this.members.elementAt(k);
					if (pc2.timestamps != null) {
						u = GeneralUtil.appendInt(u, pc2.turnCounter);
					}
				}
				out.writeByte(u.length);
				for (; index2 < u.length; index2++) {
					out.writeInt(u[index2]);
				}
				ProtocolIo.writeEndMarker(out);
			}
		}
	}

	/** ステータスを書き込み */
	void writeUnit(DataOutput out, Actor pc) throws IOException
	{
		// Mirrors readBattleUnit's order field by field up to the status entries.
		out.writeInt(pc.turnCounter);
		ProtocolIo.writeUtf(out, pc.displayName);
		out.writeByte(pc.level2);
		out.writeInt(pc.getHealth());
		out.writeInt(pc.energy);
		out.writeBoolean(pc.dying);
		out.writeShort(pc.lastAction);
		// chainIndex is sent as 1 or 2 when it has that value and as 0 for anything else.
		out.writeByte(pc.chainIndex == 1 ? 1 : (pc.chainIndex == 2 ? 2 : 0));
		writeUnitStats(out, pc);
		out.writeByte(pc.model2.attrL);
		out.writeByte(pc.model2.attrK);
		out.writeByte(pc.model2.attrM);
		out.writeByte(pc.model2.attrN);
		out.writeByte(pc.model2.attrP);
		out.writeByte(pc.model2.attrQ);
		out.writeByte(pc.model2.attrO);
		out.writeByte(pc.model2.attrR);
		out.writeByte(pc.model2.attrS);
		out.writeByte(pc.model2.attrZ);
		out.writeByte(pc.model2.attrT);
		out.writeByte(pc.model2.attrU);
		out.writeByte(pc.model2.attrV);
		out.writeByte(pc.model2.attrW);
		out.writeByte(pc.model2.attrX);
		out.writeByte(pc.model2.attrY);
		out.writeBoolean(pc.hidden);
		out.writeBoolean(pc.hasDefense);
		out.writeShort(pc.model2.slotCount);
		out.writeBoolean(pc.queued);
		out.writeBoolean(pc.model2.locked);
		// Each status entry contributes only its byte and int here.
		int n = pc.model2.count;
		out.writeByte(n);
		for (int i = 0; i < n; i++) {
			out.writeByte(pc.model2.bytes[i]);
			out.writeInt(pc.model2.values[i]);
		}
		// Separator zero, matching the byte readBattleUnit skips.
		out.writeByte(0);
		writeUnitStats(out, pc.model2.firstList);
		out.writeBoolean(pc.model2.visible);
		if (pc.model2.visible) {
			writeUnitStats(out, pc.model2.secondList);
		}
	}

	/** 通知を出す */
	@Override
	public void onMessage(final String s)
	{
		// Every battle message is shown as a notice with a display time of 3000.
		this.battleUi.showNotice(s, 3000);
	}

	@Override
	public void update(GameEngine game2)
	{

		// A negative state means the battle has ended (onBattleEnd sets -1), so no frame work
		// runs.
		if (this.state < 0) {
			return;
		}
		Camera2 camera = Camera2.current;
		LetWalkTask.skipFrame = true;
		// Effects whose meta has resolved are counted into targetSet and removed; k is stepped
		// back so the next element is not skipped.
		for (int k = 0; k < this.effects.size(); k++) {
			PendingLoad action = (PendingLoad)this.effects.elementAt(k);
			if (action.meta != null) {
				targetSet.addCount(action.meta, 1);
				this.effects.removeElementAt(k--);
			}
		}
		// Auto mode queues a skill only when there is no pause, nothing is queued and the player
		// is ready.
		if (Stats.current.flagO && this.speed == 0 && this.commands.size() == 0 && this.player.ready) {
			this.queueAutoSkill();
		}
		// Dying members in view are held at mid-frame. Those out of view are removed, and k is
		// stepped back because removal shrinks activeMembers.
		for (int k = 0; k < this.activeMembers.size(); k++) {
			Actor pc = (Actor) this.activeMembers.elementAt(k);
			if (pc.dying && pc.inView) {
				pc.progress = pc.getFrameLength() / 2;
			}
			if (pc.dying && !pc.inView) {
				this.onMemberRemoved(pc);
				--k;
			}
		}
		if (this.speed > 0) {
			--this.speed;
		}
		if (this.playerInBattle) {
			this.player.elapsedTime += Game2.frameInterval;
			this.actionQueue.updateCamera(game2, camera);
		}
		this.actionQueue.updateEffects(game2);

		// The state machine advances only while the battle UI is closed; processQueues below still
		// runs in state 4 even when it is open.
		if (!this.battleUi.isOpen()) {
			int oldState = this.state;
			// Run-away: on entry start a fade of BattleApproachAction.runAwayTime; once elapsed
			// passes that fade's frame count, pause 1.2 s, end the battle and notify the script
			// controller.
			if (this.state == 8) {
				if (this.elapsed == 0) {
					this.tier = 3;
					game2.inputState.beginFade(BattleApproachAction.runAwayTime);
					this.cooldown = game2.inputState.frames;
				}
				if (this.elapsed >= this.cooldown) {
					GameLog.sleepQuietly(1200L);
					this.onBattleEnd(game2);
					ScriptController.instance.markBatEnd();
				}
			} else if (this.state == 0) {
				this.state = 5;
				this.updateView(game2, camera);
			} else if (this.state == 5) {
				// On entering state 5 pause 400 ms and start a 1500 fade, using its frame count as
				// the cooldown.
				if (this.elapsed == 0) {
					GameLog.sleepQuietly(400L);
					game2.inputState.beginFade(1500);
					this.cooldown = game2.inputState.frames;
				}
				// Same registration as in canEngage, for when skills or mob loads were not ready
				// then. tickCount 0 makes the first exchange use the full format.
				if (this.tickCount < 0 && SkillList.dirty && this.pendingLoads.size() == 0) {
					SaveManager.instance.clearTimestamp();
					SaveManager.instance.addClient(this);
					this.tickCount = 0;
				}
				this.updateView(game2, camera);
				// Removed units drop their load, and loaded ones get their motion under the prefix
				// "mob/<name>/<name>_". k is stepped back after each removal.
				for (int k = 0; k < this.pendingLoads.size(); k++) {
					SaveManager.instance.reset();
					Object[] a = (Object[])this.pendingLoads.elementAt(k);
					PendingLoad pr = (PendingLoad)a[0];
					Actor pc2 = (Actor)a[1];
					if (pc2.removed || pr.footer != null) {
						if (!pc2.removed) {
							String textureRoot = "mob/" + pr.name + "/" + pr.name + "_";
							pc2.loadMotion(pr.footer, textureRoot, pr.name, false);
						}
						this.pendingLoads.removeElement(a);
						--k;
					}
				}
				// Once the fade ends: if the full state has arrived (tickCount above 0) and
				// loading is done, pad to at least 600 ms and start turns. It gives up after 24000
				// ms, or after 12000 ms when loading finished but no state came.
				if (this.elapsed >= this.cooldown) {
					if (this.tickCount > 0 && SkillList.dirty && this.pendingLoads.size() == 0) {
						if (this.elapsed < 600) {
							GameLog.sleepQuietly(600 - this.elapsed);
						}
						this.state = 4;
					} else if (this.elapsed >= 24000 || (this.elapsed >= 12000 && SkillList.dirty && this.pendingLoads.size() == 0)) {
						Game2.logDebug(Messages.lookup(229));
						this.enterWaitState();
					} else {
						game2.inputState.fadeOut();
					}
				}
			} else if (this.state == 7) {
				// Victory: menu skips to 10000 ms. From 1000 ms the camera orbits the player; at
				// 2000 ms the Victory animation starts once (inIntRange matches one frame). The
				// state leaves when the animation changes or at 10000 ms.
				this.tier = 1;
				if (Input.instance.isMenuPressed()) {
					this.elapsed = 10000;
				}
				if (this.elapsed >= 1000) {
					this.playerInBattle = false;
					this.actionQueue.orbitUnit(camera, this.player);
					if (this.elapsed >= 2000) {
						if (GeneralUtil.inIntRange(this.elapsed, 2000, Game2.frameInterval)) {
							this.player.trySelectAnim("Victory");
							this.player.looping = false;
						}
						if (this.player.animName.indexOf("Victory") < 0 || this.elapsed >= 10000) {
							this.updateDamage();
							this.state = 6;
							this.finishBattle();
						}
					}
				}
			} else if (this.state == 10) {
				// Counts mark down by the frame time and moves to state 6 at zero.
				this.tier = 2;
				this.mark = Math.max(this.mark - Game2.frameInterval, 0);
				if (this.mark <= 0) {
					this.state = 6;
				}
			} else if (this.state == 6) {
				// Closing fade: fade in on entry, orbit the player when it is out of the battle,
				// then end once the fade frames have passed.
				if (this.elapsed == 0) {
					game2.inputState.fadeIn();
					this.cooldown = game2.inputState.frames;
				}
				if (!this.playerInBattle) {
					this.actionQueue.orbitUnit(camera, this.player);
				}
				if (this.elapsed >= this.cooldown) {
					this.onBattleEnd(game2);
				}
			} else if (this.state == 4) {
				processTurn(game2, camera);
			}
			// Resetting elapsed on any change makes each state's elapsed == 0 branch run exactly
			// once on entry.
			if (this.state != oldState) {
				this.elapsed = 0;
			} else {
				this.elapsed += Game2.frameInterval;
			}
		}
		if (this.state == 4) {
			this.processQueues();
		}
	}

	@Override
	public void handleEvent(GameEngine game2, InputState input)
	{
		// A dying player cannot give commands; any open menu is reset. Input reaches the menu only
		// in state 4 with enemies left, and the menu resets when it closes.
		if (player.dying) {
			if (battleUi.isOpen()) {
				battleUi.resetCommand();
			}
		} else if (battleUi.isOpen()) {
			if (activeMembers.size() != 0 && state == 4 && !player.dying) {
				battleUi.handleEvent(game2, Input.instance);
				if (!battleUi.isOpen()) {
					battleUi.resetCommand();
				}
			} else {
				battleUi.resetCommand();
			}
		}
	}

	@Override
	public boolean load(DataInputStream in) throws IOException
	{
		// Always returns true; errors surface as IOException.
		if (this.tickCount == 0) {
			this.readFullState(in);
		} else {
			this.readDeltaState(in);
		}
		return true;
	}

	@Override
	public boolean canEngage(GameEngine game2, Actor player, Actor partner)
	{
		// Ignored while a battle is already active, and returns false then.
		boolean result = false;
		if (!this.isActive2()) {
			if (DebugFlags.developerMode) {
				Game2.instance.handleOptions(GameLog.memorySnapshots("bat_notify"));
			}
			this.tier = 0;
			this.battleUi = new BattleScene(game2, this);
			this.replayBuffer.reset();
			this.logCount = 0;
			this.gainedEnergy = 0;
			this.flag = false;
			this.actionQueue.flashTime = -1;
			this.hitCount = 0;
			this.difficulty = 0;
			this.message = "";
			this.nextCommandId = 1;
			// tickCount -1 means no state exchange has happened yet.
			this.tickCount = -1;
			this.state = 0;
			this.elapsed = 0;
			this.playerInBattle = false;
			this.slotIndex = 1;
			this.members.removeAllElements();
			this.activeMembers.removeAllElements();
			this.actionQueue.actionEntries.removeAllElements();
			this.player = player;
			this.partner = partner;
			// The active pet joins only if tradable in its current slot and below player level +
			// 5: with player 20, pet 24 joins and pet 25 does not.
			if (PetRoster.instance.activePet != null && PetRoster.instance.tradable[PetRoster.instance.currentIndex()] && PetRoster.instance.activePet.level2 < player.level2 + 5) {
				this.target = PetRoster.instance.activePet;
			} else {
				this.target = null;
			}
			if (this.target != null) {
				this.target.moveSpeed2 = PetRoster.instance.levelProgress[PetRoster.instance.currentIndex()];
			}
			this.actionQueue.elapsed = 0;
			this.effects.removeAllElements();
			this.members.addElement(player);
			player.effectMode = true;
			// The field position is saved in offsetVector, and onMemberRemoved restores it for
			// members that are not active enemies.
			player.offsetVector.setFrom(player.position);
			player.hasDefense = false;
			Camera2 pCamera = Camera2.current;
			this.actionQueue.saveCamera(pCamera);
			Actor.frozen = true;
			GameScreen2 pMs = (GameScreen2)game2.getFontManager().findByType(GameScreen2.class);
			if (pMs != null) {
				pMs.setPaused(false);
				pMs.menuEnabled = false;
			}
			if (AvatarLoader.instance != null) {
				KisekaeTask.instance.clear();
			}
			CommandReader.applyCurrentStats(player, true);
			KisekaeTask.instance.cooldown = 30000;
			game2.currentScene.addHandler(this);
			// Registers at once if skills are ready and no loads are queued; otherwise state 5 in
			// update does it later.
			if (this.tickCount < 0 && SkillList.dirty && this.pendingLoads.size() == 0) {
				SaveManager.instance.clearTimestamp();
				SaveManager.instance.addClient(this);
				this.tickCount = 0;
			}
			this.lastPoints = (PetRoster.instance.activePet != null) ? PetRoster.instance.levelProgress[PetRoster.instance.currentIndex()] : 0;
			result = true;
		}
		return result;
	}

	protected void readMembers(DataInputStream in) throws IOException
	{
		// A unit whose targetNpc is the player stands for the local pet: the pet adopts its id,
		// its enabled2 is saved and forced true, and the pet itself is added.
		int I = in.readUnsignedByte();
		for (int i = 0; i < I; i++) {
			System.out.println("recieve_memberS() i == " + i);
			ChaseAi pc = this.readUnit((DataInput) in);
			if (pc.targetNpc == this.player) {
				this.savedAutoFlag = this.target.enabled2;
				this.target.turnCounter = pc.turnCounter;
				this.target.enabled2 = true;
				this.addMember(Game2.instance, this.target);
			} else if (pc.turnCounter != PlayerActor.instance.turnCounter) {
				world.addNode(pc);
				this.addMember(Game2.instance, pc);
			}
		}
		// A pet the server did not include is dropped as the target.
		if (this.target != null && !this.members.contains(this.target)) {
			this.target = null;
		}
	}

	public void writeHeader(DataOutput out) throws IOException
	{
		// The active flag is always sent; the totals and end marker follow only when active.
		out.writeBoolean(this.isActive2());
		if (isActive2()) {
			out.writeInt(primaryDamage);
			out.writeInt(this.pendingDamage);
			out.writeByte(0);
			ProtocolIo.writeEndMarker(out);
		}
	}

	protected void writeUnitWithCommand(DataOutput out, Actor pc) throws IOException
	{
		// Snapshots the current stats into firstList and clears visible before the rebuild, so the
		// unit is sent from its present values. A failing rebuild is logged, and the unit is still
		// written.
		pc.model2.firstList.copyFrom(pc);
		pc.model2.visible = false;
		try {
			BattleImpl.resetUnitTurn(pc);
		} catch (Exception e) {
			Game2.logException(Messages.lookup(242), e);
		}
		// Type 2 for aggressive units and 1 otherwise, matching the type byte readUnit branches
		// on.
		out.writeByte(pc.isAggressive() ? 2 : 1);
		this.writeUnit(out, pc);
		if (pc.isAggressive()) {
			out.writeInt(pc.accuracy);
			// Assumes aggressive units are ChaseAi with a targetNpc set.
			out.writeInt(((ChaseAi)pc).targetNpc.turnCounter);
			out.writeByte(pc.actionCodes.length);
			for (int i = 0; i < pc.actionCodes.length; ++i) {
				out.writeLong(pc.actionCodes[i]);
			}
		} else {
			out.writeByte(pc.hairStyle);
			out.writeByte(pc.faceStyle);
			out.writeByte(pc.bodyStyle);
			out.writeShort(pc.accessory);
			out.writeByte(pc.gender);
			out.writeByte(pc.actionCodes.length);
			for (int i = 0; i < pc.actionCodes.length; ++i) {
				out.writeLong(pc.actionCodes[i]);
			}
		}
	}

	@Override
	public void render(GameEngine game2)
	{
		if (this.state < 0) {
			return;
		}
		Canvas2 g = game2.currentLayer;
		// The countdown banner is drawn only while the player is dying.
		if (this.player.dying) {
			this.updateTimer(g);
		}
		battleUi.update(game2);
		super.render(game2);
	}

	void processTurn(GameEngine game2, Camera camera)
	{
		// index 1 means the command menu stays closed; it becomes 0 only when nothing from the
		// player is pending.
		int index = 1;
		// The first frame of state 4 starts the battle and the player's timer.
		if (this.elapsed == 0) {
			this.onBattleStart(game2);
			this.playerInBattle = true;
			this.player.started = true;
			this.player.elapsedTime = 0;
			game2.inputState.fadeOut();
			game2.inputState.startFade();
		}
		int N = 0;
		for (int k = 0; k < this.members.size(); k++) {
			Actor pc = (Actor)this.members.elementAt(k);
			if (!pc.immortal) {
				if (!pc.dying) {
					++N;
				}
			}
		}
		// A dying player has up to 120000 ms (reset when mark is negative) before forceTimeout
		// closes the battle.
		if (this.player.dying) {
			if (this.mark < 0) {
				this.mark = 120000;
			}
			this.mark = Math.max(this.mark - Game2.frameInterval, 0);
			if (this.mark <= 0) {
				this.forceTimeout();
			}
		} else if (this.speed <= 0 && this.player.ready) {
			// When flag is set and no active enemies remain, the battle moves to victory (state
			// 7).
			if (!this.flag || this.activeMembers.size() != 0) {
				// k is 1 when local commands are queued. The scan keeps index at 1 if log already
				// holds a player command, and otherwise uses k.
				int k = (this.commands.size() > 0) ? 1 : 0;
				int k3 = 0;
				while (true) {
					if (k3 >= this.log.size()) {
						// プレイヤーの行動が記録に無いときだけ送信待ちの有無を使う
						index = k;
						break;
					}
					BattleCommand command = (BattleCommand)this.log.elementAt(k3);
					if (command.actor == this.player) {
						break;
					}
					k3++;
				}
				if (this.speed <= 0 && this.activeMembers.size() > 0 && !Stats.current.flagO && this.player.ready && index == 0) {
					Actor pc2 = (Actor)this.activeMembers.elementAt(0);
					this.battleUi.openCommandMenu(this.player, pc2);
				}
			} else {
				this.state = 7;
			}
		}
	}

	boolean tryApplyCommand(BattleCommand command)
	{
		// Returns false for interrupted commands or when the animator refuses to start; null
		// targets become an empty array.
		if (command.isInterrupted()) {
			return false;
		}
		WazaAction action = this.requireMember(command.actorId).animator;
		if (!action.start(command.waza, (command.targets != null) ? command.targets : new Actor[0], command.argument, false)) {
			return false;
		}
		action.needsRecord = false;
		action.repeatsLeft = command.repeatCount;
		action.hasActed = true;
		if (command.item != null) {
			action.pendingItem = command.item;
			action.isItem = true;
			action.label = command.item.item.name;
		}
		return true;
	}

	protected void runCommand(BattleCommand command)
	{
		int index = 0;
		if (command.isInterrupted()) {
			return;
		}
		Actor pc = this.requireMember(command.actorId);
		// A dead or removed actor may only run waza 0; anything else throws.
		if ((pc.dying || pc.removed) && command.waza.id != 0) {
			throw new RuntimeException();
		}
		if (command.actor == null) {
			command.actor = this.requireMember(command.actorId);
		}
		// Targets are resolved from ids once. A missing flagged target is removed from every
		// parallel array at k, the arrays shrink by one, and k steps back: ids [5,7,9] with 7
		// missing become [5,9], then 9 is checked. A missing unflagged target is handed to
		// requireMember.
		if (command.targets == null) {
			command.targets = new Actor[command.targetIds.length];
			for (int k = 0; k < command.targetIds.length; k++) {
				command.targets[k] = this.findMember(command.targetIds[k]);
				if (command.targets[k] == null) {
					if (command.isTargetFlagged(k)) {
						GeneralUtil.removeByteAt(command.targetFlags, 0, command.targetIds.length, k);
						GeneralUtil.removeObjectAt(command.targetPoints, 0, command.targetIds.length, k);
						GeneralUtil.removeObjectAt(command.targetValues, 0, command.targetIds.length, k);
						GeneralUtil.removeByteAt(command.extraFlags, 0, command.targetIds.length, k);
						GeneralUtil.removeObjectAt(command.targetHitMask, 0, command.targetIds.length, k);
						GeneralUtil.removeIntAt(command.targetIds, 0, command.targetIds.length, k);
						GeneralUtil.removeObjectAt(command.targets, 0, command.targetIds.length, k);
						int len = command.targetIds.length - 1;
						command.targets = (Actor[])GeneralUtil.copyObjects(new Actor[len], command.targets, 0, len);
						command.targetIds = GeneralUtil.copyInts(new int[len], command.targetIds, 0, len);
						--k;
					} else {
						this.requireMember(command.targetIds[k]);
					}
				}
			}
		}
		WazaAction action = command.actor.animator;
		Actor e = command.actor;
		if (e.dying || e.removed) {
			if (command.waza.id != 0) {
				throw new RuntimeException();
			}
		} else {
			// The animation must be running after this, whether it was started now or earlier;
			// otherwise the command fails.
			if (e.ready) {
				this.tryApplyCommand(command);
			}
			if (!e.animator.isActive()) {
				throw new RuntimeException();
			}
			// Status ticking errors are rethrown wrapped with message 241.
			try {
				BattleImpl.applyUnitTurn(e);
			} catch (Exception e2) {
				throw new WrappedException(e2, Messages.lookup(241));
			}
			// For the player's uncancelled command, energy gained locally is taken back when the
			// skill is special, and gainedEnergy is cleared either way.
			if (command.actor == this.player && !command.isCancelled()) {
				if (this.gainedEnergy != 0 && Waza.isSpecial(command.waza.id)) {
					Battle.addEnergyCapped(command.actor, -this.gainedEnergy);
				}
				this.gainedEnergy = 0;
			}
			// A cancelled command restarts the animation with the server's skill and targets.
			if (command.isCancelled()) {
				action.finish();
				if (!action.start(command.waza, command.targets, command.argument, false)) {
					throw new RuntimeException();
				}
			}
			action.needsRecord = false;
			action.repeatsLeft = command.repeatCount;
			action.hasActed = false;
			// Immortal units always get counter 0.
			action.counter = (!command.actor.immortal) ? command.counter : index;
			action.stateFlags = command.flags;
			// Per-target results are copied to the animator only when the server sent target
			// points.
			if (command.targetPoints != null) {
				action.targets = command.targets;
				action.targetHits = command.targetPoints;
				action.targetValues = command.targetValues;
				action.targetFlags = command.targetFlags;
				action.targetExtra = command.extraFlags;
			}
			if (action.waza.id != command.waza.id) {
				action.waza = command.waza;
				action.label = command.waza.name;
			}
			// Player repeats are requeued with one fewer repeat and a new id: 2 queues 1, which
			// queues 0, which stops.
			if (command.actorId == this.player.turnCounter && command.repeatCount > 0) {
				BattleCommand command2 = new BattleCommand(this.nextCommandId++, this.player, command.waza, command.targets, command.argument);
				command2.repeatCount = command.repeatCount - 1;
				this.commands.addElement(command2);
			}
			this.hitCount = command.counter;
			// With more than four commands backlogged, the animator skips its wait to catch up.
			if (this.log.size() > 4) {
				action.skipWait = true;
			}
			if (DebugFlags.developerMode && BattleImpl.logCommands) {
				this.dumpCommand("exec", command);
			}
		}
	}

	/**
	 * Intentionally empty hook for data after the delta chunk.
	 */
	protected void readExtra(DataInputStream in)
	{
	}

	/** 戦闘開始の処理 */
	public void onBattleStart(GameEngine game2)
	{
		int index = 0;
		Camera2 camera = Camera2.current;
		if (Game2.fastMode) {
			this.dirty = true;
		}
		FieldScene.current.resetTargets();
		RenderStage.count = 1;
		Actor.frozen = false;
		this.pendingError = null;
		KisekaeTask.instance.cooldown = 0;
		FieldScene.current.setSubMap(true);
		camera.hasFlag = true;
		camera.frozen = true;
		// Fixed battle camera placement; initialize applies these settings.
		camera.focusPoint.set(20.73F, 1.14F, 15.72F);
		camera.followTargetEnabled = false;
		camera.zoom = 10.685F;
		camera.maxDistance = 318.554F;
		camera.minDistance = -4.82F;
		camera.invertYaw = false;
		camera.lastFrameTime = -0.065F;
		camera.initialize();
		this.player.applyPendingMove();
		this.player.vehicle = this;
		this.battleUi.resume();
		// The player's entry action moves it to slot 0.
		this.actionQueue.actionEntries.addElement(new BattleApproachAction(this.player, null, this.slots[0], this.slotAngles[0]));
		if (this.label.equals(BattleConfig.bgmPath)) {
			BgmPlayer.instance.playMainBgm();
		} else {
			BgmPlayer.instance.play(FieldScene.current.mapData, this.label);
		}
		// Resets the countdown to 120000 ms (two minutes).
		this.mark = 120000;
		this.log.removeAllElements();
		this.commands.removeAllElements();
		if (DebugFlags.developerMode) {
			Game2.instance.handleOptions(GameLog.memorySnapshots("bat_start"));
		}
		Game2.instance.sendSceneEvent(Messages.lookup(228));
		// Announces enemy groups by name and level. The inner loop breaks if an earlier duplicate
		// exists, so only the first of a group announces, with the group size: three matching
		// units announce once with 3.
		for (int k = 0; k < this.activeMembers.size(); k++) {
			Actor pc = (Actor)this.activeMembers.elementAt(k);
			int N = 0;
			for (int k3 = 0; k3 < this.activeMembers.size(); k3++) {
				Actor pc2 = (Actor)this.activeMembers.elementAt(k3);
				if (pc2.displayName.equals(pc.displayName)) {
					if (pc2.level2 == pc.level2) {
						if (k3 < k) {
							break;
						}
						++N;
					}
				}
			}
			if (N > 0) {
				Game2.instance.playSound(1, pc.displayName + " Lv" + pc.level2 + " \uff58 " + N);
			}
		}
		// Runs hitTest once for each member.
		while (index < this.members.size()) {
			Actor pc3 = (Actor)this.members.elementAt(index++);
			Game2.instance.hitTest(pc3, 0.0f, null);
		}
		game2.resetStats = true;
	}

	/** Frees what only the battle held: the item resources it queued and its running actions and effects. */
	protected void releaseResources()
	{
		this.effects.removeAllElements();
		this.actionQueue.effects.removeAllElements();
	}

	/** 戦闘終了の処理 */
	public void onBattleEnd(GameEngine game2)
	{
		Camera2 camera = Camera2.current;
		// State -1 is set first so update and render stop doing frame work.
		this.dirty = false;
		this.pendingLoads.removeAllElements();
		this.state = -1;
		KisekaeTask.instance.cooldown = 0;
		Actor.frozen = false;
		FieldScene.current.setSubMap(false);
		// Each call removes element 0 from members, so the loop ends once all are gone.
		while (this.members.size() > 0) {
			Actor pc = (Actor) this.members.elementAt(0);
			pc.effectMode = false;
			this.onMemberRemoved(pc);
		}
		while (!this.pool.isEmpty()) {
			world.removeNode((Scene) this.pool.firstElement());
			this.pool.removeElementAt(0);
		}
		// Any active members still listed are disposed and removed from the world.
		for (int k = 0; k < this.activeMembers.size(); k++) {
			Actor pc2 = (Actor)this.activeMembers.elementAt(k);
			pc2.removed = true;
			pc2.dispose();
			world.removeNode((Scene) pc2);
		}
		camera.hasFlag = false;
		this.actionQueue.restoreCamera(camera);
		CommandReader.applyCurrentStats(this.player, true);
		this.members.removeAllElements();
		this.activeMembers.removeAllElements();
		this.player.started = false;
		// player and partner are cleared here, so later frames rely on the state guard.
		this.partner = (this.player = null);
		RenderStage.count = 0;
		SaveManager.instance.removeClient(this);
		GameScreen2 pMs = (GameScreen2)game2.getFontManager().findByType(GameScreen2.class);
		if (pMs != null) {
			pMs.refreshChannel();
			pMs.setPaused(true);
			pMs.menuEnabled = true;
		}
		this.releaseResources();
		if (this.battleUi != null) {
			this.battleUi.resetCommand();
			this.battleUi.dispose();
			this.battleUi = null;
		}
		BgmPlayer.instance.stop();
		BgmPlayer.instance.playSubBgm();
		this.log.removeAllElements();
		this.commands.removeAllElements();
		if (DebugFlags.developerMode) {
			Game2.instance.handleOptions(GameLog.memorySnapshots("bat_end"));
		}
		// Unregisters this handler, so no further input reaches the battle.
		game2.getFontManager().removeHandler(this);
		ScriptController.instance.checkBatEnd(game2);
		game2.resetStats = true;
	}

	@Override
	public boolean isActive()
	{
		// Stays active while the result UI is still open after the battle proper.
		return this.isActive2() || (this.battleUi != null && this.battleUi.isOpen());
	}

	protected void finishBattle()
	{
		// Stops state exchange; a dying player loses damage totals and items before the result
		// menu opens.
		SaveManager.instance.removeClient(this);
		if (this.player.dying) {
			this.primaryDamage = 0;
			this.pendingDamage = 0;
			this.targetSet.clear();
		}
		this.effects.removeAllElements();
		this.battleUi.openResultMenu();
	}

	public void forceTimeout()
	{
		// Jumps straight to the closing fade, with elapsed at 0 so its entry branch runs.
		FieldScene.current.active = true;
		this.state = 6;
		this.elapsed = 0;
	}

	protected void processQueues()
	{
		// When flag is set and log is empty, local commands are dropped and animations that have
		// acted are finished.
		this.actionQueue.advancePhase(this.members);
		if (this.flag && this.log.size() == 0) {
			this.commands.removeAllElements();
			for (int k = 0; k < this.members.size(); k++) {
				Actor pc = (Actor)this.members.elementAt(k);
				if (pc.animator.isActive() && pc.animator.hasActed) {
					pc.animator.finish();
				}
			}
		}
		// At most one log command per frame, and only when speed is 0, so join and leave pauses
		// hold back the rest.
		if (this.speed <= 0 && this.log.size() > 0) {
			BattleCommand command = (BattleCommand)this.log.elementAt(0);
			this.log.removeElementAt(0);
			this.executeCommand(command);
		}
		for (int k = 0; k < this.commands.size(); k++) {
			BattleCommand command = (BattleCommand)this.commands.elementAt(k);
			if (command.actor.ready && this.tryApplyCommand(command)) {
			}
		}
		// Idle members start their next logged action early; the full run comes when
		// executeCommand reaches it.
		for (int k = 0; k < this.members.size(); k++) {
			Actor pc = (Actor)this.members.elementAt(k);
			if (!pc.animator.isActive()) {
				BattleCommand command = null;
				for (int j = 0; j < this.log.size(); j++) {
					command = (BattleCommand)this.log.elementAt(j);
					if (command.kind == 0 && command.actorId == pc.turnCounter) {
						break;
					}
					command = null;
				}
				if (command != null && !command.isCancelled()) {
					this.tryApplyCommand(command);
				}
			}
		}
		// Errors raised elsewhere are handled here, once per frame, by entering the wait state.
		if (this.pendingError != null) {
			Game2.logDebugException(Messages.lookup(238), this.pendingError);
			this.pendingError = null;
			this.enterWaitState();
		}
	}
}
