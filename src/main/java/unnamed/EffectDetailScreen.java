/*
 * Lists the effects held in LevelStatus.current and shows details for the selected one.
 * countNonNull runs at construction and again on every paint. It compares the status ids with the
 * cached effectIds and, only when they differ, rebuilds the parallel arrays of names, wrapped
 * descriptions and powers, which fitToBounds reads from a CSV table. A code 2 event fills the two
 * detail labels from the cached description, and paint fills the summary label with the selected
 * effect's remaining time.
 */
package unnamed;

import java.io.IOException;

public class EffectDetailScreen extends SelectList implements SelectionListener {
    /**
     * effectNames, effectDescriptions and effectPowers run parallel to effectIds, index for index,
     * and are reallocated together whenever the effect count changes.
     */
    private String[] effectNames;
    private String[][] effectDescriptions;
    private int[] effectPowers;
    /**
     * Both the wrap width for descriptions and the width of all three labels: 38 reference
     * characters.
     */
    private final int textWidth = UiTheme.referenceCharWidth() * 38;
    private String[][] labels5 = UiStrings.getStrings(15);
    private int[] effectIds;
    private TextLabel2 summaryLabel;
    private TextLabel2[] effectLabels;
    private LinearContainer detailPanel;

    /**
     * Builds the list decoration and a detail panel of one summary line over two description
     * lines, then loads the current effects. The panel is installed as the title view only after a
     * code 2 event.
     */
    public EffectDetailScreen() {
        initWithDecor(7, UiTheme.referenceCharWidth() * 16, new FramedPanel(),
                new MenuItem2(SpriteBank.spriteGroups[16][0], 0, 0, 57, 10), 2);
        addListener(this);
        effectIds = new int[0];
        setCaption(labels5[0][0]);
        summaryLabel = new TextLabel2(null, textWidth, UiTheme.font.getHeight());
        summaryLabel.setTextColor(-8353);
        effectLabels = new TextLabel2[2];
        effectLabels[0] = new TextLabel2(null, textWidth, UiTheme.font.getHeight());
        effectLabels[1] = new TextLabel2(null, textWidth, UiTheme.font.getHeight());
        Object[] items = { summaryLabel, effectLabels[0], effectLabels[1] };
        detailPanel = new LinearContainer(items, null, 1, 0);
        countNonNull();
    }

    // Rebuilds the list only when the set of active effect ids has changed.
    private void countNonNull() {
        boolean changed = false;
        int resultFlag = 0;
        LevelStatus status = LevelStatus.current;
        int count = status.itemCount;
        int[] ids = new int[count];
        for (int i = 0; i < status.itemCount; i++) {
            ids[i] = status.itemAmounts[i];
        }
        // A different count reallocates every array and forces a rebuild, so the element
        // comparison below only decides the case where the count is unchanged.
        if (count != effectIds.length) {
            changed = true;
            effectIds = new int[count];
            effectNames = new String[count];
            effectDescriptions = new String[count][];
            effectPowers = new int[count];
        }
        for (int idx = 0; idx < effectIds.length; idx++) {
            if (ids[idx] != effectIds[idx]) {
                changed = true;
                break;
            }
        }
        if (changed) {
            // Read before clearItems so the old position can be restored after the rebuild.
            int selected = getSelectedIndex();
            for (int i = 0; i < effectIds.length; i++) {
                effectIds[i] = ids[i];
                // Powers must be stored before fitToBounds, which substitutes them into the
                // descriptions.
                effectPowers[i] = status.itemValues[i];
            }
            fitToBounds();
            clearItems();
            for (int i = 0; i < effectIds.length; i++) {
                addItem((Object) effectNames[i]);
            }
            if (count <= 0) {
                setTitleView(null);
                setCaption(labels5[0][0]);
            } else {
                // Clamps the old selection into range: with 3 effects an old index of 4 becomes 2,
                // and a negative one becomes 0.
                setSelectedIndex(selected >= 0 ? (selected >= count ? count - 1 : selected) : resultFlag);
            }
        }
    }

    /**
     * For every slot whose id matches a CSV row, takes column 1 as the name and column 2 as the
     * description, wrapped to textWidth. Slots with no matching row are left as they were, and a
     * read error is printed.
     */
    private void fitToBounds() {
        GameEngine.runGcIfAllowed();
        CsvReader reader = null;
        try {
            reader = new CsvReader(FileSystem.getInstance(), "ui/txt/kouka_type.csv");

            while (reader.nextRow()) {
                int id = reader.getIntField(0);

                // Every slot holding this id is filled, so duplicate ids get the same text.
                for (int i = 0; i < effectIds.length; i++) {
                    if (id == effectIds[i]) {
                        effectNames[i] = reader.getField(1);
                        effectDescriptions[i] = MiscUtil.wrapText(reader.getField(2), textWidth, true);
                        if (effectDescriptions[i] != null) {
                            // XXX takes the power above 100, YYY the raw power.
                            for (int j = 0; j < effectDescriptions[i].length; j++) {
                                // For a power of 130, XXX becomes 30 and YYY becomes 130; each
                                // wrapped line is processed separately.
                                effectDescriptions[i][j] = MiscUtil.replaceAll(effectDescriptions[i][j], "XXX",
                                        String.valueOf(effectPowers[i] - 100));
                                if (effectDescriptions[i][j].indexOf("YYY") != -1) {
                                    effectDescriptions[i][j] = MiscUtil.replaceAll(effectDescriptions[i][j], "YYY",
                                            String.valueOf(effectPowers[i]));
                                    System.out.println("直値");
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed even after a read error; a failing close is only printed.
            if (reader != null) {
                try {
                    reader.close();
                    GameEngine.runGcIfAllowed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onEvent(Element source, int code, int value) {
        if (source == this && code == 2) {
            int selected = getSelectedIndex();
            // Only two detail labels exist, so a description that wraps into more than two lines
            // shows only its first two.
            if (LevelStatus.current.itemCount > 0) {

                // Both labels are blanked first so a one-line description does not keep the
                // previous effect's second line.
                for (int j = 0; j < effectLabels.length; ++j) {
                    effectLabels[j].setText((String) null);
                }

                for (int i = 0; effectDescriptions[selected] != null && i < effectDescriptions[selected].length
                        && i < effectLabels.length; ++i) {
                    effectLabels[i]
                            .setText(effectDescriptions[selected][i]);
                }

                setTitleView(detailPanel);
                setCaption((String) null);
            }
        }

    }

    @Override
    protected void paint(Canvas2 canvas) {
        // Syncs the list with LevelStatus before drawing, so effects added or removed elsewhere
        // appear on the next frame.
        countNonNull();
        if (getSelectedIndex() >= 0) {
            // Remaining time of the selected effect, in minutes.
            long remaining = (LevelStatus.current.expireTimes[getSelectedIndex()]
                    - (SystemData.instance.timeMillis - 1L)) / 1000L / 60L;
            // 1505 minutes gives 1 day, 1 hour (1505 / 60 = 25, mod 24) and 5 minutes.
            int days = (int) (remaining / 60L / 24L);
            int hours = (int) (remaining / 60L % 24L);
            int minutes = (int) (remaining % 60L);
            String text = labels5[1][0];
            String[] parts;
            if (GameEngine.vibrationEnabled) {
                if (days > 0) {
                    text = text + days + labels5[1][1];
                }

                // Hours appear whenever days do, even at zero, and minutes always appear.
                if (hours > 0 || days > 0) {
                    text = text + hours + labels5[1][2];
                }

                text = text + minutes + labels5[1][3];
            } else {
                parts = MiscUtil.loadTextLineArgs("ui_strings.txt",
                        new String[] { String.valueOf(days), String.valueOf(hours), String.valueOf(minutes) }, 105);
                if (days > 0) {
                    text = text + parts[1];
                }

                if (hours > 0 || days > 0) {
                    text = text + parts[2];
                }

                text = text + parts[3];
            }

            summaryLabel.setText(text);
        }

        super.paint(canvas);
    }

    /**
     * Also unloads sprite group 16, whose sprite the constructor passed to initWithDecor.
     */
    @Override
    public void release() {
        super.release();
        SpriteBank.unloadGroup(16);
        GameEngine.runGcIfAllowed();
    }
}
