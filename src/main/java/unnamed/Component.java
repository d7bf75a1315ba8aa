/*
 * Target whose lifecycle and input hooks are empty, with getFlags 0 and getParent null; getEmpty
 * obtains an instance from the engine's createHelper(-1).
 */
package unnamed;

public class Component implements Target {
  protected Component()
  {
  }
  
  public static Component getEmpty() {
    return GlEngine.instance.createHelper(-1);
  }
  public void onCreate()
  {
  }
  public void onKey(int key)
  {
  }
  public int getFlags() {
    return 0;
  }
  public Node getParent() {
    return null;
  }
  public void onDestroy() {
    
  }
  public void onScript(Script2 script)
  {
  }
  public void onSize(int width, int height)
  {
  }
}
