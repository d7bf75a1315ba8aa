/*
 * Party menu with four commands. Each confirm press runs the command under the first list's cursor
 * against PartyData.instance, using the target actor where a command needs one. The reply command
 * takes two presses: the first opens a list of pending requests, and the next answers the
 * highlighted one.
 */
package unnamed;

public class PartyMenu extends FieldChain
{
	PartyData partyManager;
	Actor target;

	public PartyMenu(Actor target)
	{
		super(4);
		partyManager = PartyData.instance;
		addChild(new ChoiceList(
				new String[] { "メンバー確認", "パーティ要請", "パーティ応答", "脱退" }));
		this.target = target;
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		// Copied before the parent handles input, so the cancel key set on this chain also works
		// on the root list.
		children[0].backKey = backKey;
		// 選択カーソルイベント発生
		super.handleEvent(engine, input);

		if (input.isMenuPressed())
		{
			// メンバーの一覧表示
			if (children[0].isSelected("メンバー確認"))
			{
				// Only the first hCount titles are passed on.
				String[] e = new String[partyManager.hCount];
				for (int j = 0; j < partyManager.hCount; j++)
				{
					e[j] = partyManager.titles[j];
				}
				GameEngine.handleArgs(e);
			}
			if (children[0].isSelected("パーティ要請"))
			{
				// パーティ参加要請
				if (target == null)
				{
					GameEngine.logDebug("対象を指定してください");
				}
				else
				{
					partyManager.addNamed(target.displayName, target.turnCounter);
				}
			}
			if (children[0].isSelected("脱退"))
			{
				// パーティ脱退要請
				if (target == null)
				{
					GameEngine.logDebug("対象を指定してください");
				}
				else
				{
					partyManager.addDefault();
				}
			}
			if (children[0].isSelected("パーティ応答"))
			{
				// 要請の一覧を表示する
				if (count == 1)
				{
					// Each request entry carries its kind and level in styles, which are read back
					// on the answering press.
					ChoiceEntry[] candidates = new ChoiceEntry[partyManager.sCount];
					for (int j = 0; j < partyManager.sCount; j++)
					{
						candidates[j] = new ChoiceEntry(partyManager.sNames[j]);
						candidates[j].styles = new int[] { partyManager.sKinds[j],
								partyManager.sLevels[j] };
					}
					ChoiceList list = new ChoiceList(6);
					list.setItems(candidates);
					addChild(list);
				}
				else
				{
					// 選択した要請に応答する
					boolean joins = GameLog.checkCode(
							"パーティーに参加しますか？");
					int[] values = children[1].getSelectedItem().styles;
					// Yes to the confirmation records 0; no records 1.
					partyManager.addRecord(joins ? 0 : 1, values[0],
							values[1]);
				}
			}
		}
	}
}
