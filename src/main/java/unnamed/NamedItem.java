/*
 * HostedElement holding a key, name and title that starts empty; sendCommand is overridden with no
 * body, and getKey asks the engine instead of returning the key field.
 */
package unnamed;

public final class NamedItem extends HostedElement
{
  public String title;
  public int key;
  public String name;
  public NamedItem(int key0, String name0)
  {
    this.title = "";
    this.key = key0;
    this.name = name0;
  }
  public int getKey(){
    return GlEngine.instance.getFeatureLevel(this);
  }
  public void setTitle(String s)
  {
    this.title = s;
  }
  @Override
  public void sendCommand(int i, String s)
  {
    
  }
  
}
