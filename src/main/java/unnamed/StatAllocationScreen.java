/*
 * Lets the player spend points, starting from LevelStatus.current.totalExp, on five stats before
 * committing them. pendingPoints holds raises not yet committed; each raise costs
 * LevelStatus.expPenalty of the stat's value after it, and lowering refunds the same amount. After
 * each change, settle applies the pending raises for a moment and stores the resulting differences
 * in baseStats, which paint shows beside the live stats in statSnapshot. update accepts touch or
 * key input only while hasPendingChanges is set, a flag that drawStats recomputes on every paint,
 * and key 22 writes all five stats through setStats.
 */
package unnamed;

public class StatAllocationScreen extends AnimatedWidget {
	private final static int[] STAT_IDS = { ItemIds.kindB1, ItemIds.kindB2,
			ItemIds.kindB3, ItemIds.kindB4, ItemIds.kindB5, ItemIds.kindB6,
			ItemIds.kindB7 };
	private ItemCell[] statButtons;
	/**
	 * Rebuilt by drawStats on every paint: true when any point is pending or still available.
	 * While it is false, update ignores row and point input.
	 */
	private boolean hasPendingChanges;
	/**
	 * Time summed from GameEngine.frameInterval that drives the arrow wobble; it is set back to 0
	 * if it overflows.
	 */
	private int animTick;
	private int selectedRow;
	private int pointsAvailable;
	/**
	 * Captured once at construction and read by drawStats, whereas settle, hideNow and the commit
	 * read LevelStatus.current each time.
	 */
	private LevelStatus state3 = LevelStatus.current;
	private int titleColor = Canvas2.opaqueColor(77, 111, 118);
	private final int panelWidth = 234;
	private final int panelX = (CurrentFrame.getScreenWidth() - panelWidth) / 2;
	private int[] pendingPoints;
	/**
	 * After settle, holds per stat the value with pending points minus the value without; it is
	 * zeroed after a commit.
	 */
	private int[] baseStats;
	/**
	 * Live stat values, refreshed at the start of every paint and also by settle.
	 */
	private int[] statSnapshot;
	private final int barMaxWidth;
	private final int barCount;
	/**
	 * Previous result of ItemIds.resolveTarget, fed back in on each paint; -1 before the first.
	 */
	private int lastSkillSprite;
	private Actor unit;
	private Texture2[] icons;
	private String[][] labels;
	/**
	 * The two 73x5 bars are painted once from paletteA and paletteB, then drawn cropped to show
	 * health and energy.
	 */
	private Texture2 primaryBar;
	private Canvas2 primaryBarCanvas;
	private Texture2 secondaryBar;
	private Canvas2 secondaryBarCanvas;
	private int leftX;
	private int topY;
	private int pad;
	private int rowStartY;
	private int barWidth;
	private int rowHeight;
	private int rowGap;

	public StatAllocationScreen() {
		this.pendingPoints = new int[5];
		this.baseStats = new int[9];
		this.statSnapshot = new int[9];
		this.barMaxWidth = 73;
		this.barCount = 5;
		this.lastSkillSprite = -1;
		this.unit = PlayerActor.instance;
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(9);
		this.icons = SpriteBank.getGroup(9);
		this.labels = UiStrings.getStrings(25);
		this.primaryBar = Texture2.create(this.barMaxWidth, 5);
		this.primaryBarCanvas = this.primaryBar.getCanvas();
		MiscUtil.paintBar(this.primaryBar, this.primaryBarCanvas, ItemIds.paletteA);
		this.secondaryBar = Texture2.create(this.barMaxWidth, 5);
		this.secondaryBarCanvas = this.secondaryBar.getCanvas();
		MiscUtil.paintBar(this.secondaryBar, this.secondaryBarCanvas, ItemIds.paletteB);
		final MenuItem2 menuItem = new MenuItem2(this.icons[0], 0, 0, 85, 12);
		this.layout = new TitleBarPanel(menuItem, 10);
		this.layout.apply(this);
		this.leftX = this.panelX + 137;
		this.topY = this.insetTop + 77;
		// This row geometry is shared by the highlight in drawStats and the touch hit tests in
		// update. rowHeight + rowGap equals the 12 px pitch that drawStats also hard-codes for the
		// arrows and digits.
		this.pad = 2;
		this.rowStartY = 16;
		this.barWidth = 90;
		this.rowHeight = 11;
		this.rowGap = 1;
		this.alwaysPaint = true;
		this.resetToStart();
		this.setDuration(300);
		this.setEdges(6, 0, 6, 0);
		// Icon sheets must be loaded before getValue, which asks IconCache for each cell's icon.
		IconCache.loadSheets();
		this.getValue();
	}

	private void drawStats(final int x, final int y, final Canvas2 canvas) {
		canvas.setTranslation(x, y);
		canvas.setMode(UiTheme.colorMoss);
		canvas.fillRect(0, 0, 0, 104);
		canvas.fillRect(0, 0, 84, 0);
		canvas.fillRect(0, 104, 84, 104);
		canvas.drawTexture(this.icons[3], 85, 0);
		canvas.fillRect(4, 14, 88, 14);
		canvas.fillRect(4, 76, 88, 76);
		canvas.fillRect(4, 90, 88, 90);
		// If any point is pending, command 1's label becomes labels[0][0]; if none is pending, the
		// label is set to an empty string.
		this.hasPendingChanges = false;
		int showArrow = 0;
		for (int s = 0; s < 5; ++s) {
			if (this.pendingPoints[s] > 0) {
				this.hasPendingChanges = true;
				CurrentFrame.getCurrent().onCommand(1, this.labels[0][0]);
				break;
			}
		}
		if (!this.hasPendingChanges) {
			CurrentFrame.getCurrent().onCommand(1, "");
			// With nothing pending, the screen stays interactive only while points remain.
			if (this.pointsAvailable > 0) {
				this.hasPendingChanges = true;
			}
		}
		if (this.hasPendingChanges) {
			// The arrows and the next-point price appear only while the selected stat's committed
			// value is below 258.
			if (this.hideNow() < 258) {
				showArrow = 1;
			}
			canvas.setMode(UiTheme.colorHighlight);
			canvas.strokeRect(this.pad, this.rowStartY + this.selectedRow
					* (this.rowHeight + this.rowGap), this.barWidth,
					this.rowHeight);
		}
		canvas.setMode(UiTheme.colorWhite);
		canvas.drawString(this.labels[1][0], 2,
				UiTheme.font.getAscent() + 2);
		canvas.drawTextureRegion(this.icons[8], 4, 16, 0, 20, 25, 10);
		canvas.drawTextureRegion(this.icons[8], 4, 28, 0, 30, 25, 10);
		canvas.drawTextureRegion(this.icons[8], 4, 40, 0, 40, 25, 10);
		canvas.drawTextureRegion(this.icons[8], 4, 52, 0, 50, 25, 10);
		canvas.drawTextureRegion(this.icons[8], 4, 64, 0, 60, 25, 10);
		canvas.drawTextureRegion(this.icons[9], 3, 92, 0, 50, 58, 10);
		DigitPainter.drawNumberPlain(this.state3.stat1, 0, 55, 25, canvas);
		DigitPainter.drawNumberPlain(this.state3.stat2, 0, 55, 37, canvas);
		DigitPainter.drawNumberPlain(this.state3.stat3, 0, 55, 49, canvas);
		DigitPainter.drawNumberPlain(this.state3.stat4, 0, 55, 61, canvas);
		DigitPainter.drawNumberPlain(this.state3.stat5, 0, 55, 73, canvas);
		int cost = 0;
		if (showArrow != 0) {
			// animTick % 500 * 180 / 500 spans 0..179 in each 500-unit cycle (250 gives 90). The
			// two arrows shift by the same offset in opposite directions.
			final int offset = -(int) (3.0f * MathUtil
					.sin(this.animTick % 500
							* 180
							/ 500));
			canvas.drawTextureRegion(this.icons[4], offset + 57, this.selectedRow
					* 12 + 17, 0, 0, 5, 9);
			canvas.drawTextureRegion(this.icons[4], 87 - offset, this.selectedRow
					* 12 + 17, 5, 0, 5, 9);
			canvas.drawString(this.labels[2][0], 8,
					UiTheme.font.getAscent() + 78);
			// Price of the next point on the selected row: expPenalty of its value after one more
			// raise. For example, value 10 with 2 pending gives expPenalty(13).
			cost = LevelStatus.expPenalty(this.hideNow() + this.pendingPoints[this.selectedRow]
					+ 1);
			DigitPainter.drawNumberSmall(cost, 85, 87, canvas);
		}
		// 1 when the next point is unaffordable. cost stays 0 when no arrows are shown, so the
		// flag is 0 then.
		final int flag = (this.pointsAvailable < cost) ? 1 : 0;
		DigitPainter.drawNumberDefault(this.pointsAvailable, 85, 101, flag, canvas);
		for (int s = 0; s < 5; ++s) {
			if (this.pendingPoints[s] > 0) {
				canvas.drawTextureRegion(SpriteBank.sprite0, 62, s * 12 + 19, 45,
						DigitPainter.layout[1][1], 5, 5);
			}
			DigitPainter.drawNumberDefault(this.pendingPoints[s], 86, s * 12 + 25,
					1, canvas);
		}
		this.animTick += GameEngine.frameInterval;
		if (this.animTick < 0) {
			this.animTick = 0;
		}
	}

	private void drawUnitInfo(final int x, final int y,
			final Canvas2 canvas, final int alpha) {
		canvas.setTranslation(x, y);
		canvas.setMode(UiTheme.colorMoss);
		canvas.fillRect(0, 0, 0, 72);
		canvas.fillRect(0, 0, 221, 0);
		canvas.fillRect(0, 72, 221, 72);
		canvas.drawTexture(this.icons[2], 222, 0);
		canvas.drawTextureRegion(this.icons[9], 2, 3, 0, 0, 17, 10);
		canvas.drawTextureRegion(this.icons[9], 91, 3, 0, 10, 13, 10);
		canvas.drawTextureRegion(this.icons[9], 125, 3, 0, 20, 17, 10);
		canvas.drawTextureRegion(this.icons[9], 2, 17, 0, 40, 25, 10);
		canvas.drawTextureRegion(this.icons[7], 128, 61, 0, 0, 25, 10);
		canvas.drawTexture(this.icons[10], 209, 63);
		canvas.drawTextureRegion(this.icons[5], 4, 30, 0, 0, 16, 10);
		canvas.drawTextureRegion(this.icons[5], 4, 40, 16, 0, 16, 10);
		canvas.drawTextureRegion(this.icons[6], 4, 63, 0, 4, 22, 8);
		canvas.setMode(UiTheme.colorWhite);
		if (!SystemData.instance.ready || ScreenshotHandler.instance.forced) {
			canvas.drawString(this.unit.displayName, 23, UiTheme.font.getAscent() + 2);
		}
		DigitPainter.drawNumberAt(this.unit.getLevel(), 106, 6, 4, 0, canvas);
		canvas.drawString(this.unit.getLabel(), 146,
				UiTheme.font.getAscent() + 2);
		canvas.drawString(BattleConfig.defaults.jobNames[this.unit.accuracy],
				32, UiTheme.font.getAscent() + 16);
		this.lastSkillSprite = ItemIds.resolveTarget(this.unit, this.lastSkillSprite, this.primaryBar,
				this.primaryBarCanvas);
		// The bars scale health over statCap and energy over statCapMax to 73 px. A positive value
		// smaller than one pixel still shows 1 px (health 5 of 1000 gives 0, raised to 1), and the
		// result is clamped to 0..73.
		int hpBar = this.unit.getHealth() * this.barMaxWidth / this.unit.statCap;
		int apBar = this.unit.energy * this.barMaxWidth / this.unit.statCapMax;
		if (this.unit.getHealth() > 0 && hpBar <= 0) {
			hpBar = 1;
		}
		if (this.unit.energy > 0 && apBar <= 0) {
			apBar = 1;
		}
		final int hpW = (hpBar < 0) ? 0 : ((hpBar > this.barMaxWidth) ? this.barMaxWidth : hpBar);
		final int apW = (apBar < 0) ? 0 : ((apBar > this.barMaxWidth) ? this.barMaxWidth : apBar);
		this.primaryBar.setAlpha(alpha);
		canvas.drawTextureRegion(this.primaryBar, 19, 33, 0, 0, hpW, 5);
		this.secondaryBar.setAlpha(alpha);
		canvas.drawTextureRegion(this.secondaryBar, 19, 43, 0, 0, apW, 5);
		// drawNumberFull returns its drawn width, which places the marker and the current value
		// just to its left.
		final int width0 = DigitPainter.drawNumberFull(statSnapshot[0], baseStats[0], 91, 37,
				canvas);
		canvas.drawTextureRegion(SpriteBank.sprite0, 85 - width0, 31, 40, 0, 5, 6);
		DigitPainter.drawNumberPlain(this.unit.getHealth(), 0, 84 - width0, 37, canvas);
		final int width1 = DigitPainter.drawNumberFull(statSnapshot[1], baseStats[1], 91, 47,
				canvas);
		canvas.drawTextureRegion(SpriteBank.sprite0, 85 - width1, 41, 40, 0, 5, 6);
		DigitPainter.drawNumberPlain(this.unit.energy, 0, 84 - width1, 47, canvas);
		canvas.setMode(this.titleColor);
		canvas.drawEllipse(26, 65, 82, 5);
		// The progress bar is skipped at LevelStatus.maxLevel. Otherwise getMoveSpeed over the
		// level's slot value fills up to 81 of 82 px, with at least 1 px when positive. The
		// remainder, floored at 0, is drawn with a label placed left of its width.
		if (this.unit.level2 < LevelStatus.maxLevel) {
			final int moveSpeed = this.unit.getMoveSpeed();
			final int levelValue = GameEngine.instance.getSlotValue(this.unit.level2);
			int barPx = moveSpeed * 82 / levelValue;
			if (barPx <= 0 && moveSpeed > 0) {
				barPx = 1;
			}
			final int fillW = (barPx >= 82) ? 81 : barPx;
			canvas.drawTextureRegion(this.icons[6], 27, 66, 0, 0, fillW, 4);
			final int remain = levelValue - moveSpeed;
			final int labelW = DigitPainter.drawNumberAt((remain < 0) ? 0 : remain, 108, 66, 0, 1,
					canvas);
			canvas.drawTextureRegion(this.icons[6], 86 - labelW, 60, 22, 4, 21, 6);
		}
		DigitPainter.drawNumberSmall(Inventory2.instance.getMoney(), 207, 70, canvas);
	}

	private void drawButtons(final int x, final int y, final Canvas2 canvas,
			final int alpha) {
		int idx = 0;
		canvas.setTranslation(x, y);
		canvas.setMode(UiTheme.colorMoss);
		canvas.drawEllipse(0, 0, 135, 104);
		while (idx < this.statButtons.length) {
			this.statButtons[idx].posX = 3;
			// Positions are reassigned every frame, stacking the cells with a 2 px gap below a 4
			// px top margin.
			this.statButtons[idx].posY = (this.statButtons[idx].getHeight() + 2) * idx + 4;
			this.statButtons[idx].setAlpha(alpha);
			this.statButtons[idx].draw(canvas);
			++idx;
		}
	}

	// Applies the pending points for a moment to measure the resulting stat differences, then restores the stats.
	private void settle() {
		// statSnapshot keeps the committed values, and baseStats first receives the raised ones
		// and then becomes the difference; for example, 40 before and 46 after gives 6.
		BattleSlotUtil.snapshotStats(this.statSnapshot);
		final LevelStatus status = LevelStatus.current;
		final int saved1 = status.stat1;
		final int saved2 = status.stat2;
		final int saved3 = status.stat3;
		final int saved4 = status.stat4;
		final int saved5 = status.stat5;
		status.stat1 += this.pendingPoints[0];
		status.stat2 += this.pendingPoints[1];
		status.stat3 += this.pendingPoints[2];
		status.stat4 += this.pendingPoints[3];
		status.stat5 += this.pendingPoints[4];
		BattleHelper.applyInventoryStats(this.unit, status, Inventory2.instance.inventory, false);
		BattleSlotUtil.snapshotStats(this.baseStats);
		for (int idx = 0; idx < this.baseStats.length; ++idx) {
			this.baseStats[idx] -= this.statSnapshot[idx];
		}
		// Restoring the stats and applying them again leaves the unit as it was, so only the two
		// arrays change.
		status.stat1 = saved1;
		status.stat2 = saved2;
		status.stat3 = saved3;
		status.stat4 = saved4;
		status.stat5 = saved5;
		BattleHelper.applyInventoryStats(this.unit, status, Inventory2.instance.inventory, false);
	}

	/**
	 * Committed value of the selected stat from LevelStatus.current, not counting pending points;
	 * -1 for a row outside 0..4.
	 */
	private int hideNow() {
		final LevelStatus status = LevelStatus.current;
		int value = -1;
		switch (this.selectedRow) {
		case 0: {
			value = status.stat1;
			break;
		}
		case 1: {
			value = status.stat2;
			break;
		}
		case 2: {
			value = status.stat3;
			break;
		}
		case 3: {
			value = status.stat4;
			break;
		}
		case 4: {
			value = status.stat5;
			break;
		}
		}
		return value;
	}

	@Override
	protected void paint(final Canvas2 canvas) {
		final int alpha = this.scaleByProgress(255);
		// Every icon and SpriteBank.sprite0 follow scaleByProgress. sprite0 is set back to 255 at
		// the end because other panels, such as UnitInfoPanel, draw with it too.
		for (int i = 0; i < this.icons.length; ++i) {
			this.icons[i].setAlpha(alpha);
		}
		SpriteBank.sprite0.setAlpha(alpha);
		this.setAlpha(alpha);
		this.layout.paintChild(this, canvas);
		// Refreshing statSnapshot before drawing keeps the shown values live even when settle has
		// not run.
		BattleSlotUtil.snapshotStats(this.statSnapshot);
		this.drawUnitInfo(this.panelX, this.insetTop + 2, canvas, alpha);
		this.drawButtons(this.panelX, this.topY, canvas, alpha);
		this.drawStats(this.leftX, this.topY, canvas);
		PopupRenderer.drawDigitGrid(this.statSnapshot, this.baseStats, true,
				this.panelX + 65, this.insetTop + 187,
				this.icons[11], canvas, alpha);
		canvas.setTranslation(0, 0);
		SpriteBank.sprite0.setAlpha(255);
	}

	@Override
	protected void update() {
		// hasPendingChanges comes from the previous paint, so row and point input waits until the
		// screen has been drawn once.
		if (this.hasPendingChanges) {
			final int prevRow = this.selectedRow;
			int dir;
			int hit;
			// Touch input: a tap selects a row; releasing on its right end adds a point, just left of that removes one.
			outer: {
				if (ButtonBar.showButtons) {
					for (int row = 0; row < 5; ++row) {
						final int itemH = this.rowHeight;
						final int pitch = this.rowGap + itemH;
						final int baseX = this.leftX;
						final int startX = this.pad + baseX;
						final int startY = row * pitch
								+ (this.topY + this.rowStartY);
						for (int idx = 0; idx < InputSlot.getSlots().length; ++idx) {
							final InputSlot slot = InputSlot.getSlots()[idx];
							// Only a changed input slot whose start lies inside the row's
							// rectangle counts, and the first match ends the search. A tap on a
							// different row selects it and flashes a popup there.
							if (slot.changed
									&& startX <= slot.startX
									&& slot.startX <= this.barWidth + startX
									&& startY <= slot.startY
									&& slot.startY <= startY + pitch) {
								if (row != prevRow) {
									this.selectedRow = row;
									PopupRenderer.addPopup(startX, startY,
											this.barWidth, pitch);
								}
								if (slot.released) {
									// The right 18 px of the 90 px row add a point, and the 18 px
									// before them remove one. For example, a release at startX +
									// 80 adds and one at startX + 60 removes.
									if (slot.releaseX > this.barWidth + startX - 18) {
										PopupRenderer.addPopup(
												this.barWidth + startX - 18,
												startY, 18, pitch);
										dir = 1;
									} else if (slot.releaseX > this.barWidth + startX - 36) {
										PopupRenderer.addPopup(
												this.barWidth + startX - 36,
												startY, 18, pitch);
										dir = -1;
									} else {
										dir = 0;
									}
									hit = 1;
									break outer;
								}
								hit = 1;
								dir = 0;
								break outer;
							}
						}
					}
				}
				hit = 0;
				dir = 0;
			}
			// Without a touch hit, the side axis moves the row and the forward axis gives the
			// direction.
			if (hit == 0) {
				this.selectedRow += InputState.instance.getPressedSideAxis();
				dir = InputState.instance.getPressedForwardAxis();
			}
			if (this.selectedRow < 0) {
				this.selectedRow = 4;
			} else if (this.selectedRow >= 5) {
				this.selectedRow = 0;
			}
			if (prevRow != this.selectedRow) {
				SePlayer.instance.playByName("se_cursor2");
			}
			int cost;
			if (dir != 0) {
				// Raising uses the price of the next point and lowering the price of the last one
				// added, so adding then removing returns the same amount. Value 10 with 2 pending
				// costs expPenalty(13) to raise and refunds expPenalty(12).
				cost = LevelStatus.expPenalty(((dir < 1) ? 0 : 1)
						+ (this.hideNow() + this.pendingPoints[this.selectedRow]));
			} else {
				cost = 0;
			}
			if (dir >= 1 && this.pointsAvailable >= cost) {
				if (this.hideNow() + this.pendingPoints[this.selectedRow] < 258) {
					SePlayer.instance.playByName("se_cursor2");
					final int[] pendingPoints = this.pendingPoints;
					final int selectedRow = this.selectedRow;
					++pendingPoints[selectedRow];
					this.pointsAvailable -= cost;
					this.settle();
				}
			} else if (dir <= -1) {
				if (this.pendingPoints[this.selectedRow] > 0) {
					SePlayer.instance.playByName("se_cursor2");
					final int[] pendingPoints2 = this.pendingPoints;
					final int selectedRow2 = this.selectedRow;
					--pendingPoints2[selectedRow2];
					this.pointsAvailable += cost;
					this.settle();
				}
			} else if (InputState.instance.isPressed(22)) {
				for (int row = 0; row < 5; ++row) {
					if (this.pendingPoints[row] > 0) {
						SePlayer.instance.playByName("se_submit1");
						final int n = this.pendingPoints[0];
						final int new1 = LevelStatus.current.stat1 + n;
						final int n2 = this.pendingPoints[1];
						final int new2 = LevelStatus.current.stat2 + n2;
						final int n3 = this.pendingPoints[2];
						final int new3 = LevelStatus.current.stat3 + n3;
						final int n4 = this.pendingPoints[3];
						final int new4 = LevelStatus.current.stat4 + n4;
						final int n5 = this.pendingPoints[4];
						final int new5 = LevelStatus.current.stat5 + n5;
						LevelStatus.current.setStats(new1, new2, new3,
								new4, new5, this.pointsAvailable);
						// getIndex clears the pending points and reloads pointsAvailable from
						// totalExp; baseStats is then zeroed so no differences remain on screen.
						this.getIndex();
						BattleSlotUtil.snapshotStats(this.statSnapshot);
						for (int k2 = 0; k2 < this.baseStats.length; ++k2) {
							this.baseStats[k2] = 0;
						}
						break;
					}
				}
			}
		}
		// This exit is checked even without pending changes, and it closes without committing any
		// pending points.
		if (InputState.instance.isSpecialTriggered()) {
			this.hide();
			CurrentFrame.getCurrent().onCommand(1, "");
		}
	}

	public void getValue() {
		// Cells are rebuilt from the current inventory. An absent item gives a null stack, and the
		// icon is flagged only for a present noStack item.
		this.statButtons = new ItemCell[STAT_IDS.length];
		for (int i = 0; i < this.statButtons.length; ++i) {
			final ItemStack item = Inventory2.instance.inventory.get(STAT_IDS[i]);
			final int kind = ItemIds.mapKind(STAT_IDS[i]);
			final boolean flagged = item != null && item.item.noStack;
			this.statButtons[i] = new ItemCell(item, IconCache.getKeyIcon(kind, flagged),
					134, 12);
			this.statButtons[i].clickable = false;
			this.statButtons[i].showCount = false;
		}
		this.getIndex();
	}

	@Override
	public void release() {
		super.release();
		IconCache.unloadAll();
		this.icons = null;
		SpriteBank.unloadGroup(9);
		this.primaryBarCanvas.end();
		this.primaryBarCanvas = null;
		this.primaryBar.delete();
		this.primaryBar = null;
		this.secondaryBarCanvas.end();
		this.secondaryBarCanvas = null;
		this.secondaryBar.delete();
		this.secondaryBar = null;
		GameEngine.runGcIfAllowed();
	}

	@Override
	public void show() {
		super.show();
		RadialMenu.setPosition(74,
				CurrentFrame.getScreenHeight() - 2);
	}

	private void getIndex() {
		// Returns to the committed state: no pending points, all of totalExp available, and
		// baseStats recomputed by settle.
		for (int i = 0; i < this.pendingPoints.length; ++i) {
			this.pendingPoints[i] = 0;
		}
		this.pointsAvailable = LevelStatus.current.totalExp;
		this.settle();
	}
}
