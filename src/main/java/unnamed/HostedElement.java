package unnamed;

public abstract class HostedElement
{
  public ViewDelegate host;
  public void sendCommand(int i, String s)
  {
    this.host.onMessage(i, s);
  }
  /**
   * Reads the delegate's height value; getHeight below reads its depth.
   */
  public final int getWidth()
  {
    return this.host.getHeight();
  }
  public final int getHeight()
  {
    return this.host.getDepth();
  }
}
