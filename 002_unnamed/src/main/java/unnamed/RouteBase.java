package unnamed;

/**
 * How a line is drawn: its width, its thickness at a zoom level and its color offset.
 */
public interface RouteBase {
	int getWidth();

	int measure(ZoomLevel zoom);

	int getOffset();
}
