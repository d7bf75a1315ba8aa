/*
 * A Layout2 that frames a SelectList and draws its row dividers and scroll bar.
 */
package unnamed;

public class ListFrameRenderer extends Layout2 {
    public ListFrameRenderer() {
        bounds = new int[] { 1, 1, 1, 6 };
    }

    @Override
    public void reset() {}

    @Override
    public void decorate(int first, int second, int third, Element element, Canvas2 canvas) {
        // The scroll bar is 4 pixels wide, set 5 pixels in from the right edge and spanning the
        // height between the element's insets; nothing is drawn when the insets leave no height.
        int x = element.posX + element.getWidth() - 5;
        int y = element.posY + element.insetTop;
        int height = element.getHeight() - element.insetTop - element.insetBottom;
        if (height > 0) {
            MiscUtil.drawScrollBar(first, second, third, x, y, 4, height, canvas);
        }
    }

    @Override
    public void paintChild(Element element, Canvas2 canvas) {
        SelectList list = (SelectList) element;
        int width = element.getWidth();
        int height = element.getHeight();
        if (width > 0 && height > 0) {
            canvas.setTranslation(element.posX, element.posY);
            canvas.setMode(Canvas2.argbColor(44, 69, 57, element.getAlpha()));
            canvas.strokeRect(width - bounds[3], 0, bounds[3], height);
            canvas.setMode(UiTheme.colorLime);
            canvas.drawEllipse(0, 0, width - bounds[3], height - 1);
            canvas.drawEllipse(width - bounds[3], 0, bounds[3] - 1, height - 1);
            int rows = list.getVisibleCount();
            // Rows share the height less the top and bottom bounds: height 100 with 4 rows gives
            // (100 - 1 - 1 + 1) / 4 = 24, so dividers sit at y 24, 48 and 72.
            int rowHeight = (height - bounds[0] - bounds[1] + 1) / rows;
            for (int i = 1; i < rows; i++) {
                canvas.fillRect(1, i * rowHeight, width - bounds[3], i * rowHeight);
            }
            canvas.setTranslation(0, 0);
        }
    }
}
