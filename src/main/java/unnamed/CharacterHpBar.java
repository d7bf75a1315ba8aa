/*
 * Draws a half-transparent 89 by 31 status frame for one actor, with a health bar, an energy bar,
 * their numbers, the name and two optional status icons. The bar textures are built once in the
 * constructor, and each paint draws them as regions cut to the computed widths. displayedHp holds
 * a lagging health value, so a red strip shows recent damage shrinking toward the real bar.
 * setUnit picks the actor, and paint also works with none. release frees both bar textures, after
 * which paint must not be called.
 */
package unnamed;

public class CharacterHpBar extends Element {
    private Texture2 frameImage;
    private Texture2 levelIcon, classIcon, hpBarImage, expBarImage;
    /**
     * Health value shown by the trailing red strip. It drains toward the real health a little on
     * each paint and jumps up at once on healing.
     */
    private int displayedHp;
    private Canvas2 hpBarCanvas, expBarCanvas;
    private Actor unit = null;
    /**
     * Set by callers. paint draws one pulse and then clears it, so it must be set again before
     * every paint to keep the frame flashing.
     */
    public boolean flashing;
    private int barCache = -1;

    public CharacterHpBar() {
        enabled = false;
        width = 89;
        height = 31;
        setAlpha(127);

        frameImage = SpriteBank.spriteGroups[2][1];
        levelIcon = SpriteBank.spriteGroups[2][3];
        classIcon = SpriteBank.spriteGroups[2][4];

        hpBarImage = Texture2.create(58, 3);
        hpBarCanvas = hpBarImage.getCanvas();
        MiscUtil.paintBar(hpBarImage, hpBarCanvas, ItemIds.paletteA);
        expBarImage = Texture2.create(58, 3);
        expBarCanvas = expBarImage.getCanvas();
        MiscUtil.paintBar(expBarImage, expBarCanvas, ItemIds.paletteB);
    }

    public void setUnit(Actor unit) {
        this.unit = unit;
    }

    @Override
    protected void paint(Canvas2 g) {
        g.setTranslation(posX, posY);
        frameImage.setAlpha(getAlpha());
        g.drawTextureRegion(frameImage, 0, 0, 0, 0, width, height);
        // Without a unit only the empty frame is drawn. The translation is reset here because the
        // normal end of paint is skipped.
        if (unit == null) {
            g.setTranslation(0, 0);
            return;
        }
        SpriteBank.sprite0.setAlpha(255);
        if (flashing) {
            // The pulse alpha follows half a sine wave each second: 64 at 0 ms, 192 at 500 ms, and
            // back to 64.
            int flashAlpha = (int) ((128f * MathUtil.sinDegrees((180 * (System.currentTimeMillis() % 1000)) / 1000))
                    + 64);
            ((BlendCanvas) g).fillColor(1, 255, flashAlpha);
            g.drawTextureRegion(frameImage, 0, 0, 0, 0, width, height);
            ((BlendCanvas) g).fillColor(0, 255, 0);
            flashing = false;
        }
        barCache = ItemIds.resolveTarget(unit, barCache,
                hpBarImage, hpBarCanvas);
        // Widths scale to 58 pixels. For example, health 30 of statCap 120 gives 30*58/120 = 14
        // pixels.
        int hpBarWidth = ((unit.getHealth() * 58) / unit.statCap);
        int expBarWidth = ((unit.energy * 58) / unit.statCapMax);
        // Any positive value keeps at least one pixel, so 1 health of 100 (58/100 = 0) still
        // shows.
        if (unit.getHealth() > 0 && hpBarWidth <= 0) {
            hpBarWidth = 1;
        }
        if (unit.energy > 0 && expBarWidth <= 0) {
            expBarWidth = 1;
        }
        // Drains by statCap/58 per paint, about one bar pixel: statCap 580 steps by 10. A statCap
        // below 58 steps by 1.
        if (displayedHp > unit.getHealth()) {
            int steps = unit.statCap / 58;
            if (steps <= 0) {
                steps = 1;
            }
            displayedHp -= steps;
        } else if (displayedHp < unit.getHealth()) {
            displayedHp = unit.getHealth();
        }
        int dispHpBarWidth = ((displayedHp * 58) / unit.statCap);
        if (displayedHp > 0 && dispHpBarWidth <= 0) {
            dispHpBarWidth = 1;
        }
        // Clamped so health above statCap, or below zero, cannot draw outside the 58-pixel bar
        // area.
        if (hpBarWidth < 0) {
            hpBarWidth = 0;
        } else if (hpBarWidth > 58) {
            hpBarWidth = 58;
        }
        if (expBarWidth < 0) {
            expBarWidth = 0;
        } else if (expBarWidth > 58) {
            expBarWidth = 58;
        }
        if (dispHpBarWidth < 0) {
            dispHpBarWidth = 0;
        } else if (dispHpBarWidth > 58) {
            dispHpBarWidth = 58;
        }
        // The red rectangle is drawn before the health texture, so only the part between real and
        // displayed health stays red.
        if (dispHpBarWidth > hpBarWidth) {
            g.setMode(g.opaqueColor(255, 0, 0));
            g.strokeRect(30, 18, dispHpBarWidth, 3);
        }
        frameImage.setAlpha(255);
        g.drawTextureRegion(hpBarImage, 30, 18, 0, 0, hpBarWidth, 3);
        g.drawTextureRegion(expBarImage, 30, 26, 0, 0, expBarWidth, 3);
        NumberRenderer.drawNumberSmall(unit.getHealth(), 86, 20, g);
        NumberRenderer.drawNumberSmall(unit.energy, 86, 28, g);
        g.drawTextureRegion(frameImage, 14, 14, 89, 0, 14, 8);
        g.drawTextureRegion(frameImage, 14, 23, 89, 8, 15, 8);
        g.setMode(Colors.colorWhite);
        if (!SystemData.instance.ready || ScreenshotHandler.instance.forced) {
            g.drawString(unit.displayName, 18, Colors.font.getAscent() + 1);
        }
        if (unit.animator.reset()) {
            if (unit.animator.hasFx()) {
                int Y = unit.animator.getFx().id;
                // Maps the effect id to a 12-pixel row of the level icon strip: 9 to row 3, 8 to
                // row 2, 7 to row 4, other ids below 100 to row 0, and 100 or above to row 1.
                Y = (Y == 9 ? 3 : Y == 8 ? 2 : Y == 7 ? 4 : (Y < 100 ? 0 : 1));
                g.drawTextureRegion(levelIcon, 1, 2, 0, Y * 12, 12, 12);
            }
        }
        if (PartyData.instance.hCount > 0) {
            // Uses row 1 of the class icon strip when chainIndex is 2, otherwise row 0.
            int Y = (unit.chainIndex == 2 ? 1 : 0);
            g.drawTextureRegion(classIcon, 1, 16, 0, Y * 12, 12, 12);
        }
        g.setTranslation(0, 0);
    }

    public Actor getUnit() {
        return unit;
    }

    /**
     * Ends both bar canvases before deleting their textures. The frame and icon sprites come from
     * SpriteBank and are left alone.
     */
    @Override
    public void release() {
        hpBarCanvas.end();
        hpBarCanvas = null;
        hpBarImage.delete();
        hpBarImage = null;
        expBarCanvas.end();
        expBarCanvas = null;
        expBarImage.delete();
        expBarImage = null;
        GameEngine.runGcIfAllowed();
    }
}
