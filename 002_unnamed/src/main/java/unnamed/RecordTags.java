package unnamed;

/**
 * The DataRecord message kinds of a directions exchange.
 */
public final class RecordTags {
	/** The request or reply as a whole. */
	public static final Clock DIRECTIONS = new Clock("DIRECTIONS");
	/** One route of the reply. */
	public static final Clock ROUTE = new Clock("ROUTE");
	/** A group of alternatives or cached icons. */
	public static final Clock GROUP = new Clock("GROUP");
	/** A node (place) along the route. */
	public static final Clock NODE = new Clock("NODE");
	/** One leg between two stops. */
	public static final Clock LEG = new Clock("LEG");

	private RecordTags() {
	}
}
