/*
 * Lists the active quests from Quest.quests and, below the list, draws three panels for the
 * highlighted quest: up to five key items, up to five targets with progress counts, and the
 * description lines. Highlighting a row (event 2) only changes selectedIndex, which paint reads
 * every frame. Confirming a row (event 1) may open a dialog that cancels the quest through
 * QuestManager and then reloads the list. loadMissions opens a locked box that paint closes once
 * Quest.resolveFlags() returns true. The whole screen fades with its animation progress; sprite
 * group 11 is loaded in the constructor and unloaded in release.
 */
package unnamed;

public class KeyItemScreen extends AnimatedWidget implements SelectionListener {

	/**
	 * Quests with these ids never open the cancel dialog.
	 */
	private static final int[] TRACKED_ITEM_IDS = {1004};

	private SelectList missionList=null;
	private final int bgColor = Canvas2.opaqueColor(89,101,79);
	private final int screenWidth = CurrentFrame.getScreenWidth();
	private final int screenHeight = CurrentFrame.getScreenHeight();
	private final int panelWidth = 232;
	/**
	 * Left edge that centers the 232-pixel list; for example, a 240-pixel screen gives 4.
	 */
	private final int panelX = (screenWidth-panelWidth)/2;
	private DialogBox submitDialog;
	private Texture2[] sprites;
	private String[][] texts;
	private Quest[] missions;
	/**
	 * Index into missions used by the three panels; it is set by event 2 and again when a row is
	 * confirmed.
	 */
	private int selectedIndex;
	/**
	 * Set by loadMissions and cleared by paint once Quest.resolveFlags() succeeds, at which point
	 * refreshButton is closed.
	 */
	private boolean missionsLoaded;
	private DialogBox refreshButton;

	public KeyItemScreen(){
		SpriteBank.loadGroup(11);
		this.sprites = SpriteBank.getGroup(11);
		this.texts = UiStrings.getStrings(20);
		// The title icon is the 38-by-10 region at the top-left of the group's first sprite.
		MenuItem2 titleIcon = new MenuItem2(sprites[0], 0,0, 38,10);
		layout = new TitleBarPanel(titleIcon,10);
		layout.apply(this);
		alwaysPaint = true;
		refreshLayout();
		setDuration(300);
		setMargins(6,0,6,0);
	}

	/**
	 * Draws five 14-pixel rows inside a 101-by-70 frame at the translated origin; paint resets the
	 * translation after the last panel.
	 */
	private void drawKeyItems(int x, int y, Canvas2 oz1){
		oz1.setTranslation(x,y);
		oz1.setMode(bgColor);
		for(int i=0; i<5; i++){
			int boundsY = 14*i;
			oz1.fillRect(0,boundsY,101,boundsY);
		}
		oz1.setMode(Colors.frame);
		oz1.drawRect(0,0,101,70);
		int bgOffset = Colors.font.getAscent()+2;
		ItemType[] items = null;
		// A null quest slot leaves items null, so every row shows the placeholder.
		if(missions[selectedIndex] != null){
			items = missions[selectedIndex].getActiveFlags(false);
		}
		for(int i=0; i<5; i++){
			// Rows past the end of the flag array, or holding null, show the placeholder in the
			// background color.
			if(items !=null && i <=items.length-1 && items[i] != null){
				oz1.setMode(Colors.text);
				oz1.drawString(items[i].name, 3, 14*i+bgOffset);
			} else {
				oz1.setMode(bgColor);
				oz1.drawString("No Key Item", 19, 14*i+bgOffset);
			}
		}
	}

	/**
	 * Uses the same 14-pixel row grid as drawKeyItems, 127 pixels wide, with one row for each
	 * target slot from 0 to 4.
	 */
	private void drawTargets(int x, int y, Canvas2 oz1){
		oz1.setTranslation(x,y);
		oz1.setMode(bgColor);
		for(int i=0; i<5; i++){
			int boundsY = 14*i;
			oz1.fillRect(0, boundsY, 127, boundsY);
		}
		oz1.setMode(Colors.frame);
		oz1.drawRect(0,0,127,70);
		int bgOffset = Colors.font.getAscent()+2;
		for(int i=0; i<5; i++){
			if(missions[selectedIndex] != null && missions[selectedIndex].isTargetActive(i)){
				String targetText = missions[selectedIndex].getMobName(i);
				// Without a mob name the target is an item named from its flag; an unknown item id
				// leaves the text empty.
				if(targetText == null){
					ItemType flag = Quest.findFlag(missions[selectedIndex].getItemId(i));
					if(flag != null){
						targetText = flag.name;
					} else {
						targetText = "";
					}
				}
				oz1.setMode(Colors.text);
				oz1.drawString(targetText, 3, 14*i+bgOffset);
				int ptCount = missions[selectedIndex].getTargetCount(i);
				int color;
				// Color 0 is used once the current count reaches the required count, and color 1
				// while it falls short; for example, 2 of 3 uses color 1.
				if(ptCount>=missions[selectedIndex].targetCounts[i]){
					color = 0;
				} else {
					color = 1;
				}
				NumberRenderer.drawNumberDefault(ptCount, 110, 14*i+12, color, oz1);
				// The required count, and the 5-by-6 region of sprite0 drawn before it, appear
				// only when the requirement is above 0.
				if(missions[selectedIndex].targetCounts[i]>0){
					oz1.drawTextureRegion(SpriteBank.sprite0, 111, 14*i+6, 40, NumberRenderer.digitRows[color][1], 5,6);
					NumberRenderer.drawNumberDefault(missions[selectedIndex].targetCounts[i], 126, 14*i+12, color, oz1);
				}
			} else {
				oz1.setMode(bgColor);
				oz1.drawString("No Target", 38, 14*i+bgOffset);
			}
		}
	}

	/**
	 * Rebuilds the row labels from Quest.quests, creating the list on the first call and replacing
	 * its items on later calls, then opens the locked box that paint closes.
	 */
	private void loadMissions(){
		missions = Quest.quests;
		TextLabel2[] missionNames = new TextLabel2[missions.length];
		// Row 0 gets its own placeholder text and the color -8353; Quest.quests needs at least one
		// slot.
		if(missions[0] != null){
			missionNames[0] = new TextLabel2(missions[0].title);
		} else {
			missionNames[0] = new TextLabel2("No Mission");
		}
		missionNames[0].setColor(-8353);
		for(int i=1; i<missions.length; i++){
			if(missions[i] != null){
				missionNames[i] = new TextLabel2(missions[i].title);
			} else {
				missionNames[i] = new TextLabel2("No Quest");
			}
		}
		// The list is placed relative to this screen, 8 pixels below the top inset, and forwards
		// its events to onEvent.
		if(missionList==null){
			missionList = new SelectList(missionNames,1,2, new ListRowRenderer(),panelWidth,null);
			missionList.alwaysPaint = true;
			missionList.relativePosition = true;
			missionList.setPosition(panelX, insetTop+8);
			missionList.setMargins(-1,0,-1,0);
			missionList.setListener((SelectionListener)this);
			this.add(missionList);
			missionList.show();
		} else {
			missionList.setItems(missionNames);
		}
		missionsLoaded = true;
		refreshButton = UiMessages.createPositionedTextBox(0, 0, texts[0][0], this, this);
		refreshButton.inputLocked = true;
	}

	private void drawDescription(int x,int y, Canvas2 oz1){
		oz1.setTranslation(x,y);
		int bgOffset = 3;
		oz1.setMode(Colors.frame);
		oz1.drawRect(0,0,231,40);
		oz1.drawTexture(sprites[1], 209,1);
		if(missions[selectedIndex] != null){
			String[] desc = missions[selectedIndex].getDescription();
			if(missions[selectedIndex]==null || desc ==null){
				return;
			}
			oz1.setMode(Colors.text);
			for(int i=0; i<desc.length; i++){
				oz1.drawString(desc[i], 5,12*i+bgOffset+Colors.font.getAscent());
			}
		}
	}

	@Override
	public void onEvent(Element ve, int eventCode, int index){
		if(ve==missionList){
			if(eventCode ==2){
				// Highlighting only changes what the panels show; no request is made.
				this.selectedIndex = index;
			} else if(eventCode ==4){
				close();
			} else if(eventCode ==1 && ProtocolIo.getMiddleByte()==0 && missions[index] != null && missions[index].type ==0){
				boolean assumeQuestValid = true;
				// A tracked id turns the dialog off; otherwise QuestManager decides, using the
				// quest's position in its questIds.
				for(int i=0; i<KeyItemScreen.TRACKED_ITEM_IDS.length; i++){
					if(missions[index].questId == KeyItemScreen.TRACKED_ITEM_IDS[i]){
						assumeQuestValid = false;
						break;
					}
				}
				if(assumeQuestValid){
					QuestManager questData = QuestManager.INSTANCE;
					for(int i=0; i<questData.questIds.length; i++){
						if(questData.questIds[i]==missions[index].questId){
							// If confirmCancel throws, the exception is logged and the dialog
							// still opens because the flag stays true; a quest missing from
							// questIds also keeps the flag true.
							try{
								assumeQuestValid = QuestManager.getInstance().confirmCancel(i);
							} catch(Exception ex){
								GameEngine.logException(texts[2][0], ex);
							}
							break;
						}
					}
				}
				if(assumeQuestValid){
					SePlayer.instance.playByName("se_submit2");
					// The confirm handler cancels missions[selectedIndex], so the confirmed row is
					// stored here.
					selectedIndex = index;
					submitDialog = new DialogBox(2);
					PanelFrame bg = new PanelFrame();
					bg.setBounds(8, 8, 28, 28);
					submitDialog.setContent(bg);
					submitDialog.setOpacity(255);
					submitDialog.setListener((SelectionListener)this);
					if(GameEngine.vibrationEnabled){
						submitDialog.setLines(new String[]{missions[index].title + texts[1][0], texts[1][1]});
					} else {
						String[]smartStrings = MiscUtil.loadLinesFormatted("ui_strings.txt", missions[index].title, 135);
						submitDialog.setLines(new String[]{smartStrings[0], smartStrings[1]});
					}
					submitDialog.setMinHeight(Colors.font.getLineHeight()*5);
					submitDialog.showIn(missionList);
				}
			}
		} else if(ve ==submitDialog){
			if(eventCode ==1){
				// Answer 0 cancels the quest, reloads the active quests and rebuilds the list,
				// which opens the locked box again.
				if(submitDialog.getIndex() ==0){
					QuestManager questData= QuestManager.INSTANCE;
					questData.cancelQuest(missions[selectedIndex].questId);
					Quest.loadActiveQuests();
					loadMissions();
				}
			} else if(eventCode ==5){
				// On close the dialog is released and cleared, so the next confirm builds a new
				// one.
				submitDialog.release();
				submitDialog = null;
			}
		}
	}

	@Override
	protected void paint(Canvas2 oz){
		if(missionsLoaded && Quest.resolveFlags()){
			missionsLoaded = false;
			refreshButton.close();
		}
		// Fade: the animation progress scales 255 into one alpha, applied to this screen, its
		// sprites and the shared sprite0.
		int alpha = this.scaleByProgress(255);
		for(int i=0; i<sprites.length; i++){
			sprites[i].setAlpha(alpha);
		}
		SpriteBank.sprite0.setAlpha(alpha);
		this.setOpacity(alpha);

		layout.paintChild(this, oz);
		// The lower panels start 8 pixels below the list.
		int lowerBorderTop = missionList.posY2+missionList.getHeight()+8;
		this.drawKeyItems(panelX, lowerBorderTop, oz);
		// Starting at screenWidth-128-panelX lines the target panel's right edge up with the
		// list's; for example, on a 240-pixel screen panelX is 4 and the panel spans 108 to 235.
		this.drawTargets(screenWidth-128-panelX, missionList.posY2+missionList.getHeight()+8, oz);
		// The description sits 46 pixels above the bottom inset, leaving a small gap below its
		// 40-pixel frame.
		this.drawDescription(panelX, screenHeight-insetBottom-4-42, oz);
		oz.setTranslation(0,0);
		// sprite0 is shared, so its alpha is restored after this screen has drawn with it.
		SpriteBank.sprite0.setAlpha(255);
	}

	@Override
	public void release(){
		super.release();
		sprites = null;
		SpriteBank.unloadGroup(11);
		GameEngine.runGcIfAllowed();
		// sprite0 is left fully opaque after release.
		SpriteBank.sprite0.setAlpha(255);
	}

	@Override
	public void show(){
		super.show();
		loadMissions();
	}
}
