/*
 * Builds a screen for browsing the items held in a shared static store, filtered by category and
 * shown in pages of 20, and for moving stacks between that store and the player's bag. The
 * constructor lays out the menus, category lists, paged item grid with its footer, and the bag
 * list. onEvent routes every listener callback by comparing the source against these fields. paint
 * polls the store and advances the load and commit flags. populateItems is the one place that
 * rebuilds the grid from categoryIndex, subIndex and pageIndex, so code that changes any of these
 * calls it next.
 */
package unnamed;

public class InventoryScreen extends Group implements SelectionListener {
	/**
	 * Static, so every instance shares one store: populateItems reads its inventory, and paint
	 * polls its loading and commit state and its result codes.
	 */
	private static WarehouseManager store = new WarehouseManager();
	/**
	 * Each entry indexes itemLabels for one row of the category list. Values below 32 fill the
	 * grid directly, 35 uses filter 5, and 32, 33 and 34 open categoryPanels[value - 32].
	 */
	private static final int[] categoryOrder = { 0, 32, 33, 35, 34, 10, 28 };
	/**
	 * Row i lists the itemLabels shown in categoryPanels[i]. Picking position k in panel i calls
	 * populateItems(i, k), so k is the category index for filter i. Each row is one entry longer
	 * than its range table (10 against 9, 6 against 5, 12 against 11), because position 0 takes
	 * the category-0 branch of matchesFilter.
	 */
	private static int[][] itemGroups = { { 29, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 30, 11, 12, 13, 14, 15 }, { 31, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27 } };
	/**
	 * Used only as the pixel width of pageLabel: fifteen reference character widths.
	 */
	private static final int pageCount = UiTheme.referenceCharWidth() * 15;
	// Item id ranges checked by filter 0, one per category
	private static final int[] rangeWeapon = { 40000, 43999 };
	private static final int[] rangeArmor = { 44000, 46999 };
	private static final int[] rangeAccessory = { 47000, 48999 };
	private static final int[] rangeGem = { 80000, 89999 };
	private static final int[] rangeMaterial = { 60000, 69999 };
	private static final int[] rangeFood = { 70000, 79999 };
	private static final int[] rangeTool = { 50000, 59999 };
	private static final int[] rangeBook = { 100000, 109999 };
	private static final int[] rangeSpecial = { 300000, 359999 };
	// Item id ranges checked by filter 1, several per category
	private static final int[][] weaponSubRanges = { { 160000, 160049 }, { 160150, 160199 }, { 160250, 160299 }, { 161050, 161599 }, { 160450, 160499 } };
	private static final int[][] armorSubRanges = { { 160200, 160249 }, { 160300, 160349 } };
	private static final int[][] accessorySubRanges = { { 160050, 160099 }, { 160100, 160149 } };
	private static final int[][] gemSubRanges = { { 160400, 160449 }, { 160500, 161049 } };
	private static final int[][] materialSubRanges = { { 160350, 160399 } };
	// Item id ranges checked by filter 2, one per category
	private static final int typeRange0[] = { 20001, 20010 };
	private static final int typeRange1[] = { 20011, 20020 };
	private static final int typeRange2[] = { 20021, 20030 };
	private static final int typeRange3[] = { 20031, 20040 };
	private static final int typeRange4[] = { 20100, 20129 };
	private static final int typeRange5[] = { 20130, 20159 };
	private static final int typeRange6[] = { 20160, 20189 };
	private static final int typeRange7[] = { 20190, 20219 };
	private static final int typeRange8[] = { 20220, 20249 };
	private static final int typeRange9[] = { 20250, 20279 };
	private static final int typeRange10[] = { 20280, 29999 };
	/**
	 * Indexed by category - 1 when the filter is 0, so the order here decides which panel row
	 * matches which range. For example, row position 2 reads rangeArmor, so id 44500 matches
	 * because 44000 <= 44500 <= 46999.
	 */
	private static final int[][] categoryRanges = { rangeWeapon, rangeArmor, rangeAccessory, rangeGem, rangeMaterial, rangeFood, rangeTool, rangeBook, rangeSpecial };
	/**
	 * Indexed by category - 1 when the filter is 1; an id matches if it falls inside any one pair,
	 * bounds included.
	 */
	private static final int[][][] subCategoryRanges = { weaponSubRanges, armorSubRanges, accessorySubRanges, gemSubRanges, materialSubRanges };
	/**
	 * Indexed by category - 1 when the filter is 2. The last pair runs from 20280 up to 29999.
	 */
	private static final int[][] typeRanges = { typeRange0, typeRange1, typeRange2, typeRange3, typeRange4, typeRange5, typeRange6, typeRange7, typeRange8, typeRange9, typeRange10 };
	private String soInfoFile = "so_info.txt";
	/**
	 * Zero-based page shown in the grid. populateItems does not clamp it, so a value at or past
	 * totalPages yields an empty grid.
	 */
	private int pageIndex = 0;
	private int totalPages = 0;
	/**
	 * Passed as the filter argument of populateItems, while subIndex is passed as its category
	 * argument. -1 disables filtering.
	 */
	private int categoryIndex = 0;
	private int subIndex = 0;
	private Size font;
	private String[][] menuText;
	private String[] menuLabels;
	private String[] statLabels;
	private String[][] subMenuLabels;
	private ChoiceScreen mainMenu;
	private ChoiceScreen statMenu;
	private String[][] statText;
	private String[] itemLabels;
	private SelectList categoryList;
	private SelectList[] categoryPanels;
	private TextLabel2 titleLabel;
	private TextLabel2 pageLabel;
	private OptionSelector itemGrid;
	private TextLabel2 goldLabel;
	private TextLabel2 itemCountLabel;
	private TextLabel2 selectedLabel;
	/**
	 * Starts as an unattached placeholder so tick and onEvent can read its state before any grid
	 * row is picked. State 1 marks a cell whose count is being chosen.
	 */
	ItemCell selectedItem;
	private ItemSelectMenu2 inventoryList;
	private boolean pendingLoad;
	private DialogBox useButton;
	private DialogBox warningDialog;
	private DialogBox useDialog;
	private DialogBox promptDialog;
	/**
	 * Accumulates, with OR, the results of removeClient in paint, so hide re-adds the client if
	 * any of those calls returned true.
	 */
	private boolean musicPlaying;
	/**
	 * Together with savedItemState, these are signatures taken when statMenu opens. When it closes
	 * they are compared to decide whether a commit is needed.
	 */
	private long savedPlayerState;
	private long savedItemState;
	private SelectList useMenu;
	/**
	 * Set after a failed load or commit. From then on, paint only becomes ready again through a
	 * pending commit.
	 */
	private boolean loadRequested;
	private boolean quitRequested;
	private boolean startRequested;
	private boolean waitingFlag;
	Group rootPanel = new Group();

	public InventoryScreen() {
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(5);
		IconCache.loadSheets();
		UiFactory.newImage(0, UiFactory.newScreen(1, this), 0, 0, 240, 16, TextTable.get(265));
		font = UiTheme.font;
		menuText = MiscUtil.loadTable("ui/txt/so_menu.txt", FileSystem.getInstance());
		// subMenuLabels is reused: rows 2 and 3 go to mainMenu here, then rows 5 and 6 replace
		// them for statMenu, so the field ends up holding the second pair.
		menuLabels = menuText[1];
		statLabels = menuText[4];
		subMenuLabels = new String[][] { menuText[2], menuText[3] };
		mainMenu = new ChoiceScreen(menuLabels, subMenuLabels, soInfoFile, this, this);
		mainMenu.show();
		subMenuLabels = new String[][] { menuText[5], menuText[6] };
		statMenu = new ChoiceScreen(statLabels, subMenuLabels, null, this, this);
		statText = MiscUtil.loadTable("ui/txt/st_menu.txt", FileSystem.getInstance());
		itemLabels = menuText[0];
		font = UiTheme.font;
		String[] categoryNames = new String[categoryOrder.length];

		// The category list shows itemLabels in the order given by categoryOrder, so list position
		// i maps back to categoryOrder[i] in onEvent.
		for (int i = 0; i < categoryNames.length; i++) {
			categoryNames[i] = itemLabels[categoryOrder[i]];
		}

		// The category list and all of the panels share this one frame.
		FramedPanel frame = new FramedPanel(16, 0);
		this.categoryList = makeListPanel(categoryNames, TextTable.get(299), frame, 0);
		String[][] groupNames = new String[itemGroups.length][];

		int j;
		for (int i = 0; i < groupNames.length; i++) {
			groupNames[i] = new String[itemGroups[i].length];

			for (j = 0; j < groupNames[i].length; j++) {
				groupNames[i][j] = itemLabels[itemGroups[i][j]];
			}
		}

		this.categoryPanels = new SelectList[itemGroups.length];

		for (int i = 0; i < itemGroups.length; i++) {
			// Each panel's caption is itemLabels[i + 32], the same label as the category-list row
			// that opens it.
			this.categoryPanels[i] = makeListPanel(groupNames[i], itemLabels[i + 32], frame, 1);
		}

		// j is reused here as the font line height and sizes every label below.
		j = UiTheme.font.getLineHeight();
		this.titleLabel = new TextLabel2("", j * 12, j);
		this.titleLabel.alignment = 96;
		this.pageLabel = new TextLabel2("1/1", pageCount, j);
		this.pageLabel.alignment = 96;
		LinearContainer row = new LinearContainer(new Object[] { this.titleLabel, this.pageLabel }, new int[] { 1 }, 1, 1);
		FramedPanel optionFrame = new FramedPanel(28, 28);
		int[] padding = optionFrame.getPadding();
		// The grid is 208 pixels of content plus the frame's left and right padding.
		int width = padding[2] + 208 + padding[3];
		OptionSelector optionBox = new OptionSelector(new Object[] { row }, 8, optionFrame, width, 0);
		// A negative offset of the header row's height plus one draws the title and page row above
		// the grid's items.
		optionBox.textOffsetY = -(row.getHeight() + 1);
		optionBox.barOffsetY = -14;
		optionBox.arrowInsetLeft = padding[2];
		optionBox.arrowInsetRight = padding[3];
		optionBox.setAlpha(192);
		optionBox.orientation = 1;
		// Centred on screen, then raised 28 pixels.
		optionBox.setPosition((CurrentFrame.getScreenWidth() - optionBox.getWidth()) / 2, (CurrentFrame.getScreenHeight() - optionBox.getHeight()) / 2 - 28);
		optionBox.addListener(this);
		this.add(optionBox);
		this.itemGrid = optionBox;
		this.itemGrid.alwaysPaint = true;
		int rowWidth = j * 5;
		this.goldLabel = new TextLabel2(null, rowWidth, j);
		this.itemCountLabel = new TextLabel2(null, rowWidth - j, j);
		this.selectedLabel = new TextLabel2(null, rowWidth - j, j);
		this.selectedLabel.alignment = 4;
		this.itemCountLabel.alignment = 4;
		this.goldLabel.alignment = 4;
		LinearContainer goldRow = new LinearContainer(new Object[] { TextTable.get(266), this.goldLabel, TextTable.get(300), this.itemCountLabel }, new int[] { 6, 12, 6 });
		LinearContainer selectedRow = new LinearContainer(new Object[] { TextTable.get(301), this.selectedLabel }, new int[] { 6 });
		// The footer shows, in order, the store's size and capacity (goldLabel), the selected
		// row's count and max stack (itemCountLabel), and the bag's size and capacity
		// (selectedLabel). populateItems and onEvent fill these in.
		this.itemGrid.footerView = new LinearContainer(new Object[] { goldRow, selectedRow }, new int[] { 1 }, 1, 0);
		this.selectedItem = new ItemCell();
		this.selectedItem.state = 0;
		this.inventoryList = new ItemSelectMenu2(ItemSelectMenu2.MODE_BUY, Inventory2.instance.bag, GameEngine.instance, new FramedPanel());
		this.inventoryList.setPosition(1, (CurrentFrame.getScreenHeight() - this.inventoryList.getHeight()) / 2 - 8);
		this.inventoryList.addListener(this);
		this.add(this.inventoryList);

		// A bag row is enabled only when Synthesize.isSellable accepts its item for the current
		// bag.
		for (int k = 0; k < this.inventoryList.getItemCount(); k++) {
			this.inventoryList.setEnabled(k, Synthesize.isSellable(((ItemCell) this.inventoryList.getItem(k)).item, Inventory2.instance.bag));
		}

		TextLabel2 statLabel = new TextLabel2(TextTable.get(277), j * 12, j);
		statLabel.alignment = 96;
		TextLabel2 playerLabel = new TextLabel2(TextTable.get(302), j * 12, j);
		playerLabel.alignment = 96;
		TextLabel2 actionLabel = new TextLabel2(TextTable.get(303), j * 12, j);
		actionLabel.alignment = 96;
		// show() is overridden to do nothing, so the screen is made visible through the field.
		super.visible = true;
	}

	/**
	 * Options 1 and 2 disable mainMenu before the box is built; paint uses option 1 for its
	 * failure warning.
	 */
	private DialogBox makeButton(int mode, int option, Object content) {
		if (option == 1 || option == 2) {
			this.mainMenu.enabled = false;
		}

		return UiMessages.createPositionedTextBox(mode, option, content, this, this);
	}

	/**
	 * kind is stored in returnCode, and onEvent branches on promptDialog.returnCode for kinds 2,
	 * 3, 4 and 5. autoClose is off, so every caller hides the dialog itself. For kinds 0, 2 and 3
	 * the first dialog is replaced by one built on a fresh container of the same items. Kind 4
	 * reuses the first container, and any other kind keeps the first dialog with its default
	 * flags.
	 */
	private DialogBox makeActionDialog(Object[] items, int kind) {
		LinearContainer content = new LinearContainer(items, new int[] { 4, 6, 4 }, 1, 1);
		content.enabled = true;
		DialogBox dialog = UiMessages.createWithContent(0, 0, content, this);
		if (kind == 0) {
			LinearContainer content2 = new LinearContainer(items, new int[] { 4, 6, 4 }, 1, 1);
			content2.enabled = true;
			dialog = UiMessages.createWithContent(0, 0, content2, this);
			dialog.submitable = false;
			dialog.cancelable = true;
		} else if (kind == 2) {
			LinearContainer content2 = new LinearContainer(items, new int[] { 4, 6, 4 }, 1, 1);
			content2.enabled = true;
			dialog = UiMessages.createWithContent(2, 0, content2, this);
			dialog.cancelable = true;
		} else if (kind == 3) {
			LinearContainer content2 = new LinearContainer(items, new int[] { 4, 6, 4 }, 1, 1);
			content2.enabled = true;
			dialog = UiMessages.createWithContent(0, 0, content2, this);
			dialog.cancelable = false;
		} else if (kind == 4) {
			dialog = UiMessages.createWithContent(2, 0, content, this);
			dialog.cancelable = true;
		}

		dialog.returnCode = kind;
		dialog.autoClose = false;
		dialog.addListener(this);
		this.add(dialog);
		return dialog;
	}

	/**
	 * Lists narrower than 120 pixels are widened to 120. Position 0 places the list at (2, 50).
	 * Position 1 centres it and caps posY2 at 70. Position 2 places it bottom-right, one font
	 * height above the bottom edge, and caps posY2 at 90. Any other position keeps the list's own
	 * placement.
	 */
	private SelectList makeListPanel(String[] labels, String caption, FramedPanel frame, int position) {
		SelectList list = new SelectList(labels, frame);
		list.setAlpha(208);
		if (list.getWidth() < 120) {
			list.width = 120;
		}

		list.alwaysPaint = true;
		list.labelOffset = 2;
		switch (position) {
			case 0:
				list.setPosition(2, 50);
				break;
			case 1:
				list.setPosition((CurrentFrame.getScreenWidth() - list.getWidth()) / 2, (CurrentFrame.getScreenHeight() - list.getHeight()) / 2);
				if (list.posY2 > 70) {
					list.posY2 = 70;
				}
				break;
			case 2:
				list.setPosition(CurrentFrame.getScreenWidth() - list.getWidth() - 2, CurrentFrame.getScreenHeight() - list.getHeight() - this.font.getHeight());
				if (list.posY2 > 90) {
					list.posY2 = 90;
				}
		}

		list.setEdges(4, 8, 3, 0);
		list.addListener(this);
		TextLabel2 captionLabel = new TextLabel2(caption, list.getWidth() - 10, UiTheme.font.getLineHeight());
		captionLabel.alignment = 96;
		list.setHeaderView(captionLabel);
		this.add(list);
		return list;
	}

	/**
	 * When refresh is true the list is rebuilt first with its current filterType. Then each row
	 * draws its content only if it holds an item that Synthesize.isSellable accepts for bag.
	 */
	private void markOwnedItems(ItemSelectMenu2 menu, ItemBag bag, boolean refresh) {
		if (refresh) {
			menu.populateList(menu.filterType);
		}

		for (int i = 0; i < menu.getItemCount(); i++) {
			ItemCell cell = (ItemCell) menu.getItem(i);
			cell.drawContent = cell.item != null && Synthesize.isSellable(cell.item, bag);
		}
	}

	private void refreshInventory(boolean refresh) {
		// Looks the list up by child id 51; if no such child exists, nothing is refreshed.
		ItemSelectMenu2 menu = (ItemSelectMenu2) UiFactory.findChildById(this, 51);
		if (menu != null) {
			markOwnedItems(menu, Inventory2.instance.bag, refresh);
		}
	}

	/**
	 * Filter -1 matches every item. With category 0, the item's kind from ItemIds.getItemCategory
	 * decides: filter 0 takes kinds 1 and 2, filter 1 takes kind 3 unless the item is special,
	 * filter 2 takes kind 4, filter 3 takes kind 0, filter 4 takes kind 6, and filter 5 takes
	 * special items. Any other category compares itemId against inclusive bounds in the range
	 * table for that filter, at index category - 1.
	 */
	private boolean matchesFilter(ItemType item, int filter, int category) {
		boolean matched = false;
		if (filter == -1) {
			matched = true;
		} else {
			int kind = ItemIds.getItemCategory(item);
			if (category == 0) {
				if (filter == 0 && (kind == 2 || kind == 1)) {
					matched = true;
				} else {
					if (filter == 1) {
						// Special items are excluded from filter 1 before the kind test, even when
						// their kind is 3.
						if (ItemIds.isSpecialItem(item)) {
							return matched;
						}

						if (kind == 3) {
							return true;
						}
					}

					if (filter == 2 && kind == 4) {
						matched = true;
					} else if (filter == 3 && kind == 0) {
						matched = true;
					} else if (filter == 4) {
						if (kind == 6) {
							matched = true;
						}
					} else if (filter == 5 && ItemIds.isSpecialItem(item)) {
						matched = true;
					}
				}
			} else {
				int itemId = item.itemId;
				if (filter == 0) {
					if (itemId >= categoryRanges[category - 1][0] && itemId <= categoryRanges[category - 1][1]) {
						matched = true;
					}
				} else {
					if (filter == 1) {
						// For example, with category 1, id 161100 falls in the fourth pair (161050
						// to 161599) and returns true at once.
						for (int k = 0; k < subCategoryRanges[category - 1].length; k++) {
							if (itemId >= subCategoryRanges[category - 1][k][0] && itemId <= subCategoryRanges[category - 1][k][1]) {
								return true;
							}
						}

						return matched;
					}

					if (filter == 2 && itemId >= typeRanges[category - 1][0] && itemId <= typeRanges[category - 1][1]) {
						matched = true;
					}
				}
			}
		}

		return matched;
	}

	/**
	 * Rebuilds the grid from the store's inventory for the given filter and category, then fills
	 * in the page label, the arrows and the footer labels.
	 */
	private void populateItems(int filter, int category) {
		boolean showArrows = false;
		this.itemGrid.clearItems();
		int j = store.inventory.size();
		// Sized to the whole inventory so that even a filter that matches everything fits without
		// growing the array.
		ItemStack[] matches = new ItemStack[j];
		this.totalPages = 0;
		System.out.println("sokoItemNum=" + j);
		int matchCount = 0;

		int i;
		for (i = 0; i < j; i++) {
			if (this.matchesFilter(store.inventory.getItem(i).item, filter, category)) {
				matches[matchCount] = store.inventory.getItem(i);
				++matchCount;
			}
		}

		// 20 items per page
		for (i = 0; i < matchCount; i++) {
			if (i % 20 == 0) {
				++this.totalPages;
			}
		}

		i = this.pageIndex * 20;

		int slotWidth;
		int lineHeight;
		for (i = i; i < matchCount && i < (this.pageIndex + 1) * 20; i++) {
			slotWidth = UiTheme.referenceCharWidth();
			lineHeight = UiTheme.font.getLineHeight();
			// Each row is a new cell 32 reference characters wide. Rows are display-only: enabled,
			// but not clickable.
			ItemCell cell = new ItemCell(matches[i], slotWidth * 32, lineHeight);
			cell.enabled = true;
			cell.clickable = false;
			cell.showIcon = true;
			cell.showIcon = false;
			this.itemGrid.addItem(cell);
		}

		slotWidth = this.pageIndex + 1;
		// Shows 0/0 when nothing matches; otherwise the 1-based page over the page count.
		int shown = this.totalPages <= 0 ? 0 : slotWidth;
		this.pageLabel.setText(shown + "/" + this.totalPages);
		// Arrows are forced on only when there is more than one page.
		this.itemGrid.alwaysShowArrows = this.totalPages > 1 ? true : showArrows;
		ItemBag bag = Inventory2.instance.bag;
		this.selectedLabel.setText(bag.size() + "/" + bag.capacity);
		ItemBag inventory = store.inventory;
		this.goldLabel.setText(inventory.size() + "/" + inventory.capacity);
	}

	/**
	 * Takes the selected cell's currentCount out of the store, then rebuilds the grid and the bag
	 * list. The old row index is read before the rebuild so the selection can be fixed afterwards.
	 */
	private void removeSelectedItem() {
		int index = this.itemGrid.getIndex();
		this.useDialog.hide();
		this.selectedItem.hide();
		store.inventory.removeCount(this.selectedItem.item, this.selectedItem.currentCount);
		this.populateItems(this.categoryIndex, this.subIndex);
		this.refreshInventory(true);
		// If the old row no longer exists, the cursor moves up one row. If the page is now empty,
		// it steps back one page and selects that page's last row. For example, removing the only
		// match on page 2 moves to page 1 and selects row 19. If nothing matches at all,
		// getItemCount() - 1 is -1.
		if (this.itemGrid.getItemCount() <= index) {
			if (this.itemGrid.getItemCount() <= 0) {
				if (this.pageIndex > 0) {
					--this.pageIndex;
				}

				this.populateItems(this.categoryIndex, this.subIndex);
				this.itemGrid.selectIndex(this.itemGrid.getItemCount() - 1);
			} else {
				OptionSelector grid = this.itemGrid;
				--index;
				grid.selectIndex(index);
			}
		} else {
			this.itemGrid.selectIndex(this.itemGrid.getIndex());
		}

	}

	private void startBattle() {
		// Shows the input-locked wait box, then starts a store snapshot; paint hides the box once
		// the store reports a result.
		this.ensureUseButton();
		store.beginSnapshot(0, 0);
	}

	private void ensureUseButton() {
		// A new box is built only when there is none or the previous one has finished, so repeated
		// calls do not stack boxes.
		if (this.useButton == null || this.useButton.isDone()) {
			this.useButton = this.makeButton(0, 0, this.statText[6][5]);
			this.useButton.inputLocked = true;
		}

	}

	/**
	 * Builds a three-row list from text entries 277, 302 and 303. The useMenu branch of onEvent
	 * acts on values 0, 1 and 2.
	 */
	private SelectList createMenuPanel() {
		int lineHeight = UiTheme.font.getLineHeight();
		TextLabel2 firstLabel = new TextLabel2(TextTable.get(277), lineHeight * 12, lineHeight);
		firstLabel.alignment = 96;
		TextLabel2 secondLabel = new TextLabel2(TextTable.get(302), lineHeight * 12, lineHeight);
		secondLabel.alignment = 96;
		TextLabel2 thirdLabel = new TextLabel2(TextTable.get(303), lineHeight * 12, lineHeight);
		thirdLabel.alignment = 96;
		SelectList panel = new SelectList();
		panel.initWithDecor(3, 144, UiTheme.sharedResources, null, 0);
		panel.addListener(this);
		panel.labelOffset = 2;
		panel.clearItems();
		panel.addItem(firstLabel);
		panel.addItem(secondLabel);
		panel.addItem(thirdLabel);
		panel.setEdges(-1, 1, -1, 1);
		return panel;
	}

	@Override
	public void onEvent(Element source, int eventType, int value) {
		int index = 0;
		if (source == this.mainMenu) {
			if (eventType == 5) {
				this.hide();
			} else if (eventType == 1 && value == 0) {
				// In the emulator with an unsaved inventory, this only logs. Otherwise the flags
				// tell the next paint to start a snapshot.
				if (GameEngine.isEmulator && !Inventory2.instance.isSaved()) {
					GameEngine.logDebug(TextTable.get(305));
				} else {
					this.quitRequested = true;
					this.startRequested = true;
				}
			}
		} else if (source == this.statMenu) {
			if (eventType == 5) {
				// A commit is queued only if the bag's or the store's signature differs from the
				// values saved when statMenu opened.
				if (Inventory2.instance.bag.getSignature() != this.savedPlayerState || store.inventory.getSignature() != this.savedItemState) {
					this.quitRequested = true;
					this.pendingLoad = true;
				}
			} else if (eventType == 1) {
				if (value == 1) {
					this.categoryList.show();
				} else if (value == 0) {
					this.inventoryList.show();
				}
			}
		} else if (source == this.categoryList) {
			if (eventType == 1) {
				// Maps the list row back through categoryOrder. Ids 10, 28 and 35 become filters
				// 3, 4 and 5 with category 0, and any other id below 32 becomes filter -1 (all
				// items). Ids 32 to 34 open a sub-panel instead of the grid.
				int categoryId = categoryOrder[this.categoryList.getIndex()];
				this.titleLabel.setText(this.itemLabels[categoryId]);
				if (categoryId < 32) {
					this.categoryIndex = -1;
					if (categoryId == 10) {
						this.categoryIndex = 3;
						this.subIndex = 0;
					} else if (categoryId == 28) {
						this.categoryIndex = 4;
						this.subIndex = 0;
					}

					this.populateItems(this.categoryIndex, this.subIndex);
					this.itemGrid.show();
				} else if (categoryId == 35) {
					this.categoryIndex = 5;
					this.subIndex = 0;
					this.populateItems(this.categoryIndex, this.subIndex);
					this.itemGrid.show();
				} else {
					SelectList[] panels = this.categoryPanels;
					categoryId -= 32;
					panels[categoryId].show();
				}
			}
		} else if (source == this.itemGrid) {
			// Event 6 returns to the first page. The command text and count label are then
			// refreshed for every grid event.
			if (eventType == 6) {
				this.pageIndex = 0;
				this.populateItems(this.categoryIndex, this.subIndex);
			}

			CurrentFrame.getCurrent().onCommand(1, TextTable.get(269));
			ItemCell cell = (ItemCell) this.itemGrid.getSelectedItem();
			if (cell != null) {
				this.itemCountLabel.setText(cell.getItem().getCount() + "/" + cell.getTarget().maxStack);
			} else {
				this.itemCountLabel.setText("0/0");
			}

			// Page left/right, wrapping around
			if (this.selectedItem.state != 1 && eventType == 12 && value != 0) {
				int page = this.pageIndex;
				if (value < 0) {
					if (page > 0) {
						--page;
					} else if (this.totalPages > 0) {
						page = this.totalPages - 1;
					}
				}

				if (value > 0) {
					if (page < this.totalPages - 1) {
						++page;
					} else {
						page = 0;
					}
				}

				if (page != this.pageIndex) {
					this.pageIndex = page;
					this.populateItems(this.categoryIndex, this.subIndex);
				}
			}

			if (eventType == 1) {
				// On the first selection, the count range starts at 1 and the chosen count is set
				// to the whole stack. A cell already in state 1 keeps its chosen count.
				this.selectedItem = (ItemCell) this.itemGrid.getSelectedItem();
				if (this.selectedItem.state != 1) {
					this.selectedItem.state = 1;
					this.selectedItem.minCount = 1;
					this.selectedItem.currentCount = this.selectedItem.getItem().getCount();
				}
			} else if (eventType == 9) {
				// Event 9 normalizes the store inventory and redraws it.
				store.inventory.normalize();
				this.populateItems(this.categoryIndex, this.subIndex);
			}
		} else if (source == this.useMenu) {
			if (eventType == 1) {
				int i;
				if (value == 2) {
					this.selectedItem.hide();
					this.useMenu.hide();
					this.useDialog.hide();
					this.populateItems(this.categoryIndex, this.subIndex);
					this.itemGrid.selectIndex(this.itemGrid.getIndex());
				} else if (value == 1) {
					// Value 1 shows a kind-3 notice when the target is not locked. Otherwise it
					// asks for confirmation with a kind-2 dialog showing the name and count; the
					// promptDialog branch handles that dialog.
					if (!this.selectedItem.getTarget().isLocked()) {
						this.promptDialog = this.makeActionDialog(new Object[] { TextTable.get(306), TextTable.get(307) }, 3);
						this.promptDialog.show();
					} else {
						this.promptDialog = this.makeActionDialog(new Object[] { this.selectedItem.item.getDisplayName(), GeneralUtil.replaceFirst(TextTable.get(308), "$Num", "" + this.selectedItem.currentCount) }, 2);
						this.promptDialog.show();
						this.useDialog.hide();
					}
				} else if (value == 0) {
					// Value 0 first checks that the bag can hold currentCount. If it cannot, a
					// kind-3 notice is shown instead of changing anything.
					if (!Inventory2.instance.bag.canAdd(this.selectedItem.getItem().item, this.selectedItem.currentCount)) {
						this.promptDialog = this.makeActionDialog(new Object[] { TextTable.get(309), TextTable.get(310) }, 3);
						this.promptDialog.show();
						this.useDialog.hide();
					} else {
						// Same selection repair as removeSelectedItem: the index is read first,
						// then the grid is rebuilt after store.applyAdjust.
						i = this.itemGrid.getIndex();
						store.applyAdjust(this.selectedItem.item.uid, this.selectedItem.currentCount);
						this.populateItems(this.categoryIndex, this.subIndex);
						this.useDialog.hide();
						this.selectedItem.hide();
						if (this.itemGrid.getItemCount() <= i) {
							if (this.itemGrid.getItemCount() <= 0) {
								if (this.pageIndex > 0) {
									--this.pageIndex;
								}

								this.populateItems(this.categoryIndex, this.subIndex);
								this.itemGrid.selectIndex(this.itemGrid.getItemCount() - 1);
							} else {
								OptionSelector grid = this.itemGrid;
								--i;
								grid.selectIndex(i);
							}
						} else {
							this.itemGrid.selectIndex(this.itemGrid.getIndex());
						}
					}
				}
			} else if (eventType == 4) {
				this.selectedItem.hide();
				this.useMenu.hide();
				this.useDialog.hide();
				this.populateItems(this.categoryIndex, this.subIndex);
				this.itemGrid.selectIndex(this.itemGrid.getIndex());
			}
		} else if (source == this.inventoryList) {
			int i;
			// On every event from this list, rows are re-enabled or disabled against the current
			// bag. The scan stops at the first null row.
			for (i = 0; i < this.inventoryList.getItemCount() && this.inventoryList.getItem(i) != null; i++) {
				ItemCell cell = (ItemCell) this.inventoryList.getItem(i);
				if (cell.getItem() == null) {
					this.inventoryList.setEnabled(i, false);
					cell.drawContent = false;
				} else {
					this.inventoryList.setEnabled(i, Synthesize.isSellable(cell.item, Inventory2.instance.bag));
					if (!Synthesize.isSellable(cell.item, Inventory2.instance.bag)) {
						cell.drawContent = false;
					}
				}
			}

			if (this.inventoryList.getSelectedIndex() >= 0) {
				((ItemCell) this.inventoryList.getSelectedItem()).getItem();
				if (eventType == 1) {
					ItemCell cell = (ItemCell) this.inventoryList.getSelectedItem();
					// The first activation enters count mode with the full stack. The second
					// checks that the store has room for currentCount, then applies the edit.
					if (this.inventoryList.animState != 1) {
						cell.minCount = 1;
						cell.currentCount = cell.getItem().getCount();
						cell.countText = cell.currentCount + "/" + cell.maxCount;
						this.inventoryList.setState(1);
					} else if (!store.inventory.canAdd(cell.getItem().item, cell.currentCount)) {
						this.promptDialog = this.makeActionDialog(new Object[] { TextTable.get(311), TextTable.get(312) }, 5);
						this.promptDialog.show();
					} else {
						// filterType and the row index are read before setState(0) and
						// populateList, which rebuild the list.
						i = this.inventoryList.filterType;
						int listIndex = this.inventoryList.getIndex();
						this.inventoryList.setState(0);
						store.applyEdit(cell.item.uid, cell.currentCount);
						this.inventoryList.populateList(i);
						// Keeps the cursor on the same row, or on the row above if the list got
						// shorter. If the list is now empty, the selection is left alone.
						if (this.inventoryList.getItemCount() <= listIndex) {
							if (this.inventoryList.getItemCount() > 0) {
								this.inventoryList.setSelectedIndex(listIndex - 1);
							}
						} else {
							this.inventoryList.setSelectedIndex(this.inventoryList.getIndex());
						}
					}
				}
			}
		} else if (source == this.useDialog) {
			if (eventType == 4) {
				this.selectedItem.hide();
				this.useMenu.hide();
				this.useDialog.hide();
				this.populateItems(this.categoryIndex, this.subIndex);
				this.itemGrid.selectIndex(this.itemGrid.getIndex());
			}
		} else if (source == this.promptDialog) {
			// returnCode holds the kind given to makeActionDialog, so each branch here handles one
			// dialog kind.
			if (this.promptDialog.returnCode == 2) {
				if (eventType == 1) {
					if (this.promptDialog.getIndex() == 0) {
						// Confirming an item whose target has noStack set asks a second time with
						// a kind-4 dialog. Other items are removed at once, and a kind-3 result is
						// shown.
						if (this.selectedItem.getTarget().noStack) {
							this.promptDialog.hide();
							this.promptDialog = this.makeActionDialog(new Object[] { this.selectedItem.item.getDisplayName(), GeneralUtil.replaceFirst(TextTable.get(313), "$Num", "" + this.selectedItem.currentCount), TextTable.get(314) }, 4);
							this.promptDialog.show();
							this.useDialog.hide();
						} else {
							this.promptDialog.hide();
							this.promptDialog = this.makeActionDialog(new Object[] { this.selectedItem.item.getDisplayName(), GeneralUtil.replaceFirst(TextTable.get(315), "$Num", "" + this.selectedItem.currentCount) }, 3);
							this.promptDialog.show();
							this.removeSelectedItem();
						}
					} else if (this.promptDialog.getIndex() == 1) {
						this.promptDialog.hide();
						this.useDialog.hide();
						this.selectedItem.hide();
						this.populateItems(this.categoryIndex, this.subIndex);
						this.itemGrid.selectIndex(this.itemGrid.getIndex());
					}
				} else if (eventType == 4) {
					this.promptDialog.hide();
					this.useDialog.show();
				}
			} else if (this.promptDialog.returnCode == 4) {
				if (eventType == 4) {
					this.promptDialog.hide();
					this.useDialog.hide();
					this.selectedItem.hide();
					this.populateItems(this.categoryIndex, this.subIndex);
					this.itemGrid.selectIndex(this.itemGrid.getIndex());
				} else if (eventType == 1) {
					if (this.promptDialog.getIndex() == 0) {
						this.promptDialog.hide();
						this.promptDialog = this.makeActionDialog(new Object[] { this.selectedItem.item.getDisplayName(), GeneralUtil.replaceFirst(TextTable.get(315), "$Num", "" + this.selectedItem.currentCount) }, 3);
						this.promptDialog.show();
						this.removeSelectedItem();
					} else {
						this.promptDialog.hide();
						this.useDialog.hide();
						this.selectedItem.hide();
						this.populateItems(this.categoryIndex, this.subIndex);
						this.itemGrid.selectIndex(this.itemGrid.getIndex());
					}
				}
			} else if (this.promptDialog.returnCode == 3) {
				if (eventType == 1) {
					this.promptDialog.hide();
					this.useDialog.hide();
					this.selectedItem.hide();
					this.populateItems(this.categoryIndex, this.subIndex);
					this.itemGrid.selectIndex(this.itemGrid.getIndex());
					this.inventoryList.setState(0);
					this.inventoryList.populateList(this.inventoryList.filterType);
				}
			} else if (this.promptDialog.returnCode == 5) {
				if (eventType == 1) {
					this.promptDialog.hide();
					this.inventoryList.setState(0);
					this.inventoryList.populateList(this.inventoryList.filterType);
				}
			}
		} else if (eventType == 1) {
			for (index = 0; index < this.categoryPanels.length; index++) {
				if (source == this.categoryPanels[index]) {
					this.populateItems(index, this.categoryPanels[index].getIndex());
					this.categoryIndex = index;
					this.subIndex = this.categoryPanels[index].getIndex();
					this.itemGrid.show();
					return;
				}
			}
		}

	}

	@Override
	protected void paint(Canvas2 canvas) {
		boolean choice;
		boolean ready;
		if (this.quitRequested) {
			if (this.startRequested) {
				this.quitRequested = false;
				this.musicPlaying |= TeikiController.instance.removeClient(PlayerInfoPacket.instance);
				this.startBattle();
			} else if (this.pendingLoad) {
				this.musicPlaying |= TeikiController.instance.removeClient(PlayerInfoPacket.instance);
				this.quitRequested = false;
				store.beginCommit();
				this.ensureUseButton();
			}
		} else {
			// Not ready when a load failed earlier, no start is pending, or the store is still
			// loading, and no finished commit is pending either. For example, with startRequested
			// set, loadRequested clear and loading done, the state is ready.
			if ((this.loadRequested || !this.startRequested || store.isLoading()) && (!this.pendingLoad || store.isCommitting())) {
				choice = false;
				ready = false;
			} else {
				// Counts as success when the start finished with resultCode 0, when resultCode is
				// at least 200, or when a pending commit finished with commitResult 0.
				if ((this.startRequested && store.resultCode == 0 || store.resultCode >= 200 || this.pendingLoad && store.commitResult == 0)) {
					choice = true;
				} else {
					choice = false;
				}
				ready = true;
			}

			if (ready) {
				if (this.useButton != null && !this.useButton.isDone()) {
					this.useButton.hide();
				}

				if (choice) {
					if (this.startRequested) {
						// A successful start takes the bag and store signatures and opens
						// statMenu. Those signatures are what the statMenu close check compares
						// against.
						if (store.inventory != null) {
							this.startRequested = false;
							this.savedPlayerState = Inventory2.instance.bag.getSignature();
							this.savedItemState = store.inventory.getSignature();
							this.statMenu.show();
						}
					} else if (this.pendingLoad) {
						this.pendingLoad = false;
					} else if (this.waitingFlag) {
						this.waitingFlag = false;
					}
				}

				// On failure, loadRequested blocks further starts, the pending commit is dropped,
				// and a warning built from statText row 18 is shown.
				if (!choice) {
					this.loadRequested = true;
					this.pendingLoad = false;
					this.warningDialog = this.makeButton(0, 1, new String[] { this.statText[18][0], this.statText[18][1] });
				}
			}
		}

		super.paint(canvas);
	}

	@Override
	public void tick() {
		if (this.selectedItem.isFocused()) {
			this.selectedItem.update();
			if (InputState.instance.isPressed(21)) {
				this.selectedItem.hide();
				this.populateItems(this.categoryIndex, this.subIndex);
				this.itemGrid.selectIndex(this.itemGrid.getIndex());
				this.selectedItem.state = 0;
			}

			if (InputState.instance.isPressed(20)) {
				this.useMenu = this.createMenuPanel();
				this.useDialog = this.makeActionDialog(new Object[] { this.selectedItem.item.getDisplayName(), GeneralUtil.replaceFirst(TextTable.get(304), "$Num", "" + this.selectedItem.currentCount), this.useMenu }, 0);
				this.useDialog.show();
				this.useMenu.show();
				this.selectedItem.clearFocus();
				this.selectedItem.state = 0;
			}
		} else {
			super.tick();
		}

	}

	@Override
	public void update() {
		// Key 21 hides the selected cell; the children are not updated here.
		if (InputState.instance.isPressed(21)) {
			this.selectedItem.hide();
		}

	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
		// Re-adds the client that paint removed, if any removal reported true, before the screen
		// is hidden.
		if (this.musicPlaying) {
			TeikiController.instance.addClient(PlayerInfoPacket.instance);
		}

		super.hide();
	}
}
