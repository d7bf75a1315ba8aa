package unnamed;

/**
 * Thrown when a request cannot be carried out (the operation is not supported or not allowed here).
 */
public class RequestException extends RuntimeException {
    public RequestException() {
    }
}
