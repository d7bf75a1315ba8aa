/*
 * Wraps raw byte data, but the constructor ignores it and getSprite returns null.
 */
package unnamed;

public class Asset
{
  protected Asset(byte[] data)
  {
  }
  public Sprite getSprite() {
    return null;
  }
}
