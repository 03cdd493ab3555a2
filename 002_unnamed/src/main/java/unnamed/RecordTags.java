package unnamed;

/**
 * The DataRecord message kinds of a directions exchange.
 */
public final class RecordTags {
	/** The request or reply as a whole. */
	public static final MessageKind DIRECTIONS = new MessageKind("DIRECTIONS");
	/** One route of the reply. */
	public static final MessageKind ROUTE = new MessageKind("ROUTE");
	/** A group of alternatives or cached icons. */
	public static final MessageKind GROUP = new MessageKind("GROUP");
	/** A node (place) along the route. */
	public static final MessageKind NODE = new MessageKind("NODE");
	/** One leg between two stops. */
	public static final MessageKind LEG = new MessageKind("LEG");

	private RecordTags() {
	}
}
