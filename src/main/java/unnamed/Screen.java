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
}
