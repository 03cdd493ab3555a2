package unnamed;

/**
 * Says whether the location features (cell-id readers and location sources) are switched on:
 * the app property UseLocation, on unless it is "false".
 */
public final class LocationFeatures {
	private LocationFeatures() {
	}

	public static boolean isEnabled() {
		AppConfig config = AppConfig.getInstance();
		String value = (config != null) ? config.getAppProperty("UseLocation") : null;
		return !"false".equalsIgnoreCase(value);
	}
}
