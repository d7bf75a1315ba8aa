package unnamed;

/**
 * The input handler as the platform makes it.
 */
public class ResourceFactory extends InputHandler {
}
