package unnamed;

/**
 * The access rights a storage folder is opened with.
 */
public abstract class OpenOptions {
}
