/*
 * Shows a modal table comparing the player's stats now with the stats they would have if the given
 * item were equipped in the given slot. The constructor centres the panel, sets up its open
 * animation, and attaches an optional tooltip child before getValue fills the number arrays.
 * getValue briefly swaps the item into the equipment, recalculates the actor, copies the results,
 * and then restores everything. paint draws the table and shows each value with its difference.
 * update closes the tooltip and hides the panel on the cancel inputs.
 */
package unnamed;

public class StatsPanel extends AnimatedWidget {

	 /**
	  * The left and right arrays hold statBase/statBonus (A), attrBase/attrBonus (B) and
	  * skillLevels/skillExp (C), as copied by copyStats. The Limits arrays hold the same fields
	  * with the item equipped.
	  */
	 private int[] leftValuesA;
	   private int[] rightValuesA;
	   private int[] leftValuesB;
	   private int[] rightValuesB;
	   private int[] leftValuesC;
	   private int[] rightValuesC;
	   private int[] leftLimitsA;
	   private int[] rightLimitsA;
	   private int[] leftLimitsB;
	   private int[] rightLimitsB;
	   private int[] leftLimitsC;
	   private int[] rightLimitsC;
	   /**
	    * Vertical gap between the widget's position and the table. It is included when centring
	    * the panel.
	    */
	   private final int contentOffset = 40;
	   private DialogBox subPanel = null;
	   private int panelWidth = 209;
	   private int panelHeight = 157;
    private ItemStack party;
    private int slot;
    private String[][] labels;
    public StatsPanel(ItemStack slot, int i)
    {
    	this.party = slot;
    	this.slot = i;
        labels = Strings.getStrings(8);
        if(!Game2.isQvga)
        	panelWidth = 219;
        // For a 240×320 screen with the 209×157 table, this gives x = (240 − 209) / 2 = 15 and y =
        // (320 − 197) / 2 = 61.
        posX2 = (Screen.getScreenWidth() - panelWidth) / 2;
        posY2 = (Screen.getScreenHeight() - (panelHeight + contentOffset)) / 2;
        setDuration(300);
        setEdges(4, 8, 3, 0);
        setColor(0xa0141d37);
        setAlpha(224);
        resetToStart();
        // The tooltip starts hidden at the same top edge. show and update open and close it
        // together with this panel.
        subPanel = UiMessages.createItemTooltip(slot);
        if(subPanel != null)
        {
        	subPanel.visible = false;
        	subPanel.posY2 = posY2;
        	addChild(subPanel);
        }
        // Runs last, after the tooltip is attached, and fills every array that the paint methods
        // index.
        getValue();
    }
    
    private void drawCompact(int X, int y, Canvas2 g)
    {
    	// Only the QVGA layout uses this compact grid; every other layout is handed to
    	// drawDetailed.
    	if(!Game2.isQvga)
    	{
    		drawDetailed(X, y, g);
    		return;
    	}
    	int k = Canvas2.opaqueColor(145, 170, 110);
        int l = Canvas2.opaqueColor(80, 115, 95);
        String fields[] = labels[0];
        g.setTranslation(X, y);
        g.setMode(getRgb());
        g.strokeRect(0, 0, panelWidth, panelHeight);
        // The table has two halves at x = 0 and x = 106, each with ten 14-pixel rows starting
        // below a 16-pixel heading band.
        for(int column = 0; column < 2; column++)
        {
            g.setMode(l);
            int x = column * 106;
            for(int cy = 0; cy < 10; cy++)
                g.fillRect(x, 14 * cy + 16, x + 102 - 1, 14 * cy + 16);

            g.setMode(k);

            for(int i1 = 0; i1 < 3; i1++)
            {
                // Puts column rules at x + 30, x + 66 and x + 102, giving a 30-pixel label cell
                // and two 36-pixel number cells.
                int j2 = x + 30 + i1 * 36;
                g.fillRect(j2, 0, j2, panelHeight - 1);
            }

            g.setMode(Colors.colorWhite);
            for(int j1 = 0; j1 < fields.length; j1++)
                g.drawString(fields[j1], x + 37 + 36 * j1, Colors.font.getAscent() + 3);

        }

        g.setMode(k);
        g.fillRect(0, 16, panelWidth - 1, 16);
        g.fillRect(106, 0, 106, panelHeight - 1);
        g.setMode(Colors.colorLime);
        g.drawEllipse(0, 0, panelWidth - 1, panelHeight - 1);
        g.setMode(Colors.colorWhite);
        // Section A fills the first 7 rows of the left half. Each label is centred in the 30-pixel
        // cell.
        for(int count = 0; count < leftValuesA.length; count++)
        {
        	String str = BattleConfig.defaults.statTitles[count];
        	System.out.println(str);
        	int cy = 14 * count + 16 + 2;
            g.drawString(str, (30 - Colors.font.stringWidth(str)) / 2, Colors.font.getAscent() + cy);
            cy += 9;
            // Passes the current value together with the change the item would cause. For example,
            // a limit of 12 against a value of 10 draws 10 with a difference of 2.
            NumberRenderer.drawDifference(leftValuesA[count], leftLimitsA[count] - leftValuesA[count], 60, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesA[count], rightLimitsA[count] - rightValuesA[count], 96, cy, true, true, false, g);
        }

        for(int i = 0; i < leftValuesB.length; i++)
        {
        	String str = BattleConfig.defaults.attrTitles[i];
        	System.out.println(str);
        	// Section B continues in the left half directly below the 7 rows of section A.
        	int cy = 14 * (leftValuesA.length + i) + 16 + 2;
            g.drawString(str, (30 - Colors.font.stringWidth(str)) / 2, Colors.font.getAscent() + cy);
            cy += 9;
            NumberRenderer.drawDifference(leftValuesB[i], leftLimitsB[i] - leftValuesB[i], 60, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesB[i], rightLimitsB[i] - rightValuesB[i], 96, cy, true, true, false, g);
        }

        for(int i = 0; i < leftValuesC.length; i++)
        {
        	String str = BattleConfig.defaults.descriptions[i];
        	System.out.println(str);
        	// Section C restarts at the top row of the right half, offset by 106 px.
        	int cy = 14 * i + 16 + 2;
            g.drawString(str, (30 - Colors.font.stringWidth(str)) / 2 + 106, Colors.font.getAscent() + cy);
            cy += 9;
            NumberRenderer.drawDifference(leftValuesC[i], leftLimitsC[i] - leftValuesC[i], 166, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesC[i], rightLimitsC[i] - rightValuesC[i], 202, cy, true, true, false, g);
        }

        g.setTranslation(0, 0);
    }
    private void drawDetailed(int X, int y, Canvas2 g)
    {
    	// Extra width beyond 216 moves the right half over; with the width of 219, the offset is 3
    	// px.
    	int delt = panelWidth - 216;
    	int k = Canvas2.opaqueColor(145, 170, 110);
        int l = Canvas2.opaqueColor(80, 115, 95);
        String fields[] = labels[0];
        g.setTranslation(X, y);
        g.setMode(getRgb());
        g.strokeRect(0, 0, panelWidth, panelHeight);
        for(int column = 0; column < 2; column++)
        {
            g.setMode(l);
            // Column rules sit at x, x + 50, x + 79 and x + 108, giving a 50-pixel label cell and
            // two 29-pixel number cells.
            int x = column * 108 + (column == 0 ? 0 : delt);
            for(int cy = 1; cy < 10; cy++)
            {
            	int y0 = 14 * cy + 16;
                g.fillRect(x, y0, x + 108 - 1, y0);
            }
            g.setMode(k);
            g.fillRect(x, 0, x, panelHeight - 1);
            x += 50;
            g.fillRect(x, 0, x, panelHeight - 1);
            x += 29;
            g.fillRect(x, 0, x, panelHeight - 1);
            x += 29;
            g.fillRect(x, 0, x, panelHeight - 1);
            g.setMode(Colors.colorWhite);
            // x is now base + 108, so this moves it back to base + 54, 4 px into the first number
            // cell. The second heading goes 29 px further right.
            x = 50 + 4 + x - 108;
            g.drawString(fields[0], x, Colors.font.getAscent() + 3);
            g.drawString(fields[1], x + 29, Colors.font.getAscent() + 3);
        }
        g.setMode(k);
        g.fillRect(0, 16, panelWidth - 1, 16);
        g.setMode(Colors.colorLime);
        g.drawEllipse(0, 0, panelWidth - 1, panelHeight - 1);
        g.setMode(Colors.colorWhite);
        for(int count = 0; count < leftValuesA.length; count++)
        {
        	String str = BattleConfig.defaults.statTitles[count];
        	int cy = 14 * count + 16 + 2;
            g.drawString(str, (50 - Colors.font.stringWidth(str)) / 2, Colors.font.getAscent() + cy);
            cy += 9;
            NumberRenderer.drawDifference(leftValuesA[count], leftLimitsA[count] - leftValuesA[count], 76, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesA[count], rightLimitsA[count] - rightValuesA[count], 105, cy, true, true, false, g);
        }

        for(int i = 0; i < leftValuesB.length; i++)
        {
        	String str = BattleConfig.defaults.attrTitles[i];
        	int cy = 14 * (leftValuesA.length + i) + 16 + 2;
            g.drawString(str, (50 - Colors.font.stringWidth(str)) / 2, Colors.font.getAscent() + cy);
            cy += 9;
            NumberRenderer.drawDifference(leftValuesB[i], leftLimitsB[i] - leftValuesB[i], 76, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesB[i], rightLimitsB[i] - rightValuesB[i], 105, cy, true, true, false, g);
        }

        for(int i = 0; i < leftValuesC.length; i++)
        {
        	String str = BattleConfig.defaults.descriptions[i];
        	int cy = 14 * i + 16 + 2;
            g.drawString(str, delt + 108 + (50 - Colors.font.stringWidth(str)) / 2, Colors.font.getAscent() + cy);
            cy += 9;
            int x = delt + 108 + 76;
            NumberRenderer.drawDifference(leftValuesC[i], leftLimitsC[i] - leftValuesC[i], x, cy, true, true, false, g);
            NumberRenderer.drawDifference(rightValuesC[i], rightLimitsC[i] - rightValuesC[i], x + 29, cy, true, true, false, g);
        }

        g.setTranslation(0, 0);
    }
    private void getValue()
    {
    	// The sizes match the table: 7 stat rows plus 3 attribute rows fill the ten left rows, and
    	// 9 skill rows fill the right half.
    	leftValuesA = new int[7];
        leftLimitsA = new int[7];
        rightValuesA = new int[7];
        rightLimitsA = new int[7];
        leftValuesB = new int[3];
        leftLimitsB = new int[3];
        rightValuesB = new int[3];
        rightLimitsB = new int[3];
        leftValuesC = new int[9];
        leftLimitsC = new int[9];
        rightValuesC = new int[9];
        rightLimitsC = new int[9];
        Actor actor = PlayerActor.instance;
        Inventory equip = Game.instance.equipment;
        copyStats(leftValuesA, rightValuesA, leftValuesB, rightValuesB, leftValuesC, rightValuesC);
        int index = equip.indexOf(party);
        // If the item does not suit the actor, or it is already in the target slot, the limits
        // equal the current values and every difference is zero.
        if(!Inventory.matches((EquipInfo)party.item, actor) || index == slot)
        {
        	copyStats(leftLimitsA, rightLimitsA, leftLimitsB, rightLimitsB, leftLimitsC, rightLimitsC);
            return;
        }
        // Temporarily equip the item to read the resulting stats, then restore the previous equipment
        int h = actor.getHealth();
        int en = actor.energy;
        // Snapshot of every equipment slot, so that replaceAll can undo the trial put.
        ItemStack array[] = new ItemStack[equip.slots.length];
        for(int i = 0; i < array.length; i++)
        	array[i] = equip.get(i);
        equip.put(party, slot);
        // Copies the limits only after recalculating with the item in place, then restores the
        // equipment and recalculates again. Health and energy are written back last, so the
        // preview leaves them as they were.
        CommandReader.applyEquipmentStats(actor, Stats.current, equip.toArray(), Game.instance.tempEquipment, false);
        copyStats(leftLimitsA, rightLimitsA, leftLimitsB, rightLimitsB, leftLimitsC, rightLimitsC);
        equip.replaceAll(array);
        CommandReader.applyEquipmentStats(actor, Stats.current, equip.toArray(), Game.instance.tempEquipment, false);
        actor.setHealth(h);
        actor.energy = en;
    }
    private void copyStats(int x1[], int x2[], int x3[], int x4[], int x5[], int x6[])
    {
    	Actor actor = PlayerActor.instance;
    	// Copies as many entries as each target array holds, so the actor's arrays must be at
    	// least that long.
    	System.arraycopy(actor.statBase, 0, x1, 0, x1.length);
        System.arraycopy(actor.statBonus, 0, x2, 0, x2.length);
        System.arraycopy(actor.attrBase, 0, x3, 0, x3.length);
        System.arraycopy(actor.attrBonus, 0, x4, 0, x4.length);
        System.arraycopy(actor.skillLevels, 0, x5, 0, x5.length);
        System.arraycopy(actor.skillExp, 0, x6, 0, x6.length);
    }
    @Override
    protected void paint(Canvas2 g)
    {
        drawCompact(posX, posY + contentOffset, g);
    }
    @Override
    protected void update()
    {
    	// Special input or key 22 closes the tooltip first and then hides this panel.
    	if(Input.instance.isSpecialTriggered() || Input.instance.isPressed(22))
    	{
	        if(subPanel != null)
	        	subPanel.close();
	        hide();
    	}
    }
    @Override
    public void show()
    { 
    	super.show();
    	// The tooltip opens after the panel's own show call.
    	if(subPanel != null)
    		subPanel.open();
    }
}
