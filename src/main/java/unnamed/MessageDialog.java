/*
 * Shows a centered 240x90 box with a title image, a title and body text line, and a button image,
 * and brings those three parts in one after another. paint both draws and advances the animation.
 * alpha[] holds each part's remaining fade and slide, and done[] marks the parts that have reached
 * zero. After that, elapsed2 sums GameEngine.frameInterval until it passes 3000, and the dialog
 * hides itself. Sprite group 18 is loaded by the constructor and unloaded by release.
 */
package unnamed;

public class MessageDialog extends AnimatedWidget {
    private int elapsed2;
    private boolean[] done;
    /**
     * One entry per part: title image (0), both labels (1), button image (2). The drawn alpha is
     * 255 - |value| and the slide is value*32/255 px, so 255 means hidden and shifted 32 px, and 0
     * means fully shown in place.
     */
    private int[] alpha;
    private int mode;
    private Texture2[] sprites;
    private TextLabel2 titleField;
    private TextLabel2 bodyField;

    public MessageDialog(final String title, final String body, final int mode) {
        this.done = new boolean[3];
        this.alpha = new int[3];
        this.mode = mode;
        SpriteBank.loadGroup(18);
        this.sprites = SpriteBank.spriteGroups[18];
        this.titleField = new TextLabel2(title, UiTheme.font.stringWidth(title), UiTheme.font.getHeight(), true, false);
        this.bodyField = new TextLabel2(body, UiTheme.font.stringWidth(body), UiTheme.font.getHeight(), true, false);
        this.width = 240;
        this.height = 90;
        this.posX2 = (CurrentFrame.getScreenWidth() - this.width) / 2;
        this.posY2 = (CurrentFrame.getScreenHeight() - this.height) / 2;
        this.visible = true;
        this.alwaysPaint = true;
        this.setDuration(1000);
        this.setEdges(5, 0, 6, 0);
        this.resetToStart();
        for (int i = 0; i < 3; ++i) {
            this.alpha[i] = 255;
        }
    }

    @Override
    protected void paint(final Canvas2 canvas) {
        final int[] measured = new int[4];
        AnimatedWidget.measureScaled(measured, this);
        final int x = measured[0] + this.posX;
        final int measuredW = measured[2];
        if (measuredW > 0) {
            final int fade = this.scaleByProgress(255);
            // The backdrop reaches at most alpha 192; for example, fade 128 gives 96.
            canvas.setMode(Canvas2.argbColor(0, 0, 0, fade * 192 / 255));
            canvas.strokeRect(x, this.posY, measuredW, this.height);
            this.sprites[1].setAlpha(fade);
            int capW = this.sprites[1].getTexWidth();
            final int capH = this.sprites[1].getTexHeight();
            // Corner caps are cropped to half the measured width so the left and right caps never
            // overlap while the box is narrow.
            if (capW > measuredW / 2) {
                capW = measuredW / 2;
            }
            canvas.setStroke(3);
            canvas.drawTextureRegion(this.sprites[1], x + measuredW - capW, this.posY2 + this.height
                    - capH, 0, 0, capW, capH);
            canvas.setStroke(1);
            canvas.drawTextureRegion(this.sprites[1], x + measuredW - capW, this.posY2, 0, 0, capW, capH);
            canvas.setStroke(2);
            canvas.drawTextureRegion(this.sprites[1], x, this.posY2 + this.height
                    - capH, 0, 0, capW, capH);
            canvas.setStroke(0);
            canvas.drawTextureRegion(this.sprites[1], x, this.posY2, 0, 0, capW, capH);
            if (this.getState() == 0) {
                // Fades the three parts in one after another, then closes after a delay.
                if (!this.done[2]) {
                    int idx = 0;
                    for (int s = 0; s < 3; ++s) {
                        if (!this.done[s]) {
                            idx = s;
                            break;
                        }
                    }
                    // Each step removes alpha*frameInterval/200, so the fade slows near zero. With
                    // frameInterval 33, a value of 255 loses 42, while 5 loses 0; that 0 is raised
                    // to 1 so the part still finishes.
                    final int delta = this.alpha[idx] * GameEngine.frameInterval * 1
                            / 2 / 100;
                    int amount = delta;
                    if (delta <= 0) {
                        amount = 1;
                    }
                    final int[] alpha = this.alpha;
                    final int n = idx;
                    alpha[n] -= amount;
                    if (this.alpha[idx] <= 0) {
                        this.done[idx] = true;
                    }
                } else {
                    this.elapsed2 += GameEngine.frameInterval;
                    if (this.elapsed2 > 3000) {
                        this.hide();
                    }
                }
            }
            // In state 2 the parts follow the overall fade instead. -(255 - fade) makes the drawn
            // alpha equal fade and flips the slide: fade 128 gives -127, a 15 px shift the other
            // way.
            if (this.getState() == 2) {
                for (int j = 0; j < 3; ++j) {
                    this.alpha[j] = -(255 - fade);
                }
            }
            final int titleX = (this.width - 114) / 2 + x;
            final int titleY = this.posY2 + 10;
            this.sprites[0].setAlpha(255 - Math.abs(this.alpha[0]));
            canvas.drawTextureRegion(this.sprites[0], this.alpha[0] * 32 / 255 + titleX,
                    titleY, 0, 0, 114, 19);
            // The labels are centered on the screen, not on x: the title sits just above the
            // middle and the body 3 px below it.
            this.titleField.posX = (CurrentFrame.getScreenWidth() - this.titleField.width)
                    / 2;
            this.titleField.posY = CurrentFrame.getScreenHeight() / 2
                    - this.titleField.height;
            this.bodyField.posX = (CurrentFrame.getScreenWidth() - this.bodyField.width)
                    / 2;
            this.bodyField.posY = CurrentFrame.getScreenHeight() / 2 + 3;
            this.titleField.setAlpha(255 - Math.abs(this.alpha[1]));
            this.bodyField.setAlpha(255 - Math.abs(this.alpha[1]));
            this.titleField.draw(canvas);
            this.bodyField.draw(canvas);
            // Mode 0 uses the 65 px button image at the sprite's left edge; any other mode uses
            // the 74 px one after it. Both come from row 19.
            int srcX = 65;
            int srcW = 74;
            if (this.mode == 0) {
                srcX = 0;
                srcW = 65;
            }
            final int dstX = (this.width - srcW) / 2 + x;
            final int dstY = this.posY2 + this.height - 14 - 8;
            this.sprites[0].setAlpha(255 - Math.abs(this.alpha[2]));
            // The button's slide is subtracted, so it comes in from the left while the title comes
            // in from the right.
            canvas.drawTextureRegion(this.sprites[0], dstX - this.alpha[2] * 32 / 255, dstY, srcX, 19,
                    srcW, 14);
        }
    }

    @Override
    public void release() {
        super.release();
        this.titleField.release();
        this.bodyField.release();
        SpriteBank.unloadGroup(18);
    }
}
