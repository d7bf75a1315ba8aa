/*
 * Purchase screen built on the item preview. initMenu starts loading the target model and fills
 * the comparison rows and the confirmation menu. update drives the flow each frame: the menu key
 * opens the confirmation, or a help text when inventory.canApply fails. Confirming may list core
 * items; choosing one or none sets nothingToBuy, which update turns into a purchase through
 * createBattleTurn once the model has loaded. When the preview effect settles, a locked hint
 * appears; paint unlocks it after a new save succeeds, and closing it with returnCode 1 fires
 * event 7 and hides the screen.
 */
package unnamed;

import java.util.Vector;

public class ShopBuyMenu extends ModelWidget implements SelectionListener {
	private int index = -1;
	private String[] names = null;
	private int[] levels = null;
	private int[] values = null;
	private String[] descriptions = null;
	private int cost;

	private EquipInfo target;
	private GlowItemTable inventory;
	private ItemStack slot;

	private Texture2[] icons;
	private DialogBox mainMenu;
	private DialogBox helpMenu;

	private SelectList itemList;
	private DialogBox confirmPanel;
	private DialogBox detailDialog;

	private boolean nothingToBuy;
	private boolean hintShown;
	private ItemType selectedItem;

	private int savedTime;
	private boolean bought;
	private IntValue menuDialog;

	/**
	 * Rows 0 to 7 of this table are read, each by row and column.
	 */
	private String[][] texts = CharUtil.loadTable("ui/txt/wk_menu.txt",
			FileSystem.getInstance());

	public ShopBuyMenu(GlowItemTable inventory, Texture2[] icons) {
		// icons needs at least 11 entries. Entry 2 becomes the title texture, and five others feed
		// the comparison panel.
		super(icons[2]);
		this.inventory = inventory;
		this.icons = new Texture2[] { icons[3], icons[4], icons[6], icons[9],
				icons[10] };

		PanelFrame frame = new PanelFrame();
		frame.setBounds(8, 8, 28, 28);
		mainMenu = new DialogBox(2);
		mainMenu.setArrowMode(1);
		mainMenu.setAlpha(255);
		mainMenu.setFrame(frame);
		mainMenu.setListener(this);
		mainMenu.locked2 = true;
		helpMenu = new DialogBox(0);
		helpMenu.setAlpha(255);
		helpMenu.setFrame(frame);
		helpMenu.setListener(this);
	}

	/**
	 * Rebuilds the content of mainMenu, so index and target must already be set. The action text
	 * and the menu focus depend on whether the target matches the player actor. For language index
	 * 1, a second action line is added when it does not match. titleLabel fills the third cell of
	 * both rows.
	 */
	private void clearChildren() {
		LinearContainer preview = UiMessages.createStatusPanel(target);

		TextLabel2 titleLabel = new TextLabel2(texts[0][0], 30, 12);
		titleLabel.alignment = 4;

		int requiredLevel = inventory.requiredLevels[index];
		TextLabel2 reqLevelTitle = new TextLabel2(texts[0][1], 42, 12);
		TextLabel2 reqLevelValue = new TextLabel2(String
				.valueOf(requiredLevel), 54, 12);
		reqLevelValue.alignment = 4;
		LinearContainer levelRow = new LinearContainer(new Object[] {
				reqLevelTitle, reqLevelValue, titleLabel }, null);

		int money = Game.instance.getMoney();
		TextLabel2 moneyTitle = new TextLabel2(texts[0][2], 42, 12);
		TextLabel2 moneyValue = new TextLabel2(String.valueOf(money), 54, 12);
		moneyValue.alignment = 4;
		LinearContainer moneyRow = new LinearContainer(new Object[] {
				moneyTitle, moneyValue, titleLabel }, null);

		if (LanguageSettings.getIndex() != 1) {
			String actionLabel;
			if (Inventory.matches(target, PlayerActor.instance)) {
				actionLabel = texts[1][0];
				mainMenu.bringToFront(2);
			} else {
				actionLabel = texts[1][1];
				mainMenu.bringToFront(1);
			}

			LineShape divider = new LineShape(0, 0, 180, 0, Colors.colorSage, 1);
			Object[] children = new Object[] { preview, divider, levelRow,
					moneyRow, divider, actionLabel, divider };
			int[] weights = new int[] { 2, 2, 1, 2, 2, 2, 2 };
			LinearContainer container = new LinearContainer(children, weights,
					1, 1);
			mainMenu.setContent(container);
		} else {
			String[] actionLabels = new String[2];
			if (Inventory.matches(target, PlayerActor.instance)) {
				actionLabels[0] = texts[1][0];
				actionLabels[1] = "";
				mainMenu.bringToFront(2);
			} else {
				actionLabels[0] = texts[1][1];
				actionLabels[1] = texts[1][2];
				mainMenu.bringToFront(1);
			}

			LineShape divider = new LineShape(0, 0, 180, 0, Colors.colorSage, 1);
			Object[] children = (actionLabels[1] == "") ? new Object[] {
					preview, divider, levelRow, moneyRow, divider,
					actionLabels[0], divider } : new Object[] { preview,
					divider, levelRow, moneyRow, divider, actionLabels[0],
					actionLabels[1], divider };
			int[] weights = new int[] { 2, 2, 1, 2, 2, 2, 2 };
			LinearContainer container = new LinearContainer(children, weights,
					1, 1);
			mainMenu.setContent(container);
		}
	}

	public void initMenu(ItemStack slot, EquipInfo target, int slotIndex) {
		// Loading is requested asynchronously, so update waits for it before buying.
		super.setEntity(target, 0, null, true);

		this.slot = slot;
		this.target = target;
		index = slotIndex;
		cost = inventory.requiredLevels[index];
		levels = inventory.itemCounts[index];
		descriptions = CharUtil.wrapText(target.description, 216, true);

		// values holds, for each item of this slot, the count that priceTable reports for it.
		int count = inventory.slotCount(index);
		names = new String[count];
		values = new int[count];
		for (int i = 0; i < count; i++) {
			ItemType item = inventory.getItemAt(index, i);
			names[i] = item.name;
			values[i] = Game.instance.priceTable.countOf(item);
		}
		clearChildren();

		bought = false;
		nothingToBuy = false;
		hintShown = false;
		// Resetting returnCode keeps a stale 1 from closing the screen when the help menu next
		// closes.
		helpMenu.returnCode = 0;
	}

	@Override
	public void onEvent(Element source, int eventType, int value) {
		if (source == mainMenu) {
			if (eventType == 1) {
				// Index 0 is the buy choice; it only acts when the target matches the actor and
				// the slot can take it.
				if ((mainMenu.getIndex() == 0)
						&& Inventory.matches(target, PlayerActor.instance)
						&& inventory.canApply(index, slot)) {
					Vector itemCells = new Vector();
					// Core items are offered only while the slot's base is below the item's base
					// cost. Otherwise itemCells stays empty and the purchase goes ahead without
					// one.
					if (slot.base < slot.asEquip().baseCost()) {
						for (int i = 0; i < ItemWriter.coreItemIds.length; i++) {
							int price = Game.instance.priceTable
									.countType(ItemWriter.coreItemIds[i]);
							if (price > 0) {
								ItemType item = Game.instance.priceTable
										.findFirstOfType(ItemWriter.coreItemIds[i]).item;
								ItemCell cell = new ItemCell(item,
										Colors.font.size() * 11,
										Colors.font.size(), price);
								cell.clickable = false;
								itemCells.addElement(cell);
							}
						}
					}
					if (itemCells.size() > 0) {
						Object[] children = new Object[itemCells.size() + 1];
						// The first row is a text label, so list index 0 means continuing without
						// a core item.
						children[0] = new TextLabel2(texts[3][0],
								Colors.font.size() * 11, Colors.font.size());
						for (int i = 0; i < itemCells.size(); i++) {
							children[i + 1] = itemCells.elementAt(i);
						}
						itemList = new SelectList(children, 6,
								Colors.sharedResources, null, null);
						itemList.caption = new TextLabel(38, 2);
						itemList.caption.resetToStart();
						itemList.cancelable = false;
						itemList.setXEdge(-1);
						itemList.setListener(this);
						itemList.show();
						TextLabel2 note = new TextLabel2(texts[4]);
						note.alignment = 96;
						Object[] contentChildren = new Object[] { note,
								itemList };
						LinearContainer content = new LinearContainer(
								contentChildren, new int[] { 8 }, 1, 1);
						content.enabled = true;
						confirmPanel = UiMessages.createPositionedTextBox(0, 0,
								content, this, this);
						confirmPanel.submitable = false;
						confirmPanel.cancelable = true;
					} else {
						selectedItem = null;
						nothingToBuy = true;
					}
				}
			}
		} else if (source == itemList) {
			if (eventType == 1) {
				if (itemList.getIndex() == 0) {
					confirmPanel.hide();
					selectedItem = null;
					nothingToBuy = true;
				} else {
					ItemCell cell = (ItemCell) itemList.getValue();
					// Only cells with drawContent open the detail dialog.
					if (cell.drawContent) {
						selectedItem = cell.getTarget();
						if (Game2.vibrationEnabled) {
							detailDialog = UiMessages
									.createPositionedTextBox(
											2,
											0,
											new String[] {
													selectedItem.name
															+ texts[5][0],
													texts[5][1] }, this, this);
						} else {
							String[] parts = CharUtil.loadTextLine("wk_menu.txt",
									selectedItem.name, 5);
							detailDialog = UiMessages
									.createPositionedTextBox(
											2,
											0,
											new String[] { parts[0],
													parts[1] }, this, this);
						}
					}
				}
			} else if (eventType == 2) {
				// Event 2 shows the highlighted item's description as the caption; the label row
				// clears it.
				if (itemList.getSelectedIndex() == 0) {
					itemList.setCaption("");
				} else {
					String caption = ((ItemCell) itemList.getSelectedItem())
							.getTarget().description;
					itemList.setCaption(caption);
				}
			}
		} else if (source == detailDialog) {
			// Choice 0 in the detail dialog accepts selectedItem and closes the list.
			if (eventType == 1 && detailDialog.getIndex() == 0) {
				confirmPanel.hide();
				nothingToBuy = true;
			}
		}

		// Only the post-purchase hint sets returnCode to 1, so closing that hint ends the screen.
		if ((source == helpMenu) && (eventType == 5)
				&& (helpMenu.returnCode == 1)) {
			fireEvent(7, 0);
			hide();
			Screen.getCurrent().setMessage(0, texts[6][0]);
		}
	}

	@Override
	protected void paint(Canvas2 graphics) {
		super.paint(graphics);
		// The hint stays locked until the purchase turn has finished and a save newer than
		// savedTime has succeeded.
		if (bought && menuDialog != null) {
			if (menuDialog.isFinished()
					&& (SaveManager.instance.successCount > savedTime)
					&& (helpMenu != null) && helpMenu.returnCode == 1
					&& hintShown) {
				helpMenu.inputLocked = false;
				menuDialog = null;
			}
		}

		int alpha = scaleByProgress(255);
		int startX = Colors.centeredY + 3;
		// The comparison panel sits below the preview and slides in the same way the title does.
		int startY = posY + 122;
		int width = Screen.getScreenWidth() - startX;
		int offset = width - scaleByProgress(width);
		PopupRenderer.drawComparePanel(cost, names, levels, values, descriptions,
				startX + offset, startY, icons, graphics, alpha);
	}

	@Override
	protected void update() {
		// Settles only after the purchase effect has ended, and hintShown makes the hint appear
		// once.
		if (super.settle()) {
			if (!hintShown) {
				if (Game2.vibrationEnabled) {
					helpMenu.setLines(new String[] {
							target.name + texts[2][0], texts[2][1] });
				} else {
					String[] parts = CharUtil.loadTextLine("wk_menu.txt", target.name, 2);
					helpMenu.setLines(new String[] { parts[0], parts[1] });
				}
				helpMenu.posY2 = posY + 128;
				helpMenu.returnCode = 1;
				helpMenu.inputLocked = true;
				helpMenu.show(this);
				hintShown = true;
			}
		} else if (!hideNow()) {
			if (nothingToBuy) {
				// Purchase only once the model has finished loading
				if (super.getValue()) {
					ItemStack preview = null;
					if (selectedItem != null) {
						preview = Game.instance.priceTable.findFirstOf(selectedItem);
					}
					menuDialog = CommandReader.createBattleTurn(inventory, index, slot,
							modelData, preview);
					SePlayer.instance.playByName("se_itembuy");
					super.getIndex();
					SaveManager.instance.reset();
					// savedTime is read right after the reset so paint can detect the next
					// successful save.
					savedTime = SaveManager.instance.successCount;
					bought = true;
					Screen.getCurrent().setMessage(0, "");
				}
			} else {
				// The special key cancels the screen, firing event 4.
				if (Input.instance.isSpecialTriggered()) {
					fireEvent(4, 0);
					SePlayer.instance.playByName("se_cancel2");
					hide();
				} else {
					if (Input.instance.isMenuPressed()) {
						if (inventory.canApply(index, slot)) {
							mainMenu.show(this);
						} else {
							// texts[7] explains why the item cannot be applied; returnCode 0 keeps
							// closing it from ending the screen.
							helpMenu.setLines(texts[7]);
							helpMenu.returnCode = 0;
							helpMenu.inputLocked = false;
							helpMenu.show(this);
						}
					}
				}
			}
		}
	}

	@Override
	public void release() {
		// The base release disposes the model and restores the actor first; then both owned
		// dialogs are released.
		super.release();
		mainMenu.release();
		mainMenu = null;
		helpMenu.release();
		helpMenu = null;
		Game2.runGcIfAllowed();
	}
}
