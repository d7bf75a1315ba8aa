package unnamed;

public class DrawBackground implements Scene {
	public DrawBackground() {}

	@Override
	public void update(GameEngine engine) {
		// Nothing is drawn on the first update after a scene change; that call only clears the
		// flag.
		Texture2 pane = engine.currentScene.pane;
		if(engine.sceneChanged) {
			engine.sceneChanged = false;
		} else {
			if(pane != null) {
				// Tile size scales the texture width from a 240x320 layout to the screen, e.g. a
				// 16-pixel tile on a 480-wide screen is 32 wide.
				int tileWidth = pane.getTexWidth() * CurrentFrame.getScreenWidth() / 240;
				int tileHeight = pane.getTexWidth() * CurrentFrame.getScreenHeight() / 320;
				int y;
				for(y = 0; y < CurrentFrame.getScreenHeight(); y += tileHeight) {
					for(int x = 0; x < CurrentFrame.getScreenWidth(); x += tileWidth) {
						engine.currentLayer.drawTextureTransformed(pane, x, y, tileWidth, tileHeight, 0, 0, pane.getTexWidth(), pane.getTexHeight());
					}
				}
			} else {
				// Without a pane texture the screen is filled with the map's background mode.
				engine.currentLayer.setMode(MapContext.current.bgMode);
				engine.currentLayer.strokeRect(0, 0, engine.renderer.getWidth(), engine.renderer.getHeight());
			}

		}
	}

	@Override
	public void dispose() {}

	@Override
	public String toString() {
		return "DrawBg";
	}
}
