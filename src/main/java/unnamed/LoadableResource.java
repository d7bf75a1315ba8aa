package unnamed;

/**
 * Marks resources that can be loaded; it adds no methods.
 */
public interface LoadableResource extends Resource {
	// empty marker interface
}
