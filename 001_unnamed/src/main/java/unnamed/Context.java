package unnamed;

/**
 * The end points and options of a route request: what a Directions request is built from (a
 * DateFieldScreen holds just these, a Directions holds them with the route it got back).
 */
public interface Context {

    /** The origin. */
    Waypoint getFromPlace();

    /** The destination. */
    Waypoint getToPlace();

    /** The route options message (field 9 of the request), or null for none. */
    WireMessage encodeOptions();
}
