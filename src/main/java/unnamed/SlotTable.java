/*
 * Holds per-slot flags, ints, bytes and byte rows in parallel arrays sized by the static capacity
 * when built, along with many byte attributes and two BattleStats. removeSlot deletes one position
 * from the four arrays at once so that they stay aligned, then decrements count.
 */
package unnamed;

public class SlotTable {

    /**
     * This is read only in the constructor, so a change affects only tables built afterwards.
     */
    public static int capacity = 8;

    public boolean visible;
    public boolean active;
    public boolean locked;

    public int slotCount;
    public int count;
    public byte attrJ;
    public byte attrK;
    public byte attrL;
    public byte attrM;
    public byte attrN;
    public byte attrO;
    public byte attrP;
    public byte attrQ;
    public byte attrR;
    public byte attrS;
    public byte attrT;
    public byte attrU;
    public byte attrV;
    public byte attrW;
    public byte attrX;
    public byte attrY;
    public byte attrZ;
    // Nonzero makes Battle.queueAutoSkill pick skill 99 instead of 0.
    public int autoSkillFlag;

    public boolean[] flags;
    public int[] values;
    public byte[] bytes;
    public byte[][] byteRows;

    public final BattleStats firstList;
    public final BattleStats secondList;

    public SlotTable() {
        flags = new boolean[capacity];
        values = new int[capacity];
        bytes = new byte[capacity];
        byteRows = new byte[capacity][];
        firstList = new BattleStats();
        secondList = new BattleStats();
    }

    /**
     * index is a position below count, and the later entries in all four arrays shift down by one
     * through GeneralUtil.
     */
    public void removeSlot(int index) {
        GeneralUtil.removeBooleanAt(flags, 0, count, index);
        GeneralUtil.removeIntAt(values, 0, count, index);
        GeneralUtil.removeByteAt(bytes, 0, count, index);
        GeneralUtil.removeObjectAt(byteRows, 0, count, index);
        count--;
    }

}
