package unnamed;

/**
 * An item shown on the map at a point: a place or a route step. getKind selects its marker
 * size and style.
 */
public interface Locatable {
	Item getPoint();

	int getKind();
}
