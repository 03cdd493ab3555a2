package unnamed;

/**
 * Something drawn on the map as part of a Route's layers: a line (RouteData) or a marker
 * (DataLoader). A layer draws only while all its sources are focusable; getHeight feeds the
 * layer's change hash.
 */
public interface LayerSource {
	boolean isFocusable();

	boolean isVisible();

	int getHeight();
}
