package unnamed;

/**
 * An entry of the saved-route list that ScreenManager.openEntry opens: it gives the endpoints
 * the directions form starts from.
 */
public interface ListEntry {

    DateFieldScreen getEndpoints();
}
