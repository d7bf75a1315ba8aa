/*
 * Shows a shop screen that either buys from a ShopList (shopMode 0) or sells bag items (shopMode
 * 1). It has tabs by equipment kind, a model preview, the player's money, the price of the
 * highlighted item, a stat grid and a detail box. List events reach onEvent, which rebuilds rows
 * for the tab, refreshes the selection through getIndex and opens the message, quantity and
 * confirm dialogs; a yes on confirmDialog performs the trade. Shop data loads over several frames:
 * show and the try-on command set refreshPending or closePending, and paint polls the shop each
 * frame to finish them. Try-on swaps the item into ownedItems, so the preview shows it without a
 * purchase.
 */
package unnamed;

public class ItemShopPanel extends AnimatedWidget implements SelectionListener {
        /**
         * Preview parameter targets: dimmedCurve for tabs with id kindB3 or kindB8, normalCurve
         * for all others.
         */
        private static final float[] dimmedCurve = {2.0f, -0.08f, -0.4f, 10.0f, 0.0f};
        private static final float[] normalCurve = {4.0f, 0.0f, 0.0f, 10.0f, 10.0f};
        private final int rowWidth = 140;
        private final int lineColor = Colors.colorForest;
        private ShopList shop;
        private DialogBox messageDialog;
        private DialogBox detailPopup;
        private final int screenWidth = Screen.getScreenWidth();
        private final int panelWidth = 240;
        private final int panelX = (this.screenWidth - this.panelWidth) / 2;
        private ItemStack selectedItem;
        /**
         * Data of the highlighted row in both modes. In shopMode 0 a row has no stack, and
         * getIndex leaves selectedItem as it was.
         */
        private EquipInfo selectedData;
        private String lastText;
        private String[] descriptionLines;
        private int[] statValues;
        /**
         * Base row passed to the stat grid in paint.
         */
        private int[] statBuffer;
        /**
         * Items the preview is dressed in, paired by index with ownedSprites. buildUi seeds them
         * from the equipment with null sprite data, and setOwnedItem replaces or adds entries.
         */
        private EquipInfo[] ownedItems;
        private byte[][][][] ownedSprites;
        /**
         * Set by show while the shop table rebuilds. paint clears it once flushEntries succeeds.
         */
        private boolean refreshPending;
        /**
         * Set by try-on. paint applies pendingItem once shop.loaded turns false.
         */
        private boolean closePending;
        private EquipInfo pendingItem;
        private float[] animatedValues;
        private float[] targetValues;
        private String[] wrappedLines;
        // 0: buying from the shop, 1: selling from the bag
        private int shopMode;
        /**
         * Category filter for selling: 0 lists category-1 items and 1 lists category-2 items. The
         * buy constructor fixes it at 0.
         */
        private int mode;
        private Texture2[] frameSprites;
        private String[][] textTable;
        private Actor owner;
        private OptionSelector itemList;
        private DialogBox confirmDialog;
        private ItemListPanel quantityInput;
        private DialogBox infoDialog;
        private String[] labelLines;
        private int[] itemIds;
        /**
         * Price shown in the price box and passed to buyStack or buyItem. It holds the shop's
         * total price when buying, the item's price when selling, and 0 when nothing is selected.
         */
        private int quantity;
        private int rightX;
        private int topY;
        /**
         * Level passed with ownedItems to the preview. It starts at the core level and is reset to
         * 0 when a kindA1 item is tried on.
         */
        private int selectedIndex;

        /**
         * Refills the list for tab kindRow from the shop or the bag, keeping the cursor near its
         * old index. Shop rows match on kind only, while bag rows must also match the mode's
         * category and be droppable. The old index is clamped to the new size: index 4 with three
         * rows becomes 2, a negative index becomes 0, and with no rows the clamp gives -1.
         */
        private void bringToFront(int kindRow) {
                ItemType[] shopItems;
                ItemStack[] kindItemStacks;
                int count;
                int i;
                int selected = this.itemList.getSelectedIndex();
                this.itemList.clearItems();
                if (this.shopMode == 0) {
                        count = this.shop.count;
                        shopItems = new ItemType[count];
                        for (int i2 = 0; i2 < count; i2++) {
                                shopItems[i2] = this.shop.getItem(i2);
                        }
                        kindItemStacks = null;
                } else {
                        ItemBag bag = Game.instance.bag;
                        count = bag.size();
                        kindItemStacks = new ItemStack[count];
                        for (int i3 = 0; i3 < count; i3++) {
                                kindItemStacks[i3] = bag.getItem(i3);
                        }
                        shopItems = null;
                }
                int kindValue2 = ItemIds.mapKind(this.itemIds[kindRow]);
                for (int i4 = 0; i4 < count; i4++) {
                        if (shopItems != null) {
                                int kindValue3 = ((EquipInfo) shopItems[i4]).kind;
                                if (kindValue3 == kindValue2) {
                                        ItemCell container = new ItemCell(shopItems[i4], 140, 12, 1);
                                        if (this.shop != null) {
                                                // slotIndex carries the row's total price from the
                                                // shop; getIndex reads it back into quantity.
                                                container.slotIndex = this.shop.totalPrice(i4);
                                        }
                                        container.showCount = false;
                                        container.setMargins(1, 1, 0, 0);
                                        this.itemList.addItem((Object) container);
                                }
                        } else if (kindItemStacks != null) {
                                // Category is tested before the EquipInfo cast, so stacks that
                                // fail it never reach the cast.
                                if (((this.mode == 0 && ItemIds.getItemCategory(kindItemStacks[i4].item) == 1) || (this.mode == 1 && ItemIds.getItemCategory(kindItemStacks[i4].item) == 2)) && kindItemStacks[i4].item.isDroppable() && ((EquipInfo) kindItemStacks[i4].item).kind == kindValue2) {
                                        ItemCell container2 = new ItemCell(kindItemStacks[i4], 140, 12);
                                        container2.showCount = false;
                                        container2.setMargins(1, 1, 0, 0);
                                        this.itemList.addItem((Object) container2);
                                }
                        }
                }
                int size = this.itemList.getItemCount();
                if (selected < 0) {
                        i = 0;
                } else if (selected >= size) {
                        i = size - 1;
                } else {
                        i = selected;
                }
                this.itemList.setSelectedIndex(i);
        }

        /**
         * Draws the 61-pixel-high detail box at x, y. For selectedData it draws the description at
         * the top, a divider at y 31, then class flags, minimum rank and class names. Only the
         * frame is drawn when nothing is selected, and the translation is left for paint to reset.
         */
        private void drawDetails(int x, int y, int alpha, Canvas2 g) {
                g.setTranslation(x, y);
                g.setMode(Colors.colorMoss);
                g.fillRect(0, 0, 0, 61);
                g.fillRect(0, 0, 228, 0);
                g.fillRect(0, 61, 228, 61);
                g.drawTexture(this.frameSprites[3], 228, 0);
                if (this.selectedData != null) {
                        String description = this.selectedData.description;
                        drawDescription(description, 5, 4, g);
                        g.setMode(this.lineColor);
                        g.fillRect(8, 30 + 1, 217, 30 + 1);
                        g.drawTextureRegion(this.frameSprites[6], 4, 36, 0, 30, 39, 10);
                        int palette = 80;
                        // Bit 1 and bit 2 of classBits each switch one flag icon from source row
                        // 80 to row 70.
                        if ((this.selectedData.classBits & 1) != 0) {
                                palette = 80 - 10;
                        }
                        g.drawTextureRegion(this.frameSprites[6], 47, 36, 0, palette, 8, 10);
                        int palette2 = 80;
                        if ((this.selectedData.classBits & 2) != 0) {
                                palette2 = 80 - 10;
                        }
                        g.drawTextureRegion(this.frameSprites[6], 47 + 10, 36, 16, palette2, 9, 10);
                        g.drawTextureRegion(Icons.sprite0, 47 + 25, 38, 50, NumberRenderer.layout[4][1], 6, 7);
                        g.drawTextureRegion(this.frameSprites[6], 47, 36 + 10, 0, 60, 11, 10);
                        NumberRenderer.drawNumberAt(this.selectedData.minRank, 47 + 12, 36 + 14, 0, 0, g);
                        if (this.descriptionLines != null) {
                                g.setMode(Colors.colorWhite);
                                for (int i = 0; i < this.descriptionLines.length; i++) {
                                        g.drawString(this.descriptionLines[i], 86 - 6, 35 + Colors.font.getAscent() + (i * 12));
                                }
                        }
                }
        }

        /**
         * Draws description at x, y wrapped to 36 reference character widths, one font line per
         * row. The wrap is cached in wrappedLines and redone only when the text differs from
         * lastText; null or empty text draws nothing.
         */
        private void drawDescription(String description, int x, int y, Canvas2 g) {
                if (description != null && description.length() > 0) {
                        // re-wrap only when the text changes
                        if (!description.equals(this.lastText)) {
                                this.lastText = description;
                                this.wrappedLines = CharUtil.wrapText(description, Colors.referenceCharWidth() * 36, true);
                        }
                        g.setMode(Colors.colorWhite);
                        for (int i = 0; i < this.wrappedLines.length; i++) {
                                g.drawString(this.wrappedLines[i], x, (Colors.font.getLineHeight() * i) + y + Colors.font.getAscent());
                        }
                }
        }

        /**
         * Puts item into the preview outfit. The entry with the same kind is replaced; otherwise
         * both arrays grow by one and item goes last, so three entries with no match become four
         * with item at index 3. Its sprite data is the shop's current data, and the owner's skill
         * status is then recomputed from the whole outfit.
         */
        private void setOwnedItem(EquipInfo item) {
                boolean found = false;
                int i = 0;
                while (true) {
                        if (i >= this.ownedItems.length) {
                                break;
                        } else if (this.ownedItems[i].kind == item.kind) {
                                this.ownedItems[i] = item;
                                this.ownedSprites[i] = this.shop.data;
                                found = true;
                                break;
                        } else {
                                i++;
                        }
                }
                if (!found) {
                        EquipInfo[] newInfo = new EquipInfo[this.ownedItems.length + 1];
                        byte[][][][] newSheet = new byte[newInfo.length][][][];
                        System.arraycopy(this.ownedItems, 0, newInfo, 0, this.ownedItems.length);
                        System.arraycopy(this.ownedSprites, 0, newSheet, 0, this.ownedSprites.length);
                        newInfo[newInfo.length - 1] = item;
                        newSheet[newSheet.length - 1] = this.shop.data;
                        this.ownedItems = newInfo;
                        this.ownedSprites = newSheet;
                }
                // A kindA1 item resets the level passed to the preview to 0.
                if (item.kind == ItemIds.kindA1) {
                        this.selectedIndex = 0;
                }
                CommandReader.applySkillStatusWithData(this.owner, this.ownedItems, this.ownedSprites, this.selectedIndex, null);
        }

        /**
         * Buy mode over shop; the sell category filter is fixed at mode 0.
         */
        public ItemShopPanel(ShopList shop, String label) {
                this.shop = null;
                this.messageDialog = null;
                this.detailPopup = null;
                this.selectedItem = null;
                this.selectedData = null;
                this.descriptionLines = null;
                this.statValues = new int[9];
                this.statBuffer = new int[9];
                this.ownedItems = null;
                this.ownedSprites = (byte[][][][]) null;
                this.refreshPending = false;
                this.closePending = false;
                this.pendingItem = null;
                this.animatedValues = new float[]{4.0f, -1.0f, 0.0f, 10.0f, 10.0f};
                this.targetValues = normalCurve;
                this.wrappedLines = new String[2];
                this.shop = shop;
                this.shopMode = 0;
                this.mode = 0;
                buildUi(label);
        }

        /**
         * Sell mode over the bag with no shop; mode picks the category filter.
         */
        public ItemShopPanel(String label, int mode) {
                this.shop = null;
                this.messageDialog = null;
                this.detailPopup = null;
                this.selectedItem = null;
                this.selectedData = null;
                this.descriptionLines = null;
                this.statValues = new int[9];
                this.statBuffer = new int[9];
                this.ownedItems = null;
                this.ownedSprites = (byte[][][][]) null;
                this.refreshPending = false;
                this.closePending = false;
                this.pendingItem = null;
                this.animatedValues = new float[]{4.0f, -1.0f, 0.0f, 10.0f, 10.0f};
                this.targetValues = normalCurve;
                this.wrappedLines = new String[2];
                this.shopMode = 1;
                this.mode = mode;
                buildUi(label);
        }

        /**
         * Shared setup for both constructors. It seeds the preview outfit from the current
         * equipment, loads icon group 13, builds the title bar, tab list and dialogs, and places
         * the list against the panel's right edge. confirmDialog and infoDialog share one frame
         * object.
         */
        private void buildUi(String label) {
                this.owner = PlayerActor.instance;
                this.textTable = Strings.getStrings(11);
                ItemStack[] equipped = Game.instance.equipment.toArray();
                this.ownedItems = new EquipInfo[equipped.length];
                this.ownedSprites = new byte[equipped.length][][][];
                for (int i = 0; i < equipped.length; i++) {
                        this.ownedItems[i] = (EquipInfo) equipped[i].item;
                        this.ownedSprites[i] = (byte[][][]) null;
                }
                Game2.runGcIfAllowed();
                Icons.loadGroup(13);
                this.frameSprites = Icons.getGroup(13);
                TextLabel2 title = new TextLabel2(label);
                this.layout = new TitleBarPanel(title, Colors.font.getLineHeight());
                this.layout.apply(this);
                this.alwaysPaint = true;
                resetToStart();
                setDuration(300);
                setEdges(6, 0, 6, 0);
                IconCache.loadSheets();
                // Both modes have six tabs; the last is kindB6 when mode is 0 and kindB8
                // otherwise. labelLines and itemIds share tab indexes.
                if (this.mode == 0) {
                        this.labelLines = this.textTable[2];
                        this.itemIds = new int[]{ItemIds.kindB1, ItemIds.kindB2, ItemIds.kindB3, ItemIds.kindB4, ItemIds.kindB5, ItemIds.kindB6};
                } else {
                        this.labelLines = this.textTable[3];
                        this.itemIds = new int[]{ItemIds.kindB1, ItemIds.kindB2, ItemIds.kindB3, ItemIds.kindB4, ItemIds.kindB5, ItemIds.kindB8};
                }
                PanelFrame confirmFrame = new PanelFrame();
                this.confirmDialog = new DialogBox(2);
                this.confirmDialog.setOpacity(255);
                this.confirmDialog.setFrame(confirmFrame);
                this.confirmDialog.setListener((SelectionListener) this);
                this.confirmDialog.locked2 = true;
                this.quantityInput = new ItemListPanel();
                this.messageDialog = new DialogBox(0);
                this.infoDialog = new DialogBox(0, Messages.getString(433));
                this.infoDialog.setOpacity(255);
                this.infoDialog.setFrame(confirmFrame);
                this.infoDialog.inputLocked = true;
                this.itemList = new OptionSelector(this.labelLines, 5, new ListRowRenderer(), 155, 4);
                this.itemList.layoutWithSize(5, 140, 14);
                this.itemList.setEdges(-1, 0, -1, 0);
                this.itemList.alwaysPaint = true;
                this.itemList.wrapAround = true;
                // Right edge of the list sits two pixels inside the panel. On a 320 screen with
                // panelX 40 and a 150-wide list, rightX is 320 - 40 - 150 - 2 = 128.
                this.rightX = (this.screenWidth - this.panelX) - this.itemList.getWidth();
                this.rightX -= 2;
                this.topY = 2 + this.insetTop + 6;
                this.itemList.setPosition(this.rightX, this.topY);
                this.itemList.marginBottom = 1;
                this.itemList.marginTop = -1;
                this.itemList.setListener((SelectionListener) this);
                addChild(this.itemList);
                if (this.mode == 0) {
                        EquipInfo[] equipped2 = Game.instance.equipment.toItems();
                        int level = ItemWriter.findCoreLevel(Game.instance.equipment);
                        CommandReader.applySkillStatus(this.owner, equipped2, level, null);
                }
                // Starts the preview level at the equipment's core level; setOwnedItem may later
                // reset it.
                this.selectedIndex = ItemWriter.findCoreLevel(Game.instance.equipment);
        }

        /**
         * Try-on is offered only for non-null data the owner can use, and never on the kindB6 tab.
         */
        private boolean canUseItem(EquipInfo equip, int slotKind) {
                return equip != null && slotKind != ItemIds.kindB6 && Inventory.matches(equip, this.owner);
        }

        private int getValue() {
                return this.itemIds[this.itemList.getTab()];
        }

        /**
         * Reads the highlighted row into selectedData and quantity, measures its stat differences
         * into statValues, and wraps its class names to 24 reference character widths. With no
         * rows it clears the selection and the price. In buy mode it also sets softkey 1 to the
         * try-on label, but only when canUseItem allows it.
         */
        private void getIndex() {
                if (this.itemList.getItemCount() > 0) {
                        ItemCell selected = (ItemCell) this.itemList.getSelectedItem();
                        if (this.shopMode == 0) {
                                this.selectedData = (EquipInfo) selected.getTarget();
                                this.quantity = selected.slotIndex;
                                BattleSlotUtil.measureDelta(this.selectedData, false, this.statValues);
                        } else {
                                this.selectedItem = selected.getItem();
                                this.selectedData = (EquipInfo) this.selectedItem.item;
                                this.quantity = this.selectedData.price;
                                BattleSlotUtil.measureDelta(this.selectedItem, this.mode == 1, this.statValues);
                        }
                        // With vibrationEnabled the class text comes from JobData.toChars;
                        // otherwise the names are joined with no separator.
                        if (Game2.vibrationEnabled) {
                                char[] description = JobData.toChars(this.selectedData);
                                this.descriptionLines = CharUtil.wrapLines(new String(description), Colors.referenceCharWidth() * 12 * 2);
                        } else {
                                String[] description2 = JobData.toJobNames(this.selectedData);
                                String text = new String();
                                for (int i = 0; i < description2.length; i++) {
                                        text = text + description2[i];
                                }
                                this.descriptionLines = CharUtil.wrapLines(text, Colors.referenceCharWidth() * 12 * 2);
                        }
                } else {
                        this.selectedItem = null;
                        this.selectedData = null;
                        this.quantity = 0;
                }
                if (this.shopMode == 0) {
                        if (canUseItem(this.selectedData, getValue())) {
                                Screen.getCurrent().setSoftkeyLabel(1, this.textTable[0][2]);
                        } else {
                                Screen.getCurrent().setSoftkeyLabel(1, "");
                        }
                }
        }

        @Override // unnamed.SelectionListener
        public void onEvent(Element view, int cmd, int x) {
                if (view == this.itemList) {
                        if (cmd == 10) {
                                bringToFront(this.itemList.getTab());
                                // An empty tab clears the selection and price and remeasures
                                // statValues.
                                if (this.itemList.getItemCount() <= 0) {
                                        this.selectedItem = null;
                                        this.selectedData = null;
                                        this.quantity = 0;
                                        BattleSlotUtil.measureSlotDelta(this.selectedItem, getValue(), this.mode == 1, this.statValues);
                                }
                                int value = getValue();
                                if (value != ItemIds.kindB3 && value != ItemIds.kindB8) {
                                        this.targetValues = normalCurve;
                                } else {
                                        this.targetValues = dimmedCurve;
                                }
                                // In sell mode, softkey 1 gets its label only for a selected
                                // kindA1 item.
                                if (this.shopMode == 1) {
                                        if (this.selectedItem != null && ((EquipInfo) this.selectedItem.item).kind == ItemIds.kindA1) {
                                                Screen.getCurrent().setSoftkeyLabel(1, this.textTable[0][1]);
                                        } else {
                                                Screen.getCurrent().setSoftkeyLabel(1, "");
                                        }
                                }
                        } else if (cmd == 2) {
                                getIndex();
                        } else if (cmd == 4) {
                                close();
                                CommandReader.applyCharacterStats(this.owner);
                        } else if (cmd == 1) {
                                if (this.itemList.getSelectedIndex() >= 0) {
                                        if (this.shopMode == 0) {
                                                SePlayer.instance.playByName("se_submit2");
                                                // Buying first checks bag room for one item, then
                                                // checks the price against money. Each failure shows
                                                // its message over the list instead of the quantity
                                                // dialog.
                                                if (!Game.instance.bag.canAdd(this.selectedData, 1)) {
                                                        this.messageDialog.setText(this.textTable[4][0]);
                                                        this.messageDialog.open(this.itemList);
                                                } else if (this.quantity > Game.instance.getMoney()) {
                                                        this.messageDialog.setText(this.textTable[5][0]);
                                                        this.messageDialog.open(this.itemList);
                                                } else {
                                                        // The quantity panel gets 0 for buying and 1 for
                                                        // selling. The dialog cursor starts on index 1, so
                                                        // the trade happens only after index 0 is chosen and
                                                        // confirmed.
                                                        this.quantityInput.setItems(0, new String[]{this.selectedData.name}, null, this.quantity);
                                                        this.confirmDialog.setContent(this.quantityInput);
                                                        this.confirmDialog.selectIndex(1);
                                                        this.confirmDialog.setDialogListener((SelectionListener) this);
                                                }
                                        } else if (this.shopMode == 1) {
                                                SePlayer.instance.playByName("se_submit2");
                                                // An equipped item is refused with a message instead
                                                // of the sale dialog.
                                                if (Game.instance.isEquipped(this.selectedItem)) {
                                                        this.messageDialog.setText(this.textTable[6][0]);
                                                        this.messageDialog.open(this.itemList);
                                                } else {
                                                        this.quantityInput.setItems(1, new String[]{this.selectedData.name}, null, this.quantity);
                                                        this.confirmDialog.setContent(this.quantityInput);
                                                        this.confirmDialog.selectIndex(1);
                                                        this.confirmDialog.setDialogListener((SelectionListener) this);
                                                }
                                        }
                                }
                        } else if (cmd == 9) {
                                // Try-on clears softkey 0 and shows an input-locked dialog while
                                // the shop loads the item; paint applies it and restores the
                                // label. Otherwise a detail popup is built, and if
                                // createItemDetail returns null nothing opens and a later cmd 9
                                // tries again.
                                if (this.shopMode == 0 && canUseItem(this.selectedData, getValue())) {
                                        // try the item on: paint() applies it once the shop data has loaded
                                        this.pendingItem = this.selectedData;
                                        SePlayer.instance.playByName("se_submit2");
                                        Screen.getCurrent().setSoftkeyLabel(0, "");
                                        this.closePending = true;
                                        this.infoDialog.open(this.itemList);
                                        SaveManager.instance.reset();
                                        this.shop.beginPurchase(this.pendingItem.itemId);
                                } else if (this.detailPopup == null) {
                                        this.detailPopup = UiMessages.createItemDetail(this.selectedItem);
                                        if (this.detailPopup != null) {
                                                this.detailPopup.setListener((SelectionListener) this);
                                                this.detailPopup.posY2 = this.insetTop + 180;
                                                this.detailPopup.setDialogListener((SelectionListener) this);
                                        }
                                }
                        }
                } else if (view == this.detailPopup) {
                        // 5 means the popup has finished, so it is released to let a new one open.
                        // 9 closes it.
                        if (cmd == 5) {
                                this.detailPopup.release();
                                this.detailPopup = null;
                        } else if (cmd == 9) {
                                this.detailPopup.close();
                        }
                } else if (view == this.confirmDialog && cmd == 1 && this.confirmDialog.getIndex() == 0) {
                        if (this.shopMode == 0) {
                                Game.instance.buyStack(this.quantity, this.selectedData, 1);
                        } else if (this.shopMode == 1) {
                                // After a sale the row may be gone, so the tab is rebuilt and the
                                // selection is read again.
                                Game.instance.buyItem(this.quantity, this.selectedItem, 1);
                                bringToFront(this.itemList.getTab());
                                getIndex();
                        }
                        SePlayer.instance.playByName("se_itembuy");
                }
        }

        @Override // unnamed.AnimatedWidget
        protected void paint(Canvas2 g) {
                // Waits for the shop table started in show. Once it is flushed, paint shows the
                // message, lists tab 0 and closes the locked dialog.
                if (this.refreshPending && this.shop.flushEntries()) {
                        CharUtil.showMessage(this.textTable[0][0], "");
                        this.refreshPending = false;
                        bringToFront(0);
                        this.infoDialog.close();
                }
                // Finishes try-on once the shop reports loaded as false.
                if (this.closePending && !this.shop.loaded) {
                        Screen.getCurrent().setSoftkeyLabel(0, this.textTable[0][0]);
                        this.closePending = false;
                        setOwnedItem(this.pendingItem);
                        this.infoDialog.close();
                }
                // alpha tracks the open/close progress and fades every frame sprite and the shared
                // sprite0 sheet.
                int alpha = scaleByProgress(255);
                int i2 = 0;
                while (true) {
                        int i3 = i2;
                        if (i3 >= this.frameSprites.length) {
                                break;
                        }
                        this.frameSprites[i3].setAlpha(alpha);
                        i2 = i3 + 1;
                }
                Icons.sprite0.setAlpha(alpha);
                setOpacity(alpha);
                this.layout.paintChild(this, g);
                if (getState() == 0) {
                        // ease the model parameters toward their targets
                        int i4 = 0;
                        while (true) {
                                int i5 = i4;
                                if (i5 >= this.animatedValues.length) {
                                        break;
                                }
                                float[] fArr = this.animatedValues;
                                int i6 = i5;
                                // Eases each parameter by frameInterval * 2 / 300 of its remaining
                                // gap. At a frameInterval of 30 that is 20% per frame, so -1
                                // moving toward 0 reads -0.8 and then -0.64.
                                fArr[i6] = fArr[i6] + (((this.targetValues[i4] - this.animatedValues[i4]) * Game2.frameInterval) * 2.0f) / 3.0f / 100.0f;
                                if (Math.abs(this.animatedValues[i4]) < 0.01f) {
                                        this.animatedValues[i4] = this.targetValues[i4];
                                }
                                i4 = i5 + 1;
                        }
                        PopupRenderer.drawCharacterModel(this.owner, this.owner.findAnim("Equipment"), (this.panelX - 12) - 4, this.insetTop - 24, 116, 72 + 116, 1.0f, this.animatedValues[0], this.animatedValues[1], this.animatedValues[2], this.animatedValues[3], this.animatedValues[4], g);
                }
                this.itemList.setOpacity(alpha);
                // Money line under the list: a label sprite, the amount drawn at x 95 and a unit
                // sprite after it.
                g.setTranslation(this.rightX - 78, this.topY + this.itemList.getHeight() + 2);
                g.drawTextureRegion(this.frameSprites[1], 0, 0, 0, 0, 25, 10);
                NumberRenderer.drawNumberDefault(Game.instance.getMoney(), 69 + 26, 0 + 10, 4, g);
                g.drawTextureRegion(this.frameSprites[1], 69 + 26 + 3, 1, 26, 0, 5, 10);
                // Price box: a 40-pixel left cap, a 93-pixel middle drawn by a transformed copy
                // from the source, and a 7-pixel right cap taken from source x 47.
                g.setTranslation((this.rightX + this.itemList.getWidth()) - 140, this.topY + this.itemList.getHeight());
                g.drawTextureRegion(this.frameSprites[0], 0, 0, 0, 0, 40, 25);
                g.drawTextureRegion(this.frameSprites[0], 40 + 93, 0, 47, 0, 7, 25);
                g.drawTextureTransformed(this.frameSprites[0], 40, 23, 93, 2, 40, 23, 1, 2);
                // The price label uses source row 30 in buy mode and row 40 in sell mode.
                if (this.shopMode == 0) {
                        g.drawTextureRegion(this.frameSprites[2], 32, 2, 0, 30, 34, 10);
                } else {
                        g.drawTextureRegion(this.frameSprites[2], 32, 2, 0, 40, 34, 10);
                }
                NumberRenderer.drawNumberDefault(this.quantity, 126, 0 + 10, 4, g);
                g.drawTextureRegion(this.frameSprites[1], 128, 1, 26, 0, 5, 10);
                // No differences are passed when nothing is selected.
                int[] diffs = this.selectedData != null ? this.statValues : null;
                PopupRenderer.drawDigitGrid(this.statBuffer, diffs, false, this.panelX + 76, this.insetTop + 127, this.frameSprites[7], g, alpha);
                // The detail box sits 65 pixels below the bottom of the list.
                drawDetails(this.panelX + 2, this.topY + this.itemList.getHeight() + 65, alpha, g);
                g.setTranslation(0, 0);
                Icons.sprite0.setAlpha(255);
        }

        @Override // unnamed.AnimatedWidget
        public void release() {
                super.release();
                IconCache.unloadAll();
                this.confirmDialog.release();
                this.confirmDialog = null;
                Icons.unloadGroup(13);
                Game2.runGcIfAllowed();
        }

        @Override // unnamed.AnimatedWidget
        public void show() {
                super.show();
                this.itemList.show();
                if (this.shopMode == 0) {
                        this.refreshPending = true;
                        this.infoDialog.open(this.itemList);
                        SaveManager.instance.reset();
                        this.shop.rebuildTable(0);
                } else {
                        bringToFront(0);
                        Screen.getCurrent().setSoftkeyLabel(1, this.textTable[0][1]);
                }
                RadialMenu.pathingOn = true;
                RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 2);
        }
}
