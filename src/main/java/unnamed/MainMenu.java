/*
 * Main menu list with three entries whose enabled state paint recomputes from
 * PartyData.instance.hCount. Entry 0 opens a PartyMenu3 child, entry 1 opens a PartyMenu2 child,
 * and entry 2 shows a two-option DialogBox. Event code 5 from a child removes and releases it. A
 * PartyMenu3 with saved set to 1 also makes this menu notify its listeners with 7 and hide.
 */
package unnamed;

/**
 * Menu with the entries for creating a party, opening the party list and loading.
 */
public class MainMenu extends SelectList implements SelectionListener {
	
	IntValue loadTask;
	private PartyMenu3 partyMenu;
	private PartyMenu2 optionsMenu;
	private DialogBox continueButton;
	/**
	 * Row 0 holds the entry labels and row 1 is the fourth argument to setItemsWithLabels. The
	 * first string of row 2 is the option text of the dialog box.
	 */
	private String[][] labels7=UiStrings.getStrings(18);

	public MainMenu()
	{
        setItemsWithLabels(labels7[0],UiTheme.sharedResources,null,this.labels7[1]);
		addListener(this);
	}
	
	@Override
	public void onEvent(Element source, int code, int selectedIndex)
	{
		if (source==this) {
			if (code==0x1) {
				if (selectedIndex==0) {
					// Repeats the limit paint applies to entry 0, so an event for that entry
					// cannot open a party menu once hCount reaches 4.
					if (PartyData.instance.hCount<4) {
						partyMenu=new PartyMenu3();
						partyMenu.addListener(this);
						add(partyMenu);
						partyMenu.show();
					}
				}
				else if (selectedIndex==1) {
					if (PartyData.instance.hCount>0) {
						optionsMenu=new PartyMenu2();
						optionsMenu.addListener(this);
						add(optionsMenu);
						// Screenshot handling stays off while the PartyMenu2 is open and is
						// switched back on when it sends code 5.
						ScreenshotHandler.instance.active=false;
						optionsMenu.show();
					}
				}
				else if (selectedIndex==2) {
					if (PartyData.instance.hCount>0) {
						continueButton=new DialogBox(2);
						PanelFrame frame=new PanelFrame();
						frame.setBounds(8,8,28,28);
						continueButton.setFrame(frame);
						continueButton.setOptionText(this.labels7[2][0]);
						continueButton.setHeight(UiTheme.font.getHeight()*4);
						continueButton.addListener(this);
						continueButton.show(this);
					}
				}
			}
		} else if (source==continueButton) {
			if (code==0x1) {
				// Only the dialog's first option starts loading, and only while a party exists.
				if (continueButton.getIndex()==0) {
					if (PartyData.instance.hCount>0) {
						TeikiController.instance.reset();
						this.loadTask=BattleHelper.createIdleAction();
					}
					
				}
			}
		}
		// Checked after the branches above, not in place of them, so a code 5 from any of the
		// three children reaches this block.
		if (code==0x5) {
			if (source==optionsMenu) {
				this.removeAndRelease(optionsMenu);
				ScreenshotHandler.instance.active=true;
				optionsMenu=null;
			} else if (source==continueButton) {
				continueButton.release();
				continueButton=null;
			} else if (source==partyMenu) {
				// A party menu that sends code 5 without saving stays attached.
				if (partyMenu.saved==1) {
					notifyListeners(7,0);
					this.hide();
					removeAndRelease(partyMenu);
					partyMenu=null;
				}
			}
		} else if (source==this.partyMenu) {}
	}

	@Override
	protected void paint(Canvas2 canvas)
	{
		boolean enable=true;
		// Entries 1 and 2 need at least one member, and entry 0 needs fewer than four.
		if (PartyData.instance.hCount>0) enable=true;
		else enable=false;
		setEnabled(2,enable);
		setEnabled(1,enable);
		setEnabled(0,PartyData.instance.hCount>=4?false:true);
		super.paint(canvas);
	}

}
