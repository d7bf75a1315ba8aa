package unnamed;

// Full-screen fade, camera shake and easing of the halation strength.
public class FadeEffect implements Scene {
	public int fadeState;
	public int fadeHold;
	public int fadeLength = -1;
	int fadeTick;
	int zoomLength;
	int fxTick;
	float zoomScale;
	int slideLength;
	boolean fadeDone;
	int stateTick;

	public FadeEffect() {
		this.zoomLength = -1;
		this.zoomScale = 1.0F;
		this.slideLength = -1;
	}

	/** Length in ms of the fade last begun; callers wait this long for the screen to turn dark. */
	public int frames;

	public void startFade() {
		this.fadeTick = 0;
		this.slideLength = 1000;
	}

	/**
	 * Restarts the cycle at the darken state with no hold.
	 */
	public void beginFade(int length) {
		this.fadeState = 0;
		this.fadeDone = false;
		this.stateTick = 0;
		this.fadeLength = length;
		this.fadeHold = 0;
		this.frames = length;
	}

	public void update(GameEngine engine) {
		if(this.fadeLength >= 0) {
			this.updateFade(engine);
		}

		if(this.zoomLength >= 0) {
			this.updateZoom(engine);
		}

		if(this.slideLength >= 0) {
			this.updateSlide(engine);
		}

	}

	void updateSlide(GameEngine engine) {
		if(this.slideLength >= 0) {
			if(this.fadeTick >= this.slideLength) {
				this.slideLength = -1;
			} else {
				Camera2 camera = Camera2.current;
				HalationEffect halation = (HalationEffect)engine.getFontManager().findByType(HalationEffect.class);
				if(halation != null) {
					// Progress falls from 1 to 0 over slideLength, easing the halation value from
					// camera.fade toward 30.4.
					float progress = (float)(this.slideLength - this.fadeTick) / (float)this.slideLength;
					halation.pendingFade = VectorMath.lerpValue(30.4F, progress, camera.fade);
				}
			}

			this.fadeTick += GameEngine.frameInterval;
		}
	}

	public boolean isFading() {
		// Zero length counts as not fading, though update still runs it.
		return this.fadeLength > 0;
	}

	public void dispose() {
	}

	void updateZoom(GameEngine engine) {
		// Shake uses a 200 ms oscillation scaled by a slower envelope over zoomLength.
		float offset = this.zoomScale * MathUtil.sin(this.fxTick % 200) * MathUtil.sin(this.fxTick % this.zoomLength);
		Camera2.current.xOffset = offset;
		this.fxTick += GameEngine.frameInterval;
		if(this.fxTick >= this.zoomLength) {
			Camera2.current.xOffset = 0.0F;
			this.zoomLength = -1;
		}

	}

	public void cancelFade() {
		this.fadeLength = -1;
		this.fadeDone = false;
	}

	void updateFade(GameEngine engine) {
		// Fade states: 0 darkens to black, 2 holds black, 1 brightens again.
		int holdState = 2;
		this.fadeDone = false;
		if(this.fadeState == 0) {
			if(this.stateTick >= this.fadeLength) {
				this.stateTick = 0;
				this.fadeDone = true;
				// Without a hold time the fade goes straight from dark to brightening.
				this.fadeState = this.fadeHold <= 0?1:holdState;
			}
		} else if(this.fadeState == 2) {
			// Printed every update while holding black.
			System.out.println("SceneEffs.fade_act()" + this.stateTick);
			if(this.stateTick >= this.fadeHold) {
				this.stateTick = 0;
				this.fadeState = 1;
			}
		} else if(this.fadeState == 1 && this.stateTick >= this.fadeLength) {
			this.fadeLength = -1;
			return;
		}

		int color;
		if(this.fadeState == 0) {
			// Alpha climbs with time, e.g. 250 of 500 ms gives 127.
			color = Canvas2.argbColor(0, 0, 0, this.stateTick * 255 / this.fadeLength);
		} else if(this.fadeState == 1) {
			color = Canvas2.argbColor(0, 0, 0, 255 - this.stateTick * 255 / this.fadeLength);
		} else {
			color = Canvas2.argbColor(0, 0, 0, 255);
		}

		engine.currentLayer.setMode(color);
		engine.currentLayer.strokeRect(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
		// Time stops advancing on the update where darkening finishes.
		if(!this.fadeDone) {
			this.stateTick += GameEngine.frameInterval;
		}

	}

	public void fadeIn() {
		this.beginFade(500);
	}

	public void fadeOut() {
		this.fadeState = 0;
		// Jumps to the end of darkening, so the next update switches to hold or brighten.
		this.stateTick = this.fadeLength;
		this.fadeDone = true;
	}
}
