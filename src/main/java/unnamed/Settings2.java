/*
 * Static facade that forwards every call to the engine's properties object under different names:
 * setLevelAt calls setRange, setFlag calls setVisible and getMaxLevel returns getCount.
 */
package unnamed;

public class Settings2 {
  public static final void setLevel(int level) {
    GlEngine.instance.properties.setLevel(level);
  }
  public static void setLevelAt(int id, int level) {
    GlEngine.instance.properties.setRange(id, level);
  }
  public static void setEnabled(boolean flag) {
    GlEngine.instance.properties.setEnabled(flag);
  }
  public static boolean isEnabled() {
    return GlEngine.instance.properties.isEnabled();
  }
  public static int getLevel() {
    return GlEngine.instance.properties.getLevel();
  }
  public static void setFlag(boolean flag) {
    GlEngine.instance.properties.setVisible(flag);
  }
  public static int getMaxLevel() {
    return GlEngine.instance.properties.getCount();
  }
}
