package unnamed;

/**
 * Holds one actor's battle numbers. There are 9 stats, 3 attributes and 14 skill slots, each with
 * a base array and a bonus array. The array sizes must match BattleConfig's statNames and
 * attrNames and its 14 slots.
 */
public class BattleStats {
    public int exp;
    public int level;
    public int hp;
    public int mp;
    /**
     * These arrays are final and are filled in place by copyFrom, so outside references to them
     * stay valid.
     */
    public final int[] statBase;
    public final int[] statBonus;
    public int rate;
    public int str;
    public int def;
    public int mstr;
    public int mdef;
    public int luck;
    /** The second guard value, beside luck; script op 352 (type 1) tracks changes to it in counterB. */
    public int guardRateB;
    public int hit;
    public int avoid;
    public final int[] skillExp;
    public boolean hidden;

    public int unitCount;
    public int statCap;
    public int statCapMax;

    public int hitCount;
    public final int[] skillLevels;
    public int bonusPoints;

    public final int[] attrBase;
    public final int[] attrBonus;

    public BattleStats() {
        this.unitCount = 1;
        this.skillLevels = new int[14];
        this.statBase = new int[9];
        this.attrBase = new int[3];
        this.statBonus = new int[9];
        this.attrBonus = new int[3];
        this.skillExp = new int[14];
        this.statCap = 999;
        this.statCapMax = 999;
    }

    /**
     * Needs BattleConfig.defaults, with its name arrays of at least 3 and 9 entries.
     */
    public String describe() {
        String str = StringTable.lookup(130) + "\n";
        for (int i = 0; i < 3; i++) {
            str = str + BattleConfig.defaults.attrNames[i] + StringTable.lookup(132) + this.attrBase[i] + "\n";
        }
        for (int i2 = 0; i2 < 3; i2++) {
            str = str + BattleConfig.defaults.attrNames[i2] + StringTable.lookup(133) + this.attrBonus[i2] + "\n";
        }
        String str2 = str + StringTable.lookup(131) + "\n";
        for (int i3 = 0; i3 < 9; i3++) {
            str2 = str2 + BattleConfig.defaults.statNames[i3] + StringTable.lookup(132) + this.statBase[i3] + "\n";
        }
        for (int i4 = 0; i4 < 9; i4++) {
            str2 = str2 + BattleConfig.defaults.statNames[i4] + StringTable.lookup(133) + this.statBonus[i4] + "\n";
        }
        return str2;
    }

    /**
     * Copies every field by value, with the array contents copied element by element, so no array
     * is shared afterward. hidden is the only field not copied.
     */
    public void copyFrom(BattleStats battleStats) {
        this.level = battleStats.level;
        this.unitCount = battleStats.unitCount;
        this.rate = battleStats.rate;
        this.mp = battleStats.mp;
        this.str = battleStats.str;
        this.def = battleStats.def;
        this.hp = battleStats.hp;
        this.exp = battleStats.exp;
        this.statCap = battleStats.statCap;
        this.statCapMax = battleStats.statCapMax;
        this.hitCount = battleStats.hitCount;
        this.mstr = battleStats.mstr;
        this.mdef = battleStats.mdef;
        this.luck = battleStats.luck;
        this.guardRateB = battleStats.guardRateB;
        this.bonusPoints = battleStats.bonusPoints;
        this.hit = battleStats.hit;
        this.avoid = battleStats.avoid;
        for (int i = 0; i < 9; i++) {
            this.statBase[i] = battleStats.statBase[i];
            this.statBonus[i] = battleStats.statBonus[i];
        }
        for (int i2 = 0; i2 < 3; i2++) {
            this.attrBase[i2] = battleStats.attrBase[i2];
            this.attrBonus[i2] = battleStats.attrBonus[i2];
        }
        for (int i3 = 0; i3 < 14; i3++) {
            this.skillExp[i3] = battleStats.skillExp[i3];
            this.skillLevels[i3] = battleStats.skillLevels[i3];
        }
    }
}
