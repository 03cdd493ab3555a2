package unnamed;

/**
 * Source of the image tiles of a street-view panorama, keyed by detail level, column and row.
 */
public interface DataCallback {

  /** True when the tile is present; with request set, a missing tile is asked for. */
  boolean hasTile(int detail, int column, int row, boolean request);

  /** The tile image, or null; with request set, a missing tile is asked for. */
  GameImage getTileImage(int detail, int column, int row, boolean request);

  /** True when nothing is pending for the loader. */
  boolean isReady(MapTileLoader loader);

  /** Starts collecting tile requests. */
  void begin();

  /** Sends the requests collected since begin. */
  void finish();

  /** Tells the owner that all requested tiles arrived. */
  void notifyDone();

  /** Drops the requests not yet sent. */
  void cancelPending();
}
