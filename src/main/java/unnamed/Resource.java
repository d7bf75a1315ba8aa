package unnamed;

/**
 * A connection to a resource named by a URL, as ResourceStreams opens it.
 */
public interface Resource {
}
