/*
 * Shows a row of MenuItem2 choices with a pulsing cursor, an extra item above the current choice
 * and a TextLabel below it. update takes touch hits or forward-axis presses, wraps the choice and
 * notifies listeners: code 2 on change, 1 on confirm followed by a slide-out, 4 on cancel followed
 * by hide. Each paint first calls getIndex to lay out and animate the items, then draws items, the
 * extra item and the label. setup must run before use, with items, altItems and labels indexed
 * alike.
 */
package unnamed;

public class SelectMenu extends AnimatedWidget {
    protected MenuItem2[] items;
    /**
     * Pixel gap between items.
     */
    protected int spacing;
    protected TextLabel label;
    /**
     * 1 makes items spread from the row centre while animating; other values slide them from the
     * left.
     */
    public int layoutMode;
    private int selectedIndex;
    private boolean labelShown;
    /**
     * Row y, clamped by getIndex.
     */
    private int rowY;
    /**
     * Tinted copy of items[0], drawn over the current choice; its width also sets the column
     * stride.
     */
    private Texture2 cursorImage = null;
    /**
     * Index of the current choice; confirming it again cancels the menu.
     */
    protected int lastSelected = -1;
    private MenuItem2[] altItems = null;
    private String[] labels = null;

    public SelectMenu() {
    }

    public SelectMenu(MenuItem2[] items, int lastSelected, MenuItem2[] altItems, String[] labels) {
        setup(items, lastSelected, altItems, labels);
    }

    /**
     * The index must be valid in labels, and setup must already have created label.
     */
    public void bringToFront(int index) {
        this.selectedIndex = index;
        label.setText(labels[this.selectedIndex]);
    }

    /**
     * Grows labels to fit index, keeping earlier entries; any new slots stay null.
     */
    protected void setLabel(String label, int index) {
        if (labels == null) {
            labels = new String[index + 1];
        }

        if (index >= labels.length) {
            String[] temp = new String[index + 1];
            System.arraycopy(labels, 0, temp, 0, labels.length);
            labels = temp;
        }

        labels[index] = label;
    }

    protected void setup(MenuItem2[] items, int lastSelected, MenuItem2[] altItems, String[] labels) {
        this.items = items;
        this.altItems = altItems;
        this.labels = labels;
        this.lastSelected = lastSelected;
        final int rowSize = this.items.length;
        // Every item is taken as items[0]'s width, and the row is square-high. Example: 5 items 24
        // wide give 4 × 2 + 5 × 24 = 128.
        final int itemSize = this.items[0].getWidth();
        this.spacing = 2;
        this.cursorImage = MiscUtil.createTintedCopy(this.items[0], 16774236);
        this.width = (rowSize - 1) * this.spacing + rowSize * itemSize;
        this.height = itemSize;
        this.label = new TextLabel(37, 1);
        this.label.visible = true;
        bringToFront(0);
        this.setDuration(300);
        // Edge −1 means the group never slides; getIndex animates the items instead, and
        // resetToStart parks it at its target.
        this.setEdges(-1, 0, -1, 0);
        this.alwaysPaint = false;
        this.resetToStart();
        if (ButtonBar.buttonsLocked) {
            SpriteWidget[] buttons;
            buttons = new SpriteWidget[2];
            // Two buttons, vertically centred and mirrored left and right, each with an offset box
            // 7 px wider per side and 12 px taller above and below.
            int buttonX = UiTheme.centeredY + 2;
            buttons[0] = new SpriteWidget(16, ButtonBar.getIconImages(2));
            buttons[0].slideDirection = 2;
            buttons[0].width += buttons[0].slideDistance;
            buttons[0].setPosition(buttonX, (CurrentFrame.getScreenHeight() - buttons[0].getHeight()) / 2);
            buttons[0].setOffset(-7, -12, buttons[0].getWidth() + 14, buttons[0].getHeight() + 24);
            buttons[0].resetToStart();
            buttons[1] = new SpriteWidget(18, ButtonBar.getIconImages(3));
            buttons[1].slideDirection = 3;
            buttons[1].width += buttons[1].slideDistance;
            buttons[1].setPosition(CurrentFrame.getScreenWidth() - buttons[1].getWidth() - buttonX, buttons[0].posY2);
            buttons[1].setOffset(-7, -12, buttons[1].getWidth() + 14, buttons[1].getHeight() + 24);
            buttons[1].resetToStart();
            this.setChildren(buttons);
        }
    }

    @Override
    protected void paint(Canvas2 canvas) {
        final int margin = 8;
        this.getIndex();
        this.drawItems(canvas);
        if (this.getState() == 0) {
            MenuItem2 altItem = this.altItems[this.selectedIndex];
            // Centre of the current column, stride cursor width plus spacing, then centred for the
            // extra item and clamped to 8 px margins. Example: posX 10, width 24, spacing 2, index
            // 2 and an item 40 wide give 54.
            int index = this.posX + (this.cursorImage.getTexWidth() + this.spacing) * this.selectedIndex;
            index += cursorImage.getTexWidth() / 2;
            index -= altItem.getWidth() / 2;
            if (index < margin) {
                index = margin;
            } else if (altItem.getWidth() + index > CurrentFrame.getScreenWidth() - margin) {
                index = CurrentFrame.getScreenWidth() - this.altItems[this.selectedIndex].getWidth() - margin;
            }

            altItem.posX = index;
            altItem.posY = this.rowY - altItem.getHeight() + 1;
            altItem.draw(canvas);
        }

        if (this.getState() == 0 || this.getState() == 2) {
            // labelShown makes the label start showing once while idle; during the hide it is
            // hidden once unless already hiding.
            if (!this.labelShown && this.getState() != 2) {
                this.label.startShow();
                this.labelShown = true;
            } else if (this.getState() == 2 && this.label.getState() != 2) {
                this.label.hide();
                this.labelShown = false;
            }

            // Centred under the row, kept 1 px inside the screen, 2 px below the row.
            int posX = this.posX + this.width / 2 - this.label.getWidth() / 2;
            if (posX < 1) {
                posX = 1;
            } else if (this.label.getWidth() + posX > CurrentFrame.getScreenWidth()) {
                posX = CurrentFrame.getScreenWidth() - 1 - this.label.getWidth();
            }

            this.label.setPosition(posX, this.rowY + this.getHeight() + 2);
            this.label.draw(canvas);
        }

    }

    @Override
    protected void update() {
        int previousIndex = this.selectedIndex;

        boolean clicked = false;
        // The first touched item is chosen and notified at once; previousIndex is set so the
        // change branch below adds no second sound or notification.
        if (ButtonBar.showButtons) {
            for (int i = 0; i < this.items.length; i++) {
                final int[] temp = {this.items[i].posX, this.items[i].posY, this.items[i].getWidth(), this.items[i].getHeight()};
                if (InputSlot.hitTest(temp)) {
                    bringToFront(i);
                    PopupRenderer.addPopup(temp[0], temp[1], temp[2], temp[3]);
                    clicked = true;
                    this.notifyListeners(2, this.selectedIndex);
                    previousIndex = i;
                    break;
                }
            }
        }

        if (!clicked) {
            //Increment the selected index (we can wrap to the first item).
            this.selectedIndex += InputState.instance.getPressedForwardAxis();
            if (this.selectedIndex < 0) {
                this.selectedIndex = (this.items.length - 1);
            } else if (this.selectedIndex >= this.items.length) {
                this.selectedIndex = 0;
            }
        }

        if (this.selectedIndex != previousIndex) {
            SePlayer.instance.playByName("se_cursor2");
            this.bringToFront(this.selectedIndex);
            this.notifyListeners(2, this.selectedIndex);
        } else if (InputState.instance.isSpecialTriggered() || InputState.instance.isMenuPressed() && this.selectedIndex == this.lastSelected) {
            SePlayer.instance.playByName("se_cancel2");
            this.notifyListeners(4, 0);
            this.hide();
        } else if (InputState.instance.isMenuPressed() && this.selectedIndex != this.lastSelected) {
            SePlayer.instance.playByName("se_submit2");
            this.notifyListeners(1, this.selectedIndex);
            this.startHide();
        }
    }

    public int getValue() {
        return this.selectedIndex;
    }

    protected void drawItems(Canvas2 canvas) {
        for (int i = 0; i < this.items.length; i++) {
            final MenuItem2 item = this.items[i];
            item.draw(canvas);
            if (i == this.selectedIndex && this.getState() == 0) {
                final BlendCanvas blendCanvas = (BlendCanvas) canvas;
                // Pulses once per second from 64 to 192; at 500 ms the sine of 90 degrees gives
                // 192.
                final int selectIntensity = (int) (128.0F * MathUtil.sinDegrees(180L * (System.currentTimeMillis() % 1000L) / 1000L) + 64.0F);
                blendCanvas.fillColor(0x01, 255 - selectIntensity, selectIntensity);
                blendCanvas.drawTexture(this.cursorImage, this.items[i].posX, this.items[i].posY);
                // Restores the fill after the overlay; the canvas must be a BlendCanvas or the
                // cast throws.
                blendCanvas.fillColor(0x00, 255, 0);
            }
        }

    }

    /**
     * Clamps the row to x in [2, width − 2 − row width] and y in [12, height − 16 − row height],
     * then places each item by column.
     */
    protected void getIndex() {
        final int margin = 2;
        int posX2 = this.posX2;
        if (posX2 >= 2) {
            if (this.width + posX2 > CurrentFrame.getScreenWidth() - margin) {
                posX2 = CurrentFrame.getScreenWidth() - margin - this.width;
            }
        } else {
            posX2 = 2;
        }

        this.rowY = this.posY2;
        if (this.rowY < 12) {
            this.rowY = 12;
        } else if (this.rowY + this.height > CurrentFrame.getScreenHeight() - 16) {
            this.rowY = CurrentFrame.getScreenHeight() - 16 - this.height;
        }

        int centerX = posX2 + this.width / 2;

        for (int i = 0; i < this.items.length; i++) {
            final MenuItem2 item = this.items[i];
            if (this.getState() == 0) {
                item.posX = posX2;
            } else {
                int posX;
                int value;
                // Show moves each item from the centred x to its column; hide moves it back to the
                // centre.
                if (this.layoutMode == 1) {
                    posX = centerX - item.getWidth() / 2;
                    if (this.getElapsed() > 0) {
                        value = (int) ((posX2 - posX) * MathUtil.sinDegrees(this.getElapsed() * 90 / this.getDuration()));
                    } else {
                        value = 0;
                    }

                    if (this.getState() == 1) {
                        item.posX = posX2 - (posX2 - posX - value);
                    } else {
                        item.posX = posX2 - value;
                    }
                } else if (this.getState() == 1) {
                    posX = 0;
                    if (this.getElapsed() > 0) {
                        posX = (int) (posX2 * MathUtil.sinDegrees(this.getElapsed() * 90 / this.getDuration()));
                    }

                    item.posX = posX2 - (posX2 - posX);
                } else {
                    posX = 0;
                    if (this.getElapsed() > 0) {
                        posX = (int) ((item.getWidth() + posX2) * MathUtil.sinDegrees(this.getElapsed() * 90 / this.getDuration()));
                    }

                    item.posX = posX2 - posX;
                }
            }

            item.posY = this.rowY;
            posX2 += this.cursorImage.getTexWidth() + this.spacing;
        }

    }

    @Override
    public void release() {
        super.release();
        // The tinted cursor copy is owned here, so it is deleted; items are only dropped.
        if (this.cursorImage != null) {
            this.cursorImage.delete();
            this.cursorImage = null;
        }

        this.items = null;
        this.altItems = null;
        this.label = null;
    }
}
