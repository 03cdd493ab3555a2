/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * It stands for the phone's GPS device. Its fix comes from the system properties
 * gps.latitude and gps.longitude (degrees), with gps.accuracy in metres (default 10);
 * without them it answers as a phone with no fix: getLocation throws LocationException and
 * listeners hear nothing. It contacts no address.
 */
package javax.microedition.location;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private LocationListener listener;
    private Thread updater;
    private volatile boolean cancelled;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    /** The fix set in the system properties, or null when none is set. */
    static Location currentFix() {
        String lat = System.getProperty("gps.latitude");
        String lon = System.getProperty("gps.longitude");
        if (lat == null || lon == null) {
            return null;
        }
        float accuracy = Float.parseFloat(System.getProperty("gps.accuracy", "10"));
        QualifiedCoordinates coordinates = new QualifiedCoordinates(Double.parseDouble(lat),
                Double.parseDouble(lon), accuracy);
        return new Location(coordinates, Float.NaN, Float.NaN,
                Location.MTE_SATELLITE | Location.MTY_TERMINALBASED);
    }

    public int getState() {
        return currentFix() != null ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
    }

    /** Waits up to timeout seconds (-1: a default of 10) for a fix. */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        long end = System.currentTimeMillis() + 1000L * (timeout < 0 ? 10 : timeout);
        cancelled = false;
        Location fix = currentFix();
        while (fix == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            if (cancelled) {
                throw new InterruptedException();
            }
            fix = currentFix();
        }
        if (fix == null) {
            throw new LocationException("no fix");
        }
        return fix;
    }

    /** Sends the current fix, if any, to the listener every interval seconds (-1: each second). */
    public synchronized void setLocationListener(LocationListener listener, final int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        if (listener == null || updater != null) {
            return;
        }
        updater = new Thread() {
            public void run() {
                while (true) {
                    LocationListener target;
                    synchronized (LocationProvider.this) {
                        target = LocationProvider.this.listener;
                        if (target == null) {
                            updater = null;
                            return;
                        }
                    }
                    Location fix = currentFix();
                    if (fix != null) {
                        target.locationUpdated(LocationProvider.this, fix);
                    }
                    try {
                        Thread.sleep(1000L * Math.max(interval, 1));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        updater.setDaemon(true);
        updater.start();
    }

    /** Cancels a pending getLocation. */
    public void reset() {
        cancelled = true;
    }
}
