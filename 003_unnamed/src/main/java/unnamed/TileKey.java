/*
 * An immutable tile key holding tile position, plane, coordinate and creation time. Equality and
 * hashing use only tileX and tileY. writeTo and readFrom use the same field order, and a key
 * expires four hours after its timestamp.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class TileKey {

	public final int tileX;
	public final int tileY;
	public final int plane;
	public final Coordinate coordinate;
	private final long timestamp;

	/**
	 * Uses the same two fields as equals, so keys that differ only in plane, coordinate or time
	 * hash and compare alike.
	 */
	public final int hashCode() {
		return (31 * this.tileX) + this.tileY;
	}

	// entries expire four hours after their timestamp
	public final boolean isExpired() {
		if (timestamp + (4 * 60 * 60 * 1000) < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	public final boolean hasPositivePlane() {
		if (plane <= 0) {
			return false;
		}
		return true;
	}

	public final boolean equals(final Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final TileKey other = (TileKey) o;
			if (this.tileX != other.tileX || this.tileY != other.tileY) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Field order must match readFrom, since Java evaluates the constructor arguments left to
	 * right.
	 */
	public final void writeTo(final DataOutput dataoutput) throws IOException {
		dataoutput.writeInt(tileX);
		dataoutput.writeInt(tileY);
		dataoutput.writeInt(plane);
		coordinate.write(dataoutput);
		dataoutput.writeLong(timestamp);
	}

	public TileKey(final int i, final int j, final int k, final Coordinate coordinate,
			final long l) {
		tileX = i;
		tileY = j;
		plane = k;
		timestamp = l;
		this.coordinate = coordinate;
	}

	public static TileKey readFrom(final DataInput datainput) throws IOException {
		return new TileKey(datainput.readInt(), datainput.readInt(), datainput.readInt(),
				Coordinate.readFrom(datainput), datainput.readLong());
	}

	/**
	 * Plane -1 makes hasPositivePlane false; the coordinate is the origin and the timestamp is
	 * now.
	 */
	public static TileKey createAt(final int i, final int j) {
		return new TileKey(i, j, -1, new Coordinate(0, 0), System
				.currentTimeMillis());
	}
}
