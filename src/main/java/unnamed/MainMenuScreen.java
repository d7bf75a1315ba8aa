/*
 * Runs the in-game menu: a SelectMenu of icons, built on each show, and sub-screens opened from
 * it. onEvent routes by source. Events from mainMenu open a screen by index, hide the menu, or
 * leave through notifyListeners and unload. Events from the sub-screens handle their own choices,
 * and type 5 removes and releases the sender and clears its field. Sub-screens share infoPanel and
 * are placed by placeCentered. unload frees the menu, the dialog and the sprite group 5 that
 * buildMainMenu loaded, so show must rebuild them before use.
 */
package unnamed;

/** Overlay menu manager. */
public class MainMenuScreen extends Group implements SelectionListener {
	public SelectMenu mainMenu;
	private UpgradePanel optionsScreen;
	private ItemEquipScreen helpScreen;
	private SelectList selectMenu;
	private ItemSelectMenu2 profileScreen;
	private ItemListScreen2 aboutScreen;
	private OptionsMenu rankScreen;
	private ChatChannelWindow chatWindow;
	private MiniMap mailScreen;
	private FramedPanel infoPanel;
	private Texture2 menuImage,menuImageAlt;
	private DialogBox inputDialog = null;
	private GameEngine game;
	private GameScreen2 stateManager;
	private String[][] captions;
	private String[] menuLabels,menuTips;
	private TextLabel2[] menuButtons;
	//
	private void placeCentered(final SelectList list,final int offset){
		// Lists sit one pixel from the left, centred vertically and then moved by offset: a
		// 200-high list on a 320-high screen with offset -8 lands at y 52.
		list.setPosition(1,(CurrentFrame.getScreenHeight()-list.getHeight())/2+offset);
		list.setListener(this);
		add(list);
		list.show();
	}
	private void buildMainMenu(){
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(5);
		menuImage=SpriteBank.getGroup(5)[0];
		menuImageAlt=SpriteBank.getGroup(5)[1];
		final int n=menuLabels.length;
		final MenuItem2[] items=new MenuItem2[n];
		// Each item crops the next 21-pixel square along the top row of the menu image.
		for(int i=0;i<n;++i)items[i]=new MenuItem2(menuImage,i*21,0,21,21);
		// Sized to the menu label count but filled with eight fixed crops, so menuLabels needs at
		// least eight entries.
		final MenuItem2[] labels=new MenuItem2[items.length];
		labels[0]=new MenuItem2(menuImageAlt,0,0,39,10);
		labels[1]=new MenuItem2(menuImageAlt,0,10,17,10);
		labels[2]=new MenuItem2(menuImageAlt,0,20,18,10);
		labels[3]=new MenuItem2(menuImageAlt,0,30,27,10);
		labels[4]=new MenuItem2(menuImageAlt,0,40,36,10);
		labels[5]=new MenuItem2(menuImageAlt,0,50,28,10);
		labels[6]=new MenuItem2(menuImageAlt,0,60,17,10);
		labels[7]=new MenuItem2(menuImageAlt,0,70,23,10);
		mainMenu=new SelectMenu(items,7,labels,menuLabels);
		mainMenu.setPosition((CurrentFrame.getScreenWidth()-mainMenu.getWidth())/2,(
			CurrentFrame.getScreenHeight()-mainMenu.getHeight())/2);
		mainMenu.setListener(this);
		add(mainMenu);
		infoPanel=new FramedPanel();
	}
	public void onEvent(final Element src,final int t,final int value){
		if(src==mainMenu){
			// From mainMenu, type 4 hides, 5 notifies listeners and unloads, 1 opens the screen at
			// value, and 6 moves the radial menu.
			if(t==4)hide();
			else if(t==5){
				notifyListeners(5,value);
				unload();
			}else if(t==1){
				switch(value){
					case 0:
						optionsScreen=new UpgradePanel(game,infoPanel);
						optionsScreen.cursorStyle=-1;
						placeCentered(optionsScreen,-8);
					break;
					case 1:
						helpScreen=new ItemEquipScreen(infoPanel);
						helpScreen.cursorStyle=-1;
						placeCentered(helpScreen,-12);
					break;
					case 2:
						selectMenu=new SelectList();
						final MenuItem2 arrow=new MenuItem2(
							SpriteBank.spriteGroups[5][1],0,20,18,10);
						// The second button keeps colour -1 only while the tutorial list is
						// available; otherwise it takes another colour, and choosing it opens
						// nothing.
						if(ItemListScreen2.sTutorialEnabled)
							menuButtons[1].setTextColor(-1);
						else menuButtons[1].setTextColor(-7763575);
						selectMenu.setItemsWithLabels(menuButtons,infoPanel,
							arrow,menuTips);
						selectMenu.cursorStyle=-1;
						selectMenu.setFlags(new boolean[]{true,true,false,false});
						placeCentered(selectMenu,-8);
					break;
					case 3:
						rankScreen=new OptionsMenu(game,null,stateManager,infoPanel,0);
						rankScreen.cursorStyle=-1;
						placeCentered(rankScreen,-8);
					break;
					case 4:
						chatWindow=new ChatChannelWindow();
						chatWindow.setListener(this);
						add(chatWindow);
						chatWindow.show();
					break;
					case 5:
						// Created once per load and reused; unload releases it and clears the
						// field.
						if(inputDialog==null){
							inputDialog=new DialogBox(2);
							inputDialog.setLayout(UiMessages.defaultStyle);
							inputDialog.insetTop=6;
							inputDialog.insetBottom=6;
							inputDialog.setOptionText(captions[4][0]);
							inputDialog.setListener(this);
						}
						inputDialog.show(this);
					break;
					case 6:
						mailScreen=(MiniMap)stateManager.statusPanel.clone();
						mailScreen.setMode(1);
						mailScreen.setListener(this);
						mailScreen.alwaysPaint=false;
						mailScreen.resetToStart();
						add(mailScreen);
						mailScreen.show();
					break;
				}
				// Option 5 opens the dialog with an empty status line; every other option shows
				// the second caption.
				if(value==5)CurrentFrame.getCurrent().setStatusText(0,"");
				else CurrentFrame.getCurrent().setStatusText(0,captions[0][1]);
			}else if(t==6){
				RadialMenu.setPosition(CurrentFrame.getScreenWidth()-2,
					CurrentFrame.getScreenHeight()-48);
			}
		}else{
			if(src==inputDialog){
				// Only the dialog's first option acts: it restarts the engine state, logs out and
				// plays the submit sound.
				if(t==1&&inputDialog.getIndex()==0){
					GameEngine.instance.onStart();
					GameTuusinUtil.logout();
					SePlayer.instance.playByName("se_submit1");
				}
			}else if(src==selectMenu){
				if(t==1){
					final TextLabel2 sel=(TextLabel2)selectMenu.getValue();
					if(sel==menuButtons[0]){
						profileScreen=new ItemSelectMenu2(ItemSelectMenu2.MODE_SELECT,
							Inventory2.instance.items,game,infoPanel);
						placeCentered(profileScreen,-8);
					}else if(sel==menuButtons[1]){
						if(ItemListScreen2.sTutorialEnabled){
							aboutScreen=new ItemListScreen2();
							placeCentered(aboutScreen,-8);
						}
					}else if(sel==menuButtons[2]){
						GameEngine.instance.onStart();
						SePlayer.instance.playByName("se_submit1");
						Platform.getInstance().handleCommand(
							14,new String[]{
								GameTuusinUtil.ticket,GameTuusinUtil.ticket,
								GameTuusinUtil.gameId,GameTuusinUtil.locale});
					}
				}
			}
			// Type 7 from any non-menu source closes the main menu and this screen together.
			if(t==7){
				mainMenu.hide();
				hide();
			}
			if(t==5){
				// Each sender is released once and its field nulled, so a later choice builds a
				// fresh screen; the status text returns to the first caption unless the main menu
				// is settled.
				if(src==optionsScreen||src==helpScreen||src==selectMenu||src==profileScreen||
					src==aboutScreen||src==rankScreen||src==chatWindow||src==mailScreen)
					removeAndRelease(src);
				if(src==optionsScreen)optionsScreen=null;
				if(src==helpScreen)helpScreen=null;
				if(src==selectMenu)selectMenu=null;
				if(src==profileScreen)profileScreen=null;
				if(src==aboutScreen)aboutScreen=null;
				if(src==rankScreen)rankScreen=null;
				if(src==chatWindow)chatWindow=null;
				if(src==mailScreen)mailScreen=null;
				if(mainMenu!=null&&!mainMenu.isSettled())
					CurrentFrame.getCurrent().setStatusText(0,captions[0][0]);
			}
		}
	}
	public MainMenuScreen(final GameEngine game,final GameScreen2 gs){
		this.game=game;
		stateManager=gs;
		captions=UiStrings.getStrings(16);
		menuLabels=captions[1];
		menuTips=captions[3];
		// Two buttons by default; a third only when running on the emulator with vibration
		// enabled.
		if(!GameEngine.isEmulator||!GameEngine.vibrationEnabled){
			menuButtons=new TextLabel2[]{
				new TextLabel2(captions[2][0]),new TextLabel2(captions[2][1]),};
		}else if(GameEngine.isEmulator){
			menuButtons=new TextLabel2[]{
				new TextLabel2(captions[2][0]),new TextLabel2(captions[2][1]),
				new TextLabel2(captions[2][2]),};
		}
	}
	//--------------------------------------------------------------------------
	public void returnToMain(){
		hide();
		notifyListeners(5,0);
		unload();
	}
	public boolean hasChatWindow(){
		return chatWindow!=null;
	}
	/** True while no chat window is open in this menu. */
	public boolean isEmpty(){
		return !hasChatWindow();
	}
	public void show(){
		buildMainMenu();
		enabled=true;
		super.show();
		if(mainMenu.getValue()==7)mainMenu.bringToFront(0);
		mainMenu.show();
		MiscUtil.setLabels(captions[0][0],"");
	}
	public void unload(){
		// Releases the group's children before the fields are cleared; mainMenu is removed and
		// nulled, so show must run buildMainMenu again.
		super.release();
		if(inputDialog!=null)inputDialog.release();
		inputDialog=null;
		infoPanel=null;
		remove(mainMenu);
		mainMenu=null;
		menuImage=menuImageAlt=null;
		SpriteBank.unloadGroup(5);
		GameEngine.runGcIfAllowed();
	}
	/**
	 * Only disables this screen and drops focus; the children stay in place until unload.
	 */
	public void hide(){
		enabled=false;
		clearFocus();
		ChatManager.instance.showIntro();
	}
}
