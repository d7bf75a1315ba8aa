/*
 * Party creation form. A SelectList holds a name field, leader, second and points spinners, and
 * four on/off flags. Row 0 starts a name entry request whose result paint filters, normalizes and
 * truncates to 64. Any other row opens a confirm dialog built by buildInfoPanel. Confirming its
 * first option starts a party request when PartyData is not enabled, and paint polls that request.
 * When PartyData is enabled, pendingSave is set and paint applies the settings directly. Both
 * success paths pack the flags, call BattleHelper.setSessionInfo and set saved to 1, which
 * MainMenu reads.
 */
package unnamed;

/**
 * Party creation menu.
 */
public class PartyMenu3 extends AnimatedWidget implements SelectionListener {
	
	private DialogBox confirmDialog;
	private DialogBox helpDialog;
	/**
	 * Request started on confirmation. paint reads its result once and then clears it.
	 */
	private IntValue pendingTask;
	private LineShape background=new LineShape(0,0,160,0,UiTheme.colorOliveDark,1);
	/**
	 * Becomes 1 once the settings are applied.
	 */
	public int saved=0;
	/**
	 * Set when confirming while PartyData is already enabled. Cleared by paint after it applies
	 * the settings.
	 */
	private boolean pendingSave=false;
	private String[][] text;
	private PartyData saveManager;
	private PendingRequest nameEntry;
	private TextLabel2 nameField;
	private Spinner leaderSlider;
	private Spinner secondSlider;
	private Spinner flagOne;
	private Spinner flagTwo;
	private Spinner flagThree;
	private Spinner flagFour;
	private Spinner pointsSlider;
	private TextLabel2 titleLabel;
	private SelectList menu;
	
	public PartyMenu3()
	{
		super();
		
		addListener(this);
		this.text=MiscUtil.loadTable("ui/txt/party_menu.txt",FileSystem.getInstance());
		saveManager=new PartyData();
		nameEntry=new PendingRequest();
		nameField=new TextLabel2(null,200,32);
		ProgressBar bar=new ProgressBar();
		bar.setBounds(4,4,4,4);
		nameField.setLayout(bar);
		nameField.setAlpha(63);
		nameField.fullAlpha=true;
		nameField.enabled=true;
		
		this.leaderSlider=new Spinner(text[0][0],20,40,LevelStatus.maxLevel,1,LevelStatus.maxLevel,1,0,3);
		this.leaderSlider.selected=true;
		secondSlider=new Spinner(text[0][1],20,40,1,1,LevelStatus.maxLevel,1,0,3);
		secondSlider.selected=true;
		flagOne=new Spinner(text[0][2],20,40,new String[]{"OFF","ON"},1,0);
		flagOne.selected=true;
		flagTwo=new Spinner(text[0][3],20,40,new String[]{"OFF","ON"},1,0);
		flagTwo.selected=true;
		flagThree=new Spinner(text[0][4],20,40,new String[]{"OFF","ON"},1,0);
		flagThree.selected=true;
		flagFour=new Spinner(text[0][5],20,40,new String[]{"OFF","ON"},1,0);
		flagFour.selected=true;
		int index=PartyData.instance.hCount;
		// When hCount is 0 it is counted as 1, so the points spinner gets 4 - 1 = 3. An hCount of
		// 3 gives 1.
		if (index==0) index=1;
		pointsSlider=new Spinner(text[0][6],20,40,4-index,1,4-index,1,0,3);
		pointsSlider.selected=true;
		nameField.posX=4; leaderSlider.posX=24; secondSlider.posX=24; flagOne.posX=24; flagTwo.posX=24; flagThree.posX=24; flagFour.posX=24; pointsSlider.posX=24;
		nameField.posY=18; leaderSlider.posY=65; secondSlider.posY=78; pointsSlider.posY=91; 
		flagOne.posY=117; flagTwo.posY=130; flagThree.posY=143; flagFour.posY=156;
		this.titleLabel=new TextLabel2("",nameField.getWidth()+8,12);
		titleLabel.alignment=96;
		TextLabel2 secondTitle=new TextLabel2(text[0][7]);
		TextLabel2 thirdTitle=new TextLabel2(text[0][8]),
				fourthTitle=new TextLabel2(text[0][9]);
		LinearContainer header=new LinearContainer(new Object[]{titleLabel,secondTitle,thirdTitle,fourthTitle},new int[]{4,35,38},1,1);
		// The name field is row 0, which is what onEvent checks to start name entry.
		menu=new SelectList(new Element[]{nameField,leaderSlider,secondSlider,pointsSlider,flagOne,flagTwo,flagThree,flagFour});
		menu.addListener(this);
		menu.addItem(new FramedPanel());
		menu.setHeaderView(header);
		menu.labelOffset=-114;
		menu.cursorStyle=2;
		menu.width=216; 
		menu.height=182;
		menu.setPosition((CurrentFrame.getScreenWidth()-menu.getWidth())/2,(CurrentFrame.getScreenHeight()-menu.getWidth())/2);
		add(menu);
		this.nameField.setText("");
		menu.show();
	}
	
	private DialogBox createButton(int type, int label, Object message)
	{
		return UiMessages.createPositionedTextBox(type,label,message,this,this);
	}
	
	public static LinearContainer buildInfoPanel(String title, int second, int third, int fourth, int flagA, int flagB, int flagC, int flagD,int index)
	{
		// Labels of the flags set to 1 are packed at the front of the array in A to D order. For
		// example, flagB and flagD set gives the labels text[0][3] and text[0][5] with i at 2.
		// Those labels plus text[1][index+6] become the lines.
		String[] flags=new String[]{"","","",""};
		String[][] text=MiscUtil.loadTable("ui/txt/party_menu.txt",FileSystem.getInstance());
		int i=0;
		if (flagA==1) {
			i=1;
			flags[0]=text[0][2];
		}
		if (flagB==1) {
			flags[i]=text[0][3];
			i++;
		}
		if (flagC==1) {
			flags[i]=text[0][4];
			i++;
		}
		if (flagD==1) {
			flags[i]=text[0][5];
			i++;
		}
		int j=i;
		String[] lines=new String[j+1];
		for (int k=0;k<j;k++) lines[k]=flags[k];
		lines[j]=text[1][index+6];
		String[] wrapped=MiscUtil.wrapLines(title,192);
		// Only two title lines are kept. A title that wraps to one line leaves the second blank.
		String[] titleLines=new String[]{"",""};
		for (int k=0;k<wrapped.length;k++) titleLines[k]=wrapped[k];
		String[] infoLines;
		// Callers pass the second and leader spinner values as second and third, and the points
		// value as fourth. When vibration is enabled, text[1][3] is appended after the points
		// value.
		if (GameEngine.vibrationEnabled) 
			infoLines=new String[]{text[1][0],titleLines[0],titleLines[1],text[1][1]+"　"+second+UiTheme.separatorChar+third,text[1][2]+"　"+fourth+text[1][3],text[1][4]+"　　"+""};
		else infoLines=new String[]{text[1][0],titleLines[0],titleLines[1],text[1][1]+"　"+second+UiTheme.separatorChar+third,text[1][2]+"　"+fourth,text[1][4]+"　　"+""};
		TextLabel2 infoWidget=new TextLabel2(infoLines);
		infoWidget.alignment=96;
		TextLabel2 titleWidget=new TextLabel2(lines);
		titleWidget.alignment=96;
		LineShape line=new LineShape(0,0,160,0,UiTheme.colorOliveDark,1);
		LinearContainer panel=new LinearContainer(new Object[]{text[1][5],line,infoWidget,titleWidget,line},new int[]{3,5,0,3,5},1,1);
		return panel;
	}

	private void getValue()
	{
		// A new locked message dialog is created only when none exists or the current one reports
		// isLocked. paint hides it when the request finishes.
		if (helpDialog==null||helpDialog.isLocked())
		{
			helpDialog=createButton(0,0,StringTable.lookup(456));
			helpDialog.inputLocked=true;
		}
	}
	
	public void showMessage(int returnCode, String[] messageLines, int errorCode)
	{
		if (messageLines!=null) {
			// With FPS display on, the error code is appended to the caller's last line in place.
			if (DebugFlags.showFps) messageLines[messageLines.length-1]=messageLines[messageLines.length-1]+":"+errorCode;
		} else {
			// Without caller text, codes 201 and 202 each get a fixed message and any other code
			// gets a generic one.
			if (returnCode == 201) messageLines = new String[]{StringTable.lookup(457)};
			else if (returnCode==202) messageLines = new String[] { StringTable.lookup(458) };
			else messageLines=new String[]{StringTable.lookup(459)};
		}
		createButton(0,2,messageLines);
	}
	
	@Override
	public void onEvent(Element source, int code, int param)
	{
		if (source==menu) {
			if (code==0x1) {
				if (this.menu.getSelectedIndex()>=0) {
					if (menu.getSelectedIndex()==0) this.nameEntry.start(2, 64);
					else {
						confirmDialog=createButton(2,0,PartyMenu3.buildInfoPanel(nameField.getText(),this.secondSlider.getIndex(),leaderSlider.getIndex(),pointsSlider.getIndex(),this.flagOne.getSelectedIndex(),this.flagTwo.getSelectedIndex(),this.flagThree.getSelectedIndex(),this.flagFour.getSelectedIndex(),0));
						this.menu.clearSubmitted();
					}
				}
				this.notifyListeners(1,0);
			}
			else if (code==0x2) {
				Object obj=this.menu.getSelectedItem();
				// Keeps leader at least equal to second. When leader is selected its lower bound
				// becomes second's value, and when second is selected its upper bound becomes
				// leader's value.
				if (obj==leaderSlider) leaderSlider.minIndex=this.secondSlider.getIndex();
				if (obj==this.secondSlider) this.secondSlider.maxIndex=this.leaderSlider.getIndex();
				// At least one flag has to stay on
				if (obj==this.flagOne) {
					// A flag's lower bound becomes 1 when the other three are all 0. For example,
					// with only flagTwo on, flagTwo.minIndex is 1 and it cannot be switched off.
					if (flagTwo.getIndex()!=0||flagThree.getIndex()!=0||flagFour.getIndex()!=0) 
						flagOne.minIndex=0;
					else flagOne.minIndex=1;
				}
				if (obj==flagTwo) {
					if (flagOne.getIndex()!=0||flagThree.getIndex()!=0||flagFour.getIndex()!=0) 
						flagTwo.minIndex=0;
					else flagTwo.minIndex=1;
				}
				if (obj==flagThree) {
					if (flagOne.getIndex()!=0||flagTwo.getIndex()!=0||flagFour.getIndex()!=0) 
						flagThree.minIndex=0;
					else flagThree.minIndex=1;
				}
				if (obj==flagFour) {
					if (flagOne.getIndex()!=0||flagTwo.getIndex()!=0||flagThree.getIndex()!=0) 
						flagFour.minIndex=0;
					else flagFour.minIndex=1;
				}
			}
			else if (code==0x5) hide();
		} else if (source==this.confirmDialog) {
			// Only return code 0 is acted on. The request path sets it to 2 right away, so a
			// repeated confirmation cannot start a second request.
			if (confirmDialog.returnCode==0) {
				if (confirmDialog.getIndex()==0) {
					if (PartyData.instance.enabled==false) {
						// getValue runs before the request starts, so helpDialog is set when paint
						// handles the result.
						this.getValue();
						TeikiController.instance.reset();
						this.pendingTask=this.saveManager.startPartyComm();
						confirmDialog.returnCode=2;
					} else {
						// Party already enabled: the settings are applied in paint
						pendingSave=true;
					}
					
				}
			}
		}
	}
	
	@Override
	protected void paint(Canvas2 canvas)
	{
		if (this.nameEntry.pending)
		{
			if (nameEntry.complete)
			{
				String resultName=nameEntry.takeResult();
				if (resultName!=null) {
					resultName=TextFilter.instance.filter(resultName);
					resultName=MiscUtil.truncateToWidth(TextFilter.normalize(resultName),64);
					this.nameField.setText(resultName);
				}
			}
		}
		// Handle the finished party request
		if (pendingTask!=null&&pendingTask.isDone())
		{
			// Result 0 is success. Codes 201 and 202 get their own messages, and other codes get
			// the text for entry 455.
			int result=pendingTask.getIntValue();
			pendingTask=null;
			helpDialog.hide();
			if (result==0) 
			{
				// Pack the four flags into bits 0-3
				long partyFlags=0;
				// Each flag index (0 or 1) goes into its own bit, A in bit 0 up to D in bit 3. For
				// example, on, off, on, off gives 1 | 4 = 5.
				partyFlags=flagOne.getSelectedIndex();
				partyFlags=partyFlags|((long)flagTwo.getSelectedIndex()<<1);
				partyFlags=partyFlags|((long)flagThree.getSelectedIndex()<<2);
				partyFlags=partyFlags|((long)flagFour.getSelectedIndex()<<3);
				BattleHelper.setSessionInfo(2,secondSlider.getIndex(),leaderSlider.getIndex(),partyFlags,pointsSlider.getIndex(),nameField.getText());
				this.menu.hide();
				confirmDialog.returnCode=1;
				this.saved=1;
				// Extra count is the current member count plus extraL.
				LevelStatus.current.extraCount=PartyData.instance.hCount+LevelStatus.current.extraL;
			}
			else if (result==201) this.showMessage(result,null,result);
			else if (result == 202)
				this.showMessage(result, null, result);
			else this.showMessage(result,new String[]{StringTable.lookup(455)},result);
		} else if (PartyData.instance.enabled&&pendingSave) {
			long partyFlags = 0;
			partyFlags=flagOne.getSelectedIndex();
			partyFlags=partyFlags|((long)flagTwo.getSelectedIndex()<<1);
			partyFlags=partyFlags|((long)flagThree.getSelectedIndex()<<2);
			partyFlags=partyFlags|((long)flagFour.getSelectedIndex()<<3);
			BattleHelper.setSessionInfo(2,secondSlider.getIndex(),leaderSlider.getIndex(),partyFlags,pointsSlider.getIndex(),nameField.getText());
			this.menu.hide();
			confirmDialog.returnCode=1;
			this.saved=1;
			pendingSave=false;
			LevelStatus.current.extraCount=PartyData.instance.hCount+LevelStatus.current.extraL;
		}
		
	}
	
    @Override
    protected void update()
    {
    }

}
