package unnamed;

/**
 * One map tile asked for in a RequestQueue: the tile, the time it was asked for (lowered by its
 * position in the reply), and the owner the image data goes to.
 */
public final class TileRequest {

  public final MapTile tile;
  public long time;
  private final AppState owner;
  private byte[] data;

  public TileRequest(MapTile tile, AppState owner) {
    this.tile = tile;
    this.owner = owner;
    this.time = System.currentTimeMillis();
  }

  public void setData(byte[] data) {
    this.data = data;
    if (owner != null) {
      owner.onTileData(tile, data);
    }
  }

  public byte[] getData() {
    return data;
  }

  public final boolean equals(Object other) {
    return other instanceof TileRequest && ((TileRequest) other).tile.equals(tile);
  }

  public final int hashCode() {
    return tile.hashCode();
  }
}
