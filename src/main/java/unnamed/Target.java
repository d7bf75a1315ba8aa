package unnamed;

/**
 * The source of an event passed to a Callback.
 */
public interface Target {
}
