/*
 * Lays out a row or column of items, each either an Element or any object drawn as its toString
 * text. computeSize sums the item extents along the main axis plus all gaps, takes the largest
 * cross extent, then adds the insets. paint walks the items in the same order, placing each at a
 * running offset and aligning it on the cross axis, and update forwards tick to the Element
 * children. Orientation 0 runs along x; alignment 0 is top or left, 1 centers, and any other value
 * pushes to the bottom or right.
 */
package unnamed;

public class LinearContainer extends Element
{
	private int[] gaps;
	public Object items[];
	private int orientation;
	private int alignment;

	public LinearContainer(Object[] items, int[] gaps)
	{
		// Defaults to orientation 0 (horizontal) and alignment 1 (centered).
		this(items, gaps, 0, 1);
	}

	public LinearContainer(Object[] items, int[] gaps, int orientation, int alignment)
	{
		this.gaps = null;
		this.items = items;
		this.gaps = gaps;
		this.orientation = orientation;
		this.alignment = alignment;
		// The size is measured here from the items as passed; items changed later are only
		// measured again when computeSize is called.
		computeSize();
		visible = true;
	}


	/** The item at index as an Element (the caller knows it is one). */
	public Element getElement(int index)
	{
		return (Element) getItem(index);
	}

	public Object getItem(int index)
	{
		return items[index];
	}

	@Override
	protected void paint(Canvas2 canvas)
	{
		// The layout paints first so the items are drawn over it.
		if (layout != null)
			layout.paintChild(this, canvas);
		int offset = 0;
		for (int index = 0; index < items.length; index++)
		{
			if (items[index] != null)
				if (items[index] instanceof Element)
				{
					Element child = (Element)items[index];
					int x;
					int y;
					if (orientation == 0)
					{
						x = posX + insetLeft + offset;
						if (alignment == 0)
							y = posY;
						else
						if (alignment == 1)
							y = posY + (height - child.getHeight()) / 2;
						else
							y = posY + (height - child.getHeight());
					} else
					{
						y = posY + insetTop + offset;
						if (alignment == 0)
							x = posX;
						else
						if (alignment == 1)
							x = posX + (width - child.getWidth()) / 2;
						else
							x = posX + (width - child.getWidth());
					}
					child.setX(x);
					child.setY(y);
					child.draw(canvas);
					if (orientation == 0)
						offset = child.getWidth() + offset;
					else
						offset = child.getHeight() + offset;
				} else
				{
					String s = items[index].toString();
					int textWidth = UiTheme.font.measureWidth(s);
					int x;
					int y;
					if (orientation == 0)
					{
						x = posX + insetLeft + offset;
						if (alignment == 0)
							y = posY;
						else
						if (alignment == 1)
							y = posY + (height - UiTheme.font.getDefaultHeight()) / 2;
						else
							y = posY + (height - UiTheme.font.getDefaultHeight());
					} else
					{
						y = posY + insetTop + offset;
						if (alignment == 0)
							x = posX;
						else
						if (alignment == 1)
							x = posX + (width - textWidth) / 2;
						else
							x = posX + (width - textWidth);
					}
					canvas.setMode(UiTheme.colorWhite);
					// Text is always white, with the font's getMinWidth value added to y as the
					// baseline offset.
					canvas.drawString(s, x, y + UiTheme.font.getMinWidth());
					if (orientation == 0)
						offset += textWidth;
					else
						offset = UiTheme.font.getDefaultHeight() + offset;
				}
			// The gap at an index is added after that position even when its item is null, so gaps
			// stay tied to positions rather than to drawn items.
			if (gaps != null && index < gaps.length)
				offset += gaps[index];
		}

	}

	@Override
	protected void update()
	{
        for(int i = 0; i < items.length; i++)
            if(items[i] != null && (items[i] instanceof Element))
                ((Element)items[i]).tick();
	}

	public void computeSize()
	{
		int gapIndex = 0;
		width = 0;
		for (int index = 0; index < items.length; index++)
		{
			if (items[index] != null)
			{
				int size;
				if (items[index] instanceof Element)
				{
					Element child = (Element)items[index];
					if (orientation == 0)
					{
						width += child.getWidth();
						size = child.getHeight();
					} else
					{
						height += child.getHeight();
						size = child.getWidth();
					}
					// Measuring also marks each child visible.
					child.visible = true;
				} else
				{
					String s = items[index].toString();
					if (orientation == 0)
					{
						int before = width;
						width = UiTheme.font.measureWidth(s) + before;
						size = UiTheme.font.getDefaultHeight();
					} else
					{
						height += UiTheme.font.getDefaultHeight();
						size = UiTheme.font.measureWidth(s);
					}
				}
				if (orientation == 0)
				{
					if (height < size)
						height = size;
				} else
				if (width < size)
					width = size;
			}
		}
		// Every gap is summed, whatever the item count. Example, horizontal: children 10x8 and
		// 20x12 with gaps {3} give width 10+20+3 = 33 and height 12, each then plus the insets.
		if (gaps != null)
		{
			for (; gapIndex < gaps.length; gapIndex++)
				if (orientation == 0)
					width += gaps[gapIndex];
				else
					height += gaps[gapIndex];

		}
		width += insetLeft + insetRight;
		height += insetTop + insetBottom;
	}
}
