/*
 * Shows an equipment screen for the player actor, with a tabbed list of bag items of one equipment
 * kind, a preview of the actor model, a stat grid and a detail box for the highlighted item. Mode
 * 0 works on the main equipment set with category-1 items, and mode 1 works on the battle set with
 * category-2 items. The item list sends its events to onEvent, which keeps selectedItem, statSlots
 * and statValues current, and paint reads them every frame. Equipping waits on ItemWriter.isReady:
 * if the item is not ready yet, onEvent sets pendingRefresh and paint finishes the equip on a
 * later frame.
 */
package unnamed;

public class EquipPanel extends AnimatedWidget implements SelectionListener {
        /**
         * Item under the list cursor. It is null when the tab is empty or no cell is hit, and
         * drawDetails then draws only the empty frame.
         */
        private ItemStack selectedItem;
        /**
         * Class names of the selected item, wrapped to 24 reference character widths and drawn
         * beside the class icons.
         */
        private String[] descriptionLines;
        /**
         * Per-stat change the selected item would make in the active slot. measureSlotDelta fills
         * it, and the digit grid draws it as differences.
         */
        private int[] statValues;
        /**
         * Snapshot of the current stats, taken again after each equip. It is the base row of the
         * digit grid.
         */
        private int[] itemSlots;
        /**
         * Filled by measureDelta for the selected item. Entries 3 and 4 are the two numbers shown
         * in the detail box.
         */
        private int[] statSlots;
        /**
         * Five model-preview parameters eased each frame toward targetValues. Index 1 starts at -1
         * while normalCurve has 0 there, so the preview visibly settles when the panel opens.
         */
        private float[] animatedValues;
        private float[] targetValues;
        private String[] labelLines;
        /**
         * Set when a confirm had to wait for item data. paint clears it once ItemWriter.isReady
         * holds for pendingItem.
         */
        private boolean pendingRefresh;
        // 0: main equipment set, 1: battle set
        private int mode;
        private Actor owner;
        private String[][] textTable;
        private Texture2[] frameSprites;
        private OptionSelector itemList;
        private StatsPanel detailPopup;
        private DialogBox confirmDialog;
        private String lastText;
        /**
         * Item and slot kind saved at confirm time, so paint can finish the equip after loading.
         */
        private ItemStack pendingItem;
        private int pendingSlot;
        private Texture2 leftFrame;
        private Texture2 rightFrame;
        private Canvas2 leftFrameData;
        private Canvas2 rightFrameData;
        private final int rowHeight = 73;
        private final int rowCount = 5;
        private final int screenWidth = Screen.getScreenWidth();
        private final int panelWidth = 240;
        /**
         * Centers the 240-pixel panel; on a 320-pixel-wide screen panelX is (320 - 240) / 2 = 40.
         */
        private final int panelX = (this.screenWidth - this.panelWidth) / 2;
        private String[] tabNames;
        private int[] itemIds;
        /**
         * Target model parameters used for tabs whose id is kindB3 or kindB8. normalCurve is used
         * for every other tab.
         */
        private static final float[] dimmedCurve = {2.0f, -0.08f, -0.4f, 10.0f, 0.0f};
        private static final float[] normalCurve = {4.0f, 0.0f, 0.0f, 10.0f, 10.0f};

        public EquipPanel(int mode) {
                this.selectedItem = null;
                this.descriptionLines = null;
                this.statValues = new int[9];
                this.itemSlots = new int[9];
                this.statSlots = new int[9];
                this.animatedValues = new float[]{4.0f, -1.0f, 0.0f, 10.0f, 10.0f};
                this.targetValues = normalCurve;
                this.labelLines = new String[2];
                this.pendingRefresh = false;
                this.mode = mode;
                this.owner = PlayerActor.instance;
                this.textTable = Strings.getStrings(10);
                Game2.runGcIfAllowed();
                Icons.loadGroup(10);
                this.frameSprites = Icons.getGroup(10);
                // Two 73 by 5 textures, sized like rowHeight and rowCount, each filled with a
                // gradient from its own palette. release ends their canvases and deletes them.
                this.leftFrame = Texture2.create(73, 5);
                this.leftFrameData = this.leftFrame.getCanvas();
                CharUtil.drawMultiGradient(this.leftFrame, this.leftFrameData, ItemIds.paletteA);
                this.rightFrame = Texture2.create(73, 5);
                this.rightFrameData = this.rightFrame.getCanvas();
                CharUtil.drawMultiGradient(this.rightFrame, this.rightFrameData, ItemIds.paletteB);
                MenuItem2 icon = new MenuItem2(this.frameSprites[0], 0, 0, 37, 13);
                this.layout = new TitleBarPanel(icon, 11);
                this.layout.apply(this);
                this.alwaysPaint = true;
                resetToStart();
                setDuration(300);
                setEdges(6, 0, 6, 0);
                IconCache.loadSheets();
                // Mode 0 has seven tabs ending with kindB6 and kindB7, and mode 1 has six ending
                // with kindB8. tabNames and itemIds share tab indexes, which getValue relies on.
                if (mode == 0) {
                        this.tabNames = this.textTable[2];
                        this.itemIds = new int[]{ItemIds.kindB1, ItemIds.kindB2, ItemIds.kindB3, ItemIds.kindB4, ItemIds.kindB5, ItemIds.kindB6, ItemIds.kindB7};
                } else {
                        this.tabNames = this.textTable[3];
                        this.itemIds = new int[]{ItemIds.kindB1, ItemIds.kindB2, ItemIds.kindB3, ItemIds.kindB4, ItemIds.kindB5, ItemIds.kindB8};
                }
                this.itemList = new OptionSelector(this.tabNames, 6, new ListFrameRenderer2(), 145, 2);
                this.itemList.height += 5;
                // Right-aligns the list one pixel inside the panel's right edge. With a 320
                // screen, panelX 40 and a 120-wide list, x is 320 - 40 - 120 - 1 = 159.
                this.itemList.setPosition(this.screenWidth - this.panelX - this.itemList.getWidth() - 1, this.insetTop + 7);
                this.itemList.setDuration(200);
                this.itemList.setEdges(6, 0, 6, 0);
                this.itemList.setListener((SelectionListener) this);
                this.itemList.alwaysPaint = true;
                this.itemList.wrapAround = true;
                addChild(this.itemList);
                this.itemList.setSelected(0);
                // Takes the baseline stats before any change, so the grid shows differences from
                // the equipment as it stands.
                BattleSlotUtil.snapshotStats(this.itemSlots);
                if (mode == 0) {
                        // Only mode 0 refreshes skill status from the main set here; confirmEquip
                        // repeats this after each main-set equip.
                        getIndex();
                }
        }

        /**
         * Refills the list for a tab with bag items. An item is kept only if its category matches
         * the mode (1 for mode 0, 2 for mode 1) and its kind equals ItemIds.mapKind of the tab's
         * id. The EquipInfo cast is reached only after the category test passes, and cells hide
         * the stack count.
         */
        private void bringToFront(int tab) {
                this.itemList.clearItems();
                int slotFilter = ItemIds.mapKind(this.itemIds[tab]);
                ItemBag bag = Game.instance.bag;
                for (int i = 0; i < bag.size(); i++) {
                        ItemStack instance = bag.getItem(i);
                        if ((this.mode == 0 && ItemIds.getItemCategory(instance.item) == 1 || this.mode == 1 && ItemIds.getItemCategory(instance.item) == 2) && ((EquipInfo) instance.item).kind == slotFilter) {
                                ItemCell container = new ItemCell(instance, 129, 12);
                                container.showCount = false;
                                this.itemList.addItem((Object) container);
                        }
                }
        }

        /**
         * Draws the detail box at x, y: the left, top and bottom edges of a 77-pixel-high frame,
         * plus a sprite closing its right side. For a selected item it then draws the icon, the
         * two statSlots numbers, class flags, minimum rank, class names and wrapped description.
         * The canvas translation is left set, and paint resets it.
         */
        private void drawDetails(int x, int y, int alpha, Canvas2 g) {
                g.setTranslation(x, y);
                g.setMode(Colors.colorMoss);
                g.fillRect(0, 0, 0, 77);
                g.fillRect(0, 0, 222, 0);
                g.fillRect(0, 77, 222, 77);
                g.drawTexture(this.frameSprites[2], 223, 0);
                if (this.selectedItem != null) {
                        int cellX = this.statSlots[3];
                        int cellY = this.statSlots[4];
                        EquipInfo equipment = (EquipInfo) this.selectedItem.item;
                        g.setMode(Colors.colorForest);
                        g.fillRect(8, 16, 205, 16);
                        g.fillRect(8, 46, 205, 46);
                        MenuItem2 icon = IconCache.getKeyIcon(equipment.kind, equipment.noStack);
                        // The icon is placed from this panel's posX and posY plus 3, not from x
                        // and y.
                        icon.posX = this.posX + 3;
                        icon.posY = this.posY + 3;
                        icon.setOpacity(alpha);
                        icon.draw(g);
                        g.drawTextureRegion(this.frameSprites[7], 15 + 5, 4, 0, 24 + 6, 15 + 1, 10);
                        NumberRenderer.drawNumberAt(cellX, 47, 6, 0, 0, g);
                        g.drawTextureRegion(this.frameSprites[7], 60 + 10, 4, 0, 30 + 10, 15 + 1, 10);
                        NumberRenderer.drawNumberAt(cellY, 97, 6, 0, 0, g);
                        g.drawTextureRegion(this.frameSprites[6], 4, 21, 0, 30, 39, 10);
                        EquipInfo equipment2 = (EquipInfo) this.selectedItem.item;
                        int iconRow = 80;
                        // Bit 1 of classBits switches the first flag icon from sprite row 80 to
                        // row 70; bit 2 does the same for the second icon.
                        if ((equipment2.classBits & 1) != 0) {
                                iconRow = 70;
                        }
                        g.drawTextureRegion(this.frameSprites[6], 47, 21, 0, iconRow, 8, 10);
                        int iconRow2 = 80;
                        if ((equipment2.classBits & 2) != 0) {
                                iconRow2 = 70;
                        }
                        g.drawTextureRegion(this.frameSprites[6], 47 + 10, 21, 16, iconRow2, 9, 10);
                        g.drawTextureRegion(Icons.sprite0, 47 + 25, 23, 50, NumberRenderer.layout[4][1], 6, 7);
                        g.drawTextureRegion(this.frameSprites[6], 47, 21 + 10, 0, 60, 11, 10);
                        NumberRenderer.drawNumberFlagged(equipment2.minRank, 47 + 12, 21 + 14, 0, 0, false, g);
                        if (this.descriptionLines != null) {
                                g.setMode(Colors.colorWhite);
                                int i = 0;
                                while (true) {
                                        int i2 = i;
                                        if (i2 >= this.descriptionLines.length) {
                                                break;
                                        }
                                        g.drawString(this.descriptionLines[i2], 86 - 6, Colors.font.getAscent() + 14 + 6 + (i2 * 12));
                                        i = i2 + 1;
                                }
                        }
                        // Runs whenever an item is selected; drawDescription itself skips null or
                        // empty text.
                        drawDescription(this.selectedItem.item.description, g);
                }
        }

        /**
         * Equips item into the slot of slotKind. It returns without effect only when the item
         * fails Inventory.matches for the owner and is not already the item in that slot of the
         * main set or the battle set. Mode 0 writes the main set and refreshes skill status, while
         * mode 1 moves the item within the battle set and reapplies character stats. Both modes
         * then recompute Stats.current from both sets, take a new itemSlots snapshot and remeasure
         * statValues, so the grid shows the new baseline.
         */
        private void confirmEquip(ItemStack item, int slotKind) {
                if (!Inventory.matches((EquipInfo) item.item, this.owner) && Game.instance.equipment.get(slotKind) != item && Game.instance.battleSet.get(slotKind) != item) {
                        return;
                }
                SePlayer.instance.playByName("se_submit2");
                if (this.mode == 0) {
                        Game.instance.equipment.put(item, slotKind);
                        getIndex();
                } else {
                        BattleSlotUtil.moveSlot(Game.instance.battleSet, item, slotKind);
                        CommandReader.applyCharacterStats(this.owner);
                }
                CommandReader.applyEquipmentStats(this.owner, Stats.current, Game.instance.equipment.toArray(), Game.instance.battleSet, true);
                BattleSlotUtil.snapshotStats(this.itemSlots);
                BattleSlotUtil.measureSlotDelta(this.selectedItem, getValue(), this.mode == 1, this.statValues);
        }

        /**
         * Draws description wrapped to 36 reference character widths, one font line apart starting
         * near y 53. The wrap is cached in labelLines and keyed by lastText. Since lastText starts
         * null, the first non-empty text always replaces the initial two-slot array before it is
         * read.
         */
        private void drawDescription(String description, Canvas2 g) {
                if (description != null && description.length() > 0) {
                        // re-wrap only when the text changes
                        if (!description.equals(this.lastText)) {
                                this.lastText = description;
                                this.labelLines = CharUtil.wrapText(description, Colors.referenceCharWidth() * 36, true);
                        }
                        g.setMode(Colors.colorWhite);
                        for (int i = 0; i < this.labelLines.length; i++) {
                                g.drawString(this.labelLines[i], 5, Colors.font.getLineHeight() * i + 53 + Colors.font.getAscent() - 2);
                        }
                }
        }

        /**
         * Tab id of the active tab; the tab index also indexes itemIds.
         */
        private int getValue() {
                return this.itemIds[this.itemList.getTab()];
        }

        /**
         * Recomputes the owner's skill status from the main equipment items and the core level
         * found by ItemWriter.findCoreLevel.
         */
        private void getIndex() {
                EquipInfo[] equipped = Game.instance.equipment.toItems();
                int level = ItemWriter.findCoreLevel(Game.instance.equipment);
                CommandReader.applySkillStatus(this.owner, equipped, level, null);
        }

        @Override // unnamed.SelectionListener
        public void onEvent(Element view, int cmd, int x) {
                if (view != this.itemList) {
                        // The popup reports 5 when it is done. It is released and dropped so that
                        // cmd 9 can open a new one.
                        if (view == this.detailPopup && cmd == 5) {
                                this.detailPopup.release();
                                this.detailPopup = null;
                                return;
                        }
                        return;
                }
                if (cmd == 2) {
                        ItemCell container = (ItemCell) this.itemList.getItem(x);
                        if (container != null) {
                                this.selectedItem = container.getItem();
                                // With vibrationEnabled the class text comes from JobData.toChars;
                                // otherwise the names from toJobNames are joined with no
                                // separator. Both are wrapped to 24 reference character widths.
                                if (Game2.vibrationEnabled) {
                                        char[] description = JobData.toChars((EquipInfo) this.selectedItem.item);
                                        this.descriptionLines = CharUtil.wrapLines(new String(description), Colors.referenceCharWidth() * 12 * 2);
                                } else {
                                        String[] description2 = JobData.toJobNames((EquipInfo) this.selectedItem.item);
                                        String text = new String();
                                        for (int i = 0; i < description2.length; i++) {
                                                text = text + description2[i];
                                        }
                                        this.descriptionLines = CharUtil.wrapLines(new String(text), Colors.referenceCharWidth() * 12 * 2);
                                }
                        } else {
                                this.selectedItem = null;
                        }
                        // Both measurements run even with a null selection, so the detail numbers
                        // and the grid follow the cursor onto empty rows.
                        BattleSlotUtil.measureDelta(this.selectedItem, this.mode == 1, this.statSlots);
                        BattleSlotUtil.measureSlotDelta(this.selectedItem, getValue(), this.mode == 1, this.statValues);
                } else if (cmd == 10) {
                        bringToFront(this.itemList.getTab());
                        // An empty tab clears the selection and remeasures, so the grid drops the
                        // previous tab's differences.
                        if (this.itemList.getItemCount() <= 0) {
                                this.selectedItem = null;
                                BattleSlotUtil.measureSlotDelta(this.selectedItem, getValue(), this.mode == 1, this.statValues);
                        }
                        int value = getValue();
                        if (value == ItemIds.kindB3 || value == ItemIds.kindB8) {
                                this.targetValues = dimmedCurve;
                        } else {
                                this.targetValues = normalCurve;
                        }
                        // Softkey 1 gets its label only in mode 0 with an item selected, which
                        // matches the test cmd 9 uses to open the popup.
                        if (this.selectedItem != null && this.mode == 0) {
                                Screen.getCurrent().setSoftkeyLabel(1, this.textTable[0][0]);
                        } else {
                                Screen.getCurrent().setSoftkeyLabel(1, "");
                        }
                } else if (cmd == 9) {
                        if (this.selectedItem != null && this.mode == 0) {
                                if (this.detailPopup == null) {
                                        this.detailPopup = new StatsPanel(this.selectedItem, getValue());
                                        this.detailPopup.setListener((SelectionListener) this);
                                        this.itemList.addChild(this.detailPopup);
                                        this.detailPopup.show();
                                }
                        }
                } else if (cmd == 1) {
                        // The slot is taken from the active tab at confirm time, so a later tab
                        // switch does not change where a delayed equip lands.
                        this.pendingItem = ((ItemCell) this.itemList.getItem(x)).getItem();
                        this.pendingSlot = getValue();
                        if (ItemWriter.isReady(this.pendingItem)) {
                                confirmEquip(this.pendingItem, this.pendingSlot);
                        } else {
                                // wait for the item data, paint() finishes the equip
                                this.pendingRefresh = true;
                                // This input-locked dialog stays up until paint sees the item
                                // ready and closes it. pendingItemId tells the game which item to
                                // load.
                                this.confirmDialog = UiMessages.createPositionedTextBox(0, 0, this.textTable[1][0], this, this);
                                this.confirmDialog.inputLocked = true;
                                SaveManager.instance.reset();
                                Game.instance.pendingItemId = this.pendingItem.item.itemId;
                        }
                } else if (cmd == 4) {
                        // Closing also clears softkey 1 and reapplies the owner's character stats.
                        close();
                        Screen.getCurrent().setSoftkeyLabel(1, "");
                        CommandReader.applyCharacterStats(this.owner);
                }
        }

        @Override // unnamed.AnimatedWidget
        protected void paint(Canvas2 g) {
                // Finishes a delayed equip. This check is polled every frame until the item's data
                // is ready.
                if (this.pendingRefresh && ItemWriter.isReady(this.pendingItem)) {
                        this.pendingRefresh = false;
                        this.confirmDialog.close();
                        confirmEquip(this.pendingItem, this.pendingSlot);
                }
                // alpha follows the open/close progress from 0 to 255. It is pushed to the list,
                // every frame sprite and the shared sprite0 sheet.
                int alpha = scaleByProgress(255);
                this.itemList.setOpacity(alpha);
                int i = 0;
                while (true) {
                        int i2 = i;
                        if (i2 >= this.frameSprites.length) {
                                break;
                        }
                        this.frameSprites[i2].setAlpha(alpha);
                        i = i2 + 1;
                }
                Icons.sprite0.setAlpha(alpha);
                setOpacity(alpha);
                this.layout.paintChild(this, g);
                // The model preview and its easing run only in state 0.
                if (getState() == 0) {
                        // ease the model parameters toward their targets
                        int i3 = 0;
                        while (true) {
                                int i4 = i3;
                                if (i4 >= this.animatedValues.length) {
                                        break;
                                }
                                float[] fArr = this.animatedValues;
                                int i5 = i4;
                                // Each parameter moves frameInterval * 2 / 300 of its remaining
                                // gap per frame. At a frameInterval of 30 that is 20%, so index 1
                                // going from -1 toward 0 reads -0.8 and then -0.64.
                                fArr[i5] = fArr[i5] + (((this.targetValues[i4] - this.animatedValues[i4]) * Game2.frameInterval) * 2.0f) / 3.0f / 100.0f;
                                if (Math.abs(this.animatedValues[i4]) < 0.01f) {
                                        this.animatedValues[i4] = this.targetValues[i4];
                                }
                                i3 = i4 + 1;
                        }
                        PopupRenderer.drawCharacterModel(this.owner, this.owner.findAnim("Equipment"), this.panelX, this.insetTop - 10, 94, 62 + 94, 1.0f, this.animatedValues[0], this.animatedValues[1], this.animatedValues[2], this.animatedValues[3], this.animatedValues[4], g);
                }
                // Grid of current stats with the selected item's differences, drawn below the
                // model.
                PopupRenderer.drawDigitGrid(this.itemSlots, this.statValues, true, this.panelX + 76, this.insetTop + 111, this.frameSprites[7], g, alpha);
                drawDetails(this.panelX + 2, this.insetTop + 146, alpha, g);
                g.setTranslation(0, 0);
                // sprite0 is a static sheet, so its alpha is restored to full and later drawing
                // elsewhere is not faded.
                Icons.sprite0.setAlpha(255);
        }

        @Override // unnamed.AnimatedWidget
        public void release() {
                IconCache.unloadAll();
                this.frameSprites = null;
                Icons.unloadGroup(10);
                this.leftFrameData.end();
                this.leftFrameData = null;
                this.leftFrame.delete();
                this.leftFrame = null;
                this.rightFrameData.end();
                this.rightFrameData = null;
                this.rightFrame.delete();
                this.rightFrame = null;
                Game2.runGcIfAllowed();
        }

        @Override // unnamed.AnimatedWidget
        public void show() {
                super.show();
                this.itemList.show();
        }
}
