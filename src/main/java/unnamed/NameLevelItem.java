/*
 * Draws one text row: a name, and when showLevel is set, a slash and a rank word chosen from level
 * thresholds. The name and slash are grey when the level is hidden or at least 100, and white
 * otherwise.
 */
package unnamed;

public class NameLevelItem extends Element
{
	public String name;
	public String description;
	public int level;
	public boolean showLevel;

	/** 名前/レベル表示のローカライズ用文字列群 */
	private String[][] labels = Strings.getStrings( 22 );

	public NameLevelItem( String name_, String description_, int level_,
		boolean showLevel_ )
	{
		this.name = name_;
		this.description = description_;
		this.level = level_;
		this.showLevel = showLevel_;

		this.insetLeft = 2;
		this.width = 178;
		this.height = Colors.font.getLineHeight();
		this.visible = true;
	}

	@Override
	protected void paint( Canvas2 g )
	{
		// insetLeft shifts the whole row 2 pixels right.
		g.setTranslation( posX + insetLeft, posY );
		if ( !this.showLevel || this.level >= 100 )
		{
			g.setMode( Colors.colorGray );
		}
		else
		{
			g.setMode( Colors.colorWhite );
		}

		g.drawString( name, 0, Colors.font.getAscent() );

		if ( this.showLevel )
		{
			String rankStr = "";
			g.drawString( "/", 126, Colors.font.getAscent() );

			int rankColorStr = Colors.colorCyan;

			// Levels up to 15 give the first word, 16 to 40 the second and 41 to 79 the third, all
			// in cyan; 80 and above give the fourth word in red. For example, level 40 gets the
			// second word.
			if ( this.level <= 15 )
			{
				rankStr = this.labels[0][0];
			}
			else
			{
				if ( this.level <= 40 )
				{
					rankStr = this.labels[0][1];
				}
				else
				{
					if ( this.level < 80 )
					{
						rankStr = this.labels[0][2];
					}
					else
					{
						rankStr = this.labels[0][3];

						rankColorStr = Colors.colorRed;
					}
				}
			}

			g.setMode( rankColorStr );
			// The rank word starts 12 pixels right of the slash at x 126.
			g.drawString( rankStr, 126 + 12, Colors.font.getAscent() );
		}

		g.setTranslation( 0, 0 );
	}

};
