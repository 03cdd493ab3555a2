package unnamed;

/**
 * Produces a MapTile2 view for a tile and switches views on or off.
 */
public interface TileView {
  MapTile2 createView(MapTile id);

  boolean hasFlag(int flag);

  void setEnabled(boolean enabled);

  int getCount();

  void reset();

  void show();

  void hide();
}
