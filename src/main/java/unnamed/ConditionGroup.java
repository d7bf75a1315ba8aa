/*
 * Keeps an ordered list of ConditionRule entries and answers three questions over them. It reports
 * whether every rule's conditions hold, whether any rule both holds and carries a given change id,
 * and whether every rule carries that id at the current location. Rules are only appended.
 */
package unnamed;

final class ConditionGroup {
    ConditionRule[] conditions;
    final MapGuide owner;

    public ConditionGroup(MapGuide owner) {
        this.owner = owner;
        this.conditions = null;
        this.conditions = new ConditionRule[0];
    }

    /**
     * Builds an array one slot longer on each call and keeps insertion order; the rule is parsed
     * before the array is swapped in, so a rule whose parsing throws is never added.
     */
    public void addCondition(String conditionStr, String changeId, String location) {
        ConditionRule[] grown = new ConditionRule[this.conditions.length + 1];

        int i;
        for (i = 0; i < this.conditions.length; ++i) {
            grown[i] = this.conditions[i];
        }

        ConditionRule rule = new ConditionRule(this);
        rule.parse(conditionStr, changeId, location);
        grown[i] = rule;
        this.conditions = grown;
    }

    /**
     * With no rules this returns true; otherwise it stops at the first rule whose check fails.
     */
    public boolean allSatisfied() {
        boolean result = false;

        for (int i = 0; i < this.conditions.length; ++i) {
            if (!this.conditions[i].check()) {
                return result;
            }
        }

        result = true;
        return result;
    }

    public boolean anySatisfied(String mapId) {
        boolean result = false;

        for (int i = 0; i < this.conditions.length; ++i) {
            result = this.conditions[i].checkId(mapId);
            if (result) {
                break;
            }
        }

        return result;
    }

    public boolean matchesAll(String mapId) {
        boolean result = false;

        for (int i = 0; i < this.conditions.length; ++i) {
            if (!this.conditions[i].matchesId(mapId)) {
                return result;
            }
        }

        result = true;
        return result;
    }

}
