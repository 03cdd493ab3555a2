/*
 * Turns JSR-179 location fixes into records for the CellLocationRequest base. execute gets a
 * provider with default Criteria, attaches a LocationTracker, blocks in fetchFix for a first fix,
 * and keeps itself as the listener only while data is fresh and the request is not idle. Each fix
 * passes through handleLocation, which filters and scales it before replaceRecord. statusText
 * holds the message for the current step, and stateSent lets the availability event be logged once
 * per instance.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class GpsLocator extends CellLocationRequest implements LocationListener {
    private LocationProvider provider;
    private Coordinates lastCoordinates;
    private boolean stateSent = false;
    public String statusText = "";

    public final boolean isSecure() {
        return true;
    }

    public String getEncoding() {
        return "gps";
    }

    public static void fallBack(GpsLocator gps) {
        gps.fallBackToNoFix();
    }

    public GpsLocator(AppConfig config) {
        super(config, true, false);
        config.gpsEnabled = true;
    }

    public void locationUpdated(LocationProvider provider, Location location) {
        // Updates arriving after the request went invalid or idle are ignored.
        if (super.valid && !super.idle) {
            handleLocation(location);
        }
    }

    public void providerStateChanged(LocationProvider provider, int state) {
        // State 3 is LocationProvider.OUT_OF_SERVICE, which marks the request invalid through
        // fallBackToNoFix.
        if (state == 3) fallBackToNoFix();
    }

    private static boolean isProviderAvailable(LocationProvider provider) {
        if (provider.getState() != 3) return false;
        return true;
    }

    /**
     * Clears statusText and drops the provider; a SecurityException or NullPointerException from
     * reset still leaves it null.
     */
    public final void updateState() {
        statusText = "";
        try {
            if (provider != null) {
                provider.reset();
                provider = null;
            }
        } catch (SecurityException | NullPointerException e) {
            provider = null;
        }
    }

    private void getLocationKey() {
        super.valid = false;
        reportStatus(3);
    }

    private void fallBackToNoFix() {
        super.valid = false;
        statusText = "";
        reportAvailability(false);
    }

    public final void reportStatus(int status) {
        if (status == 5) {
            statusText = AppConfig.getString(265);
        } else {
            statusText = "";
        }
        super.reportStatus(status);
    }

    private void reportAvailability(boolean available) {
        String value = null;
        if (!stateSent) {
            if (!available) value = "n";
            else value = "y";
            EventLog.appendEvent((short) 58, "jsr179", value);
            stateSent = true;
        }
    }

    private void handleLocation(Location location) {
        statusText = "";
        // A missing or invalid fix counts as a failure, status 5, only when no fresh data is left;
        // otherwise the last record stands.
        if (location == null || !location.isValid()) {
            if (!((CellLocationRequest) this).hasFreshData()) {
                reportStatus(5);
                super.valid = false;
                return;
            }
            return;
        }
        QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
        // A fix at exactly 0,0 is treated as no usable position and is not recorded.
        if (((Coordinates) coordinates).getLatitude() == 0.0D && ((Coordinates) coordinates).getLongitude() == 0.0D) {
            reportAvailability(false);
        } else {
            int speed = (int) location.getSpeed();
            int accuracy;
            // Method 8 is Location.MTE_CELLID, given a fixed 1000; other fixes use horizontal
            // accuracy floored at 3, so 1.5 becomes 3, or -1 when it is NaN.
            if (location.getLocationMethod() != 8) {
                if (!Float.isNaN(coordinates.getHorizontalAccuracy())) {
                    accuracy = Math.max((int) coordinates.getHorizontalAccuracy(), 3);
                } else {
                    accuracy = -1;
                }
            } else {
                accuracy = 1000;
            }
            super.valid = true;
            int course;
            if (!Float.isNaN(location.getCourse())) {
                course = (int) location.getCourse();
            } else {
                course = -1;
            }
            // A new record is stored when accuracy or getExpiry is -1, getExpiry exceeds accuracy,
            // there is no earlier fix, the position moved more metres than getExpiry, or over 6 s
            // passed since timestamp. Coordinates go in as micro-degrees, so 51.5 becomes
            // 51500000.
            if (accuracy == -1 || ((CellLocationRequest) this).getExpiry() == -1 || ((CellLocationRequest) this).getExpiry() > accuracy || this.lastCoordinates == null || this.lastCoordinates.distance(coordinates) > ((CellLocationRequest) this).getExpiry() || System.currentTimeMillis() - super.timestamp > 6000L) {
                ((CellLocationRequest) this).replaceRecord(new Item((int) (((Coordinates) coordinates).getLatitude() * 1000000.0D), (int) (((Coordinates) coordinates).getLongitude() * 1000000.0D)), course, speed, accuracy);
            }

            // Updated even when no record is written, so the distance test compares with the
            // latest fix.
            this.lastCoordinates = coordinates;
        }
    }

    public void execute() {
        statusText = "";
        try {
            provider = LocationProvider.getInstance(new Criteria());
            if (provider == null) {
                this.fallBackToNoFix();
                return;
            }
            provider.setLocationListener(new LocationTracker(this, null), 1, 1, 1);
            if (!isProviderAvailable(provider)) {
                // save() may drop the field while this blocks, so the tracker is removed from
                // the provider it was set on.
                LocationProvider tracked = provider;
                // Blocks up to 360 seconds on getLocation; the outcome decides whether this
                // instance stays registered as the listener.
                fetchFix(tracked, 360);
                super.valid = ((CellLocationRequest) this).hasFreshData();
                reportAvailability(super.valid);
                if (!super.valid || super.idle) {
                    tracked.setLocationListener(null, -1, -1, -1);
                    provider = null;
                    return;
                }
                provider.setLocationListener(this, 1, 1, 1);
                return;
            }

            fallBackToNoFix();
        } catch (LocationException e) {
            // Provider state 3 takes the quiet no-fix path; anything else logs the error and
            // reports status 1.
            if (provider != null && isProviderAvailable(provider)) {
                fallBackToNoFix();
            } else {
                EventLog.recordError("GPS", e);
                reportStatus(1);
            }
        } catch (SecurityException e) {
            // A permission refusal drops the provider, marks the request invalid and reports
            // status 3.
            updateState();
            getLocationKey();
            return;
        }

    }

    /**
     * Shows string 267 while waiting. Failures map to statuses: LocationException to 5 or to
     * fallBackToNoFix depending on provider state, interruption and a rejected timeout to 1,
     * SecurityException to getLocationKey.
     */
    public final void fetchFix(LocationProvider provider, int timeout) {
        try {
            statusText = AppConfig.getString(267);
            handleLocation(provider.getLocation(timeout));
        } catch (LocationException e) {
            if (!isProviderAvailable(provider)) {
                reportStatus(5);
            } else {
                fallBackToNoFix();
            }
        } catch (InterruptedException e) {
            reportStatus(1);
        } catch (SecurityException e) {
            getLocationKey();
        } catch (IllegalArgumentException e) {
            EventLog.logError("GPS", new IllegalArgumentException("getFix, lp is " + (provider == null ? "null" : "not null") + ", status is " + this.statusText));
            reportStatus(1);
        }
    }
}
