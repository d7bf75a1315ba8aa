package unnamed;

public class RadialMenu implements SelectionListener {
	private static RadialMenu instance;
	/**
	 * The lowest center allowed on wide screens, fixed from the screen height when the class
	 * loads.
	 */
	private static final int maxY;
	public static boolean musicOn;
	public static boolean pathingOn;
	private boolean[] sectorActive;
	private int[] actionIds;
	private int centerX;
	private int centerY;
	private int activateRadius;
	private int animFromX;
	private int animFromY;
	private int animTicks;
	private boolean newVisible;
	private boolean oldVisible;
	/**
	 * Set while the pad is faded out. oldVisible and newVisible mark which copy the current fade
	 * draws.
	 */
	private boolean open;
	private int targetId;
	private int[][] subMenuPos;
	private boolean[] subMenuEnabled;
	private Texture2[] images;
	private int[] baseAlpha;
	private SelectList mainMenu;
	private ChoiceRow hintsButton;
	private ChoiceRow musicButton;
	private ChoiceRow pathingButton;

	/**
	 * Scales each image's own base alpha: base 200 at a = 128 gives 100, and 255 restores the base
	 * values.
	 */
	private void setAlpha(int a) {
		for (int i = 0; i < this.images.length; i++) {
			this.images[i].setAlpha(this.baseAlpha[i] * a / 255);
		}
	}

	public static void setPosition(int x, int y) {
		if (instance != null) {
			// The pad is 72 pixels across, so subtracting 36 turns the given bottom-right corner
			// into the center.
			instance.moveTo(x - 36, y - 36);
		}
	}

	private void drawMenu(int cx, int cy, Canvas2 c) {
		c.drawTexture(this.images[0], cx - 36, cy - 36);
		c.drawTexture(this.images[1], cx - 36, cy - 36);

		int i;
		// Sector 0 is drawn above the center, 1 below, 2 to the left and 3 to the right.
		for (i = 0; i < 4; ++i) {
			if (this.sectorActive[i]) {
				int imgIdx = i + 2;
				int px;
				int py;

				switch (imgIdx) {
					case 2:
						px = cx - this.images[imgIdx].getTexWidth() / 2;
						py = cy - this.images[imgIdx].getTexHeight();
						break;
					case 3:
						px = cx - this.images[imgIdx].getTexWidth() / 2;
						py = cy;
						break;
					case 4:
						px = cx - this.images[imgIdx].getTexWidth();
						py = cy - this.images[imgIdx].getTexHeight() / 2;
						break;
					case 5:
						px = cx;
						py = cy - this.images[imgIdx].getTexHeight() / 2;
						break;
					default:
						py = 0;
						px = 0;
				}

				c.drawTexture(this.images[imgIdx], px, py);
			}
		}

		// Button 1 shows only with a game screen whose window manager exists and is inactive, and
		// button 2 only when there is no game screen. Button 0 keeps whatever value it already
		// has.
		this.subMenuEnabled[1] = GameScreen2.instance != null && GameScreen2.instance.windowManager != null
				&& !GameScreen2.instance.isActive();
		this.subMenuEnabled[2] = GameScreen2.instance == null;
		i = 0;

		for (int idx = 0; idx < this.subMenuEnabled.length; idx++) {
			if (this.subMenuEnabled[idx]) {
				int imgIdx = idx + 6;
				// Buttons stack below the pad, right-aligned to its edge, while they fit on the
				// screen; on wide screens they always stack upward above it. Their positions are
				// saved for the release hit test.
				if (cy + 36 + i + this.images[imgIdx].getTexHeight() <= CurrentFrame.getScreenHeight()
						|| UiTheme.isWideScreen) {
					this.subMenuPos[idx][0] = cx + 36 - this.images[imgIdx].getTexWidth();
					if (UiTheme.isWideScreen) {
						this.subMenuPos[idx][1] = cy - 36 - i - this.images[imgIdx].getTexHeight();
					} else {
						this.subMenuPos[idx][1] = cy + 36 + i;
					}

					c.drawTexture(this.images[imgIdx], this.subMenuPos[idx][0], this.subMenuPos[idx][1]);
					i += this.images[imgIdx].getTexHeight();
				}
			}
		}

	}

	public static void drawOverlay(Canvas2 c) {
		if (instance != null) {
			instance.render(c);
		}

	}

	public static boolean isActive() {
		return musicOn && pathingOn && instance != null ? instance.updateSectors() : false;
	}

	private boolean isAngleWithin(float ang, float start, float sweep) {
		// Normalizes the offset into 0 to 360: ang -170 from start 120 gives -290, plus 360 is 70,
		// which lies inside a sweep of 120.
		float d = (ang - start) % 360.0F;
		if (d < 0.0F) {
			d += 360.0F;
		}

		return d < sweep;
	}

	private void moveTo(int x, int y) {
		// Moving a shown pad cross-fades it from the old center to the new one, or fades it out at
		// the old place if either flag is off. Moving a hidden pad only changes the center.
		if (UiTheme.isWideScreen && y > maxY) {
			y = maxY;
		}

		if (x != this.centerX || y != this.centerY) {
			if (!this.oldVisible) {
				this.animFromX = this.centerX;
				this.animFromY = this.centerY;
			}

			this.centerX = x;
			this.centerY = y;
			if (this.open) {
				if (!this.oldVisible) {
					this.animFromX = x;
					this.animFromY = y;
				}
			} else {
				if (musicOn && pathingOn) {
					this.newVisible = true;
				} else {
					this.open = true;
				}

				this.oldVisible = true;
				this.animTicks = 300;
			}
		}

	}

	private void render(Canvas2 c) {
		// With no fade running, a hidden pad whose two flags are both on fades in, and a shown pad
		// with either flag off fades out.
		if (this.animTicks == 0) {
			if (this.open) {
				if (musicOn && pathingOn) {
					this.open = false;
					this.newVisible = true;
					this.animTicks = 300;
				}
			} else if (!musicOn || !pathingOn) {
				this.open = true;
				this.oldVisible = true;
				this.animTicks = 300;
			}
		}

		if (this.animTicks > 0) {
			// animTicks counts down from 300 by GameEngine.frameInterval and is scaled to 0..90
			// before the sine, so 150 gives 45. The new copy is drawn at 255 - a and the old copy
			// at a.
			int a = (int) (255.0F * MathUtil.sin(this.animTicks * 90 / 300));
			if (this.newVisible) {
				this.setAlpha(255 - a);
				this.drawMenu(this.centerX, this.centerY, c);
			}

			if (this.oldVisible) {
				this.setAlpha(a);
				this.drawMenu(this.animFromX, this.animFromY, c);
			}

			this.animTicks -= GameEngine.frameInterval;
			// When the fade ends, its state is cleared and the old center snaps to the new one, so
			// the next move fades from here.
			if (this.animTicks <= 0) {
				this.animTicks = 0;
				this.oldVisible = false;
				this.newVisible = false;
				this.animFromX = this.centerX;
				this.animFromY = this.centerY;
				this.setAlpha(255);
			}
		} else if (!this.open) {
			this.drawMenu(this.centerX, this.centerY, c);
		}

	}

	private boolean updateSectors() {
		int i;
		for (i = 0; i < this.sectorActive.length; ++i) {
			this.sectorActive[i] = false;
		}

		InputSlot[] slots = InputSlot.getSlots();

		for (i = 0; i < slots.length; ++i) {
			InputSlot s = slots[i];
			if (s.changed) {
				int dx = s.startX - this.centerX;
				int dy = s.startY - this.centerY;
				// The distance is rounded down to whole pixels, and only touches starting within
				// 36 of the center, the pad's radius, count.
				int d2 = (int) MathUtil.sqrt(dx * dx + dy * dy);
				if (d2 <= 36) {
					if (s.pressed) {
						this.targetId = s.id;
					}

					// A press on the pad claims that touch. While the claim holds, bit 20
					// (-1048577 is ~(1 << 20)) and every action bit are removed from the raw
					// input, so these actions come only from the pad.
					if (this.targetId >= 0) {
						InputState.instance.pendingPressed &= -1048577;

						for (int si = 0; si < this.actionIds.length; ++si) {
							InputState.instance.pendingPressed &= ~(1 << this.actionIds[si]);
						}

						// No sector fires during a fade or inside activateRadius. The 120-degree
						// sectors overlap by 30 degrees, so at 135 degrees both sector 1 (30 to
						// 150) and sector 2 (120 to 240) are set.
						if (this.animTicks == 0 && this.activateRadius <= d2) {
							float ang = MathUtil.atan2(dy, dx);
							if (this.isAngleWithin(ang, -150.0F, 120.0F)) {
								this.sectorActive[0] = true;
							}

							if (this.isAngleWithin(ang, 30.0F, 120.0F)) {
								this.sectorActive[1] = true;
							}

							if (this.isAngleWithin(ang, 120.0F, 120.0F)) {
								this.sectorActive[2] = true;
							}

							if (this.isAngleWithin(ang, -60.0F, 120.0F)) {
								this.sectorActive[3] = true;
							}

							for (int si = 0; si < this.sectorActive.length; ++si) {
								if (this.sectorActive[si]) {
									if (s.pressed) {
										// A fresh press sends the action through BlockingPrompt,
										// while a held touch sets its bit in pendingMask on every
										// frame.
										BlockingPrompt.instance.onResize(0, this.actionIds[si]);
									}

									if (s.down) {
										InputState.instance.pendingMask |= 1 << this.actionIds[si];
									}
								}
							}
						}

						// Returns on the first touch that gets here, so later slots are not
						// examined this frame.
						return true;
					}
				}
			} else if (this.targetId == s.id) {
				// An unchanged slot that owns the claim gives it up.
				this.targetId = -1;
			}

			// Releases are hit-tested against the saved button positions, with edges inclusive.
			if (DebugFlags.showFps && s.released) {
				int px = s.releaseX;
				int py = s.releaseY;

				for (int idx = 0; idx < this.subMenuEnabled.length; idx++) {
					if (this.subMenuEnabled[idx]) {
						int imgIdx = idx + 6;
						if (this.subMenuPos[idx][0] <= px
								&& px <= this.subMenuPos[idx][0] + this.images[imgIdx].getTexWidth()
								&& this.subMenuPos[idx][1] <= py) {
							int py2 = this.subMenuPos[idx][1];
							if (py <= py2 + this.images[imgIdx].getTexHeight()) {
								InputState.instance.pendingPressed &= -1048577;
								switch (idx) {
									case 0:
										// Button 0 sets bit 24 (16777216 is 1 << 24) in the raw
										// input.
										InputState.instance.pendingPressed |= 16777216;
										break;
									case 1:
										// Button 1 builds a list of three two-choice rows where
										// index 0 means on. The list is centred vertically, raised
										// by 8 and reports its events to this object.
										this.hintsButton = new ChoiceRow(StringTable.lookup(482), UiTheme.colorWhite,
												15, new String[] { StringTable.lookup(478), StringTable.lookup(479) },
												80);
										this.hintsButton.setSelectedIndex(ButtonBar.showButtons ? 0 : 1);
										this.hintsButton.addListener(this);
										this.musicButton = new ChoiceRow(StringTable.lookup(483), UiTheme.colorWhite,
												15, new String[] { StringTable.lookup(480), StringTable.lookup(481) },
												80);
										this.musicButton.setSelectedIndex(musicOn ? 0 : 1);
										this.musicButton.addListener(this);
										this.pathingButton = new ChoiceRow(StringTable.lookup(484), UiTheme.colorWhite,
												15, new String[] { StringTable.lookup(480), StringTable.lookup(481) },
												80);
										this.pathingButton.setSelectedIndex(ButtonBar.buttonsLocked ? 0 : 1);
										this.pathingButton.addListener(this);
										Object[] items = new Object[] { this.hintsButton, this.musicButton,
												this.pathingButton };
										this.mainMenu = new SelectList(items, new FramedPanel(), null,
												new String[] { StringTable.lookup(482), StringTable.lookup(483),
														StringTable.lookup(484) });
										this.mainMenu.posX = 1;
										this.mainMenu.posY = (CurrentFrame.getScreenHeight()
												- this.mainMenu.getHeight()) / 2 - 8;
										this.mainMenu.addListener(this);
										this.mainMenu.setPadding(4, 8, 3, 0);
										this.mainMenu.silent = true;
										GameScreen2.instance.windowManager.add(this.mainMenu);
										this.mainMenu.setFlags(new boolean[] { true, true, false, false });
										this.mainMenu.show();
										break;
									case 2:
										// Button 2 clears all three flags, and since musicOn gates
										// the pad, this also hides it.
										ButtonBar.showButtons = false;
										musicOn = false;
										ButtonBar.buttonsLocked = false;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onEvent(Element c, int event, int data) {
		if (c == this.mainMenu) {
			// Event 5 from the list removes the list, and each row writes its flag back with index
			// 0 meaning true.
			if (event == 5) {
				GameScreen2.instance.windowManager.removeAndRelease(this.mainMenu);
			}
		} else if (c == this.hintsButton) {
			ButtonBar.showButtons = this.hintsButton.getSelectedIndex() == 0;
		} else if (c == this.musicButton) {
			musicOn = this.musicButton.getSelectedIndex() == 0;
		} else if (c == this.pathingButton) {
			ButtonBar.buttonsLocked = this.pathingButton.getSelectedIndex() == 0;
			if (ButtonBar.buttonsLocked) {
				this.mainMenu.setFlags(new boolean[] { true, true, false, false });
				ButtonBar.addButtons(this.mainMenu.getChildren());
			} else {
				ButtonBar.removeButtons(this.mainMenu.getChildren());
			}
		}

	}

	static {
		maxY = CurrentFrame.getScreenHeight() - 86;
	}
}
