/*
 * Core attachment menu. The first list shows each stack in the core bag; confirming one logs the
 * sub-items already attached and adds a second list of every GlowSlot in CoreSynthesis's view.
 * Confirming a GlowSlot there gathers the core's current sub-items and passes core, material and
 * those sub-items to BattleHelper.applyMaterialCombine. FieldChain's handler gets every event
 * after this logic.
 */
package unnamed;

import java.util.Vector;

public class ItemListScreen
extends FieldChain
{
    public ItemListScreen()
    {
        super(4);
        backKey = 21;

        ItemStack[] cores = Inventory2.instance.coreBag.toArray();
        ChoiceEntry[] cores_gui = new ChoiceEntry[cores.length];
        for (int i =0; i< cores.length; i++)
        {
            cores_gui[i] = new ChoiceEntry(cores[i].item.name,cores[i]);
        }
        this.addChild(new ChoiceList(8));
        this.lastChild().setItems(cores_gui);
    }

    @Override
    public void handleEvent(GameEngine eng,InputState is)
    {
        int i = 0;
        ItemList view = CoreSynthesis.instance.view;
        if (this.count == 1)
        {
            if(is.isMenuPressed())
            {
                System.out.println( "CoreTest.onControl()" + this.children.length);
                ItemStack core = (ItemStack) this.children[0].getSelectedItem().value;
                // The attached list is logged only when the core has sub-ids, with a header line
                // first.
                if (core.subIds.length > 0)
                {
                    Vector a = new Vector();
                    a.addElement("装着済みのコア");
                    for (int j = 0; j < core.subIds.length; j++)
                    {
                        a.addElement(view.getItemById(core.subIds[j]).name);
                    }
                    GameLog.logLines(a);
                }
                this.addChild(new ChoiceList(4));
                Vector b = new Vector();
                for(int j = 0;j < view.count;j++)
                {
                	// Only GlowSlot entries are kept, so the casts in the second step hold for the
                	// list's values.
                	if(view.items[j] instanceof GlowSlot) b.addElement(view.items[j]);
                }
                ChoiceEntry[] gui = new ChoiceEntry[b.size()];
                for (i =0; i<b.size(); i++)
                {
                    GlowSlot mat = (GlowSlot) b.elementAt(i);
                    gui[i] = new ChoiceEntry(mat.name,mat);
                }
                // Items are set directly, so updateWidth must follow to size the list to them.
                this.lastChild().items = gui;
                this.lastChild().updateWidth();
            }
        } else
        {
            // With two children, child 0 still holds the core chosen in step one.
            ItemStack core = (ItemStack) this.children[0].getSelectedItem().value;
            if (is.isMenuPressed())
            {
                if(children[1].hasSelection())
                {
                GlowSlot mat = (GlowSlot) this.children[1].getSelectedItem().value;
                // A material missing from the bag is taken in before combining.
                if (Inventory2.instance.bag.countOf(mat) == 0 ) {
					Inventory2.instance.takeItems(mat,1,-1);
				}
                // Mirrors core.subIds in order; each id must resolve to a GlowSlot or the cast
                // throws.
                GlowSlot[] mats = new GlowSlot[core.subIds.length];
                for (int j = 0 ;j < mats.length; j++)
                {
                    mats[j] = (GlowSlot) view.getItemById( core.subIds[j]);
                }
                BattleHelper.applyMaterialCombine( core, mat, mats, 0, true);
                GameLog.logMessage(StringTable.lookup(671));
                }else{
                	GameLog.logMessage("");
                }

            }
        }
        super.handleEvent(eng, is);
    }
}
