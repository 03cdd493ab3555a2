package unnamed;

/**
 * Reads the radio properties some handsets (Samsung) publish as system properties, e.g.
 * "CELLID", "LAC", "MCC" and "MNC".
 */
public final class DeviceProperties {
	private DeviceProperties() {
	}

	/** The property as a number in the radix, or -1 when it is absent or not a number. */
	public static int getInt(String name, int radix) {
		String value = System.getProperty(name);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim(), radix);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
