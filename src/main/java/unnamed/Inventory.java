package unnamed;

public class Inventory {
    public final ItemStack[] slots = new ItemStack[9];
    public short modCount;
    public short sizeHint;

    public Inventory() {
    }

    public Inventory(EquipInfo[] items) {
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = new ItemStack(items[i]);
            // The equip kind is the slot index, so kinds must be 0 to 8 and a later item of the
            // same kind replaces an earlier one.
            slots[items[i].kind] = stack;
        }
    }

    public static ItemStack[] placeInSlot(ItemStack[] slots, ItemStack stack, int slot) {
        // Placing the stack already in the target slot clears that slot instead, so a repeat put
        // toggles it off.
        if (stack != slots[slot]) {
            // Find where the stack currently sits, -1 if nowhere
            int existingIdx = 0;
            // A stack is in at most one slot; it is moved out of its old slot before being placed.
            while (true) {
                if (existingIdx >= slots.length) {
                    existingIdx = -1;
                    break;
                }
                if (slots[existingIdx] == stack) {
                    break;
                }
                existingIdx++;
            }
            if (existingIdx >= 0) {
                slots[existingIdx] = null;
            }
            slots[slot] = stack;
            return slots;
        } else {
            slots[slot] = null;
            return slots;
        }
    }

    public static boolean matches(EquipInfo info, Actor player) {
        // Needs the generation bit for accuracy, the class bit for gender, and level2 at least
        // minRank; the shift uses only the low bits of each index.
        return (info.generationBits & 1L << player.accuracy) != 0L && (info.classBits & 1 << player.gender) != 0 && player.level2 >= info.minRank;
    }

    public int indexOf(ItemStack stack) {
        int i = 0;
        while (i < slots.length) {
            if (slots[i] == stack) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public ItemStack get(int i) {
        return slots[i];
    }

    public void clear() {
        GeneralUtil.clearObjects(slots, 0, slots.length);
        modCount++;
    }

    public void put(ItemStack stack, int slot) {
        placeInSlot(slots, stack, slot);
        modCount++;
    }

    /**
     * Replace the contents of this inventory with the given array of stacks.
     * Stacks are placed into their target slots based on their equip kind.
     */
    public void setAll(ItemStack[] stacks) {
        GeneralUtil.clearObjects(slots, 0, slots.length);
        int i = 0;
        while (i < stacks.length) {
            ItemStack stack = stacks[i];
            // Each stack must hold an EquipInfo; two stacks of the same kind leave only the later
            // one.
            slots[stack.asEquip().kind] = stack;
            i++;
        }
        modCount++;
    }

    public ItemStack findByItemId(int itemId) {
        int i = 0;
        while (i < slots.length) {
            if (slots[i] != null && slots[i].item.itemId == itemId) {
                return slots[i];
            }
            i++;
        }
        return null;
    }

    /**
     * Replace all slots with the stacks from another inventory array.
     */
    public void replaceAll(ItemStack[] stacks) {
        // The source must have at least 9 elements; references are copied, not the stacks.
        System.arraycopy(stacks, 0, slots, 0, slots.length);
        modCount++;
    }

    public boolean contains(ItemStack stack) {
        return GeneralUtil.indexOfObjectRef(slots, stack) >= 0;
    }

    /**
     * Get all items in this inventory as a new array of EquipInfo references.
     */
    public EquipInfo[] toItems() {
        int count = size();
        EquipInfo[] result = new EquipInfo[count];
        for (int i = 0; i < count; i++) {
            result[i] = (EquipInfo) getNth(i).item;
        }
        return result;
    }

    /**
     * Get the nth non-null ItemStack in this inventory, iterating over non-null slots.
     */
    public ItemStack getNth(int target) {
        int i = 0;
        int count = 0;
        // There is no end check: a target at or beyond size() runs past the last slot and throws
        // ArrayIndexOutOfBoundsException.
        while (true) {
            if (slots[i] == null) {
                i++;
            } else {
                if (count == target) {
                    return slots[i];
                }
                count++;
                i++;
            }
        }
    }

    /**
     * Convert this inventory to a dense array of non-null stacks.
     */
    public ItemStack[] toArray() {
        int count = size();
        ItemStack[] result = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            result[i] = getNth(i);
        }
        return result;
    }

    /**
     * Count the number of non-null slots in this inventory.
     */
    public int size() {
        int count = 0;
        int i = 0;
        while (i < slots.length) {
            if (slots[i] != null) {
                count++;
            }
            i++;
        }
        return count;
    }
}
