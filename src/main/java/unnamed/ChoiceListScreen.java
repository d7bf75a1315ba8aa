/*
 * Lists each map field from MapFieldTable as "resource(name)" in one ChoiceList; the menu key
 * loads the stage whose id is at the selected index, and the special key drops the last child when
 * two are present.
 */
package unnamed;

class ChoiceListScreen
extends FieldChain
{
    public ChoiceListScreen()
    {
        super( 2);
        String[] fields = new String[MapFieldTable.INSTANCE.count];
        for (int i = 0; i < MapFieldTable.INSTANCE.count; i++)
        {
            fields[i] = (MapFieldTable.INSTANCE.resources[i] + "("
                    + MapFieldTable.INSTANCE.names[i] + ")");
        }
        this.addChild(new ChoiceList( 16, fields));
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void handleEvent(GameEngine eng,InputState is)
    {
        if (is.isMenuPressed())
        {
            try
            {
                // Entry i of the list was built from resources[i] and names[i], so the selected
                // index picks the matching id; any load failure is logged, not thrown.
                BattleHelper.loadStageAt((long) MapFieldTable.INSTANCE.ids[this.children[0].selectedIndex] );
            }
            catch (Exception e)
            {
                GameEngine.logThrowable(e);
            }
        }
        else if (is.isSpecialTriggered() && (this.count == 2))
        {
            this.removeLast();
        }
        else
        {
            super.handleEvent( eng, is);
        }
    }
}
