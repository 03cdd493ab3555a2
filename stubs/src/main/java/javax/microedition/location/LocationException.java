/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * Thrown when the device has no position to give.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
