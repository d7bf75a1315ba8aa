/*
 * Model whose two count queries return 0 for any input.
 */
package unnamed;

public class Counter extends Model {
  public int getCount() {
    return 0;
  }
  public int getCountAt(int index) {
    return 0;
  }

}
