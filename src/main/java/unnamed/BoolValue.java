/*
 * Stores a boolean in the inherited int as 1 or 0 and marks it changed.
 */
package unnamed;

public class BoolValue extends ValueHolder {
   public void setBoolValue(boolean value) {
      this.changed = true;
      this.intValue = !value ? 0 : 1;
   }

   public boolean getBoolValue() {
      return this.intValue != 0;
   }
}
