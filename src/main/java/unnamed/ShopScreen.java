/*
 * Screen for one job kind's node grid from Inventory2: a scrollable board of cells linked to their
 * prerequisites, a list of the nodes the current mode allows, and a detail panel for the list's
 * selection. show() builds the grid entries and opens an intro box; paint waits for
 * grid.flushPending() before closing it and filling the list, and keeps redrawing the board while
 * easing its scroll toward the selected cell. In mode 0, confirming buyButton acquires or consumes
 * a node; in mode 1, confirming buyDialog removes a core. After each change getValue rebuilds the
 * list.
 */
package unnamed;

public class ShopScreen extends AnimatedWidget implements SelectionListener
{
    /**
     * Board fill colour; also painted behind each cell icon to mask the link lines under it.
     */
    private static final int backgroundColor = Canvas2.opaqueColor(25, 53, 62);
    private static final int highlightColor = Canvas2.opaqueColor(255, 158, 0);
    private static final int lockedColor = Canvas2.opaqueColor(145, 164, 179);

    /**
     * Current board scroll; drawBoard moves it toward targetOffsetX/targetOffsetY on each frame
     * the grid is ready.
     */
    private int offsetY;
    private String itemTitle;
    private int itemCost;
    private int itemStat;
    /**
     * Mode 1 only: slot.cooldown of the selected node, passed to drawInfoPanel.
     */
    private int targetId;
    /**
     * Set by show() and cleared in paint once grid.flushPending() is true; until then the list
     * stays empty and the intro box stays up.
     */
    private boolean needsInit;
    private DialogBox buyDialog;
    private DialogBox confirmDialog;
    private DialogBox introDialog;
    private String actionLabel;
    private int targetOffsetX;
    private int targetOffsetY;
    private int offsetX;
    private LineShape separator;
    /**
     * Shared result of findCell; each call overwrites it, so callers must read it before calling
     * again.
     */
    private int cellCoords[];
    /**
     * Detail-panel data for mode 0, filled when the list selection changes (code 2); itemPrices
     * holds inventory counts from rules.countOf, not costs.
     */
    private String[] itemNames = null;
    private int itemStats[] = null;
    private int itemPrices[] = null;
    private String[] descLines = null;
    /**
     * 0 lists acquired or acquirable nodes and buys them; 1 lists releasable nodes and removes
     * cores.
     */
    private int mode;
    private Texture2 icons[];
    private Texture2 buttonImages[];
    /**
     * Text table from cc_menu.txt, addressed as texts[row][column]; rows 0 to 12 are read in this
     * class.
     */
    private String texts[][];
    private DialogBox buyButton;
    private DialogBox messageBox;
    /**
     * Job index into jobNames and Inventory2 entries; unacquired nodes are offered only when it
     * equals PlayerActor.instance.accuracy.
     */
    private int kind;
    private String title;
    private CoreSeisanSystem grid;
    private SelectList itemList;
    private Texture2 panelImage;
    /**
     * Canvas of panelImage; off iOS the board is drawn here and then composited onto the screen.
     */
    private Canvas2 buffer;

    public ShopScreen(int kind, int mode)
    {
        this.separator = new LineShape(0, 0, 163, 0, UiTheme.colorSage, 1);
        this.cellCoords = new int[2];
        this.mode = mode;
        this.icons = SpriteBank.getGroup(14);
        // Icons handed to the stat and info panels, in this order.
        this.buttonImages = new Texture2[] {
            this.icons[3], this.icons[4], this.icons[6], this.icons[9], this.icons[10], this.icons[7]
        };
        this.texts = MiscUtil.splitTable("ui/txt/cc_menu.txt", FileSystem.getInstance());
        String titleText = this.texts[0][0];

        if(mode == 1)
            titleText = this.texts[0][1];

        TextLabel2 titleLabel = new TextLabel2(titleText);
        this.layout = new TitleBarPanel(titleLabel, UiTheme.font.getAscent());
        this.layout.apply(this);

        // Mode 1 reserves 12 more pixels at the top, added after layout.apply has run.
        if(mode == 1)
            this.insetTop += 12;

        this.alwaysPaint = true;
        this.resetToStart();
        this.setDuration(300);
        this.setEdges(6, 0, 6, 0);
        PanelFrame frame = new PanelFrame();
        // One frame instance is shared by buyButton and messageBox.
        frame.setBounds(8, 8, 28, 28);
        this.buyButton = new DialogBox(2);
        this.buyButton.setArrowMode(1);
        this.buyButton.setAlpha(255);
        this.buyButton.setFrame(frame);
        // Its results come back through onEvent with widget == buyButton.
        this.buyButton.setListener(this);
        this.buyButton.locked2 = true;

        this.messageBox = new DialogBox(0);
        this.messageBox.setAlpha(255);
        this.messageBox.setFrame(frame);
        this.kind = kind;
        this.title = BattleConfig.defaults.jobNames[kind];
        // Node data for this kind; board, list and purchase logic all read it.
        this.grid = Inventory2.instance.findEntry(kind);
        ListFrameRenderer listFrame = new ListFrameRenderer();
        this.itemList = new SelectList(null, 7, listFrame, 119, 2);
        this.itemList.layoutWithSize(7, 112, 12);
        this.itemList.setPosition(UiTheme.bottomY - this.itemList.getWidth() - 2, this.insetTop + 13);
        this.itemList.setListener(this);
        this.itemList.setEdges(4, 8, 3, 0);
        this.add(this.itemList);
        // 112x92 offscreen image that holds the board; its size sets the scroll window used in
        // drawBoard.
        this.panelImage = Texture2.create(112, 92);
        this.buffer = this.panelImage.getCanvas();
    }

    /**
     * Draws the board into buffer and blits it to base at (3, insetTop + 13) with alpha, or on iOS
     * draws straight onto base at that position. Cells and links are drawn only while
     * grid.flushPending() is true; the outline ellipse is drawn either way.
     */
    private void drawBoard(Canvas2 base, int alpha)
    {
        int width = this.panelImage.getTexWidth();
        int height = this.panelImage.getTexHeight();
        // Pixel span of the grid on a 24-pixel pitch: 5 columns give (10 - 1) * 12 = 108.
        int maxX = (this.grid.size * 2 - 1) * 12;
        int maxY = (this.grid.height * 2 - 1) * 12;
        // Half the window minus half a cell: 112 / 2 - 6 = 50 and 92 / 2 - 6 = 40; used to centre
        // the selected cell.
        int halfWidth = width / 2 - 6;
        int halfHeight = height / 2 - 6;
        boolean ios = GameEngine.isIOS;
        Canvas2 target;

        if(!ios)
        {
            this.buffer.setMode(backgroundColor);
            this.buffer.strokeRect(0, 0, width, height);
            target = this.buffer;
        }
        else
        {
            target = base;
        }

        // The scroll easing sits inside this check too, so scrolling pauses while it is false.
        if(this.grid.flushPending())
        {
            MenuItem selected = (MenuItem)this.itemList.getSelectedItem();
            int selectedId = -1;

            if(selected != null)
                selectedId = selected.index;

            // Ease the scroll offset toward the selected cell
            if(this.offsetX != this.targetOffsetX)
            {
                // Moves two thirds of the remaining distance with integer division and snaps once
                // the step is within 1; from -40 toward 8 the offset goes -8, 2, 6, 8.
                int dx = (this.targetOffsetX - this.offsetX) * 2 / 3;

                if(-1 <= dx && dx <= 1)
                    this.offsetX = this.targetOffsetX;
                else
                    this.offsetX += dx;
            }

            if(this.offsetY != this.targetOffsetY)
            {
                int dy = (this.targetOffsetY - this.offsetY) * 2 / 3;

                if(-1 <= dy && dy <= 1)
                    this.offsetY = this.targetOffsetY;
                else
                    this.offsetY += dy;
            }

            // Without the buffer, the panel area is cleared on base, and the translation adds the
            // panel origin to the scroll.
            if(ios)
            {
                target.setMode(backgroundColor);
                target.strokeRect(3, this.insetTop + 13, width, height);
                target.clearRect(3, this.insetTop + 13, width, height);
                target.setTranslation(UiTheme.centeredY + this.offsetX + 3, this.offsetY + this.insetTop + 13);
            }
            else
            {
                target.setTranslation(this.offsetX, this.offsetY);
            }

            // First pass draws the prerequisite links, so the second pass paints the cell icons
            // over their ends.
            int x;

            // Connections from each cell to its prerequisites
            for(x = 0; x < this.grid.size; x++)
            {
                int y;

                for(y = 0; y < this.grid.height; y++)
                {
                    int id = this.grid.getGridId(x, y);

                    // Negative grid ids mark empty cells.
                    if(id >= 0)
                    {
                        int parents[] = this.grid.prereqs[id];

                        for(int p = 0; p < parents.length; p++)
                        {
                            // A link is highlighted once its parent is acquired, whatever the
                            // child's state.
                            if(this.grid.acquired[parents[p]])
                                target.setMode(highlightColor);
                            else
                                target.setMode(lockedColor);

                            // Link endpoints sit 6 pixels right and 5 down from each cell's
                            // origin.
                            int sx = x * 24 + 6;
                            int sy = y * 24 + 6 - 1;
                            int tx = sx;
                            int ty = sy;

                            // Looks up the parent's cell; if the parent is not on the grid, tx/ty
                            // stay at the child's point and the link has no length.
                            for(int sx2 = 0; sx2 < this.grid.size; sx2++)
                                for(int sy2 = 0; sy2 < this.grid.height; sy2++)
                                    if(this.grid.getGridId(sx2, sy2) == parents[p])
                                    {
                                        tx = sx2 * 24 + 6;
                                        ty = sy2 * 24 + 6 - 1;
                                        break;
                                    }

                            // Both endpoints are passed here, not a width and height.
                            target.fillRect(sx, sy, tx, ty);
                        }
                    }
                }
            }

            for(x = 0; x < this.grid.size; x++)
            {
                for(int y = 0; y < this.grid.height; y++)
                {
                    int id = this.grid.getGridId(x, y);

                    if(id >= 0)
                    {
                        GlowSlot glowSlot = (GlowSlot)this.grid.getNode(id);
                        int state;

                        // Row of the icons[0] strip, 12 pixels each: 0 acquired and enabled, 1
                        // acquired and disabled, 2 unacquired with every prerequisite acquired and
                        // this kind is the player's, 3 otherwise.
                        if(this.grid.acquired[id])
                            state = glowSlot.enabled ? 0 : 1;
                        else
                            state = this.bringToFront(id) && this.kind == PlayerActor.instance.accuracy ? 2 : 3;

                        int sx = x * 24;
                        int sy = y * 24;
                        target.setMode(backgroundColor);
                        // Masks link lines beneath the 13x12 icon with the background colour.
                        target.strokeRect(sx - 1, sy - 1, 15, 14);
                        target.drawTextureRegion(this.icons[0], sx, sy, 0, state * 12, 13, 12);

                        if(id == selectedId)
                        {
                            target.drawTexture(this.icons[1], sx - 2, sy - 2);

                            // Scroll target: pinned to 8 near the start, far edge shown near the
                            // end, else cell centred. With maxX 108, sx 24 gives 8 since 32 < 50;
                            // sx 48 exceeds 108 - 50 - 20 = 38 and gives -(116 - 112) = -4.
                            if(sx + 8 < halfWidth)
                                this.targetOffsetX = 8;
                            else if(sx > maxX - halfWidth - 12 - 8)
                                this.targetOffsetX = -(maxX + 8 - width);
                            else
                                this.targetOffsetX = halfWidth - sx;

                            if(sy + 8 < halfHeight)
                                this.targetOffsetY = 8;
                            else if(sy > maxY - halfHeight - 12 - 8)
                                this.targetOffsetY = -(maxY + 8 - height);
                            else
                                this.targetOffsetY = halfHeight - sy;
                        }

                        // Nodes with a positive costB get a badge from strip row 4 (unacquired) or
                        // 5 (acquired), drawn up and left of the cell.
                        if(this.grid.costB[id] > 0)
                        {
                            int imageY;

                            if(this.grid.acquired[id])
                                imageY = 1;
                            else
                                imageY = 0;

                            target.drawTextureRegion(this.icons[0], sx - 4, sy - 5, 0, (imageY + 4) * 12, 13, 12);
                        }
                    }
                }
            }
        }

        // The outline is drawn after the cells so it lies on top; off iOS the translation is reset
        // to the buffer's origin first.
        if(!ios)
        {
            target.setTranslation(0, 0);
            target.setMode(UiTheme.colorLime);
            target.drawEllipse(0, 0, width - 1, height - 1);
        }
        else
        {
            target.begin();
            target.setTranslation(UiTheme.centeredY, 0);
            target.setMode(UiTheme.colorLime);
            target.drawEllipse(3, this.insetTop + 13, width - 1, height - 1);
        }

        // Only the buffered path needs compositing; the texture alpha carries the screen fade.
        if(!ios)
        {
            this.panelImage.setAlpha(alpha);
            base.drawTexture(this.panelImage, 3, this.insetTop + 13);
        }
    }

    /**
     * True when every prerequisite of id is acquired, including a node with none; returns false at
     * the first unacquired one.
     */
    private boolean bringToFront(int id)
    {
        boolean front = false;
        int parents[] = this.grid.prereqs[id];

        for(int p = 0; p < parents.length; p++)
        {
            if(!this.grid.acquired[parents[p]])
                return front;
        }

        front = true;
        return front;
    }

    /**
     * Scans column by column and returns the first cell holding id in cellCoords, or null when
     * none does, as for -1 when nothing is selected.
     */
    private int[] findCell(int id)
    {
        for(int x = 0; x < this.grid.size; x++)
        {
            int y;

            for(y = 0; y < this.grid.height; y++)
                if(this.grid.getGridId(x, y) == id)
                {
                    this.cellCoords[0] = x;
                    this.cellCoords[1] = y;
                    return this.cellCoords;
                }
        }

        return null;
    }

    /**
     * Horizontal navigation from list code 12: steps columns by -dir from the selected cell,
     * wrapping at both edges, and selects the nearest non-empty cell in the first column that has
     * one. Does nothing when dir is 0, nothing is selected, or every other column is empty.
     */
    private void moveSelection(int dir)
    {
        if(dir != 0)
        {
            MenuItem selected = (MenuItem)this.itemList.getSelectedItem();
            int selectedId = -1;

            if(selected != null)
                selectedId = selected.index;

            int coords[] = this.findCell(selectedId);
            int x;

            if(dir != 0 && coords != null)
            {
                // Positive dir moves to lower indices; with 4 columns and x 0, dir 1 wraps to 3.
                x = coords[0] - dir;

                if(x < 0)
                    x = this.grid.size - 1;
                else if(x >= this.grid.size)
                    x = 0;

                // Stops after a full lap back to the starting column.
                while(x != coords[0])
                {
                    // Rows are tried as r, r-1, r+1, r-2, r+2 …, rows off the grid count as empty,
                    // and the search ends once both r-dy and r+dy are out of range.
                    boolean bottom = false;
                    int dy = 0;
                    int y = coords[1];

                    // Search the column outward from the current row, alternating above and below
                    while(coords[1] - dy >= 0 || coords[1] + dy < this.grid.height)
                    {
                        int id;

                        if(y >= 0 && y < this.grid.height)
                            id = this.grid.getGridId(x, y);
                        else
                            id = -1;

                        // The first non-empty cell ends everything, even if its node has no list
                        // entry; the selection then stays unchanged.
                        if(id >= 0)
                        {
                            for(int s = 0; s < this.itemList.getItemCount(); s++)
                                if(((MenuItem)this.itemList.getItem(s)).index == id)
                                {
                                    this.itemList.setSelectedIndex(s);
                                    break;
                                }

                            return;
                        }

                        if(bottom)
                        {
                            y = coords[1] + dy;
                            bottom = false;
                        }
                        else
                        {
                            dy++;
                            y = coords[1] - dy;
                            bottom = true;
                        }
                    }

                    x -= dir;

                    if(x < 0)
                        x = this.grid.size - 1;
                    else if(x >= this.grid.size)
                        x = 0;
                }
            }
        }
    }

    /**
     * Selects the list row whose index is id, leaving the selection as it was when none matches;
     * used after getValue rebuilds the list.
     */
    private void removeItem(int id)
    {
        for(int s = 0; s < this.itemList.getItemCount(); s++)
            if(((MenuItem)this.itemList.getItem(s)).index == id)
            {
                this.itemList.setSelectedIndex(s);
                break;
            }
    }

    /**
     * For an acquired node, consumes it when grid.canStart allows; for an unacquired one, acquires
     * it when money is at least costB and grid.canConsume allows. Returns false when neither call
     * ran.
     */
    private boolean tryBuyOrUnlock(int boxNo)
    {
        boolean event = true;

        if(this.grid.acquired[boxNo])
        {
            if(this.grid.canStart(boxNo))
            {
                this.grid.consume(boxNo);
                return event;
            }
        }
        else if(Inventory2.instance.money >= this.grid.costB[boxNo] && this.grid.canConsume(boxNo))
        {
            this.grid.acquire(boxNo);
            return event;
        }

        event = false;
        return event;
    }

    /**
     * Routes results from the list and the three dialogs by widget identity; each branch reacts
     * only to specific codes.
     */
    @Override
    public void onEvent(Element widget, int code, int param)
    {
        if(widget == this.itemList)
        {
            // Code 4 from the list closes the whole screen.
            if(code == 4)
            {
                this.hide();
            }
            else if(code == 1)
            {
                // Code 1 is activation; ignored when the list index is negative.
                if(this.itemList.getIndex() >= 0)
                {
                    MenuItem selected = (MenuItem)this.itemList.getValue();
                    int id = selected.index;

                    if(this.mode == 0)
                    {
                        // actionLabel is kept for the confirm branch below, which words its result
                        // messages with it.
                        if(this.grid.acquired[id])
                            this.actionLabel = this.texts[4][0];
                        else
                            this.actionLabel = this.texts[4][1];

                        Object components[];
                        int spacing[];

                        // Acquired or free nodes get a one-line prompt; paid ones get the four
                        // lines of row 5. Each spacing array has one entry per component.
                        if(this.grid.acquired[id] || this.grid.costB[id] <= 0)
                        {
                            String body;

                            // With useConcatText the label is prefixed to the text; otherwise it
                            // replaces the XX marker. The other composed messages here follow the
                            // same rule.
                            if(GameEngine.useConcatText)
                                body = this.actionLabel + this.texts[6][0];
                            else
                                body = GeneralUtil.replaceFirst(this.texts[6][0], "XX", this.actionLabel);

                            components = new Object[] {
                                selected.toString(), this.separator, body, this.separator
                            };
                            spacing = new int[] {
                                2, 2, 2, 1
                            };
                        }
                        else
                        {
                            components = new Object[] {
                                selected.toString(), this.separator, this.texts[5][0], this.texts[5][1], this.texts[5][2], this.texts[5][3], this.separator
                            };
                            spacing = new int[] {
                                2, 2, 2, 2, 2, 2, 1
                            };
                        }

                        LinearContainer content = new LinearContainer(components, spacing, 1, 1);
                        // The node id and its ItemType travel with the dialog, so the confirm
                        // branch needs no list lookup.
                        this.buyButton.returnCode = id;
                        this.buyButton.payload = selected.extra;
                        this.buyButton.setContent(content);
                        this.buyButton.show(this);
                    }
                    else if(Inventory2.instance.rules.countType(14930) > 0)
                    {
                        // Reached in mode 1 only while the inventory holds at least one item of
                        // type 14930; otherwise activation does nothing.
                        String label = selected.toString() + this.texts[7][0];

                        if(!GameEngine.useConcatText)
                            label = GeneralUtil.replaceFirst(this.texts[7][0], "XX", selected.toString());

                        TextLabel2 noteLabel = new TextLabel2(this.texts[8]);
                        noteLabel.setTextColor(-3205597);
                        noteLabel.alignment = 96;
                        this.buyDialog = UiMessages.createPositionedTextBox(2, id, GameEngine.useConcatText ? new LinearContainer(new Object[] {
                                        label, noteLabel, this.texts[7][1], this.separator
                                    }, new int[] {
                                        10, 10, 4, 3
                                    }, 1, 1)
                                    : new LinearContainer(new Object[] {
                                label, noteLabel, this.texts[7][1], this.texts[7][2], this.separator
                            }, new int[] {
                                10, 10, 4, 3
                            }, 1, 1), this, this);
                        // Read back in the buyDialog branch for its result message.
                        this.buyDialog.payload = selected.extra;
                    }
                }
            }
            else if(code == 2)
            {
                // Code 2 is a selection change; it refreshes the panel data that paint draws.
                if(this.itemList.getSelectedIndex() >= 0)
                {
                    MenuItem selected = (MenuItem)this.itemList.getSelectedItem();
                    int id = selected.index;
                    GlowSlot slot = (GlowSlot)this.grid.getNode(id);
                    // Wrapped to 216 pixels for either panel.
                    this.descLines = MiscUtil.wrapText(slot.description, 216, true);

                    if(this.mode == 0)
                    {
                        this.itemCost = this.grid.rankReq[id];
                        ItemType items[];
                        int count;

                        // Acquired nodes list their sub-parts with levelReq; unacquired ones list
                        // their parts with costA. Both take rankReq as itemCost.
                        if(this.grid.acquired[id])
                        {
                            this.itemTitle = this.texts[4][0];
                            this.itemStat = this.grid.levelReq[id];
                            this.itemStats = this.grid.subCounts[id];
                            count = this.grid.subCount(id);
                            items = new ItemType[count];

                            for(int i = 0; i < count; i++)
                                items[i] = this.grid.getRequiredPart(id, i);
                        }
                        else
                        {
                            this.itemTitle = this.texts[4][1];
                            this.itemStat = this.grid.costA[id];
                            this.itemStats = this.grid.partCounts[id];
                            count = this.grid.partCount(id);
                            items = new ItemType[count];

                            for(int i = 0; i < count; i++)
                                items[i] = this.grid.getPart(id, i);
                        }

                        this.itemNames = new String[count];
                        this.itemPrices = new int[count];

                        for(int i = 0; i < count; i++)
                        {
                            this.itemNames[i] = items[i].name;
                            // How many of this part the inventory rules report, shown beside its
                            // name.
                            this.itemPrices[i] = Inventory2.instance.rules.countOf(items[i]);
                        }

                        this.itemTitle = this.itemTitle + this.texts[4][2];
                    }
                    else
                    {
                        this.targetId = slot.cooldown;
                    }
                }
            }
            else if(code == 12)
            {
                // param carries the direction.
                this.moveSelection(param);
            }
        }
        else if(widget == this.buyButton)
        {
            // Index 0 of the dialog is the accepting option.
            if(code == 1 && this.buyButton.getIndex() == 0)
            {
                int boxNo = this.buyButton.returnCode;
                ItemType part = this.grid.getNode(boxNo);

                // The node must fit as one more item before anything is spent; otherwise only
                // texts[9][0] is shown.
                if(!Inventory2.instance.rules.canAdd(part, 1))
                {
                    this.messageBox.setOptionText(this.texts[9][0]);
                    this.messageBox.show(this);
                }
                else if(this.tryBuyOrUnlock(boxNo))
                {
                    // On success the list is rebuilt, because the grid state that filters it has
                    // changed, and the same node is reselected.
                    SePlayer.instance.playByName("se_itembuy");
                    this.getValue();
                    this.removeItem(boxNo);
                    String name = ((ItemType)this.buyButton.payload).name;

                    if(GameEngine.useConcatText)
                        this.messageBox.setLines(new String[] {
                            name + this.texts[10][0], this.actionLabel + this.texts[10][1]
                        });
                    else
                    {
                        String lines[] = MiscUtil.loadTextLine("cc_menu.txt", this.actionLabel + " the " + name, 10);
                        this.messageBox.setLines(new String[] {
                            lines[0], lines[1]
                        });
                    }

                    this.messageBox.show(this);
                }
                else
                {
                    // Shown when tryBuyOrUnlock refused; the message embeds actionLabel.
                    this.messageBox.setLines(new String[] {
                        this.texts[11][0], this.texts[11][1] + this.actionLabel + this.texts[11][2]
                    });
                    this.messageBox.show(this);
                }
            }
        }
        else if(widget == this.buyDialog)
        {
            if(code == 1 && this.buyDialog.getIndex() == 0)
            {
                int boxNo = this.buyDialog.returnCode;
                // Uses the first inventory item of type 14930, then rebuilds the list so it
                // matches the changed grid.
                this.grid.removeCore(boxNo, Inventory2.instance.rules.findFirstOfType(14930));
                this.getValue();
                String name = ((ItemType)this.buyDialog.payload).name;
                String message;

                if(GameEngine.useConcatText)
                    message = name + this.texts[12][0];
                else
                    message = GeneralUtil.replaceFirst(this.texts[12][0], "XX", name);

                // Code 5 from this box closes the screen.
                this.confirmDialog = UiMessages.createPositionedTextBox(0, 0, message, this, this);
            }
        }
        else if(widget == this.confirmDialog)
        {
            if(code == 5)
                this.hide();
        }
    }

    @Override
    protected void paint(Canvas2 g)
    {
        // Deferred setup from show(): runs once, on the first frame where grid.flushPending() is
        // true.
        if(this.needsInit && this.grid.flushPending())
        {
            this.needsInit = false;
            this.introDialog.hide();
            this.getValue();
            this.itemList.show();

            // Mode 1 also shows a notice built from texts[3][0] and texts[2].
            if(this.mode == 1)
            {
                TextLabel2 label = new TextLabel2(this.texts[2]);
                label.setTextColor(-3205597);
                label.alignment = 96;
                UiMessages.createPositionedTextBox(0, 0, new LinearContainer(new Object[] {
                    this.texts[3][0], label
                }, new int[] {
                    8
                }, 1, 1), this, null);
            }
        }

        // One alpha from the animation progress goes to the icons, the shared sprite and the
        // widget, so all of them fade together.
        int alpha = this.scaleByProgress(255);

        for(int i = 0; i < this.icons.length; i++)
            this.icons[i].setAlpha(alpha);

        SpriteBank.sprite0.setAlpha(alpha);
        this.setAlpha(alpha);
        this.layout.paintChild(this, g);
        // Board, labels and panels are drawn relative to UiTheme.centeredY; the translation is
        // reset at the end.
        g.setTranslation(UiTheme.centeredY, 0);
        this.drawBoard(g, alpha);
        g.drawTexture(this.icons[2], 3, this.insetTop + 2);
        // Strip row 6 (72 / 12) of icons[0], drawn beside the money label.
        g.drawTextureRegion(this.icons[0], 7, this.insetTop + 108, 0, 72, 13, 12);
        // Shows money and Inventory2's total value as money/total.
        String label = String.valueOf(Inventory2.instance.money) + "/";
        label = label + Inventory2.instance.getTotalValue();
        g.setMode(UiTheme.colorWhite);
        g.drawString(label, 26, this.insetTop + 108 + UiTheme.font.getHeight());
        g.drawString(this.title, 33, this.insetTop + 1 + UiTheme.font.getHeight());

        // Mode 0 shows the data gathered on code 2; mode 1 shows targetId and the description.
        if(this.mode == 0)
            PopupRenderer.drawStatPanel(this.itemTitle, this.itemCost, this.itemStat, this.itemNames, this.itemStats, this.itemPrices, this.descLines, UiTheme.centeredY + 3, this.insetTop + 122, this.buttonImages, g, alpha);
        else
            PopupRenderer.drawInfoPanel(this.targetId, this.descLines, UiTheme.centeredY + 2, this.insetTop + 138, this.buttonImages, g, alpha);

        g.setTranslation(0, 0);
    }

    /**
     * Rebuilds the list column by column: in mode 0 acquired nodes plus, for the player's own
     * kind, nodes whose prerequisites are all acquired; in mode 1 the nodes grid.canRelease
     * accepts. Each entry's index is the grid id and extra its ItemType, which onEvent relies on.
     */
    public void getValue()
    {
        this.itemList.clearItems();

        for(int x = 0; x < this.grid.size; x++)
            for(int y = 0; y < this.grid.height; y++)
            {
                int id = this.grid.getGridId(x, y);

                if(id >= 0
                        && (this.mode == 0
                            ? this.grid.acquired[id] || PlayerActor.instance.accuracy == this.kind && this.bringToFront(id) : this.grid.canRelease(id)))
                {
                    ItemType part = this.grid.getNode(id);
                    MenuItem item = new MenuItem(null, part.name, null, 112);
                    item.index = id;
                    item.extra = part;
                    this.itemList.addItem(item);
                }
            }
    }

    /**
     * Frees both dialogs and the offscreen image, ending the canvas before deleting the texture it
     * draws into, and nulls each field afterwards.
     */
    @Override
    public void release()
    {
        super.release();
        this.buyButton.release();
        this.buyButton = null;
        this.messageBox.release();
        this.messageBox = null;
        this.buffer.end();
        this.buffer = null;
        this.panelImage.delete();
        this.panelImage = null;
        GameEngine.runGcIfAllowed();
    }

    /**
     * Starts deferred setup: paint closes introDialog and fills the list once grid.flushPending()
     * is true.
     */
    @Override
    public void show()
    {
        super.show();
        this.needsInit = true;
        this.grid.buildEntries();
        this.introDialog = UiMessages.createPositionedTextBox(0, 0, this.texts[1][0], this, null);
        // Input is locked on the intro box; paint hides it itself.
        this.introDialog.inputLocked = true;
    }
}
