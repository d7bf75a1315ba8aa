/*
 * Chooses the target actors for an item or skill, either on the field (built with a FieldScene) or
 * in battle (built with a Battle and its HP bars). An apply*State call sets a bit mask saying
 * which kinds of actor may be chosen, and it sets the mode. In mode 0 a single cursor moves with
 * direction keys or edge taps, and in mode 1 every candidate is taken at once. Each update
 * rebuilds the candidate list and moves the cursor. A menu press stores the targets as pending and
 * notifies listeners with code 1, while a special trigger clears the selection with code 4.
 * Callers then read getPendingTargets, which can replace the result with a random pick.
 */
package unnamed;

import java.util.Vector;

public class SelectionController extends ObservableView {

	private GameEngine game = null;
	private FieldScene cursorSource = null;
	private Battle unitSource = null;
	private CharacterHpBar[] entries = null;
	/**
	 * Bit mask read by isSelectable. Alive immortals need bit 8 and dying ones need 128. The
	 * player needs 2 or 4 while alive and 32 or 64 while dying. Other eligible actors need 4 while
	 * alive and 64 while dying.
	 */
	private int flags = -1;
	/**
	 * When set, getPendingTargets replaces the confirmed targets with a random pick, and randomize
	 * then picks a random subset instead of a single actor.
	 */
	private boolean randomPending;
	private boolean randomize;
	/**
	 * Set by a menu press in the latest update and cleared at the start of each update, so it is
	 * valid only until the next update.
	 */
	private Actor[] pendingTargets = null;
	/**
	 * In mode 0 this is a one-element array holding the cursor actor, in mode 1 it holds all
	 * candidates, and it is null when nothing is selected.
	 */
	private Actor[] targets = null;
	private int mode;
	public int state = -1;
	/**
	 * Sums GameEngine.frameInterval each painted frame to drive the bobbing of the edge arrows.
	 */
	private int animTick;
	public Object marker = null;

	/**
	 * Battle form: candidates come from the Battle's members, and entries are the HP bars that
	 * flash for chosen actors.
	 */
	public SelectionController(GameEngine gameEngine, Battle battle, CharacterHpBar[] entries) {
		setGame(gameEngine);
		this.unitSource = battle;
		this.entries = entries;
	}

	/**
	 * Field form: candidates are the current FieldScene's NPCs, filtered by isValidTarget.
	 */
	public SelectionController(GameEngine gameEngine, FieldScene fieldScene) {
		setGame(gameEngine);
		this.cursorSource = fieldScene;
	}

	/**
	 * The widget stays disabled from construction until it is shown.
	 */
	@Override
	public void show() {
		enabled = true;
		super.show();
	}


	/**
	 * Returns CharUtil.distance between the two actors' screen positions, which serves as the
	 * nearness score for vertical cursor moves.
	 */
	private int compareOrder(Actor first, Actor second) {
		return CharUtil.distance(first.screenX, first.screenY, second.screenX, second.screenY);
	}

	private void setGame(GameEngine engine) {
		game = engine;
		enabled = false;
	}

	/**
	 * A field actor qualifies if it is hoverable, not removed, targetable and allowed by flags.
	 * The player's Y minus the actor's Y must be under 5.0, and the actor must be less than 20.0
	 * from the player.
	 */
	private boolean isValidTarget(Actor actor) {
		return actor.hoverable && !actor.removed && !actor.isUntargetable() && isSelectable(actor)
				&& GameEngine.instance.getPlayer().position.getY() - actor.position.getY() < 5.0F
				&& VectorMath.distance(GameEngine.instance.getPlayer().position, actor.position) < 20.0F;
	}

	/**
	 * With subset set, each candidate is kept on a coin flip, so for three candidates the flips 0,
	 * 1, 0 keep the first and third. If no candidate is kept, or subset is off, one candidate is
	 * drawn by randomBelow(candidates.length), so the array must not be empty.
	 */
	public static Actor[] pickRandom(Actor[] candidates, boolean subset) {
		Actor[] picked;
		if(subset) {
			Vector chosen = new Vector();

			for(int i = 0; i < candidates.length; ++i) {
				if(CharUtil.randomBelow(2) == 0) {
					chosen.addElement(candidates[i]);
				}
			}

			if(chosen.size() > 0) {
				picked = new Actor[chosen.size()];
				chosen.copyInto(picked);
			} else {
				picked = null;
			}
		} else {
			picked = null;
		}

		if(picked == null) {
			picked = new Actor[1];
			picked[0] = candidates[CharUtil.randomBelow(candidates.length)];
		}

		return picked;
	}

	private boolean isSelectable(Actor actor) {
		boolean selectable;
		if(actor.immortal) {
			if(!actor.dying) {
				selectable = (flags & 8) != 0;
			} else {
				selectable = (flags & 128) != 0;
			}
		} else if(actor == GameEngine.instance.getPlayer()) {
			if(!actor.dying) {
				selectable = (flags & 6) != 0;
			} else {
				selectable = (flags & 96) != 0;
			}
		} else {
			boolean eligible;
			// An actor other than the player counts in battle if it canDie. On the field it counts
			// if it canDie and is not aggressive. The active pet always counts.
			if((unitSource != null && actor.canDie()
					|| cursorSource != null && actor.canDie() && !actor.isAggressive() || actor == PetRoster.instance.activePet)) {
				eligible = true;
			} else {
				eligible = false;
			}

			if(eligible) {
				if(!actor.dying) {
					selectable = (flags & 4) != 0;
				} else {
					selectable = (flags & 64) != 0;
				}
			} else {
				selectable = false;
			}
		}

		return selectable;
	}

	/**
	 * On the field this also removes the on-screen focus marker, so no stale highlight remains.
	 */
	private void clearSelection() {
		targets = null;
		notifyListeners(4, state);
		if(cursorSource != null) {
			GameScreen2.instance.focusTarget = null;
		}

	}

	/**
	 * The update method calls this before moving the cursor, so actors that lose the cursor keep a
	 * 100 delay. The actors still selected get their effects reset at the end of the same update.
	 */
	private void applyCooldown() {
		if(targets != null) {
			for(int i = 0; i < targets.length; ++i) {
				if(targets[i] != null) {
					targets[i].effects.setDelay(100);
				}
			}
		}

	}

	/**
	 * Returns true only when an edge tap moved the cursor, so update does not take that same tap
	 * as a confirming menu press.
	 */
	private boolean updateGridSelection() {
		boolean handled = false;
		if(countCandidates() == 0) {
			clearSelection();
		} else if(mode == 0) {
			Actor[] candidates = collectCandidates();
			// The cursor is reseated when it is missing, no longer a candidate, or removed. The
			// player is preferred over the first candidate.
			if(targets == null || !CharUtil.containsRef(targets[0], candidates) || targets[0].removed) {
				targets = null;
				if(isSelectable(GameEngine.instance.getPlayer())) {
					targets = new Actor[1];
					targets[0] = GameEngine.instance.getPlayer();
				} else if(candidates.length > 0) {
					targets = new Actor[1];
					targets[0] = candidates[0];
				}
			}

			int horizontal = InputState.instance.getPressedForwardAxis();
			// a tap on the left or right screen edge steps the cursor like a direction key
			touchCheck: {
				// Edge taps are checked only when no direction key is held and there are at least
				// two actors to step between.
				if(ButtonBar.showButtons && horizontal == 0 && candidates.length >= 2) {
					for(int slotIndex = 0; slotIndex < InputSlot.getSlots().length; ++slotIndex) {
						InputSlot slot = InputSlot.getSlots()[slotIndex];
						if(slot.released) {
							int touchX = slot.releaseX;
							int touchY = slot.releaseY;
							byte widthFactor;
							if(GameEngine.isEmulator && UiTheme.isWideScreen) {
								widthFactor = 3;
							} else {
								widthFactor = 1;
							}

							// Each edge zone is 32 pixels wide, or 96 on a wide-screen emulator,
							// and spans the full screen height.
							int zoneWidth = widthFactor * 32;
							int screenHeight = CurrentFrame.getScreenHeight();
							if(0 <= touchY && touchY <= 0 + screenHeight) {
								if(0 <= touchX && touchX <= 0 + zoneWidth) {
									PopupRenderer.addPopup(0, 0, zoneWidth, screenHeight);
									horizontal = -1;
									handled = true;
									break touchCheck;
								}

								int rightX = CurrentFrame.getScreenWidth() - zoneWidth;
								if(rightX <= touchX && touchX <= rightX + zoneWidth) {
									PopupRenderer.addPopup(rightX, 0, zoneWidth, screenHeight);
									horizontal = 1;
									handled = true;
									break touchCheck;
								}
							}
						}
					}
				}

				// This is reached only when no tap matched, because a match leaves the block
				// through the break.
				handled = false;
			}

			if((horizontal != 0 || InputState.instance.getPressedSideAxis() != 0) && targets != null) {
				Vector sorted;
				if(horizontal != 0) {
					SePlayer.instance.playByName("se_cursor2");
					sorted = new Vector();

					// order the candidates by their horizontal grid position
					for(int i = 0; i < candidates.length; ++i) {
						Actor candidate = candidates[i];
						// Insertion sort: an actor goes before the first one with a larger
						// screenX, so ties keep their candidate order.
						if(sorted.size() == 0) {
							sorted.addElement(candidate);
						} else {
							boolean inserted = false;

							for(int j = 0; j < sorted.size(); ++j) {
								if(candidate.screenX < ((Actor) sorted.elementAt(j)).screenX) {
									sorted.insertElementAt(candidate, j);
									inserted = true;
									break;
								}
							}

							if(!inserted) {
								sorted.addElement(candidate);
							}
						}
					}

					// The step wraps around the ends of the list. With three actors and the cursor
					// at index 0, a left step gives -1 and wraps to index 2.
					int index = sorted.indexOf(targets[0]) + horizontal;
					if(index < 0) {
						index = sorted.size() - 1;
					} else if(index >= sorted.size()) {
						index = 0;
					}

					targets[0] = (Actor) sorted.elementAt(index);
				}

				if(InputState.instance.getPressedSideAxis() != 0) {
					SePlayer.instance.playByName("se_cursor2");
					Actor nearest = targets[0];
					sorted = new Vector();
					int nearestDistance = Integer.MAX_VALUE;

					// order by vertical grid position and look for the closest actor in the pressed direction
					for(int i = 0; i < candidates.length; ++i) {
						Actor candidate = candidates[i];
						if(sorted.size() == 0) {
							sorted.addElement(candidate);
						} else {
							boolean inserted = false;

							for(int j = 0; j < sorted.size(); ++j) {
								if(candidate.screenY < ((Actor) sorted.elementAt(j)).screenY) {
									sorted.insertElementAt(candidate, j);
									inserted = true;
									break;
								}
							}

							if(!inserted) {
								sorted.addElement(candidate);
							}
						}

						// The current actor is skipped. Among the actors on the pressed side, the
						// one with the smallest distance wins.
						if(candidate != targets[0]) {
							int distance = compareOrder(targets[0], candidate);
							// Equal screenY counts for both directions, so actors on the same row are
							// reachable either way.
							if((InputState.instance.getPressedSideAxis() < 0 && candidate.screenY <= targets[0].screenY || InputState.instance.getPressedSideAxis() > 0 && candidate.screenY >= targets[0].screenY) && distance < nearestDistance) {
								nearestDistance = distance;
								nearest = candidate;
							}
						}
					}

					// If no actor lies in the pressed direction, the cursor steps through the
					// Y-sorted list with wraparound instead.
					if(nearest != targets[0]) {
						targets[0] = nearest;
					} else {
						int index = sorted.indexOf(targets[0]) + InputState.instance.getPressedSideAxis();
						if(index < 0) {
							index = sorted.size() - 1;
						} else if(index >= sorted.size()) {
							index = 0;
						}

						targets[0] = (Actor) sorted.elementAt(index);
					}
				}
			}

			if(targets != null) {
				GameScreen2.instance.focusTarget = targets[0];
			} else {
				GameScreen2.instance.focusTarget = null;
			}
		} else if(mode == 1) {
			targets = collectCandidates();
		}

		return handled;
	}

	/**
	 * The battle version of updateGridSelection differs in four ways. It does not prefer the
	 * player when reseating, its edge zones are always 32 pixels wide, and on wide screens it
	 * ignores taps in the lower half. It also reports each frame's choice to the Battle.
	 */
	private boolean updateListSelection() {
		boolean handled = false;
		if(countCandidates() == 0) {
			clearSelection();
		} else {
			if(mode == 0) {
				Actor[] candidates = collectCandidates();
				if(targets == null || !CharUtil.containsRef(targets[0], candidates) || targets[0].removed) {
					targets = null;
					if(candidates.length > 0) {
						targets = new Actor[1];
						targets[0] = candidates[0];
					}
				}

				int horizontal = InputState.instance.getPressedForwardAxis();
				// a tap on the left or right screen edge steps the cursor like a direction key
				touchCheck: {
					if(ButtonBar.showButtons && horizontal == 0 && candidates.length >= 2) {
						for(int slotIndex = 0; slotIndex < InputSlot.getSlots().length; ++slotIndex) {
							InputSlot slot = InputSlot.getSlots()[slotIndex];
							if(slot.released) {
								int touchX = slot.releaseX;
								int touchY = slot.releaseY;
								int screenHeight = CurrentFrame.getScreenHeight();
								int bottomInset;
								// On wide screens only the upper half of the screen height accepts
								// edge taps.
								if(UiTheme.isWideScreen) {
									bottomInset = CurrentFrame.getScreenHeight() / 2;
								} else {
									bottomInset = 0;
								}

								if(0 <= touchY && touchY <= 0 + screenHeight - bottomInset) {
									if(0 <= touchX && touchX <= 32) {
										PopupRenderer.addPopup(0, 0, 32, screenHeight);
										horizontal = -1;
										handled = true;
										break touchCheck;
									}

									int rightX = CurrentFrame.getScreenWidth() - 32;
									if(rightX <= touchX && touchX <= rightX + 32) {
										PopupRenderer.addPopup(rightX, 0, 32, screenHeight);
										horizontal = 1;
										handled = true;
										break touchCheck;
									}
								}
							}
						}
					}

					handled = false;
				}

				if((horizontal != 0 || InputState.instance.getPressedSideAxis() != 0) && targets != null) {
					Vector sorted;
					if(horizontal != 0) {
						SePlayer.instance.playByName("se_cursor2");
						sorted = new Vector();

						// order the candidates by their horizontal grid position
						for(int i = 0; i < candidates.length; ++i) {
							Actor candidate = candidates[i];
							if(sorted.size() == 0) {
								sorted.addElement(candidate);
							} else {
								boolean inserted = false;

								for(int j = 0; j < sorted.size(); ++j) {
									if(candidate.screenX < ((Actor) sorted.elementAt(j)).screenX) {
										sorted.insertElementAt(candidate, j);
										inserted = true;
										break;
									}
								}

								if(!inserted) {
									sorted.addElement(candidate);
								}
							}
						}

						int index = sorted.indexOf(targets[0]) + horizontal;
						if(index < 0) {
							index = sorted.size() - 1;
						} else if(index >= sorted.size()) {
							index = 0;
						}

						targets[0] = (Actor) sorted.elementAt(index);
					}

					if(InputState.instance.getPressedSideAxis() != 0) {
						SePlayer.instance.playByName("se_cursor2");
						Actor nearest = targets[0];
						sorted = new Vector();
						int nearestDistance = Integer.MAX_VALUE;

						// order by vertical grid position and look for the closest actor in the pressed direction
						for(int i = 0; i < candidates.length; ++i) {
							Actor candidate = candidates[i];
							if(sorted.size() == 0) {
								sorted.addElement(candidate);
							} else {
								boolean inserted = false;

								for(int j = 0; j < sorted.size(); ++j) {
									if(candidate.screenY < ((Actor) sorted.elementAt(j)).screenY) {
										sorted.insertElementAt(candidate, j);
										inserted = true;
										break;
									}
								}

								if(!inserted) {
									sorted.addElement(candidate);
								}
							}

							if(candidate != targets[0]) {
								int distance = compareOrder(targets[0], candidate);
								if((InputState.instance.getPressedSideAxis() < 0 && candidate.screenY <= targets[0].screenY || InputState.instance.getPressedSideAxis() > 0 && candidate.screenY >= targets[0].screenY) && distance < nearestDistance) {
									nearestDistance = distance;
									nearest = candidate;
								}
							}
						}

						if(nearest != targets[0]) {
							targets[0] = nearest;
						} else {
							int index = sorted.indexOf(targets[0]) + InputState.instance.getPressedSideAxis();
							if(index < 0) {
								index = sorted.size() - 1;
							} else if(index >= sorted.size()) {
								index = 0;
							}

							targets[0] = (Actor) sorted.elementAt(index);
						}
					}
				}

				if(targets != null) {
					// The Battle is told about the cursor actor on every update, not only when the
					// cursor moves.
					unitSource.notifyMember(game, targets[0]);
				}
			} else if(mode == 1) {
				targets = collectCandidates();
				// In mode 1 the Battle receives the whole candidate array on every update.
				unitSource.dispatchCommands(game, targets);
			}

			// The HP bar of each selected actor is set flashing, matched by unit identity.
			for(int i = 0; i < targets.length; ++i) {
				for(int j = 0; j < entries.length; ++j) {
					if(targets[i] == entries[j].getUnit()) {
						entries[j].flashing = true;
					}
				}
			}

			// A single hidden target gets its own unit panel; any other selection toggles the
			// status panel.
			if(targets.length == 1 && targets[0].isHidden()) {
				BattleScene.instance.updateUnitPanel(targets[0]);
			} else {
				BattleScene.instance.toggleStatusPanel();
			}
		}

		return handled;
	}

	/**
	 * Dropping the selection makes the next update reseat the cursor from scratch.
	 */
	public void setMode(int newMode) {
		mode = newMode;
		targets = null;
	}

	public void applyBiState(ItemStats stats) {
		// Only bit 2 is set, so only the living player is selectable.
		flags = 2;
		setMode(0);
	}

	/**
	 * Stackable adds 8, equippable 4 and buyable 2, kind 7 adds 64 and kind 9 adds 102 (bits 2, 4,
	 * 32 and 64). An equippable, buyable item of kind 7 gives 4|2|64 = 70. Either random flag
	 * selects mode 1.
	 */
	public void applyBmState(ItemState item) {
		int mask;
		if(item.isStackable2()) {
			mask = 8;
		} else {
			mask = 0;
		}

		if(item.isEquippable()) {
			mask |= 4;
		}

		if(item.isBuyable()) {
			mask |= 2;
		}

		if(item.kind == 7) {
			mask |= 64;
		}

		if(item.kind == 9) {
			mask |= 102;
		}

		flags = mask;
		randomize = item.isLocked2();
		randomPending = item.isCompound();
		if(!randomize && !randomPending) {
			setMode(0);
		} else {
			setMode(1);
		}

	}

	/**
	 * This builds the same mask from the waza: support adds 8, attack 4 and damage 2, element 7
	 * adds 64 and element 9 adds 102. An attack-type waza of element 9 gives 4|102 = 102.
	 */
	public void applyEaState(Waza waza) {
		int mask;
		if(waza.isSupportType()) {
			mask = 8;
		} else {
			mask = 0;
		}

		if(waza.isAttackType()) {
			mask |= 4;
		}

		if(waza.isDamageType()) {
			mask |= 2;
		}

		if(waza.element == 7) {
			mask |= 64;
		}

		if(waza.element == 9) {
			mask |= 102;
		}

		flags = mask;
		randomize = waza.fixedDamage;
		randomPending = waza.isHealType();
		if(!randomize && !randomPending) {
			setMode(0);
		} else {
			setMode(1);
		}

	}

	@Override
	protected void paint(Canvas2 canvas) {

		if(ButtonBar.showButtons && mode == 0 && countCandidates() >= 2) {
			// The sine argument runs from 0 to 179 over each 500 ticks, so the offset swings from
			// 0 to -4 and back. Both arrows then bob inward together.
			int offset = -((int) (4.0F * MathUtil.sin(animTick % 500 * 180 / 500)));
			int arrowY = CurrentFrame.getScreenHeight() / 2 - 6;
			if(unitSource != null) {
				// In battle the arrows rise by half the scene's side width.
				arrowY -= BattleScene.instance.sideWidth / 2;
			}

			int margin;
			if(GameEngine.isEmulator && UiTheme.isWideScreen) {
				margin = 45;
			} else {
				margin = 4;
			}

			canvas.setStroke(1);
			canvas.drawTexture(SpriteBank.sprite12, margin - offset, arrowY);
			canvas.setStroke(0);
			canvas.drawTexture(SpriteBank.sprite12, CurrentFrame.getScreenWidth() - margin - 16 + offset, arrowY);
			animTick += GameEngine.frameInterval;
			// A counter that overflows to a negative value starts again from zero.
			if(animTick < 0) {
				animTick = 0;
			}
		}
	}

	@Override
	protected void update() {

		// Pending targets are cleared first, so they last only until the next update.
		pendingTargets = null;
		applyCooldown();
		boolean handled;
		if(cursorSource != null) {
			handled = updateGridSelection();
		} else if(unitSource != null) {
			handled = updateListSelection();
		} else {
			handled = false;
		}

		// A special trigger wins over a menu press in the same frame.
		if(InputState.instance.isSpecialTriggered()) {
			clearSelection();
		} else if(InputState.instance.isMenuPressed() && !handled && targets != null) {
			SePlayer.instance.playByName("se_submit2");
			pendingTargets = targets;
			targets = null;
			notifyListeners(1, state);
			GameScreen2.instance.focusTarget = null;
		}

		// While the widget is focused, the effects of every selected actor are reset each frame,
		// cancelling the delay applyCooldown set.
		if(targets != null && isFocused()) {
			for(int i = 0; i < targets.length; ++i) {
				targets[i].effects.reset();
			}
		}

	}

	public int getMode() {
		return mode;
	}

	public Actor[] getPendingTargets() {
		// Every call draws again and overwrites pendingTargets, so a second call picks from the
		// first call's result.
		if(randomPending) {
			pendingTargets = pickRandom(pendingTargets, randomize);
		}

		return pendingTargets;
	}

	/**
	 * This must apply the same tests as collectCandidates, which sizes its array from this count.
	 */
	public int countCandidates() {
		int count;
		int i;
		Vector actors;
		Actor actor;
		if(cursorSource != null) {
			actors = FieldScene.current.getNpcList();
			count = 0;

			for(i = 0; i < actors.size(); ++i) {
				actor = (Actor) actors.elementAt(i);
				if(isValidTarget(actor)) {
					++count;
				}
			}
		} else if(unitSource != null) {
			actors = unitSource.getMembers();
			count = 0;

			for(i = 0; i < actors.size(); ++i) {
				actor = (Actor) actors.elementAt(i);
				if(!actor.removed && isSelectable(actor)) {
					++count;
				}
			}
		} else {
			count = 0;
		}

		return count;
	}

	public Actor[] collectCandidates() {
		// The array is sized before the second pass, so both passes must accept the same actors in
		// the same frame.
		Actor[] result = new Actor[countCandidates()];
		int i;
		Vector actors;
		int count;
		Actor actor;
		if(cursorSource != null) {
			actors = FieldScene.current.getNpcList();
			count = 0;

			for(i = 0; i < actors.size(); ++i) {
				actor = (Actor) actors.elementAt(i);
				if(isValidTarget(actor)) {
					result[count] = actor;
					++count;
				}
			}
		} else if(unitSource != null) {
			actors = unitSource.getMembers();
			count = 0;

			for(i = 0; i < actors.size(); ++i) {
				actor = (Actor) actors.elementAt(i);
				if(!actor.removed && isSelectable(actor)) {
					result[count] = actor;
					++count;
				}
			}
		}

		return result;
	}

	@Override
	public void hide() {
		// The status panel is toggled only when a battle scene exists. The remaining targets then
		// receive the cooldown delay, and updates stop.
		if(BattleScene.instance != null) {
			BattleScene.instance.toggleStatusPanel();
		}

		applyCooldown();
		enabled = false;
		super.hide();
	}
}
