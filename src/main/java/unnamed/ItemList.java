/*
 * Holds item definitions in a fixed-capacity array whose first count entries are live. loadItems
 * allocates the array and fills it from seven category files in a fixed order, each through
 * loadItemFile, which checks a magic tag, skips eight bytes, reads an item count, appends that
 * many items of the given type and then requires end of stream. Lookups scan by id, and addItem
 * and removeItem adjust count without growing the array.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class ItemList extends Object {
	// overview: list of ItemType objects
	public ItemType[] items;
	
	/**
	 * Entries at index count and above are not live.
	 */
	public int count;
	
	/**
	 * Returns the first entry with that id, so a later duplicate is never found.
	 */
	public ItemType findItemById(int itemId) {
		// effects: fetch an item with the given itemId from this,
	    //   returning null if no such item exists
		int i;
		for (i = 0; i < this.count; i++) {
			if ((this.items[i].itemId) == itemId) {
				ItemType itemType = this.items[i];
				return itemType;
			}
		}
		return null;
	}

	public ItemType getItemById(int itemId) {
		// effects: fetch an item with the given itemId from this,
		// throw RuntimeException if no such item exists
		ItemType itemType = findItemById(itemId);
		if (itemType == null) {
			throw new RuntimeException(itemId + " noSuchItemId");
		}
		return itemType;
	}

	public void removeItem(ItemType itemType) {
		int i = ItemType.indexOfItem(itemType.itemId, this.items, 0, count);
		GeneralUtil.removeObjectAt(this.items, 0, this.count, i);
		// Shrinks the live range by one after the entry at i is removed.
		this.count--;
	}

	public void addItem(ItemType item) {
		// Needs an allocated array with spare room; the no-argument constructor leaves items null.
		this.items[this.count] = item;
		this.count++;
	}
	
	public ItemList() {
		// effects: constructor
	}
	
	public ItemList(int capacity) {
		// effects: constructor
		this.items = new ItemType[capacity];
	}
	
	/**
	 * Field order must match the stream: id, name, flags, stack byte, tier, price, weight,
	 * description; flags are applied after all fields are set.
	 */
	static int readItem(ItemType obj, DataInput input) throws IOException {
		// effects: reads the common item fields into obj, returns the flags
		obj.itemId = input.readInt();
		obj.name = StreamUtils.readShortString(input);
		int flags = input.readUnsignedShort();
		obj.noStack = input.readUnsignedByte() != 0;
		obj.tier = input.readUnsignedByte();
		obj.price = input.readInt();
		obj.weight = input.readInt();
		obj.description = StreamUtils.readShortString(input);
		obj.setFlags(flags);
		return flags;
	}

	public void loadItems(int capacity, FileSystem fs, String dir) throws IOException {
		String itemPath = dir + "item.bin";
		String matePath = dir + "mate.bin";
		String equipPath = dir + "eq.bin";
		String questPath = dir + "quest.bin";
		String corePath = dir + "core.bin";
		String keepPath = dir + "keep.bin";
		// Reallocating and resetting count discards any earlier load.
		items = new ItemType[capacity];
		count = 0;
		this.loadItemFile(fs, itemPath, "USE", 1);
		GameEngine.gc();
		this.loadItemFile(fs, matePath, "MATE", 3);
		GameEngine.gc();
		this.loadItemFile(fs, equipPath, "EQUIP", 6);
		GameEngine.gc();
		String avaterPath = dir + "avater.bin";
		this.loadItemFile(fs, avaterPath, "AVATER", 7);
		GameEngine.gc();
		this.loadItemFile(fs, corePath, "CORE", 5);
		GameEngine.gc();
		this.loadItemFile(fs, questPath, "QUEST", 4);
		GameEngine.gc();
		this.loadItemFile(fs, keepPath, "KAKIN", 2);
		GameEngine.gc();
	}
	
	public void loadItemFile(FileSystem fs, String path, String magic, int type) throws IOException {
		DataInputStream dataInput = fs.openDataStream(path);
		try {
        	StreamUtils.expectMagic(dataInput, magic);
            dataInput.skipBytes(8);
            int itemCount = dataInput.readInt();
            // Checks capacity before reading this file's items, so overflow throws with earlier
            // files still loaded.
            if (count + itemCount > items.length)
            	throw new RuntimeException(StringTable.lookup(112));

            for (int i = 0; i < itemCount; i++) {
                items[count] = ItemType.readItemOfType(type, dataInput, false);
                count += 1;
            }

    		// Trailing bytes after the last item are rejected.
    		StreamUtils.expectEof(dataInput);
		} finally {
        	// The stream is closed even when a check throws.
        	dataInput.close();
		}
	}
}
