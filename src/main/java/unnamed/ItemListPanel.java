/*
 * Draws a titled panel listing names, with an optional number beside each name, a footer strip
 * image and a selected-count number. setItems must be called before paint or update, since both
 * read names. Without values every name is drawn from index 0. With values, at most 7 rows are
 * drawn starting at scrollOffset, and update shifts that offset by the side axis. When a parent
 * dialog is set and the list overflows, the parent's layout draws the scrollbar.
 */
package unnamed;

public class ItemListPanel extends Element
{
	private String[] names;
	private int[] values;
	private int mode;
	private int selected;

	/** 表示スクロールオフセット */
	private int scrollOffset;

	/** 表示する行数 */
	private int visibleCount;

	/** 一覧以外の部分の高さ */
	private final int rowHeight = 50;

	/** 一画面表示できる行数 */
	private final int maxVisible = 7;

	/** 親ダイアログ */
	private DialogBox parent = null;

	/** 一覧表示のローカライズ用文字列群 */
	private String[][] labels = Strings.getStrings( 23 );

	private Texture2[] images;

	public ItemListPanel()
	{
		this.width = 118;
		this.visible = true;
		this.enabled = true;
		// Falls back to sprite group 13 when group 12 is not loaded.
		this.images = Icons.spriteGroups[12];
		if ( this.images == null )
			this.images = Icons.spriteGroups[13];
	}

	public ItemListPanel( DialogBox parent_ )
	{
		this();
		this.parent = parent_;
	}

	public void setItems( int mode_, String[] names_, int[] values_,
		int selected_ )
	{
		this.mode = mode_;
		// A new item set always starts scrolled to the top.
		this.scrollOffset = 0;
		this.names = names_;
		this.values = values_;
		this.selected = selected_;

		this.visibleCount = names.length;
		if ( this.visibleCount > maxVisible )
		{
			this.visibleCount = maxVisible;
		}
		int displayCount = names.length > maxVisible ? maxVisible : names.length;
		// Height is the shown rows times line height plus one, plus the fixed 50. For example 10
		// names with a 12-pixel line height give 7 × 13 + 50 = 141.
		this.height = displayCount * ( Colors.font.getLineHeight() + 1 )
			+ rowHeight;

	}

	@Override
	protected void paint( Canvas2 g )
	{
		// Only an overflowing list in a dialog gets the scrollbar. The count shown, the total and
		// the offset are passed to the parent's layout.
		if ( this.parent != null && this.names.length > this.maxVisible )
		{
			this.parent.getLayout().decorate( this.maxVisible,
				this.names.length, this.scrollOffset, this.parent, g );
		}

		g.setTranslation( posX, posY );

		String title = null;
		// Mode 0 uses the first title and the strip at source y 30; any other mode uses the second
		// title and source y 40.
		if ( this.mode == 0 )
		{
			title = this.labels[0][0];
		}
		else
		{
			title = this.labels[1][0];
		}

		g.setMode( Colors.colorWhite );
		g.drawString( title,
			( this.width - Colors.font.measureWidth( title ) ) / 2,
			0 + Colors.font.getAscent() );

		g.setMode( Colors.colorSage );
		CharUtil.drawLine( 2, 13, 117, 13, g );
		// Three rules are drawn: under the title at y 13, 3 pixels above the bottom, and 27 above
		// that one, framing the footer strip.
		int y3 = height - 3;
		CharUtil.drawLine( 2, y3, 117, y3, g );
		int y4 = y3 - 27;
		CharUtil.drawLine( 2, y4, 117, y4, g );

		// This branch draws all names and ignores scrollOffset and visibleCount.
		if ( this.values == null )
		{
			int itemsWidth = 96;
			int x5 = ( this.width - itemsWidth ) / 2;
			int y5 = 19 + Colors.font.getAscent();

			g.setMode( Colors.colorWhite );
			for ( int i = 0; i < names.length; i++ )
			{
				g.drawString( names[i], x5, y5 + i
					* ( Colors.font.getLineHeight() + 1 ) );
			}

		}
		else
		{
			int lineTop = 16;
			int xVal = 95;
			// The divider runs from y 16 to height - 31, for example to y 110 when height is 141.
			int lineY2 = height + lineTop - rowHeight + 3;
			CharUtil.drawLine( xVal, lineTop, xVal, lineY2, g );
			g.setMode( Colors.colorWhite );
			for ( int i = 0; i < this.visibleCount; ++i )
			{
				// update keeps scrollOffset at most names.length - 7, so i2 stays inside names;
				// values must be at least as long as names.
				int i2 = this.scrollOffset + i;
				g.drawString( names[i2], 0, 19
					+ Colors.font.getAscent() + i
					* ( Colors.font.getLineHeight() + 1 ) );
				NumberRenderer.drawNumberDefault( values[i2], width + 0 - 1,
					19 + 10 + i * ( Colors.font.getLineHeight() + 1 ),
					4, g );
			}

		}

		int stripHeight = 10;
		int stripY = height - 26;

		if ( this.mode == 0 )
		{
			g.drawTextureRegion( this.images[2], 0, stripY, 0, 30, 34, stripHeight );
		}
		else
		{
			g.drawTextureRegion( this.images[2], 0, stripY, 0, 40, 34, stripHeight );
		}

		int arrowOffset = 8;
		int arrowX = width - arrowOffset;

		g.drawTextureRegion( images[1], arrowX, stripY, 26, 0, 5,
			stripHeight );

		// The selected number is drawn just left of the arrow sprite, 8 pixels in from the right
		// edge.
		NumberRenderer.drawNumberDefault( this.selected,
			arrowX - 2, stripY + stripHeight - 1,
			4, g );
		g.setTranslation( 0, 0 );
	}

	@Override
	protected void update()
	{
		if ( this.names.length > this.maxVisible )
		{
			if ( Input.instance.getPressedSideAxis() != 0 )
			{
				// The offset is clamped to 0..names.length - 7, for example 0..3 for 10 names.
				this.scrollOffset += Input.instance.getPressedSideAxis();
				if ( this.scrollOffset < 0 )
				{
					this.scrollOffset = 0;
				}
				else
				{
					if ( this.scrollOffset > ( this.names.length - this.maxVisible ) )
					{
						this.scrollOffset = this.names.length - this.maxVisible;
					}
				}
			}
		}
	}
};
