package unnamed;

/**
 * Open options as the engine's factory (GlEngine.createSurface) hands them out.
 */
public abstract class Surface extends CreateParams {
}
