/*
 * Item-selection menu bound to the equipped inventory. Applying a selection writes the chosen
 * stacks into the equipment slots, pauses the engine and recomputes the character's stats.
 */
package unnamed;

public class InventoryCompactMenu extends ItemSelectMenu {

  public InventoryCompactMenu(Actor actor) {
    super(actor, Inventory2.instance.equipItems, true);
  }

  @Override
  protected void applyEquipment(ItemStack[] items) {
    Inventory2.instance.equipItems.setAll(items);
    Inventory equip = Inventory2.instance.equipItems;
    Inventory inv = Inventory2.instance.spareItems;
    ItemStack[] tmp = new ItemStack[9];
    int index = 0;

    // For each of nine slots it takes the equipped stack, falling back to the spare stack at the
    // same index.
    for (int i = 0; i < 9; ++i) {
      if (equip.get(i) != null) {
        tmp[index++] = equip.get(i);
      } else if (inv.get(i) != null) {
        tmp[index++] = inv.get(i);
      }
    }

    ItemStack[] compact = new ItemStack[index];
    System.arraycopy(tmp, 0, compact, 0, index);
    GameEngine.instance.pause();
    BattleHelper.applyCharacterStats(this.character);
  }
}
