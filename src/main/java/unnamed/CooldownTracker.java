/*
 * Tracks up to three ids on 60-second timers through the shared INSTANCE, where a slot is free
 * when its time is negative or over 60000 ms old. start takes the first free slot and records
 * nothing when all three are busy. release clears the first slot holding the id, and isActive
 * needs a matching slot still inside its minute.
 */
package unnamed;

public class CooldownTracker {
	public static CooldownTracker INSTANCE = new CooldownTracker();
	private int[] slotIds = new int[3];
	private long[] slotTimes = new long[3];
	public long lastTime;

	public CooldownTracker() {
		for (int i = 0; i < this.slotTimes.length; ++i) {
			this.slotTimes[i] = -1L;
		}
	}

	public void start(int id) {
		for (int i = 0; i < 3; ++i) {
			if (this.slotTimes[i] < 0L || this.slotTimes[i] + 60000L < System.currentTimeMillis()) {
				this.slotIds[i] = id;
				this.slotTimes[i] = System.currentTimeMillis();
				return;
			}
		}
	}

	public boolean hasFreeSlot() {
		boolean free = false;

		for (int i = 0; i < 3; ++i) {
			if (this.slotTimes[i] < 0L || this.slotTimes[i] + 60000L < System.currentTimeMillis()) {
				free = true;
				break;
			}
		}

		return free;
	}

	public void release(int id) {
		for (int i = 0; i < 3; ++i) {
			// slotIds start at 0, so release(0) can clear a slot that was never used.
			if (this.slotIds[i] == id) {
				this.slotTimes[i] = -1L;
				this.slotIds[i] = -1;
				return;
			}
		}
	}

	public boolean isActive(int id) {
		boolean active = false;

		for (int i = 0; i < 3; ++i) {
			if (this.slotIds[i] == id && this.slotTimes[i] >= 0L && this.slotTimes[i] + 60000L >= System.currentTimeMillis()) {
				active = true;
				break;
			}
		}

		return active;
	}
}
