/*
 * Lists the player's equipment of one kind and upgrades the chosen piece in one of two modes, with
 * onEvent routing every child list and dialog by source and code while fields such as
 * selectedItem, targetItem, selectedAmount and selectedPart carry choices between steps. In mode 1
 * a per-item material table is loaded from CSV, and paint fills actionButton once the table
 * reports flushed, after which quantityPicker completes the change. In the other mode the player
 * picks a compatible core, one of three priced recipe tiers and optionally an extra part, then
 * confirms in summaryWindow. The model widget's code 11 then issues the upgrade command, and paint
 * polls the result, TeikiController's success count and a tick counter before reporting success or
 * failure. hasPurchased records any change so that closing the list recalculates the player's
 * stats.
 */
package unnamed;

import java.util.Vector;

/**
 * アイテムの「改造」処理の画面。
 */
public class ItemCraftMenu extends AnimatedWidget implements SelectionListener
{
    // ////////////////////////////////////////////////////////////////////////
    //
    // フィールド
    //
    // ////////////////////////////////////////////////////////////////////////

    /** 素材選択中のダイアログ */
    private DialogBox popupWindow;

    /** 詳細表示のテキスト */
    private String[] descriptionLines;

    /** 表示タブ */
    private int pendingTab;

    /** アイテム状態が変わったか */
    private boolean hasPurchased;

    /** ロード状態 */
    private boolean glowLoaded;

    /** 追加素材 */
    private ItemType selectedPart;

    /** 選択したレシピの番号 */
    private int selectedAmount;

    /** 改造処理の結果 */
    private IntValue craftResult;

    /** 改造完了か */
    private boolean craftSucceeded;

    /** 結果コードが2以外か */
    private boolean craftFailed;

    /** 処理開始時のカウント */
    private int craftStartTime;

    /**
     * Set when the upgrade command is issued and cleared by paint once the result is read; while
     * it is true in mode 0, paint advances the waiting text instead of checking anything else.
     */
    private boolean craftRunning;

    /** 改造処理の待ち時間カウント用 */
    private int craftTicks;

    /** 追加素材選択のダイアログ */
    private DialogBox confirmWindow;

    /** 追加素材のリスト */
    private SelectList itemList;

    /** 追加素材の確認ダイアログ */
    private DialogBox infoWindow;

    /**
     * Layout shared by every material MenuItem built in paint; release resets it and drops the
     * reference.
     */
    private ImageCell tempBuffer = new ImageCell();

    /** リスト幅 */
    private final int labelWidth = 100;

    /** 詳細表示部分の幅 */
    private final int panelWidth = 113;

    /**
     * Cell width of the core list; the list itself is built buttonWidth + 7 wide, as mainList is
     * with labelWidth.
     */
    private final int buttonWidth = 110;

    /** アイテム情報のダイアログ */
    private DialogBox popupDialog = null;

    /** 区切り線 */
    private LineShape spacer = new LineShape(0, 0, 180, 0, Colors.colorSage, 1);

    /** 対象アイテム */
    private ItemStack selectedItem = null;

    /** 素材アイテム */
    private EquipInfo selectedMaterial = null;

    /** 選択中のアイテム */
    private ItemStack targetItem = null;

    /** リスト表示中 */
    private int TAB_LIST = 0;

    /** 装備選択後 */
    private int TAB_DETAIL = 1;

    /** 一覧の操作の可否 */
    private boolean listEnabled = true;

    /** 改造コマンドに渡すフラグ */
    public boolean keepOpen = false;

    /** モード（0または1） */
    private int menuMode;

    /**
     * Equipment kind this menu works on: refreshItems keeps only items of this kind, and comparing
     * it with ItemIds.kindA1 picks glow.csv or glow_armor.csv and the upgrade cap.
     */
    private int itemType;

    /**
     * Icon group 14; paint sets the alpha of every entry each frame so the icons fade with the
     * menu.
     */
    private Texture2[] uiIcons;

    /**
     * Four icons from uiIcons passed to the detail panel that paint draws while pendingTab is
     * TAB_DETAIL.
     */
    private Texture2[] footerIcons;

    /**
     * Text table from wg_menu.txt indexed as labels[row][column]; rows 0 to 12 are read across
     * this class.
     */
    private String[][] labels;

    /**
     * Text 495 in mode 0, text 496 otherwise; appended to the title and placed inside the message
     * shown for an item that cannot be chosen.
     */
    private String titleSuffix;

    /**
     * Base title plus suffix; re-attached to the title bar on code 6 from mainList, replacing the
     * task text attached when the core list opens.
     */
    private final TextLabel2 titleText;

    private Texture2[] icons;

    /**
     * Status panel drawn by paint while listEnabled; its animating flags 3 and 4 are switched off
     * when the core list opens and on again when the main list selection moves.
     */
    private InfoPanel panelRenderer;

    /**
     * Eligible equipment; a cell with drawContent false and red colour is one that cannot be
     * upgraded now, and confirming it only shows a message.
     */
    private SelectList mainList;

    /**
     * Mode 1 only: material table for one item; every loadGlowCsv call refills it, so after
     * refreshItems it holds the last listed item's data.
     */
    private GlowItemTable itemStore;

    /**
     * Mode 1 only: material list filled in paint from itemStore; each MenuItem keeps its ItemType
     * in extra.
     */
    private SelectList actionButton;

    /**
     * Mode 1 only: onEvent hides the main list on its code 11, shows it again on 4 and also
     * refreshes everything on 7.
     */
    private ShopBuyMenu quantityPicker;

    /**
     * Message dialog used by both modes; created after refreshItems in the constructor and
     * released in release.
     */
    private DialogBox messageWindow;

    /**
     * Mode 0 only: cores compatible with selectedItem, rebuilt by rebuildCoreList each time an
     * item is confirmed.
     */
    private SelectList exitButton;

    /**
     * Mode 0: holds recipeList, the three tier prices and the player's money; only cancel closes
     * it.
     */
    private DialogBox recipeWindow;

    /**
     * One row per recipe tier, index 0 to 2; the confirmed index becomes selectedAmount and is
     * passed to calcPower and to the upgrade command.
     */
    private SelectList recipeList;

    /**
     * Final confirmation built by showSummary; choosing index 0 starts the model widget and the
     * progress dialog.
     */
    private DialogBox summaryWindow;

    /**
     * Shows the animated waiting text that paint rewrites each frame until the result arrives,
     * then paint hides it.
     */
    private DialogBox progressWindow;

    /**
     * Shows success or failure; its code 5 hides the model widget after success, or opens
     * errorWindow after failure.
     */
    private DialogBox resultWindow;

    /**
     * Second failure message chosen by craftFailed; its code 5 hides the model widget.
     */
    private DialogBox errorWindow;

    /**
     * Mode 0 model widget: its code 11 issues the upgrade command and its code 12 shows the
     * success result.
     */
    private ModelWidget it;

    /**
     * Builds the shared main list first, then the mode 1 material widgets when mode is 1 and the
     * core list and dialogs for any other value; the title text and row count use mode == 0
     * instead.
     */
    public ItemCraftMenu(int mode, int itemKind, String baseTitle)
    {
        menuMode = mode;
        itemType = itemKind;

        Game2.runGcIfAllowed();
        uiIcons = Icons.getGroup(14);
        footerIcons = new Texture2[] {uiIcons[3], uiIcons[4], uiIcons[7], uiIcons[12]};

        // Loaded before any widget is built, since labels[0] supplies the button and header text
        // below.
        labels = CharUtil.loadTable("ui/txt/wg_menu.txt", FileSystem.getInstance());

        int countA;

        // Mode 0 shows 8 rows of the main list, any other mode 7.
        if (mode == 0)
        {
            titleSuffix = Messages.lookup(495);
            countA = 8;
        }
        else
        {
            titleSuffix = Messages.lookup(496);
            countA = 7;
        }

        titleText = new TextLabel2(baseTitle + titleSuffix);
        layout = new TitleBarPanel(titleText, 12);
        // The title bar layout must be applied before insetTop is read for the positions below.
        layout.apply(this);

        alwaysPaint = true;
        resetToStart();
        setDuration(300);
        setEdges(6, 0, 6, 0);

        PanelFrame frame = new PanelFrame();
        // One frame shared by every dialog built here and by messageWindow.
        frame.setBounds(8, 8, 28, 28);

        icons = new Texture2[] {uiIcons[5], uiIcons[11], uiIcons[0], uiIcons[2], uiIcons[3], uiIcons[4],
                uiIcons[7], uiIcons[12], };

        // ////////////////////////////////////////////////////////////////////
        //
        // アイテム一覧
        //
        // ////////////////////////////////////////////////////////////////////

        panelRenderer = new InfoPanel(icons, insetTop);

        ListFrameRenderer gadgetRenderer = new ListFrameRenderer();
        // Rows are labelWidth wide and 14 high inside a list labelWidth + 7 wide.
        mainList = new SelectList(null, countA, gadgetRenderer, labelWidth + 7, 2);
        mainList.layoutWithSize(countA, labelWidth, 14);
        // The main list is right-aligned 2 pixels inside Colors.bottomY, with its bottom edge at
        // insetTop + 132.
        mainList.setPosition(Colors.bottomY - mainList.getWidth() - 2, insetTop + 132 - mainList.getHeight());
        mainList.setListener(this);
        mainList.setEdges(4, 8, 3, 0);
        add(mainList);

        // ////////////////////////////////////////////////////////////////////
        //
        // グロー素材の選択
        //
        // ////////////////////////////////////////////////////////////////////

        if (mode == 1)
        {
            itemStore = new GlowItemTable();

            TextLabel2 actionLabel = new TextLabel2(titleSuffix + labels[0][0]);
            actionButton = new SelectList(null, null, actionLabel, null);

            VerticalDividerRenderer dividerRenderer1 = new VerticalDividerRenderer();
            dividerRenderer1.offsetX = 0;
            // Divider overlay placed at x offset 0 of the material list.
            actionButton.overlay = dividerRenderer1;

            actionButton.cursorStyle = -1;
            // Placed panelWidth + 5 left of Colors.bottomY, 27 below the top inset.
            actionButton.setPosition(Colors.bottomY - panelWidth - 5, insetTop + 27);
            actionButton.setEdges(4, 8, 3, 0);
            actionButton.setListener(this);
            // Added as a child of mainList rather than of this menu, as exitButton is in the other
            // mode.
            mainList.add(actionButton);

            quantityPicker = new ShopBuyMenu(itemStore, uiIcons);
            quantityPicker.setListener(this);
            add(quantityPicker);

            // Panel slot 2 is finished in mode 1, and slots 1 and 0 as well unless the kind is
            // kindA1.
            panelRenderer.finishAnimation(2);
            if (itemType != ItemIds.kindA1)
            {
                panelRenderer.finishAnimation(1);
                panelRenderer.finishAnimation(0);
            }
        }
        else
        {

            // ////////////////////////////////////////////////////////////////
            //
            // コアの選択
            //
            // ////////////////////////////////////////////////////////////////

            // リスト
            exitButton = new SelectList(null, 8, gadgetRenderer, buttonWidth + 7, 2);
            exitButton.setHeaderView(new TextLabel2(labels[0][1]));
            exitButton.layoutWithSize(9, buttonWidth, 14);
            // Right-aligned 2 pixels inside Colors.bottomY, 14 below the top inset.
            exitButton.setPosition(Colors.bottomY - exitButton.getWidth() - 2, insetTop + 14);
            exitButton.setEdges(4, 8, 3, 0);
            exitButton.setListener(this);
            mainList.add(exitButton);

            panelRenderer.finishAnimation(1);
            panelRenderer.finishAnimation(0);

            // 改造用コアの選択
            recipeWindow = new DialogBox(0);
            recipeWindow.setAlpha(255);
            recipeWindow.setLayout(frame);
            recipeWindow.setListener(this);
            // Not submitable and cancelable, so leaving this dialog goes only through cancel;
            // choices are made through recipeList.
            recipeWindow.submitable = false;
            recipeWindow.cancelable = true;

            recipeList = new SelectList(null, null);
            recipeList.setListener(this);
            // The dialog owns cancelling, so the inner list does not take it.
            recipeList.cancelable = false;
            recipeList.setXEdge(-1);

            // 改造確認ダイアログ
            summaryWindow = new DialogBox(2);
            summaryWindow.setAlpha(255);
            summaryWindow.setLayout(frame);
            summaryWindow.setListener(this);

            // 作業中
            progressWindow = new DialogBox(0);
            progressWindow.setAlpha(255);
            progressWindow.setLayout(frame);
            // Input locked so the player cannot close it; paint hides it once the result arrives.
            progressWindow.inputLocked = true;

            // 処理結果
            resultWindow = new DialogBox(0);
            resultWindow.setAlpha(255);
            resultWindow.setLayout(frame);
            resultWindow.setListener(this);

            // エラーを表示
            errorWindow = new DialogBox(0);
            errorWindow.setAlpha(255);
            errorWindow.setLayout(frame);
            errorWindow.setListener(this);

            it = new ModelWidget(uiIcons[2]);
            it.setListener(this);
            add(it);
        }

        // Needs mainList to exist; in mode 1 it also loads each item's table into itemStore while
        // building rows.
        refreshItems();
        messageWindow = new DialogBox(0);
        messageWindow.setAlpha(255);
        messageWindow.setLayout(frame);
    }

    /**
     * 選択部分の詳細。
     * 
     * @param s 選択されたスロット
     */
    private void loadDescription(GlowSlot s)
    {
        if (s != null)
        {
            // Wrapped to 216 pixels; paint draws these lines in the detail panel.
            descriptionLines = CharUtil.wrapText(s.description, 216, true);
        }
        else
        {
            // A null slot leaves nothing to draw in the detail panel.
            descriptionLines = null;
        }
    }

    /**
     * Loads the material table of one item into itemStore; flag true also sets glowLoaded, which
     * makes paint rebuild actionButton once itemStore.flushPending reports true.
     */
    private void loadGlowCsv(ItemType item, boolean flag)
    {
        String csvFileName;
        // Chosen by the menu's kind, not by the item's, which matches here because refreshItems
        // lists only that kind.
        if (itemType == ItemIds.kindA1)
        {
            csvFileName = "item/glow.csv";
        }
        else
        {
            csvFileName = "item/glow_armor.csv";
        }
        try
        {
            itemStore.loadCsv(FileSystem.getInstance(), csvFileName, item.itemId, flag);
            // Reached only when loadCsv returns normally.
            glowLoaded = flag;
        }
        catch (Exception e)
        {
            // On failure glowLoaded keeps its old value and a modal box names the item.
            e.printStackTrace();
            DialogBox.showModal(0, "\u6539\u9020\uff83\uff9e\uff70\uff80\u8aad\u8fbc\u5931\u6557:" + item.name, Screen.getCurrent());
        }
    }

    /**
     * アイテムリストの再構成。
     */
    private void refreshItems()
    {
        // Saved so the same row can be reselected after rebuilding; -1 means no previous selection
        // and row 0 is used.
        int prevIndex = mainList.getSelectedIndex();
        mainList.clearItems();
        int topSelection = 0;

        ItemBag items = Game.instance.items;
        for (int i = 0; i < items.size(); i++)
        {
            ItemStack stack = items.getItem(i);
            // Category 1 is the only one kept, which is what makes the EquipInfo casts below
            // valid.
            if (ItemIds.getItemCategory(stack.item) != 1)
            {
                continue;
            }

            if (((EquipInfo)stack.item).kind != itemType)
            {
                continue;
            }

            // Only items the player actor matches are listed; others are skipped without a row.
            if (Inventory.matches((EquipInfo)stack.item, PlayerActor.instance))
            {
                ItemCell cell = new ItemCell(stack, labelWidth, 14, false);
                cell.showCount = false;
                mainList.addItem(cell);

                if (menuMode == 1)
                {
                    // Loaded with flag false so paint does not rebuild the material list for each
                    // row.
                    loadGlowCsv(stack.item, false);
                    // No materials for this item: the row is red and confirming it shows the
                    // cannot-use message.
                    if (itemStore.itemCount <= 0)
                    {
                        cell.drawContent = false;
                        cell.normalColor = Colors.colorRed;
                    }
                }
                else
                {
                    int kind1 = ((EquipInfo)stack.item).kind;
                    int maxLevel = ((EquipInfo)stack.item).maxLevel();
                    // Example: a kindA1 item with maxLevel 5 at level 5 is capped; any other kind
                    // is capped at level 3.
                    if ((kind1 == ItemIds.kindA1 && stack.upgradeLevel >= maxLevel) ||
                            (kind1 != ItemIds.kindA1 && stack.upgradeLevel >= 3))
                    {
                        cell.drawContent = false;
                        cell.normalColor = Colors.colorRed;
                    }
                }
            }
        }

        // Example: previous row 4 with 3 rows now gives 2; previous row 0 with no rows now gives
        // -1.
        int largest = mainList.getItemCount();
        int reselect = prevIndex;
        if (reselect >= 0)
        {
            if (reselect >= largest)
            {
                reselect = largest - 1;
            }
            topSelection = reselect;
        }

        mainList.setSelectedIndex(topSelection);
    }

    /**
     * 必要なコアアイテム一覧の再構成。
     */
    private void rebuildCoreList()
    {
        // Kept to restore the core selection after rebuilding; a negative index leaves the new
        // list without a selection.
        int prevIndex = exitButton.getSelectedIndex();

        exitButton.clearItems();

        // Cores are looked up for the currently selected equipment, so selectedItem must be set
        // first.
        ItemStack[] values = CoreSynthesis.findCompatibleCores(selectedItem);

        for (int i = 0; i < values.length; i++)
        {
            ItemCell cell = new ItemCell(values[i], buttonWidth, 14);
            cell.showIcon = false;
            exitButton.addItem(cell);
        }

        if (prevIndex >= 0)
        {
            int reselect = prevIndex;
            // Example: previous row 5 with 3 cores now selects row 2.
            if (reselect >= exitButton.getItemCount())
            {
                reselect = exitButton.getItemCount() - 1;
            }
            exitButton.setSelectedIndex(reselect);
        }
    }

    /**
     * 改造の最終確認の表示。
     */
    private void showSummary()
    {
        // Each line is 168 wide and 12 high.
        TextLabel2 nameLabel = new TextLabel2("\u30fb" + targetItem.item.name, 168, 12);
        // Same price formula as the recipe list, using the tier chosen in selectedAmount.
        int costPower = CoreSynthesis.calcPower(selectedItem, targetItem, selectedAmount);
        TextLabel2 costLabel = new TextLabel2("\u30fb" + costPower + labels[4][3], 168, 12);

        TextLabel2 partLabel;
        if (selectedPart != null)
        {
            partLabel = new TextLabel2("\u30fb" + selectedPart.name, 168, 12);
        }
        else
        {
            // Without a part this slot stays null inside the lines array.
            partLabel = null;
        }

        TextLabel2 confirmLabel = new TextLabel2(labels[6]);

        Object[] lines = new Object[] {
                nameLabel,
                costLabel,
                partLabel,
                spacer,
                confirmLabel,
                spacer,
        };

        // Weights 2,2,2,2 as in the recipe dialog.
        summaryWindow.setContent(new LinearContainer(lines, new int[] {2, 2, 2, 2}, 1, 1));

        summaryWindow.show(this);
    }

    /**
     * Dispatches first on which child sent the event, then on its code; fields set by earlier
     * events, such as selectedItem from code 2 or 6, are read by later ones.
     */
    @Override
    public void onEvent(Element source, int code, int arg1)
    {
        if (source == mainList)
        {
            // Code 1 confirms the highlighted equipment row.
            if (code == 1)
            {
                ItemCell cell = (ItemCell)mainList.getSelectedItem();
                // drawContent is false for items at their cap or without materials, as set in
                // refreshItems.
                if (cell.drawContent)
                {
                    if (menuMode == 1)
                    {
                        // Loads with flag true and shows a locked popup; paint hides it and fills
                        // actionButton when the table is ready.
                        loadGlowCsv(selectedItem.item, true);
                        popupWindow = UiMessages.createPositionedTextBox(0, 0, labels[0][4], this, null);
                        popupWindow.inputLocked = true;
                    }
                    else
                    {
                        // Core list is rebuilt for the confirmed item before counting.
                        rebuildCoreList();

                        if (exitButton.getItemCount() > 0)
                        {
                            TextLabel2 taskText = new TextLabel2(labels[0][5] + selectedItem.getDisplayName(), 144, 12);
                            ((TitleBarPanel)layout).attach(taskText, 12);

                            exitButton.show();
                            // Panel slots 3 and 4 stop animating while the core list is open; code
                            // 6 turns them back on.
                            panelRenderer.animating[3] = false;
                            panelRenderer.animating[4] = false;

                            messageWindow.setLines(labels[1]);
                            messageWindow.show(this);
                        }
                        else
                        {
                            messageWindow.setLines(labels[2]);
                            messageWindow.show(this);
                        }
                    }
                    // Sent with an empty string whenever an eligible row is confirmed, in either
                    // mode.
                    Screen.getCurrent().sendCommand(1, "");
                }
                else
                {
                    // Message built from two label parts around the action suffix.
                    String message = labels[3][0] + titleSuffix + labels[3][1];
                    messageWindow.setLines(new String[] {message});
                    messageWindow.show(this);
                }
            }
            else if (code == 2 || code == 6)
            {
                // Codes 2 and 6 both track the highlighted row; a null cell clears selectedItem
                // and the panel.
                ItemCell cell = (ItemCell)mainList.getSelectedItem();
                if (cell != null)
                {
                    selectedItem = cell.getItem();
                    panelRenderer.setBattle(selectedItem, null);
                }
                else
                {
                    selectedItem = null;
                    panelRenderer.reset();
                }

                // Code 6 additionally returns to the list tab, restores the title and sends the
                // kindA1 hint text or an empty one.
                if (code == 6)
                {
                    panelRenderer.animating[3] = true;
                    panelRenderer.animating[4] = true;

                    pendingTab = TAB_LIST;

                    ((TitleBarPanel)layout).attach(titleText, 12);

                    if (selectedItem != null && ((EquipInfo)selectedItem.item).kind == ItemIds.kindA1)
                    {
                        Screen.getCurrent().sendCommand(1, labels[0][6]);
                    }
                    else
                    {
                        Screen.getCurrent().sendCommand(1, "");
                    }
                }
            }
            else if (code == 4)
            {
                // Code 4 closes the menu; stats are recalculated only if something changed since
                // show.
                hide();
                Screen.getCurrent().sendCommand(1, "");
                if (hasPurchased)
                {
                    // アイテムの状態が変わっていればステータスを再計算
                    CommandReader.applyCharacterStats(PlayerActor.instance);
                }
            }
            else if (code == 9)
            {
                // Code 9 opens at most one tooltip; popupDialog is cleared only when that tooltip
                // reports code 5.
                if (popupDialog == null)
                {
                    popupDialog = UiMessages.createItemTooltip(selectedItem);
                    if (popupDialog != null)
                    {
                        popupDialog.setListener(this);
                        popupDialog.posY2 = insetTop + 180;
                        popupDialog.show(this);
                    }
                }
            }
        }
        else if (source == popupDialog)
        {
            if (code == 5)
            {
                // Released and nulled so the next code 9 can create a fresh tooltip.
                popupDialog.release();
                popupDialog = null;
            }
            else if (code == 9)
            {
                popupDialog.hide();
            }
        }
        else if (source == actionButton)
        {
            if (code == 1)
            {
                // Passes the item, the material and the row index of the material list.
                quantityPicker.initMenu(selectedItem, selectedMaterial, actionButton.getIndex());
                quantityPicker.show();
            }
            else if (code == 2)
            {
                // extra holds the ItemType stored when paint built the row.
                selectedMaterial = (EquipInfo)((MenuItem)actionButton.getSelectedItem()).extra;
                panelRenderer.setSource(selectedMaterial);
                panelRenderer.setBattleData(selectedItem);
            }
        }
        else if (source == quantityPicker)
        {
            // Code 7 refreshes the equipment slot and the list and marks that stats must be
            // recalculated on close.
            if (code == 7)
            {
                EquipmentUpdater.refreshSlot(itemType, Game.instance.equipment);
                listEnabled = true;
                mainList.visible = true;
                actionButton.restart();
                refreshItems();
                hasPurchased = true;
            }
            else if (code == 11)
            {
                // Code 11 hides the main list and the status panel while the picker is up.
                listEnabled = false;
                mainList.visible = false;
            }
            else if (code == 4)
            {
                listEnabled = true;
                mainList.visible = true;
            }
        }
        else if (source == exitButton)
        {
            if (code == 1)
            {
                // Opens the recipe dialog only when a core row is selected.
                if (exitButton.getSelectedIndex() >= 0)
                {
                    // レシピ一覧の表示
                    TextLabel2 title = new TextLabel2(labels[4][0], 30, 12);
                    title.alignment = 4;

                    int money = Game.instance.getMoney();

                    TextLabel2 moneyLabel = new TextLabel2(labels[4][1], 36, 12);
                    TextLabel2 moneyDisplay = new TextLabel2(String.valueOf(money), 54, 12);
                    moneyDisplay.alignment = 4;

                    // Footer row: money caption, current money, then the shared title label.
                    LinearContainer coreRecipe = new LinearContainer(new Object[] {moneyLabel, moneyDisplay, title},
                            null);

                    LinearContainer[] list = new LinearContainer[3];

                    // Three tiers, index 0 to 2, each priced by calcPower with that index.
                    for (int kindLabel = 0; kindLabel < 3; kindLabel++)
                    {
                        int power = CoreSynthesis.calcPower(selectedItem, targetItem, kindLabel);

                        TextLabel2 powerLabel = new TextLabel2(String.valueOf(power), 48, 12);
                        powerLabel.alignment = 4;
                        // Prices above the player's money are coloured, but the row stays
                        // selectable; the recipe handler checks money again.
                        if (money < power)
                        {
                            powerLabel.setTextColor(-3205597);
                        }

                        TextLabel2 typeLabel = new TextLabel2(labels[4][2], 42, 12);
                        list[kindLabel] = new LinearContainer(new Object[] {typeLabel, powerLabel, title}, null);
                    }
                    // All three rows are passed; the list is then brought forward and shown.
                    recipeList.setItems(list);
                    recipeList.bringToFront(3);
                    recipeList.show();

                    Object[] contents = new Object[] {
                            new TextLabel2(labels[5]),
                            spacer,
                            recipeList,
                            spacer,
                            coreRecipe,
                    };

                    // Weights 2,2,2,2 between header, spacer, list, spacer and footer.
                    LinearContainer lc = new LinearContainer(contents, new int[] {2, 2, 2, 2},
                            1, 1);
                    lc.enabled = true;
                    recipeWindow.setContent(lc);
                    recipeWindow.show(this);
                }
            } 
            else if (code == 2 || code == 6)
            {
                if (exitButton.getSelectedIndex() >= 0)
                {
                    // The selected core becomes targetItem; its item is cast to GlowSlot for its
                    // description.
                    targetItem = ((ItemCell)exitButton.getSelectedItem()).getItem();
                    loadDescription((GlowSlot)targetItem.item);
                    // Switches paint to draw the description panel.
                    pendingTab = TAB_DETAIL;
                }
            }
        }
        else if (source == recipeList)
        {
            if (code == 1)
            {
                // The confirmed row index is the tier index used for pricing and for the command.
                selectedAmount = recipeList.getIndex();

                int needMoney = CoreSynthesis.calcPower(selectedItem, targetItem, selectedAmount);

                int money = Game.instance.getMoney();
                // Money is checked again here, since the recipe list only colours unaffordable
                // prices.
                if (money >= needMoney)
                {
                    int[] partCandidates;
                    int[] requiredPartTypes;

                    // kindA1 items use the bonus tables, other kinds the extra tables; both pairs
                    // are read by the same index.
                    if (((EquipInfo)selectedItem.item).kind == ItemIds.kindA1)
                    {
                        partCandidates = CoreSynthesis.bonusItemIds;
                        requiredPartTypes = CoreSynthesis.bonusIndexes;
                    }
                    else
                    {
                        partCandidates = CoreSynthesis.extraItemIds;
                        requiredPartTypes = CoreSynthesis.extraIndexes;
                    }

                    Vector list = new Vector();
                    for (int i = 0; i < partCandidates.length; i++)
                    {
                        // Only part types the player owns at least one of get a row.
                        int partAmount = Game.instance.items.countType(partCandidates[i]);
                        if (partAmount > 0)
                        {
                            ItemType partItem = Game.instance.items
                                    .findFirstOfType(partCandidates[i]).item;
                            ItemCell cell = new ItemCell(partItem, Colors.font.getLineHeight() * 11,
                                    Colors.font.getLineHeight(), partAmount);
                            // Usable only when the table value exceeds the current upgrade level:
                            // with value 2, level 1 is usable and level 2 is not.
                            cell.drawContent = requiredPartTypes[i] > selectedItem.upgradeLevel;
                            cell.clickable = false;
                            cell.normalColor = Colors.colorRed;
                            list.addElement(cell);
                        }
                    }

                    if (list.size() > 0)
                    {
                        // Row 0 is a text row meaning no part, so part rows start at index 1.
                        Object[] array = new Object[list.size() + 1];

                        array[0] = new TextLabel2(labels[11][0], Colors.font.getLineHeight() * 11, Colors.font
                                .getLineHeight());
                        for (int i = 0; i < list.size(); i++)
                        {
                            array[i + 1] = list.elementAt(i);
                        }

                        // Up to 6 rows visible; the caption shows the highlighted part's
                        // description.
                        itemList = new SelectList(array, 6, Colors.sharedResources, null, null);
                        itemList.caption = new TextLabel(38, 2);
                        itemList.caption.resetToStart();
                        itemList.cancelable = false;
                        itemList.setXEdge(-1);
                        itemList.setListener(this);
                        itemList.show();

                        TextLabel2 promptLabel = new TextLabel2(labels[10]);
                        promptLabel.alignment = 96;

                        Object[] elements = new Object[] {promptLabel, itemList };

                        LinearContainer prompt = new LinearContainer(elements, new int[] {8, }, 1,
                                1);
                        prompt.enabled = true;
                        // Built as a positioned box that reports to this menu; only cancel closes
                        // it.
                        confirmWindow = UiMessages.createPositionedTextBox(0, 0, prompt, this, this);
                        confirmWindow.submitable = false;
                        confirmWindow.cancelable = true;
                    }
                    else
                    {
                        // 追加アイテムなし
                        selectedPart = null;
                        showSummary();
                    }
                }
                else
                {
                    // お金が足りない
                    messageWindow.setText(labels[7][0]);
                    messageWindow.show(this);
                }
            }
        }
        else if (source == itemList)
        {
            if (code == 1)
            {
                // Index 0 is the no-part row.
                if (itemList.getIndex() == 0)
                {
                    // オプションなし
                    selectedPart = null;
                    showSummary();
                }
                else
                {
                    ItemCell cell = (ItemCell)itemList.getSelectedItem();
                    // Rows with drawContent false are ignored when confirmed.
                    if (cell.drawContent)
                    {
                        selectedPart = cell.getTarget();
                        // Picks between label text and a line loaded from wg_menu.txt for the part
                        // confirmation.
                        if (Game2.vibrationEnabled)
                        {
                            infoWindow = UiMessages.createPositionedTextBox(2, 0, new String[] {
                                            selectedPart.name + labels[12][0], labels[12][1]}, this, this);
                        }
                        else
                        {
                            String[] lines = CharUtil.loadTextLine("wg_menu.txt", selectedPart.name, 12);
                            infoWindow = UiMessages.createPositionedTextBox(2, 0, new String[] {
                                            lines[0], lines[1]}, this, this);
                        }
                    }
                }
            }
            else if (code == 2)
            {
                // Highlighting row 0 clears the caption; other rows show their part's description.
                if (itemList.getSelectedIndex() == 0)
                {
                    itemList.setCaption("");
                }
                else
                {
                    ItemCell cell = (ItemCell)itemList.getSelectedItem();
                    String text = cell.getTarget().description;
                    itemList.setCaption(text);
                }
            }
        }
        else if (source == infoWindow)
        {
            if (code == 1)
            {
                // Only index 0 moves on to the summary.
                if (infoWindow.getIndex() == 0)
                {
                    showSummary();
                }
            }
        }
        else if (source == summaryWindow)
        {
            if (code == 1)
            {
                // Index 0 starts the model widget at one level above the current one and opens the
                // waiting dialog.
                if (summaryWindow.getIndex() == 0)
                {
                    it.setEntity((EquipInfo)selectedItem.item, selectedItem.upgradeLevel + 1, selectedItem
                            .getDisplayName(), true);
                    it.debugBounds = false;
                    it.show();
                    progressWindow.setText(labels[8][0]);
                    progressWindow.posY2 = insetTop + 128;
                    progressWindow.hasContent = true;
                    progressWindow.setText(labels[8][1]);
                    progressWindow.show(this);
                    // confirmWindow exists only once a part list has been shown.
                    if (confirmWindow != null)
                    {
                        confirmWindow.hide();
                    }
                    recipeWindow.hide();
                }
            }
        }
        else if (source == it)
        {
            if (code == 11)
            {
                // 改造処理の開始
                ItemStack part = null;
                // The part stack is looked up by type; with no part, null is passed to the
                // command.
                if (selectedPart != null)
                {
                    part = Game.instance.items.findFirstOf(selectedPart);
                }

                // Returns the pending result that paint polls.
                craftResult = CommandReader.createEquipCommand(selectedItem, targetItem, selectedAmount, part, keepOpen);

                exitButton.hide();
                // Reset, then its success count is recorded, so paint waits until the count rises
                // above this value.
                TeikiController.instance.reset();

                craftStartTime = TeikiController.instance.successCount;

                craftRunning = true;
                // Wait counter restarted; paint needs at least 1000 of it before reading the
                // result.
                craftTicks = 0;
                refreshItems();
            }
            else if (code == 12)
            {
                // 演出完了
                if (craftSucceeded)
                {
                    resultWindow.setText(labels[9][0]);
                    resultWindow.posY2 = insetTop + 128;
                    resultWindow.show(this);

                    SePlayer.instance.playByName("se_itembuy");

                    // ステータス更新
                    panelRenderer.setBattle(selectedItem, null);

                    hasPurchased = true;

                    // A second list refresh runs only when Game2.soundOn is set.
                    if (Game2.soundOn)
                    {
                        refreshItems();
                    }
                }
            }
        }
        else if (source == resultWindow)
        {
            if (code == 5)
            {
                // After success the model widget is hidden; after failure the error dialog opens
                // first.
                if (craftSucceeded)
                {
                    it.hide();
                }
                else
                {
                    String errorMessage;
                    // craftFailed is true for every result code except 2, choosing between the two
                    // messages.
                    if (craftFailed)
                    {
                        errorMessage = labels[9][1];
                    }
                    else
                    {
                        errorMessage = labels[9][2];
                    }
                    errorWindow.setText(errorMessage);
                    errorWindow.posY2 = insetTop + 128;
                    errorWindow.show(this);
                }
            }
        }
        else if (source == errorWindow)
        {
            if (code == 5)
            {
                it.hide();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // 描画
    //
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected void paint(Canvas2 g)
    {
        // glowLoaded is set only by loadGlowCsv with flag true; the rebuild waits until the store
        // reports its data is flushed.
        if (glowLoaded && itemStore.flushPending()) // csvから読み込み済み
        {
            // Cleared first so the list is rebuilt once per load.
            glowLoaded = false;
            if (popupWindow != null)
            {
                popupWindow.hide();
            }
            // 処理用の材料一覧の構成
            actionButton.clearItems();

            for (int i = 0; i < itemStore.itemCount; i++)
            {
                ItemType slot1 = itemStore.getItem(i);

                MenuItem item = new MenuItem(null, slot1.name, null, labelWidth + 20);
                item.extra = slot1;
                item.setLayout(tempBuffer);
                item.insetLeft = 8;
                // Rows are placed 18 pixels apart: row 3 is at y 54.
                item.posY = i * 18;
                item.highlighted = true;
                // Materials the store says cannot apply to selectedItem are disabled and red.
                if (!itemStore.canApply(i, selectedItem))
                {
                    item.enabled3 = false;
                    item.setDimColor(Colors.colorRed);
                }

                actionButton.addItem(item);
            }

            actionButton.bringToFront(5);
            actionButton.show();
        }

        // アニメーション
        if (menuMode == 0 && craftRunning)
        {
            // All three must hold: the command is done, the controller's success count has risen
            // past the start value, and at least 1000 ticks have passed.
            if (craftResult.isDone() && TeikiController.instance.successCount > craftStartTime &&
                    craftTicks >= 1000)
            {
                int result = craftResult.getIntValue();
                // Result 0 is success; 2 gives craftFailed false, any other failure code gives it
                // true.
                craftSucceeded = result == 0;
                craftFailed = result != 2;
                progressWindow.hide();
                craftRunning = false;
                if (craftSucceeded)
                {
                    it.getIndex();
                }
                else
                {
                    // 失敗
                    resultWindow.setText(labels[0][2]);
                    resultWindow.posY2 = insetTop + 128;
                    resultWindow.show(this);
                    it.debugBounds = true;
                    SePlayer.instance.playByName("se_runaway");
                }
            }
            else
            {
                // アニメーション中
                craftTicks += Game2.frameInterval;
                String animationText = labels[0][3];
                for (int i = 0; i < 6; i++)
                {
                    // Dot count is (craftTicks / frameInterval / 5) % 6, one more dot every 5
                    // paints: after 17 paints it is 3, so three dots and three spaces keep the
                    // text 6 characters long.
                    if (i < (craftTicks / Game2.frameInterval / 5) % 6)
                    {
                        animationText += ".";
                    }
                    else
                    {
                        animationText += " ";
                    }
                }
                progressWindow.setText(animationText);
            }
        }

        // One alpha from the show or hide progress is applied to the icons, the shared sprite and
        // the menu.
        int a = scaleByProgress(255);
        for (int i = 0; i < uiIcons.length; i++)
        {
            uiIcons[i].setAlpha(a);
        }
        Icons.sprite0.setAlpha(a);
        setAlpha(a);

        layout.paintChild(this, g);
        // The status panel is skipped while the quantity picker has the list hidden.
        if (listEnabled)
        {
            panelRenderer.render(g, a);
        }

        if (pendingTab == TAB_DETAIL)
        {
            PopupRenderer.drawInfoPanel(0, descriptionLines, Colors.centeredY + 2, insetTop + 162, footerIcons, g, a);
        }

        // Translation reset so later drawing starts from the origin.
        g.setTranslation(0, 0);
    }

    @Override
    public void release()
    {
        super.release();
        // The shared row layout and messageWindow are released here; other dialogs are not
        // touched.
        tempBuffer.reset();
        tempBuffer = null;
        messageWindow.release();
        messageWindow = null;
    }

    @Override
    public void show()
    {
        super.show();
        mainList.show();
        // Cleared on each show, so stats are recalculated on close only for changes made during
        // this opening.
        hasPurchased = false;
    }
}
