package unnamed;

// Counts down the scene's priority, covering the screen while it is positive, then enables dithering.
public class UnlockRender implements Scene {
	public UnlockRender() {
	}

	public void update(GameEngine engine) {
		// Each update lowers priority by one, so a priority of n covers the screen for n updates.
		if(engine.currentScene.priority > 0) {
			Layer scene = engine.currentScene;
			--scene.priority;
			engine.currentLayer.drawPoint(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
		}

		// Dithering is enabled on every call, whether or not the screen was covered.
		engine.currentLayer.setDither(true);
	}

	public void dispose() {
	}

	public String toString() {
		return "G_Unlock";
	}
}
