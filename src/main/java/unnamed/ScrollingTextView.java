/*
 * Shows the lines of a TextBuffer wrapped to a column count and filtered by a flag mask, in a
 * window of visibleRows rows that scrolls and can carry a selection cursor. rebuildRows maps each
 * matching line to one or more rows, given as a char offset, a length and a source line, which
 * drawRows, adjustSelection and isSelectable then read. When compact and at most compactThreshold
 * rows are visible, settle renders the rows into a cached texture whose bright green is keyed
 * transparent; otherwise paint draws the rows directly. paint also reads touch slots: a press on
 * the hit box takes focus and dragging changes the visible row count. update moves the cursor or
 * scroll from the side axis and opens a SocialMenu for the selected line.
 */
package unnamed;

public class ScrollingTextView extends CaptionedWidget implements SelectionListener
{
	private Texture2 cachedImage;
	private Canvas2 cachedGraphics;
    private int columns;
    private int contentWidth;
    private int contentHeight;
    /**
     * Whether the cached texture was last prepared with the caption showing; settle redraws its
     * background when this differs from the current caption state.
     */
    private boolean shadowed;
    /**
     * Set once a drag has resized the view, so that the matching release does not switch tabs.
     */
    private boolean scrollFlag;
    /**
     * -1 has every bit set, so any line with a nonzero flag passes until a mask is set.
     */
    private int filterMode;
    /**
     * Index of the cursor row, or out of range for none.
     */
    private int cursorIndex;
    /**
     * Source line of the cursor row, or -1; kept across rebuilds so the selection survives
     * rewrapping.
     */
    private int selectedId;
    public boolean compact;
    private int compactThreshold;
    private SocialMenu pendingChild;
    private SpriteWidget cachedBox;
    public boolean hasOverlay;

	public boolean anchored;
	public boolean keepPosition;

	public boolean selectable;
	private Size font;
	private TextBuffer lines;
	private int rowCount;
	private int[] rowOffsets;
	private int[] rowLengths;
	private int[] rowSourceLines;
	private int scrollOffset;
	private int visibleRows;
	/**
	 * Id of the input slot that currently holds the view, or -1; while set, update ignores axis
	 * input.
	 */
	private int hoveredItem;
	public Group listener;
	private boolean highlightEnabled;
	private int rowGap;

	public ScrollingTextView(int columns, int visibleRows, int offset, Layout2 layout)
	{
		cachedImage = null;
		cachedGraphics = null;
		filterMode = -1;
		compactThreshold = 3;
		font = UiTheme.font;
		hoveredItem = -1;
		listener = null;
		highlightEnabled = false;
		rowGap = 1;
		setAlpha(255);
		setLayout(layout);
		if (layout == null)
			try
			{
				// A failure here keeps the theme font.
				font = Size.of(0x71100000, 8);
			}
			catch (Exception _ex) { }
		// Must follow the font choice, since the content width is columns times the width of "A"
		// in that font.
		bringToFront(columns);
		setVisibleRowCount(visibleRows);
		if (layout != null && (layout instanceof ChatSlotRenderer))
		{
			ChatSlotRenderer renderer = (ChatSlotRenderer) layout;
			renderer.alignment = 1;
			width = CurrentFrame.getScreenWidth();
			height = renderer.getRowHeight() + offset;
			insetBottom = 1;
			// Puts the content at the bottom of the slot: height 50, contentHeight 43 and
			// insetBottom 1 give insetTop 6.
			insetTop = height - insetBottom - contentHeight;
		}
		enabled = false;
	}

	public ScrollingTextView(int columns, int visibleRows, Layout2 layout, Size size)
	{
		cachedImage = null;
		cachedGraphics = null;
		filterMode = -1;
		compactThreshold = 3;
		font = UiTheme.font;
		hoveredItem = -1;
		listener = null;
		highlightEnabled = false;
		rowGap = 1;
		font = size;
		rowGap = 1;
		if ((layout instanceof ChatSlotRenderer))
			((ChatSlotRenderer) layout).alignment = 0;
		setAlpha(176);
		setLayout(layout);
		setDuration(300);
		setEdges(4, 2, 3, 0);
		// Runs after setEdges, so width includes the insets present at that point.
		bringToFront(columns);
		setVisibleRowCount(visibleRows);
		enabled = false;
	}

	private void drawRows(int x, int y, Canvas2 canvas)
	{
		if (!SystemData.instance.ready || ScreenshotHandler.instance.forced)
		{
			int rowY = font.getMinWidth() + y;
			int rowStep = font.getDefaultHeight() + rowGap;
			// Fewer rows than the window pushes the text down so it sits at the bottom: with 5
			// visible rows, 2 rows and a step of 10, rows start 30 lower.
			if (!anchored && rowCount < visibleRows)
				rowY += (visibleRows - rowCount) * rowStep;
			// Seeded from the row above the window so a continuation row at the top is still
			// indented.
			int prevLine = -1;
			if (scrollOffset > 0)
				prevLine = rowSourceLines[scrollOffset - 1];
			for (int row = scrollOffset; row < scrollOffset + visibleRows && row < rowCount; row++)
			{
				if (selectable && rowSourceLines[row] == selectedId)
				{
					if (isSelectable(row))
						canvas.setMode(UiTheme.colorHighlight);
					else
						canvas.setMode(UiTheme.colorDimGray);
					// The outline spans the whole column width, measured as columns times the
					// width of "A", not the row's own text.
					canvas.strokeRect(x - 1, rowY - font.getMinWidth() - 1, columns * font.measureWidth("A") + 1, font.getDefaultHeight() + 1);
				}
				// Continuation rows of a wrapped line are indented
				int indent;
				if (prevLine == rowSourceLines[row])
					indent = 12;
				else
					indent = 0;
				canvas.setSize(font);
				if (layout == null)
				{
					// Without a layout each row gets a half-transparent black copy one pixel to
					// the right, drawn before the row so the text sits on top.
					int shadowColor = Canvas2.argbColor(0, 0, 0, 128);
					lines.drawLineWithColor(x + indent + 1, rowY, rowOffsets[row], rowLengths[row], canvas, shadowColor);
				}
				lines.drawLine(x + indent, rowY, rowOffsets[row], rowLengths[row], canvas);
				canvas.setSize(UiTheme.font);
				rowY += rowStep;
				prevLine = rowSourceLines[row];
			}

		}
	}

	private void rebuildRows(int filter, int anchorRow, boolean keepSelection, int secondaryFilter)
	{
		if (lines == null)
			return;
		int oldFilter = filterMode;
		filterMode = filter;
		// Counting first sizes the arrays; countWrappedLines wraps by the same rule as the loop
		// below, so rowOffsets[row + 1] stays in range.
		rowCount = lines.countWrappedLines(columns, filterMode);
		rowOffsets = new int[rowCount];
		rowLengths = new int[rowCount];
		rowSourceLines = new int[rowCount];
		int row = 0;
		int cursorRow = -1;
		int targetRow = -1;
		// Split each matching line into rows that fit the column width
		for (int line = 0; line < lines.getLineCount(); line++)
		{
			if ((lines.getLineFlags(line) & filter) == 0)
				continue;
			// Ends as the first row of the last matching line at or before anchorRow.
			if (line <= anchorRow)
				cursorRow = row;
			// Lines sit at a fixed stride of the buffer width in its char array, so this is the
			// start of the line there.
			rowOffsets[row] = lines.getWidth() * line;
			rowSourceLines[row] = line;
			int used = 0;
			for (int ch = 0; ch < lines.getLineLength(line); ch++)
			{
				int w = MiscUtil.charWidth(lines.charAt(line, ch));
				// Wraps before a character that would overflow. With columns 5, a 12-character
				// line of width-1 characters gives rows of 5, 5 and 2.
				if (used + w > columns)
				{
					rowOffsets[row + 1] = rowOffsets[row] + rowLengths[row];
					row++;
					rowSourceLines[row] = line;
					used = 0;
				}
				used += w;
				rowLengths[row]++;
			}

			row++;
			targetRow = line;
		}

		// keepPosition leaves the scroll where it was and finds the selected line again, or puts
		// the cursor on the last row when none was set.
		if (keepPosition)
		{
			targetRow = scrollOffset;
			if (cursorIndex < 0)
				setCursor(rowCount - 1);
			else
				selectById(selectedId);
		}
		else
		{
			if (cursorRow >= 0)
				targetRow = cursorRow;
			setCursor(rowCount - 1);
		}
		setScrollOffset(targetRow);
		// Only when the filter is unchanged and overlaps secondaryFilter; the cursor moves back
		// one source line and the returned top is discarded.
		if (selectable && keepSelection && (filter & secondaryFilter) != 0 && filter == oldFilter)
			adjustSelection(-1, scrollOffset);
	}

	/**
	 * Moves the cursor one source line up or down and returns the scroll top that keeps it in
	 * view. In both directions the cursor lands on the last row of the neighboring line: up, it
	 * stops on the row just above the first row of the current line; down, it passes the current
	 * line's rows, then the next line's continuation rows.
	 */
	private int adjustSelection(int direction, int top)
	{
		if (direction == 0 || cursorIndex < 0 || cursorIndex >= rowCount)
			return top;
		int sourceLine = -1;
		int row = cursorIndex;
		if (direction < 0)
		{
			while (row > 0 && (sourceLine < 0 || rowSourceLines[row - 1] == sourceLine))
			{
				row--;
				if (sourceLine < 0 && rowSourceLines[row] != selectedId)
					sourceLine = rowSourceLines[cursorIndex];
			}
			if (top > row)
				top = row;
		}
		if (direction > 0)
		{
			while (row < rowCount - 1 && (sourceLine < 0 || rowSourceLines[row + 1] == rowSourceLines[row]))
			{
				row++;
				if (sourceLine < 0 && rowSourceLines[row] != selectedId)
					sourceLine = rowSourceLines[cursorIndex];
			}
			int visibleCount = rowCount - top;
			if (visibleCount > visibleRows)
				visibleCount = visibleRows;
			// Example: top 10, 5 visible rows, cursor reaching row 16 gives top 12, so the cursor
			// is the bottom visible row.
			if (row >= top + visibleCount)
				top = row - visibleCount + 1;
		}
		setCursor(row);
		return top;
	}

	private void setCursor(int i)
	{
		cursorIndex = i;
		if (i >= 0 && i < rowCount)
			selectedId = rowSourceLines[i];
		else
			selectedId = -1;
	}

	/**
	 * Falls back to the last row; otherwise takes the first row of source line i.
	 */
	private void selectById(int i)
	{
		setCursor(rowCount - 1);
		for (int row = 0; row < rowCount; row++)
		{
			if (i != rowSourceLines[row])
				continue;
			setCursor(row);
			break;
		}
	}

	/**
	 * Clamps to 0 through rowCount - visibleRows, and to 0 when fewer rows than the window: 20
	 * rows, 5 visible, offset 18 gives 15.
	 */
	private void setScrollOffset(int offset)
	{
		scrollOffset = offset;
		if (scrollOffset < 0 || rowCount < visibleRows)
			scrollOffset = 0;
		else
		if (rowCount - scrollOffset < visibleRows)
			scrollOffset = rowCount - visibleRows;
		// The compact mode re-renders the cache on each scroll change; outside it any cached
		// texture is freed.
		if (compact && visibleRows <= compactThreshold)
			settle();
		else
		if (cachedImage != null)
		{
			cachedGraphics.end();
			cachedGraphics = null;
			cachedImage.delete();
			cachedImage = null;
			GameEngine.runGcIfAllowed();
		}
	}

	private boolean isSelectable(int i)
	{
		int line = rowSourceLines[i];
		// Highlight-flagged lines and lines whose value equals PlayerActor.counter2 cannot open
		// the menu.
		return !lines.hasHighlight(line) && lines.getLineValue(line) != PlayerActor.counter2;
	}

	/**
	 * Keeps the cached texture in step with the view: it reuses the texture while its size
	 * matches, otherwise deletes and recreates it, and drops it when no rows are visible. The
	 * background is redrawn only for a new texture or a caption change; the content rectangle and
	 * rows are drawn on every call.
	 */
	private void settle()
	{
		if (width <= 0 || height <= 0)
			return;
		int changed;
		if (cachedImage != null && cachedImage.getTexWidth() == width && cachedImage.getTexHeight() == height)
		{
			changed = 0;
		}
		else
		{
			if (cachedImage != null)
			{
				cachedGraphics.end();
				cachedImage.delete();
			}
			GameEngine.runGcIfAllowed();
			if (visibleRows <= 0)
			{
				cachedImage = null;
				cachedGraphics = null;
				return;
			}
			cachedImage = Texture2.create(width, height);
			cachedGraphics = cachedImage.getCanvas();
			changed = 1;
		}
		if (changed != 0 || enabled4 && caption != null && !shadowed || (!enabled4 || caption == null) && shadowed)
		{
			cachedGraphics.setMode(UiTheme.colorBrightGreen);
			cachedGraphics.strokeRect(0, 0, cachedImage.getTexWidth(), cachedImage.getTexHeight());
			if ((layout instanceof ChatSlotRenderer))
			{
				ChatSlotRenderer renderer = (ChatSlotRenderer) layout;
				// The renderer draws at screen coordinates, so translating by the view's position
				// puts it at the texture origin.
				cachedGraphics.setTranslation(-posX, -posY);
				renderer.drawSlots(this, cachedGraphics);
				cachedGraphics.setTranslation(0, 0);
			}
		}
		cachedGraphics.setMode(UiTheme.colorBrightGreen);
		if (contentWidth > 0 && contentHeight > 0)
			cachedGraphics.strokeRect(insetLeft, insetTop, contentWidth, contentHeight);
		drawRows(insetLeft, insetTop, cachedGraphics);
		cachedImage.setTransparentColor(UiTheme.colorBrightGreen);
		cachedImage.setTransparent(true);
	}

	/**
	 * Changing the columns rewraps the whole buffer, then scrolls to the last row, clamped by
	 * setScrollOffset.
	 */
	public void bringToFront(int i)
	{
		columns = i;
		contentWidth = font.measureWidth("A") * i;
		width = contentWidth + insetLeft + insetRight;
		if (lines != null)
		{
			setLines(lines);
			setScrollOffset(lines.countWrappedLines(columns, filterMode) - 1);
		}
	}

	public void rebuild(int filter, boolean keepSelection, int anchor)
	{
		if (lines != null)
			rebuildRows(filter, lines.getLineCount() - 1, keepSelection, anchor);
	}

	public void setLines(TextBuffer newLines)
	{
		setLinesAt(newLines, 0);
	}

	public void setLinesAt(TextBuffer lines, int anchor)
	{
		this.lines = lines;
		rebuildRows(filterMode, anchor, false, -1);
	}

	@Override
	public void onEvent(Element source, int code, int arg)
	{
		// Code 5 from the open menu removes and releases it from the group it was added to.
		if (source == pendingChild && code == 5)
		{
			listener.removeAndRelease(pendingChild);
			pendingChild = null;
		}
	}

	public void setHighlightEnabled(boolean enabled)
	{
		highlightEnabled = enabled;
	}

	public void refresh(boolean keepSelection, int anchor)
	{
		rebuild(filterMode, keepSelection, anchor);
	}

	@Override
	protected void paint(Canvas2 canvas)
	{
		if (visibleRows == 0)
			return;
		if (ButtonBar.showButtons)
		{
			int[] rect = getIndex();
			if (rect != null)
			{
				int[] box = new int[4];
				// The hit rect is relative to the view; the copy is shifted to screen coordinates
				// for hit tests.
				System.arraycopy(rect, 0, box, 0, box.length);
				box[0] += posX;
				box[1] += posY;
				// The hit box sprite is created once and registered both as a child and as a bar
				// button.
				if (cachedBox == null)
				{
					cachedBox = new SpriteWidget(-1, rect[2], rect[3]);
					cachedBox.setPosition(rect[0], rect[1]);
					cachedBox.relativePosition = true;
					addChildren(new SpriteWidget[] {
						cachedBox
					});
					ButtonBar.addButton(cachedBox);
				}
				// Drops the hold when the slot that took it no longer exists.
				if (hoveredItem >= 0 && InputSlot.findById(hoveredItem) == null)
				{
					hoveredItem = -1;
					enabled = false;
					clearFocus();
				}
				for (int i = 0; i < InputSlot.getSlots().length; i++)
				{
					InputSlot slot = InputSlot.getSlots()[i];
					if (slot.changed)
					{
						if (slot.pressed && !GameScreen2.instance.isActive())
							if (hoveredItem < 0 && MiscUtil.containsPoint(slot.pressX, slot.pressY, box))
							{
								hoveredItem = slot.id;
								scrollFlag = false;
								enabled = true;
								requestFocus();
								PopupRenderer.addPopup(box[0], box[1], box[2], box[3]);
							} else
							if (UiTheme.isWideScreen && !GameEngine.isIOS && UiSettings.instance.scrollRate == 0 && slot.kind == 0)
								if (slot.pressX < (CurrentFrame.getScreenWidth() - UiTheme.rowHeight) / 2)
									velocityX = CurrentFrame.getScreenWidth() - UiTheme.rowHeight - width - 1 - posX2;
								else
									velocityX = 1 - posX2;
						if (slot.released && MiscUtil.containsPoint(slot.releaseX, slot.releaseY, box) && !scrollFlag)
							GameScreen2.instance.nextTab();
						// Dragging resizes the number of visible rows
						if (hoveredItem == slot.id && slot.held)
						{
							// Rows that fit between the finger and the content bottom: bottom 200,
							// holdY 150 and step 10 give 5, clamped to 1 through 15.
							int newVisible = -(slot.holdY - (posY + height - insetBottom)) / (font.getDefaultHeight() + rowGap);
							if (newVisible <= 0)
								newVisible = 1;
							if (newVisible > 15)
								newVisible = 15;
							if (newVisible != visibleRows)
							{
								UiSettings.instance.textSpeed = newVisible;
								setVisibleRowCount(newVisible);
								// Keeps the resized view's bottom one pixel above the screen
								// bottom.
								posY = posY2 = (CurrentFrame.getScreenHeight() - height) - 1;
								scrollFlag = true;
							}
						}
					}
				}

			}
		}
		// Outside press handling, scrollRate 0 leaves velocityX alone, 2 with highlighting on
		// targets the right side, and any other value targets x = 1.
		if (UiTheme.isWideScreen && !GameEngine.isIOS)
			if (UiSettings.instance.scrollRate == 0)
				;
			else
			if (UiSettings.instance.scrollRate == 2 && highlightEnabled)
				velocityX = CurrentFrame.getScreenWidth() - UiTheme.rowHeight - width - 1 - posX2;
			else
				velocityX = 1 - posX2;
		if (compact && visibleRows <= compactThreshold)
		{
			if (layout != null)
				((ChatSlotRenderer) layout).drawFrame(this, canvas);
			if (SystemData.instance.ready)
				settle();
			canvas.drawTexture(cachedImage, posX, posY);
			// drawRows is skipped while ready is set, so ready is cleared around a second settle
			// to render the rows into the texture; the image drawn above comes from the previous
			// settle.
			if (SystemData.instance.ready)
			{
				SystemData.instance.ready = false;
				settle();
				SystemData.instance.ready = true;
			}
		} else
		{
			if (layout != null)
				layout.paintChild(this, canvas);
			if (rowCount > 0)
				drawRows(posX + insetLeft, posY + insetTop, canvas);
		}
		if (hasOverlay && layout != null)
			layout.decorate(visibleRows, rowCount, scrollOffset, this, canvas);
		if ((!SystemData.instance.ready || SystemData.instance.displayMode == 0) && enabled4 && caption != null)
		{
			canvas.setMode(captionColor);
			// The caption sits 4 pixels below the top, offset by gap from the left.
			canvas.drawString(caption, posX + gap, posY + 4 + font.getMinWidth());
		}
	}

	public void setVisibleRowCount(int count)
	{
		visibleRows = count;
		// Rows plus the gaps between them: font height 10, rowGap 1 and 4 rows give 43.
		contentHeight = font.getDefaultHeight() * count + rowGap * (count - 1);
		height = contentHeight + insetTop + insetBottom;
		if (lines != null)
			setScrollOffset(lines.countWrappedLines(columns, filterMode) - 1);
	}

	@Override
	protected void update()
	{
		// Keyboard or axis input is ignored while a touch slot holds the view.
		if (hoveredItem < 0)
		{
			int start = scrollOffset;
			int next;
			if (selectable && rowCount > 0)
			{
				next = adjustSelection(InputState.instance.getPressedSideAxis(), start);
				if (InputState.instance.isMenuPressed() && isSelectable(cursorIndex))
				{
					int value = lines.getLineValue(selectedId);
					String text = lines.getLineText(selectedId);
					String body = lines.getLineBody(selectedId);
					pendingChild = new SocialMenu(2);
					// The listener group defaults to this view, and the menu reports back through
					// onEvent.
					pendingChild.setListener((SelectionListener) this);
					if (listener == null)
						listener = this;
					listener.add(pendingChild);
					pendingChild.showMenu(value, text, body);
				}
			} else
			{
				// Without a selection the axis scrolls by rows, clamped the same way as
				// setScrollOffset.
				next = start + InputState.instance.getPressedSideAxis();
				if (next < 0 || rowCount < visibleRows)
					next = 0;
				else
				if (rowCount - next < visibleRows)
					next = rowCount - visibleRows;
			}
			// Skipping an unchanged offset avoids re-rendering the compact cache.
			if (next != scrollOffset)
				setScrollOffset(next);
		}
	}

	/** Sets locked: the view keeps enabled and focus while it animates out. */
	public void lock()
	{
		locked = true;
	}

	/** Clears locked. */
	public void unlock()
	{
		locked = false;
	}

	/** Same as setFilterMode: shows only the lines whose flags match. */
	public void updateFlags(int flags)
	{
		setFilterMode(flags);
	}

	/** The layout that draws the rows. */
	public Layout2 getSlotRenderer()
	{
		return layout;
	}

	public void setFilterMode(int i)
	{
		// Set before the rebuild, so rebuildRows sees the filter as unchanged.
		filterMode = i;
		refresh(false, -1);
	}

	@Override
	public void release()
	{
		super.release();
		// The texture and its canvas are freed after the superclass release.
		if (cachedImage != null)
		{
			cachedGraphics.end();
			cachedGraphics = null;
			cachedImage.delete();
			cachedImage = null;
		}
	}

	@Override
	public void setCaption(String text, int color)
	{
		super.setCaption(text, color);
		// settle runs before shadowed is updated, so it sees the mismatch and redraws the
		// background with the new caption state.
		if (enabled4 && text != null && !shadowed)
		{
			settle();
			shadowed = true;
		} else
		if ((!enabled4 || text == null) && shadowed)
		{
			settle();
			shadowed = false;
		}
	}
}
