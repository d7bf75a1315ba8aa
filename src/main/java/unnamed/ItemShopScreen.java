/*
 * A shop screen that runs in one of two modes over a single list of rows, each row holding an item
 * cell, a chosen quantity, an icon, the maximum quantity, the unit price and a second icon. In
 * MODE_FULL the rows come from a ShopList and a confirmed purchase goes through
 * Inventory2.buyStack. In MODE_RESTOCK they come from the bag, several rows can hold quantities,
 * and each is settled through Inventory2.buyItem. getValue builds the rows, getIndex is called
 * from paint each frame to step the quantity, and onEvent opens the confirmation dialog and
 * carries out the purchase when its first option is chosen.
 */
package unnamed;

public class ItemShopScreen extends AnimatedWidget implements SelectionListener {
    /**
     * The ShopList constructor sets MODE_FULL and the text-only one sets MODE_RESTOCK with stock
     * left null, so stock is read only on MODE_FULL paths.
     */
    private static final int MODE_FULL = 0;
    private static final int MODE_RESTOCK = 1;
    private SelectList itemList;
    private DialogBox submitButton;
    /**
     * The summary shown inside submitButton before a purchase is confirmed.
     */
    private ItemListPanel purchaseRequest;
    private DialogBox buyButton;
    private String text;
    /**
     * Despite its name, this holds the chosen quantity in MODE_FULL, not a row index. It stays 0
     * until a quantity is picked, and while it is 0 the confirm dialog will not open.
     */
    private int selectedIndex;
    /**
     * The total of the pending purchase: unit price times quantity in MODE_FULL, the sum over all
     * rows in MODE_RESTOCK. It is drawn in the total box.
     */
    private int selectedCost;
    private int originX;
    private int originY;
    private Texture2[] sprites;
    private String[][] labels;
    private DialogBox messageButton = null;
    private String[] lines = new String[2];
    private ItemType selectedItem = null;
    private ItemType currentItem = null;
    /**
     * Set by show() in MODE_FULL. paint polls stock.flushEntries until it returns true, then
     * builds the rows.
     */
    private boolean pendingRefresh = false;
    private ShopList stock;
    private int mode;

    public ItemShopScreen(ShopList stock, String text) {
        this.stock = stock;
        this.mode = MODE_FULL;
        initialize(text);
    }

    public ItemShopScreen(String text) {
        this.mode = MODE_RESTOCK;
        initialize(text);
    }

    private void initialize(String text) {
        GameEngine.runGcIfAllowed();
        SpriteBank.loadGroup(12);
        sprites = SpriteBank.getGroup(12);
        labels = UiStrings.getStrings(14);
        TextLabel2 titleLabel = new TextLabel2(text);
        layout = new TitleBarPanel(titleLabel, UiTheme.font.getHeight());
        layout.apply(this);
        alwaysPaint = true;
        resetToStart();
        setDuration(300);
        setEdges(6, 0, 6, 0);
        IconCache.loadSheets();
        PanelFrame frame = new PanelFrame();
        submitButton = new DialogBox(2);
        submitButton.setAlpha(255);
        submitButton.setLayout(frame);
        submitButton.addListener(this);
        submitButton.locked2 = true;
        purchaseRequest = new ItemListPanel(submitButton);
        messageButton = new DialogBox(0);
        buyButton = new DialogBox(0, labels[1][0]);
        buyButton.setAlpha(255);
        buyButton.setLayout(frame);
        buyButton.inputLocked = true;
        // Nine visible rows; the two renderers passed here and set as overlay draw the list frame,
        // the row lines and the swinging selection arrows.
        itemList = new SelectList(9, 0, new ScrollBarRenderer(), 4);
        itemList.overlay = new ProgressBarRenderer();
        itemList.setEdges(-1, 0, -1, 0);
        itemList.addListener(this);
        itemList.alwaysPaint = true;
        itemList.silent = true;
        itemList.layoutWithSize(9, 217, 14);
        // Centres the list horizontally, so a 240-wide screen and a list 217 wide give 11. Every
        // later translation in paint is relative to originX and originY.
        originX = (CurrentFrame.getScreenWidth() - itemList.getWidth()) / 2;
        originY = insetTop + 7;
        itemList.setPosition(originX, originY);
        add(itemList);
    }

    /**
     * Wraps message to 36 reference characters and draws one line per font height below y, offset
     * by the ascent. The wrapped lines are cached against the last message, so wrapping reruns
     * only when the text changes; null or empty messages draw nothing.
     */
    private void drawText(String message, int x, int y, Canvas2 canvas) {
        if (message != null && message.length() > 0) {
            if (!message.equals(this.text)) {
                this.text = message;
                lines = MiscUtil.wrapText(message, UiTheme.referenceCharWidth() * 36, true);
            }
            canvas.setMode(UiTheme.colorWhite);
            for (int row = 0; row < lines.length; row++) {
                canvas.drawString(lines[row], x, UiTheme.font.getHeight() * row + y + UiTheme.font.getAscent());
            }
        }
    }

    private void getValue() {
        int selected = itemList.getSelectedIndex();
        int[] prices;
        ItemStack[] stacks;
        ItemType[] types;
        int count;
        // In MODE_FULL each stock entry gives the item and its total price, and the maximum below
        // is the item's maxStack.
        if (mode == MODE_FULL) {
            count = stock.count;
            types = new ItemType[count];
            prices = new int[count];
            for (int i = 0; i < count; i++) {
                types[i] = stock.getItem(i);
                prices[i] = stock.totalPrice(i);
            }
            stacks = null;
        } else {
            ItemBag bag = Inventory2.instance.bag;
            int size = bag.size();
            ItemStack[] stacks1 = new ItemStack[size];
            int[] prices1 = new int[size];
            count = 0;
            for (int i = 0; i < size; i++) {
                ItemStack stack = bag.getItem(i);
                // Only droppable items qualify, and equipment only when its category is 6. The
                // price column holds the item's weight and the maximum is the stack count.
                if (stack.item.isDroppable()
                        && (ItemIds.getItemCategory(stack.item) == 6
                                || !(stack.item instanceof EquipInfo))) {
                    stacks1[count] = stack;
                    prices1[count] = stack.item.weight;
                    count++;
                }
            }
            // The filter fills oversized scratch arrays; copying the first count entries leaves no
            // trailing nulls.
            stacks = new ItemStack[count];
            prices = new int[count];
            System.arraycopy(stacks1, 0, stacks, 0, count);
            System.arraycopy(prices1, 0, prices, 0, count);
            types = null;
        }
        LinearContainer[] rows = new LinearContainer[count];
        int[] gaps = { 5, 1, 1, 6, 2 };
        MenuItem2 icon1 = new MenuItem2(SpriteBank.sprite0, 50, DigitPainter.layout[4][1], 6, 7);
        MenuItem2 icon2 = new MenuItem2(sprites[1], 26, 0, 5, 10);
        for (int i = 0; i < count; i++) {
            ItemCell cell = null;
            if (types != null) {
                cell = new ItemCell(types[i], 108, 12, 1);
            } else if (stacks != null) {
                cell = new ItemCell(stacks[i], 108, 12);
            }
            if (cell != null) {
                cell.clickable = false;
                cell.showCount = false;
            }
            // Index 1 is the chosen quantity, starting at 0, index 3 the maximum and index 4 the
            // unit price. getIndex, settle, hideNow, clearChildren and onEvent read rows by these
            // positions, so the order of items must not change.
            AnimatedIcon first = new AnimatedIcon(2, 4);
            AnimatedIcon quantity = new AnimatedIcon(2, 4, 1);
            if (types != null) {
                quantity.setValue(types[i].maxStack);
            } else if (stacks != null) {
                quantity.setValue(stacks[i].getCount());
            }
            AnimatedIcon priceIcon = new AnimatedIcon(10, 4);
            priceIcon.setValue(prices[i]);
            Object[] items = { cell, first, icon1, quantity, priceIcon, icon2 };
            rows[i] = new LinearContainer(items, gaps);
            rows[i].insetTop = 1;
            rows[i].insetBottom = 1;
            rows[i].insetRight = 2;
            rows[i].computeSize();
        }
        itemList.setItems(rows);
        itemList.layoutWithSize(9, 217, 14);
        int rowCount = itemList.getItemCount();
        // Maps the old selection into the new rows: 7 with 5 rows gives 4, a negative index gives
        // 0, and a non-negative index on an empty list gives -1.
        if (selected < 0) {
            rowCount = 0;
        } else if (selected >= rowCount) {
            rowCount--;
        } else {
            rowCount = selected;
        }
        itemList.setSelectedIndex(rowCount);
        if (count == 0) {
            currentItem = null;
        }
    }

    // Steps the selected row's quantity by the pressed axis; in buy mode it is bounded by money and bag space.
    private void getIndex() {
        int axis = InputState.instance.getPressedForwardAxis();
        if (axis != 0 && itemList.getItemCount() > 0 && !submitButton.visible && !messageButton.visible) {
            LinearContainer entry = (LinearContainer) itemList.getSelectedItem();
            ItemType type = ((ItemCell) entry.getItem(0)).getTarget();
            int unitCost = ((AnimatedIcon) entry.getItem(4)).getValue();
            int quantity = ((AnimatedIcon) entry.getItem(1)).getValue();
            int maxStack = ((AnimatedIcon) entry.getItem(3)).getValue();
            int next;
            // At quantity 0 a negative step wraps to the largest allowed quantity.
            if (quantity == 0 && axis < 0) {
                if (mode == MODE_FULL) {
                    // In MODE_FULL that is what the money buys, capped at the maximum and then
                    // lowered until the bag accepts it. Money 250 at a unit price of 60 gives 4,
                    // which drops to 3 if the bag only fits 3.
                    next = Inventory2.instance.getMoney() / unitCost;
                    if (maxStack <= next) {
                        next = maxStack;
                    }
                    for (; next >= 0
                            && !Inventory2.instance.bag.canAdd(type, next); next--) {
                    }
                    // When the result is 0, the labels[2][0] message is shown over the list.
                    if (axis < 0 && next == 0) {
                        messageButton.setOptionText(labels[2][0]);
                        messageButton.setContent(itemList);
                    }
                } else {
                    next = maxStack;
                }
            } else if (quantity == maxStack && axis > 0 && mode == MODE_RESTOCK) {
                next = 0;
            } else {
                next = quantity + axis;
            }
            if (next >= 0 && next <= maxStack) {
                if (mode == MODE_FULL) {
                    // Every step is checked again against bag space and then money. A failure
                    // shows the labels[2][0] or labels[3][0] message and keeps the old quantity.
                    if (!Inventory2.instance.bag.canAdd(type, next)) {
                        messageButton.setOptionText(labels[2][0]);
                        messageButton.setContent(itemList);
                    } else {
                        int total = unitCost * next;
                        if (total > Inventory2.instance.getMoney()) {
                            messageButton.setOptionText(labels[3][0]);
                            messageButton.setContent(itemList);
                        } else {
                            SePlayer.instance.playByName("se_cursor2");
                            selectedItem = type;
                            selectedIndex = next;
                            selectedCost = total;
                            ((AnimatedIcon) entry.getItem(1)).setValue(next);
                        }
                    }
                } else if (mode == MODE_RESTOCK) {
                    SePlayer.instance.playByName("se_cursor2");
                    ((AnimatedIcon) entry.getItem(1)).setValue(next);
                    // MODE_RESTOCK totals all rows, since several can hold quantities at once.
                    selectedCost = hideNow();
                }
            }
        }
    }

    /**
     * Passes each row with a quantity to Inventory2.buyItem with its total, stack and quantity,
     * then rebuilds the rows because the bag contents have changed.
     */
    private void settle() {
        if (mode == MODE_RESTOCK) {
            for (int i = 0; i < itemList.getItemCount(); i++) {
                LinearContainer entry = (LinearContainer) itemList.getItem(i);
                ItemStack stack = ((ItemCell) entry.getItem(0)).getItem();
                int unitCost = ((AnimatedIcon) entry.getItem(4)).getValue();
                int quantity = ((AnimatedIcon) entry.getItem(1)).getValue();
                if (quantity > 0) {
                    Inventory2.instance.buyItem(unitCost * quantity, stack, quantity);
                }
            }
            getValue();
        }
    }

    /**
     * In MODE_RESTOCK this is the sum of quantity times unit price over all rows, e.g. 2 at 15
     * plus 1 at 40 gives 70. MODE_FULL keeps its total in getIndex instead, so here it is 0.
     */
    private int hideNow() {
        int total;
        if (mode == MODE_RESTOCK) {
            total = 0;
            for (int i = 0; i < itemList.getItemCount(); i++) {
                LinearContainer entry = (LinearContainer) itemList.getItem(i);
                int unitCost = ((AnimatedIcon) entry.getItem(4)).getValue();
                total += ((AnimatedIcon) entry.getItem(1)).getValue() * unitCost;
            }
        } else {
            total = 0;
        }
        return total;
    }

    /**
     * Zeroes the pending purchase and every row's quantity. In MODE_FULL this also runs on each
     * code 2 from the list.
     */
    private void clearChildren() {
        if (itemList != null) {
            selectedItem = null;
            selectedIndex = 0;
            selectedCost = 0;
            for (int i = 0; i < itemList.getItemCount(); i++) {
                ((AnimatedIcon) ((LinearContainer) itemList.getItem(i)).getItem(1)).setValue(0);
            }
        }
    }

    @Override
    public void onEvent(Element source, int code, int value) {
        if (source == itemList) {
            // Code 2 is a selection change: it shows the new item and, in full mode, clears the quantities.
            if (code == 2) {
                if (itemList.getItemCount() > 0) {
                    currentItem = ((ItemCell) ((LinearContainer) itemList.getSelectedItem()).getItem(0)).getTarget();
                    if (mode == MODE_FULL) {
                        clearChildren();
                    }
                } else {
                    currentItem = null;
                }
            } else if (code == 4) {
                hide();
            } else if (code == 1) {
                // Code 1 confirms. MODE_FULL needs a chosen quantity above 0, then shows a
                // single-entry summary in the dialog.
                if (mode == MODE_FULL && selectedIndex > 0) {
                    SePlayer.instance.playByName("se_submit2");
                    purchaseRequest.setItems(0, new String[] { selectedItem.name }, new int[] { selectedIndex },
                            selectedCost);
                    submitButton.setContent(purchaseRequest);
                    submitButton.setArrowMode(1);
                    submitButton.show((Group) this);
                } else if (mode == MODE_RESTOCK) {
                    SePlayer.instance.playByName("se_submit2");
                    int rowCount = itemList.getItemCount();
                    String[] names = new String[rowCount];
                    int[] counts = new int[rowCount];
                    // Compacts the rows that have a quantity into names and counts; the dialog
                    // opens only if at least one row has one.
                    int n = 0;
                    for (int i = 0; i < rowCount; i++) {
                        LinearContainer entry = (LinearContainer) itemList.getItem(i);
                        int quantity = ((AnimatedIcon) entry.getItem(1)).getValue();
                        if (quantity > 0) {
                            names[n] = ((ItemCell) entry.getItem(0)).getTarget().name;
                            counts[n] = quantity;
                            n++;
                        }
                    }
                    if (n > 0) {
                        String[] names1 = new String[n];
                        int[] counts1 = new int[n];
                        System.arraycopy(names, 0, names1, 0, n);
                        System.arraycopy(counts, 0, counts1, 0, n);
                        purchaseRequest.setItems(1, names1, counts1, selectedCost);
                        submitButton.setContent(purchaseRequest);
                        submitButton.setArrowMode(1);
                        submitButton.show((Group) this);
                    }
                }
            }
        }
        // Option 0 of the confirmation dialog carries out the purchase prepared above, then resets
        // all quantities.
        if (source == submitButton && code == 1
                && submitButton.getIndex() == 0) {
            if (mode == MODE_FULL) {
                Inventory2.instance.buyStack(selectedCost, selectedItem, selectedIndex);
                clearChildren();
            } else if (mode == MODE_RESTOCK) {
                settle();
                clearChildren();
            }
            SePlayer.instance.playByName("se_itembuy");
        }
    }

    @Override
    protected void paint(Canvas2 canvas) {
        // On the first frame the stock reports ready, the rows are built and buyButton is hidden.
        if (pendingRefresh && stock.flushEntries()) {
            MiscUtil.setLabels(labels[0][0], "");
            pendingRefresh = false;
            getValue();
            buyButton.hide();
        }
        // Fades with the animation progress; the same alpha goes on the sprite group, the shared
        // sprite0, the screen and the list.
        int alpha = scaleByProgress(255);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setAlpha(alpha);
        }
        SpriteBank.sprite0.setAlpha(alpha);
        setAlpha(alpha);
        layout.paintChild(this, canvas);
        canvas.setTranslation(itemList.posX, originY);
        canvas.drawTextureRegion(sprites[2], 53, 1, 0, 0, 16, 10);
        // Column headers differ by mode: sprite rows 10 and 30 for MODE_FULL, 20 and 40 for
        // MODE_RESTOCK.
        if (mode == MODE_FULL) {
            canvas.drawTextureRegion(sprites[2], 125, 1, 0, 10, 26, 10);
            canvas.drawTextureRegion(sprites[2], 178, 1, 0, 30, 34, 10);
        } else {
            canvas.drawTextureRegion(sprites[2], 126, 1, 0, 20, 26, 10);
            canvas.drawTextureRegion(sprites[2], 178, 1, 0, 40, 34, 10);
        }
        itemList.setAlpha(alpha);
        // Quantity input is polled here, once per painted frame.
        getIndex();
        canvas.setTranslation(originX + 2, originY + itemList.getHeight() + 1);
        canvas.drawTextureRegion(sprites[1], 0, 0, 0, 0, 25, 10);
        DigitPainter.drawNumberDefault(Inventory2.instance.getMoney(), 95, 10, 4, canvas);
        canvas.drawTextureRegion(sprites[1], 98, 1, 26, 0, 5, 10);
        canvas.setTranslation(originX + itemList.getWidth() - 124, originY + itemList.getHeight());
        canvas.drawTextureRegion(sprites[0], 0, 0, 0, 0, 40, 25);
        canvas.drawTextureRegion(sprites[0], 117, 0, 47, 0, 7, 25);
        canvas.drawTextureTransformed(sprites[0], 40, 23, 77, 2, 40, 23, 1, 2);
        canvas.drawTextureRegion(sprites[2], 32, 3, 0, 50, 17, 10);
        DigitPainter.drawNumberDefault(selectedCost, 110, 11, 4, canvas);
        canvas.drawTextureRegion(sprites[1], 112, 2, 26, 0, 5, 10);
        // Below the list the description area shows the category title on the first line and the
        // wrapped description from y 18.
        canvas.setTranslation(originX, originY + itemList.getHeight() + 25);
        if (currentItem != null) {
            canvas.drawString(ItemIds.titles[ItemIds.getItemCategory(currentItem)], 5,
                    UiTheme.font.getAscent() + 3);
            drawText(currentItem.description, 5, 18, canvas);
        }
        // right is the list's last pixel column; these lines frame the description area relative
        // to the translation above.
        int right = itemList.getWidth() - 1;
        canvas.setMode(UiTheme.colorMoss);
        canvas.fillRect(0, 0, 103, 0);
        canvas.fillRect(0, 0, 0, 43);
        canvas.fillRect(120, 10, right, 10);
        canvas.fillRect(0, 43, right + 1, 43);
        canvas.fillRect(right, 10, right, 43);
        canvas.drawTextureRegion(sprites[0], 103, 0, 54, 0, 17, 11);
        canvas.drawTexture(sprites[3], right - 11, 11);
        canvas.setTranslation(0, 0);
        // Restores full alpha on SpriteBank.sprite0, a shared static texture, after this screen's
        // fade.
        SpriteBank.sprite0.setAlpha(255);
    }

    /**
     * Also releases the three dialogs and the icon sheets, and unloads sprite group 12 loaded in
     * initialize.
     */
    @Override
    public void release() {
        super.release();
        IconCache.unloadAll();
        submitButton.release();
        messageButton.release();
        buyButton.release();
        SpriteBank.unloadGroup(12);
        GameEngine.runGcIfAllowed();
    }

    @Override
    public void show() {
        super.show();
        itemList.show();
        if (mode == MODE_FULL) {
            // MODE_FULL asks the stock to rebuild and leaves building the rows to paint via
            // pendingRefresh; MODE_RESTOCK builds them at once from the bag.
            pendingRefresh = true;
            buyButton.setContent(itemList);
            stock.rebuildTable(0);
        } else {
            getValue();
        }
        // Places the RadialMenu 2 pixels inside the bottom-right screen corner.
        RadialMenu.pathingOn = true;
        RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 2);
    }
}
