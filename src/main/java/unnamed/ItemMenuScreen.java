/*
 * Drives an item menu screen made of a main button list, a form holding a comment and three number
 * spinners, an item list with an on/off toggle menu, and a countdown box. All of them report to
 * onEvent. A choice there starts an asynchronous request on the shared ItemShopData, stores the
 * returned IntValue in one of the pending fields and shows a locked confirmation box. paint polls
 * those fields every frame, hides the box and opens a result dialog. Later steps are routed by the
 * returnCode of activeDialog. tick is held back while a text-entry request is open.
 */
package unnamed;

public class ItemMenuScreen extends AnimatedWidget implements SelectionListener 
{

    /**
     * Each pending field holds an outstanding itemList request. paint sets it back to null once it
     * consumes the result, so null means nothing is outstanding for that action.
     */
    private IntValue pendingOpen;

    private IntValue pendingView;

    private IntValue pendingCheck;

    private IntValue pendingDetails;

    private IntValue pendingUse;

    private IntValue pendingTransfer;

    private IntValue pendingDiscard;

    /**
     * Set once the multi-entry check dialog is confirmed. The next pick in the item list then
     * sends requestSell for that entry instead of opening the toggle menu.
     */
    private boolean awaitingTarget;

    /**
     * Chains a check into a use. If the check finds one entry or fewer, saveThenUse runs at once.
     * Otherwise it runs after the sell result dialog, tagged 7, is confirmed.
     */
    private boolean confirmAfterSave;

    /**
     * Index into the parallel ids, names and flags arrays of itemList, taken from the last list
     * pick.
     */
    private int selectedIndex;

    /**
     * Set to "ON" or "OFF" when an entry is picked, then reused in the toggle result text.
     */
    private String toggleLabel;

    private String[] buttonLabels;

    /**
     * Box shown while a request is outstanding. Every completion branch in paint hides it, except
     * a successful check that chains straight into a use.
     */
    private DialogBox confirmDialog;

    private DialogBox activeDialog;

    private DialogBox nameDialog;

    private IntValue pendingRename;

    /**
     * A single divider instance that several dialogs place at their bottom edge.
     */
    private LineShape blankSpacer = new LineShape(0, 0, 160, 0, Colors.colorOliveDark, 1);

    private String pendingName = null;

    private int lineHeight = Colors.font.lineHeight();

    private int lineWidth = Colors.referenceCharWidth();

    /**
     * Rows of gu_menu.txt, indexed first by row and then by column, shared by every label and
     * dialog here.
     */
    private String[][] menuText = CharUtil.splitTable("ui/txt/gu_menu.txt", FileSystem.getInstance());

    private ItemShopData itemList = new ItemShopData();

    private SelectList mainMenu = new SelectList(null, Colors.sharedResources, null, null);

    /**
     * menuX is the main menu's left edge and menuY its bottom edge.
     */
    private int menuX;

    private int menuY;

    /**
     * Text-entry requests whose results paint reads once they report pending and complete.
     */
    private PendingRequest nameInput;

    private PendingRequest paramInput;

    private TextLabel2 commentField;

    private Spinner paramFieldA;

    private Spinner paramFieldB;

    private Spinner paramFieldC;

    private TextLabel2 nameField;

    private SelectList formMenu;

    private ItemListWindow itemListWidget;

    private TextLabel2 toggleText;

    private SelectList toggleMenu;

    private CountdownDialog messageBox;

    /**
     * The first argument becomes menuX and the second menuY.
     */
    public ItemMenuScreen(int index, int alpha) 
	{
        this.mainMenu.setListener((SelectionListener)this);
        this.addChild(this.mainMenu);
        this.menuX = index;
        this.menuY = alpha;
        this.refreshLabels();
        this.mainMenu.setFlags(new boolean[] { true, true, false, false });
        this.nameInput = new PendingRequest();
        this.paramInput = new PendingRequest();
        this.commentField = new TextLabel2(null, 200, 32);
        final ProgressBar backdrop = new ProgressBar();
        backdrop.setBounds(4, 4, 4, 4);
        this.commentField.setLayout(backdrop);
        this.commentField.setAlpha(63);
        this.commentField.fullAlpha = true;
        this.commentField.enabled = true;
        // A and B take Stats.maxLevel in the constructor slot where C takes 99. All three wrap
        // around.
        this.paramFieldA = new Spinner(this.menuText[1][0], 20, 40, 1, 1, Stats.maxLevel, 1, 0, 3);
        this.paramFieldA.wrapAround = true;
        this.paramFieldB = new Spinner(this.menuText[1][1], 20, 40, 1, 1, Stats.maxLevel, 1, 0, 3);
        this.paramFieldB.wrapAround = true;
        this.paramFieldC = new Spinner(this.menuText[1][2], 20, 40, 1, 1, 99, 1, 0, 3);
        this.paramFieldC.wrapAround = true;
        this.commentField.posX = 4;
        this.paramFieldA.posX = 24;
        this.paramFieldB.posX = 24;
        this.paramFieldC.posX = 24;
        this.commentField.posY = 32;
        // The three spinner rows sit 13 pixels apart below the comment field at y 32.
        this.paramFieldA.posY = 84;
        this.paramFieldB.posY = 97;
        this.paramFieldC.posY = 110;
        this.nameField = new TextLabel2("", this.commentField.getWidth() + 8, 12);
        this.nameField.alignment = 96;
        final Object[] widgets = { this.nameField, new TextLabel2(this.menuText[1][3]), new TextLabel2(this.menuText[1][4]) };
        final int[] spacers = { 4, 40 };
        final LinearContainer headerControls = new LinearContainer(widgets, spacers, 1, 1);
        // Row order matters: onEvent treats form row 0 as the comment field and every other row as
        // a request for the preview dialog.
        this.formMenu = new SelectList(new Element[] { this.commentField, this.paramFieldA, this.paramFieldB, this.paramFieldC });
        this.formMenu.setListener((SelectionListener)this);
        this.formMenu.setLayout(new FramedPanel());
        this.formMenu.setHeaderView(headerControls);
        this.formMenu.labelOffset = -83;
        this.formMenu.cursorStyle = 2;
        this.formMenu.width = 216;
        this.formMenu.height = 130;
        // The form is centered on screen. On a 240 by 320 screen the 216 by 130 form sits at (12,
        // 95).
        this.formMenu.setPosition((Screen.getScreenWidth() - this.formMenu.getWidth()) / 2, (Screen.getScreenHeight() - this.formMenu.getHeight()) / 2);
        this.addChild(this.formMenu);
        this.itemListWidget = new ItemListWindow();
        this.itemListWidget.setListener((SelectionListener)this);
        this.addChild(this.itemListWidget);
        // The label is 12 or 18 double-width characters wide. With a reference width of 6 that is
        // 144 or 216 pixels.
        final int toggleWidth = Game2.useBuiltinText ? (12 * (2 * this.lineWidth)) : (18 * (2 * this.lineWidth));
        this.toggleText = new TextLabel2("", toggleWidth, this.lineHeight);
        final Object[] toggleWidgets = { this.toggleText, this.menuText[1][5] };
        (this.toggleMenu = new SelectList(toggleWidgets, Colors.sharedResources)).setListener((SelectionListener)this);
        // The toggle menu belongs to the list window and is moved beneath it each time an entry is
        // picked.
        this.itemListWidget.addChild(this.toggleMenu);
        this.messageBox = new CountdownDialog(10000, UiMessages.defaultStyle);
        this.messageBox.setListener((SelectionListener)this);
        this.messageBox.setAlpha(255);
        this.messageBox.resetToStart();
        this.addChild(this.messageBox);
    }
    
    /**
     * Callers pass as the second argument the same number that onEvent later tests in
     * activeDialog.returnCode. For example, 3 leads to resetForm and 0 to no follow-up.
     */
    private DialogBox createDialog(final int style, final int tail, final Object content) {
        return UiMessages.createPositionedTextBox(style, tail, content, this, this);
    }
    
    public static LinearContainer buildItemInfo(final String name, final String description, final int cost, final int shopId, final int sellpricw, final String timemessage) {
        // The description is wrapped at width 192, and desc has room for only two wrapped lines.
        // The description must therefore wrap to two lines or fewer.
        final String[] lines = CharUtil.wrapLines(description, 192);
        final String[] desc = { "", "" };
        for (int i = 0; i < lines.length; ++i) {
            desc[i] = lines[i];
        }
        // The edit form passes spinner B as cost, A as shopId and C as sellpricw. The Lv line
        // therefore reads B, separator, A, and C replaces $Num in message 430.
        final String[] lines0 = { name, "", Messages.getString(429), desc[0], desc[1], "", "・Lv　" + cost + Colors.separatorChar + shopId, "", Base64Codec.replaceFirst(Messages.getString(430), "$Num", "" + sellpricw), "", timemessage };
        final TextLabel2 itemLabel = new TextLabel2(lines0);
        itemLabel.alignment = 96;
        final LineShape lineShape = new LineShape(0, 0, 160, 0, Colors.colorOliveDark, 1);
        final Object[] widgets = { Messages.getString(431), lineShape, itemLabel, lineShape };
        // Spacers go one per widget: title, divider, body, divider.
        final int[] spacers = { 3, 5, 3, 5 };
        return new LinearContainer(widgets, spacers, 1, 1);
    }
    
    /**
     * Given text is shown as is. With null, the code chooses the text: 11 uses row 2, 15 names the
     * selected entry with row 3, 200 uses row 4, and anything else uses row 5.
     */
    private void showMessage(final int code, String[] filteredText, final int shownCode) {
        if (filteredText != null) {
            // In developer mode the numeric code is appended to the last line of the given array,
            // for example "…:15".
            if (DebugFlags.developerMode) {
                final String[] array = filteredText;
                final int last = array.length - 1;
                array[last] = array[last] + ":" + shownCode;
            }
        }
        else if (code == 11) {
            filteredText = this.menuText[2];
        }
        else if (code == 15) {
            if (Game2.useBuiltinText) {
                filteredText = new String[] { this.itemList.names[this.selectedIndex] + this.menuText[3][0], this.menuText[3][1] };
            }
            else {
                final String[] text = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 3);
                filteredText = new String[] { text[0], text[1] };
            }
        }
        else if (code == 200) {
            filteredText = this.menuText[4];
        }
        else {
            filteredText = this.menuText[5];
        }
        // Always style 0 with tag 0, so closing it triggers no follow-up in onEvent.
        this.createDialog(0, 0, filteredText);
    }
    
    /**
     * The fourth button (menuText[0][3]) exists only while Stats.current.statD equals the player's
     * turnCounter. The menu is re-anchored so its bottom edge sits at menuY, which is why its y is
     * menuY minus its height.
     */
    private void refreshLabels() {
        final boolean inGame = Stats.current.statD == PlayerActor.instance.turnCounter;
        this.buttonLabels = new String[inGame ? 4 : 3];
        this.buttonLabels[0] = this.menuText[0][0];
        this.buttonLabels[1] = this.menuText[0][1];
        this.buttonLabels[2] = this.menuText[0][2];
        if (inGame) {
            this.buttonLabels[3] = this.menuText[0][3];
        }
        // Items must be reset before positioning, because the height used for the bottom anchor
        // depends on whether there are 3 or 4 items.
        this.mainMenu.resetItems(this.buttonLabels);
        this.mainMenu.setPosition(this.menuX, this.menuY - this.mainMenu.getHeight());
    }
    
    private void ensureConfirmDialog() {
        // A new box showing menuText[1][6] is made when none exists or the current one reports
        // isLocked. Each new box gets inputLocked set.
        if (this.confirmDialog == null || this.confirmDialog.isLocked()) {
            (this.confirmDialog = this.createDialog(0, 0, this.menuText[1][6])).inputLocked = true;
        }
    }
    
    /**
     * Asks for a purchase with argument 0. paint reports success with row 15, code 11 through
     * showMessage, and other codes with row 16.
     */
    private void saveThenUse() {
        this.ensureConfirmDialog();
        TeikiController.instance.reset();
        this.pendingUse = this.itemList.requestPurchase(0);
    }
    
    /**
     * Starts A at Stats.maxLevel and B at 1, the widest range that still satisfies the B ≤ A
     * limits onEvent enforces. C starts at 1 and the cursor returns to the comment row.
     */
    private void resetForm() {
        this.nameField.setText(this.pendingName);
        this.commentField.setText("");
        this.paramFieldA.setIndex(Stats.maxLevel);
        this.paramFieldB.setIndex(1);
        this.paramFieldC.setIndex(1);
        this.formMenu.selectIndex(0);
        this.formMenu.show();
    }
    
    /**
     * paint's pendingCheck branch decides what follows from the entry count returned.
     */
    private void saveThenCheck() {
        this.ensureConfirmDialog();
        TeikiController.instance.reset();
        this.pendingCheck = this.itemList.requestList();
    }
    
    /**
     * Dispatches on the sending element; each branch treats eventCode 1 as a selection, with index
     * as the row for list senders. For dialogs the next step depends on activeDialog.returnCode,
     * so a dialog's role is fixed by the tag it was created with.
     */
    @Override
    public void onEvent(final Element g, final int eventCode, final int index) {
        boolean use_brief_label = false;
        if (g == this.mainMenu) {
            if (eventCode == 1) {
                if (index == 0) {
                    // With statB at zero, a dialog tagged 2 leads to name entry. Otherwise the
                    // list is fetched, and on success paint opens the form with itemList.name as
                    // the name.
                    if (Stats.current.statB == 0) {
                        (this.activeDialog = this.createDialog(0, 2, this.menuText[22])).autoClose = false;
                        this.activeDialog.cancelable = true;
                    }
                    else {
                        this.ensureConfirmDialog();
                        TeikiController.instance.reset();
                        this.pendingOpen = this.itemList.requestList();
                    }
                }
                else if (index == 1) {
                    // Fetches the list. On success paint hands it to the list window for browsing.
                    this.ensureConfirmDialog();
                    TeikiController.instance.reset();
                    this.pendingView = this.itemList.requestList();
                }
                else if (index == 2) {
                    // Builds an info dialog from the row 23 lines, with blankSpacer in the last
                    // slot and spacer values 5 and 3 closing the list. Tag 4 makes its
                    // confirmation start a use.
                    final Object[] combined = new Object[this.menuText[23].length + 1 + 1];
                    final int[] spacers = new int[this.menuText[23].length + 1 + 1];
                    for (int i = 0; i < this.menuText[23].length; ++i) {
                        combined[i] = this.menuText[23][i];
                        spacers[i] = i;
                    }
                    combined[combined.length - 1] = this.blankSpacer;
                    spacers[spacers.length - 2] = 5;
                    spacers[spacers.length - 1] = 3;
                    final LinearContainer layer = new LinearContainer(combined, spacers, 1, 1);
                    (this.activeDialog = this.createDialog(2, 4, layer)).cancelable = true;
                }
                else if (index == 3) {
                    // Row 3 exists only while the in-game condition holds. It starts a check
                    // without the later use chain.
                    this.awaitingTarget = false;
                    this.saveThenCheck();
                }
                // Every main-menu selection, enabled or not, ends with a refresh and listener
                // event 1.
                this.mainMenu.refresh();
                this.notifyListener(1, 0);
            }
            else if (eventCode == 5) {
                this.notifyListener(5, 0);
                // This flag is cleared again by show() outside developer mode.
                ScreenshotHandler.instance.active = true;
            }
            else if (eventCode == 6) {
                this.notifyListener(6, 0);
            }
        }
        else if (g == this.nameDialog) {
            // Confirming row 0 of the name dialog closes the tag 2 dialog and sends the name.
            // paint then shows a tag 3 success dialog, the row 4 text for code 200, or row 10 for
            // other codes.
            if (eventCode == 1 && this.nameDialog.getIndex() == 0) {
                this.activeDialog.hide();
                this.ensureConfirmDialog();
                TeikiController.instance.reset();
                this.pendingRename = this.itemList.requestByName(this.pendingName);
            }
        }
        else if (g == this.formMenu) {
            if (eventCode == 1) {
                // Row 0 opens text entry with a length of 64, matching the truncation paint
                // applies. Any other row previews the notice in a dialog tagged 5.
                if (this.formMenu.getSelectedIndex() >= 0) {
                    if (this.formMenu.getSelectedIndex() == 0) {
                        this.paramInput.start(2, 64);
                    }
                    else {
                        this.activeDialog = this.createDialog(2, 5, buildItemInfo(this.pendingName, this.commentField.getText(), this.paramFieldB.getIndex(), this.paramFieldA.getIndex(), this.paramFieldC.getIndex(), this.menuText[24][0]));
                    }
                }
            }
            else if (eventCode == 2) {
                // Keeps B ≤ A. With B at 10, A cannot go below 10; with A at 30, B cannot go above
                // 30.
                final Object selection = this.formMenu.getSelectedItem();
                if (selection == this.paramFieldA) {
                    this.paramFieldA.minIndex = this.paramFieldB.getIndex();
                }
                if (selection == this.paramFieldB) {
                    this.paramFieldB.maxIndex = this.paramFieldA.getIndex();
                }
            }
        }
        else if (g == this.itemListWidget) {
            if (eventCode == 1) {
                // List picks act only under the same in-game condition that shows the fourth main
                // button.
                if (Stats.current.statD == PlayerActor.instance.turnCounter) {
                    this.selectedIndex = this.itemListWidget.selectedIndex();
                    // An entry whose id equals the player's own turnCounter is ignored.
                    if (this.itemList.ids[this.selectedIndex] == PlayerActor.instance.turnCounter) {
                        return;
                    }
                    if (this.awaitingTarget) {
                        this.awaitingTarget = false;
                        this.ensureConfirmDialog();
                        TeikiController.instance.reset();
                        this.pendingDetails = this.itemList.requestSell(this.itemList.ids[this.selectedIndex]);
                        this.itemListWidget.hide();
                    }
                    else {
                        // Bit 0 of the entry's flags selects the label: set shows "OFF", clear
                        // shows "ON". The same label is reused in the result text after toggling.
                        this.toggleLabel = "ON";
                        if ((this.itemList.flags[this.selectedIndex] & 1) != 0x0) {
                            this.toggleLabel = "OFF";
                        }
                        this.toggleText.setText(this.menuText[25][0] + this.toggleLabel);
                        // Puts the toggle menu directly under the list window.
                        this.toggleMenu.setPosition(this.itemListWidget.posX2, this.itemListWidget.posY2 + this.itemListWidget.getHeight());
                        this.toggleMenu.show();
                    }
                }
            }
            else if (eventCode == 4) {
                // Event 4 from the list window clears a pending target pick.
                this.awaitingTarget = false;
            }
        }
        else if (g == this.toggleMenu) {
            if (eventCode == 1) {
                if (index == 0) {
                    this.toggleMenu.hide();
                    this.ensureConfirmDialog();
                    TeikiController.instance.reset();
                    // The toggle request gets true when bit 0 is clear. On success paint flips the
                    // stored flag.
                    if ((this.itemList.flags[this.selectedIndex] & 1) == 0x0) {
                        use_brief_label = true;
                    }
                    this.pendingTransfer = this.itemList.requestToggle(this.itemList.ids[this.selectedIndex], use_brief_label);
                }
                else if (index == 1) {
                    // Row 1 asks for confirmation in a dialog tagged 8. Its row 0 opens the
                    // countdown box.
                    Object[] widgets;
                    if (Game2.useBuiltinText) {
                        widgets = new Object[] { this.itemList.names[this.selectedIndex] + this.menuText[26][0], this.menuText[26][1], this.blankSpacer };
                    }
                    else {
                        final String[] text = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 26);
                        widgets = new Object[] { text[0], text[1], this.blankSpacer };
                    }
                    final int[] spacers2 = { 1, 5, 3 };
                    final LinearContainer container = new LinearContainer(widgets, spacers2, 1, 1);
                    (this.activeDialog = this.createDialog(2, 8, container)).cancelable = true;
                }
            }
        }
        else if (g == this.messageBox) {
            // Event 7 from the countdown box opens a dialog tagged 9. Its row 0 sends
            // requestAmount for the selected entry.
            if (eventCode == 7) {
                Object[] widgets;
                if (Game2.useBuiltinText) {
                    widgets = new Object[] { this.menuText[27][0], this.blankSpacer, this.itemList.names[this.selectedIndex] + this.menuText[27][1], this.menuText[27][2], this.blankSpacer };
                }
                else {
                    final String[] text2 = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 27);
                    widgets = new Object[] { text2[0], this.blankSpacer, text2[1], text2[2], this.blankSpacer };
                }
                final int[] spacers2 = { 5, 4, 1, 5, 3 };
                final LinearContainer container = new LinearContainer(widgets, spacers2, 1, 1);
                (this.activeDialog = this.createDialog(2, 9, container)).cancelable = true;
            }
        }
        else if (g == this.activeDialog) {
            if (eventCode == 1) {
                // Tag 2 opens name entry with a length of 14, the same width paint truncates the
                // name to.
                if (this.activeDialog.returnCode == 2) {
                    this.nameInput.start(2, 14);
                }
                else if (this.activeDialog.returnCode == 3) {
                    this.resetForm();
                }
                else if (this.activeDialog.returnCode == 5) {
                    // Tag 5, row 0 sends the notice with B, A, -1, C and the comment, then closes
                    // the form. Setting returnCode to 1 makes the close event of this dialog
                    // notify the listener with 7.
                    if (this.activeDialog.getIndex() == 0) {
                        Stats.current.sendNotice(this.paramFieldB.getIndex(), this.paramFieldA.getIndex(), -1L, this.paramFieldC.getIndex(), this.commentField.getText());
                        this.formMenu.hide();
                        this.activeDialog.returnCode = 1;
                    }
                }
                else if (this.activeDialog.returnCode == 4) {
                    if (this.activeDialog.getIndex() == 0) {
                        // Tag 4, row 0 runs a check first when in game, marking confirmAfterSave
                        // so a single-entry result goes straight on to a use.
                        if (Stats.current.statD == PlayerActor.instance.turnCounter) {
                            this.confirmAfterSave = true;
                            this.saveThenCheck();
                        }
                        else {
                            this.saveThenUse();
                        }
                    }
                }
                else if (this.activeDialog.returnCode == 6) {
                    // Tag 6 arms the target pick and shows the list again.
                    this.awaitingTarget = true;
                    this.itemListWidget.setList(this.itemList);
                }
                else if (this.activeDialog.returnCode == 7) {
                    // Tag 7 finishes the check-then-use chain, but only if it was started from the
                    // tag 4 dialog.
                    if (this.confirmAfterSave) {
                        this.confirmAfterSave = false;
                        this.saveThenUse();
                    }
                }
                else if (this.activeDialog.returnCode == 8) {
                    if (this.activeDialog.getIndex() == 0) {
                        if (Game2.useBuiltinText) {
                            this.messageBox.setLines(new String[] { this.itemList.names[this.selectedIndex] + this.menuText[28][0], this.menuText[28][1] });
                        }
                        else {
                            final String[] text3 = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 28);
                            this.messageBox.setLines(new String[] { text3[0], text3[1] });
                        }
                        // The countdown box is centered on screen the same way as the form.
                        this.messageBox.setPosition((Screen.getScreenWidth() - this.messageBox.getWidth()) / 2, (Screen.getScreenHeight() - this.messageBox.getHeight()) / 2);
                        this.messageBox.show();
                    }
                }
                else if (this.activeDialog.returnCode == 9) {
                    if (this.activeDialog.getIndex() == 0) {
                        this.ensureConfirmDialog();
                        TeikiController.instance.reset();
                        this.pendingDiscard = this.itemList.requestAmount(this.itemList.ids[this.selectedIndex], Stats.current.statB);
                    }
                }
            }
            else if (eventCode == 5 && this.activeDialog.returnCode == 1) {
                this.notifyListener(7, 0);
                this.mainMenu.setSelectedIndex(0);
            }
        }
    }
    
    @Override
    protected void paint(final Canvas2 graphics) {
        // The name is normalized and filtered, then sanitized. If sanitizing changes the filtered
        // text, or the filtered text is not allowed, an error dialog from row 6 appears and no
        // name dialog opens.
        if (this.nameInput.pending && this.nameInput.complete) {
            final String result = this.nameInput.takeResult();
            if (result != null) {
                final String filtered = TextFilter.instance.normalize(result);
                final String raw = TextFilter.instance.filter(filtered);
                this.pendingName = TextFilter.sanitize(raw);
                if (!this.pendingName.equals(raw) || !TextFilter.isAllowed(raw)) {
                    this.createDialog(0, 0, this.menuText[6]);
                }
                else {
                    final String base = this.pendingName;
                    // The name is cut to width 14. When that shortens it, a notice line from row 7
                    // is added. An empty result opens no dialog.
                    this.pendingName = CharUtil.truncateToWidth(base, 14);
                    if (this.pendingName != null && this.pendingName.length() > 0) {
                        String[] lines;
                        if (!this.pendingName.equals(base)) {
                            lines = new String[] { "", this.menuText[7][0], "" };
                        }
                        else {
                            lines = new String[] { "" };
                        }
                        final TextLabel2 label = new TextLabel2(lines);
                        label.alignment = 96;
                        final Object[] trimWidgets = { this.pendingName, label, this.menuText[8][0], this.blankSpacer };
                        final int[] trimSpacers = { 0, 0, 6, 3 };
                        final LinearContainer contents = new LinearContainer(trimWidgets, trimSpacers, 1, 1);
                        // Stored in nameDialog so onEvent can tell its confirmation apart from
                        // activeDialog.
                        this.nameDialog = this.createDialog(2, 0, contents);
                    }
                }
            }
        }
        // The comment is normalized, sanitized and cut to width 64 without a rejection step, then
        // placed in the form's comment field.
        if (this.paramInput.pending && this.paramInput.complete) {
            final String result = this.paramInput.takeResult();
            if (result != null) {
                String text = TextFilter.instance.normalize(result);
                text = TextFilter.sanitize(text);
                text = CharUtil.truncateToWidth(text, 64);
                this.commentField.setText(text);
            }
        }
        // The request checks form an else-if chain, so at most one finished request is handled per
        // frame. Others wait for later frames in this order.
        if (this.pendingRename != null && this.pendingRename.isDone()) {
            final int code = this.pendingRename.getResult();
            this.pendingRename = null;
            this.confirmDialog.hide();
            if (code == 0) {
                // The dialog is tagged 3, so confirming it opens the form for the new name.
                this.activeDialog = this.createDialog(0, 3, new String[] { this.pendingName + this.menuText[9][0], this.menuText[9][1] });
            }
            else if (code == 200) {
                this.showMessage(code, null, code);
            }
            else {
                this.showMessage(code, this.menuText[10], code);
            }
        }
        else if (this.pendingOpen != null && this.pendingOpen.isDone()) {
            final int code = this.pendingOpen.getResult();
            this.pendingOpen = null;
            this.confirmDialog.hide();
            if (code == 0) {
                this.pendingName = this.itemList.name;
                this.resetForm();
            }
            else {
                this.showMessage(code, null, code);
            }
        }
        else if (this.pendingView != null && this.pendingView.isDone()) {
            final int code = this.pendingView.getResult();
            this.pendingView = null;
            this.confirmDialog.hide();
            if (code == 0) {
                this.itemListWidget.setList(this.itemList);
            }
            else {
                this.showMessage(code, null, code);
            }
        }
        else if (this.pendingCheck != null && this.pendingCheck.isDone()) {
            // This branch does not hide the confirmation box first. The single-entry use chain
            // keeps it showing while saveThenUse starts the next request.
            final int code = this.pendingCheck.getResult();
            this.pendingCheck = null;
            if (code == 0) {
                // More than one entry asks which one to act on, through a dialog tagged 6.
                if (this.itemList.count > 1) {
                    this.confirmDialog.hide();
                    (this.activeDialog = this.createDialog(0, 6, this.menuText[11])).cancelable = true;
                }
                else if (this.confirmAfterSave) {
                    this.confirmAfterSave = false;
                    this.saveThenUse();
                }
                else {
                    this.confirmDialog.hide();
                    this.createDialog(0, 0, this.menuText[12]);
                }
            }
            else {
                this.confirmDialog.hide();
                this.showMessage(code, null, code);
            }
        }
        else if (this.pendingDetails != null && this.pendingDetails.isDone()) {
            final int code = this.pendingDetails.getResult();
            this.pendingDetails = null;
            this.confirmDialog.hide();
            if (code == 0) {
                if (Game2.useBuiltinText) {
                    // Sell success opens a dialog tagged 7 that can continue the check-then-use
                    // chain. Code 15 goes through showMessage's default text and other codes use
                    // row 14.
                    this.activeDialog = this.createDialog(0, 7, new String[] { this.menuText[13][0], this.itemList.names[this.selectedIndex] + this.menuText[13][1], this.menuText[13][2] });
                }
                else {
                    final String[] text2 = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 13);
                    this.activeDialog = this.createDialog(0, 7, new String[] { text2[0], text2[1], text2[2] });
                }
            }
            else if (code == 15) {
                this.showMessage(code, null, code);
            }
            else {
                this.showMessage(code, this.menuText[14], code);
            }
        }
        else if (this.pendingUse != null && this.pendingUse.isDone()) {
            final int code = this.pendingUse.getResult();
            this.pendingUse = null;
            this.confirmDialog.hide();
            if (code == 0) {
                this.createDialog(0, 0, this.menuText[15]);
            }
            else if (code == 11) {
                this.showMessage(code, null, code);
            }
            else {
                this.showMessage(code, this.menuText[16], code);
            }
        }
        else if (this.pendingTransfer != null && this.pendingTransfer.isDone()) {
            final int code = this.pendingTransfer.getResult();
            this.pendingTransfer = null;
            this.confirmDialog.hide();
            if (code == 0) {
                if (Game2.useBuiltinText) {
                    this.createDialog(0, 0, new String[] { this.itemList.names[this.selectedIndex] + this.menuText[17][0], this.menuText[17][1], this.toggleLabel + this.menuText[17][2] });
                }
                else {
                    final String[] text2 = CharUtil.loadTextLineArgs("gu_menu.txt", new String[] { this.itemList.names[this.selectedIndex], this.toggleLabel }, 17);
                    this.createDialog(0, 0, new String[] { text2[0], text2[1], text2[2] });
                }
                // A stored flag of 0 becomes 1 and any other value becomes 0, matching the state
                // now on the server side of the request.
                this.itemList.flags[this.selectedIndex] = (byte) ((this.itemList.flags[this.selectedIndex] == 0) ? 1 : 0);
            }
            else if (code == 15) {
                this.showMessage(code, null, code);
            }
            else {
                this.showMessage(code, this.menuText[18], code);
            }
        }
        else if (this.pendingDiscard != null && this.pendingDiscard.isDone()) {
            final int code = this.pendingDiscard.getResult();
            this.pendingDiscard = null;
            this.confirmDialog.hide();
            if (code == 0) {
                // A successful amount request closes both the toggle menu and the list, then shows
                // the entry text above a colored row 20 note.
                this.toggleMenu.hide();
                this.itemListWidget.hide();
                TextLabel2 body;
                if (Game2.useBuiltinText) {
                    body = new TextLabel2(new String[] { this.itemList.names[this.selectedIndex] + this.menuText[19][0], this.menuText[19][1], this.menuText[19][2] });
                }
                else {
                    final String[] text2 = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 19);
                    body = new TextLabel2(new String[] { text2[0], text2[1], text2[2] });
                }
                body.alignment = 96;
                final TextLabel2 sub = new TextLabel2(this.menuText[20]);
                sub.alignment = 96;
                sub.setColor(-3205597);
                final Object[] combined = { body, sub };
                final int[] spacers = { 8 };
                final LinearContainer contents = new LinearContainer(combined, spacers, 1, 1);
                this.createDialog(0, 0, contents);
            }
            else if (code == 15) {
                this.showMessage(code, null, code);
            }
            else if (Game2.useBuiltinText) {
                // Failure text names the selected entry unless the code is 15, which uses the
                // default row 3 wording.
                this.showMessage(code, new String[] { this.itemList.names[this.selectedIndex] + this.menuText[21][0], this.menuText[21][1] }, code);
            }
            else {
                final String[] text2 = CharUtil.loadLines("gu_menu.txt", this.itemList.names[this.selectedIndex], 21);
                this.showMessage(code, new String[] { text2[0], text2[1] }, code);
            }
        }
        // Button 0 is enabled when statB is zero, when in game, or when bit 0 of statC is set.
        // Buttons 1 and 2 are enabled only when statB is nonzero.
        final boolean hasInventory = Stats.current.statB != 0;
        final boolean inGame = Stats.current.statD == PlayerActor.instance.turnCounter;
        final boolean autoConfirm = (Stats.current.statC & 0x1) != 0x0;
        // The labels are rebuilt whenever the in-game state no longer matches the 3 or 4 buttons
        // currently shown.
        if ((inGame && this.mainMenu.getItemCount() <= 3) || (!inGame && this.mainMenu.getItemCount() >= 4)) {
            this.refreshLabels();
        }
        this.mainMenu.setEnabled(0, !hasInventory || inGame || autoConfirm);
        this.mainMenu.setEnabled(1, hasInventory);
        this.mainMenu.setEnabled(2, hasInventory);
        // State is updated before drawing so that children paint with this frame's labels and
        // enabled flags.
        super.paint(graphics);
    }
    
    @Override
    public void tick() {
        // Child updates pause while either text entry is open.
        if (!this.nameInput.pending && !this.paramInput.pending) {
            super.tick();
        }
    }
    
    @Override
    public void show() {
        // Showing the screen also shows the main menu and, outside developer mode, clears the flag
        // that event 5 sets.
        super.show();
        this.mainMenu.show();
        if (!DebugFlags.developerMode) {
            ScreenshotHandler.instance.active = false;
        }
    }
}
