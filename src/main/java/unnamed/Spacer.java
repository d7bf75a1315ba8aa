/*
 * Control whose constructors ignore their arguments and keep no state; the one-argument form drops
 * the given name.
 */
package unnamed;

public final class Spacer extends Control
{
  public Spacer() {
    this((String)null, 0);
  }
  public Spacer(String name) {
    this((String)null, 0);
  }
  public Spacer(String name, int style)
  {
    
  }
}
