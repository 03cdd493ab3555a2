/*
 * Groups up to 255 FlashRecord entries whose tile image data is stored under one key in the
 * persistent store. The most recently read stored blob is cached in static fields shared by all
 * sets. A set is filled with addRecord while unsaved; then serialize builds the blob from a tile
 * table, and save stores it and assigns savedId, after which no record can be added until
 * markUnsaved. write and read move the record list and savedId through a stream, and
 * loadCachedData later reads the blob back to find one tile's image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class FlashRecordSet {

    /**
     * Guards cachedData and cachedOwner, which are always read and replaced together.
     */
    private static final Object LOCK = new Object();
    private final Vector records;
    /**
     * Raw blob last read by loadCachedData, paired with cachedOwner; there is one entry for the
     * whole class, so reading for another set replaces it.
     */
    private static byte[] cachedData;
    private static FlashRecordSet cachedOwner;
    /**
     * True right after read; the next loadCachedData that parses the whole blob checks it against
     * the records and then clears the flag.
     */
    private boolean fromStorage;
    /**
     * -1 means unsaved; any other value marks the set as saved and also serves as hashCode.
     */
    public int savedId;

    public static void clearCache() {
        synchronized (FlashRecordSet.LOCK) {
            FlashRecordSet.cachedData = null;
            FlashRecordSet.cachedOwner = null;
        }
    }

    public FlashRecordSet() {
        this.records = new Vector();
        this.fromStorage = false;
        this.savedId = -1;
    }

    public final FlashRecord getRecord(int index) {
        return (FlashRecord)this.records.elementAt(index);
    }

    public final boolean isSaved() {
        return this.savedId != -1;
    }

    public final boolean addRecord(FlashRecord record) {
        // A full or already saved set refuses the record; the 255 limit matches the single
        // unsigned byte that write uses for the count.
        if (this.getRecordCount() >= 255 || this.isSaved()) {
            return false;
        }
        this.records.addElement(record);
        record.setFlash(this);
        return true;
    }

    /**
     * The data is stored before savedId is set, so if the store call throws, the set stays
     * unsaved. Saving twice throws IllegalStateException.
     */
    public final void save(String key, int nextId, byte[] data) throws ErrorCodeException {
        if (!this.isSaved()) {
            LocationReporter.getInstance().getStore().writeVerified(data, key);
            this.savedId = nextId;
        } else {
            throw new IllegalStateException("already saved");
        }
    }

    public final void markUnsaved() {
        this.savedId = -1;
    }

    public final String toString() {
        return super.toString();
    }

    public final int hashCode() {
        return this.savedId;
    }

    public final int getRecordCount() {
        return this.records.size();
    }

    /**
     * One byte for the count plus each record's getSize; record sizes 12 and 12 give 25.
     */
    public final int computeSize() {
        int sum = 1;
        for (int count = this.records.size(), i = 0; i < count; ++i) {
            sum += this.getRecord(i).getSize();
        }
        return sum;
    }

    /**
     * Format: unsigned-byte count, int savedId, then the records. Records are added before savedId
     * is set because addRecord refuses records once the set is saved.
     */
    public static FlashRecordSet read(DataInput dataInput) throws IOException {
        final int unsignedByte = dataInput.readUnsignedByte();
        final int int1 = dataInput.readInt();
        final FlashRecordSet set = new FlashRecordSet();
        for (int i = 0; i < unsignedByte; ++i) {
            final FlashRecord flashRecord = FlashRecord.read(dataInput);
            if (!set.addRecord(flashRecord)) {
                throw new IOException("FlashRecord full");
            }
        }
        set.fromStorage = true;
        set.savedId = int1;
        return set;
    }

    public final void write(DataOutput dataOutput) throws IOException {
        // Only a saved set can be written, because savedId is part of the stream.
        if (this.savedId == -1) {
            throw new IllegalStateException("Can't write unsaved FlashRecord");
        }
        final int recordCount = this.getRecordCount();
        dataOutput.writeByte(recordCount);
        dataOutput.writeInt(this.savedId);
        for (int i = 0; i < recordCount; ++i) {
            this.getRecord(i).write(dataOutput);
        }
    }

    /**
     * Linear search comparing each record's tile with equals; returns null when none matches.
     */
    public final FlashRecord findRecord(MapTile mapTile) {
        for (int i = 0; i < this.records.size(); ++i) {
            final FlashRecord record = this.getRecord(i);
            if (record.tile.equals(mapTile)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Integer mean of MapTileManager.difference between otherTime and each record's time;
     * differences 10 and 31 give 20. An empty set returns Long.MAX_VALUE.
     */
    public final long averageTimeDiff(long otherTime) {
        long total = 0L;
        final int count = this.records.size();
        if (count <= 0) {
            return Long.MAX_VALUE;
        }
        for (int i = 0; i < count; ++i) {
            total += MapTileManager.difference(otherTime, this.getRecord(i).getTime());
        }
        return total / count;
    }

    /**
     * Uses the static cache when it belongs to an equal set; otherwise it reads the raw blob and
     * caches it. Returns null when the set is unsaved, nothing is stored, or the stored count
     * differs from the record count.
     */
    public final TileImage loadCachedData(String key, MapTile mapTile) {
        if (!this.isSaved()) {
            return null;
        }
        byte[] array = null;
        synchronized (FlashRecordSet.LOCK) {
            // equals compares savedId and the records, so a distinct but equal set shares the
            // cached blob.
            if (this.equals(FlashRecordSet.cachedOwner)) {
                array = FlashRecordSet.cachedData;
            }
        }
        byte[] array2;
        if ((array2 = array) == null && (array2 = LocationReporter.getInstance().getStore().readRaw(key)) != null) {
            synchronized (FlashRecordSet.LOCK) {
                FlashRecordSet.cachedData = array2;
                FlashRecordSet.cachedOwner = this;
            }
        }
        if (array2 != null) {
            TileImage match = null;
            try {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array2));
                final int unsignedByte = dataInputStream.readUnsignedByte();
                if (unsignedByte != this.getRecordCount()) {
                    return null;
                }
                for (int i = 0; i < unsignedByte; ++i) {
                    final TileImage read = TileImage.read(dataInputStream);
                    // For a set just read from a stream, every image must match its record in
                    // order, and any mismatch rejects the whole blob; otherwise the loop stops at
                    // the first tile match.
                    if (this.fromStorage && !new FlashRecord(read).equals(this.records.elementAt(i))) {
                        return null;
                    }
                    if (read.key.equals(mapTile)) {
                        match = read;
                        if (!this.fromStorage) {
                            break;
                        }
                    }
                }
                // When fromStorage was set, the loop above never breaks early, so clearing the
                // flag here follows a full check.
                this.fromStorage = false;
                return match;
            } catch (IOException ex) {
                EventLogger.logError("FLASH", ex);
                return match;
            }
        }
        return null;
    }

    /**
     * Writes the count, then the image that hashtable maps to each record's tile, in record order,
     * which is the order loadCachedData checks. A tile missing from the table throws
     * NullPointerException.
     */
    public final byte[] serialize(Hashtable hashtable) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(MapTileManager.defaultTimeout);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final int recordCount = this.getRecordCount();
        dataOutputStream.writeByte(recordCount);
        for (int i = 0; i < recordCount; ++i) {
            final FlashRecord record = this.getRecord(i);
            final TileImage tile = (TileImage)hashtable.get(record.tile);
            tile.write(dataOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Two sets are equal when savedId, the record count and each record in order are equal; this
     * agrees with hashCode, which uses savedId only.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FlashRecordSet)) {
                return false;
            }
            final FlashRecordSet flashRecordSet = (FlashRecordSet)obj;
            if (this.savedId != flashRecordSet.savedId) {
                return false;
            }
            final int recordCount = this.getRecordCount();
            if (recordCount != flashRecordSet.getRecordCount()) {
                return false;
            }
            final Vector records = flashRecordSet.records;
            for (int i = 0; i < recordCount; ++i) {
                if (!((FlashRecord)this.records.elementAt(i)).equals(records.elementAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
