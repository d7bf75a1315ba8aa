package unnamed;

public abstract class Screen extends HostedElement
{
  public Screen()
  {
    // Uses a delegate from the engine, so GlEngine.instance must be set first.
    this(GlEngine.instance.createDelegate());
  }
  public Screen(ViewDelegate delegate)
  {
    this.host = delegate;
    // Registers this screen with its delegate so the delegate can call back into it.
    this.host.setState(this);
  }
  public void onResize(int w, int h)
  {
  }
  public void onMessage(int i, String s)
  {
  }
  public void drawText(String s, int x, int y) {
    host.onEvent(s, x, y);
  }
  public void drawTextStyled(String s, int x, int y, int style) {
    host.onTrack(s, x, y, style);
  }
  
  public Canvas2 getCanvas() {
    // Drawing is only allowed while this screen is the current frame; otherwise an exception is
    // thrown.
    if(CurrentFrame.getCurrent() != this) {
      throw new RuntimeException("CurrentFrame is not this");
    }
    return host.getView();
  }
  public int getLayer() {
    return host.getWidth();
  }
  /** The width of the current frame (same as CurrentFrame.getScreenWidth). */
  public static int getScreenWidth() {
    return CurrentFrame.getScreenWidth();
  }
  /** The height of the current frame (same as CurrentFrame.getScreenHeight). */
  public static int getScreenHeight() {
    return CurrentFrame.getScreenHeight();
  }
  /** The current frame, which is a Screen while the game runs. */
  public static Screen getCurrent() {
    return (Screen) CurrentFrame.getCurrent();
  }
  /** The room the on-screen keys take right of the game canvas, in pixels; 0 without a key pad. */
  public static int getMarginRight() {
    android.view.View view = ((GameScreen) CurrentFrame.getCurrent().host).view;
    if (!(view instanceof KeyPadView)) {
      return 0;
    }
    return Math.max(0, view.getWidth() - ((KeyPadView) view).getBounds().right);
  }
  /** The room the on-screen keys take below the game canvas, in pixels; 0 without a key pad. */
  public static int getMarginBottom() {
    android.view.View view = ((GameScreen) CurrentFrame.getCurrent().host).view;
    if (!(view instanceof KeyPadView)) {
      return 0;
    }
    return Math.max(0, view.getHeight() - ((KeyPadView) view).getBounds().bottom);
  }
}
