package unnamed;

/**
 * The engine's handler object that GlEngine.inputHandler holds; the platform replaces it at start.
 */
public class InputHandler {
}
