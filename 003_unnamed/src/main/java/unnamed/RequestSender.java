package unnamed;

/**
 * Sends a request to the server.
 */
public interface RequestSender {

  void dispatchRequest(Storable request);
}
