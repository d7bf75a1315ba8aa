package unnamed;

/**
 * A labelled box whose index steps between minIndex and maxIndex by step. It shows either the
 * number or one of items, with arrows left and right (orientation 0) or above and below.
 */
public class Spinner extends ObservableView {

  /**
   * Arrow sizes; they depend on the orientation.
   */
  private int arrowLength, arrowThickness;

  /**
   * Index of selected item.
   */
  private int index;

  /**
   * min and max position of selected item.
   */
  public int minIndex, maxIndex;
  
  /**
   * label of spinner.
   */
  private String label;

  /**
   * Orientation of the spinner: 0 is horizontal, any other value vertical.
   */
  private int orientation;

  /**
   * stepping per press. 
   */
  private int step;

  /**
   * If true the index is clamped at minIndex and maxIndex instead of wrapping around.
   */
  public boolean wrapAround;

  private Object[] items = null;
  
  /**
   * Shows the value together with the maximum, like 4/5.
   */
  private boolean showTotal;

  private int boxWidth, boxHeight;
  
  /**
   * selected and focusing
   */
  public boolean selected;

  private int animTime;
  
  /**
   * Constructor for Spinners that display a number, optionally with its maximum like:<br>
   * [8/99]
   * 
   * @param label
   * @param width
   *          width of the label in characters.
   * @param boxWidth
   * @param index
   *          selected position.
   * @param minIndex
   *          min position.
   * @param maxIndex
   *          max position
   * @param step
   *          stepping per press.
   * @param orientation
   * @param maxLength
   */
  public Spinner(String label, int width, int boxWidth, int index, int minIndex, int maxIndex, int step, int orientation,
      int maxLength) {
    // Width is given in characters and converted to pixels, e.g. 10 characters at a reference
    // width of 6 gives 60 px. The maximum is not shown.
    this(label, Colors.referenceCharWidth()*width, boxWidth, index, minIndex, maxIndex, step, orientation, maxLength, false);
  }

  /**
   * Constructor for Spinners that display a number, optionally with its maximum like:<br>
   * [8/99]
   * 
   * @param label
   * @param width pixels
   * @param boxWidth
   * @param index
   * @param minIndex
   * @param maxIndex
   * @param step stepping per press.
   * @param orientation
   * @param maxLength
   * @param showTotal show the maximum in the spinner. This doubles the box width. 
   */
  public Spinner(String label, int width, int boxWidth, int index, int minIndex, int maxIndex, int step, int orientation,
      int maxLength, boolean showTotal) {
    this.label = label;
    this.index = index;
    this.minIndex = minIndex;
    this.maxIndex = maxIndex;
    this.step = step;
    this.orientation = orientation;
    this.showTotal = showTotal;
    
    setArrowSizes(orientation);
    
    // With showTotal the box must hold "value/max", which is maxLength digits twice plus the
    // slash, e.g. maxLength 2 gives 5 units.
    int units = showTotal ? 1+maxLength*2 : maxLength;
    this.boxWidth = units * Colors.referenceCharWidth();
    boxHeight = Colors.font.getHeight();
    // A negative width sizes the label area to the label text.
    if (width >= 0) {
      this.width = width;
    } else {
      this.width = Colors.font.stringWidth(label);
    }
    // A negative boxWidth keeps the computed size and adds room for the arrows. An explicit
    // boxWidth is used as is, without arrow space.
    if (boxWidth >= 0) {
      this.boxWidth = boxWidth;
    } else {
      expandForArrows(orientation);
    }
    // The box sits at the right end, so the total width is the label area plus the box.
    this.width += this.boxWidth;
    height = boxHeight;

    enabled = true;
  }

  /**
   * Constructor for Spinners that display a list of options, either views or strings.
   * 
   * @param label
   * @param width
   *          Characters - not measured in pixels
   * @param boxWidth
   * @param items list of objects of optional selections.
   * @param index selected index.
   * @param orientation 0 for horizontal, otherwise vertical.
   */
  public Spinner(String label, int width, int boxWidth, Object[] items, int index, int orientation) {
    this.label = label;
    this.items = items;
    this.index = index;
    this.minIndex = 0;
    this.maxIndex = items.length - 1;
    this.step = 1;
    this.orientation = orientation;
    
    setArrowSizes(orientation);

    // The box grows to fit the widest and tallest item. An empty items array leaves a zero-size
    // box and maxIndex -1.
    for (int i = 0; i < items.length; i++) {
      int w, h;
      if (items[i] instanceof Element) {
        Element v = (Element) items[i];
        w = v.getWidth();
        h = v.getHeight();
      } else {
        String str = items[i].toString();
        w = Colors.font.stringWidth(str);
        h = Colors.font.getHeight();
      }
      if (this.boxWidth < w)
        this.boxWidth = w;
      if (boxHeight < h)
        boxHeight = h;
    }

    // An explicit boxWidth replaces the measured width, but the measured height is kept.
    if (boxWidth >= 0) {
      this.boxWidth = boxWidth;
    } else {
      expandForArrows(orientation);
    }
    if (width >= 0) {
      this.width = Colors.referenceCharWidth() * width;
    } else {
      this.width = Colors.font.stringWidth(label);
    }
    this.width += this.boxWidth;
    height = boxHeight;

    enabled = true;
  }

  /**
   * Horizontal arrows are 7 px long and 11 px thick; vertical ones swap the two.
   */
  private void setArrowSizes(int orientation) {
    if (orientation == 0) {
      arrowLength = 7;
      arrowThickness = 11;
    } else {
      arrowLength = 11;
      arrowThickness = 7;
    }
  }

  /**
   * Horizontal adds one arrow on each side, 14 px of width. Vertical makes the box at least one
   * arrow wide and adds 22 px of height for the arrows above and below.
   */
  private void expandForArrows(int orientation) {
    if (orientation == 0) {
      boxWidth += arrowLength * 2;
    } else {
      if (boxWidth < arrowLength)
        boxWidth = arrowLength;
      boxHeight += arrowThickness * 2;
    }
  }

  /**
   * Sets the selected index.
   * 
   * @param index0
   *          The new index.
   */
  public void setIndex(int index0) {
    // Clamps rather than wraps, and notifies no listener and plays no sound.
    if (index0 < minIndex) {
      index0 = minIndex;
    } else if (index0 > maxIndex) {
      index0 = maxIndex;
    }
    index = index0;
  }

  /**
   * Paints this widget on the specified graphics context.
   * @param graphics the graphics context to use in painting.
   */
  @Override
  protected void paint(Canvas2 graphics) {
    int rotate=0;
    if (isFocused()) {
      // bobbing animation of the arrows.
      rotate = - (int) (4.0F * GameMath.sin(animTime % 500 * 180 / 500));
    } else {
      // Resetting makes the bobbing start from rest when focus returns.
      animTime = 0;
    }

    int x2 = posX + width;
    int y = posY;
    
    if (label != null) {
      graphics.setMode(Colors.colorWhite);
      graphics.drawString(label, posX, y + (Colors.font.getAscent() + (height - Colors.font.getHeight()) / 2));
    }
    int x, w, h;
    if (orientation == 0) {
      int offset = (boxHeight - arrowThickness) / 2;
      PopupRenderer.drawSpinner(animTime, x2 - boxWidth, posY + offset, boxWidth, graphics);
      // The content area lies between the arrows: it starts after the left arrow and loses both
      // arrow lengths of width.
      x = x2 - (boxWidth - arrowLength);
      w = boxWidth - arrowLength * 2;
      h = boxHeight;
    } else {
      int offset = (boxWidth - arrowLength) / 2;
      graphics.setStroke(4);
      graphics.drawTextureRegion(Icons.sprite3, x2 - boxWidth + offset, posY - rotate, 24, 0, 7, 11);
      graphics.setStroke(6);
      graphics.drawTextureRegion(Icons.sprite3, x2 - boxWidth + offset, posY + height - arrowThickness + rotate, 24, 0, 7, 11);
      graphics.setStroke(0);
      x = x2 - boxWidth;
      // The content area starts below the top arrow and loses both arrow thicknesses of height.
      y += arrowThickness;
      w = boxWidth;
      h = boxHeight - arrowThickness * 2;
    }
    
    // draw enclose box.
    if (selected && isFocused()) {
      graphics.setMode(Colors.colorHighlight);
      // The highlight frame is inset 4 px inside each arrow.
      graphics.strokeRect(x+4, y, boxWidth-(arrowLength+4)*2, height);
    }


    graphics.setMode(Colors.colorWhite);

    if (items != null) {
      if (items[index] instanceof Element) {
        Element v = (Element) items[index];
        // An item view is forced visible and re-centred every frame, so any position set on it
        // elsewhere is overwritten.
        v.visible = true;
        int offsetX = (w - v.width)/2;
        int offsetY = (h - v.height)/2;
        v.posX = x + offsetX;
        v.posY = y + offsetY;
        v.draw(graphics);
      } else {
        String str = String.valueOf(items[index]);
        graphics.drawString(str, x + (w - Colors.font.stringWidth(str)) / 2, y + ((h - Colors.font.getHeight()) / 2) + Colors.font.getAscent());
      }
    } else {
      String str = String.valueOf(index);
      if (showTotal) {
        // For example, index 4 with maxIndex 5 shows "4/5".
        str = str + "/" + maxIndex;
      }
      graphics.drawString(str, x + (w - Colors.font.stringWidth(str)) / 2, y + ((h - Colors.font.getHeight()) / 2) + Colors.font.getAscent());
    }
    
    // Resets if the sum overflows after a long time in focus.
    animTime += Game2.frameInterval;
    if (animTime < 0) {
      animTime = 0;
    }
  }
  
  public void selectIndex(int index) {
    setIndex(index);
  }

  /**
   * Updates the stepper state.
   */
  @Override
  protected void update() {
    int oldIndex = index;
    // Horizontal spinners read the forward axis and vertical ones the side axis. The move is a
    // multiple of step.
    int a = orientation == 0 ? 
        Input.instance.getPressedForwardAxis() :
        Input.instance.getPressedSideAxis();
    if (ButtonBar.showButtons) {
      int x = posX + width - boxWidth;
      for (int i = 0; i < InputSlot.getSlots().length; i++) {
        InputSlot slot = InputSlot.getSlots()[i];
        if (slot.released) {
          // A released touch inside the box counts only in horizontal orientation: the left half
          // steps down, the right half steps up. The first matching slot ends the search.
          if (x  <= slot.releaseX && slot.releaseX <= x + boxWidth) {
            if (posY <= slot.releaseY && slot.releaseY <= posY + height) {
              if (orientation == 0) {
                if (slot.releaseX < x + boxWidth/2) {
                  a = -1;
                } else {
                  a = 1;
                  x = x + boxWidth/2;
                }
                PopupRenderer.addPopup(x, posY, boxWidth/2, height);
              }
              break;
            }
          }
        }
      }
    }
    // Past either end, a true wrapAround clamps to that end; otherwise the index jumps to the
    // other end, e.g. range 0..9 stepping down from 0 gives 9.
    index += a * step;
    if (wrapAround) {
      if (index < minIndex) {
        index = minIndex;
      } else if (index > maxIndex) {
        index = maxIndex;
      }
    } else {
      if (index < minIndex) {
        index = maxIndex;
      } else if (index > maxIndex) {
        index = minIndex;
      }
    }
    // Sound and event 3 fire only when the index really changed.
    if (index != oldIndex) {
      SePlayer.instance.playByName("se_cursor2");
      notifyListeners(3, 0);
    }
    // The selected item view gets focus and a tick so it can handle input itself.
    if (items != null && items[index] instanceof Element) {
      Element v = (Element) items[index];
      v.requestFocus();
      v.tick();
    }
  }

  /**
   * Gets the selected index.
   * 
   * @return The selected index value.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Returns the selected index of this <code>Spinner</code>.
   * @return the selected index.
   */
  public int getSelectedIndex() {
    return index;
  }

  /**
   * Returns the current value of this <code>Spinner</code>: its selected index.
   * @return the selected index.
   */
  public int getValue() {
    return index;
  }
}
