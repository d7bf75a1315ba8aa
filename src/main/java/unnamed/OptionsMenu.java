/*
 * Builds an options screen as a top-level SelectList whose entries open four sub-panels: a display
 * panel with one toggle and two sliders, a second panel built by buildAudioPanel, a HUD panel of
 * seven flag toggles, and a two-choice confirm panel. Every control and panel registers this
 * object as its listener, so onEvent is the one place where control values are written back into
 * the shared UiSettings instance and host views are refreshed. update pulls settings back into the
 * display controls each frame, and release frees the sprite group that the constructor loads.
 */
package unnamed;

import java.lang.reflect.Array;

public class OptionsMenu extends SelectList implements SelectionListener {
    private ChoiceRow subtitleToggle;
    private SliderBar musicVolume;
    private SliderBar sfxVolume;
    private SliderBar voiceVolume;
    private SliderBar ambientVolume;
    private Spinner detailLevel;
    private ChoiceRow fullscreenToggle;
    private ChoiceRow vsyncToggle;
    private ChoiceRow frameLimit;
    private ChoiceRow hudScaleToggle;
    /**
     * Set from the constructor's context argument; each use in onEvent is guarded by a null check
     * before mapView or the window layout is touched.
     */
    private GameScreen2 host = null;
    private final int labelWidth;
    private final int controlWidth;
    private final int screenHeight;
    /**
     * Table loaded from op_menu.txt and indexed by fixed row numbers. Row 2 holds the top-level
     * entries that onEvent compares against, row 6 column 0 is the reset entry appended to each
     * sub-panel, and rows 9 and 10 hold the names and hints of the audio rows.
     */
    private String[][] labels6;
    private UiSettings settings;
    private Texture2 skin;
    private ChoiceRow cursorToggle;
    private SliderBar brightnessSlider;
    private SliderBar contrastSlider;
    private SelectList displayPanel;
    private SelectList settingsPanel;
    private ChoiceRow minimapToggle;
    private ChoiceRow compassToggle;
    private ChoiceRow healthBarToggle;
    private ChoiceRow nameTagToggle;
    private ChoiceRow chatToggle;
    private ChoiceRow tooltipToggle;
    private ChoiceRow damageNumbersToggle;
    private SelectList hudPanel;
    private SelectList confirmPanel;

    public OptionsMenu(GameEngine game, UiSettings uiSettings, GameScreen2 context, FramedPanel panel, int position) {
        labelWidth = 15;
        controlWidth = 80;
        screenHeight = CurrentFrame.getScreenHeight();
        labels6 = MiscUtil.loadTable("ui/txt/op_menu.txt", FileSystem.getInstance());

        // In trial mode, rows 2 and 3 (the top-level entries and the parallel texts passed to
        // setItemsWithLabels) are shortened in place. Without the feature each row keeps its first
        // three entries; with it each row loses only its last entry. For example, a five-entry row
        // becomes three or four entries. A new array is copied because a Java array cannot shrink.
        if (BuildInfo.isTrialMode()) {
            if (!GameEngine.getConfig().create().supportsFeature()) {
                for (int i1 = 0; i1 < 2; i1++) {
                    String[] ss = new String[3];
                    System.arraycopy(labels6[i1+2], 0, ss, 0, 3);
                    labels6[i1+2] = ss;
                }
            } else {
                for (int i1 = 0; i1 < 2; i1++) {
                    String[] ss = new String[labels6[i1+2].length-1];
                    System.arraycopy(labels6[i1+2], 0, ss, 0, ss.length);
                    labels6[i1+2] = ss;
                }
            }
        }

        MenuItem2 frame = new MenuItem2(SpriteBank.getGroup(5)[1], 0, 30, 27, 10);
        super.setItemsWithLabels(labels6[2], panel, frame, labels6[3]);
        // Listening to itself routes selections in this top-level list to onEvent under source ==
        // this.
        addListener(this);
        setFlags(new boolean[]{true, true, false, false});
        settings = UiSettings.instance;
        host = context;
        GameEngine.runGcIfAllowed();
        // The group must be loaded before getGroup(7)[0] is read as the panel skin; release
        // unloads it again.
        SpriteBank.loadGroup(7);
        skin = SpriteBank.getGroup(7)[0];
        cursorToggle = new ChoiceRow(labels6[7][0], Colors.colorWhite, 15, labels6[1], 80);
        // Index 0 means autoSave is on and index 1 means off; onEvent and update use the same
        // mapping.
        cursorToggle.setSelectedIndex(settings.autoSave ? 0 : 1);
        cursorToggle.addListener(this);
        // Both sliders run from 0 to 100 in steps of 10 and are seeded from windowX and windowY.
        brightnessSlider = new SliderBar(labels6[7][1], 15, 80, settings.windowX, 0, 100, 10);
        brightnessSlider.addListener(this);
        contrastSlider = new SliderBar(labels6[7][2], 15, 80, settings.windowY, 0, 100, 10);
        contrastSlider.addListener(this);
        // The trailing label labels6[6][0] is the reset entry, which onEvent recognises by
        // comparing the selected value's text.
        Object[] os = new Object[]{cursorToggle, brightnessSlider, contrastSlider, labels6[6][0]};
        displayPanel = new SelectList(os, panel, new MenuItem2(skin, 0, 0, 25, 9), labels6[8]);
        displayPanel.labelOffset = -1;
        displayPanel.posX2 = 1;
        // Position 0 centres the panel vertically and lifts it 8 pixels; any other value anchors
        // it above one font line and a 6-pixel gap at the bottom. Example: screen height 320,
        // panel height 100 and font height 12 give 102 for position 0 and 202 otherwise.
        if (position == 0) {
            displayPanel.posY2 = (screenHeight - displayPanel.getHeight()) / 2 - 8;
        } else {
            displayPanel.posY2 = screenHeight - displayPanel.getHeight() - Colors.font.getHeight() - 6;
        }
        displayPanel.addListener(this);
        displayPanel.setMargins(4, 8, 3, 0);
        displayPanel.silent = true;
        add(displayPanel);
        displayPanel.setFlags(new boolean[]{true, true, false, false});
        // The returned list gets its listener here because buildAudioPanel registers only its
        // controls, not the list itself.
        settingsPanel = buildAudioPanel(position, panel);
        settingsPanel.addListener(this);
        add(settingsPanel);
        minimapToggle = new ChoiceRow(labels6[11][0], TextBuffer.WHITE, 15, labels6[0], 80);
        // targetCursor is a bit mask shared with host.mapView: a set bit shows index 0 and a clear
        // bit index 1. The bits are 1 minimap, 4 compass, 32 health bar, 16 name tag, 2 chat, 8
        // tooltip and 128 damage numbers. Only the clear case changes the selection.
        if ((settings.targetCursor & 1) == 0) {
            minimapToggle.setSelectedIndex(1);
        }
        minimapToggle.addListener(this);
        compassToggle = new ChoiceRow(labels6[11][1], TextBuffer.CYAN, 15, labels6[0], 80);
        if ((settings.targetCursor & 4) == 0) {
            compassToggle.setSelectedIndex(1);
        }
        compassToggle.addListener(this);
        healthBarToggle = new ChoiceRow(labels6[11][2], TextBuffer.ORANGE, 15, labels6[0], 80);
        if ((settings.targetCursor & 32) == 0) {
            healthBarToggle.setSelectedIndex(1);
        }
        healthBarToggle.addListener(this);
        nameTagToggle = new ChoiceRow(labels6[11][3], TextBuffer.PINK, 15, labels6[0], 80);
        if ((settings.targetCursor & 16) == 0) {
            nameTagToggle.setSelectedIndex(1);
        }
        nameTagToggle.addListener(this);
        chatToggle = new ChoiceRow(labels6[11][4], TextBuffer.YELLOW, 15, labels6[0], 80);
        if ((settings.targetCursor & 2) == 0) {
            chatToggle.setSelectedIndex(1);
        }
        chatToggle.addListener(this);
        tooltipToggle = new ChoiceRow(labels6[11][5], TextBuffer.GREEN, 15, labels6[0], 80);
        if ((settings.targetCursor & 8) == 0) {
            tooltipToggle.setSelectedIndex(1);
        }
        tooltipToggle.addListener(this);
        damageNumbersToggle = new ChoiceRow(labels6[11][6], TextBuffer.BRIGHT_WHITE, 15, labels6[0], 80);
        if ((settings.targetCursor & 128) == 0) {
            damageNumbersToggle.setSelectedIndex(1);
        }
        damageNumbersToggle.addListener(this);
        Object[] os1 = new Object[]{minimapToggle, compassToggle, healthBarToggle, nameTagToggle, chatToggle, tooltipToggle, damageNumbersToggle, labels6[6][0]};
        hudPanel = new SelectList(os1, panel, new MenuItem2(skin, 0, 20, 21, 10), labels6[12]);
        hudPanel.labelOffset = -1;
        hudPanel.posX2 = 1;
        if (position == 0) {
            hudPanel.posY2 = (screenHeight - hudPanel.getHeight()) / 2 - 8;
        } else {
            hudPanel.posY2 = screenHeight - hudPanel.getHeight() - Colors.font.getHeight() - 6;
        }
        hudPanel.addListener(this);
        hudPanel.setMargins(4, 8, 3, 0);
        hudPanel.silent = true;
        add(hudPanel);
        hudPanel.setFlags(new boolean[]{true, true, false, false});
        // confirmPanel has no skin item and no reset entry; its two indexes map to showHints in
        // onEvent.
        confirmPanel = new SelectList(labels6[4], panel, null, labels6[5]);
        confirmPanel.posX2 = 1;
        if (position == 0) {
            confirmPanel.posY2 = (screenHeight - confirmPanel.getHeight()) / 2 - 8;
        } else {
            confirmPanel.posY2 = screenHeight - confirmPanel.getHeight() - Colors.font.getHeight() - 6;
        }
        confirmPanel.addListener(this);
        confirmPanel.setMargins(4, 8, 3, 0);
        add(confirmPanel);
        confirmPanel.setFlags(new boolean[]{true, true, false, false});
    }

    /**
     * Creates the ten controls of the second sub-panel, pairs each with a hint in an 11-by-2
     * table, and returns a SelectList holding a platform-specific subset in a platform-specific
     * order. The controls are kept in fields so that onEvent can match event sources against them.
     */
    private SelectList buildAudioPanel(int position, FramedPanel panel) {
        int[] dims = {11, 2};
        Object[][] rows = (Object[][]) Array.newInstance(Object.class, dims);
        String[] names = labels6[9];
        String[] hints = labels6[10];
        // The label column starts at labelWidth and widens to the widest of the ten names plus 1;
        // for example, a widest name of 40 gives 41.
        int maxWidth = labelWidth;
        for (int k = 0; k < 10; k++) {
            int w = MiscUtil.stringWidth(names[k]) + 1;
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        // On the emulator the control column is 5 narrower, 75 instead of 80.
        int ctrlWidth = (GameEngine.isEmulator ? -5 : 0) + controlWidth;
        subtitleToggle = new ChoiceRow(names[0], maxWidth, labels6[14], ctrlWidth);
        subtitleToggle.setSelectedIndex(settings.soundVolume);
        subtitleToggle.addListener(this);
        rows[0][0] = subtitleToggle;
        rows[0][1] = hints[0];
        // These four sliders range from 0 to 4 in steps of 1.
        musicVolume = new SliderBar(names[1], maxWidth, ctrlWidth, settings.fontSize, 0, 4, 1);
        musicVolume.addListener(this);
        rows[1][0] = musicVolume;
        rows[1][1] = hints[1];
        sfxVolume = new SliderBar(names[2], maxWidth, ctrlWidth, settings.lineSpacing, 0, 4, 1);
        sfxVolume.addListener(this);
        rows[2][0] = sfxVolume;
        rows[2][1] = hints[2];
        voiceVolume = new SliderBar(names[3], maxWidth, ctrlWidth, settings.colorTheme, 0, 4, 1);
        voiceVolume.addListener(this);
        rows[3][0] = voiceVolume;
        rows[3][1] = hints[3];
        ambientVolume = new SliderBar(names[4], maxWidth, ctrlWidth, settings.musicVolume, 0, 4, 1);
        ambientVolume.addListener(this);
        rows[4][0] = ambientVolume;
        rows[4][1] = hints[4];
        detailLevel = new Spinner(names[5], maxWidth, ctrlWidth, settings.textSpeed, 0, 15, 1, 0, 2);
        detailLevel.addListener(this);
        rows[5][0] = detailLevel;
        rows[5][1] = hints[5];
        fullscreenToggle = new ChoiceRow(names[6], maxWidth, labels6[13], ctrlWidth);
        fullscreenToggle.setSelectedIndex(settings.cursorStyle);
        fullscreenToggle.addListener(this);
        rows[6][0] = fullscreenToggle;
        rows[6][1] = hints[6];
        vsyncToggle = new ChoiceRow(names[7], maxWidth, labels6[15], ctrlWidth);
        vsyncToggle.setSelectedIndex(settings.scrollRate);
        vsyncToggle.addListener(this);
        rows[7][0] = vsyncToggle;
        rows[7][1] = hints[7];
        frameLimit = new ChoiceRow(names[8], maxWidth, labels6[16], ctrlWidth);
        // A menuDelay of zero or less is replaced by 2 in the shared settings before mapping, so
        // the row starts at UI index 0.
        if (settings.menuDelay <= 0) {
            UiSettings settingsCopy = settings;
            settings.getClass();
            settingsCopy.menuDelay = 2;
        }
        frameLimit.setSelectedIndex(toUiFrameLimit(settings.menuDelay));
        frameLimit.addListener(this);
        rows[8][0] = frameLimit;
        rows[8][1] = hints[8];
        hudScaleToggle = new ChoiceRow(names[9], maxWidth, labels6[17], ctrlWidth);
        hudScaleToggle.setSelectedIndex(settings.getViewMode());
        hudScaleToggle.addListener(this);
        // hudScaleToggle goes in row 10 and the reset label in row 9, so the reset entry stays
        // last in every ordering below while row 10 can be placed second.
        rows[10][0] = hudScaleToggle;
        rows[10][1] = hints[10];
        rows[9][0] = labels6[6][0];
        rows[9][1] = hints[9];

        Object[] items;
        // Wide Android lists all 11 rows. Narrow Android and iOS drop row 7 (vsyncToggle). Other
        // platforms also drop rows 8 and 10 (frameLimit and hudScaleToggle). Controls that are
        // left out are still created and listened to.
        if (GameEngine.isAndroid) {
            items = Colors.isWideScreen
                    ? collectItems(rows, new int[]{0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9}, hints)
                    : collectItems(rows, new int[]{0, 10, 1, 2, 3, 4, 5, 6, 8, 9}, hints);
        } else if (GameEngine.isIOS) {
            items = collectItems(rows, new int[]{0, 10, 1, 2, 3, 4, 5, 6, 8, 9}, hints);
        } else {
            items = collectItems(rows, new int[]{0, 1, 2, 3, 4, 5, 6, 9}, hints);
        }

        // hints now holds the texts reordered by collectItems, aligned with items by index.
        SelectList list = new SelectList(items, 6, panel, new MenuItem2(skin, 0, 10, 54, 10), hints);
        list.labelOffset = -1;
        list.posX2 = 1;
        if (position == 0) {
            list.posY2 = (screenHeight - list.getHeight()) / 2 - 8;
        } else {
            // Unlike the other panels, the bottom anchor here leaves room for two font lines.
            list.posY2 = screenHeight - list.getHeight() - Colors.font.getHeight() * 2 - 6;
        }
        list.setMargins(4, 8, 3, 0);
        list.silent = true;
        list.setFlags(new boolean[]{true, true, false, false});
        return list;
    }

    /**
     * Copies the chosen rows into a flat item array and rewrites hints in place so that hints[i]
     * belongs to items[i]. hints is the labels6[10] array itself, so that table row stays
     * reordered, and entries from indexes.length onward keep their earlier values. Reading from
     * rows is sound because rows took the hint references before any overwrite. Example: indexes
     * {0,10,1} sets hints[1] to the hint from row 10.
     */
    private Object[] collectItems(Object[][] rows, int[] indexes, String[] hints) {
        int length = indexes.length;
        Object[] items = new Object[length];
        for (int i = 0; i < length; i++) {
            int idx = indexes[i];
            items[i] = rows[idx][0];
            hints[i] = (String) rows[idx][1];
        }
        return items;
    }

    /**
     * Maps a frameLimit row index to the stored menuDelay: 0 gives 2, 1 gives 3, 2 gives 1, and
     * anything else gives 0.
     */
    private int toStoredFrameLimit(int i) {
        return i != 0 ? i == 1 ? 3 : i == 2 ? 1 : 0 : 2;
    }

    /**
     * Inverse of toStoredFrameLimit for stored values 1 to 3: 1 gives 2, 2 gives 0, 3 gives 1; any
     * other value, including 0, gives index 0.
     */
    private int toUiFrameLimit(int i) {
        return i != 1 ? i == 2 ? 0 : i == 3 ? 1 : 0 : 2;
    }

    @Override
    public void onEvent(Element source, int event, int data) {
        boolean z = true;
        // Sources are matched by identity. Control branches ignore event and data, so any event
        // from a control writes that control's current value into settings.
        if (source == this) {
            // Event 1 selects an entry, which is identified by comparing its text with labels6 row
            // 2, so the order of that row fixes which panel each entry opens.
            if (event == 1) {
                String s = getValue().toString();
                if (s.equals(labels6[2][0])) {
                    displayPanel.show();
                } else if (s.equals(labels6[2][1])) {
                    settingsPanel.show();
                } else if (s.equals(labels6[2][2])) {
                    hudPanel.show();
                } else if (s.equals(labels6[2][3])) {
                    BattleHelper.openWindow(this);
                } else if (s.equals(labels6[2][4])) {
                    // The confirm panel opens on index 1 when showHints is true and on index 0
                    // otherwise, matching how its selection is written back below.
                    if (settings.showHints) {
                        confirmPanel.setSelectedIndex(1);
                    } else {
                        confirmPanel.setSelectedIndex(0);
                    }
                    confirmPanel.show();
                }
            } else if (event == 5) {
                GameEngine.instance.onStop();
            }
        } else if (source == confirmPanel) {
            if (event == 1) {
                if (confirmPanel.getIndex() == 0) {
                    settings.showHints = false;
                } else {
                    settings.showHints = true;
                }
                confirmPanel.hide();
            }
        } else if (source == displayPanel) {
            // Only the reset entry reacts. After resetDisplayDefaults the controls are set to
            // fixed values (0, 40, 40) rather than re-read from settings.
            if (event == 1 && displayPanel.getValue().toString().equals(labels6[6][0])) {
                SePlayer.instance.playByName("se_submit2");
                settings.resetDisplayDefaults();
                ChoiceRow cursorToggle = this.cursorToggle;
                settings.getClass();
                cursorToggle.setSelectedIndex(0);
                SliderBar brightnessSlider = this.brightnessSlider;
                settings.getClass();
                brightnessSlider.setValue(40);
                SliderBar contrastSlider = this.contrastSlider;
                settings.getClass();
                contrastSlider.setValue(40);
                GameEngine.instance.onSettingsChanged();
            }
        } else if (source == this.cursorToggle) {
            // Index 0 maps to autoSave true; any other index maps to false.
            settings.autoSave = this.cursorToggle.getValue() == 0 ? z : false;
            GameEngine.instance.onSettingsChanged();
        } else if (source == this.brightnessSlider) {
            settings.windowX = this.brightnessSlider.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == this.contrastSlider) {
            settings.windowY = this.contrastSlider.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == settingsPanel) {
            // Reset for the second panel. After resetPositions, some controls are re-read from
            // settings and others are set to constants: musicVolume and sfxVolume 0, detailLevel
            // 3, vsyncToggle 0, hudScaleToggle 1, and frameLimit the UI index for stored 2, which
            // is 0.
            if (event == 1 && settingsPanel.getValue().toString().equals(labels6[6][0])) {
                SePlayer.instance.playByName("se_submit2");
                settings.resetPositions();
                subtitleToggle.setSelectedIndex(settings.soundVolume);
                settings.getClass();
                musicVolume.setValue(0);
                sfxVolume.setValue(0);
                voiceVolume.setValue(settings.colorTheme);
                ambientVolume.setValue(settings.musicVolume);
                detailLevel.setIndex(3);
                if (host != null) {
                    settings.applyLayout(host.mapView);
                }
                fullscreenToggle.setSelectedIndex(settings.cursorStyle);
                if (host != null) {
                    settings.applyWindowLayout(host);
                }
                vsyncToggle.setSelectedIndex(0);
                ChoiceRow frameLimit = this.frameLimit;
                settings.getClass();
                frameLimit.setSelectedIndex(toUiFrameLimit(2));
                hudScaleToggle.setSelectedIndex(1);
                GameEngine.instance.onSettingsChanged();
            }
        } else if (source == subtitleToggle) {
            settings.soundVolume = subtitleToggle.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == this.musicVolume) {
            settings.fontSize = this.musicVolume.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == this.sfxVolume) {
            settings.lineSpacing = this.sfxVolume.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == voiceVolume) {
            settings.colorTheme = voiceVolume.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == ambientVolume) {
            settings.musicVolume = ambientVolume.getValue();
            GameEngine.instance.onSettingsChanged();
        } else if (source == this.detailLevel) {
            settings.textSpeed = this.detailLevel.getValue();
            if (host != null) {
                settings.applyLayout(host.mapView);
            }
        } else if (source == fullscreenToggle) {
            settings.cursorStyle = fullscreenToggle.getValue();
            if (host != null) {
                settings.applyWindowLayout(host);
            }
        } else if (source == vsyncToggle) {
            settings.scrollRate = vsyncToggle.getValue();
        } else if (source == this.frameLimit) {
            // The value is stored through toStoredFrameLimit, so UI index 1 is saved as 3.
            settings.menuDelay = toStoredFrameLimit(this.frameLimit.getValue());
        } else if (source == hudScaleToggle) {
            settings.setViewMode(hudScaleToggle.getValue());
            GameEngine.instance.onSettingsChanged();
        } else if (source == hudPanel) {
            // Setting targetCursor to -1 sets every bit, including any without a toggle; the seven
            // rows are then moved to index 0 to match.
            if (event == 1 && hudPanel.getValue().toString().equals(labels6[6][0])) {
                SePlayer.instance.playByName("se_submit2");
                UiSettings settingsCopy = settings;
                settings.getClass();
                settingsCopy.targetCursor = -1;
                minimapToggle.setSelectedIndex(0);
                healthBarToggle.setSelectedIndex(0);
                nameTagToggle.setSelectedIndex(0);
                compassToggle.setSelectedIndex(0);
                chatToggle.setSelectedIndex(0);
                tooltipToggle.setSelectedIndex(0);
                damageNumbersToggle.setSelectedIndex(0);
                if (host != null) {
                    host.mapView.updateFlags(settings.targetCursor);
                }
            }
        } else if (source == minimapToggle) {
            // Index 0 sets the bit; any other index clears it by and-ing with its complement (-2
            // is ~1), so, for example, 7 becomes 6. Each flag branch then pushes the whole mask to
            // host.mapView.
            if (minimapToggle.getValue() == 0) {
                settings.targetCursor |= 1;
            } else {
                settings.targetCursor &= -2;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == healthBarToggle) {
            if (healthBarToggle.getValue() == 0) {
                settings.targetCursor |= 32;
            } else {
                settings.targetCursor &= -33;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == nameTagToggle) {
            if (nameTagToggle.getValue() == 0) {
                settings.targetCursor |= 16;
            } else {
                settings.targetCursor &= -17;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == compassToggle) {
            if (compassToggle.getValue() == 0) {
                settings.targetCursor |= 4;
            } else {
                settings.targetCursor &= -5;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == chatToggle) {
            if (chatToggle.getValue() == 0) {
                settings.targetCursor |= 2;
            } else {
                settings.targetCursor &= -3;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == tooltipToggle) {
            if (tooltipToggle.getValue() == 0) {
                settings.targetCursor |= 8;
            } else {
                settings.targetCursor &= -9;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        } else if (source == damageNumbersToggle) {
            if (damageNumbersToggle.getValue() == 0) {
                settings.targetCursor |= 128;
            } else {
                settings.targetCursor &= -129;
            }
            if (host != null) {
                host.mapView.updateFlags(settings.targetCursor);
            }
        }
    }

    @Override
    public void update() {
        // Settings can change outside this menu, so each frame the display controls are re-seeded,
        // but only where they differ, before the base class updates.
        if ((cursorToggle.getValue() == 0) != settings.autoSave) {
            cursorToggle.setSelectedIndex(settings.autoSave ? 0 : 1);
        }
        if (brightnessSlider.getValue() != settings.windowX) {
            brightnessSlider.setValue(settings.windowX);
        }
        if (contrastSlider.getValue() != settings.windowY) {
            contrastSlider.setValue(settings.windowY);
        }
        super.update();
    }

    @Override
    public void release() {
        // The base release runs first; then the sprite group loaded by the constructor is unloaded
        // and a collection is requested.
        super.release();
        SpriteBank.unloadGroup(7);
        GameEngine.runGcIfAllowed();
    }
}
