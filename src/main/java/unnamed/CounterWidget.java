/*
 * Draws a numeric counter from regions of one texture. A small value of up to three digits sits
 * bottom right, left of a 31-px glyph. A larger primary value, or one wide glyph once that value
 * reaches 100, shrinks from triple size into place over 300 ticks. setValue stores both numbers
 * and restarts the animation only when the primary value changes. Each paint advances animTicks by
 * GameEngine.frameInterval, so animation speed follows frame timing. The canvas passed to paint
 * must be a BlendCanvas.
 */
package unnamed;

public class CounterWidget extends AnimatedWidget
{
  private int primaryValue, animTicks, displayValue;
  private Texture2 digitImages;
  
  public CounterWidget(Texture2 icons1)
  {
    super();
    digitImages = icons1;
    width = 115; height = 47;
    setDuration(300);
    setEdges(4, 8, 6, 0);
    visible = true;
    alwaysPaint = true;
    enabled = false;
  }
  
  @Override
  protected void paint(Canvas2 c)
  {
    c.setTranslation(posX, posY);
    int alpha;
    // In state 2 the whole widget fades through scaleByProgress; in any other state it is fully
    // opaque.
    if (getState() == 2)
      alpha = scaleByProgress(255);
    else alpha = 255;
    digitImages.setAlpha(alpha);
    c.drawTextureRegion(digitImages, width - 31, 24, 120, 23, 31, 23);
    int value = displayValue;
    // Digits are drawn right to left, 12 px each. With width 115, the value 57 draws 7 at x 72 and
    // 5 at x 60. The loop stops once the value is 0, so zero still draws one digit, and at most
    // three are drawn.
    int x = width - 31 - 12;
    for (int i = 0; i < 3; ++i) {
      c.drawTextureRegion(digitImages, x, 24, value % 10 * 12, 23, 12, 23);
      value /= 10;
      if (value == 0) break;
      x -= 12;
    }
    // animTicks*90/300 maps 0..300 ticks to 0..90 degrees, so progress eases from 0 to 255; at 150
    // ticks the angle is 45 and progress is about 180.
    int progress = (int)(255.0f * MathUtil.sinDegrees(animTicks * 90 / 300));
    int shift, scale;
    if (getState() != 1) {
      // At progress 0 the digits are offset 32 px and scaled 765/255, which is 3x; both reach 0
      // and 255 when progress hits 255.
      shift = (255 - progress) * 32 / 255;
      digitImages.setAlpha(progress * alpha / 255);
      scale = 255 + (255 - progress) * 2;
    } else { 
      digitImages.setAlpha(alpha);
      shift = 0; scale = 255;
    }
    if (animTicks < 300) animTicks += GameEngine.frameInterval;
    // While animating, passes after the first draw widened ghost copies between two fillColor
    // calls. For example, scale 255 and n 2 give spread 255*49*2/16/255 = 6.
    int passes = animTicks < 300 ? 5 : 1;
    BlendCanvas c2 = (BlendCanvas)c;
    for (int n = 0; n < passes; ++n) {
      if (n > 0) c2.fillColor(1, 255, 255 - progress);
      digitImages.setAlpha(alpha);
      int spread = 0;
      if (n > 0) spread = scale * 49 * n / 16 / 255;
      c.drawTextureTransformed(digitImages, 66 - n % 2 * spread, 0, spread + 49, 23, 220, 0, 49, 23);
      int digits = primaryValue;
      // Below 100, up to three 22-px digits go leftward from x 44-shift; otherwise a single
      // 54-px-wide region is drawn instead.
      if (this.primaryValue < 100) {
        int dx = 44 - shift;
        for (int i = 0; i < 3; ++i) {
          c.drawTextureTransformed(digitImages, dx, 0, scale * 22 / 255, scale * 23 / 255, digits % 10 * 22, 0, 22, 23);
          digits /= 10;
          if (digits == 0) break;
          dx -= 22;
        }
      } else {
        c.drawTextureTransformed(digitImages, 12 - shift, 0, scale * 54 / 255, scale * 23 / 255, 153, 23, 54, 23);
      }
      if (n > 0) c2.fillColor(0, 255, 0);
    }
    c.setTranslation(0, 0);
  }
  
  /**
   * When total equals the current primary value, the call does nothing, so base is ignored too.
   */
  public void setValue(int total, int base)
  {
    if (total != this.primaryValue) {
      this.primaryValue = total; this.displayValue = base;
      animTicks = 0;
    }
  }
  
}
