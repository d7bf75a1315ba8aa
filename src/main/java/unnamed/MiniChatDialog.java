/*
 * Edits numbered entries kept in parallel arrays on the running GameApp: a text, an emote id and,
 * unless compact, an effect id. build creates the widgets under fixed tags, bringToFront loads one
 * entry into them, and each tick goes through handleAction, which branches on the focused widget's
 * tag and opens pop-up lists for text, emotes and effects. isDirty and saveSettings map shown
 * names back to ids the same way.
 */
package unnamed;

public class MiniChatDialog extends Group implements SelectionListener {

    /**
     * Current entry number, indexing entryTexts, entryTypes and entryValues; build starts it at 1.
     */
    int selectedIndex;
    /**
     * Drops the effect row and its field (tag 14), which moves the run row from index 3 to 2.
     */
    boolean compact = false;
    /**
     * Root that every tag lookup searches from; build sets it to this, and closing the dialog sets
     * it to null.
     */
    Group parent2;

    /**
     * Tags: 11 header, 16 option list, 21 pending-text list, 22 emote list, 23 effect list.
     * Branches that move focus or change a field set propagateInput, which refreshes the hints at
     * the end.
     */
    public void handleAction() {
        InputState input = InputState.instance;
        TextLabel label = (TextLabel) UiFactory.findComponent(parent2, 15);
        SelectList menu = (SelectList) UiFactory.findComponent(parent2, 16);
        int type = parent2.findTopFocusable().tag;
        Element currentElement = parent2.findTopFocusable();
        boolean propagateInput = false;
        if (type == 11) {
            if (input.isSpecialTriggered()) {
                // propagateInput stays false here, so the refresh below never dereferences the
                // now-null parent2.
                parent2.parent.remove(parent2);
                parent2 = null;
            } else if (input.isMenuPressed()) {
                menu.requestFocus();
                propagateInput = true;
            } else if (input.getPressedForwardAxis() != 0) {
                // The stepped number goes through GeneralUtil.clampHigh with bounds 1 and 9, and
                // bringToFront then overwrites the fields from storage, dropping unsaved edits.
                selectedIndex = GeneralUtil.clampHigh(selectedIndex + input.getPressedForwardAxis(), 1, 9);
                bringToFront(selectedIndex);
            } else {
                super.tick();
            }
        } else if (type == 16)
            if (input.isSpecialTriggered()) {
                // Leaving the list refocuses the header, clears the selection and saves only when
                // the fields differ from storage.
                UiFactory.findComponent(parent2, 11).requestFocus();
                menu.setSelectedIndex(-1);
                propagateInput = true;
                if (isDirty())
                    saveSettings();
            } else if (input.isMenuPressed()) {
                int option = menu.getSelectedIndex();
                // The run row is the string 353 row that build adds only with DebugFlags.showFps,
                // at index 3, or 2 when compact; saving first means the entry is stored before
                // executeEntry gets its number.
                if (option == (compact ? 2 : 3)) {
                    GameApp app = (GameApp) GameEngine.instance;
                    saveSettings();
                    app.executeEntry(selectedIndex);
                } else if (option == 0) {
                    PendingRequest request = new PendingRequest();
                    TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 12);
                    // Opens the pending-text list 32 pixels right of the name field and just under
                    // it; its PendingRequest is polled in the tag 21 branch.
                    SelectList keyboard = UiFactory.newSizedList(21, parent2, 0, textField.posX + 32, textField.posY + textField.height, 0, 0);
                    keyboard.data = request;
                    request.start(2, 30);
                } else if (option == 1) {
                    EmoTable emoTable = EmoTable.instance;
                    TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 13);
                    SelectList emoList = new SelectList(null, 8, Colors.sharedResources, null, null);
                    int width = 80;
                    for (int i = 0; i < emoTable.count; i++) {
                        // Width fits the longest name: with a 10-pixel character width, a 5-letter
                        // name needs 80 and an 8-letter one 110; the list is never narrower than
                        // 80.
                        int entryWidth = emoTable.names[i].length() * Colors.referenceCharWidth() + 30;
                        if (entryWidth > width)
                            width = entryWidth;
                    }

                    emoList.width = width;
                    emoList.alwaysPaint = true;
                    emoList.tag = 22;
                    emoList.posX2 = textField.posX + 32;
                    emoList.posY2 = textField.posY + textField.height;
                    add(emoList);
                    emoList.show();
                    // Row 0 is the string 355 text that bringToFront shows for an unset emote, so
                    // list index i maps to names[i - 1].
                    UiFactory.newLink(-1, emoList, StringTable.lookup(355));
                    for (int i = 0; i < emoTable.count; i++)
                        UiFactory.newLink(-1, emoList, emoTable.names[i]);

                } else if (option == (compact ? 666 : 2)) {
                    TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 14);
                    // Effect rows match effectNames one to one, with no extra first row.
                    SelectList effectList = UiFactory.newList(23, parent2, 6, textField.posX + 32, textField.posY + textField.height);
                    effectList.width = 80;
                    for (int i = 0; i < BattleConfig.effectCount; i++)
                        UiFactory.newLink(-1, effectList, BattleConfig.effectNames[i]);

                }
                propagateInput = true;
            } else if (input.getPressedSideAxis() != 0) {
                // Side-axis moves also refresh, so the hint label follows the highlighted row.
                propagateInput = true;
                super.tick();
            } else {
                super.tick();
            }
        else if (type == 22) {
            if (input.isSpecialTriggered()) {
                propagateInput = true;
                UiFactory.removeLastChild(parent2);
            } else if (input.isMenuPressed()) {
                EmoTable emoTable = EmoTable.instance;
                // Read before the list is removed; index 0 writes the string 355 text, others
                // shift down one.
                int selection = ((SelectList) currentElement).getSelectedIndex();
                UiFactory.removeLastChild(parent2);
                TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 13);
                textField.setText(selection > 0 ? emoTable.names[selection - 1] : StringTable.lookup(355));
                propagateInput = true;
            } else {
                super.tick();
            }
        } else if (type == 23)
            if (input.isSpecialTriggered()) {
                UiFactory.removeLastChild(parent2);
                propagateInput = true;
            } else if (input.isMenuPressed()) {
                int selection = ((SelectList) currentElement).getSelectedIndex();
                UiFactory.removeLastChild(parent2);
                TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 14);
                textField.setText(BattleConfig.effectNames[selection]);
                propagateInput = true;
            } else {
                super.tick();
            }
        else if (type == 21) {
            PendingRequest request = (PendingRequest) currentElement.data;
            // Waits until the request completes; then the list closes, a null result leaves the
            // name unchanged, and text flagged by TextFilter.isFiltered shows string 356 rather
            // than being stored.
            if (request.complete) {
                String result = request.takeResult();
                UiFactory.removeLastChild(parent2);
                if (result != null)
                    if (TextFilter.isFiltered(result)) {
                        UiFactory.newCenteredTitleAt(-1, parent2, StringTable.lookup(356));
                    } else {
                        TextLabel2 textField = (TextLabel2) UiFactory.findComponent(parent2, 12);
                        textField.setText(result);
                    }
                propagateInput = true;
            }
        } else {
            super.tick();
        }
        if (propagateInput) {
            System.out.println("MiniChatUi.actionUi_ctrl()");
            Element topLevel = parent2.findTopFocusable();
            if (topLevel.tag == 11) {
                label.setText(StringTable.lookup(357));
                BlockingPrompt.instance.setLine(0, StringTable.lookup(354));
            } else if (type == 16) {
                int option = menu.getSelectedIndex();
                if (option == 0)
                    label.setText(StringTable.lookup(358));
                if (option == 1)
                    label.setText(StringTable.lookup(359));
                if (option == 2)
                    label.setText(StringTable.lookup(360));
                BlockingPrompt.instance.setLine(0, isDirty() ? StringTable.lookup(361) : StringTable.lookup(354));
            } else {
                BlockingPrompt.instance.setLine(0, isDirty() ? StringTable.lookup(361) : StringTable.lookup(354));
            }
            BlockingPrompt.instance.setLine(1, "");
        }
    }

    /**
     * Loads entry spellCode into the widgets and makes it current: the header shows string 362
     * with "$Num" replaced by the number, and the emote and effect fields show a name for a
     * positive id or the string 355 text otherwise, e.g. entryTypes[3] = 0 gives the 355 text for
     * entry 3.
     */
    void bringToFront(int spellCode) {
        GameApp gameInstance = (GameApp) GameEngine.instance;
        EmoTable emoTable = EmoTable.instance;
        selectedIndex = spellCode;
        OptionSelector optionMenu = (OptionSelector) UiFactory.findComponent(parent2, 11);
        String spellLabel = GeneralUtil.replaceFirst(StringTable.lookup(362), "$Num", "" + spellCode);
        optionMenu.setOptions(new String[]{spellLabel, ""});
        UiFactory.findComponent(parent2, 16);
        TextLabel2 nameField = (TextLabel2) UiFactory.findComponent(parent2, 12);
        nameField.setText(gameInstance.entryTexts[spellCode]);
        TextLabel2 emoField = (TextLabel2) UiFactory.findComponent(parent2, 13);
        emoField.setText(gameInstance.entryTypes[spellCode] > 0 ? emoTable.nameOf(gameInstance.entryTypes[spellCode]) : StringTable.lookup(355));
        if (!compact) {
            TextLabel2 effectField = (TextLabel2) UiFactory.findComponent(parent2, 14);
            effectField.setText(gameInstance.entryValues[spellCode] > 0 ? BattleConfig.effectName(gameInstance.entryValues[spellCode]) : StringTable.lookup(355));
        }
        TextLabel hintLabel = (TextLabel) UiFactory.findComponent(parent2, 15);
        hintLabel.setText(StringTable.lookup(357));
    }

    @Override
    public void onEvent(Element source, int eventType, int eventCode) {
        // Header events of type 10 with code at least 1 move by the offset fitToBounds returns,
        // under the same clampHigh bounds as the forward axis.
        if (source.tag == 11 && eventType == 10 && eventCode >= 1) {
            OptionSelector optionMenu = (OptionSelector) UiFactory.findComponent(parent2, 11);
            bringToFront(GeneralUtil.clampHigh(selectedIndex + optionMenu.fitToBounds(), 1, 9));
        }
    }

    /**
     * Tags set here (11 header, 16 list, 12 to 14 fields, 15 hint) are the keys every other method
     * looks up, so a tag change must be made in all of them.
     */
    public void build(Group parentGroup) {
        GameEngine engine = GameEngine.instance;
        parent2 = this;
        parent2.alwaysPaint = true;
        parent2.tag = 1;
        if (parentGroup != null)
            parentGroup.add(parent2);
        Group group = parent2;
        OptionSelector headerBar = UiFactory.newComboBox(11, group, new String[]{"CCC", ""}, 0, 20, CurrentFrame.getScreenWidth(), 20);
        headerBar.setXEdge(-1);
        headerBar.addListener(this);
        headerBar.insetTop = 20;
        SelectList optionList = UiFactory.newList(16, group, 0, 0, headerBar.posY2 + headerBar.height + 4);
        optionList.setXEdge(-1);
        optionList.insetTop = 8;
        optionList.insetLeft = 8;
        TextLabel2 nameLink = UiFactory.newLink(-1, optionList, StringTable.lookup(350));
        nameLink.height = 28;
        TextLabel2 nameField = UiFactory.newTextAt(12, optionList, "", 0, 0);
        nameField.width = 180;
        // Fields overlay the list rows: x is list origin plus inset plus 32, y adds 16 plus 28 per
        // row, so the emote field (row 1) sits 8 + 16 + 28 = 52 below the list top.
        nameField.posX = optionList.posX2 + optionList.insetLeft + 32;
        nameField.posY = optionList.posY2 + optionList.insetTop + 16 + 0;
        TextLabel2 emoLink = UiFactory.newLink(-1, optionList, StringTable.lookup(351));
        emoLink.height = 28;
        TextLabel2 emoField = UiFactory.newTextAt(13, optionList, "", 0, 0);
        emoField.width = 180;
        emoField.posX = optionList.posX2 + optionList.insetLeft + 32;
        emoField.posY = optionList.posY2 + optionList.insetTop + 16 + 28;
        if (!compact) {
            TextLabel2 effectLink = UiFactory.newLink(-1, optionList, StringTable.lookup(352));
            effectLink.height = 28;
            TextLabel2 effectField = UiFactory.newTextAt(14, optionList, "", 0, 0);
            effectField.width = 180;
            effectField.posX = optionList.posX2 + optionList.insetLeft + 32;
            effectField.posY = optionList.posY2 + optionList.insetTop + 16 + 56;
        }
        if (DebugFlags.showFps) {
            UiFactory.newLink(-1, optionList, StringTable.lookup(353));
        }
        // No row starts selected; the list gains focus only when the header sees a menu press.
        optionList.setSelectedIndex(-1);
        optionList.bringToFront(4);
        optionList.width = CurrentFrame.getScreenWidth();
        optionList.height = 120;
        int labelTop = optionList.posY2;
        // Placed 4 pixels below the list's fixed 120-pixel height.
        TextLabel hintLabel = UiFactory.newImage(15, group, 0, labelTop + optionList.height + 4, CurrentFrame.getScreenWidth(), 32, "");
        // Entry 1 is loaded only after all fields exist, since bringToFront finds each by tag.
        bringToFront(1);
        headerBar.requestFocus();
        group.show();
        BlockingPrompt.instance.setLine(0, StringTable.lookup(354));
        BlockingPrompt.instance.setLine(1, "");
    }

    @Override
    public void tick() {
        handleAction();
    }

    /**
     * Compares the fields with stored entry selectedIndex. Names map back to ids by exact match in
     * the name tables; unmatched text such as the string 355 text counts as 0, so an unset emote
     * shown that way is not dirty.
     */
    boolean isDirty() {
        boolean dirty = false;
        int index = selectedIndex;
        GameApp gameInstance = (GameApp) GameEngine.instance;
        EmoTable emoTable = EmoTable.instance;
        TextLabel2 nameField = (TextLabel2) UiFactory.findComponent(parent2, 12);
        dirty |= !gameInstance.entryTexts[index].equals(nameField.getText());
        TextLabel2 emoField = (TextLabel2) UiFactory.findComponent(parent2, 13);
        int emoIndex = GeneralUtil.indexOfObject(emoTable.names, 0, emoTable.count, emoField.getText());
        dirty |= gameInstance.entryTypes[index] != (emoIndex >= 0 ? (short) emoTable.emoIds[emoIndex] : 0);
        if (!compact) {
            TextLabel2 effectField = (TextLabel2) UiFactory.findComponent(parent2, 14);
            int effectIndex = GeneralUtil.indexOfObject(BattleConfig.effectNames, 0, BattleConfig.effectCount, effectField.getText());
            dirty |= gameInstance.entryValues[index] != (effectIndex >= 0 ? BattleConfig.effectIds[effectIndex] : 0);
        }
        return dirty;
    }

    /**
     * Stores the fields into entry selectedIndex using isDirty's mapping, so unchanged fields then
     * compare equal, and persists all entries through saveEntriesSafe.
     */
    void saveSettings() {
        int index = selectedIndex;
        GameApp gameInstance = (GameApp) GameEngine.instance;
        EmoTable emoTable = EmoTable.instance;
        TextLabel2 nameField = (TextLabel2) UiFactory.findComponent(parent2, 12);
        gameInstance.entryTexts[index] = nameField.getText();
        TextLabel2 emoField = (TextLabel2) UiFactory.findComponent(parent2, 13);
        int emoIndex = GeneralUtil.indexOfObject(emoTable.names, 0, emoTable.count, emoField.getText());
        gameInstance.entryTypes[index] = emoIndex >= 0 ? (short) emoTable.emoIds[emoIndex] : 0;
        if (!compact) {
            TextLabel2 effectField = (TextLabel2) UiFactory.findComponent(parent2, 14);
            int effectIndex = GeneralUtil.indexOfObject(BattleConfig.effectNames, 0, BattleConfig.effectCount, effectField.getText());
            gameInstance.entryValues[index] = effectIndex >= 0 ? BattleConfig.effectIds[effectIndex] : 0;
        }
        gameInstance.saveEntriesSafe();
    }
}
