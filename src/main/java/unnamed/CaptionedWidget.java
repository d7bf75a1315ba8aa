/*
 * Abstract animated widget holding a caption, its color and a minimum width sized to the caption;
 * getIndex exposes hit bounds from a ChatSlotRenderer layout while enabled4 is set.
 */
package unnamed;

public abstract class CaptionedWidget extends AnimatedWidget {

	public CaptionedWidget()
	{
		caption = null;
		captionColor = UiTheme.colorWhite;
		enabled4 = true;
		minWidth = 65;
		gap = 3;
	}

	public void setCaption(String text, int color)
	{
		caption = text;
		captionColor = color;
		// minWidth only grows to the text width plus 5, and a null caption resets it to 65.
		if (text == null)
			minWidth = 65;
		else
		if (UiTheme.font.measureWidth(text) + 5 > minWidth)
			minWidth = UiTheme.font.measureWidth(text) + 5;
	}

	public String getValue()
	{
		return caption;
	}

	public int[] getIndex()
	{
		return enabled4 && layout != null && (layout instanceof ChatSlotRenderer) ? ((ChatSlotRenderer)layout).getHitBounds() : null;
	}

	protected String caption;
	protected int captionColor;
	public boolean enabled4;
	public int minWidth;
	public int gap;
}
