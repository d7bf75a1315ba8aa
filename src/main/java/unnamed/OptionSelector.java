/*
 * Shows one option from an array of strings or views, with spinner arrows on either side, and
 * steps through the options in a loop. Each frame, update picks a step of -1, 0 or 1 from the
 * forward axis or from a touch release on an arrow, then wraps the selected index. It also records
 * the step in lastMove and notifies listeners with event 10. paint draws whatever option that
 * index points at, centred between the insets, and runs the arrow animation while the selector has
 * focus.
 */
package unnamed;

/**
 * Options list.
 */
public class OptionSelector extends SelectList {

  /**
   * Color applied when not focused and the cursor style is 4.
   */
  private final int arrowColor = Canvas2.argbColor(0, 18, 56, 127);

  /**
   * paint and update index options with this value directly, so it must stay within
   * 0..options.length-1 whenever options is non-null.
   */
  private int selected;

  /**
   * Animation time.
   */
  private int scrollOffset2;
  
  /**
   * Always show arrows (also when only one option is available).
   */
  public boolean alwaysShowArrows;
  
  public int textOffsetY = 2;
  public int barOffsetY = 2;
  
  public int arrowInsetLeft = 5;
  public int arrowInsetRight = 7;

  /**
   * Updated by every update call, including 0 when nothing moved; fitToBounds reads it back.
   */
  private int lastMove = 0; // -1, 0, 1

  private Object[] options;

  public OptionSelector() {
    super();
  }

  /**
   * Creates a new selector for the given options.
   * @param options0 the options array (strings or GameView)
   * @param width the width
   * @param layout the panel layout
   * @param id the widget ID
   * @param user the user value
   */
  public OptionSelector(Object[] options0, int width, Layout2 layout, int id,
      int user) {
    super(null, width, layout, id, user);
    options = options0;
  }

  public int countNonNull() {
    return selected;
  }

  public int fitToBounds() {
    return lastMove;
  }

  @Override
  protected void paint(Canvas2 graphics) {
    super.paint(graphics);
    if (options == null) return;
    
    // Losing focus restarts the arrow animation from zero.
    if (!isFocused()) {
      if (cursorStyle == 4) {
        setAlignment(arrowColor);
      }
      scrollOffset2 = 0;
    } else {
      setAlignment(Colors.colorHighlight);
    }

    if (options[selected] instanceof Element) {
      Element v = (Element) options[selected];
      // Centres the view between the insets: with width 100, insets 4 and 4 and a view 40 wide, it
      // lands at posX + 4 + 26.
      v.posX = posX + insetLeft + (width - insetLeft - insetRight - v.width)/2;
      v.posY = posY + textOffsetY;
      v.draw(graphics);
    } else {
      graphics.setMode(Colors.colorWhite);
      String text = (String) options[selected];
      int optionWidth = Colors.font.stringWidth(text);
      graphics.drawString(text, posX + insetLeft + (width - insetLeft - insetRight - optionWidth) / 2,
          posY + textOffsetY + Colors.font.getAscent());
    }

    // A single option gets no arrows unless alwaysShowArrows is set.
    if (alwaysShowArrows || options.length > 1) {
      PopupRenderer.drawSpinner(scrollOffset2, posX + arrowInsetLeft, posY
          + barOffsetY, width - arrowInsetLeft - arrowInsetRight, graphics);
    }
    scrollOffset2 += Game2.frameInterval;
    // Resets the timer if adding frame intervals overflows it into negatives.
    if (scrollOffset2 < 0)
      scrollOffset2 = 0;
  }

  @Override
  protected void update() {
    int a;
    if (options != null && options.length > 1) {
      a = Input.instance.getPressedForwardAxis();
      // Touch hit testing runs only when the buttons are shown and no key step was pressed this
      // frame.
      if (ButtonBar.showButtons && a == 0) {
        int w = width - arrowInsetLeft - arrowInsetRight;
        int arrowWidth2 = Math.min(arrowInsetLeft, arrowInsetRight);
        int arrowWidth = 12+arrowWidth2*2;
        int t = 0;
        if (getLayout() instanceof FramedPanel) {
          FramedPanel panel = (FramedPanel) getLayout();
          t += panel.getTopHeight();
        }
        int h = insetTop + t;
        int offsetXB = 0==arrowWidth2 ? 0 : arrowInsetLeft-arrowWidth2;
        int offsetXF = 0==arrowWidth2 ? 0 : arrowInsetRight-arrowWidth2;
        int rightXB = posX + offsetXB;
        // With insets 5 and 7 and width 100, arrowWidth is 22, the back box spans posX..posX+22
        // and the forward box spans posX+76..posX+98.
        int rightXF = posX + arrowInsetLeft + w-12-arrowWidth2;
        int y = posY - t;

        // The first released slot inside either box sets the step; the break keeps a second slot
        // from adding another.
        for (int i = 0; i < InputSlot.getSlots().length; i++) {
          InputSlot slot = InputSlot.getSlots()[i];
          if (slot.released) {
            int x = slot.releaseX;
            int y2 = slot.releaseY;
            if (y <= y2 && y2 <= y + h) {
              if (rightXB <= x && x <= rightXB + arrowWidth) {
                a--;
                PopupRenderer.addPopup(rightXB, y, arrowWidth, h);
                break;
              } else if (rightXF <= x && x <= rightXF + arrowWidth) {
                a++;
                PopupRenderer.addPopup(rightXF, y, arrowWidth, h);
                break;
              }
            }
          }
        }
      }
    } else {
      a = 0;
    }

    lastMove = a;
    if (a != 0) {
      selected += a;
      // Wraps around both ends: with 3 options, stepping back from 0 gives 2 and stepping forward
      // from 2 gives 0.
      if (selected < 0) {
        selected = options.length - 1;
      } else if (selected >= options.length) {
        selected = 0;
      }
      notifyListeners(10, selected);
      SePlayer.instance.playByName("se_cursor2");
    } else {
      // When there is no step, input goes to the parent list's handling.
      super.update();
    }
  }

  /** Same as countNonNull: the selected option index. */
  public int getTab() {
    return selected;
  }

  public void resetSelection() {
    setSelected(0);
  }

  /** True while the selector is visible. */
  public boolean isShown() {
    return visible;
  }

  public void setOptions(Object[] options0) {
    options = options0;
    // Each new option set starts at the first entry and notifies listeners.
    setSelected(0);
  }

  public void setSelected(int index) {
    selected = index;
    notifyListeners(10, selected);
  }

}
