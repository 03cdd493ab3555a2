/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
