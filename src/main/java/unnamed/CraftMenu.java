/*
 * Builds a four-slot menu chain listing the nodes of a crafting table loaded for one core item. On
 * a menu press with a selection, it crafts the selected node when the table allows it and logs
 * success or failure either way.
 */
package unnamed;

public class CraftMenu extends FieldChain {

  CoreSeisanSystem craftTable;

  public CraftMenu(int coreItemId) {
    super(4);
    this.backKey = 21;
    FileSystem fileSystem = FileSystem.getInstance();
    this.craftTable = new CoreSeisanSystem(fileSystem, coreItemId);
    ChoiceList itemlist = new ChoiceList(8);
    // Each entry stores its node index as its value, so handleEvent can pass that same index back
    // to canStart and consume.
    ChoiceEntry[] items = new ChoiceEntry[this.craftTable.nodeCount];

    for (int i = 0; i < this.craftTable.nodeCount; ++i) {
      ItemType type = this.craftTable.getNode(i);
      items[i] = new ChoiceEntry(type.name, new Integer(i));
    }

    itemlist.setItems(items);
    this.addChild(itemlist);
  }

  @Override
  public void handleEvent(GameEngine eng, InputState input) {
    if (input.isMenuPressed() && this.lastChild().hasSelection()) {
      int reoIndex = (Integer) this.lastChild().getSelectedItem().value;
      if (this.craftTable.canStart(reoIndex)) {
        this.craftTable.consume(reoIndex);
        GameLog.logMessage(this.lastChild().getSelectedText() + "を生産しました");
      } else {
        GameLog.logMessage(this.lastChild().getSelectedText() + "を生産する条件を満たせていません");
      }
    }

    super.handleEvent(eng, input);
  }
}
