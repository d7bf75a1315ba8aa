package unnamed;

public class CurrentFrame {
  /**
   * Static front for the engine renderer's current element and screen size.
   */
  public static final HostedElement getCurrent()
  {
    return GlEngine.instance.renderer.getCurrent();
  }
  public static final void setCurrent(HostedElement elem)
  {
    GlEngine.instance.renderer.setCurrent(elem);
  }
  public static final int getScreenWidth()
  {
    return GlEngine.instance.renderer.getScreenWidth();
  }
  public static final int getScreenHeight()
  {
    return GlEngine.instance.renderer.getScreenHeight();
  }
  // The same calls under their other names.
  public static final HostedElement getInstance()
  {
    return getCurrent();
  }
  public static final int getWidth()
  {
    return getScreenWidth();
  }
  public static final int getHeight()
  {
    return getScreenHeight();
  }

}
