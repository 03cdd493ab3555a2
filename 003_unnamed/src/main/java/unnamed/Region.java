package unnamed;

/**
 * Exposes a geometry's anchor Coordinate and its geometry type (1 point, 2 line, 3 polygon, 4 points).
 */
public interface Region {
    
    Coordinate getCoordinate();
    
    int getType();

}
