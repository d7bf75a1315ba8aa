/*
 * Width and height pair, obtained through engine factories, that also answers text metrics. In
 * this class every metric is 0 except the default height of 12. The alias methods at the end
 * forward to those base metrics, so overriding the base ones changes the aliases too.
 */
package unnamed;

public class Size {
  /**
   * Together with height, the only state compared by equals; only the two-argument constructor
   * sets these fields, so the default one leaves both 0.
   */
  int width;
  int height;
  protected Size() {
    
  }
  protected Size(int w, int h) {
    width = w;
    height = h;
  }
  public static Size forIndex(int index) {
    return GlEngine.instance.createConfigFor(index);
  }
  public static Size of(int w, int h) {
    return GlEngine.instance.createConfig(w, h);
  }
  public static Size empty() {
    return GlEngine.instance.getDefaultConfig();
  }
  public int getMinWidth() {
    return 0;
  }
  public int measureWidth(String s) {
    return 0;
  }
  public int measureWidthStyled(String s, int fontId, int fontStyle, int fontSize) {
    return 0;
  }
  public int getMinHeight() {
    return 0;
  }
  public int measureHeight(String s) {
    return measureWidth(s);
  }
  /**
   * The one nonzero metric here, 12, which measureDefaultHeight and the height aliases return.
   */
  public int getDefaultHeight() {
    return 12;
  }
  /**
   * Ignores s, so every string gets the same height as getDefaultHeight.
   */
  public int measureDefaultHeight(String s) {
    return getDefaultHeight();
  }
  /**
   * The instanceof test makes null and non-Size objects unequal; Size(3, 4) equals another Size(3,
   * 4) but not Size(4, 3).
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Size ? width == ((Size)o).width && height == ((Size)o).height : false;
  }
  // the names the text code uses: the ascent is getMinWidth, the descent getMinHeight, the
  // height getDefaultHeight and a string's width measureWidth
  public int getAscent() {
    return getMinWidth();
  }
  /**
   * Maps to getMinWidth, the same as getAscent.
   */
  public int getBaseline() {
    return getMinWidth();
  }
  public int getHeight() {
    return getDefaultHeight();
  }
  public int height() {
    return getDefaultHeight();
  }
  public int getLineHeight() {
    return getDefaultHeight();
  }
  public int lineHeight() {
    return getDefaultHeight();
  }
  public int size() {
    return getDefaultHeight();
  }
  public int stringWidth(String s) {
    return measureWidth(s);
  }
  public int textWidth(String s) {
    return measureWidth(s);
  }
}
