package unnamed;

public class MainMenuPanel extends Group implements SelectionListener {
	
	/**
	 * Index of the button that opens the confirmation box instead of a dialog directly.
	 */
	private static int upgradeButtonIndex = 2;
	
	private ShopScreen confirmDialog;
	private ShopScreen2 infoDialog;
	private ShopScreen resultDialog;
	private ItemCraftMenu shopItemPanel;
	private DialogBox messageBox;

	private int mode;
	private final int[] buttonIds = new int[] { ItemIds.kindA1, ItemIds.kindA2, ItemIds.kindA3, ItemIds.kindA4, ItemIds.kindA5 };
	
	public boolean canSell = false;
	public boolean canBuy = true;
	
	/**
	 * Rows 0-9 fill the fields below, 10-11 are the two titles, 12-13 the message texts; the file
	 * must have at least 14 rows.
	 */
	private String[][] menuText = MiscUtil.readTable("ui/txt/bs_menu.txt", FileSystem.getInstance()); //labels for buttons/info lines
	private String[] labels = menuText[0];
	private String[][] groupsA = {menuText[1], menuText[2], menuText[3], menuText[4]};
	private String[][] groupsB = {menuText[5], menuText[6], menuText[7]};
	private String[][] groupsC = {menuText[8], menuText[9]}; // info lines for the list modes
	private int panelMode;
	private String[] title;

	private TextBox uiManager;
	private ChoiceScreen panel;
	private SelectList listView;
	
	/**
	 * Mode 0 builds the three-button panel from groupsA with the "bs" info file; any other mode
	 * uses groupsB, "wg" and the side item list.
	 */
	public MainMenuPanel(int mode, String btnInfo) {
		panelMode = mode;
		String[][] textItems;
		String imgKey;
		if (panelMode == 0) {
			title = menuText[10]; // title
			textItems = groupsA;
			imgKey = "bs";
		} else {
			title = menuText[11]; // title
			textItems = groupsB;
			imgKey = "wg";
		}
		
		// Sprite group 14 and the icon sheets are loaded here and unloaded in release, so each
		// panel must be released exactly once.
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(14);

		IconCache.loadSheets();
		IconCache.loadMenuIcons();
		
		uiManager = GameScreen2.instance.topBar; //get game gui

		//header + choice screen
		panel = new ChoiceScreen(title, textItems, imgKey + "_info.txt", this, this);

		panel.setItemStates(new boolean[] { true, true, false, false });

		ImageCell icon = new ImageCell();
		if (panelMode == 1) {
			// One row per label, spaced 18 pixels apart; buttonIds has five entries, so labels
			// must not exceed five.
			MenuItem[] mark2 = new MenuItem[labels.length];
			for (int i = 0;i < mark2.length;i++) {
				mark2[i] = new MenuItem(IconCache.getKeyIcon(buttonIds[i], false), labels[i], null, 95);
				mark2[i].gap = 3;
				mark2[i].index = i;
				mark2[i].setLayout(icon);
				mark2[i].posY = (i * 18);
				mark2[i].highlighted = true;
			}
			listView = new SelectList(mark2);
			listView.hideNow();
			listView.addListener(this);
			listView.cursorStyle = -1;
			// Pinned 89 pixels from the right edge and centred on a 240-pixel-high area, shifted
			// down 22.
			listView.setPosition((Screen.getScreenWidth() - 89),
					(Screen.getScreenHeight() - 240) / 2 + 22);
			listView.setMargins(4, 8, 3, 0);
			panel.addChild(listView);
			listView.setItemStates(new boolean[] { true, true, false, false });
		}
	}

	@Override
	public void onEvent(Element source, int eventId, int itemIndex) {
		// Event 5 is a close, event 1 a button press; presses on a disabled item (enabled3 false)
		// are ignored.
		if (source == panel) {
			if (eventId == 5) {
				
				hide();
				
			} else if (eventId == 1) { // press button
				boolean state = ((MenuItem) panel.getItem(itemIndex)).enabled3;
				if (panelMode == 0) {
					if (itemIndex == 0 && state) {
						confirmDialog = new ShopScreen(PlayerActor.instance.accuracy, 0);
						confirmDialog.addListener(this);
						panel.addChild(confirmDialog);
						confirmDialog.show();
						
					} else if (itemIndex == 1 && state) {
						infoDialog = new ShopScreen2(ItemIds.kindA1);
						infoDialog.removeEnabled = canBuy;
						infoDialog.addListener(this);
						panel.addChild(infoDialog);
						infoDialog.show();
						
					} else if (itemIndex == upgradeButtonIndex && state) {
						// Opens a yes/no box; the follow-up runs in the messageBox branch when it
						// closes with returnCode 1.
						messageBox = UiMessages.createPositionedTextBox(0, 1, menuText[12], this, this);
					}
				} else {
					if (itemIndex == 0 && state) {
						// Mode records which of the two list actions was chosen and is passed to
						// the item panel opened from the list.
						mode = 0;
						listView.show();
						uiManager.settle();
						uiManager.appendLines(groupsC[0], UiTheme.colorWhite);
					} else if (itemIndex == 1 && state) {
						mode = 1;
						listView.show();
						uiManager.settle();
						uiManager.appendLines(groupsC[1], UiTheme.colorWhite);
					}
				}
			}
		} else if (source == listView) {
			if (eventId == 1) {
				// The selected row's index picks both the item id and the label, so rows and
				// buttonIds share order.
				int itemKind = ((MenuItem) listView.getValue()).index;
				shopItemPanel = new ItemCraftMenu(mode, buttonIds[itemKind], labels[itemKind]);
				shopItemPanel.keepOpen = canSell;
				shopItemPanel.addListener(this);
				listView.addChild(shopItemPanel);
				shopItemPanel.show();
			} else if (eventId == 4) {
				panel.close();
			}
		} else if (source == messageBox) {
			if (messageBox.returnCode == 1 && eventId == 5) {
				// The result dialog opens only if item 14930 is in stock; otherwise a second
				// warning box replaces messageBox.
				if (Inventory2.instance.stock.countType(14930) > 0) {
					resultDialog = new ShopScreen(PlayerActor.instance.accuracy, 1);
					resultDialog.addListener(this);
					panel.addChild(resultDialog);
					resultDialog.show();
				} else {
					messageBox = UiMessages.createPositionedTextBox(0, 0, menuText[13], this, this); // warning when item 14930 is missing
				}
			}
		} else if (eventId == 5) {
			if (source == confirmDialog) {
				panel.removeAndRelease(confirmDialog);
				confirmDialog = null;
			} else if (source == infoDialog) {
				panel.removeAndRelease(infoDialog);
				infoDialog = null;
			} else if (source == resultDialog) {
				panel.removeAndRelease(resultDialog);
				resultDialog = null;
			} else if (source == shopItemPanel) {
				listView.removeAndRelease(shopItemPanel);
				shopItemPanel = null;
			}
		}
	}
	
	/**
	 * States map by position onto panel items; more states than items throw.
	 */
	public void setItemStates(boolean[] states) {
		for (int i = 0; i < states.length; i++) {
			((MenuItem)panel.getItem(i)).enabled3 = states[i];
		}
	}
	
	@Override
	public void release() {
		super.release();
		SpriteBank.unloadGroup(14);
		IconCache.unloadAll();
		IconCache.unloadMenuIcons();
		
		GameEngine.runGcIfAllowed();
	}
	
	@Override
	public void show() {
		super.show();
		panel.show();
		
		// Re-enables pathing and parks the radial menu at the bottom-right corner while this panel
		// is visible.
		RadialMenu.pathingOn = true;
		RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 2);
	}
}
