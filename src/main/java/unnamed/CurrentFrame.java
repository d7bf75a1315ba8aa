/*
 * Static access to the engine renderer: the current element is read and written through its state,
 * and screen width and height come from its priority and depth.
 */
package unnamed;

public class CurrentFrame {
  public static final HostedElement getCurrent()
  {
    return GlEngine.instance.renderer.getState();
  }
  public static final void setCurrent(HostedElement elem)
  {
    GlEngine.instance.renderer.setState(elem);
  }
  public static final int getScreenWidth()
  {
    return GlEngine.instance.renderer.getPriority();
  }
  public static final int getScreenHeight()
  {
    return GlEngine.instance.renderer.getDepth();
  }

}
