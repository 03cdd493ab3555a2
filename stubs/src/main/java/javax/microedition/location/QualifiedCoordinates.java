/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * A point with its accuracy in metres (NaN where unknown).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
        super(latitude, longitude);
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
