package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// テイキ具屋
public class ItemShopScreen2 extends AnimatedWidget implements SelectionListener
{
	// 表示サイズ
	private final int cellWidth = 106, cellHeight = 110;
	// ポップアップの区切り線
	private LineShape infoPanelLayout = new LineShape(0, 0, 160, 0, UiTheme.x, 1);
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
	private MenuItem[] itemWidgets;
	// 説明
	private TextLabel2 infoText;
	// 背景
	private ImageCell cellBorder = new ImageCell();

	// 購入確認
	private DialogBox pickerDialog;
	private DialogBox confirmDialog;
	private DialogBox waitDialog;
	private CatalogEntry pendingLoad;

	private ItemStack purchaseCandidate = null;

	private int remainingSlots;
	
	private SelectList itemPicker;

	private ItemList itemSlots;

	// 所持品
	private int[] itemIds = PetRoster.l;
	private int[] itemCounts = PetRoster.m_2;

	private boolean awaitingPurchase;
	private BoolValue purchaseCheck;
	private int purchaseBaseline;

	// 画面の設定
	public ItemShopScreen2(Actor avatar,int player)
	{
		playerIndex = player;
		
		IconCache.a();
		Icons.b(22);
		// アイコンの画像
		iconSprites = Icons.a(22);
		// テキストの設定
		menuTexts = MiscUtil.a("ui/txt/pce_menu.txt",FileSystem.a());
		// 画面の設定
		TextLabel2 titleText = new TextLabel2(PetRoster.a.bf_2[player]);
		layout = new TitleBarPanel(titleText,UiTheme.g.c());
		layout.a(this);
		
		alwaysPaint = true;
		p();
		f(300);
		a(6,0,6,0);

		// テイキ具種類メニュー
		mainMenu = new SelectList(null,null,new TextLabel2(menuTexts[0][0]),null);
		mainMenu.k = -1;
		mainMenu.b(UiTheme.d-97,baseY+27);
		mainMenu.a(4,8,3,0);
		mainMenu.a((SelectionListener)this);
		c(mainMenu);
		// 種類選択メニュー
		buyMenu = new SelectList(null,8,new ListFrameRenderer(),117,2);
		buyMenu.c_(new TextLabel2(menuTexts[0][1]));
		buyMenu.a(8,110,14);
		buyMenu.b(UiTheme.d-buyMenu.L()-2,baseY+27);
		buyMenu.a(4,8,3,0);
		buyMenu.a((SelectionListener)this);
		mainMenu.c(buyMenu);

		itemWidgets = new MenuItem[5];
		// 説明文
		infoText = new TextLabel2("",UiTheme.g.c()*18,UiTheme.g.c()*2);
	}

	// 備え付けいっぱいのテイキ具
	private void drawSlots(int x, int y, int alpha, Canvas2 g)
	{
		g.b(x,y);
		g.a(menuTexts[0][2],0,-UiTheme.g.b());
		// アイコン
		g.b(2);
		g.a(iconSprites[2],0,66);
		g.b(0);
		// 枠
		g.a(UiTheme.v);
		g.d(0,0,113,5*13);
		// 枠の線
		for(int i = 1; i < 5; ++i) {
			g.c(1,i*13,112,i*13);
		}
		// テイキ具の表示
		for(int i = 0; i < itemSlots.b; ++i) {
			itemWidgets[i].posX = 5;
			itemWidgets[i].posY = (i*13) + 1;
			itemWidgets[i].b(g);
		}
	}

	// メインメニューの更新
	private void refreshMainMenu()
	{
		mainMenu.x();
		int usedSlots = 0;
		Vector itemList = new Vector();
		boolean foundEmptyRow = false;
		// 行数が5に満たない間は空き行を追加する
		for(int i=0, rows=0, slot=0;rows<5 || slot<itemSlots.b;++i, ++slot) {
			GlowSlot item = null;
			String name = null;
			if(slot < itemSlots.b){
				item = (GlowSlot)itemSlots.a[slot];
				itemList.addElement(item);
				name = item.p;
			}

			boolean isEmptyRow = false;
			if(item != null){
				// An item can take more than one row, so rows and used slots grow by its size (c),
				// not by one.
				rows += item.c;
				usedSlots += item.c;
			}
			else {
				isEmptyRow = true;
				name = menuTexts[2][0];
				rows++;
			}

			MenuItem box = new MenuItem(null,name,null,cellWidth);
			box.a(cellBorder);
			box.T = 3;
			box.posY = i*18;
			box.f = true;
			box.d = item;
			mainMenu.a((Object)box);

			// Only the first empty row is selectable (g = true), so buying always fills the first
			// free place and later empty rows stay inert.
			if(isEmptyRow){
				if(foundEmptyRow){
					box.g = false;
				}
				else {
					box.g = true;
					foundEmptyRow = true;
				}
			}
		}
		mainMenu.u();

		// Free capacity out of five; the buy handler compares an item's size against this before
		// equipping it.
		remainingSlots = 5-usedSlots;

		for(int i=0;i<itemWidgets.length;++i) {
			itemWidgets[i] = null;
		}
		// itemWidgets holds five entries, so more than five slots in itemSlots would overflow this
		// array.
		for(int i=0;i<itemSlots.b;++i) {
			itemWidgets[i] = new MenuItem(IconCache.a(1),itemSlots.a[i].p,null,UiTheme.a()*16+10+1);
		}
	}
	
	// 種類選択メニュー
	private void refreshBuyMenu()
	{
		// 選択中の項目を覚えていて、それを再選択
		int currentIndex = buyMenu.y();
		buyMenu.x();

		Vector itemList = new Vector();
		ItemBag bag = Inventory2.a.f;
		for(int i=0;i<bag.d();++i) {
			ItemStack stack = bag.a(i);
			if(ItemIds.d(stack.g)){
				itemList.addElement(stack);
			}
		}

		int[] itemIds = new int[itemList.size()];
		for(int i=0;i<itemIds.length;++i) {
			ItemStack stack = (ItemStack)itemList.elementAt(i);
			itemIds[i] = stack.g.o_2;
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
				// The null check lets duplicate IDs each claim a separate position instead of
				// overwriting the first match.
				if(stacks[i] == null && stack.g.o_2 == itemIds[i]){
					stacks[i] = stack;
					break;
				}
			}
		}

		// 備え付けるものをアイテムと備え付けないもの区別する
		for(int i=0;i<stacks.length-1;++i) {
			for(int j=stacks.length-1;j>i;--j) {
				if(PetRoster.a.b(playerIndex,stacks[j].g) && !PetRoster.a.b(playerIndex,stacks[j-1].g)){
					ItemStack swap = stacks[j];
					stacks[j] = stacks[j-1];
					stacks[j-1] = swap;
				}
			}
		}

		for(int i=0;i<stacks.length;++i) {
			ItemCell itemBox = new ItemCell(stacks[i],110,14);
			itemBox.g = false;
			itemBox.m_2 = PetRoster.a.b(playerIndex,stacks[i].g);
			buyMenu.a((Object)itemBox);
		}

		if(currentIndex >= 0){
			// Clamps the remembered index when the rebuilt list is shorter, e.g. index 5 with 4
			// entries becomes 3; an empty list gives -1.
			if(currentIndex >= buyMenu.w()) currentIndex = buyMenu.w()-1;
			buyMenu.c(currentIndex);
		}
	}
	
	@Override
	public void a(Element source, int event, int data)
	{
		if(source == mainMenu)
		{
			if(event == 4){
				q();
			}
			else if(event == 1)
			{
				MenuItem box = (MenuItem)mainMenu.c();
				selectedItem = (GlowSlot)box.d;
				if(selectedItem != null)
				{
					// ポップアップ
					TextLabel2 message;
					if(GameEngine.q_2){
						message = new TextLabel2(new String[]{selectedItem.p+menuTexts[5][0],menuTexts[5][1]});
					}
					else {
						String[] lines = MiscUtil.a("pce_menu.txt",selectedItem.p,5);
						message = new TextLabel2(new String[]{lines[0],lines[1]});
					}
					message.c = 96;
					TextLabel2 detailMessage = new TextLabel2(menuTexts[6]);
					detailMessage.c = 96;
					detailMessage.b(-3205597);
					confirmDialog = UiMessages.a(2,1,
					                                 new LinearContainer(
					                                         new Object[]{message,detailMessage,infoPanelLayout}
					                                         ,new int[]{4,4,6},1,1),this,this);
				}
				else
				{
					// Only the first empty row carries g = true, so other empty rows do nothing
					// when chosen.
					if(box.g){
						// 種類選択を持ってくる
						refreshBuyMenu();
						buyMenu.f();
					}
				}
			}
			else if(event == 6 || event == 2)
			{
				// A negative index means nothing is highlighted, so no box is read.
				if(mainMenu.y() >= 0)
				{
					MenuItem box = (MenuItem)mainMenu.z();
					selectedItem = (GlowSlot)box.d;
					if(selectedItem != null) {
						infoText.a(selectedItem.u,true);
					}
					else {
						infoText.a("");
					}
				}
			}
		}
		else if(source == buyMenu)
		{
			if(event == 1)
			{
				if(buyMenu.y() >= 0)
				{
					// purchaseCandidate is set by the highlight event (2), so this relies on a
					// highlight having come before the choice.
					if(((GlowSlot)purchaseCandidate.g).c > remainingSlots) {
						// テイキ具の空きが足りない
						UiMessages.a(0,0,menuTexts[2][0],this,this);
					}
					else {
						// メニューを閉じる
						buyMenu.q();
						SePlayer.a.a("se_itembuy");
						// 備え換え
						PetRoster.a.a(itemSlots,playerIndex,purchaseCandidate);
						// メニューの更新
						refreshMainMenu();
						// ポップアップ
						if(GameEngine.q_2){
							UiMessages.a(0,0,new String[]{purchaseCandidate.g.p+menuTexts[4][0],menuTexts[4][1]},this,this);
						}
						else {
							String[] lines = MiscUtil.a("pce_menu.txt",purchaseCandidate.g.p,4);
							UiMessages.a(0,0,new String[]{lines[0],lines[1]},this,this);
						}
					}
				}
			}
			else if(event == 2)
			{
				if(buyMenu.y() >= 0){
					ItemCell box = (ItemCell)buyMenu.z();
					purchaseCandidate = box.c();
					if(purchaseCandidate != null) {
						infoText.a(purchaseCandidate.g.u,true);
					}
					else {
						infoText.a("");
					}
				}
			}
		}
		else if(source == confirmDialog)
		{
			// OKが選択された
			if(confirmDialog.n_2 == 1){
				// Reacts only on confirm with choice 0; any other result leaves the item
				// unchanged.
				if(event == 1){
					if(confirmDialog.d() == 0){
						Vector itemList = new Vector();
						// バッグのアイテムをリストに
						for(int i=0;i<itemIds.length;++i){
							int count = Inventory2.a.f.b(itemIds[i]);
							if(count > 0) {
								ItemType item = Inventory2.a.f.c(itemIds[i]).g;
								ItemCell itemBox = new ItemCell(item,
								                                      UiTheme.g.c()*11,UiTheme.g.c(),
								                                      count);
								itemBox.f = false;
								itemList.addElement(itemBox);
							}
						}
						// With no usable bag items a message is shown instead of an empty picker.
						if(itemList.size() > 0){
							Object[] children = new Object[itemList.size()];
							itemList.copyInto(children);
							// アイテムの選択リスト
							itemPicker = new SelectList(children,4,UiTheme.h,160,0);
							itemPicker.U += 4;
							itemPicker.e = new TextLabel(38,2);
							itemPicker.y = false;
							itemPicker.e(-1);
							itemPicker.a((SelectionListener)this);
							itemPicker.f();
							itemPicker.C();
							TextLabel2 text = new TextLabel2(menuTexts[11]);
							text.c = 96;
							Object[] pickerChildren = new Object[]{text,itemPicker};
							LinearContainer picker = new LinearContainer(pickerChildren,new int[]{8},1,1);
							picker.W = true;
							pickerDialog = UiMessages.a(0,0,picker,this,this);
							pickerDialog.h = false;
							pickerDialog.j = true;
						}
						else {
							UiMessages.a(0,0,menuTexts[7],this,this);
						}
					}
				}
			}
		}
		else if(source == itemPicker)
		{
			if(event == 1)
			{
				pickerDialog.q();

				ItemCell itemBox = (ItemCell)itemPicker.c();
				ItemType item = itemBox.d();

				// 所持数が100？
				boolean over100Limit = false;
				for(int i=0;i<itemIds.length;++i)
				{
					if(itemIds[i] == item.o_2){
						// An item held at exactly 100 is flagged so the full-bag check below does
						// not block it.
						if(itemCounts[i] == 100)
						{
							over100Limit = true;
						}
						break;
					}
				}
				// バッグが一杯？
				if(Inventory2.a.f.e() <= 0 && !over100Limit) {
					UiMessages.a(0,0,menuTexts[8],this,this);
					return;
				}

				purchaseCheck = BattleHelper.a(PetRoster.a,playerIndex,selectedItem,Inventory2.a.f.c(item));
				
				TeikiController.a.b();
				// The counter value before the request; paint treats any later increase as the
				// reply having arrived.
				purchaseBaseline = TeikiController.a.e;
				awaitingPurchase = true;
				waitDialog = UiMessages.a(0,0,menuTexts[1][0],this,
				                               null);
				waitDialog.g_3 = true;
			}
			else if(event == 2)
			{
				ItemCell box = (ItemCell)itemPicker.z();
				ItemType item = box.d();
				itemPicker.a(item.u);
			}
		}
	}

	
	
	@Override
	protected void paint(Canvas2 g)
	{
		// Waits for the loaded data (secondary) before copying it into itemSlots; clearing pendingLoad
		// makes this run only once.
		if(pendingLoad != null && pendingLoad.secondary != null){
			waitDialog.q();
			// テイキ具を更新
			for(int i=0;i<pendingLoad.secondary.count;++i) {
				itemSlots.b(pendingLoad.secondary.items[i]);
			}
			// packの解放
			pendingLoad = null;
			// 画面の更新
			refreshMainMenu();
			mainMenu.f();
		}

		// Both the check object must report ready and the controller counter must have moved past
		// the baseline before the result is handled.
		if(awaitingPurchase && purchaseCheck.i()){
			if(TeikiController.a.e > purchaseBaseline){
				waitDialog.q();

				String tooHeavyMsg = null;
				// A failed check adds the extra line from menuTexts[10]; otherwise the entry is
				// null.
				if(!purchaseCheck.a()){
					tooHeavyMsg = menuTexts[10][0];
				}

				// 成功
				if(GameEngine.q_2)
				{
					UiMessages.a(0,0,
					                 new LinearContainer(
					                         new Object[]{selectedItem.p+menuTexts[9][0],menuTexts[9][1],tooHeavyMsg}
					                         ,new int[]{2,6},1,1),this,this);
				}
				else
				{
					MiscUtil.a("pce_menu.txt",selectedItem.p,9);
					UiMessages.a(0,0,
					                 new LinearContainer(
					                         new Object[]{selectedItem.p+menuTexts[9][0],menuTexts[9][1],tooHeavyMsg}
					                         ,new int[]{2,6},1,1),this,this);
				}

				// 後始末
				awaitingPurchase = false;
				purchaseCheck = null;
				// Removes the item from the local slot list before the menu is rebuilt so the
				// freed rows show as empty.
				itemSlots.a(selectedItem);

				// メニュー更新
				refreshMainMenu();
			}
		}

		// One alpha value is applied to every sprite so the whole screen fades together.
		int alpha = g(255);
		for(int i=0;i < iconSprites.length; ++i) {
			iconSprites[i].c(alpha);
		}
		Icons.a.c(alpha);

		m(alpha);
		layout.a(this,g);
		
		// テイキ具
		drawSlots(UiTheme.c+2,baseY+27,alpha,g);

		// テイキ具屋のフセン
		int illustrationSize = 50;
		int illustrationY = CurrentFrame.c()-insetBottom-52;
		PopupRenderer.a(UiTheme.c+2,illustrationY,illustrationSize,iconSprites,g,alpha);

		g.a(UiTheme.l);
		g.a(menuTexts[0][3],UiTheme.c+5,illustrationY+2+UiTheme.g.a());
		// 説明
		infoText.posX = UiTheme.c+5;
		infoText.posY = illustrationY+22;
		infoText.b(g);
	}

	@Override
	public void e()
	{
		super.e();
		IconCache.c();
		Icons.c(22);
	}

	@Override
	public void f()
	{
		super.f();

		// The slot list is made fresh each time the screen opens, then filled once the load in
		// paint completes.
		itemSlots = new ItemList(5);

		pendingLoad = PetRoster.a.t(playerIndex);

		// The wait dialog stays open until paint sees the loaded data and closes it.
		waitDialog = UiMessages.a(0,0,menuTexts[1][0],this,null);
		waitDialog.g_3 = true;
	}

}
