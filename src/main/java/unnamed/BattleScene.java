/*
 * Runs the battle screen's HUD: the constructor loads sprite group 2 and string table 1 and builds
 * three widget groups. mainGroup holds the HUD widgets; menuGroup holds the side bar (non-compact)
 * and, later, the results screen; dialogGroup holds chat and shop pop-ups. Each update recomputes
 * the layout and handles prompt and chat-channel keys. It then runs the notice, flash, banner,
 * message-fade and status timers, rebinds the four HP bars to battle members, and draws the groups
 * in a fixed order. handleEvent passes input to mainGroup only when no prompt, overlay or dialog
 * holds focus, and onEvent reacts to the command bar, battle menu, message box and shop list. The
 * scene starts paused until resume; openResultMenu loads sprite group 3, which dispose unloads
 * together with group 2.
 */
package unnamed;

import java.util.Vector;

/**
 * Battle screen. Owns the battle HUD (HP bars, message label, command bar,
 * battle menu and status widgets).
 */
public class BattleScene extends BaseScene implements SelectionListener {

	/**
	 * Set by the constructor, so it refers to the most recently constructed scene.
	 */
	public static BattleScene instance;

	/**
	 * True only while updateLayout has chosen state 2; it suppresses showMessage and the
	 * message-label fade.
	 */
	private boolean splitLayout;
	/**
	 * Copied from battle.tier on every update; a value of 2 or more keeps the status bar showing.
	 */
	private int phase;
	/**
	 * Recomputed by isActive; update only tries to open the command bar while this is false.
	 */
	private boolean menuVisible;
	/**
	 * Set when a unit's turn ends while the scene is paused, so resume ends the stale turn before
	 * starting a new one.
	 */
	private boolean pendingClose;
	/**
	 * Set by pause, which the constructor calls last, and cleared only by resume.
	 */
	private boolean paused;
	/**
	 * Set when the command bar confirms value 0; the next onUnitTurnEnd then queues a recover
	 * instead of ending the turn.
	 */
	private boolean pendingMove;
	private float barFraction;
	/**
	 * Screen height minus whatever the split layout takes off; HP bar targets, the message label
	 * and the status bar are placed relative to it.
	 */
	private int layoutHeight;
	/** The band the split layout takes off the top of the field view (the field is drawn below it). */
	public int offsetY;
	/** The screen rows the split layout takes off the field view; the camera scales the view back up by it. */
	public int flag;

	/**
	 * Created on the first updateUnitPanel call and then reused.
	 */
	private DialogBox statusPanel;
	/**
	 * Row 0 shows HP, followed by the wrapped stat lines and then the wrapped attribute lines; the
	 * row count is fixed when the panel is first built.
	 */
	private LinearContainer statLayout;
	private boolean messageShown;      // set while the round banner is requested in this frame
	private boolean messageWasShown;   // banner state of the previous frame

	// Remaining display time (ms) of the message label
	private int fadeTimer;

	/**
	 * Matches the 5000 ms that showMessage puts in fadeTimer, so fadeDuration minus fadeTimer is
	 * the time since the message appeared.
	 */
	private final int fadeDuration;

	/**
	 * Passed to messageLabel.setColors together with panelColor; it is not used as a position.
	 */
	private int panelX;

	private int panelColor;

	// Countdown (ms) until the status bar hides.
	private int portraitTimer;

	// Countdown (ms) until the flash panel hides.
	private int flashTimer;

	/**
	 * Null until openResultMenu. While it is visible, it blocks opening menus and ticking
	 * mainGroup, and it switches drawing to drawOverlay.
	 */
	private LevelUpScreen overlayMenu;

	/**
	 * Starts at 0, a state updateLayout never picks, so the first updateLayout call always applies
	 * a layout.
	 */
	private int layoutState;

	public BattleImpl battle;
	/**
	 * Sprite group 2; index 5 feeds the side bar renderer and index 6 the status bar.
	 */
	private Texture2[] images;
	/**
	 * Table 1 from UiStrings. Row 0 is passed to playSound, rows 1 to 4 are two-part message
	 * templates, row 5 holds panel headings, and row 6 holds names that the cost join skips.
	 */
	private String[][] strings;
	public Group mainGroup;
	/**
	 * Ticked only while the results overlay is visible.
	 */
	private Group menuGroup;
	private Group dialogGroup; // group of UI panels
	/**
	 * Set on wide screens; the side bar then goes into mainGroup above the menus instead of into
	 * menuGroup.
	 */
	private boolean compactLayout;
	/**
	 * Pixel height of the side bar's text area; it stays 0 when there is no side bar or the layout
	 * is compact.
	 */
	public int sideWidth;
	/**
	 * Null when textSpeed is 0 or the screen is square.
	 */
	private ScrollingTextView sideBar;

	private TextLabel2 messageLabel;
	/**
	 * Holds four CharacterHpBar children; frame 0 holds on-screen targets and frame 1 off-screen
	 * ones.
	 */
	private SlotLayout slotGrid; // slot layout

	private ChoiceMenuPanel commandBar;
	/**
	 * Only one of itemMenu and shopMenu is created at a time, and either one being open blocks the
	 * other and the command bar.
	 */
	private ChatEvent itemMenu = null;
	private ItemListWindow shopMenu = null;
	private AnimatedWidget hintPanel;
	/**
	 * A value of -1 means no notice is timing; otherwise it counts down the milliseconds before
	 * notifyPanel hides.
	 */
	private int hintTimer = -1;
	private DialogBox messageBox = null;
	// Battle command menu.
	private BattleMenuPanel battleMenu;
	private TextLabel notifyPanel; // panel for timed notices
	private PendingRequest prompt;
	/**
	 * Index into ChatManager.allChannelCodes and allChannelNames, advanced by cycleMenuCursor.
	 */
	public int menuSelection;
	private TextLabel captionPanel; // caption of the round banner
	private TextLabel flashPanel;
	private CounterWidget statusBar;
	/**
	 * Constructs the battle scene.
	 *
	 * @param ge            the GameEngine instance
	 * @param tBattle       the Battle instance this screen renders
	 */
	public BattleScene(GameEngine ge, BattleImpl tBattle) {
		this.fadeDuration = 5000;
		this.panelX = -1305;
		this.panelColor = -11973369;
		this.portraitTimer = -1;
		this.flashTimer = -1;
		this.overlayMenu = null;
		this.layoutState = 0;

		// Assigned before any widget is built, so code reached from the constructor can already
		// find the scene through instance.
		instance = this;
		this.battle = tBattle;

		// The sprite group must be loaded before getGroup returns its textures.
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(2);
		this.images = SpriteBank.getGroup(2);
		this.strings = UiStrings.getStrings(1); 

		this.mainGroup = new Group();
		this.menuGroup = new Group();
		this.dialogGroup = new Group();

		int gameHeight = CurrentFrame.getScreenHeight();
		int msgRowCount = UiSettings.instance.textSpeed;  // number of visible messages
		// A side bar is only built when messages are enabled and the screen is not square.
		if (msgRowCount > 0 && CurrentFrame.getScreenHeight() != CurrentFrame.getScreenWidth()) {
			if (UiTheme.isWideScreen) {
				this.compactLayout = true;
			}
			ChatSlotRenderer slotRenderer = null;
			if (!this.compactLayout) {
				if (msgRowCount > 6 && !this.compactLayout) {
					msgRowCount = 6;
				}
				// Each message row takes one font height plus 1 px, and 2 px are added on top.
				// With a 12 px font and 6 rows this gives 13*6+2 = 80; the field then loses half
				// of that, rounded up, which is 40.
				this.sideWidth = (UiTheme.font.getHeight() + 1) * msgRowCount + 2;
				gameHeight -= this.sideWidth / 2 + this.sideWidth % 2;
				slotRenderer = new ChatSlotRenderer(new Texture2[] { this.images[5], null }, false);
			}

			this.sideBar = new ScrollingTextView((CurrentFrame.getScreenWidth() - 24) / 6, msgRowCount, this.sideWidth, slotRenderer);
			this.sideBar.compact = false;
			this.sideBar.visible = true;
			// Anchored to the bottom edge of the screen; in compact layout updateLayout moves it
			// again.
			this.sideBar.setPosition(0, CurrentFrame.getScreenHeight() - this.sideBar.getHeight());
			ChatManager.instance.setChatListener(this.sideBar);
			this.sideBar.setFilterMode(UiSettings.instance.targetCursor);
			
			// A non-compact side bar lives in menuGroup; a compact one is added to mainGroup
			// further down.
			if (!this.compactLayout) {
				this.menuGroup.add(this.sideBar);
				this.menuGroup.show();
			}
		}

		this.messageLabel = new TextLabel2("", CurrentFrame.getScreenWidth() - 8, (UiTheme.font.getHeight() + 2) * 2, true, true);
		this.messageLabel.setColors(this.panelX, this.panelColor);
		this.messageLabel.posX = 4;
		this.messageLabel.visible = false;
		LogQueue.instance.setLookahead(UiSettings.instance.textSpeed);
		this.slotGrid = new SlotLayout(2);

		// Target positions of the four HP bars
		int[] pyScreenPosX = new int[4];
		int[] pyScreenPosY = new int[4];
		int[] pySelectedPosX = new int[4];
		int[] pySelectedPosY = new int[4];
		// Frame 0 places slots 0 and 2 at x = UiTheme.gameHeight - 180 and slots 1 and 3 at x =
		// UiTheme.gameHeight - 90. Slots 0 and 1 sit 32 px above the bottom, slots 2 and 3 64 px
		// above. For a value of 240 the x positions are 60 and 150.
		pyScreenPosX[3] = UiTheme.gameHeight - 90;
		pyScreenPosX[2] = pyScreenPosX[3] - 90;
		pyScreenPosX[0] = pyScreenPosX[2];
		pyScreenPosX[1] = pyScreenPosX[3];
		pyScreenPosY[0] = (pyScreenPosY[1] = gameHeight - 32);
		pyScreenPosY[2] = (pyScreenPosY[3] = gameHeight - 64);
		// Frame 1 parks all four bars at the same point, x = UiTheme.gameHeight on the bottom
		// edge.
		for (int i = 0; i < 4; i++) {
			pySelectedPosX[i] = UiTheme.gameHeight;
			pySelectedPosY[i] = gameHeight;
		}
		this.slotGrid.setFrameTargets(0, pyScreenPosX, pyScreenPosY);
		this.slotGrid.setFrameTargets(1, pySelectedPosX, pySelectedPosY);
		CharacterHpBar[] pyClocks = new CharacterHpBar[4];
		// The bars start at frame 1's x. Slot 0 is then bound to ge.getNextScreen(), and
		// syncUnitSlots never clears that slot.
		for (int i = 0; i < 4; i++) {
			pyClocks[i] = new CharacterHpBar();
			pyClocks[i].posX = UiTheme.gameHeight;
			pyClocks[i].posY = gameHeight - 32;
			pyClocks[i].visible = true;
			this.slotGrid.add(pyClocks[i]);
		}

		((CharacterHpBar)this.slotGrid.getChild(0)).setUnit(ge.getNextScreen());
		this.commandBar = new ChoiceMenuPanel(this);
		this.commandBar.setListener(this);
		this.commandBar.resetToStart();
		// Hint sprites exist only while the buttons are locked; otherwise hintPanel stays null and
		// battleMenu receives null.
		if (ButtonBar.buttonsLocked) {
			this.hintPanel = new AnimatedWidget();
			SpriteWidget[] buttonSprites = new SpriteWidget[2];
			int tmp1 = 0;
			buttonSprites[tmp1] = new SpriteWidget(17, ButtonBar.getIconImages(tmp1));
			buttonSprites[tmp1].slideDirection = 0;
			
			// The sprite is made taller by its slide distance, and the offset pads it by 10 px on
			// each side horizontally and 6 px vertically.
			buttonSprites[0].height = buttonSprites[0].height + buttonSprites[0].slideDistance;
			buttonSprites[0].relativePosition = true;
			buttonSprites[0].setOffset(-10, -6, buttonSprites[0].getWidth() + 20, buttonSprites[0].getHeight() + 12);
			buttonSprites[0].resetToStart();
			
			int tmp2 = 1;
			buttonSprites[tmp2] = new SpriteWidget(19, ButtonBar.getIconImages(tmp2));
			buttonSprites[tmp2].slideDirection = 1;
			
			buttonSprites[1].height = buttonSprites[1].height + buttonSprites[1].slideDistance;
			buttonSprites[1].relativePosition = true;
			buttonSprites[1].setOffset(-10, -6, buttonSprites[1].getWidth() + 20, buttonSprites[1].getHeight() + 12);
			buttonSprites[1].resetToStart();
			
			this.hintPanel.setChildren(buttonSprites);
		}
		this.battleMenu = new BattleMenuPanel(ge, this, pyClocks, this.commandBar, this.hintPanel);
		this.battleMenu.setSession(this);
		this.notifyPanel = new TextLabel(1, 140, 13, new SlideEdgeRenderer());
		this.notifyPanel.posX2 = (CurrentFrame.getScreenWidth() - this.notifyPanel.getWidth()) / 2;
		this.notifyPanel.visible = false;
		this.prompt = new PendingRequest();
		ChatManager.instance.chatInput = this;
		this.captionPanel = new TextLabel();
		this.captionPanel.visible = false;
		this.flashPanel = new TextLabel();
		this.flashPanel.visible = false;
		this.statusBar = new CounterWidget(this.images[6]);
		// On an emulator with a wide screen, the status bar also leaves room for the command bar
		// on its right.
		if (!GameEngine.isEmulator || !UiTheme.isWideScreen) {
			this.statusBar.posX2 = CurrentFrame.getScreenWidth() - this.statusBar.getWidth() - 8;
		} else {
			this.statusBar.posX2 = CurrentFrame.getScreenWidth() - this.statusBar.getWidth() - this.commandBar.getWidth() - 8;
		}
		this.statusBar.resetToStart();
		
		// Must run after battleMenu, commandBar, notifyPanel, messageLabel, statusBar and slotGrid
		// exist, because it positions all of them.
		updateLayout();
		
		this.mainGroup.add(this.statusBar);
		if (this.compactLayout) {
			this.mainGroup.add(this.sideBar);
		}
		this.mainGroup.add(this.messageLabel);
		this.mainGroup.add(this.notifyPanel);
		this.mainGroup.add(this.flashPanel);
		this.mainGroup.add(this.captionPanel);
		this.mainGroup.add(this.battleMenu);
		this.mainGroup.add(this.commandBar);
		this.mainGroup.show();
		
		// The scene starts paused; the battle menu's turn begins only once resume is called.
		pause();
	}

	/**
	 * Returns the chosen skill id, or -1 when cws has no visible, non-dying unit with immortal
	 * set. On success it appends the chosen targets to targets. The player chooses from wa[0] plus
	 * the equippable entries; the active pet chooses from skills its level, flag and SP allow.
	 */
	public static int pickActionTarget(Vector targets, Vector cws, Actor cw, Waza[] wa,
			boolean isDouble) {
		int skillId = -1;
		if (BattleScene.filterUnits(cws, false, true, true, false).length > 0) {
			Vector usable = new Vector();
			Waza picked;
			// For the player actor, wa[0] is always usable. Later entries count only if they pass
			// the equip check in battle (select) mode.
			if (cw == PlayerActor.instance) {
				usable.addElement(wa[0]);
				for (int i = 1; i < wa.length; i++) {
					if (BattleSlotUtil.checkCanEquip(wa[i], ItemEquipScreen.MODE_SELECT, null)) {
						usable.addElement(wa[i]);
					}
				}
			} else if (cw == PetRoster.instance.activePet) {
				for (int i = 0; i < wa.length; i++) {
					if (cw.getLevel() >= wa[i].rank && wa[i].hasFlag1() && BattleHelper.hasEnoughSp(wa[i], cw)) {
						usable.addElement(wa[i]);
					}
				}
			}
			// One usable skill is drawn uniformly at random.
			picked = (Waza) usable.elementAt(MiscUtil.randomBelow(usable.size()));
			Actor[] selected;
			// Fixed-damage skills pick targets by skill type. Heal skills pick at random among all
			// visible units, attack-plus-support skills take every visible unit, and other skills
			// take one whole side, chosen by coin flip.
			if (picked.fixedDamage) {
				if (picked.isHealType()) {
					selected = SelectionController.pickRandom(BattleScene.filterUnits(cws, true, true, true, true), true);
				} else if (picked.isAttackType() && picked.isSupportType())
					selected = BattleScene.filterUnits(cws, true, true, true, true);
				else {
					// A roll of 0 targets the immortal side and a roll of 1 targets the other
					// side; dying units are included either way.
					boolean sonyu = true;
					if (MiscUtil.randomBelow(2) == 0) {
						sonyu = true;
					} else {
						sonyu = false;
					}
					selected = BattleScene.filterUnits(cws, !sonyu, sonyu, true, true);
				}
			} else if (picked.isDamageType() && !picked.isAttackType() && !picked.isSupportType()) {
				// A damage-only skill targets the user itself.
				selected = new Actor[] { cw };
			} else {
				// Any other skill takes one random member of cws, with no check for hidden or
				// dying units.
				selected = new Actor[] {
						(Actor) cws.elementAt(MiscUtil.randomBelow(cws.size())) };
			}
			// Copies every selected actor into targets, then returns picked.id.
			int i = 0;
			while (true) {
				if (i < selected.length) {
					targets.addElement(selected[i]);
					i++;
					continue;
				}
				skillId = picked.id;
				break;
			}
		}
		return skillId;
	}

	/**
	 * Concatenates each names[i] whose bit i is set in flag, skipping the two fixed
	 * single-character entries. For example, flag 0b101 with names A, B, C gives "AC". Java masks
	 * the shift count, so index 32 would test bit 0 again.
	 */
	private String joinMaskedStrings(int flag, String[] names) {
		String result = "";
		for (int i = 0; i < names.length; i++) {
			if (!names[i].equals("\u7121") && !names[i].equals("\u6642") && (1 << i & flag) != 0) {
				result = result + names[i];
			}
		}
		return result;
	}

	/**
	 * Among names whose bit is clear in flag and that are not one of the two excluded strings[6]
	 * entries, finds the lowest cost. It returns those names only when the costs are not all
	 * equal. For example, costs 3, 1, 1 with flag 0 give names[1]+names[2], while costs 2, 2, 2
	 * give "".
	 */
	private String joinLowestCostNames(int[] costs, int flag, String[] names) {
		boolean started = false;
		int lowest = 0;
		boolean differ = false;
		for (int i = 0; i < costs.length; i++) {
			if (!names[i].equals(this.strings[6][0]) && !names[i].equals(this.strings[6][1])) {
				if ((1 << i & flag) == 0) {
					// The first eligible cost seeds lowest; later costs set differ as soon as one
					// does not match.
					if (!started) {
						lowest = costs[i];
						started = true;
						continue;
					}
					if (costs[i] != lowest) {
						if (costs[i] < lowest) {
							lowest = costs[i];
						}
						differ = true;
					}
				}
			}
		}
		String result = "";
		// When every eligible cost is the same, nothing stands out and the result stays empty.
		if (differ) {
			for (int i = 0; i < costs.length; i++) {
				if (!names[i].equals(this.strings[6][0]) && !names[i].equals(this.strings[6][1])) {
					if ((1 << i & flag) == 0 && costs[i] == lowest) {
						result = result + names[i];
					}
				}
			}
		}
		return result;
	}

	/**
	 * Hidden units are always dropped. The immortal flag marks the players side and dying marks
	 * the dead side. For example, enemies=false, players=true, alive=true, dead=false keeps only
	 * immortal units that are not dying.
	 */
	public static Actor[] filterUnits(Vector cws, boolean enemies, boolean players, boolean alive, boolean dead) {
		Vector filtered = new Vector();
		for (int i = 0; i < cws.size(); i++) {
			Actor u = (Actor) cws.elementAt(i);
			if (!u.wasHidden) {
				boolean immOk = (players && u.immortal) || (enemies && !u.immortal);
				boolean deadOk = (alive && !u.dying) || (dead && u.dying);
				if (immOk && deadOk) {
					filtered.addElement(u);
				}
			}
		}
		Actor[] result = new Actor[filtered.size()];
		filtered.copyInto(result);
		return result;
	}

	/**
	 * Picks state 2 (split) when the battle is dirty, the screen is portrait and messages are
	 * enabled, and state 1 otherwise. All positions are recomputed only when the state changes.
	 */
	private void updateLayout() {
		int newState = 1;
		splitLayout = false;
		if (Battle.instance.dirty && CurrentFrame.getScreenHeight() > CurrentFrame.getScreenWidth() && UiSettings.instance.textSpeed > 0) {
			splitLayout = true;
			newState = 2;
		}
		if (newState != this.layoutState) {
			this.layoutState = newState;
			this.layoutHeight = CurrentFrame.getScreenHeight();
			int offset = 0;
			if (this.splitLayout) {
				// With GL graphics the full side-bar height is removed from the field. Otherwise
				// only half of it, rounded up, is removed and used as the top offset. For a 320 px
				// screen and sideWidth 80: software rendering gives layoutHeight 280 with offsetY
				// and flag both 40, while GL gives 240 with offsetY 0 and flag 80.
				if (GameEngine.useGlGraphics) {
					this.layoutHeight -= this.sideWidth;
				} else {
					offset = this.sideWidth / 2 + this.sideWidth % 2;
					this.layoutHeight -= offset;
				}
			}
			this.offsetY = offset;
			this.flag = CurrentFrame.getScreenHeight() - this.layoutHeight;
			this.battleMenu.layoutAt(this.layoutHeight);
			// battleMenu.layoutAt must run first, because the command bar is placed 15 px above
			// the menu's new y.
			this.commandBar.posY2 = this.battleMenu.posY2 - this.commandBar.getHeight() - 15;
			this.notifyPanel.posY2 = offset + 1;
			this.messageLabel.posY = this.layoutHeight - 124;
			this.statusBar.posY2 = this.layoutHeight - 64 - this.statusBar.getHeight() - 4;
			// Only the y targets move; the x targets set in the constructor stay as they are.
			this.slotGrid.yTargets[0][0] = (this.slotGrid.yTargets[0][1] = this.layoutHeight - 32);
			this.slotGrid.yTargets[0][2] = (this.slotGrid.yTargets[0][3] = this.layoutHeight - 64);
			for (int j = 0; j < 4; j++) {
				this.slotGrid.yTargets[1][j] = this.layoutHeight;
			}
			if (this.compactLayout) {
				this.sideBar.setPosition(2, CurrentFrame.getScreenHeight() - this.battleMenu.getHeight() - this.commandBar.getHeight()
						- this.sideBar.getHeight());
			}
			RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, this.layoutHeight - 2);
		}
	}

	/**
	 * Draws a 36x4 frame with a 34x2 health bar under each immortal unit that is not dying and
	 * whose isHidden() is true. The bar is filled in proportion to getHealth() over statCap.
	 */
	private void drawUnitMarkers() {
		Vector allCws = this.battle.getMembers();
		for (int pyIntro = 0; pyIntro < allCws.size(); pyIntro++) {
			Actor cw = (Actor) allCws.elementAt(pyIntro);
			if (cw.immortal && !cw.dying && cw.isHidden()) {
				int barX = cw.screenX - 18;
				int barY = cw.screenY + 26;
				GameEngine.instance.currentLayer.setColor(UiTheme.colorDarkGray);
				GameEngine.instance.currentLayer.strokeRect(barX, barY, 36, 4);
				MiscUtil.drawProgressBar(cw.getHealth(), cw.statCap, barX + 1, barY + 1, 34, 2, 192, 128, 32,
						GameEngine.instance.currentLayer);
			}
		}
	}

	/**
	 * With hints enabled, the prompt reports into dialogGroup, which is shown; otherwise the
	 * prompt starts without a listener.
	 */
	private void showBusyPrompt() {
		if (UiSettings.instance.showHints) {
			this.prompt.startWithListener(2, 52, "", this.dialogGroup);
			this.dialogGroup.show();
		} else {
			this.prompt.start(2, 52);
		}
	}

	/**
	 * Opens the command bar only when all of these hold: the action key is pressed, the scene is
	 * not paused, flagR is clear, no round banner was requested this frame, no overlay is visible,
	 * the bar has settled, and neither pop-up is open. Returns whether it opened.
	 */
	private boolean tryOpenMenu() {
		boolean isOk = true;
		if (InputState.instance.isActionPressed() && !this.paused && !LevelStatus.current.flagR
				&& !this.messageShown && (this.overlayMenu == null || !this.overlayMenu.visible)) {
			if (!this.commandBar.isSettled() || this.itemMenu != null || this.shopMenu != null) {
				isOk = false;
			} else {
				this.commandBar.show();
				CurrentFrame.getCurrent().playSound(0, this.strings[0][1]);
				SePlayer.instance.playByName("se_open");
			}
		} else {
			isOk = false;
		}
		return isOk;
	}

	/**
	 * The first pass walks the bars from the last down to index 1, so slot 0 is never cleared, and
	 * unbinds any bar whose unit has left the battle or was hidden. The second pass gives each
	 * visible non-immortal member that is not yet shown the first empty bar. If all four bars are
	 * taken, the member is not shown.
	 */
	private void syncUnitSlots() {
		Vector allCws = this.battle.getMembers();
		if ((allCws != null) && (allCws.size() > 0)) {
			for (int i = this.slotGrid.getChildCount() - 1; i > 0; i--) {
				CharacterHpBar bh = (CharacterHpBar) this.slotGrid.getChild(i);
				Actor cw = bh.getUnit();
				boolean b = false;
				if (cw == null || cw.wasHidden) {
					b = false;
				} else {
					for (int j = 0; j < allCws.size(); j++) {
						if (allCws.elementAt(j).equals(cw)) {
							b = true;
							break;
						}
					}
				}
				if (!b) {
					bh.setUnit(null);
				}
			}

			for (int i = 0; i < allCws.size(); i++) {
				Actor cw = (Actor) allCws.elementAt(i);
				if ((!cw.immortal) && (!cw.wasHidden)) {
					boolean b = false;
					for (int j = 0; j < this.slotGrid.getChildCount(); j++) {
						CharacterHpBar bh = (CharacterHpBar) this.slotGrid.getChild(j);
						Actor tcw = bh.getUnit();
						if ((tcw != null) && (tcw.equals(cw))) {
							b = true;
							break;
						}
					}
					if (b) {
						continue;
					}
					for (int j = 0; j < this.slotGrid.getChildCount(); j++) {
						CharacterHpBar bh = (CharacterHpBar) this.slotGrid.getChild(j);
						if (bh.getUnit() == null) {
							bh.setUnit(cw);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * While flagR is set, the turn is played automatically and true is returned, so handleEvent
	 * skips normal input. Entry 0 of eas is the skill looked up by SkillList.version, followed by
	 * the skills of SkillList.emptyInstance.
	 */
	private boolean handleItemUse() {
		boolean flag = false;
		if (LevelStatus.current.flagR) {
			// The return value is discarded.
			this.commandBar.getValue();
			if (this.battleMenu.isMenuFocused()) {
				Waza[] eas = new Waza[SkillList.emptyInstance.size + 1];
				int skillId = SkillList.version;
				eas[0] = SkillList.sortedList.getById(skillId);
				for (int i = 0; i < SkillList.emptyInstance.size; i++) {
					eas[(i + 1)] = SkillList.emptyInstance.skills[i];
				}
				Vector targets = new Vector();
				skillId = BattleScene.pickActionTarget(targets, this.battle.getMembers(), PlayerActor.instance, eas,
						LevelStatus.current.flagP);
				// The skill is queued only when pickActionTarget found one; resetCommand runs
				// either way.
				if (skillId >= 0) {
					Actor[] selected = new Actor[targets.size()];
					targets.copyInto(selected);
					this.battle.queueSkillId(skillId, selected);
				}
			}
			resetCommand();
			flag = true;
		}
		return flag;
	}

	
	/**
	 * If a turn ended while paused, that turn is ended again before a new one starts, so the menu
	 * does not keep stale state. Pulls the slot layout back to on-screen frame 0.
	 */
	public void resume() {
		this.paused = false;
		if (this.pendingClose) {
			this.battleMenu.endTurn();
			this.battleMenu.startTurn();
			this.pendingClose = false;
		} else {
			this.battleMenu.startTurn();
		}
		this.slotGrid.bringToFront(0);
		ChatManager.instance.showIntro();
		RadialMenu.pathingOn = false;
	}

	/**
	 * Must be called on every frame the banner should stay, because update clears messageShown
	 * each frame. The caption only starts showing on the first frame of a run.
	 */
	public void showLevelBanner(int round) {
		if (GameEngine.vibrationEnabled) {
			// One template form places the round number between two string halves; the other
			// replaces the "XX" placeholder in the joined string.
			this.captionPanel.setText(this.strings[1][0] + round + this.strings[1][1]);
		} else {
			String msg = GeneralUtil.replaceFirst(
					this.strings[1][0] + this.strings[1][1], "XX", String.valueOf(round));
			this.captionPanel.setText(msg);
		}
		// Centred horizontally, with its bottom edge at the middle of the screen.
		this.captionPanel.setPosition((
				CurrentFrame.getScreenWidth() - this.captionPanel.getWidth()) / 2, CurrentFrame.getScreenHeight() / 2 - this.captionPanel.getHeight());
		if (!this.messageWasShown) {
			this.captionPanel.startShow();
		}
		this.messageShown = true;
		if (InputState.instance.isSpecialTriggered()) {
			// The confirm box is created once, on the first special trigger, sits 4 px below the
			// caption and is reused afterwards.
			if (this.messageBox == null) {
				this.messageBox = new DialogBox(2);
				this.messageBox.cancelable = true;
				this.messageBox.setText(this.strings[2][0]);
				this.messageBox.setPosition((CurrentFrame.getScreenWidth() - this.messageBox.getWidth()) / 2,	this.captionPanel.posY2 + this.captionPanel.getHeight() + 4);
				this.messageBox.setListener(this);
				this.messageBox.restart();
			}

			if (!this.messageBox.isFocused()) {
				this.messageBox.show();
			}
		}
	}

	/**
	 * Builds two text blocks from the unit's bonuses: stat and attribute names with the lowest
	 * cost among bits clear in hit and avoid, and the names whose bits are set. Each block is
	 * wrapped at 30 and the labels are refilled. The panel starts showing only when it has
	 * settled.
	 */
	public void updateUnitPanel(Actor info) {
		String statLine = this.strings[5][0] + joinLowestCostNames(info.statBonus, info.hit, BattleConfig.defaults.statNames);
		statLine = statLine + joinLowestCostNames(info.attrBonus, info.avoid, BattleConfig.defaults.attrNames);
		String[] s1 = GeneralUtil.wrapText(statLine, 30);
		String attrLine = this.strings[5][1] + joinMaskedStrings(info.hit, BattleConfig.defaults.statNames);
		attrLine = attrLine + joinMaskedStrings(info.avoid, BattleConfig.defaults.attrNames);
		String[] s2 = GeneralUtil.wrapText(attrLine, 30);
		if (this.statusPanel == null) {
			// The column width is 30 reference characters.
			int colWidth = UiTheme.referenceCharWidth() * 2 * 15;
			TextLabel2[] labels = new TextLabel2[1 + s1.length + s2.length];
			int li = 0;
			labels[(li++)] = new TextLabel2(null, colWidth, UiTheme.font.getHeight());
			for (int i = 0; i < s1.length; i++) {
				labels[li] = new TextLabel2(null, colWidth, UiTheme.font.getHeight());
				labels[li].setTextColor(-3205597);
				li++;
			}
			for (int i = 0; i < s2.length; i++) {
				labels[li] = new TextLabel2(null, colWidth, UiTheme.font.getHeight());
				labels[li].setTextColor(-16735767);
				li++;
			}
			this.statLayout = new LinearContainer(labels, new int[] { 2, 2 }, 1, 0);
			this.statusPanel = UiMessages.createTextBox(0, 0, this.statLayout, null);
			this.statusPanel.enabled = false;
			this.statusPanel.setAlpha(192);
			this.statusPanel.posY2 = 40;
			this.mainGroup.add(this.statusPanel);
		}
		if (DebugFlags.showFps) {
		}
		((TextLabel2) this.statLayout.getItem(0)).setText("HP " + info.getHealth() + "/" + info.statCap);
		// j continues across both loops, so attribute rows follow straight after the stat rows.
		int i = 0;
		int j = 1;
		while (i < s1.length) {
			((TextLabel2) this.statLayout.getItem(j)).setText(s1[i]);
			i++;
			j++;
		}
		i = 0;
		while (i < s2.length) {
			((TextLabel2) this.statLayout.getItem(j)).setText(s2[i]);
			i++;
			j++;
		}
		if (this.statusPanel.isSettled()) {
			this.statusPanel.startShow();
		}
	}

	/**
	 * Does nothing unless a living immortal unit remains. Otherwise it queues a recover if the
	 * command bar asked for a move, ends the turn if the scene is running, or defers the end to
	 * resume if it is paused.
	 */
	public void onUnitTurnEnd(Actor cw, Actor attr) {
		Vector allCws = this.battle.getMembers();
		if (BattleScene.filterUnits(allCws, false, true, true, false).length > 0) {
			if (this.pendingMove) {
				this.battle.queueRecover();
				this.pendingMove = false;
			} else if (!this.paused) {
				this.battleMenu.endTurn();
			} else {
				this.pendingClose = true;
			}
		}
	}

	/**
	 * Shows a message in the HUD message label; it fades in and out over five seconds.
	 *
	 * @param text  The message string to display; ignored in split layout or when the side bar exists
	 */
	public void showMessage(String text) {
		if ((!this.splitLayout) && (this.sideBar == null)) {
			this.messageLabel.setText(text);
			this.messageLabel.setAlpha(255);
			this.messageLabel.visible = true;
			this.fadeTimer = 5000;
		}
	}

	/**
	 * The duration is in milliseconds; update counts it down by the frame interval and then hides
	 * the panel.
	 */
	public void showNotice(String text, int duration) {
		this.notifyPanel.setText(text);
		this.notifyPanel.startShow();
		this.hintTimer = duration;
	}

	@Override
	public void update(GameEngine ge) {
		// Runs every frame, but it only repositions widgets when the layout state actually
		// changes.
		updateLayout();
		this.dialogGroup.tick();
		// While a prompt is pending, update only polls it; a non-empty result is logged with the
		// selected level and the current channel code.
		if (prompt.pending) {
			if (prompt.complete) {
				String res = prompt.takeResult();
				if (res != null && res.length() > 0) {
					ChatQueue.instance.logEntry(SystemData.instance.selectedLevel, res, this.currentMenuId());
				}
				ChatManager.instance.showIntroHint();
			}
		} else {
			// A long hold of key 22, about 1000 ms, toggles hints. A short release opens the
			// target picker or shop list for the chat or guild channel when no target is selected;
			// in any other case it opens the busy prompt.
			if (!GameEngine.isEmulator && (this.overlayMenu == null || !this.overlayMenu.visible)
					&& GeneralUtil.inIntRange(InputState.instance.getHoldTime(22), 1000, GameEngine.frameInterval)) {
				UiSettings.instance.showHints = (!UiSettings.instance.showHints);
				ChatManager.instance.showIntroHint();
			} else if (InputState.instance.isReleased(22)
					&& InputState.instance.getPrevHoldTime(22) < 1000 && !this.prompt.pending
					&& (this.overlayMenu == null || !this.overlayMenu.visible)
					&& !this.battleMenu.isMenuFocused() && this.itemMenu == null && this.shopMenu == null) {
				if (this.menuSelection == ChatManager.gTellType && SystemData.instance.selectedLevel == 0) {
					this.itemMenu = new ChatEvent(this.dialogGroup, 1, false);
					this.dialogGroup.show();
				} else if (this.menuSelection == ChatManager.guildCode && SystemData.instance.selectedLevel == 0) {
					this.shopMenu = new ItemListWindow();
					this.shopMenu.addListener(this);
					this.dialogGroup.add(this.shopMenu);
					this.dialogGroup.show();
					this.shopMenu.init();
				} else {
					showBusyPrompt();
				}
			} else if (!this.menuVisible) {
				tryOpenMenu();
			}
		}
		// The item menu has closed once its parent is null. A non-zero selection becomes the chat
		// target and is announced before the menu is released.
		if (this.itemMenu != null && this.itemMenu.parent == null) {
			if (this.itemMenu.selectedIndex != 0) {
				SystemData.instance.selectedLevel = this.itemMenu.selectedIndex;
				SystemData.instance.selectedName = this.itemMenu.selectedName;
				if (GameEngine.vibrationEnabled) {
					ChatManager.instance
					.addMessage(this.strings[4][0] + SystemData.instance.selectedName + this.strings[4][1], 8);
				} else {
					String msg = GeneralUtil.replaceFirst(
							this.strings[4][0] + this.strings[4][1], "XX", SystemData.instance.selectedName);
					ChatManager.instance.addMessage(msg, 8);
				}
				showBusyPrompt();
			}
			this.itemMenu.release();
			this.itemMenu = null;
		}
		// Both countdowns use -1 as idle and hide their panel once they reach zero.
		if (this.flashTimer >= 0) {
			this.flashTimer -= GameEngine.frameInterval;
			if (this.flashTimer <= 0) {
				this.flashPanel.startHide();
				this.flashTimer = -1;
			}
		}
		if (this.hintTimer >= 0) {
			this.hintTimer -= GameEngine.frameInterval;
			if (this.hintTimer <= 0) {
				this.notifyPanel.startHide();
				this.hintTimer = -1;
			}
		}
		// messageShown reflects showLevelBanner calls since the last update, and messageWasShown
		// lets the caption hide exactly once after the calls stop.
		if (this.messageShown) {
			this.messageWasShown = true;
			if ((this.messageBox != null) && (this.messageBox.visible)) {
				if ((this.itemMenu == null) && (this.shopMenu == null)) {
					this.messageBox.update();
				}
				CurrentFrame.getCurrent().playSound(0, this.strings[0][1]);
			} else {
				CurrentFrame.getCurrent().playSound(0, this.strings[0][2]);
			}
		} else {
			if (this.messageWasShown) {
				this.messageWasShown = false;
				this.captionPanel.startHide();
			}
			if ((this.messageBox != null) && (this.messageBox.visible)) {
				this.messageBox.hide();
			}
		}
		// Cleared every frame, so the banner has to be requested again on the next frame.
		this.messageShown = false;
		if (this.messageBox != null) {
			this.messageBox.draw(ge.currentLayer);
		}
		// Alpha follows MathUtil.sin of a 0 to 90 argument: fading out over the last 500 ms and
		// fading in over the first 500 ms. For example, fadeTimer 250 gives tt = 45, and the
		// fade-in at 100 ms elapsed gives an argument of 18.
		if ((this.fadeTimer > 0) && (!this.splitLayout)) {
			if (this.fadeTimer <= 500) {
				int tt = this.fadeTimer * 90 / 500;
				int a = (int) (255.0F * MathUtil.sin(tt));
				this.messageLabel.setAlpha(a);
			}
			int i = this.fadeDuration - this.fadeTimer;
			if (i < 500) {
				i = i * 90 / 500;
				int a = (int) (MathUtil.sin(i) * 255.0F);
				this.messageLabel.setAlpha(a);
			}
			this.fadeTimer -= GameEngine.frameInterval;
			// The label stays hidden while messageOn is set, unless a screenshot is being forced.
			if ((SystemData.instance.messageOn) && (!ScreenshotHandler.instance.forced)) {
				this.messageLabel.visible = false;
			} else {
				this.messageLabel.visible = true;
			}
		} else {
			this.messageLabel.visible = false;
		}
		this.phase = this.battle.tier;
		int time = Battle.instance.getLevelTitle();
		// While tier is 2 or more, the timer is held at 500, so the status bar hides 500 ms after
		// tier drops below 2.
		if (this.phase >= 2) {
			this.statusBar.setValue(this.phase, time);
			this.portraitTimer = 500;
			if (this.statusBar.isSettled()) {
				this.statusBar.startShow();
			}
		}
		if (this.portraitTimer > 0) {
			this.portraitTimer -= GameEngine.frameInterval;
			if (this.portraitTimer <= 0) {
				this.statusBar.startHide();
			}
		}
		if (this.battle != null) {
			if (this.battleMenu.isSelfFocused()) {
				this.barFraction = 1.0F;
			} else {
				this.barFraction = 0.0F;
			}
		}
		this.battleMenu.setFade(this.barFraction);
		syncUnitSlots();
		if ((this.overlayMenu != null) && (this.overlayMenu.visible)) {
			this.menuGroup.tick();
		}
		// Drawing order: unit markers, mainGroup, the HP bars, hint sprites, dialogs, buttons, and
		// then either the results overlay or the quest line.
		drawUnitMarkers();
		this.mainGroup.draw(ge.currentLayer);
		this.slotGrid.draw(ge.currentLayer);
		if (this.hintPanel != null) {
			this.hintPanel.draw(ge.currentLayer);
		}
		this.dialogGroup.draw(ge.currentLayer);
		ButtonBar.drawButtons(ge.currentLayer);
		if ((this.overlayMenu != null) && (this.overlayMenu.visible)) {
			// The results overlay is not drawn while the battle is dirty.
			if (!Battle.instance.dirty) {
				drawOverlay();
			}
		} else {
			// The quest line sits below half the side-bar height; the level label is drawn only
			// when no quest line was drawn.
			if (!ChatManager.instance.drawQuestLine(this.sideWidth / 2 + 28, ge.currentLayer)) {
				PopupRenderer.drawLevelLabel(this.sideWidth / 2 + 28, ge.currentLayer);
			}
			if (!this.prompt.pending && !Battle.instance.dirty) {
				ScreenshotHandler.instance.update();
			}
		}
	}

	@Override
	public void handleEvent(GameEngine ge, InputState ev) {
		// An automatic turn from handleItemUse consumes the event entirely.
		if (!handleItemUse()) {
			if (!this.prompt.pending) {
				// Opening the command bar from an idle battle menu ends the current turn; flagO
				// forces the turn to end as well.
				if (this.battleMenu.isIdle() && this.tryOpenMenu()) {
					this.battleMenu.endTurn();
				}
				if (LevelStatus.current.flagO) {
					this.battleMenu.endTurn();
				}
				// mainGroup receives input only when the scene is running or the command bar has
				// focus, no overlay is showing, and no dialog holds focus.
				if (((!this.paused) || (this.commandBar.isFocused()))
						&& ((this.overlayMenu == null) || (!this.overlayMenu.visible))
						&& (this.dialogGroup.findFocusTarget() == null)) {
					this.mainGroup.tick();
				}
			}
		}
	}

	@Override
	public void onEvent(Element src, int ev, int val) {
		// Event 5 from the battle menu and event 1 with value 0 from the command bar both reset
		// the command; the latter also marks a pending move for onUnitTurnEnd.
		if (src == this.battleMenu) {
			if (ev == 5) {
				resetCommand();
			}
		} else if (src == this.commandBar) {
			if (ev == 1) {
				if (val == 0) {
					this.pendingMove = true;
					resetCommand();
				}
			} else if (ev == 5){
				CurrentFrame.getCurrent().playSound(0, this.strings[0][0]);
			}
		} else if (src == this.messageBox) {
			if (ev == 1) {
				// Choice 0 in the round-banner box forces the battle's timeout.
				if (this.messageBox.getIndex() == 0) {
					this.battle.forceTimeout();
				}
			}
		} else if (src == this.shopMenu) {
			if (ev == 1) {
				int skillId = this.shopMenu.selectedId();
				// Picking the entry that matches the player's turnCounter, or one without a
				// description, leaves the list open. Otherwise the pick becomes the chat target.
				if (skillId != PlayerActor.instance.turnCounter
						&& this.shopMenu.getSelectedDescription() != null) {
					SystemData.instance.selectedLevel = skillId;
					SystemData.instance.selectedName = this.shopMenu.getSelectedName();
					if (GameEngine.vibrationEnabled) {
						ChatManager.instance.addMessage(this.strings[4][0]
								+ SystemData.instance.selectedName + this.strings[4][1], 8);
					} else {
						String sss = GeneralUtil.replaceFirst(
								this.strings[4][0] + this.strings[4][1], "XX", SystemData.instance.selectedName);
						ChatManager.instance.addMessage(sss, 8);
					}
					showBusyPrompt();
					this.shopMenu.hide();
				}
			} else if (ev == 5) {
				// Event 5 releases the shop list and clears the field, so a later short press can
				// open a new one.
				this.dialogGroup.removeAndRelease(this.shopMenu);
				this.shopMenu = null;
			}
		}
	}

	/**
	 * Ends the turn and sends the HP bars to their off-screen frame.
	 */
	public void pause() {
		this.paused = true;
		this.battleMenu.endTurn();
		this.slotGrid.showFrame(1);
	}

	@Override
	public void dispose() {
		this.slotGrid.release();
		this.mainGroup.release();
		this.menuGroup.release();
		this.dialogGroup.release();
		if (this.messageBox != null) {
			this.messageBox.release();
			this.messageBox = null;
		}
		SpriteBank.unloadGroup(2);
		SpriteBank.unloadGroup(3);
		GameEngine.runGcIfAllowed();
		RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 48);
		RadialMenu.pathingOn = true;
		LogQueue.instance.reset();
	}

	/**
	 * Cancels any pending prompt and throws away its result. Group 3 is loaded before the results
	 * screen is built, and the results screen is put in menuGroup so update draws it through
	 * drawOverlay.
	 */
	public void openResultMenu() {
		if (this.prompt.pending) {
			this.prompt.reset();
			this.prompt.takeResult();
		}
		this.dialogGroup.hide();
		ScreenshotHandler.instance.enabled = true;
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(3);
		this.overlayMenu = new LevelUpScreen(this.battle);
		this.menuGroup.add(this.overlayMenu);
		this.menuGroup.show();
		this.overlayMenu.show();
		MiscUtil.setLabels("", "");
		RadialMenu.pathingOn = true;
	}

	/** The battle UI has a menu or panel open (isActive). */
	public boolean isOpen() {
		return isActive();
	}

	/**
	 * Called every frame while the player has no action chosen: brings the command ring up once
	 * (startTurn). While paused, resume brings it up instead.
	 */
	public void openCommandMenu(Actor player, Actor target) {
		if (!this.paused && !this.battleMenu.enabled) {
			this.battleMenu.startTurn();
		}
	}

	public void resetCommand() {
		// Called to consume the command bar's value; the result is not used.
		this.commandBar.getValue();
		this.battleMenu.endTurn();
		this.barFraction = 0.0F;
	}

	/**
	 * menuSelection must be a valid index into allChannelCodes.
	 */
	public int currentMenuId() {
		return ChatManager.allChannelCodes[this.menuSelection];
	}

	public void drawOverlay() {
		this.menuGroup.draw(GameEngine.instance.currentLayer);
		ButtonBar.drawButtons(GameEngine.instance.currentLayer);
		if (!this.prompt.pending) {
			ScreenshotHandler.instance.update();
		}
	}

	/**
	 * Does nothing while a pop-up is open. With a target selected, the first press keeps the
	 * channel and only clears the target. Otherwise it advances one step, skipping shout for
	 * parties of one or fewer and guild and battle while statB is 0, and wraps to 0 past the last
	 * name. For example, 0 goes to 1, or to 2 if 1 is the shout channel and hCount is 1.
	 */
	public void cycleMenuCursor() {
		if ((this.itemMenu == null) && (this.shopMenu == null)) {
			SePlayer.instance.playByName("se_cursor2");
			int m = this.menuSelection;
			if (SystemData.instance.selectedLevel == 0) {
				m++;
			}
			if ((m == ChatManager.shoutType) && (PartyData.instance.hCount <= 1)) {
				m++;
			}
			if ((m == ChatManager.guildCode)
					&& (LevelStatus.current.statB == 0)) {
				m++;
			}
			if ((m == ChatManager.battleType)
					&& (LevelStatus.current.statB == 0)) {
				m++;
			}
			if (m >= ChatManager.allChannelNames.length) {
				m = 0;
			}
			if (GameEngine.vibrationEnabled) {
				ChatManager.instance
				.addMessage(this.strings[3][0] + ChatManager.allChannelNames[m] + this.strings[3][1], 8);
			} else {
				String sss = GeneralUtil.replaceFirst(
						this.strings[3][0] + this.strings[3][1], "XX", ChatManager.allChannelNames[m]);
				ChatManager.instance.addMessage(sss, 8);
			}
			SystemData.instance.selectedLevel = 0;
			SystemData.instance.selectedName = null;
			this.menuSelection = m;
		}
	}

	/**
	 * True only when the battle menu is mainGroup's top focusable and its own menu has focus.
	 */
	public boolean isTargetingActive() {
		if ((this.mainGroup.findTopFocusable() == this.battleMenu)
				&& (this.battleMenu.isMenuFocused())) {
			return true;
		}
		return false;
	}

	/**
	 * Only hides the panel while it is not settled; it does nothing if the panel was never built.
	 */
	public void toggleStatusPanel() {
		if ((this.statusPanel != null) && (!this.statusPanel.isSettled())) {
			this.statusPanel.startHide();
		}
	}

	@Override
	public boolean isActive() {
		// While a prompt is pending and hints are off, this returns true without updating
		// menuVisible. Otherwise menuVisible becomes whether mainGroup or menuGroup has a focus
		// target.
		boolean isFocus = true;
		if ((!this.prompt.pending) || (UiSettings.instance.showHints)) {
			if ((this.mainGroup.findFocusTarget() != null) || (this.menuGroup.findFocusTarget() != null)) {
				this.menuVisible = true;
			} else {
				this.menuVisible = false;
			}
			isFocus = this.menuVisible;
		}
		return isFocus;
	}
}
