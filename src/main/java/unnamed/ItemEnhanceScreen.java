/*
 * Two-step equipment enhancement menu. The first list offers each equipment stack in the bag;
 * confirming one adds a second list of the item types from CoreSynthesis's view that matchesType
 * accepts for that core. Confirming a material runs CoreSynthesis.synthesize and reapplies the
 * player's stats. The child count, 1 or 2, decides which step a menu press belongs to, every press
 * still reaches FieldChain's handler, and any exception is logged, not thrown.
 */
package unnamed;

import java.util.Vector;

public class ItemEnhanceScreen
extends FieldChain
{

    /**
     * Materials behind the second list, in the same order as its entries, so that list's
     * selectedIndex indexes straight into this array.
     */
    ItemType[] items2;

    public ItemEnhanceScreen()
    {
        super( 10);
        backKey = 21;
        ItemBag ps = Inventory2.instance.bag;
        Vector entries = new Vector();
        for (int i = 0; i < ps.size(); i++)
        {
            ItemStack item = ps.getItem( i);
            if (item.isEquipment())
            {
                entries.addElement(new ChoiceEntry(item.item.name, item));
            }
        }
        ChoiceList c = new ChoiceList(10);
        c.setItemsFromVector( entries);
        this.addChild(c);
    }

    @Override
    public void handleEvent(GameEngine eng,InputState is)
    {
        ItemList view = CoreSynthesis.instance.view;
        try
        {
            if (is.isMenuPressed())
            {
                if (this.count == 1)
                {
                    ItemStack core = (ItemStack) this.lastChild()
                            .getSelectedItem().value;
                    Vector buf = new Vector();
                    for (int n = 0; n < view.count; n++)
                    {
                        ItemType mat = view.items[n ];
                        if (CoreSynthesis.matchesType(core, mat))
                        {
                            buf.addElement(mat);
                        }
                    }
                    // Every matched type must be a GlowSlot, because copyInto this GlowSlot array
                    // throws otherwise, and the catch below logs it.
                    this.items2 = new GlowSlot[buf.size()];
                    buf.copyInto( this.items2);
                    String[] items = new String[this.items2.length];
                    for (int i = 0; i < items.length; i++)
                    {
                        items[i] = this.items2[i].name;
                    }
                    // With no match, string 670 is logged and no second list is added, so the
                    // screen stays on step one.
                    if (items.length == 0)
                    {
                        GameLog.logMessage(StringTable
                                .lookup( 670));
                    }
                    else
                    {
                        this.addChild(new ChoiceList(10, items));
                    }
                }
                else if (this.count == 2)
                {
                    int a = this.children[1].selectedIndex;
                    ItemStack core = (ItemStack) this.children[0]
                            .getSelectedItem().value;
                    ItemType mat = this.items2[a];
                    // A material missing from the bag is taken in first so findFirstOf returns a
                    // stack for the synthesis.
                    if (Inventory2.instance.bag.countOf(mat) == 0)
                    {
                        Inventory2.instance.takeItems(mat, 1,
								-1);
                    }
                    ItemStack matBag = Inventory2.instance.bag.findFirstOf(mat);
                    int runeCost = CoreSynthesis.calcPower(core, matBag, 0);
                    if (Inventory2.instance.getMoney() < runeCost)
                    {
                        Inventory2.instance.reduceMoney(runeCost);
                    }
                    // 0 means success; any other code is shown in the failure message. Stats are
                    // reapplied in either case.
                    int ret = CoreSynthesis.synthesize(core, matBag, 0, null, false);
                    BattleHelper.applyCurrentStats(
                            PlayerActor.instance, true);
                    if (ret == 0)
                    {
                        GameLog.logMessage(core.item.name
                                + "を強化しました");
                    }
                    else
                    {
                        GameLog.logMessage(core.item.name
                                + "を強化失敗:" + ret );
                    }
                }
            }
            // Runs after the step logic, so FieldChain still handles navigation for the same
            // press.
            super.handleEvent( eng, is);
        }
        catch (Exception e)
        {
            GameLog.logError("", e);
        }
    }
}
