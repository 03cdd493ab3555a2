package unnamed;

/**
 * Receives a file fetched through the server (page request type 39): its name and bytes, or null
 * bytes when the server did not answer 200.
 */
public interface HelpListener {

    void onFetchComplete(String name, byte[] data);
}
