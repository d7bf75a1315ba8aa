package unnamed;

public class ProgressBar extends Layout2
{
	private int barColor = Canvas2.opaqueColor(0x6E,0xAE,0x9E);
	private int trackColor = Canvas2.opaqueColor(0x2C,0x46,0x5B);

	/**
	 * Creates a new instance of this class.
	 */
	public ProgressBar()
	{
		super();
        bounds = new int[]{5,4,12,7};
	}


	@Override
	public void reset()
	{
	}

	/**
	 * Draws the scroll bar at the right edge of the view.
	 *
	 * @param amountShown       The amount currently shown.
	 * @param totalAmount       The total amount.
	 * @param firstSampleIndex  The index of the first shown item.
	 * @param childView         The view to decorate.
	 * @param g                 The graphics object for drawing.
	 */
	@Override
	public void decorate
	(
		int     amountShown,
		int     totalAmount,
		int     firstSampleIndex,
		Element childView,
		Canvas2 g
	)
	{
		// The bar is a 2-pixel column starting 6 pixels from the right edge, inside the top and
		// bottom insets.
		int x = childView.getWidth() - 6;
		int y = childView.insetTop;
		int h = childView.getHeight() - (childView.insetTop + childView.insetBottom);

		g.setTranslation(childView.posX, childView.posY);

		if(h > 0)
		{
		// draw background
		g.setMode(trackColor);
		g.strokeRect(x, y, 2, h);

		// draw progress
		if(amountShown > totalAmount) amountShown = totalAmount;
		// Assumes totalAmount > 0, or the division throws. Example: h 100, first item 20, shown
		// 10, total 50 gives an offset of 40 and a height of 20.
		int startY = (firstSampleIndex * h) / totalAmount;
		int scrollY = (amountShown * h) / totalAmount;
		h = scrollY;
		// A non-empty view always gets at least 1 pixel of bar.
		if(amountShown > 0 && scrollY <= 0) h = 1;
		// At the end of the list the bar is pinned to the bottom so rounding leaves no gap.
		if(firstSampleIndex >= totalAmount - amountShown) startY = childView.getHeight() - h - (childView.insetTop + childView.insetBottom);
		if(amountShown >= totalAmount)
		{
			h = childView.getHeight() - (childView.insetTop + childView.insetBottom);
			startY = 0;
		}
		if(h > 0)
		{
			g.setMode(barColor);
			g.strokeRect(x, y + startY, 2, h);
		}

		g.setTranslation(0, 0);
		}
	}


	/**
	 * Used to paint a Paintable item.
	 *
	 * @param paintable  The Paintable item to be painted
	 * @param g          The graphics object to use when painting
	 */
	@Override
	public void paintChild(Element paintable, Canvas2 g)
	{
		int[] bounds = new int[4];
		AnimatedWidget.measureScaled(bounds, paintable);

		int x = bounds[0];
		int y = bounds[1];
		int w = bounds[2];
		int h = bounds[3];

		if(w <= 0 || h <= 0) return;

		g.setTranslation(paintable.posX, paintable.posY);
		int color = Colors.getHashSeed();
		// Fills with the hash-seed RGB at the widget's alpha, then outlines the four edges as thin
		// ellipses.
		g.setMode(Canvas2.argbColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, paintable.getAlpha()));
		g.strokeRect(x, y, w, h);

		g.setMode(Colors.colorTeal);
		g.drawEllipse(x, y, w-1, 2);
		g.drawEllipse(x, y+h-3, w-1, 2);
		g.drawEllipse(x, y, 2, h-1);
		g.drawEllipse(x+w-3, y, 2, h-1);
		g.setTranslation(0, 0);
	}
}
