package unnamed;

import java.io.IOException;

/**
 * Thrown when MLD sound data does not follow the format; the reader treats it as a failed read.
 */
public class MldFormatException extends IOException {

	public MldFormatException(String message) {
		super(message);
	}
}
