/*
 * Keeps a fixed number of Texture2 slots in most-recently-used order, each showing a name drawn as
 * text. findProgram moves a hit to the front; acquireProgram takes the last, least recently used
 * slot, clears it and redraws it with the new name and Size.
 */
package unnamed;

import java.util.ArrayList;

public class ProgramCache {
	ArrayList entries;

	public ProgramCache(int size) {
		entries = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			CacheEntry entry = new CacheEntry();
			entry.name = "";
			// Slot texture width depends on whether configSpec is set.
			entry.program = Texture2.create(GlEngine.instance.configSpec != null ? 1024 : 256, 64);
			entries.add(entry);
		}
	}

	public Texture2 findProgram(String name, Size key) {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (entry.name.equals(name) && entry.key.equals(key)) {
				entries.remove(i);
				entries.add(0, entry);
				return entry.program;
			}
		}
		return null;
	}

	public Texture2 acquireProgram(String name, Size key) {
		CacheEntry entry = (CacheEntry) entries.get(entries.size() - 1);
		entries.remove(entries.size() - 1);
		entries.add(0, entry);
		entry.name = name;
		entry.key = key;
		Texture2 program = entry.program;
		program.fill(0);
		BlendCanvas canvas = (BlendCanvas) program.getCanvas();
		canvas.setSize(key);
		canvas.setColor(-1);
		canvas.drawString(name, 0, key.getMinWidth());
		return entry.program;
	}
}
