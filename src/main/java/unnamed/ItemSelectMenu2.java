/*
 * Shows an inventory list as a scrollable menu of item cells that can be filtered by category, and
 * drives what happens when an entry is chosen. The source is either an ItemBag or a Vector of
 * ItemStack, and populateList rebuilds the cells from it for the current filter, plus quest-flag
 * entries on some filters. Choosing an entry leads, by mode, to an action submenu, a discard
 * dialog (and a second confirm for noStack items), or the SelectionController, whose confirm calls
 * trySubmit. onEvent is the single listener for this list and all of its child menus, and it tells
 * events apart by source and by event code. animState decides whether update sends input to the
 * selected cell or uses it to switch filters and move through the list.
 */
package unnamed;

import java.util.Vector;

public class ItemSelectMenu2 extends SelectList implements SelectionListener {
    private BattleScene battleScene;
    /**
     * Exactly one of itemBag and itemDisplayList is set by the constructor, chosen by the runtime
     * type of items, and populateList reads whichever is non-null.
     */
    private ItemBag itemBag;
    private Vector itemDisplayList;
    protected final int padding;
    private final int iconSize;
    /**
     * X position passed to each ItemCell and to the frame decoration; starts at baseX and gains 20
     * in MODE_BUY and MODE_VIEW.
     */
    private int xOffset;
    /**
     * Built only in MODE_SELECT; it holds up to two entries, menuStrings[2][0] (use) and
     * menuStrings[2][1] (discard).
     */
    protected SelectList actionMenu;
    protected DialogBox discardMenu;
    protected DialogBox maxRestockMenu;
    /**
     * Created only in MODE_SELECT and MODE_EQUIP, so it is null in the other modes.
     */
    protected SelectionController selectionController;
    protected String[][] menuStrings;
    // Set once the constructor has built the menu.
    private boolean initialized;
    /**
     * Header text for each filter, indexed by filterType; its length (8 or 7) is also the wrap
     * bound for filter switching in update.
     */
    private String[] filterHeaders;
    /**
     * filterType is an index into filterHeaders and is also compared against the FILTER_ constants
     * in populateList.
     */
    protected int menuMode;
    public int filterType;
    /**
     * Grows by GameEngine.frameInterval on each paint and goes back to 0 when the list loses focus
     * or a cell is active.
     */
    private int spinnerAngle;
    /**
     * 1 means the selected cell is active and update passes input to it; set through setState.
     */
    public int animState;
    /**
     * Filter ids are static and not final; the constructor renumbers D to ALL when
     * DebugFlags.showFps is false.
     */
    public static int FILTER_A = 0;
    public static int FILTER_B = 1;
    public static int FILTER_C = 2;
    public static int FILTER_G = 3;
    public static int FILTER_D = 4;
    public static int FILTER_E = 5;
    public static int FILTER_F = 6;
    public static int FILTER_ALL = 7;
    public static int MODE_SELECT = 0;
    public static int MODE_EQUIP = 1;
    public static int MODE_SELL = 2;
    public static int MODE_BUY = 3;
    public static int MODE_USE = 4;
    public static int MODE_VIEW = 5;
    /**
     * Default x offset: 24 reference character widths of the UI theme.
     */
    private static final int baseX;

    static {
        baseX = UiTheme.referenceCharWidth() * 24;
    }
    /**
     * When false, the discard entry is never offered and discard dialogs remove nothing.
     */
    public static boolean confirmEnabled = true;

    public ItemSelectMenu2(int menuMode, Object items, GameEngine engine, FramedPanel frame) {
        // Passes null for battleScene and hpBars, so this form must not be used with MODE_EQUIP,
        // which reads battleScene.battle.
        this(menuMode, items, engine, null, null);
    }

    public ItemSelectMenu2(int menuMode, Object items, GameEngine engine, BattleScene battleScene, CharacterHpBar[] hpBars) {
        this.battleScene = null;
        this.itemBag = null;
        this.itemDisplayList = null;
        this.padding = 10;
        this.iconSize = 14;
        this.xOffset = baseX;
        this.actionMenu = null;
        this.discardMenu = null;
        this.maxRestockMenu = null;
        this.selectionController = null;
        this.menuStrings = UiStrings.getStrings(13);
        // With showFps there are eight headers and FILTER_G=3 sits between C and D. Without it, D
        // to ALL shift down by one so the seven headers line up with indexes 0 to 6, and FILTER_G
        // is set to Integer.MAX_VALUE, a value filterType never reaches.
        if(DebugFlags.showFps) {
            this.filterHeaders = new String[]{ItemIds.titles[0], ItemIds.titles[1], ItemIds.titles[2], ItemIds.titles[6], ItemIds.titles[3], ItemIds.titles[4], ItemIds.titles[5], this.menuStrings[1][0]};
        } else {
            ItemSelectMenu2.FILTER_G = 2147483647;
            ItemSelectMenu2.FILTER_D = 3;
            ItemSelectMenu2.FILTER_E = 4;
            ItemSelectMenu2.FILTER_F = 5;
            ItemSelectMenu2.FILTER_ALL = 6;
            this.filterHeaders = new String[]{ItemIds.titles[0], ItemIds.titles[1], ItemIds.titles[2], ItemIds.titles[3], ItemIds.titles[4], ItemIds.titles[5], this.menuStrings[1][0]};
        }

        this.menuMode = menuMode;
        this.battleScene = battleScene;
        if(items instanceof ItemBag) {
            this.itemBag = (ItemBag)items;
        } else {
            this.itemDisplayList = (Vector)items;
        }

        FramedPanel frame = new FramedPanel(14, 14);
        // MODE_SELECT, SELL, BUY and VIEW share one decoration; MODE_EQUIP and MODE_USE use
        // another.
        if(menuMode != MODE_EQUIP && menuMode != MODE_USE) {
            if(menuMode == MODE_BUY || menuMode == MODE_VIEW) {
                this.xOffset += 20;
            }

            int decorationX = this.xOffset;
            this.initWithDecor(5, decorationX, frame, new MenuItem2(SpriteBank.spriteGroups[5][1], 0, 20, 18, 10), 2);
            if(menuMode == MODE_SELECT) {
                this.actionMenu = new SelectList(new String[2], UiTheme.sharedResources);
                this.actionMenu.addListener(this);
                this.add(this.actionMenu);
                this.discardMenu = new DialogBox(2);
                this.discardMenu.setWidth(192);
                this.discardMenu.insetLeft = 12;
                this.discardMenu.insetRight = 12;
                this.discardMenu.addListener(this);
                // In the field the controller targets the current FieldScene; in MODE_EQUIP it
                // targets the battle with the given HP bars.
                this.selectionController = new SelectionController(engine, FieldScene.current);
            }
        } else {
            int decorationX = this.xOffset;
            this.initWithDecor(5, decorationX, frame, new MenuItem2(SpriteBank.spriteGroups[2][9], 0, 0, 18, 10), 2);
            if(menuMode == MODE_EQUIP) {
                this.selectionController = new SelectionController(engine, battleScene.battle, hpBars);
            }
        }

        if(menuMode != MODE_EQUIP) {
            this.alwaysPaint = true;
        }

        this.silent = true;
        // The list listens to itself, so its own submit, move, cancel and refresh events also
        // arrive in onEvent with source == this.
        this.addListener(this);
        if(this.selectionController != null) {
            this.selectionController.setListener(this);
            this.add(this.selectionController);
        }

        this.labelOffset = UiTheme.font.getLineHeight() + 1;
        this.labelGap = 16;
        IconCache.loadSheets();
        // Layout must be finished before resetToStart; the flag set after it marks construction as
        // complete.
        this.resetToStart();
        this.setFlags(new boolean[]{true, true, false, false});
        this.initialized = true;
    }

    /**
     * Maps a filter constant to the item category index that ItemIds.getItemCategory returns.
     * FILTER_ALL and unknown values give -1. With showFps, FILTER_G (3) maps to category 6, which
     * matches headers[3] being titles[6].
     */
    private int typeIndex(int filter) {
        int index = -1;
        if(filter == FILTER_A) {
            index = 0;
        } else if(filter == FILTER_B) {
            index = 1;
        } else if(filter == FILTER_C) {
            index = 2;
        } else if(filter == FILTER_D) {
            index = 3;
        } else if(filter == FILTER_E) {
            index = 4;
        } else if(filter == FILTER_F) {
            index = 5;
        } else if(filter == FILTER_G) {
            index = 6;
        }

        return index;
    }

    /**
     * Hands the stack to the target picker: consumables set up the controller through
     * applyBiState, other items through applyBmState. The stack is kept in marker so the
     * controller's confirm event can read it back. alwaysPaint is turned off while the picker is
     * open, and the SELECT branch of onEvent turns it back on.
     */
    protected void selectItem(ItemStack stack) {
        this.alwaysPaint = false;
        if(stack.isConsumable()) {
            this.selectionController.applyBiState((ItemStats)stack.item);
        } else {
            this.selectionController.applyBmState(stack.asMaterial());
        }

        this.selectionController.marker = stack;
        this.selectionController.show();
        CurrentFrame.getCurrent().onCommand(0, this.menuStrings[0][1]);
    }

    /**
     * Event codes as handled here: 1 confirm, 2 selection moved, 4 cancel, 6 list refresh. Child
     * menus use 1 for confirm and 4 for cancel.
     */
    @Override
    public void onEvent(Element source, int event, int value) {
        if(source == this) {
            if(event == 1) {
                // Continues only when the player animator's reset call returns false and a row is
                // selected.
                if(!PlayerActor.instance.animator.reset() && this.getIndex() >= 0) {
                    ItemStack stack = ((ItemCell)this.getSelectedItem()).getItem();
                    if(stack != null) {
                        if(this.menuMode == MODE_SELECT) {
                            boolean usable = BattleSlotUtil.canUseSlot(stack.item, this.menuMode);
                            // The action menu opens only if the item can be used or is locked.
                            // Discard is added only for locked items that are not currently
                            // equipped.
                            if(usable || stack.item.isLocked()) {
                                this.actionMenu.clearItems();
                                if(usable) {
                                    this.actionMenu.addItem((Object)this.menuStrings[2][0]);
                                }

                                if(confirmEnabled && stack.item.isLocked() && !Inventory2.instance.isEquipped(stack)) {
                                    this.actionMenu.addItem((Object)this.menuStrings[2][1]);
                                }

                                if(this.actionMenu.getItemCount() > 0) {
                                    SePlayer.instance.playByName("se_submit2");
                                    this.actionMenu.hideNow();
                                    // Anchors the submenu's right edge near the list's
                                    // bottom-right corner, then clamps it to the screen. For
                                    // example, with posX2=100, width=150 and a menu width of 80 on
                                    // a 240-wide screen: x=240, 240+80>240, so x becomes 160.
                                    this.actionMenu.setPosition(this.posX2 + this.width - 10, this.posY2 + this.height - this.actionMenu.getHeight());
                                    if(this.actionMenu.posX2 + this.actionMenu.getWidth() > CurrentFrame.getScreenWidth()) {
                                        this.actionMenu.posX2 = CurrentFrame.getScreenWidth() - this.actionMenu.getWidth();
                                    }

                                    this.actionMenu.setSelectedIndex(0);
                                    // Flags are set only for a two-entry menu; a single entry
                                    // keeps its default flags.
                                    if(this.actionMenu.getItemCount() >= 2) {
                                        this.actionMenu.setFlags(new boolean[]{true, true, false, false});
                                    }

                                    this.actionMenu.show();
                                }
                            }
                        } else if(this.menuMode == MODE_EQUIP && BattleSlotUtil.canUseSlot(stack.item, this.menuMode)) {
                            SePlayer.instance.playByName("se_submit2");
                            this.clearSubmitted();
                            this.selectItem(stack);
                        }
                    }
                }
            } else if(event == 2) {
                this.setCaption(((ItemCell)this.getSelectedItem()).getTarget().description);
            } else if(event == 4) {
                this.hide();
            } else if(event == 6) {
                // Keeps the cursor near its old row after a rebuild. For example, row 5 in a list
                // that now has 3 rows moves to row 2. An empty list gives -1, and the caption is
                // cleared only if no row is selected.
                int selected = this.getSelectedIndex();
                this.populateList(this.filterType);
                if(selected >= this.getItemCount()) {
                    selected = this.getItemCount() - 1;
                }

                if(selected >= 0) {
                    this.setSelectedIndex(selected);
                } else if(this.getSelectedIndex() < 0) {
                    this.setCaption("");
                }
            }
        } else if(source == this.selectionController) {
            // Confirm from the target picker: restores painting, then submits the stored stack to
            // the chosen targets unless LevelStatus.current.flagQ is set. Only a successful submit
            // of an equip-mode or consumable item closes the menu, after first sending event 7.
            if(event == 1) {
                if(this.menuMode == MODE_SELECT) {
                    this.alwaysPaint = true;
                }

                this.selectionController.hide();
                Actor[] targets = this.selectionController.getPendingTargets();
                if(targets != null && !LevelStatus.current.flagQ) {
                    ItemStack stack = (ItemStack)this.selectionController.marker;
                    if(this.trySubmit(stack, targets) && (this.menuMode == MODE_EQUIP || stack.isConsumable())) {
                        this.notifyListeners(7, 0);
                        this.hide();
                    }
                }
            } else if(event == 4) {
                if(this.menuMode == MODE_SELECT) {
                    this.alwaysPaint = true;
                }

                this.selectionController.hide();
                // Cancel in the picker restores the command text menuStrings[0][0], which replaces
                // the [0][1] text set by selectItem.
                CurrentFrame.getCurrent().onCommand(0, this.menuStrings[0][0]);
            }
        } else if(source == this.actionMenu) {
            if(event == 1) {
                ItemStack stack = ((ItemCell)this.getSelectedItem()).getItem();
                this.clearSubmitted();
                // The chosen entry is identified by comparing its string with menuStrings[2][0];
                // any other choice opens the discard prompt.
                if(((String)this.actionMenu.getValue()).equals(this.menuStrings[2][0])) {
                    this.selectItem(stack);
                } else {
                    AnimatedIcon countIcon = new AnimatedIcon(5, 4);
                    countIcon.setValue(stack.getCount());
                    // The prompt shows the item name with an animated count next to it, then
                    // menuStrings[4][0] below.
                    Object[] content = new Object[]{new LinearContainer(new Object[]{stack.item.name, countIcon}, null), this.menuStrings[4][0]};
                    LinearContainer container = new LinearContainer(content, new int[]{2}, 1, 1);
                    this.discardMenu.setContent(container);
                    // payload carries the stack to the discard dialog's confirm, and the second
                    // confirm also reads it from there.
                    this.discardMenu.payload = stack;
                    this.discardMenu.show(this);
                }

                this.actionMenu.hide();
            }
        } else if(source == this.discardMenu) {
            // Option 0 is the confirming choice. Items flagged noStack get a second dialog; other
            // items are removed at once.
            if(event == 1 && confirmEnabled && this.discardMenu.getIndex() == 0) {
                ItemStack stack = (ItemStack)this.discardMenu.payload;
                if(stack.item.noStack) {
                    // Ask for a second confirmation before discarding
                    this.maxRestockMenu = new DialogBox(2);
                    this.maxRestockMenu.setWidth(192);
                    this.maxRestockMenu.addListener(this);
                    this.maxRestockMenu.setLines(this.menuStrings[5]);
                    this.maxRestockMenu.show(this);
                } else {
                    this.removeEntry(stack);
                }
            }
        } else if(source == this.maxRestockMenu && event == 1 && this.maxRestockMenu.getIndex() == 0) {
            this.removeEntry((ItemStack)this.discardMenu.payload);
        }
    }

    /**
     * Returns true when the item was handed off; the caller then closes the menu for equip-mode
     * and consumable items. Equip mode queues a skill entry, and non-consumables are used on the
     * targets directly. A consumable is handed off only when the level check passes, fewer than 10
     * item amounts are recorded and none matches. In every other case a dialog is shown and the
     * result is false.
     */
    protected boolean trySubmit(ItemStack stack, Actor[] targets) {
        boolean submitted;
        if(stack == null) {
            submitted = false;
        } else {
            // marker is cleared before branching, so the stack is no longer attached to the
            // controller after this call.
            this.selectionController.marker = null;
            if(this.menuMode == MODE_EQUIP) {
                this.battleScene.battle.queueSkillEntry(stack, targets);
                submitted = true;
            } else if(stack.isConsumable()) {
                DialogBox dialog = new DialogBox(0);
                ItemStats stats = (ItemStats)stack.item;
                int itemCount = LevelStatus.current.itemCount;
                int level = SystemData.instance.intValueM;
                // level comes from SystemData and must be above both 30 and the item's weight2;
                // otherwise the dialog built below shows a message that includes the level.
                if(level > 30 && level > stats.weight2) {
                    if(itemCount < 10) {
                        int i = 0;
                        int found;
                        // An entry matches the same id or its counterpart offset by 1000
                        while(true) {
                            if(i >= itemCount) {
                                found = 0;
                                break;
                            }

                            if(stats.power == LevelStatus.current.itemAmounts[i]) {
                                found = 1;
                                break;
                            }

                            if(stats.power > 1000) {
                                if(stats.power - LevelStatus.current.itemAmounts[i] == 1000) {
                                    found = 1;
                                    break;
                                }
                            } else if(LevelStatus.current.itemAmounts[i] > 1000 && LevelStatus.current.itemAmounts[i] - stats.power == 1000) {
                                found = 1;
                                break;
                            }

                            ++i;
                        }

                        // No match: shows the item message and reports success without showing the
                        // dialog.
                        if(found == 0) {
                            BattleHelper.showItemMessage(stack);
                            return true;
                        }

                        dialog.setOptionText(this.menuStrings[8][0]);
                    } else if(GameEngine.useBuiltinText) {
                        dialog.setOptionText(this.menuStrings[7][0] + "10" + this.menuStrings[7][1]);
                    } else {
                        dialog.setOptionText(GeneralUtil.replaceFirst(this.menuStrings[7][0] + this.menuStrings[7][1], "XX", String.valueOf(10)));
                    }
                } else if(GameEngine.useBuiltinText) {
                    dialog.setOptionLines(new String[]{this.menuStrings[6][0], this.menuStrings[6][1] + level + this.menuStrings[6][2], this.menuStrings[6][3]});
                } else {
                    String[] lines = MiscUtil.loadLines("ui_strings.txt", String.valueOf(level), 93);
                    dialog.setOptionLines(new String[]{lines[0], lines[1] + lines[2], lines[3]});
                }

                dialog.show(this);
                submitted = false;
            } else {
                BattleHelper.tryUseItemOnTargets(stack, targets);
                submitted = true;
            }
        }

        return submitted;
    }

    @Override
    protected void paint(Canvas2 canvas) {
        super.paint(canvas);
        if(!this.isFocused() || this.animState == 1) {
            this.spinnerAngle = 0;
        }

        PopupRenderer.drawSpinner(this.spinnerAngle, this.posX + 16, this.posY - 13, this.width - 10 - 15 - 16, canvas);
        canvas.setMode(UiTheme.colorWhite);
        int headerWidth = UiTheme.font.stringWidth(this.filterHeaders[this.filterType]);
        String header = this.filterHeaders[this.filterType];
        int left = this.posX;
        // Centres the header over width minus 10. For example, width 150 and a 40-pixel header
        // place it 50 pixels right of posX.
        canvas.drawString(header, (this.width - 10 - headerWidth) / 2 + left, this.posY - UiTheme.font.getBaseline() - 1);
        int infoX = this.posX + 2;
        int infoY = this.posY + this.height + 1;
        if(this.menuMode != MODE_VIEW) {
            if(this.itemBag != null) {
                PopupRenderer.drawUnitIcon(this.itemBag, infoX, infoY, canvas);
            } else {
                // Without a bag, the summary shows the list size and the wallet's money.
                PopupRenderer.drawCaptionBox(ItemIds.headerText, this.itemDisplayList.size(), Inventory2.instance.wallet.money, infoX, infoY, canvas);
            }
        }

        ItemCell cell = (ItemCell)this.getSelectedItem();
        if(cell != null) {
            ItemStack stack = cell.getItem();
            int countX = this.posX + 75;
            int countY = this.posY + this.height + 1;
            int count;
            int maxCount;
            if(stack != null) {
                count = stack.getCount();
                maxCount = stack.item.maxStack;
            } else {
                // A cell with no stack, such as a quest flag entry, shows 1 over 1.
                maxCount = 1;
                count = 1;
            }

            PopupRenderer.drawCaptionBox(this.menuStrings[3][0], count, maxCount, countX, countY, canvas);
        }

        this.spinnerAngle += GameEngine.frameInterval;
        // If the angle overflows to a negative value, it goes back to 0.
        if(this.spinnerAngle < 0) {
            this.spinnerAngle = 0;
        }

    }

    /**
     * Discards the whole stack from Inventory2, rebuilds the list for the current filter, and
     * keeps the cursor at its old row, clamped to the new length. An empty list clears the
     * caption. Does nothing for null.
     */
    protected void removeEntry(ItemStack stack) {
        if(stack != null) {
            this.selectionController.marker = null;
            Inventory2.instance.discardItem(stack, stack.getCount());
            int selected = this.getSelectedIndex();
            this.populateList(this.filterType);
            if(selected >= this.getItemCount()) {
                selected = this.getItemCount() - 1;
            }

            if(selected >= 0) {
                this.setSelectedIndex(selected);
            } else {
                this.setCaption("");
            }
        }

    }

    @Override
    protected void update() {
        if(this.animState == 1) {
            if(InputState.instance.isMenuPressed()) {
                this.submit();
            } else if(InputState.instance.isSpecialTriggered()) {
                if(this.menuMode != MODE_VIEW) {
                    this.setState(0);
                    SePlayer.instance.playByName("se_cancel2");
                }
            } else if(this.menuMode == MODE_VIEW) {
                if(InputState.instance.getPressedForwardAxis() != 0) {
                    this.notifyListeners(3, InputState.instance.getPressedForwardAxis());
                }
            } else {
                ((ItemCell)this.getSelectedItem()).update();
            }
        } else {
            int direction = InputState.instance.getPressedForwardAxis();
            // Touch handling runs only when on-screen buttons are shown and no direction was
            // pressed.
            if(ButtonBar.showButtons && direction == 0) {
                // Touch areas left and right of the filter header switch the filter
                int innerWidth = this.width - 16 - 25;
                int inset = Math.min(16, 25);
                int areaWidth = 12 + inset * 2;
                int areaHeight = this.labelOffset + this.insetTop;
                int areaTop = this.posY - this.labelOffset - 1;
                int leftInset = 0 != inset ? 16 - inset : 0;
                if(0 != inset) {
                    int rightInset = 25 - inset;
                }

                // Every released touch slot is counted, so taps on both areas in the same frame
                // cancel each other out.
                for(int i = 0; i < InputSlot.getSlots().length; ++i) {
                    InputSlot slot = InputSlot.getSlots()[i];
                    if(slot.released) {
                        int touchX = slot.releaseX;
                        int touchY = slot.releaseY;
                        if(areaTop <= touchY && touchY <= areaTop + areaHeight) {
                            int leftX = this.posX + leftInset;
                            if(leftX <= touchX && touchX <= leftX + areaWidth) {
                                --direction;
                                PopupRenderer.addPopup(leftX, areaTop, areaWidth, areaHeight);
                            }

                            int rightX = this.posX + 16 + innerWidth - 12 - inset;
                            if(rightX <= touchX && touchX <= rightX + areaWidth) {
                                ++direction;
                                PopupRenderer.addPopup(rightX, areaTop, areaWidth, areaHeight);
                            }
                        }
                    }
                }
            }

            if(direction != 0) {
                // Wraps at the ends. For example, with 7 headers, 0-1 becomes 6 and 6+1 becomes 0.
                // Event 10 then reports the new filter.
                this.filterType = direction + this.filterType;
                if(this.filterType < 0) {
                    this.filterType = this.filterHeaders.length - 1;
                } else if(this.filterType >= this.filterHeaders.length) {
                    this.filterType = 0;
                }

                this.populateList(this.filterType);
                SePlayer.instance.playByName("se_cursor2");
                this.notifyListeners(10, this.filterType);
            } else {
                super.update();
            }
        }

    }

    @Override
    public void release() {
        super.release();
        // Frees the icon sheets loaded in the constructor and the discard dialog, then allows a
        // garbage collection pass.
        IconCache.unloadAll();
        if(this.discardMenu != null) {
            this.discardMenu.release();
            this.discardMenu = null;
        }
        GameEngine.runGcIfAllowed();
    }

    /**
     * Rebuilds every cell from the source in source order, keeping stacks whose category equals
     * typeIndex(filter), or all stacks for FILTER_ALL. The caption comes from the row selected
     * after the rebuild, and event 13 is sent at the end.
     */
    public void populateList(int filter) {
        this.clearItems();
        int count = this.itemBag != null ? this.itemBag.size() : this.itemDisplayList.size();

        for(int i = 0; i < count; ++i) {
            ItemStack stack;
            if(this.itemBag != null) {
                stack = this.itemBag.getItem(i);
            } else {
                stack = (ItemStack)this.itemDisplayList.elementAt(i);
            }

            if(filter == FILTER_ALL || ItemIds.getItemCategory(stack.item) == this.typeIndex(filter)) {
                ItemCell cell = new ItemCell(stack, this.xOffset, 12);
                cell.setMode(this.menuMode);
                this.addItem((Object)cell);
            }
        }

        // Quest flag entries are added only on filter F or ALL, outside view mode, and only if the
        // source is a Vector or a bag labelled ItemIds.headerText.
        if((filter == FILTER_F || filter == FILTER_ALL) && (this.itemBag == null || this.itemBag.label.equals(ItemIds.headerText)) && this.menuMode != MODE_VIEW) {
            Quest[] quests = Quest.quests;
            if(quests != null) {
                for(int i = 0; i < quests.length; ++i) {
                    if(quests[i] != null) {
                        ItemType[] flags = quests[i].getActiveFlags(true);
                        if(flags != null) {
                            for(int j = 0; j < flags.length; ++j) {
                                // Flag cells are built with an extra argument of 1, unlike the
                                // stack cells above.
                                ItemCell cell = new ItemCell(flags[j], this.xOffset, 12, 1);
                                cell.setMode(this.menuMode);
                                this.addItem((Object)cell);
                            }
                        }
                    }
                }
            }
        }

        if(this.getItemCount() > 0) {
            this.setCaption(((ItemCell)this.getSelectedItem()).getTarget().description);
        } else {
            this.setCaption("");
        }

        this.notifyListeners(13, 0);
    }

    @Override
    public void hide() {
        if(this.selectionController != null && this.selectionController.visible) {
            this.selectionController.hide();
        }

        super.hide();
    }

    /**
     * Updates the cell and animState together, and only when a row is selected; with no row,
     * animState keeps its old value.
     */
    public void setState(int state) {
        ItemCell cell = (ItemCell)this.getSelectedItem();
        if(cell != null) {
            cell.state = state;
            this.animState = state;
        }

    }
}
