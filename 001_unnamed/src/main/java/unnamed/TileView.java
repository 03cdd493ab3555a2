package unnamed;

/**
 * Produces a TileImage view for a tile and switches views on or off.
 */
public interface TileView {
  TileImage createView(MapTile id);

  boolean hasFlag(int flag);

  void setEnabled(boolean enabled);

  int getCount();

  void reset();

  void show();

  void hide();
}
