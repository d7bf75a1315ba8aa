/*
 * Static helpers for the player's equipment: refreshing and moving slots, measuring how an item
 * would change nine actor stats, and checking whether a skill, an item or a bag change is allowed.
 * The methods work on shared singletons: PlayerActor.instance, the equipped and stored inventories
 * of Inventory2.instance, LevelStatus.current and the slot count in AvatarLoader.instance. The two
 * measuring methods follow the same steps. They snapshot stats with snapshotStats, rearrange the
 * shared inventories and recompute through BattleHelper.applyEquipmentStats. They then snapshot
 * again and subtract, write the saved slots back, recompute once more and put back the saved
 * health and energy.
 */
package unnamed;

public class BattleSlotUtil {

    /**
     * Acts only when the slot holds a stack whose equip info fails Inventory.matches for the
     * player. It then writes that same stack back into the same slot and reapplies inventory
     * stats, then character stats. An empty slot or a matching item returns with no change.
     */
    public static void refreshSlot(int slot, Inventory inventory) {
        ItemStack stack = inventory.get(slot);
        if (stack == null
                || Inventory.matches((EquipInfo) stack.item, PlayerActor.instance))
            return;
        inventory.put(stack, slot);
        BattleHelper.applyInventoryStats(PlayerActor.instance, LevelStatus.current, inventory, true);
        BattleHelper.applyCharacterStats(PlayerActor.instance);
    }

    /**
     * Visits slot indices from 0 up to but excluding AvatarLoader.instance.slotCount, with one
     * refreshSlot call each.
     */
    public static void refreshAllSlots(Inventory inventory) {
        for (int i = 0; i < AvatarLoader.instance.slotCount; i++)
            refreshSlot(i, inventory);
    }

    /**
     * Places the stack, then nulls every other slot whose item overlaps the moved one. Every
     * non-empty slot item and the moved item are cast to EquipInfo, so any other item type throws
     * ClassCastException.
     */
    public static void moveSlot(Inventory inventory, ItemStack stack, int slot) {
        inventory.put(stack, slot);
        ItemStack[] slots = inventory.slots;
        for (int j = 0; j < slots.length; j++) {
            // Identity check, not equals: the moved stack itself is skipped so it is not cleared
            // for overlapping with itself.
            if (slots[j] == stack)
                continue;
            if (slots[j] == null)
                continue;
            if (!((EquipInfo) slots[j].item).overlaps((EquipInfo) stack.item))
                continue;
            slots[j] = null;
        }
    }

    /**
     * Computes the stat deltas from moving the given item to a target slot and
     * stores them in the provided output array. The previous slot contents and
     * stats are restored afterwards.
     *
     * @param item       the item stack to evaluate; the deltas stay zero if null
     * @param targetSlot the target slot index to move the item to
     * @param recompute  if false, the move is tried on the equipped set; if
     *                   true, on the stored set
     * @param deltas     output array of at least 9 elements to receive the delta
     *                   values for each stat index
     */
    public static void measureSlotDelta(
            ItemStack item,
            int targetSlot,
            boolean recompute,
            int[] deltas) {
        // An output array that is too short returns before anything is written, so its previous
        // contents stay.
        if (deltas == null || deltas.length < 9)
            return;
        // Zeroing first means every early return below reports no change.
        for (int i = 0; i < deltas.length; i++)
            deltas[i] = 0;
        if (item == null)
            return;
        Actor actor = PlayerActor.instance;
        Inventory equipped = Inventory2.instance.equipped;
        Inventory stored = Inventory2.instance.stored;
        // Health and energy are captured here and written back at the end, after the final
        // recomputation.
        int savedHp = actor.getHealth();
        int savedEnergy = actor.energy;
        int[] baseStats = new int[9];
        // Baseline taken from the current arrangement before the trial move.
        snapshotStats(baseStats);
        if (!recompute) {
            // oldSlot is the item's current index in the equipped set. A move into the slot it
            // already holds returns with zero deltas, as does an item that fails
            // Inventory.matches. Both checks come before any inventory change, so nothing needs
            // restoring.
            int oldSlot = equipped.indexOf(item);
            if (!Inventory.matches((EquipInfo) item.item, actor))
                return;
            if (oldSlot == targetSlot)
                return;
            // Only the first slotCount slots are saved, and replaceAll writes them back after the
            // measurement.
            ItemStack[] savedSlots = new ItemStack[AvatarLoader.instance.slotCount];
            for (int i = 0; i < savedSlots.length; i++)
                savedSlots[i] = equipped.get(i);
            // This branch uses a plain put. The stored branch goes through moveSlot, which also
            // clears slots that overlap the moved item.
            equipped.put(item, targetSlot);
            BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                    equipped.toArray(), stored, false);
            // deltas receives the trial stats and then has the baseline subtracted. For example, a
            // str of 10 before and 14 after leaves deltas[5] at 4.
            snapshotStats(deltas);
            for (int i = 0; i < deltas.length; i++)
                deltas[i] -= baseStats[i];
            equipped.replaceAll(savedSlots);
        } else {
            // Same checks as the equipped branch, but against the stored set.
            int oldSlot = stored.indexOf(item);
            if (!Inventory.matches((EquipInfo) item.item, actor))
                return;
            if (oldSlot == targetSlot)
                return;
            ItemStack[] savedSlots = new ItemStack[AvatarLoader.instance.slotCount];
            for (int i = 0; i < savedSlots.length; i++)
                savedSlots[i] = stored.get(i);
            moveSlot(stored, item, targetSlot);
            BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                    equipped.toArray(), stored, false);
            snapshotStats(deltas);
            for (int i = 0; i < deltas.length; i++)
                deltas[i] -= baseStats[i];
            stored.replaceAll(savedSlots);
        }
        // Recomputing with the restored slots brings the actor's stats back before health and
        // energy are reset to their saved values.
        BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                equipped.toArray(), stored, false);
        actor.setHealth(savedHp);
        actor.energy = savedEnergy;
    }

    /**
     * Unlike measureSlotDelta, this measures an item against an empty loadout. Both inventories
     * are cleared, the baseline is taken with nothing equipped, and the item is then added alone.
     * A short deltas array returns untouched and a null target zeroes it. A target that is neither
     * ItemStack nor EquipInfo returns, leaving deltas as it was.
     */
    public static void measureDelta(Object target, boolean recompute, int[] deltas) {
        if (deltas == null || deltas.length < 9)
            return;
        if (target == null) {
            for (int i = 0; i < deltas.length; i++)
                deltas[i] = 0;
            return;
        }
        ItemStack stack = null;
        EquipInfo info = null;
        if (target instanceof ItemStack) {
            stack = (ItemStack) target;
            info = (EquipInfo) stack.item;
        } else if (target instanceof EquipInfo) {
            info = (EquipInfo) target;
        } else {
            return;
        }
        Actor actor = PlayerActor.instance;
        Inventory equipped = Inventory2.instance.equipped;
        Inventory stored = Inventory2.instance.stored;
        int savedHp = actor.getHealth();
        int savedEnergy = actor.energy;
        // Both sets are copied slot by slot before being emptied so they can be restored at the
        // end.
        ItemStack[] savedEquipped = new ItemStack[AvatarLoader.instance.slotCount];
        ItemStack[] savedStored = new ItemStack[AvatarLoader.instance.slotCount];
        for (int i = 0; i < savedEquipped.length; i++) {
            savedEquipped[i] = equipped.get(i);
            savedStored[i] = stored.get(i);
        }
        equipped.replaceAll(new ItemStack[AvatarLoader.instance.slotCount]);
        stored.replaceAll(new ItemStack[AvatarLoader.instance.slotCount]);
        BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                equipped.toArray(), stored, false);
        int[] baseStats = new int[9];
        snapshotStats(baseStats);
        if (stack != null) {
            ItemStack[] temp = new ItemStack[AvatarLoader.instance.slotCount];
            // The stack goes into the slot index that ItemIds.mapKind gives for its kind.
            // recompute picks whether the lone item sits in the equipped or the stored set.
            temp[ItemIds.mapKind(info.kind)] = stack;
            if (!recompute)
                equipped.replaceAll(temp);
            else
                stored.replaceAll(temp);
            BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                    equipped.toArray(), stored, false);
        } else if (info != null) {
            // A bare EquipInfo has no stack to place, so it is passed directly as a one-element
            // equipment list while both inventories stay empty.
            EquipInfo[] shopItem = new EquipInfo[1];
            shopItem[0] = info;
            BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                    shopItem, stored, false);
        }
        int[] newStats = new int[9];
        snapshotStats(newStats);
        // Each delta is the item's own contribution. For example, def 0 with nothing equipped and
        // 6 with the item gives deltas[8] = 6.
        for (int i = 0; i < 9; i++)
            deltas[i] = newStats[i] - baseStats[i];
        // Restore order: both slot sets, then a recomputation, then health and energy.
        equipped.replaceAll(savedEquipped);
        stored.replaceAll(savedStored);
        BattleHelper.applyEquipmentStats(actor, LevelStatus.current,
                equipped.toArray(), stored, false);
        actor.setHealth(savedHp);
        actor.energy = savedEnergy;
    }

    /**
     * Fixed index order shared by both measuring methods: 0 statCap, 1 statCapMax, 2 rate, 3
     * level, 4 mp, 5 str, 6 hp, 7 exp, 8 def. The array needs at least nine entries, or the writes
     * throw ArrayIndexOutOfBoundsException.
     */
    public static void snapshotStats(int[] stats) {
        Actor actor = PlayerActor.instance;
        stats[0] = actor.statCap;
        stats[1] = actor.statCapMax;
        stats[2] = actor.rate;
        stats[3] = actor.level;
        stats[4] = actor.mp;
        stats[5] = actor.str;
        stats[6] = actor.hp;
        stats[7] = actor.exp;
        stats[8] = actor.def;
    }

    /**
     * Check if an item id is currently equipped or stored.
     *
     * @param itemId the item id to search for
     * @return true if equipped or stored
     */
    public static boolean isEquippedById(int itemId) {
        // Stays false. Each loop returns true on its first match, equipped slots before stored,
        // and false comes only after both sets of slotCount slots are searched without a match.
        boolean found = false;

        // Check equipped
        for (int i = 0; i < AvatarLoader.instance.slotCount; i++) {
            ItemStack stack = Inventory2.instance.equipped.get(i);
            if (stack != null && stack.item.itemId == itemId) {
                return true;
            }
        }

        // Check stored
        for (int i = 0; i < AvatarLoader.instance.slotCount; i++) {
            ItemStack stack = Inventory2.instance.stored.get(i);
            if (stack != null && stack.item.itemId == itemId) {
                return true;
            }
        }

        return found;
    }

    /**
     * True only for an EquipInfo whose kind is one of kindA1 to kindA5. Any other type, including
     * null, gives false.
     */
    public static boolean isEquipment(ItemType item) {
        if (item instanceof EquipInfo) {
            int kind = ((EquipInfo) item).kind;
            if (kind == ItemIds.kindA1)
                return true;
            if (kind == ItemIds.kindA2)
                return true;
            if (kind == ItemIds.kindA3)
                return true;
            if (kind == ItemIds.kindA4)
                return true;
            if (kind == ItemIds.kindA5)
                return true;
        }
        return false;
    }

    /**
     * A set LevelStatus.current.flagQ refuses every item. ItemStats items are allowed only in
     * MODE_SELECT. Special-type items need isMarked when the player's gender is 0 or isSelected
     * when it is 1, and any other gender value never passes. They then need isHidden in
     * MODE_SELECT or isEnabled in MODE_EQUIP.
     */
    public static boolean canUseSlot(ItemType item, int mode) {
        boolean allowed = false;
        if (LevelStatus.current.flagQ)
            return false;
        if (item instanceof ItemStats) {
            if (mode == ItemSelectMenu2.MODE_SELECT)
                allowed = true;
        } else if (item.isSpecialType()) {
            ItemState listed = (ItemState) item;
            // && binds tighter than ||, so this reads as (gender 0 and marked) or (gender 1 and
            // selected). The mode test below groups the same way.
            if (PlayerActor.instance.gender == 0
                    && listed.isMarked()
                    || PlayerActor.instance.gender == 1
                    && listed.isSelected()) {
                if (mode == ItemSelectMenu2.MODE_SELECT
                        && listed.isHidden()
                        || mode == ItemSelectMenu2.MODE_EQUIP
                        && listed.isEnabled()) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /**
     * Checks run in a fixed order, and the first one that fails picks the message: class bit 470,
     * rank 471, view-mode flag 472, select-mode flag 473, level flag 474, SP 475. reason may be
     * null. Otherwise reason[0] receives the message only when a check fails and is left alone on
     * success.
     */
    public static boolean checkCanEquip(Waza waza, int mode, String[] reason) {
        String canEquip = null;
        boolean allowed;
        // >> binds tighter than &, so this tests the bit of uid at position accuracy. For example,
        // uid 5 (binary 101) with accuracy 1 gives 0 and fails.
        if ((waza.uid >> PlayerActor.instance.accuracy & 1) == 0) {
            canEquip = StringTable.lookup(470);
            allowed = false;
        } else if (PlayerActor.instance.level2 < waza.rank) {
            canEquip = StringTable.lookup(471);
            allowed = false;
        } else if (mode == ItemEquipScreen.MODE_VIEW
                && !waza.hasFlag2()) {
            canEquip = StringTable.lookup(472);
            allowed = false;
        } else if (mode == ItemEquipScreen.MODE_SELECT
                && !waza.hasFlag1()) {
            canEquip = StringTable.lookup(473);
            allowed = false;
        } else if (LevelStatus.current.flagP) {
            canEquip = StringTable.lookup(474);
            allowed = false;
        } else if (!BattleHelper.hasEnoughSp(waza, PlayerActor.instance)) {
            canEquip = StringTable.lookup(475);
            allowed = false;
        } else {
            allowed = true;
        }
        if (!(canEquip == null || reason == null))
            reason[0] = canEquip;
        return allowed;
    }

    /**
     * Runs a shared budget of free bag slots across all needed items and returns false as soon as
     * it goes negative. Entries that are null or have a count of zero or less are skipped.
     * requiredCount must be at least as long as neededItems.
     */
    public static boolean hasEnoughSpace(ItemType[] neededItems, int[] requiredCount) {
        // Stays false and is what the early exit returns; success is the literal true at the end.
        boolean hasSpace = false;
        ItemBag bag = Inventory2.instance.bag;
        int freeSlots = bag.freeSlots();
        for (int i = 0; i < neededItems.length; i++) {
            if (neededItems[i] != null && requiredCount[i] > 0) {
                int typeCount = 0;
                for (int j = 0; j < bag.size(); j++) {
                    if (bag.getItem(j).item.itemId != neededItems[i].itemId)
                        continue;
                    typeCount++;
                }
                // Room left in existing stacks of this item: the full capacity of its stacks minus
                // the amount it already holds.
                int freeOfType = typeCount * neededItems[i].maxStack - bag.countOf(neededItems[i]);
                int needed = requiredCount[i] - freeOfType;
                if (needed > 0) {
                    // Rounds up to whole stacks. Example: with maxStack 10, two stacks holding 15
                    // in total leave 5 free, so a need of 23 leaves 18, which takes 2 new slots.
                    int newSlots = needed / neededItems[i].maxStack;
                    if (needed % neededItems[i].maxStack != 0)
                        newSlots++;
                    freeSlots -= newSlots;
                }
                // The budget carries over between items, so several items that each fit alone can
                // still fail together.
                if (freeSlots < 0)
                    return hasSpace;
            }
        }
        return true;
    }
}
