package unnamed;

/**
 * Receives the requests of an HTML page: origin 1 follows a link or loads a resource the page
 * needs (type 1 page, 2 image, 3 style sheet), origin 2 submits a form; data is the form body
 * when it is posted. Answers go back through HtmlPage.setVariable.
 */
public interface ActionHandler {

    void applyAction(HtmlPage page, int origin, String url, int type, byte[] data);
}
