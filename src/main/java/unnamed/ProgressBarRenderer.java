/*
 * An overlay for the shop list that draws fixed row lines and column separators, plus two arrows
 * swinging beside the selected row.
 */
package unnamed;

public class ProgressBarRenderer extends Layout2 {
    private int scrollOffset;

    @Override
    public void reset() {}

    @Override
    public void paintChild(Element element, Canvas2 canvas) {
        SelectList list = (SelectList) element;
        int width = element.getWidth();
        int height = element.getHeight();
        canvas.setTranslation(element.posX, element.posY);
        canvas.setMode(UiTheme.colorMoss);
        for (int i = 0; i < 9; i++) {
            // Row lines fall at y 12, 27 and so on up to 132 for nine rows, matching the 15-pixel
            // pitch the arrows use.
            canvas.fillRect(0, i * 15 + 12,
                    list.getWidth() - list.insetRight, i * 15 + 12);
        }
        canvas.fillRect(119, 0, 119, element.getHeight() - 1);
        canvas.fillRect(121, 0, 121, element.getHeight() - 1);
        canvas.fillRect(156, 0, 156, element.getHeight() - 1);
        canvas.fillRect(158, 0, 158, element.getHeight() - 1);
        canvas.setMode(UiTheme.colorMoss);
        int edge = width - 4;
        width -= 4;
        height--;
        canvas.fillRect(edge, 0, width, height);
        if (list.getItemCount() > 0) {
            // The selection arrows swing with a half sine wave over 500 time units.
            int offset = -(int) (3.0F * MathUtil
                    .sin(scrollOffset % 500 * 180 / 500));
            int y = list.getRelativeIndex() * 15 + 15;
            canvas.drawTextureRegion(SpriteBank.spriteGroups[12][4], offset + 118, y, 0, 0, 5, 9);
            canvas.drawTextureRegion(SpriteBank.spriteGroups[12][4], 155 - offset, y, 5, 0, 5, 9);
            scrollOffset += GameEngine.frameInterval;
            // Restarts the animation if the counter overflows.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        canvas.setTranslation(0, 0);
    }
}
