/*
 * Status editor chain for either the player, backed by a LevelStatus, or one pet slot in a
 * PetRoster; whether game is null selects the mode. The root list offers four commands. The edit
 * command hands all input to editStatus, which opens a six-row value list and prompts for the
 * highlighted value on each confirm. The other commands act only on a confirm press.
 */
package unnamed;

public class StatusMenu extends FieldChain
{
	// ペットのステータス編集用
	PetRoster pet;
	int slot;
	Actor character;
	LevelStatus game;

	public StatusMenu(LevelStatus status)
	{
		super(2);
		game = LevelStatus.current;

		backKey = 21;
		// 追加

		addChild(new ChoiceList(new String[] { "ステ振り編集", "最終ステ確認", "属性確認",
				"ペット自動分配やりなおし" }));

		// Overrides the LevelStatus.current read above. The pet constructor passes null, which
		// leaves game null and selects pet mode.
		this.game = status;
		character = GameEngine.instance.getCurrentScreen();
	}

	public StatusMenu(PetRoster petRoster, int i)
	{
		this(null);
		pet = petRoster;
		slot = i;
		// Replaces the current screen set by the delegated constructor with the roster's active
		// pet.
		character = pet.activePet;
	}

	@Override
	public void handleEvent(GameEngine engine, InputState input)
	{
		// Gives the deepest open list the chain's cancel key.
		children[count - 1].backKey = backKey;
		// ステ編集ステータス
		if (children[0].isSelected("ステ振り編集"))
		{
			/* ステ振りの編集 */
			editStatus(engine, input);
		}
		// 決定時
		else if (input.isMenuPressed())
		{
			// ペットの自動分配をやりなおす
			if (children[0].isSelected("ペット自動分配やりなおし"))
			{
				if (pet != null)
				{
					pet.resetStats(slot, (ItemStack) null);
					GameLog.logMessage("OK");
				}
			}
			else if (children[0].isSelected("最終ステ確認"))
			{
				LevelStatus.current.printStatus(character);
			}
			// 属性の一覧を表示
			else if (children[0].isSelected("属性確認"))
			{
				GameLog.logMessage(character.describe());
			}
		}
		super.handleEvent(engine, input);
	}

	void editStatus(GameEngine engine, InputState input)
	{
		// ステータスの編集開始
		if (count == 1 && input.isMenuPressed())
		{
			// Six rows: level first, then the five values. The refresh below fills their labels at
			// once, because count is already 2.
			addChild(new ChoiceList(6, 6));
			// ステ振り編集(レベル編集)->値の編集
		}
		else if (count == 2 && input.isMenuPressed())
		{
			ChoiceList entry2 = children[count - 1];
			BlockingPrompt Prompt = BlockingPrompt.instance;
			int selected = entry2.selectedIndex;
			if (game != null)
			{
				/* ステータス変更 */
				if (selected == 0)
				{
					// Row 0 edits the actor's level2. Only this row queues the full stats command,
					// and only when GameEngine.soundOn is set.
					character.level2 = Prompt.readInt(character.level2);
					if (GameEngine.soundOn)
					{
						PlayerUpdateCommandBuffer.instance.addStatsFullCommand
							(game);
					}
				}
				else
				{
					/* ステータス変更 */
					int a2, b2, c2, d2, e2;
					a2 = game.stat1;
					b2 = game.stat2;
					c2 = game.stat3;
					d2 = game.stat4;
					e2 = game.stat5;
					// Only the highlighted value is prompted for; the rest and totalExp go back
					// unchanged, so selected 3 changes just stat3.
					a2 = (selected == 1 ? Prompt.readInt(game.stat1) : a2);
					b2 = (selected == 2 ? Prompt.readInt(game.stat2) : b2);
					c2 = (selected == 3 ? Prompt.readInt(game.stat3) : c2);
					d2 = (selected == 4 ? Prompt.readInt(game.stat4) : d2);
					e2 = (selected == 5 ? Prompt.readInt(game.stat5) : e2);
					game.setStats(a2, b2, c2, d2, e2, game.totalExp);
				}
				BattleHelper.applyCurrentStats(character, true);
			}
			else
			{
				/* ステータス変更 */
				if (selected == 0)
				{
					// The cast to short wraps values past 32767, so an entry of 40000 is stored as
					// -25536.
					pet.petLevel[slot] = (short) Prompt.readInt
						(pet.petLevel[slot]);
				}
				if (selected == 1)
				{
					pet.attackRaises[slot] = (short) Prompt.readInt
						(pet.attackRaises[slot]);
				}
				if (selected == 2)
				{
					pet.defenseRaises[slot] = (short) Prompt.readInt
						(pet.defenseRaises[slot]);
				}
				if (selected == 3)
				{
					pet.hpRaises[slot] = (short) Prompt.readInt
						(pet.hpRaises[slot]);
				}
				if (selected == 4)
				{
					pet.mpRaises[slot] = (short) Prompt.readInt
						(pet.mpRaises[slot]);
				}
				if (selected == 5)
				{
					pet.spdRaises[slot] = (short) Prompt.readInt
						(pet.spdRaises[slot]);
				}

				// After any pet edit, dirtyCount grows and the slot's values are reapplied to the
				// shown pet.
				pet.dirtyCount++;
				pet.applyStats(character, slot);
				if (GameEngine.soundOn)
				{
					PlayerUpdateCommandBuffer.instance.addUnitFullCommand(pet,
							slot, 0);
				}
			}
		}
		// 表示中の値を更新する

		if (input.isMenuPressed())
		{
			// Runs on every confirm in edit mode, so the labels show values read after any change
			// made above.
			ChoiceList entry = children[count - 1];
			if (game != null)
			{
				entry.items[0].text = "LV   = " + character.level2;
				entry.items[1].text = "生命 = " + game.stat1;
				entry.items[2].text = "精神 = " + game.stat2;
				entry.items[3].text = "闘志 = " + game.stat3;
				entry.items[4].text = "知性 = " + game.stat4;
				entry.items[5].text = "技能 = " + game.stat5;
			}
			else
			{
				entry.items[0].text = "LV   = " + (int) (pet.petLevel[slot]);
				entry.items[1].text = "生命 = " + (int) (pet.attackRaises[slot]);
				entry.items[2].text = "精神 = "
						+ (int) (pet.defenseRaises[slot]);
				entry.items[3].text = "闘志 = " + (int) (pet.hpRaises[slot]);
				entry.items[4].text = "知性 = " + (int) (pet.mpRaises[slot]);
				entry.items[5].text = "技能 = " + (int) (pet.spdRaises[slot]);
			}
			entry.updateWidth();
		}
	}

}
