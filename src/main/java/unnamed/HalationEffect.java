package unnamed;

// Draws a vertical colour gradient over the screen whose strength follows the camera fade value.
public class HalationEffect implements Scene {
	public boolean enabled = true;
	Texture2 buffer;
	float lastFade;
	public float pendingFade = Float.NaN;

	public HalationEffect() {
	}

	public void update(GameEngine engine) {
		MapContext context = MapContext.current;

		if(context.halationOn && this.enabled) {
			float value = Camera2.current.fade;
			// A value set by FadeEffect overrides the camera fade for exactly one update.
			if(!Float.isNaN(this.pendingFade)) {
				value = this.pendingFade;
				this.pendingFade = Float.NaN;
			}

			int high = context.brightHigh;
			int low = context.brightLow;
			int range = high - low;
			// Fade is the amount above the low brightness bound, e.g. low 20, high 60, value 45
			// gives 25; nothing is drawn at or below low.
			float fade = GeneralUtil.clampFloat(value, low, high) - low;
			if(!(fade <= 0.0F)) {
				if(buffer == null) {
					// Created lazily once and reused until dispose deletes it.
					buffer = Texture2.create(1, CurrentFrame.getScreenHeight());
					if(DojaIoUtil.debugLog != null) {
						DojaIoUtil.debugLog.addElement(new Object[]{"Halation", buffer});
					}
				}

				if(fade != this.lastFade) {
					// The one-pixel-wide gradient texture is only rebuilt when the fade value changes.
					int colorLow = context.colorLow;
					int colorHigh = context.colorHigh;
					// The cast binds before the multiply, so fade 25 gives 25*255/100 = 63 blend
					// weight.
					int top = BlendCanvas.blendColor(0, colorLow, (int)fade * 255 / 100);
					int bottom = BlendCanvas.blendColor(0, colorHigh, (int)fade * 255 / 100);
					this.lastFade = fade;
					int height = buffer.getTexHeight();
					Canvas2 canvas = buffer.getCanvas();
					if(DojaIoUtil.debugLog != null) {
						DojaIoUtil.debugLog.addElement(new Object[]{"g", canvas});
					}

					for(int y = 0; y < height; ++y) {
						// Row y blends top to bottom, e.g. row 160 of 320 is weight 127.
						canvas.setTransform(0, y, BlendCanvas.blendColor(top, bottom, y * 255 / height));
					}

					canvas.end();
				}

				BlendCanvas layer = (BlendCanvas)engine.currentLayer;
				layer.fillColor(context.tintColor, 255, 255);

				try {
					layer.drawTextureTransformed(buffer, 0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight(), 0, 0, 1, buffer.getTexHeight());
				} finally {
					layer.fillColor(0, 255, 255);
				}
			}

		}
	}

	public void dispose() {
		if(this.buffer != null) {
			this.buffer.delete();
		}

	}

	public String toString() {
		return "Halation";
	}
}
