package unnamed;

/**
 * Selectable list of items, each either an Element drawn as is or any other object drawn as its
 * toString text; tracks a highlighted index (selectedIndex) and a confirmed one (submittedIndex).
 */
public class SelectList extends AnimatedWidget implements ValueSource
{

	protected Object[] items = null;
	protected boolean[] disabled = null;
	private Element headerView = null;

	public Element footerView = null;

	public TextLabel caption = null;
	private String[] labels = null;
	private int alignment = UiTheme.colorHighlight;
	protected int submittedIndex = -1;
	public boolean cancelable = true;

	public int repeatLimit;
	protected int repeatCount;
	public boolean[] confirmFlags = null;
	public Layout2 overlay = null;
	private int textAlign;
	public int cursorStyle;
	private int itemGap;
	public boolean autoClose;
	public boolean labelVisible;
	private int growStep;
	private int itemHeight;
	protected int visibleCount;
	protected int[][] itemBounds;
	private boolean editorOpen;
	public boolean wrapAround;
	public boolean hidden;
	public boolean relative;
	public boolean silent;
	protected int itemCount;
	protected int selectedIndex;
	public int labelOffset;
	public int marginTop;
	public int marginBottom;
	protected int scrollOffset;
	protected int orientation;
	protected int labelGap;
	private boolean sizeFixed;

	private int countNonNull()
	{
		int count = 0;
		if (items != null)
		{
			for (int k = 0; k < items.length; k++)
			{
				if (items[k] != null)
				{
					if (items[k] instanceof Element)
					{
						((Element)items[k]).visible = true;
					}
					count++;
				}
			}
		}
		return count;
	}

	private void fitToBounds()
	{
		int gameWidth = CurrentFrame.getScreenWidth();
		if (width > gameWidth)
		{
			int inset = width - insetLeft - insetRight;
			int maxWidth = gameWidth - 2;
			width = maxWidth;
			int residual = maxWidth - inset;
			// Shrinks width to screen width minus 2 while keeping the content width, splitting the
			// remaining inset in the old left:right ratio. Example: width 300, insets 10/30,
			// screen 200: content 260, width 198, residual -62, left -15, right -47. Insets summing
			// to 0 give no ratio: the left one is kept and the right takes the rest.
			if (insetLeft + insetRight != 0)
			{
				insetLeft = insetLeft * residual / (insetLeft + insetRight);
			}
			insetRight = residual - insetLeft;
		}
	}

	private void drawCursor(int x, int y, int height, Canvas2 g)
	{
		if (cursorStyle != -1)
		{
			int drawY = y + marginTop;
			int drawWidth = getWidth() - insetLeft - insetRight;
			int drawHeight = marginBottom + height;
			if (cursorStyle != 2)
			{
				drawY--;
				drawHeight++;
			}
			g.setMode(alignment);
			g.strokeRect(x, drawY, drawWidth, drawHeight);
			if (cursorStyle != 2 && cursorStyle != 4)
			{
				Icons.sprite3.setAlpha(127);
				g.drawTextureRegion(Icons.sprite3, x + drawWidth, y + (height - 7) / 2, 31, 0, 3, 7);
				if (cursorStyle == 1)
				{
					g.setStroke(1);
					g.drawTextureRegion(Icons.sprite3, x - 3, y + (height - 7) / 2, 31, 0, 3, 7);
					g.setStroke(0);
				}
				Icons.sprite3.setAlpha(255);
			}
		}
	}

	public int getRelativeIndex()
	{
		return getSelectedIndex() - scrollOffset;
	}

	public void clearSubmitted()
	{
		submittedIndex = -1;
	}

	public void onSelectionChanged()
	{
		if (caption != null && labels != null && selectedIndex >= 0)
		{
			caption.setText(labels[selectedIndex], true);
		}
		notifyListeners(2, selectedIndex);
	}

	/**
	 * Returns true while a repeat delay is still counting down in state 0, which makes update skip
	 * input; repeatCount never drops below zero.
	 */
	protected boolean tickRepeat()
	{
		boolean shouldUpdate = true;
		if (getState() == 0)
		{
			repeatCount--;
			if (repeatCount < 0)
			{
				repeatCount = 0;
			}
			shouldUpdate = repeatCount > 0;
		}
		return shouldUpdate;
	}

	public void submit()
	{
		submittedIndex = selectedIndex;
		if (!silent)
		{
			// The submit sound plays only for enabled items not flagged in confirmFlags; listeners
			// and autoClose run regardless.
			boolean flag = confirmFlags == null || !confirmFlags[submittedIndex];
			if (flag && !disabled[submittedIndex])
			{
				SePlayer.instance.playByName("se_submit2");
			}
		}
		notifyListeners(1, submittedIndex);
		if (autoClose)
		{
			hide();
		}
	}

	@Override
	protected void afterRelease()
	{
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] instanceof Element)
				{
					((Element)items[i]).release();
				}
			}
		}
	}

	public int getItemStep()
	{
		return itemHeight + itemGap;
	}

	/**
	 * Sizes every visible slot from the first non-null item only, so items of differing size may
	 * not fit.
	 */
	public void bringToFront(int visibleCount)
	{
		int maxItemWidth = 0;
		int maxItemHeight = 0;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null)
				{
					int item_w;
					int item_h;
					if (items[i] instanceof Element)
					{
						Element view = (Element)items[i];
						item_w = view.getWidth();
						item_h = view.getHeight();
					}
					else
					{
						String label = items[i].toString();
						item_w = UiTheme.font.textWidth(label);
						item_h = 0 + UiTheme.font.height();
					}
					maxItemWidth = item_w;
					maxItemHeight = item_h;
					break;
				}
			}
		}
		// With no usable item the slot falls back to ten reference characters wide and one font
		// line high.
		if (maxItemWidth == 0 && maxItemHeight == 0)
		{
			maxItemWidth = UiTheme.referenceCharWidth() * 10;
			maxItemHeight = UiTheme.font.height();
		}
		itemHeight = maxItemHeight;
		if (orientation == 0)
		{
			// Gaps appear only between slots, hence visibleCount - 1 of them.
			width = maxItemWidth * visibleCount + (visibleCount - 1) * itemGap + insetLeft + insetRight;
			height = maxItemHeight + insetTop + insetBottom;
		}
		else
		{
			width = maxItemWidth + insetLeft + insetRight;
			height = maxItemHeight * visibleCount + (visibleCount - 1) * itemGap + insetTop + insetBottom;
		}
		fitToBounds();
		this.visibleCount = visibleCount;
		itemBounds = new int[visibleCount][4];
	}

	public void layoutWithSize(int visibleCount, int itemWidth, int itemHeight)
	{
		this.itemHeight = itemHeight;
		width = insetLeft + itemWidth + insetRight;
		fitToBounds();
		// Width is fitted before the height is set, as only width is limited by the screen.
		height = itemHeight * visibleCount + itemGap * (visibleCount - 1) + insetTop + insetBottom;
		this.visibleCount = visibleCount;
		itemBounds = new int[visibleCount][4];
	}

	public void initWithDecor(int visibleCount, int itemWidth, Layout2 view, Element decor, int labelWidth)
	{
		headerView = decor;
		layout = view;
		initItems(items, 1);
		bringToFront(visibleCount);
		width = insetLeft + itemWidth + insetRight;
		fitToBounds();
		sizeFixed = true;
		if (labelWidth > 0)
		{
			caption = new TextLabel(38, labelWidth);
		}
	}

	public SelectList()
	{
	}

	public SelectList(int visibleCount, int orientation, Layout2 view, int cursorType)
	{
		this(null, visibleCount, orientation, 1, view, cursorType);
	}

	public SelectList(int orientation, Layout2 view, int cursorType)
	{
		this(null, orientation, 1, view, cursorType);
	}

	public SelectList(Object[] items, int visibleCount, int orientation, int growBy, Layout2 view, int cursorType)
	{
		textAlign = orientation;
		cursorStyle = cursorType;
		layout = view;
		initItems(items, 1);
		itemGap = growBy;
		bringToFront(visibleCount);
	}

	public SelectList(Object[] items, int orientation, int growBy, Layout2 view, int cursorType)
	{
		textAlign = orientation;
		cursorStyle = cursorType;
		layout = view;
		initItems(items, 1);
		itemGap = growBy;
		hideNow();
	}

	/**
	 * Despite its name, the second argument sets orientation; every constructor passes 1, so items
	 * start stacked vertically.
	 */
	private void initItems(Object[] items, int orientation)
	{
		this.items = items;
		if (items != null)
		{
			disabled = new boolean[items.length];
		}
		// disabled gets one slot per array entry, while itemCount counts only the non-null
		// entries.
		itemCount = countNonNull();
		this.orientation = orientation;
		growStep = 8;
		submittedIndex = -1;
		scrollOffset = 0;
		if (itemCount > 0)
		{
			selectedIndex = 0;
			onSelectionChanged();
		}
		else
		{
			selectedIndex = -1;
		}
		settle();
	}

	public SelectList(Object[] items, int orientation, int growBy, Layout2 view, int width, Element decor)
	{
		textAlign = orientation;
		headerView = decor;
		layout = view;
		initItems(items, 1);
		itemGap = growBy;
		bringToFront(items.length);
		this.width = width;
		sizeFixed = true;
	}

	public SelectList(Object[] items, int visibleCount, Layout2 view, int width, int cursorType)
	{
		cursorStyle = cursorType;
		layout = view;
		initItems(items, 1);
		bringToFront(visibleCount);
		this.width = width;
		sizeFixed = true;
	}

	public SelectList(Object[] items, int visibleCount, Layout2 view, Element decor, String[] labels)
	{
		headerView = decor;
		layout = view;
		initItems(items, 1);
		bringToFront(visibleCount);
		setLabels(labels);
	}

	public SelectList(Object[] items, Layout2 view)
	{
		layout = view;
		initItems(items, 1);
		hideNow();
	}

	public SelectList(Object[] items, Layout2 view, Element decor, String[] labels)
	{
		setItemsWithLabels(items, view, decor, labels);
	}

	public SelectList(Element[] items)
	{
		initItems(items, 1);
		visibleCount = itemCount;
		itemBounds = new int[visibleCount][4];
		relative = true;
	}

	public int getVisibleCount()
	{
		return visibleCount;
	}

	/** Measures the slots again from the current items, as setItems does. */
	public void refresh()
	{
		if (!sizeFixed)
		{
			bringToFront(visibleCount);
		}
	}

	/** Same as setSelectedIndex. */
	public void selectIndex(int index)
	{
		setSelectedIndex(index);
	}

	/** Selects the first item again. */
	public void resetSelection()
	{
		setSelectedIndex(0);
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void addItem(Object item)
	{
		insertItem(item, itemCount);
	}

	public void insertItem(Object item, int index)
	{
		if (items == null)
		{
			items = new Object[16];
			disabled = new boolean[16];
		}
		// index may equal itemCount (an append); when the array is full the growth step below
		// makes room for it. An index past itemCount is ignored.
		if (index <= itemCount)
		{
			if (itemCount >= items.length)
			{
				Object[] grown = new Object[items.length + growStep];
				boolean[] grownDisabled = new boolean[items.length + growStep];
				System.arraycopy(items, 0, grown, 0, items.length);
				System.arraycopy(disabled, 0, grownDisabled, 0, disabled.length);
				items = grown;
				disabled = grownDisabled;
			}
			if (index < itemCount)
			{
				// Shifts the tail one slot right so the new item lands at index without
				// overwriting.
				System.arraycopy(items, index, items, index + 1, itemCount - index);
				System.arraycopy(disabled, index, disabled, index + 1, itemCount - index);
			}
			items[index] = item;
			itemCount++;
			if (item instanceof Element)
			{
				((Element)item).visible = true;
			}
			// The first added item becomes selected so the list never holds items without a
			// selection.
			if (itemCount == 1)
			{
				selectedIndex = 0;
				scrollOffset = 0;
				onSelectionChanged();
			}
		}
	}

	public void clearItems()
	{
		// Clears contents but keeps the arrays, so later inserts reuse their capacity.
		for (int i = 0; i < itemCount; i++)
		{
			items[i] = null;
			disabled[i] = false;
		}
		itemCount = 0;
	}

	public void setCaption(String title)
	{
		caption.setText(title, true);
	}

	public void setItems(Object[] items)
	{
		this.items = items;
		if (items != null)
		{
			disabled = new boolean[items.length];
		}
		itemCount = countNonNull();
		if (!sizeFixed)
		{
			bringToFront(visibleCount);
		}
		submittedIndex = -1;
		if (itemCount > 0)
		{
			selectedIndex = 0;
			scrollOffset = 0;
			onSelectionChanged();
		}
		else
		{
			selectedIndex = -1;
		}
	}

	public void setItemsWithLabels(Object[] items, Layout2 view, Element decor, String[] labels)
	{
		headerView = decor;
		layout = view;
		initItems(items, 1);
		hideNow();
		setLabels(labels);
	}

	protected void setLabels(String[] labels)
	{
		if (labels != null)
		{
			this.labels = labels;
			if (selectedIndex >= 0)
			{
				if (caption == null)
				{
					caption = new TextLabel(38, labels);
				}
				caption.setText(labels[selectedIndex], true);
			}
		}
	}

	public void setSelectedIndex(int index)
	{
		// Any out-of-range index deselects to -1; listeners are told only when the value actually
		// changes.
		if (index < 0 || itemCount - 1 < index)
		{
			index = -1;
		}
		if (selectedIndex != index)
		{
			selectedIndex = index;
			onSelectionChanged();
		}
		else
		{
			selectedIndex = index;
		}
	}

	@Override
	protected void paint(Canvas2 g)
	{
		// Keeps the selection inside the visible window: with visibleCount 4 and selectedIndex 6,
		// scrollOffset becomes 3 so rows 3..6 show.
		if (selectedIndex < 0)
		{
			scrollOffset = 0;
		}
		else if (selectedIndex < scrollOffset)
		{
			scrollOffset = selectedIndex;
		}
		else if (selectedIndex >= scrollOffset + visibleCount)
		{
			scrollOffset = selectedIndex - visibleCount + 1;
		}
		if (layout != null)
		{
			layout.paintChild(this, g);
			if (itemCount > visibleCount && orientation == 1)
			{
				layout.decorate(visibleCount, itemCount, scrollOffset, this, g);
			}
		}
		// While sliding out along an axis whose edge code is 5, item contents are skipped and only
		// the frame is painted.
		boolean hiding = (getXEdge() == 5 && getState() == 1) || (getYEdge() == 5 && getState() == 2);
		if (!hiding)
		{
			int i;
			if (headerView != null)
			{
				headerView.posX = posX;
				headerView.posY = posY - headerView.getHeight() - labelOffset;
				headerView.draw(g);
			}
			if (footerView != null)
			{
				footerView.posX = posX + insetLeft;
				footerView.posY = posY + height + 2;
				footerView.draw(g);
			}
			if (!hidden || !SystemData.instance.ready || ScreenshotHandler.instance.forced)
			{
				if (caption != null && labelVisible && (getState() == 0 || getState() == 2))
				{
					// The caption is shown once it has text or a value, and hidden when the widget
					// hides or the caption empties.
					boolean empty = caption.toString().equals("") && caption.getContent() == null;
					if (!editorOpen && getState() != 2 && !empty)
					{
						caption.startShow();
						editorOpen = true;
					}
					else if (getState() == 2 && caption.getState() != 2 || editorOpen && empty)
					{
						caption.startHide();
						editorOpen = false;
					}
					caption.setPosition((UiTheme.contextWidth - caption.getWidth()) / 2, posY + getHeight() + labelGap);
					caption.draw(g);
				}
				if (items != null)
				{
					int drawX = posX + insetLeft;
					int drawY = posY + insetTop;
					// The loop also stops at itemCount and below zero, so a scroll window past the
					// end of a short list draws only the items that exist.
					for (i = scrollOffset; i < scrollOffset + visibleCount && i >= 0 && i < itemCount; i++)
					{
						int nextX = drawX;
						int centerY;
						itemBounds[i - scrollOffset][0] = drawX;
						itemBounds[i - scrollOffset][1] = drawY;
						itemBounds[i - scrollOffset][2] = getWidth() - insetLeft - insetRight;
						if (items[i] instanceof Element)
						{
							Element view = (Element)items[i];
							itemBounds[i - scrollOffset][3] = view.getHeight();
							int savedX = 0;
							int savedY = 0;
							if (relative)
							{
								// relative items are shifted by this widget's position only while drawn
								savedX = view.posX;
								savedY = view.posY;
								// Relative items keep their own offsets; the widget position is
								// added for drawing and hit bounds, then undone below so the
								// stored offsets never accumulate.
								itemBounds[i - scrollOffset][0] = nextX = (view.posX += posX);
								itemBounds[i - scrollOffset][1] = drawY = (view.posY += posY);
							}
							else if (textAlign == 1)
							{
								view.posX = drawX + (getWidth() - insetLeft - insetRight - view.getWidth()) / 2;
								view.posY = drawY;
							}
							else
							{
								view.posX = drawX;
								view.posY = drawY;
							}
							if (i == selectedIndex && !relative)
							{
								drawCursor(drawX, drawY, view.getHeight(), g);
							}
							view.draw(g);
							if (relative)
							{
								view.posX = savedX;
								view.posY = savedY;
							}
							centerY = drawY + view.getHeight() / 2;
							if (orientation == 0)
							{
								nextX += view.getWidth();
							}
							else
							{
								drawY += view.getHeight();
							}
						}
						else
						{
							itemBounds[i - scrollOffset][3] = UiTheme.font.height();
							if (i == selectedIndex)
							{
								drawCursor(drawX, drawY, UiTheme.font.height(), g);
							}
							String item = items[i].toString();
							int indent = 0;
							if (textAlign == 1)
							{
								indent = (getWidth() - insetLeft - insetRight - UiTheme.font.textWidth(item)) / 2;
							}
							if (disabled != null && disabled[i])
							{
								g.setMode(UiTheme.colorGray);
							}
							else
							{
								g.setMode(UiTheme.colorWhite);
							}
							g.drawString(item, drawX + indent, drawY + UiTheme.font.getMinWidth());
							centerY = drawY + UiTheme.font.height() / 2;
							if (orientation == 0)
							{
								nextX += UiTheme.font.textWidth(item);
							}
							else
							{
								drawY += UiTheme.font.height();
							}
						}
						if (i == selectedIndex && !relative)
						{
							if (cursorStyle == 0 || cursorStyle == 4)
							{
								int ax = drawX - 8;
								g.drawTextureRegion(Icons.sprite3, ax, centerY - 6, 24, 0, 7, 11);
							}
							else if (cursorStyle == 3)
							{
								// Cursor bob: the sine of a once-per-second phase, scaled by 3 and
								// clamped to 0..2, picks one of three 8-pixel-wide frames.
								int wave = (int)(MathUtil.sin(180L * (System.currentTimeMillis() % 1000L) / 1000L) * 3.0f);
								if (wave < 0)
								{
									wave = 0;
								}
								if (wave > 2)
								{
									wave = 2;
								}
								g.setStroke(5);
								g.drawTextureRegion(Icons.sprite3, drawX - 16, centerY - 4, 0 + 8 * wave, 0, 8, 15);
								g.setStroke(0);
							}
						}
						if (orientation == 0)
						{
							drawX = nextX + itemGap;
							continue;
						}
						drawY += itemGap;
						drawX = nextX;
					}
				}
			}
			if (overlay != null)
			{
				overlay.paintChild(this, g);
				if (itemCount > visibleCount && orientation == 1)
				{
					overlay.decorate(visibleCount, itemCount, scrollOffset, this, g);
				}
			}
		}
	}

	public Object getItem(int index)
	{
		if (index >= 0 && index < itemCount)
			return items[index];
		return null;
	}

	public void setTitleView(Element view)
	{
		caption.setContent(view);
	}

	public void resetItems(Object[] items)
	{
		this.items = items;
		if (items != null)
		{
			disabled = new boolean[items.length];
		}
		itemCount = countNonNull();
		hideNow();
		submittedIndex = -1;
		if (itemCount > 0)
		{
			selectedIndex = 0;
			onSelectionChanged();
		}
		else
		{
			selectedIndex = -1;
		}
	}

	@Override
	protected void update()
	{
		if (!tickRepeat())
		{
			if (InputState.instance.isSpecialTriggered())
			{
				if (cancelable)
				{
					notifyListeners(8, 0);
					SePlayer.instance.playByName("se_cancel2");
					notifyListeners(4, 0);
					hide();
				}
				else
				{
					notifyListeners(8, 0);
				}
			}
			else if (InputState.instance.isPressed(22))
			{
				notifyListeners(9, 0);
			}
			else
			{
				boolean activeHit = false;
				int startIndex = selectedIndex;
				if (!DebugFlags.showFps)
				{
					if (ButtonBar.showButtons && itemCount > 0)
					{
						for (int i = scrollOffset; i < scrollOffset + visibleCount; i++)
						{
							if (i >= 0 && i < itemCount)
							{
								int iBound[] = itemBounds[i - scrollOffset];
								if (InputSlot.hitTest(iBound))
								{
									activeHit = true;
									if (i != startIndex)
									{
										selectedIndex = i;
										PopupRenderer.addPopup(iBound[0], iBound[1], iBound[2], iBound[3]);
									}
									break;
								}
							}
						}
					}
				}
				else
				{
					activeHit = selectNextHit(startIndex);
				}
				if (!activeHit)
				{
					if (orientation == 0)
					{
						if (InputState.instance.getPressedSideAxis() != 0)
						{
							if (wrapAround)
							{
								selectedIndex += InputState.instance.getPressedSideAxis() * visibleCount;
							}
							notifyListeners(12, InputState.instance.getPressedSideAxis());
						}
					}
					else if (InputState.instance.getPressedForwardAxis() != 0)
					{
						if (wrapAround)
						{
							selectedIndex += InputState.instance.getPressedForwardAxis() * visibleCount;
						}
						notifyListeners(12, InputState.instance.getPressedForwardAxis());
					}
					// Page jumps clamp at the ends; the single-step move below wraps around
					// instead.
					if (selectedIndex < 0)
					{
						selectedIndex = 0;
					}
					else if (selectedIndex >= itemCount)
					{
						selectedIndex = itemCount - 1;
					}
				}
				if (itemCount > 0)
				{
					if (!activeHit)
					{
						if (orientation == 0)
						{
							selectedIndex += InputState.instance.getPressedForwardAxis();
						}
						else
						{
							selectedIndex += InputState.instance.getPressedSideAxis();
						}
					}
					// Wraps single steps: moving up from index 0 lands on itemCount - 1, moving
					// down from the last lands on 0.
					if (selectedIndex < 0)
					{
						selectedIndex = itemCount - 1;
					}
					else if (selectedIndex >= itemCount)
					{
						selectedIndex = 0;
					}
					if (selectedIndex != startIndex)
					{
						SePlayer.instance.playByName("se_cursor2");
						onSelectionChanged();
					}
					// Only the selected, enabled Element item holds focus; every other enabled
					// Element loses it each update.
					for (int i = 0; i < itemCount; i++)
					{
						if (items[i] instanceof Element && !disabled[i])
						{
							Element view = (Element)items[i];
							if (i == selectedIndex)
							{
								view.requestFocus();
								view.activate();
							}
							else
							{
								view.clearFocus();
							}
						}
					}
					// Submit requires the selected item to be enabled; itemCount > 0 here keeps
					// selectedIndex within disabled's range.
					if (InputState.instance.isMenuPressed() && !disabled[selectedIndex])
					{
						submit();
					}
				}
			}
		}
	}

	@Override
	public int getIndex()
	{
		// A submitted index at or past itemCount, after the list shrank, reads as no submission.
		if (itemCount > 0 && submittedIndex < itemCount)
			return submittedIndex;
		return -1;
	}

	public int getSelectedIndex()
	{
		if (itemCount > 0 && selectedIndex < itemCount)
			return selectedIndex;
		return -1;
	}

	@Override
	public Object getValue()
	{
		if (submittedIndex >= 0 && submittedIndex < itemCount)
			return items[submittedIndex];
		return null;
	}

	public Object getSelectedItem()
	{
		if (selectedIndex >= 0 && selectedIndex < itemCount)
			return items[selectedIndex];
		return null;
	}

	public void setHeaderView(Element view)
	{
		headerView = view;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public void setEnabled(int index, boolean enabled)
	{
		disabled[index] = !enabled;
	}

	@Override
	public void show()
	{
		enabled = true;
		super.show();
		// Showing again clears the previous submission so getIndex reports -1 until the next
		// confirm.
		submittedIndex = -1;
	}

	protected boolean selectNextHit(int startIndex)
	{
		if (ButtonBar.showButtons && itemCount > 0)
		{
			for (int i = scrollOffset; i < scrollOffset + visibleCount; i++)
			{
				if (i >= 0 && i < itemCount)
				{
					int iBound[] = itemBounds[i - scrollOffset];
					if (InputSlot.hitTest(iBound))
					{
						if (i != startIndex)
						{
							selectedIndex = i;
							PopupRenderer.addPopup(iBound[0], iBound[1], iBound[2], iBound[3]);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean requestFocus()
	{
		boolean success;
		if (super.requestFocus())
		{
			// Each successful focus starts a fresh input delay of repeatLimit updates.
			repeatCount = repeatLimit;
			success = true;
		}
		else
		{
			success = false;
		}
		return success;
	}

	@Override
	public void hide()
	{
		enabled = false;
		super.hide();
	}

	protected void settle()
	{
		if (orientation == 0)
		{
			itemGap = 8;
		}
		else
		{
			itemGap = 1;
		}
		labelGap = 2;
		if (layout != null)
		{
			// Alpha comes from the top 8 bits of the theme hash seed, giving a value in 0..255.
			setAlpha(UiTheme.getHashSeed() >>> 24);
			layout.apply(this);
		}
		labelVisible = true;
		setDuration(300);
		alwaysPaint = false;
		resetToStart();
	}

	/**
	 * Despite the name, this lays the widget out to hold every item at full size and makes all
	 * items visible.
	 */
	public void hideNow()
	{
		width = 0;
		height = 0;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null)
				{
					if (items[i] instanceof Element)
					{
						Element view = (Element)items[i];
						if (orientation == 0)
						{
							if (height < view.getHeight())
							{
								height = view.getHeight();
							}
							width += view.getWidth();
						}
						else
						{
							if (width < view.getWidth())
							{
								width = view.getWidth();
							}
							height += view.getHeight();
						}
					}
					else
					{
						String label = items[i].toString();
						if (orientation == 0)
						{
							if (height < UiTheme.font.height())
							{
								height = UiTheme.font.height();
							}
							width += UiTheme.font.textWidth(label);
						}
						else
						{
							if (width < UiTheme.font.textWidth(label))
							{
								width = UiTheme.font.textWidth(label);
							}
							height += UiTheme.font.height();
						}
					}
					// A gap is added before each non-null item past index 0, so a null at index 0
					// still yields a leading gap.
					if (i > 0)
					{
						if (orientation == 0)
						{
							width += itemGap;
						}
						else
						{
							height += itemGap;
						}
					}
				}
			}
		}
		width += insetLeft + insetRight;
		fitToBounds();
		height += insetTop + insetBottom;
		visibleCount = itemCount;
		itemBounds = new int[visibleCount][4];
	}

}
