/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * A point in WGS84 degrees.
 */
package javax.microedition.location;

public class Coordinates {

    private static final double EARTH_RADIUS = 6378137.0;

    private final double latitude;
    private final double longitude;
    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Great-circle distance in metres to another point. */
    public float distance(Coordinates to) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
