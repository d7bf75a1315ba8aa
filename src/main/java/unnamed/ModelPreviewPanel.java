/*
 * Draws a 160x31 shadow box holding PopupRenderer's digit grid of values against maxValues. These
 * are two public nine-entry arrays that this class never writes after creating them. The panel
 * starts disabled, with a 300 animation duration.
 */
package unnamed;

public class ModelPreviewPanel extends AnimatedWidget {
	public int[] values;
	public int[] maxValues;
	private Texture2 sprite;

	public ModelPreviewPanel(final Texture2 sprite) {
		this.values = new int[9];
		this.maxValues = new int[9];
		this.sprite = sprite;
		this.enabled = false;
		this.setDuration(300);
		this.setEdges(4, 8, 3, 0);
	}

	@Override
	protected void paint(final Canvas2 canvas) {
		canvas.setMode(UiTheme.colorShadow);
		canvas.strokeRect(this.posX, this.posY, 160, 31);
		PopupRenderer.drawDigitGrid(this.values, this.maxValues, true,
				this.posX, this.posY, this.sprite, canvas, 255);
		canvas.setTranslation(0, 0);
	}
}
