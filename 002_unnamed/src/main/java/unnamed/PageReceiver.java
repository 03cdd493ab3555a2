package unnamed;

/**
 * Takes the page a page request (type 39) fetched, instead of an HtmlPage.
 */
public interface PageReceiver {
	void onPage(String url, byte[] data);
}
