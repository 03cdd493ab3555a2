/*
 * Checked exception with no message; the ticker argument goes unused.
 */
package unnamed;

public final class AuthException extends Exception {

   private AuthException() {}

   public AuthException(GameTicker ticker) {
      this();
   }
}
