/*
 * Keys a map tile by column and row and carries a zoom level, a payload Item and a timestamp. read
 * and write use the same field order: column, row and zoom as ints, then the payload, then the
 * timestamp as a long. Equality and hashing use only column and row. As a result, two keys that
 * differ in zoom, payload or time still count as the same key.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class TimedTileKey {
    public final int column;
    public final int row;
    public final int zoom;
    public final Item payload;
    /**
     * Only serialised; equals and hashCode do not use it.
     */
    private final long timestamp;

    public final int hashCode() {
        // Example: column 2, row 5 gives 31·2 + 5 = 67.
        return 31 * this.column + this.row;
    }

    public TimedTileKey(int column, int row, int zoom, Item payload, long time) {
        this.column = column;
        this.row = row;
        this.zoom = zoom;
        this.timestamp = time;
        this.payload = payload;
    }

    public static TimedTileKey read(DataInput input) throws IOException {
        int column = input.readInt();
        int row = input.readInt();
        int zoom = input.readInt();
        // The payload is read between zoom and timestamp, matching the order in write.
        Item payload = Item.read(input);
        long timestamp = input.readLong();
        return new TimedTileKey(column, row, zoom, payload, timestamp);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The exact-class test is equivalent to instanceof here, since the class is final.
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        TimedTileKey key = (TimedTileKey)other;
        if (this.column != key.column) {
            return false;
        }
        if (this.row != key.row) {
            return false;
        }
        return true;
    }

    public final void write(DataOutput output) throws IOException {
        output.writeInt(this.column);
        output.writeInt(this.row);
        output.writeInt(this.zoom);
        // A null payload would make this call fail, so a key must carry an Item to be written.
        this.payload.write(output);
        output.writeLong(this.timestamp);
    }
}
