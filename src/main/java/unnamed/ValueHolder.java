package unnamed;

public class ValueHolder {
   protected boolean changed;
   protected int intValue;
   protected Object objectValue;
   public Object[] defaults;

   public ValueHolder() {
      this.defaults = GeneralUtil.emptyObjects;
   }

   public boolean isChanged() {
      return this.changed;
   }

   public void markChanged() {
      this.changed = true;
   }
}
