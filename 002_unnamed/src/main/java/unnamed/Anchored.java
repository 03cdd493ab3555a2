package unnamed;

/**
 * A placemark geometry. getGeometryKind tells its kind: 1 point, 2 line (Route), 3 polygon
 * (PolygonRegion), 4 area and 5 grid (both kept as their center point).
 */
public interface Anchored {
	int getGeometryKind();

	/** The point the geometry is placed at: the point itself, or the first point of a line. */
	Item getAnchor();
}
