/*
 * Checked exception; its public constructor takes a Runner it neither stores nor uses.
 */
package unnamed;

public final class LoginException extends Exception {
    private LoginException() {}

    public LoginException(Runner streamReceiver) {
        this();
    }
}
