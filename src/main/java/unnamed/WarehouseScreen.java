/*
 * Drives a warehouse screen as a stack of child elements, handled by update. Each frame, update
 * branches on the tag of the focused element and on the input pressed. Opening a step pushes a
 * menu, spinner, dialog or list as the last child, and backing out or confirming pops it with
 * removeLastChild. Warehouse contents come from the static sharedContext, whose inventory is read
 * only after a load started by beginSnapshot has no pending task, while the player's items come
 * from Inventory2. Item prompts pass a {stack, count} array through their data field from one step
 * to the next.
 */
package unnamed;

public class WarehouseScreen extends Group
{
	/**
	 * Static, so every WarehouseScreen shares one manager, and its inventory and pending task
	 * outlive any single screen.
	 */
	static WarehouseManager sharedContext = new WarehouseManager();

    SelectList rootMenu;
    /**
     * Signature of the player's item bag at the end of the previous update; a difference at the
     * start of update means the bag changed since then.
     */
    long prevFunds;
    /**
     * Together with startStock, these are the player-bag and warehouse signatures taken once a
     * load finishes; closing menu 110 commits only if either one has changed.
     */
    long startFunds;
    /**
     * Records whether PlayerInfoPacket was registered with TeikiController when the screen opened;
     * onExit re-registers it only in that case.
     */
    boolean needsSave;
    long startStock;

    public WarehouseScreen()
    {
        needsSave = TeikiController.instance.containsClient(PlayerInfoPacket.instance);
        prevFunds = Inventory2.instance.items.getSignature();
        SpriteBank.loadGroup(5);
        Group panel = UiFactory.newScreen(1, this);
        UiFactory.newImage(0, panel, 0, 0, 240, 16, StringTable.lookup(265));

        // Label tag 7 is the description strip at the bottom of the screen; update fills it and
        // toggles its visibility.
        UiFactory.newImage(7, panel, 0, 200, 240, 40, "");

        // Root menu tag 3 sits at x 180 with its layout cleared and relative set; its buttons 4
        // and 6 carry y offsets 30 and 60.
        SelectList menu = UiFactory.newList(3, panel, 0, 180, 0);
        menu.setLayout(null);
        menu.relative = true;
        UiFactory.newButton(4, menu, StringTable.lookup(266), 30);
        UiFactory.newButton(6, menu, StringTable.lookup(267), 60);
        menu.hideNow();
        menu.show();
        rootMenu = menu;
        this.visible = true;
    }

    /**
     * Restores the TeikiController registration if there was one on entry, then hides the screen
     * and detaches it from its parent.
     */
    public void onExit()
    {
        if (needsSave)
        {
            TeikiController.instance.addClient(PlayerInfoPacket.instance);
        }
        this.hide();
        parent.remove(this);
    }

    /**
     * Pushes the warehouse-side action menu tag 60, with link 80 and link 82, and stores the stack
     * and chosen count for the tag 60 branch of update.
     */
    void showItemPrompt(ItemStack n, int num)
    {
        // Index 0 holds the stack and index 1 the count as an Integer; the same array is later
        // handed on to dialogs 90, 130 and 140.
        Object data[] =
        {
            n, new Integer(num)
        };
        SelectList menu = UiFactory.newList(60, this, 0, 120, 30);
        TextLabel2 buttons = null;
        buttons = UiFactory.newLink(80, menu, StringTable.lookup(277));
        TextLabel2 buttons2 = UiFactory.newLink(82, menu, StringTable.lookup(297));
        menu.data = data;
        menu.hideNow();
        // Centers with integer division: on a 240-wide screen, a 75-wide menu gets x = 120 - 37 =
        // 83.
        menu.posX2 = CurrentFrame.getScreenWidth() / 2 - menu.width / 2;
        menu.posY2 = CurrentFrame.getScreenHeight() / 2 - menu.height / 2;
        // A stack that isSellable rejects still gets the menu, with its first link given a fixed
        // fill; the link 80 branch checks isSellable again before acting.
        if (!CoreSynthesis.isSellable(n, sharedContext.inventory))
        {
            buttons.setFixedFill(Canvas2.colorById(8));
        }
    }

    /**
     * Message titles use tag 1000, and update closes them when the menu button is pressed.
     */
    void showMessage(String t)
    {
        UiFactory.newCenteredTitleAt(1000, this, t).show();
    }

    /**
     * Sets each cell's drawContent to whether it holds a stack that isSellable accepts against
     * items; empty cells are always cleared. When populate is true, the list is first rebuilt from
     * its current filterType.
     */
    void markItems(ItemSelectMenu2 menu, ItemBag items, boolean populate)
    {
        if (populate)
        {
            menu.populateList(menu.filterType);
        }
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            ItemCell cell = (ItemCell) menu.getItem(i);
            cell.drawContent = cell.item != null && CoreSynthesis.isSellable(cell.item, items);
        }

    }

    /**
     * Re-marks the warehouse list tag 41 against the warehouse inventory, and does nothing when
     * that list is not open.
     */
    void refreshList(boolean populate)
    {
        ItemBag items = sharedContext.inventory;
        ItemSelectMenu2 menu = (ItemSelectMenu2) (UiFactory.findChildById(this, 41));
        if (menu != null)
        {
            markItems(menu, items, populate);
        }
    }

    @Override
    public void update()
    {
        // Compares against the signature saved at the end of the previous frame; the commit branch
        // clears this flag so no change notice is logged that frame.
        boolean changed = Inventory2.instance.items.getSignature() != prevFunds;

        // The tag of this element decides which branch below runs; only the first matching branch
        // in the chain runs each frame.
        Element focusedE = findFocusTarget();
        findTopFocusable();
        BlockingPrompt.instance.setLine(0, StringTable.lookup(268));
        if (focusedE.tag == 41)
        {
            BlockingPrompt.instance.setLine(1, StringTable.lookup(269));
        }
        else
        {
            BlockingPrompt.instance.setLine(1, "");
        }
        // While the root menu has focus, the strip describes the highlighted button; it is hidden
        // whenever focus is elsewhere.
        if (focusedE.tag == 3)
        {
            int t = UiFactory.getComponentState((SelectList) focusedE).tag;
            TextLabel desc = (TextLabel) UiFactory.findChildById(this, 7);
            desc.visible = true;
            if (t == 6)
            {
                desc.setText(StringTable.lookup(270));
            }
            else if (t == 5)
            {
                desc.setText(StringTable.lookup(271));
            }
            else if (t == 4)
            {
                desc.setText(StringTable.lookup(272));
            }
        }
        else
        {
            TextLabel desc = (TextLabel) UiFactory.findChildById(this, 7);
            desc.visible = false;
        }
        // Special input on the root menu leaves the screen, but the rest of this update, including
        // the change check and the signature update, still runs.
        if (focusedE.tag == 3 && InputState.instance.isSpecialTriggered())
        {
            onExit();
        }
        else if (focusedE.tag == 3 && InputState.instance.isMenuPressed())
        {
            SelectList menu = (SelectList) focusedE;
            Element cell = UiFactory.getComponentState(menu);
            System.out.println("SoukoUi.control()" + cell);
            if (cell.tag == 6)
            {
                String help = null;
                try
                {
                    // A failure of any Exception type while reading the help file falls back to a
                    // string from the table. Newlines become tabs before the text is placed in
                    // text box tag 10.
                    help = StreamUtils.readText(FileSystem.current, "_sys/souko.txt");
                    help = GeneralUtil.replaceAll(help, "\n", "\t");
                }
                catch (Exception e)
                {
                    help = StringTable.lookup(273);
                }
                UiFactory.newTextField(10, this, help);
            }
            else if (cell.tag == 5)
            {
                showMessage(StringTable.lookup(274));
            }
            else if (cell.tag == 4)
            {
                // Starts a warehouse load. The uncancellable title 30 stays on top until
                // sharedContext.pendingTask is null, every player item is unmarked, and the root
                // menu is hidden meanwhile.
                UiFactory.newCenteredTitle(30, this, StringTable.lookup(275)).show();
                sharedContext.beginSnapshot(0, 0);
                for (int i = 0; i < Inventory2.instance.items.size(); i++)
                {
                    Inventory2.instance.items.getItem(i).setMarked(false);
                }
                rootMenu.visible = false;
            }
            else
            {
                GameLog.logMessage("" + cell);
            }
        }
        else if (focusedE.tag == 30 && sharedContext.pendingTask == null)
        {
            // Runs on the first frame with title 30 focused and no pending task. A null inventory
            // means no warehouse is available, and resultCode is shown instead of menu 110.
            UiFactory.removeLastChild(this);
            if (sharedContext.inventory != null)
            {
                // These baselines let the closing of menu 110 decide whether anything must be
                // committed.
                startFunds = Inventory2.instance.items.getSignature();
                startStock = sharedContext.inventory.getSignature();
                SelectList menu = UiFactory.newList(110, this, 0, 180, 0);
                menu.setLayout(null);
                menu.relative = true;
                UiFactory.newButton(111, menu, StringTable.lookup(276), 30);
                UiFactory.newButton(112, menu, StringTable.lookup(277), 60);
                menu.hideNow();
                menu.show();
            }
            else
            {
                showMessage(StringTable.lookup(278) + sharedContext.resultCode);
            }
        }
        else if (focusedE.tag == 70 && sharedContext.inventory == null)
        {
            // Title 70 waits until sharedContext.inventory is null after beginCommit. changed is
            // cleared on both paths, so no change notice is logged this frame.
            UiFactory.removeLastChild(this);
            if (sharedContext.commitResult != 0)
            {
                GameEngine.logMessage(StringTable.lookup(279) + sharedContext.commitResult);
                changed = false;
            }
            else
            {
                changed = false;
            }
        }
        else if (focusedE.tag == 110 && InputState.instance.isSpecialTriggered())
        {
            rootMenu.visible = true;
            UiFactory.removeLastChild(this);
            // Commits only when the player bag or the warehouse signature differs from its
            // baseline; if both are unchanged, neither title 70 nor a commit follows.
            if (Inventory2.instance.items.getSignature() != startFunds || sharedContext.inventory.getSignature() != startStock)
            {
                UiFactory.newCenteredTitle(70, this, StringTable.lookup(280)).show();
                sharedContext.beginCommit();
            }
        }
        else if (focusedE.tag == 110 && InputState.instance.isMenuPressed())
        {
            SelectList menu = (SelectList) focusedE;
            Element item = UiFactory.getComponentState(menu);
            // Button 111 opens the player's list tag 51; any other button opens the warehouse list
            // tag 41 on panel 40.
            if (item.tag == 111)
            {
                openSellList();
            }
            else
            {
                Group panel = UiFactory.newScreen(40, this);
                panel.alwaysPaint = false;
                UiFactory.newImage(0, panel, 0, 0, 240, 16, StringTable.lookup(281));
                ItemSelectMenu2 list = new ItemSelectMenu2(ItemSelectMenu2.MODE_SELL, sharedContext.inventory, GameEngine.instance, new FramedPanel());
                // Right-aligns the list on a 240-wide layout; for example, a 200-wide list starts
                // at x 40.
                list.posX2 = 240 - list.width;
                list.posY2 = 100;
                list.tag = 41;
                list.show();
                // The panel already belongs to this screen, so once the list is added, refreshList
                // can find tag 41 through findChildById.
                panel.add(list);
                refreshList(true);
                list.show();
            }
        }
        else if (focusedE.tag == 41 && InputState.instance.getPressedForwardAxis() != 0)
        {
            // Passes the movement to the list first, then re-marks the cells without rebuilding
            // the list.
            super.update();
            refreshList(false);
        }
        else if (focusedE.tag == 41 && InputState.instance.isSpecialTriggered())
        {
            // Pops the last child, which is panel 40 when nothing else has been pushed after it.
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 41 && InputState.instance.isPressed(22))
        {
            // Input 22 normalizes the warehouse inventory, then rebuilds the list from the result.
            sharedContext.inventory.normalize();
            refreshList(true);
        }
        else if (focusedE.tag == 41 && InputState.instance.isMenuPressed())
        {
            ItemSelectMenu2 list = (ItemSelectMenu2) focusedE;
            ItemCell n = (ItemCell) UiFactory.getComponentState(list);
            if (n == null)
            {
                showMessage(StringTable.lookup(282));
            }
            else if (n.item == null)
            {
                showMessage(StringTable.lookup(285));
            }
            else if (n.item.item.isStackable())
            {
                // A stackable item first gets spinner tag 61 beside its cell, ranging from 1 to
                // the stack count and starting at the full count. Other items go straight to the
                // action menu with their whole count.
                Spinner prompt = UiFactory.newLabel(61, this, n.posX + n.width - 36, n.posY, "", 1, n.item.getCount());
                prompt.setIndex(n.item.getCount());
                prompt.data = n.item;
                prompt.show();
            }
            else
            {
                showItemPrompt(n.item, n.item.getCount());
            }
        }
        else if (focusedE.tag == 61 && InputState.instance.isSpecialTriggered())
        {
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 61 && InputState.instance.isMenuPressed())
        {
            // The spinner's data and value are read before it is popped, so the action menu then
            // replaces the spinner on top.
            Spinner prompt = (Spinner) focusedE;
            ItemStack n = (ItemStack) prompt.data;
            int num = prompt.getIndex();
            UiFactory.removeLastChild(this);
            showItemPrompt(n, num);
        }
        else if (focusedE.tag == 60 && InputState.instance.isSpecialTriggered())
        {
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 60 && InputState.instance.isMenuPressed())
        {
            // Unpacks the carried stack and count before menu 60 is popped; link 82 does nothing
            // beyond closing the menu.
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            Element item = UiFactory.getComponentState((SelectList) focusedE);
            UiFactory.removeLastChild(this);
            if (item.tag == 82)
            {
            }
            else if (item.tag == 81)
            {
                // On this link a tradable stack opens dialog 90 with $ItemName and $Num filled in;
                // any other stack only gets a message naming the item.
                if (CoreSynthesis.isTradable(n))
                {
                    DialogBox dialog = UiFactory.newDialog(90, this, GeneralUtil.replacePairs(StringTable.lookup(283), new String[]
                    {
                        "$ItemName", n.getDisplayName(), "$Num", "" + num
                    }));
                    dialog.data = data;
                }
                else
                {
                    showMessage(GeneralUtil.replaceFirst(StringTable.lookup(284), "$ItemName", n.getDisplayName()));
                }
            }
            else if (item.tag == 80)
            {
                // Link 80 asks dialog 130 only when the stack is sellable against the warehouse
                // and the player's bag can take num of the item.
                if (!CoreSynthesis.isSellable(n, sharedContext.inventory))
                {
                    showMessage(StringTable.lookup(285));
                }
                else
                {
                    if (!Inventory2.instance.items.canAdd(n.item, num))
                    {
                        showMessage(StringTable.lookup(286));
                    }
                    else
                    {
                        DialogBox dialog = UiFactory.newDialog(130, this, GeneralUtil.replacePairs(StringTable.lookup(287), new String[]
                        {
                            "$ItemName ", n.getDisplayName(), "$Sum", "" + num
                        }));
                        dialog.data = data;
                    }
                }
            }
        }
        else if (focusedE.tag == 130 && InputState.instance.isMenuPressed())
        {
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            DialogBox align = (DialogBox) focusedE;
            // focusIndex 0 counts as confirmation. Only then does applyAdjust run with the stack's
            // uid and count, after which both open lists are re-marked.
            boolean res = align.focusIndex == 0;
            UiFactory.removeLastChild(this);
            if (res)
            {
                sharedContext.applyAdjust(n.uid, num);
                refreshList(true);
                refreshSellList(true);
            }
        }
        else if ((focusedE.tag == 90 || focusedE.tag == 140) && InputState.instance.isMenuPressed())
        {
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            DialogBox align = (DialogBox) focusedE;
            boolean res = align.focusIndex == 0;
            // The local focusedE still refers to the popped dialog, so its tag can be tested
            // below.
            UiFactory.removeLastChild(this);
            if (res)
            {
                // Items flagged noStack are asked about a second time with tag 140; tag 140
                // itself then removes the items without asking again.
                if (focusedE.tag == 90 && n.item.noStack)
                {
                    UiFactory.newDialog(140, this, GeneralUtil.replaceFirst(StringTable.lookup(288), "$ItemName", n.getDisplayName())).data = data;
                }
                else
                {
                    // Takes num from the warehouse inventory and rebuilds list 41; nothing is
                    // added to the player's bag in this branch.
                    sharedContext.inventory.removeCount(n, num);
                    refreshList(true);
                }
            }
        }
        else if (focusedE.tag == 51 && InputState.instance.getPressedForwardAxis() != 0)
        {
            // Tags 51, 53 and 52 repeat the 41, 61 and 60 flow for the player's own items, using
            // showSellPrompt in place of showItemPrompt.
            super.update();
            refreshSellList(false);
        }
        else if (focusedE.tag == 51 && InputState.instance.isSpecialTriggered())
        {
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 51 && InputState.instance.isMenuPressed())
        {
            ItemSelectMenu2 list = (ItemSelectMenu2) focusedE;
            ItemCell n = (ItemCell) UiFactory.getComponentState(list);
            if (n == null)
            {
                showMessage(StringTable.lookup(289));
            }
            else if (n.item == null)
            {
                showMessage(StringTable.lookup(285));
            }
            else if (n.item.item.isStackable())
            {
                Spinner prompt = UiFactory.newLabel(53, this, n.posX + n.width - 36, n.posY, "", 1, n.item.getCount());
                prompt.setIndex(n.item.getCount());
                prompt.data = n.item;
                prompt.show();
            }
            else
            {
                showSellPrompt(n.item, n.item.getCount());
            }
        }
        else if (focusedE.tag == 53 && InputState.instance.isSpecialTriggered())
        {
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 53 && InputState.instance.isMenuPressed())
        {
            Spinner prompt = (Spinner) focusedE;
            ItemStack n = (ItemStack) prompt.data;
            int num = prompt.getIndex();
            UiFactory.removeLastChild(this);
            showSellPrompt(n, num);
        }
        else if (focusedE.tag == 52 && InputState.instance.isSpecialTriggered())
        {
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 52 && InputState.instance.isMenuPressed())
        {
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            Element item = UiFactory.getComponentState((SelectList) focusedE);
            UiFactory.removeLastChild(this);
            if (item.tag == 82)
            {
            }
            else if (item.tag == 81)
            {
                // Equipped stacks are refused before any other check; a null stack gets its own
                // message on this link.
                if (n != null && Inventory2.instance.isEquipped(n))
                {
                    showMessage(StringTable.lookup(290));
                }
                else if (n == null)
                {
                    showMessage(StringTable.lookup(291));
                }
                else if (CoreSynthesis.isTradable(n))
                {
                    DialogBox dialog = UiFactory.newDialog(100, this, GeneralUtil.replacePairs(StringTable.lookup(283), new String[]
                    {
                        "$ItemName", n.getDisplayName(), "$Num", "" + num
                    }));
                    dialog.data = data;
                }
                else
                {
                    showMessage(GeneralUtil.replaceFirst(StringTable.lookup(292), "$ItemName", n.getDisplayName()));
                }
            }
            else if (item.tag == 80)
            {
                if (n != null && Inventory2.instance.isEquipped(n))
                {
                    showMessage(StringTable.lookup(293));
                }
                else
                {
                    // Unlike the warehouse side, this checks for room in the warehouse inventory,
                    // then asks with dialog 120.
                    if (n != null && CoreSynthesis.isSellable(n, sharedContext.inventory))
                    {
                        if (!sharedContext.inventory.canAdd(n.item, num))
                        {
                            showMessage(StringTable.lookup(294));
                        }
                        else
                        {
                            DialogBox dialog = UiFactory.newDialog(120, this, GeneralUtil.replacePairs(StringTable.lookup(295), new String[]
                            {
                                "$ItemName", n.getDisplayName(), "$Num", "" + num
                            }));
                            dialog.data = data;
                        }
                    }
                    else
                    {
                        showMessage(StringTable.lookup(285));
                    }
                }
            }
        }
        else if (focusedE.tag == 120 && InputState.instance.isMenuPressed())
        {
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            DialogBox align = (DialogBox) focusedE;
            // On confirmation, applyEdit runs with the stack's uid and count, and both lists are
            // re-marked.
            boolean res = align.focusIndex == 0;
            UiFactory.removeLastChild(this);
            if (res)
            {
                sharedContext.applyEdit(n.uid, num);
                refreshList(true);
                refreshSellList(true);
            }
        }
        else if ((focusedE.tag == 100 || focusedE.tag == 150) && InputState.instance.isMenuPressed())
        {
            Object data[] = (Object[]) focusedE.data;
            ItemStack n = (ItemStack) data[0];
            int num = ((Integer) data[1]).intValue();
            DialogBox align = (DialogBox) focusedE;
            boolean res = align.focusIndex == 0;
            UiFactory.removeLastChild(this);
            if (res)
            {
                // Mirrors tags 90/140 for player items: tag 100 asks again for noStack items,
                // and tag 150 removes them.
                if (focusedE.tag == 100 && n.item.noStack)
                {
                    UiFactory.newDialog(150, this, GeneralUtil.replaceFirst(StringTable.lookup(288), "$ItemName", n.getDisplayName())).data = data;
                }
                else
                {
                    // Removes num from the player's bag and rebuilds only list 51.
                    Inventory2.instance.items.removeCount(n, num);
                    refreshSellList(true);
                }
            }
        }
        else if (focusedE.tag == 10 && InputState.instance.isMenuPressed())
        {
            // Text box 10 here, and message 1000 below, are closed by the menu button.
            UiFactory.removeLastChild(this);
        }
        else if (focusedE.tag == 1000 && InputState.instance.isMenuPressed())
        {
            UiFactory.removeLastChild(this);
        }
        else
        {
            // Any other focus and input combination goes to the inherited Group update.
            super.update();
            if (focusedE.tag == 41)
            {
            }
            else if (focusedE.tag == 51)
            {
            }
        }
        // Logged for each frame in which the player-bag signature moved, unless a branch above
        // cleared the flag.
        if (changed)
        {
            GameEngine.logMessage(StringTable.lookup(296));
        }
        // Saved after every branch, so the next frame's comparison already includes the changes
        // made above.
        prevFunds = Inventory2.instance.items.getSignature();
    }

    /**
     * Mirrors showItemPrompt for the player's items: it pushes menu 52 with links 80 and 82 and
     * the same {stack, count} data array.
     */
    void showSellPrompt(ItemStack n, int num)
    {
        Object data[] =
        {
            n, new Integer(num)
        };
        SelectList menu = UiFactory.newList(52, this, 0, 120, 30);
        TextLabel2 buttons = null;
        buttons = UiFactory.newLink(80, menu, StringTable.lookup(276));
        TextLabel2 buttons2 = UiFactory.newLink(82, menu, StringTable.lookup(297));
        menu.data = data;
        menu.hideNow();
        menu.posX2 = CurrentFrame.getScreenWidth() / 2 - menu.width / 2;
        menu.posY2 = CurrentFrame.getScreenHeight() / 2 - menu.height / 2;
        // Sellability is still checked against the warehouse inventory, as the tag 52 branch also
        // does.
        if (!CoreSynthesis.isSellable(n, sharedContext.inventory))
        {
            buttons.setFixedFill(Canvas2.colorById(8));
        }
    }

    /**
     * Re-marks the player list tag 51 against the player's own bag, and does nothing when that
     * list is closed.
     */
    void refreshSellList(boolean populate)
    {
        ItemSelectMenu2 list = (ItemSelectMenu2) UiFactory.findChildById(this, 51);
        if (list != null)
        {
            markItems(list, Inventory2.instance.items, populate);
        }
    }

    /**
     * Pushes panel 50 with a header and the player's item list tag 51 at the left edge, 100 down.
     */
    void openSellList()
    {
        Group panel = UiFactory.newScreen(50, this);
        panel.alwaysPaint = false;
        UiFactory.newImage(0, panel, 0, 0, 240, 16, StringTable.lookup(298));
        ItemSelectMenu2 list = new ItemSelectMenu2(ItemSelectMenu2.MODE_SELL, Inventory2.instance.items, GameEngine.instance, new FramedPanel());
        list.posX2 = 0;
        list.posY2 = 100;
        list.tag = 51;
        list.show();
        // The list is added to the panel before refreshSellList runs, because that method locates
        // tag 51 through findChildById on this screen.
        panel.add(list);
        refreshSellList(true);
        list.show();
    }
};
