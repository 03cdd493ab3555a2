/*
 * Holds points read from tile data, each with a position, an azimuth and a speed. readAll reads a
 * 16-bit count followed by one record per point, and the constructor checks each record's values
 * as it is built.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class SpeedAzimuth {
    private final MapTile tile;
    public final int speed;
    public final int azimuth;
    public final int x;
    public final int y;

    public static SpeedAzimuth[] readAll(MapTile tile, DataInput stream) throws IOException {
        // Each record is three shorts and a byte, 7 bytes, so a count of 3 reads 21 bytes after
        // the count.
        SpeedAzimuth[] result = new SpeedAzimuth[stream.readUnsignedShort()];
        for (int i = 0; i < result.length; i++) {
            short col = stream.readShort();
            short row = stream.readShort();
            short azi = stream.readShort();
            byte speed = stream.readByte();
            result[i] = new SpeedAzimuth(tile, col, row, (int) azi, (int) speed);
        }
        return result;
    }

    private SpeedAzimuth(MapTile tile, int col, int row, int azi, int speed) {
        this.tile = tile;
        this.x = col;
        this.y = row;
        if (speed > 127) {
            throw new IllegalArgumentException(new StringBuffer().append("Speed wrong: ").append(speed).toString());
        } else if (azi < 0 || azi > 360) {
            throw new IllegalArgumentException(new StringBuffer().append("Azi wrong: ").append(azi).toString());
        } else {
            this.speed = speed;
            this.azimuth = azi;
        }
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SpeedAzimuth c = (SpeedAzimuth) o;
        if (this.azimuth == c.azimuth && this.speed == c.speed && this.x == c.x && this.y == c.y && (this.tile == null ? c.tile == null : this.tile.equals(c.tile))) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Combines speed, azimuth, tile hash and position with the usual multiply-by-31 chaining.
        return (((((((this.speed * 31) + this.azimuth) * 31) + (this.tile != null ? this.tile.hash : 0)) * 31) + this.x) * 31) + this.y;
    }

    public final boolean hasSpeed() {
        // Negative speeds mean no speed; -2 also marks isStopped, so a stopped point has no speed.
        if (this.speed < 0) {
            return false;
        }
        return true;
    }

    public final boolean isStopped() {
        if (this.speed != -2) {
            return false;
        }
        return true;
    }
}
