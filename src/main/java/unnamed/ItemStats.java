/*
 * Adds power, durability and weight2 integer fields to an item type.
 */
package unnamed;

public class ItemStats extends ItemType {

	public int power;
	public int durability;
	public int weight2;
}
