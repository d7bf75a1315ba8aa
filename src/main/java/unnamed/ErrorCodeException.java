package unnamed;

import java.io.IOException;

/**
 * An I/O failure with a numeric error code (10: the connection or the server failed).
 */
public class ErrorCodeException extends IOException {
    int code;

    public ErrorCodeException(int code) {
        this(code, null);
    }

    public ErrorCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
