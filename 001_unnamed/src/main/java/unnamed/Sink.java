package unnamed;

/**
 * Receiver of an HttpRequestTask result, told by the request's tag which request it was.
 */
public interface Sink {

    /** The response arrived; its body is read from the response. */
    void deliver(String tag, SavedEntry response);

    /** The request failed before a response was read. */
    void fail(String tag);
}
