package unnamed;

/**
 * <p> The <code>Group</code> class is a container for widgets to manage their layout and focus.
 * It maintains a list of child widgets. 
 * Panels may be nested inside other panels as well.
 * 
 * <p> Panels manage the focus of the child widgets within the panel. 
 * 
 * <p> All widgets within a panel are released when the panel is released.
 */
public class Group extends ObservableView {
  
  /**
   * The number of widgets in list.
   */
  protected int count;

  /**
   * The number of additional items to allocate when increasing the size of the list.
   */
  private int growth;

  /**
   * Internal list of widgets in this panel.
   */
  protected Element[] children;

  /**
   * Dummy list of widgets for iterating safely.
   */
  private Element[] scratch;

  /**
   * Constructor. Creates a new panel.
   */
  public Group() {
    // Starts with 8 slots and grows by 4.
    this(8, 4);
  }

  /**
   * Constructor. Creates a new panel with the specified allocation parameters.
   * 
   * @param size0
   *          the initial number of widgets to allocate in the widget list buffer.
   * @param growth0
   *          the number of additional widgets to allocate when the list is full.
   */
  public Group(int size0, int growth0) {
    enabled = true;
    growth = growth0;
    children = new Element[size0];
    // scratch always matches the length of children and is reallocated whenever children grows.
    scratch = new Element[children.length];
  }
  
  // -------------------------------------------------------------------------
  // Private methods:
  // -------------------------------------------------------------------------
  
  /**
   * Rearranges the z-ordering of the views such that 
   * the last focused view will have top-most z-ordering.
   */
  private void bringToFront(int index) {
    // The last used slot is the top of the z-order and is searched first for focus.
    if (index < count - 1) {
      // -- Moves the view to the end of the list.
      Element view = children[index];
      // Shifts the later entries one slot to the left.
      System.arraycopy(children, index + 1, children, index, children.length - index - 1);
      children[count - 1] = view;
    }
  }

  /**
   * clean up the constituents.
   * @see #release()
   */
  protected void afterRelease() {}

  // -------------------------------------------------------------------------
  // Focus management:
  // -------------------------------------------------------------------------
  
  /**
   * Gets whether this panel has focus. If this panel has focus -- 
   * which implies that none of its children is focused -- 
   * then it may process events. 
   * 
   * @return true if this panel has focus and may process events; false otherwise.
   */
  public boolean isFocused() {
    // Has focus if none of the children is focusable.
    return isSelfFocused() && findTopFocusable() == null;
  }

  /**
   * Gets the number of child widgets within this panel's container.
   * @return the number of child widgets.
   */
  public int getChildCount() {
    return count;
  }

  /**
   * Recursively searches for and returns the current child focused widget.
   * 
   * @return the focused child widget; null if no child focused.
   */
  public Element findFocusTarget() {

    // -- Searches through the children for the widget with focus:
    for(int i = count - 1; i >= 0; i--) {
      Element view = children[i];

      // Panels are tested by their own focus, because Panel.isFocused is false while a child holds
      // focus.
      if (view instanceof Group) {
        // -- Recursively finds focused child for child panels.
        Group panel = (Group) view;
        if (panel.isSelfFocused()) {
          if (panel.isFocused()) {
            return view;
          } else {
            view = panel.findFocusTarget();
            if (view != null) {
              return view;
            }
          }
        }
      } else if (view.isFocused()) {
        return view;
      }
    }
    
    // -- Attempts to set focus to a focusable sub-child:
    Element view = null;
    // If nothing is focused, the topmost child that accepts focus gets it, descending into panels.
    for(int i = count - 1; i >= 0; i--) {
      view = children[i];
      if (view.requestFocus()) {
        if (view instanceof Group) {
          return ((Group) view).findFocusTarget();
        }
        return view;
      }
    }

    return null;
  }

  /**
   * Locates the top-most focused child of this panel. If none is focused,
   * focus is requested on the children from the top down.
   * 
   * @return the top-most child widget with focus; null if none applicable.
   */
  public Element findTopFocusable() {
    // -- Determines which of the children has focus and finds the appropriate view:
    for(int i = count - 1; i >= 0; i--) {
      // Null slots are skipped.
      if (children[i] != null) {
        if (children[i] instanceof Group) {
          if (((Group) children[i]).isSelfFocused()) {
            return children[i];
          }
        } else {
          if (children[i].isFocused()) {
            return children[i];
          }
        }
      }
    }
    
    // -- Attempts to set focus on any of the children:
    Element view = null;
    // Focus is offered from the top of the z-order downward; the first child to accept wins.
    for(int i = count - 1; i >= 0; i--) {
      if (children[i] != null) {
        if (children[i].requestFocus()) {
          view = children[i];
          break;
        }
      }
    }

    return view;
  }
  
  // -------------------------------------------------------------------------
  // Tree management:
  // -------------------------------------------------------------------------

  public boolean isSelfFocused() {
    // The plain view focus, ignoring the children.
    return super.isFocused();
  }

  /**
   * Releases all children from this panel's widget list.
   */
  protected void releaseChildren() {
    // Children are released but remain in the list.
    for(int i = 0; i < count; i++) {
      children[i].release();
    }
  }

  /**
   * Removes a child widget to this panel without releasing it.
   * @param view the child widget to remove.
   */
  public void remove(Element view) {
    // Removes every occurrence of the view.
    while(true) {
      int index = findIndex(view);
      if (index == -1) {
        break;
      }
      removeAt(index);
    }
  }

  public void insert(Element view, int index0) {
    if (index0 <= count) {
      // When full, the list grows by growth slots.
      if (count >= children.length) {
        Element[] children2 = new Element[children.length + growth];
        System.arraycopy(children, 0, children2, 0, children.length);
        children = children2;
        scratch = new Element[children.length];
      }

      // Shifts entries up to make room at index0.
      if (index0 < count) {
        System.arraycopy(children, index0, children, index0 + 1, count - index0);
      }

      children[index0] = view;
      count++;
      // Sets the parent; no previous parent is updated.
      view.parent = this;

    }
  }

  // -------------------------------------------------------------------------
  // View overrides:
  // -------------------------------------------------------------------------

  protected void paint(Canvas2 graphics) {}

  // Passes the tick on to the focused child; updates the panel itself when no child has focus.
  public void tick() {
    // Only the topmost focused child receives the tick, so input goes down one path. The panel
    // updates only when no child takes focus.
    if (super.isFocused()) {
      Element view = findTopFocusable();
      if (view != null) {
        // Tail recursively calls the focused child widget.
        view.tick();
      } else {
        // The panel is made visible before its own update.
        visible = true;
        update();
      }
    }
  }

  /**
   * Draws the panel and all of its children. Child widgets are displayed in the 
   * order of their z-ordering such that the last focused child will be displayed in
   * front of the other children.
   *  
   * @param graphics the graphics context to use in painting.
   */
  public void draw(Canvas2 graphics) {
    if (visible) {
      // The panel's own paint is skipped when offscreen, but its children are still drawn.
      if (alwaysPaint || findTopFocusable() == null) {
        if (posX + width >= 0 && posY + height >= 0 && posX <= Screen.getScreenWidth() && posY <= Screen.getScreenHeight()) {
          paint(graphics);
        }
      }
      drawChildren(graphics);
    }
  }

  // -------------------------------------------------------------------------
  // Child widget management:
  // -------------------------------------------------------------------------

  /**
   * Adds a child widget to the end of this panel's list.
   * 
   * @param view the new widget to add.
   */
  public void add(Element view) {
    insert(view, count);
  }

  /**
   * Same as add: adds a child widget to the end of this panel's list.
   *
   * @param view the new widget to add.
   */
  public void addChild(Element view) {
    add(view);
  }

  /** Same as add: the new widget goes on top of the others. */
  public void push(Element view) {
    add(view);
  }

  /**
   * Gets the top-most child in the z-order (the last one in the list).
   * @return the top child; null if the panel is empty.
   */
  public Element getTop() {
    return (count == 0) ? null : children[count - 1];
  }

  public int indexOf(Element view) {
    for(int i = 0; i < count; i++) {
      if (children[i] == view) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Draws all children into the current graphics context.
   * 
   * @param graphics
   *          the graphics context to use in painting.
   */
  protected void drawChildren(Canvas2 graphics) {
        // Copy of the list, so children may be added or removed while drawing.
        System.arraycopy(children, 0, scratch, 0, children.length);

        for(int i = 0; i < scratch.length; i++) {
          if (scratch[i] == null) {
            continue;
          }

          Element view = scratch[i];
            int x = 0, y = 0;

            if (view.relativePosition && view.keepOnScreen) {
              // A keepOnScreen view that overflows the right edge is pulled back, and placed above
              // or below the panel depending on where it sits.
              if (getX() + view.getX() + view.getWidth() > Screen.getScreenWidth()) {
                view.setX(Screen.getScreenWidth() - 2 - view.getWidth()
                    - getX());
                if (view.getY() + view.getWidth() / 2 < height / 2) {
                  view.setY(-2 - view.getHeight());
                } else {
                  view.setY(2 + height);
                }
              }
            }

            if (view.relativePosition) {
              x = view.getX();
              y = view.getY();
              // Relative positions become absolute for drawing and are restored afterward, so the
              // stored values stay relative.
              view.setX(posX + x);
              view.setY(posY + y);
            }
            view.draw(graphics);

            if (view.relativePosition) {
              view.setX(x);
              view.setY(y);
            }
        }
        // Clears scratch so it holds no references between frames.
        for(int i = 0; i < scratch.length; i++) {
          scratch[i] = null;
        }
  }

  /**
   * Disposes of any resources held by this panel, which includes its child widgets. 
   * This method should be called when finished with this panel.
   */
  public void release() {
    super.release();

    // -- Releases all child widgets:
    releaseChildren();

    // -- clean up the constituents for specified Panel class.
    afterRelease();
  }

  /**
   * Removes a child widget to this panel and releases it.
   * @param view the child widget to remove.
   */
  public void removeAndRelease(Element view) {
    while(true) {
      int index = findIndex(view);
      if (index == -1) {
        break;
      }
      removeAndReleaseAt(index);
    }
  }

  /** set focused and visible, as self not child. */
  public void show() {
    visible = true;
    requestFocus();
  }

  /**
   * Finds the index position of the specified view widget. 
   * @param view the view widget to match against in the list.
   * @return the index position; -1 if not found.
   */
  public int findIndex(Element view) {
    for(int i = 0; i < count; i++) {
      if (children[i] == view) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the focus to the specified child. This resets the focus on all other children.
   * The focused child is moved to the top of the internal z-ordered list. 
   * Sub-panels likewise pass the focus change on to their children.
   * 
   * @param view the view to focus.
   * @return true if the specified child has focus; false otherwise.
   */
  public boolean focusChild(Element view) {
    boolean focused = false;
    int upwards = -1;

    for(int i = count - 1; i >= 0; i--) {
      if (children[i] == null) {
        continue;
      }

      if (children[i] == view) {
        if (view instanceof Group) {
          // An already focused child stays focused; otherwise focus is requested.
          focused = ((Group) view).isSelfFocused() ? true : view.requestFocus();
        } else {
          focused = view.isFocused() ? true : view.requestFocus();
        }

        upwards = focused ? i : upwards;

      } else {
        // All other children, and their subtrees, lose focus.
        children[i].clearFocus();
        if (children[i] instanceof Group) {
          ((Group) children[i]).focusChild(view);
        }
      }
    }

    if (focused) {
      // The newly focused child moves to the end of the list, the top of the z-order.
      bringToFront(upwards);
    }
    return focused;
  }
  
  /**
   * Gets the child widget located at the specified index position.
   * @param index the index position of the child widget to retrieve.
   * @return the child widget reference; null if out of range.
   */
  public Element getChild(int index) {
    // Only the upper bound is checked; a negative index throws.
    return (index >= count) ? null : children[index];
  }

  /**
   * Removes the widget element at the specified index position.
   * @param index the index position to remove.
   * @see #remove(Element)
   */
  public void removeAt(int index) {
    children[index].parent = null;

    // -- Removing this view from the display list:
    System.arraycopy(children, index + 1, children, index, children.length - index - 1);
    // The vacated last slot is cleared.
    children[count - 1] = null;
    count--;
  }

  /**
   * Removes the widget element at the specified index position and releases it.
   * @param index the index position to remove.
   * @see #removeAt(int)
   */
  public void removeAndReleaseAt(int index) {
    // Released while still attached, before removal.
    children[index].release();
    removeAt(index);
  }

  /**
   * Forces a focus change for the widget on the specified index.
   * @param index the index of the widget to set focus to.
   */
  public void focusChildAt(int index) {
    focusChild(children[index]);
  }

}
