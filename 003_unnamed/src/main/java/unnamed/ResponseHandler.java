package unnamed;

/**
 * Receives either an error message, or status text with a sync record.
 */
public interface ResponseHandler {
	
	void onError(String message);
	
	void onMessage(String statusText, SyncRecord syncRecord);

}
