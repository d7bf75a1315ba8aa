// Stand-in for the game server's master data, used by GameServer: what it answers about items,
// skills, effects and files is read at request time from the project's data folder (system
// property standin.data, default src/main/data), in the layouts the client's own readers take.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class GameData {
	/** The item master files of ItemList.loadItems: name, magic, item type. */
	private static final String[][] ITEM_FILES = {{"item.bin", "USE", "1"}, {"mate.bin", "MATE", "3"},
			{"eq.bin", "EQUIP", "6"}, {"avater.bin", "AVATER", "7"}, {"core.bin", "CORE", "5"},
			{"quest.bin", "QUEST", "4"}, {"keep.bin", "KAKIN", "2"}};
	/** The parameter columns of an effect, in the order FxUtil.read splits them. */
	private static final String[] FX_KEYS = {"時間", "ループ", "オフセット基準", "高さオフセット", "横スケール", "縦スケール",
			"横ビルボード", "縦ビルボード", "フェードフレーム"};

	/** An item master record in the form ItemType.readItem reads, and what the server needs of it. */
	static final class ItemRec {
		byte[] wire;
		int type;
		int flags;
		long[] masks = new long[3];
		int itemIndex = -1;
		int coreCount, coreRank;
	}

	private final Path root = Paths.get(System.getProperty("standin.data", "src/main/data"));
	private final String charset;
	private List<Path> files;
	private Map<Integer, ItemRec> items;
	private Map<Integer, byte[]> skills;
	private Map<Integer, byte[]> effects;

	GameData(String charset) {
		this.charset = charset;
	}

	private List<Path> files() {
		if (files == null) {
			try (Stream<Path> s = Files.walk(root)) {
				files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			} catch (IOException e) {
				files = new ArrayList<>();
			}
		}
		return files;
	}

	/** The first file whose path ends with these folder and file names (an archive folder counts as a folder). */
	Path find(String name) {
		Path want = Paths.get(name);
		for (Path p : files()) {
			if (p.endsWith(want)) {
				return p;
			}
		}
		return null;
	}

	byte[] read(String name) {
		Path p = name == null || name.length() == 0 ? null : find(name);
		try {
			return p == null ? null : Files.readAllBytes(p);
		} catch (IOException e) {
			return null;
		}
	}

	/** Rows of a comma-separated text, quotes as CsvReader takes them, blank lines left out. */
	List<String[]> csv(byte[] bytes) {
		List<String[]> rows = new ArrayList<>();
		for (String line : new String(bytes, java.nio.charset.Charset.forName(charset)).split("\n")) {
			line = line.replace("\r", "");
			if (line.length() == 0) {
				continue;
			}
			List<String> cells = new ArrayList<>();
			StringBuilder cell = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == '"') {
					if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cell.append('"');
						i++;
					} else {
						quoted = !quoted;
					}
				} else if (c == ',' && !quoted) {
					cells.add(cell.toString());
					cell.setLength(0);
				} else {
					cell.append(c);
				}
			}
			cells.add(cell.toString());
			rows.add(cells.toArray(new String[0]));
		}
		return rows;
	}

	/** The item master: every record of the item files under an item/ folder, by item id. */
	ItemRec item(int id) {
		if (items == null) {
			items = new HashMap<>();
			for (String[] f : ITEM_FILES) {
				for (Path p : files()) {
					if (p.endsWith(Paths.get("item", f[0]))) {
						readItems(p, f[1], Integer.parseInt(f[2]));
					}
				}
			}
		}
		return items.get(id);
	}

	private void readItems(Path p, String magic, int type) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(p)))) {
			byte[] head = new byte[magic.length()];
			in.readFully(head);
			if (!magic.equals(new String(head, StandardCharsets.US_ASCII))) {
				return;
			}
			in.skipBytes(8);
			for (int n = in.readInt(); n > 0; n--) {
				ItemRec rec = new ItemRec();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				int id = convertItem(type, in, out, rec);
				rec.wire = bytes.toByteArray();
				items.putIfAbsent(id, rec);
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("[game] item master " + p + " not read: " + e);
		}
	}

	/** One record of an item file (ItemType.readItemOfType, file form) in the form readItem takes. */
	private int convertItem(int type, DataInputStream in, DataOutputStream out, ItemRec rec) throws IOException {
		rec.type = type;
		out.writeByte(type);
		int id = in.readInt();
		out.writeInt(id);
		copyString(in, out);
		rec.flags = in.readUnsignedShort();
		out.writeShort(rec.flags);
		copy(in, out, 1 + 1 + 4 + 4);
		copyString(in, out);
		switch (type) {
			case 1:
				copy(in, out, 4 + 1 + 1);
				copyBytes(in, out);
				break;
			case 2: {
				copy(in, out, 2 + 4);
				String[] spec = readString(in).split(",");
				out.writeInt(Integer.parseInt(spec[0].trim()) * 44640 + Integer.parseInt(spec[1].trim()) * 10080
						+ Integer.parseInt(spec[2].trim()) * 1440 + Integer.parseInt(spec[3].trim()) * 60
						+ Integer.parseInt(spec[4].trim()));
				break;
			}
			case 4:
				in.readByte();
				break;
			case 5:
				rec.itemIndex = in.readInt();
				out.writeInt(rec.itemIndex);
				rec.coreCount = in.readUnsignedByte();
				out.writeByte(rec.coreCount);
				rec.coreRank = in.readInt();
				out.writeInt(rec.coreRank);
				copy(in, out, 1 + 1);
				break;
			case 6:
			case 7: {
				copy(in, out, 2);
				for (int m = 0; m < (type == 6 ? 1 : 3); m++) {
					int a = in.readInt();
					int b = in.readInt();
					int c = in.readUnsignedShort();
					rec.masks[m] = a == 0 ? 0 : ((long) (a & 0xFFFFFF) << 40) | ((long) (b & 0xFFFFFF) << 16) | (c & 0xFFFFL);
					out.writeLong(rec.masks[m]);
				}
				int classByte = in.readUnsignedByte();
				out.writeByte((classByte & 1) << 1 | (classByte >> 1) & 1);
				out.writeLong(pack16(in.readInt(), in.readInt(), in.readInt(), in.readInt()));
				if (type == 6) {
					copy(in, out, 1 + 1 + 2 * 4);
				} else {
					out.writeByte(0);
				}
				copyBytes(in, out);
				break;
			}
			default:
				break;
		}
		return id;
	}

	/** A skill master record (Waza.readFull) for a skill id, from the skill files under a waza/ folder. */
	byte[] skill(int id) {
		if (skills == null) {
			skills = new HashMap<>();
			for (Path p : files()) {
				String name = p.getFileName().toString();
				if (p.getParent() != null && p.getParent().endsWith("waza") && name.endsWith("skill_data.bin")) {
					readSkills(p, p.resolveSibling(name.replace("skill_data.bin", "skill_effect.bin")));
				}
			}
			// the client's own system skills (work_res/waza/sys_skill_data.bin: にげる, やすむ, ...), which battle turns name
			Path sys = root.resolveSibling("work_res/waza");
			readSkills(sys.resolve("sys_skill_data.bin"), sys.resolve("sys_skill_effect.bin"));
		}
		return skills.get(id);
	}

	private void readSkills(Path dataFile, Path effectFile) {
		try {
			Map<Integer, byte[]> extras = new HashMap<>();
			if (Files.isRegularFile(effectFile)) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(effectFile)));
				in.skipBytes(12);
				for (int n = in.readInt(); n > 0; n--) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int pattern = copyExtra(in, new DataOutputStream(bytes));
					extras.putIfAbsent(pattern, bytes.toByteArray());
				}
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dataFile)));
			in.skipBytes(12);
			for (int n = in.readInt(); n > 0; n--) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Waza.readBody, file form, written in the form readBody(data, true) takes
				int id = in.readInt();
				out.writeInt(id);
				copyString(in, out);
				copy(in, out, 1 + 1 + 1 + 1 + 2 + 1);
				out.writeLong(pack16(in.readInt(), in.readInt(), in.readInt(), in.readInt()));
				int pattern = in.readInt();
				out.writeInt(pattern);
				copy(in, out, 2);
				out.writeBoolean(in.readUnsignedByte() == 2);
				copy(in, out, 1 + 4 + 4 + 4 + 1);
				copyString(in, out);
				for (int b = 0; b < 4; b++) {
					copyBytes(in, out);
				}
				byte[] extra = extras.get(pattern);
				if (extra != null) {
					out.write(extra);
				} else {
					// Waza.readExtra with the record's own pattern and nothing else
					out.writeInt(pattern);
					out.write(new byte[4 + 1 + 4]);
					out.writeShort(0);
					out.writeInt(0);
					out.writeShort(0);
					out.write(new byte[1 + 1 + 4 + 1]);
					out.writeShort(0);
					out.write(new byte[4 * 4 + 1]);
				}
				out.writeBoolean(false);
				skills.putIfAbsent(id, bytes.toByteArray());
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("[game] skill master " + dataFile + " not read: " + e);
		}
	}

	/** Copies one Waza.readExtra record and returns its pattern. */
	private static int copyExtra(DataInputStream in, DataOutputStream out) throws IOException {
		int pattern = in.readInt();
		out.writeInt(pattern);
		copy(in, out, 4 + 1 + 4);
		copyString(in, out);
		copy(in, out, 4);
		copyString(in, out);
		copy(in, out, 1 + 1 + 4 + 1);
		copyString(in, out);
		copy(in, out, 4 * 4 + 1);
		return pattern;
	}

	/** An effect record (FxUtil.read) for an effect id, from the eff/*_master.csv files. */
	byte[] effect(int id) {
		if (effects == null) {
			effects = new HashMap<>();
			for (Path p : files()) {
				String name = p.getFileName().toString();
				if (p.getParent() != null && p.getParent().endsWith("eff") && name.endsWith("_master.csv")) {
					readEffects(p, "eff/" + name.substring(0, name.length() - "_master.csv".length()) + "/");
				}
			}
		}
		return effects.get(id);
	}

	private void readEffects(Path p, String prefix) {
		try {
			List<String[]> rows = csv(Files.readAllBytes(p));
			if (rows.size() < 2) {
				return;
			}
			String[] head = rows.get(0);
			String[] defaults = rows.get(1);
			for (String[] row : rows.subList(2, rows.size())) {
				String name = cell(head, row, defaults, "名前");
				if (name.length() == 0) {
					continue;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				int id = effectId(name);
				out.writeInt(id);
				StringBuilder params = new StringBuilder();
				for (int k = 0; k < FX_KEYS.length; k++) {
					params.append(k > 0 ? "," : "").append(cell(head, row, defaults, FX_KEYS[k]));
				}
				writeString(out, params.toString());
				for (String column : new String[] {"モデル", "テクスチャ", "アニメ"}) {
					String file = cell(head, row, defaults, column);
					byte[] data = file.length() > 0 ? read(prefix + file) : null;
					out.writeInt(0);
					out.writeInt(data == null ? 0 : data.length);
					if (data != null) {
						out.write(data);
					}
				}
				effects.putIfAbsent(id, bytes.toByteArray());
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("[game] effect master " + p + " not read: " + e);
		}
	}

	private static String cell(String[] head, String[] row, String[] defaults, String name) {
		for (int i = 0; i < head.length; i++) {
			if (head[i].equals(name)) {
				String v = i < row.length ? row[i] : "";
				return v.length() > 0 ? v : i < defaults.length ? defaults[i] : "";
			}
		}
		return "";
	}

	/** BattleConfig.parseEffectId: type * 1000000 + group * 1000 + index. */
	static int effectId(String name) {
		String[] prefixes = {"ef_", "eff_", "efb_", "efc_", "efm_", "efe_"};
		int[] types = {1, 2, 3, 4, 5, 6};
		for (int i = 0; i < prefixes.length; i++) {
			if (name.startsWith(prefixes[i])) {
				int o = prefixes[i].length();
				return types[i] * 1000000 + Integer.parseInt(name.substring(o, o + 3)) * 1000
						+ Integer.parseInt(name.substring(o + 4, o + 7));
			}
		}
		return 0;
	}

	/**
	 * The part files of an equipment item for a gender (parts [model, texture, palette] per mask
	 * tier, as KisekaeTask and PacketDelegate.readPartsData take them), or null for an item with no
	 * parts in the master.
	 */
	byte[][][] parts(int itemId, int gender) {
		ItemRec rec = item(itemId);
		if (rec == null) {
			return null;
		}
		// at least the first tier (PacketDelegate.readPartsData takes a count of 0 as the 3 empty rows of Inventory2.tileCache)
		int tiers = rec.masks[2] != 0 ? 3 : rec.masks[1] != 0 ? 2 : 1;
		byte[][][] parts = new byte[tiers][3][];
		for (int t = 0; t < tiers; t++) {
			long key = rec.masks[t];
			int slot = (int) (key >>> 56) & 0xFF;
			String base = "pc/parts/" + (char) ('a' + (slot >= 'A' ? slot - 'A' : 0)) + "_" + three((int) (key >>> 40) & 0xFF)
					+ "_" + three((int) (key >>> 16) & 0xFFFF) + "_" + (gender == 0 ? "m" : "f");
			int palette = (int) key & 0xFFFF;
			parts[t][0] = read(base + ".mbac");
			parts[t][1] = read(base + ".bmp");
			parts[t][2] = palette == 0 ? null : read(base + "_" + three(palette) + ".pal");
		}
		return parts;
	}

	private static String three(int i) {
		return i < 10 ? "00" + i : i < 100 ? "0" + i : "" + i;
	}

	private static long pack16(int a, int b, int c, int d) {
		return ((long) (a & 0xFFFF) << 48) | ((long) (b & 0xFFFF) << 32) | ((long) (c & 0xFFFF) << 16) | (d & 0xFFFFL);
	}

	private static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		out.write(b);
	}

	/** A string with a short length (StreamUtils.readShortString), copied as the u16-length form. */
	private static void copyString(DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readShort();
		out.writeShort(n);
		copy(in, out, n);
	}

	private String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readShort()];
		in.readFully(b);
		return new String(b, charset);
	}

	private void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(charset);
		out.writeShort(b.length);
		out.write(b);
	}

	/** Bytes with a u16 length (ScriptReader.readBytes). */
	private static void copyBytes(DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readUnsignedShort();
		out.writeShort(n);
		copy(in, out, n);
	}
}
