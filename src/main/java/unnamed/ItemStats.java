package unnamed;

/**
 * Adds power, durability and weight2 to the common ItemType fields.
 */
public class ItemStats extends ItemType {

	public int power;
	public int durability;
	public int weight2;

	// The stat change an item would make, as BattleSlotUtil measures it.
	public static void measureDelta(Object target, boolean recompute, int[] deltas) {
		BattleSlotUtil.measureDelta(target, recompute, deltas);
	}
}
