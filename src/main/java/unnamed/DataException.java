package unnamed;

/**
 * Checked exception that carries no extra data.
 */
public class DataException extends Exception {

}
