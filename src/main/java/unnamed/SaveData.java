/*
 * Drives three server exchanges about saved item data by registering tasks with TeikiController
 * and removing them once the reply has been parsed. writeState and finishLoad use chunk 1012,
 * writeTimeSlot and restoreWorld use 1013, and writeMapState and restoreMap use 1014. startSave
 * takes the player info packet out of the client list, and restoreWorld or restoreMap put it back.
 * restoreWorld adds the returned items to the bag, and restoreMap rereads bag and level state and
 * throws an Error when the bag signature or uid counters disagree. Several wire formats branch on
 * the client version threshold 11062200.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class SaveData {

	public int slotUnused;

	public int format;

	public int mode;

	Persistable saveTask;

	public Persistable loadTask;

	public Persistable unloadTask;

	public int saveResult;

	public int loadResult;

	public int status;

	public boolean loaded;

	public int[] itemIds;

	public ItemType[] items;

	public long[] keys;

	public short[] types;

	public short[] levels;

	ItemStack owner;

	public String[] names;

	public int size;

	public boolean finished;

	public SaveData()
	{
		this.format = 1;
		this.saveKey = StringTable.lookup(251);
	}

	String saveKey;

	long startTime;

	long expectedTime;

	long savedTime;

	boolean wasPlaying;

	int slot;

	/**
	 * Reads format and mode, then a count-prefixed list of entries. Fresh arrays replace the old
	 * ones, and itemIds and names are copied from each parsed ItemType. Afterwards size equals the
	 * count and loaded is true.
	 */
	private void readState(DataInput input) throws IOException
	{
		this.format = input.readUnsignedShort();
		this.mode = input.readUnsignedShort();

		int count = input.readUnsignedShort();
		this.itemIds = new int[count];
		this.items = new ItemType[count];
		this.keys = new long[count];
		this.names = new String[count];
		this.levels = new short[count];
		this.types = new short[count];

		for (int index = 0; index < count; index++) {
			this.keys[index] = input.readLong();
			this.items[index] = ItemType.readItem(input);
			// The type is read as a signed byte and widened to short, so values above 127 arrive
			// negative.
			this.types[index] = (short) input.readByte();
			this.levels[index] = input.readShort();
			this.itemIds[index] = this.items[index].itemId;
			this.names[index] = this.items[index].name;
		}

		this.size = count;
		this.loaded = true;
	}

	public void startLoad()
	{
		this.startLoadSlot(0);
	}

	public void startLoadSlot(int slot)
	{
		this.loaded = false;
		this.slot = slot;

		// The task is kept so that finishLoad can deregister it.
		this.loadTask = new PacketDelegate(6, this);
		TeikiController.instance.addClient(this.loadTask);
	}

	public void startSave(long startTime)
	{
		this.startTime = startTime;
		// The save slot comes from mode, the value readState last read.
		this.slot = this.mode;
		// savedTime records the bag signature now so that restoreWorld can tell whether the bag
		// changed in the meantime.
		this.savedTime = Inventory2.instance.bag.getSignature();

		// wasPlaying keeps the result of removeClient so that restoreWorld re-adds the player info
		// packet only if it had been registered.
		this.wasPlaying = TeikiController.instance.removeClient(PlayerInfoPacket.instance);

		this.unloadTask = new PacketDelegate(8, this);
		TeikiController.instance.addClient(this.unloadTask);
	}

	public void writeState(DataOutput output) throws IOException
	{
		ProtocolIo.writeUShort(output, 1012);

		// Older clients send the bag signature, newer ones a hash of the bag
		if (GameTuusinUtil.clientVersion < 11062200) {
			output.writeLong(Inventory2.instance.bag.getSignature());
		}
		output.writeShort(this.slot);
		if (GameTuusinUtil.clientVersion >= 11062200) {
			output.write(Inventory2.instance.bag.computeHash());
		}
		ProtocolIo.writeEndMarker(output);
	}

	public boolean finishLoad(DataInputStream input) throws IOException
	{
		ProtocolIo.expectChunkId(input, 1012);
		this.loadResult = ProtocolIo.readUnsignedByte(input);
		// State is read only on result 0; any other result leaves the previous arrays in place.
		if (this.loadResult == 0) {
			this.readState(input);
		}

		ProtocolIo.expectEndMarker(input);
		TeikiController.instance.removeClient(this.loadTask);
		this.loadTask = null;
		return true;
	}

	public void writeTimeSlot(DataOutput output) throws IOException
	{
		// The player info packet must already be removed, as startSave does, or this throws an
		// Error.
		if (TeikiController.instance.containsClient(PlayerInfoPacket.instance)) {
			throw new Error();
		}
		ProtocolIo.writeUShort(output, 1013);
		output.writeLong(this.startTime);
		output.writeShort(this.slot);
	}

	public boolean restoreWorld(DataInputStream input) throws IOException
	{
		ItemBag bag = Inventory2.instance.bag;
		ProtocolIo.expectChunkId(input, 1013);
		this.status = ProtocolIo.readUnsignedByte(input);
		if (this.status == 0) {
			Inventory2.instance.readHeader(input);
			// A status of 2 marks that the bag signature changed since startSave.
			if (this.savedTime != bag.getSignature()) {
				this.status = 2;
			}

			// Newer clients get neither the signature nor the saved version, so the later checks are
			// made only for older clients.
			long sig = 0L;
			if (GameTuusinUtil.clientVersion < 11062200) {
				sig = input.readLong();
				bag.savedVersion = input.readShort();
			}

			int count = input.readUnsignedShort();

			for (int index = 0; index < count; index++) {
				ItemStack item;
				if (GameTuusinUtil.clientVersion < 11062200) {
					item = CoreSynthesis.instance.readCore(input);
				} else {
					item = CoreSynthesis.instance.readCoreItem(input);
				}
				bag.addItem(item);
				// Each added item plays a sound effect whose message has $ItemName replaced with
				// the item name.
				GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(252), "$ItemName", item.item.name), 8);
			}

			this.readState(input);
			// These two version and signature checks run only when sound is off and the client
			// version is below the threshold.
			if (!GameEngine.soundOn && GameTuusinUtil.clientVersion < 11062200 && bag.version != bag.savedVersion) {
				this.status = 2;
			}
			if (!GameEngine.soundOn && GameTuusinUtil.clientVersion < 11062200 && bag.getSignature() != sig) {
				this.status = 2;
			}
		}

		ProtocolIo.expectMarker(input, "2");

		// The player packet is restored whatever the status turned out to be.
		if (this.wasPlaying) {
			TeikiController.instance.addClient(PlayerInfoPacket.instance);
		}
		TeikiController.instance.removeClient(this.unloadTask);
		this.unloadTask = null;

		return true;
	}

	public void writeMapState(DataOutput output) throws IOException
	{
		ItemStats item = (ItemStats) this.owner.item;
		ProtocolIo.writeUShort(output, 1014);
		output.writeLong(this.owner.uid);
		output.writeInt(item.power);
		output.writeInt(item.durability);
		output.writeInt(item.weight2);
		if (GameTuusinUtil.clientVersion < 11062200) {
			output.writeLong(Inventory2.instance.bag.getSignature());
		}
		if (GameTuusinUtil.clientVersion >= 11062200) {
			output.write(Inventory2.instance.bag.computeHash());
		}
		ProtocolIo.writeEndMarker(output);
	}

	public boolean restoreMap(DataInputStream input) throws IOException
	{
		LevelStatus status = LevelStatus.current;
		Inventory2 inventory = Inventory2.instance;
		ItemBag bag = inventory.bag;

		ProtocolIo.expectChunkId(input, 1014);
		this.saveResult = ProtocolIo.readUnsignedByte(input);

		int hasExpired = 0;

		if (this.saveResult == 0) {
			// The signature is taken before the items are reread and is compared with expectedTime
			// below.
			long currentTime = bag.getSignature();
			hasExpired = input.readUnsignedByte();
			int width = input.readInt();
			int height = input.readInt();
			ProtocolIo.expectEndMarker(input);

			if (GameTuusinUtil.clientVersion < 11062200) {
				long actual = input.readLong();

				// The signature is consumed, a mismatch is not acted upon
				if (actual != bag.getSignature()) {
				}
			}

			bag.readItems(input, GameTuusinUtil.clientVersion < 11062200);
			status.readItems(input);
			inventory.refreshEquipment();

			if (currentTime != this.expectedTime) {
				System.out.println(currentTime + "/" + this.expectedTime);
				throw new Error(StringTable.lookup(253));
			}

			// The returned width and height must equal the inventory's uid prefix and counter. On
			// a mismatch both pairs are printed and an Error is thrown.
			if (width != inventory.uidPrefix || height != inventory.uidCounter) {
				System.out.println(width + "/" + inventory.uidPrefix);
				System.out.println(height + "/" + inventory.uidCounter);
				throw new Error(StringTable.lookup(253));
			}
		}

		// The cleanup below runs for every saveResult but is skipped when an Error was thrown
		// above.
		ProtocolIo.expectEndMarker(input);
		TeikiController.instance.removeClient(this.saveTask);

		// Unlike restoreWorld, this re-adds the player info packet unconditionally.
		TeikiController.instance.addClient(PlayerInfoPacket.instance);
		this.saveTask = null;
		FieldTopPanel.instance.messages.removeElement(this.saveKey);
		this.finished = true;

		BattleHelper.applyCurrentStats(PlayerActor.instance, true);

		// The message is shown when the save failed or the server reported expiry.
		if (this.saveResult != 0 || hasExpired != 0) {
			GameEngine.logMessage(StringTable.lookup(254));
		}
		return true;
	}

}
