/*
 * HostedElement whose caption, widget and layout methods do nothing.
 */
package unnamed;

public class Panel extends HostedElement
{
  public void setCaption(String caption) {
    
  }
  public void addWidget(Control child) {
    
  }
  public void addLayout(Layout tag) {
    
  }
}
