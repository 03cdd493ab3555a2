/*
 * Extends GpsTracker: the first execute asks for a location provider with power and accuracy
 * criteria set to 1, logs a start event and requests a fix with argument 20. Every call then runs
 * GpsTracker.execute.
 */
package unnamed;

import com.sprintpcs.util.Location;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

public final class GpsLocator extends GpsTracker {

	private boolean started;

	public final String getCharset() {
		return "sprint";
	}

	public GpsLocator(LocationReporter deferredTask) {
		super(deferredTask);
		started = false;
	}

	public final void execute() {
		// sprint gps
		Location sprintloc = new Location();
		sprintloc.setServerIPAddress("68.28.31.49");
		sprintloc.setServerIPPort("4903");

		if (!started) {
			try {
				Criteria criteria = new Criteria();
				criteria.setPreferredPowerConsumption(1);
				criteria.setHorizontalAccuracy(1);
				LocationProvider provider = createProvider(criteria);
				// started is set only after createProvider succeeds, so a LocationException leaves
				// it false and the next execute tries again.
				started = true;
				EventLogger.appendEvent((short) 62, "r", "sa");
				getFix(provider, 20);
			} catch (LocationException locationexception) {
				EventLogger.logError("GPS", locationexception);
			}
		}
		super.execute();
	}
}
