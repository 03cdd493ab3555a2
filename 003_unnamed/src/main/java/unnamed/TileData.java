package unnamed;

/**
 * The data a map layer holds for one tile: the tile's zoom level and the raw bytes.
 */
public final class TileData {

  public final ZoomLevel zoom;
  public final byte[] data;

  public TileData(ZoomLevel zoom, byte[] data) {
    this.zoom = zoom;
    this.data = data;
  }

  public int getLength() {
    return data == null ? 0 : data.length;
  }
}
