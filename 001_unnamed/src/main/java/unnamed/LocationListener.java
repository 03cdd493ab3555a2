package unnamed;

/**
 * Told by a LocationReporter about its location source: a status change (an error code or a
 * provider state) and each new fix.
 */
public interface LocationListener {

    /** The reporter's source changed state; status is the code it reports. */
    void notifyListeners(int status, LocationReporter reporter);

    /** A new fix from the reporter's best source. */
    void onLocationUpdate(Coordinate location, LocationReporter reporter);
}
