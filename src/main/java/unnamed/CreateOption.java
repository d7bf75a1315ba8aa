package unnamed;

/**
 * An option for creating an entity in a folder.
 */
public abstract class CreateOption {
}
