package unnamed;

/**
 * Settings a storage root is made with.
 */
public class StorageConfig {
}
