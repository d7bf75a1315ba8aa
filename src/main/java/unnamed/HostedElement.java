package unnamed;

public abstract class HostedElement
{
  public ViewDelegate host;
  public void sendCommand(int i, String s)
  {
    this.host.onMessage(i, s);
  }
  /**
   * Sets the label of soft key i (0 left, 1 right) by passing it to the host.
   */
  public void onCommand(int i, String s)
  {
    sendCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void setSoftkeyLabel(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void showAt(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void setLabel(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void setLine(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void setStatusText(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void setMessage(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void showMessage(int i, String s)
  {
    onCommand(i, s);
  }
  /** Same as onCommand: the label of soft key i. */
  public void playSound(int i, String s)
  {
    onCommand(i, s);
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
