/*
 * Builds a vertical menu of labels, one row every 18 pixels, places it near the right screen edge
 * and adds it to the given parent panel. On event types 2 or 6, the row of choiceValues that
 * matches the selected index is written into the shared top-bar text box. When a long-text file
 * name is given, the last row moves down by one extra row and a scrolling info box is filled from
 * that file. Choosing that last row on type 1 shows the info box. Type 4 closes the top bar unless
 * dismissable is false.
 */
package unnamed;

public class ChoiceScreen extends SelectList implements SelectionListener
{
	public boolean dismissable = true;

	/**
	 * One string array per menu row, looked up by the selected index, so it needs at least as many
	 * rows as choiceLabels.
	 */
	public String[][] choiceValues;
	public TextBox choiceList;
	private ScrollableList infoBox;

	public ChoiceScreen( String[] choiceLabels, String[][] choiceValues_,
		String longTextFileName, Group parentPanel,
		SelectionListener listener )
	{
		this.choiceValues = choiceValues_;
		// Not created here: this is GameContext2's shared topBar, so settling, closing or
		// appending to it affects that shared box.
		this.choiceList = GameContext2.instance.topBar;
		MenuItem[] items = new MenuItem[choiceLabels.length];
		ImageCell imgCell = new ImageCell();
		for ( int i = 0; i < items.length; ++i )
		{
			items[i] = new MenuItem( null, choiceLabels[i], null, 90 );
			items[i].setLayout( imgCell );
			// Rows are stacked by index, for example the third row (i = 2) sits at posY 36.
			items[i].posY = i * 18;
			items[i].highlighted = true;
		}
		super.setItemsWithLabels( items, null, null, null );
		this.relative = true;
		onSelectionChanged();
		this.cursorStyle = -1;
		// The x position is 84 pixels in from the right edge. The y position centres a 240-pixel
		// area and drops 22 below its top, for example (272 - 240) / 2 + 22 = 38 on a 272-high
		// screen.
		this.setPosition( Screen.getScreenWidth() - 84,
			( Screen.getScreenHeight() - 240 ) / 2 + 22 );
		this.setMargins( 4, 8, 3, 0 );
		this.setListener( (SelectionListener)this );
		if ( longTextFileName != null )
		{
			// The last row and the list height both grow by 18, which leaves a one-row gap above
			// the entry that opens the info box in onEvent.
			items[items.length - 1].posY += 18;
			height += 18;
			PanelFrame topLeftPanel = new PanelFrame();
			topLeftPanel.setBounds( 15, 15, 28, 28 );
			this.infoBox = new ScrollableList( 34, 15, topLeftPanel );
			{
				// Centred horizontally, with its bottom one pixel above the bottom of the centred
				// 240-pixel area.
				this.infoBox
					.setPosition(
						( Screen.getScreenWidth() - this.infoBox.getWidth() ) / 2,
						Screen.getScreenHeight()
							- ( Screen.getScreenHeight() - 240 ) / 2 - this.infoBox.getHeight()
							- 1 );
				this.infoBox.setMargins( 4, 4, 3, 0 );
				this.add( this.infoBox );
				// Lines are read from the ui/txt/ folder through FileSystem, and each line is
				// appended in white.
				String[] lines = CharUtil.readLines( "ui/txt/" //$NON-NLS-1$
					+ longTextFileName, FileSystem.getInstance() );

				for ( int i = 0; i < lines.length; ++i )
				{
					this.infoBox.appendText( lines[i], Colors.colorWhite );
				}
			}
		}

		this.setListener( listener );
		parentPanel.add( this );
	}

	@Override
	public void onEvent( Element src, int type, int params )
	{
		if ( src == this )
		{
			if ( type == 4 )
			{
				if ( this.dismissable )
				{
					this.choiceList.close();
				}
			}
			else if ( type == 1 )
			{
				// Reacts only when the info box exists and the last row is the current one; other
				// rows ignore type 1.
				if ( this.infoBox != null && getIndex() == getItemCount() - 1 )
				{
					infoBox.show();
					this.choiceList.close();
				}
			}
			else if ( type == 2
				|| type == 6 )
			{

				if ( choiceList.isShowing() )
				{
					this.choiceList.settle();

				}

				this.choiceList.settle();
				// getSelectedIndex picks the row of choiceValues, so an index past its length
				// would fail here.
				this.choiceList.appendLines(
					this.choiceValues[getSelectedIndex()], Colors.colorWhite );

				Screen.getCurrent().setMessage( 1, "" ); //$NON-NLS-1$
			}

		}
	}
};
