package unnamed;

public class ItemStatusScreen extends AnimatedWidget implements SelectionListener
{
	private DialogBox infoDialog;
	private DialogBox itemDetailDialog;

	private final int panelWidth = 234;
	private final int panelX;

	private int backgroundColor = Canvas2.d(77,111,118);

	private int[] statMax = new int[9];
	private int[] statCurrent = new int[9];
	
	// 体力
	private final int gaugeLength = 73, gaugeHeight = 5;
	private int gaugeState = -1;

	// 区切り線
	private LineShape listLayout = new LineShape(0,0,190,0,UiTheme.x,0);
	// アイテム選択
	private SelectList itemMenu = new SelectList();
	
	private Texture2[] sprites;
	
	private Texture2 hpGaugeSprite;
	private Canvas2 hpGaugeGraphics;
	
	private Texture2 mpGaugeSprite;
	private Canvas2 mpGaugeGraphics;

	private String[][] texts;
	private String[] statLabels;
	private String[] rowLabels;
	private String[] detailLabels;
	private String[] menuLabels;

	// アイテムの詳細を表示
	private TextBox infoPanel;
	
	private Actor character;
	private PetRoster petRoster;
	private int characterIndex;

	public ItemStatusScreen(Actor character,int characterIndex)
	{
		panelX = (CurrentFrame.b()-panelWidth)/2;
		
		this.character = character;
		petRoster = PetRoster.a;
		this.characterIndex = characterIndex;

		GameEngine.t();
		
		Icons.b(9);

		sprites = Icons.a(9);

		hpGaugeSprite = Texture2.a(gaugeLength,gaugeHeight);
		hpGaugeGraphics = hpGaugeSprite.a();
		MiscUtil.a(hpGaugeSprite,hpGaugeGraphics,ItemIds.q);
		mpGaugeSprite = Texture2.a(gaugeLength,gaugeHeight);
		mpGaugeGraphics = mpGaugeSprite.a();
		MiscUtil.a(mpGaugeSprite,mpGaugeGraphics,ItemIds.s);

		layout = new TitleBarPanel(
								new TextLabel2(""),10);
		layout.a(this);
		
		alwaysPaint = true;

		p();
		f(300);
		a(6,0,6,0);

		texts = MiscUtil.a("ui/txt/pe_status.txt",FileSystem.a());
		// ラベル
		statLabels = texts[0];
		rowLabels = texts[1];
		detailLabels = texts[2];
		menuLabels = texts[3];
		
		// アイテムの詳細
		infoPanel = new TextBox(36,3,new ChatSlotRenderer());
		infoPanel.u_2 = CurrentFrame.c()-infoPanel.M()-1;
		infoPanel.W = false;
		infoPanel.a = 96;
		infoPanel.p();
		infoPanel.a(4,4,4,4);
		c(infoPanel);
		
		if(DebugFlags.showFps) CurrentFrame.a().b(1,"(未実装)アイテム");
	}

	// 行のY座標
	private int rowY(int row)
	{
		// Rows are 13 pixels apart with a 3-pixel top margin, e.g. row 2 is at 29.
		return (13*row)+3;
	}
	
	// ラベルの右側のX座標
	private int labelEndX(int row,int column,int baseX)
	{
		// Assumes 12 pixels per character and per column step; e.g. a 3-character label at column
		// 7 from x 3 ends at 84+36+3 = 123.
		return (12*column) + (statLabels[row].length()*12) + baseX;
	}

	// 概要
	private void drawSummary(int x,int y,Canvas2 g,int alpha)
	{
		g.b(x,y);
		g.a(UiTheme.y);
		g.c(0,0,0,72);
		g.c(0,0,221,0);
		g.c(0,72,221,0+72);
		g.a(sprites[2],222,0);

		g.a(sprites[5],4,35,0,0,16,10);
		g.a(sprites[5],4,35+10,0+16,0,16,10);
		
		g.a(sprites[6],4,35+28,0,4,22,8);
		
		g.a(UiTheme.l);
		g.a(statLabels[0],3,13);
		g.a(statLabels[1],labelEndX(0,7,3),13);
		g.a(statLabels[2],3,rowY(2));
		g.a(statLabels[3],labelEndX(2,7,3),rowY(2));
		g.a(statLabels[4],labelEndX(3,1,labelEndX(2,7,3)),rowY(2));
		
		g.a(UiTheme.l);
		g.a(petRoster.bf_2[characterIndex],33,13);
		
		String mana;
		mana = String.valueOf(petRoster.aM[characterIndex]);
		g.a(mana,numberX(Integer.parseInt(mana),labelEndX(1,0,labelEndX(0,7,3)),6,12),13);
		
		int exp = petRoster.o(characterIndex);
		g.a(String.valueOf(exp),labelEndX(4,0,labelEndX(3,1,labelEndX(2,7,3))),rowY(2));
		
		int hp = petRoster.b(characterIndex);
		g.a(String.valueOf(hp),33,rowY(2));

		// 体力ゲージ
		gaugeState = ItemIds.a(character,gaugeState,hpGaugeSprite,hpGaugeGraphics);
		// Scales current value to the 73-pixel gauge, e.g. 50 of 200 gives 18.
		int hpWidth = (character.A()*gaugeLength)/character.bA;
		int mpWidth = (character.an*gaugeLength)/character.bB;
		// 減っている表示
		if(character.A() > 0 && hpWidth <= 0) hpWidth = 1;
		
		if(character.an > 0 && mpWidth <= 0) mpWidth = 1;
		
		// Clamps to 0..gaugeLength in case the current value is negative or above the maximum.
		if(hpWidth < 0)hpWidth=0;
		else if(hpWidth > gaugeLength) hpWidth = gaugeLength;
		if(mpWidth < 0)mpWidth=0;
		else if(mpWidth > gaugeLength) mpWidth = gaugeLength;
		
		hpGaugeSprite.c(alpha);
		g.a(hpGaugeSprite,19,38,0,0,hpWidth,gaugeHeight);
		mpGaugeSprite.c(alpha);
		g.a(mpGaugeSprite,19,38+10,0,0,mpWidth,gaugeHeight);

		int available = NumberRenderer.b(statCurrent[0],statMax[0],91,38+4,g);
		g.a(Icons.a,85-available,38-2,40,0,5,6);
		NumberRenderer.c(character.A(),0,84-available,38+4,g);

		available = NumberRenderer.b(statCurrent[1],statMax[1],91,38+14,g);
		g.a(Icons.a,85-available,38+8,40,0,5,6);
		NumberRenderer.c(character.an,0,84-available,38+14,g);

		// 経験値
		g.a(backgroundColor);
		g.d(26,65,82,5);
		// The experience bar is drawn only below level F; at or above it only the empty frame
		// shows.
		if(character.am < LevelStatus.F){
			int currentExp = petRoster.aO[characterIndex];
			int nextExp = GameEngine.a.b(character.am);

			// Scales to the 82-pixel bar, e.g. 300 of 1000 gives 24.
			int expWidth = (currentExp*82)/nextExp;
			if(expWidth <= 0 && currentExp > 0) expWidth = 1;
			
			// Capped one pixel short so the bar never looks full before the level is gained.
			if(expWidth >= 82) expWidth = 82-1;
			
			g.a(sprites[6],27,66,0,0,expWidth,4);

			int requiredExp = nextExp-currentExp;
			// Kept at zero or more so the remaining amount never prints negative.
			if(requiredExp < 0) requiredExp = 0;
			
			String.valueOf(requiredExp);

			int valueWidth = NumberRenderer.a(requiredExp,100+8,65+1,0,1,g);
			g.a(sprites[6],86-valueWidth,60,22,4,21,6);
		}
	}

	// キャラクターの能力値を取得
	private void readStats(int[] stats,Actor actor)
	{
		stats[0] = actor.bA;
		stats[1] = actor.bB;
		stats[2] = actor.bg;
		stats[3] = actor.bi;
		stats[4] = actor.bj;
		stats[5] = actor.bk;
		stats[6] = actor.bm;
		stats[7] = actor.bl;
		stats[8] = actor.bn;
	}
	
	// 強さ
	private void drawStats(int x,int y,Canvas2 g,int alpha)
	{
		g.b(x,y);
		g.a(UiTheme.z);
		g.d(0,0,135,129);
		g.a(UiTheme.l);
		for(int i=0;i < rowLabels.length;++i)
		{
			g.a(rowLabels[i],3,(i*14)+14);
		}
		
		String[] status = new String[] {
			String.valueOf(statCurrent[0]),
			String.valueOf(statCurrent[1]),
			String.valueOf(statCurrent[2]),
			String.valueOf(statCurrent[3]),
			String.valueOf(statCurrent[4]),
			String.valueOf(statCurrent[5]),
			String.valueOf(statCurrent[6]),
			String.valueOf(statCurrent[7]),
			String.valueOf(statCurrent[8])
		};
		for(int i=0;i < status.length;++i)
		{
			String value = status[i];
			
			int valueWidth = numberX(Integer.parseInt(value),45+7,6,12);
			g.a(value,valueWidth,(i*14)+14);
		}
	}
	
	// 数値の桁数に合わせたX座標
	private int numberX(int value,int baseX,int digits,int shift)
	{
		int length = NumberRenderer.a(value);
		// Shifts the start left by (shift - digits) per extra digit, e.g. a 3-digit value with 6
		// and 12 starts at base - 12.
		return -((length-1)*shift) + (digits*length) + baseX;
	}

	// ボーナス
	private void drawBonus(int x,int y,Canvas2 g,int alpha)
	{
		g.b(x,y);
		g.a(UiTheme.y);
		g.c(0,0,0,72+32);
		g.c(0,0,84,0);
		g.c(0,72+32,84,0+72+32);
		g.a(sprites[3],84+1,0);

		g.c(0+4,14,85+3,14);

		g.a(UiTheme.l);
		g.a(detailLabels[0],9+12,UiTheme.g.a()+2);
		
		String[] bonus5 = new String[] {
			String.valueOf(petRoster.aP[characterIndex]),
			String.valueOf(petRoster.aQ[characterIndex]),
			String.valueOf(petRoster.aR[characterIndex]),
			String.valueOf(petRoster.aS[characterIndex]),
			String.valueOf(petRoster.aT[characterIndex])
		};
		for(int i=1;i < detailLabels.length;++i)
		{
			g.a(detailLabels[i],0+4,(i-1)*18+28);
		}
		for(int i=0;i < bonus5.length;++i)
		{
			int width = numberX(Integer.valueOf(bonus5[i]).intValue(),27+9,6,12);
			g.a(bonus5[i],width,i*18+28);
		}
		
		String[] bonus5_2 = new String[] {
			String.valueOf(petRoster.f(characterIndex)),
			String.valueOf(petRoster.g(characterIndex)),
			String.valueOf(petRoster.d(characterIndex)),
			String.valueOf(petRoster.e(characterIndex)),
			String.valueOf(petRoster.h(characterIndex))
		};
		for(int i=0;i < bonus5_2.length;++i)
		{
			int width = numberX(Integer.parseInt(bonus5_2[i]),55+9,6,12);
			g.a(bonus5_2[i]+"%",width,i*18+28);
		}
	}

	@Override
	public void a(Element source,int id,int param)
	{
		if(source == infoDialog)
		{
			if(id == 4){
				if(DebugFlags.showFps) 
				{
					CurrentFrame.a().b(1,"(未実装)アイテム");
					infoPanel.q();
				}
			}
		}
		else if(source == itemMenu)
		{
			ItemStack itemStack = ((ItemCell)itemMenu.z()).c();
			if(id == 2)
			{
				infoPanel.t();
				infoPanel.b(itemStack.g.u,UiTheme.l);
			}
			else if(id == 1)
			{
				petRoster.a(characterIndex,itemStack);
				itemDetailDialog = UiMessages.a(0,0,GeneralUtil.a(StringTable.a(466),"$ItemName",itemStack.g.p),this,this);
			}
		}
		else if(source == itemDetailDialog)
		{
			if(id == 1 && itemDetailDialog.n_2 == 0)
			{
				CurrentFrame.a().b(1,StringTable.a(467));
				infoDialog.q();
				infoPanel.q();
			}
		}
	}

	@Override
	protected void paint(Canvas2 g)
	{
		int alpha = g(255);
		for(int i=0;i<sprites.length;++i){
			sprites[i].c(alpha);
		}
		Icons.a.c(alpha);
		
		// Stats are re-read every frame so the display tracks changes to the character.
		readStats(statCurrent,character);
		
		m(alpha);
		layout.a(this,g);
		
		// 概要
		drawSummary(panelX,2+baseY,g,alpha);
		drawStats(panelX,77+baseY,g,alpha);
		drawBonus(panelX+84+52+1,77+baseY,g,alpha);

		g.b(0,0);
		Icons.a.c(255);
	}

	@Override
	protected void b_()
	{
		if(InputState.a.j()){
			q();
		}
		else if(InputState.a.e(22))
		{
			// The item menu opens only when DebugFlags.showFps is set; otherwise the key does nothing.
			if(DebugFlags.showFps)
			{
				// 選択
				itemMenu = new SelectList();
				itemMenu.a(7,144,UiTheme.h,null,0);
				itemMenu.a((SelectionListener)this);
				itemMenu.f = 2;

				itemMenu.x();
				
				ItemBag bag = Inventory2.a.f;
				for(int i=0;i<bag.d();++i)
				{
					ItemStack stack = bag.a(i);
					if(isSpecialItem(stack.g)){
						ItemCell cell = new ItemCell(stack,144,12);
						cell.f = false;
						itemMenu.a((Object)cell);
					}
				}
				itemMenu.a(-1,1,-1,1);

				Object[] children = new Object[] {
					menuLabels[0],
					menuLabels[1],
					listLayout,
					itemMenu
				};
				LinearContainer layout = new LinearContainer(children,new int[]{4,6,4},1,1);
				layout.W = true;
				infoDialog = UiMessages.a(0,0,layout,this);
				infoDialog.h = false;
				infoDialog.j = true;
				infoDialog.a((SelectionListener)this);
				
				c(infoDialog);

				// Focus moves to the list only when it has entries; an empty list shows a message
				// instead.
				if(itemMenu.w() > 0) {
					infoPanel.n();
					infoDialog.a((Group)this);
					// フォーカス
					itemMenu.f();

					CurrentFrame.a().b(1,"");
				} else {
					UiMessages.a(0,0,"アイテム無いよ",this,null);
				}
			}
		}
	}

	public static boolean isSpecialItem(ItemType item)
	{
		// Only these three item IDs are listed in the special item menu.
		if(item.o_2 == 10003 || item.o_2 == 10006 || item.o_2 == 10009) return true;
		return false;
	}

	@Override
	public void e()
	{
		super.e();
		sprites = null;
		Icons.c(9);
		// Releases each graphics context before its texture and clears the fields.
		hpGaugeGraphics.b();
		hpGaugeGraphics = null;
		hpGaugeSprite.e();
		hpGaugeSprite = null;
		mpGaugeGraphics.b();
		mpGaugeGraphics = null;
		mpGaugeSprite.e();
		mpGaugeSprite = null;
		GameEngine.t();
	}
}
