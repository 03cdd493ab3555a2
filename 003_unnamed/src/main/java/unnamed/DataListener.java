/*
 * Callback that receives a pane, an id, a URL, a MIME type code and the raw bytes.
 */
package unnamed;

public interface DataListener {

	void onData(HtmlPane pane, int id, String url, int mimeType, byte[] data);
}
