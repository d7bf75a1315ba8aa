/*
 * Scene node that prepares the current camera and renderer each frame, then draws passes 0 to 3
 * through the engine's font manager.
 */
package unnamed;

public class RenderStage implements Scene {

    /**
     * Latest constructed stage; dispose clears it.
     */
    public static RenderStage instance;
    public static int count;
    public boolean paused;

    public RenderStage() {
        instance = this;
        count = 0;
    }

    @Override
    public void update(GameEngine engine) {
        Renderer renderer = engine.getCurrentLayer();
        Camera camera = Camera2.current;
        camera.updateView();
        if (GameEngine.isEmulator)
            Actor.farRange = Actor.cullRange * 2F;
        else
            Actor.farRange = Actor.baseFarRange / Math.max(0.5F, MathUtil.cos(camera.yaw));
        renderer.applyMatrix(camera.viewMatrix);
        renderer.setRgb(Viewport.instance.width, Viewport.instance.height, camera.fov);
        // pass 2 is drawn first in the normal case, third otherwise
        if (FieldScene.areaType != 1 && !paused && (DarknessEffect.instance == null || !DarknessEffect.instance.isActive()) && !engine.isLoading()) {
            engine.getFontManager().render(engine, renderer, 2);
            engine.getFontManager().render(engine, renderer, 0);
            engine.getFontManager().render(engine, renderer, 1);
            engine.getFontManager().render(engine, renderer, 3);
        } else {
            // Area type 1, pause, an active darkness effect or loading all select this order.
            engine.getFontManager().render(engine, renderer, 0);
            engine.getFontManager().render(engine, renderer, 1);
            engine.getFontManager().render(engine, renderer, 2);
            engine.getFontManager().render(engine, renderer, 3);
        }
    }

    @Override
    public void dispose() {
        instance = null;
    }

    @Override
    public String toString() {
        // Label that NodeGroup's timing report prints for this node.
        return "Rendering";
    }
}
