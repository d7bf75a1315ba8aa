package unnamed;

/**
 * Creates an abstract interface to layout helper classes.
 * A layout decorates the widget's border and other visual aspects.
 */
public abstract class Layout2 {
  
  /**
   * Internal bounds stored in order of [top, bottom, left, right]
   */
  protected int[] bounds;

  /** 
   * Called when a view using this layout is released.
   */
  public abstract void reset();
  
  /**
   * Sets the bounds for this layout.
   * 
   * @param top top margin in pixels.
   * @param bottom bottom margin in pixels.
   * @param left left margin in pixels.
   * @param right right margin in pixels.
   */
  public void setBounds(int top, int bottom, int left, int right) {
    // Allocated on first use. apply and setLayout read bounds and fail while it is null.
    if (bounds == null) {
      bounds = new int[4];
    }
    bounds[0] = top;
    bounds[1] = bottom; 
    bounds[2] = left;
    bounds[3] = right;
  }
  
  /**
   * Draws the decoration for the specified view.
   * 
   * @param x the x location to draw at relative to the decoration's bounds.
   * @param y the y location to draw at relative to the decoration's bounds.
   * @param scrollingFlags additional flags used for scrolling.
   * @param user the view to render this layout on.
   * @param graphics the graphics context to use in painting.
   */
  public void decorate(int x, int y, int scrollingFlags, Element user, Canvas2 graphics) {
    // By default do nothing.
  }
  
  /**
   * Copies the bounds of this layout into the insets of a view.
   *
   * @param view the view object to update.
   */
  public void apply(Element view) {
    // Bounds are stored as top, bottom, left, right.
    view.insetTop = bounds[0];
    view.insetBottom = bounds[1];
    view.insetLeft = bounds[2];
    view.insetRight = bounds[3];
  }
  
  /**
   * Paints the specified child. This must be implemented by all sub-layouts.
   * 
   * @param child the child widget to paint.
   * @param graphics the graphics context for display.
   */
  public abstract void paintChild(Element child, Canvas2 graphics);

  public int[] getBounds() {
    // Returns the internal array, so changes to it alter this layout.
    return bounds;
  }

  /** Same as getBounds: top, bottom, left, right. */
  public int[] getOffsets() {
    return bounds;
  }

  /** Same as getBounds: top, bottom, left, right. */
  public int[] getCoords() {
    return bounds;
  }

  /** Same as getBounds: top, bottom, left, right. */
  public int[] getMargins() {
    return bounds;
  }

  /** Same as getBounds: top, bottom, left, right. */
  public int[] getPadding() {
    return bounds;
  }
}
