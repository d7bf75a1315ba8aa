/*
 * Runs a storage and shop screen whose server requests all go through one StorageRecord view
 * model, with results picked up in paint. show() waits for the inventory to report saved, then
 * starts the first request. Each request sets one pending flag and opens a wait box. Each later
 * frame in paint checks the model's task and result code, clears that flag, and opens the dialog
 * or menu for the next step. onEvent routes each widget's events by comparing the source with the
 * stored widget fields. Menu state such as groupId, subId, sortOrder, currentPage, selectedSlot
 * and the pending item fields is shared between onEvent, paint and the helpers, so the order in
 * which dialogs are opened matters.
 */
package unnamed;

public class ShopMenu2 extends Group implements SelectionListener {

    /**
     * Width of the page counter label in the header: fifteen reference characters.
     */
    private static final int labelWidth = UiTheme.referenceCharWidth() * 15;
    /**
     * Main menu entries. Codes below 32 are used directly as a groupId and as an index into
     * commandLabels. Codes 32 to 34 open subMenus[code - 32]. Codes of 1000 and up take their
     * label from menuText[27][code - 1000] and set subId to code - 1000. For example, 1002 gives
     * subId 2 and groupId 0.
     */
    private static final int[] menuIds = { 0, 32, 33, 34, 10, 28, 1002, 1003, 1001 };
    /**
     * One row per sub menu; subMenus[k] is built from row k. Each value is an index into
     * commandLabels for the label and becomes groupId when chosen. The first value of each row is
     * chosen like any other entry.
     */
    private static int[][] itemGroups = { { 29, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 30, 11, 12, 13, 14, 15 }, { 31, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27 } };
    /**
     * Set once a failure dialog has been opened. From then on paint treats no further request
     * result as finished.
     */
    private boolean errorShown;
    /**
     * True from show() until paint sees Inventory2 report saved, which triggers the first load.
     */
    private boolean waitingReady;
    /**
     * buyPending through savePending, plus listDirty and equipPending, each mark one outstanding
     * viewModel request. paint handles at most one of them per frame, in its else-if order.
     */
    private boolean buyPending;
    private boolean sellPending;
    private boolean useItemPending;
    private boolean savePending;
    /**
     * Category and target id passed with the pending item to beginRestore. sendKind also picks the
     * tag line in the confirmation card.
     */
    private int sendKind;
    private int sendTargetId;
    /**
     * Number of pages reported by the last grid result (viewModel.level), not the number of rows
     * on the current page.
     */
    private int itemCount;
    private int shopEntryCount;
    private ItemStack[] shopItems;
    private int[] shopPrices;
    private String[] shopLabels;
    private int[] shopCounts;
    private byte[] shopLevels;
    /**
     * Zero-based page shown in the selector. The page label shows it plus one.
     */
    private int currentPage;
    private int groupId;
    private int sortOrder;
    private int subId;
    /**
     * Row of the item being bought, saved when its purchase card opens and read again by
     * confirmPurchase and the result handling.
     */
    private int pendingItemIndex;
    private boolean canEquipSelected;
    /**
     * Frame counter driving the pulse of the slot arrows in draw; it only advances while those
     * arrows are drawn.
     */
    private int arrowTick;
    /**
     * Set while a page or grid request is outstanding; it also blocks further page changes until
     * the result arrives.
     */
    private boolean listDirty;
    private boolean equipPending;
    /**
     * Number of result entries copied from the model after the first load; showNextResult steps
     * through them.
     */
    private int slotCount;
    private ItemType[] stockItems;
    private int[] stockCounts;
    private int[] capacities;
    private String[] titles;
    /**
     * Entry currently shown by showNextResult. Reset to -1 before the first call so the first step
     * shows entry 0.
     */
    private int slotIndex;
    /**
     * Number of storage slots, taken from SystemData. The slot arrays below are all this length
     * and indexed by slot number.
     */
    private int slotTotal;
    private boolean[] slotUnlocked;
    private ItemStack[] slotItems;
    private int[] slotPrices;
    private byte[] slotFlags;
    private String[] slotLabels;
    private String[] slotNames;
    private long[] slotTimes;
    /**
     * Slot shown in the slot detail. beginSetData and beginRestore send it as selectedSlot + 1.
     */
    private int selectedSlot;
    private ItemStack pendingItem;
    private int pendingCount;
    /**
     * Value last reported by the player id widget. It is shown in the price position of the send
     * card and passed to beginRestore.
     */
    private int pendingDigit;
    private ItemSelectMenu2 itemSelectMenu;
    private DialogBox actionBox;
    private PlayerIdWidget playerIdWidget;
    private DialogBox confirmBox;
    private DialogBox waitBox;
    private DialogBox messageBox;
    private DialogBox tooltipBox;
    private ItemListWindow itemListWindow = null;
    private ChatEvent chatEvent = null;
    private String infoFileName = "st_info.txt";
    private String[][] menuText;
    private String[] commandLabels;
    private String[] optionLabels;
    private String[] choiceLabels;
    private String[][] choiceValues;
    private TextBox textBox;
    private ChoiceScreen dialogList;
    private TextLabel2 goldLabel;
    private TextLabel2 pageLabel;
    private OptionSelector itemSelector;
    private TextLabel2 goldValue;
    private TextLabel2 costLabel;
    private TextLabel2 capacityLabel;
    private SelectList mainMenu;
    private SelectList[] subMenus;
    private SelectList sortMenu;
    private SelectList panelMenu;
    private SelectList storeMenu;
    private SelectList listMenu;
    /**
     * Holds both the request calls and their results. Fields read after a result are only valid
     * once task is null.
     */
    private StorageRecord viewModel;
    /**
     * Horizontal 160-pixel line used as a spacer element inside cards.
     */
    private LineShape emptyCell = new LineShape(0, 0, 160, 0, UiTheme.colorSage, 1);

    public ShopMenu2() {
        // Sprite groups 5 and 20 loaded here are unloaded again in release().
        GameEngine.runGcIfAllowed();
        SpriteBank.loadGroup(5);
        SpriteBank.loadGroup(20);
        this.menuText = MiscUtil.loadTable("ui/txt/st_menu.txt", FileSystem.getInstance());
        // Rows of st_menu.txt are used by fixed index throughout this class. Rows 0 to 5 feed the
        // choice screen and menus, and row 6 holds the shared labels and the currency suffix at
        // [6][6].
        this.commandLabels = this.menuText[0];
        this.optionLabels = this.menuText[1];
        this.choiceLabels = this.menuText[2];
        // Each row from 3 to 5 gives the values for one choice label, in the same order as
        // choiceLabels.
        this.choiceValues = new String[][] { this.menuText[3], this.menuText[4], this.menuText[5] };
        this.textBox = GameContext2.instance.topBar;
        // The top choice screen; this class is both listener arguments. Its event 1 with value 0
        // or 1 starts the slot load or opens the main menu.
        this.dialogList = new ChoiceScreen(this.choiceLabels, this.choiceValues, this.infoFileName, this, this);
        this.dialogList.setFlags(new boolean[] { true, true, false, false });
        int lineHeight = UiTheme.font.getLineHeight();
        this.goldLabel = new TextLabel2("", lineHeight * 16, lineHeight);
        this.goldLabel.alignment = 96;
        this.pageLabel = new TextLabel2("1/1", labelWidth, lineHeight);
        this.pageLabel.alignment = 96;
        LinearContainer header = new LinearContainer(new Object[] { this.goldLabel, this.pageLabel }, new int[] { 1 }, 1, 1);
        FramedPanel selectorFrame = new FramedPanel(28, 42);
        int[] margins = selectorFrame.getMargins();
        // The option width is the 208-pixel content area plus the frame's left and right margins.
        int optionWidth = margins[2] + 208 + margins[3];
        OptionSelector selector = new OptionSelector(new Object[] { header }, 8, selectorFrame, optionWidth, 0);
        // Moves the text above the header by the header height plus one pixel.
        selector.textOffsetY = -(header.getHeight() + 1);
        selector.barOffsetY = -14;
        selector.arrowInsetLeft = margins[2];
        selector.arrowInsetRight = margins[3];
        selector.setWidth(192);
        selector.orientation = 1;
        // Centres the item selector on screen after its width is fixed at 192.
        selector.setPosition((CurrentFrame.getScreenWidth() - selector.getWidth()) / 2, (CurrentFrame.getScreenHeight() - selector.getHeight()) / 2);
        selector.setListener(this);
        this.add(selector);
        this.itemSelector = selector;
        int valueWidth = lineHeight * 5;
        this.goldValue = new TextLabel2(null, valueWidth, lineHeight);
        this.costLabel = new TextLabel2(null, valueWidth, lineHeight);
        this.capacityLabel = new TextLabel2(null, valueWidth, lineHeight);
        this.capacityLabel.alignment = 4;
        this.costLabel.alignment = 4;
        this.goldValue.alignment = 4;
        // The longest of the three footer captions sets the padding of each row, so the value
        // labels line up.
        int maxLen = GeneralUtil.maxOf(new int[] { this.menuText[6][0].length(), this.menuText[6][1].length(), this.menuText[6][2].length() });
        int charWidth = UiTheme.referenceCharWidth();
        // Language index 0 pads with two reference characters per missing caption character, other
        // languages with one. Example: captions of lengths 4, 3 and 5 give maxLen 5, so the gold
        // row pads (5 - 4) * colWidth + 12 pixels.
        int colWidth = (LanguageSettings.getIndex() == 0 ? 2 : 1) * charWidth;
        // goldValue, costLabel and capacityLabel are created once and reused in these rows and
        // again in the purchase card built in onEvent.
        LinearContainer goldRow = new LinearContainer(new Object[] { this.menuText[6][0], this.goldValue, this.menuText[6][6] }, new int[] { (maxLen - this.menuText[6][0].length()) * colWidth + 12, 5 });
        LinearContainer costRow = new LinearContainer(new Object[] { this.menuText[6][1], this.costLabel, this.menuText[6][6] }, new int[] { (maxLen - this.menuText[6][1].length()) * colWidth + 12, 5 });
        LinearContainer capacityRow = new LinearContainer(new Object[] { this.menuText[6][2], this.capacityLabel }, new int[] { colWidth * (maxLen - this.menuText[6][2].length()) + 12 });
        this.itemSelector.footerView = new LinearContainer(new Object[] { goldRow, costRow, capacityRow }, new int[] { 1 }, 1, 0);
        // Labels come from menuText[27] for codes of 1000 and up, and from commandLabels
        // otherwise, matching the lookup onEvent repeats when setting the header text.
        String[] mainLabels = new String[menuIds.length];
        for (int k = 0; k < mainLabels.length; k++) {
            if (menuIds[k] >= 1000) {
                mainLabels[k] = this.menuText[27][menuIds[k] - 1000];
            } else {
                mainLabels[k] = this.commandLabels[menuIds[k]];
            }
        }
        // Label table for the sub menus, built in the same shape as itemGroups.
        String[][] groupLabels = new String[itemGroups.length][];
        for (int k = 0; k < groupLabels.length; k++) {
            groupLabels[k] = new String[itemGroups[k].length];
            for (int j = 0; j < groupLabels[k].length; j++) {
                groupLabels[k][j] = this.commandLabels[itemGroups[k][j]];
            }
        }
        FramedPanel menuFrame = new FramedPanel(16, 0);
        // Placement 0 puts the main menu at the left edge; the sub menus are centred and the sort
        // menu sits bottom right.
        this.mainMenu = this.createMenu(mainLabels, this.menuText[6][3], menuFrame, 0);
        this.subMenus = new SelectList[itemGroups.length];
        for (int k = 0; k < itemGroups.length; k++) {
            // The caption for sub menu k is commandLabels[k + 32], the same index its main menu
            // code uses.
            this.subMenus[k] = this.createMenu(groupLabels[k], this.commandLabels[k + 32], menuFrame, 1);
        }
        this.sortMenu = this.createMenu(this.optionLabels, this.menuText[6][4], menuFrame, 2);
        // The three send-method menus are built inline instead of through createMenu. The panel
        // menu sits at the left and is vertically centred; the store and list menus sit at the
        // right edge.
        this.panelMenu = new SelectList(this.menuText[28], menuFrame);
        this.panelMenu.setWidth(208);
        this.panelMenu.setEdges(4, 4, 3, 0);
        this.panelMenu.setListener(this);
        // Position is computed after setWidth and setEdges so getHeight reflects the final layout.
        this.panelMenu.setPosition(2, (CurrentFrame.getScreenHeight() - this.panelMenu.getHeight()) / 2);
        this.panelMenu.alwaysPaint = true;
        this.panelMenu.labelOffset = 2;
        TextLabel2 panelCaption = new TextLabel2(this.menuText[29][0], this.panelMenu.getWidth() - 10, UiTheme.font.getLineHeight());
        panelCaption.alignment = 96;
        this.panelMenu.setHeaderView(panelCaption);
        this.add(this.panelMenu);
        // Store menu: entry 0 sends with category 2; any other entry opens a ChatEvent picked up
        // later in draw.
        this.storeMenu = new SelectList(this.menuText[30], menuFrame);
        this.storeMenu.setWidth(208);
        this.storeMenu.setEdges(4, 8, 3, 0);
        this.storeMenu.setListener(this);
        this.storeMenu.setPosition(CurrentFrame.getScreenWidth() - this.storeMenu.getWidth() - 2, (CurrentFrame.getScreenHeight() - this.storeMenu.getHeight()) / 2);
        this.storeMenu.alwaysPaint = true;
        this.storeMenu.labelOffset = 2;
        TextLabel2 storeCaption = new TextLabel2(this.menuText[29][1], this.storeMenu.getWidth() - 10, UiTheme.font.getLineHeight());
        storeCaption.alignment = 96;
        this.storeMenu.setHeaderView(storeCaption);
        this.add(this.storeMenu);
        // List menu: entry 0 sends with category 3; any other entry opens an ItemListWindow.
        this.listMenu = new SelectList(this.menuText[31], menuFrame);
        this.listMenu.setWidth(208);
        this.listMenu.setEdges(4, 8, 3, 0);
        this.listMenu.setListener(this);
        this.listMenu.setPosition(CurrentFrame.getScreenWidth() - this.listMenu.getWidth() - 2, (CurrentFrame.getScreenHeight() - this.listMenu.getHeight()) / 2);
        this.listMenu.alwaysPaint = true;
        this.listMenu.labelOffset = 2;
        TextLabel2 listCaption = new TextLabel2(this.menuText[29][2], this.listMenu.getWidth() - 10, UiTheme.font.getLineHeight());
        listCaption.alignment = 96;
        this.listMenu.setHeaderView(listCaption);
        this.add(this.listMenu);
        // Created last; nothing is requested until show() and the first paint after Inventory2
        // reports saved.
        this.viewModel = new StorageRecord();
    }

    /**
     * Opens a positioned text box with this as both listener arguments. onEvent later dispatches
     * messageBox events on returnCode values 1, 2, 3, 4, 5, 7, 9 and 11, the same numbers passed
     * as kind at the call sites.
     */
    private DialogBox createDialog(int mode, int kind, Object content) {
        // Kinds 1 and 2 lead to logout or hiding the screen in onEvent, so the choice screen
        // behind them is disabled first.
        if (kind == 1 || kind == 2) {
            this.dialogList.enabled = false;
        }
        return UiMessages.createPositionedTextBox(mode, kind, content, this, this);
    }

    /**
     * Builds one captioned list menu, registers this as listener and adds it to this group.
     * Placement 0 is top left, 1 is centred, 2 is bottom right above the top bar text box.
     */
    private SelectList createMenu(String[] labels, String title, FramedPanel panel, int placement) {
        SelectList menu = new SelectList(labels, panel);
        menu.setWidth(208);
        // After the fixed 208 width is applied, a reported width under 120 is raised to 120.
        if (menu.getWidth() < 120) {
            menu.width = 120;
        }
        menu.alwaysPaint = true;
        menu.labelOffset = 2;
        switch (placement) {
            case 0:
                menu.setPosition(2, 50);
                break;
            case 1:
                menu.setPosition((CurrentFrame.getScreenWidth() - menu.getWidth()) / 2, (CurrentFrame.getScreenHeight() - menu.getHeight()) / 2);
                // posY2 is capped at 70 for centred menus, and at 90 below for the right-hand
                // placement.
                if (menu.posY2 > 70) {
                    menu.posY2 = 70;
                }
                break;
            case 2:
                // Placement 2 places the menu bottom right, raised by the text box height.
                menu.setPosition(CurrentFrame.getScreenWidth() - menu.getWidth() - 2, CurrentFrame.getScreenHeight() - menu.getHeight() - this.textBox.getHeight());
                if (menu.posY2 > 90) {
                    menu.posY2 = 90;
                }
        }
        menu.setEdges(4, 8, 3, 0);
        menu.setListener(this);
        TextLabel2 caption = new TextLabel2(title, menu.getWidth() - 10, UiTheme.font.getLineHeight());
        caption.alignment = 96;
        menu.setHeaderView(caption);
        this.add(menu);
        return menu;
    }

    /**
     * Builds the vertical card used by several dialogs. A null name, a negative price or a
     * negative flags value drops that row. extra is either one element or a String[] whose lines
     * are appended. Example: createItemCard(null, -1, -1, -1, null, null, panel) yields only the
     * header, the spacer and the panel.
     */
    private LinearContainer createItemCard(String name, int count, int price, int flags, String subject, String detail, Object extra) {
        String header = this.menuText[6][7];
        // With more than one slot, the header gets the one-based slot number, for example slot
        // index 2 adds 3.
        if (this.slotTotal > 1) {
            header = header + (this.selectedSlot + 1);
        }
        MenuItem nameItem;
        // The count is followed by the suffix from menuText[39][0].
        if (name != null) {
            nameItem = new MenuItem(null, name, count + this.menuText[39][0], 132);
        } else {
            nameItem = null;
        }
        String countText;
        // Price 0 still shows "0" plus the currency suffix; only negatives hide the row.
        if (price >= 0) {
            countText = price + this.menuText[6][6];
        } else {
            countText = null;
        }
        TextLabel2 tagLabel = null;
        // A null subject becomes empty so the equals checks below cannot throw.
        if (subject == null) {
            subject = "";
        }
        // Flags 0, 2 and 3 pick fixed tags. Flags 1 depends on the subject: an empty subject uses
        // the fifth tag, otherwise the fourth with the subject. Any other non-negative value
        // leaves the label text null.
        if (flags >= 0) {
            String tagText = null;
            // With vibrationEnabled the tag is concatenated from menuText[36]; otherwise row 36 is
            // reloaded from st_menu.txt with the subject as its argument.
            if (GameEngine.vibrationEnabled) {
                if (flags == 0) {
                    tagText = this.menuText[36][0];
                }
                if (flags == 2) {
                    tagText = this.menuText[36][1];
                }
                if (flags == 3) {
                    tagText = this.menuText[36][2];
                }
                if (flags == 1) {
                    tagText = subject.equals("") ? this.menuText[36][4] : subject + this.menuText[36][3];
                }
            } else {
                // The loaded line already contains the subject, so flags 1 uses tags[3] without
                // concatenating it.
                String[] tags = MiscUtil.loadTextLine("st_menu.txt", subject, 36);
                if (flags == 0) {
                    tagText = tags[0];
                }
                if (flags == 2) {
                    tagText = tags[1];
                }
                if (flags == 3) {
                    tagText = tags[2];
                }
                if (flags == 1) {
                    tagText = subject.equals("") ? tags[4] : tags[3];
                }
            }
            tagLabel = new TextLabel2(tagText);
            // Only the flags 1 case with no subject gets the different text colour.
            if (flags == 1 && subject.equals("")) {
                tagLabel.setTextColor(-3205597);
            }
        }
        // Six fixed parts; null entries are kept in the array as they are.
        Object[] parts = new Object[] { header, this.emptyCell, nameItem, countText, tagLabel, detail };
        Object[] items;
        // String[] extras are appended line by line after the six parts, so each line becomes its
        // own element.
        if (extra instanceof String[]) {
            String[] extraLines = (String[]) extra;
            items = new Object[parts.length + extraLines.length];
            for (int k = 0; k < parts.length; k++) {
                items[k] = parts[k];
            }
            for (int k = 0; k < extraLines.length; k++) {
                items[parts.length + k] = extraLines[k];
            }
        } else {
            // Any other extra, including null, becomes a single seventh element.
            items = new Object[] { header, this.emptyCell, nameItem, countText, tagLabel, detail, extra };
        }
        // Six spacing values are given however many items follow.
        int[] widths = new int[] { 4, 6, 2, 2, 2, 14 };
        return new LinearContainer(items, widths, 1, 1);
    }

    /**
     * Requests the given page of the grid using the current groupId, subId and sortOrder. The
     * result is handled in paint under listDirty.
     */
    private void bringToFront(int index) {
        this.listDirty = true;
        this.showLoading();
        // The request is started after the wait box is shown, so the box is up before any result
        // is read.
        this.viewModel.beginSetGrid(index, this.groupId, this.subId, this.sortOrder);
    }

    /**
     * Opens the send confirmation for pendingItem and pendingCount. Category and index are kept
     * for beginRestore when the user confirms with index 0.
     */
    private void showItemDialog(int category, int index, String subject) {
        this.sendKind = category;
        this.sendTargetId = index;
        // Kind 7: the messageBox handler reads returnCode 7 to start the restore. sendKind is
        // passed as flags, so category 1 shows the subject tag.
        this.messageBox = this.createDialog(2, 7, this.createItemCard(this.pendingItem.getDisplayName(), this.pendingCount, this.pendingDigit, this.sendKind, subject, null, this.menuText[23]));
        this.messageBox.cancelable = true;
        this.textBox.reset();
    }

    /**
     * Replaces any open item detail box with one for the given stack. createItemDetail may return
     * null, in which case nothing is shown.
     */
    private void setSelectedItem(ItemStack item) {
        if (this.tooltipBox != null) {
            this.tooltipBox.release();
        }
        this.tooltipBox = UiMessages.createItemDetail(item);
        if (this.tooltipBox != null) {
            this.tooltipBox.show(this);
        }
    }

    /**
     * Items of other types are always allowed. EquipInfo defers to Inventory.matches for the
     * player. ItemState is allowed only when gender 0 meets isMarked, or gender 1 meets
     * isSelected.
     */
    private boolean canEquip(ItemType item) {
        boolean ok = true;
        if (item instanceof EquipInfo) {
            ok = Inventory.matches((EquipInfo) item, PlayerActor.instance);
        } else if (item instanceof ItemState) {
            ItemState state = (ItemState) item;
            // Example: gender 1 with isMarked true but isSelected false fails both halves, so ok
            // becomes false.
            if ((PlayerActor.instance.gender != 0 || !state.isMarked()) && (PlayerActor.instance.gender != 1 || !state.isSelected())) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Shows the card for one storage slot and records it as selectedSlot. A slot index past
     * slotTotal - 1, or a locked slot, shows the empty-slot card instead.
     */
    private void showItemDetail(int index) {
        this.selectedSlot = index;
        // The bounds check comes first so slotUnlocked is never indexed past its length.
        if (index <= this.slotTotal - 1 && this.slotUnlocked[index]) {
            String text = null;
            if (this.slotTimes[index] != 0L) {
                // A zero time means no expiry text is shown. Otherwise the remaining time is
                // measured against SystemData's local clock.
                long remaining = this.slotTimes[index] - SystemData.instance.getLocalMillis();
                if (remaining > 0L) {
                    if (remaining < 86400000L) {
                        // Under one day the remaining milliseconds are rounded up to whole minutes
                        // and shown as hours:minutes. Example: 3,600,001 ms gives (3,600,001 +
                        // 59,999) / 60 / 1000 = 61 minutes, shown as 01:01.
                        int minutes = (int) ((remaining + 60000L - 1L) / 60L / 1000L);
                        text = this.menuText[38][0] + DigitPainter.zeroPad(minutes / 60, 2) + ":" + DigitPainter.zeroPad(minutes % 60, 2);
                    } else {
                        // One day or more is rounded up to whole days. Example: 90,000,000 ms
                        // gives (90,000,000 + 86,399,999) / 86,400,000 = 2 days.
                        text = GameEngine.vibrationEnabled ? this.menuText[38][0] + (remaining + 86399999L) / 24L / 60L / 60L / 1000L + this.menuText[38][1] : this.menuText[38][0] + MiscUtil.loadTextLine("st_menu.txt", String.valueOf((remaining + 86399999L) / 24L / 60L / 60L / 1000L), 38)[1];
                    }
                } else {
                    // Time already elapsed shows the third text of row 38.
                    text = this.menuText[38][2];
                }
            }
            // The price and flags of the slot feed the card. The box is created with mode 2, and
            // the second entry is preselected.
            this.actionBox = UiMessages.createTextBox(2, 0, this.createItemCard(this.slotItems[index].getDisplayName(), this.slotItems[index].getCount(), this.slotPrices[index], this.slotFlags[index], this.slotLabels[index], text, this.menuText[8][0]), this);
            this.actionBox.padding = 2;
            this.actionBox.horizontal = 1;
            this.actionBox.bringToFront(2);
            this.actionBox.selectIndex(1);
        } else {
            // An empty slot gets a card with a title and a red-filled hint; its event 1 opens the
            // item picker for depositing.
            TextLabel2 title = new TextLabel2(this.menuText[9]);
            TextLabel2 hint = new TextLabel2(this.menuText[37]);
            hint.setFixedFill(UiTheme.colorRed);
            this.actionBox = UiMessages.createTextBox(0, 0, this.createItemCard(null, -1, -1, -1, null, null, new LinearContainer(new Object[] { title, hint }, new int[] { 4, 16 }, 1, 1)), this);
        }
        // The box is shown on top of the choice screen, not this group.
        this.actionBox.show(this.dialogList);
        this.actionBox.cancelable = true;
    }

    /**
     * Hides the main, sub and sort menus once the item selector has taken over.
     */
    private void disposeLists() {
        this.mainMenu.hide();
        for (int k = 0; k < this.subMenus.length; k++) {
            this.subMenus[k].hide();
        }
        this.sortMenu.hide();
    }

    /**
     * Opens the wait box only when none is open. Repeated calls while a request runs reuse the
     * same box, and paint hides it when the result is handled.
     */
    private void showLoading() {
        // The inputLocked flag on the new box keeps it from being dismissed before paint hides it.
        if (this.waitBox == null || this.waitBox.isDone()) {
            this.waitBox = this.createDialog(0, 0, this.menuText[6][5]);
            this.waitBox.inputLocked = true;
        }
    }

    /**
     * Starts the first load request; its result is handled in paint under buyPending. It is called
     * after the save check and again after a returnCode 5 dialog.
     */
    private void requestLoad() {
        this.buyPending = true;
        this.showLoading();
        this.viewModel.beginRemove();
    }

    /**
     * Sends the purchase of row pendingItemIndex, taking count, level, uid, price and stack count
     * from the parallel shop arrays.
     */
    private void confirmPurchase() {
        this.equipPending = true;
        this.showLoading();
        this.viewModel.beginAdd(this.shopCounts[this.pendingItemIndex], this.shopLevels[this.pendingItemIndex], this.shopItems[this.pendingItemIndex].uid, this.shopPrices[this.pendingItemIndex], this.shopItems[this.pendingItemIndex].getCount());
    }

    /**
     * The fields are assigned the model's arrays by reference, so they reflect whatever the model
     * later writes into those same arrays.
     */
    private void copyShopState() {
        this.slotCount = this.viewModel.slotCount;
        this.stockItems = this.viewModel.stockItems;
        this.stockCounts = this.viewModel.stockCounts;
        this.capacities = this.viewModel.capacities;
        this.titles = this.viewModel.titles;
    }

    /**
     * Spreads the model's entries over slotTotal slots. Entry j fills slot levels[j] - 1, so
     * levels are one-based. The first matching entry wins, and slots with no entry stay locked.
     * Example: levels {3, 1} with three slots unlocks slots 2 and 0 and leaves slot 1 locked.
     */
    private void initItems() {
        int count = this.viewModel.timestamp;
        // The timestamp field is used here as the number of valid entries.
        this.slotTotal = SystemData.instance.minCount;
        this.slotUnlocked = new boolean[this.slotTotal];
        this.slotItems = new ItemStack[this.slotTotal];
        this.slotPrices = new int[this.slotTotal];
        this.slotFlags = new byte[this.slotTotal];
        this.slotLabels = new String[this.slotTotal];
        this.slotNames = new String[this.slotTotal];
        this.slotTimes = new long[this.slotTotal];
        for (int i = 0; i < this.slotTotal; i++) {
            int j = 0;
            // The inner search stops at the first match, so a later entry for the same slot is
            // ignored.
            while (j < count) {
                if (i != this.viewModel.levels[j] - 1) {
                    j++;
                    continue;
                }
                this.slotUnlocked[i] = true;
                this.slotItems[i] = this.viewModel.items[j];
                this.slotPrices[i] = this.viewModel.itemIds[j];
                this.slotFlags[i] = this.viewModel.flags[j];
                this.slotLabels[i] = this.viewModel.labels[j];
                this.slotNames[i] = this.viewModel.names[j];
                this.slotTimes[i] = this.viewModel.times[j];
                break;
            }
        }
    }

    /**
     * Rebuilds the selector rows from the latest grid result. The shop arrays alias the model's
     * arrays, and the page label and arrows are updated to match.
     */
    private void refreshStore() {
        boolean arrowsOn = false;
        this.itemSelector.clearItems();
        // level is the page count and rank the current page, in the same fields bringToFront's
        // request fills.
        this.itemCount = this.viewModel.level;
        this.currentPage = this.viewModel.rank;
        this.shopEntryCount = this.viewModel.entryCount;
        this.shopItems = this.viewModel.items;
        this.shopPrices = this.viewModel.itemIds;
        this.shopLabels = this.viewModel.codes;
        this.shopCounts = this.viewModel.counts;
        this.shopLevels = this.viewModel.levels;
        for (int i = 0; i < this.shopEntryCount; i++) {
            int charWidth = UiTheme.referenceCharWidth();
            int fontHeight = UiTheme.font.getLineHeight();
            TextLabel2 nameLabel = new TextLabel2(this.shopItems[i].getDisplayName(), charWidth * 16, fontHeight);
            TextLabel2 countLabel = new TextLabel2(String.valueOf(this.shopItems[i].getCount()), charWidth * 2, fontHeight);
            countLabel.alignment = 4;
            TextLabel2 priceLabel = new TextLabel2(this.shopPrices[i] + this.menuText[6][6], charWidth * 14, fontHeight);
            priceLabel.alignment = 4;
            // Rows the player cannot use get a different name colour, and rows priced above
            // current money a different price colour.
            if (!this.canEquip(this.shopItems[i].item)) {
                nameLabel.setTextColor(-3205597);
            }
            if (Inventory2.instance.getMoney() < this.shopPrices[i]) {
                priceLabel.setTextColor(-3205597);
            }
            Object[] cells = new Object[] { nameLabel, countLabel, priceLabel };
            LinearContainer rowCell = new LinearContainer(cells, new int[] { 6, 6 });
            this.itemSelector.addItem(rowCell);
        }
        // The page label is one-based. With no pages it reads 0/0 and the running cost is cleared.
        int i = this.currentPage + 1;
        if (this.itemCount <= 0) {
            this.costLabel.setText((String) null);
            i = 0;
        }
        this.pageLabel.setText(i + "/" + this.itemCount);
        // Arrows are forced on only when there is more than one page; otherwise the flag is set
        // false.
        this.itemSelector.alwaysShowArrows = this.itemCount > 1 ? true : arrowsOn;
    }

    /**
     * Shows the next loaded result entry in a kind 3 dialog. Its event 5 calls back here, so the
     * entries are shown one by one until the last, after which the screen hides itself.
     */
    private void showNextResult() {
        // Example: with slotCount 2 and slotIndex -1, the calls show entry 0, then entry 1, then
        // hide.
        if (this.slotIndex < this.slotCount - 1) {
            this.slotIndex++;
            String[] lines;
            if (GameEngine.vibrationEnabled) {
                lines = new String[] { this.menuText[7][0], "", this.stockItems[this.slotIndex].name + " " + this.stockCounts[this.slotIndex] + this.menuText[7][1], this.capacities[this.slotIndex] + this.menuText[7][2], this.titles[this.slotIndex] + this.menuText[7][3], this.menuText[7][4] };
            } else {
                String[] localized = MiscUtil.loadTextLineArgs("st_menu.txt", new String[] { this.stockItems[this.slotIndex].name + " " + this.stockCounts[this.slotIndex], this.titles[this.slotIndex], String.valueOf(this.capacities[this.slotIndex]) }, 7);
                lines = new String[] { localized[0], "", localized[1], localized[2], localized[3], localized[4] };
            }
            this.messageBox = this.createDialog(0, 3, lines);
            SePlayer.instance.playByName("se_itembuy");
        } else {
            // Past the last entry the screen closes; it does not return to the choice screen.
            this.hide();
        }
    }

    /**
     * Clears the top bar and shows the hint from menuText[10].
     */
    private void resetSelection() {
        if (this.textBox.isVisible()) {
            this.textBox.dismiss();
        }
        this.textBox.settle();
        this.textBox.appendLines(this.menuText[10], UiTheme.colorWhite);
    }

    /**
     * Single listener for every widget created here. Each branch compares the source with one
     * field, so a widget that has been replaced in its field no longer matches any branch.
     */
    @Override
    public void onEvent(Element source, int event, int value) {
        if (source == this.dialogList) {
            // Event 5 from the choice screen hides this screen. Event 1 value 0 loads the storage
            // slots, value 1 opens the shop menus if the bag has room.
            if (event == 5) {
                this.hide();
            } else if (event == 1) {
                // The slot load is sent through beginSort, and its result is handled under
                // sellPending.
                if (value == 0) {
                    this.sellPending = true;
                    this.showLoading();
                    this.viewModel.beginSort();
                    this.textBox.reset();
                } else if (value == 1) {
                    if (Inventory2.instance.bag.freeSlots() > 0) {
                        this.mainMenu.show();
                        this.textBox.settle();
                        this.textBox.appendLines(this.menuText[15], UiTheme.colorWhite);
                    } else {
                        this.textBox.reset();
                        this.messageBox = this.createDialog(0, 2, this.menuText[19]);
                    }
                }
            }
        } else if (source == this.actionBox) {
            // Event 1 on an unlocked slot with index 0 takes its item out if the bag has room. On
            // an empty slot it opens the bag item picker instead.
            if (event == 1) {
                // selectedSlot may have changed through tick since the box opened, so the lock
                // check is repeated here.
                if (this.selectedSlot <= this.slotTotal - 1 && this.slotUnlocked[this.selectedSlot]) {
                    if (this.actionBox.getIndex() == 0) {
                        if (Inventory2.instance.bag.freeSlots() > 0) {
                            this.useItemPending = true;
                            this.showLoading();
                            this.viewModel.beginSetData(new byte[] { (byte) (this.selectedSlot + 1) });
                        } else {
                            this.messageBox = this.createDialog(0, 2, this.menuText[19]);
                        }
                    }
                } else {
                    // The picker is added to the choice screen, not this group, and resetSelection
                    // refreshes the top bar for it.
                    this.itemSelectMenu = new ItemSelectMenu2(ItemSelectMenu2.MODE_BUY, Inventory2.instance.bag, GameEngine.instance, new FramedPanel());
                    this.itemSelectMenu.setPosition(1, (CurrentFrame.getScreenHeight() - this.itemSelectMenu.getHeight()) / 2 - 8);
                    this.itemSelectMenu.setListener(this);
                    this.dialogList.add(this.itemSelectMenu);
                    this.itemSelectMenu.show();
                    this.resetSelection();
                }
            }
        } else if (source == this.itemSelectMenu) {
            // Any event with no selected cell only clears the message line.
            if (this.itemSelectMenu.getSelectedIndex() >= 0) {
                ItemStack selected = ((ItemCell) this.itemSelectMenu.getSelectedItem()).getItem();
                if (event == 1) {
                    ItemCell cell = (ItemCell) this.itemSelectMenu.getSelectedItem();
                    if (cell.drawContent) {
                        // The first event 1 switches the cell into count mode, starting at the
                        // full stack count with a minimum of 1. The second event 1 takes the
                        // chosen count.
                        if (this.itemSelectMenu.animState != 1) {
                            cell.minCount = 1;
                            cell.currentCount = cell.getItem().getCount();
                            cell.countText = cell.currentCount + "/" + cell.maxCount;
                            this.itemSelectMenu.setState(1);
                        } else {
                            // A chosen count of 0 records nothing, but the picker still returns to
                            // state 0.
                            if (cell.currentCount > 0) {
                                this.pendingItem = cell.getItem();
                                this.pendingCount = cell.currentCount;
                                this.playerIdWidget = new PlayerIdWidget(0, 9);
                                this.playerIdWidget.setListener(this);
                                this.playerIdWidget.show();
                                LinearContainer card = this.createItemCard(this.pendingItem.getDisplayName(), this.pendingCount, -1, -1, null, null, this.playerIdWidget);
                                card.enabled = true;
                                this.confirmBox = this.createDialog(0, 0, card);
                                this.confirmBox.cancelable = true;
                                this.confirmBox.alwaysPaint = true;
                                this.confirmBox.autoClose = false;
                                this.textBox.settle();
                                this.textBox.appendLines(this.menuText[20], UiTheme.colorWhite);
                            }
                            // Returning to state 0 lets the next event 1 start count mode again.
                            this.itemSelectMenu.setState(0);
                        }
                    } else {
                        // Cells whose content is not drawn cannot be chosen and get a message
                        // instead.
                        this.messageBox = this.createDialog(0, 0, this.menuText[21]);
                    }
                } else if (event == 9) {
                    if (selected != null) {
                        this.setSelectedItem(selected);
                    }
                } else if (event == 2) {
                    // Event 2 shows menuText[6][8] for equipment and clears the message line for
                    // anything else.
                    if (selected != null && BattleSlotUtil.isEquipment(selected.item)) {
                        CurrentFrame.getCurrent().showMessage(1, this.menuText[6][8]);
                    } else {
                        CurrentFrame.getCurrent().showMessage(1, "");
                    }
                }
            } else {
                CurrentFrame.getCurrent().showMessage(1, "");
            }
        } else if (source == this.playerIdWidget) {
            // The widget's value is kept until the send card is built or beginRestore is sent.
            if (event == 1) {
                this.pendingDigit = value;
            }
        } else if (source == this.confirmBox) {
            if (event == 1) {
                // The third panel entry is enabled only when LevelStatus.current.statB is
                // non-zero.
                this.panelMenu.setEnabled(2, LevelStatus.current.statB != 0);
                this.panelMenu.show();
                this.textBox.settle();
                this.textBox.appendLines(this.menuText[32], UiTheme.colorWhite);
            } else if (event == 4) {
                this.resetSelection();
            }
        } else if (source == this.panelMenu) {
            if (event == 1) {
                int index = this.panelMenu.getIndex();
                // Entry 0 sends with category 0 and target 0. Entries 1 and 2 open the store and
                // list sub menus, which send with their own categories.
                if (index == 0) {
                    this.showItemDialog(0, 0, null);
                } else if (index == 1) {
                    this.storeMenu.show();
                } else if (index == 2) {
                    this.listMenu.show();
                }
            } else if (event == 4) {
                this.textBox.settle();
                this.textBox.appendLines(this.menuText[20], UiTheme.colorWhite);
            }
        } else if (source == this.storeMenu) {
            if (event == 1) {
                if (this.storeMenu.getIndex() == 0) {
                    this.showItemDialog(2, 0, null);
                } else {
                    // The ChatEvent is not polled here; draw picks up its result once its parent
                    // is null.
                    this.chatEvent = new ChatEvent(this, 1, true);
                    this.chatEvent.allowEmptyName = true;
                    this.textBox.settle();
                    this.textBox.appendLines(this.menuText[33], UiTheme.colorWhite);
                }
            }
        } else if (source == this.listMenu) {
            if (event == 1) {
                if (this.listMenu.getIndex() == 0) {
                    this.showItemDialog(3, 0, null);
                } else {
                    // The window is added to this group and released again on its event 5.
                    this.itemListWindow = new ItemListWindow();
                    this.itemListWindow.setWidth(224);
                    this.itemListWindow.setListener(this);
                    this.add(this.itemListWindow);
                    this.itemListWindow.init();
                    this.textBox.settle();
                    this.textBox.appendLines(this.menuText[34], UiTheme.colorWhite);
                }
            }
        } else if (source == this.itemListWindow) {
            if (event == 1) {
                int selectedId = this.itemListWindow.selectedId();
                // Choosing the id equal to PlayerActor.instance.turnCounter opens nothing.
                if (selectedId != PlayerActor.instance.turnCounter) {
                    this.showItemDialog(1, selectedId, this.itemListWindow.getSelectedName());
                }
            } else if (event == 5) {
                // The window is detached and released, and the field is cleared so later events
                // from it match no branch.
                this.removeAndRelease(this.itemListWindow);
                this.itemListWindow = null;
                this.textBox.settle();
                this.textBox.appendLines(this.menuText[32], UiTheme.colorWhite);
            }
        } else if (source == this.itemSelector) {
            // Event 2 updates the money-after-purchase figure. Event 1 opens the purchase card.
            // Event 12 changes page.
            int sel = this.itemSelector.getSelectedIndex();
            if (event == 2) {
                int money = Inventory2.instance.getMoney();
                if (sel >= 0 && sel < this.shopEntryCount) {
                    if (BattleSlotUtil.isEquipment(this.shopItems[sel].item)) {
                        CurrentFrame.getCurrent().showMessage(1, this.menuText[6][8]);
                    } else {
                        CurrentFrame.getCurrent().showMessage(1, "");
                    }
                    // With no valid row, the figure is just current money.
                    money -= this.shopPrices[sel];
                }
                String text;
                // Left-pads the figure with spaces to at least ten characters. Example: 1500
                // becomes six spaces followed by 1500.
                for (text = String.valueOf(money); text.length() < 10; text = " " + text) {
                }
                this.costLabel.setText(String.valueOf(text));
                if (money >= 0) {
                    this.costLabel.setTextColor(-1);
                } else {
                    this.costLabel.setTextColor(-3205597);
                }
            }
            if (sel >= 0) {
                // The row comes from getIndex rather than the sel value checked above, and the
                // same index is stored as pendingItemIndex.
                if (event == 1) {
                    int index = this.itemSelector.getIndex();
                    String text;
                    if (GameEngine.vibrationEnabled) {
                        text = this.menuText[22][0] + this.shopLabels[index] + this.menuText[22][1];
                    } else {
                        String[] parts = MiscUtil.loadTextLine("st_menu.txt", this.shopLabels[index], 22);
                        text = parts[0] + parts[1];
                    }
                    MenuItem entry = new MenuItem(null, this.shopItems[index].getDisplayName(), this.shopItems[index].getCount() + this.menuText[39][0], 132);
                    TextLabel2 priceLabel = new TextLabel2(this.shopPrices[index] + this.menuText[6][6]);
                    if (Inventory2.instance.getMoney() < this.shopPrices[index]) {
                        priceLabel.setTextColor(-3205597);
                    }
                    ItemType item = this.shopItems[index].item;
                    // The equip check is stored for the returnCode 9 handler, which asks for a
                    // second confirmation when it is false.
                    this.canEquipSelected = this.canEquip(item);
                    Element valueView;
                    if (item instanceof EquipInfo) {
                        valueView = UiMessages.createStatusPanel((EquipInfo) item);
                    } else if (item instanceof ItemState) {
                        ItemState state = (ItemState) item;
                        valueView = UiMessages.createStatusLabel(state.isMarked(), state.isSelected(), this.canEquipSelected);
                    } else {
                        valueView = null;
                    }
                    LinearContainer card;
                    // Both branches build the same ten-element layout. Only the source of the
                    // captions differs: menuText[22] directly, or row 22 reloaded from
                    // st_menu.txt.
                    if (GameEngine.vibrationEnabled) {
                        LinearContainer goldRow2 = new LinearContainer(new Object[] { this.menuText[22][2], this.goldValue, this.menuText[6][6] }, null);
                        LinearContainer costRow2 = new LinearContainer(new Object[] { this.menuText[22][3], this.costLabel, this.menuText[6][6] }, null);
                        Object[] parts2 = new Object[] { text, this.emptyCell, entry, priceLabel, valueView, this.emptyCell, goldRow2, costRow2, this.emptyCell, this.menuText[22][4] };
                        int[] widths = new int[] { 4, 6, 2, 16, 2, 4, 1, 2, 6, 6 };
                        card = new LinearContainer(parts2, widths, 1, 1);
                    } else {
                        String[] labels = MiscUtil.loadTextLineArgs("st_menu.txt", new String[] { "", "" }, 22);
                        LinearContainer goldRow2 = new LinearContainer(new Object[] { labels[2], this.goldValue, this.menuText[6][6] }, null);
                        LinearContainer costRow2 = new LinearContainer(new Object[] { labels[3], this.costLabel, this.menuText[6][6] }, null);
                        Object[] parts3 = new Object[] { text, this.emptyCell, entry, priceLabel, valueView, this.emptyCell, goldRow2, costRow2, this.emptyCell, labels[4] };
                        int[] widths = new int[] { 4, 6, 2, 16, 2, 4, 1, 2, 6, 6 };
                        card = new LinearContainer(parts3, widths, 1, 1);
                    }
                    // Kind 9: its event 1 with index 0 checks money and the equip rule before
                    // buying, and its event 9 shows the item detail.
                    this.messageBox = this.createDialog(2, 9, card);
                    this.messageBox.cancelable = true;
                    this.messageBox.closing = true;
                    // Stored after the card is built, so the returnCode 9 handling and
                    // confirmPurchase read this row.
                    this.pendingItemIndex = index;
                } else if (event == 9 && sel < this.shopEntryCount) {
                    this.setSelectedItem(this.shopItems[sel]);
                }
            }
            // Page change: wraps around at both ends.
            if (!this.listDirty && event == 12 && value != 0) {
                int page = this.currentPage + value;
                if (value < 0 && page < 0) {
                    page = this.itemCount - 1;
                }
                if (value > 0 && page >= this.itemCount) {
                    page = 0;
                }
                if (page != this.currentPage) {
                    this.currentPage = page;
                    this.bringToFront(page);
                }
            }
        } else if (source == this.messageBox) {
            if (event == 1) {
                // returnCode 4 follows a successful take-out and reopens the detail for the same
                // slot.
                if (this.messageBox.returnCode == 4) {
                    this.showItemDetail(this.selectedSlot);
                } else if (this.messageBox.returnCode == 7) {
                    // Index 0 closes every send menu, the confirm box and the picker, then sends
                    // one entry with uid, count, one-based slot, widget value, an empty string,
                    // category and target id.
                    if (this.messageBox.getIndex() == 0) {
                        if (this.itemListWindow != null) {
                            this.itemListWindow.hide();
                        }
                        this.storeMenu.hide();
                        this.listMenu.hide();
                        this.panelMenu.hide();
                        this.confirmBox.hide();
                        this.itemSelectMenu.hide();
                        this.savePending = true;
                        this.showLoading();
                        // The count and slot are narrowed to byte, so values above 127 do not fit
                        // as positive bytes.
                        this.viewModel.beginRestore(1, new long[] { this.pendingItem.uid }, new byte[] { (byte) this.pendingCount }, new byte[] { (byte) (this.selectedSlot + 1) }, new int[] { this.pendingDigit }, new String[] { "" }, new byte[] { (byte) this.sendKind }, new int[] { this.sendTargetId });
                    } else if (this.textBox.isVisible()) {
                        this.textBox.dismiss();
                    }
                } else if (this.messageBox.returnCode == 9) {
                    if (this.messageBox.getIndex() == 0) {
                        // Money is rechecked at confirmation time. If it is short, the message is
                        // shown and nothing is bought; otherwise an item failing the equip check
                        // needs the kind 11 confirmation.
                        if (Inventory2.instance.getMoney() < this.shopPrices[this.pendingItemIndex]) {
                            this.messageBox = this.createDialog(0, 0, this.menuText[24][0]);
                        } else if (!this.canEquipSelected) {
                            // Only index 0 of this kind 11 box goes on to the purchase.
                            this.messageBox = this.createDialog(2, 11, this.menuText[25]);
                        } else {
                            this.confirmPurchase();
                        }
                    }
                } else if (this.messageBox.returnCode == 11 && this.messageBox.getIndex() == 0) {
                    this.confirmPurchase();
                }
            } else if (event == 9) {
                if (source == this.messageBox && this.messageBox.returnCode == 9) {
                    this.setSelectedItem(this.shopItems[this.pendingItemIndex]);
                }
            } else if (event == 5) {
                // Event 5 reads the returnCode: 1 logs out, 2 hides the screen, 3 shows the next
                // result, 5 starts the load again.
                int kind = this.messageBox.returnCode;
                if (kind == 1) {
                    GameTuusinUtil.logout();
                } else if (kind == 2) {
                    this.hide();
                } else if (kind == 3) {
                    this.showNextResult();
                } else if (kind == 5) {
                    this.requestLoad();
                }
            } else if (event == 4 && this.messageBox.returnCode == 7 && this.textBox.isVisible()) {
                this.textBox.dismiss();
            }
        } else if (source == this.sortMenu) {
            if (event == 1) {
                // Sort entries map to sortOrder 1 and up; the first page is then requested with
                // the current groupId and subId.
                this.sortOrder = this.sortMenu.getIndex() + 1;
                this.bringToFront(0);
            } else if (event == 4) {
                this.textBox.settle();
                this.textBox.appendLines(this.menuText[15], UiTheme.colorWhite);
            }
        } else if (source == this.mainMenu) {
            if (event == 1) {
                // The chosen code also sets the header text, using the same label lookup the
                // constructor used.
                int code = menuIds[this.mainMenu.getIndex()];
                if (code >= 1000) {
                    this.goldLabel.setText(this.menuText[27][code - 1000]);
                } else {
                    this.goldLabel.setText(this.commandLabels[code]);
                }
                // Codes 32 to 999 only open a sub menu; groupId and subId are set when that sub
                // menu is chosen.
                if (code >= 32 && code < 1000) {
                    SelectList[] menus = this.subMenus;
                    code -= 32;
                    menus[code].show();
                } else {
                    // Example: code 10 gives groupId 10 and subId 0. Code 1001 gives groupId 0 and
                    // subId 1.
                    if (code < 32) {
                        this.groupId = code;
                        this.subId = 0;
                    } else {
                        this.groupId = 0;
                        code -= 1000;
                        this.subId = code;
                    }
                    this.sortMenu.show();
                    this.textBox.settle();
                    this.textBox.appendLines(this.menuText[26], UiTheme.colorWhite);
                }
            }
        } else if (event == 1) {
            // Any other event 1 source is checked against the sub menus. The first match sets
            // groupId from itemGroups and opens the sort menu.
            for (int k = 0; k < this.subMenus.length; k++) {
                if (source == this.subMenus[k]) {
                    this.groupId = itemGroups[k][this.subMenus[k].getIndex()];
                    this.subId = 0;
                    this.sortMenu.show();
                    this.textBox.settle();
                    this.textBox.appendLines(this.menuText[26], UiTheme.colorWhite);
                    return;
                }
            }
        }
    }

    /**
     * Runs the request state machine once per frame before painting children. It waits for
     * Inventory2 to report saved, then turns the model's finished result into the next dialog for
     * whichever pending flag is set.
     */
    @Override
    protected void paint(Canvas2 canvas) {
        // While waiting, no pending flag is examined. The first load starts only after the
        // inventory is saved, and PlayerInfoPacket is removed from TeikiController until hide()
        // adds it back.
        if (this.waitingReady) {
            if (Inventory2.instance.isSaved()) {
                this.waitingReady = false;
                TeikiController.instance.removeClient(PlayerInfoPacket.instance);
                this.requestLoad();
            }
        } else {
            boolean succeeded;
            boolean finished;
            // A result counts as finished only when the model has no task running, no error has
            // been shown, and some request flag is set.
            if (!this.errorShown && this.viewModel.task == null && (this.buyPending || this.sellPending || this.useItemPending || this.savePending || this.listDirty || this.equipPending)) {
                // Non-zero result codes below 200 are treated as failures.
                if (this.viewModel.resultCode != 0 && this.viewModel.resultCode < 200) {
                    succeeded = false;
                    finished = true;
                } else {
                    succeeded = true;
                    finished = true;
                }
            } else {
                succeeded = false;
                finished = false;
            }
            // The wait box is hidden before any result dialog opens, so it never stays above one.
            if (finished) {
                if (this.waitBox != null && !this.waitBox.isDone()) {
                    this.waitBox.hide();
                }
                // Only the first set flag in this order is handled this frame. Any other set flag
                // waits for a later frame.
                if (succeeded) {
                    if (this.buyPending) {
                        this.buyPending = false;
                        // Result 210 on the first load shows a message whose close hides the
                        // screen. Any other result copies the loaded entries and steps through
                        // them, or returns to the choice screen when there are none.
                        if (this.viewModel.resultCode == 210) {
                            this.messageBox = this.createDialog(0, 2, this.menuText[11]);
                        } else {
                            // showNextResult increments before reading, so -1 makes it start at
                            // entry 0.
                            this.slotIndex = -1;
                            this.copyShopState();
                            if (this.slotCount > 0) {
                                this.showNextResult();
                            } else {
                                this.dialogList.show();
                            }
                        }
                    } else if (this.sellPending) {
                        this.sellPending = false;
                        this.initItems();
                        this.showItemDetail(0);
                    } else if (this.useItemPending) {
                        this.useItemPending = false;
                        // On 0 the taken item is shown in a kind 4 box and the slot is locked. On
                        // 200 a kind 5 message leads to a new load. Any other code below 200 was
                        // already caught above, and codes above 200 become failures here.
                        if (this.viewModel.resultCode == 0) {
                            this.messageBox = this.createDialog(0, 4, this.createItemCard(this.slotItems[this.selectedSlot].getDisplayName(), this.slotItems[this.selectedSlot].getCount(), this.slotPrices[this.selectedSlot], this.slotFlags[this.selectedSlot], this.slotLabels[this.selectedSlot], null, this.menuText[12]));
                            this.slotUnlocked[this.selectedSlot] = false;
                        } else if (this.viewModel.resultCode == 200) {
                            this.dialogList.enabled = false;
                            this.messageBox = this.createDialog(0, 5, this.menuText[13]);
                        } else {
                            succeeded = false;
                        }
                    } else if (this.savePending) {
                        this.savePending = false;
                        this.messageBox = this.createDialog(0, 2, this.menuText[14]);
                    } else if (this.listDirty) {
                        this.listDirty = false;
                        this.refreshStore();
                        // The gold and capacity labels are refreshed when the selector is not
                        // shown yet; it is shown and the menus are closed afterwards.
                        if (!this.itemSelector.isShown()) {
                            this.goldValue.setText(String.valueOf(Inventory2.instance.getMoney()));
                            ItemBag bag = Inventory2.instance.bag;
                            this.capacityLabel.setText(bag.size() + "/" + bag.capacity);
                            this.itemSelector.show();
                            this.disposeLists();
                        }
                        if (this.textBox.isVisible()) {
                            this.textBox.dismiss();
                        }
                        this.textBox.settle();
                        this.textBox.appendLines(this.menuText[15], UiTheme.colorWhite);
                    } else if (this.equipPending) {
                        this.equipPending = false;
                        if (this.viewModel.resultCode == 0) {
                            this.itemSelector.hide();
                            this.textBox.reset();
                            String[] lines;
                            if (GameEngine.vibrationEnabled) {
                                lines = new String[] { this.shopItems[this.pendingItemIndex].getDisplayName() + " " + this.shopItems[this.pendingItemIndex].getCount() + this.menuText[16][0], this.menuText[16][1] };
                            } else {
                                String[] localized = MiscUtil.loadTextLineArgs("st_menu.txt", new String[] { this.shopItems[this.pendingItemIndex].getDisplayName(), String.valueOf(this.shopItems[this.pendingItemIndex].getCount()) }, 16);
                                lines = new String[] { localized[0], localized[1] };
                            }
                            this.messageBox = this.createDialog(0, 2, lines);
                        } else if (this.viewModel.resultCode != 200 && this.viewModel.resultCode != 201) {
                            succeeded = false;
                        } else {
                            this.messageBox = this.createDialog(0, 0, this.menuText[17]);
                        }
                    }
                }
                // Failure sets errorShown, which stops all further result handling. A kind 1
                // dialog follows, whose event 5 logs out.
                if (!succeeded) {
                    this.errorShown = true;
                    String message = this.menuText[18][0];
                    // With showFps set, the result code is appended to the message and printed to
                    // standard output.
                    if (DebugFlags.showFps) {
                        message = message + "ERR_CODE=" + this.viewModel.resultCode;
                        System.out.println(message);
                    }
                    this.messageBox = this.createDialog(0, 1, new String[] { message, this.menuText[18][1] });
                }
            }
        }
        super.paint(canvas);
    }

    /**
     * Moves between storage slots with the forward axis while the slot detail has focus and is not
     * pressed, wrapping at both ends. Example: three slots, slot 0, axis -1 goes to slot 2.
     */
    @Override
    public void tick() {
        int axis = InputState.instance.getPressedForwardAxis();
        // Only applies with more than one slot. showItemDetail then builds a new actionBox for the
        // new slot.
        if (axis != 0 && this.actionBox != null && this.findFocusTarget() == this.actionBox && !this.actionBox.isDone() && this.actionBox.getPressed() == 0 && this.slotTotal > 1) {
            this.selectedSlot += axis;
            if (this.selectedSlot < 0) {
                this.selectedSlot = this.slotTotal - 1;
            } else if (this.selectedSlot >= this.slotTotal) {
                this.selectedSlot = 0;
            }
            this.actionBox.refresh();
            this.showItemDetail(this.selectedSlot);
        }
        super.tick();
    }

    /**
     * Draws the children first, then handles a finished ChatEvent and overlays the slot arrows.
     */
    @Override
    public void draw(Canvas2 canvas) {
        super.draw(canvas);
        // A ChatEvent whose parent is null is treated as finished. A non-zero selectedIndex opens
        // the send card with category 1, and the event is released either way.
        if (this.chatEvent != null && this.chatEvent.parent == null) {
            if (this.chatEvent.selectedIndex != 0) {
                this.showItemDialog(1, this.chatEvent.selectedIndex, this.chatEvent.selectedName);
            }
            this.chatEvent.release();
            this.chatEvent = null;
            this.textBox.settle();
            this.textBox.appendLines(this.menuText[32], UiTheme.colorWhite);
        }
        // Pulsing slot arrows on both sides while the slot detail is open.
        if (this.actionBox != null && !this.actionBox.isDone() && this.slotTotal > 1) {
            // The phase repeats every five drawn frames. The two arrows move by the same offset in
            // opposite directions around 4 pixels from each screen edge.
            int offset = -((int) (4.0F * MathUtil.sin(this.arrowTick % 5 * 180 / 5)));
            canvas.setStroke(1);
            canvas.drawTexture(SpriteBank.sprite12, 4 - offset, CurrentFrame.getScreenHeight() / 2 - 6);
            canvas.setStroke(0);
            // The right arrow is placed 4 pixels plus its 16-pixel width from the right edge, plus
            // the offset.
            canvas.drawTexture(SpriteBank.sprite12, offset + (CurrentFrame.getScreenWidth() - 4 - 16), CurrentFrame.getScreenHeight() / 2 - 6);
            this.arrowTick++;
        }
    }

    /**
     * Releases the parent group first, then the sprite groups loaded in the constructor, the item
     * selector and any open item detail box.
     */
    @Override
    public void release() {
        super.release();
        SpriteBank.unloadGroup(5);
        SpriteBank.unloadGroup(20);
        this.itemSelector.release();
        if (this.tooltipBox != null) {
            this.tooltipBox.release();
        }
        GameEngine.runGcIfAllowed();
    }

    /**
     * Marks the screen as waiting for the inventory save and shows the wait box; paint starts the
     * first load once the save is reported.
     */
    @Override
    public void show() {
        super.show();
        this.waitingReady = true;
        this.showLoading();
        RadialMenu.pathingOn = true;
        RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 2);
    }

    /**
     * Adds PlayerInfoPacket back to TeikiController, matching the removal in paint, and resets the
     * inventory box before hiding.
     */
    @Override
    public void hide() {
        TeikiController.instance.addClient(PlayerInfoPacket.instance);
        Inventory2.instance.resetBox();
        super.hide();
    }
}
