package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Plays emotion animations on actors using a fixed-size pool of slots.
 *
 * <p>Each slot tracks one actor, its elapsed play time and the time at which
 * the emotion ends. The player's current emotion is also kept for saving.
 */
public class EmoManager extends BaseScene {

	public static EmoManager instance;

	short emoCount;
	public boolean emoSelected;
	int emoKey;
	int emoLimit;
	float emoRate;

	int capacity;
	public boolean emoActive;
	int[] emoIds;
	boolean[] slotUsed;
	Actor[] slotUnits;
	int[] slotStart;
	int[] slotEnd;
	int emoTimer;

	public EmoManager() {
		instance = this;
		capacity = 20;
		emoIds = new int[capacity];
		slotUsed = new boolean[capacity];
		slotUnits = new Actor[capacity];
		slotStart = new int[capacity];
		slotEnd = new int[capacity];
	}

	int remaining(int slot) {
		return this.slotEnd[slot] - this.slotStart[slot];
	}

	/**
	 * Returns the claimed slot, or -1 when the actor is busy or every searched slot is taken; an
	 * unknown id throws from indexOfId.
	 */
	public int claimSlot(int emoId, Actor actor) {
		EmoTable table = EmoTable.instance;
		int index = table.indexOfId(emoId);
		if(actor.available) {
			// The player searches from slot 0, other actors from slot 1.
			int slot = actor != PlayerActor.instance?1:0;

			while(true) {
				if(slot >= this.capacity) {
					slot = -1;
					break;
				}

				if(!this.slotUsed[slot]) {
					break;
				}

				++slot;
			}

			if(slot < 0) {
				return -1;
			}

			actor.available = false;
			actor.trySelectAnim(table.anims[index]);
			this.emoIds[slot] = index;
			this.slotUsed[slot] = true;
			this.slotUnits[slot] = actor;
			this.slotStart[slot] = 0;
			// A non-negative loop start makes the emotion loop until it is released;
			// otherwise it ends after one play of the animation.
			this.slotEnd[slot] = table.loopStart[index] >= 0?Integer.MAX_VALUE:actor.getMaxHp();
			// Only the player's emotion is recorded in the fields written by save.
			if(actor == PlayerActor.instance) {
				this.emoActive = true;
				++this.emoCount;
				this.emoKey = emoId;
				this.emoLimit = this.slotEnd[slot];
				this.emoRate = actor.groundY;
				this.emoTimer = 10000;
			}

			if(actor == PlayerActor.instance) {
				this.emoSelected = true;
			}

			return slot;
		}

		return -1;
	}

	/**
	 * Linear scan over used slots; returns -1 when the actor holds none.
	 */
	int findSlot(Actor actor) {
		int slot = 0;

		int found;
		while(true) {
			if(slot >= this.capacity) {
				found = -1;
				break;
			}

			if(this.slotUsed[slot] && this.slotUnits[slot] == actor) {
				found = slot;
				break;
			}

			++slot;
		}

		return found;
	}

	/**
	 * Sets a new end time, but when a loop-end frame exists and less than that remains, the end is
	 * moved so playback still covers the closing section after the loop end.
	 */
	void updateSlotEnd(int slot, int end) {
		EmoTable table = EmoTable.instance;
		int index = this.emoIds[slot];
		Actor actor = this.slotUnits[slot];
		this.slotEnd[slot] = end;
		if(table.loopEnd[index] >= 0 && this.remaining(slot) < table.loopEnd[index]) {
			this.slotEnd[slot] = actor.getMaxHp() - table.loopEnd[index] + this.slotStart[slot];
		}

	}

	/**
	 * Reads the record written by save after its leading boolean: count, emotion id, end time and
	 * an ignored float, then an end marker. Id 0 means no emotion and releases the actor's slot.
	 */
	public void load(DataInput input, Actor actor) throws IOException {
		short limit = input.readShort();
		int emoId = input.readUnsignedShort();
		int end = input.readInt();
		input.readFloat();
		ProtocolIo.expectEndMarker(input);
		boolean playing;
		if(emoId != 0) {
			playing = true;
		} else {
			playing = false;
		}

		if(playing) {
			if(emoId != 0) {
				int slot = this.findSlot(actor);
				if(slot >= 0) {
					// A differing time limit marks a new emotion, so the old slot is dropped and
					// reclaimed below.
					if(actor.timeLimit != limit) {
						this.releaseSlot(slot);
						slot = -1;
					} else {
						this.updateSlotEnd(slot, end);
					}
				}

				if(slot < 0 && actor.timeLimit != limit) {
					int newSlot = this.claimSlot(emoId, actor);
					if(newSlot >= 0) {
						actor.timeLimit = limit;
						this.updateSlotEnd(newSlot, end);
					}
				}
			}
		} else {
			int slot = this.findSlot(actor);
			if(slot >= 0) {
				this.releaseSlot(slot);
			}
		}

	}

	/**
	 * Layout: active flag, then count, key, limit, rate and a marker only when active, then a
	 * closing marker.
	 */
	public void save(DataOutput output) throws IOException {
		output.writeBoolean(this.emoActive);
		if(this.emoActive) {
			output.writeShort(this.emoCount);
			output.writeShort(this.emoKey);
			output.writeInt(this.emoLimit);
			output.writeFloat(this.emoRate);
			ProtocolIo.writeEndMarker(output);
		}

		ProtocolIo.writeEndMarker(output);
	}

	public void update(GameEngine engine) {
		InputState input = InputState.instance;
		EmoTable table = EmoTable.instance;

		for(int slot = 0; slot < this.capacity; ++slot) {
			if(this.slotUsed[slot]) {
				Actor actor = this.slotUnits[slot];
				int index = this.emoIds[slot];
				// Looping emotions jump back to the loop start once they reach the end frame.
				if(table.loopStart[index] >= 0 && this.remaining(slot) > actor.getMaxHp() && actor.getProgress() >= table.resolveEnd(index, actor)) {
					actor.setProgress(table.loopStart[index]);
				}

				// Inside the closing section the actor's hp is driven from the time left, counting
				// down to the end.
				if(table.loopStart[index] >= 0 && this.remaining(slot) <= table.loopStart[index]) {
					actor.setProgress(actor.getMaxHp() - this.remaining(slot));
				}

				// The slot is released before its time is advanced, so slotStart of a freed slot
				// keeps ticking once more but is reset on the next claim.
				if(this.slotStart[slot] >= this.slotEnd[slot] || actor.wasHidden) {
					this.releaseSlot(slot);
				}

				this.slotStart[slot] += GameEngine.frameInterval;
			}
		}

		if(this.emoActive) {
			// The save-side record expires 10000 ms after the player no longer holds a slot.
			if(this.findSlot(PlayerActor.instance) < 0) {
				this.emoTimer -= GameEngine.frameInterval;
			}

			if(this.emoTimer <= 0) {
				this.emoActive = false;
			}
		}

	}

	public void handleEvent(GameEngine engine, InputState input) {
		EmoTable table = EmoTable.instance;
		int slot = this.findSlot(PlayerActor.instance);
		if(slot >= 0) {
			Actor actor = this.slotUnits[slot];
			int index = this.emoIds[slot];
			// Player input ends a looping emotion by moving its end time to the current position.
			if((input.isMenuPressed() || input.getPressedForwardAxis() != 0 || input.getPressedSideAxis() != 0) && this.remaining(slot) > actor.getMaxHp()) {
				this.updateSlotEnd(slot, this.slotStart[slot]);
				if(actor == PlayerActor.instance) {
					this.emoLimit = this.slotEnd[slot];
				}
			}
		}

	}

	/**
	 * Puts the actor back to state 1 and makes it claimable again.
	 */
	void releaseSlot(int slot) {
		Actor actor = this.slotUnits[slot];
		actor.setState(1);
		actor.available = true;
		this.slotUsed[slot] = false;
		this.slotUnits[slot] = null;
	}

	public void release(Actor actor) {
		int slot = this.findSlot(actor);
		if(slot >= 0) {
			this.releaseSlot(slot);
		}

	}

	public void dispose() {
		instance = null;

		for(int slot = 0; slot < this.capacity; ++slot) {
			if(this.slotUsed[slot]) {
				this.releaseSlot(slot);
			}
		}

	}

	/**
	 * Requires both that the player picked an emotion and still holds a slot.
	 */
	public boolean isActive() {
		return this.emoSelected && this.findSlot(PlayerActor.instance) >= 0;
	}

	public String toString() {
		return "Emo";
	}
}
