package unnamed;

/**
 * A resource that is both readable as data and loadable.
 */
public interface MediaResource extends DataResource, LoadableResource {
	// empty marker interface
}
