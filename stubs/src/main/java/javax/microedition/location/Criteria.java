/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * The requirements a program puts to a location provider; the stand-in device meets any of them.
 */
package javax.microedition.location;

public class Criteria {

    private int horizontalAccuracy;
    private int powerConsumption;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setPreferredPowerConsumption(int level) {
        powerConsumption = level;
    }
}
