/*
 * Builds and runs a centred dialog box with text lines or an Element as content and zero, one, two
 * or more options. The options are laid out in a row or a column along the bottom edge. The
 * content and option setters size the box from the font and the option sizes, then recentre it.
 * paint places the options and records each cell's rectangle, and update uses those rectangles for
 * pointer hits, moves the focus by key input and dispatches submit, cancel and other actions.
 * showModal drives one dialog through its own loop until it loses focus, then returns the chosen
 * index.
 */
package unnamed;

import java.lang.reflect.Array;

public class DialogBox extends AnimatedWidget implements SelectionListener, ValueSource {

  public static DialogBox current = null;
  /**
   * Button captions: index 0 is used in one-button mode, indexes 1 and 2 in two-button mode.
   */
  private static String[] defaultLabels = new String[3];
  private int itemWidth;
  private int itemHeight;
  private int textHeight;
  private int contentSize;
  private int arrowMode;
  /**
   * Filled in by paint and read by update for pointer hit tests.
   */
  private int[][] cellRects; // xywh * n
  /**
   * Number of update calls to wait before input is read; settle loads it from pressed.
   */
  private int delay;
  private int mode;
  /**
   * Read by setOptions, paint and update; set it before setOptions so the measured size fits the
   * layout.
   */
  public int horizontal;
  public boolean inputLocked;
  public boolean cancelable;
  public int pressed;
  public boolean locked2;
  public boolean closing;
  /**
   * Passed with actions 1, 4, 8 and 9 in place of the option index.
   */
  public int returnCode;
  public boolean hasContent;
  private Object[] options;
  /**
   * Index of the submitted option: -1 after settle, and a cancel does not change it.
   */
  private int selected;
  public int focusIndex;
  private Object content;
  private Group listener;
  public boolean submitable;
  public boolean autoClose;
  /**
   * Set by paint when content and options were drawn this frame; update ignores input while it is
   * false.
   */
  private boolean visible2;
  public Object payload;
  private String[] buttonLabels;
  /**
   * Acts as the gap above the options, because setOptions starts contentSize from it.
   */
  private int layoutMode;
  public int padding;
  private int align;

  static {
    DialogBox.defaultLabels[0] = StringTable.lookup(38);
    DialogBox.defaultLabels[1] = StringTable.lookup(39);
    DialogBox.defaultLabels[2] = StringTable.lookup(40);
  }

  public DialogBox() {
    this.options = null;
    this.selected = -1;
    this.focusIndex = -1;
    this.content = null;
    this.listener = null;
    this.submitable = true;
    this.autoClose = true;
    this.visible2 = false;
    this.payload = null;
    this.buttonLabels = DialogBox.defaultLabels;
    insetTop = 4;
    insetBottom = 4;
    insetLeft = 4;
    insetRight = 4;
    this.layoutMode = 2;
    this.padding = 12;
    this.width = 160;
    // The box starts one text line tall; setLines, setOptions and setContent later recompute the
    // height.
    this.height = UiTheme.font.getLineHeight() + this.insetTop + this.insetBottom;
    setPosition((Display.getScreenWidth() - this.width) / 2, (Display.getScreenHeight() - this.height) / 2);
    this.align = 1;
    this.layout = UiTheme.sharedResources;
    setAlpha(UiTheme.getHashSeed() >>> 24);
    setDuration(200);
    setEdges(5, 0, 5, 0);
    // Listens to its own events so that onEvent can detach it from its group on event 5.
    addListener(this);
    this.alwaysPaint = false;
    resetToStart();
  }

  public DialogBox(int itemWidth) {
    this();
    bringToFront(itemWidth);
  }

  public DialogBox(int itemWidth, String text) {
    this(itemWidth, new String[]{text});
  }

  public DialogBox(int itemWidth, String[] lines) {
    this();
    bringToFront(itemWidth);
    setLines(lines);
  }

  public static int showModal(int mode, Object content, Screen scene) {
    InputState.instance.clearState();
    PanelFrame layer = new PanelFrame();
    layer.setBounds(8, 8, 28, 28);
    if (content instanceof String) {
      DialogBox.current = new DialogBox();
      // Set before bringToFront so that setOptions counts an 8-pixel gap above the buttons.
      DialogBox.current.layoutMode = 8;
      DialogBox.current.bringToFront(mode);
      DialogBox.current.show(layer);
      // A plain string is wrapped to about 30 reference characters and drawn left-aligned.
      DialogBox.current.align = 0;
      int w = UiTheme.referenceCharWidth() * 30;
      DialogBox.current.setLines(MiscUtil.wrapText((String) content, w));
    } else {
      DialogBox.current = new DialogBox(mode);
      DialogBox.current.show(layer);
      if (content instanceof Element) {
        DialogBox.current.setContent((Element) content);
      } else if (content instanceof String[]) {
        DialogBox.current.setLines((String[]) content);
      }
    }
    DialogBox.current.setAlpha(255);
    // Runs settle again after the content is set, which resets the selection, the input delay and
    // the focus.
    DialogBox.current.settle();
    GameEngine engine = GameEngine.instance;
    Canvas2 g = engine.baseLayer;
    g.setTranslation(0, 0);
    // Blocks the caller in its own frame loop: input is read from scene, the dialog ticks and is
    // drawn while it keeps focus, and the loop ends when focus is lost.
    while (true) {
      InputState.instance.updateFrom(scene, engine.frameInterval);
      DialogBox.current.tick();
      if (DialogBox.current.isFocused()) {
        g.flush();
        DialogBox.current.draw(g);
        g.setDither(true);
      } else {
        // The result is -1 if no option was submitted, otherwise the index that had focus; input
        // is cleared again on exit.
        int c = DialogBox.current.selected;
        DialogBox.current.release();
        DialogBox.current = null;
        InputState.instance.clearState();
        return c;
      }

      try {
        // Paces the loop by the engine frame interval; an interrupt only ends the sleep early.
        Thread.sleep(engine.frameInterval);
      } catch (InterruptedException e) {
      }
    }
  }

  private void settle() {
    // In two-button mode the focus starts on the second button.
    if (this.mode == 2) selectIndex(1);
    this.selected = -1;
    this.delay = this.pressed;
    // setFlags gets one flag set for options side by side and another for stacked options.
    if (this.options != null) {
      if (this.horizontal == 0) {
        setFlags(new boolean[]{false, false, true, true});
      } else {
        setFlags(new boolean[]{true, true, false, false});
      }
    }
    this.enabled = true;
    this.visible = true;
    requestFocus();
  }

  public void bringToFront(int i) {
    this.mode = i;
    if (i == 1) {
      setOptions(new Object[]{this.buttonLabels[0]});
    } else if (i == 2) {
      setOptions(new Object[]{this.buttonLabels[1], this.buttonLabels[2]});
    } else {
      setOptions((Object[]) null);
    }
  }

  public void setText(String text) {
    setLines(MiscUtil.split(text, String.valueOf('\t')));
  }

  @Override
  public void onEvent(Element from, int event, int value) {
    if (from == this && event == 5) {
      if (this.listener != null) this.listener.remove(this);
    }
  }

  public void show(Group view) {
    // Settles first, then remembers view so that onEvent can remove the dialog from it.
    settle();
    this.listener = view;
    view.add(this);
  }

  /** Same as show(Group): shows the dialog inside view. */
  public void showIn(Group view) {
    show(view);
  }

  /** Same as show(Group): shows the dialog inside view. */
  public void open(Group view) {
    show(view);
  }

  /** Gives the dialog the frame layout it is drawn with (the insets come from it). */
  public void show(Layout2 frame) {
    setLayout(frame);
  }

  /** Same as show(Layout2). */
  public void setFrame(Layout2 frame) {
    setLayout(frame);
  }

  /** Same as show(Layout2): a layout given as content is the dialog's frame. */
  public void setContent(Layout2 frame) {
    setLayout(frame);
  }

  /** Same as setLines. */
  public void setText(String[] lines) {
    setLines(lines);
  }

  /** Same as show(Layout2). */
  public void setStyle(Layout2 frame) {
    setLayout(frame);
  }

  public int getPressed() {
    return this.pressed;
  }

  /** True once the dialog has closed (hidden). */
  public boolean isDone() {
    return !this.visible;
  }

  /** Measures the dialog again for its current content (after the content's text changed). */
  public void refresh() {
    if (this.content instanceof Element) {
      setContent((Element) this.content);
    } else if (this.content instanceof String[]) {
      setLines((String[]) this.content);
    }
  }

  /** Makes the dialog at least h pixels tall. */
  public void setMinHeight(int h) {
    if (this.height < h) {
      setHeight(h);
    }
  }

  public boolean isLocked() {
    return this.locked;
  }

  public void setWidth(int w) {
    this.width = w;
    // Only posX2 is recentred; posY2 is left unchanged.
    this.posX2 = (Display.getScreenWidth() - this.width) / 2;
  }

  public void setOptions(Object[] options) {
    int length;
    this.options = options;
    this.selected = -1;
    if (options != null) {
      length = options.length;
    } else {
      length = 0;
    }
    // mode follows the option count: 0 for none, 1, 2, and 3 for three or more.
    if (options == null || length <= 0) {
      this.mode = 0;
    } else if (length == 1) {
      this.mode = 1;
    } else if (length == 2) {
      this.mode = 2;
    } else {
      this.mode = 3;
    }
    int itemHeight;
    int lineHeight = UiTheme.font.getLineHeight();
    int itemWidth;
    if (options != null) {
      // Every cell gets one size, the widest and tallest option: Element options use their own
      // size, strings their text width and line height, and null entries add nothing.
      itemWidth = itemHeight = 0;
      for (int pane = 0; pane < length; pane++) {
        if (options[pane] != null) {
          if (options[pane] instanceof Element) {
            Element btn = (Element) options[pane];
            btn.visible = true;
            if (itemWidth < btn.width) {
              itemWidth = btn.width;
            }
            itemHeight = itemHeight < btn.height ? btn.height : itemHeight;
            continue;
          }
          int itemW = UiTheme.font.stringWidth(options[pane].toString());
          if (itemWidth < itemW) {
            itemWidth = itemW;
          }
          if (itemHeight < lineHeight) {
            itemHeight = lineHeight;
          }
        }
      }
      this.itemHeight = itemHeight;
      this.contentSize = this.layoutMode;
      // Side by side: one row of options; stacked: every row plus the padding between rows.
      if (this.horizontal == 0) {
        this.contentSize += this.itemHeight;
      } else {
        this.contentSize += this.itemHeight * options.length + this.padding * (options.length - 1);
      }
    } else {
      itemWidth = 0;
    }
    // The height changes here, but posY2 is not recentred; setLines and setContent do that.
    this.height = this.insetTop + this.textHeight + this.contentSize + this.insetBottom;
    if (this.horizontal == 0) {
      // itemHeight is reused to hold the width the options need: two 40-pixel labels side by side
      // with padding 12 need 92; with no options the result is -padding and never widens the box.
      itemHeight = itemWidth * length + this.padding * (length - 1);
    } else {
      itemHeight = itemWidth;
    }
    // Widens only to fit, caps the width two pixels under the screen width, and recentres
    // horizontally.
    if (itemHeight > this.width - this.insetRight - this.insetLeft) {
      this.width = itemHeight + this.insetLeft + this.insetRight;
      if (this.width > Display.getScreenWidth()) this.width = Display.getScreenWidth() - 2;
      this.posX2 = (Display.getScreenWidth() - this.width) / 2;
    }
    this.itemWidth = itemWidth;
    if (options != null) {
      // The focus starts on the first option; cellRects is sized n by 4 and filled on the next
      // paint.
      selectIndex(0);
      int[] size = new int[2];
      size[0] = options.length;
      size[1] = 4;
      this.cellRects = (int[][]) Array.newInstance(Integer.TYPE, size);
    } else {
      this.focusIndex = -1;
    }
  }

  public void setLines(String[] lines) {
    String[] text = null;
    if (lines != null) {
      text = MiscUtil.joinLines(lines, String.valueOf('\t'));
    }
    this.content = text;
    // When hasContent is set, the text is stored but the box keeps its size.
    if (!this.hasContent) {
      if (text != null) {
        int w = 0;
        for (int i = 0; i < text.length; i++) {
          int txtW = UiTheme.font.stringWidth(text[i]);
          if (txtW > w) w = txtW;
        }
        w = this.insetLeft + w + this.insetRight;
        if (w > this.width) {
          this.width = w;
          if (this.width > Display.getScreenWidth()) {
            this.width = Display.getScreenWidth() - 2;
          }
          this.posX2 = (Display.getScreenWidth() - this.width) / 2;
        }
      }
      this.textHeight = 0;
      if (text != null && text.length > 0) {
        int lineHeight = UiTheme.font.getLineHeight() * text.length;
        // Lines sit one pixel apart, matching the lineHeight + 1 step in paint: 3 lines at 10
        // pixels give 32.
        this.textHeight = text.length * 1 - 1 + lineHeight;
      }
      this.height = this.insetTop + this.textHeight + this.contentSize + this.insetBottom;
      this.posY2 = (Display.getScreenHeight() - this.height) / 2;
    }
  }

  @Override
  protected void paint(Canvas2 g) {
    this.layout.paintChild(this, g);
    this.visible2 = true;
    // For these edge and state combinations only the frame is drawn, and visible2 stays false so
    // update takes no input.
    if (getXEdge() == 5 && getState() == 1 || getYEdge() == 5 && getState() == 2) {
      this.visible2 = false;
    }
    if (this.content != null && this.visible2) {
      // While closing, content is drawn only if SystemData is not ready or a screenshot is forced.
      if (!this.closing || !SystemData.instance.ready || ScreenshotHandler.instance.forced) {
        if (this.content instanceof Element) {
          Element p = (Element) this.content;
          p.posY = this.posY + this.insetTop;
          p.posX = this.posX;
          // align 0 puts content at the left inset; any other value centres it.
          if (this.align == 0) {
            p.posX += this.insetLeft;
          } else {
            p.posX += (this.width - p.getWidth()) / 2;
          }
          p.draw(g);
        } else {
          String[] p = (String[]) this.content;
          g.setMode(UiTheme.colorWhite);
          for (int i = 0; i < p.length; i++) {
            int x2;
            if (this.align == 0) {
              x2 = this.posX + this.insetLeft;
            } else {
              x2 = this.posX + (this.width - UiTheme.font.stringWidth(p[i])) / 2;
            }
            g.drawString(p[i], x2, (UiTheme.font.getLineHeight() + 1) * i + this.posY + this.insetTop + UiTheme.font.getAscent());
          }
        }
      }
    }
    if (this.options != null && this.visible2) {
      int startX = this.posX;
      // Options hang from the bottom inset: a row sits one item tall above it, and a column rises
      // by its full stacked height.
      int startY = this.posY + this.height - this.insetBottom;
      int itemX;
      int itemY;
      if (this.horizontal == 0) {
        // Centres the row: with width 160, two 40-pixel options and padding 12, the cells start 34
        // and 86 pixels in.
        itemX = startX + (this.width - (this.itemWidth * this.options.length + this.padding * (this.options.length - 1))) / 2;
        itemY = startY - this.itemHeight;
      } else {
        itemX = startX + (this.width - this.itemWidth) / 2;
        itemY = startY - (this.itemHeight * this.options.length + this.padding * (this.options.length - 1));
      }
      for (int i = 0; i < this.options.length; i++) {
        this.cellRects[i][0] = itemX;
        this.cellRects[i][1] = itemY;
        int cursorOffset = itemX - 8;
        if (this.options[i] instanceof Element) {
          Element e = (Element) this.options[i];
          e.posX = itemX;
          e.posY = itemY;
          this.cellRects[i][2] = e.getWidth();
          this.cellRects[i][3] = e.getHeight();
          e.draw(g);
        } else {
          this.cellRects[i][2] = this.itemWidth;
          this.cellRects[i][3] = this.itemHeight;
          // The focused string option gets the highlight frame and a half-transparent arrow on its
          // right; arrowMode 1 adds a second arrow on the left, arrowMode 0 a cursor sprite 8
          // pixels left of the cell.
          if (i == this.focusIndex) {
            g.setMode(UiTheme.colorHighlight);
            g.strokeRect(itemX, itemY - 1, this.itemWidth, this.itemHeight + 1);
            SpriteBank.sprite3.setAlpha(127);
            g.drawTextureRegion(SpriteBank.sprite3, this.itemWidth + itemX, itemY + (this.itemHeight - 7) / 2, 31, 0, 3, 7);
            if (this.arrowMode == 1) {
              g.setStroke(1);
              g.drawTextureRegion(SpriteBank.sprite3, -3 + itemX, itemY + (this.itemHeight - 7) / 2, 31, 0, 3, 7);
              g.setStroke(0);
            }
            SpriteBank.sprite3.setAlpha(255);
            g.setMode(UiTheme.colorWhite);
          } else {
            g.setMode(UiTheme.colorGray);
          }
          String label = this.options[i].toString();
          g.drawString(label, itemX + (this.itemWidth - UiTheme.font.stringWidth(label)) / 2, itemY + UiTheme.font.getAscent());
          if (i == this.focusIndex && this.arrowMode == 0) {
            g.drawTextureRegion(SpriteBank.sprite3, cursorOffset, itemY, 24, 0, 7, 11);
          }
        }
        if (this.horizontal == 0) {
          itemX += this.itemWidth + this.padding;
        } else {
          itemY += this.itemHeight + this.padding;
        }
      }
    }
  }

  public void setContent(Element content) {
    this.content = content;
    if (!this.hasContent) {
      // Unlike setLines, this sets the width outright, so the box can shrink to the element plus
      // insets.
      this.width = content.getWidth() + this.insetLeft + this.insetRight;
      if (this.width > Display.getScreenWidth()) this.width = Display.getScreenWidth() - 2;
      this.textHeight = content.getHeight();
      this.height = this.insetTop + this.textHeight + this.contentSize + this.insetBottom;
      setPosition((Display.getScreenWidth() - this.width) / 2, (Display.getScreenHeight() - this.height) / 2);
    }
  }

  public void setArrowMode(int i) {
    this.arrowMode = i;
  }

  public void setOptionText(String text) {
    setOptionLines(new String[]{text});
  }

  public void setOptionLines(String[] lines) {
    // setLines may only widen the box; this then sets the width to exactly the widest line plus
    // insets, even when hasContent is set.
    setLines(lines);
    String[] text = (String[]) this.content;
    if (text != null) {
      int w = 0;
      for (int i = 0; i < text.length; i++) {
        int txtW = UiTheme.font.stringWidth(text[i]);
        if (txtW > w) {
          w = txtW;
        }
      }
      this.width = this.insetLeft + w + this.insetRight;
      if (this.width > Display.getScreenWidth()) this.width = Display.getScreenWidth() - 2;
      this.posX2 = (Display.getScreenWidth() - this.width) / 2;
    }
  }

  @Override
  protected void update() {
    if (this.visible2 && getState() == 0) {
      // delay drops by one per update and is clamped at 0.
      this.delay--;
      if (this.delay < 0) this.delay = 0;
      if (this.delay <= 0) {
        if (this.options != null && this.options.length > 0) {
          int prev = this.focusIndex;
          boolean focusHit = false;
          // A pointer hit on a recorded cell takes the focus and shows a popup over that cell; key
          // input moves the focus only when nothing was hit.
          if (ButtonBar.showButtons && this.cellRects != null) {
            for (int i = 0; i < this.cellRects.length; i++) {
              if (InputSlot.hitTest(this.cellRects[i])) {
                this.focusIndex = i;
                PopupRenderer.addPopup(this.cellRects[i][0], this.cellRects[i][1], this.cellRects[i][2], this.cellRects[i][3]);
                focusHit = true;
                break;
              }
            }
          }
          if (!focusHit) {
            if (this.horizontal == 0) {
              // Side-by-side options move with the forward axis, stacked ones with the side axis;
              // the index wraps at both ends.
              this.focusIndex += InputState.instance.getPressedForwardAxis();
            } else {
              this.focusIndex += InputState.instance.getPressedSideAxis();
            }
          }
          if (this.focusIndex < 0) {
            this.focusIndex = this.options.length - 1;
          } else if (this.focusIndex >= this.options.length) {
            this.focusIndex = 0;
          }
          if (this.focusIndex != prev) SePlayer.instance.playByName("se_cursor1");
          // Element options follow the focus and are ticked on each update; Element content always
          // holds focus.
          for (int i = 0; i < this.options.length; i++) {
            if (this.options[i] instanceof Element) {
              Element e = (Element) this.options[i];
              if (i == this.focusIndex) {
                e.requestFocus();
              } else {
                e.clearFocus();
              }
              e.tick();
            }
          }
        }
        if (this.content != null && this.content instanceof Element) {
          Element e = (Element) this.content;
          e.requestFocus();
          e.tick();
        }
        // Submit stores the focused index in selected but reports returnCode with action 1; index
        // 0 or -1 plays the submit sound unless locked2, and index 1 plays the cancel sound.
        if (InputState.instance.isMenuPressed() && !this.inputLocked && this.submitable) {
          this.selected = this.focusIndex;
          if ((this.selected == 0 || this.selected == 0 || this.selected == -1) && !this.locked2) {
            SePlayer.instance.playByName("se_submit2");
          } else if (this.selected == 1) {
            SePlayer.instance.playByName("se_cancel1");
          }
          dispatchAction(1, this.returnCode);
          if (this.autoClose) {
            hide();
          }
        } else if (InputState.instance.isSpecialTriggered() && !this.inputLocked && this.cancelable) {
          dispatchAction(4, this.returnCode);
          hide();
        } else if (InputState.instance.isPressed(22) && !this.inputLocked) {
          dispatchAction(9, this.returnCode);
        } else if (InputState.instance.isActionPressed() && !this.inputLocked) {
          dispatchAction(8, this.returnCode);
        }
      }
    }
  }

  @Override
  public Object getValue() {
    return this.selected == -1 ? null : this.options[this.selected];
  }

  public void selectIndex(int i) {
    this.focusIndex = i;
    // options must be non-null here.
    for (int j = 0; j < this.options.length; j++) {
      if (this.options[j] instanceof Element) {
        Element e = (Element) this.options[j];
        if (j == this.focusIndex) {
          e.requestFocus();
        } else {
          e.clearFocus();
        }
      }
    }
  }

  @Override
  public int getIndex() {
    return this.selected;
  }

  public void setHeight(int h) {
    this.height = h;
    this.posY2 = (Display.getScreenHeight() - this.height) / 2;
  }

  @Override
  public void release() {
    super.release();
    if (this.options != null) {
      for (int i = 0; i < this.options.length; i++) {
        if (this.options[i] instanceof Element) {
          Element e = (Element) this.options[i];
          e.release();
        }
      }
    }
  }

  @Override
  public void show() {
    // Shows the dialog without a group, so event 5 has nothing to detach it from.
    this.listener = null;
    settle();
  }
}
