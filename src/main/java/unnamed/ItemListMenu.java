/*
 * Reads a CSV of entries into parallel arrays and shows them in a centred list with their required
 * rank and, when no item stack is given, a money cost. Confirming an entry checks money, rank,
 * mission progress and a quest flag; if all pass, a confirmation dialog opens and the list hides,
 * otherwise a message names the failed check. Choosing yes sets confirmPending, and when the
 * dialog then closes with code 5 the menu hides and purchaseSelected starts playback with the
 * row's values, then consumes the given item or spends the cost. show locks the map view; hide
 * unlocks it and notifies listeners with code 5.
 */
package unnamed;

/**
 * アイテムを選択するメニュー。
 */
public class ItemListMenu extends Group implements SelectionListener
{
    /** 対象アイテム（null可） */
    private ItemStack player = null;

    /** 選択されたインデックス */
    private int selectedIndex = -1;

    /** リストがアクティブか */
    private boolean listActive = true;

    /**
     * Set when the confirmation's first choice is taken; the purchase runs only if this is set
     * when the dialog reports code 5.
     */
    private boolean confirmPending = false;

    /** 購入処理が完了したか */
    public boolean purchased = false;

    /** アイテム名 */
    private String[] itemNames;

    /** アイテムID */
    private int[] itemIds;
    
    /** アイテムの3要素の値 */
    private float[][] itemRgb;
    
    /** アイテムの数値パラメータ */
    private float[] itemPrices;

    /** 必要な進行度 */
    private int[] itemMinLevels;

    /** 必要なフラグ */
    private int[] itemRequiredIds;

    /** 要求レベル */
    private int[] itemRequiredRanks;

    /** コスト */
    private int[] itemCosts;
    
    /** ラベル */
    private String[][] labels = Strings.getStrings(31);

    /** アイテム数 */
    private int itemCount;

    /** ステージ */
    private int stageSlot;

    /** リスト */
    private SelectList listMenu;

    /** 確認ダイアログ */
    private DialogBox confirmWindow;

    /** メッセージボックス */
    private DialogBox messageWindow;

    /** コマンドバー */
    private TextBox commandBar;

    /**
     * コンストラクタ。
     * 
     * @param p 対象アイテム
     * @param csvFile CSVデータ
     * @param stageIndex ステージ
     */
    public ItemListMenu(ItemStack p, String csvFile, int stageIndex)
    {
        // With a null stack player stays null, which selects the money-cost variant everywhere
        // below.
        if (p != null)
        {
            player = p;
        }

        stageSlot = stageIndex;

        // Must run before the rows are built, since it sets itemCount and every array read below.
        load(csvFile);
        
        LinearContainer[] children = new LinearContainer[itemCount];
        
        MenuItem2 headerIcon1 = new MenuItem2(Icons.sprite8);
        MenuItem2 headerIcon2 = new MenuItem2(Icons.sprite7);
        
        int len;
        int[] weights;
        // With a stack each row has 3 columns (name, icon, rank); without one it has 5, adding
        // cost and a second icon.
        if (p != null)
        {
            len = 3;
            weights = new int[] {6, 2};
        }
        else
        {
            len = 5;
            weights = new int[] {6, 2, 6, 2};
        }
        
        for (int i = 0; i < itemCount; i++)
        {
            Object[] menuItemContent = new Object[len];

            // Name column is 20 reference characters wide and one line high.
            menuItemContent[0] = new TextLabel2(itemNames[i], Colors.referenceCharWidth() * 10 * 2, Colors.font.getLineHeight());
            menuItemContent[1] = headerIcon1;
            AnimatedIcon icon = new AnimatedIcon(3, 0, 1);
            icon.setValue(itemRequiredRanks[i]);
            menuItemContent[2] = icon;
            if (p == null)
            {
                AnimatedIcon iconMoney = new AnimatedIcon(6, 4);
                iconMoney.setValue(itemCosts[i]);
                menuItemContent[3] = iconMoney;
                menuItemContent[4] = headerIcon2;
            }

            children[i] = new LinearContainer(menuItemContent, weights);
            children[i].insetLeft = 2;
            children[i].insetRight = 2;
            children[i].computeSize();
        }
        
        listMenu = new SelectList(children, UiMessages.defaultStyle);

        listMenu.insetTop = 6;
        listMenu.insetBottom = 6;
        // Fewer than 7 rows are hidden at once; 7 or more are brought forward with 7.
        if (children.length < 7)
        {
            listMenu.hideNow();
        }
        else
        {
            listMenu.bringToFront(7);
        }
        
        listMenu.setListener(this);
        listMenu.cursorStyle = 1;
        // Centred on screen: a 200-wide list on a 240-wide screen starts at x 20.
        listMenu.setPosition((Screen.getScreenWidth() - listMenu.getWidth()) / 2, (Screen.getScreenHeight() - listMenu.getHeight()) / 2);
        listMenu.setEdges(5, 0, 5, 0);
        listMenu.setDuration(300);
        add(listMenu);

        confirmWindow = new DialogBox(2);
        confirmWindow.setArrowMode(1);
        confirmWindow.setLayout(UiMessages.defaultStyle);
        confirmWindow.setListener(this);
        // Confirmation dialog with two choices; its index 0 is read as yes in onEvent.
        confirmWindow.locked2 = true;

        messageWindow = new DialogBox(0);
        messageWindow.setLayout(UiMessages.defaultStyle);
        messageWindow.setAlpha(255);
        messageWindow.insetTop = 6;
        messageWindow.insetBottom = 6;
        messageWindow.setListener(this);

        // Shared top bar; shown text is replaced with settle and appendLines on list events.
        commandBar = GameContext2.instance.topBar;
    }
    
    /**
     * 読み込み。
     * 
     * @param csvFile CSVデータ
     */
    private void load(String csvFile)
    {
        Game2.runGcIfAllowed();

        String csvData = csvFile;
        String[] rows = CharUtil.readLines(csvData, FieldScene.current.areaMapData);

        // Row 0 is a header and is skipped, so 11 lines give 10 entries; the data must hold at
        // least the header.
        itemCount = rows.length - 1;
        itemNames = new String[itemCount];
        itemIds = new int[itemCount];
        itemRgb = new float[itemCount][3];
        itemPrices = new float[itemCount];
        itemMinLevels = new int[itemCount];
        itemRequiredIds = new int[itemCount];
        itemRequiredRanks = new int[itemCount];
        itemCosts = new int[itemCount];
        
        for (int i = 1; i < rows.length; i++)
        {
            // Columns: 0 name, 1 id, 2 to 4 vector parts, 5 value, 6 mission, 7 flag, 8 rank,
            // optional 9 cost.
            String[] cells = CharUtil.split(rows[i], ",");
            itemNames[i - 1] = cells[0];
            itemIds[i - 1] = Integer.parseInt(cells[1]);
            itemRgb[i - 1][0] = Integer.parseInt(cells[2]);
            itemRgb[i - 1][1] = Integer.parseInt(cells[3]);
            itemRgb[i - 1][2] = Integer.parseInt(cells[4]);
            itemPrices[i - 1] = Integer.parseInt(cells[5]);
            String s = cells[6];
            // A blank mission or flag cell leaves 0, which onEvent treats as no requirement.
            if (!s.equals(""))
            {
                itemMinLevels[i - 1] = Integer.parseInt(s);
            }
            s = cells[7];
            if (!s.equals(""))
            {
                itemRequiredIds[i - 1] = Integer.parseInt(s);
            }
            itemRequiredRanks[i - 1] = Integer.parseInt(cells[8]);
            // Cost is read only from rows with exactly 10 columns; otherwise it stays 0 and no
            // money is spent.
            if (cells.length == 10)
            {
                itemCosts[i - 1] = Integer.parseInt(cells[9]);
            }
        }
    }
    
    /**
     * アイテムの購入処理。
     */
    private void purchaseSelected()
    {
        // Uses selectedIndex from the last list confirmation.
        Vector3 v = new Vector3(itemRgb[selectedIndex][0], itemRgb[selectedIndex][1], itemRgb[selectedIndex][2]);
        CommandReader.startPlayback(itemIds[selectedIndex], itemPrices[selectedIndex], v, false);
        if (player != null)
        {
            // With a stack, one of it is consumed instead of money; the unit pair command is added
            // only when soundOn is set.
            Game.instance.consumeItem(player, 1);
            if (Game2.soundOn)
            {
                PlayerUpdateCommandBuffer.instance.addUnitPairCommand(player, 1, 0);
            }
        }
        else
        {
            // A zero cost spends nothing.
            if (itemCosts[selectedIndex] > 0)
            {
                Game.instance.spendMoneyAndLog(itemCosts[selectedIndex], stageSlot);
            }
        }

        // Public flag that the purchase went through, readable after the menu closes.
        purchased = true;

        if (player != null)
        {
            GameContext2.instance.chatPanel.returnToMain();
        }
    }

    @Override
    public void onEvent(Element source, int what, int which)
    {
        if (source == listMenu)
        {
            // Code 5 closes the menu only while the list is active; it is inactive while the
            // confirmation is open.
            if (what == 5)
            {
                if (listActive)
                {
                    hide();
                }
            }
            else if (what == 4)
            {
                commandBar.hide();
            }
            else if (what == 6)
            {
                CharUtil.setLabels(labels[0][0], "");
                // Pending top bar text is dropped before the list's help lines are shown.
                if (commandBar.hasMoreLines())
                {
                    commandBar.hideNow();
                }
                commandBar.settle();
                commandBar.appendLines(labels[1], Colors.colorWhite);
            }
            else if (what == 1)
            {
                // Index of the confirmed row; a negative index does nothing.
                selectedIndex = listMenu.getIndex();
                if (selectedIndex >= 0)
                {
                    boolean fundsReady;
                    if (player == null)
                    {
                        // Money is checked only without a stack; with a stack, funds always count
                        // as ready.
                        fundsReady = itemCosts[selectedIndex] <= Game.instance.getMoney();
                    }
                    else
                    {
                        fundsReady = true;
                    }
                    boolean rankReady = itemRequiredRanks[selectedIndex] <= PlayerActor.instance.level2;
                    boolean missionReady;
                    // A requirement of 0 or less always passes; otherwise the current mission id
                    // must be at least this value.
                    if (itemMinLevels[selectedIndex] <= 0)
                    {
                        missionReady = true;
                    }
                    else
                    {
                        missionReady = QuestManager.INSTANCE.getMissionId() >= itemMinLevels[selectedIndex];
                    }
                    boolean conditionReady;
                    if (itemRequiredIds[selectedIndex] <= 0)
                    {
                        conditionReady = true;
                    }
                    else
                    {
                        conditionReady = QuestManager.INSTANCE.isFlagSet(itemRequiredIds[selectedIndex]);
                    }
                    // All four checks must pass before the confirmation opens.
                    if (fundsReady && rankReady && missionReady && conditionReady)
                    {
                        CharUtil.setLabels("", "");
                        Object[] messageLines;
                        if (Game2.vibrationEnabled)
                        {
                            messageLines = new Object[] {
                                itemNames[selectedIndex] + labels[2][0],
                                labels[2][1],
                                new LineShape(0, 0, 160, 0, Colors.colorSage, 1),
                            };
                        }
                        else
                        {
                            String[] messages = CharUtil.loadTextLine("ui_strings.txt", itemNames[selectedIndex], 208);
                            messageLines = new Object[] {
                                messages[0],
                                messages[1],
                                new LineShape(0, 0, 160, 0, Colors.colorSage, 1),
                            };
                        }
                        LinearContainer layout = new LinearContainer(messageLines, new int[] {2, 2, 1}, 1, 1);
                        
                        confirmWindow.setContent(layout);
                        confirmWindow.show(this);

                        // The list is marked inactive and hidden until the player answers.
                        listActive = false;

                        listMenu.hide();
                        String[] announceLines;
                        if (player == null)
                        {
                            // Announce text differs between the money variant and the stack
                            // variant.
                            announceLines = labels[4];
                        }
                        else
                        {
                            announceLines = labels[3];
                        }
                        commandBar.settle();
                        commandBar.appendLines(announceLines, Colors.colorWhite);
                    }
                    else
                    {
                        // Messages by priority: money and rank both short, money only, rank only,
                        // then mission or flag.
                        if (!fundsReady && !rankReady)
                        {
                            messageWindow.setLines(labels[5]);
                        }
                        else if (!fundsReady)
                        {
                            messageWindow.setLines(labels[6]);
                        }
                        else if (!rankReady)
                        {
                            messageWindow.setLines(labels[7]);
                        }
                        else
                        {
                            messageWindow.setLines(labels[8]);
                        }
                        messageWindow.show(this);
                    }
                }
            }
        }
        else if (source == confirmWindow)
        {
            if (what == 5)
            {
                // Closing the dialog without a prior yes does nothing here.
                if (confirmPending)
                {
                    hide();
                    purchaseSelected();
                }
            }
            else if (what == 1)
            {
                if (confirmWindow.getIndex() == 0)
                {
                    confirmPending = true;
                }
                else
                {
                    // Any other choice clears the flag and returns to the list.
                    confirmPending = false;
                    listActive = true;
                    listMenu.show();
                }
            }
        }
    }
    
    /**
     * リソースを解放。
     */
    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public void show()
    {
        enabled = true;
        super.show();
        listMenu.show();
        // The map is locked on every show and unlocked again in hide.
        GameContext2.instance.mapView.lock();
    }

    @Override
    public void hide()
    {
        super.hide();
        GameContext2.instance.mapView.unlock();
        commandBar.settle();
        commandBar.hide();
        // Code 5 tells listeners the menu has closed, whether or not a purchase ran.
        notifyListeners(5, 0);
    }
}
