/*
 * A Layout2 that outlines a list and draws a 2-pixel scroll bar just inside its right edge.
 */
package unnamed;

public class ScrollBarRenderer extends Layout2 {
    private final int[] colors = { 26, 58, 84 };

    public ScrollBarRenderer() {
        bounds = new int[] { 13, 1, 11, 5 };
    }

    @Override
    public void reset() {}

    @Override
    public void decorate(int first, int second, int third, Element element, Canvas2 canvas) {
        int x = element.posX + element.getWidth() - 3;
        int y = element.posY + 1;
        int barHeight = element.getHeight() - 2;
        int alpha = element.getAlpha();
        if (barHeight > 0) {
            // The track takes its tint from colors and the element's own alpha, so it fades with
            // the list.
            canvas.setMode(Canvas2.argbColor(colors[0], colors[1], colors[2], alpha));
            canvas.strokeRect(x, y, 2, barHeight);
            MiscUtil.drawScrollBar(first, second, third, x, y, 2, barHeight, canvas);
        }
    }

    @Override
    public void paintChild(Element element, Canvas2 canvas) {
        int width = element.getWidth();
        int height = element.getHeight();
        if (width > 0 && height > 0) {
            canvas.setTranslation(element.posX, element.posY);
            // Width and height are reduced by one so the outline ends on the element's last pixel.
            width--;
            height--;
            canvas.drawEllipse(0, 0, width, height);
            canvas.setTranslation(0, 0);
        }
    }
}
