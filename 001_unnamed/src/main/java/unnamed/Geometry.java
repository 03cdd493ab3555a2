package unnamed;

/**
 * Geometry of a place: a point (Coordinate, type 1), a line (type 2) or a polygon (PolygonArea,
 * type 3). asCoordinate gives the point that stands for it on the map.
 */
public interface Geometry {

    /** Geometry type: 1 point, 2 line, 3 polygon. */
    int getType();

    /** Marker kind of the geometry. */
    int getKind();

    Coordinate asCoordinate();
}
