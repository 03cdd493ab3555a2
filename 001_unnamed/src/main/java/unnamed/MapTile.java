/*
 * Identifies one 128-unit square tile by plane, column, row and zoom level, and converts
 * coordinates, parents and a binary form into tiles. Every constructor funnels into the
 * four-argument one, which wraps the column around the zoom level's width in tiles but leaves the
 * row as given, so isOutside reports rows past either edge. The hash is computed once there from
 * the wrapped fields and agrees with equals, which compares zoom by reference. write and read use
 * the same order: plane byte, column int, row int, zoom level byte.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class MapTile {
  public final int tileX;
  public final int tileY;
  public final ZoomLevel zoom;
  public final byte plane;
  public final int hash;

  public final int getWorldY() { return tileY * 128; }
  public final int getWorldX() { return tileX * 128; }

  public final String toString() {
    StringBuffer sb = new StringBuffer("(").append(tileX).append(", ");
    sb.append(tileY).append(", ").append(zoom).append(")");
    return sb.toString();
  }

  public final int hashCode() { return hash; }

  public static int tileXOf(Coordinate c, ZoomLevel z) {
    return c.pixelXAt(z) / 128;
  }

  public static MapTile read(DataInput in) throws IOException {
    try {
      return new MapTile(in.readByte(), in.readInt(), in.readInt(),
                         ZoomLevel.ofLevel(in.readUnsignedByte()));
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException while building the tile, such as the constructor's null-zoom
      // check, surfaces as an IOException with the same message.
      throw new IOException(e.getMessage());
    }
  }

  public static byte defaultPlane() {
    return (byte) (!LocationReporter.isEnabledByDefault() ? 6 : 3);
  }

  public static int tileYOf(Coordinate c, ZoomLevel z) {
    return c.pixelYAt(z) / 128;
  }

  public MapTile(byte plane, int tileX, int tileY, ZoomLevel zoom) {
    if (zoom != null) {
      // wrap the horizontal index around the width of the zoom level
      tileX %= zoom.scale / 128;
      // Java's % keeps the sign of the dividend: with 4 tiles across, -1 % 4 is -1, which this
      // lifts to 3.
      if (tileX < 0) tileX += zoom.scale / 128;
      this.plane = plane;
      this.tileX = tileX;
      this.tileY = tileY;
      this.zoom = zoom;
      hash = ((this.tileX * 29 + this.tileY) * 29 + this.zoom.level) * 4 + 
  this.plane;
    } else throw new IllegalArgumentException("Zoom cannot be null");
  }

  public final boolean isOutside() {
    return tileY < 0 || tileY >= zoom.scale / 128;
  }

  public MapTile(byte plane, MapTile other) {
    this(plane, other.tileX, other.tileY, other.zoom);
  }

  public final MapTile getParent(boolean zoomOut) {
    ZoomLevel zoomLevel =
    zoomOut ? ZoomLevel.ofLevel(zoom.level - 1) : zoom.previousLevel();
    if (zoomLevel != null) {
      int x = tileX;
      int y = tileY;
      // Stepping a negative index down before halving makes the division round toward minus
      // infinity: row -1 becomes -2 / 2 = -1 and row -3 becomes -2, rather than 0 and -1.
      if (x < 0) --x;
      if (y < 0) --y;
      return new MapTile(plane, x / 2, y / 2, zoomLevel);
    } else return null;
  }

  public final void write(DataOutput out) throws IOException {
    out.writeByte(plane);
    out.writeInt(tileX);
    out.writeInt(tileY);
    out.writeByte(zoom.level);
  }

  public MapTile(byte plane, Coordinate c, ZoomLevel z) {
    this(plane, tileXOf(c, z), tileYOf(c, z), z);
  }

  public final boolean equals(Object obj) {
    if (this != obj) {
      if (!(obj instanceof MapTile))
        return false;
      MapTile other = (MapTile)obj;
      if (tileX != other.tileX || tileY != other.tileY || zoom != other.zoom
          || plane != other.plane)
        return false;
    }
    return true;
  }
}
