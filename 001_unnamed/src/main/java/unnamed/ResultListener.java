package unnamed;

/**
 * Receives the results of a location lookup (PlayerSession entries: position, accuracy).
 */
public interface ResultListener {

    void onResults(PlayerSession[] results);
}
