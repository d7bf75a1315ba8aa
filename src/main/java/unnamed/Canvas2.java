/*
 * Drawing surface API whose drawing, state and pixel methods have empty bodies in this class, with
 * getPixel returning 0 and the pixel reads returning null. The static helpers build packed colours
 * through GlUtil.packBytes, taking channels in the order of their r, g, b, a parameters, and
 * BlendCanvas adds blending on top. Subclasses are expected to give the instance methods real
 * behaviour.
 */
package unnamed;

public class Canvas2
{
  protected Canvas2()
  {
  }
  /**
   * Maps ids 0 to 15 to fixed colours with the fourth byte always 255. Ids 0 and 2 to 7 use only
   * the channel values 0 and 255, id 1 packs (0, 125, 197), ids 8 to 14 mix 0 and 128, and id 15
   * packs 192 in every channel. For example, id 9 packs (0, 0, 128, 255).
   */
  public static int colorById(int id)
  {
    switch(id) {
      case 0:
        return GlUtil.packBytes(
                                0, 
                                0, 
                                0, 
                                255);
      case 1:
        return GlUtil.packBytes(
                                0, 
                                125, 
                                197, 
                                255);
      case 2:
        return GlUtil.packBytes(
                                0, 
                                255, 
                                0, 
                                255);
      case 3:
        return GlUtil.packBytes(
                                0, 
                                255, 
                                255, 
                                255);
      case 4:
        return GlUtil.packBytes(
                                255, 
                                0, 
                                0, 
                                255);
      case 5:
        return GlUtil.packBytes(
                                255, 
                                0, 
                                255, 
                                255);
      case 6:
        return GlUtil.packBytes(
                                255, 
                                255, 
                                0, 
                                255);
      case 7:
        return GlUtil.packBytes(
                                255, 
                                255, 
                                255, 
                                255);
      case 8:
        return GlUtil.packBytes(
                                128, 
                                128, 
                                128, 
                                255);
      case 9:
        return GlUtil.packBytes(
                                0, 
                                0, 
                                128, 
                                255);
      case 10:
        return GlUtil.packBytes(
                                0, 
                                128, 
                                0, 
                                255);
      case 11:
        return GlUtil.packBytes(
                                0, 
                                128, 
                                128, 
                                255);
      case 12:
        return GlUtil.packBytes(
                                128, 
                                0, 
                                0, 
                                255);
      case 13:
        return GlUtil.packBytes(
                                128, 
                                0, 
                                128, 
                                255);
      case 14:
        return GlUtil.packBytes(
                                128, 
                                128, 
                                0, 
                                255);
      case 15:
        return GlUtil.packBytes(
                                192, 
                                192, 
                                192, 
                                255);
    }
    // Any id outside 0..15, including negatives, ends here; the message carries the rejected id,
    // so colorById(16) fails with "inv_col_id:16".
    throw new RuntimeException("inv_col_id:" + id);
  }
  /**
   * Same packing as argbColor with the fourth byte fixed at 255; the values are passed through
   * unchecked, so callers must keep each in 0..255.
   */
  public static int opaqueColor(int r, int g, int b) {
    return GlUtil.packBytes(r, g, b, 255);
  }
  /**
   * The values go straight to packBytes with no clamping or range check.
   */
  public static int argbColor(int r, int g, int b, int a) {
    return GlUtil.packBytes(r, g, b, a);
  }
  /**
   * Always 0 in this class, whatever the coordinates.
   */
  public int getPixel(int x, int y)
  {
    return 0;
  }
  /**
   * Empty here, as is end; this class keeps no state between the two.
   */
  public void begin()
  {
  }
  public void setMode(int mode)
  {
  }
  public void drawPoint(int x, int y, int halfdx, int halfdy)
  {
  }
  public void drawQuad(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
  }
  public void drawString(String s, int x, int y)
  {
  }
  public void setSize(Size s)
  {
  }
  public void drawTexture(Texture2 select, int x, int y)
  {
  }
  public void drawTextureRegion(Texture2 transform, int x, int y, int tl, int tr, int bl, int br)
  {
  }
  public void drawTextureTransformed(Texture2 tex, int sx, int sy, int sw, int sh, int x, int y, int w, int h)
  {
  }
  public void setAntialias(boolean flag)
  {
  }
  public void drawChars(char[] dat, int x, int y, int width, int height)
  {
  }
  public void drawPixels(int[] dat, int[] dat2, int x)
  {
  }
  public void drawPixelsAt(int[] dat, int[] dat2, int x, int y)
  {
  }
  /**
   * Ignores the dat buffer and returns null, so callers cannot rely on getting the array back.
   */
  public int[] readPixels(int x, int y, int width, int height, int[] dat, int off)
  {
    return null;
  }
  public void end()
  {
  }
  public void setStroke(int style)
  {
  }
  public void setTranslation(int x, int y)
  {
  }
  public void setTransform(int trans, int rot, int scale)
  {
  }
  public void rotate(int angle, int x, int y, int z)
  {
  }
  public void setClip(int x, int y, int width, int height, int rtlx, int rtly)
  {
  }
  public void setDither(boolean flag)
  {
  }
  public void writePixels(int[] dat, int[] dat2, int x)
  {
  }
  public void writePixelsAt(int[] dat, int[] dat2, int x, int y)
  {
  }
  /**
   * Behaves like readPixels here: nothing is written into dat, and null is returned.
   */
  public int[] getPixelsInto(int x, int y, int width, int height, int[] dat, int off)
  {
    return null;
  }
  public void flush()
  {
  }
  public void fillRect(int x, int y, int width, int height)
  {
  }
  public void copyArea(int x, int y, int width, int height, int[] dat, int off) {
  }
  public void drawEllipse(int x, int y, int width, int height)
  {
  }
  public void copyPixels(int x, int y, int width, int height, int[] dat, int off)
  {
  }
  public void strokeRect(int x, int y, int width, int height) {
  }
  public void clearRect(int x, int y, int width, int height) {
  }
  // The same drawing calls under their older names.
  public void setColor(int color) { setMode(color); }
  public void drawRect(int x, int y, int width, int height) { drawEllipse(x, y, width, height); }
}
