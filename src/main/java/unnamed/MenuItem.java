/*
 * Draws one menu row: an optional owner element at the left inset, the label after it, and a value
 * right-aligned at the right inset, drawn as an Element or as text. The row height is the tallest
 * of the font line, the owner and an Element value, plus insets. It is recomputed when a layout
 * changes the insets. A highlighted row with focus is drawn 6 pixels to the left, and a row with
 * enabled3 false gets a dark overlay and the dim text colour.
 */
package unnamed;

public class MenuItem extends Element {

  public boolean highlighted;
  public String label;
  private int textColor;
  private int dimColor;
  private Element owner;
  public Object value;
  public int index;
  public Object extra;
  public int gap;
  public boolean enabled3;
  /** Set on the one empty slot row that may take a new item (ShopScreen2 reads it on select). */
  public boolean insertable;

  public MenuItem(Element owner, String label, Object value, int w) {
    this(owner, label, value, w, -1);
  }

  public MenuItem(Element owner, String label, Object value, int w, int h) {
    this.label = null;
    this.textColor = UiTheme.colorWhite;
    this.dimColor = UiTheme.colorGray;
    this.owner = null;
    this.value = null;
    this.index = -1;
    this.extra = null;
    this.gap = 1;
    this.enabled3 = true;
    this.owner = owner;
    this.label = label;
    this.value = value;
    this.width = w;
    if (h < 0) {
      updateWidth();
    } else {
      this.height = h;
    }
    setAlpha(255);
    this.visible = true;
    this.enabled = true;
  }

  private void updateWidth() {
    int x = UiTheme.font.getLineHeight();
    if (this.owner != null && this.owner.getHeight() > x) x = this.owner.getHeight();
    if (this.value != null && (this.value instanceof Element)) {
      Element e = (Element) this.value;
      if (e.getHeight() > x) x = e.getHeight();
    }
    this.height = this.insetTop + x + this.insetBottom;
  }

  public void setTextColor(int color) {
    this.textColor = color;
  }

  @Override
  public void setLayout(Layout2 res) {
    super.setLayout(res);
    updateWidth();
  }

  @Override
  protected void paint(Canvas2 g) {
    int ox = 0;
    // The shift is undone at the end of paint, so posX does not drift between frames.
    if (this.highlighted && isFocused()) this.posX -= 6;
    if (this.layout != null) {
      this.layout.paintChild(this, g);
    }
    if (!this.enabled3) {
      g.setMode(Canvas2.argbColor(0, 0, 0, 95));
      g.strokeRect(this.posX, this.posY, this.width, this.height);
    }
    if (this.highlighted && isFocused()) {
      g.setMode(UiTheme.colorHighlight);
      g.strokeRect(this.posX, this.posY, this.width, this.height);
    }
    if (this.owner != null) {
      ox = this.owner.getWidth();
      this.owner.posX = this.posX + this.insetLeft;
      // Centres the owner vertically: with height 20, insets 2 and an owner 10 tall, it sits 3
      // pixels below the top inset.
      this.owner.posY = this.posY + this.height - this.insetBottom - this.owner.getHeight() - (this.height - this.insetTop - this.insetBottom - this.owner.getHeight()) / 2;
      this.owner.setAlpha(getAlpha());
      this.owner.draw(g);
    }
    int tx = this.posX + this.insetLeft + ox + this.gap;
    int ty = this.posY + this.height - this.insetBottom - UiTheme.font.getMinHeight() - (this.height - this.insetTop - this.insetBottom - UiTheme.font.getLineHeight()) / 2;
    if (this.label != null) {
      if (this.enabled3) {
        g.setMode(this.textColor);
      } else {
        g.setMode(this.dimColor);
      }
      g.drawString(this.label, tx, ty);
    }
    if (this.value != null) {
      ox = this.posX + this.width - this.insetRight;
      if (this.value instanceof Element) {
        Element el = (Element) this.value;
        el.posX = ox - el.getWidth();
        // Reads the owner's height, so an Element value needs a non-null owner.
        el.posY = this.posY + this.height - this.insetBottom - (this.height - this.owner.getHeight()) / 2;
        el.setAlpha(getAlpha());
        el.draw(g);
      } else {
        // A text value uses the colour set last, which is the label's colour when a label was
        // drawn.
        g.drawString(this.value.toString(), ox - UiTheme.font.stringWidth(this.value.toString()), ty);
      }
    }
    if (this.highlighted && isFocused()) this.posX += 6;
  }

  public void setDimColor(int color) {
    this.dimColor = color;
  }

  @Override
  public String toString() {
    return this.label != null ? this.label : "";
  }
}
