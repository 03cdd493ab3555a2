package unnamed;

/**
 * The location-sharing service as the server drives it (request type 52): switch it off, ask it
 * for a location report now, or deactivate it.
 */
public interface LocationService {

    /** Switches the service on or off. */
    void setEnabled(boolean enabled);

    /** Sends a location report now: the given location, or the current fix when null. */
    void requestLocation(Coordinate location, Long accuracy, boolean showStatus);

    /** Marks the service active or inactive. */
    void setActive(boolean active);
}
