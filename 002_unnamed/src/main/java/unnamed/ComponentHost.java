/*
 * Gives components a header, items, start and end waypoint limits, size measurement and a map
 * view.
 */
package unnamed;

public interface ComponentHost {
   DataRecord getHeader();

   Item[] getItems();

   Waypoint getStartLimit();

   Waypoint getEndLimit();

   int measureSize(int value);

   ZoomLevel resolveView(TileMapController controller);

   void setStartLimit(Waypoint waypoint);

   void setEndLimit(Waypoint waypoint);
}
