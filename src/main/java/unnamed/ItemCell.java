/*
 * One list row for an item: an optional icon at the left, then the name, then a count or counter
 * at the right. It is built either from an ItemStack, whose item becomes the target, or from an
 * ItemType alone with a given maximum. setMode narrows clickability and content for the buy, sell,
 * use and view modes. paint picks the text color from mode, ownership and player data. update lets
 * the player step currentCount while state is 1.
 */
package unnamed;

public class ItemCell extends Element
{

    private static final int colorHighlight;

    private static final int colorDisabled;

    private static final int colorAlert;

    public int slotIndex;

    /**
     * 0 draws maxCount as a small number. 1 shows the current/max text with a spinner and takes
     * input in update. 2 shows the text only.
     */
    public int state;

    /**
     * Moves between minCount and maxCount inclusive, wrapping at both ends in update.
     */
    public int currentCount;

    public int minCount;

    /**
     * Spinner scroll position, advanced on every paint while state is 1.
     */
    private int scrollOffset;

    public ItemStack item;

    /**
     * The item type used for every check and for the fallback name. It is copied from the stack's
     * item or passed in directly.
     */
    private ItemType target;

    private MenuItem2 iconSprite;

    public int normalColor;

    public int activeColor;

    public boolean clickable;

    public boolean showIcon;

    public boolean showCount;

    private int mode;

    /**
     * Cached "current/max" text. It is null until paint or update builds it.
     */
    public String countText;

    /**
     * When false, paint uses normalColor and skips every clickability rule.
     */
    public boolean drawContent;

    public int maxCount;

    public ItemCell() 
	{
        this.item = null;
        this.target = null;
        this.iconSprite = null;
        this.normalColor = Colors.colorGray;
        this.activeColor = Colors.colorWhite;
        this.clickable = true;
        this.showIcon = true;
        this.showCount = true;
        this.mode = ItemSelectMenu2.MODE_SELECT;
        this.countText = null;
        this.drawContent = true;
        this.visible = true;
        this.setAlpha(255);
    }

    public ItemCell(final ItemStack itemStack, final int width, final int height) 
	{
        this(itemStack, width, height, true);
    }

    /**
     * With a null stack neither target nor icon is set, so paint draws no name.
     */
    public ItemCell(final ItemStack item, final int width, final int height, final boolean withIcon) 
	{
        this();
        this.item = item;
        if (item != null) 
		{
            this.target = item.item;
        }
        if (item != null && withIcon) 
		{
            this.iconSprite = IconCache.iconFor(item.item);
        }
        this.width = width;
        this.height = height;
        this.setAlpha(255);
    }

    public ItemCell(final ItemStack item, final MenuItem2 iconSprite, final int width, final int height) 
	{
        this();
        this.item = item;
        if (item != null) 
		{
            this.target = item.item;
        }
        this.iconSprite = iconSprite;
        this.width = width;
        this.height = height;
    }

    public ItemCell(final ItemType item, final int width, final int height, final int maxCount) 
	{
        this(item, width, height, maxCount, true);
    }

    /**
     * A type-only cell has no stack, so its maxCount stays as given instead of being refreshed
     * from a stack count in paint.
     */
    public ItemCell(final ItemType target, final int width, final int height, final int maxCount, final boolean withIcon) 
	{
        this();
        this.item = null;
        this.target = target;
        this.maxCount = maxCount;
        if (target != null && withIcon) 
		{
            this.iconSprite = IconCache.iconFor(target);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Sell, buy, use and view each make the cell non-clickable; any other mode leaves clickable as
     * it was. Buy and use read target, so target must be non-null before either is set.
     */
    public void setMode(final int mode) 
	{
        this.mode = mode;
        if (mode == ItemSelectMenu2.MODE_SELL) 
		{
            this.clickable = false;
        }
        else if (mode == ItemSelectMenu2.MODE_BUY) 
		{
            this.clickable = false;
            // In buy mode the content is dimmed when any one of these holds: the type is not
            // tradeable, the stack has sub ids, the stack is equipped, the type has noStack set,
            // its category is 5, or it is an enabled GlowSlot.
            if (!this.target.isTradeable() || (this.item != null && this.item.subIds.length > 0) || Game.instance.isEquipped(this.item) || this.target.noStack || ItemIds.getItemCategory(this.target) == 5 || (this.target instanceof GlowSlot && ((GlowSlot)this.target).enabled)) 
			{
                this.drawContent = false;
            }
        }
        else if (mode == ItemSelectMenu2.MODE_USE) 
		{
            this.clickable = false;
            // In use mode the content stays lit only when the type is locked and the stack is not
            // equipped.
            if (!this.target.isLocked() || Game.instance.isEquipped(this.item)) 
			{
                this.drawContent = false;
            }
        }
        else if (mode == ItemSelectMenu2.MODE_VIEW) 
		{
            this.clickable = false;
            // View mode switches the count area to the current/max text without a spinner.
            this.state = 2;
        }
    }

    /**
     * Arguments come in the order top, bottom, left, right. The old insets are removed from the
     * size before the new ones are added, so the content area keeps its size: width 100 with
     * insets 2 and 2 becomes 100-2-2+5+5 = 106 for new insets 5 and 5.
     */
    public void setMargins(final int insetTop, final int insetBottom, final int insetLeft, final int insetRight) 
	{
        this.width = this.width - this.insetLeft - this.insetRight + insetLeft + insetRight;
        this.height = this.height - this.insetTop - this.insetBottom + insetTop + insetBottom;
        this.insetTop = insetTop;
        this.insetBottom = insetBottom;
        this.insetLeft = insetLeft;
        this.insetRight = insetRight;
    }

    @Override
    protected void paint(final Canvas2 graphics) 
	{
        // iconWidth stays 0 when no icon is shown, so the name then starts 2 pixels from the left
        // edge.
        int iconWidth = 0;
        if (this.iconSprite != null && this.showIcon) 
		{
            iconWidth = this.iconSprite.getWidth();
            this.iconSprite.posX = this.posX + 1;
            // The icon sits 1 pixel in from the left and is centered vertically in the cell.
            this.iconSprite.posY = this.posY + (this.height - this.iconSprite.getHeight()) / 2;
            this.iconSprite.setAlpha(this.getAlpha());
            this.iconSprite.draw(graphics);
        }
        if (!this.drawContent) 
		{
            graphics.setMode(this.normalColor);
        }
        else if (this.clickable) 
		{
            // For equipment with category 6, the highlight color means no stack is attached. For
            // other equipment, an equipped stack is highlighted; an unequipped one must pass both
            // player bit tests to avoid the disabled color.
            if (this.target instanceof EquipInfo) 
			{
                if (ItemIds.getItemCategory(this.target) == 6) 
				{
                    if (this.item == null) 
					{
                        graphics.setMode(ItemCell.colorHighlight);
                    }
                    else 
					{
                        graphics.setMode(this.activeColor);
                    }
                }
                else 
				{
                    final PlayerActor player = PlayerActor.instance;
                    if (this.item != null && Game.instance.isEquipped(this.item)) 
					{
                        graphics.setMode(ItemCell.colorHighlight);
                    }
                    else if ((((EquipInfo)this.target).generationBits >> player.accuracy & 0x1L) != 0x0L && (((EquipInfo)this.target).classBits >> player.gender & 0x1) != 0x0) 
					{
                        if (player.level2 < ((EquipInfo)this.target).minRank) 
						{
                            graphics.setMode(ItemCell.colorAlert);
                        }
                        else 
						{
                            graphics.setMode(this.activeColor);
                        }
                    }
                    else 
					{
                        graphics.setMode(ItemCell.colorDisabled);
                    }
                }
            }
            else if (ItemIds.getItemCategory(this.target) == 0) 
			{
                // Category 0 items ask BattleSlotUtil whether the slot is usable in the current
                // mode; an unusable one is drawn gray.
                if (BattleSlotUtil.canUseSlot(this.target, this.mode)) 
				{
                    graphics.setMode(this.activeColor);
                }
                else 
				{
                    graphics.setMode(Colors.colorGray);
                }
            }
            else 
			{
                graphics.setMode(this.activeColor);
            }
        }
        else 
		{
            // A non-clickable cell in view mode overwrites the activeColor field itself: white
            // while currentCount is 0, red otherwise. The color then stays in the field.
            if (this.mode == ItemSelectMenu2.MODE_VIEW) 
			{
                if (this.currentCount == 0) 
				{
                    this.activeColor = Colors.colorWhite;
                }
                else 
				{
                    this.activeColor = Colors.colorRed;
                }
            }
            graphics.setMode(this.activeColor);
        }
        // textY centers one font line within the cell height, measured from posY plus the font's
        // getMinWidth value.
        final int textTop = this.posY + Colors.font.getMinWidth();
        final int textY = (this.height - Colors.font.lineHeight()) / 2 + textTop;
        if (this.target != null) 
		{
            graphics.drawString((this.item != null) ? this.item.getDisplayName() : this.target.name, iconWidth + this.posX + 2, textY);
        }
        if (this.showCount) 
		{
            graphics.setMode(Colors.colorWhite);
            // In view mode the count turns red once currentCount reaches maxCount. In other modes,
            // a cell with a stack takes maxCount from the stack's count on every paint.
            if (this.mode == ItemSelectMenu2.MODE_VIEW) 
			{
                if (this.currentCount >= this.maxCount) 
				{
                    graphics.setMode(Colors.colorRed);
                }
            }
            else if (this.item != null || this.target != null) 
			{
                if (this.item != null) 
				{
                    this.maxCount = this.item.getCount();
                }
            }
            if (this.state == 1 || this.state == 2) 
			{
                // The text is built only while countText is null. After that, only update rebuilds
                // it, so a maxCount change alone does not alter what is shown.
                if (this.countText == null) 
				{
                    this.countText = this.currentCount + "/" + this.maxCount;
                }
                // The text is right-aligned 12 pixels in from the cell's right edge.
                graphics.drawString(this.countText, this.posX + this.width - 12 - Colors.font.stringWidth(this.countText), textY);
                if (this.state == 1) 
				{
                    // The spinner covers the rightmost 56 pixels and moves by the frame interval
                    // on each paint. If the sum wraps below zero it restarts at 0.
                    PopupRenderer.drawSpinner(this.scrollOffset, this.posX + this.width - 56, this.posY + (this.height - 11) / 2, 56, graphics);
                    this.scrollOffset += Game2.frameInterval;
                    if (this.scrollOffset < 0) 
					{
                        this.scrollOffset = 0;
                    }
                }
            }
            else 
			{
                Icons.sprite0.setAlpha(this.getAlpha());
                // Other states print maxCount as a small number anchored at one pixel inside the
                // right edge, vertically centered on an 8-pixel glyph height.
                final int numberX = this.posX + this.width - 1;
                final int numberY = this.posY + (this.height - 8) / 2 + 7;
                NumberRenderer.drawNumberSmall(this.maxCount, numberX, numberY, graphics);
            }
        }
    }

    @Override
    protected void update() 
	{
        // A step past either end wraps to the other end. With minCount 1, maxCount 5 and
        // currentCount 5, a step of +1 gives 6, which becomes 1. A step of -1 from 1 gives 0,
        // which becomes 5.
        if (this.state == 1 && Input.instance.getPressedForwardAxis() != 0) 
		{
            this.currentCount += Input.instance.getPressedForwardAxis();
            if (this.currentCount < this.minCount) 
			{
                this.currentCount = this.maxCount;
            }
            if (this.currentCount > this.maxCount) 
			{
                this.currentCount = this.minCount;
            }
            this.countText = this.currentCount + "/" + this.maxCount;
        }
    }

    public ItemStack getItem() 
	{
        return this.item;
    }

    public ItemType getTarget() 
	{
        return this.target;
    }

    @Override
    public String toString() 
	{
        // Cells built from a type alone have no stack and report an empty string.
        return (this.item != null) ? this.item.item.name : "";
    }

    static 
	{
        // Colors for the highlighted, disabled and alert text states, set once when the class
        // loads.
        colorHighlight = Canvas2.opaqueColor(255, 246, 121);
        colorDisabled = Canvas2.opaqueColor(134, 133, 133);
        colorAlert = Canvas2.opaqueColor(154, 23, 45);
    }
}
