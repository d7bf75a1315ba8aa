package unnamed;

import java.util.Random;

// Loading overlay drawn from a background thread: a random message and an animated progress bar.
public class LoadingScreen implements Runnable {
	/**
	 * Shared instance using gradient entry 1.
	 */
	public static LoadingScreen instance = new LoadingScreen(1);
	private Thread thread;
	private int fadeAlpha;
	private int scroll;
	private int refCount;
	private final int barW;
	private final int barH;
	private final int panelW;
	private final int panelH;
	private final int barColor;
	private int[] gradient;
	public ScrollableList view;
	public int colorIndex;

	public LoadingScreen(int colorIndex) {
		this.refCount = 0;
		this.barW = 88;
		this.barH = 6;
		this.panelW = 88;
		this.panelH = 13;
		this.barColor = Canvas2.opaqueColor(93, 113, 116);
		// Backdrop colours picked by colorIndex; only indexes 0 and 1 exist.
		this.gradient = new int[]{0, 16777215};
		this.view = null;
		this.colorIndex = colorIndex;
	}

	public void start() {
		if(GameEngine.useGlGraphics) {
			((Canvas3)GameEngine.instance.baseLayer).onResume();
		}

		// Calls nest: only the first start builds the view and starts the drawing thread.
		++this.refCount;
		if(this.refCount == 1) {
			GameEngine.runGcIfAllowed();
			this.fadeAlpha = 0;
			this.scroll = 86;
			String[] messages = MiscUtil.readLines("ui/txt/" + (GameEngine.isEmulator?"ld_msg_a.txt":"ld_msg.txt"), GameApp.uiResources);
			// One randomly chosen message, split into lines on the "<br>" marker.
			String message = messages[(new Random()).nextInt(messages.length)];
			String[] lines = MiscUtil.split(message, "<br>");
			PanelFrame frame = new PanelFrame();
			frame.setBounds(6, 6, 22, 22);
			this.view = new ScrollableList(32, lines.length, frame);
			this.view.alignment = 1;
			this.view.centerMode = 1;
			this.view.setAlpha(255);
			this.view.setPosition((CurrentFrame.getScreenWidth() - this.view.getWidth()) / 2, (CurrentFrame.getScreenHeight() - this.view.getHeight()) / 2);
			this.view.setEdges(-1, 0, -1, 0);
			this.view.setScrollMode(0);
			this.view.show();

			for(int line = 0; line < lines.length; ++line) {
				this.view.appendText(lines[line], UiTheme.colorWhite);
			}

			this.thread = new Thread(this);
			this.thread.start();
		}

	}

	public void stop() {
		--this.refCount;
		// The last matching stop interrupts the thread and waits for it to end.
		if(this.refCount <= 0) {
			this.thread.interrupt();

			// Join is retried after an interrupt so the thread has surely stopped before the view
			// is released.
			do {
				try {
					this.thread.join();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while(true);

			if(this.view != null) {
				this.view.release();
				this.view = null;
				GameEngine.runGcIfAllowed();
			}
		}

		// GL state is ended on every stop, balancing the begin in every start.
		if(GameEngine.useGlGraphics) {
			((Canvas3)GameEngine.instance.baseLayer).onPause();
		}

	}

	public void run() {
		Canvas2 canvas = GameEngine.instance.baseLayer;
		// GL is suspended while this thread draws, and resumed when it exits.
		if(GameEngine.useGlGraphics) {
			((Canvas3)GameEngine.instance.baseLayer).onPause();
		}

		try {
			while(this.refCount > 0) {
				// Drawing pauses while a dialog box is shown, though the loop keeps sleeping.
				if(DialogBox.current == null) {
					canvas.flush();
					canvas.setMode(Canvas2.argbColor(this.gradient[this.colorIndex] >> 16 & 255, this.gradient[this.colorIndex] >> 8 & 255, this.gradient[this.colorIndex] & 255, this.fadeAlpha));
					canvas.strokeRect(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
					if(SpriteBank.sprite10 != null) {
						SpriteBank.sprite10.setAlpha(this.fadeAlpha);
						// Each colour index uses a 19-pixel band of the sprite: a 13-pixel panel
						// then a 6-pixel bar.
						int srcY = this.colorIndex * 19;
						int barY = CurrentFrame.getScreenHeight() - 6 - 3;
						int barX = CurrentFrame.getScreenWidth() - 88 - 2;
						int panelX = barX + 0;
						if(UiTheme.isWideScreen) {
							barX -= UiTheme.rowHeight;
							panelX -= UiTheme.rowHeight;
						}

						canvas.drawTextureRegion(SpriteBank.sprite10, panelX, barY - 13, 0, srcY, 88, 13);
						canvas.drawTextureRegion(SpriteBank.sprite10, barX, barY, 0, srcY + 13, 88, 6);
						canvas.setMode(this.barColor);
						// The filled part grows leftward as scroll drops from 86 to 1, then wraps.
						canvas.strokeRect(barX + 88 - 1 - this.scroll, barY + 1, this.scroll, 4);
						if(this.fadeAlpha == 255) {
							--this.scroll;
							if(this.scroll < 1) {
								this.scroll = 86;
							}
						}
					}

					this.view.draw(canvas);
					canvas.setDither(true);
					if(this.fadeAlpha < 255) {
						// Alpha closes a third of the gap each frame, e.g. 0, 85, 141, 179; it
						// snaps to 255 above 250.
						this.fadeAlpha += (255 - this.fadeAlpha) / 3;
					}

					if(this.fadeAlpha > 250) {
						this.fadeAlpha = 255;
					}
				}

				Thread.sleep(100L);
			}
		} catch (InterruptedException e) {
		}

		if(GameEngine.useGlGraphics) {
			((Canvas3)GameEngine.instance.baseLayer).onResume();
		}

	}
}
