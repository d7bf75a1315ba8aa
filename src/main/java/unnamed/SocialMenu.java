/*
 * Runs a popup for acting on another player, with a top menu for chat, blacklisting and a message
 * confirmation. One promptBox field is reused for every confirmation step, and its returnCode
 * marks the stage: 2 is the blacklist question, 3 the message question, 4 the choice to type text,
 * and 5 the final send. The blacklist request runs asynchronously and paint polls it every frame;
 * success is detected when the blacklist count changes. finished is set when a send or blacklist
 * add completes.
 */
package unnamed;

public class SocialMenu extends AnimatedWidget implements SelectionListener {

	// メニューコマンドラベル
	private static String[] menuLabels;

	/**
	 * Holds the blacklist count snapshot taken when the add request succeeds; paint compares
	 * against it to see the refreshed list.
	 */
	public int playerId;

	// 処理完了フラグ
	public boolean finished;
	public boolean pendingAdd;

	private int targetId;
	private String targetName;
	private String memo;
	private String inputText;	//送信する文字列

	// ダイアログ
	private DialogBox promptBox;
	private DialogBox waitBox;
	private DialogBox resultBox;

	// コマンドメニュー
	private SelectList topMenu;
	private boolean menuOpen;
	private PendingRequest textInput = null;
	/**
	 * Mode 1 lets the user type the message, and any other mode sends the stored memo.
	 */
	private int mode;		// メッセージモード

	private String[][] texts;

	/** コンストラクタ */
	public SocialMenu(int mode) {
		this.mode = mode;
		this.pendingAdd = false;
		this.texts = TextUtil.readTable("ui/txt/cm_menu.txt", FileSystem.getInstance());
		menuLabels = this.texts[0];
	}

	/**
	 * Resets the completion flags and shows this widget only if it is not already focused.
	 */
	private void getValue() {
		finished = false;
		menuOpen = false;
		if (!isFocused()) {
			super.show();
		}
	}

	/** ブラックリストに追加する */
	public void startAddBlack(int targetId, String targetName) {
		System.out.println("CommuCtrlMenu:startAddBlack");

		getValue();
		this.targetId = targetId;
		this.targetName = targetName;
		String[] options = texts[1];
		promptBox = UiMessages.createPositionedTextBox(2, 0, options, this, this);
		promptBox.setAlpha(224);
		// Stage 2 marks the blacklist confirmation for onEvent.
		promptBox.returnCode = 2;
	}

	public void showMenu(int targetId, String targetName, String memo) {
		this.targetId = targetId;
		this.targetName = targetName;
		this.memo = memo;
		getValue();
		{
			topMenu = new SelectList(menuLabels, new FramedPanel());
			topMenu.alwaysPaint = false;
			topMenu.setListener(this);
			topMenu.setPosition(2, (CurrentFrame.getScreenHeight() - topMenu.getHeight()) / 2);
			this.add(topMenu);
			menuOpen = true;

			topMenu.show();
		}
	}

	/** イベント検知 */
	@Override
	public void onEvent(Element widget, int type, int value) {

		// 確認ダイアログ
		if (widget == promptBox) {
			// For stage 2, yes on an already listed player shows a notice and closes. Otherwise it
			// opens a wait box and starts the request that paint polls.
			if (promptBox.returnCode == 2) {
				if (type == 1) {
					if (promptBox.getIndex() == 0) {
						// 既に登録済みか確認する
						if (BlacklistManager.instance.isBlacklisted(targetId)) {
							UiMessages.createPositionedTextBox(0, 0, StringTable.lookup(400),
									GameContext2.instance.windowManager, null);
							promptBox.hide();
							dismiss();
						}
						// 通信開始
						else {
							waitBox = UiFactory.newCenteredTitle(60, this, StringTable.lookup(366));
							BlacklistManager.instance.startRequest(targetId);
						}
					} else {
						promptBox.hide();
						dismiss();
					}
				}
			} else if (promptBox.returnCode == 3) {
				if (type == 1) {
					if (promptBox.getIndex() == 0) {
						// In mode 1, yes asks whether to enter text (stage 4); other modes preview
						// the memo wrapped at width 168 and go to stage 5.
						if (mode == 1) {
							promptBox = UiMessages.createPositionedTextBox(2, 0, texts[6], this, this);
							promptBox.setAlpha(224);
							promptBox.returnCode = 4;
						} else {
							TextLabel2 defaultMemo = new TextLabel2(TextUtil.wrapLines(memo, 168));
							Object[] items = new Object[]{texts[7][0], defaultMemo};
							int[] positions = { 8, 8 };
							LinearContainer linear = new LinearContainer(items, positions, 1, 1);
							promptBox = UiMessages.createPositionedTextBox(2, 0, linear, this, this);
							promptBox.setAlpha(224);
							promptBox.returnCode = 5;
						}
					} else {
						menuOpen = true;
					}
				}
				// menuOpen is cleared by getValue and set only by the "no" answer, so closing the
				// prompt dismisses the whole menu only after "no".
				if (type == 5 && menuOpen) {
					dismiss();
				}
			} else if (promptBox.returnCode == 4) {
				if (type == 1) {
					if (promptBox.getIndex() == 0) {
						// Starts text entry, and paint picks up the result once it is complete.
						textInput = new PendingRequest();
						textInput.start(2, 100);
					} else {
						EventLog.instance.logEvent(targetId, mode, "");
						resultBox.show(this);
					}
				}
			}
			else if (promptBox.returnCode == 5) {
				if (type == 1) {
					if (promptBox.getIndex() == 0) {
						// Mode 1 sends the normalized typed text, and other modes send the memo
						// unchanged.
						String message = mode == 1 ? TextFilter.instance.normalize(inputText) : memo;
						EventLog.instance.logEvent(targetId, mode, message);
						resultBox.show(this);
					} else {
						menuOpen = true;
					}
				}
				if (type == 5 && menuOpen) {
					dismiss();
				}
			}
		}

		// 送信結果
		if (widget == resultBox) {
			if (type == 5) {
				this.finished = true;
				dismiss();
			}
		}

		if (widget == topMenu) {
			System.out.println("CommuCtrlMenu:TopMenu");
			if (type == 1) {

				switch (topMenu.getIndex()) {
					case 0:
						// Chat keeps menuOpen set so closing the top menu dismisses this widget.
						// The other two choices clear it because they open a prompt that must stay
						// up.
						BattleHelper.sendChatMessage(targetId, targetName);
						menuOpen = true;
						break;
					case 1:
						startAddBlack(targetId, targetName);
						menuOpen = false;
						break;
					case 2:
						showConfirm(targetId, targetName);
						menuOpen = false;
						break;
				}

				topMenu.hide();
			}
			if (type == 5 && menuOpen) {
				dismiss();
			}
		}
	}

	/** ブラックリスト追加の問い合わせ */
	@Override
	protected void paint(Canvas2 g) {

		// 追加処理開始、成功判定
		if (BlacklistManager.instance.pendingRequest != null) {
			// Checked every frame. On code 0, if clearPending succeeds, the list is requested
			// again and the current count is saved for comparison.
			if (BlacklistManager.instance.pendingRequest.isComplete()) {
				int res = BlacklistManager.instance.pendingRequest.getCode();
				if (res == 0) {

					if (BlacklistManager.instance.clearPending()) {
						BlacklistManager.instance.requestBlacklist();
						playerId = BlacklistManager.instance.count;
						System.out.println("CommuCtrlMenu:" + playerId + "人");
						pendingAdd = true;
					}

				} else {

					waitBox.hide();
					BlacklistManager.instance.clearPending();
					finished = true;
					dismiss();

					promptBox.hide();
					dismiss();
					// Code 40 shows its own message, and every other failure code shows the
					// generic one.
					if (res == 40)
					{
						UiMessages.createPositionedTextBox(0, 0, StringTable.lookup(401),
								GameContext2.instance.windowManager, null);
					}
					// 上記以外
					else {
						UiMessages.createPositionedTextBox(0, 0, StringTable.lookup(400),
								GameContext2.instance.windowManager, null);
					}
				}
			}
		}

		// 中身の追加・更新確認
		if (pendingAdd) {
			// The add counts as finished once the blacklist count differs from the saved snapshot.
			if (playerId != BlacklistManager.instance.count) {
				System.out.println("CommuCtrlMenu:BlackList Add And Update Finished");

				// 成功メッセージをだす
				waitBox.hide();
				finished = true;
				dismiss();
				pendingAdd = false;

				// 完了ダイアログ
				UiMessages.createPositionedTextBox(0, 0, StringTable.lookup(399),
						GameContext2.instance.windowManager, null);

			}
		}

		// 入力されたテキストの確認ダイアログ
		if (textInput != null && textInput.pending && textInput.complete) {
			this.inputText = textInput.takeResult();
			inputText = TextUtil.truncateToWidth(inputText, 100);
			if (inputText == null) {
				inputText = "";
			}
			ScrollableList message = new ScrollableList(26, 4, UiTheme.sharedResources);
			message.wrapText = true;
			message.scrollable = false;
			message.setCenterMode(-1);
			message.appendText(inputText, UiTheme.colorWhite);
			message.show();
			Object[] choices2 = new Object[]{texts[5][0], message};
			int[] positions2 = { 8, 8 };
			LinearContainer choices = new LinearContainer(choices2, positions2, 1, 1);
			choices.enabled = true;
			promptBox = UiMessages.createPositionedTextBox(2, 0, choices, this, this);
			promptBox.setAlpha(224);
			promptBox.returnCode = 5;

			textInput = null;
		}
	}

	/** 確認ダイアログを表示する */
	public void showConfirm(int targetId, String targetName) {

		getValue();
		this.targetId = targetId;
		this.targetName = targetName;
		String[] question;
		TextLabel2 message;
		// 確認ダイアログ
		if (GameEngine.vibrationEnabled) {
			question = new String[]{this.targetName + texts[2][0]};
			message = new TextLabel2(new String[]{question[0], texts[2][1]});
		} else {
			String[] lines = TextUtil.readLines("ui/txt/cm_menu.txt", FileSystem.getInstance());
			question = new String[2];
			String[] parts = TextUtil.split(GeneralUtil.replaceFirst(lines[2], "XX", this.targetName), "<br>");
			message = new TextLabel2(new String[]{parts[0], parts[1]});
			question[0] = parts[0];
			question[1] = parts[1];
		}
		message.alignment = 96;
		String[] excuse = { texts[3][0] };

		TextLabel2 excuseText = new TextLabel2(excuse);
		excuseText.alignment = 96;
		excuseText.setTextColor(-3205597);
		LinearContainer promptContent = new LinearContainer(new Object[]{message, excuseText}, new int[]{8, 8}, 1, 1);
		promptBox = UiMessages.createPositionedTextBox(2, 0, promptContent, this, this);
		promptBox.setAlpha(224);
		promptBox.returnCode = 3;

		// 結果ダイアログ
		{
			// The result dialog shows the question lines plus the closing text from texts[4][0].
			// For example, two lines give three entries, and the single-line branch gives two.
			String[] options2 = new String[question.length + 1];
			int i = 0;
			for (i = 0; i < question.length; i++) {
				options2[i] = question[i];
			}
			options2[i] = texts[4][0];
			resultBox = UiMessages.createTextBox(0, 0, options2, this);
			resultBox.setAlpha(224);
		}
	}
}
