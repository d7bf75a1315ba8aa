/*
 * Draws actor name labels onto the engine's current canvas on each update. While the engine is
 * loading, names are drawn only when selectedOnly is false, and only for actors that have a
 * vehicle, effectMode set and active effects. Otherwise the next screen's name is drawn first,
 * followed by the name of each in-view actor.
 */
package unnamed;

public class DrawNamesLayer implements Scene {
    NpcSet scene;

    public DrawNamesLayer(NpcSet scene) {
        this.scene = scene;
    }

    @Override
    public void update(GameEngine engine) {
        Canvas2 graphics = engine.currentLayer;
        // This is true only when the engine is ready and no screenshot capture is active, and it
        // then limits drawing to selected entries.
        boolean selectedOnly = engine.isReady() && !ScreenshotHandler.instance.active;

        if (engine.isLoading()) {
            if (!selectedOnly) {
                for (int i = 0; i < scene.size(); i++) {
                    Actor actor = scene.get(i);
                    if (actor.vehicle != null && actor.effectMode && actor.effects.isActive && (!selectedOnly || actor.selected)) {
                        actor.drawName(engine, graphics);
                    }
                }
            }
        } else {
            // The next screen is drawn before the scene actors, so actor labels are painted over
            // it.
            if (!selectedOnly || engine.getNextScreen().selected) {
                engine.getNextScreen().drawName(engine, graphics);
            }

            for (int i = 0; i < scene.size(); i++) {
                Actor actor = scene.get(i);
                if (actor.inView && (!selectedOnly || actor.selected)) {
                    actor.drawName(engine, graphics);
                }
            }
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "DrawNames";
    }

}
