/*
 * Runs the results screen after a battle. Up to four party rows get experience bars that animate
 * and level units up as they fill. A reward item list follows, and, when the battle hands back
 * items, an exchange view for swapping them with bag items. show gathers the units and fills
 * per-row arrays; paint draws the rows and advances each bar through bringToFront; each menu press
 * in update skips the animation, then reveals the rewards, then finishes. onEvent drives the rest:
 * closing the reward list asks the battle for pending items, and the two lists swap elements
 * between pendingItems and itemSlots until the confirm dialog merges them.
 */
package unnamed;

import java.util.Vector;

public class LevelUpScreen extends AnimatedWidget implements SelectionListener {
    private final int screenWidth, screenHeight;

    private Texture2 headerImage, footerImage;
    /**
     * Two RGB triples. The first fills the top band and starts the header gradient; the second
     * fills the bottom band and ends it.
     */
    private final int[] colors = new int[]{50, 99, 103, 32, 41, 65};

    private static final int SLOT_WIDTH = (Colors.referenceCharWidth() * 24);

    /**
     * Layout values set in the constructor. For a 320 by 320 screen: topMargin 40, leftMargin
     * (320-234)/2 = 43, rowStartY 320-40-230+1 = 51.
     */
    private final int leftMargin, topMargin, rowHeight;
    private final int rowStartY, boxWidth, panelHeight;
    /**
     * Parallel arrays indexed by row, all of length unitCount and rebuilt in show. Rows other than
     * the player and the active pet keep zeros.
     */
    private int[] levels;
    /**
     * currentExp is experience already inside the current level. expPool is experience still to
     * spend, starting as currentExp plus bonus. expBase is how much level-ups used beyond the
     * starting currentExp, which lets the number display recover the leftover.
     */
    private int[] currentExp, expPool, expBase;
    private Actor[] units;
    private int unitCount = 1;
    /**
     * Bar fill in pixels, from 0 up to expBarWidth (144).
     */
    private float[] expProgress;
    private boolean[] unitFinished;
    /**
     * Milliseconds left of the level-up flash; each level-up sets it to 1200.
     */
    private int[] flashTimers;
    private int[] bonusExp, rewardExp, itemCounts;
    private ItemBag itemQueue;
    /**
     * Reward items waiting to be exchanged. itemSlots holds a copy of the bag's entries, so swaps
     * stay local until confirmed.
     */
    private Vector pendingItems;
    private ScrollableList mainWindow;
    private Battle game;
    private SelectList inventoryList;
    private ItemSelectMenu2 bagList;
    private Vector itemSlots;
    private DialogBox hintDialog, confirmDialog, popup;
    private ItemStack draggedItem;
    private String[][] labels;
    private boolean finishing;
    private Texture2[] sprites;
    private final int expBarWidth = 144;

    /**
     * Set once the rewards are put into mainWindow, so later menu presses do not add them again.
     */
    private boolean itemsGiven;
    /**
     * bringToFront raises this while a bar is still filling, and each paint clears it.
     * pointUpTimer spaces the tick sound to every third paint.
     */
    private boolean pointUpPending;
    private int pointUpTimer;

    public LevelUpScreen(Battle game) {
        this.screenWidth = CurrentFrame.getScreenWidth();
        this.screenHeight = CurrentFrame.getScreenHeight();
        this.boxWidth = 234;
        this.popup = null;
        this.game = game;
        this.rowHeight = 56;
        // The panel layout expects 240 pixels of height. Any extra height is split into equal top
        // and bottom bands.
        this.topMargin = (this.screenHeight - 240) / 2;
        this.panelHeight = 230;
        this.leftMargin = (this.screenWidth - this.boxWidth) / 2;
        // The first row's top sits one pixel below the panel's top edge, which is at screenHeight
        // - topMargin - panelHeight.
        this.rowStartY = (this.screenHeight - this.topMargin - this.panelHeight) + 1;

        alwaysPaint = true;
        resetToStart();
        setDuration(500);
        setEdges(6, 0, 6, 0);

        headerImage = MiscUtil.createGradientTexture(panelHeight, colors[0], colors[1], colors[2], colors[3], colors[4],
                colors[5]);
        footerImage = MiscUtil.createGradientStrip(screenWidth, 30, 50, 82, 50, 99, 103);

        sprites = SpriteBank.spriteGroups[3];

        labels = UiStrings.getStrings(5);

        TextLabel2 title = new TextLabel2(labels[1][0]);
        LineShape line = new LineShape(0, 0, (Colors.referenceCharWidth() * 24), 0, Colors.colorSage, 1);
        Object[] objs = new Object[]{title, line};
        LinearContainer container = new LinearContainer(objs, null, 1, 1);

        // Main list display
        mainWindow = new ScrollableList(24, 4, UiMessages.defaultStyle);
        mainWindow.setAlpha(255);
        mainWindow.addListener(this);
        // The inset leaves room for the title and separator. That container is attached as the
        // list's detail with a negative gap of its height plus 4.
        mainWindow.insetTop += container.getHeight() + 6;
        mainWindow.getValue();
        mainWindow.detail = container;
        mainWindow.gap = -(container.getHeight() + 4);
        mainWindow.setPosition((CurrentFrame.getScreenWidth() - mainWindow.width) / 2,
                (CurrentFrame.getScreenHeight() - mainWindow.height) / 2);
        mainWindow.setEdges(5, 0, 5, 0);
        add(mainWindow);
    }

    /**
     * Moves one row's bar forward one step and applies any level-up. paint calls it once per frame
     * for each detail row; update calls it in a loop to skip ahead. A row is finished at max
     * level, when the level needs no experience, or when the bar reaches the share of the next
     * level its pool can pay for.
     */
    private void bringToFront(int index) {

        int currentMax = 0;

        if (!unitFinished[index]) {

            int slotval = 0;

            if (levels[index] < LevelStatus.maxLevel) {
                slotval = GameEngine.instance.getSlotValue(levels[index]);
            }
            if (slotval <= 0) {
                unitFinished[index] = true;
            } else {
                // Speed follows the frame time: frameInterval/100 pixels per call, so a 50 ms
                // frame adds 0.5 pixel.
                expProgress[index] += GameEngine.frameInterval / 100f;

                // A level-up needs both a full 144-pixel bar and enough pool. The bar then
                // restarts at 0 toward the next level's cost.
                if (levels[index] < LevelStatus.maxLevel
                        && (expProgress[index] >= expBarWidth)
                        && (expPool[index] >= slotval)) {
                    levels[index]++;
                    expPool[index] -= slotval;
                    // expBase grows by the part of the cost that currentExp did not cover.
                    // Example: currentExp 80, cost 100, bonus 50 gives pool 130 to 30, expBase 20,
                    // currentExp 0.
                    expBase[index] += (slotval - currentExp[index]);
                    currentExp[index] = 0;
                    flashTimers[index] = 1200;
                    expProgress[index] = 0;
                    SePlayer.instance.playByName("se_levelup");
                } else {
                    if (slotval > 0) {
                        // The bar stops at the pool's share of the cost: pool 50 of cost 100 gives
                        // 50*144/100 = 72 pixels.
                        currentMax = ((expPool[index] * expBarWidth) / slotval);
                    }
                    if (expProgress[index] >= currentMax) {
                        expProgress[index] = currentMax;
                        unitFinished[index] = true;
                    } else {
                        pointUpPending = true;
                    }
                }
            }
        }
    }

    /**
     * Draws one party row. Every unit gets its model and name. The player (row 0) and the active
     * pet also get level, gained experience, experience to next level, the bar and the level-up
     * flash. Row 0 adds the item count and reward value. The row's animation advances after the
     * bar is drawn, so each step shows on the next paint.
     */
    private void drawUnitRow(int index, int alpha, Canvas2 g) {
        Actor unit = units[index];

        // Rows are 57 pixels apart, 56 plus a one-pixel separator. With rowStartY 51, row 2 starts
        // at 165.
        int rowY = rowStartY + (index * (rowHeight + 1));
        // Label backgrounds use black at about a quarter of the current fade alpha.
        int sepColor = g.argbColor(0, 0, 0, (63 * alpha) / 255);
        int gradColor = g.argbColor(70, 62, 29, alpha);

        if (unit.isAggressive()) {
            PopupRenderer.drawCharacterModel(unit, -1, leftMargin + 4, rowY + 9, 48, 48, 7, 5, 0, 0.5f, 0, 0, g);
        } else {
            unit.drawModel(g, leftMargin + 4, rowY + 9, 48, 48);
        }

        // The name strip is drawn at 76/255 of the fade alpha, then the full fade alpha is
        // restored for later regions.
        sprites[0].setAlpha((76 * alpha) / 255);
        g.drawTextureRegion(sprites[0], leftMargin, rowY, 75, 4, 69, 13);
        sprites[0].setAlpha(alpha);
        g.setMode(Colors.colorWhite);

        if (!SystemData.instance.ready || ScreenshotHandler.instance.forced) {
            g.drawString(unit.displayName, leftMargin + 1, Colors.font.getAscent() + rowY + 1);
        }

        if (index == 0
                || (PetRoster.instance.activePet != null && unit.equals(PetRoster.instance.activePet))) {

            g.drawTextureRegion(sprites[0], leftMargin + 1, rowY + 14, 0, 78, 14, 8);
            NumberRenderer.drawNumberSmall(levels[index], leftMargin + 16, rowY + 28, g);

            g.setMode(sepColor);
            g.strokeRect(leftMargin + 70, (rowY + 9), 90, 1);

            g.strokeRect(leftMargin + 70, (rowY + 3), 28, 6);
            g.drawTextureRegion(sprites[0], leftMargin + 70, rowY + 3, 0, 35, 33, 6);
            NumberRenderer.drawNumberSmall(bonusExp[index], leftMargin + 70 + 89, rowY + 6 + 3, g);

            int expRemaining = -1;
            int targetExp;
            int slotval = -1;

            // slotval stays -1 at max level, which skips the to-next-level line.
            if (levels[index] < LevelStatus.maxLevel) {
                slotval = GameEngine.instance.getSlotValue(levels[index]);
            }
            if (slotval >= 0) {
                if (unitFinished[index]) {
                    // Once finished, bonus - expBase + currentExp is the experience left inside
                    // the current level. In the level-up example: 50 - 20 + 0 = 30, so 70 of the
                    // next cost of 100 remains.
                    targetExp = bonusExp[index] - expBase[index] + currentExp[index];
                } else {
                    // While filling, the number follows the bar: 72 of 144 pixels on a cost of 100
                    // shows 50. It never drops below the starting currentExp.
                    targetExp = (int) ((slotval * expProgress[index]) / expBarWidth);
                    if (targetExp < currentExp[index]) {
                        targetExp = currentExp[index];
                    }
                }

                expRemaining = slotval - targetExp;

                if (expRemaining < 0) {
                    expRemaining = 0;
                }
                g.setMode(sepColor);
                g.strokeRect((leftMargin + 70), (rowY + 18), 90, 1);
                g.strokeRect((leftMargin + 70), (rowY + 12), 28, 6);
                g.drawTextureRegion(sprites[0], leftMargin + 70 - 1, rowY + 12, 0, 42, 33, 6);
                NumberRenderer.drawNumberSmall(expRemaining, leftMargin + 70 + 89, rowY + 12 + 6, g);
            }

            g.setMode(sepColor);
            g.strokeRect((leftMargin + 70), (rowY + 27), 163, 1);
            g.strokeRect((leftMargin + 70), (rowY + 21), 12, 6);
            g.drawTextureRegion(sprites[0], leftMargin + 70, rowY + 21, 0, 49, 17, 6);
            g.setMode(gradColor);
            g.strokeRect((leftMargin + 70 + 19), (rowY + 23), 144, 4);

            // The region width is the fill cut to whole pixels, so less than one pixel draws
            // nothing.
            if (expProgress[index] >= 1) {
                g.drawTextureRegion(sprites[0], leftMargin + 70 + 19, rowY + 23, 0, 0, (int) expProgress[index], 4);
            }

            bringToFront(index);
            if (flashTimers[index] > 0) {
                // Flash frames 0 to 5 step every 100 ms while the timer falls from 1200 to 701.
                // Below that the frame index would pass 5 and falls back to 0, while the blend
                // keeps fading with the time left.
                int flashFrame = (12 - (flashTimers[index] / 100));
                if (flashFrame > 5) {
                    flashFrame = 0;
                }
                ((BlendCanvas) g).fillColor(1, (flashTimers[index] * 255) / 1200, 255);
                g.drawTextureRegion(sprites[0], leftMargin, rowY + 32, 42, flashFrame * 14 + 28, 54, 14);
                ((BlendCanvas) g).fillColor(0, 255, 0);
                flashTimers[index] -= GameEngine.frameInterval;
                if (flashTimers[index] < 0) {
                    flashTimers[index] = 0;
                }
            }
            if (index == 0) {
                g.setMode(sepColor);
                g.strokeRect(leftMargin + 40, (rowY + 55), 83, 1);
                g.strokeRect(leftMargin + 40, (rowY + 49), 32, 6);
                g.drawTextureRegion(sprites[0], leftMargin + 40, rowY + 49, 0, 56, 37, 6);
                // Drawn only when the battle queued at least one item. The two fillRect calls take
                // corner points, as the row separators in paint do, and cross to make a small mark
                // before the number.
                if (itemCounts[index] > 0) {
                    g.drawTextureRegion(sprites[0], leftMargin + 40 + 38, rowStartY + 47, 0, 26, 8, 8);
                    g.setMode(Colors.colorWhite);
                    g.fillRect(leftMargin + 40 + 38 + 8 + 4, rowStartY + 47 + 3, leftMargin + 40 + 38 + 8 + 4 + 4, rowStartY + 47 + 3 + 4);
                    g.fillRect(leftMargin + 40 + 38 + 8 + 4, rowStartY + 47 + 3 + 4, leftMargin + 40 + 38 + 8 + 4 + 4, rowStartY + 47 + 3);
                    NumberRenderer.drawNumberAt(itemCounts[index],
                            leftMargin + 40 + 38 + 8 + 4 + 6 + 4, rowStartY + 48, 4, 0, g);
                }
                g.setMode(sepColor);
                g.strokeRect((leftMargin + 127), (rowY + 55), 107, 1);
                g.strokeRect((leftMargin + 127), (rowY + 49), 20, 6);
                g.drawTextureRegion(sprites[0], leftMargin + 127, rowY + 49, 50, 18, 35, 6);
                g.drawTextureRegion(sprites[0], leftMargin + 226, rowY + 48, 0, 70, 8, 8);
                NumberRenderer.drawNumberSmall(rewardExp[index], leftMargin + 225, rowY + 55, g);
            }
        }
    }

    /**
     * Opens at most one tooltip. popup stays set until the popup reports event 5 in onEvent, so
     * requests in the meantime are ignored. If createItemTooltip returns null, nothing opens.
     */
    private void showItemInfo(ItemStack item) {
        if (popup == null) {
            popup = UiMessages.createItemTooltip(item);
            if (popup != null) {
                popup.addListener(this);
                popup.posY2 = (screenHeight - popup.getHeight()) / 2 + 20;
                popup.show(this);
            }
        }
    }

    /**
     * Moves focus to the bag list and shows its cursor, for choosing the bag item to swap in.
     */
    private void getValue() {
        bagList.requestFocus();
        bagList.cursorStyle = 0;
        if (!GameEngine.isEmulator) {
            CurrentFrame.getCurrent().setLabel(0, labels[0][1]);
        } else {
            CurrentFrame.getCurrent().setLabel(0, labels[0][1]);
        }
    }

    /**
     * Restores the bottom label for the pending list, with a different string when running in the
     * emulator.
     */
    private void getIndex() {
        if (!GameEngine.isEmulator) {
            CurrentFrame.getCurrent().setLabel(0, labels[0][0]);
        } else {
            CurrentFrame.getCurrent().setLabel(0, labels[4][0]);
        }
    }

    private void settle() {
        inventoryList.requestFocus();
        inventoryList.cursorStyle = 0;
        getIndex();
    }

    /**
     * Rebuilds the pending list from pendingItems and refreshes the bag list under its current
     * filter. Needed after each swap, because the lists show cells made from the vectors.
     */
    private void hideNow() {
        inventoryList.clearItems();
        for (int i = 0; i < pendingItems.size(); i++) {
            ItemCell cell = new ItemCell((ItemStack) pendingItems.elementAt(i),
                    SLOT_WIDTH, 12);
            cell.setMode(ItemSelectMenu2.MODE_USE);
            inventoryList.addItem(cell);
        }
        bagList.populateList(bagList.filterType);
    }

    /**
     * Builds the exchange view: a hint dialog at the top, the pending list under it, and the bag
     * list under that, each placed from the one above. It then fills both lists and shows them.
     */
    private void clearChildren() {
        // Message
        hintDialog = new DialogBox(0);
        hintDialog.setLayout(Colors.sharedResources);
        hintDialog.setLines(labels[3]);
        hintDialog.width = 230;
        hintDialog.setPosition(5, topMargin + 2);
        hintDialog.alwaysPaint = true;
        hintDialog.show(this);
        // The hint only shows text; disabling it leaves input to the lists.
        hintDialog.enabled = false;

        FramedPanel frame = new FramedPanel(16, 0);

        inventoryList = new SelectList();
        inventoryList.initWithDecor(5,
                SLOT_WIDTH, frame,
                new TextLabel2(labels[4][0]), 0);
        inventoryList.labelOffset = 2;
        inventoryList.setPosition(1, hintDialog.posY2 + hintDialog.getHeight() + 16 + 4);
        inventoryList.addListener(this);
        inventoryList.cancelable = false;
        inventoryList.alwaysPaint = true;
        add(inventoryList);

        // Copy Vector
        itemSlots = new Vector();
        ItemBag items = Inventory2.instance.items;
        for (int i = 0; i < items.size(); i++) {
            itemSlots.addElement(items.getItem(i));
        }

        bagList = new ItemSelectMenu2(ItemSelectMenu2.MODE_USE,
                itemSlots, GameEngine.instance, new FramedPanel());
        bagList.setPosition(1, inventoryList.posY2 + inventoryList.getHeight() + 16 + 8);
        bagList.addListener(this);
        bagList.labelVisible = false;
        bagList.cancelable = false;
        // -1 hides the bag cursor until a pending item has been picked.
        bagList.cursorStyle = -1;
        add(bagList);

        hideNow();
        bagList.show();
        inventoryList.show();
        getIndex();
    }

    /**
     * True only when every flag is set, and also when there are no rows.
     */
    private boolean allUnitsFinished() {
        boolean finished = false;
        for (int i = 0; i < unitFinished.length; i++) {
            if (!unitFinished[i]) {
                return finished;
            }
        }
        finished = true;
        return finished;
    }

    @Override
    public void onEvent(Element source, int eventType, int param) {
        if (source == mainWindow) {
            // Event 5 from the reward list is handled only once; the finishing flag stops a
            // repeat.
            if (eventType == 5) {
                if (!finishing) {
                    finishing = true;
                    pendingItems = new Vector();
                    // The battle may put items into the new vector. If any remain, they go to the
                    // exchange view, provided the bag is not already over capacity; otherwise an
                    // alert is shown and the screen closes.
                    game.executeCommands(pendingItems);
                    if (pendingItems.size() > 0) {
                        if (Inventory2.instance.items.size() <= Inventory2.instance.items.capacity) {
                            clearChildren();
                        } else {
                            UiMessages.showItemAlert();
                            enabled = false;
                            clearFocus();
                        }
                    } else {
                        enabled = false;
                        clearFocus();
                    }
                }
            }
        } else if (source == inventoryList) {
            ItemCell cell = ((ItemCell) inventoryList.getSelectedItem());
            ItemStack item = null;
            if (cell != null) {
                item = cell.getItem();
            }
            // Event 1 marks the chosen pending item red, keeps it as draggedItem and hands focus
            // to the bag list.
            if (eventType == 1) {
                ItemCell cell2 = ((ItemCell) inventoryList.getValue());
                draggedItem = cell2.getItem();
                cell2.activeColor = Colors.colorRed;
                inventoryList.cursorStyle = -1;
                getValue();
            }
            // Event 8 (cancel) opens a confirm dialog listing every pending item under labels[2].
            if (eventType == 8) {
                // Confirm cancel
                ScrollableList list = new ScrollableList(26, 4, Colors.sharedResources);
                list.setXEdge(-1);
                list.scrollable = false;
                for (int i = 0; i < pendingItems.size(); i++) {
                    list.addItem(new ItemCell((ItemStack) pendingItems.elementAt(i),
                            (Colors.referenceCharWidth() * 24), Colors.font.getLineHeight()));
                }
                list.show();
                TextLabel2 title = new TextLabel2(labels[2]);
                LinearContainer container = new LinearContainer(new Object[]{list, title},
                        new int[]{8, 8}, 1, 1);
                container.enabled = true;

                confirmDialog = new DialogBox(2);
                confirmDialog.addListener(this);
                confirmDialog.setStyle(UiMessages.defaultStyle);
                confirmDialog.setAlpha(255);
                confirmDialog.setContent(container);
                confirmDialog.show(this);
                CurrentFrame.getCurrent().setLabel(0, "");
            }
            // Event 2 puts a hint in label 1 when the highlighted item is equipment of kind
            // kindA1, and clears it otherwise.
            if (eventType == 2) {
                if (item != null && (item.item instanceof EquipInfo) &&
                        ((EquipInfo) item.item).kind == ItemIds.kindA1) {
                    CurrentFrame.getCurrent().setLabel(1, labels[0][2]);
                } else {
                    CurrentFrame.getCurrent().setLabel(1, "");
                }
            }
            if (eventType == 9) {
                showItemInfo(item);
            }
        } else if (source == bagList) {
            ItemCell cell = ((ItemCell) bagList.getSelectedItem());
            ItemStack item = null;
            if (cell != null) {
                item = cell.getItem();
            }
            if (eventType == 1) {
                ItemCell cell2 = ((ItemCell) bagList.getValue());
                ItemStack item2 = cell2.getItem();
                // Cells with drawContent false are ignored. Example swap: pending [A,B] with B
                // dragged, bag [X,Y] with Y chosen at index 1. Pending becomes [A,Y,B] then [A,Y];
                // bag becomes [X,B,Y] then [X,B].
                if (cell2.drawContent) {
                    int index = inventoryList.getIndex();
                    pendingItems.insertElementAt(item2, index);
                    itemSlots.insertElementAt(draggedItem, bagList.getIndex());
                    itemSlots.removeElement(item2);
                    pendingItems.removeElement(draggedItem);
                    hideNow();
                    // After the rebuild the cursor goes back to the same pending slot, which now
                    // holds the swapped-in item.
                    inventoryList.setSelectedIndex(index);
                    bagList.cursorStyle = -1;
                    settle();
                }
            }
            // Backing out of the bag removes the red mark and returns to the pending list without
            // a swap.
            if (eventType == 8) {
                ((ItemCell) inventoryList.getValue()).activeColor = Colors.colorWhite;
                bagList.cursorStyle = -1;
                settle();
            }
            // Same equipment hint as for the pending list, using a string from StringTable.
            if (eventType == 2) {
                if ((item != null) && (item.item instanceof EquipInfo) &&
                        ((EquipInfo) item.item).kind == ItemIds.kindA1) {
                    CurrentFrame.getCurrent().setLabel(1, StringTable.lookup(432));
                } else {
                    CurrentFrame.getCurrent().setLabel(1, "");
                }
            }
            if (eventType == 9) {
                showItemInfo(item);
            }
        } else if (source == confirmDialog) {
            if (eventType == 1) {
                // Option 0 merges the two vectors through CoreSynthesis.mergeVectors and closes
                // the screen. Any other option only restores the pending list label.
                if (confirmDialog.getIndex() == 0) {
                    CoreSynthesis.mergeVectors(itemSlots, pendingItems);
                    enabled = false;
                    clearFocus();
                } else {
                    getIndex();
                }
            }
        } else if (source == popup) {
            // Event 5 releases the popup and clears the reference, so showItemInfo can open a new
            // one. Event 9 only hides it.
            if (eventType == 5) {
                popup.release();
                popup = null;
            } // Dispose
            else if (eventType == 9) {
                popup.hide();
            }
        }
    }

    @Override
    protected void paint(Canvas2 g) {
        // One alpha, taken from the widget's open or close progress, fades every layer together.
        int alpha = scaleByProgress(255);

        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setAlpha(alpha);
        }

        SpriteBank.sprite0.setAlpha(alpha);
        headerImage.setAlpha(alpha);
        footerImage.setAlpha(alpha);

        g.setMode(g.argbColor(colors[0], colors[1], colors[2], alpha));
        g.strokeRect(0, 0, screenWidth, topMargin);
        g.setMode(g.argbColor(colors[3], colors[4], colors[5], alpha));
        g.strokeRect(0, screenHeight - topMargin, screenWidth, topMargin);
        // The header gradient is a one-pixel-wide strip stretched across the screen width, placed
        // just above the bottom band.
        g.drawTextureTransformed(headerImage, 0,
                ((screenHeight - topMargin) - panelHeight), screenWidth, panelHeight, 0,
                0, 1, panelHeight);
        int w = footerImage.getTexWidth();
        // The footer strip is stretched vertically to fill between the top band and the panel: 320
        // - 230 - 80 = 10 pixels on a 320-high screen.
        int h = screenHeight - panelHeight - topMargin * 2;
        g.drawTextureTransformed(footerImage, 0, topMargin,
                screenWidth, h, 0, 0, w, 1);
        g.drawTextureRegion(sprites[0], 0, topMargin + 2, 0, 4, 51, 8);
        SpriteBank.sprite0.setAlpha(alpha);

        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                drawUnitRow(i, alpha, g);
            }
        }

        // sprite0 is shared, so its alpha goes back to full after the rows.
        SpriteBank.sprite0.setAlpha(255);
        // The tick plays on the first paint with a pending step, then waits two paints, so at most
        // every third paint. The flag is cleared here, so bringToFront must raise it again.
        if (pointUpPending) {
            if (pointUpTimer <= 0) {
                SePlayer.instance.playByName("se_pointup1");
                pointUpTimer = 2;
            } else {
                pointUpTimer--;
            }
            pointUpPending = false;
        }

        g.setMode(g.argbColor(91, 129, 133, alpha));
        g.drawEllipse(leftMargin - 1, rowStartY - 1, (boxWidth + 1), (panelHeight - 2));
        // The separators between the four rows sit one pixel above each following row; in the
        // example the first is at 51 + 57 - 1 = 107.
        for (int i = 1; i <= 3; i++) {
            int rowLineY = rowStartY + (i * (rowHeight + 1)) - 1;
            g.fillRect(leftMargin, rowLineY, leftMargin + boxWidth, rowLineY);
        }
    }

    /**
     * Each menu press moves on one phase. First it completes every bar at once. Once all bars are
     * done, it lists the queued reward items a single time. With no items, it ends the screen by
     * passing null to executeCommands.
     */
    @Override
    protected void update() {
        if (InputState.instance.isMenuPressed()) {
            if (!allUnitsFinished()) {
                for (int i = 0; i < unitCount; i++) {
                    // Repeats bringToFront until the row is flagged finished, so its whole
                    // animation, level-ups included, completes within this one update.
                    while (!unitFinished[i]) {
                        bringToFront(i);
                    }
                }
            } else if (!itemsGiven && itemQueue.size() > 0) {
                itemsGiven = true;
                for (int i = 0; i < itemQueue.size(); i++) {
                    mainWindow.addItem(new ItemCell(itemQueue.getItem(i),
                            Colors.referenceCharWidth() * 24, Colors.font.getLineHeight()));
                }
                mainWindow.show();
                SePlayer.instance.playByName("se_getitem");
            } else if (itemQueue.size() == 0 && !finishing) {
                finishing = true;
                game.executeCommands(null);
                enabled = false;
                clearFocus();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        mainWindow.release();
        headerImage.delete();
        headerImage = null;
        footerImage.delete();
        footerImage = null;
    }

    /**
     * Resets finishing and rebuilds the row data for a new results display: units, per-row arrays
     * and finish flags.
     */
    @Override
    public void show() {
        finishing = false;
        super.show();

        // Row 0 is always the player; up to three more rows come from the battle's active units.
        units = new Actor[4];
        units[0] = PlayerActor.instance;
        for (int i = 1; i < units.length; i++) {
            units[i] = null;
        }
        Vector aUnits = game.getActiveUnits();
        if (aUnits != null && aUnits.size() > 0) {
            unitCount = 1;
            for (int i = 0; i < aUnits.size(); i++) {
                Actor unit = null;
                unit = (Actor) aUnits.elementAt(i);

                // Immortal, hidden and dying units get no row.
                if (unit.immortal || unit.wasHidden
                        || (PetRoster.instance.activePet != null && unit.equals(PetRoster.instance.activePet) && unit.dying)
                        || unit.dying) {
                    continue;
                }
                boolean inList = false;
                // The identity check skips a unit that is already listed, such as the player
                // appearing among the active units.
                for (int j = 0; j < units.length; j++) {
                    if (units[j] == unit) {
                        inList = true;
                        break;
                    }
                }
                if (!inList) {
                    units[unitCount] = unit;
                    unitCount++;
                    if (unitCount >= units.length) {
                        break;
                    }
                }
            }
        }

        levels = new int[unitCount];
        expPool = new int[unitCount];
        currentExp = new int[unitCount];
        expBase = new int[unitCount];
        expProgress = new float[unitCount];
        flashTimers = new int[unitCount];
        bonusExp = new int[unitCount];
        rewardExp = new int[unitCount];
        itemCounts = new int[unitCount];

        for (int i = 0; i < unitCount; i++) {
            boolean valid = false;
            Actor unit = units[i];

            // Only the player and the active pet get experience values. Other rows stay zero and
            // show only model and name.
            if (i == 0) {
                bonusExp[i] = ((PlayerActor) unit).getViewRange();
                rewardExp[i] = ((PlayerActor) unit).getArmor();
                itemCounts[i] = game.targetSet.size();
                valid = true;
            } else if (PetRoster.instance.activePet != null && unit.equals(PetRoster.instance.activePet)) {
                bonusExp[i] = game.secondaryDamage;
                valid = true;
            }
            if (valid) {
                levels[i] = unit.getLevel();
                currentExp[i] = unit.getMoveSpeed();
                expBase[i] = 0;
                int slotval = GameEngine.instance.getSlotValue(levels[i]);
                if (slotval > unit.getMoveSpeed()) {
                    // The bar starts at the share already earned: currentExp 25 of cost 100 gives
                    // 25*144/100 = 36 pixels.
                    expProgress[i] = (currentExp[i] * expBarWidth) / slotval;
                }
                expPool[i] = currentExp[i] + bonusExp[i];
            }
        }

        unitFinished = new boolean[unitCount];
        // The same collection whose size was stored as row 0's item count; update reveals its
        // items as rewards.
        itemQueue = game.targetSet;
        RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 2);
    }
}
