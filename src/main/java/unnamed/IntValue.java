/*
 * Stores an int in the inherited field, and all three getters return that same value.
 */
package unnamed;

public class IntValue extends ValueHolder {
   public void setIntValue(int value) {
      this.changed = true;
      this.intValue = value;
   }

   public int getIntValue() {
      return this.intValue;
   }
   public int getCode() {
      return this.intValue;
   }
   public int getResult() {
      return this.intValue;
   }
}
