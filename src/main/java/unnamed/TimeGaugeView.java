package unnamed;

/**
 * Draws a label frame that stretches horizontally to the element's width.
 */
public class TimeGaugeView extends Layout2 {
    private Texture2 frameImage;

    public TimeGaugeView() {
        super();
        // Region of this frame treated as the element's bounds; kept in step with the 36- and
        // 10-pixel caps drawn below.
        bounds = new int[] {1, 3, 40, 14};
        // Group 2 must already be loaded, or this constructor fails.
        frameImage = SpriteBank.spriteGroups[2][0];
    }
    @Override
    public void reset() {
    }
    @Override
    public void paintChild(Element element, Canvas2 canvas) {
      int boxWidth = element.getWidth();
      canvas.setTranslation(element.posX, element.posY);
      
      // Fill the middle when wider than the caps
      int stretch = ((boxWidth - 46) + 4);
      if (stretch > 0) {
        canvas.setMode(UiTheme.getFocusColor());
        canvas.strokeRect(36, 0, stretch, 13);
      }
      // Caps are drawn after the fill so they cover its ends.
      canvas.drawTextureRegion(frameImage, 0, 0, 0, 105, 36, 13);  // left cap
      canvas.drawTextureRegion(frameImage, boxWidth - 10, 0, 37, 105, 10, 13);  // right cap
      // Translation is reset so later drawing is not shifted by this element's position.
      canvas.setTranslation(0, 0);
    }
}
