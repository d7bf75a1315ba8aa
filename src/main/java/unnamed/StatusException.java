/*
 * Every constructor ends in the two-argument one, so an omitted status becomes 0 and an omitted
 * message null.
 */
package unnamed;

/**
 * Runtime exception carrying a status code.
 */
public class StatusException extends RuntimeException {
	int errorCode;

	public StatusException() {
		this(0);
	}
	public StatusException(int status) {
		this(status, null);
	}
	public StatusException(int status, String message) {
		super(message);
		this.errorCode = status;
	}
	public int getErrorCode() {
		return errorCode;
	}

}
