/*
 * Stores an Object array in the inherited object field and marks it changed.
 */
package unnamed;

public class ObjectValue extends ValueHolder {
   public void setObjectValue(Object[] value) {
      this.changed = true;
      this.objectValue = value;
   }

   public Object[] getObjectValue() {
      return (Object[])this.objectValue;
   }
}
