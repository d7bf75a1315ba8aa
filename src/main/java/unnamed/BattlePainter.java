/*
 * Scene that draws the battle each frame through BattleImpl.render and, while the battle is active
 * and dirty, adds its UI overlay.
 */
package unnamed;

//========================================================================
//戦闘画面管理

public class BattlePainter implements Scene {
    BattleImpl battle;

    public BattlePainter(BattleImpl battle) {
        this.battle = battle;
    }

    @Override
    public void update(GameEngine scr) {
        // On the GL path, the viewport is reset to the full screen before rendering when the
        // overlay will be drawn. Otherwise a quad offset by half of sideWidth is drawn after
        // rendering.
        if (GameEngine.useGlGraphics) {
            if (this.battle != null && this.battle.isActive2() && this.battle.dirty) {
                if (scr.currentLayer instanceof Canvas3) {
                    ((Canvas3) scr.currentLayer).setViewport(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
                }
            }
            this.battle.render(scr);
        } else {
            this.battle.render(scr);
            //黒幕

            if (this.battle != null && this.battle.isActive2() && this.battle.dirty) {
                scr.currentLayer.drawQuad(0, this.battle.battleUi.sideWidth / 2, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight(), 0, -this.battle.battleUi.sideWidth / 2);
            }
        }

        if (this.battle != null && this.battle.isActive2() && this.battle.dirty) {
            this.battle.battleUi.drawOverlay();
        }

    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "BattlePaint";
    }
}
