package unnamed;

/**
 * Exposes an area's bounds as a Coordinate and an integer count.
 */
public interface Region {
    
    Coordinate getBounds();
    
    int getCount();

}
