/*
 * Builds dialogs and labels for item and equipment screens, taking its text from UiStrings section
 * 29, the UIUtilImpl entry. Text boxes, the tooltip and the item detail dialog start from a
 * DialogBox shown on the shared defaultStyle frame at full alpha, and then receive their content.
 * The status panel instead stacks labels in a LinearContainer. Requirement checks compare item
 * fields with PlayerActor.instance, and unmet requirements are drawn with the same text colour
 * value.
 */
package unnamed;

public class UiMessages {

    /**
     * Shared frame that the dialogs built here are first shown on; one instance serves all of
     * them.
     */
    public static final PanelFrame defaultStyle = new PanelFrame(true);

    /**
     * Linear search that returns the text paired with the first matching id, reading ids and texts
     * as parallel arrays. With no match it returns the string at [4][0] of section 29 followed by
     * the id, so id 12 gives that prefix plus 12.
     */
    private static String findText(int searchId, int[] ids, String[] texts) {
        int foundIndex = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == searchId) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex >= 0
                ? texts[foundIndex]
                : UiStrings.getStrings(29)[4][0] + searchId;
    }

    /**
     * content decides how the body is set. An Element becomes the content, a String[] becomes
     * lines, and anything else is cast to String, so other types throw ClassCastException while
     * null reaches setText as a null String. The dialog is shown before the body is set and is
     * never cancelable.
     */
    public static DialogBox createTextBox(
            int mode,
            int returnCode,
            Object content,
            SelectionListener listener) {
        DialogBox dialog = new DialogBox(mode);
        if (listener != null)
            dialog.setListener(listener);
        // 255 is full opacity.
        int alpha = 255;
        dialog.setAlpha(alpha);
        dialog.show(defaultStyle);
        if (content instanceof Element)
            dialog.setContent((Element) content);
        else if (content instanceof String[])
            dialog.setLines((String[]) content);
        else
            dialog.setText((String) content);
        dialog.returnCode = returnCode;
        boolean cancelable = false;
        dialog.cancelable = cancelable;
        return dialog;
    }

    public static DialogBox createPositionedTextBox(
            int mode,
            int returnCode,
            Object content,
            Group parent,
            SelectionListener listener) {
        // The box is first shown on defaultStyle inside createTextBox, then shown again on the
        // parent. A null parent falls back to the game screen's window manager.
        DialogBox dialog = createTextBox(mode, returnCode, content, listener);
        if (parent == null)
            parent = GameScreen2.instance.windowManager;
        dialog.show(parent);
        return dialog;
    }

    /**
     * Returns null unless the stack is an EquipInfo of kind kindA1. The body is the header line
     * base[3] followed by a line holding the stack's bonus and base values.
     */
    public static DialogBox createItemTooltip(ItemStack stack) {
        String[] base = UiStrings.getStrings(29)[2];
        int mode = 0;
        DialogBox dialog = null;
        if (stack != null
                && stack.item instanceof EquipInfo
                && ((EquipInfo) stack.item).kind == ItemIds.kindA1) {
            dialog = new DialogBox(mode);
            dialog.show(defaultStyle);
            dialog.setAlpha(255);
            dialog.cancelable = true;
            String params;
            if (GameEngine.vibrationEnabled) {
                params = base[0]
                        + stack.bonus
                        + base[1]
                        + stack.base
                        + base[2];
            } else {
                String[] values = new String[2];
                values[0] = String.valueOf(stack.bonus);
                values[1] = String.valueOf(stack.base);
                values = MiscUtil.loadTextLineArgs("ui_strings.txt", values, 196);
                params = values[0] + values[1] + values[2];
            }
            dialog.setLines(new String[]{base[3], params});
        }
        return dialog;
    }

    /**
     * Builds a column of up to five labels: the level requirement, the class requirement from
     * createStatusLabel, and up to three lines of job names. Each requirement uses base[0] as
     * prefix when met and base[1] when not, and unmet ones get the colour -3205597.
     */
    public static LinearContainer createStatusPanel(EquipInfo equip) {
        String[] base = UiStrings.getStrings(29)[0];
        int lvlBoolean;
        // Met when the player's level2 is at least minRank; for example, minRank 5 with level2 5
        // is met.
        if (equip.minRank <= PlayerActor.instance.level2)
            lvlBoolean = 1;
        else
            lvlBoolean = 0;
        int genBoolean;
        // Tests the bit of generationBits at the position given by the player's accuracy, the same
        // kind of test checkCanEquip applies to a skill's uid.
        if ((equip.generationBits >> PlayerActor.instance.accuracy & 1) != 0)
            genBoolean = 1;
        else
            genBoolean = 0;
        int charWidth = 168;
        int charHeight = 12;
        String lvlPrefix1 = base[0];
        String lvlPrefix2 = base[1];
        String lvlPrefix;
        if (lvlBoolean != 0)
            lvlPrefix = lvlPrefix1;
        else
            lvlPrefix = lvlPrefix2;
        TextLabel2 lvlLabel = new TextLabel2(lvlPrefix + base[2] + "Lv" + equip.minRank + UiTheme.separatorChar, charWidth, charHeight);
        if (lvlBoolean == 0)
            lvlLabel.setTextColor(-3205597);
        // Class bits 0 and 1 decide which status words appear, and the bit at the player's gender
        // decides whether the line counts as met.
        TextLabel2 jobLabel = createStatusLabel((equip.classBits >> 0 & 1) != 0,
                (equip.classBits >> 1 & 1) != 0, (equip.classBits >> PlayerActor.instance.gender & 1) != 0);
        String labelPrefix;
        if (genBoolean != 0)
            labelPrefix = lvlPrefix1;
        else
            labelPrefix = lvlPrefix2;
        String[] jobLabels;
        // Job names wrap into at most three lines of nine entries, and anything past 27 is
        // dropped. This branch slices the character array in chunks of nine, so 20 characters
        // become lines of 9, 9 and 2, with later lines indented by nine spaces.
        if (GameEngine.vibrationEnabled) {
            char[] jobNames = JobData.toChars(equip);
            jobLabels = new String[3];
            int stride;
            for (int i = 0, lines = 0; i < jobLabels.length && lines < jobNames.length; lines += stride, i++) {
                stride = 9;
                if (jobNames.length - lines < 9)
                    stride = jobNames.length - lines;
                jobLabels[i] = new String(jobNames, lines, stride);
                if (i == 0)
                    jobLabels[i] = labelPrefix + base[3] + jobLabels[i];
                else
                    jobLabels[i] = "         " + jobLabels[i];
            }
        } else {
            // Here later lines are indented by as many spaces as the first line's prefix has
            // characters, so the names line up under those of the first line.
            int linePrefixLength = labelPrefix.length() + base[3].length();
            String linePrefix = "";
            for (int i = 0; i < linePrefixLength; i++)
                linePrefix = linePrefix + " ";

            String[] jobNames = JobData.toJobNames(equip);
            jobLabels = new String[3];
            for (int i = 0, lines = 0; i < 3 && lines < jobNames.length; i++) {
                for (int j = 0; j < 9 && lines < jobNames.length; j++, lines++) {
                    if (j == 0) {
                        if (i == 0)
                            jobLabels[i] = labelPrefix + base[3];
                        else
                            jobLabels[i] = linePrefix;
                    }
                    jobLabels[i] += jobNames[lines];
                }
            }
        }

        // Lines never filled stay null, and those nulls are passed into the container as they are.
        TextLabel2[] goodJobLabels = new TextLabel2[3];
        for (int i = 0; i < goodJobLabels.length; i++)
            if (jobLabels[i] != null) {
                goodJobLabels[i] = new TextLabel2(jobLabels[i], charWidth, charHeight);
                if (genBoolean == 0)
                    goodJobLabels[i].setTextColor(-3205597);
                System.out.println(
                        "\u30b8\u30e7\u30d6\u30ea\u30b9\u30c8:"
                                + jobLabels[i]);
            }

        Object[] container = new Object[]{lvlLabel, jobLabel, goodJobLabels[0], goodJobLabels[1], goodJobLabels[2]};
        int[] span = new int[]{1, 1, 1, 1};
        return new LinearContainer(container, span, 1, 0);
    }

    /**
     * Builds the text as base[2], or base[3] when adept is false, then base[4], then base[0] if
     * strong and base[1] if fast. A false adept also sets the unmet colour. The 168 by 12 size
     * matches the status panel labels.
     */
    public static TextLabel2 createStatusLabel(boolean strong, boolean fast, boolean adept) {
        String[] base = UiStrings.getStrings(29)[1];
        String statusPrefix = "";
        if (strong)
            statusPrefix = statusPrefix + base[0];
        if (fast)
            statusPrefix = statusPrefix + base[1];
        String posePrefix = base[2];
        if (!adept)
            posePrefix = base[3];
        TextLabel2 label = new TextLabel2(posePrefix + base[4] + statusPrefix, 168 /* width */, 12 /* textHeight */);
        if (!adept)
            label.setTextColor(-3205597);
        return label;
    }

    /**
     * Shows a modal with rows 5 and 6 of section 29, both at alignment 96 and the second in the
     * unmet colour, using BlockingPrompt.instance.
     */
    public static void showItemAlert() {
        String[][] base = UiStrings.getStrings(29);
        TextLabel2 title = new TextLabel2(base[5]);
        TextLabel2 desc = new TextLabel2(base[6]);
        title.alignment = 96;
        desc.alignment = 96;
        desc.setTextColor(-3205597);
        DialogBox.showModal(0, new LinearContainer(new Object[]{title, desc}, new int[]{8},
                1, 1), BlockingPrompt.instance);
    }

    /**
     * Returns null unless the stack holds one of the five equipment kinds. The list has maxLevel()
     * + 1 lines: a header, one line per upgrade naming the effect and its amount, then empty
     * lines. Example: upgradeLevel 2 with maxLevel 3 gives a header, two effect lines and one
     * empty line. upgradeLevel must not exceed maxLevel(), and statsA and statsB need at least
     * that many entries.
     */
    public static DialogBox createItemDetail(ItemStack stack) {
        DialogBox dialog = null;
        if (stack != null && BattleSlotUtil.isEquipment(stack.item)) {
            String[] base = UiStrings.getStrings(29)[3];
            EquipInfo equip = (EquipInfo) stack.item;
            int addCount = stack.upgradeLevel;
            int[] effectIds;
            String[] effectNames;
            // Effect tables are loaded only when there are upgrades. With none, the loop below
            // never runs, so findText never receives the null arrays.
            if (addCount > 0) {
                Object[] effectTypes = ItemIds.loadEffectTypes();
                effectIds = (int[]) effectTypes[0];
                effectNames = (String[]) effectTypes[1];
            } else {
                effectNames = null;
                effectIds = null;
            }
            String[] upgrades = new String[equip.maxLevel() + 1];
            for (int i = 0; i < upgrades.length; i++)
                upgrades[i] = "";
            upgrades[0] = base[0];
            for (int i = 0; i < addCount; i++) {
                upgrades[i + 1] = "　" + findText(stack.statsA[i], effectIds, effectNames) + " +" + stack.statsB[i];
            }
            TextLabel2 upgradeLabel = new TextLabel2(upgrades);
            upgradeLabel.width = 120;
            Object[] container;
            // kindA1 items also get a block with their bonus and base values above the upgrade
            // list.
            if (equip.kind == ItemIds.kindA1) {
                String[] bonus = new String[3];
                bonus[0] = base[1];
                bonus[1] = base[2] + stack.bonus;
                bonus[2] = base[3] + stack.base;
                container = new Object[]{new TextLabel2(bonus), upgradeLabel};
            } else {
                container = new Object[]{upgradeLabel};
            }
            dialog = new DialogBox(0);
            dialog.show(defaultStyle);
            dialog.setAlpha(255);
            dialog.cancelable = true;
            dialog.setContent(new LinearContainer(container, null, 1, 0));
            dialog.bringToFront(0);
        }
        return dialog;
    }

    // other names used by the callers that spell this class DialogFactory
    public static DialogBox createWithContent(int mode, int returnCode, Object content, SelectionListener listener) {
        return createTextBox(mode, returnCode, content, listener);
    }
}
