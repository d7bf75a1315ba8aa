package unnamed;

/**
 * Single stateful bridge between script opcodes and game systems; the shared instance keeps slot
 * arrays and attack modifiers between calls, so state written by one opcode is read by later ones.
 */
public class EventScriptRunner implements HostBridge {
    /**
     * Row index chosen by the last selectRowTarget call; it is 0 when no row qualified.
     */
    public int firstTargetIndex;
    /**
     * Scripted hit/miss list that performAttack uses instead of rolling; null means hits are
     * rolled.
     */
    public boolean forcedResults[];
    /**
     * Next entry of forcedResults to consume; performAttack steps it back when the result type
     * becomes 2, so the same entry is read again.
     */
    public int forcedIndex;
    /**
     * Per-slot additions to the nine base stats, indexed like getStatValue ids 0..8; performAttack
     * reads slot 3 for the attacker and slot 4 for the target.
     */
    public int[][] levelBonus;
    /**
     * Per-slot attribute attack values; a positive entry in slot 3 makes selectAttributeTarget use
     * this row instead of the attacker's own attributeAttacks.
     */
    public int[][] attributeBonus;
    /**
     * Per-slot row attack values for the three rows; a positive entry in slot 3 replaces
     * attacker.rowAttacks in selectRowTarget.
     */
    public int[][] rowBonus;
    /**
     * Per-slot additions to the nine attribute resists; slot 4 is added to the target's
     * attributeResists.
     */
    public int[][] adjustBonus;
    /**
     * Per-slot additions to the three row resists; slot 4 is added to the target's rowResists.
     */
    public int[][] adjustBonusRow;
    /**
     * Per-slot bitmask over the nine attributes; bits of slot 4 act like bits of target.hit when
     * performAttack picks result type 2.
     */
    public int[] flagBits;
    /**
     * Per-slot bitmask over the three rows; bits of slot 4 act like bits of target.avoid when
     * performAttack picks result type 2.
     */
    public int[] flagBits2;
    /**
     * Per-slot additions to the 14 status resists; slot 4 raises the target's resist in
     * tryTriggerEffect.
     */
    public int[][] valueBonus;
    /**
     * Per-slot counter changed by opcodes 352, 362 and 445; index 0 of those opcodes selects this
     * array.
     */
    public int[] counterA;
    /**
     * Per-slot counter selected by index 1 of opcodes 352, 362 and 445.
     */
    public int[] counterB;
    /**
     * Per-slot additions to the 14 status attacks; slot 3 raises the attacker's chance in
     * tryTriggerEffect.
     */
    public int[][] extraBonus;
    /**
     * Per-slot offset against mstr; slot 3 is added to the critical rate in rollCritical.
     */
    public int[] extraCounterA;
    public int[] extraCounterB;
    public int currentSlot = 0;
    /**
     * Written by opcode 404 and set to -1 by selectAttackerSlot.
     */
    public int pendingMode;
    public boolean active = false;
    /**
     * Level from initWithLevel; performAttack clamps it to 8 and indexes levelRates with level -
     * 1, so it must be at least 1.
     */
    private int level;
    /**
     * Attribute index chosen by the last selectAttributeTarget call; it is 8 when no attribute
     * qualified.
     */
    public int secondTargetIndex;
    /**
     * Critical percent set by opcode 413; -1 means rollCritical computes the chance from stats.
     */
    private int hitRateOverride;
    /**
     * Set by opcode 412 and cleared by selectAttackerSlot; a hit then reports result type 3
     * instead of 1.
     */
    private boolean tripleHit = false;
    /**
     * Shared runner used by callers that do not hold their own; all slot state lives on it.
     */
    public static EventScriptRunner instance = new EventScriptRunner();
    /**
     * Set by opcode 418; physical and mixed attacks then hit at 100 percent, as magic attacks
     * already do.
     */
    private boolean ignoreAccuracy = false;
    /**
     * Set by opcode 433 when the action owner is the player and the warp window is shown.
     */
    public boolean warpRequested = false;
    /**
     * Damage percent per level 1..8; level 3, for example, keeps 40 percent of the damage.
     */
    private static final int[] levelRates = new int[]{100, 55, 40, 33, 28, 25, 23, 21};
    /**
     * Flat amount added to damage after the percent bonus; reset to 0 by selectAttackerSlot.
     */
    private int bonusFlat = 0;
    private int bonusPercent = 0;
    /**
     * When 0 or more, damage is exactly this value and every formula and clamp is skipped; -1
     * means compute.
     */
    private int fixedValue;
    /**
     * When 0 or more, scales computed damage by this percent before the bonuses; -1 means no
     * scaling.
     */
    private int scalePercent;
    /**
     * Percent of final damage queued back on the attacker as kind 2 after a hit; subBonusB does
     * the same as kind 4.
     */
    private int subBonusA = 0;
    private int subBonusB = 0;
    /**
     * Action being resolved; when it is null getUnitForSlot always yields the player and health
     * and energy changes apply directly.
     */
    public WazaAction battle;
    public Actor playerUnit;
    /**
     * Actor returned for slot 4 during a battle and pushed by opcode 447.
     */
    public Actor partnerUnit;
    /**
     * Stack shown in the warp window that opcode 433 opens.
     */
    public ItemStack warpTarget;

    /**
     * Allocates the six slots; inner sizes are 9 stats or attributes, 3 rows and 14 status
     * entries, and the loops in resetSlot and performAttack depend on these sizes.
     */
    public EventScriptRunner() {
        this.levelBonus = new int[6][9];
        this.attributeBonus = new int[6][9];
        this.rowBonus = new int[6][3];
        this.adjustBonus = new int[6][9];
        this.adjustBonusRow = new int[6][3];
        this.flagBits = new int[6];
        this.flagBits2 = new int[6];
        this.valueBonus = new int[6][14];
        this.counterA = new int[6];
        this.counterB = new int[6];
        this.extraBonus = new int[6][14];
        this.extraCounterA = new int[6];
        this.extraCounterB = new int[6];
    }

    /**
     * Hit percent from attacker str plus slot-3 stat 8 bonus plus waza power, against defender
     * rate, clamped to 5..95, or 40..95 for an immortal attacker.
     */
    private float computeHitChance(Actor attacker, Actor defender, Waza waza) {
        int attackerHit = attacker.str;
        int levelBonuses = this.levelBonus[3][8];
        int x = attackerHit + levelBonuses + waza.power;
        int defenderVal = defender.rate;
        // The integer ratio is taken before the float conversion: x 100 with rate 70 gives
        // 17000/170 = 100, which clamps to 95; x 30 with rate 120 gives 5100/150 = 34.
        int combined = x * 170 / (x + defenderVal);

        // Clamp to max 95
        float result = combined;
        if (result > 95) {
            result = 95;
        }

        // Immortal attacker raises the minimum to 40, otherwise minimum is 5
        int minimum;
        if (attacker.immortal) {
            minimum = 40;
        } else {
            minimum = 5;
        }

        if (result < minimum) {
            result = minimum;
        }

        return result;
    }

    /**
     * Only for the player actor, index 0..4 selects one of the five stats of the current
     * LevelStatus; any other actor or index returns -1.
     */
    private int resolveStatId(Actor actor, int index) {
        if (actor == PlayerActor.instance) {
            switch (index) {
                case 0:
                    return LevelStatus.current.stat1;
                case 1:
                    return LevelStatus.current.stat2;
                case 2:
                    return LevelStatus.current.stat3;
                case 3:
                    return LevelStatus.current.stat4;
                case 4:
                    return LevelStatus.current.stat5;
            }
        }

        return -1;
    }

    /**
     * Turns "year/month/day" into a whole day count: local midnight in milliseconds, then hours,
     * plus 9, divided by 24.
     */
    private int parseDateToEpochDay(String dateStr) {
        int slashIdx = 0;
        // Without a slash indexOf gives -1 and substring throws; non-numeric parts throw
        // NumberFormatException from parseInt.
        String yearStr = dateStr.substring(0, dateStr.indexOf("/", slashIdx));
        slashIdx += yearStr.length() + 1;

        String monthStr = dateStr.substring(slashIdx, dateStr.indexOf("/", slashIdx));
        slashIdx += monthStr.length() + 1;

        String dayStr = dateStr.substring(slashIdx);

        int year = Integer.parseInt(yearStr);
        int month = Integer.parseInt(monthStr);
        int day = Integer.parseInt(dayStr);

        // Time of day is cleared and the date fields are set in the default time zone; the month
        // is shifted to Calendar's zero-based form, so "2/1" means February.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.YEAR, year);
        cal.set(java.util.Calendar.MONTH, month - 1);
        cal.set(java.util.Calendar.DAY_OF_MONTH, day);
        long msec = cal.getTime().getTime();

        // Integer division drops the rest of each hour, so the day boundary falls 9 hours before
        // local-midnight-based hour counts reach a multiple of 24.
        long i = msec / 1000 / 60 / 60;
        i += 9;

        // The cast binds to i before the division, so the hour count is narrowed to int first and
        // then divided by 24.
        return (int) i / 24;
    }

    /**
     * Finds the production entry for itemId, takes the index of the core id given as category, and
     * marks that index acquired.
     */
    private void applyItemEffect(int itemId, int category) {
        CoreSeisanSystem item = Inventory2.instance.findSeisan(itemId);
        int medolID = item.indexOfCoreId(category);
        item.markAcquired(medolID);
    }

    /**
     * Stat ids below 9 become levelBonus deltas for the given slot; ids 102..105 change the actor
     * directly, and any other id only logs.
     */
    private void applyStatChange(int statId, int delta, int slot) {
        // Negative ids also take this branch and index levelBonus, which throws for them.
        if (statId < 9) {
            levelBonus[slot][statId] += delta;
            return;
        }

        // The slot's actor is used for id 102 only; health and energy go through addHealth and
        // addScore, which act on currentSlot, and every shown caller passes currentSlot as slot.
        Actor actor = getUnitForSlot(slot);
        switch (statId) {
            case 102:
                actor.level2 += delta;
                break;
            // Health and energy changes are routed so that, during a battle, they are queued on
            // the action instead of applied at once.
            case 103:
                addHealth(delta);
                break;
            case 104:
                addScore(delta);
                break;
            case 105:
                if (actor == PlayerActor.instance) {
                    LevelStatus.current.gainExp(PlayerActor.instance, delta);
                }
                break;
            // Ids 9..101, 106 and higher have no handler here and are logged with their number.
            default:
                GameEngine.logMessage("\u672a\u5b9a\u7fa9\uff7d\uff83\u5909\u66f4" + statId);
                break;
        }
    }

    /**
     * Appends one record to QuestManager's parallel arrays at index loadedCount; values go by
     * position, so toScale is stored as radius, fromRadius as height and speedParameter as a
     * one-element id list.
     */
    private void addRecord(int areaId, int record, Vector3 position, float toScale, float fromRadius, int speedParameter, boolean direction) {
        QuestManager manager = QuestManager.getInstance();

        // index after last element
        int index = manager.loadedCount;

        // Every column is written at the same index before loadedCount grows, so the arrays stay
        // aligned row by row.
        MiscUtil.putAt(manager.areaIds, areaId, index);
        MiscUtil.putAt(manager.paramValues, record, index);
        MiscUtil.insertObject(manager.idLists, new int[]{speedParameter}, index);
        MiscUtil.putAt(manager.radius, toScale, index);
        MiscUtil.putAt(manager.height, fromRadius, index);
        MiscUtil.putAt(manager.posX, position.x(), index);
        MiscUtil.putAt(manager.posY, position.y(), index);
        MiscUtil.putAt(manager.posZ, position.z(), index);

        // The area id is checked as a string mission key; an active mission stores
        // MapGuide.startMiColumn narrowed to a byte, otherwise 0.
        if (MapGuide.INSTANCE.isMissionActive(Integer.toString(manager.areaIds[index]))) {
            MiscUtil.putAt(manager.extra, (byte) MapGuide.startMiColumn, index);
        } else {
            MiscUtil.putAt(manager.extra, 0, index);
        }

        // A true direction flag is stored as -1 and false as 1.
        int dir = direction ? -1 : 1;
        MiscUtil.putAt(manager.direction, dir, index);

        // update counter
        manager.loadedCount++;
    }

    /**
     * Over entries whose constraint is positive, finds the smallest values[i] - constraints[i] and
     * returns {index, diff}; with no positive constraint it returns {-1, 0}.
     */
    private int[] findMinPositiveDiff(int[] constraints, int[] values) {
        int resultIndex = -1;
        int curMin = 0x7fffffff;
        for (int i = 0; i < constraints.length; i++) {
            if (constraints[i] > 0) {
                int diff = values[i] - constraints[i];
                // Strict less-than keeps the first index on ties: constraints {0, 20, 10} with
                // values {5, 30, 25} give diffs 10 and 15, so the result is {1, 10}.
                if (diff < curMin) {
                    curMin = diff;
                    resultIndex = i;
                }
            }
        }
        int diff = resultIndex < 0 ? 0 : curMin;
        return new int[]{resultIndex, diff};
    }

    /**
     * Linear search of the field NPC list by prefix; returns the first match or null.
     */
    private Actor findUnitByName(String name) {
        NpcSet npcList = FieldScene.current.npcList;

        for (int i = 0; i < npcList.size(); i++) {
            Actor actor = npcList.get(i);
            if (actor.prefix.equals(name)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Rolls a status effect from the attacker onto the current slot's unit; the attribute id must
     * map through mapSlotToStatKey or nothing is rolled.
     */
    private void tryTriggerEffect(int attributeId, int bonus) {
        WazaAction battle = this.battle;
        Actor attacker = battle.owner;
        Actor target = this.getUnitForSlot(this.currentSlot);

        // Only ids 0..4, 6, 7 and 11 map; others give -1 and are skipped by the check below.
        int[] statKey = this.mapSlotToStatKey(attributeId);
        int value = statKey[0];
        int adjust = statKey[1];

        if (value >= 0) {
            int statValue = attacker.statusAttacks[attributeId];
            statValue += this.extraBonus[3][attributeId];

            int baseValue = target.statusResists[attributeId];
            baseValue += this.valueBonus[4][attributeId];

            // The effect lands when a roll of 0..99 falls below attack + extraBonus + bonus -
            // (resist + valueBonus). For example, 30 + 0 + 10 - 20 gives a 20 percent chance.
            if (this.nextRandom(100) < statValue + bonus - baseValue) {
                battle.addTarget(target, value, adjust);
            }
        }
    }

    /**
     * The slot parameter is used as a percent chance: 30 clears the bad status statId from the
     * current unit when the 0..99 roll is below 30.
     */
    private void maybeApplyEffect(int statId, int slot) {
        int randomValue = this.nextRandom(100);
        if (randomValue < slot) {
            Actor unit = this.getUnitForSlot(this.currentSlot);
            BadStatusEffect.clearBadStatus(unit, statId);
        }
    }

    /**
     * Same prefix scan as findUnitByName, returning only whether a match exists.
     */
    private boolean hasUnitNamed(String prefix) {
        NpcSet npcList = FieldScene.current.npcList;
        for (int i = 0; i < npcList.size(); i++) {
            Actor actor = npcList.get(i);
            if (actor.prefix.equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 adds to counterA and 1 to counterB for the current slot; other indexes change
     * nothing.
     */
    private void addCounter(int index, int amount) {
        switch (index) {
            case 0:
                this.counterA[this.currentSlot] += amount;
                break;
            case 1:
                this.counterB[this.currentSlot] += amount;
        }
    }

    /**
     * Looks up the production entry keyed by the player's accuracy value and returns the acquired
     * flag of the first core id equal to missionId; false when there is no entry or no match.
     */
    private boolean isMissionFlagSet(int missionId) {
        CoreSeisanSystem item = Inventory2.instance.findSeisan(PlayerActor.instance.accuracy);

        if (item != null) {
            for (int i = 0; i < item.coreIds.length; i++) {
                if (missionId == item.coreIds[i]) {
                    return item.acquired[i];
                }
            }
        }

        return false;
    }

    /**
     * Adds newValue minus the unit's current field to the counter: luck 10, counterA 3 and
     * newValue 25 leave counterA at 18. Index 0 uses luck and counterA, 1 uses guardRateB and
     * counterB.
     */
    private void adjustCounterFromStat(int index, int newValue) {
        switch (index) {
            case 0: {
                Actor target = getUnitForSlot(currentSlot);
                int oldValue = target.luck;

                int diff = newValue - oldValue;
                diff += counterA[currentSlot];
                counterA[currentSlot] = diff;
                break;
            }
            case 1: {
                Actor target = getUnitForSlot(currentSlot);
                int oldValue = target.guardRateB;

                int diff = newValue - oldValue;
                diff += counterB[currentSlot];
                counterB[currentSlot] = diff;
                break;
            }
        }
    }

    /**
     * True as soon as any equipment stack in the item bag lists effectId among its sub ids;
     * non-equipment stacks are skipped.
     */
    private boolean hasAbilityWithEffect(int effectId) {
        ItemBag inventory = Inventory2.instance.items;

        for (int i = 0; i < inventory.size(); i++) {
            ItemStack item = inventory.get(i);
            if (item.item instanceof EquipInfo) {
                for (int j = 0; j < item.subIds.length; j++) {
                    if (item.subIds[j] == effectId) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes the first record whose area id matches; nothing happens when none matches.
     */
    private void removeRecord(int areaId) {
        QuestManager manager = QuestManager.getInstance();
        int index = -1;

        // Only the first loadedCount entries are live, so the search stops there even if the
        // arrays are longer.
        for (int i = 0; i < manager.loadedCount; i++) {
            if (manager.areaIds[i] == areaId) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // Remove element at index from all arrays
            MiscUtil.removeInt(manager.areaIds, index);
            MiscUtil.removeInt(manager.paramValues, index);
            MiscUtil.removeObject((Object[]) manager.idLists, index);
            MiscUtil.removeAt(manager.radius, index);
            MiscUtil.removeAt(manager.height, index);
            MiscUtil.removeAt(manager.posX, index);
            MiscUtil.removeAt(manager.posY, index);
            MiscUtil.removeAt(manager.posZ, index);
            MiscUtil.removeInt(manager.extra, index);
            MiscUtil.removeAt(manager.direction, index);

            // Decrement counter
            manager.loadedCount--;
        }
    }

    /**
     * Zeroes every per-slot array entry for one slot; the attack modifiers and forcedResults are
     * not touched here.
     */
    private void resetSlot(int slot) {
        for (int i = 0; i < 9; i++) {
            this.levelBonus[slot][i] = 0;
        }

        for (int i = 0; i < 9; i++) {
            this.attributeBonus[slot][i] = 0;
            this.adjustBonus[slot][i] = 0;
        }

        this.flagBits[slot] = 0;

        for (int i = 0; i < 3; i++) {
            this.rowBonus[slot][i] = 0;
            this.adjustBonusRow[slot][i] = 0;
        }

        this.flagBits2[slot] = 0;

        for (int i = 0; i < 14; i++) {
            this.valueBonus[slot][i] = 0;
            this.extraBonus[slot][i] = 0;
        }

        this.counterA[slot] = 0;
        this.counterB[slot] = 0;
        this.extraCounterA[slot] = 0;
        this.extraCounterB[slot] = 0;
    }

    /**
     * True when any active quest has an id in 7001..8000 inclusive.
     */
    private boolean hasSpecialFlagRange() {
        QuestManager manager = QuestManager.INSTANCE;
        for (int i = 0; i < manager.questIds.length; i++) {
            if (manager.questActive[i]
                    && 7001 <= manager.questIds[i]
                    && manager.questIds[i] <= 8000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 3 gives the action owner and slot 4 the partner unit; every other slot, and every slot
     * outside a battle, gives the player.
     */
    private Actor getUnitForSlot(int slot) {
        if (this.battle != null) {
            if (slot == 3) {
                return this.battle.owner;
            }
            if (slot == 4) {
                return this.partnerUnit;
            }
            return PlayerActor.instance;
        }
        return PlayerActor.instance;
    }

    /**
     * True outside a battle, and in a battle for every slot that resolves to the player, which
     * includes 0, 1, 2 and 5.
     */
    private boolean isPlayerSlot() {
        if (this.battle == null || this.getUnitForSlot(this.currentSlot) == PlayerActor.instance) {
            return true;
        }
        return false;
    }

    /**
     * In a battle the amount is queued as kind 2 on the current unit; otherwise it changes the
     * player's health directly.
     */
    private void addHealth(int amount) {
        if (this.battle != null) {
            Actor unit = this.getUnitForSlot(this.currentSlot);
            this.battle.addTarget(unit, 2, amount);
        } else {
            PlayerActor.instance.addHealth(amount);
        }
    }

    /**
     * True when any equipment stack in the bag has activeTurns above 0.
     */
    private boolean anyAbilityActive() {
        ItemBag inventory = Inventory2.instance.items;

        for (int i = 0; i < inventory.size(); i++) {
            ItemStack item = inventory.get(i);
            if (item.item instanceof EquipInfo && item.activeTurns > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opcode 400 damage without a hit roll or resist step, always queued as kind 2 on the current
     * unit.
     */
    private void calculateAndApplyDamage() {
        WazaAction battle = this.battle;
        Waza waza = battle.getWaza();
        Actor attacker = battle.owner;
        Actor target = this.getUnitForSlot(this.currentSlot);

        int damage;
        // A fixed value skips the formula, the scaling and the min/max clamps.
        if (this.fixedValue >= 0) {
            damage = this.fixedValue;
        } else {
            int attackerStat = attacker.hp;
            attackerStat += this.levelBonus[3][3];

            // Power sums statCapMax, level2, hp and the slot-3 bonus for stat 3.
            int power = attacker.statCapMax + attacker.level2 + attackerStat;

            // Power 300 gives 375 / 3 = 125, plus a random 0..15 because the variation bound is
            // 300*5/100 + 1 = 16.
            damage = power * 125 / 100 / 3;
            int variation = power * 5 / 100 + 1;
            int variance = this.nextRandom(variation);
            damage += variance;

            // Scaling comes first, then the percent bonus, then the flat bonus: 125 at scale 80
            // becomes 100, bonusPercent 10 makes 110 and bonusFlat 5 makes 115.
            if (this.scalePercent >= 0) {
                damage = damage * this.scalePercent / 100;
            }
            damage = (this.bonusPercent != 0 ? damage + this.bonusPercent * damage / 100 : damage) + this.bonusFlat;

            // The waza's scaleY and scaleX act as the lower and upper damage bounds; the upper
            // bound is applied last and wins if they cross.
            if (damage < waza.scaleY) {
                damage = (int) waza.scaleY;
            }
            if (damage > waza.scaleX) {
                damage = (int) waza.scaleX;
            }
        }

        battle.addTarget(target, 2, damage);
    }

    /**
     * In a battle the amount is queued as kind 4 on the current unit; otherwise it is added to the
     * player's energy.
     */
    private void addScore(int amount) {
        if (this.battle != null) {
            Actor unit = this.getUnitForSlot(this.currentSlot);
            this.battle.addTarget(unit, 4, amount);
        } else {
            PlayerActor.instance.energy += amount;
        }
    }

    /**
     * Maps a status index to an outcome kind: 0..4 to 100..104, 6 and 7 to 105 and 106, 11 to 109,
     * anything else to -1.
     */
    private int[] mapSlotToStatKey(int slot) {
        int statId = -1;

        switch (slot) {
            case 0:
                statId = 100;
                break;
            case 1:
                statId = 101;
                break;
            case 2:
                statId = 102;
                break;
            case 3:
                statId = 103;
                break;
            case 4:
                statId = 104;
                break;
            case 6:
                statId = 105;
                break;
            case 7:
                statId = 106;
                break;
            case 11:
                statId = 109;
                break;
        }

        // The second element is always 0 and is passed as the amount to battle.addTarget.
        return new int[]{statId, 0};
    }

    /**
     * Index 0 tests counterA and 1 tests counterB for the current slot; any other index reports
     * false.
     */
    private boolean hasCounter(int index) {
        boolean result = false;

        switch (index) {
            case 0:
                result = this.counterA[this.currentSlot] != 0;
                break;
            case 1:
                result = this.counterB[this.currentSlot] != 0;
        }

        return result;
    }

    /**
     * Category 0 is physical, 1 magic, and any other value a mix of both; resolves hit, damage and
     * result type, then queues them on the current unit.
     */
    private void performAttack(int category) {
        WazaAction battle = this.battle;
        Waza waza = battle.getWaza();
        Actor attacker = battle.owner;
        Actor target = this.getUnitForSlot(this.currentSlot);
        // Row and attribute selection run before the hit roll, so firstTargetIndex and
        // secondTargetIndex are updated even on a miss.
        int[] rowTarget = this.selectRowTarget(category);
        int[] attributeTarget = this.selectAttributeTarget(category);

        boolean[] forced = this.forcedResults;
        boolean hit;
        // With no forced list, magic attacks and ignoreAccuracy use 100, which always hits because
        // nextRandom(100) is at most 99.
        if (forced == null) {
            float chance = !this.ignoreAccuracy && category != 1 ? this.computeHitChance(attacker, target, waza) : 100.0f;
            hit = this.nextRandom(100) < chance;
        } else if (this.forcedIndex < forced.length) {
            // Scripted hit results are consumed in order
            hit = forced[this.forcedIndex];
            this.forcedIndex++;
        } else {
            hit = false;
        }

        // A miss queues kind 5 with 0 and returns before damage, so the feedback bonuses are not
        // paid.
        if (!hit) {
            battle.addTarget(target, 5, 0);
            return;
        }

        int resultType = 1;
        if (this.tripleHit) {
            resultType = 3;
        }

        // A fixed value also skips the level rate and clamps, but the result-type checks below
        // still run.
        int damage;
        if (this.fixedValue >= 0) {
            damage = this.fixedValue;
        } else {
            int attack = attacker.level + this.levelBonus[3][2];
            int magicAttack = attacker.hp + this.levelBonus[3][3];
            int defense = target.mp + this.levelBonus[4][4];
            int magicDefense = target.exp + this.levelBonus[4][5];

            int base;
            // Physical: attack 80 against defense 40 gives 80 - 20 = 60 plus a random 0..8.
            if (category == 0) {
                int physical = attack - defense / 2;
                base = this.nextRandom(attack * 10 / 100 + 1) + physical;
            } else if (category == 1) {
                base = magicAttack - magicDefense / 2 + this.nextRandom(magicAttack * 15 / 100 + 1);
            } else {
                int mixed = (attack + magicAttack) / 2 - (defense + magicDefense) / 4;
                base = this.nextRandom((attack + magicAttack) * 15 / 100 + 1) + mixed;
            }

            // A critical hit lowers the reduction by 20 percent
            int critical = waza.isDamageType() && this.rollCritical(attacker, target, category) ? -20 : 0;
            // Row and attribute diffs are resist minus attack, each floored at -50, so a lower
            // resist raises damage: base 60 with critical -20 and row -10 gives 60*130/100 = 78.
            damage = base * (100 - (critical + rowTarget[1] + attributeTarget[1])) / 100;

            if (this.scalePercent >= 0) {
                damage = damage * this.scalePercent / 100;
            }
            damage = (this.bonusPercent != 0 ? damage + this.bonusPercent * damage / 100 : damage) + this.bonusFlat;

            // The clamp is stored back into level, so later reads through opcode 434 also see at
            // most 8.
            if (this.level > 8) {
                this.level = 8;
            }
            // At level 2, 78 keeps 55 percent and becomes 42.
            damage = damage * levelRates[this.level - 1] / 100;

            if (damage < waza.scaleY) {
                damage = (int) waza.scaleY;
            }
            if (damage > waza.scaleX) {
                damage = (int) waza.scaleX;
            }
        }

        // A flagged row or attribute that the attack carries switches the result type to 2
        for (int i = 0; i < 3; i++) {
            // The row test also needs a chosen row, so magic attacks, whose row result is always
            // -1, never reach type 2 here.
            if (((this.flagBits2[4] & 1 << i) != 0 || (target.avoid & 1 << i) != 0)
                    && (rowTarget[0] >= 0 && this.rowBonus[3][i] > 0 || rowTarget[0] >= 0 && attacker.rowAttacks[i] > 0)) {
                resultType = 2;
                break;
            }
        }
        for (int i = 0; i < 9; i++) {
            // selectAttributeTarget never returns a negative index, so this test depends only on
            // the flags and the positive attack values.
            if (((this.flagBits[4] & 1 << i) != 0 || (target.hit & 1 << i) != 0)
                    && (attributeTarget[0] >= 0 && this.attributeBonus[3][i] > 0 || attributeTarget[0] >= 0 && attacker.attributeAttacks[i] > 0)) {
                resultType = 2;
                break;
            }
        }

        // Result type 2 does not consume its forced entry, so the same entry decides the next
        // attack.
        if (this.forcedResults != null && resultType != 1 && resultType != 3) {
            this.forcedIndex--;
        }
        // Feedback uses the final damage: subBonusA 20 on 50 damage queues 10 as kind 2 on the
        // attacker.
        if (this.subBonusA != 0) {
            int amount = this.subBonusA * damage / 100;
            this.battle.addTarget(attacker, 2, amount);
        }
        if (this.subBonusB != 0) {
            int amount = this.subBonusB * damage / 100;
            this.battle.addTarget(attacker, 4, amount);
        }
        // The target's result is queued after any feedback entries.
        battle.addTarget(target, resultType, damage);
    }

    /**
     * Magic attacks get {-1, 0}. Otherwise each row's attack is compared with the target's row
     * resist plus the slot-4 row adjustment.
     */
    private int[] selectRowTarget(int category) {
        Actor attacker = this.battle.owner;
        Actor target = this.getUnitForSlot(this.currentSlot);

        boolean useBonus = false;
        // One positive row value in slot 3 makes the whole slot-3 row the attack source, including
        // its zeros.
        if (category != 1) {
            for (int i = 0; i < 3; i++) {
                if (this.rowBonus[3][i] > 0) {
                    useBonus = true;
                    break;
                }
            }
        }

        int[] result;
        if (category == 1) {
            result = new int[]{-1, 0};
        } else {
            int[] attacks = new int[3];
            int[] resists = new int[3];
            for (int i = 0; i < attacks.length; i++) {
                if (useBonus) {
                    attacks[i] = this.rowBonus[3][i];
                } else {
                    attacks[i] = attacker.rowAttacks[i];
                }
            }
            for (int i = 0; i < resists.length; i++) {
                resists[i] = target.rowResists[i] + this.adjustBonusRow[4][i];
            }
            // Attacks {0, 30, 0} against resists {10, 10, 10} give {1, -20}: row 1 with damage
            // raised by 20 percent.
            result = this.findMinPositiveDiff(attacks, resists);
            // The floor caps how far a weak resist can raise damage, at 150 percent of base.
            if (result[1] < -50) {
                result[1] = -50;
            }
        }

        // The public index is never negative; "no row" is reported as 0.
        this.firstTargetIndex = result[0];
        if (this.firstTargetIndex < 0) {
            this.firstTargetIndex = 0;
        }
        return result;
    }

    /**
     * Same comparison over the nine attributes, with the slot-4 attribute adjustments added to the
     * target's resists.
     */
    private int[] selectAttributeTarget(int category) {
        Actor attacker = this.battle.owner;
        Actor target = this.getUnitForSlot(this.currentSlot);

        boolean useBonus;
        // Magic attacks always read slot-3 attributeBonus; other categories use it only when some
        // entry is positive.
        if (category != 1) {
            useBonus = false;
            for (int i = 0; i < 9; i++) {
                if (this.attributeBonus[3][i] > 0) {
                    useBonus = true;
                    break;
                }
            }
        } else {
            useBonus = true;
        }

        int[] attacks = new int[9];
        int[] resists = new int[9];
        for (int i = 0; i < attacks.length; i++) {
            if (useBonus) {
                attacks[i] = this.attributeBonus[3][i];
            } else {
                attacks[i] = attacker.attributeAttacks[i];
            }
        }
        for (int i = 0; i < resists.length; i++) {
            resists[i] = target.attributeResists[i] + this.adjustBonus[4][i];
        }

        // With no positive attack value the result is {-1, 0}, rewritten below to {8, 0}.
        int[] result = this.findMinPositiveDiff(attacks, resists);
        if (result[0] < 0) {
            result[0] = 8;
        }
        // Magic widens the diff before the floor: -20 becomes -34, and -40 becomes -68, which the
        // floor then raises to -50.
        if (category == 1) {
            result[1] = (int) (result[1] * 1.7);
        }
        if (result[1] < -50) {
            result[1] = -50;
        }

        this.secondTargetIndex = result[0];
        return result;
    }

    /**
     * Returns 0..max-1, or 0 for a bound of 0 or less, so script-supplied bounds never make Random
     * throw.
     */
    public int nextRandom(int max) {
        if (max <= 0) {
            return 0;
        } else {
            return GeneralUtil.random.nextInt(max);
        }
    }

    DataManager getDataManager() {
        return FieldScene.current;
    }

    /**
     * Percent chance from rate and luck parts, each clamped to 0..25, so the total is 0..50 unless
     * hitRateOverride replaces it.
     */
    public boolean rollCritical(Actor attacker, Actor defender, int category) {
        float floor = 0.0f;
        float chance;
        if (this.hitRateOverride >= 0) {
            chance = this.hitRateOverride;
        } else {
            int bonus = this.extraCounterA[3];
            int rate = attacker.mstr;
            int guard = defender.luck;
            int luck = attacker.def + this.levelBonus[3][6];
            // Bonus 0, mstr 40 and defender luck 3 give 10 - 6 = 4.
            float rateChance = bonus + rate / 4.0f - guard * 2;
            // The product is integer math before the float division: def plus bonus 200 gives 5000
            // / 1000 = 5.0, so the example totals 9 percent.
            float luckChance = luck * 25 / 1000.0f;
            if (rateChance < 0.0f) {
                rateChance = 0.0f;
            } else if (rateChance > 25.0f) {
                rateChance = 25.0f;
            }
            // A negative luck part counts as 0 and one above 25 counts as 25.
            chance = (!(luckChance < 0.0f) ? luckChance > 25.0f ? 25.0f : luckChance : floor) + rateChance;
        }
        return this.nextRandom(100) < chance;
    }

    /**
     * Returns true when the opcode was handled and false for unknown opcodes. Operands are read by
     * stack offset, with 0 as the first argument, and results are pushed for the script.
     */
    @Override
    public boolean callVolk(Vm vm, int opcode, int operand) {
        // ScriptCommands gets first chance at every opcode, so an opcode it handles never reaches
        // the switch below.
        if (ScriptCommands.execute(this, vm, opcode)) {
            return true;
        }
        // The default case comes first in the source, but Java still matches every listed case
        // before it.
        switch (opcode) {
            default:
                return false;
            case 0:
                ((Actor) vm.peekObject(0)).applyPendingMove();
                return true;
            case 1:
                GameEngine.logDebug(vm.peekString(0));
                return true;
            // Operands 1..3 are red, green and blue; they are packed and stored as the actor's
            // default animation value with 50.0.
            case 3: {
                Actor actorObj = (Actor) vm.peekObject(0);
                int r = vm.peekInt(1);
                int g = vm.peekInt(2);
                int b = vm.peekInt(3);
                int colorValue = GeneralUtil.packRgb(r, g, b);
                actorObj.saveDefaultAnim(colorValue, 50.0f);
                return true;
            }
            // Looks the Battle up by class each call and pushes whether it is active.
            case 4: {
                Battle activeBattle = (Battle) GameEngine.instance.getFontManager().findByType(Battle.class);
                vm.pushBoolean(activeBattle.isActive2());
                return true;
            }
            case 5:
                vm.pushInt(this.getDataManager().area.stageId);
                return true;
            // These opcodes are accepted with no effect, so scripts using them keep running.
            case 6:
            case 8:
            case 10:
            case 12:
            case 13:
            case 384:
            case 385:
            case 386:
            case 387:
            case 388:
            case 389:
            case 390:
            case 391:
            case 392:
            case 393:
            case 394:
            case 411:
            case 414:
            case 415:
            case 416:
            case 417:
            case 435:
            case 454:
            case 1104:
            case 1105:
                return true;
            case 7:
                vm.pushInt(this.getDataManager().area.areaId);
                return true;
            case 9:
                vm.pushInt(this.getDataManager().area.floorId);
                return true;
            case 11:
                vm.pushInt(MapContext.current.mapNumber);
                return true;
            // A bound of 0 or less pushes 0.
            case 16: {
                int maxVal = vm.peekInt(0);
                int randomVal = this.nextRandom(maxVal);
                vm.pushInt(randomVal);
                return true;
            }
            case 17: {
                float angle = vm.peekFloat(0);
                float cos = MathUtil.cos(angle);
                vm.pushFloat(cos);
                return true;
            }
            case 18: {
                float angle = vm.peekFloat(0);
                float sin = MathUtil.sin(angle);
                vm.pushFloat(sin);
                return true;
            }
            case 19: {
                float x = vm.peekFloat(0);
                float y = vm.peekFloat(1);
                float z = vm.peekFloat(2);
                Vector3 vector = new Vector3(x, y, z);
                vm.pushObject((Object) vector);
                return true;
            }
            case 20: {
                Vector3 src = (Vector3) vm.peekObject(0);
                Vector3 dst = new Vector3(src);
                vm.pushObject((Object) dst);
                return true;
            }
            case 21: {
                Vector3 v1 = (Vector3) vm.peekObject(0);
                Vector3 v2 = (Vector3) vm.peekObject(1);
                float dist = VectorMath.distance(v1, v2);
                vm.pushFloat(dist);
                return true;
            }
            case 22: {
                Vector3 v1 = (Vector3) vm.peekObject(0);
                Vector3 v2 = (Vector3) vm.peekObject(1);
                float dist = VectorMath.flatDistance(v1, v2, 0.0f);
                vm.pushFloat(dist);
                return true;
            }
            case 23: {
                Vector3 cross = new Vector3();
                cross.setCross((Vector3) vm.peekObject(0), (Vector3) vm.peekObject(1));
                vm.pushObject((Object) cross);
                return true;
            }
            // Pushes a point at distance along angle in the X/Z plane, keeping the Y of the
            // source: angle 0 with distance 5 moves X by 5.
            case 24: {
                Vector3 v1 = (Vector3) vm.peekObject(0);
                float angle = vm.peekFloat(1);
                float distance = vm.peekFloat(2);
                Vector3 result = new Vector3(v1.x() + MathUtil.cos(angle) * distance,
                        v1.y(),
                        v1.z() + MathUtil.sin(angle) * distance);
                vm.pushObject((Object) result);
                return true;
            }
            case 25:
                vm.pushInt(SystemData.instance.getLocalSeconds());
                return true;
            case 26:
                vm.pushInt(SystemData.instance.getToday());
                return true;
            // Converts a "year/month/day" string to the day count of parseDateToEpochDay;
            // malformed input throws.
            case 27: {
                String dateStr = vm.peekString(0);
                int epochDay = this.parseDateToEpochDay(dateStr);
                vm.pushInt(epochDay);
                return true;
            }
            case 52:
                ChatManager.instance.postMessage(vm.peekString(0), 8);
                return true;
            case 53:
                System.out.println(vm.peekString(0));
                return true;
            case 59:
                vm.pushBoolean(QuestManager.INSTANCE.hasFreeSlot());
                return true;
            // Active quests are reloaded after every cancel, complete or mission change, so later
            // queries see the new state.
            case 60: {
                int questId = vm.peekInt(0);
                QuestManager.INSTANCE.cancelQuest(questId);
                Quest.loadActiveQuests();
                return true;
            }
            case 62: {
                int questId = vm.peekInt(0);
                QuestManager.INSTANCE.completeQuest(questId);
                Quest.loadActiveQuests();
                SePlayer.instance.playByName("se_reward");
                return true;
            }
            case 63: {
                int questId = vm.peekInt(0);
                vm.pushBoolean(QuestManager.INSTANCE.isQuestActive(questId));
                return true;
            }
            // Ids below 2048, negatives included, are plain flags. Ids 5001..6000 count as set
            // when not beyond the current mission, so with mission 5010, 5005 is true and 5020
            // false. All other ids are false.
            case 64: {
                int questId = vm.peekInt(0);
                if (questId < 2048) {
                    vm.pushBoolean(QuestManager.INSTANCE.isFlagSet(questId));
                    return true;
                }
                if (5001 <= questId && questId <= 6000) {
                    int missionId = QuestManager.INSTANCE.getMissionId();
                    vm.pushBoolean(questId <= missionId);
                    return true;
                }
                vm.pushBoolean(false);
                return true;
            }
            // Changing mission also reloads the quest archive on the map guide.
            case 66: {
                int missionId = vm.peekInt(0);
                QuestManager.INSTANCE.changeMission(missionId);
                Quest.loadActiveQuests();
                SePlayer.instance.playByName("se_reward");
                MapGuide.INSTANCE.loadQuestZip();
                return true;
            }
            case 67: {
                int missionId = vm.peekInt(0);
                vm.pushBoolean(QuestManager.INSTANCE.isMissionActive(missionId));
                return true;
            }
            case 68:
                vm.pushInt(QuestManager.INSTANCE.getMissionId());
                return true;
            case 69: {
                int flagCount = QuestManager.INSTANCE.countFlags();
                vm.pushInt(flagCount);
                return true;
            }
            case 71: {
                int index = vm.peekInt(0);
                int registerValue = QuestManager.INSTANCE.getRegister(index);
                vm.pushInt(registerValue);
                return true;
            }
            case 72: {
                int index = vm.peekInt(0);
                int value = vm.peekInt(1);
                QuestManager.INSTANCE.setRegister(index, value);
                return true;
            }
            case 73: {
                int index = vm.peekInt(0);
                int bit = vm.peekInt(1);
                QuestManager.INSTANCE.setRegisterBit(index, bit, true);
                return true;
            }
            case 74: {
                int index = vm.peekInt(0);
                int bit = vm.peekInt(1);
                QuestManager.INSTANCE.setRegisterBit(index, bit, false);
                return true;
            }
            case 75: {
                int index = vm.peekInt(0);
                int bit = vm.peekInt(1);
                vm.pushBoolean(QuestManager.INSTANCE.hasRegisterBit(index, bit));
                return true;
            }
            case 76: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int paramValue = QuestManager.INSTANCE.getParam(index, mode);
                vm.pushInt(paramValue);
                return true;
            }
            case 77: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int value = vm.peekInt(2);
                QuestManager.INSTANCE.setParam(index, mode, value);
                return true;
            }
            case 78: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                QuestManager.INSTANCE.setParamBit(index, mode, bit, true);
                return true;
            }
            case 79: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                QuestManager.INSTANCE.setParamBit(index, mode, bit, false);
                return true;
            }
            case 80: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                vm.pushBoolean(QuestManager.INSTANCE.hasParamBit(index, mode, bit));
                return true;
            }
            case 81: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int paramValue = QuestManager.INSTANCE.getMissionParam(index, mode);
                vm.pushInt(paramValue);
                return true;
            }
            case 82: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int value = vm.peekInt(2);
                QuestManager.INSTANCE.setMissionParam(index, mode, value);
                return true;
            }
            case 83: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                QuestManager.INSTANCE.setMissionParamBit(index, mode, bit, true);
                return true;
            }
            case 84: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                QuestManager.INSTANCE.setMissionParamBit(index, mode, bit, false);
                return true;
            }
            case 85: {
                int index = vm.peekInt(0);
                int mode = vm.peekInt(1);
                int bit = vm.peekInt(2);
                vm.pushBoolean(QuestManager.INSTANCE.hasMissionParamBit(index, mode, bit));
                return true;
            }
            case 86:
                vm.pushObject((Object) PlayerActor.instance);
                return true;
            case 87: {
                String name = vm.peekString(0);
                Actor npc = this.findUnitByName(name);
                vm.pushObject((Object) npc);
                return true;
            }
            // The object is removed only if some NPC has the same prefix, and it is the passed
            // object, not the one found, that leaves the list.
            case 88: {
                Actor npc = (Actor) vm.peekObject(0);
                if (npc != null && this.hasUnitNamed(npc.prefix)) {
                    NpcSet npcList = FieldScene.current.npcList;
                    npcList.removeNode((Scene) npc);
                }
                return true;
            }
            case 89: {
                String name = vm.peekString(0);
                boolean hasUnit = this.hasUnitNamed(name);
                vm.pushBoolean(hasUnit);
                return true;
            }
            // Renaming changes the key used by opcodes 87, 88 and 89, and the map icons are
            // refreshed to match.
            case 90: {
                Actor npc = (Actor) vm.peekObject(0);
                String newName = vm.peekString(1);
                npc.prefix = newName;
                MapGuide.INSTANCE.updateIcons();
                return true;
            }
            case 91: {
                Actor npc = (Actor) vm.peekObject(0);
                String displayName = vm.peekString(1);
                npc.displayName = displayName;
                return true;
            }
            case 92: {
                Actor npc = (Actor) vm.peekObject(0);
                String description = vm.peekString(1);
                npc.description = description;
                return true;
            }
            // Builds a fresh NPC whose model id comes from the name in operand 0, at scale 1, and
            // pushes it without adding it to the NPC list.
            case 95: {
                Actor newNpc = BattleHelper.createNpc();
                newNpc.modelId = FxUtil.idOf(vm.peekString(0));
                newNpc.scale = 1.0f;
                vm.pushObject((Object) newNpc);
                return true;
            }
            case 96: {
                Actor unit = (Actor) vm.peekObject(0);
                int counterValue = vm.peekInt(1);
                unit.counter = counterValue;
                return true;
            }
            case 97: {
                Actor unit = (Actor) vm.peekObject(0);
                String animName = vm.peekString(1);
                unit.animName2 = animName;
                return true;
            }
            case 164: {
                String seName = vm.peekString(0);
                SePlayer.instance.playByName(seName);
                return true;
            }
            case 165: {
                int lowWord = ProtocolIo.getLowWord();
                vm.pushInt(lowWord);
                return true;
            }
            case 166: {
                int upperByte = ProtocolIo.getMiddleByte();
                vm.pushInt(upperByte);
                return true;
            }
            // Operands are read out of order: effect id at 0, position at 1, alpha at 2, flip at
            // 3.
            case 167: {
                int fxId = vm.peekInt(0);
                float alpha = vm.peekFloat(2);
                Vector3 position = (Vector3) vm.peekObject(1);
                boolean flipPos = vm.peekBoolean(3);
                BattleHelper.startPlayback(fxId, alpha, position, flipPos);
                return true;
            }
            // Same as opcode 167, but the effect id is packed with an index taken from operand 4.
            case 168: {
                int fxId = vm.peekInt(0);
                int fxIndex = vm.peekInt(4);
                long packedEffectId = ProtocolIo.pack(fxId, fxIndex);
                float alpha = vm.peekFloat(2);
                Vector3 position = (Vector3) vm.peekObject(1);
                boolean flipPos = vm.peekBoolean(3);
                BattleHelper.startPlayback(packedEffectId, alpha, position, flipPos);
                return true;
            }
            // Operands map by position onto addRecord: map id, zone id, center, alpha as radius,
            // threshold as height, radius as id list, inverted as direction.
            case 169: {
                int mapId = vm.peekInt(0);
                int zoneId = vm.peekInt(1);
                Vector3 center = (Vector3) vm.peekObject(2);
                float alpha = vm.peekFloat(3);
                float threshold = vm.peekFloat(4);
                int radius = vm.peekInt(5);
                boolean inverted = vm.peekBoolean(6);
                this.addRecord(mapId, zoneId, center, alpha, threshold, radius, inverted);
                return true;
            }
            case 170: {
                int mapId = vm.peekInt(0);
                this.removeRecord(mapId);
                return true;
            }
            // True detaches the chat queue from the controller; false calls ensureEvent instead.
            case 173:
                if (vm.peekBoolean(0)) {
                    TeikiController.instance.removeClient(ChatQueue.instance);
                    return true;
                }
                BattleHelper.ensureEvent();
                return true;
            case 174: {
                long mapId = ProtocolIo.pack(vm.peekInt(0), vm.peekInt(1));
                Vector3 position = (Vector3) vm.peekObject(2);
                BattleHelper.setTimeAndApply(mapId, position);
                return true;
            }
            case 175:
                BattleHelper.setTimeAndApply(BattleConfig.seedId, BattleConfig.shadowColor);
                BattleHelper.setTimeAndApply(BattleConfig.seedId, BattleConfig.shadowColor);
                return true;
            // The start effect plays only when isPlayerSlot is true.
            case 176: {
                boolean isMovePlaying = this.isPlayerSlot();
                if (isMovePlaying) {
                    BattleHelper.startPlayback(SystemData.instance.startEffectId, 0.0f, SystemData.instance.startPosition, false);
                }
                return true;
            }
            case 179: {
                int idValue = vm.peekInt(0);
                BattleImpl.getInstance().start(idValue);
                return true;
            }
            case 180:
                BattleImpl.getInstance().stop();
                return true;
            case 181: {
                int idCounter = Battle.idCounter;
                vm.pushInt(idCounter);
                return true;
            }
            case 183: {
                int itemId = vm.peekInt(0);
                int count = vm.peekInt(1);
                Inventory2.instance.addItem(itemId, count);
                // also pushes the held state of the button given by the first argument
                vm.pushBoolean(InputState.instance.isHeld(vm.peekInt(0)));
                return true;
            }
            // Both opcodes push whether at least one item of the type is held.
            case 184:
            case 185: {
                int lookupId = vm.peekInt(0);
                int itemCount = Inventory2.instance.items.countType(lookupId);
                vm.pushBoolean(itemCount > 0 ? true : false);
                return true;
            }
            case 186: {
                int id = vm.peekInt(0);
                int itemNumber = Inventory2.instance.items.countType(id);
                vm.pushInt(itemNumber);
                return true;
            }
            case 189: {
                int totalItems = Inventory2.instance.items.totalCount();
                vm.pushInt(totalItems);
                return true;
            }
            case 190: {
                int id = vm.peekInt(0);
                boolean equipped = BattleSlotUtil.isEquippedById(id);
                vm.pushBoolean(equipped);
                return true;
            }
            case 191: {
                boolean enabled = vm.peekBoolean(0);
                ItemSelectMenu2.confirmEnabled = enabled;
                return true;
            }
            // Restores the player and, if present, the active pet: health to statCap, energy to
            // statCapMax, and every bad status cleared.
            case 201:
                PlayerActor.instance.setHealth(PlayerActor.instance.statCap);
                PlayerActor.instance.energy = PlayerActor.instance.statCapMax;
                BadStatusEffect.clearAllBadStatuses(PlayerActor.instance);
                if (PetRoster.instance.activePet != null) {
                    PetRoster.instance.activePet.setHealth(PetRoster.instance.activePet.statCap);
                    PetRoster.instance.activePet.energy = PetRoster.instance.activePet.statCapMax;
                    BadStatusEffect.clearAllBadStatuses(PetRoster.instance.activePet);
                }
                return true;
            case 202:
                vm.pushBoolean(PartyData.instance.hCount > 0);
                return true;
            // Slot displays are refreshed after the mode switch so they reflect the new mode.
            case 203: {
                int mode = vm.peekInt(0);
                BattleHelper.switchMode(mode);
                BattleSlotUtil.refreshAllSlots(Inventory2.instance.equipSlots);
                BattleSlotUtil.refreshAllSlots(Inventory2.instance.subSlots);
                return true;
            }
            case 204: {
                int accuracyValue = PlayerActor.instance.accuracy;
                vm.pushInt(accuracyValue);
                return true;
            }
            case 205: {
                int flagId = vm.peekInt(0);
                boolean hasFlag = this.isMissionFlagSet(flagId);
                vm.pushBoolean(hasFlag);
                return true;
            }
            case 206: {
                int effectId = vm.peekInt(0);
                boolean hasEffect = this.hasAbilityWithEffect(effectId);
                vm.pushBoolean(hasEffect);
                return true;
            }
            case 207: {
                boolean anyAbilityActive = this.anyAbilityActive();
                vm.pushBoolean(anyAbilityActive);
                return true;
            }
            case 208: {
                int itemId = vm.peekInt(0);
                int itemType = vm.peekInt(1);
                this.applyItemEffect(itemId, itemType);
                return true;
            }
            case 212: {
                boolean showEvent = vm.peekBoolean(0);
                ScreenshotHandler.instance.active = showEvent;
                return true;
            }
            case 213: {
                boolean showNum = DebugFlags.showFps;
                vm.pushBoolean(showNum);
                return true;
            }
            // Parses operand 0 as an int and pushes 0 when parsing fails.
            case 214: {
                int numVal = 0;
                try {
                    numVal = Integer.parseInt(vm.peekString(0));
                } catch (Exception e) {
                    // Ignore
                }
                vm.pushInt(numVal);
                return true;
            }
            // The mode comes from the calling function's flags, not from an operand.
            case 215: {
                int mode = vm.function.flags;
                int itemId = vm.peekInt(0);
                BattleHelper.applyItemBonus(mode, itemId);
                return true;
            }
            case 216: {
                int totalWeight = Inventory2.instance.box.totalCount();
                vm.pushInt(totalWeight);
                return true;
            }
            // True when register 31 holds a day before today and no quest in 7001..8000 is active;
            // opcode 1118 repeats the same check.
            case 223: {
                boolean flag = QuestManager.INSTANCE.getRegister(31) < SystemData.instance.getToday()
                        && !hasSpecialFlagRange();
                vm.pushBoolean(flag);
                return true;
            }
            // Cancels the quest and stamps register 31 with today, which makes opcode 223 false
            // for the rest of the day.
            case 224: {
                int idValue = vm.peekInt(0);
                QuestManager.INSTANCE.cancelQuest(idValue);
                Quest.loadActiveQuests();
                SePlayer.instance.playByName("se_reward");
                QuestManager.INSTANCE.setRegister(31, SystemData.instance.getToday());
                return true;
            }
            case 227: {
                boolean enabled = vm.peekBoolean(0);
                ItemListScreen2.sTutorialEnabled = enabled;
                return true;
            }
            case 229: {
                float cullVal = vm.peekFloat(0);
                Actor.cullRange = cullVal;
                return true;
            }
            case 234: {
                String mapName = vm.peekString(0);
                BgmPlayer.instance.play(FieldScene.current.mapData, mapName);
                return true;
            }
            case 235: {
                int musicNum = vm.peekInt(0);
                switch (musicNum) {
                    case 0:
                        BgmPlayer.instance.playSubBgm();
                        break;
                    case 1:
                        BgmPlayer.instance.playMainBgm();
                }
                return true;
            }
            case 245: {
                int size = PetRoster.instance.petCount;
                vm.pushInt(size);
                return true;
            }
            case 246: {
                boolean found = false;
                for (int i = 0; i < Inventory2.instance.items.size(); i++) {
                    if (ItemIds.isSpecialItem(Inventory2.instance.items.get(i).item)) {
                        found = true;
                        break;
                    }
                }
                vm.pushBoolean(found);
                return true;
            }
            case 247:
                vm.pushBoolean(PetRoster.instance.activePet != null);
                return true;
            case 250: {
                String msg = Battle.instance.message;
                vm.pushString(msg);
                return true;
            }
            // An index out of range is logged with the array length and the bad argument, and
            // execution goes on.
            case 251: {
                boolean active = vm.peekBoolean(0);
                int idx = vm.peekInt(1);
                try {
                    MapArea.instance.enabled[idx] = active;
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    GameLog.logError("AreaChangePointMax:" + MapArea.instance.enabled.length + ",Argument:" + idx, e);
                }
            }
            // falls through: the triggered flag is set as well
            case 252: {
                boolean active = vm.peekBoolean(0);
                int idx = vm.peekInt(1);
                try {
                    MapArea.instance.triggered[idx] = active;
                } catch (ArrayIndexOutOfBoundsException e2) {
                    e2.printStackTrace();
                    GameLog.logError("AreaChangePointMax:" + MapArea.instance.enabled.length + ",Argument:" + idx, e2);
                }
                return true;
            }
            // Pushes the active pet, possibly null, before deactivating it, so the script still
            // holds the reference.
            case 257:
                vm.pushObject((Object) PetRoster.instance.activePet);
                PetRoster.instance.deactivate(false);
                return true;
            case 264: {
                int activeQuestId = QuestManager.INSTANCE.getActiveQuestId();
                vm.pushInt(activeQuestId);
                return true;
            }
            case 267: {
                boolean isWarp = vm.peekBoolean(0);
                BattleHelper.setFlag(isWarp);
                return true;
            }
            // Operand 1 picks the mode: 0 sets a duration, anything else sets a repeat; the value
            // comes from operand 2.
            case 270: {
                String file = vm.peekString(0);
                int fxSlot = SePlayer.instance.playByName(file);
                if (vm.peekInt(1) == 0) {
                    SePlayer.instance.setDuration(fxSlot, vm.peekInt(2));
                } else {
                    SePlayer.instance.setRepeat(fxSlot, vm.peekInt(2));
                }
                return true;
            }
            case 272: {
                Actor actor = (Actor) vm.peekObject(0);
                int mode = vm.peekInt(1);
                int statValue = this.resolveStatId(actor, mode);
                vm.pushInt(statValue);
                return true;
            }
            // Pushes only the millisecond part, 0..999.
            case 273: {
                long ticks = SystemData.instance.timeMillis;
                int timeMs = (int) (ticks % 1000L);
                vm.pushInt(timeMs);
                return true;
            }
            case 278: {
                int frameNumber = GameEngine.tickCounter;
                vm.pushInt(frameNumber);
                return true;
            }
            case 283: {
                ChaseAi chaser = (ChaseAi) vm.peekObject(0);
                Actor target = (Actor) vm.peekObject(1);
                chaser.setTarget(target);
                return true;
            }
            case 284: {
                ChaseAi controller = (ChaseAi) vm.peekObject(0);
                boolean a = vm.peekBoolean(1);
                controller.unusedHook(a);
                return true;
            }
            // Pushes whether operand 0 parses as an int, without pushing the number.
            case 286: {
                boolean result = false;
                try {
                    String numStr = vm.peekString(0);
                    Integer.parseInt(numStr);
                    result = true;
                } catch (Exception e) {
                    // result stays false
                }
                vm.pushBoolean(result);
                return true;
            }
            case 288: {
                int delayedId = vm.peekInt(0);
                boolean participation = vm.peekBoolean(1);
                Quest.setQuestCleared(delayedId, participation);
                return true;
            }
            case 289: {
                boolean isEmulator = GameEngine.isEmulator;
                vm.pushBoolean(isEmulator);
                return true;
            }
            // The item id is operand 1 and the second argument operand 0, the reverse of their
            // order in the call.
            case 290: {
                int item = vm.peekInt(1);
                int bg = vm.peekInt(0);
                BattleHelper.applyItemBonusNoCheck(item, bg);
                return true;
            }
            case 291:
                BattleHelper.unlockItems();
                return true;
            case 294: {
                boolean isWide = UiTheme.isWideScreen;
                vm.pushBoolean(isWide);
                return true;
            }
            // Reads the raw button state array directly; an index out of range throws.
            case 296: {
                int buttonIdx = vm.peekInt(0);
                int inputValue = InputState.instance.buttonStates[buttonIdx];
                vm.pushInt(inputValue);
                return true;
            }
            case 297: {
                Vector3 vec = (Vector3) vm.peekObject(0);
                float x = vec.x();
                float y = vec.y();
                float z = vec.z();
                float mapHeight = FieldScene.current.getMap().heightAtFiltered(x, y, z, MapContext.current);
                vm.pushFloat(mapHeight);
                return true;
            }
            case 298: {
                int button = vm.peekInt(0);
                boolean isPressed = InputState.instance.isPressed(button);
                vm.pushBoolean(isPressed);
                return true;
            }
            case 299: {
                boolean isHeld = InputState.instance.isHeld(vm.peekInt(0));
                vm.pushBoolean(isHeld);
                return true;
            }
            case 300: {
                int statId = this.getStatValue(vm.peekInt(0));
                vm.pushInt(statId);
                return true;
            }
            // Moves a stat to a target value by applying target minus current: 50 toward 80
            // applies +30. For ids below 9 the current value excludes levelBonus, so a second call
            // adds the same 30 again.
            case 301: {
                int oldValue = this.getStatValue(vm.peekInt(0));
                int targetValue = vm.peekInt(1);
                int delta = targetValue - oldValue;
                this.applyStatChange(vm.peekInt(0), delta, this.currentSlot);
                return true;
            }
            // Applies operand 1 directly as the change.
            case 302: {
                int statKey = vm.peekInt(0);
                int setValue = vm.peekInt(1);
                this.applyStatChange(statKey, setValue, this.currentSlot);
                return true;
            }
            // Adds a percent of the current value: 15 on 200 adds 30.
            case 303: {
                int statKey = vm.peekInt(0);
                int base = this.getStatValue(statKey);
                int adjustment = vm.peekInt(1);
                int result = base * adjustment / 100;
                this.applyStatChange(statKey, result, this.currentSlot);
                return true;
            }
            // Treats operand 1 as a new percent of the current value: 120 on 200 adds 40, and 50
            // on 200 adds -100.
            case 304: {
                int statKey = vm.peekInt(0);
                int base = this.getStatValue(statKey);
                int adjustment = vm.peekInt(1);
                int result = adjustment * base / 100;
                int delta = result - base;
                this.applyStatChange(statKey, delta, this.currentSlot);
                return true;
            }
            case 306: {
                int healthAmount = vm.peekInt(0);
                this.addHealth(healthAmount);
                return true;
            }
            // Heals a percent of the unit's current health, id 103, not of its cap.
            case 307: {
                int maxHealth = this.getStatValue(103);
                int percent = vm.peekInt(0);
                int healAmount = maxHealth * percent / 100;
                this.addHealth(healAmount);
                return true;
            }
            // Heals a percent of statCap, id 0; 308 and 311 use the cap ids, 307 and 310 the
            // current ids.
            case 308: {
                int maxHealth = this.getStatValue(0);
                int percent = vm.peekInt(0);
                int healAmount = maxHealth * percent / 100;
                this.addHealth(healAmount);
                return true;
            }
            case 309: {
                int energyAmount = vm.peekInt(0);
                this.addScore(energyAmount);
                return true;
            }
            // Energy version of 307: a percent of current energy, id 104.
            case 310: {
                int maxHealth = this.getStatValue(104);
                int percent = vm.peekInt(0);
                int healAmount = maxHealth * percent / 100;
                this.addScore(healAmount);
                return true;
            }
            // Energy version of 308: a percent of statCapMax, id 1.
            case 311: {
                int maxHealth = this.getStatValue(1);
                int percent = vm.peekInt(0);
                int healAmount = maxHealth * percent / 100;
                this.addScore(healAmount);
                return true;
            }
            // The even opcodes from 312 to 328 add operand 0 directly to levelBonus entry 0..8 of
            // the current slot.
            case 312: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][0] += percent;
                return true;
            }
            // Adds a percent share of statCap: multiplier 10 on 300 adds 30.
            case 313: {
                int base = this.getStatValue(0);
                int multiplier = vm.peekInt(0);
                int bonus = base * multiplier / 100;
                this.levelBonus[this.currentSlot][0] += bonus;
                return true;
            }
            case 314: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][1] += percent;
                return true;
            }
            // Adds a percent share of statCapMax, in the same way as 313.
            case 315: {
                int percent = vm.peekInt(0);
                int maxHealth = this.getStatValue(1);
                int healAmount = percent * maxHealth / 100;
                this.levelBonus[this.currentSlot][1] += healAmount;
                return true;
            }
            case 316: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][2] += percent;
                return true;
            }
            // The odd opcodes from 317 to 329 set a stat to a percent of its base: 150 on 40 adds
            // 60 - 40 = 20.
            case 317: {
                int baseAttack = this.getStatValue(2);
                int percent = vm.peekInt(0);
                int multiplied = percent * baseAttack / 100;
                int delta = multiplied - baseAttack;
                this.levelBonus[this.currentSlot][2] += delta;
                return true;
            }
            case 318: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][3] += percent;
                return true;
            }
            case 319: {
                int mpAttack = this.getStatValue(3);
                int percent = vm.peekInt(0);
                int multiplied = percent * mpAttack / 100;
                int delta = multiplied - mpAttack;
                this.levelBonus[this.currentSlot][3] += delta;
                return true;
            }
            case 320: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][4] += percent;
                return true;
            }
            case 321: {
                int defAttack = this.getStatValue(4);
                int percent = vm.peekInt(0);
                int multiplied = percent * defAttack / 100;
                int delta = multiplied - defAttack;
                this.levelBonus[this.currentSlot][4] += delta;
                return true;
            }
            case 322: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][5] += percent;
                return true;
            }
            case 323: {
                int mdefAttack = this.getStatValue(5);
                int percent = vm.peekInt(0);
                int multiplied = percent * mdefAttack / 100;
                int delta = multiplied - mdefAttack;
                this.levelBonus[this.currentSlot][5] += delta;
                return true;
            }
            case 324: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][6] += percent;
                return true;
            }
            case 325: {
                int baseMagic = this.getStatValue(6);
                int percent = vm.peekInt(0);
                int multiplied = percent * baseMagic / 100;
                int delta = multiplied - baseMagic;
                this.levelBonus[this.currentSlot][6] += delta;
                return true;
            }
            case 326: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][7] += percent;
                return true;
            }
            case 327: {
                int baseLevel = this.getStatValue(7);
                int percent = vm.peekInt(0);
                int multiplied = percent * baseLevel / 100;
                int delta = multiplied - baseLevel;
                this.levelBonus[this.currentSlot][7] += delta;
                return true;
            }
            case 328: {
                int percent = vm.peekInt(0);
                this.levelBonus[this.currentSlot][8] += percent;
                return true;
            }
            case 329: {
                int baseLvl = this.getStatValue(8);
                int percent = vm.peekInt(0);
                int multiplied = percent * baseLvl / 100;
                int delta = multiplied - baseLvl;
                this.levelBonus[this.currentSlot][8] += delta;
                return true;
            }
            // Scales stat 2 by operand 0 minus operand 1 times the ratio of health to statCap.
            // With statCap 200, health 200, operands 150 and 100, and stat 80, it gives (150 -
            // 100)*80/100 = 40, so the bonus changes by -40. A statCap of 0 throws
            // ArithmeticException.
            case 330: {
                int mag = this.getStatValue(2);
                int slot = vm.peekInt(0);
                int level = vm.peekInt(1);
                int mpDiff = level * this.getStatValue(103) / this.getStatValue(0);
                int computed = (slot - mpDiff) * mag / 100;
                this.levelBonus[this.currentSlot][2] = computed - mag + this.levelBonus[this.currentSlot][2];
                return true;
            }
            case 331: {
                int mdef = this.getStatValue(3);
                int fromMax = vm.peekInt(0);
                int toPercent = vm.peekInt(1);
                int mpDiff = toPercent * this.getStatValue(103) / this.getStatValue(0);
                int computed = (fromMax - mpDiff) * mdef / 100;
                this.levelBonus[this.currentSlot][3] = computed - mdef + this.levelBonus[this.currentSlot][3];
                return true;
            }
            // Subtracts statCap times operand 1 divided by current health from operand 0, then
            // uses the result as a percent of stat 2. With statCap 200, health 100, operands 150
            // and 50, and stat 80, it gives (150 - 100)*80/100 = 40, so the bonus changes by -40.
            // Zero health throws.
            case 332: {
                int maxMpP = this.getStatValue(2);
                int maxMp = vm.peekInt(0);
                int currentBar = vm.peekInt(1);
                int mp = this.getStatValue(0);
                int hp = this.getStatValue(103);
                int delta = maxMp - mp * currentBar / hp;
                delta = (delta * maxMpP) / 100;
                this.levelBonus[this.currentSlot][2] = delta - maxMpP + this.levelBonus[this.currentSlot][2];
                return true;
            }
            case 333: {
                int maxMdefP = this.getStatValue(3);
                int mdef = vm.peekInt(0);
                int prevMdef = vm.peekInt(1);
                int hp = this.getStatValue(0);
                int maxMp = this.getStatValue(103);
                int delta = mdef - hp * prevMdef / maxMp;
                delta = (delta * maxMdefP) / 100;
                this.levelBonus[this.currentSlot][3] = delta - maxMdefP + this.levelBonus[this.currentSlot][3];
                return true;
            }
            case 338: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int attributeId = vm.peekInt(0);
                int attributeValue = actor2.attributeAttacks[attributeId];
                vm.pushInt(attributeValue);
                return true;
            }
            case 339: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int rowId = vm.peekInt(0);
                int rowValue = actor2.rowAttacks[rowId];
                vm.pushInt(rowValue);
                return true;
            }
            case 340: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int targetAttr = vm.peekInt(0);
                int attributeValue = actor2.attributeResists[targetAttr];
                vm.pushInt(attributeValue);
                return true;
            }
            case 341: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int targetAttr2 = vm.peekInt(0);
                int Value2 = actor2.rowResists[targetAttr2];
                vm.pushInt(Value2);
                return true;
            }
            // Tests a bit of the unit's hit mask, the mask performAttack reads together with
            // flagBits.
            case 342: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int rowIndex = vm.peekInt(0);
                boolean bv = (actor2.hit & 1 << rowIndex) != 0;
                vm.pushBoolean(bv);
                return true;
            }
            case 343: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int attrIndex = vm.peekInt(0);
                boolean rowV = (actor2.avoid & 1 << attrIndex) != 0;
                vm.pushBoolean(rowV);
                return true;
            }
            case 344: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int attr1Index = vm.peekInt(0);
                int attribute2Value = actor2.statusResists[attr1Index];
                vm.pushInt(attribute2Value);
                return true;
            }
            // These set a bonus equal to the new value minus the unit's field, replacing any
            // earlier bonus, unlike opcodes 353..356, which add.
            case 345: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int attr = vm.peekInt(0);
                int oldAttr = actor2.attributeAttacks[attr];
                int newAttributeValue = vm.peekInt(1);
                int diff = newAttributeValue - oldAttr;
                this.attributeBonus[this.currentSlot][attr] = diff;
                return true;
            }
            case 346: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int row = vm.peekInt(0);
                int oldRow = actor2.rowAttacks[row];
                int newRowValue = vm.peekInt(1);
                int diff = newRowValue - oldRow;
                this.rowBonus[this.currentSlot][row] = diff;
                return true;
            }
            case 347: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int attr2 = vm.peekInt(0);
                int old2 = actor2.attributeResists[attr2];
                int newValue2 = vm.peekInt(1);
                int diff2 = newValue2 - old2;
                this.adjustBonus[this.currentSlot][attr2] = diff2;
                return true;
            }
            case 348: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int row2 = vm.peekInt(0);
                int oldRow2 = actor2.rowResists[row2];
                int newValue3 = vm.peekInt(1);
                int diff3 = newValue3 - oldRow2;
                this.adjustBonusRow[this.currentSlot][row2] = diff3;
                return true;
            }
            // Operand 1 chooses set or clear for the bit numbered by operand 0; 357..360 do the
            // same with fixed direction.
            case 349: {
                boolean flagValue = vm.peekBoolean(1);
                if (flagValue) {
                    this.flagBits[this.currentSlot] |= 1 << vm.peekInt(0);
                } else {
                    this.flagBits[this.currentSlot] &= ~(1 << vm.peekInt(0));
                }
                return true;
            }
            case 350: {
                boolean flagValue2 = vm.peekBoolean(1);
                if (flagValue2) {
                    this.flagBits2[this.currentSlot] |= 1 << vm.peekInt(0);
                } else {
                    this.flagBits2[this.currentSlot] &= ~(1 << vm.peekInt(0));
                }
                return true;
            }
            case 351: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int index = vm.peekInt(0);
                int oldValue = actor2.statusResists[index];
                int newValue = vm.peekInt(1);
                int diff = newValue - oldValue;
                this.valueBonus[this.currentSlot][index] = diff;
                return true;
            }
            // Passes operand 1 through adjustCounterFromStat, so the counter grows by the new
            // value minus luck or guardRateB.
            case 352: {
                int typeIndex = vm.peekInt(0);
                this.adjustCounterFromStat(typeIndex, vm.peekInt(1));
                return true;
            }
            // Adds operand 1 onto the existing bonus, so repeated calls stack.
            case 353: {
                int attrIndex = vm.peekInt(0);
                this.attributeBonus[this.currentSlot][attrIndex] += vm.peekInt(1);
                return true;
            }
            case 354: {
                int rowIndex = vm.peekInt(0);
                this.rowBonus[this.currentSlot][rowIndex] += vm.peekInt(1);
                return true;
            }
            case 355: {
                int attr3Index = vm.peekInt(0);
                this.adjustBonus[this.currentSlot][attr3Index] += vm.peekInt(1);
                return true;
            }
            case 356: {
                int row3Index = vm.peekInt(0);
                this.adjustBonusRow[this.currentSlot][row3Index] += vm.peekInt(1);
                return true;
            }
            case 357:
                this.flagBits[this.currentSlot] |= 1 << vm.peekInt(0);
                return true;
            case 358:
                this.flagBits[this.currentSlot] &= ~(1 << vm.peekInt(0));
                return true;
            case 359:
                this.flagBits2[this.currentSlot] |= 1 << vm.peekInt(0);
                return true;
            case 360:
                this.flagBits2[this.currentSlot] &= ~(1 << vm.peekInt(0));
                return true;
            case 361: {
                int attrIndex = vm.peekInt(0);
                this.valueBonus[this.currentSlot][attrIndex] += vm.peekInt(1);
                return true;
            }
            case 362: {
                int attrIndex = vm.peekInt(0);
                this.addCounter(attrIndex, vm.peekInt(1));
                return true;
            }
            // Clearing all of slot 3's attributeBonus makes selectAttributeTarget fall back to the
            // attacker's own values for non-magic attacks.
            case 371:
                for (int i = 0; i < this.attributeBonus[this.currentSlot].length; i++) {
                    this.attributeBonus[this.currentSlot][i] = 0;
                }
                return true;
            case 372:
                for (int i = 0; i < this.rowBonus[this.currentSlot].length; i++) {
                    this.rowBonus[this.currentSlot][i] = 0;
                }
                return true;
            case 373: {
                int statIndex = vm.peekInt(0);
                this.extraBonus[this.currentSlot][statIndex] += vm.peekInt(1);
                return true;
            }
            case 374: {
                int targetIndex = vm.peekInt(0);
                if (targetIndex == 0) {
                    this.extraCounterA[this.currentSlot] += vm.peekInt(1);
                    return true;
                } else if (targetIndex == 1) {
                    this.extraCounterB[this.currentSlot] += vm.peekInt(1);
                    return true;
                } else {
                    return true;
                }
            }
            // Sets extraBonus to the new value minus the unit's statusAttacks entry, replacing any
            // earlier value.
            case 375: {
                int statIndex = vm.peekInt(0);
                int actor2 = this.getUnitForSlot(this.currentSlot).statusAttacks[statIndex];
                int attributeValue = vm.peekInt(1);
                int delta = attributeValue - actor2;
                this.extraBonus[this.currentSlot][statIndex] = delta;
                return true;
            }
            // Index 0 adds the new value minus mstr to extraCounterA and index 1 adds it minus
            // mdef to extraCounterB; any other index does nothing.
            case 376: {
                int typeIndex = vm.peekInt(0);
                if (typeIndex == 0) {
                    int attributeValue = this.getUnitForSlot(this.currentSlot).mstr;
                    int newValue = vm.peekInt(1);
                    this.extraCounterA[this.currentSlot] += newValue - attributeValue;
                    return true;
                } else if (typeIndex == 1) {
                    int oldAttr = this.getUnitForSlot(this.currentSlot).mdef;
                    int newValue = vm.peekInt(1);
                    newValue -= oldAttr;
                    newValue += this.extraCounterB[this.currentSlot];
                    this.extraCounterB[this.currentSlot] = newValue;
                    return true;
                } else {
                    return true;
                }
            }
            case 377: {
                int statIndex = vm.peekInt(0);
                int val = this.getUnitForSlot(this.currentSlot).statusAttacks[statIndex];
                vm.pushInt(val);
                return true;
            }
            case 378: {
                int targetIndex = vm.peekInt(0);
                if (targetIndex == 0) {
                    int val = this.getUnitForSlot(this.currentSlot).mstr;
                    vm.pushInt(val);
                    return true;
                } else if (targetIndex == 1) {
                    int val = this.getUnitForSlot(this.currentSlot).mdef;
                    vm.pushInt(val);
                    return true;
                } else {
                    return true;
                }
            }
            // Operand 0 is the status index and operand 1 an extra percent added to the chance.
            case 379: {
                int typeIndex = vm.peekInt(0);
                int amount = vm.peekInt(1);
                this.tryTriggerEffect(typeIndex, amount);
                return true;
            }
            // Operand 1 is the percent chance that operand 0's bad status is cleared from the
            // current unit.
            case 380: {
                int effectId = vm.peekInt(0);
                int probability = vm.peekInt(1);
                this.maybeApplyEffect(effectId, probability);
                return true;
            }
            // With operand 0 at 30, all bad statuses are cleared when the 0..99 roll is below 30.
            case 383: {
                int threshold = vm.peekInt(0);
                int randomValue = this.nextRandom(100);
                if (randomValue < threshold) {
                    BadStatusEffect.clearAllBadStatuses(this.getUnitForSlot(this.currentSlot));
                }
                return true;
            }
            // These opcodes need a battle; with battle null the access throws.
            case 395: {
                Actor target = this.getUnitForSlot(this.currentSlot);
                this.battle.addTarget(target, 7, 0);
                return true;
            }
            // Queues kind 6 with 1 when BattleCamera.rollHit succeeds and 0 otherwise.
            case 396: {
                Actor target = this.getUnitForSlot(this.currentSlot);
                boolean doMagic = BattleCamera.rollHit(target);
                this.battle.addTarget(target, 6, doMagic ? 1 : 0);
                return true;
            }
            // Opcodes 397, 398 and 399 run physical, magic and mixed attacks.
            case 397:
                this.performAttack(0);
                return true;
            case 398:
                this.performAttack(1);
                return true;
            case 399:
                this.performAttack(2);
                return true;
            case 400:
                this.calculateAndApplyDamage();
                return true;
            // For slot 3 the delay extends the action's maxWait; for any other slot it is added to
            // the unit's hitCount.
            case 403: {
                if (this.currentSlot == 3) {
                    WazaAction battle = this.battle;
                    int maxWait = battle.maxWait;
                    int delay = vm.peekInt(0);
                    battle.maxWait = delay + maxWait;
                } else {
                    Actor target = this.getUnitForSlot(this.currentSlot);
                    int currentWait = target.hitCount;
                    int delay = vm.peekInt(0);
                    target.hitCount = delay + currentWait;
                }
                return true;
            }
            // Opcodes 404 through 418 only store modifiers, which stay until selectAttackerSlot
            // resets them, so they must come before the attack opcode they shape.
            case 404:
                this.pendingMode = vm.peekInt(0);
                return true;
            case 405:
                this.bonusFlat = vm.peekInt(0);
                return true;
            case 406:
                this.bonusPercent = vm.peekInt(0);
                return true;
            // 0 or more fixes the damage; a negative value, like the reset value -1, brings back
            // computed damage.
            case 407:
                this.fixedValue = vm.peekInt(0);
                return true;
            // A negative value turns scaling off; 0 scales computed damage to 0 before the flat
            // bonus.
            case 408:
                this.scalePercent = vm.peekInt(0);
                return true;
            // Percent of damage queued back on the attacker as kind 2; opcode 410 sets the kind 4
            // percent.
            case 409:
                this.subBonusA = vm.peekInt(0);
                return true;
            case 410:
                this.subBonusB = vm.peekInt(0);
                return true;
            case 412:
                this.tripleHit = true;
                return true;
            // Replaces the computed critical chance; 0 makes criticals impossible and 100 makes
            // them certain.
            case 413:
                this.hitRateOverride = vm.peekInt(0);
                return true;
            // Makes physical and mixed attacks hit without a roll; it has no effect once a forced
            // list is set.
            case 418:
                this.ignoreAccuracy = true;
                return true;
            case 419:
                this.battle.setCanceled(true);
                return true;
            // Opcodes 420, 421, 422 and 479 change only the player, then recompute its stats;
            // other units are left unchanged.
            case 420: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                if (actor2 == PlayerActor.instance) {
                    int newLevel = vm.peekInt(0);
                    actor2.level2 = newLevel;
                    BattleHelper.applyCharacterStats(actor2);
                }
                return true;
            }
            case 421: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                if (actor2 == PlayerActor.instance) {
                    int newValue = vm.peekInt(0);
                    actor2.valueParam = newValue;
                    BattleHelper.applyCharacterStats(actor2);
                }
                return true;
            }
            case 422: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                if (actor2 == PlayerActor.instance) {
                    int newExp = vm.peekInt(0);
                    actor2.moveSpeed2 = newExp;
                    BattleHelper.applyCharacterStats(actor2);
                }
                return true;
            }
            case 423: {
                int versionValue = vm.peekInt(0);
                SkillList.version = versionValue;
                return true;
            }
            case 424: {
                int versionValue = vm.peekInt(0);
                SkillList.versionCopy = versionValue;
                return true;
            }
            // A non-immortal unit gets kind 1 with 99999; an immortal one gets the miss entry,
            // kind 5 with 0.
            case 425: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                if (!actor2.immortal) {
                    this.battle.addTarget(actor2, 1, 99999);
                } else {
                    this.battle.addTarget(actor2, 5, 0);
                }
                return true;
            }
            case 426: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                this.battle.addTarget(actor2, 8, 0);
                return true;
            }
            // Recalculates experience only when the action owner is the player.
            case 428: {
                WazaAction battle = this.battle;
                Actor owner = battle.owner;
                if (owner == PlayerActor.instance) {
                    LevelStatus levelStatus = LevelStatus.current;
                    levelStatus.recalcExp();
                }
                return true;
            }
            case 431: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int target2 = vm.peekInt(0);
                this.battle.addTarget(actor2, 9, target2);
                return true;
            }
            // Opens the warp window for warpTarget and sets warpRequested, only for a player-owned
            // action.
            case 433: {
                WazaAction battle = this.battle;
                Actor owner2 = battle.owner;
                if (owner2 == PlayerActor.instance) {
                    this.warpRequested = true;
                    ItemStack warpStack = this.warpTarget;
                    GameScreen2.instance.showPlayerWindow(warpStack, "ui/txt/warp1.csv", -1);
                }
                return true;
            }
            case 434: {
                int level2 = this.level;
                vm.pushInt(level2);
                return true;
            }
            // Applies a percent of the base only while the slot has no bonus for that stat, so
            // repeats do not stack; operand 0 must be 0..8 because it indexes levelBonus first.
            case 439: {
                int statIndex = vm.peekInt(0);
                int bonus = this.levelBonus[this.currentSlot][statIndex];
                if (bonus == 0) {
                    int base = this.getStatValue(statIndex);
                    int scale = vm.peekInt(1);
                    int result = base * scale / 100;
                    this.applyStatChange(statIndex, result, this.currentSlot);
                }
                return true;
            }
            // Opcodes 440 through 444 set the bonus to operand 1 only when it is still 0; a bonus
            // already set is kept.
            case 440: {
                int attrIndex = vm.peekInt(0);
                int bonus = this.attributeBonus[this.currentSlot][attrIndex];
                if (bonus == 0) {
                    bonus += vm.peekInt(1);
                    this.attributeBonus[this.currentSlot][attrIndex] += bonus;
                }
                return true;
            }
            case 441: {
                int rowIndex = vm.peekInt(0);
                int bonus = this.rowBonus[this.currentSlot][rowIndex];
                if (bonus == 0) {
                    bonus += vm.peekInt(1);
                    this.rowBonus[this.currentSlot][rowIndex] += bonus;
                }
                return true;
            }
            case 442: {
                int attrIndex = vm.peekInt(0);
                int bonus = this.adjustBonus[this.currentSlot][attrIndex];
                if (bonus == 0) {
                    bonus += vm.peekInt(1);
                    this.adjustBonus[this.currentSlot][attrIndex] += bonus;
                }
                return true;
            }
            case 443: {
                int rowIndex = vm.peekInt(0);
                int bonus = this.adjustBonusRow[this.currentSlot][rowIndex];
                if (bonus == 0) {
                    bonus += vm.peekInt(1);
                    this.adjustBonusRow[this.currentSlot][rowIndex] += bonus;
                }
                return true;
            }
            case 444: {
                int attr1Index = vm.peekInt(0);
                int bonus = this.valueBonus[this.currentSlot][attr1Index];
                if (bonus == 0) {
                    bonus += vm.peekInt(1);
                    this.valueBonus[this.currentSlot][attr1Index] += bonus;
                }
                return true;
            }
            // Adds to the counter only when it is still 0, so the first value wins.
            case 445: {
                int counterIndex = vm.peekInt(0);
                boolean hasCounter = this.hasCounter(counterIndex);
                if (!hasCounter) {
                    counterIndex = vm.peekInt(0);
                    int counterValue = vm.peekInt(1);
                    this.addCounter(counterIndex, counterValue);
                }
                return true;
            }
            case 446: {
                Actor ref = this.playerUnit;
                vm.pushObject((Object) ref);
                return true;
            }
            case 447: {
                Actor ref = this.partnerUnit;
                vm.pushObject((Object) ref);
                return true;
            }
            // Always pushes null.
            case 465:
                vm.pushObject((Object) null);
                return true;
            case 479: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                if (actor2 == PlayerActor.instance) {
                    int newTime = vm.peekInt(0);
                    actor2.timeParam = newTime;
                    BattleHelper.applyCharacterStats(actor2);
                }
                return true;
            }
            case 480: {
                Actor actor2 = this.getUnitForSlot(this.currentSlot);
                int lockVersion = vm.peekInt(0);
                this.battle.addTarget(actor2, 27, lockVersion);
                return true;
            }
            case 1101:
                vm.pushBoolean(GameEngine.isIOS);
                return true;
            case 1102:
                vm.pushInt(SystemData.instance.buildNumber);
                return true;
            case 1112: {
                Actor actor = (Actor) vm.peekObject(0);
                vm.pushString(actor.prefix);
                return true;
            }
            // Pushes the substring from operand 1 inclusive to operand 2 exclusive; a bad range
            // throws.
            case 1113: {
                String str = vm.peekString(0);
                int sl = vm.peekInt(1);
                int el = vm.peekInt(2);
                String substr = str.substring(sl, el);
                vm.pushString(substr);
                return true;
            }
            // The quest is completed and the sound played before the register id is checked, so an
            // id other than 29 or 30 throws after the completion is done.
            case 1115: {
                int idd = vm.peekInt(0);
                QuestManager.INSTANCE.completeQuest(idd);
                Quest.loadActiveQuests();
                SePlayer.instance.playByName("se_reward");
                int flagId = vm.peekInt(1);
                if (flagId == 30 || flagId == 29) {
                    flagId = vm.peekInt(1);
                    QuestManager.INSTANCE.setRegister(flagId, SystemData.instance.getToday());
                    return true;
                } else {
                    throw new RuntimeException("flagId error");
                }
            }
            // Only registers 29 and 30 are allowed; pushes whether the stored day is before today,
            // and throws for other ids.
            case 1116: {
                int idd = vm.peekInt(0);
                boolean flag;
                if (idd == 30 || idd == 29) {
                    flag = QuestManager.INSTANCE.getRegister(idd) < SystemData.instance.getToday();
                    vm.pushBoolean(flag);
                    return true;
                } else {
                    throw new RuntimeException("flagId error");
                }
            }
            // Same as opcode 224: cancel, reload, sound, and stamp register 31 with today.
            case 1117: {
                int idd = vm.peekInt(0);
                QuestManager.INSTANCE.cancelQuest(idd);
                Quest.loadActiveQuests();
                SePlayer.instance.playByName("se_reward");
                QuestManager.INSTANCE.setRegister(31, SystemData.instance.getToday());
                return true;
            }
            case 1118: {
                boolean flag = QuestManager.INSTANCE.getRegister(31) < SystemData.instance.getToday()
                        && !hasSpecialFlagRange();
                vm.pushBoolean(flag);
                return true;
            }
        }
    }

    /**
     * Declines every property write, so the VM treats it as unhandled.
     */
    @Override
    public boolean setProp(Vm vm, Object obj, int command) {
        return false;
    }

    /**
     * Slot 0 becomes current and is cleared; the attack modifiers are left as they are.
     */
    public void selectPlayerSlot() {
        this.currentSlot = 0;
        this.resetSlot(0);
    }

    /**
     * Uses slot 4, the slot performAttack reads for target-side bonuses, and stores the level that
     * selects the levelRates entry.
     */
    public void initWithLevel(int level) {
        this.currentSlot = 4;
        this.resetSlot(4);
        this.level = level;
    }

    /**
     * Vector3 properties 0..2 give a component and 3 the length; Actor properties give the fields
     * below. Anything else returns false with nothing pushed.
     */
    @Override
    public boolean getProp(Vm vm, Object obj, int property) {
        boolean result = false;
        // For a non-Actor, only Vector3 is handled; other objects fall through to false.
        if (!(obj instanceof Actor)) {
            if (obj instanceof Vector3) {
                Vector3 vec = (Vector3) obj;
                switch (property) {
                    case 0:
                        float x = vec.x();
                        vm.pushFloat(x);
                        result = true;
                        break;
                    case 1:
                        float y = vec.y();
                        vm.pushFloat(y);
                        result = true;
                        break;
                    case 2:
                        float z = vec.z();
                        vm.pushFloat(z);
                        result = true;
                        break;
                    // Length is the square root of the sum of squares: (3, 4, 0) pushes 5.
                    case 3:
                        float xx = vec.x();
                        float yy = vec.y();
                        float zz = vec.z();
                        float len = (float) Math.sqrt((xx * xx + yy * yy + zz * zz));
                        vm.pushFloat(len);
                        result = true;
                        break;
                }
            }
            return result;
        }
        Actor actor = (Actor) obj;
        switch (property) {
            // Reading the player's name also marks it as shown in the message window state.
            case 0:
                vm.pushString(actor.displayName);
                if (actor == PlayerActor.instance) {
                    MessageWindow.instance.state.nameShown = true;
                }
                result = true;
                break;
            case 1:
                int level = actor.level2;
                vm.pushInt(level);
                result = true;
                break;
            // Pushes true when side equals 0.
            case 2:
                boolean enemy = actor.side == 0;
                vm.pushBoolean(enemy);
                result = true;
                break;
            case 3:
                int c = actor.kind;
                vm.pushInt(c);
                result = true;
                break;
            case 4:
                int a = actor.turnCounter;
                vm.pushInt(a);
                result = true;
                break;
            case 1001:
                vm.pushBoolean(actor.immortal);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Slot 1 becomes current and is cleared; in a battle getUnitForSlot still resolves it to the
     * player.
     */
    public void selectEnemySlot() {
        this.currentSlot = 1;
        this.resetSlot(1);
    }

    /**
     * Only Vector3 components 0..2 are writable; the new value is read from operand 1.
     */
    @Override
    public boolean setPropValue(Vm vm, Object obj, int property) {
        if (!(obj instanceof Vector3)) {
            return false;
        }
        Vector3 vec = (Vector3) obj;
        switch (property) {
            case 0:
                float x = vm.peekFloat(1);
                vec.setX(x);
                return true;
            case 1:
                float y = vm.peekFloat(1);
                vec.setY(y);
                return true;
            case 2:
                float z = vm.peekFloat(1);
                vec.setZ(z);
                return true;
        }
        return false;
    }

    /**
     * Reads a field of the current slot's unit by id, 0..8 or 100..106; levelBonus is not
     * included, and unknown ids give 0.
     */
    public int getStatValue(int statId) {
        int value = 0;
        Actor unit = this.getUnitForSlot(this.currentSlot);

        switch (statId) {
            case 0:
                value = unit.statCap;
                break;
            case 1:
                value = unit.statCapMax;
                break;
            case 2:
                value = unit.level;
                break;
            case 3:
                value = unit.hp;
                break;
            case 4:
                value = unit.mp;
                break;
            case 5:
                value = unit.exp;
                break;
            case 6:
                value = unit.def;
                break;
            case 7:
                value = unit.rate;
                break;
            case 8:
                value = unit.str;
                break;
            case 100:
                value = unit.side;
                break;
            case 101:
                value = unit.accuracy;
                break;
            case 102:
                value = unit.level2;
                break;
            case 103:
                value = unit.getHealth();
                break;
            case 104:
                value = unit.energy;
                break;
            case 105:
                value = unit.getMoveSpeed();
                break;
            case 106:
                value = unit.getAttackPower();
                break;
        }

        return value;
    }

    /**
     * Slot 3 becomes current and is cleared, and every attack modifier returns to its unset value.
     */
    public void selectAttackerSlot() {
        this.currentSlot = 3;
        this.resetSlot(3);
        this.pendingMode = -1;
        this.hitRateOverride = -1;
        this.tripleHit = false;
        this.ignoreAccuracy = false;
        this.bonusFlat = 0;
        this.bonusPercent = 0;
        // -1 is the "not set" mark tested by the fixed-value and scaling checks.
        this.fixedValue = -1;
        this.scalePercent = -1;
        this.subBonusA = 0;
        this.subBonusB = 0;
    }

    /**
     * Level 1 keeps full damage, since levelRates starts at 100.
     */
    public void initDefaultLevel() {
        this.initWithLevel(1);
    }

    /**
     * Slot 5 becomes current and is cleared; in a battle it resolves to the player.
     */
    public void selectExtraSlot() {
        this.currentSlot = 5;
        this.resetSlot(5);
    }
}
