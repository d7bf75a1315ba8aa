/*
 * Loads the upgrade rows for one category from a CSV into parallel per-row arrays, queues the item
 * types they name, and fetches them into a pool. tryApply applies a row: it spends money and
 * materials, optionally uses a core, and turns the target stack into the row's item with a chance
 * of raising its base. canApply checks the cost beforehand. createCatalog builds the player's skin
 * model at a given level.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class GlowItemTable {
   public boolean loaded;
   ItemList pool;
   public int itemCount;
   /**
    * Per-row arrays indexed by row: result item id, category, rarity and money cost
    * (requiredLevels is spent and checked as money).
    */
   public int[] itemIds;
   public int[] categoryIds;
   public int[] rarities;
   public int[] requiredLevels;
   /**
    * Per row, the item id and required count of each material.
    */
   public int[][] itemIndexes;
   public int[][] itemCounts;
   /**
    * Item ids waiting to be collected into pool by flushPending.
    */
   Vector pending = new Vector();

   /**
    * The player's colorIndex (glow level) is changed only for the build and is always restored by the finally
    * block, even when the build throws.
    */
   public static Object[] createCatalog(EquipInfo equip, byte[][][] layers, int level) throws IOException {
      Actor player = PlayerActor.instance;
      FileSystem.getInstance();
      int savedLevel = player.colorIndex;
      player.colorIndex = level;

      Object[] result;
      try {
         // Builds the skin from the equipment's primary mask, binds the player's motion set at the
         // Catalog animation and steps it to its first frame.
         long[] masks = new long[]{equip.primaryMask};
         result = AvatarLoader.instance.buildSkinWithParts(player, masks, layers);
         ParameterBinder binder = (ParameterBinder)result[0];
         binder.bindCounter(player.motionSet, player.findAnim("Catalog"));
         binder.onStep(0);
      } finally {
         player.colorIndex = savedLevel;
      }

      return result;
   }

   public int tryApply(int index, ItemStack target, byte[][][] layers, ItemStack core) {
      Inventory2 inventory = Inventory2.instance;
      int chance = 0;
      boolean canUpgrade;
      // An upgrade is possible only while base is below the equipment's base cost; the starting
      // chance then comes from curveIds at the stack's upgradeLevel.
      if (target.base < target.asEquip().baseCost()) {
         canUpgrade = true;
      } else {
         canUpgrade = false;
      }

      if (canUpgrade) {
         chance = BattleConfig.curveIds[target.upgradeLevel];
      }

      // tryApply itself checks neither money nor materials; canApply does, and should pass first.
      inventory.spendMoney(this.requiredLevels[index]);

      for(int slot = 0; slot < this.slotCount(index); ++slot) {
         int itemId = this.itemIndexes[index][slot];

         int taken;
         // Each material is taken in pieces of peekCount items, logging each piece, until its
         // required count is used up.
         for(int remaining = this.itemCounts[index][slot]; remaining > 0; remaining -= taken) {
            taken = inventory.bag.peekCount(itemId, remaining);
            ItemStack stack = inventory.bag.takeItem(itemId, taken);
            EventLog.instance.logSnapshotSync(11, stack, -taken, 0, "", "", false);
         }
      }

      // A core is used only when an upgrade is possible; it adds its amount to the chance and one
      // core is consumed.
      if (core != null && canUpgrade) {
         int coreIndex = GeneralUtil.indexOfIntRequired(CoreSynthesis.coreItemIds, 0, CoreSynthesis.coreItemCount, core.item.itemId);
         chance += CoreSynthesis.coreAmounts[coreIndex];
         inventory.bag.removeCount(core, 1);
         GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(255), "$ItemName", core.getDisplayName()), 8);
         EventLog.instance.logSnapshotSync(11, core, -1, 0, "", "", false);
      }

      EventLog.instance.logSnapshotSync(11, target, -1, 0, "", "", false);
      // The target becomes the row's result item with the new layers, and gridY is incremented.
      target.item = this.getItem(index);
      target.setLayers(layers);
      ++target.gridY;
      int result = 0;
      // Example: a chance of 30 plus a core amount of 20 gives 50, so randomBelow(100) values 0 to
      // 49 succeed. safeMode succeeds whenever an upgrade is possible.
      if (canUpgrade && (CoreSynthesis.safeMode || GeneralUtil.randomBelow(100) < chance)) {
         result = 1;
         ++target.base;
      }

      // upgradeLevel and quantity are reset whether or not the roll succeeded, and the result is
      // logged with the cost.
      target.upgradeLevel = 0;
      target.quantity = 0;
      EventLog.instance.logSnapshotSync(11, target, 1, -this.requiredLevels[index], "" + result, "", false);
      EventLog.instance.nextHandle();
      return result;
   }

   /**
    * Pool lookups find items only after flushPending has collected them.
    */
   public ItemType getItem(int index) {
      return this.pool.getItemById(this.itemIds[index]);
   }

   public ItemType getItemAt(int index, int slot) {
      return this.pool.getItemById(this.itemIndexes[index][slot]);
   }

   public void loadCsv(FileSystem resources, String path, int category, boolean queueResources) throws IOException {
      CsvReader reader = new CsvReader(resources, path, 0);
      // Room for ten matching rows.
      this.itemIds = new int[10];
      this.categoryIds = new int[10];
      this.rarities = new int[10];
      this.requiredLevels = new int[10];
      this.itemIndexes = new int[10][];
      this.itemCounts = new int[10][];
      int row = 0;

      while(reader.nextRow()) {
         // Column 0 holds the category; other categories' rows are skipped.
         if (reader.getIntField(0) == category) {
            int slots = 0;

            int slot;
            // Counts non-zero material ids in the five (id, count) column pairs starting at column
            // 4. The first slots pairs are then copied, so filled pairs must come first. Example:
            // ids in columns 4 and 6 give slots 2 and read columns 4 to 7.
            for(slot = 0; slot < 5; ++slot) {
               if (reader.getIntAt(slot * 2 + 4, 0) != 0) {
                  ++slots;
               }
            }

            this.categoryIds[row] = category;
            this.itemIds[row] = reader.getIntField(1);
            this.rarities[row] = reader.getIntField(2);
            this.requiredLevels[row] = reader.getIntField(3);
            this.itemIndexes[row] = new int[slots];
            this.itemCounts[row] = new int[slots];

            for(slot = 0; slot < slots; ++slot) {
               this.itemIndexes[row][slot] = reader.getIntField(slot * 2 + 4);
               this.itemCounts[row][slot] = reader.getIntField(slot * 2 + 5);
            }

            ++row;
         }
      }

      this.itemCount = row;
      this.loaded = true;
      // Queues the ids of categories, result items and materials for collection.
      if (queueResources) {
         TeikiController.instance.reset();
         GeneralUtil.addAllElements(this.pending, GameTuusinUtil.getResourceRange(this.categoryIds, 0, this.itemCount));
         GeneralUtil.addAllElements(this.pending, GameTuusinUtil.getResourceRange(this.itemIds, 0, this.itemCount));

         for(int index = 0; index < this.itemCount; ++index) {
            GeneralUtil.addAllElements(this.pending, GameTuusinUtil.getResourceRange(this.itemIndexes[index], 0, this.slotCount(index)));
         }
      }

      // The pool's capacity is the pending count at this point.
      this.pool = new ItemList(this.pending.size());
   }

   /**
    * Returns true when nothing is pending after collection; call it until it returns true before
    * using getItem.
    */
   public boolean flushPending() {
      boolean done = true;
      if (this.pending.size() > 0) {
         BattleHelper.collectItems(this.pool, this.pending);
         if (this.pending.size() != 0) {
            done = false;
         }
      }

      return done;
   }

   public boolean canApply(int index, ItemStack target) {
      boolean result = false;
      Inventory2 inventory = Inventory2.instance;
      ItemBag bag = inventory.bag;
      // The target must be of the row's category, the money must cover the cost, and every
      // material must be present in its required count; the first failing check returns false.
      if (target.item.itemId != this.categoryIds[index]) {
         return result;
      } else if (inventory.getMoney() < this.requiredLevels[index]) {
         return result;
      } else {
         for(int slot = 0; slot < this.slotCount(index); ++slot) {
            if (bag.countType(this.itemIndexes[index][slot]) < this.itemCounts[index][slot]) {
               return result;
            }
         }

         result = true;
         return result;
      }
   }

   public int slotCount(int index) {
      return this.itemIndexes[index].length;
   }

   public void loadDefault(int category) throws IOException {
      this.loadCsv(FileSystem.getInstance(), "item/glow.csv", category, true);
   }
}
