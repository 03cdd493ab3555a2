package unnamed;

/**
 * A storage failure with a numeric code: -1 for a general failure, -2 when the store is full.
 */
public class ErrorCodeException extends RuntimeException {
    public final int code;

    public ErrorCodeException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
