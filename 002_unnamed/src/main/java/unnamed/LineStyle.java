package unnamed;

/**
 * How a line is drawn: its color (getWidth), its thickness at a zoom level and its outline color.
 */
public interface LineStyle {
	int getWidth();

	int measure(ZoomLevel zoom);

	int getOffset();
}
