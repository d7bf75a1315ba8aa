package unnamed;

/**
 * A plain data holder; itemIndex starts at -1 and count at 0.
 */
public class GlowSlot extends ItemType {
   public boolean enabled;
   public int cooldown;
   public int rank;
   public int itemIndex = -1;
   public int count = 0;
}
