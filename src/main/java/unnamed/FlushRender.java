package unnamed;

// Flushes the renderer behind the current layer.
public class FlushRender implements Scene {
	public FlushRender() {
	}

	public void update(GameEngine engine) {
		((Renderer)engine.currentLayer).flush2();
	}

	public void dispose() {
	}

	public String toString() {
		return "Flush";
	}
}
