package unnamed;

/**
 * Used to represent an error that has a numeric code.
 */
public class CodedException extends Exception {
	/**
	 * Numeric error code, 0 when the no-argument constructor is used.
	 */
	int code;

	public CodedException() {
		this(0, null);
	}

	public CodedException(int code, String detail) {
		super(detail);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
