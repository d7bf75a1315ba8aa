/*
 * Builds and parses the player-state chunk with id 1000 through one shared instance. save bumps
 * per-section counters and then writes one of two layouts chosen by GameEngine.soundOn. The short
 * layout covers commands, combat, mount, appearance, emotes, level and pet state. The long layout
 * adds stats, unit data, items, inventory, tracking settings, quests and position. Some sections
 * are sent only when a current revision differs from a baseline that reset or load recorded. load
 * reads the matching layout, discards many fields and stores the received revisions as those
 * baselines.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class PlayerInfoPacket implements Persistable
{
	/**
	 * Shared instance used by callers instead of constructing new packets.
	 */
	public static PlayerInfoPacket instance = new PlayerInfoPacket();
	protected short lastSessionId;
	protected short lastContentRevision;
	protected short seqD;
	protected short seqE;
	protected short seqF;
	protected short seqG;
	protected short sequence;
	protected short countI;
	protected short countJ;
	short countK;
	protected short counterM;
	/**
	 * Part keys seen at the last save; it starts empty so the first differing comparison bumps the
	 * player's revision.
	 */
	long[] lastStatValues;
	public ItemStack[] slots;

	public PlayerInfoPacket()
	{
		this.lastStatValues = new long[0];
		this.slots = new ItemStack[14];
	}

	/**
	 * Records the current session id and inventory list version as baselines and zeroes most
	 * counters; countI and countK keep their values.
	 */
	public void reset()
	{
		this.lastSessionId = SystemData.instance.sessionId;
		this.lastContentRevision = Inventory2.instance.listVersion;
		this.sequence = 0;
		this.seqD = 0;
		this.seqE = 0;
		this.seqF = 0;
		this.seqG = 0;
		this.countJ = 0;
		this.counterM = 0;
	}

	@Override
	public void save(DataOutput out) throws IOException
	{
		if (ProtocolIo.enabled)
		{
			System.out.println("PlayerInfoUpdate.send()");
		}
		Actor player = PlayerActor.instance;
		QuestManager quest = QuestManager.getInstance();
		ItemBag bag = Inventory2.instance.bag;
		// Counters go up before anything is written, so the first save after reset sends 1 for
		// each, for example sequence 0 becomes 1.
		++this.sequence;
		++this.seqD;
		++this.seqE;
		++this.seqF;
		++this.seqG;
		++this.counterM;
		// When the part keys differ, the array reference is stored rather than a copy, and the
		// player's skin revision goes up.
		if (!AvatarLoader.sameParts(PlayerActor.instance.actionCodes, this.lastStatValues))
		{
			this.lastStatValues = PlayerActor.instance.actionCodes;
			++PlayerActor.instance.revision;
		}
		// Chunk id that load checks with expectChunkId.
		ProtocolIo.writeUShort(out, 1000);
		out.writeShort(this.sequence);
		if (GameEngine.soundOn)
		{
			PlayerUpdateCommandBuffer.instance.writeCommands(out);
			player.saveCombatWithId(this.seqE, out);
			// The mounted section exists only from this client version on; load applies the same
			// threshold when skipping fields.
			if (GameTuusinUtil.clientVersion >= 11062208)
			{
				player.saveMountedWithId(this.counterM, out);
			}
			out.writeBoolean(true);
			AvatarLoader.writeAppearance(out, PlayerActor.instance);
			ProtocolIo.writeEndMarker(out);
			ProtocolIo.writeEndMarker(out);
			GameTuusinUtil.writeIfEnabled(this.seqG, player, out);
			EmoManager.instance.save(out);
			out.writeBoolean(false);
			LevelStatus.current.writeExtra(out);
			PetRoster.instance.writeState(out);
			ProtocolIo.writeEndMarker(out);
		}
		else
		{
			player.saveStatsWithId((int) this.seqD, out);
			if (SystemData.instance.sessionId != this.lastSessionId)
			{
				;
			}
			out.writeBoolean(true);
			out.writeShort(SystemData.instance.sessionId);
			GameTuusinUtil.writeUnitData(out, player, SystemData.instance);
			ProtocolIo.writeEndMarker(out);
			LevelStatus.current.writeItems(out);
			player.saveCombatWithId(this.seqE, out);
			out.writeBoolean(true);
			++this.countI;
			out.writeShort(this.countI);
			out.writeShort(player.statusFlags);
			out.writeByte(0);
			ProtocolIo.writeEndMarker(out);
			ProtocolIo.writeEndMarker(out);
			out.writeBoolean(true);
			out.writeShort(this.sequence);
			BattleCamera.writeUnit(out, player);
			out.writeBoolean(player.hasDefense);
			out.writeByte(player.chainIndex);
			ProtocolIo.writeEndMarker(out);
			ProtocolIo.writeEndMarker(out);
			out.writeBoolean(false);
			ProtocolIo.writeEndMarker(out);
			// The flag tells the reader whether a list version and its entries follow. For
			// example, baseline 5 against current 6 writes true, 6 and the entries.
			boolean contentChanged;
			if (Inventory2.instance.listVersion != this.lastContentRevision)
			{
				contentChanged = true;
			}
			else
			{
				contentChanged = false;
			}
			out.writeBoolean(contentChanged);
			if (contentChanged)
			{
				out.writeShort(Inventory2.instance.listVersion);
				Inventory2.instance.writeEntries(out);
			}
			ProtocolIo.writeEndMarker(out);
			player.saveStatsWithShortId(this.seqF, out);
			Inventory2.instance.writeHeader(out);
			bag.writeItems(out, false);
			bag.writeDeleted(out);
			Inventory2.instance.writeEquipment(out);
			Inventory2.instance.writeChanges(out);
			GameTuusinUtil.writeIfEnabled(this.seqG, player, out);
			out.writeBoolean(false);
			ProtocolIo.writeEndMarker(out);
			this.writeSettings(out, player);
			EmoManager.instance.save(out);
			// Quests count as changed when the revision differs from the saveRevision that load
			// stored. Either way, both quest sections start with a flag and end with markers, so
			// the layout stays aligned.
			final boolean questChanged = QuestManager.getInstance().saveRevision != QuestManager.getInstance().revision;
			if (questChanged)
			{
				out.writeBoolean(true);
				out.writeShort(QuestManager.getInstance().revision);
				QuestManager.getInstance().save(out, false);
				ProtocolIo.writeEndMarker(out);
				ProtocolIo.writeEndMarker(out);
				out.writeBoolean(true);
				out.writeShort(QuestManager.getInstance().revision);
				QuestManager.getInstance().saveRegisters(out);
				ProtocolIo.writeEndMarker(out);
				ProtocolIo.writeEndMarker(out);
			}
			else
			{
				out.writeBoolean(false);
				ProtocolIo.writeEndMarker(out);
				out.writeBoolean(false);
				ProtocolIo.writeEndMarker(out);
			}
			BattleImpl.getInstance().writeHeader(out);
			out.writeBoolean(false);
			LevelStatus.current.writeExtra(out);
			PetRoster.instance.writeState(out);
			++this.countJ;
			out.writeBoolean(true);
			out.writeShort(this.countJ);
			// Only the low 16 bits of the base time fit in this short.
			out.writeShort(ProtocolIo.lowWordOf(SystemData.instance.baseTime));
			out.writeFloat(SystemData.instance.lock.getX());
			out.writeFloat(SystemData.instance.lock.getY());
			out.writeFloat(SystemData.instance.lock.getZ());
			++this.countK;
			out.writeBoolean(true);
			out.writeShort(this.countK);
			out.writeByte(PetRoster.instance.trainCount);
			out.writeInt(PetRoster.instance.hungerBonus);
			ProtocolIo.writeEndMarker(out);
			// Checks inventory uids for duplicates after all the data has been written.
			Inventory2.instance.checkDuplicateUids(StringTable.lookup(43));
		}
	}

	/**
	 * Writes the current field scene's tracking block. A tracking flag is followed, when set, by
	 * the tracked id, then either the size or the image's item id, then a target flag, the turn
	 * counter and the rank. When tracking is on, trackedTarget must be non-null because it is
	 * dereferenced.
	 */
	void writeSettings(DataOutput out, Actor player) throws IOException
	{
		boolean defaultFlag = false;
		FieldScene instance = FieldScene.current;
		out.writeBoolean(instance.tracking);
		if (instance.tracking)
		{
			out.writeShort(instance.trackedId);
			boolean noImage;
			if (instance.trackedImage == null)
			{
				noImage = true;
			}
			else
			{
				noImage = false;
			}
			out.writeBoolean(noImage);
			if (noImage)
			{
				out.writeShort(instance.trackedSize);
				ProtocolIo.writeEndMarker(out);
			}
			else
			{
				out.writeInt(instance.trackedImage.itemId);
				ProtocolIo.writeEndMarker(out);
			}
			Actor actor = instance.trackedTarget;
			boolean targetFlag;
			// The target flag is false only for a non-player actor that cannot die. The player, or
			// any actor that can die, writes true.
			if (!actor.canDie() && actor != PlayerActor.instance)
			{
				targetFlag = defaultFlag;
			}
			else
			{
				targetFlag = true;
			}
			out.writeBoolean(targetFlag);
			out.writeInt(actor.turnCounter);
			out.writeInt(instance.trackedRank);
			ProtocolIo.writeEndMarker(out);
		}
		ProtocolIo.writeEndMarker(out);
	}

	/**
	 * Reads the server's reply in the layout chosen by soundOn; the shown paths always return
	 * true, and read errors surface as IOException.
	 */
	@Override
	public boolean load(DataInputStream in) throws IOException
	{
		int i = 0;
		ProtocolIo.expectChunkId(in, 1000);
		ProtocolIo.readSignedByte(in);
		if (GameEngine.soundOn)
		{
			PlayerUpdateCommandBuffer.instance.applyCommands(in);
			LevelStatus.current.statB = in.readInt();
			LevelStatus.current.statC = in.readByte();
			LevelStatus.current.statD = in.readInt();
			in.readShort();
			in.readShort();
			if (GameTuusinUtil.clientVersion >= 11062208)
			{
				in.readShort();
			}
			in.readShort();
			in.readShort();
			// A negative value leaves extraL alone. Any other value that differs from extraL bumps
			// fileFlags before replacing it, for example 3 against 2 bumps fileFlags and stores 3.
			byte differ = in.readByte();
			// Unsigned count of 0 to 255 longs, which are read and discarded.
			int count = in.readUnsignedByte();
			i = 0;
			while (i < count)
			{
				in.readLong();
				++i;
			}
			ProtocolIo.expectEndMarker(in);
			QuestManager quests = QuestManager.getInstance();
			ItemBag bag = Inventory2.instance.bag;
			if (differ >= 0)
			{
				if (differ != LevelStatus.current.extraL)
				{
					LevelStatus.current.fileFlags++;
				}
				LevelStatus.current.extraL = differ;
			}
		}
		else
		{
			LevelStatus.current.statB = in.readInt();
			LevelStatus.current.statC = in.readByte();
			LevelStatus.current.statD = in.readInt();
			in.readShort();
			in.readShort();
			in.readShort();
			// These values stay in locals and are applied only after the end marker has been
			// checked.
			short savedChangeCount = in.readShort();
			in.readShort();
			in.readShort();
			in.readShort();
			in.readShort();
			short contentRevision = in.readShort();
			in.readShort();
			Inventory2.instance.bag.readDeleted(in);
			short statsValue = in.readShort();
			short inventoryFlags = in.readShort();
			in.readShort();
			in.readShort();
			short questRevision = in.readShort();
			in.readShort();
			byte extraValue = in.readByte();
			int count = in.readUnsignedByte();
			for (; i < count; ++i)
			{
				in.readLong();
			}
			PetRoster.instance.readMeta(in);
			this.countJ = in.readShort();
			this.countK = in.readShort();
			ProtocolIo.expectEndMarker(in);
			QuestManager quests = QuestManager.getInstance();
			ItemBag bag2 = Inventory2.instance.bag;
			// This becomes the baseline the next save compares the quest revision against.
			quests.saveRevision = questRevision;
			LevelStatus.current.savedChangeCount = savedChangeCount;
			Inventory2.instance.equipment.sizeHint = statsValue;
			Inventory2.instance.savedChangeCount = inventoryFlags;
			// Feeds the contentChanged test in the next save.
			this.lastContentRevision = contentRevision;
			if (extraValue >= 0)
			{
				if (extraValue != LevelStatus.current.extraL)
				{
					LevelStatus.current.fileFlags++;
				}
				LevelStatus.current.extraL = extraValue;
			}
		}
		return true;
	}
}
