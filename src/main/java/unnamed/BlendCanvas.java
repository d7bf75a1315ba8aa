/*
 * Adds channel-by-channel colour blending to Canvas2; fillColor does nothing here.
 */
package unnamed;

public class BlendCanvas extends Canvas2
{
  protected BlendCanvas()
  {
    super();
  }
  
  /**
   * Mixes bytes 2, 1 and 0 of col1 and col2 as (c1*(255-alpha) + c2*alpha)/255 and forces the
   * fourth packed byte to 255, so alpha 0 gives col1's channels and 255 gives col2's; for example
   * c1=200, c2=100, alpha=51 gives (40800+5100)/255 = 180.
   */
  public static int blendColor(int col1, int col2, int alpha)
  {
    return GlUtil.packBytes(
        ((GlUtil.getByte2(col1) * (255 - alpha)) + (GlUtil.getByte2(col2) * alpha)) / 255, 
        ((GlUtil.getByte1(col1) * (255 - alpha)) + (GlUtil.getByte1(col2) * alpha)) / 255,
        ((GlUtil.getByte0(col1) * (255 - alpha)) + (GlUtil.getByte0(col2) * alpha)) / 255,
        255);
  }
  
  public void fillColor(int col, int alpha, int dithLevel) {
    
  }
}
