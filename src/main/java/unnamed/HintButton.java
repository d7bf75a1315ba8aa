/*
 * Draws a fixed 101×23 hint widget, but only while GameEngine.bgmPlayable is set. A bar sprite
 * widens and a second sprite fades in as the animation progresses, and the hint text appears once
 * the animation is complete. The constructor takes two sprites from sprite group 1 and leaves the
 * widget disabled, with a 300 duration.
 */
package unnamed;

public class HintButton extends AnimatedWidget {

	public String hint = null;
	public boolean hintRequiresFocus = false;
	private Texture2[] sprites = null;

	public HintButton() {
		Texture2[] group = SpriteBank.getGroup(1);
		sprites = new Texture2[] {group[9], group[10]};

		sprites[0].setAlpha(153);
		width = 101;
		height = 23;
		alwaysPaint = true;
		enabled = false;
		setDuration(300);
		setEdges(5, 0, 5, 0);
	}

	@Override
	protected void paint(Canvas2 canvas) {
		if(GameEngine.bgmPlayable) {
			canvas.setTranslation(posX, posY);
			int progress = scaleByProgress(255);
			int texWidth = sprites[0].getTexWidth();
			int texHeight = sprites[0].getTexHeight();
			// The drawn width is texWidth * progress / 255, so a 100-pixel texture at progress 128
			// draws 50 pixels wide.
			canvas.drawTextureTransformed(sprites[0], 0, 8, texWidth * progress / 255, texHeight, 0, 0, texWidth, texHeight);
			sprites[1].setAlpha(progress);
			canvas.drawTexture(sprites[1], 2, 0);
			// With hintRequiresFocus set, the text also needs SystemData not ready or a forced
			// screenshot.
			if(hint != null && progress == 255 && (!hintRequiresFocus || !SystemData.instance.ready || ScreenshotHandler.instance.forced)) {
				canvas.setMode(UiTheme.colorWhite);
				canvas.drawString(hint, 5, UiTheme.font.getLineHeight() + 10);
			}

			canvas.setTranslation(0, 0);
		}
	}
}
