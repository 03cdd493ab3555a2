/*
 * Holds an immutable location key whose equality and hash depend only on majorId and minorId. A
 * static WorldSource supplies the current key; without one, getCurrent falls back to a lazily
 * built placeholder whose major id is -1, so it is not valid. toCacheRecord and toFullRecord copy
 * chosen fields into WireMessage records.
 */
package unnamed;

public final class WorldKey {

    private final String name;
    private final int priority;
    private final int slot;
    private final int flags;
    private final int group;
    public final int rank;
    public final int score;
    public final int minorId;
    public final int majorId;
    public final long timestamp;

    private static WorldSource source;
    private static boolean ready = true;
    private static WorldKey placeholder;


    public static boolean isReady() {
        return ready;
    }

    public static void clearReady() {
        ready = false;
    }

    /**
     * ready ends up true exactly when source is non-null. getCurrent is called and its result is
     * discarded.
     */
    public static void setSource(WorldSource source) {
        ready = true;
        if (source == null) {
            ready = false;
        }
        WorldKey.source = source;
        WorldKey.getCurrent();
    }

    public static WorldKey getPlaceholder() {
        // Built once and then shared, so its timestamp is fixed at the first call.
        if (placeholder == null) {
            WorldKey.placeholder = WorldKey.create(null, -1, -1, -1, -1, -1, -1, -1, -1, -1, System.currentTimeMillis());
        }
        return placeholder;
    }

    public static WorldKey getCurrent() {
        return source == null ? WorldKey.getPlaceholder() : source.getCellLocation();
    }

    public final boolean isValid() {
        return this.majorId != -1;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            // Only majorId and minorId are compared, which matches hashCode. Example: major 2 and
            // minor 5 hash to 63.
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            WorldKey other = (WorldKey) obj;
            return this.majorId == other.majorId && this.minorId == other.minorId;
        }
        return true;
    }

    public final WireMessage toCacheRecord() {
        // Writes slot, priority, group and name into fields 4, 5, 1 and 2.
        WireMessage schema = new WireMessage(SchemaTable.cacheSchema);
        schema.setInt(4, this.slot);
        schema.setInt(5, this.priority);
        schema.setInt(1, this.group);
        schema.setString(2, this.name);
        return schema;
    }

    public final WireMessage toFullRecord() {
        // The timestamp goes in outer field 2, and the detail message with ids, score, rank and
        // flags goes in field 1.
        WireMessage all = new WireMessage(SchemaTable.fullSchema);
        all.setLong(2, this.timestamp);
        WireMessage detail = new WireMessage(SchemaTable.detailSchema);
        detail.setInt(2, this.majorId);
        detail.setInt(1, this.minorId);
        detail.setInt(3, this.score);
        detail.setInt(4, this.rank);
        detail.setInt(5, this.flags);
        all.setMessage(1, detail);
        return all;
    }

    public final int hashCode() {
        return this.majorId * 29 + this.minorId;
    }

    // The fifth argument is accepted but not stored.
    private WorldKey(
            String name,
            int group,
            int majorId,
            int minorId,
            int flags,
            int rank,
            int score,
            int priority,
            int slot,
            int group2,
            long timestamp) {
        // The group parameter is stored in group, and group2 is stored in flags.
        this.name = name;
        this.majorId = majorId;
        this.minorId = minorId;
        this.rank = rank;
        this.score = score;
        this.priority = priority;
        this.slot = slot;
        this.group = group;
        this.flags = group2;
        this.timestamp = timestamp;
    }

    public static WorldKey create(String id, int minorId, int majorId, int rank, int score, int priority, int slot, int group, int group2, int group3, long timestamp) {
        // Arguments are passed by position, so they land by the constructor's order, not by these
        // names. The second goes to group, the fourth to minorId, the sixth to rank, the seventh
        // to score, the eighth to priority, the ninth to slot and the tenth to flags. The fifth is
        // dropped.
        return new WorldKey(id, minorId, majorId, rank, score, priority, slot, group, group2, group3, timestamp);
    }

    public static WorldKey createNow(String id, int minorId, int majorId, int rank, int score, int priority, int slot, int group, int group2, int group3) {
        return new WorldKey(id, minorId, majorId, rank, score, priority, slot, group, group2, group3, System.currentTimeMillis());
    }


    /** Mobile country code of the cell, or -1. */
    public final int getMcc() {
        // Returns the priority field, which create fills from its eighth argument.
        return this.priority;
    }
}
