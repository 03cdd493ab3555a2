package unnamed;

/**
 * How a line is drawn: its colour (getWidth), its thickness at a zoom level and its outline colour.
 */
public interface RouteBase {
	int getWidth();

	int measure(ZoomLevel zoom);

	int getOffset();
}
