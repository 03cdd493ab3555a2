package unnamed;

/**
 * Receives the place chosen from the result of a search it started.
 */
public interface ResultCallback {

  void handleDirections(Place place);
}
