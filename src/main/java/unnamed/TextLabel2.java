package unnamed;

/**
 * A text label widget.
 */
public class TextLabel2 extends Element {

  public boolean fullAlpha;

  /**
   * False as default. If true the text is drawn with the fixed fill color instead of the text color.
   */
  private boolean hasFixedFill;

  /**
   * Fixed fill color.
   */
  private int fixedFill;

  /**
   * If true the text is drawn with a shadow color; lines are then wrapped 2 pixels narrower.
   */
  private boolean wrapText;
  
  /**
   * The current text content.
   */
  private String text = null;
  
  /**
   * The text lines to be displayed.
   */
  private String[] lines = null;

  /**
   * Current text color.
   */
  private int textColor = 0xffffffff;

  /**
   * Current shadow color.
   */
  private int shadowColor = 0x7f7f7f;
  
  /**
   * Buffered image for text lines.
   */
  private Texture2 buffer = null;

  /**
   * Buffer graphics context.
   */
  private Canvas2 buffAdapter = null;

  /**
   * The number of additional pixels between text lines.
   */
  public int lineSpacing = 1;
  
  /**
   * The text alignment: 96 centered, 4 right aligned, 2 (default) left aligned after the left inset,
   * anything else left aligned without inset.
   */
  public int alignment = 2;
  
  /**
   * Constructor. Creates a new label displaying the specified text.
   * 
   * @param text0 the text to be displayed.
   */
  public TextLabel2(String text0) {
    // Sized to hold the text on a single line.
    this(text0, Colors.font.stringWidth(text0), Colors.font.getHeight());
  }
  
  /**
   * Constructor. Creates a new label with the specified dimensions. 
   * No image buffer is created for this label. 
   * 
   * @param text0 the text to be displayed.
   * @param width the width in pixels.
   * @param height the height in pixels.
   */
  public TextLabel2(String text0, int width, int height) {
    this(text0, width, height, false, false);
  }
  
  /**
   * Constructor. Creates a new label with the specified dimensions. 
   * An image buffer is created for this label if requested. 
   * 
   * @param text0 the text to be displayed.
   * @param width the width in pixels.
   * @param height the height in pixels.
   * @param buffered true to create a buffered image to display at update time.
   * @param wrap true to draw the text with a shadow; false otherwise.
   */
  public TextLabel2(String text0, int width, int height, boolean buffered, boolean wrap) {
    initialize(text0, width, height, buffered, wrap);
  }

  /**
   * Constructor. Creates a new label from the specified lines
   * @param lines the lines to display.
   */
  public TextLabel2(String[] lines) {
    // The width is the widest line. The height per line is the font height plus spacing, e.g. 3
    // lines at 12 px with spacing 1 gives 39.
    int lineWidth = 0, lineCount;
    int h_;
    
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        int w2 = Colors.font.stringWidth(lines[i]); 
        if (w2 > lineWidth) lineWidth = w2;
      }
      lineCount = lines.length;
    } else {
      lineCount = 0;
    }
    // lineSpacing here is the field default of 1, set by its initializer before this body runs.
    h_ = Colors.font.getHeight() * lineCount + lineCount * lineSpacing;
    initialize(null, lineWidth, h_, false, false);
    setLines(lines);
  }
  
  /**
   * Paints the line of text onto graphics context. 
   * Used internally when buffering the label state.
   * 
   * @param graphics the graphics context to use in painting.
   */
  private void drawLines(int x, int y, int alpha, Canvas2 graphics) {
    // Draws the text lines.
    if (lines != null) {

      if (!hasFixedFill) {
        // Uses the RGB of textColor with the given alpha; the alpha byte of textColor is ignored.
        int r = (textColor >> 16) & 0xff;
        int g = (textColor >> 8) & 0xff;
        int b = (textColor >> 0) & 0xff;
        graphics.setMode(Canvas2.argbColor(r, g, b, alpha));
      } else {
        graphics.setMode(fixedFill);
      }

      for (int i = 0; i < lines.length; i++) {
        if (lines[i] != null) {
          int padX;
          if (alignment == 96) {
            // Centering uses the full width. Right alignment keeps insetRight clear, and only
            // alignment 2 applies insetLeft.
            padX = x + (width-Colors.font.stringWidth(lines[i]))/2;
          } else if (alignment == 4) {
            padX = x + (width-insetRight - Colors.font.stringWidth(lines[i]));
          } else if (alignment == 2) {
            padX = x + insetLeft;
          } else {
            padX = x;
          }
          // Baseline of line i, e.g. a 12 px font with spacing 1 puts lines 13 px apart, below
          // insetTop.
          int padY = y + (Colors.font.getHeight() + lineSpacing) * i + insetTop + Colors.font.getAscent();

          if (!wrapText) {
            graphics.drawString(lines[i], padX, padY);
          } else {
            int r = (textColor >> 16) & 0xff;
            int g = (textColor >> 8) & 0xff;
            int b = (textColor >> 0) & 0xff;
            int c1 = Canvas2.argbColor(r, g, b, alpha);
            r = (shadowColor >> 16) & 0xff;
            g = (shadowColor >> 8) & 0xff;
            b = (shadowColor >> 0) & 0xff;
            int c2 = Canvas2.argbColor(r, g, b, alpha);
            // Shadowed lines are also pushed down 2 px per line index.
            CharUtil.drawShadowText(lines[i], padX, padY + i * 2, c1, c2, graphics);
          }
        }
      }
    }
  }
  
  /**
   * Initializes the widget.
   * An image buffer is created for this label if requested. 
   * 
   * @param text0 the text to be displayed.
   * @param width0 the width in pixels.
   * @param height0 the height in pixels.
   * @param buffered true to create a buffered image to display at update time.
   * @param wrap0 true to draw the text with a shadow; false otherwise.
   */
  private void initialize(String text0, int width0, int height0, boolean buffered, boolean wrap0) {
    width = width0;
    height = height0;
    wrapText = wrap0;

    // Creates an image buffer. If disabled, just draw text directly at update time.
    if (buffered && !Game2.useGlGraphics) {
      buffer = Texture2.create(width, height);
      buffAdapter = buffer.getCanvas();
    }
    
    // Sets text to be displayed.
    setText(text0);
    
    // Sets alphavalue for display.
    setAlpha(255);
    visible = true;
  }

  /**
   * Updates the existing image with the current text etc. Only works if buffering is enabled.
   */
  private void rebuildBuffer() {
    // Draws the text lines.
    buffAdapter.setMode(Colors.colorBrightGreen);
    // Bright green is the transparency key, so text drawn in that color would vanish.
    buffAdapter.strokeRect(0, 0, width, height);
    drawLines(0, 0, 255, buffAdapter);
    buffer.setTransparentColor(Colors.colorBrightGreen);
    buffer.setTransparent(true);
  }
  
  public void setFixedFill(int rgb) {
    hasFixedFill = true;
    fixedFill = rgb;
    if (buffer != null) {
      rebuildBuffer();
    }
  }
  
  /**
   * Sets the label's text color and shadow color.
   * 
   * @param rgb0 the color used to draw the label.
   * @param shadowColor2 the shadow color.
   */
  public void setColors(int rgb0, int shadowColor2) {
    textColor = rgb0;
    shadowColor = shadowColor2;
    if (buffer != null) {
      rebuildBuffer();
    }
  }

  /**
   * Sets the label's text and updates the image buffer if applicable.
   * @param text0 the new text to display.
   */
  public void setText(String text0) {
    setTextWrapped(text0, false);
  }
  
  /**
   * Sets the label's text and updates the image buffer if applicable.
   * @param text0 the new text to display.
   */
  public void setTextWrapped(String text0, boolean useInterval) {
    // Updates the text label.
    if (text0 == null) {
      text = null;
      lines = null;
    } else if (!text0.equals(this.text)) {
      // Break text into lines fitting the width.
      text = text0;
      int lineWidth = width - insetLeft - insetRight;
      // Shadowed text wraps 2 px narrower to leave room for the shadow.
      lines = CharUtil.wrapText(text, wrapText ? lineWidth-2 : lineWidth, useInterval);
    }
    
    // Updates the image buffer.
    if (buffer != null) {
      rebuildBuffer();
    }
  }

  /**
   * Sets this label's array of text lines.
   * @param lines0 the new array of text lines.
   */
  public void setLines(String[] lines0) {
    if (lines0 == null) {
      text = null;
      lines = null;
    } else {
      // Lines are taken directly; text keeps its previous value.
      lines = lines0;
    }
    if (buffer != null) {
      rebuildBuffer();
    }
  }
  
  protected void paint(Canvas2 graphics) {
    if (isFocused()) {
      graphics.setMode(Colors.colorHighlight);
      graphics.strokeRect(posX, posY, width, height);
    }
    
    if (layout != null) {
      layout.paintChild(this, graphics);
    }

    if (buffer != null) {
      // Uses buffered image if enabled.
      buffer.setAlpha(getAlpha());
      graphics.drawTexture(buffer, posX, posY);
    } else {
      // Draws the text lines.
      int alpha = getAlpha();
      if (fullAlpha) {
        alpha = 255;
      }
      drawLines(posX, posY, alpha, graphics);
    }
  }

  /**
   * Sets the label's color.
   * @param rgb0 the color used to draw the label.
   */
  public void setTextColor(int rgb0) {
    textColor = rgb0;
    if (buffer != null) {
      rebuildBuffer();
    }
  }

  /**
   * Gets the current text label's text content.
   * @return the text label's text string.
   */
  public String getText() {
    return text;
  }

  @Override
  public void release() {
    super.release();
    if (buffer != null) {
      // The canvas is ended before its texture is deleted.
      buffAdapter.end();
      buffAdapter = null;
      buffer.delete();
      buffer = null;
    }
  }
}
