/*
 * Pops up a menu of actions on another actor, anchored above that actor on screen. The menu closes
 * when the actor hides or lies more than 20 units from the next screen's position. setTarget must
 * run before events arrive: it chooses which actions appear, maps each menu position to an action
 * id through menuIds, and shows the menu. onEvent handles the chosen action in one of several
 * ways: directly, through one of the two reusable popups built in the constructor, through the
 * menuOverlay child, or through a PeMenuScreen child. Once that action finishes, the menu
 * dismisses itself. Sprite group 6 is loaded in the constructor and unloaded in release.
 */
package unnamed;

public class PiMenuScreen extends SelectMenu implements SelectionListener {
	
	/**
	 * Action ids index iconButtons, labelButtons and labels8; they are not menu positions.
	 */
	private static final int ACTION_WATCH	= 1;
	private static final int ACTION_HAND	= 2;
	private static int ACTION_PRIMARY	= 3;
	private static int ACTION_SECONDARY	= 4;
	private static int ACTION_BACK	= 5;
	private static int ACTION_VISIT	= 6;
	
	/**
	 * Maps each visible menu position to an action id; set by setTarget.
	 */
	private int[] menuIds;
	
	private Actor target			= null;
	private DialogBox	infoPopup	= null;
	private DialogBox	popup;
	private PeMenuScreen	visitDialog;

	private Texture2		iconSheet;
	private Texture2			labelSheet;
	private String[][]			texts;
	private String[]			labels8;
	private MenuItem2[]			iconButtons;
	private MenuItem2[]			labelButtons;
	private DialogBox actionPopup;
	private SocialMenu menuOverlay;
	
	public PiMenuScreen(){
		GameEngine.runGcIfAllowed();
		SpriteBank.loadGroup(6);
		iconSheet = SpriteBank.getGroup(6)[0];
		labelSheet = SpriteBank.getGroup(6)[1];
		this.texts = MiscUtil.splitTable("ui/txt/pi_menu.txt",FileSystem.getInstance());
		this.labels8 = this.texts[0];
		// Label widths by action id; the loop reads one width per entry of labels8, so the table's
		// first row may hold at most seven entries.
		int[] LABELW = new int[]{27,24,25,39,31,23,16};
		
		this.iconButtons	= new MenuItem2[labels8.length];
		this.labelButtons	= new MenuItem2[labels8.length];
		for(int i=0; i<iconButtons.length; i++){
			// Icons are 17-pixel columns of the icon sheet and labels are 10-pixel rows of the
			// label sheet, both indexed by action id.
			iconButtons[i]	= new MenuItem2(iconSheet, i*17, 0,   17,17);
			labelButtons[i]	= new MenuItem2(labelSheet, 0,i*10, LABELW[i],10);
		}
		super.setup(iconButtons, 0, labelButtons, labels8);
		setMargins(0,0,0,0);
		setDuration(200);
		this.layoutMode = 1;
		
		PanelFrame frame = new PanelFrame();	//shared by both popups
		// actionPopup is the two-choice box used for confirmations; infoPopup only shows why the
		// watch action is refused.
		this.actionPopup = new DialogBox(2);
		this.actionPopup.setContent(frame);
		this.actionPopup.setListener((SelectionListener)this);
		this.actionPopup.locked2 = true;
		this.actionPopup.closing = true;
		this.infoPopup = new DialogBox(0);
		this.infoPopup.setContent(frame);
		this.infoPopup.setListener((SelectionListener)this);
		this.menuOverlay = new SocialMenu(1);
		this.menuOverlay.setListener((SelectionListener) this);
		this.add(menuOverlay);
		this.setListener((SelectionListener)this);
	}
	
	/**
	 * Returns the menu position of an action, or -1 when setTarget left it out; -1 never equals a
	 * non-negative selected position.
	 */
	private int indexOfAction(int action){
		for(int i=0; i<menuIds.length; i++){
			if(menuIds[i]==action){	return i;	}
		}
		return -1;
	}
	
	public void setTarget(Actor actor){
		// The watch action is offered only under DebugFlags.showFps.
		if(DebugFlags.showFps){
			this.menuIds = new int[]{ACTION_WATCH,ACTION_HAND,ACTION_PRIMARY,ACTION_SECONDARY,ACTION_BACK};
		} else {
			this.menuIds = new int[]{ACTION_HAND,ACTION_PRIMARY,ACTION_SECONDARY,ACTION_BACK};
		}
		
		// Visit is put first when the party has this actor and it can be attacked; for example,
		// without the debug flag the ids become {6, 2, 3, 4, 5}.
		if(PartyData.instance.hasTarget(actor) && actor.isAttackable()){
			int[] nmenuIds = new int[this.menuIds.length+1];
			System.arraycopy(this.menuIds,0, nmenuIds,1, this.menuIds.length);
			nmenuIds[0] = ACTION_VISIT;
			this.menuIds = nmenuIds;
		}
		
		MenuItem2[] dIcons = new MenuItem2[this.menuIds.length];
		MenuItem2[] dLabels = new MenuItem2[this.menuIds.length];
		String[] dTexts = new String[this.menuIds.length];
		for(int i=0; i<this.menuIds.length; i++){
			dIcons[i] = iconButtons[menuIds[i]];
			dLabels[i] = labelButtons[menuIds[i]];
			dTexts[i] = labels8[menuIds[i]];
		}
		super.setup(dIcons, this.indexOfAction(ACTION_BACK), dLabels, dTexts);
		
		RadialMenu.pathingOn = false;
		target = actor;
		// The starting position centers the menu on the target with its bottom at the target's
		// screen point; paint moves it from there each frame.
		posX2 = target.screenX - this.width/2;
		posY2 = target.screenY - this.height;
		
		if(DebugFlags.showFps){
			if(PartyData.instance.hasTarget(target)){
				// The watch label switches between two texts depending on whether the actor is
				// already in the party.
				this.setLabel(texts[1][0], indexOfAction(ACTION_WATCH));
			} else {
				this.setLabel(texts[1][1], indexOfAction(ACTION_WATCH));
			}
		}
		this.bringToFront(indexOfAction(ACTION_BACK));
		
		super.show();
		
		MiscUtil.showMessage(texts[2][0], "");
	}
	
	@Override
	public void onEvent(Element ve, int eventCode, int x){
		if(ve==this){
			if(eventCode==1){
				// Watch, for an actor not yet in the party: the refusal checks run in this order
				// and the first match shows its reason in infoPopup; only when all of them pass
				// does actionPopup ask to add the actor.
				if(x==indexOfAction(ACTION_WATCH)){
					if(!PartyData.instance.hasTarget(target)){
						if(PartyData.instance.hCount>=4){
							infoPopup.setText(texts[3]);
							infoPopup.showIn((Group)this);
						} else if(CooldownTracker.INSTANCE.isActive(target.turnCounter)){
							infoPopup.setText(texts[4]);
							infoPopup.showIn((Group)this);
						} else if(!CooldownTracker.INSTANCE.hasFreeSlot()){
							infoPopup.setText(texts[5]);
							infoPopup.showIn((Group)this);
						} else if(System.currentTimeMillis()<CooldownTracker.INSTANCE.lastTime){
							// Gives the whole seconds left plus one; for example, 2500 ms left
							// gives 3, and exactly 2000 ms also gives 3.
							int secondsLeft = (int)(CooldownTracker.INSTANCE.lastTime-System.currentTimeMillis())/1000+1;
							if(GameEngine.vibrationEnabled){
								infoPopup.setText(new String[]{texts[6][0]+secondsLeft+texts[6][1], texts[6][2]});
							} else {
								String[]smartStrings = MiscUtil.loadLinesFormatted("pi_menu.txt", String.valueOf(secondsLeft), 6);
								infoPopup.setText(new String[]{smartStrings[0]+smartStrings[1], smartStrings[2]});
							}
							infoPopup.showIn((Group)this);
						} else {
							if(GameEngine.vibrationEnabled){
								actionPopup.setText(new String[]{target.displayName+texts[7][0], texts[7][1]});
							} else {
								String[]smartStrings = MiscUtil.loadLinesFormatted("pi_menu.txt", target.displayName, 7);
								actionPopup.setText(new String[]{smartStrings[0], smartStrings[1]});
							}
							// returnCode is set here; onEvent later sets it to 2 after an action
							// or to -1 on refusal, and only 2 dismisses the menu when the popup
							// closes.
							actionPopup.returnCode = 0;
							actionPopup.showIn((Group)this);
						}
					} else {
						actionPopup.setText(texts[8]);
						actionPopup.returnCode = 1;
						actionPopup.showIn((Group)this);
					}
				} else if(x==indexOfAction(ACTION_HAND)){
					// The hand request is sent only when no requests are pending; otherwise
					// texts[9] is shown in the parent and the menu stays open.
					if(PendingRequests.instance.dirtyCount<=0){
						BattleHelper.sendChatMessage(target.turnCounter, target.displayName);
						dismiss();
					} else {
						this.popup = UiMessages.createPositionedTextBox(0,0, texts[9], this.parent, this);
					}
				} else if(x==indexOfAction(ACTION_PRIMARY)){
					// Primary and secondary hand the target to menuOverlay; the menu is dismissed
					// when the overlay closes with finished set.
					menuOverlay.startAddBlack(target.turnCounter, target.displayName);
				} else if(x==indexOfAction(ACTION_SECONDARY)){
					menuOverlay.showConfirm(target.turnCounter, target.displayName);
				} else if(x==indexOfAction(ACTION_VISIT)){
					// Visit opens a PeMenuScreen child aimed at the NPC that controls the target
					// and clears the message line; if the target is no longer attackable, the menu
					// closes instead.
					if(target.isAttackable()){
						this.visitDialog = new PeMenuScreen(2);
						this.visitDialog.setListener((SelectionListener)this);
						this.add(visitDialog);
						this.visitDialog.show();
						this.visitDialog.startAction(NpcSet.instance.findControllingNpc(target), 0L, 0);
						MiscUtil.showMessage("","");
					} else {
						this.close();
					}
				}
			}else if(eventCode==5){
				// Closing this menu shows the chat intro and passes event 7 to this menu's
				// listeners.
				ChatManager.instance.showIntro();
				this.notifyListeners(7,0);
			}
		}
		
		if(ve==actionPopup){
			if(eventCode==1){
				if(actionPopup.getIndex()==0){
					// x is the answer sent with the event: 0 adds the target by name and starts
					// its cooldown, and 1 adds a default entry and shows texts[10][0]; both set
					// returnCode to 2.
					if(x==0){
						PartyData.instance.addNamed(target.displayName, target.turnCounter);
						CooldownTracker.INSTANCE.start(target.turnCounter);
						SePlayer.instance.playByName("se_notice");
						actionPopup.returnCode = 2;
					} else if(x==1){
						PartyData.instance.addDefault();
						this.popup = new DialogBox(0, texts[10][0]);
						popup.setListener((SelectionListener)this);
						popup.showIn(parent);
						actionPopup.returnCode = 2;
					}
				} else {
					// A refusal, or a cancel through event 4, sets -1, so closing the popup leaves
					// the menu open.
					actionPopup.returnCode = -1;
				}
			} else if(eventCode==4){
				actionPopup.returnCode = -1;
			} else if(eventCode==5){
				if(actionPopup.returnCode==2){
					dismiss();
				}
			}
		}
		
		// Close events from any child: the overlay dismisses the menu only when finished, the
		// message box is released, and a visit dialog is removed before the menu is dismissed.
		if(eventCode==5){
			if(ve==menuOverlay && menuOverlay.finished){
				dismiss();
			} else if(ve==popup){
				popup.release(); popup=null;
			} else if(ve== visitDialog){
				this.remove(visitDialog);
				visitDialog=null;
				dismiss();
			}
		}
	}
	
	@Override
	protected void paint(Canvas2 oz){
		int dx;	int dy;
		int padding = 16;
		// Execution continues after close(), so the positioning below still runs this frame
		// whenever target is non-null.
		if(target==null || target.wasHidden || VectorMath.distance(GameEngine.instance.getNextScreen().position, target.position)>20.0F){
			close();
		}
		if(target!=null){
			// follow the target on screen while keeping the menu inside the screen
			dx = target.screenX - width/2;
			dy = target.screenY - height;
			int destX = posX2;
			int destY = posY2;
			// A hoverable target is followed halfway each frame, and only on an axis where the
			// target-anchored position fits on screen; for example, posX2 100 with dx 140 gives
			// 120.
			if(target.hoverable){
				if(dx>=0 && width+dx<CurrentFrame.getScreenWidth()){
					destX += (dx-destX)/2;
				}
				if(dy>=0 && height+dy<CurrentFrame.getScreenHeight()){
					destY += (dy-destY)/2;
				}
			} else {
				// When a non-hoverable target is off the left or right edge, a positive destX left
				// of center is halved, pulling the menu toward x = 0.
				if(target.screenX<0 || CurrentFrame.getScreenWidth()<target.screenX){
					int xCenter = CurrentFrame.getScreenWidth()/2;
					if(destX<xCenter){
						if(destX>0){	destX/=2;	}
					} else if(destX<xCenter){
						destX+=(CurrentFrame.getScreenWidth()-destX)/2;
					}
				}
				if(target.screenY<0 || CurrentFrame.getScreenHeight()<target.screenY){
					int yCenter = CurrentFrame.getScreenHeight()/2;
					if(destY<yCenter){
						if(destY>0){	destY/=2;	}
					} else if(destY<yCenter){
						destY+=(CurrentFrame.getScreenHeight()-destY)/2;
					}
				}
			}
			// Final clamp: x stays at least 16 pixels from both sides, and y stays at least 48
			// pixels from the top and 60 from the bottom.
			if(destX<padding){
				destX=padding;
			} else if(destX>CurrentFrame.getScreenWidth()-width-padding){
				destX=CurrentFrame.getScreenWidth()-width-padding;
			}
			if(destY<4*12){
				destY=4*12;
			} else if(destY>CurrentFrame.getScreenHeight()-height-5*12){
				destY=CurrentFrame.getScreenHeight()-height-5*12;
			}
			this.posX2 = destX;
			this.posY2 = destY;
		}
		super.paint(oz);
	}
	
	@Override
	public void release(){
		super.release();
		// The null checks let a second release skip the popups, which are cleared after release.
		if(actionPopup!=null){
			actionPopup.release(); actionPopup=null;
		}
		if(infoPopup!=null){
			infoPopup.release(); infoPopup=null;
		}
		iconSheet=null;
		labelSheet=null;
		// Group 6 is unloaded after the two sheet references taken from it in the constructor are
		// cleared.
		SpriteBank.unloadGroup(6);
		GameEngine.runGcIfAllowed();
	}
}
