/*
 * Holds one point read from a binary stream: lat, lng, azimuth and speed, tied to a MapTile.
 * readAll reads a count and then fixed records, and builds each point through the checking
 * constructor. equals and hashCode use all five fields.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * A position with speed and azimuth.
 */
public final class SpeedAzimuth {
  public final int lat;
  public final int lng;
  public final int speed;
  public final int azimuth;

  public final boolean hasSpeed() {
    // Any negative speed counts as no speed, and -2 also means stopped.
    return speed >= 0;
  }
  public final boolean isStopped() {
    return speed == -2;
  }

  private final MapTile tile;

  private SpeedAzimuth(MapTile tile, int lat, int lng, int azi, int speed) {
    this.tile = tile;
    this.lat = lat;
    this.lng = lng;
    if (speed > 127) {
      throw new IllegalArgumentException("Speed wrong: " + speed);
    }
    // Azimuth must be in 0..360 inclusive. A bad record makes readAll throw, so no partial array
    // is returned.
    if (azi < 0 || azi > 360) {
      throw new IllegalArgumentException("Azi wrong: " + azi);
    }
    this.speed = speed;
    this.azimuth = azi;
  }

  /**
   * Reads an array of points. All points have the same tile.
   */
  public static SpeedAzimuth[] readAll(MapTile tile, DataInput in) throws IOException {
    // The count is unsigned, 0..65535, and zero gives an empty array. Each record takes 2+2+2+1 =
    // 7 bytes.
    int count = in.readUnsignedShort();
    SpeedAzimuth[] p = new SpeedAzimuth[count];
    for (int i = 0; i < p.length; i++) {
      int lat, lng, azi;
      lat = in.readShort();
      lng = in.readShort();
      azi = in.readShort();
      // readByte is signed, so speed is in -128..127.
      int speed = in.readByte();
      p[i] = new SpeedAzimuth(tile, lat, lng, azi, speed);
    }
    return p;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SpeedAzimuth other = (SpeedAzimuth) o;
    return azimuth == other.azimuth && speed == other.speed &&
      this.lat == other.lat && this.lng == other.lng &&
      (tile == null ? other.tile == null : tile.equals(other.tile));
  }

  public int hashCode() {
    // For example, speed 10, azimuth 90, no tile, lat 1 and lng 2 give 31*400 = 12400, then
    // 384401, then 11916433.
    int result = 31 * (31 * speed + azimuth);
    result += (tile != null ? tile.hash : 0);
    result = 31 * result + lat;
    result = 31 * result + lng;
    return result;
  }

}
