/*
 * Orders up to four party slots for display and derives a level value for each position. The loop
 * count is hCount capped at 4, and it returns unchanged when hCount is 0 or less. The last slot
 * whose hasKind is true goes to position 0. The others go to positions 1 and up and are
 * bubble-sorted by ascending id.
 */
package unnamed;

public class PartySlots {
	public static PartySlots instance=new PartySlots();
	public static final int[] TIER_COLORS=new int[]{0xFFFFFF,0xFFF882,0xF280C0,0xB3D465};
	
	public int[] slotOrder=new int[4];
	public int[] slotLevels=new int[4];
	
	public void sortSlots()
	{
		int numberOfSlots=4;
		int players=PartyData.instance.hCount;
		if (players<=0) return;
		if (players<=4) numberOfSlots=players;
		int currentPlayer=1;
		int currentId=0;
		// If no slot has the kind, slotOrder[0] keeps its previous value.
		for (int n=0;n<numberOfSlots;n++)
		{
			if (PartyData.instance.hasKind(n)) {
				currentId=PartyData.instance.ids[n];
				slotOrder[0]=n;
			} else if (currentPlayer<slotOrder.length) {
				slotOrder[currentPlayer]=n;
				currentPlayer++;
			}
		}
		if (numberOfSlots>=2)
		{
			// Example: ids {5,3,9,2} with the kind only at slot 0 give slotOrder {0,3,1,2} and
			// slotLevels {0,2,3,9}.
			for (int outerPass=1;outerPass<numberOfSlots;outerPass++) 
			{
				// The inner loop starts at 1, so position 0 never takes part in the sort.
				for(int innerPass=1;innerPass<numberOfSlots-1;innerPass++)
				{
					if ((PartyData.instance.ids[slotOrder[innerPass]]>PartyData.instance.ids[slotOrder[innerPass+1]]))
					{
						int temp=slotOrder[innerPass];
						slotOrder[innerPass]=slotOrder[innerPass+1];
						slotOrder[innerPass+1]=temp;
					}
				}
			}	
		}
		slotLevels[0]=0; 
		for (int n=1;n<numberOfSlots;n++)
		{
			int tier=PartyData.instance.ids[slotOrder[n]];
			// An id of 0 takes the id of the slot at position 0.
			if (tier==0) slotLevels[n]=currentId;
			else slotLevels[n]=tier;
		}
	}
}
