/*
 * An IOException that also carries an integer error code beside its message.
 */
package unnamed;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
    public final int errorCode;

    public ErrorCodeException(String message, int code) {
        super(message);
        this.errorCode = code;
    }
}
