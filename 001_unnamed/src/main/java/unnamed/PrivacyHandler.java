package unnamed;

/**
 * Follows the location-sharing privacy setting: 0 shares the detected location, 1 a location
 * the user set by hand, 2 nothing.
 */
public interface PrivacyHandler {

    /** Sharing of the detected location was switched on (setting 0). */
    void setPrivacyOff(boolean notify);

    /** Sharing was switched off (setting 2). */
    void setPrivacyDenied(boolean notify);

    /** The user set the shared location by hand (setting 1); accuracy in metres or null. */
    void setManualLocation(Coordinate location, Long accuracy, boolean notify);
}
