/*
 * Draws a 96x42 status panel for one actor: frame, level, name, and health and energy bars with
 * numbers. The actor comes from setUnit or, when none is set, from the engine's getNextScreen on
 * each paint. Without GL graphics, the content is drawn into an offscreen background texture and
 * redrawn only when a value remembered in the last* fields changes. With GL there is no
 * background, so the content is drawn straight to the canvas every frame. release frees the
 * textures that setup created.
 */
package unnamed;

public class UnitInfoPanel extends AnimatedWidget {
	private Texture2 background;
	private Canvas2 backgroundCanvas;
	private Texture2 barSprite;
	private Canvas2 barCanvas;
	private Texture2 frameBar;
	private Canvas2 frameBarCanvas;
	private Texture2 frame;
	private GameEngine game;
	private Actor unit;
	private final int barLength;
	private final int barHeight;
	private String nameText;
	/**
	 * Values last drawn, starting at -1 so the first paint always redraws; getIndex clears all of
	 * them except lastType.
	 */
	private int lastLevel;
	private int lastHp;
	private int lastMaxHp;
	private int lastAp;
	private int lastMaxAp;
	private int lastType;

	public UnitInfoPanel() {
		this.game = null;
		this.unit = null;
		this.barLength = 52;
		this.barHeight = 3;
		this.nameText = "";
		this.lastLevel = -1;
		this.lastHp = -1;
		this.lastMaxHp = -1;
		this.lastAp = -1;
		this.lastMaxAp = -1;
		this.lastType = -1;
		this.getValue();
	}

	public UnitInfoPanel(final GameEngine game) {
		this.game = null;
		this.unit = null;
		this.barLength = 52;
		this.barHeight = 3;
		this.nameText = "";
		this.lastLevel = -1;
		this.lastHp = -1;
		this.lastMaxHp = -1;
		this.lastAp = -1;
		this.lastMaxAp = -1;
		this.lastType = -1;
		this.game = game;
		this.getValue();
	}

	/**
	 * Shared setup for both constructors. The two 52x3 bars are painted once from paletteA and
	 * paletteB.
	 */
	private void getValue() {
		this.enabled = false;
		this.setDuration(300);
		this.width = 96;
		this.height = 42;
		this.setAlpha(192);
		this.frame = SpriteBank.getGroup(1)[0];
		this.barSprite = Texture2.create(52, 3);
		this.barCanvas = this.barSprite.getCanvas();
		MiscUtil.paintBar(this.barSprite, this.barCanvas, ItemIds.paletteA);
		this.frameBar = Texture2.create(52, 3);
		this.frameBarCanvas = this.frameBar.getCanvas();
		MiscUtil.paintBar(this.frameBar, this.frameBarCanvas, ItemIds.paletteB);
		// Without GL graphics the panel content is cached in an offscreen texture.
		if (!GameEngine.useGlGraphics) {
			// The texture is filled with the same bright green it treats as transparent, so
			// untouched pixels leave the frame drawn beneath visible.
			this.background = Texture2.create(this.width, this.height - 4);
			this.background.setTransparentColor(UiTheme.colorBrightGreen);
			this.backgroundCanvas = this.background.getCanvas();
			this.backgroundCanvas.setMode(UiTheme.colorBrightGreen);
			this.backgroundCanvas.strokeRect(0, 0, this.background.getTexWidth(),
					this.background.getTexHeight());
		}
	}

	/**
	 * Clears the remembered values so the next paint redraws, which setUnit relies on when the
	 * actor changes.
	 */
	private void getIndex() {
		this.nameText = "";
		this.lastLevel = -1;
		this.lastHp = -1;
		this.lastMaxHp = -1;
		this.lastAp = -1;
		this.lastMaxAp = -1;
	}

	public void setUnit(final Actor unit) {
		this.unit = unit;
		this.getIndex();
	}

	@Override
	protected void paint(final Canvas2 canvas) {
		// When no actor is set, the engine supplies one; if it has none, nothing is drawn this
		// frame.
		if (this.unit == null && this.game != null) {
			this.unit = this.game.getNextScreen();
			if (this.unit == null) {
				return;
			}
		}
		canvas.setTranslation(this.posX, this.posY);
		// The frame is drawn with the widget's alpha (192 from setup), then set back to 255 for
		// later draws.
		this.frame.setAlpha(this.getAlpha());
		canvas.drawTextureRegion(this.frame, 0, 0, 0, 0, 95, 42);
		this.frame.setAlpha(255);
		final int level = this.unit.level2;
		String displayName = this.unit.displayName;
		// The name is blanked while SystemData is ready and no forced screenshot is active.
		if (SystemData.instance.ready && !ScreenshotHandler.instance.forced) {
			displayName = "";
		}
		final int hp = this.unit.getHealth();
		final int hpMax = this.unit.statCap;
		final int ap = this.unit.energy;
		final int apMax = this.unit.statCapMax;
		final int type = ItemIds.resolveTarget(this.unit, this.lastType,
				this.barSprite, this.barCanvas);
		// A null backgroundCanvas (GL mode) forces drawing on every frame; otherwise only a
		// changed value triggers a redraw.
		if (this.backgroundCanvas == null
				|| level != this.lastLevel
				|| !displayName.equals(this.nameText)
				|| hp != this.lastHp
				|| hpMax != this.lastMaxHp
				|| type != this.lastType
				|| ap != this.lastAp
				|| apMax != this.lastMaxAp) {
			Canvas2 target;
			if (this.backgroundCanvas != null) {
				// The cache is cleared to the transparent green before repainting so old digits
				// and bar pixels disappear.
				this.backgroundCanvas.setMode(UiTheme.colorBrightGreen);
				this.backgroundCanvas.strokeRect(0, 0, this.background.getTexWidth(),
						this.background.getTexHeight());
				target = this.backgroundCanvas;
			} else {
				target = canvas;
			}
			this.frame.setAlpha(255);
			target.drawTextureRegion(this.frame, 1, 0, 0, 42, 14, 9);
			target.drawTextureRegion(this.frame, 1, 18, 14, 42, 14, 9);
			target.drawTextureRegion(this.frame, 1, 29, 28, 42, 14, 9);
			SpriteBank.sprite0.setAlpha(255);
			DigitPainter.drawNumberFlagged(level, 12, 8, 4, 0, false, target);
			this.lastLevel = level;
			target.setMode(UiTheme.colorWhite);
			target.drawString(displayName, 32,
					UiTheme.font.getAscent() + 2);
			this.nameText = displayName;
			// hpMax > 0 guards the division. The bar gets 1 px for any positive health below one
			// pixel and 52 px when health exceeds the maximum: 1 of 100 gives 1 px, and 150 of 100
			// gives 52.
			if (hpMax > 0) {
				int barPx = hp * 52 / hpMax;
				if (hp > 0 && barPx <= 0) {
					barPx = 1;
				} else if (hp > hpMax) {
					barPx = 52;
				} else if (hp < 0) {
					barPx = 0;
				}
				target.setMode(Canvas2.opaqueColor(66, 82, 85));
				target.strokeRect(15, 24, 52, 3);
				target.drawTextureRegion(this.barSprite, 15, 24, 0, 0, barPx, 3);
				SpriteBank.sprite0.setAlpha(255);
				DigitPainter.drawNumberDefault(hp, 67, 24, 4, target);
				this.lastHp = hp;
				this.lastMaxHp = hpMax;
				this.lastType = type;
			}
			if (apMax > 0) {
				int barPx = ap * 52 / apMax;
				if (ap > 0 && barPx <= 0) {
					barPx = 1;
				} else if (ap > apMax) {
					barPx = 52;
				} else if (ap < 0) {
					barPx = 0;
				}
				target.setMode(Canvas2.opaqueColor(66, 82, 85));
				target.strokeRect(15, 35, 52, 3);
				target.drawTextureRegion(this.frameBar, 15, 35, 0, 0, barPx, 3);
				SpriteBank.sprite0.setAlpha(255);
				DigitPainter.drawNumberDefault(ap, 67, 35, 4, target);
				this.lastAp = ap;
				this.lastMaxAp = apMax;
			}
		}
		// The cached texture is drawn on every frame, whether or not it was just repainted.
		if (this.background != null) {
			this.background.setTransparent(true);
			canvas.drawTexture(this.background, 0, 0);
		}
		canvas.setTranslation(0, 0);
	}

	@Override
	public void release() {
		// background and its canvas exist only without GL graphics.
		if (this.background != null) {
			this.backgroundCanvas.end();
			this.backgroundCanvas = null;
			this.background.delete();
			this.background = null;
		}
		this.barCanvas.end();
		this.barCanvas = null;
		this.barSprite.delete();
		this.barSprite = null;
		this.frameBarCanvas.end();
		this.frameBarCanvas = null;
		this.frameBar.delete();
		this.frameBar = null;
	}
}
