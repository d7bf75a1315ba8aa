/*
 * Paints an element as an outlined rectangle in a stored colour, measured through
 * AnimatedWidget.measureScaled so scale-in and scale-out animations shrink the outline about its
 * centre.
 */
package unnamed;

public class ColorBackground extends Layout2 {
    public int color;

    public ColorBackground() {
        this.bounds = new int[]{1, 1, 4, 4};
        this.color = UiTheme.getHashSeed();
    }

    @Override
    public void reset() {
    }

    @Override
    public void paintChild(Element item, Canvas2 canvas) {
        final int[] bounds = new int[4];
        AnimatedWidget.measureScaled(bounds, item);
        // Nothing is drawn once the box scales to zero size.
        if (bounds[2] > 0 && bounds[3] > 0) {
            canvas.setTranslation(item.posX, item.posY);
            // Only the low 24 bits of color are used; alpha comes from the item.
            int red = (this.color >> 16) & 0xFF;
            int green = (this.color >> 8) & 0xFF;
            int blue = (this.color & 0xFF);
            canvas.setMode(Canvas2.argbColor(red, green, blue, item.getAlpha()));
            canvas.strokeRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            canvas.setTranslation(0, 0);
        }

    }
}
