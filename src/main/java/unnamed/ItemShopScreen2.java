/*
 * A screen for one pet's five-row slot list: it can add a gem item from the bag into the first
 * free row, or use a bag item on an existing slot item. show() starts an asynchronous skill-list
 * build, and paint() polls it and copies the result into itemSlots before the main menu appears.
 * onEvent handles the main menu, the buy submenu, the confirm dialog and the item picker, all
 * through shared fields such as selectedItem and purchaseCandidate. The use-item flow also ends in
 * paint(), which waits for TeikiController's success count to rise above a recorded baseline.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// テイキ具屋
public class ItemShopScreen2 extends AnimatedWidget implements SelectionListener
{
	// 表示サイズ
	private final int cellWidth = 106, cellHeight = 110;
	// ポップアップの区切り線
	private LineShape infoPanelLayout = new LineShape(0, 0, 160, 0, UiTheme.colorSage, 1);
	/**
	 * Slot item of the main-menu row last selected or highlighted, or null for an empty row; the
	 * use-item flow and its completion in paint() both read it.
	 */
	private GlowSlot selectedItem = null;
	// キャラクター番号
	private int playerIndex;
	// 画像
	private Texture2[] iconSprites;
	// テキスト
	private String[][] menuTexts;
	// テイキ具一覧
	private SelectList mainMenu;
	// 種類選択一覧
	private SelectList buyMenu;
	/**
	 * One drawable entry per item in itemSlots, used by drawSlots and rebuilt by refreshMainMenu;
	 * its length of 5 matches the ItemList capacity created in show().
	 */
	private MenuItem[] itemWidgets;
	// 説明
	private TextLabel2 infoText;
	// 背景
	private ImageCell cellBorder = new ImageCell();

	// 購入確認
	private DialogBox pickerDialog;
	private DialogBox confirmDialog;
	private DialogBox waitDialog;
	/**
	 * Skill-list build started by show(); it stays non-null only until paint() has copied its
	 * result into itemSlots.
	 */
	private CatalogEntry pendingLoad;

	/**
	 * Bag stack highlighted in the buy submenu: it is set on that menu's event 2 and bought on its
	 * event 1.
	 */
	private ItemStack purchaseCandidate = null;

	/**
	 * Rows still free out of five after refreshMainMenu; a stack whose cooldown is larger than
	 * this cannot be bought.
	 */
	private int remainingSlots;
	
	private SelectList itemPicker;

	private ItemList itemSlots;

	// 所持品
	private int[] itemIds = PetRoster.trainItemIds;
	/**
	 * Both arrays are the PetRoster arrays themselves, not copies, and they pair by index:
	 * itemCounts[i] belongs to itemIds[i].
	 */
	private int[] itemCounts = PetRoster.trainChances;

	/**
	 * These three fields track one use-item command until paint() sees
	 * TeikiController.successCount pass the baseline recorded when the command was issued.
	 */
	private boolean awaitingPurchase;
	private BoolValue purchaseCheck;
	private int purchaseBaseline;

	// 画面の設定
	public ItemShopScreen2(Actor avatar,int player)
	{
		playerIndex = player;
		
		// The icons and sprite group 22 loaded here are freed in release().
		IconCache.loadMenuIcons();
		SpriteBank.loadGroup(22);
		// アイコンの画像
		iconSprites = SpriteBank.getGroup(22);
		// テキストの設定
		menuTexts = MiscUtil.splitTable("ui/txt/pce_menu.txt",FileSystem.getInstance());
		// 画面の設定
		TextLabel2 titleText = new TextLabel2(PetRoster.instance.petNames[player]);
		layout = new TitleBarPanel(titleText,UiTheme.font.getHeight());
		layout.apply(this);
		
		alwaysPaint = true;
		resetToStart();
		// Sets the fade length; paint() scales 255 by the animation progress to get the alpha for
		// every sprite.
		setDuration(300);
		setEdges(6,0,6,0);

		// テイキ具種類メニュー
		mainMenu = new SelectList(null,null,new TextLabel2(menuTexts[0][0]),null);
		mainMenu.cursorStyle = -1;
		mainMenu.setPosition(UiTheme.bottomY-97,insetTop+27);
		mainMenu.setEdges(4,8,3,0);
		mainMenu.addListener((SelectionListener)this);
		add(mainMenu);
		// 種類選択メニュー
		buyMenu = new SelectList(null,8,new ListFrameRenderer(),117,2);
		buyMenu.setHeaderView(new TextLabel2(menuTexts[0][1]));
		buyMenu.layoutWithSize(8,110,14);
		buyMenu.setPosition(UiTheme.bottomY-buyMenu.getWidth()-2,insetTop+27);
		buyMenu.setEdges(4,8,3,0);
		buyMenu.addListener((SelectionListener)this);
		// The buy submenu is attached to the main menu, not to the screen, and is shown only from
		// the insertable empty row.
		mainMenu.addChild(buyMenu);

		itemWidgets = new MenuItem[5];
		// 説明文
		infoText = new TextLabel2("",UiTheme.font.getHeight()*18,UiTheme.font.getHeight()*2);
	}

	// 備え付けいっぱいのテイキ具
	private void drawSlots(int x, int y, int alpha, Canvas2 g)
	{
		g.setTranslation(x,y);
		g.drawString(menuTexts[0][2],0,-UiTheme.font.getMinHeight());
		// アイコン
		g.setStroke(2);
		g.drawTexture(iconSprites[2],0,66);
		g.setStroke(0);
		// 枠
		g.setMode(UiTheme.colorLime);
		// A frame height of 5*13 = 65 gives five 13-pixel rows; the loop draws the inner
		// separators at 13, 26, 39 and 52.
		g.drawEllipse(0,0,113,5*13);
		// 枠の線
		for(int i = 1; i < 5; ++i) {
			g.fillRect(1,i*13,112,i*13);
		}
		// テイキ具の表示
		for(int i = 0; i < itemSlots.count; ++i) {
			// Widgets are stacked one 13-pixel row apart, one row per item whatever its cooldown.
			itemWidgets[i].posX = 5;
			itemWidgets[i].posY = (i*13) + 1;
			itemWidgets[i].draw(g);
		}
	}

	// メインメニューの更新
	private void refreshMainMenu()
	{
		mainMenu.clearItems();
		int usedSlots = 0;
		Vector itemList = new Vector();
		// The loop runs until there are at least five rows and every slot item has a row. Example:
		// items with cooldown 2 and 1 bring rows to 2 and then 3, and two empty rows bring it to
		// 5. That gives four menu entries, usedSlots 3 and remainingSlots 2.
		boolean foundEmptyRow = false;
		// 行数が5に満たない間は空き行を追加する
		for(int i=0, rows=0, slot=0;rows<5 || slot<itemSlots.count;++i, ++slot) {
			GlowSlot item = null;
			String name = null;
			if(slot < itemSlots.count){
				item = (GlowSlot)itemSlots.items[slot];
				itemList.addElement(item);
				name = item.name;
			}

			boolean isEmptyRow = false;
			if(item != null){
				// An item can take more than one row, so rows and used slots grow by its size (cooldown),
				// not by one.
				rows += item.cooldown;
				usedSlots += item.cooldown;
			}
			else {
				isEmptyRow = true;
				name = menuTexts[2][0];
				rows++;
			}

			MenuItem box = new MenuItem(null,name,null,cellWidth);
			box.setLayout(cellBorder);
			box.insetLeft = 3;
			// Entries are spaced 18 pixels apart by entry index, not by the rows they use.
			box.posY = i*18;
			box.relativePosition = true;
			// data holds the slot item, or null for empty rows; onEvent uses it to tell the two
			// cases apart.
			box.data = item;
			mainMenu.addItem((Object)box);

			// Only the first empty row is selectable (insertable), so buying always fills the first
			// free place and later empty rows stay inert.
			if(isEmptyRow){
				if(foundEmptyRow){
					box.insertable = false;
				}
				else {
					box.insertable = true;
					foundEmptyRow = true;
				}
			}
		}
		mainMenu.hideNow();

		remainingSlots = 5-usedSlots;

		// Entries past itemSlots.count are set to null, so no widget is left over from an earlier,
		// longer list.
		for(int i=0;i<itemWidgets.length;++i) {
			itemWidgets[i] = null;
		}
		for(int i=0;i<itemSlots.count;++i) {
			itemWidgets[i] = new MenuItem(IconCache.getMenuIcon(1),itemSlots.items[i].name,null,UiTheme.referenceCharWidth()*16+10+1);
		}
	}
	
	// 種類選択メニュー
	private void refreshBuyMenu()
	{
		// 選択中の項目を覚えていて、それを再選択
		int currentIndex = buyMenu.getSelectedIndex();
		buyMenu.clearItems();

		Vector itemList = new Vector();
		ItemBag bag = Inventory2.instance.bag;
		for(int i=0;i<bag.size();++i) {
			ItemStack stack = bag.getItem(i);
			if(ItemIds.isGemItem(stack.item)){
				itemList.addElement(stack);
			}
		}

		// IDs are copied out and sorted ascending. Each stack is then put into the first empty
		// position holding its ID, so stacks end up in ID order and stacks that share an ID each
		// get their own position.
		int[] itemIds = new int[itemList.size()];
		for(int i=0;i<itemIds.length;++i) {
			ItemStack stack = (ItemStack)itemList.elementAt(i);
			itemIds[i] = stack.item.itemId;
		}

		// ID順に並べる
		for(int i=0;i<itemIds.length-1;++i) {
			for(int j=itemIds.length-1;j>i;--j) {
				if(itemIds[j] < itemIds[j-1]){
					int swap = itemIds[j];
					itemIds[j] = itemIds[j-1];
					itemIds[j-1] = swap;
				}
			}
		}

		ItemStack[] stacks = new ItemStack[itemList.size()];
		for(Enumeration em = itemList.elements();em.hasMoreElements();)
		{
			ItemStack stack = (ItemStack)em.nextElement();
			for(int i=0;i<itemIds.length;++i) {
				if(stacks[i] == null && stack.item.itemId == itemIds[i]){
					stacks[i] = stack;
					break;
				}
			}
		}

		// 備え付けるものをアイテムと備え付けないもの区別する
		for(int i=0;i<stacks.length-1;++i) {
			// A second bubble pass moves stacks the pet can use ahead of those it cannot. It swaps
			// only when a usable stack follows an unusable one, so ID order is kept inside each
			// group. Example: IDs 10, 20, 30 with only 20 usable become 20, 10, 30.
			for(int j=stacks.length-1;j>i;--j) {
				if(PetRoster.instance.canUseSkill(playerIndex,stacks[j].item) && !PetRoster.instance.canUseSkill(playerIndex,stacks[j-1].item)){
					ItemStack swap = stacks[j];
					stacks[j] = stacks[j-1];
					stacks[j-1] = swap;
				}
			}
		}

		for(int i=0;i<stacks.length;++i) {
			ItemCell itemBox = new ItemCell(stacks[i],110,14);
			itemBox.showIcon = false;
			// Stacks the pet cannot use stay in the list, but with content drawing turned off.
			itemBox.drawContent = PetRoster.instance.canUseSkill(playerIndex,stacks[i].item);
			buyMenu.addItem((Object)itemBox);
		}

		if(currentIndex >= 0){
			// The old index is clamped to the new last entry if the list shrank; with an empty
			// list this passes -1.
			if(currentIndex >= buyMenu.getItemCount()) currentIndex = buyMenu.getItemCount()-1;
			buyMenu.setSelectedIndex(currentIndex);
		}
	}
	
	@Override
	public void onEvent(Element source, int event, int data)
	{
		if(source == mainMenu)
		{
			// Event 4 from the main menu closes the whole screen.
			if(event == 4){
				hide();
			}
			else if(event == 1)
			{
				// A row holding a slot item opens a confirmation that leads to the use-item flow;
				// an empty row opens the buy submenu only if it is the insertable one.
				MenuItem box = (MenuItem)mainMenu.getValue();
				selectedItem = (GlowSlot)box.data;
				if(selectedItem != null)
				{
					// ポップアップ
					TextLabel2 message;
					if(GameEngine.vibrationEnabled){
						message = new TextLabel2(new String[]{selectedItem.name+menuTexts[5][0],menuTexts[5][1]});
					}
					else {
						// Without vibration, both popup lines come from section 5 of pce_menu.txt,
						// looked up by the item name.
						String[] lines = MiscUtil.loadTextLine("pce_menu.txt",selectedItem.name,5);
						message = new TextLabel2(new String[]{lines[0],lines[1]});
					}
					message.alignment = 96;
					TextLabel2 detailMessage = new TextLabel2(menuTexts[6]);
					detailMessage.alignment = 96;
					detailMessage.setTextColor(-3205597);
					// confirmDialog is kept so its events can be recognised further down, where OK
					// on the first option opens the item picker.
					confirmDialog = UiMessages.createPositionedTextBox(2,1,
					                                 new LinearContainer(
					                                         new Object[]{message,detailMessage,infoPanelLayout}
					                                         ,new int[]{4,4,6},1,1),this,this);
				}
				else
				{
					// Only the first empty row is insertable, so other empty rows do nothing
					// when chosen.
					if(box.insertable){
						// 種類選択を持ってくる
						refreshBuyMenu();
						buyMenu.show();
					}
				}
			}
			else if(event == 6 || event == 2)
			{
				// Highlight changes also set selectedItem, so the last highlighted row is the one
				// used later.
				if(mainMenu.getSelectedIndex() >= 0)
				{
					MenuItem box = (MenuItem)mainMenu.getSelectedItem();
					selectedItem = (GlowSlot)box.data;
					if(selectedItem != null) {
						infoText.setTextWrapped(selectedItem.description,true);
					}
					else {
						infoText.setText("");
					}
				}
			}
		}
		else if(source == buyMenu)
		{
			if(event == 1)
			{
				if(buyMenu.getSelectedIndex() >= 0)
				{
					// Casts the stored candidate's item to GlowSlot to read how many rows it
					// needs.
					if(((GlowSlot)purchaseCandidate.item).cooldown > remainingSlots) {
						// テイキ具の空きが足りない
						UiMessages.createPositionedTextBox(0,0,menuTexts[2][0],this,this);
					}
					else {
						// メニューを閉じる
						buyMenu.hide();
						// giveItem must change itemSlots before refreshMainMenu, so the rebuilt
						// rows, remainingSlots and widgets match the new contents.
						SePlayer.instance.playByName("se_itembuy");
						// 備え換え
						PetRoster.instance.giveItem(itemSlots,playerIndex,purchaseCandidate);
						// メニューの更新
						refreshMainMenu();
						// ポップアップ
						if(GameEngine.vibrationEnabled){
							UiMessages.createPositionedTextBox(0,0,new String[]{purchaseCandidate.item.name+menuTexts[4][0],menuTexts[4][1]},this,this);
						}
						else {
							String[] lines = MiscUtil.loadTextLine("pce_menu.txt",purchaseCandidate.item.name,4);
							UiMessages.createPositionedTextBox(0,0,new String[]{lines[0],lines[1]},this,this);
						}
					}
				}
			}
			else if(event == 2)
			{
				if(buyMenu.getSelectedIndex() >= 0){
					ItemCell box = (ItemCell)buyMenu.getSelectedItem();
					// A null item from the cell clears the description.
					purchaseCandidate = box.getItem();
					if(purchaseCandidate != null) {
						infoText.setTextWrapped(purchaseCandidate.item.description,true);
					}
					else {
						infoText.setText("");
					}
				}
			}
		}
		else if(source == confirmDialog)
		{
			// OKが選択された
			if(confirmDialog.returnCode == 1){
				// The picker starts only for returnCode 1, event 1 and option index 0; any other
				// combination is ignored.
				if(event == 1){
					if(confirmDialog.getIndex() == 0){
						// Builds one picker row for each trainItemIds type that the bag holds at
						// least one of, shows its bag count, and keeps the order of itemIds.
						Vector itemList = new Vector();
						// バッグのアイテムをリストに
						for(int i=0;i<itemIds.length;++i){
							int count = Inventory2.instance.bag.countType(itemIds[i]);
							if(count > 0) {
								ItemType item = Inventory2.instance.bag.findFirstOfType(itemIds[i]).item;
								ItemCell itemBox = new ItemCell(item,
								                                      UiTheme.font.getHeight()*11,UiTheme.font.getHeight(),
								                                      count);
								itemBox.clickable = false;
								itemList.addElement(itemBox);
							}
						}
						if(itemList.size() > 0){
							Object[] children = new Object[itemList.size()];
							itemList.copyInto(children);
							// アイテムの選択リスト
							itemPicker = new SelectList(children,4,UiTheme.sharedResources,160,0);
							itemPicker.height += 4;
							itemPicker.caption = new TextLabel(38,2);
							itemPicker.cancelable = false;
							itemPicker.setXEdge(-1);
							itemPicker.addListener((SelectionListener)this);
							itemPicker.show();
							itemPicker.onSelectionChanged();
							TextLabel2 text = new TextLabel2(menuTexts[11]);
							text.alignment = 96;
							Object[] pickerChildren = new Object[]{text,itemPicker};
							LinearContainer picker = new LinearContainer(pickerChildren,new int[]{8},1,1);
							picker.enabled = true;
							pickerDialog = UiMessages.createPositionedTextBox(0,0,picker,this,this);
							pickerDialog.submitable = false;
							pickerDialog.cancelable = true;
						}
						else {
							// With no matching item in the bag, a message is shown instead of the
							// picker.
							UiMessages.createPositionedTextBox(0,0,menuTexts[7],this,this);
						}
					}
				}
			}
		}
		else if(source == itemPicker)
		{
			if(event == 1)
			{
				// The picker dialog is closed before the checks, so a failed check shows its
				// message on its own.
				pickerDialog.hide();

				ItemCell itemBox = (ItemCell)itemPicker.getValue();
				ItemType item = itemBox.getTarget();

				// 所持数が100？
				boolean over100Limit = false;
				// over100Limit is set when the chosen item's paired count is exactly 100; only the
				// first matching ID is checked.
				for(int i=0;i<itemIds.length;++i)
				{
					if(itemIds[i] == item.itemId){
						if(itemCounts[i] == 100)
						{
							over100Limit = true;
						}
						break;
					}
				}
				// バッグが一杯？
				if(Inventory2.instance.bag.freeSlots() <= 0 && !over100Limit) {
					// A full bag blocks the use unless over100Limit is set; returning here leaves
					// awaitingPurchase unchanged.
					UiMessages.createPositionedTextBox(0,0,menuTexts[8],this,this);
					return;
				}

				// The command targets the selected slot item and the first bag stack of the chosen
				// type.
				purchaseCheck = BattleHelper.createUseItemCommand(PetRoster.instance,playerIndex,selectedItem,Inventory2.instance.bag.findFirstOf(item));
				
				// The controller is reset before successCount is read, so the baseline reflects
				// the reset state.
				TeikiController.instance.reset();
				purchaseBaseline = TeikiController.instance.successCount;
				awaitingPurchase = true;
				waitDialog = UiMessages.createPositionedTextBox(0,0,menuTexts[1][0],this,
				                               null);
				// This wait dialog has no listener and is input-locked; it is hidden only by
				// paint().
				waitDialog.inputLocked = true;
			}
			else if(event == 2)
			{
				ItemCell box = (ItemCell)itemPicker.getSelectedItem();
				ItemType item = box.getTarget();
				// Event 2 shows the highlighted item's description as the picker caption.
				itemPicker.setCaption(item.description);
			}
		}
	}

	
	
	@Override
	protected void paint(Canvas2 g)
	{
		// Waits for the loaded data (secondary) before copying it into itemSlots; clearing pendingLoad
		// makes this run only once.
		if(pendingLoad != null && pendingLoad.secondary != null){
			waitDialog.hide();
			// テイキ具を更新
			for(int i=0;i<pendingLoad.secondary.count;++i) {
				itemSlots.addItem(pendingLoad.secondary.items[i]);
			}
			// packの解放
			pendingLoad = null;
			// 画面の更新
			refreshMainMenu();
			// refreshMainMenu hides the main menu, so it has to be shown again here.
			mainMenu.show();
		}

		// A change alone is not enough: the result is acted on only once successCount passes
		// purchaseBaseline, and until then this check runs again every frame.
		if(awaitingPurchase && purchaseCheck.isChanged()){
			if(TeikiController.instance.successCount > purchaseBaseline){
				waitDialog.hide();

				String tooHeavyMsg = null;
				// When the command's value is false, a line from menuTexts[10] is added; otherwise
				// that entry stays null.
				if(!purchaseCheck.getBoolValue()){
					tooHeavyMsg = menuTexts[10][0];
				}

				// 成功
				if(GameEngine.vibrationEnabled)
				{
					UiMessages.createPositionedTextBox(0,0,
					                 new LinearContainer(
					                         new Object[]{selectedItem.name+menuTexts[9][0],menuTexts[9][1],tooHeavyMsg}
					                         ,new int[]{2,6},1,1),this,this);
				}
				else
				{
					MiscUtil.loadTextLine("pce_menu.txt",selectedItem.name,9);
					UiMessages.createPositionedTextBox(0,0,
					                 new LinearContainer(
					                         new Object[]{selectedItem.name+menuTexts[9][0],menuTexts[9][1],tooHeavyMsg}
					                         ,new int[]{2,6},1,1),this,this);
				}

				// 後始末
				awaitingPurchase = false;
				purchaseCheck = null;
				// The used slot item leaves itemSlots before refreshMainMenu, which frees its rows
				// in the counts.
				itemSlots.removeItem(selectedItem);

				// メニュー更新
				refreshMainMenu();
			}
		}

		// One alpha drives the fade of the group sprites, the shared sprite0 and the widget
		// itself.
		int alpha = scaleByProgress(255);
		for(int i=0;i < iconSprites.length; ++i) {
			iconSprites[i].setAlpha(alpha);
		}
		SpriteBank.sprite0.setAlpha(alpha);

		setAlpha(alpha);
		layout.paintChild(this,g);
		
		// テイキ具
		drawSlots(UiTheme.centeredY+2,insetTop+27,alpha,g);

		// テイキ具屋のフセン
		int illustrationSize = 50;
		// The header panel sits 52 pixels above the bottom inset; its label and the description
		// are drawn 2 and 22 pixels below its top.
		int illustrationY = CurrentFrame.getScreenHeight()-insetBottom-52;
		PopupRenderer.drawHeaderPanel(UiTheme.centeredY+2,illustrationY,illustrationSize,iconSprites,g,alpha);

		g.setMode(UiTheme.colorWhite);
		g.drawString(menuTexts[0][3],UiTheme.centeredY+5,illustrationY+2+UiTheme.font.getAscent());
		// 説明
		infoText.posX = UiTheme.centeredY+5;
		infoText.posY = illustrationY+22;
		infoText.draw(g);
	}

	@Override
	public void release()
	{
		super.release();
		// Undoes the loads made in the constructor.
		IconCache.unloadMenuIcons();
		SpriteBank.unloadGroup(22);
	}

	@Override
	public void show()
	{
		super.show();

		// Each show starts from a fresh, empty five-slot list, which paint() fills once
		// pendingLoad has finished.
		itemSlots = new ItemList(5);

		pendingLoad = PetRoster.instance.buildSkillList(playerIndex);

		// The locked wait dialog stays up until paint() sees the load finish.
		waitDialog = UiMessages.createPositionedTextBox(0,0,menuTexts[1][0],this,null);
		waitDialog.inputLocked = true;
	}

}
