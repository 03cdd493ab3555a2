package unnamed;

/**
 * The kind of a DataRecord message. The static members are the message kinds the program builds;
 * a record keeps its kind so readers can tell what it holds.
 */
public final class MessageKind {
	/** Page fetch through the server: field 4 is the URL. */
	public static final MessageKind PAGE_REQUEST = new MessageKind("PAGE_REQUEST");
	/** A named place: name 1, description 2, anchor 3. */
	public static final MessageKind PLACE = new MessageKind("PLACE");
	/** Street-level imagery lookup. */
	public static final MessageKind SERVER_KIND = new MessageKind("SERVER_KIND");
	public static final MessageKind ENTRY_KIND = new MessageKind("ENTRY_KIND");
	/** A saved waypoint. */
	public static final MessageKind WAYPOINT_TYPE = new MessageKind("WAYPOINT_TYPE");
	/** The geometry of a placemark: kind 1, then a point, line or polygon. */
	public static final MessageKind TYPE_GEOMETRY = new MessageKind("TYPE_GEOMETRY");
	/** A placemark or search result. */
	public static final MessageKind TYPE_NODE = new MessageKind("TYPE_NODE");
	/** The privacy / sharing control state. */
	public static final MessageKind CONTROL_STATE = new MessageKind("CONTROL_STATE");
	/** A privacy mode change (type 51): mode 1, color flag 2, style code 3. */
	public static final MessageKind PRIVACY_SETTING = new MessageKind("PRIVACY_SETTING");
	/** The envelope of a privacy mode change: the setting 1; in the reply, result type 1, status record 2. */
	public static final MessageKind PRIVACY_ENVELOPE = new MessageKind("PRIVACY_ENVELOPE");
	/** A time stamp: seconds 1, zone offset in minutes 2. */
	public static final MessageKind TIMESTAMP = new MessageKind("TIMESTAMP");
	/** The cache of remote icons: version 17, icons 1 (time 2, bytes 3). */
	public static final MessageKind ICON_CACHE = new MessageKind("ICON_CACHE");
	/** A list of recent items: entries 1. */
	public static final MessageKind RECENT_ITEMS = new MessageKind("RECENT_ITEMS");

	public final String name;

	public MessageKind(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
