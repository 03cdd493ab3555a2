package unnamed;

/**
 * Told when a search request has its result.
 */
public interface ResultCallback {

  void onResult(UiHelper result);
}
