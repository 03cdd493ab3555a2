package unnamed;

/**
 * Takes the result page of a search made with it (see Engine.openPage), instead of the results
 * list.
 */
public interface ResultPageHandler {
	void handlePage(PageFactory page);
}
