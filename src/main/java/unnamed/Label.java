/*
 * Control whose named constructor ignores its argument; the default one passes null.
 */
package unnamed;

public final class Label extends Control
{
  public Label() {
    this((String)null);
  }
  public Label(String name)
  {
    
  }
}
