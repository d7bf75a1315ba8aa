package unnamed;

/**
 * A scene unit under its other name: updated each frame and disposed when done.
 */
public interface SceneEffect extends Scene {
}
