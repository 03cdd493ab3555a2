/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * A point with its accuracy in metres (NaN where unknown).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
