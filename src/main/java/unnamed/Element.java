package unnamed;

/**
 * Abstract base class for all user interface components.
 */
public abstract class Element {
  
  /**
   * The absolute x position in pixels. 
   */
  public int posX;
  
  /**
   * The absolute y position in pixels. 
   */
  public int posY;
  
  /**
   * The view's width in pixels.
   */
  public int width;
  
  /**
   * The view's height in pixels.
   */
  public int height;
  
  /**
   * Blank space (in pixels) to add to the top of this view between the drawable area and the specified bounds.
   */
  public int insetTop;
  
  /**
   * Blank space (in pixels) to add to the bottom of this view between the drawable area and the specified bounds.
   */
  public int insetBottom;
  
  /**
   * Blank space (in pixels) to add to the left side of this view between the drawable area and the specified bounds.
   */
  public int insetLeft;
  
  /**
   * Blank space (in pixels) to add to the right side of this view between the drawable area and the specified bounds.
   */
  public int insetRight;
  
  /**
   * True if the view is enabled; false otherwise. 
   * When disabled the widget cannot get focus;
   * Note that controlling this property is different from setting the <code>visible</code> property.
   */
  public boolean enabled;
  
  /**
   * True if the view is visible; false otherwise. When invisible the widget cannot be drawn.
   */
  public boolean visible;
  
  /**
   * General purpose tag. Unused - available for application use.
   */
  public int tag;
  
  /**
   * General purpose data. Unused - available for application use.
   */
  public Object data;
  
  /**
   * True if the position is relative to the parent panel; false otherwise.
   */
  public boolean relativePosition;
  
  /**
   * keep widget on the screen. (for popup use.)
   */
  public boolean keepOnScreen;
  
  private boolean focused;
  
  /**
   * Color built from the color components and the alpha of argb.
   */
  private int rgb = Colors.colorShadow; 
  
  /**
   * Color components and alpha packed as ARGB.
   */
  private int argb = 0xa0141d37; 

  /**
   * The parent layout used to display this view.
   */
  protected Layout2 layout = null;

  /**
   * The parent panel for this view.
   */
  public Group parent = null;

  /**
   * If true a panel paints itself even while one of its children has focus.
   */
  public boolean alwaysPaint = true;
  
  /**
   * Returns true if this view is currently focused.
   * 
   * @see #clearFocus()
   * @see #requestFocus()
   */
  public boolean isFocused() {
    // Focus counts only while the view is visible and enabled, though the flag itself is kept.
    return visible && enabled ? focused : false;
  }
  
  public void clearFocus() {
    focused = false;
  }

  /**
   * Gets the current view's width.
   * @return the view's width in pixels.
   */
  public int getWidth() {
    return width;
  }
  
  /**
   * Gets the current view's height.
   * @return the view's height in pixels.
   */
  public int getHeight() {
    return height;
  }
  
  /**
   * Gets the current view's x position.
   * @return the view's x position in pixels.
   */
  public int getX() {
    // An AnimatedWidget keeps its position in posX2 and posY2 instead.
    return (this instanceof AnimatedWidget) ? 
        ((AnimatedWidget) this).posX2 : posX;
  }
  
  /**
   * Gets the current view's y position.
   * @return the view's y position in pixels.
   */
  public int getY() {
    return (this instanceof AnimatedWidget) ? 
        ((AnimatedWidget) this).posY2 : posY;
  }
  
  /**
   * Gets the color, including the alpha.
   * @return the color.
   * @see #setColor(int)
   */
  public int getRgb() {
    return rgb;
  }

  /**
   * Gets the alpha value, 0 to 255.
   */
  public int getAlpha() {
    // The unsigned shift gives 0..255 even for alpha values above 127.
    return (argb>>>24);
  }
  
  /**
   * Gets the associated layout.
   * @return the current layout.
   * @see #setLayout(Layout2)
   */
  public Layout2 getLayout() {
    return layout;
  }
  
  /**
   * Sets the associated layout.
   * @param layout0 the layout to use to display this widget.
   */
  public void setLayout(Layout2 layout0) {
    layout = layout0;
    if (layout != null) {
      // Gets the bounds from the specified layout.
      insetTop = layout.bounds[0];
      insetBottom = layout.bounds[1];
      insetLeft = layout.bounds[2];
      insetRight = layout.bounds[3];
    }
  }
  
  // -------------------------------------------------------------------------
  // Abstract and implementable methods:
  // -------------------------------------------------------------------------
  
  /**
   * Paints the current view. All visible content is drawn here. 
   * 
   * @param graphics the graphics context to use in painting.
   */
  protected abstract void paint(Canvas2 graphics);
  
  /**
   * Called during an update loop; updates the view if it has focus.
   */
  public void tick() {
    if (isFocused()) {
      update();
    }
  }

  /**
   * Sets the color components, keeping the current alpha.
   */
  public void setRgb(int r, int g, int b) {
    int a = argb>>>24;
    // Keeps the alpha byte and replaces the color bits. r, g and b are not masked, so they must be
    // within 0..255.
    argb &= 0xff000000;
    argb = argb | (r << 16) | (g << 8) | (b << 0);
    rgb = Canvas2.argbColor(r, g, b, a);
  }

  public void draw(Canvas2 graphics) {
    if (visible) {
      paint(graphics);
    }
  }

  // -------------------------------------------------------------------------
  // Overridable methods:
  // -------------------------------------------------------------------------
  
  /**
   * Updates the widget state. Called when this view has focus.
   * Derived classes can implement this method to update the state of their widgets.
   */
  protected void update() {
    // May optionally be implemented be sub-classes.
  }
 
  /**
   * Releases resources and cleans up this view. 
   */
  public void release() {
    if (layout != null) {
      layout.reset();
    }
  }
  
  // -------------------------------------------------------------------------
  // Setters for simple properties:
  // -------------------------------------------------------------------------

  /**
   * Sets the current view's x position.
   * @param x the new x position in pixels.
   */
  public void setX(int x) {
    if (this instanceof AnimatedWidget) {
      ((AnimatedWidget) this).posX2 = x;
    } else {
      posX = x;
    }
  }

  /**
   * Sets the current view's y position.
   * @param y the new y position in pixels.
   */
  public void setY(int y) {
    if (this instanceof AnimatedWidget) {
      ((AnimatedWidget) this).posY2 = y;
    } else {
      posY = y;
    }
  }

  /**
   * Sets the color components from an RGB value, keeping the current alpha.
   */
  public void setColor(int optionColor) {
    int a = argb>>>24;
    argb &= 0xff000000;
    argb |= 0x00ffffff & optionColor;
    rgb = Canvas2.argbColor(optionColor>>16&255, optionColor>>8&255, optionColor
        >>0&255, a);
  }
  

  /**
   * 255=opaque.
   * 0 = transparent.
   * @param a the alpha value.
   * @see #getAlpha()
   */
  public void setAlpha(int a) {
    // a must be 0..255; higher bits are shifted out.
    argb = (a<<24) | argb & 0x00ffffff;
    int r = argb>>16&255;
    int g = argb>>8&255;
    int b = argb>>0&255;
    rgb = Canvas2.argbColor(r, g, b, a);
  }

  /**
   * Sets this view's focus to true - called by a view container.
   * 
   * @return true if the focus was successfully applied; false otherwise.
   * @see #clearFocus()
   * @see #isFocused()
   */
  public boolean requestFocus() {
    if (visible && enabled) {
      // The parent is told, so sibling views lose focus and this one moves to the front.
      focused = true;
      if (parent != null) {
        parent.focusChild(this);
      }
    } else {
      focused = false;
    }
    return focused;
  }
  
  /**
   * Hides this view.
   */
  public void hide() {
    // Focus is cleared before hiding.
    clearFocus();
    this.visible = false;
  }

  /** set focused and visible. */
  public void show() {
    visible = true;
    requestFocus();
  }

  /** Same as show: sets focused and visible. */
  public void open() {
    show();
  }

  /**
   * Called when this view is the active entry of its list: the tick under the name the lists
   * call it by (animated widgets also start their show phase).
   */
  public void activate() {
    tick();
  }

  /**
   * Sets the four insets, changing the size by the same amount so the content area stays the same.
   */
  public void setMargins(int top, int bottom, int left, int right) {
    width = width - insetLeft - insetRight + left + right;
    height = height - insetTop - insetBottom + top + bottom;
    insetTop = top;
    insetBottom = bottom;
    insetLeft = left;
    insetRight = right;
  }

  /** Same as setMargins. */
  public void setPadding(int top, int bottom, int left, int right) {
    setMargins(top, bottom, left, right);
  }

  /** Same as setAlpha. */
  public void setOpacity(int a) {
    setAlpha(a);
  }

  /**
   * Sets the current view's width.
   * @param w the new width in pixels.
   */
  public void setWidth(int w) {
    width = w;
  }

  /**
   * Closes this view: hides it and drops its focus.
   */
  public void close() {
    hide();
  }

}
