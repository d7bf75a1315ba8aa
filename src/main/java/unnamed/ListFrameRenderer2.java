/*
 * Decorates list elements. paintChild draws a stretched gradient strip, row separators for a
 * SelectList, an outline and a divider line at the right inset. decorate draws a framed scroll bar
 * inside that right inset. The gradient texture is made in the constructor and freed by reset,
 * after which paintChild skips the gradient but still draws every line.
 */
package unnamed;

public class ListFrameRenderer2 extends Layout2
{
  private final int[] borderColor = new int[] { 53, 89, 85, 27, 58, 85 };
  private final int[] frameColor = new int[] { 26, 58, 84 };
  private Texture2 frameImage;
  
  public ListFrameRenderer2()
  {
    super();
    bounds = new int[] { 15, 1, 11, 4 };
    frameImage = MiscUtil.createGradientTexture(13,
        borderColor[0], borderColor[1], borderColor[2], borderColor[3], borderColor[4], borderColor[5]);
  }
  
  @Override
  public void reset()
  {
    frameImage.delete(); frameImage = null;
  }
  
  @Override
  public void decorate(int w, int h, int s, Element content, Canvas2 c)
  {
    // The scroll area fills the right inset less 1 px on each side. For example, posX 10, width
    // 240 and insetRight 8 give x 243 and width 6.
    int posX = content.posX + content.getWidth() - content.insetRight + 1;
    int posY = content.posY + content.insetTop; 
    int width = content.insetRight - 2;
    int height = content.getHeight() - content.insetTop - 1;
    // Nothing is drawn when insetTop leaves no height below it.
    if (height > 0) {
      c.setMode(Canvas2.opaqueColor(frameColor[0], frameColor[1], frameColor[2]));
      c.strokeRect(posX, posY, width, height);
      MiscUtil.drawScrollBar(w, h, 0, posX, posY, width, height, c);
    }
  }
  
  @Override
  public void paintChild(Element content, Canvas2 c)
  {
    int w, h, i, offset;
    w = content.getWidth(); h = content.getHeight();
    int alpha = content.getAlpha();
    if (w > 0 && h > 0) {
      c.setTranslation(content.posX, content.posY);
      if (this.frameImage != null) {
        this.frameImage.setAlpha(alpha);
        // Only the first 1-px column of the gradient is sampled and stretched across w-1 pixels at
        // the texture's own height.
        c.drawTextureTransformed(frameImage,   1, 1, w - 1, this.frameImage.getTexHeight(), 0, 0, 1, this.frameImage.getTexHeight());
      }
      c.setMode(Colors.colorMoss);
      // The first separator sits one pixel above the content top inset, and each later row adds
      // one item step.
      offset = content.insetTop - 1;
      c.fillRect(0, offset, w - 1, offset);
      if (content instanceof SelectList) {
        int step = ((SelectList)content).getItemStep();
        // Starting at 1 draws one fewer separator than visible rows, because row 0's line is
        // already the one at offset.
        for (i = 1; i < ((SelectList)content).getVisibleCount(); ++i)
          c.fillRect(0, offset + i * (step), content.getWidth() - content.insetRight, offset + i * (step));
      }
      c.drawEllipse(0, 0, w - 1, h - 1);
      // Marks the left edge of the right inset, the strip that decorate fills with the scroll bar.
      c.fillRect(w - content.insetRight, content.insetTop, w - content.insetRight, h - 1);
      c.setTranslation(0, 0);
    }
  }
  
}
