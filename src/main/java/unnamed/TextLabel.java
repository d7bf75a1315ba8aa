/*
 * Draws text wrapped into lines, or a content element, over either a layout background (drawMode
 * 0) or a full-width colour bar with an icon (drawMode 1). With autoSize set the size stays fixed
 * and text wraps to it; otherwise updateSize or setContent derive it. The default style uses edge
 * mode 5, so the label scales in and out, and text is left out while scaling.
 */
package unnamed;

public class TextLabel extends AnimatedWidget {
    private static final int[] ZEROS = {
            0, 0, 0
    };
    private String text;
    private String[] lines;
    private int textColor;
    private int shadowColor;
    /**
     * Draws through MiscUtil.drawOutlinedText with shadowColor.
     */
    private boolean outlined;
    /**
     * When set, drawn instead of the lines.
     */
    private Element content;
    private Texture2 icon;
    public boolean autoSize;
    /**
     * 0 applies the left inset and 1 centres; other values draw lines at x 0 and content at the
     * label's x.
     */
    public int align;
    private int drawMode;

    public TextLabel() {
        this.text = null;
        this.lines = null;
        this.textColor = UiTheme.colorWhite;
        this.shadowColor = UiTheme.colorDarkGray;
        this.outlined = false;
        this.content = null;
        this.icon = null;
        this.initStyle();
        this.setLayout(new ColorBackground());
    }

    /**
     * Sized for count reference characters by rows lines. With count or rows of 0 or less, no
     * style or layout is applied.
     */
    public TextLabel(int count, int rows) {
        this.text = null;
        this.lines = null;
        this.textColor = UiTheme.colorWhite;
        this.shadowColor = UiTheme.colorDarkGray;
        this.outlined = false;
        this.content = null;
        this.icon = null;
        if (count > 0 && rows > 0) {
            this.initStyle();
            this.setLayout(new ColorBackground());
            this.width = UiTheme.referenceCharWidth() * count + this.insetLeft + this.insetRight;
            this.height = this.insetTop + this.insetBottom + UiTheme.font.getLineHeight() * rows;
            this.autoSize = true;
        }

    }

    public TextLabel(int align, int width, int height, Layout2 layout) {
        this(layout);
        this.width = width;
        this.height = height;
        this.autoSize = true;
        this.align = align;
    }

    public TextLabel(int count, String[] labels) {
        this.text = null;
        this.lines = null;
        this.textColor = UiTheme.colorWhite;
        this.shadowColor = UiTheme.colorDarkGray;
        this.outlined = false;
        this.content = null;
        this.icon = null;
        if (count > 0 && labels != null) {
            this.initStyle();
            this.setLayout(new ColorBackground());
            // Height fits the most wrapped rows any label produces at screen width less insets.
            final int maxWidth = CurrentFrame.getScreenWidth() - this.insetLeft - this.insetRight;
            int rows = 0;

            for (int i = 0; i < labels.length; i++) {
                final int cols = MiscUtil.wrapText(labels[i], maxWidth, true).length;
                if (cols > rows) {
                    rows = cols;
                }
            }

            this.width = UiTheme.referenceCharWidth() * count + this.insetLeft + this.insetRight;
            this.height = this.insetTop + this.insetBottom + rows * UiTheme.font.getLineHeight();
            this.autoSize = true;
        }

    }

    /**
     * A full-width bar 14 high with no layout. Edge mode 6 resolves to no slide and is not 5, so
     * it neither slides nor scales.
     */
    public TextLabel(Texture2 image) {
        this.text = null;
        this.lines = null;
        this.textColor = UiTheme.colorWhite;
        this.shadowColor = UiTheme.colorDarkGray;
        this.outlined = false;
        this.content = null;
        this.icon = null;
        this.drawMode = 1;
        this.icon = image;
        this.width = CurrentFrame.getScreenWidth();
        this.height = 14;
        this.insetTop = 1;
        this.autoSize = true;
        this.align = 1;
        this.outlined = true;
        this.visible = true;
        this.alwaysPaint = true;
        this.enabled = false;
        this.setDuration(300);
        this.setEdges(6, 0, 6, 0);
    }

    public TextLabel(Layout2 layout) {
        this.text = null;
        this.lines = null;
        this.textColor = UiTheme.colorWhite;
        this.shadowColor = UiTheme.colorDarkGray;
        this.outlined = false;
        this.content = null;
        this.icon = null;
        this.initStyle();
        this.setLayout(layout);
    }

    private void drawContent(int x, int y, Canvas2 canvas) {
        int offset = x;
        if (this.align == 0) {
            offset = x + this.insetLeft;
        } else if (this.align == 1) {
            offset = x + (this.width - this.content.getWidth()) / 2;
        }

        this.content.posX = offset;
        // Vertical offset is the top inset, whatever the alignment.
        this.content.posY = this.insetTop + y;
        this.content.draw(canvas);
    }

    private void drawLines(int x, int y, Canvas2 canvas) {
        if (this.lines != null) {
            canvas.setMode(this.textColor);

            for (int i = 0; i < this.lines.length; i++) {
                // Null entries are skipped but keep their row.
                if (this.lines[i] != null) {
                    int posX = 0;
                    if (this.align == 0) {
                        posX = x + this.insetLeft;
                    } else if (this.align == 1) {
                        posX = x + (this.width - UiTheme.font.stringWidth(this.lines[i])) / 2;
                    }

                    // Baseline of row i: label top + i × line height + top inset + ascent.
                    final int posY = y + i * UiTheme.font.getLineHeight() + this.insetTop + UiTheme.font.getAscent();
                    if (this.outlined) {
                        MiscUtil.drawOutlinedText(this.lines[i], posX, posY, this.textColor, this.shadowColor, canvas);
                    } else {
                        canvas.drawString(this.lines[i], posX, posY);
                    }
                }
            }

        }
    }

    private void initStyle() {
        this.drawMode = 0;
        // Alpha uses the top 8 bits of the same seed whose low 24 bits give ColorBackground its
        // colour.
        this.setAlpha(UiTheme.getHashSeed() >>> 24);
        this.setDuration(200);
        this.setEdges(5, 0, 5, 0);
        this.visible = true;
        // alwaysPaint keeps draw from starting a hide when the label is unfocused.
        this.alwaysPaint = true;
        this.enabled = false;
    }

    /** True while the label is hidden. */
    public boolean isPanelHidden() {
        return !this.visible;
    }

    /** Places the label at x, y with the given size. */
    public void setBounds(int x, int y, int width, int height) {
        // Moves the target; the drawn position follows on the next update.
        this.setPosition(x, y);
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setText(String text) {
        this.setText(text, false);
    }

    public void setText(String text, boolean wrapFlag) {
        if (text == null) {
            this.text = null;
            this.lines = null;
        } else if (!text.equals(this.text)) {
            // Wraps to the fixed width when autoSize is set, else to the screen width less insets.
            final int maxWidth = this.autoSize ? this.width - this.insetLeft - this.insetRight : CurrentFrame.getScreenWidth() - this.insetLeft - this.insetRight;
            this.lines = MiscUtil.wrapText(text, maxWidth, wrapFlag);
        }

        this.updateSize();
    }

    public void setLines(String[] lines) {
        if (lines == null) {
            this.text = null;
            this.lines = null;
        } else {
            // Used as given, without wrapping.
            this.lines = lines;
        }

        this.updateSize();
    }

    @Override
    protected void paint(Canvas2 canvas) {
        if (this.drawMode == 0) {
            if (this.layout != null) {
                this.layout.paintChild(this, canvas);
            }
        } else if (this.drawMode == 1) {
            // The bar's alpha follows progress: full while idle, rising while showing, falling
            // while hiding.
            final int scaledAlpha = this.scaleByProgress(255);
            PopupRenderer.drawColorBar(this.posY, this.height, ZEROS, 0x7f, this.icon, canvas, scaledAlpha);
        }

        // No text is drawn while the background is scaling in or out.
        boolean scaling = this.getState() == 1 && this.getXEdge() == 5;
        if (this.getState() == 2 && this.getYEdge() == 5) {
            scaling = true;
        }

        if (!scaling) {
            if (this.content != null) {
                this.drawContent(this.posX, this.posY, canvas);
            } else {
                this.drawLines(this.posX, this.posY, canvas);
            }
        }

    }

    public void setContent(Element content) {
        this.content = content;
        // Content must be non-null; the size fits it plus insets unless autoSize is set.
        if (!this.autoSize) {
            this.width = this.insetLeft + this.insetRight + this.content.getWidth();
            this.height = this.insetTop + this.insetBottom + this.content.getHeight();
        }

    }

    public Element getContent() {
        return this.content;
    }

    @Override
    public String toString() {
        String label = "";
        if (this.text != null) {
            label = this.text;
        } else if (this.lines != null) {
            // Falls back to the first wrapped line.
            label = this.lines[0];
        }

        return label;
    }

    private void updateSize() {
        if (!this.autoSize) {
            this.width = 0;
            if (this.lines != null) {
                for (int i = 0; i < this.lines.length; i++) {
                    final int measured = UiTheme.font.stringWidth(this.lines[i]);
                    if (this.width < measured) {
                        this.width = measured;
                    }
                }
            }

            this.width += this.insetLeft + this.insetRight;
            this.height = this.insetTop + this.insetBottom + UiTheme.font.getLineHeight() * (this.lines != null ? this.lines.length : 0);
        }

    }
}
