package unnamed;

/**
 * Receives the outcome of an HttpRequest: the reply body, or only the tag when the request
 * failed.
 */
public interface ResponseHandler {
	void onEvent(String tag, BodyReader body);

	void onMessage(String tag);
}
