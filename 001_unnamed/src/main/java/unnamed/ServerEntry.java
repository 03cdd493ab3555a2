/*
 * Builds an outgoing request record, sends it length-prefixed and parses the reply into data,
 * recording timings along the way. The request carries either a name or destination bits. flush
 * either submits the entry to the MapTileManager singleton at once or hands it to a
 * WakeableThread; that thread's onWake stops the thread and submits the entry. serverVersion is
 * static and is shared by every entry: toSession sets it, and flush reads it. After read succeeds,
 * storeTiles passes the reply's tiles to the player session.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class ServerEntry implements Persistable, Identifiable {
    private final int serialId;
    private final Renderable owner;
    private final WireMessage record;
    private final long createdAt;
    private static int instanceCount;
    public static int serverVersion;
    private WireMessage data;
    private long writtenAt;
    private long readStartedAt;
    private long readFinishedAt;
    public boolean enabled = true;
    public boolean failed;

    public ServerEntry(Renderable owner, String name) {
        this(owner, name, null);
    }

    public ServerEntry(Renderable owner, Coordinate destination) {
        this(owner, null, destination);
    }

    /**
     * Throws IllegalArgumentException only when both name and destination are null. If a name is
     * given, destination is ignored. serialId comes from a static counter, so ids follow creation
     * order.
     */
    private ServerEntry(Renderable owner, String name, Coordinate destination) {
        this.createdAt = System.currentTimeMillis();
        this.owner = owner;
        this.serialId = instanceCount++;
        this.record = new WireMessage(Protocol.serverSchema);
        if (name == null) {
            if (destination == null) throw new IllegalArgumentException();
            this.record.setMessage(2, destination.toBits());
        } else {
            this.record.setString(1, name);
        }
        this.record.setBool(51, true);
    }

    /**
     * Stores the field-17 child back into field 17, which is the field whose presence flush
     * checks.
     */
    public final void resetFlag() {
        this.record.setMessage(17, this.record.getChild(17));
    }

    public void registerSelf() {
        MapTileManager.getInstance().submit(this);
    }

    public final void flush() {
        // Submits right away when serverVersion is not positive or the record has no field 17.
        // Otherwise serverVersion is passed to schedule, and onWake later submits the entry.
        if (serverVersion <= 0 || !this.record.has(17)) {
            registerSelf();
        } else {
            WakeableThread thread = new WakeableThread(this);
            thread.schedule(serverVersion);
        }
    }

    public final boolean read(DataInput in) throws IOException {
        if (this.failed) {
            // An entry that failed before still consumes its reply: it reads the int length and
            // skips that many bytes, taking the absolute value, so the stream stays aligned. The
            // owner is still notified afterwards.
            in.skipBytes(Math.abs(in.readInt()));
        } else {
            try {
                int tileCount = 0;
                int totalBytes = 0;
                this.readStartedAt = System.currentTimeMillis();
                this.data = Place.readMessage(Protocol.readSchema, in);
                this.readFinishedAt = System.currentTimeMillis();
                if (this.data.has(17)) {
                    WireMessage tileData = this.data.getMessage(17);
                    tileCount = tileData.getCount(22);
                    for (int i = 0; i < tileCount; i++) {
                        WireMessage tile = tileData.getMessageAt(22, i);
                        byte[] bytes = tile.getBytes(25);
                        totalBytes += bytes.length;
                    }
                }
                if (tileCount != 0) {
                    // All times are milliseconds since createdAt. Example: created at 1000,
                    // written at 1040, read from 1100 to 1250 gives 40, 100 and 250. Timings are
                    // reported only when the reply has tiles.
                    int displayTimeStart = (int) (this.writtenAt - this.createdAt);
                    int networkTimeStart = (int) (this.readStartedAt - this.createdAt);
                    int finishedTime = (int) (this.readFinishedAt - this.createdAt);
                    AuthManager.recordTiming("sv", displayTimeStart, networkTimeStart, finishedTime, tileCount, totalBytes, null);
                }
            } catch (OutOfMemoryError oom) {
                // Drops the first field-33 entry and marks the entry as failed, so later reads
                // skip their payload, then rethrows the error.
                this.record.removeAt(33, 0);
                this.failed = true;
                throw oom;
            }
        }
        if (this.owner != null) {
            this.owner.onRead(this);
        }
        return true;
    }

    /**
     * Expects read to have loaded a reply with field 17 (see hasLoadedData). Each tile's fields
     * 23, 24 and 25 are passed together with the version taken from field 19.
     */
    public final void storeTiles(MapTileManager tileManager) {
        PlayerSession session = tileManager.playerSession;
        WireMessage tileData = this.data.getMessage(17);
        int version = tileData.getInt(19);
        int count = tileData.getCount(22);
        for (int i = 0; i < count; i++) {
            WireMessage tile = tileData.getMessageAt(22, i);
            session.storeTileData(version, tile.getInt(23), tile.getInt(24), tile.getBytes(25));
        }
    }

    public final void write(DataOutput out) throws IOException {
        // The length prefix comes first. out is cast to OutputStream, so it must be both kinds of
        // stream, as DataOutputStream is. writtenAt is stamped after the bytes go out and is used
        // for read's timings.
        out.writeInt(this.record.computeSize());
        this.record.writeTo((OutputStream) out);
        this.writtenAt = System.currentTimeMillis();
    }

    public final void addTimedRecord(int value) {
        // Fetches the field-33 child and sets it back on the record before filling it. The entry
        // gets field 16 = 2, field 35 = 64 and field 36 = value.
        WireMessage timedData = this.record.getChild(33);
        this.record.setMessage(33, timedData);
        WireMessage timedEntry = new WireMessage(Protocol.timedSchema);
        timedEntry.setInt(16, 2);
        timedData.setMessage(34, timedEntry);
        timedData.setInt(35, 64);
        timedData.setInt(36, value);
    }

    public final void addPair(int categoryId, int gender) {
        // Uses getMessage rather than getChild for field 33, so it expects field 33 to be set
        // already, as addTimedRecord does.
        WireMessage timedData = this.record.getMessage(33);
        WireMessage intPair = timedData.getChild(37);
        timedData.addMessage(37, intPair);
        intPair.setInt(39, categoryId);
        intPair.setInt(40, gender);
    }

    public final MapTileManager toSession() {
        // Builds the session from reply field 3. It also overwrites the static serverVersion,
        // which changes how flush behaves for every entry.
        MapTileManager result = new MapTileManager(this.data.getMessage(3));
        serverVersion = result.getHalfHeightIfEven();
        return result;
    }

    public final String toString() {
        return new StringBuffer("SVR[").append(this.serialId).append("]").toString();
    }

    public final String getName() {
        // Reads field 2 of the reply, not the name stored in field 1 of the request.
        return this.data.getString(2);
    }

    public final boolean hasName() {
        return !TextUtil.isEmpty(Place.getStringOrEmpty(this.data, 2));
    }

    public final boolean hasLoadedData() {
        return this.data.has(17);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getKind() {
        return 0x28;
    }

    public final boolean isLocked() {
        return false;
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void cancelRefresh(WakeableThread thread) {
        // Stops the thread before submitting. onWake routes here.
        thread.requestStop();
        registerSelf();
    }

    /**
     * These interface methods delegate to getKind, isAvailable, isLocked, write and read.
     */
    public int getTypeId() {
        return getKind();
    }

    public boolean isExclusive() {
        return isAvailable();
    }

    public boolean isPersistent() {
        return isLocked();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        write(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return read(in);
    }

    public final void onWake(WakeableThread thread) {
        cancelRefresh(thread);
    }
}
