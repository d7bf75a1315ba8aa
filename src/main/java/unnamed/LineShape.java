/*
 * Draws a shape between two points, relative to the element position, either with fillRect (mode
 * 0) or with MiscUtil.drawBorderRect (other modes), and sizes the element from the points when
 * constructed.
 */
package unnamed;

public class LineShape extends Element {
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int lineColor;
    private int drawMode;

    public LineShape(int x1, int y1, int x2, int y2, int color, int drawMode) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.lineColor = color;
        this.drawMode = drawMode;
        this.computeSize();
    }

    /**
     * The size is the inclusive span. Example: (2, 5) to (10, 5) gives w 9 and h 1, and mode 1
     * widens a zero-length axis to 3, giving h 3.
     */
    private void computeSize() {
        final int dx = x1 - this.x2;
        int w = (dx < 0 ? -dx : dx) + 1;
        final int dy = y1 - y2;
        int dyAbs;
        if (dy < 0) {
            dyAbs = -dy;
        } else {
            dyAbs = dy;
        }

        int h = dyAbs + 1;
        if (drawMode == 1) {
            if (x1 == x2) {
                w = 3;
            }

            if (y1 == y2) {
                h = 3;
            }
        }

        width = w;
        height = h;
    }

    @Override
    protected void paint(Canvas2 canvas) {
        canvas.setTranslation(posX, posY);
        canvas.setMode(lineColor);
        if (drawMode == 0) {
            canvas.fillRect(x1, y1, x2, y2);
        } else {
            MiscUtil.drawBorderRect(x1, y1, x2, y2, canvas);
        }

        canvas.setTranslation(0, 0);
    }
}
