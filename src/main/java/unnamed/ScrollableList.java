/*
 * Holds a vertically scrolling list of items, each either a text line or an Element, and shows
 * visibleCount of them starting at firstIndex. appendChars wraps text to the content width and
 * records each line's colorTag in itemTags. itemTags is kept index for index in step with items,
 * and paint reads both by the same index. update scrolls by the side axis or by dragging a touch,
 * and clamps firstIndex so the last page stays full. When scrollable is set, the special or menu
 * button closes the list and notifies listeners with code 4.
 */
package unnamed;

import java.util.Vector;

/**
 * リスト選択。
 * 
 * 一覧の中からテキストを選択します。
 */
public class ScrollableList extends AnimatedWidget {
    /**
     * 詳細エレメントとリストの間隔。
     */
    public int gap;
    /**
     * リストの上に表示するエレメント。
     */
    public Element detail;
    /**
     * アイテムの横の配置。
     * 
     * 0 で左寄せ、1 で中央寄せです。
     */
    public int alignment;
    /**
     * アイテムの詰め方。
     * 
     * 1 の場合、アイテムが一ページに満たないときは縦方向の中央に寄せます。
     */
    public int centerMode;
    /**
     * ボタンでメニューを閉じる。
     */
    public boolean scrollable;
    /**
     * タグを解釈せずにテキストをそのまま描画する。
     */
    public boolean wrapText;
    /**
     * アイテムの一覧。
     * 
     * Element と char[] のどちらかが入っています。
     */
    private Vector items;
    /**
     * 各アイテムが持つ色情報。
     * 
     * 現在の実装の char[] にしか使いません。
     */
    private Vector itemTags;
    /**
     * 何番目のアイテムが先頭か
     */
    private int firstIndex;
    /**
     * アイテム間の間隔
     */
    private int itemGap;
    /**
     * 一ページに表示するアイテムの数
     */
    private int visibleCount;
    /**
     * ドラッグ操作中のタッチの ID。
     * 
     * ドラッグしていないときは -1 です。
     */
    private int touchedIndex;
    /**
     * ドラッグ操作を開始した位置 [px]。
     */
    private int savedY;
    /**
     * ドラッグ操作を開始したときのカーソル位置。
     */
    private int savedCursor;
    /**
     * 設定した幅 [chars]
     */
    private int itemWidth;
    /**
     * 設定した高さ
     */
    public int itemHeight;

    /**
     * コンストラクタ。
     * 
     * @param charWidth 一つのアイテムの幅 [chars]
     * @param lines 一ページあたりのアイテムの数
     * @param binding 位置を補正したりサイズ調整したりするもの
     */
    public ScrollableList(int charWidth, int lines, Layout2 binding) {
	this.detail = null;
	this.alignment = 0;
	this.centerMode = 0;
	this.scrollable = true;
	this.touchedIndex = -1;
	this.setAlpha(160);
	this.setLayout(binding);
	this.items = new Vector();
	this.itemTags = new Vector();
	itemGap = 1;
	this.visibleCount = lines;
	this.itemWidth = charWidth;
	this.itemHeight = UiTheme.font.getDefaultHeight();
	// getValue runs only after itemWidth, itemHeight and visibleCount are set, because it sizes
	// the widget from all three; getIndex then sets the show and hide timing and edges.
	this.getValue();
	this.resetToStart();
	this.getIndex();
    }

    /**
     * 幅を調整したときに画面の大きさに収まるようにする。
     */
    private void clampWidth() {
	// Only a widget wider than the screen changes: it becomes the screen width minus 2, and the
	// horizontal insets shrink in proportion while the content width is kept. For example, screen
	// 240, width 260 and insets 20 and 20 give width 238 and insets 9 and 9.
	int width = CurrentFrame.getScreenWidth();
	if (this.width > width) {
	    int contentWidth = this.width - this.insetLeft - this.insetRight;
	    this.width = width - 1 - 1;
	    int insetHoriz = this.width - contentWidth;
	    this.insetLeft = (this.insetLeft * insetHoriz) / (this.insetLeft + this.insetRight);
	    this.insetRight = insetHoriz - this.insetLeft;
	}
    }

    /**
     * この部品に文字列を追加します。
     * 
     * @param text 表示するテキスト。
     * @param colorTag 文字の色。
     */
    public void appendText(String text, int colorTag) {
	this.appendChars(text.toCharArray(), colorTag);
    }

    /**
     * この部品に文字列を追加します。
     * 
     * 折り返した行をまたぐ色タグは次の行の先頭に引き継ぎます。
     */
    public void appendChars(char[] copyBuffer, int colorTag) {
	if (copyBuffer == null) {
	    return;
	}
	int cutX = 0;
	// Lines are broken at the content width, which is the widget width minus both insets.
	int leftMargin = this.width - this.insetLeft - this.insetRight;
	char[] tagBuffer = new char[14];
	boolean continueFont = false;
	do {
	    // findBreak returns the end index of the next line starting at cutX, measured in the theme
	    // font; its flag is !wrapText.
	    int cutEndIndex = MiscUtil.findBreak(copyBuffer, cutX, copyBuffer.length - cutX, leftMargin, !this.wrapText, UiTheme.font);
	    char[] lineBuffer;
	    // A text that fits on one line is stored as the given array itself, not as a copy.
	    if (cutX == 0 && cutEndIndex >= copyBuffer.length) {
		lineBuffer = copyBuffer;
	    } else {
		lineBuffer = new char[cutEndIndex - cutX];
		System.arraycopy(copyBuffer, cutX, lineBuffer, 0, lineBuffer.length);
	    }
	    if (!this.wrapText) {
		// When a color tag was left open on the previous line, its 14 saved characters are put in
		// front of this line so the color carries over.
		if (continueFont) {
		    char[] moveBuffer = new char[tagBuffer.length + lineBuffer.length];
		    System.arraycopy(tagBuffer, 0, moveBuffer, 0, tagBuffer.length);
		    System.arraycopy(lineBuffer, 0, moveBuffer, tagBuffer.length, lineBuffer.length);
		    lineBuffer = moveBuffer;
		}
		int fontEndIndex = lineBuffer.length - 1;
		int fontStartIndex = -1;
		// The backward scan keeps overwriting tagBuffer, so it ends up holding the earliest
		// color-opening tag in the line, copied from its '<', with fontStartIndex just past it.
		while (fontEndIndex >= 0) {
		    if (lineBuffer[fontEndIndex] == '<') {
			if (MiscUtil.matchesAt(HtmlColorTagRenderer.colorTag, fontEndIndex + 1, lineBuffer)) {
			    System.arraycopy(lineBuffer, fontEndIndex, tagBuffer, 0, tagBuffer.length);
			    fontStartIndex = fontEndIndex + tagBuffer.length;
			    continueFont = true;
			}
		    }
		    fontEndIndex--;
		}
		// A closing color tag at or after fontStartIndex means the color is closed on this line,
		// so nothing carries to the next line.
		if (continueFont) {
		    fontEndIndex = lineBuffer.length - 2;
		    while (fontEndIndex >= 0) {
			if (lineBuffer[fontEndIndex] == '<' && lineBuffer[fontEndIndex + 1] == '/') {
			    if (MiscUtil.matchesAt(HtmlColorTagRenderer.colorTag, fontEndIndex + 2, lineBuffer)) {
				if (fontEndIndex >= fontStartIndex) {
				    continueFont = false;
				}
			    }
			}
			fontEndIndex--;
		    }
		}
	    }
	    // items and itemTags grow together, one tag per wrapped line.
	    this.items.addElement(lineBuffer);
	    this.itemTags.addElement(new Integer(colorTag));
	    cutX = cutEndIndex;
	}
	while (cutX < copyBuffer.length);
    }

    /**
     * エレメントをアイテムとして追加します。
     * 
     * @param item 表示するエレメント。
     */
    public void addItem(Element item) {
	this.items.addElement(item);
	// Elements get tag 0 so that itemTags stays in step with items.
	this.itemTags.addElement(new Integer(0));
    }

    /**
     * この部品を描きます。
     */
    @Override
    protected void paint(Canvas2 canvas) {
	// 部品の背景
	this.layout.paintChild(this, canvas);
	// 選択欄
	if ((this.getXEdge() != 5 || this.getState() != 1) && (this.getYEdge() != 5 || this.getState() != 2)) {
	    // Only the background is drawn while getXEdge() is 5 in state 1 or getYEdge() is 5 in
	    // state 2; otherwise the detail element is centered above the widget, gap pixels over its
	    // top edge.
	    if (this.detail != null) {
		this.detail.posX = this.posX + (this.width - this.detail.getWidth()) / 2;
		this.detail.posY = this.posY - this.detail.getHeight() - this.gap;
		this.detail.draw(canvas);
	    }
	    // The layout decoration is drawn only when there are more items than fit on one page.
	    if (this.visibleCount < this.items.size()) {
		this.layout.decorate(this.visibleCount, this.items.size(), this.firstIndex, this, canvas);
	    }
	    // アイテムの選択肢
	    int baseY = this.posY;
	    // Centering applies only with centerMode 1 and fewer items than a page holds; for example,
	    // 3 items of height 12 with itemGap 1 take 38 px and start (height - 38) / 2 below posY.
	    if (this.centerMode != 1 || this.items.size() >= this.visibleCount) {
		baseY += this.insetTop;
	    } else {
		int itemsHeight = this.itemHeight * this.items.size() + this.itemGap * (this.items.size() - 1);
		baseY += (this.height - itemsHeight) / 2;
	    }
	    // Draws at most visibleCount items from firstIndex and stops early at the end of the list;
	    // each row steps down by itemHeight plus itemGap.
	    for (int f = this.firstIndex; f < this.firstIndex + this.visibleCount && this.items.size() - 1 >= f; ++f) {
		Object item = this.items.elementAt(f);
		int itemY = baseY + (this.itemHeight + this.itemGap) * (f - this.firstIndex);
		int itemX = this.posX;
		// Alignment 0 starts at the left inset; alignment 1 centers on the full width and ignores
		// the insets.
		if (this.alignment == 0) {
		    itemX += this.insetLeft;
		}
		if (item instanceof Element) {
		    Element entry = (Element) item;
		    if (this.alignment == 1) {
			itemX += (this.width - entry.getWidth()) / 2;
		    }
		    entry.setX(itemX);
		    entry.setY(itemY);
		    entry.draw(canvas);
		} else if (item instanceof char[]) {
		    char[] chars = (char[]) item;
		    if (this.alignment == 1) {
			itemX += (this.width - MiscUtil.textWidth(chars, UiTheme.font)) / 2;
		    }
		    // With wrapText the line is drawn as plain characters in its tag's color; otherwise
		    // the tag sets the starting color and HtmlColorTagRenderer handles the color tags
		    // inside the line.
		    if (this.wrapText) {
			canvas.setMode(((Integer) this.itemTags.elementAt(f)).intValue());
			canvas.drawChars(chars, itemX, itemY + UiTheme.font.getMinWidth(), 0, chars.length);
		    } else {
			HtmlColorTagRenderer.setCurrentColor(((Integer) this.itemTags.elementAt(f)).intValue());
			HtmlColorTagRenderer.renderText(chars, itemX, itemY + UiTheme.font.getMinWidth(), 0, chars.length, canvas);
		    }
		}
	    }
	}
    }

    /**
     * 毎フレームの状態更新。
     */
    @Override
    protected void update() {
	int newFirstIndex = this.firstIndex;
	// タッチパネル処理
	if (ButtonBar.showButtons) {
	    InputSlot[] clips = InputSlot.getSlots();
	    for (int clipIndex = 0; clipIndex < clips.length; clipIndex++) {
		InputSlot triggeredSlot = clips[clipIndex];
		if (triggeredSlot.changed) {
		    // A press inside the widget starts a drag only when no drag is active; the slot id,
		    // the press y and the current first index are saved.
		    if (triggeredSlot.pressed && this.touchedIndex < 0) {
			if (this.posX <= triggeredSlot.pressX && triggeredSlot.pressX <= this.posX + this.width && this.posY <= triggeredSlot.pressY && triggeredSlot.pressY <= this.posY + this.height) {
			    this.touchedIndex = triggeredSlot.id;
			    this.savedY = triggeredSlot.pressY;
			    this.savedCursor = newFirstIndex;
			}
		    }
		    if (this.touchedIndex == triggeredSlot.id) {
			if (triggeredSlot.released) {
			    this.touchedIndex = -1;
			}
			if (triggeredSlot.held) {
			    // Dragging scrolls by whole rows; for example, itemHeight 12 and itemGap 1 with
			    // the finger moved up 30 px from the press give savedCursor + 30 / 13, which is
			    // savedCursor + 2.
			    newFirstIndex = this.savedCursor + (this.savedY - triggeredSlot.holdY) / (this.itemHeight + this.itemGap);
			}
		    }
		}
	    }
	}
	// ボタン読み取り
	if (this.touchedIndex < 0) {
	    // Side-axis presses scroll only while no drag is active.
	    newFirstIndex += InputState.instance.getPressedSideAxis();
	}
	// firstIndex is clamped so the last page stays full: with 10 items and visibleCount 4, a value
	// of 8 becomes 6. A negative value, or a list shorter than a page, resets it to 0.
	if (newFirstIndex >= 0 && this.items.size() >= this.visibleCount) {
	    if (this.items.size() - newFirstIndex < this.visibleCount) {
		newFirstIndex = this.items.size() - this.visibleCount;
	    }
	} else {
	    newFirstIndex = 0;
	}
	if (newFirstIndex != this.firstIndex) {
	    this.firstIndex = newFirstIndex;
	}
	// 閉じる操作
	if (this.scrollable) {
	    // Closing turns off input, sends code 4 and starts the hide.
	    if ((InputState.instance.isSpecialTriggered() || InputState.instance.isMenuPressed())) {
		this.enabled = false;
		this.notifyListeners(4, 0);
		this.hide();
	    }
	}
    }

    /**
     * アイテムの詰め方を設定します (centerMode)。
     */
    public void setCenterMode(int mode) {
	this.centerMode = mode;
    }

    /**
     * Mode 0 turns off closing the list with a button (scrollable); any other mode turns it on.
     */
    public void setScrollMode(int mode) {
	this.scrollable = mode != 0;
    }

    /**
     * 部品の大きさを設定します。
     */
    public void getValue() {
	// Width is itemWidth reference characters plus insets, and height is visibleCount rows with
	// itemGap between them plus insets; clampWidth then fits the width to the screen.
	this.width = this.itemWidth * UiTheme.referenceCharWidth() + this.insetLeft + this.insetRight;
	this.height = this.itemHeight * this.visibleCount + this.itemGap * (this.visibleCount - 1) + this.insetTop + this.insetBottom;
	this.clampWidth();
    }

    /**
     * 状態ごとの表示オプション。
     */
    public void getIndex() {
	this.setDuration(300);
	this.setEdges(4, 2, 3, 0);
    }

    /**
     * 表示をクリアします。
     */
    public void settle() {
	// Clears both vectors together and returns to the top; the widget keeps its size.
	this.items.removeAllElements();
	this.itemTags.removeAllElements();
	this.firstIndex = 0;
    }

}
