// Stand-in for the game server's store, used by GameServer: each account's characters with what the
// client sent for them (stats, job, items, money, equipment, position, quests, pets), in memory.
// With -Dstandin.state=<file> it is also kept in that file, so a later run of the program finds it.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GameState implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Character slots of an account (the u8 slot count of chunk 0). */
	static final int SLOTS = 3;

	final Map<String, Chara[]> accounts = new HashMap<>();
	int lastCharId;
	/** The bazaar's listings (StorageRecord, 1023-1028): the other sellers' of server/bazaar.csv, then the characters'. */
	List<Sale> bazaar;

	/** One character, in the fields the client writes and reads back. */
	static final class Chara implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		int slot;
		String name;
		// the stats record (Actor.loadStats): gender, then the appearance of AvatarLoader.writeAppearance
		int gender;
		int hair, face, body, accessory;
		int job = 1;
		int[] jobHistory = new int[0];
		int hpMax = 1, mpMax = 1, hp = 1, mp = 1;
		int mountEnergy;
		int coreMode;
		/** Core trees: tree id -> acquired core ids (Inventory2.writeEntries / readEntries). */
		Map<Integer, int[]> cores = new HashMap<>();
		int level = 1, exp, levelExpGained;
		int money;
		/** MapStage as the client packs it: low word map id, byte 16-23 area, high int floor. */
		long stage;
		float x, z, y;
		int groundY;
		int uidPrefix, uidCounter = 1;
		List<Item> items = new ArrayList<>();
		/** Worn uids in the order of PlayerInfoPacket.slots / Inventory2.readEquipment. */
		long[] equipped = new long[14];
		/** LevelStatus stat1..stat5 and totalExp. */
		int[] stats = {8, 8, 8, 8, 8, 0};
		int guildId, guildFlags, guildMaster;
		int missionId;
		byte[] questFlags = new byte[0];
		List<int[]> quests = new ArrayList<>();
		int[] mission;
		int[] registers = new int[0];
		int petSlots = 3;
		List<Pet> pets = new ArrayList<>();
		int returnMap;
		float returnX, returnY, returnZ;
		int eventLogAck;
		/** The last command sequence applied (PlayerUpdateCommandBuffer restarts at 1 each login). */
		int lastCommand;
		List<Object[]> blacklist = new ArrayList<>();
		/** The warehouse's stacks (WarehouseManager, chunks 1021 and 1022). */
		List<Item> warehouse = new ArrayList<>();
		/** Social: friends and guild members as {id, name}; the guild's name; the party's id and members' ids; notices for entry 1020 as {id, name, type, data}. */
		List<Object[]> friends = new ArrayList<>(), guildMembers = new ArrayList<>(), notices = new ArrayList<>();
		String guildName;
		int partyId;
		List<Integer> party = new ArrayList<>();
		/** The gift box (ShopRequestScreen, 1012/1013), filled from server/gifts.csv at its first look. */
		List<Item> gifts;
		/** The timed effects of premium items used (command 70, LevelStatus.readItems). */
		List<Effect> effects;

		Item item(long uid) {
			for (Item i : items) {
				if (i.uid == uid) {
					return i;
				}
			}
			return null;
		}

		/** A record of the client's (uid, item id, count after the change): the stack is set to that count. */
		void setCount(long uid, int itemId, int count) {
			if (uid == 0) {
				return;
			}
			seenUid(uid);
			Item i = item(uid);
			if (count <= 0) {
				if (i != null) {
					items.remove(i);
				}
				return;
			}
			if (i == null) {
				i = new Item();
				i.uid = uid;
				i.itemId = itemId;
				items.add(i);
			}
			i.count = count;
		}

		/** Keeps the uid counter past every uid of this character's prefix that the client made. */
		void seenUid(long uid) {
			if ((int) (uid >>> 32) == uidPrefix) {
				uidCounter = Math.max(uidCounter, (int) uid + 1);
			}
		}
	}

	/** One stack, in the fields of CoreSynthesis.writeCore / readCore. */
	static final class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		long uid;
		int itemId;
		int count;
		int flags, quantity;
		int[] levelsA = new int[0], levelsB = new int[0];
		int base, bonus;
		int[] subIds = new int[0];
	}

	/** One timed effect: the used item's uid, id and name, the effect id and value, start and expiry in seconds. */
	static final class Effect implements Serializable {
		private static final long serialVersionUID = 1L;
		long uid;
		int itemId;
		String name;
		int effect, value;
		long start, expiry;
	}

	/** One bazaar listing: its seller (a character's id, or 0 with the seller's name), slot, price, the stack, bought or not. */
	static final class Sale implements Serializable {
		private static final long serialVersionUID = 1L;
		int owner, slot, price;
		String seller;
		Item item;
		boolean sold;
	}

	/** One pet, in the fields of PetRoster.readPet. */
	static final class Pet implements Serializable {
		private static final long serialVersionUID = 1L;
		long id;
		int typeId;
		String name = "";
		int slot, state;
		int affection, lastTrain, lastCare, born, eat;
		int level = 1, progress;
		int hpMax = 1, mpMax = 1, hp = 1, mp = 1;
		int[] raises = new int[6];
		int tier;
		boolean tradable;
		int[] skills = new int[0];
	}

	Chara[] account(String key) {
		return accounts.computeIfAbsent(key, k -> new Chara[SLOTS]);
	}

	/** The character with this id and the account it belongs to, or null. */
	Chara find(String key, int id) {
		for (Chara c : account(key)) {
			if (c != null && c.id == id) {
				return c;
			}
		}
		return null;
	}

	static GameState open() {
		String file = System.getProperty("standin.state");
		if (file != null && new File(file).isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (GameState) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				System.out.println("[game] state file " + file + " not read: " + e);
			}
		}
		return new GameState();
	}

	void save() {
		String file = System.getProperty("standin.state");
		if (file == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		} catch (IOException e) {
			System.out.println("[game] state file " + file + " not written: " + e);
		}
	}
}
