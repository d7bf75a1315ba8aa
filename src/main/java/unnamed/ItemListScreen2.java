/*
 * Shows one page of a paged item list held in a SaveData object, lets the player take the selected
 * item, and pages through the list with wrap-around. Loading and using run asynchronously. Calling
 * show, paging or taking an item starts a request on itemList, raises selectionChanging or
 * awaitingUse, and opens a locked message box. Each frame, paint polls the request's task field;
 * once it is null, paint closes the box and then either rebuilds the rows or shows an error. No
 * results are handled before event 6 sets ready.
 */
package unnamed;

public class ItemListScreen2 extends OptionSelector implements SelectionListener {
	/**
	 * Every width is a multiple of Colors.scale(), and the title spans twice the row width (36
	 * against 18 units).
	 */
	private static final int TITLE_WIDTH = Colors.scale()*18*2;
	private static final int ROW_WIDTH = Colors.scale()*9*2;
	private static final int ITEM_NAME_WIDTH = Colors.scale()*6;
	private static final int ITEM_COUNT_WIDTH = Colors.scale()*10;
	
	private TextLabel2 countLabel;
	
	public static boolean sTutorialEnabled = true;
	private DialogBox helpButton;
	private DialogBox messageDialog;
	private boolean ready;
	private String pendingItemName;
	/**
	 * Page count from the last rebuild, copied from itemList.format; with 0 the page label reads
	 * 0/0.
	 */
	private int itemTotal;
	/**
	 * Page currently shown, copied from itemList.mode on each rebuild; it starts at 0 before the
	 * first load.
	 */
	private int itemIndex;
	private SaveData itemList = null;
	private final int rowHeight = 14;
	/**
	 * True while a page load is outstanding; it blocks further paging and tells paint to poll
	 * loadTask and loadResult.
	 */
	private boolean selectionChanging = false;
	/**
	 * True while a take request is outstanding; paint then polls unloadTask and status.
	 */
	private boolean awaitingUse = false;
	private String[][] texts;
	
	public ItemListScreen2(){
		this.texts = UiStrings.getStrings(19);
		
		FramedPanel frame = new FramedPanel(16,14);
		this.countLabel	= new TextLabel2("", TITLE_WIDTH, Colors.font.getLineHeight());
		this.countLabel.alignment = 96;
		
		this.initWithDecor(8,TITLE_WIDTH, frame, null,2);
		this.setOptions(new Object[]{countLabel});
		this.setListener((SelectionListener)this);
		this.labelGap = 16;
		int[] bounds = frame.getBounds();
		this.insetRight = bounds[2];
		this.insetBottom = bounds[3];
		// The page count and its arrows sit one row height (14) above the list.
		this.textOffsetY = -rowHeight;
		this.barOffsetY = -rowHeight;
		
		IconCache.loadSheets();
		this.itemList = new SaveData();
		this.alwaysPaint = true;
		this.refreshLayout();
		
		if(ButtonBar.showButtons){
			// With ch = 2 and barOffsetY = -14, the top hint sits at x = width - 30 and y = -14 -
			// 2 - 2 - 28 = -46, above the page arrows; the bottom hint sits 2 pixels below the
			// caption.
			int ch = 2;
			int[][] hintPositions = new int[ch*2][];
			int hbX = this.width-28-ch;
			int hbY = this.barOffsetY-ch-ch-28;
			hintPositions[0] = new int[]{hbX,hbY};	//top
			hbY = this.height+this.labelGap+this.caption.getHeight()+ch;
			hintPositions[1] = new int[]{hbX,hbY};	//bottom
			
			// Only the first two of the four position slots are filled, matching the two true
			// flags.
			this.setChildren(ButtonBar.layoutButtons(new boolean[]{true,true,false,false}, hintPositions, 0, this));
			this.autoToggle = true;
		}
	}
	
	private void rebuildItemList(){
		boolean filterApplies = true;
		int rowIndex=this.getSelectedIndex();
		// itemIndex still holds the previous page here, so a different itemList.mode means a new
		// page and the selection restarts at row 0.
		if(itemIndex!=itemList.mode){
			rowIndex=0;
		}
		this.clearItems();
		itemTotal = itemList.format;
		this.itemIndex = itemList.mode;
		if(itemList.size>0){
			for(int i=0; i<itemList.size; i++){
				ItemCell cell = new ItemCell(itemList.items[i], ROW_WIDTH, 12, itemList.types[i], true);
					cell.showCount=false;
					cell.clickable=false;
				
				TextLabel2 qLabel;
				TextLabel2 unitLabel;
				String xString = "\u00d7";	//multiplication sign
				short realCount = itemList.types[i];
				// With vibrationEnabled, the quantity is the count plus a suffix from the text
				// table, and only for counts above 1; a single item keeps the bare multiplication
				// sign.
				if(GameEngine.vibrationEnabled){
					if(realCount>1){
						xString = (int)realCount + texts[1][0];
					}
					qLabel = new TextLabel2(xString,ITEM_NAME_WIDTH,Colors.font.getLineHeight());
					qLabel.alignment = 4;
					unitLabel = new TextLabel2((int)itemList.levels[i] + texts[1][1],ITEM_COUNT_WIDTH,Colors.font.getLineHeight());
					unitLabel.alignment = 4;
				} else {
					String[] smartStrings = MiscUtil.loadTextLineArgs("ui_strings.txt", new String[]{String.valueOf(realCount), String.valueOf(itemList.levels[i])}, 127);
					if(realCount>1){
						xString = smartStrings[0];
					}
					qLabel = new TextLabel2(xString,ITEM_NAME_WIDTH,Colors.font.getLineHeight());
					qLabel.alignment = 4;
					unitLabel = new TextLabel2(smartStrings[1],ITEM_COUNT_WIDTH,Colors.font.getLineHeight());
					unitLabel.alignment = 4;
				}
				Object[] rowContent = new Object[]{cell,qLabel,unitLabel};
				int[] rowAttributes = null;
				this.addItem((Object)new LinearContainer(rowContent,rowAttributes));
			}
			int listCount = this.getItemCount();
			// Clamps the kept row into the new list; for example, row 7 on a page of 3 rows
			// becomes row 2.
			if(rowIndex<0){ rowIndex=0;
			} else if(rowIndex>=listCount){ rowIndex=listCount-1;}
			this.setSelectedIndex(rowIndex);
		} else if(itemIndex==0){
			this.setCaption((String)null);
			this.messageDialog = this.openDialog(2, texts[2]);
		}
		// The page label is one-based: mode 2 of 5 pages reads 3/5.
		int pageNum = itemIndex+1;
		if(itemTotal<=0){ pageNum=0;}
		countLabel.setText(pageNum+"/"+itemTotal);
		// The arrows are forced visible only when there is more than one page.
		alwaysShowArrows = itemTotal<=1 ? false : filterApplies;
	}
	
	/**
	 * Opens the locked box shown while a request runs; paint closes it through helpButton once the
	 * request's task field is null.
	 */
	private void createHelpButton(){
		this.helpButton = this.openDialog(0, texts[0][0]);
		this.helpButton.inputLocked = true;
	}
	
	private DialogBox openDialog(int dialogIndex, Object text){
		return UiMessages.createPositionedTextBox(0, dialogIndex, text, this, this);
	}
	
	@Override
	public void onEvent(Element ve, int eventCode, int x){
		if(ve==this){
			if(eventCode==1){
				// Event 1 takes the selected item only when the bag has a free slot; otherwise
				// texts[4] is shown and no request starts.
				if(this.getIndex()>=0){
					int cellIndex=this.getIndex();
					if(cellIndex>=0){
						ItemBag bag = Inventory2.instance.bag;
						if(bag.size()<bag.capacity){
							// The name is stored before the request so that paint can name the
							// item in the confirmation.
							pendingItemName = itemList.names[cellIndex];
							this.awaitingUse=true;
							this.createHelpButton();
							itemList.startSave(itemList.keys[cellIndex]);
						} else {
							this.messageDialog = this.openDialog(2, texts[4]);
						}
					}
				}
			} else if(eventCode==2){
				// Event 2 puts the selected row's item description in the caption, reading the
				// ItemCell that rebuildItemList places first in each row.
				this.setCaption(this.getItemCount()>0 ? ((ItemCell)((LinearContainer)this.getSelectedItem()).getItem(0)).getTarget().description : null);
			} else if(eventCode==4){
				close();
			} else if(eventCode==6){
				// Until this event paint polls nothing, so a request that finishes earlier is
				// handled on the first frame after it.
				this.ready=true;
			} else if(!this.selectionChanging && eventCode==12){
				if(x!=0){	//negative x pages back, positive pages forward, wrapping around
					// For example, with 3 pages, paging back from page 0 goes to page 2 and paging
					// forward from page 2 goes to page 0; with a single page nextItem equals
					// itemIndex and nothing is requested.
					int nextItem = this.itemIndex;
					if(x<0){
						if(nextItem>0){
							nextItem--;
						} else {
							nextItem = this.itemTotal-1;
						}
					} else if(x>0){
						if(nextItem<itemTotal-1){
							nextItem++;
						} else {
							nextItem=0;
						}
					}
					if(nextItem!=this.itemIndex){
						this.selectionChanging = true;
						this.createHelpButton();
						itemList.startLoadSlot(nextItem);
					}
				}
			}
		}
		// Closing a message dialog logs out on return code 1 and closes this screen on return code
		// 2.
		if(ve==this.messageDialog && eventCode==5){
			if(messageDialog.returnCode ==1){
				GameTuusinUtil.logout();
			} else if(messageDialog.returnCode ==2){
				close();
			}
		}
	}
	
	@Override
	protected void paint(Canvas2 oz){
		if(this.ready && this.itemList!=null){
			
			boolean dataReady=false;
			boolean mRebuild=false;
			// Only the request whose task field has become null is handled, and the page load is
			// checked before the take.
			if(this.selectionChanging && this.itemList.loadTask==null){
				mRebuild=itemList.loadResult==0;
				dataReady= true;
			} else if(this.awaitingUse && itemList.unloadTask==null){
				mRebuild=itemList.status==0;
				dataReady= true;
			}
			if(dataReady){
				// Each request path opens the locked box before it starts, so the box is closed
				// here once the request ends.
				this.helpButton.close();
				if(mRebuild){
					this.rebuildItemList();
					// After a successful take, the list is rebuilt first and then the confirmation
					// names the item taken.
					if(awaitingUse){
						this.awaitingUse = false;
						if(GameEngine.vibrationEnabled){
							this.messageDialog = openDialog(0, new String[]{pendingItemName + texts[3][0], texts[3][1]});
						} else {
							String[]smartStrings = MiscUtil.loadLinesFormatted("ui_strings.txt", pendingItemName, 129);
							this.messageDialog = openDialog(0, new String[]{smartStrings[0], smartStrings[1]});
						}
					} else {
						// Clears the paging flag once the page change has succeeded.
						this.selectionChanging = false;
					}
				} else {
					// A failure clears both flags so that paging and taking work again.
					this.selectionChanging = false;
					this.awaitingUse = false;
					String itemError = texts[5][0];
					if(DebugFlags.showFps){
						// The error text reports loadResult even when the failing request was a
						// use.
						itemError = itemError + "ERR_CODE=" + itemList.loadResult;
						System.out.println(itemError);
					}
					this.messageDialog = this.openDialog(1, new String[]{itemError
						, texts[5][1]});
				}
			}
		}
		super.paint(oz);
		// Drawn after the list, just below its bottom edge, from the bag's current state.
		PopupRenderer.drawUnitIcon(Inventory2.instance.bag, this.posX+2, this.posY+height+1, oz);
	}
	
	@Override
	public void show(){
		super.show();
		this.selectionChanging = true;
		this.createHelpButton();
		// The first load goes through the paging path, so its success rebuilds the list and clears
		// selectionChanging.
		this.itemList.startLoad();
	}
	
}
