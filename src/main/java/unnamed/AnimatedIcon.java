/*
 * Draws a multi-digit number from the shared sprite sheet. The row of NumberRenderer.layout
 * selected by frame supplies the glyph position and size. The constructors and setFrame work out
 * width and height from that row, the spacing and the digit count. paint then draws value plus
 * delta, anchored at either its top-left or its bottom-right corner.
 */
package unnamed;

public class AnimatedIcon extends Element 
{
    private int value;

    private int frame;

    private boolean animating;

    private int delta;

    private boolean showArrow;

    private int spacing;

    private int count;

    private int layoutMode;

    public AnimatedIcon(final int count) 
	{
        this.spacing = 1;
        this.count = count;
        this.setFrame(0);
        this.initDefaults();
    }

    public AnimatedIcon(final int count, final int frame) 
	{
        this.spacing = 1;
        this.count = count;
        this.setFrame(frame);
        this.initDefaults();
    }

    public AnimatedIcon(final int count, final int frame, final int layoutMode) 
	{
        this.spacing = 1;
        this.count = count;
        this.setFrame(frame);
        this.layoutMode = layoutMode;
        this.initDefaults();
    }

    private void initDefaults() 
	{
        this.setAlpha(255);
        this.visible = true;
    }

    private void updateLayout() 
	{
        // Width covers count glyphs plus the gaps between them. With a column-2 width of 7,
        // spacing 1 and count 3, it is (7+1)*3-1 = 23. Column 3 of the same row gives the height.
        this.width = (NumberRenderer.layout[this.frame][2] + this.spacing) * this.count - this.spacing;
        this.height = NumberRenderer.layout[this.frame][3];
    }

    public void setFrame(final int frame) 
	{
        this.frame = frame;
        this.updateLayout();
    }

    @Override
    protected void paint(final Canvas2 graphics) 
	{
        // While animating, the sign of delta picks the layout row: positive uses row 2, negative
        // row 1, zero row 0. With showArrow set, a 5 by 6 region at source x 40 is drawn 2 pixels
        // right of posX, taking its source y from column 1 of the chosen row.
        if (this.animating) 
		{
            if (this.delta > 0) 
			{
                this.frame = 2;
                if (this.showArrow) 
				{
                    graphics.drawTextureRegion(Icons.sprite0, this.posX + 2, this.posY, 40, NumberRenderer.layout[this.frame][1], 5, 6);
                }
            }
            else if (this.delta < 0) 
			{
                this.frame = 1;
                if (this.showArrow) 
				{
                    graphics.drawTextureRegion(Icons.sprite0, this.posX + 2, this.posY, 40, NumberRenderer.layout[this.frame][1], 5, 6);
                }
            }
            else 
			{
                this.frame = 0;
            }
        }
        int x;
        int y;
        int modifier;
        // Layout mode 1 passes the top-left corner with modifier 0. Every other mode passes the
        // bottom-right corner (posX+width, posY+height) with modifier 1.
        if (this.layoutMode == 1) 
		{
            x = this.posX;
            y = this.posY;
            modifier = 0;
        }
        else 
		{
            x = this.posX + this.width;
            y = this.posY + this.height;
            modifier = 1;
        }
        // The sheet's alpha is set on every draw because the same sprite is also drawn by ItemCell
        // with that cell's own alpha.
        Icons.sprite0.setAlpha(this.getAlpha());
        NumberRenderer.drawNumberAligned(this.value + this.delta, Icons.sprite0, x, y, NumberRenderer.layout[this.frame][0], NumberRenderer.layout[this.frame][1], NumberRenderer.layout[this.frame][2], NumberRenderer.layout[this.frame][3], this.spacing, modifier, false, graphics);
    }

    public void setValue(final int value) 
	{
        this.value = value;
    }

    public int getValue() 
	{
        return this.value;
    }
}
