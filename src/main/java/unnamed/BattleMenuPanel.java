/*
 * Runs the player's battle turn. A circular command menu either opens a sub-panel (skill selector,
 * spell, item or character panel) or queues rest or recover on the battle straight away. Beside
 * it, paint draws an energy gauge inside a frame that slides and flashes. startTurn enables the
 * panel and focuses the menu. closeMenu, through endTurn, hides the sub-panels and then fires
 * event 5. Sub-panels report back through onEvent, and paint recomputes on every frame which
 * options are disabled.
 */
package unnamed;

/**
 * Battle command menu shown during the player's turn.
 */
public class BattleMenuPanel extends AnimatedWidget implements SelectionListener {
    /**
     * Fill colour per gauge level, indexed by barNumber. With three entries the index stays in
     * range while Battle.energy is at most 300, which gives barNumber 2 and barValue 100.
     */
    private static final int[] gaugeColors = new int[] {
            Canvas2.opaqueColor(0, 255, 63),  // green
            Canvas2.opaqueColor(255, 191, 0),  // orange
            Canvas2.opaqueColor(255, 0, 0),  // red
    };

    /**
     * Frame overlay alpha from 0 to 1. setFade caps it at 1, and paint scales it to 0..255.
     */
    private float fadeLevel;
    private FramedPanel framePanel = new FramedPanel();
    /**
     * Passed to writePixels with barOffsets and barWidths.length, so both arrays must keep the
     * same length.
     */
    private int[] barWidths = {0, 24, 45, 56, 72, 62, 0};
    private int[] barOffsets = {0, 1, 12, 23, 47, 57, 15};
    /**
     * While true, paint leaves option 1 disabled instead of following flagP.
     */
    private boolean lowerButtonsLocked;
    /**
     * Set to 255 by startTurn and halved on each paint (255, 127, 63 … 1, 0), so the flash lasts
     * eight frames.
     */
    private int flashFrames;

    private BattleScene session;
    private Texture2[] images;
    private String[][] menuLabelSets;
    private String[] menuLabels;
    private CircularMenu menu;
    private ItemEquipScreen spellPanel;
    private ItemEquipScreen itemPanel;
    private ItemSelectMenu2 characterPanel;
    private SelectionController shopPanel;
    private AnimatedWidget parentPanel;
    private final int slideMaxOffset = 12;
    /**
     * Shift of the gauge and frame background: 0 when enabled, slideMaxOffset when not. paint
     * eases it between the two.
     */
    private int slideOffset = 0;

    public BattleMenuPanel(GameEngine game, BattleScene session, CharacterHpBar[] hpBars, ChoiceMenuPanel choiceMenu, AnimatedWidget parent) {
        super();
        this.session = session;
        images = SpriteBank.getGroup(2);
        menuLabelSets = UiStrings.getStrings(4);
        menuLabels = menuLabelSets[1];

        width = 83;
        height = 64;
        enabled = false;
        alwaysPaint = true;
        setDuration(500);
        int menuY = height - 18;

        // Create the selectable command menu
        int count = menuLabels.length;
        // Holds a (u, v) pair per option. Only the v values of options 0 to 5 are written, so
        // menuLabels needs at least six entries and every u stays 0.
        int[] frameLookup = new int[count * 2];  // u, v
        frameLookup[1] = 0;
        frameLookup[3] = 16;
        frameLookup[5] = 80;
        frameLookup[7] = 48;
        frameLookup[9] = 64;
        frameLookup[11] = 32;
        MenuItem2[] options = new MenuItem2[count];
        for (int i = 0; i < count; i++) {
            // Each option is the 16x16 icon at its pair; for example, option 2 uses v = 80.
            options[i] = new MenuItem2(images[2], frameLookup[i * 2], frameLookup[(i * 2) + 1], 16, 16);
        }
        menu = new CircularMenu(options, menuLabels);
        menu.relativePosition = true;
        menu.disabled = new boolean[count];
        // Must follow the creation of the disabled array. It is the only place lowerButtonsLocked
        // is set.
        updateDisabledOptions();
        menu.setPosition(8, menuY);
        menu.addListener(this);
        menu.setParent(choiceMenu);
        menu.resetToStart();
        add(menu);

        spellPanel = new ItemEquipScreen(ItemEquipScreen.TYPE_OWNED, framePanel, session, hpBars);
        spellPanel.posX2 = 1;
        spellPanel.addListener(this);
        add(spellPanel);

        itemPanel = new ItemEquipScreen(ItemEquipScreen.TYPE_LEVEL, framePanel, session, hpBars);
        itemPanel.posX2 = 1;
        itemPanel.addListener(this);
        add(itemPanel);

        characterPanel = new ItemSelectMenu2(ItemSelectMenu2.MODE_EQUIP, Game.instance.bag, game, session, hpBars);
        characterPanel.posX2 = 1;
        characterPanel.addListener(this);
        add(characterPanel);

        shopPanel = new SelectionController(game, session.battle, hpBars);
        // Makes this panel the listener of the shop panel's events (onEvent handles 1 and 4).
        shopPanel.setListener(this);
        // -1 stops onEvent from queuing a skill until option 0 sets state to 0.
        shopPanel.state = -1;
        add(shopPanel);

        hideAtOnce();
        parentPanel = parent;
        if (parentPanel != null) {
            parentPanel.resetToStart();
        }
    }

    private void closeMenu() {
        // endTurn runs first, so the sub-panels are hidden before listeners get event 5. pathingOn
        // undoes what startTurn set.
        endTurn();
        RadialMenu.pathingOn = false;
        fireEvent(5, -1);
    }

    private void updateDisabledOptions() {
            // Option 1 is usable only while the inventory holds kindB1.
            if (Game.instance.inventory.get(ItemIds.kindB1) != null) {
                menu.disabled[1] = false;
                lowerButtonsLocked = false;
            } else {
                menu.disabled[1] = true;
                lowerButtonsLocked = true;
            }
    }

    public void setFade(float value) {
        fadeLevel = value;
        if (fadeLevel > 1) {
            fadeLevel = 1;
        }
    }

    public void layoutAt(int offsetY) {
        // Puts the panel's bottom edge at offsetY and stacks the sub-panels above it. For example,
        // offsetY 240 gives posY2 176, so a spell panel 100 high sits at 38.
        posY2 = offsetY - height;
        int subMenuY = posY2;
        spellPanel.posY2 = subMenuY - spellPanel.getHeight() - 38;
        itemPanel.posY2 = subMenuY - itemPanel.getHeight() - 38;
        characterPanel.posY2 = subMenuY - characterPanel.getHeight() - 49;

        if (parentPanel != null) {
            // The parent needs at least two children; the second goes 32 pixels below the first.
            SpriteWidget[] sl = parentPanel.getChildren();
            sl[0].setPosition(posX2 + 56, posY2 + 8);
            sl[1].setPosition(sl[0].posX2, sl[0].posY2 + 32);
        }
    }
    @Override
    public void onEvent(Element source, int state, int value) {
        if (source == menu) {
            if (state == 1) {
                // Selected an option
                if (value == 0) {
                    // If the loaded skill has no candidates, nothing opens and the menu stays as
                    // it is.
                    shopPanel.applyEaState(SkillList.sortedList.getById(SkillList.version));
                    if (shopPanel.countCandidates() > 0) {
                        shopPanel.state = 0;
                        shopPanel.show();
                        CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][2]);
                    }
                } else if (value == 1) {
                    spellPanel.show();
                    CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][1]);
                } else if (value == 2) {
                    itemPanel.show();
                    CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][1]);
                } else if (value == 3) {
                    // Rest (3) and recover (5) need no sub-panel, so they queue the action and end
                    // the turn at once.
                    session.battle.queueRest();
                    closeMenu();
                } else if (value == 4) {
                    characterPanel.show();
                    CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][1]);
                } else if (value == 5) {
                    session.battle.queueRecover();
                    closeMenu();
                }
            }
        } else if (source == spellPanel || source == itemPanel || source == characterPanel) {
            // State 7 ends the turn. State 4 only restores the default status text.
            if (state == 7) {
                closeMenu();
                CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][0]);
            } else if (state == 4) {
                CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][0]);
            }
        } else if (source == shopPanel) {
            if (state == 1) {
                // Targets are read before the selector is hidden. The action is queued only if
                // option 0 opened the selector.
                Actor[] targetA = shopPanel.getPendingTargets();
                shopPanel.hide();

                // Enqueue the confirmed action and end the turn
                if (targetA != null && shopPanel.state == 0) {
                    closeMenu();
                    int skillId = SkillList.version;

                    // In mode 0, a critical roll against the first target swaps in
                    // SkillList.versionCopy.
                    if (shopPanel.getMode() == 0) {
                        EventScriptRunner.instance.selectEnemySlot();
                        if (EventScriptRunner.instance.rollCritical(PlayerActor.instance, targetA[0], 0)) {
                            skillId = SkillList.versionCopy;
                        }
                    }
                    session.battle.queueSkillId(skillId, targetA);

                    CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][0]);
                    fireEvent(1, 0);
                }
            } else if (state == 4) {
                shopPanel.hide();
                CurrentFrame.getCurrent().setStatusText(0, menuLabelSets[0][0]);
            }
        }
    }

    @Override
    protected void paint(Canvas2 canvas) {
        // Disabled flags are recomputed every frame. A sub-panel whose option becomes disabled is
        // hidden at once.
        if (!lowerButtonsLocked) {
            if (LevelStatus.current.flagP) {
                menu.disabled[1] = true;
                if (spellPanel.visible) {
                    spellPanel.hide();
                }
            } else {
                menu.disabled[1] = false;
            }
        }
        if (LevelStatus.current.flagQ) {
            menu.disabled[4] = true;
            if (characterPanel.visible) {
                characterPanel.hide();
            }
        } else {
            menu.disabled[4] = false;
        }
        // Option 2 needs one full energy level (100) and is also blocked by flagP.
        if (Battle.energy < 100 || LevelStatus.current.flagP) {
            menu.disabled[2] = true;
            if (itemPanel.visible) {
                itemPanel.hide();
            }
        } else {
            menu.disabled[2] = false;
        }

        // Slide animation
        if (enabled && slideOffset != 0) {
            // Eases toward 0 by a third each frame: 12 -> 8 -> 6 -> 4, then 4/3 = 1 snaps to 0.
            int divisor = slideOffset / 3;
            if (divisor <= 1) {
                slideOffset = 0;
            } else {
                slideOffset -= divisor;
            }
        } else if (!enabled && slideOffset != slideMaxOffset) {
            // Eases toward 12 by half the remaining gap: 0 -> 6 -> 9, then (12 - 9)/2 = 1 snaps to
            // 12.
            int divisor = (slideMaxOffset - slideOffset) / 2;
            if (divisor <= 1) {
                slideOffset = slideMaxOffset;
            } else {
                slideOffset += divisor;
            }
        }

        // Energy gauge
        BlendCanvas blend = (BlendCanvas) canvas;
        canvas.setTranslation(posX - 12, posY + slideOffset);
        blend.fillColor(1, 63, 63);
        canvas.drawTexture(images[8], 14, 2);
        int energy = Battle.energy;
        // Splits energy into full levels and a remainder. A non-zero multiple of 100 shows as the
        // previous level full, so 200 gives barNumber 1 and barValue 100.
        int barNumber = energy / 100;
        int barValue = energy % 100;
        if (energy >= 100 && barValue == 0) {
            barNumber--;
            barValue = 100;
        }
        // Scales the remainder to 57 pixels, so 50 gives 28. Any non-zero remainder shows at least
        // one pixel.
        int fillWidth = barValue * 57 / 100;
        if (barValue > 0 && fillWidth == 0) {
            fillWidth = 1;
        } else if (barValue < 100 && fillWidth == 57) {
            fillWidth--;
        }
        int gaugeIndex;
        if (energy >= 100) {
            gaugeIndex = 57;
        } else {
            gaugeIndex = fillWidth;
        }
        blend.fillColor(0, 191, 0);
        // Draws the rightmost gaugeIndex columns at the matching position, so the fill grows
        // leftward from the right edge.
        canvas.drawTextureRegion(images[8], 57 - gaugeIndex + 2 + 12, 2, 57 - gaugeIndex, 0, gaugeIndex, 52);
        int mixColor = 0;
        if (energy >= 100) {
            // Pulse while at least one level is full
            mixColor = (int) (128.0f * MathUtil.sin(180L * (System.currentTimeMillis() % 1000L) / 1000L) + 0.0f);
            blend.fillColor(1, mixColor, 255);
            canvas.drawTextureRegion(images[8], 57 - gaugeIndex + 2 + 12, 2, 57 - gaugeIndex, 0, gaugeIndex, 52);
        }
        blend.fillColor(1, (mixColor / 2) + 127, 159);
        // With a level already full, the unfilled left part takes the previous level's colour.
        if (barNumber >= 1 && barValue < 100) {
            canvas.clearRect(14, 2, 57 - fillWidth, 52);
            canvas.setMode(gaugeColors[barNumber - 1]);
            canvas.writePixels(barWidths, barOffsets, barWidths.length);
        }
        if (barValue > 0) {
            canvas.clearRect(57 - fillWidth + 2 + 12, 2, fillWidth, 52);
            canvas.setMode(gaugeColors[barNumber]);
            canvas.writePixels(barWidths, barOffsets, barWidths.length);
            canvas.begin();
        }
        
        // Menu frame
        blend.fillColor(0, 255, 0);
        canvas.drawTextureRegion(images[0], 0, 0, 0, 0, width, height);

        // The lower 40x40 block ignores slideOffset and sits at height - 40 = 24.
        canvas.setTranslation(posX - 12, posY);
        int minus = height - 40;
        canvas.drawTextureRegion(images[0], 0, minus, 0, 64, 40, 40);
        // Alpha is set back to 255 afterwards, because the other images[0] draws use the same
        // texture.
        images[0].setAlpha((int) (255.0f * fadeLevel));
        canvas.drawTextureRegion(images[0], 0, minus, 40, 64, 40, 40);
        images[0].setAlpha(255);
        if (flashFrames > 0) {
            // Turn-start flash, fading out by halves
            blend.fillColor(1, flashFrames, 255);
            canvas.drawTextureRegion(images[0], 0, minus, 0, 64, 40, 40);
            blend.fillColor(0, 255, 0);
            flashFrames /= 2;
        }
        canvas.setTranslation(0, 0);

        // Show or hide the parent panel along with the menu focus
        if (parentPanel != null) {
            // The parent is hidden while the menu lacks focus and shown when focus returns, only
            // once its transition has finished.
            if (!menu.isFocused() && parentPanel.getState() == 0 && !parentPanel.isSettled()) {
                parentPanel.startHide();
            }
            if (menu.isFocused() && parentPanel.getState() == 0 && parentPanel.isSettled()) {
                parentPanel.startShow();
            }
        }
    }

    public void startTurn() {
        enabled = true;
        requestFocus();
        menu.show();
        flashFrames = 255;
        SePlayer.instance.playByName("se_turn");
        RadialMenu.pathingOn = true;
    }

    public void endTurn() {
        enabled = false;
        if (shopPanel.visible) {
            shopPanel.hide();
        }
        // The shop selector is hidden whenever it is visible. The other panels are hidden only if
        // they hold focus themselves.
        if (spellPanel.isSelfFocused()) {
            spellPanel.hide();
        }
        if (itemPanel.isSelfFocused()) {
            itemPanel.hide();
        }
        if (characterPanel.isSelfFocused()) {
            characterPanel.hide();
        }
        if (!menu.isSettled()) {
            menu.hide();
        } else {
            menu.restart();
        }
    }

    public void setSession(BattleScene session) {
        this.session = session;
    }

    public boolean isMenuFocused() {
        return (findFocusTarget() == menu);
    }
    public boolean isIdle() {
        return (!menu.isSettled() && menu.getState() == 0);
    }
}
