package unnamed;

/**
 * Control whose item methods do nothing: count 0, items null, nothing selected, and addItem and
 * select change nothing.
 */
public final class ListBox extends Control
{
  public ListBox(int elements)
  {
    
  }
  public int getCount() {
    return 0;
  }
  public void addItem(String str) {
    
  }
  public String getItem(int index) {
    return null;
  }
  public boolean isSelected(int index) {
    return false;
  }
  public void select(int index) {
    
  }

}
