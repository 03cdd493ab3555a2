package unnamed;

/**
 * An item drawn over the map (a location circle, a search result shape, a route grid); it is
 * drawn only while visible.
 */
public interface Scalable {

  boolean isVisible();
}
