package unnamed;

/**
 * An item shown on the map at a point: a place or a route step. getKind selects its marker
 * size and style.
 */
public interface Locatable {
	Item getPoint();

	/** The point the item is shown at on the map, or null when it has none. */
	Item getTarget();

	int getKind();
}
