package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * GPS tracking via the JSR 179 Location API.
 */
public class GpsTracker extends LocationConnection implements LocationListener  {

	/**
	 * Always reports true, whatever the provider or criteria.
	 */
	@Override
	public final boolean isSecure() {
			return true;
	}	
	
	// this one should return "gps"
	public String getCharset() {
		return "gps";
	}

	/**
	 * @param criteria - Criteria for this provider - LocationProvider.getInstance (criteria)
	 * @return the location provider matching the criteria
	 */
    public static LocationProvider createProvider (final Criteria criteria) throws LocationException {
        return  LocationProvider.getInstance (criteria);
    }

    public static void disable (final GpsTracker gps) 
    {
		gps.stop ();
    }

    /** Backing provider instance owned by this instance. */
    private LocationProvider provider;
    /** Coordinates of last successful fix. */
    private Coordinates lastCoordinates;
    /** Has availability been logged? */
    private boolean loggedStatus = false;
    /** Status text for display. */
    public String status = "";
    
    /** Creates the tracker and marks the context as available. */
    public GpsTracker (LocationReporter context) {
        super (context, true, false);
        // We assume it's available until proven otherwise
        this.available = true;
    }
    
    /** Handles location updates from the provider while available and enabled. */
    public void locationUpdated (LocationProvider lp, Location location) {
        // Once available is false, listener updates are dropped, so handleLocation cannot set it
        // back to true from this path.
        if (available && !disabled) {
            handleLocation (location);
        }
    }
    
    /** Stops provider execution when it goes out of service. */
    public void providerStateChanged (LocationProvider lp, int newState) {
        if (newState == LocationProvider.OUT_OF_SERVICE) {
            stop ();
        }
    }
    
    /** Checks OUT_OF_SERVICE status. */
    private static boolean isOutOfService (LocationProvider lp) {
        return lp.getState () == LocationProvider.OUT_OF_SERVICE;
    }
    
    /** Resets and releases the provider. */
    public final void adjustMode () 
    {
        // When no exception escapes, provider ends up null on every path, so a later execute
        // always asks for a new instance.
        status = "";
        
    	try {
            if (provider != null) {
                provider.reset();
                provider = null;
            }
        }
    	catch (SecurityException e) 
    	{    		
    		// Just mask any un-caught security exceptions here
    		provider = null;
    	}
    	catch (NullPointerException e)
    	{
    		provider = null;
    	}

    }
    
    /** Marks the provider as unavailable and reports the failure. */
    private void markUnavailable () {
        available = false;
        reportStatus (3);
    }
    
    /** Marks the provider as unavailable and logs the unavailability once. */
    private void stop () {
        // Calls logStatus, which writes nothing if availability was already logged for this
        // instance.
        available = false;
        status = "";
        logStatus (false);
    }
    
    /** Sets status for display. */
    public final void reportStatus (final int status) 
    {
        // Only code 5 gets visible text; every other code clears it, but the code always reaches
        // super.
        if (status == 5) 
        {
            this.status = LocationReporter.getLocaleString
                (265);
        }
        else {
            this.status = "";
        }
        super.reportStatus (status);
    }

    /** Records availability status once. */
    private void logStatus (final boolean avail)
    {
        // The event is written at most once per instance; later calls, including ones with true,
        // are ignored.
        if (loggedStatus) {
            return;
        }
        final String availability = (avail) ? "y" : "n";
        EventLogger.appendEvent ((short) 58, "jsr179", availability);
        loggedStatus = true;
    }
    
    /** Handles incoming location data. */
    private void handleLocation (Location location) {
        status = "";

        // A missing or invalid fix keeps the cached position if there is one; without a cache the
        // tracker reports code 5 and goes unavailable.
        if ( ((location == null)) || (!location.isValid())) {
            if (hasCache ()) {
                return;
            }
            /** Fix disappeared - and there is no cache! */
            reportStatus (5);
            available = false;
            return;
        }
        QualifiedCoordinates coords = location.getQualifiedCoordinates();
        // logStatus(false) has no effect if availability was already logged.
        if (coords.getLatitude () == 0.0d && coords.getLongitude () == 0.0d) {
            // A fix at 0,0 is treated as no fix
            logStatus (false);

            return;
        }
        int speed = (int) location.getSpeed ();
        int accuracy;
        if (location.getLocationMethod () == Location.MTE_CELLID) {
            accuracy = 1000;
        }
        else {
            // NaN accuracy becomes -1 (unknown); known values are floored at 3 metres, e.g. 1.7
            // becomes 3. Cell-id fixes use a fixed 1000.
            accuracy = (!Float.isNaN (coords.getHorizontalAccuracy ())) ?
                (Math.max ( (int) coords.getHorizontalAccuracy (), 3)) : -1;
        }

        int heading;
        available = true;
        if (!Float.isNaN (location.getCourse ())) {
            heading = (int) location.getCourse ();
        }
        else {
            heading = -1;
        }

        // Relays only when the fix adds information: unknown accuracy, TTL unset (-1) or larger
        // than the accuracy, no earlier fix, a move beyond TTL metres, or more than 6000 ms since
        // lastFixTime. Small jitter under TTL is dropped.
        if (accuracy == -1 ||
            getTtl () == -1 ||
            getTtl () > accuracy ||
            (lastCoordinates == null) ||
            (lastCoordinates.distance (coords) > getTtl ()) ||
            ( (System.currentTimeMillis () - lastFixTime) > 6000)) {
            // Degrees are scaled to millionths and truncated, e.g. 52.5200087 becomes 52520008;
            // ±180 degrees fits in an int.
            relocate (new Coordinate ( (int) (coords.getLatitude () * 1000000),
                (int) (coords.getLongitude () * 1000000)),
                heading, speed, accuracy);
        }
        
        // Updated even when nothing was relayed, so the distance test is against the previous fix,
        // not the last relayed one.
        lastCoordinates = coords;
    }
    
    /**
     *  Obtains the provider, fetches an initial fix and then registers
     *  this instance as the location listener.
     */
    public void execute () {
        status = "";
        
        try {
            provider = LocationProvider.getInstance (new Criteria ());
            
            if (provider == null) {
                /** No provider meets the criteria. */
                stop ();
                return;
            }
            // Interval, timeout and max age are all 1 second; this handler is replaced by this
            // instance once a fix is confirmed.
            provider.setLocationListener (new LocationCommandHandler (this),
                1, 1, 1);
                
            if (isOutOfService (provider)) {
                stop ();
                return;
            }
            /** Try fetching a fix now. */
            LocationProvider lp = provider;
            getFix (provider, 360);
            available = hasCache ();
            logStatus (available);
            
            if (!available || disabled) {
                lp.setLocationListener (null, -1, -1, -1);
                provider = null;
                return;
            }
            /** We can now enable the location listener. */
            provider.setLocationListener (this, 1, 1, 1);
        }
        catch (LocationException e) {
            // A failure caused by the provider being out of service stops quietly; other failures
            // are logged and reported as code 1.
            if (provider != null && isOutOfService (provider)) {
                stop ();
                return;
            }
            EventLogger.logError ("GPS", e);
            reportStatus (1);
        }
        catch (SecurityException e) {
            adjustMode ();
            markUnavailable ();
        }
    }
    
    /** Gets a single fix within the given timeout and handles it. */
    public final void getFix (LocationProvider lp, int time) {
        try {
            // handleLocation clears this text first, so it only shows while getLocation blocks.
            status = LocationReporter.getLocaleString 
                (267);
            handleLocation (lp.getLocation(time));
        }
        catch (LocationException e) {
            /**  Check whether cause for exception is unavailability per se. */
            if (!isOutOfService (lp)) {
                reportStatus (5);
            }
            else {
                stop ();
            }
        }
        catch (InterruptedException e) {
            reportStatus (1);
        }
        catch (SecurityException e) {
            markUnavailable ();
        }
        catch (IllegalArgumentException e) {
            EventLogger.logFatal("GPS", new IllegalArgumentException("getFix, lp is " + ((lp == null)? "null" : "not null") + ", status is " + status));
            reportStatus (1);
        }
    }
}
