package unnamed;

/**
 * A stack of an item type with count, upgrade level and flags.
 */
public class ItemStack {
    public static final ItemStack[] EMPTY = new ItemStack[0];
    public int quantity;
    public final int[] statsA = new int[9];
    public final int[] statsB = new int[9];
    public boolean selected;
    public int upgradeLevel;
    public int bonus;
    public int base;
    public short gridX;
    public short gridY;
    public ItemType item;
    public long uid;
    public int flags;
    public int[] subIds = GeneralUtil.emptyInts;
    private byte[][][] layers;

    public int count = 1;
    /** Turns an equipped ability stays in effect; script op 207 asks whether any is still running. */
    public int activeTurns;

    public ItemStack(long uid) {
        this.uid = uid;
    }

    public ItemStack(ItemType info) {
        item = info;
    }

    public int compareTo(ItemStack other) {
        // Orders by item id, then count, then uid; the id difference can overflow for ids far
        // apart in sign.
        int result = item.itemId - other.item.itemId;
        if (result == 0) {
            result = count - other.count;
            if (result == 0) {
                result = uid < other.uid ? -1 : (uid > other.uid ? 1 : 0);
            }
        }
        return result;
    }

    public void setMarked(boolean marked) {
        flags = GeneralUtil.setBit(flags, 16, marked);
    }

    /** Set the stored layer data */
    public void setLayers(byte[][][] val) {
        layers = val;
    }

    /** Get the stored layer data */
    public byte[][][] getLayers() {
        return layers;
    }

    public boolean isMarked() {
        return GeneralUtil.testBit(flags, 16);
    }

    public boolean isMaterial() {
        return item instanceof ItemState;
    }

    public boolean isEquipment() {
        return item instanceof EquipInfo;
    }

    public boolean isWeapon() {
        // Weapons cover ids 40000 to 109999 and 300000 to 359999, lower bounds inclusive.
        return 40000 <= item.itemId && item.itemId < 110000 || 300000 <= item.itemId && item.itemId < 360000;
    }

    public boolean isArmor() {
        // Armor ids run from 360000 to 379999.
        return 360000 <= item.itemId && item.itemId < 380000;
    }

    public boolean isConsumable() {
        return item instanceof ItemStats;
    }

    public EquipInfo asEquip() {
        return (EquipInfo) item;
    }

    public ItemState asMaterial() {
        return (ItemState) item;
    }

    /**
     * Get how many more fit before maxStack is reached.
     * Returns 0 if the item is not stackable or already at the limit.
     */
    public int getExcess() {
        if (!item.isStackable()) {
            return 0;
        }
        // A count above maxStack gives 0, not a negative value.
        int excess = item.maxStack - count;
        return Math.max(0, excess);
    }

    /**
     * Get the total value of base + bonus.
     */
    public int getTotal() {
        return base + bonus;
    }

    /**
     * Get the display name of this item stack.
     * Shows upgrade level suffix (e.g. "剣+5") if upgradeLevel is non-zero.
     */
    public String getDisplayName() {
        if (upgradeLevel == 0) {
            return item.name;
        }
        return item.name + "+" + upgradeLevel;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        // The separator is the multiplication sign, as in "name×3".
        return item.name + "\u00d7" + count;
    }
}
