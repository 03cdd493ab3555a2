package unnamed;

/**
 * The kind of a DataRecord message. The static members are the message kinds the program builds;
 * a record keeps its kind so readers can tell what it holds.
 */
public final class Clock {
	/** Page fetch through the server: field 4 is the URL. */
	public static final Clock PAGE_REQUEST = new Clock("PAGE_REQUEST");
	/** A named place: name 1, description 2, anchor 3. */
	public static final Clock PLACE = new Clock("PLACE");
	/** Street-level imagery lookup. */
	public static final Clock SERVER_KIND = new Clock("SERVER_KIND");
	public static final Clock ENTRY_KIND = new Clock("ENTRY_KIND");
	/** A saved waypoint. */
	public static final Clock WAYPOINT_TYPE = new Clock("WAYPOINT_TYPE");
	/** The geometry of a placemark: kind 1, then a point, line or polygon. */
	public static final Clock TYPE_GEOMETRY = new Clock("TYPE_GEOMETRY");
	/** A placemark or search result. */
	public static final Clock TYPE_NODE = new Clock("TYPE_NODE");
	/** The privacy / sharing control state. */
	public static final Clock CONTROL_STATE = new Clock("CONTROL_STATE");
	/** A privacy mode change (type 51): mode 1, color flag 2, style code 3. */
	public static final Clock PRIVACY_SETTING = new Clock("PRIVACY_SETTING");
	/** The envelope of a privacy mode change: the setting 1; in the reply, result type 1, status record 2. */
	public static final Clock PRIVACY_ENVELOPE = new Clock("PRIVACY_ENVELOPE");
	/** A time stamp: seconds 1, zone offset in minutes 2. */
	public static final Clock R = new Clock("TIMESTAMP");
	/** The cache of remote icons: version 17, icons 1 (time 2, bytes 3). */
	public static final Clock now = new Clock("ICON_CACHE");
	/** A list of recent items: entries 1. */
	public static final Clock recentItemsType = new Clock("RECENT_ITEMS");

	public final String name;

	public Clock(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
