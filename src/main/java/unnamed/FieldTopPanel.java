package unnamed;

import java.util.Vector;

// Field overlay: draws queued messages and runs the countdown while the player is dying.
public class FieldTopPanel extends BaseScene {
	public static FieldTopPanel instance;
	FieldScene flow;
	public Vector messages;
	int timeLeft;

	public FieldTopPanel(FieldScene flow) {
		// Countdown length in milliseconds while the player is dying.
		this.timeLeft = 60000;
		this.messages = new Vector();
		instance = this;
		this.flow = flow;
	}

	public void update(GameEngine engine) {
		if(this.messages.size() > 0) {
			engine.currentLayer.setMode(Canvas2.colorById(0));

			for(int i = 0; i < this.messages.size(); ++i) {
				String message = this.messages.elementAt(i).toString();
				engine.currentLayer.drawPoint(0, 120, 240, 30);
				engine.currentLayer.drawString(message, 0, 132);
			}
		}

		// The countdown runs only when no other handlers are registered.
		if(engine.getFontManager().handlerCount() == 0) {
			InputState input = InputState.instance;
			if(PlayerActor.instance.dying) {
				this.timeLeft -= GameEngine.frameInterval;
				// Clamped at zero so the refresh check below sees exactly 0.
				this.timeLeft = Math.max(0, this.timeLeft);
				GameScreen2.instance.showCounter(this.timeLeft / 1000);
			} else {
				// Any recovery restarts the full 60 seconds.
				this.timeLeft = 60000;
			}

			if(this.timeLeft == 0 || this.flow.active) {
				this.flow.refresh();
			}
		}

	}

	public void handleEvent(GameEngine engine, InputState input) {}

	public void dispose() {
		instance = null;
	}

	public boolean isActive() {
		return this.messages.size() > 0;
	}

	public String toString() {
		return "FieldTop";
	}
}
