package unnamed;

/**
 * Equipment item type. Extends ItemType with class, generation and rank
 * requirements and three bit masks.
 */
public class EquipInfo extends ItemType {
    public long secondaryMask;
    public long tertiaryMask;
    public int classBits;
    public long generationBits;
    public int minRank;
    public int kind;
    public int extraA;
    public int extraB;
    public int extraC;
    public long primaryMask;
    public int level;
    public int extraD;
    public int extraE;
    public byte[] data;

    /**
     * Returns the highest populated mask tier: 1=primary, 2=secondary, 3=tertiary, 0 if none.
     */
    public int highestTier() {
        // Checks from the tertiary tier down, so a tertiary mask counts even when the lower tiers
        // are empty.
        return tertiaryMask != 0L ? 3 : (secondaryMask != 0L ? 2 : (primaryMask != 0L ? 1 : 0));
    }

    /**
     * Returns the element bitmask at the given tier index (0=primary through 2=tertiary).
     */
    public long getMask(int tier) {
        // Any tier outside 0 to 2 gives 0.
        return tier == 0 ? primaryMask : (tier == 1 ? secondaryMask : (tier == 2 ? tertiaryMask : 0L));
    }

    // kind is the equipment slot the item goes in.
    public int getSlotType() {
        return kind;
    }

    /**
     * Returns true if the bit index of any non-zero mask of this item equals
     * the bit index of any non-zero mask of the other item.
     */
    public boolean overlaps(EquipInfo other) {
        int bi0 = primaryMask != 0L ? Bits.bitIndex(primaryMask) : -1;
        int bi1 = secondaryMask != 0L ? Bits.bitIndex(secondaryMask) : -1;
        int bi2 = tertiaryMask != 0L ? Bits.bitIndex(tertiaryMask) : -1;
        int bj0 = other.primaryMask != 0L ? Bits.bitIndex(other.primaryMask) : -1;
        int bj1 = other.secondaryMask != 0L ? Bits.bitIndex(other.secondaryMask) : -1;
        int bj2 = other.tertiaryMask != 0L ? Bits.bitIndex(other.tertiaryMask) : -1;
        if (bi0 >= 0) {
            if (bj0 >= 0 && bi0 == bj0) return true;
            if (bj1 >= 0 && bi0 == bj1) return true;
            if (bj2 >= 0 && bi0 == bj2) return true;
        }
        if (bi1 >= 0) {
            if (bj0 >= 0 && bi1 == bj0) return true;
            if (bj1 >= 0 && bi1 == bj1) return true;
            if (bj2 >= 0 && bi1 == bj2) return true;
        }
        if (bi2 >= 0) {
            if (bj0 >= 0 && bi2 == bj0) return true;
            if (bj1 >= 0 && bi2 == bj1) return true;
            if (bj2 >= 0 && bi2 == bj2) return true;
        }
        return false;
    }

    /**
     * Returns 0 when flags bit 8 is set, otherwise 5.
     */
    public int baseCost() {
        return GeneralUtil.testBit(flags, 8) ? 0 : 5;
    }

    /**
     * Returns 3 for kind other than 0; for kind 0 returns 5 when flags bit 8
     * is set, otherwise 9.
     */
    public int maxLevel() {
        return kind == 0 ? (GeneralUtil.testBit(flags, 8) ? 5 : 9) : 3;
    }
}
