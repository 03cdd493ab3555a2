/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * The requirements a program puts to a location provider; the stand-in device meets any of them.
 */
package javax.microedition.location;

public class Criteria {

    public static final int NO_REQUIREMENT = 0;

    private int horizontalAccuracy = NO_REQUIREMENT;
    private int powerConsumption = NO_REQUIREMENT;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public int getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setPreferredPowerConsumption(int level) {
        powerConsumption = level;
    }

    public int getPreferredPowerConsumption() {
        return powerConsumption;
    }
}
