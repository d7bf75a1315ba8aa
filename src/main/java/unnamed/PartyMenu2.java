/*
 * Shows a centred, animated panel that lists party members, one row each, holding a name cell, a
 * shared sprite item, a level icon and a kind label. Rows are refilled from PartyData on every
 * paint, in the order given by PartySlots.slotOrder, and rebuilt when the member count changes.
 * Only confirmDialog events are handled, and the special input reports event 4 and hides the
 * panel.
 */
package unnamed;

public class PartyMenu2 extends AnimatedWidget implements SelectionListener {
    private DialogBox confirmDialog;
    private IntValue selection;
    private int[] columnWidths = {5, 0, 5};
    private String[][] labels;
    private MenuItem2 layout2;
    private SelectList memberList;

    public PartyMenu2() {
        addListener(this);
        labels = MiscUtil.loadTable("ui/txt/party_menu.txt", FileSystem.getInstance());
        width = 236;
        // Height fits five font lines plus 16, so a 12-pixel font gives 76; the panel is then
        // centred on screen.
        height = Colors.font.getHeight() * 5 + 16;
        // The unsigned shift keeps only the top 8 bits of the seed, so alpha is 0 to 255.
        setAlpha(Colors.getHashSeed() >>> 24);
        PanelFrame frame = new PanelFrame();
        frame.setBounds(4, 4, 20, 20);
        setLayout(frame);
        setPosition((CurrentFrame.getScreenWidth() - width) / 2, (CurrentFrame.getScreenHeight() - height) / 2);
        setPadding(4, 1, 2, 0);
        setDuration(300);
        alwaysPaint = false;
        // One MenuItem2 instance is shared as cell 1 of every row.
        layout2 = new MenuItem2(SpriteBank.sprite9, 0, 0, 13, 8);
        LinearContainer[] rows = new LinearContainer[PartyData.instance.hCount];
        for (int i = 0; i < PartyData.instance.hCount; i++) {
            rows[i] = createRow();
        }
        TextLabel title = new TextLabel();
        title.setText(StringTable.lookup(434));
        memberList = new SelectList(rows, null);
        memberList.insetLeft = 3;
        memberList.silent = true;
        memberList.setPosition(posX + (width - memberList.getWidth()) / 2, posY + 18);
        title.setPosition(posX + (width - memberList.getWidth()) / 2, posY + 18);
        memberList.setHeaderView(title);
        memberList.addListener(this);
        memberList.setMargins(-1, 0, -1, 0);
        memberList.show();
        refreshRows();
    }

    private LinearContainer createRow() {
        TextLabel2 nameLabel = new TextLabel2("", 60, 12);
        AnimatedIcon icon = new AnimatedIcon(3);
        TextLabel2 levelLabel = new TextLabel2("", 96, 12);
        Object[] cells = new Object[]{nameLabel, layout2, icon, levelLabel};
        return new LinearContainer(cells, columnWidths);
    }

    /**
     * Rebuilds the rows only when the member count differs from the list's item count. It then
     * refills cells 0, 2 and 3 of row i from party slot slotOrder[i], so display order follows
     * slotOrder; cell 1 is left as it is.
     */
    private void refreshRows() {
        PartyData partyData = PartyData.instance;
        if (partyData.hCount != memberList.getItemCount()) {
            memberList.clearItems();
            for (int i = 0; i < PartyData.instance.hCount; i++) {
                memberList.addItem(createRow());
            }
        }
        for (int i = 0; i < PartyData.instance.hCount; i++) {
            int slot = PartySlots.instance.slotOrder[i];
            LinearContainer row = (LinearContainer) memberList.getItem(i);
            ((TextLabel2) row.getItem(0)).setText(partyData.titles[slot]);
            ((AnimatedIcon) row.getItem(2)).setValue(partyData.levels[slot]);
            ((TextLabel2) row.getItem(3)).setText(getKindLabel(partyData.flags[slot]));
        }
    }

    /**
     * Maps kind codes 1, 16 to 20, 32 to 36 and 48 to 52 to string-table entries 439 to 454 in
     * that order, so 33 gives entry 446. Any other code yields an empty string.
     */
    public String getKindLabel(int i) {
        return i == 1 ? StringTable.lookup(439)
            : i == 16 ? StringTable.lookup(440)
            : i == 17 ? StringTable.lookup(441)
            : i == 18 ? StringTable.lookup(442)
            : i == 19 ? StringTable.lookup(443)
            : i == 20 ? StringTable.lookup(444)
            : i == 32 ? StringTable.lookup(445)
            : i == 33 ? StringTable.lookup(446)
            : i == 34 ? StringTable.lookup(447)
            : i == 35 ? StringTable.lookup(448)
            : i == 36 ? StringTable.lookup(449)
            : i == 48 ? StringTable.lookup(450)
            : i == 49 ? StringTable.lookup(451)
            : i == 50 ? StringTable.lookup(452)
            : i == 51 ? StringTable.lookup(453)
            : i == 52 ? StringTable.lookup(454)
            : "";
    }

    @Override
    public void onEvent(Element source, int event, int data) {
        // Event 8, and choices 0 and 1 on event 1, close both the dialog and this panel. Choice 0
        // also resets TeikiController and keeps an idle action in selection. Other indexes leave
        // both open.
        if (source == confirmDialog) {
            if (event == 8) {
                confirmDialog.hide();
                hide();
            } else if (event == 1) {
                if (confirmDialog.getIndex() == 0) {
                    TeikiController.instance.reset();
                    selection = BattleHelper.createIdleAction();
                    confirmDialog.hide();
                    hide();
                } else if (confirmDialog.getIndex() == 1) {
                    confirmDialog.hide();
                    hide();
                }
            }
        }
    }

    @Override
    protected void paint(Canvas2 canvas) {
        layout.paintChild(this, canvas);
        // Rows are refreshed and a new title is built on every paint, so party changes appear
        // without extra calls; the title sits 12 pixels above the panel.
        refreshRows();
        TextLabel title = new TextLabel();
        title.setText(StringTable.lookup(434));
        memberList.setPosition(posX + (width - memberList.getWidth()) / 2, posY + 18);
        title.setWidth(memberList.getWidth());
        title.align = 1;
        title.setPosition(posX + (width - memberList.getWidth()) / 2, posY - 12);
        memberList.setHeaderView(title);
        // When SystemData is ready and no screenshot is forced, every name cell is blanked before
        // drawing.
        if (SystemData.instance.ready && !ScreenshotHandler.instance.forced) {
            for (int i = 0; i < memberList.getItemCount(); i++) {
                ((TextLabel2) ((LinearContainer) memberList.getItem(i)).getItem(0)).setText("");
            }
        }
        memberList.draw(canvas);
        // Translating to the panel origin makes the header and separator coordinates below
        // relative to the panel; the translation is reset at the end.
        canvas.setTranslation(posX, posY);
        Colors.font.getHeight();
        String[] labels = {StringTable.lookup(435), "Lv", StringTable.lookup(436)};
        // Header texts sit at insetLeft+30, then 60 and 36 further right.
        int x = memberList.insetLeft + 30;
        int y = Colors.font.getAscent() + 3;
        canvas.setColor(Colors.colorWhite);
        canvas.drawString(labels[0], x, y);
        String s = labels[1];
        int x2 = x + 60;
        canvas.drawString(s, x2, y);
        canvas.drawString(labels[2], x2 + 36, y);
        int bottom = height - 4;
        canvas.setColor(Colors.colorForest);
        canvas.fillRect(insetLeft, 15, width - insetRight, 15);
        // Column separators start at insetLeft+64 and then step by 2, 32 and 2; with insetLeft 4
        // they fall at 68, 70, 102 and 104, each passed with 15 and height-4.
        int c1 = insetLeft + 64;
        canvas.fillRect(c1, 15, c1, bottom);
        int c2 = c1 + 2;
        canvas.fillRect(c2, 15, c2, bottom);
        int c3 = c2 + 32;
        canvas.fillRect(c3, 15, c3, bottom);
        int c4 = c3 + 2;
        canvas.fillRect(c4, 15, c4, bottom);
        canvas.setTranslation(0, 0);
    }

    @Override
    protected void update() {
        // The list updates first, even on a frame where the special input then hides the panel.
        memberList.update();
        // The special input tells the listeners (event 4) and closes the dialog.
        if (InputState.instance.isSpecialTriggered()) {
            notifyListeners(4, 0);
            hide();
        }
    }
}
