// Stand-in for the game's lobby and world server (gs1.game.example): it acknowledges, stores per account
// (GameState) and returns what the client sends, answering from the project's data (GameData).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameServer implements HttpHandler {
	/** The int that closes the frame head (TeikiSession.writeHead / readHead). */
	private static final int HEAD_END = 0x704FFFFF;
	/** Bag size and bazaar slots of a character (login reply). */
	private static final int BAG_CAPACITY = 50, BAZAAR_SLOTS = 3;

	private static final GameState state = GameState.open();
	/** Battle: the mob's id base, the fights running ({player, mob} as {id, hp, mp, attack, defense, the mob's skill}) and battles ended, per character. */
	private static final int MOB_ID = 900000;
	private static final java.util.Map<Integer, int[][]> FIGHTS = new java.util.HashMap<>();
	private static final java.util.Map<Integer, Integer> BATTLES = new java.util.HashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
		String account = first(exchange.getRequestHeaders().getFirst("X-IMEI"),
				exchange.getRequestHeaders().getFirst("X-GALNENIA-TOKEN"), "-");
		Talk talk = new Talk(host, exchange.getRequestURI().getPath(), account);
		byte[] reply;
		synchronized (state) {
			reply = talk.answer(body);
			state.save();
		}
		System.out.println("[game] " + host + exchange.getRequestURI() + " account " + account + " (" + body.length
				+ " bytes): " + talk.log.toString().replaceAll("  +", " ") + " [" + reply.length + " bytes]");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static String first(String... values) {
		for (String v : values) {
			if (v != null && v.length() > 0) {
				return v;
			}
		}
		return "";
	}

	/** One request and its answer. */
	private static final class Talk {
		final String host, path, account, charset;
		final StringBuilder log = new StringBuilder();
		final GameData data;
		/** Commands acknowledged in this answer: a second entry 1000 of one exchange (a script adds one) acks each once. */
		final java.util.Set<Integer> acked = new java.util.HashSet<>();
		In in;
		Out out;
		int version;

		Talk(String host, String path, String account) {
			this.host = host;
			this.path = path;
			this.account = account;
			// StreamUtils.charset: SJIS for the English client (its servers are on ugs1), UTF-8 otherwise
			this.charset = host.startsWith("ugs") ? "SJIS" : "UTF-8";
			this.data = new GameData(charset);
		}

		byte[] answer(byte[] body) {
			out = new Out(charset);
			try {
				in = new In(body, charset);
				if (in.readUnsignedShort() != 100) {
					throw new IOException("no head");
				}
				version = in.readInt();
				in.str();
				if (in.readInt() != HEAD_END) {
					throw new IOException("head end");
				}
				head(0);
				int chunk = in.readUnsignedShort();
				switch (chunk) {
					case 0:
						accountList();
						break;
					case 1:
						login();
						break;
					case 3:
						exchange();
						break;
					case 4:
						create();
						break;
					case 5:
						delete();
						break;
					case 6:
						titleParts();
						break;
					default:
						throw new IOException("chunk " + chunk + " is not one the client sends");
				}
				tail();
				out.writeShort(101);
				out.ff();
				return out.bytes();
			} catch (IOException | RuntimeException e) {
				log.append(" refused: ").append(e);
				out = new Out(charset);
				try {
					head(1);
					out.writeShort(101);
					out.ff();
				} catch (IOException never) {
					throw new IllegalStateException(never);
				}
				return out.bytes();
			}
		}

		/** Reply head: u16 100, u8 status, the client's own version, the closing int (TeikiSession.readHead). */
		void head(int status) throws IOException {
			out.writeShort(100);
			out.writeByte(status);
			out.writeInt(version);
			out.writeInt(HEAD_END);
		}

		/** The request's tail, u16 101 and the end marker, must close the body. */
		void tail() throws IOException {
			in.seek(in.length() - 3);
			if (in.readUnsignedShort() != 101) {
				throw new IOException("no tail");
			}
			in.ff("tail");
		}

		String worldUrl() {
			String lobby = path.replaceAll("^/+|/+$", "");
			String world = lobby.contains("_ls") ? lobby.replaceFirst("_ls", "_gs") : "game_gs1";
			return "http://" + host + "/" + world + "/";
		}

		// ---- lobby ----

		/** Chunk 0: GameTuusinUtil.getAccountData reads it (GameTuusinUtil.java:504-581). */
		void accountList() throws IOException {
			int level = in.readUnsignedByte();
			int color = version >= 11062206 ? in.readUnsignedByte() : 0;
			in.ff("chunk 0");
			List<GameState.Chara> units = new ArrayList<>();
			for (GameState.Chara c : state.account(account)) {
				if (c != null) {
					units.add(c);
				}
			}
			out.writeShort(0);
			out.writeByte(0);
			out.writeLong(System.currentTimeMillis());
			out.ff();
			out.writeByte(GameState.SLOTS);
			out.writeBoolean((" " + PortalGates.setting("gm_accounts") + " ").contains(" " + account + " ")); // a GM account (gates.properties)
			out.writeInt(0);
			out.writeBoolean(false); // no notice
			out.writeInt(0);
			out.ff();
			out.writeBoolean(false); // no notice text
			out.writeByte(0);
			units(units);
			servers();
			out.writeBoolean(false); // straight to the character list
			out.writeBoolean(false); // nothing to reconnect to
			if (version >= 11062002) {
				out.writeByte(0);
			}
			out.ff();
			log.append("chunk 0 account list level=").append(level).append(" color=").append(color)
					.append(" -> status 0, ").append(GameState.SLOTS).append(" slots, units ").append(names(units))
					.append(", server 1 ").append(worldUrl()).append(" coneVer ").append(version);
		}

		/** The unit list of chunks 0 and 4 (GameTuusinUtil.readUnits, GameTuusinUtil.java:625-695). */
		void units(List<GameState.Chara> units) throws IOException {
			out.writeByte(units.size());
			for (GameState.Chara c : units) {
				out.writeInt(c.id);
				out.writeByte(c.slot);
				out.ff();
				stats(c);
				jobs(c);
				combat(c);
				effects(c);
				out.writeShort(c.level);
				out.writeInt(c.exp);
				out.writeByte(c.levelExpGained);
				out.ff();
				out.writeInt(c.money);
				out.ff();
				out.writeByte(0); // rank
				// six worn items, then the accessories in slot order 0,1,3,5,6,4 (packet slots 8-13)
				List<long[]> worn = new ArrayList<>();
				for (int s = 0; s < 8 && worn.size() < 6; s++) {
					long[] e = equipEntry(c, c.equipped[s]);
					if (e != null) {
						worn.add(e);
					}
				}
				while (worn.size() < 6) {
					worn.add(null);
				}
				for (int s = 8; s < 14; s++) {
					worn.add(equipEntry(c, c.equipped[s]));
				}
				for (long[] e : worn) {
					out.writeInt(e == null ? 0 : (int) e[0]);
					out.writeLong(e == null ? 0 : e[1]);
					out.writeLong(e == null ? 0 : e[2]);
					out.writeLong(e == null ? 0 : e[3]);
				}
				out.ff();
				out.writeShort(0);
				out.writeByte(0); // no part data here: the title asks for it with chunk 6
				out.ff();
			}
			out.ff();
		}

		/** Item id and masks of a worn equipment item, or null. */
		long[] equipEntry(GameState.Chara c, long uid) {
			GameState.Item item = uid == 0 ? null : c.item(uid);
			GameData.ItemRec rec = item == null ? null : data.item(item.itemId);
			if (rec == null || (rec.type != 6 && rec.type != 7)) {
				return null;
			}
			return new long[] {item.itemId, rec.masks[0], rec.masks[1], rec.masks[2]};
		}

		/** Actor.loadStats: name, gender, the four values Actor.writeStats sent, end marker. */
		void stats(GameState.Chara c) throws IOException {
			out.str(c.name);
			out.writeByte(c.gender);
			out.writeByte(c.hair);
			out.writeByte(c.face);
			out.writeByte(c.body);
			out.writeShort(c.accessory);
			out.ff();
		}

		/** The job and the jobs before it, as GameTuusinUtil.writeUnitData writes them. */
		void jobs(GameState.Chara c) throws IOException {
			out.writeByte(c.job);
			out.writeByte(c.jobHistory.length);
			for (int j : c.jobHistory) {
				out.writeByte(j);
				out.ff();
			}
			out.ff();
		}

		/** Actor.loadCombat. */
		void combat(GameState.Chara c) throws IOException {
			out.writeInt(c.hpMax);
			out.writeShort(c.mpMax);
			out.writeInt(c.hp);
			out.writeShort(c.mp);
			out.ff();
		}

		/** GameTuusinUtil.readServerList: one world server, open when the client's version is the one asked. */
		void servers() throws IOException {
			out.writeByte(1);
			out.writeByte(1);
			out.writeBoolean(true);
			out.writeByte(0);
			out.str(worldUrl());
			out.str(worldUrl().replaceAll(".*/([^/]+)/$", "$1"));
			out.writeByte(1);
			out.str("coneVer");
			out.str(String.valueOf(version));
			out.ff();
		}

		static String names(List<GameState.Chara> units) {
			StringBuilder s = new StringBuilder("[");
			for (GameState.Chara c : units) {
				s.append(s.length() > 1 ? ", " : "").append(c.id).append(':').append(c.name).append("@slot").append(c.slot)
						.append(" gender ").append(c.gender).append(" hair,face,body,accessory ").append(c.hair).append(',')
						.append(c.face).append(',').append(c.body).append(',').append(c.accessory);
			}
			return s.append(']').toString();
		}

		/** Chunk 4, made by GameTuusinUtil.sendAction (GameTuusinUtil.java:154-169). */
		void create() throws IOException {
			GameState.Chara c = new GameState.Chara();
			in.readUnsignedByte();
			c.slot = in.readShort();
			c.name = in.str();
			c.gender = in.readUnsignedByte();
			c.hair = in.readUnsignedByte();
			c.face = in.readUnsignedByte();
			c.body = in.readUnsignedByte();
			c.accessory = in.readShort();
			in.ff("stats");
			c.job = in.readUnsignedByte();
			c.jobHistory = new int[in.readUnsignedByte()];
			for (int i = 0; i < c.jobHistory.length; i++) {
				c.jobHistory[i] = in.readUnsignedByte();
				in.ff("job");
			}
			in.ff("jobs");
			if (in.readBoolean()) {
				in.readShort();
				for (int i = 0; i < 6; i++) {
					c.stats[i] = in.readUnsignedShort();
				}
				in.ff("stat values");
			}
			in.ff("stats block");
			readCores(c);
			c.hpMax = in.readInt();
			c.mpMax = in.readUnsignedShort();
			c.hp = in.readInt();
			c.mp = in.readUnsignedShort();
			in.ff("combat");
			c.level = in.readUnsignedShort();
			c.exp = in.readInt();
			c.levelExpGained = in.readUnsignedByte();
			in.ff("level");
			c.money = in.readInt();
			in.ff("money");
			int map = in.readInt() & 0xFFFF;
			c.x = in.readFloat();
			c.z = in.readFloat();
			c.y = in.readFloat();
			c.groundY = in.readShort();
			in.ff("position");
			in.ff("chunk 4");
			c.stage = map;
			GameState.Chara[] slots = state.account(account);
			int result = c.slot < 0 || c.slot >= slots.length || slots[c.slot] != null || c.name.trim().length() == 0 ? 1 : 0;
			if (result == 0) {
				c.id = ++state.lastCharId;
				c.uidPrefix = c.id;
				slots[c.slot] = c;
				startItems(c);
				startPets(c);
			}
			out.writeShort(4);
			out.writeByte(0);
			out.writeByte(result);
			if (result == 0) {
				units(Arrays.asList(c));
			}
			log.append("chunk 4 create slot=").append(c.slot).append(" name=").append(c.name).append(" gender=")
					.append(c.gender).append(" hair,face,body,accessory=").append(c.hair).append(',').append(c.face).append(',')
					.append(c.body).append(',').append(c.accessory).append(" job=").append(c.job).append(" hp=")
					.append(c.hp).append('/').append(c.hpMax).append(" mp=").append(c.mp).append('/').append(c.mpMax)
					.append(" level=").append(c.level).append(" money=").append(c.money).append(" map=").append(map)
					.append(" x,z,y=").append(c.x).append(',').append(c.z).append(',').append(c.y).append(" -> result ")
					.append(result).append(result == 0 ? " unit " + c.id : " (slot taken or name empty)");
		}

		/** Inventory2.writeEntries: the core trees and their acquired cores. */
		void readCores(GameState.Chara c) throws IOException {
			c.coreMode = in.readUnsignedByte();
			c.cores.clear();
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				int id = in.readUnsignedByte();
				int[] cores = new int[in.readUnsignedByte()];
				for (int i = 0; i < cores.length; i++) {
					cores[i] = in.readUnsignedShort() + 110000;
				}
				in.ff("core tree");
				c.cores.put(id, cores);
			}
			in.ff("core trees");
		}

		/** Chunk 5, made by GameTuusinUtil.sendStatusUpdate (GameTuusinUtil.java:313-319). */
		void delete() throws IOException {
			int id = in.readInt();
			int slot = in.readShort();
			in.readUnsignedByte();
			in.ff("chunk 5");
			GameState.Chara[] slots = state.account(account);
			int result = slot >= 0 && slot < slots.length && slots[slot] != null && slots[slot].id == id ? 0 : 1;
			if (result == 0) {
				slots[slot] = null;
			}
			out.writeShort(5);
			out.writeByte(0);
			out.writeByte(result);
			log.append("chunk 5 delete unit ").append(id).append(" slot=").append(slot).append(" -> result ").append(result);
		}

		/** Chunk 6, TitleScene.writeState: (gender, item id) pairs; the reply TitleScene.readState reads. */
		void titleParts() throws IOException {
			StringBuilder ids = new StringBuilder();
			int n = in.readUnsignedByte();
			out.writeShort(6);
			out.writeByte(0);
			out.writeShort(n);
			for (int i = 0; i < n; i++) {
				int gender = in.readUnsignedByte();
				int id = in.readInt();
				byte[][][] parts = data.parts(id, gender);
				out.writeInt(id);
				out.writeByte(0);
				out.matrix(parts);
				ids.append(' ').append(id).append('/').append(gender).append(parts == null ? "(no master)" : "(" + parts.length + " parts)");
			}
			in.ff("chunk 6");
			out.ff();
			log.append("chunk 6 title parts items:").append(ids.length() == 0 ? " none" : ids);
		}

		// ---- items ----

		/** A new character's start from server/new_character.csv: rows money,n; hp,n; item,id,count[,core slots]. */
		void startItems(GameState.Chara c) {
			byte[] file = data.read("server/new_character.csv");
			for (String[] row : file == null ? new ArrayList<String[]>() : data.csv(file)) {
				int value = Integer.parseInt(row[1].trim());
				if (row[0].equals("money")) {
					c.money = value;
				} else if (row[0].equals("hp")) {
					c.hp = Math.min(value, c.hpMax);
				} else {
					GameState.Item i = new GameState.Item();
					i.uid = (long) c.uidPrefix << 32 | c.uidCounter++;
					i.itemId = value;
					i.count = Integer.parseInt(row[2].trim());
					i.base = row.length > 3 ? Integer.parseInt(row[3].trim()) : 0; // core slots
					c.items.add(i);
				}
			}
		}

		/** Entry 1021, WarehouseManager.writeStatus / readStatus: the stored stacks. */
		void warehouseGet(GameState.Chara c) throws IOException {
			in.skipBytes(16);
			in.ff("1021");
			if (c.warehouse == null) {
				c.warehouse = new ArrayList<>();
			}
			out.writeShort(c.warehouse.size());
			for (GameState.Item i : c.warehouse) {
				GameData.ItemRec rec = data.item(i.itemId);
				out.writeLong(i.uid);
				out.writeInt(i.itemId);
				out.str(rec == null ? "" : new In(Arrays.copyOfRange(rec.wire, 5, rec.wire.length), charset).str());
				out.writeByte(i.count);
				out.writeShort(rec == null ? 0 : rec.flags);
				out.writeByte(1);
			}
			out.ff();
			log.append("warehouse get -> ").append(c.warehouse.size()).append(" stacks");
		}

		/** Entry 1022, WarehouseManager.writeCommit / readCommit: both lists stored, the bag returned. */
		void warehouseCommit(GameState.Chara c) throws IOException {
			int prefix = in.readInt(), counter = in.readInt();
			in.ff("1022 header");
			List<GameState.Item> stored = new ArrayList<>(), bag = new ArrayList<>();
			for (List<GameState.Item> list : Arrays.asList(stored, bag)) {
				for (int n = in.readUnsignedShort(); n > 0; n--) {
					long uid = in.readLong();
					int itemId = in.readInt();
					GameState.Item old = c.item(uid);
					GameState.Item i = old != null ? old : new GameState.Item();
					i.uid = uid;
					i.itemId = itemId;
					i.count = in.readUnsignedByte();
					list.add(i);
				}
				if (list == stored) {
					in.ff("1022 warehouse");
				}
			}
			in.skipBytes(16);
			in.ff("1022");
			c.warehouse = stored;
			c.items = bag;
			out.writeInt(prefix);
			out.writeInt(counter);
			out.ff();
			out.writeShort(bag.size());
			java.security.MessageDigest md5;
			try {
				md5 = java.security.MessageDigest.getInstance("MD5");
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			for (int k = 0; k < bag.size(); k++) {
				out.writeShort(k);
				core(bag.get(k));
			}
			out.ff();
			// ItemBag.computeHash: the stacks by uid, little-endian fields
			bag.sort((a, b) -> Long.compare(a.uid, b.uid));
			for (GameState.Item i : bag) {
				java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(48).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				b.putLong(i.uid).putInt(i.itemId).put((byte) 0).putShort((short) i.count).put((byte) i.flags).put((byte) i.quantity)
						.put((byte) i.levelsA.length);
				md5.update(b.array(), 0, b.position());
				b.clear();
				for (int l = 0; l < 9; l++) {
					b.put((byte) (l < i.levelsA.length ? i.levelsA[l] : 0)).putShort((short) (l < i.levelsA.length ? i.levelsB[l] : 0));
				}
				b.put((byte) i.bonus).put((byte) i.base);
				md5.update(b.array(), 0, b.position());
				b.clear();
				for (int s = 0; s < 8; s++) {
					b.putShort((short) (s < i.subIds.length ? i.subIds[s] - 110000 : 0));
				}
				md5.update(b.array(), 0, b.position());
			}
			out.write(md5.digest());
			log.append("warehouse commit -> stored ").append(stored.size()).append(" stacks, bag ").append(bag.size());
		}

		// ---- crafting ----

		/**
		 * Command 13 (PlayerUpdateCommandBuffer.addChatCommand): the materials and money of the row of
		 * the recipe file named, its product drawn by the row's weights (RecipeTable columns 17-28) with
		 * a random seeded by the character and the command, kept as the client's bag will hold it.
		 */
		void recipe(GameState.Chara c, Out body, boolean apply) throws IOException {
			String file = in.str();
			int row = in.readUnsignedByte();
			log.append("recipe ").append(file).append(" #").append(row).append(' ');
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				rec(c, apply);
			}
			money(c, apply, in.readInt());
			byte[] csv = data.read(file);
			List<String[]> rows = csv == null ? new ArrayList<String[]>() : data.csv(csv);
			String[] r = row + 1 < rows.size() ? rows.get(row + 1) : new String[0];
			int[] v = new int[12];
			int total = 0;
			for (int k = 0; k < 12; k++) {
				v[k] = 17 + k < r.length && r[17 + k].trim().length() > 0 ? Integer.parseInt(r[17 + k].trim()) : 0;
				total += k % 4 == 3 && v[k - 3] != 0 ? v[k] : 0;
			}
			java.util.Random random = new java.util.Random(c.id * 1000003L + c.lastCommand + (apply ? 1 : 0));
			int draw = total > 0 ? random.nextInt(total) : -1, id = 0, count = 0;
			for (int k = 0; k < 12 && draw >= 0; k += 4) {
				draw -= v[k] != 0 ? v[k + 3] : 0;
				if (draw < 0 && v[k] > 0) {
					id = v[k];
					count = v[k + 1] + random.nextInt(Math.max(1, v[k + 2] - v[k + 1] + 1));
				}
			}
			GameData.ItemRec master = data.item(id);
			if (apply && master != null) {
				GameState.Item made = null;
				for (GameState.Item i : c.items) {
					made = i.itemId == id && (master.flags & 8) != 0 && i.count + count <= 99 ? i : made;
				}
				if (made == null) {
					made = new GameState.Item();
					made.uid = (long) c.uidPrefix << 32 | c.uidCounter++;
					made.itemId = id;
					c.items.add(made);
				}
				made.count += count;
			}
			body.writeInt(id);
			body.writeByte(count);
			log.append(" -> ").append(id == 0 ? "nothing made (drawn of " + total + ")" : "made " + id + " x" + count);
		}

		/**
		 * Command 10 (CoreSeisanSystem.reinstall): the core made and the materials taken; the money it
		 * costs is the core's row of item/core/node.csv (the client sends no money): 費用A + 費用B
		 * (a byte) when the character holds none of that core yet, else 費用 (CoreSeisanSystem.consume).
		 */
		void coreProduction(GameState.Chara c, boolean apply) throws IOException {
			log.append("core production job=").append(in.readUnsignedByte()).append(' ');
			long[] core = rec(c, false);
			boolean held = false;
			for (GameState.Item i : c.items) {
				held |= i.itemId == core[1] && i.count > 0;
			}
			if (apply) {
				c.setCount(core[0], (int) core[1], (int) core[2]);
			}
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				rec(c, apply);
			}
			int cost = 0;
			for (String[] r : data.csv(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("standin.data", "src/main/data")).resolveSibling("work_res/item/core/node.csv")))) {
				if (r[0].equals(String.valueOf(core[1]))) {
					cost = held ? Integer.parseInt(r[24]) : (byte) Integer.parseInt(r[5]) + Integer.parseInt(r[6]);
				}
			}
			if (apply) {
				c.money = Math.max(0, c.money - cost);
			}
			log.append("cost ").append(cost).append(held ? " (held)" : "").append(" money=").append(c.money);
		}

		/**
		 * Command 9's reply (BattleHelper.readUseItemCommand): the core taken off goes back to the bag as
		 * the client's Inventory2 adds it (ItemBag.addOrCreate): onto a stack of it that stacks (item
		 * flag 8, under 99), else a new stack with the next uid of the character's prefix.
		 */
		void coreReturned(GameState.Chara c, int core, Out body, boolean apply) throws IOException {
			GameData.ItemRec master = data.item(core);
			GameState.Item back = null;
			for (GameState.Item i : c.items) {
				back = i.itemId == core && master != null && (master.flags & 8) != 0 && i.count < 99 ? i : back;
			}
			long uid = back != null ? back.uid : (long) c.uidPrefix << 32 | c.uidCounter;
			int count = back != null ? back.count + 1 : 1;
			if (apply) {
				c.setCount(uid, core, count);
			}
			body.writeLong(uid);
			body.writeInt(core);
			body.writeByte(count);
			log.append(" core ").append(core).append(" -> returned as ").append(Long.toHexString(uid)).append(" x").append(count);
		}

		/** Entry 1035 (ItemIndex, ShopScreen2): each core id set in the bag's items, with its name, kind and size from the item master. */
		void coreIndex() throws IOException {
			int n = in.readUnsignedShort();
			out.writeShort(n);
			log.append("core index");
			for (int k = 0; k < n; k++) {
				int id = in.readInt();
				GameData.ItemRec rec = data.item(id);
				byte[] w = rec == null ? new byte[0] : rec.wire;
				out.writeInt(id);
				out.str(rec == null ? "" : new In(Arrays.copyOfRange(w, 5, w.length), charset).str());
				out.writeByte(rec == null ? 0 : w[w.length - 7]);
				out.writeByte(rec == null ? 0 : w[w.length - 1]);
				log.append(' ').append(id);
			}
			in.ff("1035");
			out.ff();
		}

		/**
		 * Command 12 (CoreSynthesis: an equipment enhanced with a core): the server draws the result with
		 * game.ini's BuildupProbability{Weapon,Guard}{A,B,C} (as GameApp loads them: weapon for kind 0,
		 * the row by the rank sent, the column by the item's current level) with a random seeded by the
		 * character and the command: 0 success (the core's count and rank become the next level), 1
		 * failure, 2 (a quarter of failures) failure that keeps the core (BattleHelper.readSwapCommand).
		 */
		void enhance(GameState.Chara c, Out body, boolean apply) throws IOException {
			boolean sure = in.readBoolean();
			int rank = in.readUnsignedByte();
			log.append("enhance rank ").append(rank).append(' ');
			long[] target = rec(c, false);
			rec(c, apply);
			long[] core = rec(c, false);
			int money = in.readInt();
			GameState.Item item = c.item(target[0]);
			GameData.ItemRec eq = data.item((int) target[1]), master = data.item((int) core[1]);
			int level = item == null ? 0 : item.levelsA.length, o = 5;
			if (eq != null) {
				o += 2 + ((eq.wire[o] & 255) << 8 | eq.wire[o + 1] & 255) + 12;
				o += 2 + ((eq.wire[o] & 255) << 8 | eq.wire[o + 1] & 255);
			}
			String table = "BuildupProbability" + (eq != null && eq.wire[o] - 1 == 0 ? "Weapon" : "Guard") + (char) ('A' + rank);
			float rate = 0;
			for (String line : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("standin.data", "src/main/data"))
					.resolveSibling("work_res/game/game.ini")), "UTF-8").split("\n")) {
				String[] kv = line.trim().split("=", 2);
				String[] rates = kv.length == 2 && kv[0].equals(table) ? kv[1].split(",") : new String[0];
				rate = level < rates.length ? Float.parseFloat(rates[level].trim()) : rate;
			}
			java.util.Random random = new java.util.Random(c.id * 1000003L + c.lastCommand + (apply ? 1 : 0));
			int result = sure || random.nextFloat() * 100 < rate ? 0 : random.nextInt(100) < 25 ? 2 : 1;
			if (apply && result != 2) {
				c.setCount(core[0], (int) core[1], (int) core[2]);
			}
			money(c, apply, money);
			if (apply && result == 0 && item != null && master != null) {
				item.levelsA = Arrays.copyOf(item.levelsA, level + 1);
				item.levelsB = Arrays.copyOf(item.levelsB, level + 1);
				item.levelsA[level] = master.coreCount;
				item.levelsB[level] = master.coreRank;
			}
			body.writeByte(result);
			body.writeByte(item == null ? 0 : item.quantity);
			log.append(" level ").append(level).append(' ').append(table).append(' ').append(rate).append("% -> ")
					.append(result == 0 ? "success, level " + (level + 1) : result == 1 ? "failure" : "failure, the core kept");
		}

		// ---- world ----

		/** Chunk 1, GameTuusinUtil.loginConeOnly (GameTuusinUtil.java:761-853). */
		void login() throws IOException {
			int id = in.readInt();
			in.readUnsignedByte();
			in.ff("chunk 1");
			GameState.Chara c = state.find(account, id);
			out.writeShort(1);
			out.writeByte(0);
			if (c == null) {
				out.writeByte(1);
				servers();
				log.append("chunk 1 login unit ").append(id).append(" -> code 1 (no such unit on this account)");
				return;
			}
			c.lastCommand = 0;
			out.writeByte(0);
			out.writeInt((int) (System.currentTimeMillis() / 1000));
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(BAG_CAPACITY);
			out.writeShort(0);
			out.writeByte(BAZAAR_SLOTS);
			out.writeBoolean(false);
			stats(c);
			out.writeInt(c.guildId);
			out.writeByte(c.guildFlags);
			out.writeInt(c.guildMaster);
			jobs(c);
			combat(c);
			if (version >= 11062208) {
				out.writeShort(c.mountEnergy);
				out.ff();
			}
			out.writeByte(c.coreMode);
			out.writeByte(c.cores.size());
			for (java.util.Map.Entry<Integer, int[]> e : c.cores.entrySet()) {
				out.writeByte(e.getKey());
				out.writeByte(e.getValue().length);
				for (int core : e.getValue()) {
					out.writeShort(core - 110000);
				}
				out.ff();
			}
			out.ff();
			int timed = c.effects == null ? 0 : c.effects.size();
			effects(c);
			if (c.effects != null) { // one past its time is sent once more: the client's ItemExpiryRule ends it
				c.effects.removeIf(e -> e.expiry * 1000 < System.currentTimeMillis());
			}
			out.writeShort(0);
			out.writeByte(0);
			out.ff();
			out.writeShort(c.level);
			out.writeInt(c.exp);
			out.writeByte(c.levelExpGained);
			out.ff();
			out.writeInt(c.money);
			out.ff();
			out.writeShort(0);
			out.writeShort((int) c.stage);
			out.writeByte((int) (c.stage >>> 16));
			out.writeInt((int) (c.stage >>> 32));
			out.writeFloat(c.x);
			out.writeFloat(c.z);
			out.writeFloat(c.y);
			out.writeShort(c.groundY);
			out.ff();
			out.writeInt(c.uidPrefix);
			out.writeInt(c.uidCounter);
			out.ff();
			// the bag (ItemBag.readFrom / CoreSynthesis.readCore)
			List<GameState.Item> bag = new ArrayList<>();
			StringBuilder missing = new StringBuilder();
			for (GameState.Item i : c.items) {
				if (data.item(i.itemId) != null) {
					bag.add(i);
				} else {
					missing.append(' ').append(i.itemId);
				}
			}
			out.writeLong(0);
			out.writeShort(bag.size());
			for (GameState.Item i : bag) {
				out.writeShort(0);
				core(i);
			}
			out.ff();
			for (int s : c.stats) {
				out.writeShort(s);
			}
			out.ff();
			for (long uid : c.equipped) {
				out.writeLong(bag.contains(c.item(uid)) ? uid : 0);
			}
			out.ff();
			out.writeByte(0); // no further part data
			quests(c);
			out.writeByte(c.petSlots);
			out.writeByte(c.pets.size());
			for (GameState.Pet p : c.pets) {
				out.writeByte(p.slot);
				out.writeByte(p.state);
				out.str("");
				pet(p);
			}
			out.writeShort(c.returnMap);
			out.writeFloat(c.returnX);
			out.writeFloat(c.returnY);
			out.writeFloat(c.returnZ);
			out.writeByte(0);
			out.writeInt(0);
			out.ff();
			log.append("chunk 1 login unit ").append(id).append(' ').append(c.name).append(" -> code 0: job ").append(c.job)
					.append(" level ").append(c.level).append(" exp ").append(c.exp).append(" money ").append(c.money)
					.append(" map ").append(c.stage & 0xFFFF).append(" x,z,y ").append(c.x).append(',').append(c.z).append(',')
					.append(c.y).append(" uids ").append(c.uidPrefix).append('/').append(c.uidCounter).append(" items ")
					.append(bag.size()).append(missing.length() > 0 ? " (no master for" + missing + ")" : "").append(" quests ")
					.append(c.quests.size()).append(" pets ").append(c.pets.size()).append(" effects ").append(timed);
		}

		/** One stack as CoreSynthesis.readCoreItem reads it: the writeCore fields, then the item master record. */
		void core(GameState.Item i) throws IOException {
			out.writeLong(i.uid);
			out.writeInt(i.itemId);
			out.writeByte(0);
			out.writeInt(0);
			out.writeShort(i.count);
			out.writeByte(i.flags);
			out.writeByte(i.quantity);
			out.writeByte(i.levelsA.length);
			for (int l = 0; l < i.levelsA.length; l++) {
				out.writeByte(i.levelsA[l]);
				out.writeShort(i.levelsB[l]);
			}
			out.writeByte(i.base);
			out.writeByte(i.bonus);
			for (int s = 0; s < 8; s++) {
				out.writeShort(s < i.subIds.length ? i.subIds[s] - 110000 : 0);
			}
			out.ff();
			out.writeBoolean(true);
			out.write(data.item(i.itemId).wire);
			out.ff();
		}

		/** QuestManager.load. */
		void quests(GameState.Chara c) throws IOException {
			out.writeShort(c.missionId);
			out.writeShort(c.questFlags.length);
			for (byte b : c.questFlags) {
				out.writeByte(b);
				out.ff();
			}
			out.writeByte(c.quests.size());
			for (int[] q : c.quests) {
				out.writeShort(q[0]);
				for (int p = 1; p <= 6; p++) {
					out.writeInt(q[p]);
				}
				out.ff();
			}
			out.writeBoolean(c.mission != null);
			if (c.mission != null) {
				out.writeShort(c.mission[0]);
				for (int p = 1; p <= 6; p++) {
					out.writeInt(c.mission[p]);
				}
				out.ff();
			}
			out.writeShort(c.registers.length);
			for (int r : c.registers) {
				out.writeInt(r);
			}
		}

		/** PetRoster.readPet. */
		void pet(GameState.Pet p) throws IOException {
			out.writeLong(p.id);
			out.writeInt(p.typeId);
			out.str(p.name);
			out.writeInt(p.affection);
			out.writeInt(p.lastTrain);
			out.writeInt(p.lastCare);
			out.writeInt(p.born);
			out.writeByte(p.eat);
			out.writeShort(p.level);
			out.writeInt(p.progress);
			out.writeInt(p.hpMax);
			out.writeShort(p.mpMax);
			out.writeInt(p.hp);
			out.writeShort(p.mp);
			out.ff();
			for (int r : p.raises) {
				out.writeShort(r);
			}
			out.ff();
			out.writeByte(p.tier);
			out.writeBoolean(p.tradable);
			out.writeByte(p.skills.length);
			for (int s : p.skills) {
				out.writeShort(s - 180000);
			}
			out.writeBoolean(false); // no evolution
			out.ff();
		}

		/**
		 * Chunk 3 (TeikiSession.sendRequest with TeikiController.writeHeader; GameTuusinUtil.notifyLogin
		 * with no entries): the reply TeikiSession.receive reads (TeikiSession.java:184-234), one reply
		 * per entry in request order.
		 */
		void exchange() throws IOException {
			int id = in.readInt();
			in.readShort();
			int[] offsets = new int[in.readUnsignedByte()];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readUnsignedShort();
			}
			in.skipBytes(in.readInt());
			in.ff("exchange header");
			GameState.Chara c = state.find(account, id);
			out.writeShort(3);
			out.writeByte(c == null ? 1 : 0);
			out.writeUTF(c == null ? "no such unit" : "");
			out.writeLong(System.currentTimeMillis());
			out.writeShort(0);
			out.ff();
			log.append(offsets.length == 0 ? "chunk 3 keepalive unit " : "chunk 3 exchange unit ").append(id);
			if (c == null) {
				log.append(" -> code 1 (no such unit on this account)");
				return;
			}
			log.append(" -> code 0");
			for (int i = 0; i < offsets.length; i++) {
				int end = i + 1 < offsets.length ? offsets[i + 1] : in.length() - 3;
				in.seek(offsets[i]);
				int entry = in.readUnsignedShort();
				log.append("; ").append(entry).append(' ');
				entry(c, entry, end);
				if (in.pos() != end) {
					log.append(" (entry read to ").append(in.pos()).append(" of ").append(end).append(')');
				}
			}
		}

		void entry(GameState.Chara c, int entry, int end) throws IOException {
			if (social(c, entry, end) || giftsAndBazaar(c, entry, end)) {
				return;
			}
			out.writeShort(entry);
			out.writeByte(0);
			switch (entry) {
				case 1000:
					playerInfo(c);
					break;
				case 1037:
					files();
					break;
				case 1034:
					skills(true);
					break;
				case 1036:
					skills(false);
					break;
				case 1030:
					itemMaster(end);
					break;
				case 1038:
					effects();
					break;
				case 1031: {
					int map = in.readInt();
					int size = in.readUnsignedShort();
					in.ff("1031");
					out.writeShort(size);
					out.writeShort(0);
					out.writeShort(size);
					out.writeByte(0);
					out.ff();
					log.append("skill sync map=").append(map & 0xFFFF).append(" have=").append(size).append(" -> total ").append(size)
							.append(", none to add");
					break;
				}
				case 1002:
					in.seek(end);
					mobs(c);
					break;
				case 1003:
					battleJoin(c);
					break;
				case 1004:
					battleTurn(c);
					break;
				case 1009:
					chat(c);
					break;
				case 1011:
					eventLog(c);
					break;
				case 1007: {
					int n = in.readUnsignedByte();
					out.writeByte(n);
					for (int k = 0; k < n; k++) {
						out.writeInt(in.readInt());
						out.writeInt(in.readInt());
						out.writeByte(in.readUnsignedByte());
						in.ff("1007 record");
						out.ff();
					}
					in.ff("1007");
					out.ff();
					log.append("party records ").append(n).append(" -> acknowledged");
					break;
				}
				case 1006: {
					int n = in.readUnsignedByte();
					out.writeByte(n);
					for (int k = 0; k < n; k++) {
						out.writeInt(in.readInt());
						in.readUnsignedByte();
						in.str();
						in.ff("1006 record");
						out.writeByte(0);
						out.ff();
					}
					in.ff("1006");
					out.ff();
					log.append("party requests ").append(n).append(" -> acknowledged, none joined");
					break;
				}
				case 1029:
					parts(c);
					break;
				case 1040:
					in.ff("1040");
					out.writeByte(c.blacklist.size());
					for (Object[] b : c.blacklist) {
						out.writeInt((Integer) b[0]);
						out.str((String) b[1]);
						out.ff();
					}
					out.ff();
					log.append("blacklist -> ").append(c.blacklist.size());
					break;
				case 1021:
					warehouseGet(c);
					break;
				case 1022:
					warehouseCommit(c);
					break;
				case 1035:
					coreIndex();
					break;
				case 1010:
					in.ff("1010");
					out.ff();
					log.append("logout -> done");
					break;
				default:
					in.seek(end);
					out.ff();
					log.append("not answered by the stand-in");
					break;
			}
		}

		// ---- gift box and bazaar: ShopRequestScreen's 1012/1013, StorageRecord's 1023-1028 ----

		/** A stack's master name, or "". */
		String itemName(int itemId) throws IOException {
			GameData.ItemRec rec = data.item(itemId);
			return rec == null ? "" : new In(Arrays.copyOfRange(rec.wire, 5, rec.wire.length), charset).str();
		}

		/** The gift box and the bazaar's replies (each with its result byte); false leaves the entry to entry(). */
		boolean giftsAndBazaar(GameState.Chara c, int entry, int end) throws IOException {
			if (entry != 1012 && entry != 1013 && (entry < 1023 || entry > 1028)) {
				return false;
			}
			if (c.gifts == null) {
				c.gifts = new ArrayList<>();
				byte[] file = data.read("server/gifts.csv");
				List<String[]> rows = file == null ? new ArrayList<>() : data.csv(file);
				for (String[] r : rows.subList(Math.min(1, rows.size()), rows.size())) {
					GameState.Item i = new GameState.Item();
					i.uid = (long) c.uidPrefix << 32 | 0x40000000 | c.gifts.size(); // clear of the uids the client counts up
					i.itemId = Integer.parseInt(r[0].trim());
					i.count = Integer.parseInt(r[1].trim());
					c.gifts.add(i);
				}
			}
			if (state.bazaar == null) {
				state.bazaar = new ArrayList<>();
				byte[] file = data.read("server/bazaar.csv");
				List<String[]> rows = file == null ? new ArrayList<>() : data.csv(file);
				for (int k = 1; k < rows.size(); k++) {
					String[] r = rows.get(k);
					GameState.Sale s = new GameState.Sale();
					s.seller = r[1];
					s.item = new GameState.Item();
					s.item.uid = Long.parseLong(r[0].trim()) << 32 | k;
					s.item.itemId = Integer.parseInt(r[2].trim());
					s.item.count = Integer.parseInt(r[3].trim());
					s.price = Integer.parseInt(r[4].trim());
					state.bazaar.add(s);
				}
			}
			out.writeShort(entry);
			GameState.Item moved = null;
			GameState.Sale sale = null;
			List<GameState.Sale> sold = new ArrayList<>(), open = new ArrayList<>();
			for (GameState.Sale s : state.bazaar) {
				(s.sold ? sold : open).add(s);
			}
			if (entry == 1013) {
				long key = in.readLong();
				for (GameState.Item g : c.gifts) {
					moved = g.uid == key ? g : moved;
				}
			} else if (entry == 1025) {
				int slot = in.readUnsignedByte();
				GameState.Item i = c.item(in.readLong());
				int count = in.readUnsignedByte(), price = in.readInt();
				if (i != null && count > 0 && count <= i.count) {
					sale = new GameState.Sale();
					sale.owner = c.id;
					sale.seller = c.name;
					sale.slot = slot;
					sale.price = price;
					sale.item = i;
					if (count < i.count) {
						i.count -= count;
						sale.item = new GameState.Item();
						sale.item.uid = (long) c.uidPrefix << 32 | c.uidCounter++;
						sale.item.itemId = i.itemId;
						sale.item.count = count;
					} else {
						c.items.remove(i);
					}
					state.bazaar.add(sale);
				}
				log.append("bazaar sell ").append(count).append(" of ").append(i == null ? "no stack" : i.itemId + " at " + price);
			} else if (entry == 1026) {
				int slot = in.readUnsignedByte();
				for (GameState.Sale s : open) {
					sale = s.owner == c.id && s.slot == slot ? s : sale;
				}
				log.append("bazaar take back slot ").append(slot);
			} else if (entry == 1028) {
				in.skipBytes(5);
				long uid = in.readLong();
				for (GameState.Sale s : open) {
					sale = s.item.uid == uid && s.price <= c.money ? s : sale;
				}
				log.append("bazaar buy ").append(sale == null ? "gone or beyond the money" : sale.item.itemId + " x" + sale.item.count + " of " + sale.seller + " for " + sale.price);
			}
			in.seek(end);
			boolean fail = (entry == 1013 && moved == null) || (entry >= 1025 && entry != 1027 && sale == null);
			out.writeByte(fail ? 1 : 0);
			if (fail) {
				log.append(entry == 1013 ? "gift box receive -> no such gift" : " -> refused");
			} else if (entry == 1012 || entry == 1013) {
				if (moved != null) {
					c.gifts.remove(moved);
					c.items.add(moved);
					out.writeInt(c.uidPrefix);
					out.writeInt(c.uidCounter);
					out.ff();
					out.writeShort(1);
					core(moved);
				}
				out.writeShort(1);
				out.writeShort(0);
				out.writeShort(c.gifts.size());
				for (GameState.Item g : c.gifts) {
					out.writeLong(g.uid);
					out.write(data.item(g.itemId).wire);
					out.writeByte(0);
					out.writeShort(g.count);
				}
				log.append(moved == null ? "gift box -> " : "gift box receive " + moved.itemId + " x" + moved.count + " -> bag " + c.items.size() + ", left ")
						.append(c.gifts.size()).append(" gifts");
			} else if (entry == 1023) {
				int total = 0, n = 0;
				for (GameState.Sale s : sold) {
					n += s.owner == c.id ? 1 : 0;
					total += s.owner == c.id ? s.price : 0;
				}
				c.money += total;
				out.writeInt(c.money);
				out.writeByte(n);
				for (GameState.Sale s : sold) {
					if (s.owner == c.id) {
						out.writeInt(s.item.itemId);
						out.str(itemName(s.item.itemId));
						out.writeByte(s.item.count);
						out.writeInt(s.price);
						out.str(s.seller);
						state.bazaar.remove(s);
					}
				}
				log.append("bazaar settle -> ").append(n).append(" sold, money+").append(total).append(" money=").append(c.money);
			} else if (entry == 1024) {
				int n = 0;
				for (GameState.Sale s : open) {
					n += s.owner == c.id ? 1 : 0;
				}
				out.writeByte(n);
				for (GameState.Sale s : open) {
					if (s.owner == c.id) {
						out.writeByte(s.slot);
						out.str("");
						core(s.item);
						out.writeInt(s.price);
						out.writeByte(0);
						out.str("");
						out.str(s.seller);
						out.writeShort(1440);
					}
				}
				log.append("bazaar my listings -> ").append(n);
			} else if (entry == 1025) {
				out.writeInt(c.money);
				log.append(" -> listed, bag ").append(c.items.size());
			} else if (entry == 1026) {
				state.bazaar.remove(sale);
				c.items.add(sale.item);
				core(sale.item);
				log.append(" -> ").append(sale.item.itemId).append(" x").append(sale.item.count).append(" back in the bag");
			} else if (entry == 1027) {
				out.writeInt(open.size());
				out.writeShort(1);
				out.writeShort(0);
				out.writeByte(open.size());
				for (int k = 0; k < open.size(); k++) {
					GameState.Sale s = open.get(k);
					out.writeInt(k);
					out.writeByte(s.slot);
					out.str(s.seller);
					core(s.item);
					out.write(new byte[10]);
					out.writeInt(s.price);
					out.str(s.seller);
				}
				log.append("bazaar list -> ").append(open.size()).append(" listings");
			} else if (entry == 1028) {
				sale.sold = true;
				c.money -= sale.price;
				c.items.add(sale.item);
				out.writeInt(c.money);
				core(sale.item);
				log.append(" -> money=").append(c.money);
			}
			out.ff();
			return true;
		}

		/** Command 50 (ItemBag.normalize): the stacks in ItemStack.compareTo's order, then each stackable one filled from the later ones. */
		void sortBag(GameState.Chara c) {
			c.items.sort((a, b) -> a.itemId != b.itemId ? a.itemId - b.itemId : a.count != b.count ? a.count - b.count : Long.compare(a.uid, b.uid));
			for (int i = 0; i < c.items.size(); i++) {
				GameState.Item t = c.items.get(i);
				GameData.ItemRec rec = data.item(t.itemId);
				for (int k = c.items.size() - 1; k > i && rec != null && (rec.flags & 8) != 0 && t.count < 99; k--) {
					GameState.Item d = c.items.get(k);
					int move = d.itemId == t.itemId ? Math.min(99 - t.count, d.count) : 0;
					t.count += move;
					d.count -= move;
					if (move > 0 && d.count == 0) {
						c.items.remove(k);
					}
				}
			}
			log.append(" -> ").append(c.items.size()).append(" stacks");
		}

		// ---- Battle: the map's mob, the join (1003) and the turns (1004) -------------------

		/** The mob master row (src/main/data/server/mob/mob.csv) of the map's 出現モンスター (work_res/map/map_mas.csv), or null. */
		String[] mobRow(GameState.Chara c) throws IOException {
			java.nio.file.Path maps = java.nio.file.Paths.get(System.getProperty("standin.data", "src/main/data"))
					.resolveSibling("work_res/map/map_mas.csv");
			byte[] mobs = data.read("server/mob/mob.csv");
			if (mobs == null || !java.nio.file.Files.exists(maps)) {
				return null;
			}
			String mob = null;
			for (String[] r : data.csv(java.nio.file.Files.readAllBytes(maps))) {
				if (r.length > 4 && r[0].equals(String.valueOf(c.stage & 0xFFFF))) {
					mob = r[4];
				}
			}
			for (String[] r : data.csv(mobs)) {
				if (r[0].equals(mob)) {
					return r;
				}
			}
			return null;
		}

		/** Entry 1002, PacketDelegate.readMobs: the map's mob where its row places it, a new id after each battle. */
		void mobs(GameState.Chara c) throws IOException {
			String[] m = mobRow(c);
			out.writeBoolean(false);
			out.writeByte(m == null ? 0 : 1);
			if (m != null) {
				out.writeInt(MOB_ID + BATTLES.getOrDefault(c.id, 0));
				out.writeShort(Integer.parseInt(m[3]));
				out.writeShort(0);
				out.writeFloat(0);
				out.writeFloat(0);
				out.writeFloat(Float.parseFloat(m[10]));
				out.writeFloat(Float.parseFloat(m[11]));
				out.writeFloat(c.y);
				out.writeShort(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeBoolean(false);
				out.writeByte(0);
				out.writeInt(0);
				out.writeByte(1);
				out.writeShort(0);
				out.str(m[2]);
				out.ff();
				out.ff();
			}
			out.ff();
			log.append("mobs -> ").append(m == null ? "none" : m[1] + " Lv" + m[3] + " at " + m[10] + "," + m[11]);
		}

		/** A unit of BattleImpl.writeUnit; returns {id, hp, mp, attack, defense} (BattleStats level and mp, as performAttack reads them). */
		int[] unitIn() throws IOException {
			int[] u = {in.readInt(), 0, 0, 0, 0};
			String name = in.str();
			in.readUnsignedByte();
			u[1] = in.readInt();
			u[2] = in.readInt();
			in.skipBytes(1 + 2 + 1 + 8);
			u[3] = in.readShort();
			in.readShort();
			in.readShort();
			u[4] = in.readShort();
			in.skipBytes(103 - 16 + 16 + 6);
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				in.skipBytes(5);
			}
			in.skipBytes(1 + 103);
			if (in.readBoolean()) {
				in.skipBytes(103);
			}
			log.append(name).append(" hp ").append(u[1]).append(" atk ").append(u[3]).append(" def ").append(u[4]).append(' ');
			return u;
		}

		/** A unit as BattleImpl.readBattleUnit and readUnitStats read it, with stats hp, mp, attack, defense. */
		void unitOut(int id, String name, int level, int hp, int mp, int atk, int def) throws IOException {
			out.writeInt(id);
			out.str(name);
			out.writeByte(level);
			out.writeInt(hp);
			out.writeInt(mp);
			out.writeBoolean(false);
			out.writeShort(100);
			out.writeByte(0);
			for (int list = 0; list < 2; list++) {
				out.writeInt(hp);
				out.writeInt(mp);
				out.writeShort(atk);
				out.writeShort(0);
				out.writeShort(0);
				out.writeShort(def);
				out.write(new byte[4 * 2 + 24 * 2 + 2 + 1 + 9 + 9 + 1]);
				if (list == 0) {
					out.write(new byte[16 + 6]);
					out.writeShort(0);
				}
			}
			out.writeBoolean(false);
		}

		/** Chunk 1003 (BattleImpl.save, tickCount 0); reply BattleImpl.readFullState: the mob the client met joins. */
		void battleJoin(GameState.Chara c) throws IOException {
			int partner = in.readInt();
			in.skipBytes(1 + 1 + 1 + 2 + 1);
			int units = in.readUnsignedByte();
			log.append("battle join with ").append(partner).append(": ");
			int[] player = null;
			for (int i = 0; i < units; i++) {
				int kind = in.readUnsignedByte();
				int[] u = unitIn();
				player = player == null ? u : player;
				in.skipBytes(kind == 2 ? 8 : 6);
				in.skipBytes(in.readUnsignedByte() * 8);
			}
			in.ff("1003");
			String[] m = mobRow(c);
			out.writeInt(0);
			out.writeBoolean(false);
			out.writeShort(1);
			out.writeByte(m == null || partner != MOB_ID + BATTLES.getOrDefault(c.id, 0) ? 1 : 0);
			out.writeShort(0);
			out.writeInt(1);
			out.str("");
			if (m == null) {
				out.writeByte(0);
			} else {
				int[] mob = {partner, Integer.parseInt(m[4]), Integer.parseInt(m[5]), Integer.parseInt(m[6]), Integer.parseInt(m[7]), Integer.parseInt(m[12])};
				FIGHTS.put(c.id, new int[][] {player, mob});
				out.writeByte(1);
				out.writeByte(3);
				unitOut(partner, m[1], Integer.parseInt(m[3]), mob[1], mob[2], mob[3], mob[4]);
				out.str(m[2]);
				out.writeByte(1);
				out.writeInt(Integer.parseInt(m[9]));
				out.writeInt(Integer.parseInt(m[8]));
				out.ff();
				log.append("-> ").append(m[1]).append(" hp ").append(mob[1]).append(" exp ").append(m[8]).append(" money ").append(m[9]);
			}
			out.writeByte(0);
			out.ff();
		}

		/** Chunk 1004 (BattleImpl.save); reply BattleImpl.readDeltaState: each chosen action, then the mob's attack, with their damage. */
		void battleTurn(GameState.Chara c) throws IOException {
			int rev = in.readInt();
			in.readInt();
			int n = in.readUnsignedByte();
			int[][] f = FIGHTS.get(c.id);
			Out cmds = new Out(charset);
			int count = 0;
			boolean over = f == null || f[0][1] <= 0 || f[1][1] <= 0, fled = false;
			log.append("battle turn rev ").append(rev).append(" commands ").append(n);
			for (int i = 0; i < n; i++) {
				in.readBoolean();
				int actor = in.readInt();
				int cmdId = in.readShort();
				int skill = in.readUnsignedShort();
				int item = in.readInt();
				in.skipBytes(8 + 1 + 1 + 1);
				int arg = in.readInt();
				in.readBoolean();
				int repeat = in.readUnsignedByte();
				in.str();
				int[] targets = new int[in.readUnsignedByte()];
				for (int t = 0; t < targets.length; t++) {
					in.readBoolean();
					targets[t] = in.readInt();
					in.skipBytes(3);
					in.ff("1004 target");
				}
				in.ff("1004 command");
				log.append("; skill ").append(skill).append(item != 0 ? " item " + item : "").append(" on ").append(Arrays.toString(targets));
				if (over) {
					continue;
				}
				// a skill of type 6 in the skill data (WazaAction's "Run Away", the menu's にげる): the action, then its actor leaves (kind 2)
				byte[] rec = data.skill(skill);
				if (rec != null && actor == f[0][0] && (rec[6 + ((rec[4] & 0xFF) << 8 | rec[5] & 0xFF)] & 7) == 6) {
					command(cmds, actor, skill, cmdId, arg, repeat, new int[][] {{actor, 0, 0}});
					cmds.writeByte(2);
					cmds.writeInt(actor);
					count += 2;
					over = fled = true;
					log.append(" -> the player runs away");
					continue;
				}
				// the player's action as its skill record gives it: its MP cost taken (Waza.cost), and for an attack (type 1) damage
				// to the mob as performAttack's physical rule (attack - defense / 2), at least 1; no other effect: it runs no skill script (server/waza/skill_data.bin's records carry none)
				int at = rec == null ? 0 : 6 + ((rec[4] & 0xFF) << 8 | rec[5] & 0xFF), cost = rec == null ? 0 : (rec[at + 19] & 0xFF) << 8 | rec[at + 20] & 0xFF;
				boolean attack = rec == null || (rec[at] & 7) == 1;
				if (actor == f[0][0] && cost > 0) {
					f[0][2] -= cost;
					log.append(" cost ").append(cost).append(" mp ").append(f[0][2] + cost).append(" -> ").append(f[0][2]);
				}
				int[][] hits = new int[targets.length][];
				for (int t = 0; t < targets.length; t++) {
					int[] target = targets[t] == f[1][0] ? f[1] : targets[t] == f[0][0] ? f[0] : null;
					int damage = target == f[1] && attack ? Math.max(1, f[0][3] - f[1][4] / 2) : 0;
					if (target != null && damage > 0) {
						target[1] -= damage;
					}
					hits[t] = new int[] {targets[t], damage, target != null && target[1] <= 0 ? 4 : 0};
				}
				command(cmds, actor, skill, cmdId, arg, repeat, hits);
				count++;
				over = f[1][1] <= 0;
				if (!over) {
					int damage = Math.max(1, f[1][3] - f[0][4] / 2);
					f[0][1] -= damage;
					command(cmds, f[1][0], f[1][5], 0, arg, 0, new int[][] {{f[0][0], damage, f[0][1] <= 0 ? 4 : 0}});
					count++;
					over = f[0][1] <= 0;
				}
				log.append(" -> mob hp ").append(f[1][1]).append(", player hp ").append(f[0][1]);
			}
			for (int k = in.readUnsignedByte(); k > 0; k--) {
				in.readInt();
			}
			in.ff("1004");
			if (f != null && over && count > 0) { // a new mob after a flight too: the client does not meet the one it met last again (BattleEncounterTask)
				BATTLES.merge(c.id, 1, Integer::sum);
				log.append(fled ? "" : f[1][1] <= 0 ? " -> the mob falls" : " -> the player falls");
			}
			out.writeByte(0);
			out.writeInt(rev + count);
			out.writeBoolean(over);
			out.writeByte(count);
			out.write(cmds.bytes());
			out.writeByte(0);
			out.ff();
		}

		/** One action as BattleCommand.read takes it (kind 0): targets with one hit each (type 1, the damage) and the kill bit. */
		void command(Out o, int actor, int skill, int cmdId, int arg, int repeat, int[][] hits) throws IOException {
			o.writeByte(0);
			o.writeBoolean(false);
			o.writeInt(actor);
			o.writeShort(skill);
			o.writeInt(0);
			o.writeShort(cmdId);
			o.writeByte(0);
			o.writeByte(0);
			o.writeByte(0);
			o.writeBoolean(false);
			o.writeInt(arg);
			o.writeBoolean(true);
			o.writeByte(repeat);
			o.str("");
			o.writeByte(hits.length);
			for (int[] h : hits) {
				o.writeBoolean(false);
				o.writeInt(h[0]);
				o.writeByte(h[1] > 0 ? 1 : 0);
				if (h[1] > 0) {
					o.writeShort(1);
					o.writeInt(h[1]);
				}
				o.writeByte(h[2]);
				o.writeByte(0);
				o.writeByte(0);
				o.ff();
			}
			o.ff();
		}

		/** Entry 1037, PacketDelegate.writeStringKeys; reply PacketDelegate.readStringMapData (PacketDelegate.java:1401-1446). */
		void files() throws IOException {
			String[] names = new String[in.readUnsignedByte()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.str();
			}
			in.ff("1037");
			out.writeByte(names.length);
			StringBuilder missing = new StringBuilder();
			for (String name : names) {
				byte[] file = data.read(name);
				out.str(name);
				// an empty or missing file goes without data (readOptionalBytes gives null for a length of 0)
				out.writeBoolean(file != null && file.length > 0);
				if (file != null && file.length > 0) {
					out.opt(file);
				} else {
					missing.append(' ').append(name);
				}
			}
			out.ff();
			log.append("files ").append(names.length).append(" -> ").append(names.length - (missing.length() == 0 ? 0
					: missing.toString().trim().split(" ").length)).append(" found").append(missing.length() > 0 ? ", none for" + missing : "");
		}

		/** Entries 1034 (keyed by core item, PacketDelegate.readCoreMasGain) and 1036 (PacketDelegate.readGainItems). */
		void skills(boolean byCore) throws IOException {
			int n = in.readUnsignedByte();
			Out records = new Out(charset);
			int found = 0;
			StringBuilder missing = new StringBuilder();
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				GameData.ItemRec core = byCore ? data.item(id) : null;
				byte[] skill = byCore ? (core != null && core.type == 5 ? data.skill(core.itemIndex) : null) : data.skill(id);
				if (skill == null) {
					missing.append(' ').append(id);
					continue;
				}
				if (byCore) {
					records.writeInt(id);
				}
				records.write(skill);
				found++;
			}
			in.ff(byCore ? "1034" : "1036");
			out.writeByte(found);
			out.write(records.bytes());
			out.ff();
			log.append(byCore ? "core skills " : "skills ").append(n).append(" -> ").append(found)
					.append(missing.length() > 0 ? ", no master for" + missing : "");
		}

		/** Entry 1030, PacketDelegate.writeItemMasRequest; reply PacketDelegate.readItemMasResponse. */
		void itemMaster(int end) throws IOException {
			in.readUnsignedByte();
			Out records = new Out(charset);
			int found = 0;
			StringBuilder missing = new StringBuilder();
			// the count byte stops at 255 while more ids may follow: read them up to the end marker
			while (in.pos() < end - 1) {
				int id = in.readInt();
				GameData.ItemRec rec = data.item(id);
				if (rec == null || found == 255) {
					missing.append(' ').append(id);
				} else {
					records.write(rec.wire);
					found++;
				}
			}
			in.ff("1030");
			out.writeByte(found);
			out.write(records.bytes());
			out.ff();
			log.append("item master -> ").append(found).append(missing.length() > 0 ? ", no master for" + missing : "");
		}

		/** Entry 1038, PacketDelegate.writeTeikiIds; reply PacketDelegate.readAbilityData. */
		void effects() throws IOException {
			int n = in.readUnsignedByte();
			Out records = new Out(charset);
			int found = 0;
			StringBuilder missing = new StringBuilder();
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				byte[] fx = data.effect(id);
				if (fx == null) {
					missing.append(' ').append(id);
				} else {
					records.write(fx);
					found++;
				}
			}
			in.ff("1038");
			out.writeByte(found);
			out.write(records.bytes());
			out.ff();
			log.append("effects ").append(n).append(" -> ").append(found).append(missing.length() > 0 ? ", none for" + missing : "");
		}

		/** Entry 1029, PacketDelegate.writeEqResources; reply PacketDelegate.readPartsData. */
		void parts(GameState.Chara c) throws IOException {
			int n = in.readUnsignedByte();
			out.writeShort(n);
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < n; i++) {
				int gender = in.readByte();
				int id = in.readInt();
				byte[][][] parts = data.parts(id, gender);
				out.writeInt(id);
				out.writeByte(gender);
				out.matrix(parts);
				s.append(' ').append(id).append('/').append(gender).append(parts == null ? "(no master)" : "(" + parts.length + " parts)");
			}
			in.ff("1029");
			out.ff();
			log.append("parts").append(n == 0 ? " none asked" : s);
		}

		/** Entry 1009, ChatQueue.save; reply ChatQueue.load: each line said is said back. */
		void chat(GameState.Chara c) throws IOException {
			int time = in.readInt();
			int n = in.readUnsignedByte();
			Out lines = new Out(charset);
			int said = 0;
			for (int i = 0; i < n; i++) {
				int channel = in.readByte();
				int kind = in.readByte();
				int sender = in.readInt();
				in.readInt();
				in.readShort();
				in.readShort();
				String text = in.str();
				in.ff("chat line");
				if (kind == 1) {
					lines.writeByte(channel);
					lines.writeByte(kind);
					lines.writeBoolean(false);
					lines.writeInt(sender);
					lines.str(c.name);
					lines.str(text);
					lines.ff();
					said++;
					log.append("[").append(channel).append("] ").append(text).append(' ');
					said += heard(c, lines, channel, text);
				}
			}
			in.ff("1009");
			out.writeInt(time);
			out.writeByte(said);
			out.write(lines.bytes());
			out.ff();
			log.append("chat ").append(n).append(" -> ").append(said).append(" said back");
		}

		/** Entry 1011, EventLog.writeLog; reply EventLog.readLog: everything sent is acknowledged. */
		void eventLog(GameState.Chara c) throws IOException {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				c.eventLogAck = Math.max(c.eventLogAck, in.readInt());
				in.readShort();
				in.str();
				in.ff("event log line");
			}
			in.ff("1011");
			out.writeInt(c.eventLogAck);
			out.ff();
			log.append("event log ").append(n).append(" -> ack ").append(c.eventLogAck);
		}

		/**
		 * Entry 1000, PlayerInfoPacket.save with GameEngine.soundOn (PlayerInfoPacket.java:82-103);
		 * reply PlayerInfoPacket.load (PlayerInfoPacket.java:265-291): every queued command acknowledged
		 * in order with err 0 and the body its reader takes (PlayerUpdateCommandBuffer.applyCommands).
		 */
		void playerInfo(GameState.Chara c) throws IOException {
			int seq = in.readShort();
			int count = in.readUnsignedByte();
			Out acks = new Out(charset);
			int acksBefore = acked.size();
			log.append("player info #").append(seq).append(" commands ").append(count).append(" [");
			for (int k = 0; k < count; k++) {
				int cseq = in.readInt();
				int id = in.readUnsignedShort();
				Out body = new Out(charset);
				boolean fresh = cseq > c.lastCommand;
				log.append(k > 0 ? "; " : "").append(id).append('#').append(cseq).append(fresh ? " " : " (again) ");
				command(c, id, body, fresh);
				in.ff("command " + id);
				c.lastCommand = Math.max(c.lastCommand, cseq);
				if (!acked.add(cseq)) {
					continue;
				}
				acks.writeInt(cseq);
				acks.writeShort(id);
				acks.writeByte(0);
				acks.write(body.bytes());
				acks.ff();
			}
			log.append("]");
			if (in.readBoolean()) {
				in.readShort();
				c.hpMax = in.readInt();
				c.mpMax = in.readUnsignedShort();
				c.hp = in.readInt();
				c.mp = in.readUnsignedShort();
				in.ff("combat");
			}
			in.ff("combat block");
			if (version >= 11062208) {
				if (in.readBoolean()) {
					in.readShort();
					c.mountEnergy = in.readUnsignedShort();
					in.ff("mount");
				}
				in.ff("mount block");
			}
			if (in.readBoolean()) {
				c.hair = in.readUnsignedByte();
				c.face = in.readUnsignedByte();
				c.body = in.readUnsignedByte();
				c.accessory = in.readShort();
				c.gender = in.readUnsignedByte();
				in.skipBytes(in.readUnsignedByte() * 8);
				in.readShort();
				in.ff("appearance");
				log.append(" appearance gender ").append(c.gender).append(" hair,face,body,accessory ").append(c.hair).append(',')
						.append(c.face).append(',').append(c.body).append(',').append(c.accessory);
			}
			in.ff("appearance block");
			if (in.readBoolean()) {
				in.readShort();
				c.stage = (long) in.readUnsignedShort() | in.readUnsignedByte() << 16 | (long) in.readInt() << 32;
				in.readShort();
				c.x = in.readFloat();
				c.z = in.readFloat();
				c.y = in.readFloat();
				c.groundY = in.readShort();
				in.ff("position");
			}
			in.ff("position block");
			if (in.readBoolean()) {
				in.skipBytes(2 + 2 + 4 + 4);
				in.ff("emotion");
			}
			in.ff("emotion block");
			in.readBoolean();
			in.readShort();
			if (in.readBoolean()) {
				in.skipBytes(4);
				in.str();
				if (version >= 11062001) {
					in.readUnsignedByte();
				}
				in.ff("extra");
			}
			if (in.readBoolean()) {
				in.skipBytes(12);
				for (int slots = in.readUnsignedByte(), s = 0; s < slots; s++) {
					int slot = in.readUnsignedByte();
					if (in.readBoolean()) {
						int hp = in.readInt();
						int mp = in.readUnsignedShort();
						in.skipBytes(6);
						in.ff("pet state");
						for (GameState.Pet p : c.pets) {
							if (p.slot == slot) {
								p.hp = hp;
								p.mp = mp;
							}
						}
					}
				}
			}
			in.ff("1000");
			out.writeInt(0);
			out.writeByte(acked.size() - acksBefore);
			out.write(acks.bytes());
			out.writeInt(c.guildId);
			out.writeByte(c.guildFlags);
			out.writeInt(c.guildMaster);
			for (int i = version >= 11062208 ? 5 : 4; i > 0; i--) {
				out.writeShort(0);
			}
			out.writeByte(-1); // no change of LevelStatus.extraL
			out.writeByte(0);
			out.ff();
			log.append(" hp ").append(c.hp).append('/').append(c.hpMax).append(" mp ").append(c.mp).append('/').append(c.mpMax)
					.append(" map ").append(c.stage & 0xFFFF).append(" x,z,y ").append(c.x).append(',').append(c.z).append(',')
					.append(c.y).append(" -> acks ").append(acked.size() - acksBefore).append(" err 0");
		}

		/** A record of ProtocolIo.writeRecord/writeRecordOffset: uid, item id, count after the change, change. */
		long[] rec(GameState.Chara c, boolean apply) throws IOException {
			long[] r = {in.readLong(), in.readInt(), in.readUnsignedByte(), in.readByte()};
			if (apply) {
				c.setCount(r[0], (int) r[1], (int) r[2]);
			}
			if (r[0] != 0) {
				log.append("rec(").append(Long.toHexString(r[0])).append(' ').append(r[1]).append(" x").append(r[2])
						.append(r[3] >= 0 ? " +" : " ").append(r[3]).append(") ");
			}
			return r;
		}

		/** One command of PlayerUpdateCommandBuffer: its payload read (and stored when fresh), its reply body written. */
		void command(GameState.Chara c, int id, Out body, boolean apply) throws IOException {
			switch (id) {
				case 1:
					rec(c, apply);
					log.append("use target=").append(in.readInt()).append(" arg=").append(in.readInt());
					break;
				case 3: {
					log.append("buy ");
					for (int n = in.readUnsignedByte(); n > 0; n--) {
						rec(c, apply);
					}
					money(c, apply, in.readInt());
					break;
				}
				case 4:
					log.append("sell ");
					rec(c, apply);
					money(c, apply, in.readInt());
					break;
				case 5:
					in.readUnsignedByte();
					log.append("discard ");
					rec(c, apply);
					break;
				case 6:
					subCommand(c, apply);
					break;
				case 7: {
					log.append("battle exp+").append(in.readInt()).append(" money+").append(in.readInt()).append(' ');
					for (int part = 0; part < 3; part++) {
						for (int n = in.readUnsignedByte(); n > 0; n--) {
							rec(c, apply);
						}
					}
					int exp = in.readInt();
					money(c, apply, in.readInt());
					in.skipBytes(12);
					if (apply) {
						c.exp = exp;
					}
					log.append(" exp=").append(exp);
					body.writeBoolean(false);
					log.append(" -> no pet change");
					break;
				}
				case 8: {
					GameState.Item into = c.item(in.readLong());
					log.append("core combine ");
					long[] core = rec(c, apply);
					money(c, apply, in.readInt());
					in.readBoolean();
					if (apply && into != null) {
						into.subIds = Arrays.copyOf(into.subIds, into.subIds.length + 1);
						into.subIds[into.subIds.length - 1] = (int) core[1];
					}
					log.append(" into ").append(into == null ? "nothing" : Long.toHexString(into.uid) + " " + into.itemId + " cores " + Arrays.toString(into.subIds));
					break;
				}
				case 9: {
					in.readBoolean();
					log.append("core modify ");
					long[] target = rec(c, false);
					int core = in.readInt();
					rec(c, apply);
					money(c, apply, in.readInt());
					GameState.Item item = c.item(target[0]);
					if (apply && item != null) {
						item.subIds = without(item.subIds, core);
					}
					coreReturned(c, core, body, apply);
					break;
				}
				case 10:
					coreProduction(c, apply);
					break;
				case 11: {
					// GlowItemTable: row `index` of work_res/item/glow.csv among those of the target's item
					// (product, cost); done when the request asks that product for that cost
					in.readBoolean();
					int index = in.readInt();
					log.append("synthesis #").append(index).append(' ');
					long[] target = rec(c, false);
					rec(c, apply);
					int result = in.readInt();
					for (int n = in.readUnsignedByte(); n > 0; n--) {
						rec(c, apply);
					}
					int left = in.readInt(), k = 0;
					String[] row = null;
					for (String[] r : data.csv(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("standin.data", "src/main/data")).resolveSibling("work_res/item/glow.csv")))) {
						row = r[0].equals(String.valueOf(target[1])) && k++ == index ? r : row;
					}
					boolean done = row != null && Integer.parseInt(row[1]) == result && c.money - Integer.parseInt(row[3]) == left;
					money(c, apply, left);
					GameState.Item item = c.item(target[0]);
					if (apply && item != null) {
						item.itemId = result;
						item.base += done ? 1 : 0;
						item.levelsA = new int[0];
						item.levelsB = new int[0];
						item.quantity = 0;
					}
					body.writeBoolean(done);
					log.append(" -> item ").append(result).append(row == null ? ", no such row" : done ? ", done" : ", not the row's product or cost");
					break;
				}
				case 12:
					enhance(c, body, apply);
					break;
				case 13:
					recipe(c, body, apply);
					break;
				case 14:
					log.append("field skill ").append(in.readShort()).append(" target=").append(in.readInt()).append(" time=")
							.append(in.readInt());
					break;
				case 15: {
					int slot = in.readUnsignedByte();
					long uid = in.readLong();
					if (apply && slot < c.equipped.length) {
						c.equipped[slot] = uid;
					}
					log.append("equip slot ").append(slot).append(" = ").append(Long.toHexString(uid));
					break;
				}
				case 16: {
					int[] stats = new int[6];
					for (int i = 0; i < 6; i++) {
						stats[i] = in.readUnsignedShort();
					}
					if (apply) {
						c.stats = stats;
					}
					log.append("stats ").append(Arrays.toString(stats));
					break;
				}
				case 19: {
					int job = in.readUnsignedByte();
					if (apply) {
						if (job == 1) {
							c.jobHistory = new int[0];
							c.cores.clear();
						} else {
							c.jobHistory = Arrays.copyOf(c.jobHistory, c.jobHistory.length + 1);
							c.jobHistory[c.jobHistory.length - 1] = c.job;
						}
						c.cores.putIfAbsent(job, new int[0]);
						c.job = job;
					}
					log.append("job ").append(job);
					break;
				}
				case 20: {
					log.append("gain source=").append(in.readInt()).append(" money+").append(in.readInt()).append(" exp+")
							.append(in.readInt()).append(' ');
					in.skipBytes(8);
					if (in.readUnsignedByte() != 0) {
						rec(c, apply);
					}
					money(c, apply, in.readInt());
					int exp = in.readInt();
					in.readBoolean();
					if (apply) {
						c.exp = exp;
					}
					log.append(" exp=").append(exp);
					break;
				}
				case 21:
					questSave(c, apply);
					break;
				case 22: {
					int[] registers = new int[in.readUnsignedShort()];
					for (int i = 0; i < registers.length; i++) {
						registers[i] = in.readInt();
					}
					if (apply) {
						c.registers = registers;
					}
					log.append("quest registers ").append(registers.length);
					break;
				}
				case 25: {
					int map = in.readShort();
					float x = in.readFloat(), y = in.readFloat(), z = in.readFloat();
					if (apply) {
						c.returnMap = map;
						c.returnX = x;
						c.returnY = y;
						c.returnZ = z;
					}
					log.append("return point map ").append(map).append(' ').append(x).append(',').append(y).append(',').append(z);
					break;
				}
				case 30:
				case 31: {
					GameState.Pet p = pet(c, in.readLong());
					int slot = in.readShort();
					if (apply && p != null) {
						p.state = id == 30 ? 1 : 0;
					}
					log.append(id == 30 ? "pet out " : "pet in ").append(slot);
					break;
				}
				case 32: {
					in.readInt();
					GameState.Pet p = pet(c, in.readLong());
					int exp = in.readInt();
					int affection = in.readInt();
					if (apply && p != null) {
						p.affection = affection;
					}
					log.append("pet exp+").append(exp).append(" affection ").append(affection);
					break;
				}
				case 35:
				case 36: {
					GameState.Pet p = pet(c, in.readLong());
					log.append(id == 35 ? "pet feed " : "pet item ");
					rec(c, apply);
					if (id == 35) {
						int affection = in.readInt();
						if (apply && p != null) {
							p.affection = affection;
							p.lastCare = (int) ((System.currentTimeMillis() + 32400000L) / 86400000L); // the day's care taken
						}
						log.append("affection ").append(affection);
					}
					break;
				}
				case 37: {
					GameState.Pet p = pet(c, in.readLong());
					log.append("pet forget ");
					rec(c, apply);
					int skill = in.readInt();
					if (apply && p != null) {
						p.skills = without(p.skills, skill);
					}
					// a returned skill item would need the uid the client gives it: it is not returned
					body.writeLong(0);
					body.writeInt(0);
					body.writeByte(0);
					log.append(skill).append(" -> not returned");
					break;
				}
				case 38: {
					long petId = in.readLong();
					in.skipBytes(8);
					GameState.Pet p = pet(c, petId);
					if (p == null) {
						p = new GameState.Pet();
						p.id = petId;
					}
					pet(p, body);
					log.append("pet care -> pet record");
					break;
				}
				case 39:
					in.readLong();
					log.append("pet return days=").append(in.readInt());
					body.writeByte(0);
					body.writeBoolean(false);
					log.append(" -> nothing brought");
					break;
				case 40:
					log.append("pet time ").append(in.readLong());
					break;
				case 41: {
					log.append("pet hatch ");
					long[] egg = rec(c, apply);
					int slot = in.readUnsignedByte();
					GameState.Pet p = pet(c, egg[0]);
					if (p == null) {
						// PetRoster.addNewPet and addPet: the egg's uid, type = item id - 390000, level 1
						p = new GameState.Pet();
						p.id = egg[0];
						p.typeId = (int) egg[1] - 390000;
						p.slot = slot;
						p.hpMax = p.mpMax = p.hp = p.mp = 1000;
						p.tier = 1;
						p.tradable = true;
						p.born = (int) ((System.currentTimeMillis() + 32400000L) / 86400000L);
						if (apply) {
							c.pets.add(p);
						}
					}
					pet(p, body);
					log.append("slot ").append(slot).append(" -> pet type ").append(p.typeId);
					break;
				}
				case 42: {
					GameState.Pet p = pet(c, in.readLong());
					String name = in.str();
					if (apply && p != null) {
						p.name = name;
					}
					log.append("pet name ").append(name);
					break;
				}
				case 43: {
					GameState.Pet p = pet(c, in.readLong());
					boolean tradable = in.readBoolean();
					int tier = in.readUnsignedByte();
					if (apply && p != null) {
						p.tradable = tradable;
						p.tier = tier;
					}
					log.append("pet state tradable=").append(tradable).append(" tier=").append(tier);
					break;
				}
				case 50:
					log.append("bag sort");
					if (apply) {
						sortBag(c);
					}
					break;
				case 51:
					log.append("core take ").append(in.readInt()).append(' ');
					rec(c, apply);
					break;
				case 52: {
					long uid = in.readLong();
					int[] subIds = new int[in.readUnsignedByte()];
					for (int i = 0; i < subIds.length; i++) {
						subIds[i] = in.readInt();
					}
					GameState.Item item = c.item(uid);
					if (apply && item != null) {
						item.subIds = subIds;
					}
					log.append("core order ").append(Arrays.toString(subIds));
					break;
				}
				case 60: {
					int exp = in.readInt();
					if (apply) {
						c.exp = exp;
					}
					log.append("exp=").append(exp);
					break;
				}
				case 70:
					premiumItem(c, body, apply);
					break;
				case 100:
					if (apply) {
						c.cores.put(1, new int[] {110001, 160001});
					}
					log.append("starter cores 110001, 160001");
					break;
				default:
					throw new IOException("command " + id + " is not one the client queues");
			}
		}

		/**
		 * Command 70 (BattleHelper.createItemUseRecord): a premium item (master type 2) of the bag used: one
		 * taken from its stack, its effect (the master's effect id, value and minutes) kept on the character
		 * in place of one of the same effect; the reply as BattleHelper.readSaveData reads it.
		 */
		void premiumItem(GameState.Chara c, Out body, boolean apply) throws IOException {
			long uid = in.readLong();
			in.skipBytes(12);
			in.skipBytes(version < 11062200 ? 8 : 16);
			in.ff("premium item");
			GameState.Item item = c.item(uid);
			GameData.ItemRec rec = item == null ? null : data.item(item.itemId);
			boolean applied = false;
			if (c.effects == null) {
				c.effects = new ArrayList<>();
			}
			for (GameState.Effect e : c.effects) {
				applied |= !apply && e.uid == uid;
			}
			if (apply && rec != null && rec.type == 2) {
				java.nio.ByteBuffer w = java.nio.ByteBuffer.wrap(rec.wire, rec.wire.length - 10, 10);
				GameState.Effect e = new GameState.Effect();
				e.uid = uid;
				e.itemId = item.itemId;
				e.name = itemName(item.itemId);
				e.effect = w.getShort() & 0xFFFF;
				e.value = w.getInt();
				e.start = System.currentTimeMillis() / 1000;
				e.expiry = e.start + w.getInt() * 60L;
				c.effects.removeIf(o -> o.effect == e.effect || o.expiry < e.start);
				c.effects.add(e);
				c.setCount(uid, item.itemId, item.count - 1);
				applied = true;
				log.append("premium item ").append(Long.toHexString(uid)).append(' ').append(e.itemId).append(' ').append(e.name)
						.append(" effect ").append(e.effect).append(" value ").append(e.value).append(" until ").append(e.expiry);
			} else {
				log.append("premium item ").append(Long.toHexString(uid));
			}
			body.writeByte(applied ? 0 : 1);
			if (applied) {
				Out saved = out;
				out = body;
				try {
					out.writeByte(0);
					out.writeInt(c.uidPrefix);
					out.writeInt(c.uidCounter);
					out.ff();
					out.writeShort(c.items.size());
					for (int k = 0; k < c.items.size(); k++) {
						out.writeShort(k);
						core(c.items.get(k));
					}
					out.ff();
					effects(c);
				} finally {
					out = saved;
				}
			}
			body.ff();
			log.append(applied ? " -> applied, bag " + c.items.size() + ", effects " + c.effects.size() : " -> status 1, not applied");
		}

		/** The character's timed effects (LevelStatus.readItems): id, type (the item), name, effect id, value, start, expiry in seconds. */
		void effects(GameState.Chara c) throws IOException {
			List<GameState.Effect> effects = c.effects == null ? new ArrayList<>() : c.effects;
			out.writeByte(effects.size());
			for (GameState.Effect e : effects) {
				out.writeLong(e.uid);
				out.writeInt(e.itemId);
				out.str(e.name);
				out.writeInt(e.effect);
				out.writeInt(e.value);
				out.writeLong(e.start);
				out.writeLong(e.expiry);
			}
			out.ff();
		}

		/** Sub-commands of id 6: kind, length byte (bytes from frame start + 1 to the end, before the marker), body. */
		void subCommand(GameState.Chara c, boolean apply) throws IOException {
			int kind = in.readUnsignedByte();
			int length = in.readUnsignedByte() - 7;
			int start = in.pos();
			switch (kind) {
				case 1: {
					GameState.Item item = new GameState.Item();
					item.uid = in.readLong();
					item.itemId = in.readInt();
					in.skipBytes(5);
					item.count = in.readUnsignedShort();
					item.flags = in.readUnsignedByte();
					item.quantity = in.readUnsignedByte();
					item.levelsA = new int[in.readUnsignedByte()];
					item.levelsB = new int[item.levelsA.length];
					for (int l = 0; l < item.levelsA.length; l++) {
						item.levelsA[l] = in.readUnsignedByte();
						item.levelsB[l] = in.readUnsignedShort();
					}
					item.base = in.readByte();
					item.bonus = in.readByte();
					int[] subIds = new int[0];
					for (int s = 0; s < 8; s++) {
						int sub = in.readUnsignedShort();
						if (sub != 0) {
							subIds = Arrays.copyOf(subIds, subIds.length + 1);
							subIds[subIds.length - 1] = sub + 110000;
						}
					}
					item.subIds = subIds;
					in.ff("item");
					in.ff("item record");
					if (apply) {
						GameState.Item old = c.item(item.uid);
						if (old != null) {
							c.items.remove(old);
						}
						c.items.add(item);
						c.seenUid(item.uid);
					}
					log.append("item ").append(Long.toHexString(item.uid)).append(' ').append(item.itemId).append(" x")
							.append(item.count);
					break;
				}
				case 2: {
					int level = in.readUnsignedShort();
					int[] stats = new int[6];
					for (int i = 0; i < 6; i++) {
						stats[i] = in.readUnsignedShort();
					}
					if (apply) {
						c.level = level;
						c.stats = stats;
					}
					log.append("level ").append(level).append(" stats ").append(Arrays.toString(stats));
					break;
				}
				case 3: {
					GameState.Pet p = pet(c, in.readLong());
					int level = in.readShort();
					int[] raises = new int[5];
					for (int i = 0; i < 5; i++) {
						raises[i] = in.readShort();
					}
					int affection = in.readInt();
					int eat = in.readUnsignedByte();
					int skill = in.readUnsignedByte();
					if (apply && p != null) {
						p.level = level;
						System.arraycopy(raises, 0, p.raises, 0, 5);
						p.affection = affection;
						p.eat = eat;
					}
					log.append("pet level ").append(level).append(" skill ").append(skill);
					break;
				}
				case 5: {
					money(c, apply, in.readInt());
					break;
				}
				case 6:
					log.append("flag ").append(in.readUnsignedByte());
					break;
				default:
					in.skipBytes(length);
					log.append("kind ").append(kind).append(" (").append(length).append(" bytes)");
					break;
			}
			if (in.pos() - start != length) {
				throw new IOException("command 6 kind " + kind + ": " + (in.pos() - start) + " bytes, length says " + length);
			}
		}

		void money(GameState.Chara c, boolean apply, int money) {
			if (apply) {
				c.money = money;
			}
			log.append(" money=").append(money);
		}

		/** Command 21, QuestManager.save(out, true) (QuestManager.java:325-369). */
		void questSave(GameState.Chara c, boolean apply) throws IOException {
			int mission = in.readUnsignedShort();
			byte[] flags = new byte[in.readUnsignedShort()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = in.readByte();
				in.ff("quest flag");
			}
			in.ff("quest flags");
			List<int[]> quests = new ArrayList<>();
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				quests.add(questRecord());
			}
			in.ff("quests");
			int[] active = in.readBoolean() ? questRecord() : null;
			in.readShort();
			if (apply) {
				c.missionId = mission;
				c.questFlags = flags;
				c.quests = quests;
				c.mission = active;
			}
			log.append("quests mission ").append(mission).append(" active ").append(quests.size())
					.append(active != null ? " mission quest " + active[0] : "");
		}

		int[] questRecord() throws IOException {
			int[] q = new int[7];
			q[0] = in.readUnsignedShort();
			for (int p = 1; p <= 6; p++) {
				q[p] = in.readInt();
			}
			in.ff("quest");
			return q;
		}

		GameState.Pet pet(GameState.Chara c, long id) {
			for (GameState.Pet p : c.pets) {
				if (p.id == id) {
					return p;
				}
			}
			return null;
		}

		void pet(GameState.Pet p, Out to) throws IOException {
			Out saved = out;
			out = to;
			try {
				pet(p);
			} finally {
				out = saved;
			}
		}

		/** A new character's pets from server/pets.csv (type,name,state,hp,mp; state 1 is out), each in its slot, born today. */
		void startPets(GameState.Chara c) {
			byte[] file = data.read("server/pets.csv");
			List<String[]> rows = file == null ? new ArrayList<>() : data.csv(file);
			for (String[] row : rows.subList(Math.min(1, rows.size()), rows.size())) {
				GameState.Pet p = new GameState.Pet();
				p.id = (long) c.uidPrefix << 32 | c.uidCounter++;
				p.typeId = Integer.parseInt(row[0].trim());
				p.name = row[1];
				p.slot = c.pets.size();
				p.state = Integer.parseInt(row[2].trim());
				p.hpMax = p.hp = Integer.parseInt(row[3].trim());
				p.mpMax = p.mp = Integer.parseInt(row[4].trim());
				p.born = (int) ((System.currentTimeMillis() + 32400000L) / 86400000L);
				c.pets.add(p);
			}
		}

		// ---- social: the other players of the map (server/players.csv), chat, friends, blacklist, guild, party ----

		/** The other players: each stands in its map (players.csv), beside a character there. */
		List<String[]> others() {
			byte[] file = data.read("server/players.csv");
			List<String[]> rows = file == null ? new ArrayList<>() : data.csv(file);
			return rows.isEmpty() ? rows : rows.subList(1, rows.size());
		}

		String[] other(int id) {
			for (String[] o : others()) {
				if (Integer.parseInt(o[0]) == id) {
					return o;
				}
			}
			return null;
		}

		/** The social entries' replies; false leaves the entry to entry(). */
		boolean social(GameState.Chara c, int entry, int end) throws IOException {
			switch (entry) {
				case 1001: case 1008: case 1017: case 1018: case 1020: case 1032: case 1033: case 1039:
					break;
				default:
					return false;
			}
			out.writeShort(entry);
			if (entry == 1001) {
				in.seek(end);
				otherPlayers(c);
			} else if (entry == 1017) {
				in.ff("1017");
				out.writeByte(0);
				out.writeByte(c.friends.size());
				for (Object[] f : c.friends) {
					String[] o = other((Integer) f[0]);
					out.writeInt((Integer) f[0]);
					out.str((String) f[1]);
					out.writeShort(o == null ? 1 : Integer.parseInt(o[7]));
					out.writeByte(o == null ? 1 : Integer.parseInt(o[8]));
					out.writeByte(0);
					out.str("");
					out.writeShort(0);
					out.ff();
				}
				out.ff();
				log.append("friend list -> ").append(list(c.friends));
			} else if (entry == 1018) {
				out.writeByte(0);
				action(c);
			} else if (entry == 1020) {
				int value = in.readShort();
				in.ff("1020");
				out.writeByte(0);
				out.writeShort(value);
				out.writeByte(c.notices.size());
				log.append("state sync ").append(value).append(" -> ");
				for (Object[] n : c.notices) {
					out.writeInt((Integer) n[0]);
					out.str((String) n[1]);
					out.writeByte((Integer) n[2]);
					out.writeByte((Integer) n[3]);
					out.writeInt(0);
					out.ff();
					log.append(n[1]).append(" type ").append(n[2]).append(" data ").append(n[3]).append(' ');
				}
				log.append(c.notices.size()).append(" notices");
				c.notices.clear();
				out.ff();
			} else if (entry == 1032) {
				in.ff("1032");
				out.writeByte(c.guildId == 0 ? 1 : 0);
				if (c.guildId != 0) {
					out.str(c.guildName);
					out.writeInt(c.guildMaster);
					out.writeByte(c.guildMembers.size());
					for (Object[] m : c.guildMembers) {
						String[] o = other((Integer) m[0]);
						out.writeInt((Integer) m[0]);
						out.str((String) m[1]);
						out.writeShort(o == null ? c.level : Integer.parseInt(o[7]));
						out.writeByte(o == null ? c.job : Integer.parseInt(o[8]));
						out.writeByte(0);
						out.str("");
						out.writeShort(0);
						out.writeByte((Integer) m[0] == c.guildMaster ? 1 : 0);
						out.ff();
					}
				}
				out.ff();
				log.append("guild info -> ").append(c.guildId == 0 ? "status 1, no guild" : c.guildName + " members " + list(c.guildMembers));
			} else if (entry == 1033) {
				String name = in.str();
				in.ff("1033");
				c.guildId = c.id;
				c.guildName = name;
				c.guildMaster = c.id;
				c.guildMembers.clear();
				c.guildMembers.add(new Object[] {c.id, c.name});
				out.writeByte(0);
				out.writeInt(c.guildId);
				out.ff();
				log.append("guild create ").append(name).append(" -> status 0, guild ").append(c.guildId);
			} else if (entry == 1039) {
				in.ff("1039");
				// the party is the character's; the other players of the map in no guild join it
				c.partyId = c.id;
				c.party.clear();
				c.party.add(c.id);
				for (String[] o : others()) {
					if (o[10].isEmpty()) {
						c.party.add(Integer.parseInt(o[0]));
					}
				}
				out.writeByte(0);
				out.writeInt(c.partyId);
				out.ff();
				log.append("party create -> status 0, party ").append(c.partyId).append(" members ").append(c.party);
			} else {
				in.ff("1008");
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeBoolean(c.partyId != 0);
				if (c.partyId != 0) {
					out.writeInt(c.partyId);
					out.writeBoolean(true);
					out.writeByte(c.party.size());
					for (int id : c.party) {
						String[] o = other(id);
						out.writeInt(id);
						out.str(o == null ? c.name : o[1]);
						out.writeByte(id == c.id ? 1 : 0);
						out.writeShort(0);
						out.str("");
						out.writeShort(o == null ? c.level : Integer.parseInt(o[7]));
						out.writeShort(100);
						out.writeBoolean(false);
						out.ff();
					}
				}
				out.ff();
				log.append("party state -> ").append(c.partyId == 0 ? "no party" : "party " + c.partyId + " members " + c.party);
			}
			return true;
		}

		/** Entry 1001, PacketDelegate.writeSceneObjects; reply PacketDelegate.readEpcState: the other players of the character's map, beside it. */
		void otherPlayers(GameState.Chara c) throws IOException {
			List<String[]> others = new ArrayList<>(others());
			others.removeIf(o -> !o[9].equals(String.valueOf(c.stage & 0xFFFF)));
			out.writeByte(0);
			out.writeByte(others.size());
			StringBuilder s = new StringBuilder();
			int k = 0;
			for (String[] o : others) {
				out.writeInt(Integer.parseInt(o[0]));
				out.writeInt(0);
				out.writeBoolean(false);
				out.str(o[1]);
				out.writeShort(Integer.parseInt(o[7]));
				out.writeBoolean(false);
				for (int i = 3; i <= 6; i++) {
					if (i == 6) {
						out.writeShort(Integer.parseInt(o[i]));
					} else {
						out.writeByte(Integer.parseInt(o[i]));
					}
				}
				out.writeByte(Integer.parseInt(o[2]));
				out.writeByte(0);
				out.writeShort(0);
				out.writeByte(0);
				out.ff();
				out.writeShort((short) c.stage);
				out.writeFloat(c.x + 1 + k++);
				out.writeFloat(c.z);
				out.writeFloat(c.y);
				out.writeShort(c.groundY);
				out.ff();
				out.writeInt(100);
				out.writeShort(50);
				out.writeInt(100);
				out.writeShort(50);
				out.ff();
				out.writeBoolean(false);
				out.writeInt(0);
				out.writeShort(0);
				out.ff();
				out.writeShort(0);
				out.ff();
				out.write(new byte[79]);
				out.ff();
				out.writeBoolean(false);
				out.writeByte(0);
				out.ff();
				out.writeShort(0);
				out.ff();
				out.write(new byte[64]);
				out.ff();
				out.writeBoolean(false);
				out.writeShort(0);
				out.writeShort(0);
				out.writeInt(0);
				out.writeFloat(0);
				out.ff();
				// a player of a guild posts its recruitment (LevelStatus.writeExtra's fields after the guild's and the poster's names): kind 1, members wanted, levels up to and from, the comment
				out.writeBoolean(!o[10].isEmpty());
				if (!o[10].isEmpty()) {
					out.str(o[10]);
					out.str(o[1]);
					out.writeByte(1);
					out.writeByte(Integer.parseInt(o[13]));
					out.writeByte(Integer.parseInt(o[12]));
					out.writeByte(Integer.parseInt(o[11]));
					out.str(o[14]);
					out.writeByte(-1);
					out.ff();
				}
				out.writeBoolean(false);
				out.writeBoolean(false);
				s.append(' ').append(o[0]).append(' ').append(o[1]);
			}
			out.ff();
			log.append("other players ->").append(s).append(" beside ").append(c.x).append(',').append(c.z);
		}

		/** What the other player of a chat line says back: the line it heard, on the same channel. */
		int heard(GameState.Chara c, Out lines, int channel, String text) throws IOException {
			for (String[] o : others()) {
				lines.writeByte(channel);
				lines.writeByte(1);
				lines.writeBoolean(false);
				lines.writeInt(Integer.parseInt(o[0]));
				lines.str(o[1]);
				lines.str(text);
				lines.ff();
				log.append(o[1]).append(" heard it, says it back, ");
			}
			return others().size();
		}

		/** Entry 1018, PacketDelegate.writeUid; reply readAction: u8 state, i32 value. */
		void action(GameState.Chara c) throws IOException {
			int seq = in.readInt(), key = in.readInt(), param = in.readInt(), type = in.readUnsignedByte(), sub = in.readUnsignedByte();
			in.ff("1018");
			String[] o = other(key);
			String name = o == null ? "" : o[1];
			int state = 0, value = 0;
			log.append("action #").append(seq).append(" type ").append(type).append(" key ").append(key).append(" param ").append(param)
					.append(" sub ").append(sub).append(" -> ");
			switch (type) {
				case 0: // a friend request: the other player takes it, state 0 (ChatEvent: accepted)
				case 1: // an answer to one: yes (sub 0) makes them friends
					state = o == null ? 1 : 0;
					if (o != null && (type == 0 || sub == 0)) {
						c.friends.removeIf(f -> (Integer) f[0] == key);
						c.friends.add(new Object[] {key, name});
					}
					log.append(o == null ? "no such player" : "friends " + list(c.friends));
					break;
				case 2:
					c.friends.removeIf(f -> (Integer) f[0] == key);
					log.append("friends ").append(list(c.friends));
					break;
				case 10: // a join request to a player of a guild (players.csv), its master: the character joins, the answer's value the guild's id
					state = c.guildId != 0 || o == null || o[10].isEmpty() ? 1 : 0;
					if (state == 0) {
						c.guildId = c.guildMaster = value = key;
						c.guildFlags = 0;
						c.guildName = o[10];
						c.guildMembers.clear();
						c.guildMembers.add(new Object[] {key, name});
						c.guildMembers.add(new Object[] {c.id, c.name});
					}
					log.append(state == 0 ? "joined " + c.guildName + ", guild members " + list(c.guildMembers) : "not joined");
					break;
				case 11: // leaving the guild: the character is in none after it
					log.append("left guild ").append(c.guildName);
					c.guildId = c.guildMaster = 0;
					c.guildName = null;
					c.guildMembers.clear();
					break;
				case 15:
					c.guildMembers.removeIf(m -> (Integer) m[0] == key);
					log.append("guild members ").append(list(c.guildMembers));
					break;
				case 30: // joining a party of another player's board
					c.partyId = key;
					log.append("party ").append(key);
					break;
				case 31: // leaving: the other members leave the character's party first, then the character its own
					log.append("party ").append(c.partyId).append(c.party.size() > 1 ? " members " + c.party.subList(1, c.party.size()) + " left" : " left");
					c.partyId = c.party.size() > 1 ? c.partyId : 0;
					c.party.subList(c.party.size() > 1 ? 1 : 0, c.party.size()).clear();
					break;
				case 40:
					state = o == null ? 1 : 0;
					if (o != null) {
						c.blacklist.removeIf(b -> (Integer) b[0] == key);
						c.blacklist.add(new Object[] {key, name});
					}
					log.append("blacklist ").append(list(c.blacklist));
					break;
				case 41:
					c.blacklist.removeIf(b -> (Integer) b[0] == key);
					log.append("blacklist ").append(list(c.blacklist));
					break;
				default:
					log.append("acknowledged");
					break;
			}
			out.writeByte(state);
			out.writeInt(value);
			out.ff();
			log.append(", state ").append(state);
		}

		static String list(List<Object[]> list) {
			StringBuilder s = new StringBuilder("[");
			for (Object[] e : list) {
				s.append(s.length() > 1 ? ", " : "").append(e[1]);
			}
			return s.append(']').toString();
		}

		static int[] without(int[] values, int value) {
			return Arrays.stream(values).filter(v -> v != value).toArray();
		}
	}

	/** A request being read, with its position, and strings in the client's charset. */
	private static final class In extends DataInputStream {
		private final Bytes bytes;
		private final String charset;

		In(byte[] data, String charset) {
			this(new Bytes(data), charset);
		}

		private In(Bytes bytes, String charset) {
			super(bytes);
			this.bytes = bytes;
			this.charset = charset;
		}

		int pos() {
			return bytes.pos();
		}

		int length() {
			return bytes.length();
		}

		void seek(int pos) {
			bytes.seek(pos);
		}

		String str() throws IOException {
			byte[] b = new byte[readUnsignedShort()];
			readFully(b);
			return new String(b, charset);
		}

		void ff(String after) throws IOException {
			if (readUnsignedByte() != 255) {
				throw new IOException("no end marker after " + after + " at byte " + (pos() - 1));
			}
		}
	}

	private static final class Bytes extends ByteArrayInputStream {
		Bytes(byte[] data) {
			super(data);
		}

		int pos() {
			return pos;
		}

		int length() {
			return count;
		}

		void seek(int p) {
			pos = Math.max(0, Math.min(p, count));
		}
	}

	/** An answer being written: strings as ProtocolIo.readString takes them, end markers, optional bytes. */
	private static final class Out extends DataOutputStream {
		private final String charset;

		Out(String charset) {
			super(new ByteArrayOutputStream());
			this.charset = charset;
		}

		void str(String s) throws IOException {
			byte[] b = s.getBytes(charset);
			writeShort(b.length);
			write(b);
		}

		void ff() throws IOException {
			writeByte(255);
		}

		/** ProtocolIo.readOptionalBytes: i32 0 (not compressed), i32 length, bytes; length 0 reads as null. */
		void opt(byte[] b) throws IOException {
			writeInt(0);
			writeInt(b == null ? 0 : b.length);
			if (b != null) {
				write(b);
			}
		}

		/** GameTuusinUtil.readByteMatrix: u8 rows, three optional byte blocks each. */
		void matrix(byte[][][] m) throws IOException {
			writeByte(m == null ? 0 : m.length);
			for (int i = 0; m != null && i < m.length; i++) {
				for (int j = 0; j < 3; j++) {
					opt(m[i][j]);
				}
			}
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
