/*
 * Scrolls wrapped text upward, credits style. setText wraps to screen width minus 24. show starts
 * the block just below the screen bottom, and each paint draws visible lines with a shadow and
 * then moves them up by scrollSpeed. update sets that speed to ten times the base while input 22
 * is held.
 */
package unnamed;

public class ScrollingTextPanel extends ObservableView
{
  private float scrollOffset, scrollSpeed;
  
  private String[] lines = null;
  
  private String[][] fontTable = UiStrings.getStrings(21);
  
  // Height of screen
  private int viewHeight = CurrentFrame.getScreenHeight();
  private int lineGap = 4;
  private float baseSpeed = 1.5f;
  
  public void setText(String text)
  {
    lines = MiscUtil.wrapText(text, CurrentFrame.getScreenWidth() - 24);
  }
  
  @Override
  protected void paint(Canvas2 canvas)
  {
    if (lines != null) {
      for (int i = 0; i < lines.length; i++)
      {
        int lineHeight = Colors.font.getLineHeight() + lineGap;
        int lineX = 12;
        int lineY = i * lineHeight + (int) scrollOffset;
        // Only lines at least partly inside the view are drawn.
        if (0 - lineHeight < lineY && lineY < viewHeight) {
          MiscUtil.drawShadowText(lines[i], lineX, lineY + Colors.font.getBaseline(), Colors.colorWhite, Colors.colorDarkGray, canvas);
        }
      }
      // The move happens per paint call, so scroll speed follows frame rate.
      scrollOffset -= scrollSpeed;
    }
  }
  
  @Override
  protected void update()
  {
    if (InputState.instance.isHeld(22)) {
      scrollSpeed = baseSpeed * 10;
    } else {
      scrollSpeed = baseSpeed;
    }
  }
  
  public boolean isRunning()
  {
    // With no text set, the panel counts as still running. For 10 lines of height 16 plus gap 4,
    // it stops once scrollOffset drops below -200.
    if (lines == null) {
      return true;
    }
    return !(scrollOffset < -(lines.length * (Colors.font.getLineHeight() + lineGap)));
  }
  
  @Override
  public void show()
  {
    scrollOffset = (float) viewHeight;
    scrollSpeed = baseSpeed;
    enabled = true;
    super.show();
    MiscUtil.setLabels("", fontTable[0][0]);
  }
  
}
