/*
 * Runs a character-slot screen: each entry of the actor array passed in is one slot, and a null
 * entry means the slot is empty. show() places the slots along a terrain-following row of 3D
 * points and aims the shared map camera at the selected slot. update() moves the selection from
 * keys or touch. On an empty slot it offers creation; on an occupied slot it offers login or
 * deletion. onEvent tells its child dialogs apart by widget identity and event type code, and
 * drives two chains. Creation runs getValue, then the option rows edit the new actor, then
 * saveButton places it. Deletion runs detailDialog, then countdown, then detailDialog again, then
 * settle. Because slotPositions is built in show(), bringToFront and getIndex need show() to have
 * run first.
 */
package unnamed;

public class CharacterMenu extends AnimatedWidget implements SelectionListener {
	/**
	 * Static, so the value set by the most recent constructor is shared by every instance.
	 */
	private static int timeout;

	private Camera2 cameraView;
	/**
	 * Maps a body option row index to a bodyStyle value when gender equals poseChoices[0]. For
	 * example, option 0 gives 3, and option 1, the default, gives 1.
	 */
	private final int[] indexMapA = {3, 1, 2};
	/**
	 * Same mapping as indexMapA, used by the body row when gender is anything other than
	 * poseChoices[0].
	 */
	private final int[] indexMapB = {3, 1, 2};
	/**
	 * For each entry of texts[2], holds the position of the equal name in
	 * BattleConfig.defaults.rankNames. The hair row's option index is looked up here to get
	 * hairStyle.
	 */
	private final int[] faceIndices;
	/**
	 * Three entries, each holding the position in rankTitles of the equal texts[3] entry. The
	 * outfit row's option index is looked up here to get faceStyle.
	 */
	private final int[] bodyIndices;
	private String enteredName;
	private DialogBox nameDialog;		//名前入力ダイアログボックス
	private UnitInfoPanel backdrop;
	/**
	 * Shared with the caller and written in place on create and delete. Its length fixes the slot
	 * count and the bounds of selectedIndex.
	 */
	private Actor[] characters = null;
	private TitleScene session;
	/** スロットに表示する三次元座標 */
	private Vector3[] slotPositions;
	/** スロット配置の基準座標 */
	private final Vector3 basePosition = new Vector3(35f, 13, 113f);
	private TextLabel confirmDialog;
	/** 選択中スロットインデックス */
	private int selectedIndex;
	/**
	 * Caps the rows the slot list shows at once.
	 */
	private final int maxVisible = 6;
	/**
	 * Accumulates frame time to drive the bobbing of the side arrows in paint.
	 */
	private int scrollOffset;
	/**
	 * Gender values; the pose row's option index selects one of them.
	 */
	private final int[] poseChoices;
	private final int menuWidth = UiTheme.referenceCharWidth() * 10;
	private String[][] texts;
	private PanelFrame style;
	private DialogBox createButton;
	private CountdownDialog countdown;
	private DialogBox detailDialog;
	private ChoiceRow poseField;
	private ChoiceRow bodyField;
	private ChoiceRow hairField;
	private ChoiceRow outfitField;
	private ChoiceRow nameField;
	private SelectList slotList;
	private SelectList optionMenu;
	private String[][] tipTexts;
	private TextBox tipBox;
	private TextLabel hintDialog;
	private DialogBox saveButton;
	private DialogBox exitButton;

	public CharacterMenu(TitleScene session, Actor[] cws) {
		this.session = session;
		this.characters = cws;
		this.texts = TextUtil.readTable("ui/txt/ch_menu.txt", FileSystem.getInstance());
		setDuration(300);
		{
			Camera2 mapLayer = session.getMapLayer();
			this.cameraView = mapLayer;
		}
		this.poseChoices = new int[]{0, 1};
		// Scans rankNames from position 0 until a name equals texts[2][i], then stores that
		// position. For example, if texts[2][1] equals rankNames[2], then faceIndices[1] is 2.
		this.faceIndices = new int[this.texts[2].length];
		for (int i = 0; i < this.faceIndices.length; i++) {
			int rank = 0;
			while (i < this.texts[2].length) {
				if (this.texts[2][i].equals(BattleConfig.defaults.rankNames[rank])) {
					this.faceIndices[i] = rank;
					break;
				} else {
					rank++;
				}
			}
		}
		// Only three entries are built, so texts[3] needs at least three. A title with no match in
		// the scanned range leaves its entry at 0.
		this.bodyIndices = new int[3];
		for (int i = 0; i < this.bodyIndices.length; i++) {
			for (int i3 = 0; i3 < this.texts[3].length; i3++) {
				if (this.texts[3][i].equals(BattleConfig.defaults.rankTitles[i3])) {
					this.bodyIndices[i] = i3;
					break;
				}
			}
		}
		{
			PanelFrame gbs = new PanelFrame();
			this.style = gbs;
			UnitInfoPanel uis = new UnitInfoPanel();
			uis.visible = true;
			uis.setPosition(1, 2);
			this.backdrop = uis;
			this.add(uis);
			this.backdrop.resetToStart();
		}

		{
			TextLabel ctl = new TextLabel(this.style);
			ctl.setText(GameEngine.isEmulator ? this.texts[6][0] : this.texts[6][4]);
			// Centers the label using its measured size, so the text must be set before this call.
			ctl.setPosition((CurrentFrame.getScreenWidth() - ctl.getWidth()) / 2, (CurrentFrame.getScreenHeight() - ctl.getHeight()) / 2);
			this.confirmDialog = ctl;
			// This is the prompt shown over an empty slot. bringToFront and the dialog close
			// handlers toggle it with startShow and startHide.
			this.confirmDialog.enabled = false;
			this.confirmDialog.resetToStart();
			this.add(ctl);
		}

		// 新規作成確認ダイアログ
		{
			// Creation confirmation. In onEvent, choice 0 builds a new character, and closing it
			// with any other choice brings the empty-slot prompt back.
			DialogBox p = new DialogBox(2);
			p.setContent(this.style);
			p.setOptionText(this.texts[6][1]);
			p.setListener(this);
			this.createButton = p;
		}

		{
			// Reused for both deletion questions. returnCode is set to 0 before the first question
			// and 1 before the second, and onEvent tells the stages apart by the event value.
			DialogBox p = new DialogBox(2);
			p.setContent(this.style);
			p.setListener(this);
			this.detailDialog = p;
		}

		{
			// Shown after a successful delete; when it closes, the empty-slot prompt is shown
			// again.
			DialogBox p = new DialogBox(0, this.texts[6][2]);
			p.setListener(this);
			this.exitButton = p;
		}

		// カウントダウン時間
		if (DebugFlags.showFps) {
			timeout = 5000;
		} else {
			timeout = 60000;
		}
		int to = timeout;
		CountdownDialog cdp = new CountdownDialog(to, this.style);
		cdp.setText(this.texts[6][3]);
		cdp.setPosition((CurrentFrame.getScreenWidth() - cdp.getWidth()) / 2, (CurrentFrame.getScreenHeight() - cdp.getHeight()) / 2);
		cdp.setListener(this);
		this.countdown = cdp;
		this.countdown.resetToStart();
		this.add(cdp);

		// 確認ダイアログ
		{
			DialogBox p = new DialogBox(2);
			p.setContent(this.style);
			p.setListener(this);
			this.saveButton = p;
		}

		// Label column width is the longest of the first four texts[4] labels, at least 6, plus 1.
		// For example, labels of length 3, 8, 5 and 4 give 9.
		int maxLabelLen = 6;
		for (int i = 0; i < 4; i++) {
			if (maxLabelLen < this.texts[4][i].length()) {
				maxLabelLen = this.texts[4][i].length();
			}
		}
		int labelWidth = maxLabelLen + 1;
		// 名前入力
		{
			// Starts with one empty option; getValue and the name handler replace it with the
			// actor's current name.
			ChoiceRow op = new ChoiceRow(this.texts[4][0], labelWidth, new String[]{""}, this.menuWidth);
			op.enabled5 = true;
			op.setListener(this);
			this.nameField = op;
		}

		{
			int optionWidth;
			if (GameEngine.vibrationEnabled) {
				optionWidth = UiTheme.referenceCharWidth() * 6;
			} else {
				optionWidth = UiTheme.textWidth(this.texts[0][0] + " " + this.texts[0][1]);
				if (optionWidth < this.menuWidth) {
					optionWidth = this.menuWidth;
				}
			}
			ChoiceRow op = new ChoiceRow(this.texts[4][1], labelWidth, this.texts[0], optionWidth);
			op.setListener(this);
			this.poseField = op;
		}

		{
			ChoiceRow op = new ChoiceRow(this.texts[4][2], labelWidth, this.texts[1], this.menuWidth);
			op.setListener(this);
			this.bodyField = op;
		}

		{
			ChoiceRow op;
			// Language 0 lists hair as text names from texts[2], and other languages show three
			// color swatches. Either way, the option index goes through faceIndices.
			if (LanguageSettings.getIndex() == 0) {
				op = new ChoiceRow(this.texts[4][3], labelWidth, this.texts[2], this.menuWidth);
			} else {
				op = new ChoiceRow(this.texts[4][3], labelWidth, new int[]{UiTheme.colorTan, UiTheme.colorBronze, UiTheme.colorBrown}, this.menuWidth);
			}
			op.setListener(this);
			this.hairField = op;
		}

		{
			ChoiceRow op;
			// The outfit row mirrors the hair row, with texts[3] names for language 0 and swatches
			// otherwise; the index goes through bodyIndices.
			if (LanguageSettings.getIndex() != 0) {
				op = new ChoiceRow(this.texts[4][4], labelWidth, new int[]{UiTheme.colorSand, UiTheme.colorClay, UiTheme.colorRust}, this.menuWidth);
			} else {
				op = new ChoiceRow(this.texts[4][4], labelWidth, this.texts[3], this.menuWidth);
			}
			op.setListener(this);
			this.outfitField = op;
		}

		/**
		 * 以下、操作メニュー表示
		 */
		{
			// The array order fixes the option menu's indices 0 to 4, and onEvent reads the tip
			// for index m from tipTexts[m + 1].
			Object[] menuItems = new Object[]{this.nameField, this.poseField, this.bodyField, this.hairField, this.outfitField};
			SelectList om = new SelectList(menuItems, new FramedPanel(), null, null);
			om.silent = true;
			om.alwaysPaint = true;
			om.setPosition(1, (CurrentFrame.getScreenHeight() - om.getHeight()) / 2 - 32);
			om.setListener(this);
			this.optionMenu = om;
			this.add(om);
			// On touch layouts, four 28-pixel buttons are placed relative to the menu. One sits
			// above it at its left edge and three sit 2 pixels below it, two of them at the right
			// edge.
			if (ButtonBar.showButtons) {
				int[][] layoutItems = new int[4][];
				layoutItems[0] = new int[]{0, -28 - 2};
				int y = this.optionMenu.getHeight() + 2;
				layoutItems[1] = new int[]{0, y};
				int x = this.optionMenu.getWidth() - 28 + 0;
				layoutItems[2] = new int[]{x - 28 - 2, y};
				layoutItems[3] = new int[]{x, y};
				boolean[] layoutEnabled = {true, true, true, true};
				om.setChildren(ButtonBar.layoutButtons(layoutEnabled, layoutItems, 0, this.optionMenu));
				this.optionMenu.autoToggle = true;
			}
		}

		// ヒントを表示するパネル
		{
			TextBox li = new TextBox(36, 3, new ChatSlotRenderer());
			li.setPosition(0, CurrentFrame.getScreenHeight() - li.getHeight() - 1);
			li.enabled = false;
			li.scrollSpeed = 96f;
			this.tipBox = li;
			this.add(li);
		}

		// スロットリスト
		{
			NameLevelItem[] wl = new NameLevelItem[SystemData.instance.count];
			for (int i = 0; i < wl.length; i++) {
				SystemData p = SystemData.instance;
				// Builds a two-digit slot prefix from the tens and units of i + 1. For example, i
				// = 0 gives "01:" and i = 11 gives "12:".
				String numberA = String.valueOf((i + 1) / 10);
				String numberB = String.valueOf((i + 1) % 10);
				wl[i] = new NameLevelItem(numberA + numberB + ":" + p.names[i], p.labels[i], p.indices[i], p.flags[i]);
			}

			// Page size is the entry count, capped at maxVisible; for example, 9 entries show 6
			// rows.
			int slotsPerPage = wl.length;
			{
				int len = wl.length;
				if (len > this.maxVisible) {
					slotsPerPage = this.maxVisible;
				}
			}
			PanelFrame gbs = new PanelFrame();
			gbs.setBounds(6, 4, 32, 28);
			SelectList wls = new SelectList(wl, slotsPerPage, 1, 2, gbs, 0);
			wls.setListener(this);
			wls.setPosition((CurrentFrame.getScreenWidth() - wls.getWidth()) / 2, (CurrentFrame.getScreenHeight() - wls.getHeight()) / 2);
			this.slotList = wls;
			this.slotList.silent = true;
			this.slotList.setEdges(5, 0, 5, 0);
			this.add(wls);
			this.slotList.setFlags(new boolean[]{true, true, false, false});
		}

		// ヒント
		{
			PanelFrame gbs = new PanelFrame();
			gbs.setBounds(6, 6, 64, 64);
			TextLabel ctl = new TextLabel(gbs);
			this.hintDialog = ctl;
			// ヒント表示
			String[][] dialogTexts = UiStrings.getStrings(22);
			// The hint text is only set when vibrationEnabled is on, the same flag that gates
			// showing and hiding it.
			if (GameEngine.vibrationEnabled) {
				ctl.setText(dialogTexts[1][0]);
			}
			ctl.setListener(this);
			// Places the hint above the vertically centered slot list, at half screen height minus
			// the hint height, minus half the list height, minus 8.
			ctl.setPosition((CurrentFrame.getScreenWidth() - ctl.getWidth()) / 2, CurrentFrame.getScreenHeight() / 2 - ctl.getHeight() - this.slotList.getHeight() / 2 - 4 * 2);
			ctl.resetToStart();
			ctl.setEdges(5, 0, 5, 0);
			this.add(ctl);
		}

		// ガイドテキストを読み込む
		this.tipTexts = TextUtil.readTable("ui/txt/ch_mk.txt", FileSystem.getInstance());
	}

	/**
	 * 名前の使用可否判定
	 */
	private String validateName(String name) {
		// Null or empty input returns null without any dialog.
		if (name == null || name.length() <= 0) {
			return null;
		} else {
			String normalized = TextFilter.instance.normalize(name);

			normalized = TextFilter.instance.trimSpaces(normalized);

			// If sanitizing changes the text or isAllowed rejects it, the sanitized text is kept
			// and flagged. The name may still be accepted, but with a warning.
			String bad = TextFilter.sanitize(normalized);
			boolean unconvertable;
			if (bad.equals(normalized) && TextFilter.isAllowed(normalized)) {
				unconvertable = false;
				bad = normalized;
			} else {
				unconvertable = true;
			}

			boolean changed = false;
			// 10文字以下に切り詰める
			String trimmed = TextUtil.truncateToWidth(bad, 10);
			if (trimmed.equals(bad) == false) {
				changed = true;
				bad = trimmed;
			}

			if (changed) {
				DialogBox errorDialog = new DialogBox(0, this.texts[13][1]);
				errorDialog.show(this);
			} else {
				if (unconvertable) {
					DialogBox errorDialog = new DialogBox(0, this.texts[13][2]);
					errorDialog.show(this);
				}
			}
			// A name that is empty after sanitizing and truncation is rejected with null, and
			// callers then leave the actor's name unchanged.
			if (bad.length() <= 0) {
				return null;
			} else {
				return bad;
			}
		}
	}

	/** 選択スロットに視点を移す */
	private void bringToFront(int selected) {
		// Only selectedIndex is updated here; callers handle clamping and sound.
		this.selectedIndex = selected;
		if (confirmDialog.isSettled() == false) {
			confirmDialog.startHide();
		}
		// An occupied slot shows its unit in the backdrop panel, and an empty slot hides the panel
		// and shows the creation prompt instead.
		if (this.characters[selected] != null) {
			this.backdrop.setUnit(this.characters[selected]);
			this.backdrop.startShow();

			TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
		} else {

			if (this.backdrop.isSettled() == false) {
				this.backdrop.startHide();
			}

			confirmDialog.startShow();

			TextUtil.setStatus(this.texts[8][0], this.texts[8][4]);
		}
		// The eye goes 0.8 above the slot point, so slotPositions must already be built by show().
		this.cameraView.eye.set(this.slotPositions[selected].getX(), this.slotPositions[selected].getY() + 0.8f,
				this.slotPositions[selected].getZ());
		// Camera keeps the vertical angle in yaw and the turn about the vertical axis in pitch
		// (Camera.updateView, Camera2 defaults -2 and 180): 3 back, 10 down, turned 180.
		this.cameraView.distance = 3f;
		this.cameraView.yaw = -10f;
		this.cameraView.pitch = 180;
		// Resets the edit-mode turn (facing angle) that getIndex applied.
		if (this.characters[selectedIndex] != null) {
			this.characters[this.selectedIndex].groundY = 0;
		}
	}

	/** 選択スロットに新しいキャラクターを作成する */
	private void getValue() {
		this.characters[this.selectedIndex] = this.session.createDebugActor();
		this.characters[this.selectedIndex].setGroundHeight(this.slotPositions[this.selectedIndex]);
		this.nameField.setOptions(new String[]{this.characters[this.selectedIndex].displayName});
		// デフォルト値を設定
		this.poseField.setSelectedIndex(0);
		this.bodyField.setSelectedIndex(1);
		this.hairField.setSelectedIndex(0);
		this.outfitField.setSelectedIndex(0);
		this.characters[this.selectedIndex].gender = this.poseChoices[0];
		this.characters[this.selectedIndex].bodyStyle = this.indexMapA[1];
		this.characters[this.selectedIndex].hairStyle = this.faceIndices[0];
		this.characters[this.selectedIndex].faceStyle = this.bodyIndices[0];
		// releaseActor is called after the appearance fields are set, as every option row handler
		// does after its change.
		this.session.releaseActor(this.characters[this.selectedIndex]);
		this.optionMenu.hideNow();
		this.optionMenu.show();

		getIndex();

		TextUtil.setStatus(this.texts[8][3], this.texts[8][4]);
	}

	/** 編集用の視点に移す */
	private void getIndex() {
		// Edit view moves the eye 0.6 toward negative x and 0.9 up from the slot, and tilts it to
		// -5.
		this.cameraView.eye.set(this.slotPositions[this.selectedIndex].getX() - 0.6f, this.slotPositions[this.selectedIndex].getY() + 0.9f,
				this.slotPositions[this.selectedIndex].getZ());
		this.cameraView.yaw = -5f;
		if (this.characters[this.selectedIndex] != null) {
			this.characters[this.selectedIndex].groundY = 10f;
		}
	}

	/**
	 * Final step of deletion, reached only when the second detailDialog question is confirmed. The
	 * blocking message is shown before applyActorState runs.
	 */
	private void settle() {
		DialogBox dialog = new DialogBox(0, this.texts[7][0]);
		dialog.show(this);
		// The slot is cleared only when the apply succeeds. A failed apply keeps the character and
		// shows the failure message.
		boolean available = this.session.applyActorState(this.characters[this.selectedIndex]);
		if (available) {
			this.characters[this.selectedIndex].cleanup();
			this.characters[this.selectedIndex] = null;
			this.backdrop.startHide();
			dialog.hide();
			this.exitButton.show(this);
			TextUtil.setStatus(this.texts[8][0], this.texts[8][4]);
		} else {
			dialog.setText(this.texts[7][1]);
			dialog.show(this);
			TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
		}
	}

	@Override
	public void onEvent(Element widget, int type, int value) {
		// スロットリスト
		if (widget == this.slotList) {
			if (type == 1) {
				if (this.slotList.getValue() != null) {
					NameLevelItem getName = (NameLevelItem) this.slotList.getValue();
					if (getName.showLevel) {
						if (getName.level < 100) {
							this.enteredName = getName.description;
							SePlayer.instance.playByName("se_submit1");
							TextUtil.setStatus("", "");
							PanelFrame nameFrame = new PanelFrame();
							nameFrame.setBounds(8, 8, 32, 32);
							this.nameDialog = new DialogBox(0);
							this.nameDialog.setContent(nameFrame);
							this.nameDialog.setAlpha(0xff);
							this.nameDialog.setOptionText(this.texts[9][0]);
							this.nameDialog.inputLocked = true;
							this.nameDialog.setListener(this);
							this.nameDialog.show(this);
						}
					}
				}
			} else if (type == 4) {
				TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
				// ヒント
				if (GameEngine.vibrationEnabled) {
					this.hintDialog.hide();
				}
			}
		} else if (widget == this.nameDialog) {
			if (type == 14) {
				// The slot list is only opened for occupied slots, so characters[selectedIndex] is
				// non-null here. Code 0 closes the dialog and raises event 7; any other code
				// unlocks input and shows the failure text.
				int code = this.session.login(this.characters[this.selectedIndex].turnCounter, this.enteredName);
				if (code == 0) {
					this.nameDialog.hide();
					this.notifyListeners(7, 0);
				} else {
					this.nameDialog.inputLocked = false;
					this.nameDialog.setOptionText(this.texts[9][1]);
					TextUtil.setStatus(this.texts[8][2], "");
				}
			}
		}

		else if (widget == this.createButton) {
			if (type == 1) {
				// Choice 0 creates the character. On close (type 5), any choice but 0 restores the
				// empty-slot prompt, since update hid it when the dialog opened.
				if (this.createButton.getIndex() == 0) {
					getValue();
				} else if (this.createButton.getIndex() == 1) {
					TextUtil.setStatus(this.texts[8][0], this.texts[8][4]);
				}
			} else if (type == 5) {
				if (this.createButton.getIndex() != 0) {
					this.confirmDialog.startShow();
				}
			}
		}
		else if (widget == this.detailDialog) {
			if (type == 1) {
				// Stage 0 answered yes starts the countdown, and stage 1 answered yes deletes
				// through settle.
				if (value == 0) {
					if (this.detailDialog.getIndex() == 0) {
						this.countdown.show();
						TextUtil.setStatus(this.texts[8][3], "");
					}
				} else if (value == 1) {
					if (this.detailDialog.getIndex() == 0) {
						settle();
					} else {
						TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
					}
				}
			}
		}
		else if (widget == this.countdown) {
			// Event 7 from the countdown asks the second, final deletion question with returnCode
			// 1.
			if (type == 7) {
				if (GameEngine.vibrationEnabled) {
					this.detailDialog.setOptionLines(new String[]{this.texts[11][0], this.characters[this.selectedIndex].displayName + this.texts[11][1]});
				} else {
					String[] displayTipDescription = TextUtil.loadTextLine("ch_menu.txt", this.characters[this.selectedIndex].displayName, 11);
					this.detailDialog.setOptionLines(new String[]{displayTipDescription[0], displayTipDescription[1]});
				}
				this.detailDialog.returnCode = 1;
				this.detailDialog.show(this);
			} else if (type == 4) {
				TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
			}
		}

		else if (widget == this.exitButton) {
			if (type == 5) {
				this.confirmDialog.startShow();
			}
		}

		// 入力内容でスロットを決定する
		else if (widget == this.saveButton) {
			if (type == 1) {
				if (this.saveButton.getIndex() == 0) {
					// An empty name blocks saving. placeActor code 0 closes the menu and returns
					// to slot view, while code 2 and all others only show their own messages and
					// keep editing.
					if (this.characters[this.selectedIndex].displayName.equals("") == false) {
						DialogBox madpb = new DialogBox(0, this.texts[12][0]);
						madpb.show(this);
						Actor pu = this.characters[this.selectedIndex];
						int code = this.session.placeActor(this.selectedIndex, pu);
						if (code == 0) {
							madpb.setText(this.texts[12][1]);
							this.optionMenu.hide();
							bringToFront(this.selectedIndex);
							TextUtil.setStatus(this.texts[8][0], this.texts[8][1]);
						} else if (code == 2) {
							// 結果をポップアップさせる
							madpb.setText(this.texts[12][2]);
							TextUtil.setStatus(this.texts[8][3], this.texts[8][4]);
						} else {
							// 結果をポップアップさせる
							madpb.setText(this.texts[12][3]);
							TextUtil.setStatus(this.texts[8][3], this.texts[8][4]);
						}
					} else {
						DialogBox madpb = new DialogBox(0, this.texts[13][3]);
						madpb.show(this);
						TextUtil.setStatus(this.texts[8][3], this.texts[8][4]);
					}
				} else if (this.saveButton.getIndex() == 1) {
					TextUtil.setStatus(this.texts[8][3], this.texts[8][4]);
				}
			}
		}

		// 操作メニュー
		else if (widget == this.optionMenu) {
			// Types 2 and 11 change the highlighted row and show that row's tip; every other type
			// goes through the branches below.
			if (type != 2 && type != 11) {
				if (type == 5) {
					// On close (type 5), the tip box is reset, and the general tip is added back
					// only if some slot is occupied.
					this.tipBox.settle();
					for (int i = 0; i < this.characters.length; i++) {
						if (this.characters[i] != null) {
							this.tipBox.appendLines(this.tipTexts[0], UiTheme.colorWhite);
							break;
						}
					}
					return;
				}

				if (type == 4) {
					// Event 4 discards the unsaved new actor and returns the camera to slot view.
					this.characters[this.selectedIndex].cleanup();
					this.characters[this.selectedIndex] = null;
					bringToFront(this.selectedIndex);
					TextUtil.setStatus(this.texts[8][0], this.texts[8][4]);
				} else if (type == 9) {
					this.saveButton.setOptionText(this.texts[13][0]);
					// Opens the save question just below the option menu, parented to it.
					this.saveButton.posY2 = this.optionMenu.posY + this.optionMenu.getHeight() + 8;
					this.saveButton.show(this.optionMenu);
					SePlayer.instance.playByName("se_submit2");
					TextUtil.setStatus("", "");
				}
			} else {
				int m = this.optionMenu.getSelectedIndex();
				this.tipBox.settle();
				this.tipBox.appendLines(this.tipTexts[m + 1], UiTheme.colorWhite);
			}
		}

		// 名前の変更
		else if (widget == this.nameField) {
			if (type == 1) {
				// The chosen option is passed through session.translate and validateName, and only
				// an accepted name replaces the actor's name and the row's single option.
				String s = this.session.translate(this.nameField.getSelectedOption().toString());
				String name = validateName(s);
				if (name != null && name.length() > 0) {
					this.characters[this.selectedIndex].displayName = name;
					this.nameField.setOptions(new String[]{name});
				}
			}
		} else if (widget == this.poseField) {
			if (type == 2) {
				// The cast needs the edited actor to be a PlayerActor, which holds for actors
				// built by createDebugActor only if that method returns one, and otherwise throws
				// ClassCastException.
				this.characters[this.selectedIndex].gender = this.poseChoices[value];
				this.session.releaseActor(this.characters[this.selectedIndex]);
				this.characters[this.selectedIndex].trySelectAnim("Guts Pose");
				((PlayerActor) this.characters[this.selectedIndex]).debugMode = 1;
			}
		} else if (widget == this.bodyField) {
			if (type == 2) {
				// Body style is mapped through indexMapA for gender poseChoices[0] and through
				// indexMapB for any other gender.
				if (this.characters[this.selectedIndex].gender == this.poseChoices[0]) {
					this.characters[this.selectedIndex].bodyStyle = this.indexMapA[value];
				} else {
					this.characters[this.selectedIndex].bodyStyle = this.indexMapB[value];
				}
				this.session.releaseActor(this.characters[this.selectedIndex]);
			}
		} else if (widget == this.hairField) {
			if (type == 2) {
				System.out.println("Hair:" + this.faceIndices[value]);
				this.characters[this.selectedIndex].hairStyle = this.faceIndices[value];
				this.session.releaseActor(this.characters[this.selectedIndex]);
			}
		} else if (widget == this.outfitField) {
			if (type == 2) {
				this.characters[this.selectedIndex].faceStyle = this.bodyIndices[value];
				this.session.releaseActor(this.characters[this.selectedIndex]);
			}
		}
	}

	@Override
	protected void paint(Canvas2 g) {
		// The bob phase repeats every 500 units of scrollOffset; for example, 250 gives a sine
		// argument of 90, and the result is scaled to at most 4 pixels.
		int offset = -(int) (4 * MathUtil.sin(this.scrollOffset % 500 * 180 / 500));
		// Each side arrow is drawn only when a slot exists in that direction.
		if (this.selectedIndex > 0) {
			g.setStroke(1);
			g.drawTexture(Icons.arrow, UiTheme.centeredY + 4 - offset, CurrentFrame.getScreenHeight() / 2 - 6);
			g.setStroke(0);
		}
		if (this.selectedIndex < this.characters.length - 1) {
			g.drawTexture(Icons.arrow, offset + UiTheme.bottomY - 4 - 16, CurrentFrame.getScreenHeight() / 2 - 6);
		}
		this.scrollOffset += GameEngine.frameInterval;
		// Resets the counter when addition wraps it negative.
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	@Override
	protected void update() {
		int former = this.selectedIndex;
		// Key input moves the selection first; the touch zones below are checked only if the keys
		// left it unchanged.
		this.selectedIndex += InputState.instance.getPressedForwardAxis();
		if (ButtonBar.showButtons) {
			if (former == this.selectedIndex) {

				int scb1 = UiTheme.centeredY + 32;
				int scb2 = CurrentFrame.getScreenHeight();

				for (int i = 0; i < InputSlot.getSlots().length; i++) {
					InputSlot rs = InputSlot.getSlots()[i];
					if (rs.released) {
						int x = rs.releaseX;
						int y = rs.releaseY;

						// On wide screens, releases in the lower half of the screen are ignored
						// for slot switching.
						int sh = UiTheme.isWideScreen ? (CurrentFrame.getScreenHeight() / 2) : 0;
						if ((0 <= y && y <= 0 + (scb2 - sh))) {
							if (this.selectedIndex > 0) {
								// A release within scb1 pixels of the left edge steps back, and
								// one within scb1 of the right edge steps forward. The loop stops
								// at the first hit, so one frame moves at most one slot.
								if (0 <= x && x <= 0 + scb1) {
									this.selectedIndex--;
									PopupRenderer.addPopup(0, 0, scb1, scb2);
									break;
								}
							}
							int sx1 = CurrentFrame.getScreenWidth() - scb1;
							if (this.selectedIndex < this.characters.length - 1) {
								if (sx1 <= x && x <= sx1 + scb1) {
									this.selectedIndex++;
									PopupRenderer.addPopup(sx1, 0, scb1, scb2);
									break;
								}
							}
						}
					}
				}
			}
		}

		// Clamps the selection to the valid slot range, so repeated presses at either end have no
		// effect.
		if (this.selectedIndex < 0) {
			this.selectedIndex = 0;
		} else if (this.selectedIndex >= this.characters.length) {
			this.selectedIndex = this.characters.length - 1;
		}
		// Moving refocuses the camera and panels; the menu and key 22 actions run only on frames
		// where the selection did not change.
		if (this.selectedIndex != former) {
			bringToFront(this.selectedIndex);
			SePlayer.instance.playByName("se_cursor2");
		} else {
			// The menu key on an occupied slot opens the slot list for login, and on an empty slot
			// it opens the creation question.
			if (InputState.instance.isMenuPressed()) {
				if (this.characters[this.selectedIndex] != null) {
					// ヒント
					if (GameEngine.vibrationEnabled) {
						this.hintDialog.show();
					}
					this.slotList.show();
					TextUtil.setStatus(this.texts[8][2], "");
				} else {
					SePlayer.instance.playByName("se_submit2");
					this.createButton.show(this);
					this.createButton.selectIndex(0);
					this.confirmDialog.startHide();
					TextUtil.setStatus("", "");
				}
			} else if (InputState.instance.isSpecialTriggered()) {
				// Special input disables this widget before raising event 4, so no further input
				// is handled while it hides.
				this.enabled = false;
				notifyListeners(4, 0);
				this.hide();
				SePlayer.instance.playByName("se_cancel2");
			} else if (InputState.instance.isPressed(22) && this.characters[this.selectedIndex] != null) {
				if (GameEngine.vibrationEnabled) {
					this.detailDialog.setOptionLines(new String[]{this.texts[10][0], this.characters[this.selectedIndex].displayName + this.texts[10][1]});
				} else {
					String[] displayTipDescription = TextUtil.loadTextLine("ch_menu.txt", this.characters[this.selectedIndex].displayName, 10);
					this.detailDialog.setOptionLines(new String[]{displayTipDescription[0], displayTipDescription[1]});
				}
				this.detailDialog.returnCode = 0;
				this.detailDialog.show(this);
				SePlayer.instance.playByName("se_submit2");
			} else if (InputState.instance.isPressed(22) && this.characters[this.selectedIndex] == null) {
				SePlayer.instance.playByName("se_submit2");
				this.createButton.show(this);
				this.createButton.selectIndex(0);
				this.confirmDialog.startHide();
				TextUtil.setStatus("", "");
			}
		}
	}

	@Override
	public void release() {
		// createButton, saveButton, detailDialog and exitButton are only shown with show(this) and
		// never added as children, so they are released here along with slotList.
		super.release();
		this.createButton.release();
		this.saveButton.release();
		this.detailDialog.release();
		this.exitButton.release();
		this.slotList.release();
	}

	@Override
	public void show() {
		int focusSlot = 0;
		float px = this.basePosition.getX();
		float py = this.basePosition.getY();
		float pz = this.basePosition.getZ();
		HeightMap mm = this.session.getMapData();
		this.slotPositions = new Vector3[this.characters.length];
		// Each slot is 2 further along x, starting at basePosition.x + 2, so a base of 35 gives
		// 37, 39, 41 and so on. Height follows the terrain, with the previous y as the fallback,
		// raised by 0.2.
		for (int i = 0; i < this.characters.length; i++) {
			px += 2f;
			// 地形の高度に合わせる
			float gy = mm.heightAtOr(px, py, pz, py);
			py = gy + 0.2f;
			this.slotPositions[i] = new Vector3(px, py, pz);
		}
		int focus = -1;
		// Grounds every existing actor at its slot and remembers the first occupied slot as the
		// initial focus, or slot 0 if all are empty.
		for (int i = 0; i < this.characters.length; i++) {
			if (this.characters[i] != null) {
				this.characters[i].setGroundHeight(this.slotPositions[i]);
				if (focus == -1) {
					focus = i;
				}
			}
		}
		if (focus != -1) {
			this.tipBox.appendLines(this.tipTexts[0], UiTheme.colorWhite);
			focusSlot = focus;
		}
		// Must run after slotPositions is built and before super.show(), because it moves the
		// camera eye.
		bringToFront(focusSlot);
		this.cameraView.initialize();
		super.show();

		this.tipBox.startShow();
		RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 48);
	}

	@Override
	public void hide() {
		super.hide();
		// Hides the unit panel only if it is not already settled, then hides the tips.
		if (this.backdrop.isSettled() == false) {
			this.backdrop.startHide();
		}
		this.tipBox.startHide();
	}
}
