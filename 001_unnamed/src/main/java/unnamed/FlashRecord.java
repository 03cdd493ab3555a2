package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

///
/// FlashRecord
/// 
/// A Flash Record represents a single map tile entry with a timestamp and a
/// payload size.
///
public final class FlashRecord {
    //
    // Properties
    //
    
    private int timestamp; // seconds since a fixed epoch
    private final int payloadSize; // size in bytes of the payload
    public final MapTile tile;
    public FlashRecordSet recordSet;
    
    //
    // Static methods
    //

    /**
     * Read a FlashRecord instance off of the data input
     * @param input the data input to read from
     * @return the FlashRecord instance of the data input
     * @throws IOException if there is a problem reading
     */
    public static FlashRecord read(DataInput input) throws IOException {
        // The field order is int time, unsigned short size, then tile, the same order write uses.
        long time = (input.readInt() + 1112219496L) * 1000L;
        int dataLength = input.readUnsignedShort();
        return new FlashRecord(MapTile.read(input), time, dataLength);
    }
    
    public final long getTime() {
        // Stored seconds are offset by 1112219496. For example, a stored 0 gives 1112219496000 and
        // a stored 10 gives 1112219506000.
        return (timestamp + 1112219496L) * 1000L;
    }
    
    public final void setTime(long time) {
        // Milliseconds are truncated to whole seconds. The int cast wraps for times more than 2^31
        // seconds (about 68 years) from the offset.
        timestamp = (int)(time / 1000L - 1112219496L);
    }
    
    /**
     * Set the FlashRecordSet for this FlashRecord.
     *
     * @param newRecordSet the FlashRecordSet for this FlashRecord
     */
    public final void setFlash(FlashRecordSet newRecordSet) {
        // The set can be attached only once. A second call throws even with the same set, while
        // passing null leaves the field open.
        if (recordSet != null) {
            throw new IllegalStateException("FlashRecord already set");
        }

        recordSet = newRecordSet;
    }
    
    /**
     * Constructor
     * @param mapTile the TileImage from which to build this FlashRecord
     */
    public FlashRecord(TileImage mapTile) {
        this(mapTile.key,
             mapTile.lastAccess,
             mapTile.dataLength());
    }

    /**
     * Write this FlashRecord to the given DataOutput in the form of
     * an integer timestamp and a short payload size followed by the
     * MapTile data.
     * @param output the DataOutput for this FlashRecord
     */
    public final void write(DataOutput  output) throws IOException {
        output.writeInt(timestamp);
        // Only the low 16 bits are written, and they are read back unsigned, so payload sizes must
        // fit in 0 to 65535.
        output.writeShort(payloadSize);
        tile.write(output);
    }
    
    /**
     * Constructor
     * @param tileData the MapTile for this FlashRecord
     * @param time the timestamp for this FlashRecord
     * @param dataLength the payload size
     */
    private FlashRecord(MapTile tileData, long time,
                        int dataLength) {
        tile = tileData;
        setTime(time);
        payloadSize = dataLength;
    }
    
    //
    // Inherited Instance methods
    //
    
    /**
     * Get the string representation of this FlashRecord
     * @return the tile followed by "B" and the size
     */
    public final String toString() {
        return tile.toString() + "B" + getSize();
    }
    
    /**
     * Get the size of the entire FlashRecord
     * @return the total number of bytes in this records entirety
     */
    public final int getSize() {
        // Fixed header size plus the payload
        return 12 + payloadSize;
    }

    /**
     * Returns a hash code for this FlashRecord, based on the MapTile and size
     * @return the hash code
     */
    public final int hashCode() {
        // FlashRecord is based only upon the tile and the payloadSize
        return (null != tile ? tile.hash : 0) * 29 +
            payloadSize;
    }
    
    /**
     * Determine whether two FlashRecords are equal. Two records are equal when
     * their payload sizes and tiles are equal
     * @param other the other FlashRecord
     * @return true, if the two FlashRecords are equal, false, otherwise
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        
        // only FlashRecord objects of the same type
        if (!(other instanceof FlashRecord)) {
            return false;
        }
        
        FlashRecord fr = (FlashRecord)other;
        if (payloadSize != fr.payloadSize) {
            return false;
        }
        
        if (tile != null) {
            return tile.equals(fr.tile);
        }
        
        if (fr.tile == null) {
            return true;
        }
        
        return false;
    }
}
