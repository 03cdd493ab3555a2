/*
 * Index entry that pairs a MapTile record with a size and a timestamp, serialized as an int
 * timestamp, an unsigned short size and then the record. Time is held as whole seconds after a
 * fixed offset, so getTime and setTime convert to and from milliseconds and drop sub-second
 * precision. An attached FlashRecord can be set only once.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class FlashRecordEntry {
    private final int size;
    public final MapTile record;
    private int timestamp;
    public FlashRecord flash;

    public final long getTime() {
        // Adds the offset back to the stored seconds and scales to milliseconds; the long literal
        // keeps the sum from overflowing int.
        return (timestamp + 1112219496L) * 1000;
    }

    public final void setTime(long newTimestamp) {
		timestamp = (int) ((newTimestamp / 1000) - 1112219496L);
    }

    public final void setFlash(FlashRecord newFlash) {
        if (flash != null) {
            throw new IllegalStateException("FlashRecord already set");
        }
        flash = newFlash;
    }

    public FlashRecordEntry(FlashEntry builder)
    {
        this(builder.key, builder.timestamp, builder.getSize());
    }

    private FlashRecordEntry(MapTile record, long time, int size) {
        this.record = record;
        setTime(time);
        this.size = size;
    }

    public static FlashRecordEntry read(DataInput input) throws IOException {
        // Converts the stored seconds to milliseconds here so that the constructor's setTime turns
        // them back into the same int.
        long time = (input.readInt() + 1112219496L) * 1000;
        int size = input.readUnsignedShort();
        MapTile record = MapTile.read(input);
        return new FlashRecordEntry(record, time, size);
    }

    public final void write(DataOutput output) throws IOException {
        output.writeInt(timestamp);
        // writeShort keeps only the low 16 bits, which matches the unsigned short that read
        // expects.
        output.writeShort(size);
        record.write(output);
    }

    public final int getLength() {
        return 12 + size;
    }

    public final String toString() {
        return record.toString() + "B" + getLength();
    }

	public final int hashCode()
    {
        int hash = record != null ? record.hash : 0;
        return 29 * hash + size;
	}

	public final boolean equals(Object object)
    {
		if (this == object)
			return true;
		if (object instanceof FlashRecordEntry) {
            FlashRecordEntry rhs = (FlashRecordEntry) object;
			return size == rhs.size
                && (record != null ? record.equals(rhs.record) : null == rhs.record);
        }
		return false;
	}
}
