/*
 * Paints a framed panel for a parent Element: a gradient title bar, separator lines, a border and
 * a corner sprite, plus a scroll bar at the right edge. The gradient texture is built once in the
 * constructor and released by reset.
 */
package unnamed;

public class StatusBarRenderer extends Layout2
{

    private final int colors[] = {
        53, 89, 85, 27, 58, 85
    };
    private Texture2 barImage;

    public StatusBarRenderer()
    {
        bounds = (new int[] {
            19, 4, 3, 13
        });
        barImage = CharUtil.createGradientTexture(13, colors[0], colors[1], colors[2], colors[3], colors[4], colors[5]);
    }

    @Override
    public void reset()
    {
        // After reset the texture is gone. paintChild checks for null and then draws the frame
        // without the gradient.
        barImage.delete();
        barImage = null;
    }

    @Override
    public void decorate(int left, int right, int top, Element parent, Canvas2 g)
    {
        // The scroll bar is 4 px wide, 10 px in from the parent's right edge, and starts 15 px
        // down. It is skipped when the parent is too short to leave a positive height.
        int x = (parent.posX + parent.getWidth()) - 6 - 4;
        int y = parent.posY + 15;
        int height = (parent.getHeight() - 15 - 1);
        if(height > 0)
            CharUtil.drawScrollBar(left, right, top, x, y, 4, height, g);
    }

    @Override
    public void paintChild(Element parent, Canvas2 g)
    {
        int width = parent.getWidth();
        int Height = parent.getHeight();
        int alpha = parent.getAlpha();
        if(width <= 0 || Height <= 0)
            return;
        g.setTranslation(parent.posX, parent.posY);
        if(barImage != null)
        {
            barImage.setAlpha(alpha);
            // Stretches the gradient across the title area, 1 px inside the frame, to a width of
            // width − 7.
            g.drawTextureTransformed(barImage, 1, 1, width - 6 - 1, barImage.getTexHeight(), 0, 0, 1, barImage.getTexHeight());
        }
        g.setMode(Colors.colorMoss);
        g.fillRect(0, 14, width - 6, 14);
        g.fillRect(width - 6 - 5, 15, width - 6 - 5, Height - 1);
        g.drawEllipse(0, 0, width - 6, Height - 1);
        g.drawTexture(Icons.spriteGroups[10][1], width - 6, 0);
        g.setTranslation(0, 0);
    }
}
