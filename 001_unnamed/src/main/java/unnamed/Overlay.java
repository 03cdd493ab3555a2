package unnamed;

/**
 * A line or area drawn over the map tiles (a route leg, a place outline): its points, its look
 * and a version that changes when the drawing changes.
 */
public interface Overlay extends PathItem {

    /** True when there is something to draw. */
    boolean isRenderable();

    /** The points of the line or outer ring. */
    Coordinate[] getMapTilesAt();

    /** Inner rings, or null. */
    Coordinate[][] getTiles();

    /** Line width in pixels at a zoom level. */
    int getSizeClass(ZoomLevel zoom);

    /** Drawing order: higher layers are drawn later. */
    byte getLayer();

    /** Line colour, 0xAARRGGBB. */
    int getDefaultColor();

    /** Changes whenever the points or the look change. */
    int getVersion();

    /** True when the last point joins the first. */
    boolean isClosed();
}
