/*
 * Draws a labelled horizontal bar whose fill shows where value lies between minValue and maxValue.
 * value changes by step on forward-axis presses, or jumps to a touched position. update clamps the
 * result, and only when the value changed does it play a sound and notify listeners with code 3.
 * setValue clamps as well but sends nothing.
 */
package unnamed;

/**
 * スライダー。
 * 
 * タッチパネル操作にも対応します。
 */
public class SliderBar extends ObservableView {
	/** 現在の値 */
	private int value;
	/** 最小値 */
	private int minValue;
	/** 最大値 */
	private int maxValue;
	/** 増減値 */
	private int step;
	/** 項目名 */
	private String label;
	/** バー部分の幅 */
	private int barWidth;
	/** バー部分の高さ */
	private int barHeight;
	/** 枠の色 */
	private int trackColor;
	/** バーの色（赤） */
	private int fillRed;
	/** バーの色（緑） */
	private int fillGreen;
	/** バーの色（青） */
	private int fillBlue;
	
	/**
	 * コンストラクタ。
	 * @param label 左に表示するテキスト
	 * @param labelWidth ラベルの幅を半角文字で指定
	 * @param barWidth バーの幅
	 * @param value 最初の値
	 * @param minValue 最小値
	 * @param maxValue 最大値
	 * @param step ステップ
	 */
	public SliderBar(String label, int labelWidth, int barWidth, int value, int minValue, int maxValue, int step) {
		this.label = label;
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		this.barWidth = barWidth;
		this.trackColor = Canvas2.opaqueColor(224, 224, 255);
		this.setFillColor(0, 177, 238);
		this.setRgb(0, 0, 63);
		this.setAlpha(128);
		this.barHeight = 6;
		this.height = UiTheme.font.getDefaultHeight();
		this.width = barWidth;
		// The label column is labelWidth reference characters wide, or the measured label text
		// when labelWidth is negative; the bar sits to its right.
		if (labelWidth >= 0) {
			this.width += UiTheme.referenceCharWidth() * labelWidth;
		} else {
			this.width += UiTheme.font.measureWidth(label);
		}
		this.enabled = true;
	}
	
	/** 値を設定 */
	public void setValue(int newValue) {
		if (newValue < this.minValue) {
			newValue = this.minValue;
		} else if (newValue > this.maxValue) {
			newValue = this.maxValue;
		}
		this.value = newValue;
	}
	
	/** 色を設定 */
	public void setFillColor(int r, int g, int b) {
		this.fillRed = r;
		this.fillGreen = g;
		this.fillBlue = b;
	}
	
	/**
	 * この部品を描きます。
	 */
	@Override
	protected void paint(Canvas2 canvas) {
		int fill = (this.value - this.minValue);
		int space = (this.maxValue - this.minValue);
		int baseX;
		if (this.label != null) {
			canvas.setMode(UiTheme.colorWhite);
			canvas.drawString(this.label, this.posX, this.posY + UiTheme.font.getMinWidth());
		}
		// The bar is right-aligned, so its left edge is the widget's right edge minus barWidth.
		baseX = this.posX + this.width - this.barWidth;
		int barTop = this.posY + (this.height - this.barHeight) / 2;
		canvas.setMode(this.getRgb());
		canvas.strokeRect(baseX + 1, barTop + 1, this.barWidth - 2, this.barHeight - 2);
		// The fill is drawn from the value's offset above minValue over the whole range, inside a
		// one-pixel margin.
		MiscUtil.drawProgressBar(fill, space, baseX + 1, barTop + 1, this.barWidth - 2, this.barHeight - 2, this.fillRed, this.fillGreen, this.fillBlue, canvas);
		canvas.setMode(this.trackColor);
		canvas.drawEllipse(baseX, barTop, this.barWidth - 1, this.barHeight - 1);
	}
	
	/**
	 * 毎フレームの状態更新。
	 */
	@Override
	protected void update() {
		int saveValue = this.value;
		this.value += InputState.instance.getPressedForwardAxis() * this.step;
		if (ButtonBar.showButtons) {
			// thumbWidth is the bar width of one step; for example, barWidth 100, step 10 and a
			// range of 0 to 100 give 10. The touch area reaches that far past each end of the bar.
			int thumbWidth = this.barWidth * this.step / (this.maxValue - this.minValue);
			for (int a = 0; a < InputSlot.getSlots().length; a++) {
				InputSlot tp = InputSlot.getSlots()[a];
				if (tp.changed && this.posX + this.width - this.barWidth - thumbWidth <= tp.startX && tp.startX <= this.posX + this.width + thumbWidth && this.posY <= tp.startY && tp.startY <= this.posY + this.height) {
					// The touch x is taken from the bar's left edge plus half a step, then snapped
					// down to whole steps; with the numbers above, a touch 47 px in gives 52, then
					// 50, and a value of 50.
					int fill = tp.startX - (this.posX + this.width - this.barWidth) + thumbWidth / 2;
					this.value = fill / thumbWidth * thumbWidth * (this.maxValue - this.minValue) / this.barWidth;
					this.value = this.value / this.step * this.step;
					break;
				}
			}
		}
		// Values at or past maxValue are set to maxValue, and values below minValue are set to
		// minValue.
		if (this.value < this.minValue) {
			this.value = this.minValue;
		} else if (this.value >= this.maxValue) {
			this.value = this.maxValue;
		}
		if (this.value != saveValue) {
			SePlayer.instance.playByName("se_cursor2");
			notifyListeners(3, 0);
		}
	}
	
	/** 値の取得 */
	public int getValue() {
		return this.value;
	}
	
}
