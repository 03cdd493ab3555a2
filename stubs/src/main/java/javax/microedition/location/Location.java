/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * One fix of the stand-in GPS device.
 */
package javax.microedition.location;

public class Location {

    public static final int MTE_SATELLITE = 0x00000001;
    public static final int MTE_CELLID = 0x00000008;
    public static final int MTY_TERMINALBASED = 0x00010000;

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final int method;

    protected Location(QualifiedCoordinates coordinates, float speed, float course, int method) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.method = method;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public int getLocationMethod() {
        return method;
    }
}
