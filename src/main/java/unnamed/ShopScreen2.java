/*
 * Runs a screen for the item slots of one owned equipment stack: it lists equipment of the given
 * job kind, loads the items stored in the chosen stack, and lets the user insert a bag item into a
 * free slot, take a stored item out, or swap two stored items. show() starts the flow, onEvent
 * dispatches each widget's events by sender, and paint polls the pending flags to finish waits
 * started there: list refresh, catalog load, insertion and removal result. The steps share
 * selectedGroup, equipInfo, selectedItem, targetEntry, ownedItems and the two prices.
 * rebuildItemList needs ownedItems to resolve every id in selectedGroup.subIds, so it runs only
 * after the load in paint or after a later list update.
 */
package unnamed;

import java.util.Vector;

public class ShopScreen2 extends AnimatedWidget implements SelectionListener {


	private final int s_msgPriority = 100;
	private DialogBox purchaseMenu; // confirms taking the selected item out of its slot
	private DialogBox skillMenu; // offers item 14902 instead of paying
	private DialogBox waitWindow; // wait message
	/**
	 * Layout applied to every row of bottomList; release() resets it and drops it.
	 */
	private ImageCell uiCache = new ImageCell();
	/**
	 * Handle returned by BattleHelper.createMaterialCommand; paint waits on isFinished, reads
	 * getBoolValue as the outcome and then clears it.
	 */
	private BoolValue battleScreen;
	private final int itemRowType = 106;
	private final int sellRowType = 110;
	/**
	 * Element 1 of leftTable is an AnimatedIcon set to the price being confirmed, and element 1 of
	 * rightTable is set to the current money; both confirmation menus reuse the two tables.
	 */
	private LinearContainer rightTable;
	private LinearContainer leftTable;

	private MenuItem2 rightColumn;
	private MenuItem2 headerCell;
	private MenuItem2 leftColumn;
	private DialogBox mainMenu;
	private DialogBox messageBox;
	/**
	 * Horizontal separator lines: panelA (115 wide) goes between rows of the confirmation menus,
	 * panelB (160 wide) frames the removal summary.
	 */
	private LineShape panelB;
	private LineShape panelA;
	private InfoPanel listView;
	private Texture2[] icons;
	private DialogBox summaryMenu;
	private int spareCapacity; // slots still free in the selected group
	private int sellPrice; // cost of putting targetEntry into a slot
	private int buyPrice; // cost of taking selectedItem out of its slot
	/**
	 * Set by setDetail from the item's cooldown, then drawn by paint in the info panel.
	 */
	private int detailQuantity;
	/**
	 * paint draws the info panel when this equals itemMode and the header panel when it equals
	 * noneIndex; normalMode (0) draws neither.
	 */
	private int viewMode;
	private String[] detailLines;
	private Texture2[] fullIconSet;
	private Texture2[] iconSubset;
	private int job;
	private int startTurn;

	private boolean pendingRefresh; // rebuild the owned item list once ready
	private boolean pendingBuy; // buying
	private SelectList topList;
	private ItemList ownedItems;
	private SelectList detailList;
	/**
	 * Rows of ce_menu.txt split into cells and read as menuTexts[row][column].
	 */
	private String[][] menuTexts;
	private GlowSlot selectedItem; // item in the selected slot, null for an empty slot
	private int normalMode;
	private SelectList bottomList;
	/**
	 * 0 is normal slot picking; itemMode (1) is swap mode, entered and left through bottomList
	 * events 9 and 8.
	 */
	private int menuMode;
	/**
	 * Index of the first row picked in swap mode, or -1 when no row is marked yet.
	 */
	private int swapIndex;

	private boolean pendingResult; // waiting for the removal result
	private boolean pendingLoad; // waiting state before item list loads
	/**
	 * One catalog entry per unique stored id; an entry counts as ready once its meta is non-null.
	 */
	private CatalogEntry[] loadedItems;

	private ItemStack selectedGroup;
	private final TextLabel2 titleText;


	private ItemStack targetEntry;
	/**
	 * Stored items in subIds order, rebuilt by rebuildItemList and passed to applyMaterialCombine
	 * on insertion.
	 */
	private GlowSlot[] slotItems;
	private EquipInfo equipInfo;
	private int noneIndex;
	/**
	 * showWaitDialog registers it, and paint finishes pendingRefresh and pendingBuy only once
	 * canRemove returns true.
	 */
	private ItemIndex ticker;
	private int itemMode;
	/**
	 * Removal of a stored item is offered only while this is true.
	 */
	public boolean removeEnabled;

	/**
	 * Builds every long-lived widget once: the three lists are nested, with topList holding
	 * bottomList and bottomList holding detailList, and the shared menus and tables are filled
	 * later per action.
	 */
	public ShopScreen2(int job) {
		noneIndex = -1;
		normalMode = 0;
		itemMode = 1;
		panelA = new LineShape(0, 0, 115, 0, Colors.colorSage, 1);
		panelB = new LineShape(0, 0, 160, 0, Colors.colorSage, 1);
		summaryMenu = null;
		selectedGroup = null;
		selectedItem = null;
		removeEnabled = true;
		targetEntry = null;
		this.job = job;
		icons = SpriteBank.getGroup(14);
		// The four icons passed to both info panels that paint draws at the bottom.
		iconSubset = new Texture2[]{icons[3], icons[4], icons[7], icons[12]};

		menuTexts = MiscUtil.splitTable("ui/txt/ce_menu.txt", FileSystem.getInstance());

		titleText = new TextLabel2(menuTexts[0][0]);
		layout = new TitleBarPanel(titleText, 0xc);
		layout.apply(this);
		alwaysPaint = true;

		resetToStart();

		setDuration(300);
		setEdges(6, 0, 6, 0);
		// Uses the width of icons[8] so the left column lines up with rightColumn, which is built
		// from icons[8].
		leftColumn = new MenuItem2(icons[9], 0, 0, icons[8].getTexWidth(), icons[9].getTexHeight());
		rightColumn = new MenuItem2(icons[8]);
		headerCell = new MenuItem2(icons[6]);
		// Both tables share headerCell, but each gets its own AnimatedIcon in slot 1 so price and
		// money can hold different values.
		Object[] menuColumns = new Object[]{leftColumn, new AnimatedIcon(10, 4), headerCell};
		int[] sizes = new int[]{0, 2};
		leftTable = new LinearContainer(menuColumns, sizes, 0, 2);
		menuColumns = new Object[]{rightColumn, new AnimatedIcon(10, 4), headerCell};
		rightTable = new LinearContainer(menuColumns, sizes, 0, 2);

		// One frame instance is shared by mainMenu and messageBox.
		PanelFrame panelFrame = new PanelFrame();
		panelFrame.setBounds(8, 8, 28, 28);

		mainMenu = new DialogBox(2);
		mainMenu.setArrowMode(1);
		mainMenu.setAlpha(255);
		mainMenu.setFrame(panelFrame);
		mainMenu.addListener(this);
		mainMenu.locked2 = true;

		messageBox = new DialogBox(0);
		messageBox.setAlpha(255);
		messageBox.setFrame(panelFrame);
		messageBox.addListener(this);

		fullIconSet = new Texture2[]{icons[5], icons[11], icons[0], icons[2], icons[3], icons[4], icons[7], icons[12]};
		listView = new InfoPanel(fullIconSet, insetTop);
		// Flags 3 and 4 of the same array are switched off by paint after loading and back on by
		// topList event 6.
		listView.animating[2] = false;
		ListFrameRenderer listFrameRenderer = new ListFrameRenderer();

		topList = new SelectList(null, 7, listFrameRenderer, 0x6b, 2);
		topList.layoutWithSize(7, 100, 14);
		// Right-aligns the list two pixels from Colors.bottomY, which this screen uses as its x
		// edge.
		topList.setPosition(Colors.bottomY - topList.getWidth() - 2, insetTop + 26);
		topList.addListener(this);
		topList.setEdges(4, 8, 3, 0);
		add(topList);

		MenuItem2 headerImage = new MenuItem2(icons[11], 0, 0, 59, 11);
		bottomList = new SelectList(null, null, headerImage, null);
		bottomList.cursorStyle = -1;
		bottomList.setPosition(Colors.bottomY - 97, insetTop + 27);
		bottomList.setEdges(4, 8, 3, 0);
		bottomList.addListener(this);
		topList.addChild(bottomList);

		detailList = new SelectList(null, 8, listFrameRenderer, 0x75, 2);
		detailList.setHeaderView(new MenuItem2(icons[11], 0, 30, 59, 11));
		detailList.layoutWithSize(8, 110, 14);
		detailList.setPosition(Colors.bottomY - detailList.getWidth() - 2, insetTop + 27);
		detailList.setEdges(4, 8, 3, 0);
		detailList.addListener(this);
		bottomList.addChild(detailList);

		ticker = new ItemIndex();
	}

	/**
	 * Points the info panel at one item or clears it, and always switches viewMode to itemMode so
	 * paint draws the panel. Descriptions are wrapped at 216.
	 */
	private void setDetail(GlowSlot itemDef) {
		if (itemDef != null) {
			detailQuantity = itemDef.cooldown;
			detailLines = MiscUtil.wrapText(itemDef.description, 216, true);
		} else {
			detailQuantity = 0;
			detailLines = null;
		}
		viewMode = itemMode;
	}

	/**
	 * Sends the removal command and records successCount right after reset, so paint can spot a
	 * later rise that signals the result. The cost is buyPrice for a paid removal, or 0 with the
	 * consumed stack when the item of type 0x3a36 is spent instead.
	 */
	private void startAction(ItemStack group, GlowSlot slotItem, int cost, ItemStack consumable) {
		battleScreen = BattleHelper.createMaterialCommand(group, slotItem, cost, consumable);
		TeikiController.instance.reset();
		startTurn = TeikiController.instance.successCount;
		pendingResult = true;
		waitWindow = UiMessages.createPositionedTextBox(0, 0, menuTexts[0][1], this, this);
		waitWindow.inputLocked = true;
	}

	/**
	 * Wait box used where paint, not a dialog event, ends the wait; unlike startAction it
	 * registers the ticker and passes no second listener.
	 */
	private void showWaitDialog() {
		ticker.register();
		waitWindow = UiMessages.createPositionedTextBox(0, 0, menuTexts[0][1], this, null);
		waitWindow.inputLocked = true;
	}

	/**
	 * Removes duplicate ids from selectedGroup.subIds in first-seen order, so {5, 7, 5, 9} gives
	 * {5, 7, 9}. Needs selectedGroup to be non-null.
	 */
	private int[] collectUniqueIds() {
		int[] uniqueIds = new int[selectedGroup.subIds.length];
		int count = 0;
		for (int t_idx1 = 0; t_idx1 < uniqueIds.length; t_idx1++) {
			boolean t_doAdd = false;
			for (int t_idx2 = 0; t_idx2 < count; t_idx2++) {
				// t_doAdd is set when the id is already collected, and such an id is skipped.
				if (selectedGroup.subIds[t_idx1] == uniqueIds[t_idx2]) {
					t_doAdd = true;
				}
			}
			if (!t_doAdd) {
				uniqueIds[count] = selectedGroup.subIds[t_idx1];
				count++;
			}
		}

		int[] t_ids = new int[count];
		for (int t_idx1 = 0; t_idx1 < count; t_idx1++) {
			t_ids[t_idx1] = uniqueIds[t_idx1];
		}
		return t_ids;
	}

	/**
	 * Opens the paid-removal confirmation. The price is (equipment level + item tier) * 50, so
	 * level 3 and tier 2 cost 250. returnCode 3 matches the arg == 3 branch of onEvent's mainMenu
	 * handler, while the insertion menu uses 2.
	 */
	private void refreshQuantityMenu() {
		buyPrice = (equipInfo.level + selectedItem.tier) * 50;
		((AnimatedIcon) leftTable.getElement(1)).setValue(buyPrice);
		((AnimatedIcon) rightTable.getElement(1)).setValue(Inventory2.instance.getMoney());

		Object[] items;
		// With vibrationEnabled set, the name is joined to row 12's text; otherwise formatLines
		// fills row 12 with the name.
		if (GameEngine.vibrationEnabled) {
			items = new Object[]{selectedItem.name + menuTexts[12][0], menuTexts[12][1], panelA, leftTable, panelA, rightTable, panelA};
		} else {
			String[] t_txt = MiscUtil.formatLines("ce_menu.txt", selectedItem.name, 12);
			items = new Object[]{t_txt[0], t_txt[1], panelA, leftTable, panelA, rightTable, panelA};
		}

		LinearContainer content = new LinearContainer(items, new int[]{2, 2, 2, 2, 2, 2}, 1, 1);
		mainMenu.setContent(content);
		mainMenu.returnCode = 3;
		mainMenu.show(this);
	}

	/**
	 * Rebuilds bottomList rows 18 pixels apart. The first pass adds one row per stored id, moving
	 * slotIndex forward by that item's cooldown. Then one free row is added per slot up to
	 * getTotal. Example: total 6 with one item of cooldown 2 gives that row, then free rows at
	 * slots 3 to 6. That is five rows with spareCapacity 4.
	 */
	private void rebuildItemList() {
		bottomList.clearItems();
		Vector<GlowSlot> itemVector = new Vector<>();
		boolean hasDefault = false;
		int slotIndex = 0;
		int totalCount = 0;
		int itemIndex = 0;
		int freeCount = 0;
		GlowSlot slotItem;
		String itemName;
		boolean isFree;
		// one row per stored item, then one row per remaining empty slot
		while (slotIndex < selectedGroup.getTotal() || itemIndex < selectedGroup.subIds.length) {
			slotItem = null;
			itemName = null;
			if (itemIndex < selectedGroup.subIds.length) {
				// Every stored id must be present in ownedItems for its name to be read below.
				slotItem = (GlowSlot) ownedItems.getItemById(selectedGroup.subIds[itemIndex]);
				itemVector.addElement(slotItem);
				itemName = slotItem.name;
			}
			if (slotItem != null) {
				int quantity = slotItem.cooldown;
				freeCount += quantity;
				isFree = false;
				slotIndex += quantity;
			} else {
				itemName = menuTexts[13][0];
				slotIndex++;
				isFree = true;
			}
			MenuItem entry = new MenuItem(null, itemName, null, 106);
			entry.data = slotItem;
			entry.setLayout(uiCache);
			entry.insetLeft = 3;
			entry.posY = totalCount * 18;
			entry.relativePosition = true;
			bottomList.addItem(entry);
			if (isFree) {
				// only the first empty slot accepts a new item
				if (hasDefault) {
					entry.insertable = false;
				} else {
					entry.insertable = true;
					hasDefault = true;
				}
			}
			totalCount++;
			itemIndex++;
		}
		bottomList.hideNow();
		// freeCount holds the summed cooldowns of the stored items, so this gives the room still
		// free.
		spareCapacity = selectedGroup.getTotal() - freeCount;
		slotItems = new GlowSlot[itemVector.size()];
		for (int idx2 = 0; idx2 < selectedGroup.subIds.length; idx2++) {
			slotItems[idx2] = itemVector.elementAt(idx2);
		}
	}

	/**
	 * Refills detailList with bag stacks of category 3 that are not gems and whose isKindA matches
	 * whether the equipment kind is kindA1. The old selection is kept, clamped to the new end:
	 * index 5 with 3 rows becomes 2, and with no rows it becomes -1.
	 */
	private void refreshDetailList() {
		int oldIndex = detailList.getSelectedIndex();
		boolean t_isA = (equipInfo.kind == ItemIds.kindA1);
		detailList.clearItems();
		ItemBag targetInventory = Inventory2.instance.bag;

		for (int idx1 = 0; idx1 < targetInventory.size(); idx1++) {
			ItemStack t_item = targetInventory.getItem(idx1);
			if (ItemIds.getItemCategory(t_item.item) == 3 && !ItemIds.isGemItem(t_item.item)) {
				GlowSlot t_itemDef = (GlowSlot) t_item.item;
				// filter by kind...
				if ((t_itemDef.isKindA() && t_isA) || (!t_itemDef.isKindA() && !t_isA)) {
					ItemCell t_row = new ItemCell(t_item, 110, 14);
					t_row.showIcon = false;
					detailList.addItem(t_row);
				}
			}
		}

		if (oldIndex >= 0) {
			int t_idx = oldIndex;
			if (oldIndex >= detailList.getItemCount()) {
				t_idx = detailList.getItemCount() - 1;
			}

			detailList.setSelectedIndex(t_idx);
		}
	}

	/**
	 * Reads the group and its EquipInfo from topList's current row and points listView at it; with
	 * no row it clears selectedGroup.
	 */
	private void updateSelection() {
		if (topList.getSelectedIndex() >= 0) {
			selectedGroup = ((ItemCell) topList.getSelectedItem()).getItem();
			equipInfo = (EquipInfo) selectedGroup.item;
			listView.setBattle(selectedGroup, ticker);
		} else {
			selectedGroup = null;
		}
	}

	/**
	 * Dispatches on which widget sent the event; each sender uses its own event codes.
	 */
	@Override
	public void onEvent(Element sender, int event, int arg) {

		if (sender == topList) {
			if (event == 4) {
				hide();
				CurrentFrame.getCurrent().setMessage(1, "");
			} else if (event == 1) {
				// Confirming a group starts fetching catalog entries for its unique stored ids;
				// paint ends the wait once all of them have meta.
				pendingLoad = true;
				int[] t_ids = collectUniqueIds();
				loadedItems = new CatalogEntry[t_ids.length];
				for (int t_idx1 = 0; t_idx1 < t_ids.length; t_idx1++) {
					loadedItems[t_idx1] = GameTuusinUtil.getItemRes(t_ids[t_idx1]);
				}
				waitWindow = UiMessages.createPositionedTextBox(0, 0, menuTexts[0][1], this, this);
				waitWindow.inputLocked = true;
			} else if (event == 2) {
				updateSelection();
			} else if (event == 6) {
				((TitleBarPanel) layout).attach(titleText, 0xc);
				listView.animating[3] = true;
				listView.animating[4] = true;
				viewMode = normalMode;
				// The message-line hint is shown only for equipment of kind kindA1.
				if (selectedGroup != null && ((EquipInfo) selectedGroup.item).kind == ItemIds.kindA1) {
					CurrentFrame.getCurrent().setMessage(1, menuTexts[0][3]);
				} else {
					CurrentFrame.getCurrent().setMessage(1, "");
				}
			} else if (event == 9) {// open popup
				// The null check stops a second tooltip; event 5 from the tooltip releases it and
				// clears the field so it can be opened again.
				if (summaryMenu == null) {
					summaryMenu = UiMessages.createItemTooltip(selectedGroup);
					if(summaryMenu != null) {
						summaryMenu.addListener(this);
						summaryMenu.posY2 = insetTop + 180;
						summaryMenu.show(this);
					}
				}
			}
		} else if (sender == summaryMenu) {
			if (event == 5) {
				summaryMenu.release();
				summaryMenu = null;
			} else if (event == 9) {
				summaryMenu.hide(); // Hide popup of equipment detail
			}
		} else if (sender == bottomList) {
			if (event == 1) {
				MenuItem t_item = (MenuItem) bottomList.getValue();
				if (menuMode == 0) {
					// An empty row opens the insertion list only if it is the single insertable
					// free row; a stored item goes to removal instead.
					if (selectedItem == null) {
						if (t_item.insertable) {
							refreshDetailList();
							detailList.show();
						}
					} else if (removeEnabled) {
						// Holding any item of type 0x3a36 first offers to spend it; otherwise the
						// paid menu opens directly.
						if (Inventory2.instance.bag.countType(0x3a36) > 0) {
							skillMenu = UiMessages.createPositionedTextBox(2, 0, menuTexts[4],
								this, this);
						} else {
							refreshQuantityMenu();
						}
					}
				} else {
					// swap mode: first pick marks a slot, second pick swaps the two
					if (selectedItem != null) {
						// Swap mode works only on stored rows: the first pick turns red, and a
						// second pick on another row swaps the two ids in a copy and writes it
						// back. Example: {4, 8, 2} with picks 0 then 2 gives {2, 8, 4}. Picking
						// the same row again just unmarks it.
						if (swapIndex < 0) {
							swapIndex = bottomList.getIndex();
							t_item.setTextColor(Colors.colorRed);
						} else {
							if (swapIndex != bottomList.getIndex()) {
								int[] t_ids = new int[selectedGroup.subIds.length];
								System.arraycopy(selectedGroup.subIds, 0, t_ids, 0, t_ids.length);

								t_ids[swapIndex] = selectedGroup.subIds[bottomList.getIndex()];
								t_ids[bottomList.getIndex()] = selectedGroup.subIds[swapIndex];
								BattleHelper.setItemSlots(selectedGroup, t_ids);

								rebuildItemList();
								updateSelection();
							}

							((MenuItem) bottomList.getItem(swapIndex)).setTextColor(Colors.colorWhite);
							swapIndex = -1;
						}
					}
				}
			} else if (event == 2 || event == 6) {
				if (bottomList.getSelectedIndex() >= 0) {
					// A free row carries null data, so selectedItem becomes null there.
					selectedItem = (GlowSlot) ((MenuItem) bottomList.getSelectedItem()).data;
					setDetail(selectedItem);
				} else {
					viewMode = noneIndex;
				}
			} else if (event == 8) {
				// Leaving swap mode restores cancel, the normal labels and white text on every
				// row.
				if (menuMode == 1) {
					menuMode = normalMode;
					bottomList.cancelable = true;
					MiscUtil.setLabels(menuTexts[14][0], menuTexts[14][2]);

					for (int idx = 0; idx < bottomList.getItemCount(); idx++) {
						((MenuItem) bottomList.getItem(idx)).setTextColor(Colors.colorWhite);
					}
				}
			} else if (event == 9 && menuMode == 0) {
				// Entering swap mode disables cancel so a cancel cannot leave the list while a
				// pick may be pending.
				menuMode = itemMode;
				bottomList.cancelable = false;
				MiscUtil.setLabels(menuTexts[14][1], "");
				swapIndex = -1;
			}
		} else if (sender == detailList) {
			if (event == 1) {
				if (detailList.getSelectedIndex() >= 0) {
					// targetEntry comes from the last detailList selection (event 2). An item is
					// refused if its cooldown exceeds spareCapacity, e.g. cooldown 4 with 3 free,
					// or if the group already stores 8 ids.
					GlowSlot t_itemDef = (GlowSlot) targetEntry.item;
					if (t_itemDef.cooldown > spareCapacity) {
						messageBox.setLines(menuTexts[5]);
						messageBox.show(this);
					} else if (selectedGroup.subIds.length >= 8) {
						messageBox.setLines(menuTexts[6]);
						messageBox.show(this);
					} else {
						// Same formula as the removal price: (equipment level + item tier) * 50.
						sellPrice = (equipInfo.level + targetEntry.item.tier) * 50;
						((AnimatedIcon) leftTable.getElement(1)).setValue(sellPrice);
						((AnimatedIcon) rightTable.getElement(1)).setValue(Inventory2.instance.getMoney());

						Object[] items;
						if (GameEngine.vibrationEnabled) {
							items = new Object[]{targetEntry.item.name + menuTexts[7][0], menuTexts[7][1],
								panelA, leftTable, panelA, rightTable, panelA};
						} else {
							String[] t_txt = MiscUtil.formatLines("ce_menu.txt", targetEntry.item.name, 7);
							items = new Object[]{t_txt[0], t_txt[1], panelA, leftTable, panelA,
								rightTable, panelA};
						}

						LinearContainer content = new LinearContainer(items, new int[]{2, 2, 2, 2, 2, 2}, 1, 1);
						mainMenu.setContent(content);
						mainMenu.returnCode = 2;
						mainMenu.show(this);
					}
				}
			} else if (event == 2) {
				if (detailList.getSelectedIndex() >= 0) {
					targetEntry = ((ItemCell) detailList.getSelectedItem()).getItem();
					GlowSlot t_itemDef = (GlowSlot) targetEntry.item;
					setDetail(t_itemDef);
				} else {
					viewMode = noneIndex;
				}
			}
		} else if (sender == mainMenu) {
			if (event == 1) {
				// Index 0 is the confirm choice; arg 2 is insertion and arg 3 is removal.
				if (mainMenu.getIndex() == 0) {
					if (arg == 2) {
						if (sellPrice > Inventory2.instance.getMoney()) {
							messageBox.setText(menuTexts[8][0]);
							messageBox.show(this);
						} else {
							SePlayer.instance.playByName("se_itembuy");
							// The group's stored ids change here, and the new id is not in
							// ownedItems yet, so the list is rebuilt below before pendingBuy lets
							// paint call rebuildItemList.
							BattleHelper.applyMaterialCombine(selectedGroup, (GlowSlot) targetEntry.item, slotItems, sellPrice, false);

							// rebuild ownedItems from unique IDs
							int[] t_ids = collectUniqueIds();
							ItemList t_items = new ItemList(8);
							for (int t_idx = 0; t_idx < t_ids.length; t_idx++) {
								// the inserted item is not in ownedItems yet
								if (t_ids[t_idx] == targetEntry.item.itemId) {
									t_items.addItem(targetEntry.item);
								} else {
									t_items.addItem(ownedItems.getItemById(t_ids[t_idx]));
								}
							}
							ownedItems = t_items;
							pendingBuy = true;
							showWaitDialog();
						}
					} else if (arg == 3) {
						// Removal needs both enough money and room in the bag for the removed
						// item.
						if (buyPrice > Inventory2.instance.getMoney()) {
							messageBox.setText(menuTexts[8][0]);
							messageBox.show(this);
						} else if (!Inventory2.instance.bag.canAdd(selectedItem, 1)) {
							messageBox.setText(menuTexts[9][0]);
							messageBox.show(this);
						} else {
							TextLabel2 t_gold = new TextLabel2(selectedItem.name, 108, 12);
							t_gold.alignment = 4;
							Object[] t_bushou = new Object[]{menuTexts[10][0], t_gold};
							final LinearContainer t_bushouNya = new LinearContainer(t_bushou, null);
							t_gold = new TextLabel2(buyPrice + menuTexts[10][1], 108, 12);
							t_gold.alignment = 4;
							Object[] t_gem = new Object[]{menuTexts[10][2], t_gold};
							final LinearContainer t_gemNya = new LinearContainer(t_gem, null);
							// Row 11 holds three or four text lines; the sizes array grows by one
							// entry to match the four-line case.
							if (menuTexts[11].length == 4) {
								Object[] items = new Object[]{t_bushouNya, t_gemNya, panelB,
									menuTexts[11][0], menuTexts[11][1], menuTexts[11][2],
									menuTexts[11][3], panelB};
								int[] sizes = new int[]{2, 14, 6, 1, 1, 1, 4, 6};
								purchaseMenu = UiMessages.createPositionedTextBox(2, 0,
									new LinearContainer(items, sizes, 1, 1), this, this);
							} else {
								Object[] items = new Object[]{t_bushouNya, t_gemNya, panelB,
									menuTexts[11][0], menuTexts[11][1], menuTexts[11][2], panelB};
								int[] sizes = new int[]{2, 14, 6, 1, 1, 4, 6};
								purchaseMenu = UiMessages.createPositionedTextBox(2, 0,
									new LinearContainer(items, sizes, 1, 1), this, this);
							}
							purchaseMenu.insetTop = 8;
							purchaseMenu.insetBottom = 8;
							purchaseMenu.bringToFront(2);
							// Preselects index 1, so confirming takes an explicit move to index 0,
							// which starts the removal.
							purchaseMenu.selectIndex(1);
						}
					}
				}
			}

		} else if (sender == purchaseMenu) {
			if (event == 1 && purchaseMenu.getIndex() == 0) {
				startAction(selectedGroup, selectedItem, buyPrice, null);
			}
			if (event == 5) {
				purchaseMenu.release();
				purchaseMenu = null;
			}
		} else if (sender == messageBox) {
			// returnCode 1 marks a message shown after a finished action; closing it also closes
			// the insertion list and resets the code.
			if (messageBox.returnCode == 1 && event == 5) {
				detailList.hide();
				messageBox.returnCode = 0;
			}
		} else if (sender == skillMenu) {
			if (event == 1) {
				if (skillMenu.getIndex() == 0) {
					// Index 0 spends one item of type 0x3a36 in place of the price; any other
					// choice falls back to the paid menu.
					ItemStack t_protector = Inventory2.instance.bag.findFirstOfType(0x3a36);
					// Using up the last of a stack frees its slot before the removed item is added.
					if (t_protector.getCount() > 1 && !Inventory2.instance.bag.canAdd(selectedItem, 1)) {
						messageBox.setText(menuTexts[9][0]);
						messageBox.show(this);
					} else {
						startAction(selectedGroup, selectedItem, 0, t_protector);
					}
				} else {
					refreshQuantityMenu();
				}
			}
		}
	}

	/**
	 * Besides drawing, finishes each pending step: the list refresh and insertion wait on the
	 * ticker, the catalog load waits on every meta, and the removal waits on battleScreen and
	 * successCount.
	 */
	@Override
	protected void paint(Canvas2 g) {
		if (ticker.canRemove()) {
			if (pendingRefresh) {
				pendingRefresh = false;
				waitWindow.hide();
				ItemBag targetInventory = Inventory2.instance.bag;
				// Fills topList with category-1 bag stacks whose kind equals the job passed to the
				// constructor.
				for (int idx1 = 0; idx1 < targetInventory.size(); idx1++) {
					ItemStack t_item = targetInventory.getItem(idx1);
					if (ItemIds.getItemCategory(t_item.item) == 1) {
						if (((EquipInfo) t_item.item).kind == job) {
							ItemCell t_row;
							t_row = new ItemCell(t_item, 100, 0xe, false);
							t_row.showCount = false;
							topList.addItem(t_row);
						}
					}
				}
				topList.show();
			} else if (pendingBuy) {
				pendingBuy = false;
				waitWindow.hide();

				if (GameEngine.vibrationEnabled) {
					messageBox.setLines(new String[]{targetEntry.item.name + menuTexts[1][0],
						menuTexts[1][1]});
				} else {
					String[] t_txt = MiscUtil.formatLines("ce_menu.txt", targetEntry.item.name, 1);
					messageBox.setLines(new String[]{t_txt[0], t_txt[1]});
				}

				messageBox.returnCode = 1;
				messageBox.show(this);

				// The insertion used up a bag item and filled a slot, so both the bag list and the
				// slot list are rebuilt.
				refreshDetailList();
				rebuildItemList();

				updateSelection();
			}
		}

		if (pendingLoad) {
			boolean t_allReady = true;
			for (int t_idx1 = 0; t_idx1 < loadedItems.length; t_idx1++) {
				if (loadedItems[t_idx1].meta == null) {
					t_allReady = false;
				}
			}

			if (t_allReady) {
				pendingLoad = false;
				waitWindow.hide();
				// ownedItems is rebuilt in unique-id order, so rebuildItemList can resolve every
				// stored id.
				ownedItems = new ItemList(8);
				for (int t_idx1 = 0; t_idx1 < loadedItems.length; t_idx1++) {
					ownedItems.addItem(loadedItems[t_idx1].meta);
				}

				listView.animating[3] = false;
				listView.animating[4] = false;
				rebuildItemList();

				TextLabel2 groupTitle = new TextLabel2(menuTexts[0][2] + selectedGroup.getDisplayName(), 0x90, 0xc);
				((TitleBarPanel) layout).attach(groupTitle, 0xc);

				bottomList.show();
				CurrentFrame.getCurrent().setMessage(1, "");
				CurrentFrame.getCurrent().setMessage(1, menuTexts[14][2]);
			}
		}

		// Both checks are needed: the command must be finished and successCount must have risen
		// past the value recorded in startAction.
		if (pendingResult && battleScreen.isFinished() &&
			TeikiController.instance.successCount > startTurn) {
			waitWindow.hide();
			pendingResult = false;
			// true shows the success text with se_itembuy, and false shows the failure text with
			// se_runaway.
			if (battleScreen.getBoolValue()) {
				if (GameEngine.vibrationEnabled) {
					messageBox.setLines(new String[]{selectedItem.name + menuTexts[2][0],
						menuTexts[2][1]});
				} else {
					String[] t_txt = MiscUtil.formatLines("ce_menu.txt", selectedItem.name, 2);
					messageBox.setLines(new String[]{t_txt[0], t_txt[1]});
				}
				SePlayer.instance.playByName("se_itembuy");
			} else {
				messageBox.setLines(new String[]{menuTexts[3][0], selectedItem.name + menuTexts[3][1]});
				SePlayer.instance.playByName("se_runaway");
			}
			battleScreen = null;
			messageBox.returnCode = 1;
			messageBox.show(this);
			rebuildItemList();
			updateSelection();
		}

		// One fade alpha from the widget's progress (duration 300) is applied to the icons,
		// sprite0, the widget itself, listView and the info panels.
		int a2 = scaleByProgress(0xff);

		for (int i = 0; i < icons.length; i++) {
			icons[i].setAlpha(a2);
		}
		SpriteBank.sprite0.setAlpha(a2);

		setAlpha(a2);
		layout.paintChild(this, g);
		listView.render(g, a2);
		if (viewMode == itemMode) {
			PopupRenderer.drawInfoPanel(detailQuantity, detailLines, Colors.centeredY + 2,
				insetTop + 0xa2, iconSubset, g, a2);
		} else if (viewMode == noneIndex) {
			PopupRenderer.drawHeaderPanel(Colors.centeredY + 2, insetTop + 0xa2, 63,
				iconSubset, g, a2);
		}

		// Resets the translation so later drawing is not offset by this widget.
		g.setTranslation(0, 0);
	}

	@Override
	public void release() {
		super.release();

		mainMenu.release();
		mainMenu = null;
		messageBox.release();
		messageBox = null;
		uiCache.reset();
		uiCache = null;
		GameEngine.runGcIfAllowed();
	}

	@Override
	public void show() {
		super.show();

		pendingRefresh = true;

		showWaitDialog();
	}

}
