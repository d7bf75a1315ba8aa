/*
 * Runs the attachment of core items to equipment and the stream I/O for such stacks. The
 * constructor installs the static rate tables; successRate reads them, and synthesize then rolls
 * an outcome, spends money from calcPower, consumes items, writes the core's values into the
 * target's next slot and logs each change. readCore, readCoreItem and readCoreFields parse a stack
 * field by field, and writeCore writes the same leading layout. The remaining helpers filter bag
 * contents by compatibility, sellability, tradability and readiness.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class CoreSynthesis {

   public static CoreSynthesis instance;
   /**
    * When true, synthesize skips the random roll and always reports success.
    */
   public static boolean safeMode;
   /**
    * Indexed [rank][upgradeLevel]; gives base percentages for targets whose equip kind is 0.
    */
   protected static float[][] successRates;
   /**
    * Indexed like successRates, but used for targets of any other kind.
    */
   protected static float[][] bonusRates;
   public static int[] coreItemIds        = new int[]{ 14903, 14904, 14905, 14906, 14907, 14908, 14909 };
   public static int[] coreAmounts        = new int[]{ 3, 5, 8, 10, 15, 30, 100};
   public static int coreItemCount     = coreItemIds.length;
   /**
    * Parallel to bonusWeights: the weight at the index matching a bonus item's id is added to the
    * success rate of kind 0 targets.
    */
   public static int[] bonusItemIds    = new int[]{ 14911, 14912, 14913, 14914, 14915, 14916, 14917, 14918, 14919 };
   public static int[] bonusWeights    = new int[]{ 100, 100, 100, 100, 100, 100, 100, 100, 100};
   public static int[] bonusIndexes    = new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9};
   public static int bonusItemCount = CoreSynthesis.bonusItemIds.length;
   /**
    * Parallel to extraWeights; these play the bonus role for targets whose kind is not 0.
    */
   public static int[] extraItemIds        = new int[]{
		   14921, 14922, 14923
   };
   public static int[] extraWeights        = new int[]{ 
		   100, 100, 100, };
   public static int[] extraIndexes        = new int[]{ 
		   1, 2, 3, 
           };
   public static int extraItemCount = CoreSynthesis.extraItemIds.length;
   /**
    * Indexed by the core's tier in calcPower, so a core tier must be below 17.
    */
   protected static float[] powerTable = new float[]{0.1f, 0.2f, 0.6f, 1.0f, 2.0f, 3.0f, 4.0f, 8.0f, 12.0f, 16.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f};
   public ItemList stock = new ItemList();
   /**
    * Starts as the same object as stock, not a copy.
    */
   public ItemList view = stock;
   /**
    * The constructor fills only the first four entries; the rest stay 0.
    */
   public int[] slotWidths = new int[8];
   public int[] slotHeights = new int[8];

   /**
    * Stores both tables in static fields, so each new instance replaces the tables used by every
    * static call.
    */
   public CoreSynthesis(float[][] successRates, float[][] bonusRates) {
      this.slotWidths[0] = 1;
      this.slotHeights[0] = 2;
      this.slotWidths[1] = 1;
      this.slotHeights[1] = 2;
      this.slotWidths[2] = 3;
      this.slotHeights[2] = 4;
      this.slotWidths[3] = 5;
      this.slotHeights[3] = 6;
      CoreSynthesis.successRates = successRates;
      CoreSynthesis.bonusRates = bonusRates;
   }

   /**
    * Returns a percentage: base table value plus the weight of a listed bonus item, or plus 0 when
    * the item is absent or unlisted. Example: kind 0, bonus at index 2 gives 100 +
    * successRates[rank][level], which always beats the roll in synthesize when the base is
    * non-negative.
    */
   public static float successRate(ItemStack target, ItemStack core, int rank, ItemStack bonusItem) {
      int bonusIndex = -1;
      int noBonus = 0;
      int level = target.upgradeLevel;
      float rate;
      if(target.asEquip().kind == 0) {
         if(bonusItem != null) {
            bonusIndex = GeneralUtil.indexOfIntRequired(bonusItemIds, 0, bonusItemCount, bonusItem.item.itemId);
         }

         float baseRate = successRates[rank][level];
         rate = (bonusIndex >= 0?bonusWeights[bonusIndex]:0) + baseRate;
      } else {
         if(bonusItem != null) {
            bonusIndex = GeneralUtil.indexOfIntRequired(extraItemIds, 0, extraItemCount, bonusItem.item.itemId);
         }

         float baseRate = bonusRates[rank][level];
         rate = (bonusIndex >= 0?extraWeights[bonusIndex]:noBonus) + baseRate;
      }

      return rate;
   }

   public static int findCoreLevel(Inventory group) {
      return findBaseUpgradeLevel(group);
   }

   // returns the upgrade level of the last item in the group whose kind is 0
   public static int findBaseUpgradeLevel(Inventory group) {
      int level = 0;
      // Later matches overwrite earlier ones; an empty group or one without kind 0 gives 0.
      for(int i = 0; i < group.size(); ++i) {
         ItemStack stack = group.getNth(i);
         if(stack.asEquip().kind == 0) {
            level = stack.upgradeLevel;
         }
      }
      return level;
   }

   public static int calcPower(ItemStack target, ItemStack core, int rank) {
      // Multiplies before dividing by 10. Example: rank 1, core tier 2 (0.6), target tier 3, level
      // 1: 15 * ((int)360.0 * 2) / 10 = 1080.
      return (rank * 5 + 10) * ((int)((powerTable[core.item.tier] + target.item.tier) * 100.0F) * (target.upgradeLevel + 1)) / 10;
   }

   // result: 0 = success, 1 = failure, 2 = failure that keeps the core
   public static int synthesize(ItemStack target, ItemStack core, int rank, ItemStack bonusItem, boolean forceSuccess) {
      int cost = calcPower(target, core, rank);
      float rate = successRate(target, core, rank, bonusItem);
      int result;
      if(!forceSuccess && !safeMode) {
         // nextFloat()*100 lies in [0,100), so rate acts as a percent chance.
         if(GeneralUtil.random.nextFloat() * 100.0F < rate) {
            result = 0;
         } else {
            result = 1;
         }
      } else {
         result = 0;
      }
      // 25 of the 100 possible values convert a failure into outcome 2, so one failure in four
      // keeps the core.
      if(result == 1 && GeneralUtil.random.nextInt(100) < 25) {
         result = 2;
      }

      int consumeCore;
      // The core is consumed on outcomes 0 and 1 and kept only on outcome 2.
      if(result != 0 && result != 1) {
         consumeCore = 0;
      } else {
         consumeCore = 1;
      }
      Inventory2 inventory = Inventory2.instance;
      // The cost is spent whatever the outcome.
      inventory.spendMoney(cost);
      if(consumeCore != 0) {
         inventory.itemBag.removeCount(core, 1);
         String message = result == 0?GeneralUtil.replaceFirst(StringTable.lookup(109), "$CoreName", core.getDisplayName()):GeneralUtil.replaceFirst(StringTable.lookup(110), "$CoreName", core.getDisplayName());
         GameEngine.instance.playSoundEffect(message, 8);
      }

      // A supplied bonus item is used up on every outcome.
      if(bonusItem != null) {
         inventory.itemBag.removeCount(bonusItem, 1);
         GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(111), "$BonusItem", bonusItem.getDisplayName()), 8);
         EventLog.instance.logSnapshotSync(10, bonusItem, -1, 0, "", "", false);
      }

      int previousLevel = target.upgradeLevel;
      if(result == 0) {
         // Requires the core's type to be a GlowSlot; its values fill the slot at the current
         // level, so slots are filled in order before the level rises.
         GlowSlot glow = (GlowSlot)core.item;
         int slot = target.upgradeLevel;
         target.statsA[slot] = glow.count;
         target.statsB[slot] = glow.rank;
         ++target.upgradeLevel;
         ++target.gridY;
         if(target.asEquip().kind == 0) {
            // Only kind 0 targets get quantity recomputed from the curves at the new level.
            target.quantity = GeneralUtil.rightSomeOf(BattleConfig.curveA[target.upgradeLevel], BattleConfig.curveB[target.upgradeLevel]);
         }
      }

      GameEngine.instance.clearScreen();
      // Logs -1 for the core when consumed, 0 when kept.
      EventLog.instance.logSnapshotSync(10, core, consumeCore != 0?-1:0, 0, "", "", false);
      // The outcome is re-coded for the log: success 1, failure 0, kept core 2; the cost appears
      // as a negative amount.
      EventLog.instance.logSnapshotSync(10, target, 0, -cost, "" + (result == 0?1:(result == 1?0:2)), "" + target.quantity, false);
      EventLog.instance.nextHandle();
      return result;
   }

   /**
    * Linear scan over the whole array; returns the first match or -1.
    */
   public static int indexOfItem(ItemType[] items, int itemId) {
      for(int i = 0; i < items.length; ++i) {
         if(items[i].itemId == itemId) {
            return i;
         }
      }

      return -1;
   }

   public static ItemStack readCore(DataInputStream in) throws IOException {
      short position = in.readShort();
      ItemStack stack = readCoreItem(in);
      // Overwrites the gridY that readCoreFields incremented, so both coordinates equal the stored
      // position.
      stack.gridY = position;
      stack.gridX = position;
      return stack;
   }

   public static ItemType readItemEntry(DataInput in, ItemList list, int type) throws IOException {
      return ItemType.readItem(in);
   }

   public static String getName(ItemStack stack) {
      return stack.item.name;
   }

   /**
    * Reads must follow the stream order exactly; the leading int, byte and int are read only to
    * advance the stream.
    */
   public static void readCoreFields(ItemStack stack, DataInputStream in) throws IOException {
      in.readInt();
      in.readUnsignedByte();
      in.readInt();
      int count = in.readUnsignedShort();
      stack.flags = in.readByte();
      stack.count = count;
      ++stack.gridY;
      stack.quantity = in.readUnsignedByte();
      stack.upgradeLevel = in.readUnsignedByte();

      // Each level stores a byte and a short; statsA and statsB need room for upgradeLevel
      // entries.
      for(int level = 0; level < stack.upgradeLevel; ++level) {
         stack.statsA[level] = in.readUnsignedByte();
         stack.statsB[level] = in.readUnsignedShort();
      }

      stack.base = in.readByte();
      stack.bonus = in.readByte();
      stack.subIds = new int[0];

      // Always eight shorts; zeros mark empty slots and are dropped, others get 110000 added.
      // Example: 0, 5, 0, ... yields subIds {110005}.
      for(int slot = 0; slot < 8; ++slot) {
         int subId = in.readUnsignedShort();
         if(subId != 0) {
            stack.subIds = GeneralUtil.appendInt(stack.subIds, subId + 110000);
         }
      }

      ProtocolIo.expectEndMarker((DataInput) in);
      // A false flag aborts parsing with a RuntimeException.
      if(!in.readBoolean()) {
         throw new RuntimeException();
      }
      stack.item = ItemType.readItem(in);
      ProtocolIo.expectEndMarker((DataInput) in);
   }

   /**
    * Writes uid, id, the same count, flags, quantity, level and stat pairs as readCoreFields
    * expects, then always eight sub-id shorts.
    */
   public static void writeCore(ItemStack stack, DataOutput out) throws IOException {
      out.writeLong(stack.uid);
      out.writeInt(stack.item.itemId);
      out.writeByte(0);
      out.writeInt(0);
      out.writeShort(stack.getCount());
      out.writeByte(stack.flags);
      out.writeByte(stack.quantity);
      out.writeByte(stack.upgradeLevel);

      for(int i = 0; i < stack.upgradeLevel; ++i) {
         out.writeByte(stack.statsA[i]);
         out.writeShort(stack.statsB[i]);
         System.out.println("強化コア：" + stack.statsA[i] + ";" + stack.statsB[i]);
      }

      out.writeByte(stack.base);
      out.writeByte(stack.bonus);

      for(int i = 0; i < 8; ++i) {
         // Sub-ids beyond eight are not written; missing ones become 0. Subtracting 110000 inverts
         // the reader, so {110005} writes 5, 0, 0, ...
         if(i < stack.subIds.length) {
            out.writeShort(stack.subIds[i] - 110000);
         } else {
            out.writeShort(0);
         }
      }

      ProtocolIo.writeEndMarker(out);
      ProtocolIo.writeEndMarker(out);
   }

   public static void moveCores(ItemBag dst, ItemBag src, ItemStack stack, int amount) {
      if(stack.item.isStackable()) {
         // Both checks run before either bag changes, so a throw leaves the bags as they were.
         if(!dst.canAdd(stack.item, amount)) {
            throw new RuntimeException("dst");
         }

         if(stack.getCount() < amount) {
            throw new RuntimeException("src");
         }

         src.removeCount(stack, amount);
         dst.addCount(stack.item, amount);
      } else {
         // Non-stackable stacks move whole; amount is ignored.
         dst.addItem(stack);
         src.removeItem(stack);
         ++stack.gridY;
      }

   }

   public static void mergeVectors(Vector first, Vector second) {
      Battle.instance.syncBattleSet(first, second);
   }

   /**
    * Inclusive on both ends: 11 through 15.
    */
   public static boolean isInRange(int value) {
      return 11 <= value && value <= 15;
   }

   public static boolean isSellable(ItemStack stack, ItemBag bag) {
      boolean sellable = true;
      boolean plain = false;
      int category = stack.item.getCategory();
      if(Inventory2.instance.isEquipped(stack)) {
         sellable = false;
      } else {
         // Plain means no sub-ids and a category outside 3 and 11–15.
         if(stack.subIds.length <= 0 && category != 3 && !isInRange(category)) {
            plain = true;
         }

         // Net result: plain stacks are sellable; other unequipped stacks only when marked and
         // present in this bag.
         if(plain || !stack.isMarked() || !bag.contains(stack)) {
            sellable = plain;
         }
      }

      return sellable;
   }

   public static boolean matchesType(ItemStack stack, ItemType item) {
      // The core type's count indexes rateLookup, whose value must equal the target's equip kind;
      // a count of 0 never matches.
      return item instanceof GlowSlot && ((GlowSlot)item).count > 0 && BattleConfig.rateLookup[((GlowSlot)item).count] == stack.asEquip().kind;
   }

   public static ItemStack readCoreItem(DataInputStream in) throws IOException {
      SystemData systemData = SystemData.instance;
      long uid = in.readLong();
      ItemStack stack = new ItemStack(uid);
      readCoreFields(stack, in);
      // Stacks whose item id is among the preset values get layers from the shared tile cache.
      if(GeneralUtil.indexOfIntInRange(systemData.presetValues, 0, systemData.presetCount, stack.item.itemId) >= 0) {
         stack.setLayers(Inventory2.tileCache);
      }

      return stack;
   }

   public static ItemStack[] findCompatibleCores(ItemStack target) {
      ItemBag bag = Inventory2.instance.itemBag;
      Vector matches = new Vector();

      // Keeps bag order; returns an empty array when nothing matches.
      for(int i = 0; i < bag.size(); ++i) {
         ItemStack stack = bag.getItem(i);
         if(matchesType(target, stack.item)) {
            matches.addElement(stack);
         }
      }

      ItemStack[] result = new ItemStack[matches.size()];
      matches.copyInto(result);
      return result;
   }

   public static boolean isTradable(ItemStack stack) {
      // Equipped stacks are never tradable; otherwise the item's locked flag decides.
      return Inventory2.instance.isEquipped(stack)?false:stack.item.isLocked();
   }

   public static boolean isReady(ItemStack stack) {
      // True for non-equipment, for equipment with a zero primary mask, or once layers are set.
      return !stack.isEquipment() || stack.asEquip().primaryMask == 0L || stack.getLayers() != null;
   }
}
