package unnamed;

/**
 * A started instance returns at once, because run has an empty body.
 */
public final class IdleThread extends Thread {

    public final void run() {
    }

    public IdleThread(LoginForm loginform) {
    }
}
