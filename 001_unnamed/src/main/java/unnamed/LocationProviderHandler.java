/*
 * Wraps a JSR-179 location provider as a location request. doRequest gets a provider with default
 * criteria and blocks on one fix; if that fix gave an accuracy, the handler then keeps receiving
 * updates through locationUpdated. The blocking fix and later listener updates both go through
 * processLocation, which filters readings and forwards the accepted ones to update. Failures end
 * in markUnavailable or notifyError, which clear the shared valid flag and set the status text.
 * Availability is logged at most once per handler.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class LocationProviderHandler extends LocationRequest implements LocationListener {

  private LocationProvider provider;
  /**
   * Last valid non-zero reading, stored whether or not it was forwarded; the next fix is measured
   * against it to see how far it moved.
   */
  private Coordinates lastCoordinates;
  /**
   * Set after the first availability event so that later outcomes are not logged again.
   */
  private boolean loggedAvailability = false;

  /**
   * Text shown while working: string 267 while waiting for a fix, string 265 after error 5, and
   * empty otherwise.
   */
  public String status = "";

  @Override
  public final boolean isCancelled() {
    return true;
  }

  public String getStatus() {
    return "gps";
  }

  public static LocationProvider getProvider(Criteria criteria) throws LocationException {
    return LocationProvider.getInstance(criteria);
  }

  public static void deactivate(LocationProviderHandler watcher) {
    watcher.markUnavailable();
  }

  public LocationProviderHandler(LocationReporter reporter) {
    super(reporter, true, false);
    reporter.active = true;
  }

  // LocationListener callback, called when the new location is set.
  @Override
  public void locationUpdated(LocationProvider locationProvider, Location location) {
    // Updates that arrive after the handler became invalid or finished are dropped.
    if (valid && !finished) {
      processLocation(location);
    }
  }

  // LocationListener callback, called when the provider state changes.
  @Override
  public void providerStateChanged(LocationProvider locationProvider, int newState) {
    // Only OUT_OF_SERVICE is acted on; the other provider states leave the handler unchanged.
    if (newState == LocationProvider.OUT_OF_SERVICE) {
      markUnavailable();
    }
  }

  private static boolean isOutOfService(LocationProvider lp) {
    return lp.getState() == LocationProvider.OUT_OF_SERVICE;
  }

  public final void adjustMode() {
    status = "";
    try {
      if (provider != null) {
        // reset cancels any pending getLocation on the provider before the reference is dropped;
        // the reference is also dropped on a security or null-pointer failure.
        provider.reset();
        provider = null;
      }
    } catch (final SecurityException e) {
      provider = null;
    } catch (final NullPointerException e) {
      provider = null;
    }
  }

  private void fail() {
    valid = false;
    notifyError(3);
  }

  private void markUnavailable() {
    valid = false;
    status = "";
    logAvailability(false);
  }

  @Override
  public final void notifyError(int type) {
    if (type == 5) {
      status = LocationReporter.getStringById(265);
    } else {
      status = "";
    }
    super.notifyError(type);
  }

  private void logAvailability(boolean active) {
    // Only the first call records, so a zero fix that logs "n" is not followed by a "y" from a
    // later good fix.
    if (!loggedAvailability) {
      EventLogger.recordEvent((short) 58, "jsr179", !active ? "n" : "y");
      loggedAvailability = true;
    }
  }

  private void processLocation(Location location) {
    status = "";
    if (location != null && location.isValid()) {
      QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
      if (coordinates.getLatitude() == 0 &&
          coordinates.getLongitude() == 0) {
        // This is not really a location.
        logAvailability(false);
        // valid and lastCoordinates keep their earlier values.
        return;
      }
      // The cast turns a NaN speed into 0.
      int speed = (int) location.getSpeed();
      int accuracy;
      if (location.getLocationMethod() != Location.MTE_CELLID) {
        // Reported accuracy has a floor of 3: 1.5 casts to 1 and then becomes 3. A NaN accuracy
        // gives -1, meaning unknown.
        accuracy = !Float.isNaN(coordinates.getHorizontalAccuracy())
            ? Math.max((int) coordinates.getHorizontalAccuracy(), 3) : -1;
      } else {
        // Cell-ID fixes are given a fixed accuracy of 1000.
        accuracy = 1000;
      }

      valid = true;
      int course = !Float.isNaN(location.getCourse()) ? (int) location.getCourse() : -1;
      // The fix is forwarded when either accuracy is unknown, the new accuracy is smaller, there
      // is no previous point, the point moved farther than the current accuracy, or more than 6 s
      // passed since the last timestamp; otherwise only lastCoordinates advances.
      if (accuracy == -1
          || getAccuracy() == -1
          || getAccuracy() > accuracy
          || lastCoordinates == null
          || lastCoordinates.distance(coordinates) > getAccuracy()
          || (System.currentTimeMillis() - timestamp) > 6000) {
        // Degrees become integer microdegrees, truncated: 52.1234567 gives 52123456.
        update(
            new Coordinate(
              (int) (coordinates.getLatitude() * 1E6),
              (int) (coordinates.getLongitude() * 1E6)
            ),
            course,
            speed,
            accuracy);
      }
      lastCoordinates = coordinates;
    } else {
      // A bad reading reports an error only while no accuracy has been obtained yet; after that it
      // is ignored.
      if (!hasAccuracy()){
        notifyError(5);
        valid = false;
      }
    }
  }

  @Override
  public void doRequest() {
    status = "";
    try {
      // NOTE: using default criteria
      Criteria criteria = new Criteria();
      // getInstance returns null when no provider meets the criteria.
      provider = getProvider(criteria);
      if (provider == null) {
        markUnavailable();
      } else {
        // A temporary listener stays in place during the blocking getFix. It is replaced by this
        // handler only when the fix gave an accuracy, and is removed otherwise.
        LocationProvider lp = provider;
        provider.setLocationListener(new ListenerAdapter(this, null), 1, 1, 1);
        if (!isOutOfService(provider)) {
          // Blocks for up to 360 seconds; the result goes to processLocation, which sets the
          // accuracy checked next.
          getFix(provider, 360);
          valid = hasAccuracy();
          logAvailability(valid);
          if (valid && !finished) {
            provider.setLocationListener(this, 1, 1, 1);
          } else {
            lp.setLocationListener(null, -1, -1, -1);
            provider = null;
          }
        } else {
          markUnavailable();
        }
      }
    } catch (LocationException ex) {
      // An exception from a provider that has gone out of service counts as unavailability, not as
      // an error.
      if (provider != null && isOutOfService(provider)) {
        markUnavailable();
      } else {
        EventLogger.logError("GPS", ex);
        notifyError(1);
      }
    } catch (SecurityException ex) {
      // Drops the provider, then clears valid and reports error 3.
      adjustMode();
      fail();
    }
  }

  public final void getFix(LocationProvider lp, int timeout) {
    try {
      // Shown while blocked; processLocation clears it when the fix returns.
      status = LocationReporter.getStringById(267);
      processLocation(lp.getLocation(timeout));
    } catch (LocationException ex) {
      // A failed or timed-out getLocation on a provider that is still in service reports error 5.
      if (!isOutOfService(lp)) {
        notifyError(5);
      } else {
        markUnavailable();
      }
    } catch (InterruptedException ex) {
      notifyError(1);
    } catch (SecurityException e) {
      fail();
    } catch (IllegalArgumentException e) {
      // The logged message records whether lp was null and the current status, as context for the
      // failure.
      IllegalArgumentException e2 = new IllegalArgumentException(
          "getFix, lp is " + (lp == null ? "null" : "not null") + ", status is " + status);
      EventLogger.logFatalError("GPS", e2);
      notifyError(1);
    }
  }
}
