/*
 * Base painter loaded through the engine's openAsset; paint returns null, onMeasure does nothing,
 * and isSupported returns false for any feature.
 */
package unnamed;

public class Painter
{
  protected Painter()
  {
    
  }
  protected Painter(String name) {
    
  }
  public static Painter load(String path) {
    return GlEngine.instance.openAsset(path);
  }
  public Asset paint(Screen screen, int externalWidth, int externalHeight, int availableWidth, int availableHeight) {
    return null;
  }
  public void onMeasure(int availableWidth, int availableHeight) {
    
  }
  public boolean isSupported(int feature) {
    return false;
  }
}
