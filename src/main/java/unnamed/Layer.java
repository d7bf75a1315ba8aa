/*
 * Abstract base for a drawable layer: subclasses supply per-frame update, render and dispose,
 * while handler registration and counting go to an optional node group.
 */
package unnamed;

public abstract class Layer {

    public int priority;
    public Texture2 pane;
    public HeightMap heightMap;
    public NodeGroup nodeGroup;
    public Actor view;
    public boolean visible;
    /** Drawing quality chosen in the options (GameApp.onStop). */
    public boolean highQuality;

    public Layer() {
        visible = true;
    }

    public void addHandler(BaseScene scene) {
        if (nodeGroup != null)
            nodeGroup.addHandler(scene);
    }

    public abstract void update(GameEngine gameengine);

    public abstract void render(GameEngine gameengine);

    public abstract void dispose();

    /**
     * Counts the group's handlers, not its nodes; zero when no group is set.
     */
    public int nodeCount() {
        return nodeGroup == null ? 0 : nodeGroup.handlerCount();
    }
}
