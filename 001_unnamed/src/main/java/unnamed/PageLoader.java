/*
 * Location listener that registers itself with the given LocationReporter on construction. onEvent
 * sets text to defaultValue, and the other callbacks have empty bodies. notifyListeners and
 * onLocationUpdate forward to onEvent and onChange.
 */
package unnamed;

public final class PageLoader implements LocationListener {
	
	public static final String defaultValue = LocationReporter.getStringById(555);
	
	private final NavigationController navigationController;

	private final LocationReporter locationReporter;

	public String text;

	private long timestamp;

	private boolean ready;

	public final synchronized void reset() {
	  
	}

	public final void onEvent(int var1, LocationReporter var2) {
		this.text = defaultValue;
	}
	
	public final synchronized void onMessage(Directions var1) {

	}

	public final synchronized void onChange(Coordinate var1, LocationReporter var2) {

	}

	public final boolean isReady() {
		return false;
	}

	/**
	 * Needs both isReady and the ready field, and isReady always returns false, so this always
	 * returns false.
	 */
	public final boolean isActive() {
		if(this.isReady() && this.ready){
		  return true;
		}else{
		  return false;
		}
	}

	public PageLoader(NavigationController navigationController, LocationReporter locationReporter) {
		this.navigationController = navigationController;
		this.locationReporter = locationReporter;

		locationReporter.addListener(this);

	}

	public final void notifyListeners(int status, LocationReporter reporter) {
		onEvent(status, reporter);
	}

	public final void onLocationUpdate(Coordinate location, LocationReporter reporter) {
		onChange(location, reporter);
	}
}
