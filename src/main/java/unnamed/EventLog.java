/*
 * Keeps a bounded in-memory queue of coded text entries, each stamped with a rising sequence
 * number, and exchanges it with a server. The log methods build tab-separated text and hand it to
 * addEntry, which fills at most 64 slots. writeLog sends every pending entry, and readLog reads
 * back an acknowledged sequence number and removes the entries it covers, shifting the rest down.
 * A separate handle counter, advanced by nextHandle and wrapping below 30000, is stamped into
 * snapshot entries. writeLog and readLog work on the static instance rather than on the receiver.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class EventLog
{

	public static EventLog instance = new EventLog();

	EventLog()
	{
		this.capacity = 64;
		this.codes = new int[this.capacity];
		this.seqs = new int[this.capacity];
		this.texts = new String[this.capacity];
		this.nextSeq = 1;
		this.handle = 1;
		this.count = 0;
	}

	public void reset()
	{
		this.count = 0;
		this.nextSeq = 1;
		this.handle = 1;
	}

	/**
	 * Copies the entries from end onward down to start and shrinks count by end - start. For
	 * example, with count 5, removeRange(0, 2) moves slots 2..4 into 0..2 and leaves count 3.
	 * Slots past the new count are not cleared.
	 */
	void removeRange(int start, int end)
	{
		int shift = end - start;

		while (start + shift < this.count) {
			int source = start + shift;
			this.codes[start] = this.codes[source];
			this.seqs[start] = this.seqs[source];
			this.texts[start] = this.texts[source];
			++start;
		}

		this.count -= shift;
	}

	public void logEvent(int code, int id, String text)
	{
		String entry = code + "\t";
		entry += ProtocolIo.packedState + "\t";
		entry += id + "\t";
		// Tabs in the caller's text become spaces so they cannot add extra fields to the
		// tab-separated entry.
		this.addEntry(15, entry + text.replace('\t', ' '));
	}

	public void logSnapshot(int tag, ItemStack item, int stackCount, int slot, String detail, String extra)
	{
		this.logSnapshotSync(tag, item, stackCount, slot, detail, extra, true);
	}

	/**
	 * With sync true the handle advances after the entry is recorded, so the next synced snapshot
	 * gets a new handle. With false, following entries reuse the same handle.
	 */
	public void logSnapshotSync(int tag, ItemStack item, int stackCount, int slot, String detail, String extra, boolean sync)
	{
		int base = 0;
		String entry = this.handle + "\t";
		entry += ProtocolIo.packedState + "\t";
		entry += tag + "\t";
		entry = entry + (item != null ? item.uid : 0L) + "\t";
		entry = entry + (item != null ? item.item.itemId : 0) + "\t";
		entry = entry + (item != null ? item.getCount() : 0) + "\t";
		entry += stackCount + "\t";
		entry += 0 + "\t";
		entry += 0 + "\t";
		entry += slot + "\t";
		entry += GameEngine.instance.getFrameCount() + "\t";
		entry = entry + (item != null ? item.upgradeLevel : 0) + "\t";
		entry = entry + (item != null ? item.bonus : 0) + "\t";
		entry = entry + (item != null ? item.base : base) + "\t";
		entry = entry + detail.replace('\t', ' ') + "\t";
		entry = entry + extra.replace('\t', ' ') + "\t";
		this.addEntry(14, "" + entry);
		if (sync) {
			this.nextHandle();
		}
	}

	public void addEntry(int code, String text)
	{
		// Once all slots are full the entry is dropped and nextSeq does not advance, so sequence
		// numbers stay gap-free.
		if (this.count < this.capacity) {
			this.codes[this.count] = code;
			this.seqs[this.count] = this.nextSeq;
			this.texts[this.count] = text;
			++this.nextSeq;
			++this.count;
		}
	}

	public void writeLog(DataOutput output) throws IOException
	{
		EventLog log = instance;
		ProtocolIo.writeUShort(output, 1011);
		// The count goes out as one byte, which holds any count up to the 64-slot capacity.
		output.writeByte(log.count);

		for (int index = 0; index < log.count; index++) {
			output.writeInt(log.seqs[index]);
			output.writeShort(log.codes[index]);
			ProtocolIo.writeUtf(output, log.texts[index]);
			ProtocolIo.writeEndMarker(output);
		}

		ProtocolIo.writeEndMarker(output);
	}

	public void logText(String text)
	{
		this.addEntry(4, text.replace('\t', ' '));
	}

	public void logFlag(boolean flag)
	{
		this.addEntry(3, flag ? "1" : "0");
	}

	public boolean readLog(DataInputStream input) throws IOException
	{
		EventLog log = instance;
		ProtocolIo.expectChunkId(input, 1011);
		ProtocolIo.readSignedByte(input);
		int limit = input.readInt();
		ProtocolIo.expectEndMarker(input);

		// Drop every entry up to the last one the server has acknowledged
		int index = 0;
		for (int entry = 0; entry < log.count; entry++) {
			if (log.seqs[entry] <= limit) {
				index = entry + 1;
			}
		}

		log.removeRange(0, index);
		return true;
	}

	public void nextHandle()
	{
		++this.handle;
		// The handle stays in 1..29999. For example, 29999 advances to 30000 and is reset to 1.
		if (this.handle >= 30000) {
			this.handle = 1;
		}
	}

	final int capacity;

	int[] codes;

	int[] seqs;

	String[] texts;

	private int nextSeq;

	private int handle;

	int count;

	public void logPair(int code, int value)
	{
		String entry = code + "\t";
		this.addEntry(11, entry + value);
	}

}
