/*
 * Shop list whose rows show each item's name and total price. A confirm press buys one of the
 * highlighted item if the bag has room and the money covers that price.
 */
package unnamed;

public class StoreMenu extends ChoiceList
{
	//商品の一覧
	ShopList itemList;
	public static int price;

	public StoreMenu(ShopList itemList)
	{
		this.itemList = itemList;
		for (int j=0; j<this.itemList.count; j++)
		{
			// The multiplier is set to zero before any price is read.
			this.itemList.multiplier = 0;
		}
		String[] e = new String[this.itemList.count];
		
		for (int j=0; j<e.length; j++)
		{
			e[j] = this.itemList.getItem(j).name + " " + this.itemList.totalPrice(j) + "G";
		}
		initItems(10, e);
	}
	
	public StoreMenu(int[] ids)
	{
		// A single row of ids becomes a one-row table, which is built into a ShopList over
		// CoreSynthesis.instance.view.
		this(new int[][] {ids});
	}
	
	public StoreMenu(int[][] data)
	{
		this(new ShopList(CoreSynthesis.instance.view, data));
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		Inventory2 inventory = Inventory2.instance;

		// The parent runs first, so selectedIndex reflects this event's cursor move.
		super.handleEvent(engine, input);
		if (input.isMenuPressed())
		{
			int selectedIndex = this.selectedIndex;
			// 値段
			int cost = itemList.totalPrice(selectedIndex);
			// 選択した商品
			ItemType type = itemList.getItem(selectedIndex);
			// バッグの空きチェック
			if (!inventory.bag.canAdd(type, 1))
			{
				GameEngine.logDebug("バッグに十分な空きがありません");
				// お金が足りない
			}
			else if (inventory.getMoney() < cost)
			{
				GameEngine.logDebug("お金が足りません");
			}
			else
			{
				// バッグに追加する
				inventory.takeItems(type, 1, price);
				GameEngine.logDebug(type.name + "を手に入れた");
			}

		}
	}
}
