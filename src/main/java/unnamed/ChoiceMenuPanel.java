/*
 * Shows a one-button panel with a text label under it, and turns a menu press or special input
 * into a listener event. Every paint sets the lock flag for button 0 from the current level
 * status. update then ignores menu presses while the selected button is locked. The label is
 * started once when the panel reaches state 0 and hidden once when it enters state 2.
 */
package unnamed;

public class ChoiceMenuPanel extends AnimatedWidget {
    private TextLabel menu;
    private int selectedIndex;
    private MenuItem2[] buttons;
    /**
     * Per-button lock flags; only index 0 is written. While set, paint redraws the button through
     * blend mode 2 instead of the focus pulse, and update ignores menu presses.
     */
    public boolean[] buttonEnabled;
    private boolean menuShown;
    private Texture2 panelImage = null, backgroundImage = SpriteBank.spriteGroups[2][0];
    private String[][] messages = UiStrings.getStrings(6);
    private String[] labels = messages[0];

    public ChoiceMenuPanel(BattleScene scene) {
        width = 49;
        height = 20;

        buttons = new MenuItem2[3];
        Texture2 buttonImage = SpriteBank.spriteGroups[2][2];
        buttons[0] = new MenuItem2(buttonImage, 0, 32, 16, 16);
        buttonEnabled = new boolean[]{false, false};
        panelImage = MiscUtil.createTintedCopy(buttons[0], 0x00FFF45C);

        menu = new TextLabel(new TimeGaugeView());
        menu.setEdges(0, 0, 0, 0);
        menu.visible = true;
        menu.setText(labels[0]);

        setDuration(300);
    }

    private void drawHighlight(Canvas2 g) {
        // Focus image
        if (isFocused() && getState() == 0) {
            // The pulse runs 64 to 192 and back each second. The two blend arguments, 255 - pulse
            // and pulse, move in opposite directions.
            int pulse = (int) (128f
                    * MathUtil.sinDegrees((180 * (System.currentTimeMillis() % 1000)) / 1000) + 64);
            ((BlendCanvas) g).fillColor(1, 255 - pulse, pulse);
            ((BlendCanvas) g).drawTexture(panelImage, buttons[selectedIndex].posX,
                    buttons[selectedIndex].posY);
            ((BlendCanvas) g).fillColor(0, 255, 0);
        }
    }

    @Override
    protected void paint(Canvas2 g) {
        // Rechecked on every paint, so a change in the level flags takes effect on the next frame.
        if (LevelStatus.current.flagO || LevelStatus.current.flagR) {
            buttonEnabled[0] = true;
        } else {
            buttonEnabled[0] = false;
        }
        g.drawTextureRegion(backgroundImage, posX, posY, 0, 118, 32, 20);
        buttons[0].posX = posX + 2;
        buttons[0].posY = posY + 2;
        buttons[0].draw(g);
        if (!buttonEnabled[selectedIndex]) {
            drawHighlight(g);
        } else {
            ((BlendCanvas) g).fillColor(2, 127, 255);
            buttons[selectedIndex].draw((BlendCanvas) g);
            ((BlendCanvas) g).fillColor(0, 255, 0);
        }
        if (getState() == 0 || getState() == 2) {
            if (getState() == 2 && menu.getState() != 2) {
                menu.hide();
                menuShown = false;
            }
            menu.setPosition(0, posY2 + 21);
            menu.draw(g);
        }
    }

    @Override
    protected void update() {
        // Select plays a sound, reports event 1 only for button 0, then closes. Special input
        // closes first and then reports event 4.
        if (InputState.instance.isMenuPressed() && !buttonEnabled[selectedIndex]) {
            SePlayer.instance.playByName("se_submit2");
            if (selectedIndex == 0) {
                notifyListeners(1, 0);
            }
            hide();
        } else if (InputState.instance.isSpecialTriggered()) {
            hide();
            notifyListeners(4, 0);
        }
        // menuShown stops startShow from repeating on every frame while the panel stays open.
        // paint clears it again when it hides the label during closing.
        if (getState() == 0 && !menuShown
                && getState() != 2) {
            menu.startShow();
            menuShown = true;
        }
    }

    public void getValue() {
        if (isFocused()) {
            hide();
        }
    }

    @Override
    public void release() {
        // panelImage is a tinted copy owned by this panel, so it is deleted here. The SpriteBank
        // background is not deleted.
        if (panelImage != null) {
            panelImage.delete();
            panelImage = null;
        }
    }
}
