/*
 * Keeps timed status counters in an actor's SlotTable (model2) and maps type numbers 0–13 onto its
 * byte fields. The scene's update adds frame time and, each time it reaches 3000 while no battle
 * is active, ticks the player and the active pet. A tick decrements every counter, applies damage
 * or healing worked out from statCap and def, and spawns a floating number. The clearing methods
 * zero chosen counters and increment slotCount. applyBadStatusDamage rebuilds the actor's
 * statusFlags bitmask from the counters and plays a pulsing animation for each set bit.
 */
package unnamed;

public class BadStatusEffect implements Scene {

	/**
	 * Frame time added since the last status tick, in GameEngine.frameInterval units; update
	 * resets it to 0 once it reaches 3000.
	 */
	int tickCounter;

	/**
	 * Clears each type 0–13 whose BattleConfig.defaults.flagsB entry is set, then zeroes attrJ and
	 * empties the slot list. Each clearBadStatus call also increments slotCount. When model2 is
	 * null, both steps do nothing.
	 */
	public static void clearBadStatuses(final Actor actor) {
		for (int i = 0; i < 14; i++) {
			if (BattleConfig.defaults.flagsB[i]) {
				clearBadStatus(actor, i);
			}
		}
		if (actor.model2 != null) {
			actor.model2.attrJ = 0;
			// Removes from the last index down, so no remaining slot shifts position during the
			// loop.
			while (actor.model2.count > 0) {
				actor.model2.removeSlot(actor.model2.count - 1);
			}
		}
	}

	/**
	 * Maps a type number to its counter: 0 L, 1 K, 2 M, 3 N, 4 P, 5 Q, 6 O, 7 R, 8 S, 9 T, 10 U,
	 * 11 Z. A counter above zero means the status is active.
	 */
	public static boolean hasBadStatus(Actor actor, int type) {
		byte remaining;
		if (actor.model2 != null) {
			final SlotTable status = actor.model2;
			switch (type) {
				case 11:
					remaining = status.attrZ;
					break;
				case 6:
					remaining = status.attrO;
					break;
				case 7:
					remaining = status.attrR;
					break;
				case 3:
					remaining = status.attrN;
					break;
				case 8:
					remaining = status.attrS;
					break;
				case 1:
					remaining = status.attrK;
					break;
				case 5:
					remaining = status.attrQ;
					break;
				case 4:
					remaining = status.attrP;
					break;
				case 0:
					remaining = status.attrL;
					break;
				case 2:
					remaining = status.attrM;
					break;
				case 9:
					remaining = status.attrT;
					break;
				case 10:
					remaining = status.attrU;
					break;
				// Types 12 and 13 have no case here, so they always report false, even though
				// clearBadStatus handles them.
				default:
					remaining = 0;
					break;
			}
		} else {
			remaining = 0;
		}
		return remaining > 0;
	}

	/**
	 * Runs once per 3000-unit tick from update. Each active counter loses 1, and a counter that is
	 * already 0 stays 0. K, Q, T and U also change health each tick they are active. L, M, O and R
	 * increment slotCount on the tick that brings them to zero.
	 */
	public static void tickBadStatuses(Actor actor) {
		if (actor.model2 == null) {
			return;
		}

		final SlotTable status = actor.model2;
		final DamageList damageList = DamageList.instance;

		if (status.attrJ > 0) {
			status.attrJ--;
		}
		if (status.attrK > 0) {
			// Integer percentage of statCap; with statCap 200, K deals 10 and Q deals 20, while
			// any statCap below 20 makes K deal 0.
			final int damageAmount = actor.statCap * 5 / 100;
			actor.addHealth(-damageAmount);
			status.attrK--;
			if (status.attrK == 0) {
			}
			damageList.spawn(damageAmount, actor);
		}
		if (status.attrQ > 0) {
			final int damageAmount = actor.statCap * 10 / 100;
			actor.addHealth(-damageAmount);
			status.attrQ--;
			if (status.attrQ == 0) {
			}
			damageList.spawn(damageAmount, actor);
		}
		if (status.attrL > 0) {
			status.attrL--;
			if (status.attrL == 0) {
				status.slotCount++;
			}
		}
		if (status.attrM > 0) {
			status.attrM--;
			if (status.attrM == 0) {
				status.slotCount++;
			}
		}
		if (status.attrN > 0) {
			status.attrN--;
			if (status.attrN == 0) {
			}
		}
		if (status.attrS > 0) {
			status.attrS--;
			if (status.attrS == 0) {
			}
		}
		if (status.attrO > 0) {
			status.attrO--;
			if (status.attrO == 0) {
				status.slotCount++;
			}
		}
		if (status.attrP > 0) {
			status.attrP--;
			if (status.attrP == 0) {
			}
		}
		if (status.attrR > 0) {
			status.attrR--;
			if (status.attrR == 0) {
				status.slotCount++;
			}
		}
		if (status.attrT > 0) {
			// With statCap 200 and def 30, T heals 20 + 15 = 35; U heals 36 + 15 = 51.
			final int healAmount = actor.statCap * 10 / 100 + actor.def / 2;
			actor.addHealth(healAmount);
			status.attrT--;
			if (status.attrT == 0) {
			}
			// A heal is spawned as a negative amount, so damage and healing share one spawn call.
			damageList.spawn(-healAmount, actor);
		}
		if (status.attrU > 0) {
			final int healAmount = actor.statCap * 18 / 100 + actor.def / 2;
			actor.addHealth(healAmount);
			status.attrU--;
			if (status.attrU == 0) {
			}
			damageList.spawn(-healAmount, actor);
		}
		if (status.attrZ > 0) {
			status.attrZ--;
			if (status.attrZ == 0) {
			}
		}
		if (status.attrX > 0 && status.attrX == 0) {
			status.slotCount++;
		}
		if (status.attrV > 0 && status.attrV == 0) {
			status.slotCount++;
		}

		// Per-slot byte timers also count down by one each tick and stop at zero.
		for (int k = 0; k < status.count; k++) {
			if (status.bytes[k] > 0) {
				status.bytes[k]--;
			}
		}
	}

	/**
	 * Zeroes the one counter for the type, using the same numbering as hasBadStatus plus 12 for V
	 * and 13 for X. slotCount is incremented for any type, including numbers that match no
	 * counter.
	 */
	public static void clearBadStatus(Actor actor, int type) {
		if (actor.model2 != null) {
			final SlotTable status = actor.model2;
			if (type == 11) {
				status.attrZ = 0;
			} else if (type == 1) {
				status.attrK = 0;
			} else if (type == 5) {
				status.attrQ = 0;
			} else if (type == 0) {
				status.attrL = 0;
			} else if (type == 2) {
				status.attrM = 0;
			} else if (type == 3) {
				status.attrN = 0;
			} else if (type == 6) {
				status.attrO = 0;
			} else if (type == 4) {
				status.attrP = 0;
			} else if (type == 7) {
				status.attrR = 0;
			} else if (type == 8) {
				status.attrS = 0;
			} else if (type == 9) {
				status.attrT = 0;
			} else if (type == 10) {
				status.attrU = 0;
			} else if (type == 12) {
				status.attrV = 0;
			} else if (type == 13) {
				status.attrX = 0;
			}
			status.slotCount++;
		}
	}

	/**
	 * Recomputes statusFlags bit k from hasBadStatus(k) for k 0–13, so only bits 0–11 can end up
	 * set. If model2 is null, the flags from an earlier call are used unchanged.
	 */
	public static void applyBadStatusDamage(Actor actor) {
		if (actor.model2 != null) {
			final SlotTable status = actor.model2;
			actor.statusFlags = 0;
			for (int k = 0; k < 14; k++) {
				actor.statusFlags = GeneralUtil.setBit(actor.statusFlags, k, hasBadStatus(actor, k));
			}
		}
		if (actor.statusFlags != 0) {
			final BattleConfig config = BattleConfig.defaults;
			final int phase = GameEngine.tickCounter % 1000;
			for (int j = 0; j < 14; j++) {
				if (GeneralUtil.testBit(actor.statusFlags, j)) {
					final int animId = config.colors[j];
					// phase runs 0–999, so the sine argument sweeps 0 to 180 over each 1000 engine
					// ticks. At phase 500 the factor is sin 90 = 1 and the full configured
					// duration is used; at phase 0 the result is 0 and no animation is set.
					final int duration = (int) (config.durations[j] * MathUtil.sinDeg(180.0F * phase / 1000.0F));
					if (duration > 0) {
						actor.setAnimation(animId, duration);
					}
				}
			}
		}
	}

	/**
	 * Zeroes every counter except attrJ and resets the flag mask; the per-slot bytes are left as
	 * they are.
	 */
	public static void clearAllBadStatuses(Actor actor) {
		actor.statusFlags = 0;

		if (actor.model2 != null) {
			final SlotTable status = actor.model2;
			status.attrK = 0;
			status.attrQ = 0;
			status.attrL = 0;
			status.attrM = 0;
			status.attrN = 0;
			status.attrO = 0;
			status.attrP = 0;
			status.attrR = 0;
			status.attrS = 0;
			status.attrT = 0;
			status.attrU = 0;
			status.attrV = 0;
			status.attrX = 0;
			status.attrZ = 0;

			status.slotCount++;
		}
	}

	/**
	 * Like clearAllBadStatuses, but leaves T, U, V, X and Z (and J) running.
	 */
	public static void clearBadStatusesExceptSome(Actor actor) {
		actor.statusFlags = 0;

		if (actor.model2 != null) {
			final SlotTable status = actor.model2;
			status.attrK = 0;
			status.attrQ = 0;
			status.attrL = 0;
			status.attrM = 0;
			status.attrN = 0;
			status.attrO = 0;
			status.attrP = 0;
			status.attrR = 0;
			status.attrS = 0;

			status.slotCount++;
		}
	}

	@Override
	public void update(final GameEngine engine) {
		final LevelStatus levelStatus = LevelStatus.current;
		final PlayerActor player = PlayerActor.instance;

		// Status time does not advance during an active battle; tickCounter keeps its value until
		// the battle ends.
		if (!Battle.instance.isActive2()) {
			// The frame that triggers a tick does not add its interval, so ticks fall roughly
			// every 3000 units plus one frame.
			if (tickCounter >= 3000) {
				tickCounter = 0;
				tickBadStatuses(player);
				if (PetRoster.instance.activePet != null) {
					tickBadStatuses(PetRoster.instance.activePet);
				}
			} else {
				tickCounter += GameEngine.frameInterval;
			}
		}

		// Expects the player to have a non-null model2. These flags are refreshed every frame,
		// even during battle.
		SlotTable status = player.model2;
		// flagO is raised by any of J, R, M or L, the same group whose expiry (except J)
		// increments slotCount.
		levelStatus.flagO = status.attrJ > 0 || status.attrR > 0 || status.attrM > 0 || status.attrL > 0;
		levelStatus.flagP = status.attrN > 0;
		levelStatus.flagQ = status.attrS > 0;
		levelStatus.flagR = status.attrP > 0;

	}

	@Override
	public void dispose() {
	}

	@Override
	public String toString() {
		return "BadSt";
	}
}
