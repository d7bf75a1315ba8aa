/*
 * A status screen for one pet. Each paint() copies the actor's stats into statCurrent and draws
 * three panels placed from panelX: a summary with HP and MP gauges and an experience bar, a
 * nine-row stat list, and the raise and weight values. The fade alpha is applied to the group-9
 * sprites, the gauge textures and the shared sprite0. When DebugFlags.showFps is set, key 22
 * builds a dialog of special bag items; submitting one calls PetRoster.resetStats and opens a
 * message dialog, whose events then close the item dialog and infoPanel.
 */
package unnamed;

public class ItemStatusScreen extends AnimatedWidget implements SelectionListener
{
	private DialogBox infoDialog;
	private DialogBox itemDetailDialog;

	private final int panelWidth = 234;
	/**
	 * Left edge that centres the 234-pixel panel; for example, a 240-pixel screen gives 3.
	 */
	private final int panelX;

	private int backgroundColor = Canvas2.opaqueColor(77,111,118);

	private int[] statMax = new int[9];
	/**
	 * Filled by readStats on every paint, in the field order used there.
	 */
	private int[] statCurrent = new int[9];
	
	// 体力
	private final int gaugeLength = 73, gaugeHeight = 5;
	/**
	 * State that drawSummary passes into ItemIds.resolveTarget and stores back each frame; it
	 * starts at -1.
	 */
	private int gaugeState = -1;

	// 区切り線
	private LineShape listLayout = new LineShape(0,0,190,0,UiTheme.colorSage,0);
	// アイテム選択
	private SelectList itemMenu = new SelectList();
	
	private Texture2[] sprites;
	
	/**
	 * The gauge textures are 73x5, filled once with gradients and cropped to the current value
	 * when drawn; their canvases stay open until release().
	 */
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
		panelX = (CurrentFrame.getScreenWidth()-panelWidth)/2;
		
		this.character = character;
		petRoster = PetRoster.instance;
		this.characterIndex = characterIndex;

		GameEngine.runGcIfAllowed();
		
		SpriteBank.loadGroup(9);

		sprites = SpriteBank.getGroup(9);

		hpGaugeSprite = Texture2.create(gaugeLength,gaugeHeight);
		hpGaugeGraphics = hpGaugeSprite.getCanvas();
		MiscUtil.drawMultiGradient(hpGaugeSprite,hpGaugeGraphics,ItemIds.paletteA);
		mpGaugeSprite = Texture2.create(gaugeLength,gaugeHeight);
		mpGaugeGraphics = mpGaugeSprite.getCanvas();
		MiscUtil.drawMultiGradient(mpGaugeSprite,mpGaugeGraphics,ItemIds.paletteB);

		layout = new TitleBarPanel(
								new TextLabel2(""),10);
		layout.apply(this);
		
		alwaysPaint = true;

		resetToStart();
		setDuration(300);
		setEdges(6,0,6,0);

		// Rows 0 to 3 of pe_status.txt become the summary labels, stat row labels, bonus labels
		// and dialog labels.
		texts = MiscUtil.splitTable("ui/txt/pe_status.txt",FileSystem.getInstance());
		// ラベル
		statLabels = texts[0];
		rowLabels = texts[1];
		detailLabels = texts[2];
		menuLabels = texts[3];
		
		// アイテムの詳細
		infoPanel = new TextBox(36,3,new ChatSlotRenderer());
		// Anchors the panel so its bottom sits one pixel above the bottom of the screen.
		infoPanel.posY2 = CurrentFrame.getScreenHeight()-infoPanel.getHeight()-1;
		infoPanel.enabled = false;
		infoPanel.scrollSpeed = 96;
		infoPanel.resetToStart();
		infoPanel.setEdges(4,4,4,4);
		add(infoPanel);
		
		if(DebugFlags.showFps) CurrentFrame.getCurrent().setMessage(1,"(未実装)アイテム");
	}

	// 行のY座標
	private int rowY(int row)
	{
		// Row 0 is at y 3 and each row adds 13, so row 2 is at 29.
		return (13*row)+3;
	}
	
	// ラベルの右側のX座標
	private int labelEndX(int row,int column,int baseX)
	{
		// Counts 12 pixels per label character and per column: a 2-character label in column 7
		// from base 3 gives 84 + 24 + 3 = 111.
		return (12*column) + (statLabels[row].length()*12) + baseX;
	}

	// 概要
	private void drawSummary(int x,int y,Canvas2 g,int alpha)
	{
		g.setTranslation(x,y);
		g.setMode(UiTheme.colorMoss);
		g.fillRect(0,0,0,72);
		g.fillRect(0,0,221,0);
		g.fillRect(0,72,221,0+72);
		g.drawTexture(sprites[2],222,0);

		g.drawTextureRegion(sprites[5],4,35,0,0,16,10);
		g.drawTextureRegion(sprites[5],4,35+10,0+16,0,16,10);
		
		g.drawTextureRegion(sprites[6],4,35+28,0,4,22,8);
		
		g.setMode(UiTheme.colorWhite);
		g.drawString(statLabels[0],3,13);
		// Nested labelEndX calls make each label start after the width of the ones before it.
		g.drawString(statLabels[1],labelEndX(0,7,3),13);
		g.drawString(statLabels[2],3,rowY(2));
		g.drawString(statLabels[3],labelEndX(2,7,3),rowY(2));
		g.drawString(statLabels[4],labelEndX(3,1,labelEndX(2,7,3)),rowY(2));
		
		g.setMode(UiTheme.colorWhite);
		g.drawString(petRoster.petNames[characterIndex],33,13);
		
		String mana;
		mana = String.valueOf(petRoster.petLevel[characterIndex]);
		// The level is right-aligned with numberX, starting from where label 1 ends.
		g.drawString(mana,numberX(Integer.parseInt(mana),labelEndX(1,0,labelEndX(0,7,3)),6,12),13);
		
		char grade = petRoster.getGrade(characterIndex);
		g.drawString(String.valueOf(grade),labelEndX(4,0,labelEndX(3,1,labelEndX(2,7,3))),rowY(2));
		
		String typeName = petRoster.getTypeName(characterIndex);
		g.drawString(typeName,33,rowY(2));

		// 体力ゲージ
		gaugeState = ItemIds.resolveTarget(character,gaugeState,hpGaugeSprite,hpGaugeGraphics);
		// Widths scale the value onto 73 pixels: health 50 of a statCap of 200 gives 18. A nonzero
		// value that rounds down to 0 is drawn 1 pixel wide, and both widths are then clamped to
		// 0..73.
		int hpWidth = (character.getHealth()*gaugeLength)/character.statCap;
		int mpWidth = (character.energy*gaugeLength)/character.statCapMax;
		// 減っている表示
		if(character.getHealth() > 0 && hpWidth <= 0) hpWidth = 1;
		
		if(character.energy > 0 && mpWidth <= 0) mpWidth = 1;
		
		if(hpWidth < 0)hpWidth=0;
		else if(hpWidth > gaugeLength) hpWidth = gaugeLength;
		if(mpWidth < 0)mpWidth=0;
		else if(mpWidth > gaugeLength) mpWidth = gaugeLength;
		
		hpGaugeSprite.setAlpha(alpha);
		g.drawTextureRegion(hpGaugeSprite,19,38,0,0,hpWidth,gaugeHeight);
		mpGaugeSprite.setAlpha(alpha);
		g.drawTextureRegion(mpGaugeSprite,19,38+10,0,0,mpWidth,gaugeHeight);

		// drawNumberFull returns the width it used; the separator sprite and the current value are
		// drawn that far further left, so the pair stays right-aligned at 91.
		int available = DigitPainter.drawNumberFull(statCurrent[0],statMax[0],91,38+4,g);
		g.drawTextureRegion(SpriteBank.sprite0,85-available,38-2,40,0,5,6);
		DigitPainter.drawNumberPlain(character.getHealth(),0,84-available,38+4,g);

		available = DigitPainter.drawNumberFull(statCurrent[1],statMax[1],91,38+14,g);
		g.drawTextureRegion(SpriteBank.sprite0,85-available,38+8,40,0,5,6);
		DigitPainter.drawNumberPlain(character.energy,0,84-available,38+14,g);

		// 経験値
		g.setMode(backgroundColor);
		g.drawEllipse(26,65,82,5);
		// The experience bar is drawn only below LevelStatus.maxLevel, where the table has a next
		// threshold.
		if(character.level2 < LevelStatus.maxLevel){
			int currentExp = petRoster.levelProgress[characterIndex];
			int nextExp = LevelStatus.current.expTableAt(character.level2);

			// Scales exp onto 82 pixels, with at least 1 when any exp exists and at most 81, so
			// the bar never looks full: 150 of 200 gives 61.
			int expWidth = (currentExp*82)/nextExp;
			if(expWidth <= 0 && currentExp > 0) expWidth = 1;
			
			if(expWidth >= 82) expWidth = 82-1;
			
			g.drawTextureRegion(sprites[6],27,66,0,0,expWidth,4);

			// The remaining exp is clamped at 0 if progress has passed the threshold.
			int requiredExp = nextExp-currentExp;
			if(requiredExp < 0) requiredExp = 0;
			
			String.valueOf(requiredExp);

			int valueWidth = DigitPainter.drawNumberAt(requiredExp,100+8,65+1,0,1,g);
			// The label sprite is placed to the left of the number, offset by the number's drawn
			// width.
			g.drawTextureRegion(sprites[6],86-valueWidth,60,22,4,21,6);
		}
	}

	// キャラクターの能力値を取得
	private void readStats(int[] stats,Actor actor)
	{
		// The index order here sets the order in which drawStats lists the values.
		stats[0] = actor.statCap;
		stats[1] = actor.statCapMax;
		stats[2] = actor.level;
		stats[3] = actor.hp;
		stats[4] = actor.mp;
		stats[5] = actor.exp;
		stats[6] = actor.def;
		stats[7] = actor.rate;
		stats[8] = actor.str;
	}
	
	// 強さ
	private void drawStats(int x,int y,Canvas2 g,int alpha)
	{
		g.setTranslation(x,y);
		g.setMode(UiTheme.colorForest);
		g.drawEllipse(0,0,135,129);
		g.setMode(UiTheme.colorWhite);
		for(int i=0;i < rowLabels.length;++i)
		{
			// Labels and values share a 14-pixel pitch starting at 14.
			g.drawString(rowLabels[i],3,(i*14)+14);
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
			
			// Values are right-aligned at 52 through numberX.
			int valueWidth = numberX(Integer.parseInt(value),45+7,6,12);
			g.drawString(value,valueWidth,(i*14)+14);
		}
	}
	
	// 数値の桁数に合わせたX座標
	private int numberX(int value,int baseX,int digits,int shift)
	{
		int length = DigitPainter.countDigits(value);
		// Each extra digit moves the start left by shift minus digits. With digits 6 and shift 12,
		// base 52 gives 58 for 5 and 46 for 123, so numbers end at about the same place.
		return -((length-1)*shift) + (digits*length) + baseX;
	}

	// ボーナス
	private void drawBonus(int x,int y,Canvas2 g,int alpha)
	{
		g.setTranslation(x,y);
		g.setMode(UiTheme.colorMoss);
		g.fillRect(0,0,0,72+32);
		g.fillRect(0,0,84,0);
		g.fillRect(0,72+32,84,0+72+32);
		g.drawTexture(sprites[3],84+1,0);

		g.fillRect(0+4,14,85+3,14);

		g.setMode(UiTheme.colorWhite);
		g.drawString(detailLabels[0],9+12,UiTheme.font.getAscent()+2);
		
		String[] bonus5 = new String[] {
			String.valueOf(petRoster.attackRaises[characterIndex]),
			String.valueOf(petRoster.defenseRaises[characterIndex]),
			String.valueOf(petRoster.hpRaises[characterIndex]),
			String.valueOf(petRoster.mpRaises[characterIndex]),
			String.valueOf(petRoster.spdRaises[characterIndex])
		};
		for(int i=1;i < detailLabels.length;++i)
		{
			// detailLabels[0] is the header; label i shares a row with value i-1.
			g.drawString(detailLabels[i],0+4,(i-1)*18+28);
		}
		for(int i=0;i < bonus5.length;++i)
		{
			int width = numberX(Integer.valueOf(bonus5[i]).intValue(),27+9,6,12);
			g.drawString(bonus5[i],width,i*18+28);
		}
		
		String[] bonus5_2 = new String[] {
			String.valueOf(petRoster.getFeedWeight(characterIndex)),
			String.valueOf(petRoster.getPlayWeight(characterIndex)),
			String.valueOf(petRoster.getTrainWeight(characterIndex)),
			String.valueOf(petRoster.getRestWeight(characterIndex)),
			String.valueOf(petRoster.getWalkWeight(characterIndex))
		};
		for(int i=0;i < bonus5_2.length;++i)
		{
			// Weights are right-aligned at 64 with a percent sign, while the raises in the column
			// before them are aligned at 36.
			int width = numberX(Integer.parseInt(bonus5_2[i]),55+9,6,12);
			g.drawString(bonus5_2[i]+"%",width,i*18+28);
		}
	}

	@Override
	public void onEvent(Element source,int id,int param)
	{
		if(source == infoDialog)
		{
			if(id == 4){
				if(DebugFlags.showFps) 
				{
					CurrentFrame.getCurrent().setMessage(1,"(未実装)アイテム");
					infoPanel.hide();
				}
			}
		}
		else if(source == itemMenu)
		{
			// The selected stack is read before the event code is checked; both event 2 and event
			// 1 use it.
			ItemStack itemStack = ((ItemCell)itemMenu.getSelectedItem()).getItem();
			if(id == 2)
			{
				infoPanel.settle();
				infoPanel.appendText(itemStack.item.description,UiTheme.colorWhite);
			}
			else if(id == 1)
			{
				// resetStats runs as soon as an item is submitted; the dialog that opens after it
				// has $ItemName replaced by the item's name.
				petRoster.resetStats(characterIndex,itemStack);
				itemDetailDialog = UiMessages.createPositionedTextBox(0,0,GeneralUtil.replaceFirst(StringTable.lookup(466),"$ItemName",itemStack.item.name),this,this);
			}
		}
		else if(source == itemDetailDialog)
		{
			// Only event 1 with return code 0 shows the result message and closes both the item
			// dialog and the info panel.
			if(id == 1 && itemDetailDialog.returnCode == 0)
			{
				CurrentFrame.getCurrent().setMessage(1,StringTable.lookup(467));
				infoDialog.hide();
				infoPanel.hide();
			}
		}
	}

	@Override
	protected void paint(Canvas2 g)
	{
		int alpha = scaleByProgress(255);
		for(int i=0;i<sprites.length;++i){
			sprites[i].setAlpha(alpha);
		}
		SpriteBank.sprite0.setAlpha(alpha);
		
		// Stats are read again every frame, so the panels follow the actor as it changes.
		readStats(statCurrent,character);
		
		setAlpha(alpha);
		layout.paintChild(this,g);
		
		// 概要
		drawSummary(panelX,2+insetTop,g,alpha);
		drawStats(panelX,77+insetTop,g,alpha);
		drawBonus(panelX+84+52+1,77+insetTop,g,alpha);

		g.setTranslation(0,0);
		// sprite0 is a shared SpriteBank field that other screens also fade, so its alpha is put
		// back to 255 here.
		SpriteBank.sprite0.setAlpha(255);
	}

	@Override
	protected void update()
	{
		// Special input closes the screen.
		if(InputState.instance.isSpecialTriggered()){
			hide();
		}
		else if(InputState.instance.isPressed(22))
		{
			// The item menu opens only when DebugFlags.showFps is set; otherwise the key does nothing.
			if(DebugFlags.showFps)
			{
				// 選択
				itemMenu = new SelectList();
				// A new list and dialog are built on every press, replacing the earlier ones.
				itemMenu.initWithDecor(7,144,UiTheme.sharedResources,null,0);
				itemMenu.addListener((SelectionListener)this);
				itemMenu.labelOffset = 2;

				itemMenu.clearItems();
				
				ItemBag bag = Inventory2.instance.bag;
				for(int i=0;i<bag.size();++i)
				{
					ItemStack stack = bag.getItem(i);
					// Only items with the three isSpecialItem IDs are listed.
					if(isSpecialItem(stack.item)){
						ItemCell cell = new ItemCell(stack,144,12);
						cell.clickable = false;
						itemMenu.addItem((Object)cell);
					}
				}
				itemMenu.setEdges(-1,1,-1,1);

				Object[] children = new Object[] {
					menuLabels[0],
					menuLabels[1],
					listLayout,
					itemMenu
				};
				LinearContainer layout = new LinearContainer(children,new int[]{4,6,4},1,1);
				layout.enabled = true;
				infoDialog = UiMessages.createTextBox(0,0,layout,this);
				infoDialog.submitable = false;
				infoDialog.cancelable = true;
				infoDialog.addListener((SelectionListener)this);
				
				add(infoDialog);

				// With no items, a message is shown and the dialog is not shown.
				if(itemMenu.getItemCount() > 0) {
					infoPanel.startShow();
					infoDialog.show((Group)this);
					// フォーカス
					itemMenu.show();

					CurrentFrame.getCurrent().setMessage(1,"");
				} else {
					UiMessages.createPositionedTextBox(0,0,"アイテム無いよ",this,null);
				}
			}
		}
	}

	/**
	 * True only for IDs 10003, 10006 and 10009.
	 */
	public static boolean isSpecialItem(ItemType item)
	{
		if(item.itemId == 10003 || item.itemId == 10006 || item.itemId == 10009) return true;
		return false;
	}

	@Override
	public void release()
	{
		super.release();
		sprites = null;
		// Frees sprite group 9, which the constructor loaded.
		SpriteBank.unloadGroup(9);
		// Each gauge canvas is ended before its texture is deleted, and both references are then
		// dropped.
		hpGaugeGraphics.end();
		hpGaugeGraphics = null;
		hpGaugeSprite.delete();
		hpGaugeSprite = null;
		mpGaugeGraphics.end();
		mpGaugeGraphics = null;
		mpGaugeSprite.delete();
		mpGaugeSprite = null;
		GameEngine.runGcIfAllowed();
	}
}
