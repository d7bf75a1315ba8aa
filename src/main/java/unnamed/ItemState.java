/*
 * Extends ItemType with a kind code and a flag word. The four kind predicates map codes 0 to 6
 * onto overlapping categories: codes 0 to 3 each pass one, codes 4 and 5 pass two, and code 6
 * passes all four. The five flag predicates each test one bit, 0 to 4, of flags2.
 */
package unnamed;

public class ItemState extends ItemType {
    public int kind;
    public byte[] rawData;
    public int index = -1;
    protected int flags2;

    public boolean isCompound() {
        return this.kind == 4 || this.kind == 5 || this.kind == 6;
    }
    
    public boolean isBuyable() {
        return this.kind == 0 || this.kind == 2 || this.kind == 6;
    }

    public boolean isStackable2() {
        return this.kind == 3 || this.kind == 4 || this.kind == 6;
    }
    
    public boolean isEquippable() {
        return this.kind == 1 || this.kind == 5 || this.kind == 6;
    }

    public boolean isLocked2() {
    	return GeneralUtil.testBit(flags2, 4);
    }

    public boolean isHidden() {
        return GeneralUtil.testBit(flags2, 1);
    }
    
    public boolean isEnabled() {
    	return GeneralUtil.testBit(flags2, 0);
    }
    
    public boolean isMarked() {
    	return GeneralUtil.testBit(flags2, 3);
    }
    
    public boolean isSelected() {
   	    return GeneralUtil.testBit(flags2, 2);
    }
}
