/*
 * Shows a row of options (plain text, Element icons or colored squares) after an optional label,
 * and lets the user choose one with the forward axis or by touch. The constructors measure the
 * options to set the row's width and height, and the gap that spreads the options across a given
 * width. paint lays the options out left to right and stores each one's x and width in bounds, and
 * update uses those for touch hit tests, so touch selection only works after a paint has filled
 * them. update wraps the index at both ends. It notifies listeners with code 2 when the selection
 * changes and with code 1 when the menu button is pressed.
 */
package unnamed;

/**
 * 横並びの選択肢。
 * 
 * ユーザーはラジオ選択風にオプションから一つを選ぶことができます。
 */
public class ChoiceRow extends ObservableView {
    /**
     * 特定の状態で選択肢を非表示にする。
     */
    public boolean enabled5;
    /**
     * 選択中の項目の番号。
     */
    private int selectedIndex;
    /**
     * このオプションのヘッダー文字列。
     */
    private String label;
    /**
     * 選択肢の表示色。
     */
    private int[] colors;
    /**
     * 選択肢のリスト。
     * 
     * 文字列かアイコンのどちらかです。
     */
    private Object[] options;
    /**
     * 選択肢の間隔。
     */
    private int gap;
    /**
     * ヘッダーの文字列の幅。
     */
    private int labelWidth;
    /**
     * ヘッダー文字列の色。
     */
    private int labelColor;
    /**
     * 選択肢の座標 (x,width)。
     * 
     * 画面上に表示した選択肢の座標とタッチ位置判定のために用意します。
     */
    private int[][] bounds;

    /**
     * コンストラクタ。
     * 
     * ヘッダーの色を指定します。
     * 
     * @param label 項目名
     * @param labelColor 項目名の色
     * @param lineLength 項目名の幅 [chars]
     * @param icons 選択肢のリスト
     * @param width 選択肢の幅
     */
    public ChoiceRow(String label, int labelColor, int lineLength, Object[] icons, int width) {
	// Delegates all measuring to the text constructor, then replaces the white label color that
	// constructor set.
	this(label, lineLength, icons, width);
	this.labelColor = labelColor;
    }
    /**
     * コンストラクタ。
     * 
     * カラー式。
     * 
     * @param label 項目名
     * @param colorLen 項目名の幅 [chars]
     * @param colors 文字色
     * @param width 項目の幅
     */
    public ChoiceRow(String label, int colorLen, int[] colors, int width) {
	this.label = null;
	this.labelColor = UiTheme.colorWhite;
	this.colors = null;
	this.label = label;
	this.colors = colors;
	// Each color gets a "■" option, so options, colors and bounds all hold one entry per color,
	// and paint draws each square in its own color.
	this.options = new Object[colors.length];
	for (int a = 0; a < this.colors.length; a++) {
	    this.options[a] = "■";
	}
	int itemWidth = 0;
	for (int a2 = 0; a2 < this.options.length; a2++) {
	    int itemW;
	    int itemH;
	    if (this.options[a2] instanceof Element) {
		Element element = (Element) this.options[a2];
		element.visible = true;
		itemW = element.getWidth();
		itemH = element.getHeight();
		if (width <= 0) {
		    this.width += itemW;
		}
	    } else {
		String testString = this.options[a2].toString();
		itemW = UiTheme.font.measureWidth(testString);
		itemH = UiTheme.font.getDefaultHeight();
	    }
	    itemWidth += itemW;
	    if (this.height < itemH) {
		this.height = itemH;
	    }
	}
	// A negative width sizes the options area to the summed item widths; otherwise the given width
	// is used as is, so a width of 0 gives the options area no width.
	if (width < 0) {
	    this.width = itemWidth;
	} else {
	    this.width = width;
	}
	// Leftover space is split evenly between neighbouring options; for example, width 100 with
	// three items measuring 40 in total gives a gap of (100 - 40) / 2 = 30. With one option or a
	// non-positive width the gap stays 0.
	if (width > 0 && this.options.length >= 2) {
	    this.gap = (this.width - itemWidth) / (this.options.length - 1);
	}
	// A null label takes no space whatever count was given; a negative count measures the label
	// text itself, and any other count is multiplied by the reference character width.
	if (label == null) {
	    colorLen = 0;
	}
	if (colorLen >= 0) {
	    this.labelWidth = UiTheme.referenceCharWidth() * colorLen;
	} else {
	    this.labelWidth = UiTheme.font.measureWidth(label);
	}
	// The label area is added after the gap is computed, so the gap only spreads the options area.
	this.width += this.labelWidth;
	this.enabled = true;
	this.bounds = new int[colors.length][2];
    }
    /**
     * コンストラクタ。
     * 
     * テキスト式。
     * 
     * @param label 項目名
     * @param lineLength 項目名の幅 [chars]
     * @param options 選択肢のリスト
     * @param width 選択肢の幅
     */
    public ChoiceRow(String label, int lineLength, Object[] options, int width) {
	this.label = null;
	this.labelColor = UiTheme.colorWhite;
	this.colors = null;
	this.label = label;
	this.options = options;
	int iconWidth = 0;
	// Element options are made visible and measured by their own size; anything else is measured
	// as its toString text in the theme font. The tallest item sets the row height.
	for (int a = 0; a < options.length; a++) {
	    int itemW;
	    int itemH;
	    if (options[a] instanceof Element) {
		Element element = (Element) options[a];
		element.visible = true;
		itemW = element.getWidth();
		itemH = element.getHeight();
		if (width <= 0) {
		    this.width += itemW;
		}
	    } else {
		String optionString = options[a].toString();
		itemW = UiTheme.font.measureWidth(optionString);
		itemH = UiTheme.font.getDefaultHeight();
	    }
	    iconWidth += itemW;
	    if (this.height < itemH) {
		this.height = itemH;
	    }
	}
	// Same sizing rules as the color constructor: a negative width fits the items, a positive one
	// is kept and fixes the gap, and the label area is added afterwards.
	if (width < 0) {
	    this.width = iconWidth;
	} else {
	    this.width = width;
	}
	if (width > 0 && options.length >= 2) {
	    this.gap = (this.width - iconWidth) / (options.length - 1);
	}
	if (label == null) {
	    lineLength = 0;
	}
	if (lineLength >= 0) {
	    this.labelWidth = UiTheme.referenceCharWidth() * lineLength;
	} else {
	    this.labelWidth = UiTheme.font.measureWidth(label);
	}
	this.width += this.labelWidth;
	this.enabled = true;
	this.bounds = new int[options.length][2];
    }

    /**
     * 選択された項目を通知します。
     */
    private void notifySelection() {
        // Code 2 carries the new index; update and setSelectedIndex call this only when the index
        // actually changes.
        notifyListeners(2, this.selectedIndex);
    }
    /**
     * 選択状態のセッター
     */
    public void setSelectedIndex(int index) {
        // Setting the index it already has sends no notification.
        if (this.selectedIndex != index) {
            this.selectedIndex = index;
            this.notifySelection();
        }
        else {
            this.selectedIndex = index;
        }
    }

    /**
     * 選択肢を更新する。
     */
    public void setOptions(Object[] icons) {
        // bounds is reallocated to the new count and holds zeros until the next paint;
        // selectedIndex is kept as it is, and getSelectedOption returns null if it no longer fits.
        this.options = icons;
        this.bounds = new int[icons.length][2];
    }

    @Override
    protected void paint(Canvas2 canvas) {
        if (this.label != null) {
            canvas.setMode(this.labelColor);
            // Text is centered vertically by half the difference between the row height and the
            // font height, plus the font's getMinWidth offset; every text option below uses the
            // same formula.
            canvas.drawString(this.label, this.posX, this.posY + UiTheme.font.getMinWidth() + (this.height - UiTheme.font.getDefaultHeight()) / 2);
        }
        // Options are drawn only when enabled5 is false, SystemData is not ready or the screenshot
        // handler is forcing; otherwise only the label shows and bounds keep their last values.
        if (!this.enabled5 || !SystemData.instance.ready || ScreenshotHandler.instance.forced) {
            // Options start right after the label area, and each next one begins at the previous
            // one's right edge plus gap.
            int iconX = this.posX + this.labelWidth;
            for (int a = 0; a < this.options.length; a++) {
                this.bounds[a][0] = iconX;
                int left;
                // In color mode the selected square is overdrawn with a white "□"; the stored
                // width is the measured width of the square's text.
                if (this.colors != null) {
                    canvas.setMode(this.colors[a]);
                    String optionName = String.valueOf(this.options[a]);
                    canvas.drawString(optionName, iconX, this.posY + UiTheme.font.getMinWidth() + (this.height - UiTheme.font.getDefaultHeight()) / 2);
                    if (a == this.selectedIndex) {
                        canvas.setMode(UiTheme.colorWhite);
                        canvas.drawString("□", iconX, this.posY + UiTheme.font.getMinWidth() + (this.height - UiTheme.font.getDefaultHeight()) / 2);
                    }
                    left = iconX + UiTheme.font.measureWidth(optionName);
                    this.bounds[a][1] = UiTheme.font.measureWidth(optionName);
                }
                else if (this.options[a] instanceof Element) {
                    Element icon = (Element) this.options[a];
                    // Element icons are positioned anew on every paint and centered vertically in
                    // the row.
                    icon.posX = iconX;
                    icon.posY = this.posY + (this.height - icon.getHeight()) / 2;
                    icon.draw(canvas);
                    left = iconX + icon.getWidth();
                    this.bounds[a][1] = icon.getWidth();
                }
                else {
                    // Plain text options show the selection by color: white for the selected one,
                    // gray for the rest.
                    if (a == this.selectedIndex) {
                        canvas.setMode(UiTheme.colorWhite);
                    }
                    else {
                        canvas.setMode(UiTheme.colorGray);
                    }
                    String optionName = String.valueOf(this.options[a]);
                    canvas.drawString(optionName, iconX, this.posY + UiTheme.font.getMinWidth() + (this.height - UiTheme.font.getDefaultHeight()) / 2);
                    left = iconX + UiTheme.font.measureWidth(optionName);
                    this.bounds[a][1] = UiTheme.font.measureWidth(optionName);
                }
                iconX = left + this.gap;
            }
        }
    }

    @Override
    protected void update() {
        if (this.options != null && this.options.length > 0) {
            int previousIndex = this.selectedIndex;
            // Forward-axis presses move the index first; it may go out of range here and is
            // wrapped below.
            this.selectedIndex += InputState.instance.getPressedForwardAxis();
            // Touch boxes reach half a gap past each side of an option; for example, bounds (50,
            // 20) with gap 10 give x 45 and width 30, covering 45 to 75 across the row's height.
            if (ButtonBar.showButtons && this.bounds != null) {
                for (int a = 0; a < this.bounds.length; a++) {
                    int x = this.bounds[a][0] - this.gap / 2;
                    int width = this.bounds[a][1];
                    width += this.gap;
                    boolean hit = false;
                    for (int b = 0; b < InputSlot.getSlots().length; b++) {
                        InputSlot slot = InputSlot.getSlots()[b];
                        // Any slot whose start point lies inside the box counts as a hit, and the
                        // first option hit ends the scan.
                        if (x <= slot.startX && slot.startX <= x + width && this.posY <= slot.startY && slot.startY <= this.posY + this.height) {
                            hit = true;
                            break;
                        }
                    }
                    if (hit) {
                        // Touching the option that was selected when this update began adds no
                        // popup and leaves the index wherever the axis put it.
                        if (a != previousIndex) {
                            this.selectedIndex = a;
                            PopupRenderer.addPopup(x, this.posY, width, this.height);
                        }
                        break;
                    }
                }
            }
            // Wraps around: -1 becomes the last index and options.length becomes 0, so moving
            // forward from index 2 of 3 selects 0.
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.options.length - 1;
            }
            else if (this.selectedIndex >= this.options.length) {
                this.selectedIndex = 0;
            }
            // The sound and the code 2 notice fire only after wrapping, on a real change; with a
            // single option, for example, any press wraps back to 0 and stays silent.
            if (this.selectedIndex != previousIndex) {
                SePlayer.instance.playByName("se_cursor2");
                this.notifySelection();
            }
            // Only the selected Element holds focus and is ticked each frame; every other Element
            // has its focus cleared.
            for (int c = 0; c < this.options.length; c++) {
                if (this.options[c] instanceof Element) {
                    Element element = (Element) this.options[c];
                    if (c == this.selectedIndex) {
                        element.requestFocus();
                        element.tick();
                    }
                    else {
                        element.clearFocus();
                    }
                }
            }
        }
        // Code 1 with the current index is sent on every menu press, even when there are no
        // options.
        if (InputState.instance.isMenuPressed()) {
            notifyListeners(1, this.selectedIndex);
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /** The value of the row: its selected index. */
    public int getValue() {
        return this.selectedIndex;
    }

    public Object getSelectedOption() {
        // Returns null when the index is out of range, for example after setOptions has shortened
        // the list.
        return (this.selectedIndex >= 0 && this.selectedIndex < this.options.length) ? this.options[this.selectedIndex] : null;
    }

}
