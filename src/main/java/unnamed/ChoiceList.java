/*
 * Draws a scrollable, framed list of text choices with a scrollbar and a selection marker. It
 * moves the selection from key input. handleEvent changes selectedIndex, then shifts scrollOffset
 * so the selection stays inside the visibleRows window that update draws. isActive turns false
 * when a closing key is pressed. All constructors set the same defaults before building items, and
 * width is recomputed from the text whenever items are replaced.
 */
package unnamed;

import java.util.Vector;

public class ChoiceList extends BaseScene
{
  public int x;
  public int y;
  public boolean visible;
  int visibleRows;
  public String text;
  public ChoiceEntry[] items;
  public int selectedIndex;
  int scrollOffset;
  int width;
  public boolean wrapAround;
  static Size font;
  /**
   * The height of one row, one pixel more than the font's default height, shared by every list.
   */
  static final int lineHeight;
  String title;
  public Object data;
  public int backKey;
  protected boolean active;

  static
  {
    font = Size.empty();
    lineHeight = font.getDefaultHeight() + 1;
  }

  /**
   * Leaves items unset, so a subclass must build them before the list is drawn or handled.
   */
  protected ChoiceList()
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
  }

  public ChoiceList(final int _visibleRows)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    initItems(_visibleRows, new String[0]);
  }

  /**
   * Despite the parameter names, the first value becomes visibleRows and the second is the number
   * of blank items.
   */
  public ChoiceList(final int _count, int visibleRows)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    initBlankItems(_count, visibleRows);
  }

  public ChoiceList(final int _count, ChoiceEntry[] items)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    initItems(_count, new String[0]);
    setItems(items);
  }

  public ChoiceList(final int _count, Object[] items)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    ChoiceEntry[] entries = new ChoiceEntry[items.length];
    int i = 0;
    while (i < items.length)
    {
      Object item = items[i];
      // Each item's text comes from its toString, so a null element throws NullPointerException.
      entries[i] = new ChoiceEntry(item.toString(), item);
      ++i;
    }
    initItems(_count, new String[0]);
    setItems(entries);
  }

  public ChoiceList(final int _count, String[] items)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    initItemsCount(_count, items, items.length);
  }

  public ChoiceList(String[] arg1)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    // Shows every given string, with as many visible rows as there are strings.
    initPanel(arg1, arg1.length);
  }

  public ChoiceList(String[] _visibleRows, final int arg2)
  {
    text = "";
    wrapAround = true;
    visible = true;
    backKey = -1;
    active = true;
    // Copies the first arg2 strings and shows arg2 rows; an arg2 larger than the array makes
    // System.arraycopy throw IndexOutOfBoundsException.
    initPanel(_visibleRows, arg2);
  }

  protected void initBlankItems(final int _visibleRows, final int _count)
  {
    String[] loc_2 = new String[_count];
    GeneralUtil.fillArray(loc_2, "");
    initItems(_visibleRows, loc_2);
  }

  protected void initItems(final int _visibleRows, final String[] arg2)
  {

    items = new ChoiceEntry[arg2.length];
    int loc_1 = 0;
    while (loc_1 < arg2.length)
    {
      items[loc_1] = new ChoiceEntry(arg2[loc_1]);
      ++loc_1;
    }
    visibleRows = _visibleRows;
    updateWidth();
  }

  protected void initItemsCount(final int _visibleRows, final String[] arg2, final int _count)
  {
    String[] loc_2 = new String[_count];
    System.arraycopy(arg2, 0, loc_2, 0, _count);
    initItems(_visibleRows, loc_2);
  }

  public void setItemsFromVector(final Vector arg1)
  {
    ChoiceEntry[] loc_1 = new ChoiceEntry[arg1.size()];
    // Vector.copyInto throws ArrayStoreException if an element is not a ChoiceEntry.
    arg1.copyInto(loc_1);
    setItems(loc_1);
  }

  @Override
  public void update(GameEngine engine)
  {
    if (visible)
    {
      Canvas2 graphics = engine.currentLayer;
      int margin = 6;
      int borderSize = 3;
      int bodyX = x;
      int bodyY = y;
      int bodyWidth = width;
      // The height covers the visible rows plus margin, plus one more line and border when there
      // is a title; 4 rows of 12 pixels with a title give 48 + 6 + 12 + 3 = 69.
      int bodyHeight = visibleRows * lineHeight + margin + (title != null ? lineHeight + borderSize : 0);
      graphics.setMode(Canvas2.colorById(7));
      graphics.strokeRect(bodyX, bodyY, bodyWidth - 1, bodyHeight - 1);
      graphics.setMode(Canvas2.colorById(0));
      graphics.drawEllipse(bodyX, bodyY, bodyWidth - 1, bodyHeight - 1);
      if (items.length > 0)
      {
        // scrollbar track and thumb along the right edge
        int trackHeight = visibleRows * bodyHeight / items.length;
        // The thumb is scaled by visibleRows / items.length, capped at the body height and at
        // least 5 pixels. With 4 rows, 10 items and height 54, it is 4 * 54 / 10 = 21.
        int thumbHeight = Math.max(5, trackHeight > bodyHeight ? bodyHeight : trackHeight);
        int thumbOffset = bodyY;
        if (items.length - visibleRows > 0)
        {
          // The thumb moves in proportion to scrollOffset over its largest value. With height 54,
          // thumb 21, 10 items and 4 rows, scrollOffset 6 places it 33 pixels down, at the bottom.
          // The guard avoids dividing by zero when everything fits.
          thumbOffset = bodyY + (bodyHeight - thumbHeight) * scrollOffset / (items.length - visibleRows);
        }
        graphics.setMode(Canvas2.colorById(0));
        graphics.strokeRect(bodyX + bodyWidth - (borderSize + 1), bodyY, borderSize, bodyHeight);
        graphics.setMode(Canvas2.colorById(7));
        graphics.strokeRect(bodyX + bodyWidth - (borderSize + 1), thumbOffset + 1, borderSize, thumbHeight - 2);
      }
      int textX = bodyX + margin;
      int textY = bodyY + borderSize;
      if (title != null)
      {
        int titleY = textY + font.getMinWidth();
        graphics.setMode(Canvas2.colorById(0));
        graphics.drawString(title, textX + 0, titleY);
        textY += lineHeight + 1;
        graphics.setMode(Canvas2.colorById(0));
        graphics.fillRect(textX - 0, textY, width + 0, textY);
        textY += 2;
      }
      int lineY = textY + font.getMinWidth();
      graphics.setMode(Canvas2.colorById(0));
      int maxRow = scrollOffset + visibleRows;
      for (int visibleIndex = 0; visibleIndex < visibleRows; ++visibleIndex)
      {
        int itemIndex = scrollOffset + visibleIndex;
        // Stops early when the last page has fewer items than visibleRows.
        if (itemIndex >= items.length)
        {
          break;
        }
        // Item text is indented 12 pixels, leaving room for the marker drawn at textX on the
        // selected row.
        graphics.drawString(items[itemIndex].text, textX + 12, lineY);
        if (itemIndex == selectedIndex)
        {
          graphics.drawString("\uff86\uff71", textX, lineY);
        }
        lineY += lineHeight;
      }
    }
  }

  @Override
  public void handleEvent(GameEngine engine, InputState input)
  {
    // With a back key set, the special trigger closes the list and skips the navigation below.
    if (backKey >= 0 && input.isSpecialTriggered())
    {
      active = false;
    }
    else
    {
      if (backKey >= 0 && input.isPressed(backKey))
      {
        active = false;
        return;
      }
      // Key 23 always closes the list, with or without backKey.
      if (input.isPressed(23))
      {
        active = false;
        return;
      }
      // Single steps with keys 17 and 19 wrap between first and last item whatever wrapAround is.
      if (input.isPressed(17))
      {
        selectedIndex -= 1;
        if (selectedIndex < 0)
        {
          selectedIndex = items.length - 1;
        }
      }
      else if (input.isPressed(19))
      {
        selectedIndex += 1;
        if (selectedIndex >= items.length)
        {
          selectedIndex = 0;
        }
      }
      else if (!input.isPressed(18) || !wrapAround)
      {
        if (input.isPressed(16) && wrapAround)
        {
          selectedIndex -= visibleRows;
          if (selectedIndex < 0)
          {
            selectedIndex = 0;
          }
        }
      }
      else
      {
        selectedIndex += visibleRows;
        if (selectedIndex >= items.length)
        {
          selectedIndex = items.length - 1;
        }
      }
      // Keeps the selection in view. With 4 rows and scrollOffset 0, moving to index 5 gives
      // scrollOffset 5 - 3 = 2.
      if (selectedIndex < scrollOffset)
      {
        scrollOffset = selectedIndex;
      }
      if (selectedIndex > scrollOffset + visibleRows - 1)
      {
        scrollOffset = selectedIndex - (visibleRows - 1);
      }
      // An empty list leaves selectedIndex at -1 after a step up; this keeps scrollOffset from
      // going negative.
      if (scrollOffset < 0)
      {
        scrollOffset = 0;
      }
    }
  }

  public void setItems(ChoiceEntry[] arg1)
  {
    items = arg1;
    updateWidth();
  }

  protected void initPanel(String[] _visibleRows, final int arg2)
  {
    initItemsCount(arg2, _visibleRows, arg2);
  }

  /**
   * Gives the y just below the selected row, measured from the top of the list: y 10, lineHeight
   * 12 and index 2 give 46.
   */
  public int selectedY()
  {
    return y + (selectedIndex + 1) * lineHeight;
  }

  public boolean isSelected(String arg1)
  {
    // A null argument matches any selection as long as the list is not empty.
    return items.length > 0 && (arg1 == null || items[selectedIndex].text.equals(arg1));
  }

  public boolean selectedStartsWith(String arg1)
  {
    return items.length > 0 && items[selectedIndex].text.startsWith(arg1);
  }

  public String getSelectedText()
  {
    // Throws if the list is empty or selectedIndex is out of range; hasSelection checks this.
    return items[selectedIndex].text;
  }

  public ChoiceEntry getSelectedItem()
  {
    return items[selectedIndex];
  }

  public boolean hasSelection()
  {
    // Checks both bounds. An empty list gives false.
    return selectedIndex >= 0 && selectedIndex < items.length;
  }

  public void updateWidth()
  {
    width = 0;
    if (title != null)
    {
      // Every display-width unit counts as 6 pixels, and the widest of title and items wins.
      width = Math.max(width, GeneralUtil.displayWidth(title) * 6);
    }
    int index = 0;
    while (index < items.length)
    {
      width = Math.max(width, GeneralUtil.displayWidth(items[index].text) * 6);
      ++index;
    }
    // The extra 24 pixels cover the marker indent and the scrollbar; a widest text of display
    // width 4 gives 48.
    width += 24;
  }

  @Override
  public boolean isActive()
  {
    return active;
  }
}
