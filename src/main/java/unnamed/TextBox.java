/*
 * Shows wrapped text page by page with a typewriter reveal. appendChars breaks text into lines
 * with one color tag per line, and each paint call advances scrollOffset and draws only that many
 * characters of the current page. paint(null) advances the reveal without drawing, which hideNow
 * uses to finish a page at once. hideNow otherwise moves firstLine on by a page or, on the last
 * page, sets atEnd. After atEnd is set, the next appendChars clears the old text before adding.
 */
package unnamed;

import java.util.Vector;

/**
 * テキストボックス。
 * 
 * テキストボックスは行のリストを持っています。
 */
public class TextBox extends CaptionedWidget {
	/** ページを表示しきってからの描画回数 */
	private int tickCount;
	
	/** テキストの最後まで到達した */
	public boolean atEnd;
	
	/** ページを表示しきった時に下矢印を表示する */
	public boolean showScrollArrow;
	
	/** 自動で次のページに進める */
	public boolean autoScroll;
	
	/** タグを解釈せずにフォントでそのまま描画する */
	public boolean nativeRender;
	
	/** 一ページに表示する行の数 */
	private int linesPerPage;
	
	/** ページ先頭の行番号 */
	private int firstLine;
	
	/** ページ内で表示済みの文字数 */
	private float scrollOffset;
	
	/** ページをすべて表示した */
	private boolean pageEnded;
	
	/**
	 * キャプションを枠付きで描く。
	 */
	public boolean drawBackground = true;
	/**
	 * テキストのフォント。
	 */
	private Size font;
	/**
	 * 表示するテキスト。
	 * 
	 * テキストの行ごとに配列になっています。
	 */
	private Vector lines;
	/**
	 * 各行の色。
	 * 
	 * テキストの行ごとに色の値がついています。
	 */
	private Vector lineTags;
	
	/** 行の間隔 [px] */
	private int lineSpacing;
	
	/** スクロール時の移動スピード */
	public float scrollSpeed;
	
	/**
	 * コンストラクタ。
	 * 
	 * @param lineLength 行の文字数
	 * @param lines 行数
	 * @param aBinding レイアウトの配置
	 */
	public TextBox(int lineLength, int lines, Layout2 aBinding) {
		this(lineLength, lines, aBinding, UiTheme.font);
	}
	/** コンストラクタ。 */
	public TextBox(int lineLength, int lines, Layout2 aBinding, Size font) {
		this.alwaysPaint = true;
		this.font = font;
		
		this.setAlpha(176);
		this.setLayout(aBinding);
		this.lines = new Vector();
		this.lineTags = new Vector();
		this.lineSpacing = 1;
		this.scrollSpeed = 2.0f;
		this.bringToFront(lineLength);
		this.setLinesPerPage(lines);
		this.resetToStart();
		this.setDuration(300);
		this.setEdges(4, 2, 3, 0);
		this.locked = true;
	}
	
	/**
	 * １行の表示幅を設定します。
	 * 
	 * 幅は 'A' の幅に文字数を掛けて求めます。
	 * 
	 * @param lineLen 行の幅 [chars]
	 */
	public void bringToFront(int lineLen) {
		// For example, an 'A' 8 px wide, 20 characters and insets of 4 and 4 give a width of 168.
		this.width = this.font.measureWidth("A") * lineLen + this.insetLeft + this.insetRight;
	}
	
	/**
	 * テキストを追加します。
	 * 
	 * 指定された文字配列を現在表示しているテキストの後ろに追加します。
	 * テキストは表示幅に合わせて折り返されます。
	 * 
	 * @param charArray 表示するテキスト
	 * @param colorTag 色の値
	 */
	public void appendChars(char[] charArray, int colorTag) {
		if (charArray == null) {
			return;
		}
		// Text added after the end was reached replaces the old text instead of following it.
		if (this.atEnd) {
			this.settle();
		}
		int leftMargin = this.width - this.insetLeft - this.insetRight;
		int forward = 0;
		do {
			boolean accent = !this.nativeRender;
			// Breaks are measured in this box's font; the flag passed is true unless nativeRender
			// is set.
			int cutEndIndex = MiscUtil.findBreak(charArray, forward, charArray.length - forward, leftMargin, accent, this.font);
			// A text that fits on one line is stored as the given array itself, not as a copy.
			if (forward == 0 && cutEndIndex >= charArray.length) {
				this.lines.addElement(charArray);
			} else {
				char[] copyBuffer = new char[cutEndIndex - forward];
				System.arraycopy(charArray, forward, copyBuffer, 0, copyBuffer.length);
				this.lines.addElement(copyBuffer);
			}
			this.lineTags.addElement(new Integer(colorTag));
			forward = cutEndIndex;
		}
		while (forward < charArray.length);
	}
	
	/** 複数行まとめて追加する */
	public void appendLines(String[] strings, int colorTag) {
		int len = strings.length;
		for (int a = 0; a < len; a++) {
			this.appendChars(strings[a].toCharArray(), colorTag);
		}
	}
	
	/** 描画する。canvas が null の場合は表示を進めるだけです。 */
	@Override
	protected void paint(Canvas2 canvas) {
		if (canvas != null) {
			this.layout.paintChild(this, canvas);
			if (this.enabled4 && this.caption != null) {
				int shadowColor = Canvas2.opaqueColor(127, 159, 159);
				if (this.drawBackground) {
					MiscUtil.drawShadowText(this.caption, this.posX + this.gap, this.posY + 4 + UiTheme.font.getMinWidth(), this.captionColor, shadowColor, canvas);
				} else {
					canvas.setMode(this.captionColor);
					canvas.drawString(this.caption, this.posX + this.gap, this.posY + 4 + UiTheme.font.getMinWidth());
				}
			}
		}
		// In state 1 only the background and caption are drawn, and the reveal does not advance.
		if (this.getState() == 1) {
			return;
		}
		// The text is revealed and drawn only when SystemData is not ready, the screenshot handler
		// is forcing, or autoScroll is off.
		if (!SystemData.instance.ready || ScreenshotHandler.instance.forced || !this.autoScroll) {
			if (this.pageEnded) {
				this.tickCount++;
			}
			// The reveal grows by scrollSpeed times the frame interval over 100 characters per
			// call; for example, speed 2 and an interval of 50 add 1.
			this.scrollOffset += (this.scrollSpeed * (float) GameEngine.frameInterval) / 100.0f;
			int lastLine = this.firstLine + this.linesPerPage;
			if (lastLine > this.lines.size()) {
				lastLine = this.lines.size();
			}
			int firstLineX = 0;
			int lineIndex = this.firstLine;
			while (lineIndex < lastLine) {
				char[] lineData = (char[]) this.lines.elementAt(lineIndex);
				// cutLength is how many characters of this line are revealed: scrollOffset minus
				// all characters in the page's earlier lines. The loop ends at the first line not
				// yet reached.
				int cutLength = (int) this.scrollOffset - firstLineX;
				if (cutLength <= 0) {
					break;
				}
				if (cutLength > lineData.length) {
					cutLength = lineData.length;
				}
				firstLineX += lineData.length;
				// When the cut stops short of the line's end and nativeRender is off, scrollOffset
				// shifts by the difference between skipKnownTag's result and cutLength, so the
				// reveal continues from the position that call returns.
				if (!this.nativeRender && cutLength < lineData.length) {
					int tagLen = HtmlColorTagRenderer.skipKnownTag(lineData, cutLength);
					this.scrollOffset += (float) (tagLen - cutLength);
				}
				// The page ends once its last line is fully shown; scrollOffset is then pinned to
				// the page's character count so it stops growing.
				if (lineIndex == lastLine - 1 && cutLength == lineData.length) {
					this.pageEnded = true;
					this.scrollOffset = (float) firstLineX;
				} else {
					this.pageEnded = false;
				}
				if (canvas != null) {
					// Rows step down from the top inset by the font height plus lineSpacing.
					int lineY = this.posY + this.insetTop + (lineIndex - this.firstLine) * (this.font.getDefaultHeight() + this.lineSpacing) + this.font.getMinWidth();
					if (this.nativeRender) {
						canvas.setSize(this.font);
						canvas.setMode(((Integer) this.lineTags.elementAt(lineIndex)).intValue());
						// This box's font is set only for this call, and the theme font is
						// restored afterwards.
						canvas.drawChars(lineData, this.posX + this.insetLeft, lineY, 0, cutLength);
						canvas.setSize(UiTheme.font);
					} else {
						HtmlColorTagRenderer.setCurrentColor(((Integer) this.lineTags.elementAt(lineIndex)).intValue());
						HtmlColorTagRenderer.renderText(lineData, this.posX + this.insetLeft, lineY, 0, cutLength, canvas);
					}
				}
				lineIndex++;
			}
			// A page with no lines counts as ended at once.
			if (lastLine <= 0) {
				this.pageEnded = true;
			}
		}
		if (canvas != null && this.showScrollArrow && this.pageEnded && this.isFocused()) {
			// The sinDegrees value over each second, times 3 and clamped to 0..2, picks one of
			// three 8-pixel-wide frames of the arrow sprite.
			int angle = (int) (MathUtil.sinDegrees((180 * (System.currentTimeMillis() % 1000)) / 1000) * 3.0f);
			if (angle < 0) {
				angle = 0;
			}
			if (angle > 2) {
				angle = 2;
			}
			canvas.drawTextureRegion(SpriteBank.sprite3, this.posX + this.width - 29, this.posY + this.height - 15 - 4, 0 + angle * 8, 0, 8, 15);
		}
	}
	
	/** 一ページ分の行数を設定 */
	public void setLinesPerPage(int lineCount) {
		this.linesPerPage = lineCount;
		// For example, a font height of 12 and 3 lines give 36 + 2 px of rows plus the top and
		// bottom insets.
		this.height = this.font.getDefaultHeight() * lineCount + this.lineSpacing * (lineCount - 1) + this.insetTop + this.insetBottom;
	}
	
	public void appendText(String text, int colorTag) {
		this.appendChars(text.toCharArray(), colorTag);
	}
	
	/**
	 * 表示をクリアします。
	 * 
	 * テキストは削除され、テキストボックスを再利用できます。
	 */
	public void settle() {
		this.lines.removeAllElements();
		this.lineTags.removeAllElements();
		this.firstLine = 0;
		this.scrollOffset = 0.0f;
		this.atEnd = false;
		this.tickCount = 0;
	}
	
	/**
	 * ページを送ります。
	 * 
	 * 現在のページを表示途中の場合は、最後まで表示します。
	 * そうでない場合は次のページに進み、最後のページなら終端に達したことを記録します。
	 * 
	 * @return ページを表示しきってから 3 回以上描画されていた
	 */
	public boolean hideNow() {
		// Returns false when hidden or when the call only finished revealing the page; otherwise
		// it returns true only if the page had ended and paint had run at least 3 times since.
		boolean f = true;
		boolean result = false;
		if (!this.visible) {
		} else if (!this.pageEnded && this.getState() == 0) {
			// Each paint(null) advances the reveal without drawing, until the page ends.
			while (!this.pageEnded) {
				this.paint(null);
			}
		} else {
			if (!this.pageEnded || this.tickCount < 3) {
				f = false;
			}
			// A true result also switches autoScroll off.
			if (f) {
				this.autoScroll = false;
			}
			result = f;
			// On the last page atEnd is set and the text stays; otherwise the next page starts
			// with an empty reveal.
			if (this.firstLine + this.linesPerPage >= this.lines.size()) {
				this.atEnd = true;
			} else {
				this.firstLine += this.linesPerPage;
				this.scrollOffset = 0.0f;
				this.pageEnded = false;
				this.tickCount = 0;
			}
		}
		return result;
	}
	
	/** 話者名を設定します (setCaption と同じ)。 */
	public void setSpeaker(String name, int color) {
		this.setCaption(name, color);
	}

	/** 表示をクリアします (settle と同じ)。 */
	public void reset() {
		this.settle();
	}

	/** テキストの最後まで到達していないか？ */
	public boolean hasMoreLines() {
		return !this.atEnd;
	}

	/** 現在のページを表示しきったか？ */
	public boolean isTextComplete() {
		return this.pageEnded;
	}

	/** 隠します (hide と同じ)。 */
	public void dismiss() {
		this.hide();
	}

	/** 表示中か？ */
	public boolean isVisible() {
		return this.visible;
	}

	/** 表示中か？ */
	public boolean isShowing() {
		return this.visible;
	}

	/**
	 * テキストが空か？
	 * 
	 * @return 表示するテキストが一行もない
	 */
	public boolean clearChildren() {
		boolean result;
		// True when there is no line to show, including when the list is null.
		if (this.lines == null || this.lines.size() <= 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
