/*
 * Menu chain that drives shop requests through ItemShopData. A confirm press either opens the next
 * list or sends a request, storing its IntValue handle in pending and pushing a one-entry waiting
 * list labelled with string 684 or 685. Later events that are not confirm presses watch that
 * handle. Once it is ready, they pop the waiting list, log the outcome and clear pending. Which
 * commands are allowed depends on whether LevelStatus.current.statB is zero.
 */
package unnamed;

public class ShopMenu extends FieldChain
{
	//処理待ちの要求の結果
	IntValue pending;
	
	ItemShopData shopData = new ItemShopData();
	
	public ShopMenu()
	{
		super(6);
		//キャンセルキーの設定
		backKey = 21;
		addChild(new ChoiceList(
			new String[] {StringTable.lookup(680),StringTable.lookup(681)
				,StringTable.lookup(682),StringTable.lookup(683)}));
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		if (input.isMenuPressed())
		{
			
			//名前を入力して要求を送る
			if (isSelected(StringTable.lookup(680)))
			{
				// This command runs only while statB is zero, the opposite of the member-list
				// command below.
				if (LevelStatus.current.statB != 0)
				{
					GameLog.logMessage(StringTable.lookup(674));
				}
				else
				{
					//ブロッキングプロンプトを表示して入力を読む
					final String text = BlockingPrompt.instance.read();
					// An empty answer sends nothing and opens no waiting list.
					if (text.length() > 0)
					{
						pending = shopData.requestByName(text);
						addChild(new ChoiceList(new String[]{StringTable.lookup(684)}));
					}
				}
			}
			//メンバー一覧の要求
			else if (isSelected(StringTable.lookup(681)))
			{
				if (LevelStatus.current.statB != 0)
				{
					pending = shopData.requestList();
					addChild(new ChoiceList(new String[]{StringTable.lookup(685)}));
				}
				else
				{
					GameLog.logMessage(StringTable.lookup(675));
				}
			}
			//一覧から対象を選ぶ
			else if (isSelected(StringTable.lookup(682)))
			{
				if (LevelStatus.current.statB == 0)
				{
					NpcSet set = NpcSet.instance;
					// Each choice keeps the NPC's turnCounter in styles[0]; the next confirm sends
					// it to requestItem.
					ChoiceEntry[] choices = new ChoiceEntry[set.count];
					//選択肢情報の設定
					for (int i1=0; i1<set.count; i1++)
					{
						choices[i1] = new ChoiceEntry(set.titles[i1] + "(" + set.labels[i1]);
						//選択肢に対象のIDを持たせる
						choices[i1].styles = new int[] {set.npcs[i1].turnCounter};
					}
					//選択項目の設定
					ChoiceList list = new ChoiceList(8);
					list.setItems(choices);
					addChild(list);
				}
				else
				{
					GameLog.logMessage(StringTable.lookup(674));
				}
			}
			//選択した対象への要求を送る
			else if (matchesTwo(StringTable.lookup(682), null))
			{
				pending = shopData.requestItem(lastChild().getSelectedItem().styles[0]);
				addChild(new ChoiceList(new String[]{StringTable.lookup(684)}));
			}
			
			//メンバーへの操作の選択
			else if (matchesTwo(StringTable.lookup(681), null))
			{
				addChild(new ChoiceList(new String[] {
					StringTable.lookup(686),StringTable.lookup(687),StringTable.lookup(688)}));
			}
			//メンバーの権限変更
			else if (matchesThree(StringTable.lookup(681), null, StringTable.lookup(687)))
			{
				// The id comes from styles[0], set when the member list was built. Only a player
				// whose PlayerActor.counter2 equals shopData.version may change permissions, and
				// never their own. A nonzero prompt answer requests true.
				int targetId = children[1].getSelectedItem().styles[0];
				//保有者以外からの操作時
				if (shopData.version != PlayerActor.counter2)
				{
					GameLog.logMessage(StringTable.lookup(677));
				}
				//本人に対して使う
				else if (targetId == shopData.version)
				{
					GameLog.logMessage(StringTable.lookup(676));
				}
				else
				{
					int i = BlockingPrompt.instance.readInt(0);
					pending = shopData.requestToggle(targetId, i != 0);
					addChild(new ChoiceList(new String[]{StringTable.lookup(684)}));
				}
			}
			//メンバーの除外
			else if (matchesThree(StringTable.lookup(681), null, StringTable.lookup(688)))
			{
				// Same owner and self checks as the permission branch, each with its own message.
				int targetId = children[1].getSelectedItem().styles[0];
				//保有者以外からの操作時
				if (shopData.version != PlayerActor.counter2)
				{
					GameLog.logMessage(StringTable.lookup(677));
				}
				//対象が自分自身の場合
				else if (targetId == shopData.version)
				{
					GameLog.logMessage(StringTable.lookup(678));
				}
				else
				{
					pending = shopData.requestSell(targetId);
					addChild(new ChoiceList(new String[]{StringTable.lookup(684)}));
				}	
			}
			else if (matchesThree(StringTable.lookup(681), null, StringTable.lookup(686)))
			{
				// For the player's own id, the request is refused while count exceeds 1, and the
				// early return also skips the parent's handling for this event. Other ids go to
				// requestAmount with the current statB.
				int targetId = children[1].getSelectedItem().styles[0];
				//本人の場合:
				if (targetId == PlayerActor.counter2)
				{
					//他のメンバーがいる場合は実行できない
					if (shopData.count > 1)
					{
						GameLog.logMessage(StringTable.lookup(679));
						return;
					}
					pending = shopData.requestPurchase(0);
				}
				//他のメンバーの場合
				else
				{
					pending = shopData.requestAmount(targetId, LevelStatus.current.statB);
				}
				addChild(new ChoiceList(new String[]{StringTable.lookup(684)}));
			}
			else if (isSelected(StringTable.lookup(683)))
			{
				if (LevelStatus.current.statB != 0)
				{
					//通知を送る
					LevelStatus g = LevelStatus.current;
					// The notice stays until the cancel key is pressed under its waiting entry,
					// which calls resetNotices.
					g.sendNotice(1, 999, -1L, 30, StringTable.lookup(689));
					addChild(new ChoiceList(new String[]{StringTable.lookup(690)}));
				}
				else
				{
					GameLog.logMessage(StringTable.lookup(675));
				}
			}
		}
				
				
				
				
				
		
		
		
		//要求の結果処理
		
		
		else if (matchesFour(StringTable.lookup(681), null, null, StringTable.lookup(684)) &&
			pending.isReady())
		{
			// Popping the waiting list first returns the chain to the previous level. A zero
			// result logs string 691; any other value logs 692 followed by the code.
			removeLast();
			if (pending.getIntValue() != 0)
			{
				GameLog.logMessage(StringTable.lookup(692) + pending.getIntValue());
			}
			else
			{
				GameLog.logMessage(StringTable.lookup(691));
			}
			pending = null;
		}
		else if (matchesThree(StringTable.lookup(682), null, StringTable.lookup(684)) &&
			pending.isReady())
		{
			removeLast();
			if (pending.getIntValue() != 0)
			{
				GameLog.logMessage(StringTable.lookup(692) + pending.getIntValue());
			}
			else
			{
				GameLog.logMessage(StringTable.lookup(691));
			}
			pending = null;
		}
		else if (matchesTwo(StringTable.lookup(680), StringTable.lookup(684)) &&
			pending.isReady())
		{
			removeLast();
			if (pending.getIntValue() != 0)
			{
				GameLog.logMessage(StringTable.lookup(692) + pending.getIntValue());
			}
			else
			{
				GameLog.logMessage(StringTable.lookup(691));
			}
			pending = null;
		}
		
		
		
		//メンバー一覧の表示
		else if (matchesTwo(StringTable.lookup(681), StringTable.lookup(685)) &&
			pending.isReady())
		{
			removeLast();
			//エラー時
			if (pending.getIntValue() != 0)
			{
				GameLog.logMessage(StringTable.lookup(693) + pending.getIntValue());
			}
			else
			{
				GameLog.logMessage(shopData.name + "のメンバー");

				// Rows take the member names, and the one whose id equals shopData.version is
				// starred. styles[0] keeps each id for the action lists opened next.
				ChoiceList list = new ChoiceList(8, shopData.names);
				/*各メンバーの表示(保有者には★)*/
				for (int j=0; j<shopData.count; j++)
				{
					list.items[j].text = ((shopData.ids[j] == shopData.version) ? "★" : "")
						+ shopData.names[j] + ",権限=" + shopData.flags[j];
					list.items[j].styles = new int[] {shopData.ids[j]};
				}
				list.updateWidth();
				addChild(list);
			}
			pending = null;
		}
		//キャンセルキーで通知を取り消す
		else if (matchesTwo(StringTable.lookup(683), StringTable.lookup(690))
			&& input.isPressed(backKey))
		{
			LevelStatus.current.resetNotices();
		}
		// Runs after every branch except the early return, so the chain still sees this event's
		// cursor and cancel input.
		super.handleEvent(engine, input);
	}
}
