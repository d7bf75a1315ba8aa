package unnamed;

import java.io.IOException;

// Emotion table loaded from a CSV resource; frame columns are scaled by 100.
public class EmoTable {
	public static EmoTable instance;
	public String[] anims;
	public String[] names;
	public int[] loopEnd;
	public int[] loopStart;
	public int[] emoIds;
	public int count;

	public EmoTable(FileSystem fileSystem, String path) throws IOException {
		CsvReader reader = new CsvReader(fileSystem, path);
		this.emoIds = new int[reader.rowCount];
		this.names = new String[reader.rowCount];
		this.anims = new String[reader.rowCount];
		this.loopStart = new int[reader.rowCount];
		this.loopEnd = new int[reader.rowCount];

		int row;
		for(row = 0; reader.nextRow(); ++row) {
			this.emoIds[row] = reader.getInt("\u30a8\u30e2\u30fc\u30b7\u30e7\u30f3ID");
			this.names[row] = reader.getText("\u8868\u793a\u540d");
			this.anims[row] = reader.getString("\u30a2\u30cb\u30e1", "");
			// A missing frame column defaults to -1, meaning no loop start or no loop end.
			this.loopStart[row] = reader.getIntOr("\u30eb\u30fc\u30d7\u958b\u59cb\u30d5\u30ec\u30fc\u30e0", -1);
			this.loopEnd[row] = reader.getIntOr("\u7d42\u4e86\u958b\u59cb\u30d5\u30ec\u30fc\u30e0", -1);
			if(this.loopStart[row] >= 0) {
				// Frames become the same units as slot times, e.g. frame 12 becomes 1200.
				this.loopStart[row] = this.loopStart[row] * 100;
			}

			if(this.loopEnd[row] >= 0) {
				this.loopEnd[row] = this.loopEnd[row] * 100;
			}
		}

		// Number of rows actually read, which indexOfId limits its search to.
		this.count = row;
	}

	public int indexOfId(int emoId) {
		int index = GeneralUtil.indexOfIntInRange(this.emoIds, 0, this.count, emoId);
		if(index >= 0) {
			return index;
		} else {
			throw new RuntimeException(emoId + " noSuchEmoId");
		}
	}

	/**
	 * Falls back to the actor's max hp when the row has no loop end.
	 */
	public int resolveEnd(int index, Actor actor) {
		return this.loopEnd[index] >= 0?this.loopEnd[index]:actor.getMaxHp();
	}

	public String nameOf(int emoId) {
		int index = this.indexOfId(emoId);
		return this.names[index];
	}
}
