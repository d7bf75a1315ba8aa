package unnamed;

/**
 * Base for a drawable layer that may own a NodeGroup of scenes.
 */
public abstract class Layer {

    public int priority;
    public Texture2 pane;
    public HeightMap panel;
    public NodeGroup nodes;
    public Actor view;
    public boolean visible;

    public Layer() {
        visible = true;
    }

    public void addHandler(BaseScene scene) {
        if (nodes != null)
            nodes.addHandler(scene);
    }

    public abstract void update(GameEngine gameengine);

    public abstract void render(GameEngine gameengine);

    public abstract void dispose();

    /**
     * Returns the number of handlers, not nodes, and 0 when there is no group.
     */
    public int nodeCount() {
        return nodes == null ? 0 : nodes.handlerCount();
    }
}
