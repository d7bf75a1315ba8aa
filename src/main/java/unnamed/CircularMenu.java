/*
 * Draws a ring of menu items around its position and turns the ring one step for each side-axis
 * press. The item under the cursor sits at angleStart, and its neighbours are spaced angleStep
 * apart. update reads input, moves the wrapping cursor and sets spin to ±200. paint draws each
 * item eased from its old slot by spin, then counts spin back to zero, so no new press is read
 * until the turn ends. In states 1 and 2 the items sweep between angle -85 and their slots, and a
 * label for the current item is shown once the parent has settled.
 */
package unnamed;

public class CircularMenu extends AnimatedWidget {
  protected MenuItem2[] items;
  private int cursor;
  /**
   * Turn animation left, in the engine's frame-interval units: ±200 just after a move, counted
   * down to zero in paint.
   */
  private int spin;
  private boolean wasDown;
  private Texture2 ringImage = null;
  public boolean[] disabled = null;
  private int angleStart = 45;
  private int angleStep = 45;
  private String[] labels = null;
  /**
   * Queried in paint whenever the state is 0 or 2, so setParent must be called before the menu is
   * painted.
   */
  private AnimatedWidget parent3 = null;
  private TextLabel animation;

  public CircularMenu(MenuItem2[] items, String[] labels) {
    // The width also serves as the circle radius in drawItem and paint.
    this.height = 28;
    this.width = 28;
    this.animation = new TextLabel(new TimeGaugeView());
    this.animation.setBounds(0, 0, 0, 0);
    this.animation.visible = true;
    setItems(items, labels);
    setDuration(500);
    setEdges(-1, 0, -1, 0);
  }

  private void drawItem(int i, Canvas2 g) {
    // Maps ring slot i to an item index relative to the cursor; adding items.length keeps the sum
    // non-negative for negative slots, e.g. with 3 items, cursor 0 and slot -2 the index is 1.
    int m = (this.cursor + this.items.length + i % this.items.length) % this.items.length;
    MenuItem2 mi = this.items[m];
    int radius = mi.getWidth() / 2; // assume icon width = height
    int angleBase = this.angleStart;
    int angle = this.angleStep * i + angleBase;
    if (getState() == 0) {
      if (this.spin != 0) {
        // t grows from 0 as spin decays from ±200, so f starts near a full step and shrinks to 0;
        // each item is drawn at the slot it had before the cursor moved and slides into its new
        // one.
        int t = this.spin > 0 ? 200 - this.spin : this.spin + 200;
        int j = (GameEngine.frameInterval * 1 + t) * 90 / (200 + GameEngine.frameInterval * 2);
        int f = 100 - (int) (MathUtil.sin(j) * (float) 100);
        if (this.spin > 0) f = -f;
        angle = angle + f * this.angleStep / 100;
      }
    } else if (getState() == 1) {
      // At elapsed 0, sin(0) is 0 and f is 100, so every item is drawn at angle -85 and then opens
      // out to its slot; state 2 starts at the slots and moves back toward -85.
      int j = getElapsed() * 90 / getDuration();
      int f = 100 - (int) (MathUtil.sin(j) * (float) 100);
      angle -= f * (angle + 85) / 100;
    } else if (getState() == 2) {
      int j = getElapsed() * 90 / getDuration();
      int f = (int) (MathUtil.sin(j) * (float) 100);
      angle -= f * (angle + 85) / 100;
    }
    mi.posX = this.posX - radius + (int) ((float) this.width * MathUtil.cos(angle - 90));
    mi.posY = this.posY - radius + (int) ((float) this.width * MathUtil.sin(angle - 90));
    mi.draw(g);
    // Only the settled item in the front slot gets the cursor ring, or the disabled shading in its
    // place.
    if (m == this.cursor && angle == this.angleStart && this.spin == 0) {
      if (this.disabled != null && this.disabled[m]) {
        BlendCanvas fx = (BlendCanvas) g;
        fx.fillColor(2, 127, 255);
        mi.draw(fx);
        fx.fillColor(0, 255, 0);
      } else {
        drawCursorRing(g);
      }
    }
  }

  private void setItems(MenuItem2[] items, String[] labels) {
    this.items = items;
    this.labels = labels;
    bringToFront(0);
    int w = this.items[0].getWidth();
    // The ring is a tinted copy of the first item, rebuilt only when the item width changes; items
    // must not be empty.
    if (this.ringImage == null || this.ringImage.getTexWidth() != w) this.ringImage = MiscUtil.createTintedCopy(this.items[0], 16774236);
  }

  private void drawCursorRing(Canvas2 g) {
    if (isFocused() && getState() == 0) {
      BlendCanvas fx = (BlendCanvas) g;
      // mod sweeps 0..179 once per second of wall-clock time; at mod 0 alpha is 64.
      long mod = (long) 180 * (System.currentTimeMillis() % 1000L) / 1000L;
      int alpha = (int) (MathUtil.sin(mod) * (float) 128 + (float) 64);
      fx.fillColor(1, 255 - alpha, alpha);
      fx.drawTexture(this.ringImage, this.items[this.cursor].posX, this.items[this.cursor].posY);
      fx.fillColor(0, 255, 0);
    }
  }

  public void bringToFront(int i) {
    this.cursor = i;
    if (this.labels != null && this.cursor >= 0 && this.cursor < this.labels.length) {
      this.animation.setText(this.labels[this.cursor]);
    }
  }

  public void setParent(AnimatedWidget parent) {
    this.parent3 = parent;
  }

  @Override
  protected void paint(Canvas2 g) {
    if (this.items != null && this.items.length > 0) {
      // With the defaults 45/45 this draws slots 2 down to -2 (angles 135 to -45), so lower slots
      // overlap higher ones; with fewer items than slots, an item keeps the position of its last
      // draw.
      int i = (this.angleStart + 85) / this.angleStep;
      int bound = -((175 - this.angleStart) / this.angleStep);
      for (; i >= bound; i--) {
        drawItem(i, g);
      }
      if (getState() == 0) {
        int cx = this.posX - 9 + (int) ((float) this.width * MathUtil.cos(this.angleStart - 90));
        int cy = this.posY - 9 + (int) ((float) this.width * MathUtil.sin(this.angleStart - 90));
        g.drawTextureRegion(SpriteBank.getGroup(2)[0], cx, cy, 47, 105, 18, 18);
      }
      // spin decays here rather than in update, so the turn advances once per painted frame.
      if (this.spin > 0) {
        this.spin -= GameEngine.frameInterval;
        if (this.spin < 0) this.spin = 0;
      } else if (this.spin < 0) {
        this.spin += GameEngine.frameInterval;
        if (this.spin > 0) this.spin = 0;
      }
      if (getState() == 0 || getState() == 2) {
        if (!this.wasDown && getState() != 2 && this.parent3.isSettled()) {
          this.animation.startShow();
          this.wasDown = true;
        } else if (getState() == 2 && this.animation.getState() != 2 || !this.parent3.isSettled()) {
          this.animation.hide();
          this.wasDown = false;
        }
        this.animation.setPosition(0, this.posY2 - 60);
        this.animation.draw(g);
      }
    }
  }

  @Override
  protected void update() {
    if (getState() == 0) {
      int prev = this.cursor;
      if (this.spin == 0 && this.items != null) {
        int mod;
        int i = InputState.instance.getPressedSideAxis();
        // spin takes the sign opposite to the move, which makes drawItem start each item one step
        // back.
        this.cursor = this.cursor + i;
        if (i > 0) {
          mod = -200;
          this.spin = mod;
        } else if (i < 0) {
          mod = 200;
          this.spin = mod;
        }
        if (this.cursor < 0) {
          this.cursor = this.items.length - 1;
        } else if (this.cursor >= this.items.length) {
          this.cursor = 0;
        }
      }
      // A cursor change takes priority over cancel and submit in the same frame; action 2 reports
      // the new index, action 1 the submitted one.
      if (this.cursor != prev) {
        SePlayer.instance.playByName("se_cursor2");
        bringToFront(this.cursor);
        dispatchAction(2, this.cursor);
      } else if (InputState.instance.isSpecialTriggered()) {
        SePlayer.instance.playByName("se_cancel2");
        dispatchAction(4, 0);
      } else if (InputState.instance.isMenuPressed() && (this.disabled == null || !this.disabled[this.cursor])) {
        SePlayer.instance.playByName("se_submit2");
        dispatchAction(1, this.cursor);
      }
    }
  }

  @Override
  public void release() {
    if (this.ringImage != null) {
      this.ringImage.delete();
      this.ringImage = null;
    }
  }
}
