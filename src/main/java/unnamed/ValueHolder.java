/*
 * Base for typed values, holding a changed flag, an int slot and an object slot. Subclasses store
 * a value and set changed, and every query method shown returns that flag.
 */
package unnamed;

public class ValueHolder {
   protected boolean changed;
   protected int intValue;
   protected Object objectValue;
   public Object[] defaults;

   public ValueHolder() {
      // defaults starts as GeneralUtil.emptyObjects rather than null.
      this.defaults = GeneralUtil.emptyObjects;
   }

   public boolean isChanged() {
      return this.changed;
   }

   public void markChanged() {
      this.changed = true;
   }
   // other names of isChanged: the value has been set
   public boolean isReady() {
      return this.changed;
   }

   public boolean isDone() {
      return this.changed;
   }

   public boolean isComplete() {
      return this.changed;
   }

   public boolean isFinished() {
      return this.changed;
   }
}
