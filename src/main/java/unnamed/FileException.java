package unnamed;

import java.io.IOException;

/**
 * A storage failure with an error code (1: no such entity, 3: in use, 5: permission denied).
 */
public class FileException extends IOException {
    int errorCode;

    public FileException(int errorCode) {
        this(errorCode, null);
    }

    public FileException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetail() {
        return errorCode;
    }
}
