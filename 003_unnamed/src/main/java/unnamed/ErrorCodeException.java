/*
 * IOException that carries a numeric error code alongside its message text.
 */
package unnamed;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
  public final int errorCode;

  public ErrorCodeException(String message, int statusCode) {
  	super(message);
    errorCode = statusCode;
  }
}
