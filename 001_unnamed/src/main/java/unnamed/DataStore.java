package unnamed;

/**
 * Receiver of the result of a saved-entry request (SavedEntry, type 38): the part the server
 * accepted, or the result code it refused the request with.
 */
public interface DataStore {

    /** The primary name (the message) was accepted. */
    void putName(String name);

    /** The secondary name (the status text or new name) was accepted. */
    void putLabel(String label);

    /** The payload (the picture) was accepted. */
    void putPayload();

    /** The server refused the request with this result code. */
    void putFailed(int code);
}
