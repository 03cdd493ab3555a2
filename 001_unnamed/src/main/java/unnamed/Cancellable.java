package unnamed;

/**
 * The owner of a server action request: told to cancel its pending action when the server
 * answers that the action is done (result code 0).
 */
public interface Cancellable {

    void cancel();
}
