/*
 * Mutable holder for one unit's battle numbers: level, hp, mp, experience and derived combat
 * values, nine stat base/bonus pairs, three attribute base/bonus pairs, and 14 skill levels with
 * their experience. describe formats the attribute and stat pairs using names from
 * BattleConfig.defaults, so that class must be loadable. copyFrom copies every field except hidden
 * from another instance into this one.
 */
package unnamed;

public class BattleStats {
    public int exp;
    public int level;
    public int hp;
    public int mp;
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

    /**
     * The array sizes (9 stats, 3 attributes, 14 skills) set the loop bounds used by describe and
     * copyFrom. Both caps start at 999 and unitCount starts at 1.
     */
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
     * Builds one line per value. First come the attribute bases, then the attribute bonuses, under
     * header lookup(130). Then come the stat bases and bonuses under lookup(131). lookup(132)
     * separates name from base value and lookup(133) separates name from bonus value.
     */
    public String describe() {
        String text = StringTable.lookup(130) + "\n";
        for (int i = 0; i < 3; i++) {
            text = text + BattleConfig.defaults.attrNames[i] + StringTable.lookup(132) + this.attrBase[i] + "\n";
        }
        for (int i = 0; i < 3; i++) {
            text = text + BattleConfig.defaults.attrNames[i] + StringTable.lookup(133) + this.attrBonus[i] + "\n";
        }
        text = text + StringTable.lookup(131) + "\n";
        for (int i = 0; i < 9; i++) {
            text = text + BattleConfig.defaults.statNames[i] + StringTable.lookup(132) + this.statBase[i] + "\n";
        }
        for (int i = 0; i < 9; i++) {
            text = text + BattleConfig.defaults.statNames[i] + StringTable.lookup(133) + this.statBonus[i] + "\n";
        }
        return text;
    }

    /**
     * The arrays are copied element by element into this object's own final arrays, so the two
     * instances never share an array. hidden is not copied and keeps this object's value.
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
        for (int i = 0; i < 3; i++) {
            this.attrBase[i] = battleStats.attrBase[i];
            this.attrBonus[i] = battleStats.attrBonus[i];
        }
        for (int i = 0; i < 14; i++) {
            this.skillExp[i] = battleStats.skillExp[i];
            this.skillLevels[i] = battleStats.skillLevels[i];
        }
    }
}
