/*
 * Paints an element as a 13-pixel-high bar with a 10-pixel end cap on each side and a
 * focus-colored fill between them. While an AnimatedWidget opens (state 1) or closes (state 2),
 * the width eases along a sine curve between 20 pixels and full width, and the bar stays centered.
 */
package unnamed;

public class SlideEdgeRenderer extends Layout2 {
    private Texture2 edgeImage;

    public SlideEdgeRenderer() {
        bounds = new int[]{1, 0, 10, 10};
        edgeImage = SpriteBank.spriteGroups[2][0];
    }

    @Override
    public void reset() {
    }

    @Override
    public void paintChild(Element element, Canvas2 g) {
        int width = element.getWidth();
        int offset = 0;
        g.setTranslation(element.posX, element.posY);
        if (element instanceof AnimatedWidget) {
            AnimatedWidget widget = (AnimatedWidget) element;
            if (widget.getState() != 0) {
                // openRatio runs from 20 to 100. For width 100 at ratio 60: 80*60/100 + 20 = 68,
                // giving offset 16.
                int openRatio = (int) (80f * MathUtil.sinDegrees((widget.getElapsed() * 90)
                        / widget.getDuration())) + 20;
                if (widget.getState() == 1) {
                    width = ((width - 20) * openRatio) / 100 + 20;
                } else if (widget.getState() == 2) {
                    width = ((width - 20) * (100 - openRatio)) / 100 + 20;
                }
                offset = (element.getWidth() - width) / 2;
            }
        }

        // Render the content window
        int w = (width - 20) + 8;
        // The fill spans from 6 pixels in to 6 pixels before the right end, so 4 pixels of it lie
        // under each cap.
        if (w > 0) {
            int color = Colors.getFocusColor();
            g.setMode(color);
            g.strokeRect(offset + 6, 0, w, 13);
        }
        g.setStroke(1);
        g.drawTextureRegion(edgeImage, offset, 0, 37, 105, 10, 13);
        g.setStroke(0);
        g.drawTextureRegion(edgeImage, (offset + width) - 10, 0, 37, 105, 10, 13);
        g.setTranslation(0, 0);
    }
}
