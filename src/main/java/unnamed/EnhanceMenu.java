/*
 * Runs a two-step enhancement menu. The first list offers the bag's equipment stacks, and a press
 * there loads that item's enhancement recipes into a second list. A press on the second list
 * spends money, removes each ingredient and applies the recipe to the chosen stack. The number of
 * child lists, count, tells which step a press belongs to.
 */
package unnamed;

import java.util.Vector;

public class EnhanceMenu extends FieldChain {

  GlowItemTable enhanceTable = new GlowItemTable();

  public EnhanceMenu() {
    super(10);
    this.backKey = 21;
    ItemBag bag = Inventory2.instance.bag;
    Vector items = new Vector();

    for (int i = 0; i < bag.size(); ++i) {
      ItemStack stack = bag.getItem(i);
      if (stack.isEquipment()) {
        items.addElement(new ChoiceEntry(stack.item.name, stack));
      }
    }


    ChoiceList itemlist = new ChoiceList(10);
    itemlist.setItemsFromVector(items);
    this.addChild(itemlist);
  }

  @Override
  public void handleEvent(GameEngine eng, InputState input) {
    try {
      if (input.isMenuPressed()) {
        if (this.count == 1) {
          ItemStack stack = (ItemStack) this.lastChild().getSelectedItem().value;
          // Ids whose ten-thousands part is 4 use the default table, e.g. 41234 / 10000 = 4. Every
          // other id is read from the armor CSV.
          if (stack.item.itemId / 10000 == 4) {
            this.enhanceTable.loadDefault(stack.item.itemId);
          } else {
            this.enhanceTable.loadCsv(FileSystem.current, "item/glow_armor.csv", stack.item.itemId, true);
          }
          String[] itemNames = new String[enhanceTable.itemCount];
          for (int i = 0; i < enhanceTable.itemCount; ++i) {
            ItemType item = enhanceTable.getItem(i);
            itemNames[i] = item.name;
          }

          // With no recipe only a message is logged and no second list is added, so the next press
          // repeats this first step.
          if (itemNames.length == 0) {
            GameLog.logMessage(StringTable.lookup(670));
          } else {
            this.addChild(new ChoiceList(10, itemNames));
          }
        } else if (this.count == 2) {
          Inventory2 inv = Inventory2.instance;
          // children[0] is the equipment list and children[1] the recipe list; sel indexes every
          // per-recipe array of the table.
          ItemStack targetItem = (ItemStack) this.children[0].getSelectedItem().value;
          int sel = this.children[1].selectedIndex;
          inv.reduceMoney(this.enhanceTable.requiredLevels[sel]);

          for (int i = 0; i < this.enhanceTable.slotCount(sel); ++i) {
            ItemType currentItem = this.enhanceTable.getItemAt(sel, i);
            int count = this.enhanceTable.itemCounts[sel][i];
            inv.takeItems(currentItem, count, -1);
          }

          this.enhanceTable.tryApply(sel, targetItem, (byte[][][]) null, null);
          GameLog.logMessage(targetItem.item.name + "を強化しました");
        }
      }

      super.handleEvent(eng, input);
    } catch (Exception e) {
      // Any exception from either step or from the parent handler is logged with an empty message
      // and not rethrown.
      GameLog.logError("", e);
    }
  }
}
