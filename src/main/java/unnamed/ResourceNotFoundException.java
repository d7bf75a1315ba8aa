package unnamed;

/**
 * Checked exception that carries no extra data.
 */
public class ResourceNotFoundException extends Exception {

}
