/*
 * Shows a sliding chat panel: a filterable message list along the bottom of the screen, a strip of
 * channel tabs above it, and two capsule bars, the left one naming the chat channel picked by
 * channelIndex. The constructor sizes the ScrollingTextView and wires it to ChatManager. Each
 * frame, paint lays out the tabs and records tab boundaries in tabEdges and the left capsule's box
 * in cursorBox. update reads both arrays for its touch hit tests, so touch selection depends on an
 * earlier paint. Changing tab rebuilds the list with that tab's channel flag. Cycling the capsule
 * advances channelIndex and passes it to GameScreen2.
 */
package unnamed;

public class ChatChannelWindow extends AnimatedWidget implements SelectionListener {
	/**
	 * Parallel to channelNames and channelShortNames; each value is the filter passed to
	 * channelList.rebuild, with -1 for the All tab and single-bit values for the rest.
	 */
	private final static int[]
		channelFlags={-1,1,4,32,16,2,8,128};
	private final static String[]
		channelNames={"All","Say","Party","Shout","Tell","Guild","Battle","System"};
	private final static String[]
		channelShortNames={"Al","Sa","Pa","Sh","Te","Gu","Ba","Sy"};
	private Texture2 backdrop = null;
	private int shortNameWidth = UiTheme.font.stringWidth(channelShortNames[0]);
	private final int tabPadding = 10;
	private int borderColor = Canvas2.opaqueColor(30,57,74),
		highlightColor = Canvas2.opaqueColor(26,47,62);
	/**
	 * One more entry than there are tabs: entries i and i+1 bound tab i horizontally; paint fills
	 * them and update's hit test reads them.
	 */
	private int[] tabEdges = new int[channelFlags.length+1];
	/**
	 * Box of the left capsule as x, y, width, height, rewritten on each paint; a touch released
	 * inside it cycles channelIndex.
	 */
	private int[] cursorBox = new int[4];
	private int selectedTab,rowHeight,longNameWidth,cursorColor,channelIndex;
	private MenuItem2 titleLabel;
	private int[] labelXs,labelYs,labelScratch;
	private ScrollingTextView channelList;
	//
 	public ChatChannelWindow(){
		SpriteBank.loadGroup(5);
		width=UiTheme.gameHeight;
		titleLabel=new MenuItem2(SpriteBank.getGroup(5)[1],0,40,36,10);
		titleLabel.visible=true;
		titleLabel.posX=(width-titleLabel.getWidth())/2;
		titleLabel.posY=1;
		rowHeight=UiTheme.font.getLineHeight()+2;
		backdrop=MiscUtil.createGradientTexture(rowHeight-2,174,163,107,122,110,46);
		backdrop.setAlpha(192);
		int h=UiTheme.font.getLineHeight();
		// Rows that fit above the capsule row and a 34-pixel margin; a screen 320 high with
		// 12-pixel lines gives rowHeight 14 and (320-14-12-34)/12 = 21 rows.
		int n=(CurrentFrame.getScreenHeight()-rowHeight-h-34)/h;
		channelList=new ScrollingTextView(
			(width-24)/UiTheme.referenceCharWidth(),n,
			new ChatSlotRenderer(),UiTheme.font);
		ChatManager.instance.setSideListener(channelList);
		channelList.setListener(this);
		channelList.anchored=false;
		channelList.hasOverlay=true;
		channelList.compact=false;
		channelList.selectable=true;
		channelList.enabled=true;
		channelList.alwaysPaint=true;
		channelList.visible=true;
		channelList.listener=this;
		channelList.setPosition(0,CurrentFrame.getScreenHeight()-
			channelList.getHeight()-1);
		channelList.setWidth(400);
		channelList.setPadding(4,4,4,4);
		selectedTab=0;
		channelList.rebuild(channelFlags[selectedTab],false,-1);
		channelList.keepPosition=true;
		for(int i=0;i<channelNames.length;++i){
			int l=UiTheme.font.stringWidth(channelNames[i]);
			if(longNameWidth<l)longNameWidth=l;
		}
		// Full width of the tab strip: one tab at its long name, the other seven at short width,
		// plus 10 pixels of padding per tab.
		int z=longNameWidth+shortNameWidth*(channelFlags.length-1)+
			channelFlags.length*10;
		// Outline of the strip as a closed five-point path whose right side slants 8 pixels
		// outward over 16 pixels of height; the y values are then moved just below the list's
		// posY2.
		labelXs=new int[]{0,z,z+10-2,0,0};
		labelYs=new int[]{0,0,16,16,0};
		labelScratch=new int[labelXs.length];
		for(int i=0;i<labelYs.length;++i){
			labelYs[i]+=channelList.posY2+1;
		}
		int[] codes=((ChatSlotRenderer)channelList.getSlotRenderer())
			.getColorParams();
		// The cursor colour takes the first RGB triple of the renderer's gradient and the list's
		// current alpha.
		cursorColor=Canvas2.argbColor(
			codes[0],codes[1],codes[2],channelList.getAlpha());
		enabled=true;
		GameScreen2.instance.setPaused(false);
		setDuration(400);
		// channelIndex stays 0 when no channel code matches the start level; with duplicate codes
		// the last match wins.
		for(int i=0;i<ChatManager.channelCodes.length;++i){
			if(SystemData.instance.startLevel==ChatManager.channelCodes[i])
				channelIndex=i;
		}
		alwaysPaint=true;
		resetToStart();
	}
 	public void onEvent(final Element src,final int t,final int v){
		if(src==channelList&&t==7)hide();
	}
 	protected void paint(final Canvas2 canvas){
		if(backdrop==null)return; // released (MainMenuScreen.unload) while it still slides out
		channelList.paint(canvas);
		// ty is first the width of each capsule: half of what is left beside the title, less a
		// 16-pixel margin. It is reused below as the strip's top y.
		int ty=(UiTheme.gameHeight-titleLabel.getWidth()-2)/2-16;
		int h=rowHeight,cx,cy;
		if(getState()!=0){
			cx=channelList.posX;
			// While animating, the bars ease along a quarter sine: at 200 of 400 ms, sin 45 deg
			// gives 70, scaled by h 14 to 9, so cy is -5; state 2 runs the curve backwards (100-70
			// gives cy -10).
			int y=(int)(100f*MathUtil.sinDegrees(getElapsed()*90/getDuration()));
			if(getState()==2)y=100-y;
			y=y*h/100;
			cy=y-h;
		}else cx=cy=0;
		canvas.setMode(Canvas2.opaqueColor(64,32,0));
		canvas.drawTextureTransformed(
			backdrop,posX+2,posY+2+cy,ty-2,h-2,0,0,1,
			backdrop.getTexHeight());
		canvas.drawEllipse(posX+1,posY+cy+1,ty-1,h-1);
		canvas.drawTextureTransformed(
			backdrop,width-ty,posY+2+cy,ty-2,h-2,0,0,1,
			backdrop.getTexHeight());
		canvas.drawEllipse(width-ty-1,posY+cy+1,ty-1,h-1);
		// Recorded here so update tests taps against where the left capsule was last drawn, slide
		// offset included.
		cursorBox[0]=posX+1;
		cursorBox[1]=posY+cy+1;
		cursorBox[2]=ty-1;
		cursorBox[3]=h-1;
		canvas.setMode(UiTheme.colorWhite);
		int tx=posY+1;
		int baseline=tx+(h-UiTheme.font.getLineHeight())/2+
			UiTheme.font.getAscent()+cy;
		canvas.drawString("*"+ChatManager.channelNames[channelIndex],posX+24,baseline);
		titleLabel.posY=(rowHeight-titleLabel.getHeight())/2+cy+1;
		titleLabel.draw(canvas);
		for(tx=0;tx<labelXs.length;++tx){
			labelScratch[tx]=labelXs[tx]+cx;
		}
		canvas.setMode(cursorColor);
		canvas.writePixels(labelScratch,labelYs,5);
		int w;
		// tabEdges[0] is the strip's left edge; each later edge is set inside the gap that follows
		// its tab.
		tabEdges[0]=cx;
		tx=cx+tabPadding;
		ty=labelYs[0];
		// tab captions sit just below the top of the list
		final int tabTextY=channelList.posY+UiTheme.font.getAscent()+5;
		for(int i=0;i<channelFlags.length;++i){
			if(i==selectedTab){
				canvas.setMode(UiTheme.colorHighlight);
				w=longNameWidth+tx;
				int[] x2={tx-10+1,w,w+10-2,tx-1,tx-10+1};
				int[] y2={ty,ty,labelYs[2],labelYs[3],ty};
				// The first tab's highlight reaches the window's left edge instead of slanting in
				// from the padding.
				if(i==0)x2[0]=x2[3]=posX;
				canvas.writePixels(x2,y2,5);
			}
			canvas.setMode(TextBuffer.colorForFlag(channelFlags[i]));
			if(i==selectedTab){
				canvas.drawString(channelNames[i],tx+1,tabTextY);
				tx+=longNameWidth;
			}else{
				canvas.drawString(channelShortNames[i],tx,tabTextY);
				tx+=shortNameWidth;
			}
			tx+=tabPadding;
			canvas.setMode(borderColor);
			// Two offset bars form the divider in the 10-pixel padding after each tab; the edge
			// then sits 5 pixels back from tx, inside that gap.
			canvas.fillRect(tx-10,labelYs[0],tx-2,labelYs[3]);
			canvas.fillRect(tx-10-1,labelYs[0],tx-2-1,labelYs[3]);
			tabEdges[i+1]=tx-5;
		}
		canvas.setMode(highlightColor);
		canvas.fillRect(labelScratch[0],labelYs[0]+1,labelScratch[1],labelYs[1]+1);
		canvas.setMode(borderColor);
		canvas.drawPixels(labelScratch,labelYs,4);
		canvas.fillRect(labelScratch[1]-1,labelYs[1],labelScratch[2]-1,labelYs[2]);
	}
 	protected void update(){
		final int last=selectedTab;
		final boolean touchInLabel, selectByTap;
		{
			boolean hit = false;
			boolean tapped = false;
			if(ButtonBar.showButtons){
				final InputSlot[] sl=InputSlot.getSlots();
				for(int l=0;l<sl.length;++l){
					final InputSlot s=sl[l];
					if(s.pressed){
						for(int i=0;i<channelFlags.length;++i){
							if(tabEdges[i]<=s.pressX&&s.pressX<=tabEdges[i+1]&&
									labelYs[0]<=s.pressY&&s.pressY<=labelYs[3]){
								selectedTab=i;
								hit=true;
								break;
							}
						}
						if(ButtonBar.showButtons&&s.pressed&&
								MiscUtil.containsPoint(s.releaseX, s.releaseY, cursorBox)){
							tapped = true;
						}
					}
				}
			}
			touchInLabel = hit;
			selectByTap = tapped;
		}
		// A touch on a tab takes priority over the forward axis in the same frame.
		if(!touchInLabel)selectedTab
			+=InputState.instance.getPressedForwardAxis();
		// Wraps both ways: stepping back from tab 0 gives 7, and stepping forward from 7 gives 0.
		if(selectedTab<0)selectedTab=channelFlags.length-1;
		else if(selectedTab>=channelFlags.length)selectedTab=0;
		if(selectedTab!=last){
			SePlayer.instance.playByName("se_cursor2");
			// keepPosition is cleared only around this rebuild and then set back, so only a tab
			// switch rebuilds without it.
			channelList.keepPosition=false;
			channelList.rebuild(channelFlags[selectedTab],false,-1);
			channelList.keepPosition=true;
		}
		channelList.tick();
		// Key 10 or a tap on the capsule advances channelIndex, wrapping to 0 after the last of
		// ChatManager.channelNames.
		if(InputState.instance.isPressed(10)||selectByTap){
			SePlayer.instance.playByName("se_cursor2");
			++channelIndex;
			if(channelIndex>=ChatManager.channelNames.length)channelIndex=0;
			GameScreen2.instance.setSelectedTab(channelIndex);
		}
		if(InputState.instance.isSpecialTriggered())hide();
	}
 	public void release(){
		super.release();
		// Nulling backdrop makes paint return early if the window is still drawn after release.
		if(backdrop!=null)backdrop.delete();
		backdrop=null;
	}
 	public void show(){
		super.show();
		channelList.startShow();
		channelList.requestFocus();
		GameScreen2.instance.setPaused(false);
	}
 	public void hide(){
		channelList.startHide();
		// Detaches the list from ChatManager and pauses the game before the base hide runs; show
		// and the constructor unpause it.
		ChatManager.instance.setSideListener(null);
		GameScreen2.instance.setPaused(true);
		super.hide();
	}
}
