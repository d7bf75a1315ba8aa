/*
 * Draws a framed scroll-bar track 5 px wide at the element's right edge, offset left by offsetX,
 * spanning the height between insets; reset and paintChild do nothing.
 */
package unnamed;

public class VerticalDividerRenderer extends Layout2
{
  public VerticalDividerRenderer()
  {
    super();
  }
  
  public int offsetX;
  
  @Override
  public void reset() { }
  
  @Override
  public void decorate(int s, int h, int w, Element v, Canvas2 c)
  {
    int bottom = v.getHeight() - v.insetTop - v.insetBottom;
    int x = v.posX + v.getWidth() - 5 - offsetX;
    int y = v.posY;
    y += v.insetTop;
    if (bottom > 0) {
      c.setMode(Canvas2.argbColor(44, 69, 57, 255));
      c.strokeRect(x, y, 5, bottom);
      c.setMode(Colors.colorLime);
      c.drawEllipse(x, y, 4, bottom - 1);
      ++y;
      // The thumb sits 1 px inside the track: 3 px wide and bottom-2 tall.
      MiscUtil.drawScrollBar(s, h, 0, x + 1, y, 3, bottom - 2, c);
    }
  }
  
  @Override
  public void paintChild(Element v, Canvas2 c)
  { }
  
}
