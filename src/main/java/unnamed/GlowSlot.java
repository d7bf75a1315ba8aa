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

   /**
    * Whether the material goes into kindA1 equipment. count picks the equipment kind the material
    * fits through BattleConfig.rateLookup, as CoreSynthesis.matchesType reads it.
    */
   public boolean isKindA() {
      return count > 0 && BattleConfig.rateLookup[count] == ItemIds.kindA1;
   }
}
