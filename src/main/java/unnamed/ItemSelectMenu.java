/*
 * Equipment picker with one row for each of nine slot kinds. Each row cycles through the bag's
 * items of that kind plus an empty choice, and the forward axis moves the highlighted row's
 * cursor. Confirming writes the chosen items into the shared inventory and recomputes the
 * character's stats. Cursor positions start from what the given inventory already holds.
 */
package unnamed;

import java.util.Vector;

public class ItemSelectMenu extends ChoiceList
{
	Actor character; //操作するキャラクター
	//現在スロットごとに選択しているインデックス
	int[] cursors;
	//スロットの対象になるアイテムを格納
	/** アイテムスロットごとのアイテムの配列 **/
	ItemStack[][] slotItems;
	
	
	//アイテムバッグからのみ選択可能
	public ItemSelectMenu(Actor character)
	{
		this(character, Inventory2.instance.inventory, false);
	}
	
	public ItemSelectMenu(Actor character, Inventory inventory, boolean fromShop)
	{
		//装備品変更対象のキャラクター
		this.character = character;
		//選択対象となるアイテムのリスト
		final ItemBag bag = Inventory2.instance.bag;
		//一覧を端で止める
		wrapAround = false;
		//スロットごとの選択カーソル
		cursors = new int[9];
		// Each slot array starts with null, meaning nothing equipped, so cursor 0 is always the
		// empty choice. With two matching bag items the array is {null, a, b}, and that row's
		// cursor ranges over 0..2.
		slotItems = new ItemStack[9][];
		//作業用アイテムリスト
		Vector tempList = new Vector();
		//追加
		for (int i1=0; i1<9; i1++)
		{
			tempList.removeAllElements();
			//スロットの先頭要素はnull(装備なし)
			tempList.addElement(null);
			/*追加対象のアイテム*/
			for (int i2=0; i2<bag.size(); i2++)
			{
				//アイテムの取得
				ItemStack bc = bag.getItem(i2);
				//ショップ以外からの場合
				if ((!fromShop && bc.item instanceof EquipInfo) ||
					//ショップ経由の場合
					(fromShop && GeneralUtil.inRange(bc.item.itemId, BattleConfig.rangeO[0], BattleConfig.rangeO[1])))
				{
					//このアイテムの種類とi1が等しい場合
					if(((EquipInfo)bc.item).kind == i1)
					{
						tempList.addElement(bc);
					}
				}
			}
			//スロットのアイテム配列を確定する(先頭はnull)
			slotItems[i1] = new ItemStack[tempList.size()];
			tempList.copyInto(slotItems[i1]);
		}

		//現在のインベントリのアイテムを取得する
		ItemStack[] equipItems = inventory.toArray();
		for (int i=0; i<equipItems.length; i++)
		{
			// The search starts at index 1 to skip the null head. A negative result falls back to
			// 0, the empty choice.
			ItemStack bc = equipItems[i];
			//アイテムの種類を取得する
			int kind = ((EquipInfo)bc.item).kind;
			//スロットnのアイテムの配列を取得する
			ItemStack[] equipments = slotItems[kind];
			//配列からアイテムの位置を検索する
			int index = GeneralUtil.indexOfObject(equipments, 1, equipments.length - 1, bc);
			//cursors[kind]を設定する: 0以上の値が見つからなければ0にする
			cursors[kind] = Math.max(0, index);
		}
		//ブランクアイテムの配列を生成する
		super.initBlankItems(9, 9);
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		//ループ変数
		int loopCounter;
		//コアシンセシスのインスタンスを取得する
		CoreSynthesis synthesis = CoreSynthesis.instance;
		//AvatarLoaderのインスタンスを取得する
		AvatarLoader loader = AvatarLoader.instance;
		
		// Only the highlighted slot's cursor moves, clamped to 0..length-1; with {null, a, b}, a
		// cursor at 2 pushed forward stays at 2.
		if (input.getPressedForwardAxis() != 0)
		{
			//現在選択しているスロットのカーソルの最大値
			int position = slotItems[selectedIndex].length - 1;
			//カーソルを範囲内で移動する
			cursors[selectedIndex] = GeneralUtil.clampHigh
				(cursors[selectedIndex] + input.getPressedForwardAxis(), 0, position);
		}
		
		//選択カーソルから設定する
		
		//選択された装備品の数
		int entityCount = 0;
		//設置された各アイテムを変更する
		for (int i1=0; i1<slotItems.length; i1++)
		{
			// Rebuilt on every event so that labels and values follow the cursors. entityCount
			// counts the slots whose choice is not empty.
			int i = cursors[i1];
			ItemStack bc = slotItems[i1][i];
			items[i1].value = bc;
			items[i1].text = loader.slotNames[i1] + ":";
			if (bc != null)
			{
				entityCount++;
				//アイテム名を追加する
				items[i1].text += CoreSynthesis.getName(bc);
			}
			else
			{
				//空欄のため、文字列を追加する
				items[i1].text += "----";
			}
		}
		
		
		
		
		//表示幅を更新する
		updateWidth();
		
		
		// Without a confirm press, the parent list moves the highlight between slots. On confirm,
		// the non-empty choices are packed in slot order into an array exactly entityCount long.
		if (!input.isMenuPressed())
		{
			//選択カーソル処理
			super.handleEvent(engine, input);
		}
		else
		{
			//装備品のリストを求める
			ItemStack[] selected = new ItemStack[entityCount];
			//格納先のインデックス
			entityCount = 0;
			//各対象アイテムに対して処理
			for (loopCounter = 0; loopCounter < items.length; loopCounter++)
			{
				ItemStack bc = (ItemStack)items[loopCounter].value;
				if (bc != null)
				{
					//リストに追加する
					selected[entityCount] = bc;
					entityCount++;
				}
			}
			applyEquipment(selected);
		}
	}
	
	
	
	
	
	
	
	
	
	//選択した装備品をキャラクタに適用する
	//装備品のリスト
	protected void applyEquipment(ItemStack[] items)
	{
		// Writes into Inventory2.instance.inventory, then pauses the engine and recomputes the
		// character's stats from the new equipment.
		Inventory2.instance.inventory.setAll(items);
		GameEngine.instance.pause();
		BattleHelper.applyCharacterStats(character);
	}
}
