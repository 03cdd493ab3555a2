/*
 * Holds a route request and its parsed reply: the start and end waypoints, the legs of the route,
 * stops, icon data and a step cursor. A request goes out through write(), and the server reply
 * comes back through read(DataInput) into parse(). A whole route is stored with save() and
 * restored with the static read(), which picks a subclass from the stored route type and hands the
 * record to readFrom(), which also ends in parse(). parse() takes one of two paths chosen by
 * state: a full parse that rebuilds legs, ends, stops, blobs and icons, or, after markReady(), an
 * in-place update of the first leg. Leg accessors go through getLeg(), which yields the leg at
 * legIndex or null.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Part of the route state is declared in the fields at the end of the class (ends, alternatives,
 * legs, cursor, legIndex, cache, date); parse() and save() read and write them together with the
 * fields declared here.
 */
public abstract class Directions extends TreeNode implements ServerRequest, ComponentHost, ItemHost {

    // Maximum number of legs kept from a route.
    public abstract int getMaxLegs();

    /**
     * The leg index a full parse selects first; readFrom() then replaces it with the stored index
     * whenever parsing succeeds.
     */
    public abstract int getDefaultIndex();

    /**
     * Guards nextSerial, so routes built on different threads get distinct serials.
     */
    private static final Object LOCK = new Object();

    /**
     * Fixed per instance; getIndexId() adds the current legIndex to it, e.g. serial 5 with
     * legIndex 2 gives 7.
     */
    private final int serial;
    private static int nextSerial = 1;

    /**
     * Read and written only through the static getLastIndex and setLastIndex.
     */
    private int lastIndex;
    /**
     * Copied by mergeFrom(); any value other than 0 makes hasSelection() true.
     */
    public int rank;

    private long createdAt;

    /**
     * True when the start resolved to a place. parse() sets it from the mode and the start record,
     * and startFailed() and isEndWalk() read it.
     */
    private boolean leftFlag;
    /**
     * The same flag for the end; endFailed() and isStartWalk() read it.
     */
    private boolean rightFlag;

    /**
     * Snapshot of the ends taken by saveEnds() and put back by restoreEnds().
     */
    private Waypoint savedStart;
    private Waypoint savedEnd;

    /**
     * Set by parse() only when every leg read is valid and has a non-empty summary;
     * describeRoute() then appends the leg summary.
     */
    private boolean showExtra;

    /**
     * Set by both paths of parse() once a reply is read, cleared again by markUnloaded().
     */
    public boolean loaded;
    /**
     * Set by markReady() and cleared when the update path of parse() runs.
     */
    public boolean dirty;
    /**
     * -1 after the waypoint constructor; readFrom() fills it from field 5 of a saved record.
     */
    public int pendingStepIndex;
    /**
     * Read from field 4 of the reply, and only when the reply carries the time record in field 3.
     */
    public int seconds;

    /**
     * Field 13 of the route record; passed to Units.formatDistance() in describeRoute() and
     * written back by save().
     */
    public int typeCode;

    /**
     * Cursor mode: setCursor() raises 0 to 1 for a non-negative cursor and drops it to 0 for a
     * negative one; a value of 3 makes save() leave the cursor out.
     */
    public byte flagByte;

    /**
     * Format strings loaded from AppConfig when the class loads; NAME_FORMAT joins label and time,
     * WITH_DETAIL_FORMAT adds the formatted value after them.
     */
    private static final String NAME_FORMAT = AppConfig.getString(521);
    private static final String WITH_DETAIL_FORMAT = AppConfig.getString(354);
    private static final String FIRST_KEY = AppConfig.getString(266);
    private static final String SECOND_KEY = AppConfig.getString(371);

    /**
     * 1 after markReady(); while it is 1, parse() takes the update path instead of the full parse.
     */
    public int state;
    /**
     * Field 1 of the route record, -1 until parsed. parse() forces 4 when legs are capped, when
     * the reply has nothing in field 2, or when no leg could be read.
     */
    public int mode = -1;
    public String label2;

    /**
     * Field 3 of the reply; readFrom() turns its field 1, a count of seconds, into date.
     */
    public DataRecord timeInfo;
    public DataRecord startInfo;
    /**
     * Field 16 of the route record, kept as raw records and written back unchanged by save().
     */
    public DataRecord[] blobs = new DataRecord[0];

    public static String getFirstKey() {
        return FIRST_KEY;
    }

    public static String getSecondKey() {
        return SECOND_KEY;
    }

    /**
     * Builds the record parse() reads for one end: field 6 is 1 when a list of choices exists and
     * 0 otherwise, and field 7 holds the location first, then each alternative not equal to it.
     * Example: location A with alternatives A, B, C gives field 7 = A, B, C and flag 1, which
     * decodeAlternatives() turns back into three choices.
     */
    private static DataRecord encodeAlternatives(Waypoint location, Waypoint[] alternatives) {
        final DataRecord record = (new DataRecord(RecordTags.GROUP)).appendChild(5);

        record.putInt(6, alternatives != null ? 1 : 0);
        record.putRecord(7, EmptyTile.waypointRecord(location));

        if (alternatives != null) {
            for (int i = 0; i < alternatives.length; i++) {
                if (!alternatives[i].equals(location)) {
                    record.putRecord(7, EmptyTile.waypointRecord(alternatives[i]));
                }
            }
        }

        return record;
    }

    /**
     * Only types 1 and 2 carry a list; any other type gives null. A list with a single entry also
     * gives null, so one resolved place never counts as a choice. Each entry is built with the
     * enclosing record for its names.
     */
    public static Waypoint[] decodeAlternatives(DataRecord record) {
        int type = record.getInt(6);

        int count = record.getCount(7);

        if (type == 2 || type == 1) {
            Waypoint[] alternatives = new Waypoint[count];
            for (int i = 0; i < alternatives.length; i++) {
                alternatives[i] = Waypoint.fromProtosWithNames(record.childAt(7, i), record);
            }

            return alternatives.length > 1 ? alternatives : null;
        }

        return null;
    }

    /**
     * The last step gets icon text 'e' and every other step 't'; with no steps size() - 1 is -1,
     * so every non-negative index gets 't'.
     */
    public String describeLeg(int index, RemoteIconCache currentCache) {
        return index == size() - 1 ? PageFactory.iconText('e') : PageFactory.iconText('t');
    }

    /**
     * from and to are step indices that nodeIndexOf() maps to polyline node indices, and the
     * inclusive range between them is copied. Example: steps 2 and 3 at nodes 10 and 15 give six
     * nodes, 10 to 15. A negative from or to returns the leg's own node array, not a copy, and
     * with no leg the result is null. to must map to a node at or after from.
     */
    public final Item[] getNodesBetween(int from, int to) {
        final EmptyTile leg = getLeg();
        if (leg == null) {
            return null;
        }

        if (from < 0 || to < 0) {
            return leg.nodes;
        }

        final int first = leg.nodeIndexOf(from);
        final int last = leg.nodeIndexOf(to);
        final Item[] result = new Item[(last - first) + 1];

        for (int k = first; k <= last; k++) {
            result[k - first] = leg.nodes[k];
        }

        return result;
    }

    public final Item[] getNodes() {
        return getNodesBetween(-1, -1);
    }

    /** The polyline of the current leg; empty while there is none. */
    public final Item[] getItems() {
        final Item[] nodes = getNodes();
        return nodes != null ? nodes : new Item[0];
    }

    /** The polyline node where step i of the current leg starts; 0 without steps. */
    public final int measureSize(int i) {
        final EmptyTile leg = getLeg();
        if (leg == null || leg.stepCount() == 0) {
            return 0;
        }
        return leg.nodeIndexOf(Math.max(0, Math.min(i, leg.stepCount() - 1)));
    }

    /** The request settings the route was asked with. */
    public DataRecord getHeader() {
        return startInfo;
    }

    /**
     * A new form is built on each call from the current ends and startInfo.
     */
    public final DateInputForm getQuery() {
        return new DateInputForm(start, end, startInfo);
    }

    /**
     * Kind 1 delegates to EmptyTile.nodeRecord(); any other kind packs the node blob into field 13
     * and sets field 1 to 4. getKindOf() reverses this: field 13 present means 4, absent means 1.
     */
    public static DataRecord encodeNode(Item node, int kind) {
        if (kind != 1) {
            final DataRecord record = new DataRecord(RecordTags.NODE);
            record.putBytes(13, EmptyTile.nodeBlob(node));
            record.putInt(1, 4);
            return record;
        }

        return EmptyTile.nodeRecord(node);
    }

    // Getters and setters
    public final Item[] getLegNodes() {
        return getLeg().legNodes;
    }

    public final DataRecord getLegInfo() {
        return getLeg().info;
    }

    public final int getLegDuration() {
        return getLeg().duration;
    }

    public final int getLegDistance() {
        return getLeg().distance;
    }

    public final boolean isLegToll() {
        return getLeg().toll;
    }

    public final boolean hasLegTransit() {
        return getLeg().transit;
    }

    public final boolean isReady() {
        return true;
    }

    public final int getStopCount() {
        return stops.length;
    }

    /**
     * No bounds check, so i must lie in 0 to blobs.length - 1; getStop() instead returns null when
     * out of range.
     */
    public final DataRecord getBlob(int i) {
        return blobs[i];
    }

    public final int getOrder() {
        return 28;
    }

    public final byte getMode() {
        return flagByte;
    }

    public static Waypoint getEndOf(Directions directions) {
        return directions.end;
    }

    public final Waypoint getEndLimit() {
        return end;
    }

    public final Waypoint getStartLimit() {
        return start;
    }

    /**
     * Modes 1 and 3 to 6 count as a usable result; -1 (not parsed), 0, 2 and any other value do
     * not.
     */
    public final boolean isRouteOk() {
        switch (mode) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    public static boolean isLegacy() {
        return !AppConfig.isEnabled();
    }

    /**
     * The sum serial + legIndex, so the id changes when another leg is selected.
     */
    public final int getIndexId() {
        return this.serial + legIndex;
    }

    public final int getStepCount() {
        final EmptyTile leg = getLeg();
        return leg != null ? leg.stepCount() : 0;
    }

    /** The steps of the current leg, the arrival included (describeLeg marks the last 'e'). */
    public final int size() {
        final EmptyTile leg = getLeg();
        return leg != null ? leg.stepCount() : 0;
    }

    /**
     * Hands the legs of this (rerouted) result to route, the route being followed, which keeps
     * its ends and its settings.
     */
    public final void mergeFrom(Directions route) {
        route.legs = legs;
        route.legCount = legCount;
        route.setLegIndex(legIndex >= 0 ? legIndex : 0);
        route.timeInfo = timeInfo;
        route.seconds = seconds;
        route.rank = rank;
        route.loaded = loaded;
    }

    public final Waypoint startPoint() {
        return start;
    }

    public final Waypoint endPoint() {
        return end;
    }

    public final void setStart(Waypoint waypoint) {
        start = waypoint;
    }

    public final void setEnd(Waypoint waypoint) {
        end = waypoint;
    }

    /** The start follows the phone's location: the route is asked again from the next fix. */
    public final void useGpsStart() {
        markUnloaded();
    }

    /** True once a reply has been read into this route. */
    public boolean valid;

    public final String title() {
        return getLabel();
    }

    /** True when the route data has been read, so it need not be asked again. */
    public final boolean isCached() {
        return loaded;
    }

    /** True when the route starts at the phone's location. */
    public final boolean needsGpsStart() {
        return start != null && start.isSourceTwo();
    }

    /** True when the start could not be resolved to one place (status 3 of a reply). */
    public final boolean startFailed() {
        return !this.leftFlag;
    }

    /** True when the end could not be resolved to one place. */
    public final boolean endFailed() {
        return !this.rightFlag;
    }

    /** A departure time can be chosen only with the current protocol. */
    public static boolean isTimeSelectable() {
        return !isLegacy();
    }

    /**
     * Both walk tests hold only in mode 3. In that mode parse() starts leftFlag and rightFlag as
     * false, so they stay true unless the reply's start or end record resolves.
     */
    public final boolean isStartWalk() {
        return mode == 3 && !this.rightFlag;
    }

    public final boolean isEndWalk() {
        return mode == 3 && !this.leftFlag;
    }

    public final boolean isLegFlag(int i) {
        return getLeg().isFlagSet(i);
    }

    public final int getLegIndexAt(int i) {
        return getLeg().indexAt(i);
    }

    /**
     * index and noIndex come from TreeNode.
     */
    public final boolean hasChildren() {
        return index != TreeNode.noIndex;
    }

    public static int getKindOf(DataRecord record) {
        return !record.hasField(13) ? 1 : 4;
    }

    /**
     * Field 9 counts as one entry per 4 bytes plus one: 8 bytes give 3, and a missing field gives
     * 1.
     */
    public static int countEntries(DataRecord record) {
        byte[] originalBytes = record.getBytes(9);

        return originalBytes != null ? originalBytes.length / 4 + 1 : 1;
    }

    /**
     * Field 6 of 0 or 1 means the end resolved to one place; 2, a list of choices, is handled
     * separately in parse().
     */
    private static boolean isSimple(DataRecord record) {
        int grandMode = record.getInt(6);
        if (grandMode == 0 || grandMode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isFirstKind() {
        return kind == 1;
    }

    public final boolean isMarkedReady() {
        return state == 1;
    }

    public final boolean hasBlobs() {
        return blobs.length > 0;
    }

    /** The places of the route are in a folder: node takes the cursor of the folder at the route's place. */
    public final void attachTo(TreeNode node) {
        node.setPosition(this.parent, this.position);
        this.parent.setCursor(this.position);
    }

    /** The route is asked again for the traffic on it; the reply updates its leg in place. */
    public final void enableTraffic() {
        markReady();
    }

    /** True when the route shown is a neighbour (rank -1 or 1) of the one first asked for. */
    public final boolean hasSelection() {
        return rank != 0;
    }

    /** The places along the shown leg: one entry per step, as getItemAt gives them. */
    public final EmptyTile getPlaces() {
        // With no current leg getStepCount() is 0, so the tile comes back empty without touching a
        // leg.
        EmptyTile places = new EmptyTile((Object) null);
        for (int i = 0; i < getStepCount(); i++) {
            places.insertAt(getItemAt(i), i);
        }
        return places;
    }

    public final boolean hasAlternatives() {
        return startAlternatives != null || endAlternatives != null;
    }

    public final boolean isSecondKind() {
        return kind == 0;
    }

    public final long getLegTime(int i) {
        return getLeg().timeAt(i);
    }

    /**
     * Returns null for an index outside the stops array instead of throwing.
     */
    public final AppConfig getStop(int i) {
        return i >= 0 && i < stops.length ? stops[i] : null;
    }

    public final void setLegValue(int i) {
        getLeg().setValue(i);
    }

    public final void setLegFlag(int flag) {
        getLeg().markFlag(flag);
    }

    public final Locatable getItemAt(int i) {
        return getLeg().locatableAt(i);
    }

    public final EmptyTile getLegAt(int i) {
        return getLeg().childLeg(i);
    }

    /**
     * legIndex is bounds-checked here; the view covers only the leg's start and end nodes, not its
     * whole polyline.
     */
    public final ZoomLevel resolveView(TileMapController mapScreen) {
        if (legIndex < 0 || legIndex >= legs.length) {
            return null;
        }
        final EmptyTile leg = legs[legIndex];
        return mapScreen.zoomToBounds(new Item[]{leg.startNode, leg.endNode}, null);
    }

    /**
     * The cursor goes back to 0, so a step index from the previous leg is never applied to the new
     * one.
     */
    public final void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
        currentIndex = 0;
    }

    /**
     * Static setter that also returns the value it stored.
     */
    public static int setLastIndex(Directions self, int lastIndex) {
        self.lastIndex = lastIndex;
        return lastIndex;
    }

    public static int getLastIndex(Directions self) {
        return self.lastIndex;
    }

    /**
     * Every leg accessor goes through this; null when legs is unset or legIndex is outside it, and
     * an entry can itself be null for a leg that failed to parse.
     */
    public final EmptyTile getLeg() {
        return legs != null && legIndex >= 0 && legIndex < legs.length ? legs[legIndex] : null;
    }

    public final Locatable getItem() {
        return getItemAt(currentIndex);
    }

    public final int getCursor() {
        return currentIndex;
    }

    public static int setCurrentIndexOf(Directions self, int currentIndex) {
        self.currentIndex = currentIndex;
        return currentIndex;
    }

    public final void restoreEnds() {
        start = savedStart;
        end = savedEnd;
    }

    public final void saveEnds() {
        savedStart = start;
        savedEnd = end;
    }

    /**
     * state 1 turns the next parse() into the in-place update; dirty stays true until that parse
     * runs.
     */
    public final void markReady() {
        state = 1;
        dirty = true;
    }

    public final void markLoaded() {
        loaded = true;
    }

    public final void markUnloaded() {
        loaded = false;
    }

    public final void setEndLimit(Waypoint waypoint) {
        end = waypoint;
    }

    public final void setStartLimit(Waypoint waypoint) {
        start = waypoint;
    }

    public final void setMode(byte b) {
        flagByte = b;
    }

    /**
     * Examples: flagByte 0 and setCursor(2) gives 1; flagByte 3 and setCursor(2) keeps 3;
     * setCursor(-1) gives 0 whatever the earlier value.
     */
    public final void setCursor(int i) {
        currentIndex = i;
        if (i >= 0) {
            if (flagByte == 0) {
                flagByte = 1;
                return;
            }
        } else {
            flagByte = 0;
        }
    }
    // End Getters and setters

    public final boolean hasTimedLeg() {
        for (int i = 0; i < getStepCount(); i++) {
            if (getLegAt(i).timeIndex() >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every leg, skipping null entries left by invalid legs; legs must already be set.
     */
    public final boolean hasLegWithData() {
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null && legs[i].info != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasActiveEnd() {
        return (start != null && start.isSourceTwo()) || (end != null && end.isSourceTwo());
    }

    /**
     * A panorama id on either end answers true without reading a leg; only otherwise does the
     * current leg, which must exist, decide through hasInfo().
     */
    public final boolean needsRefresh() {
        if ((start != null && !TextUtil.isEmpty(start.streetViewPanoramaId))
                || (end != null && !TextUtil.isEmpty(end.streetViewPanoramaId))) {
            return true;
        }
        return getLeg().hasInfo();
    }

    /**
     * A null existing end, or one whose source is zero, is replaced outright. Sources 3 and 4 keep
     * their own name; other sources take the incoming name, or the incoming query when that name
     * is empty. The panorama id always comes from incoming. Example: an existing end with source 1
     * and an incoming place with an empty name and query "cafe" give an end named "cafe".
     */
    public static Waypoint mergeLocation(Waypoint existing, Waypoint incoming) {
        if (existing == null || existing.isSourceZero()) {
            return incoming;
        }

        final String newName = (existing.source == 4 || existing.source == 3)
                ? existing.name
                : TextUtil.isEmpty(incoming.name)
                ? incoming.query
                : incoming.name;

        return Waypoint.withNameAndPanorama(existing, newName, incoming.streetViewPanoramaId);
    }

    /**
     * Field 8 always holds the blob; field 9, which countEntries() measures, is written only when
     * data is non-null.
     */
    public static DataRecord wrapBlob(DataRecord blob, byte[] data) {
        final DataRecord holder = new DataRecord(null);
        holder.putChild(8, blob);
        if (data != null) {
            holder.putBytes(9, data);
        }
        return holder;
    }

    /**
     * The serial is bumped under LOCK, and indexes and extras start empty so save() can run before
     * any parse.
     */
    public Directions(final RemoteIconCache remoteIconCache) {
        indexes = new int[0];
        extras = new DataRecord[0];

        cache = remoteIconCache;

        int newSerial;
        synchronized (LOCK) {
            newSerial = nextSerial + 1;
            nextSerial = newSerial;
        }
        this.serial = newSerial;
        createdAt = System.currentTimeMillis();
    }

    /**
     * Takes its ends and header from the host, as mergeFrom() and getQuery() expose them.
     */
    public Directions(final ComponentHost host, final RemoteIconCache remoteIconCache) {
        this(host.getStartLimit(), host.getEndLimit(), host.getHeader(), remoteIconCache);
    }

    /**
     * legs starts null and pendingStepIndex -1 until a reply is read.
     */
    public Directions(final Waypoint start, final Waypoint end, final DataRecord header, final RemoteIconCache remoteIconCache) {
        this(remoteIconCache);

        this.start = start;
        this.end = end;
        this.startInfo = header;
        // Legs stay null until parse() fills them. pendingStepIndex of -1 means no stored value.
        legs = null;
        pendingStepIndex = -1;

        createdAt = System.currentTimeMillis();
    }

    /**
     * Reads what save() writes: a length prefix, rejected when negative before any bytes are read,
     * then the record. The route type in field 2 of the inner route record picks the subclass, and
     * a false result from readFrom() becomes an IOException.
     */
    public static Directions read(final DataInput objectInput, final RemoteIconCache remoteIconCache) throws IOException {
        final DataRecord remoteRecord = new DataRecord(RecordTags.DIRECTIONS);
        final int length = objectInput.readInt();
        if (length < 0) {
            throw new IOException("Malformed directions stream.");
        }
        remoteRecord.readFully((InputStream) objectInput, length);

        final DataRecord record = remoteRecord.findRecord(2);
        Directions directions;
        // Route type 1 (transit) and type 2 (walking) map to their own subclasses. Any other value
        // (driving) falls back to DirectionsRoute.
        switch (record.getInt(2)) {
            case 1:
                directions = new ChoiceTextItem(remoteIconCache);
                break;
            case 2:
                directions = new Separator(remoteIconCache);
                break;
            default:
                directions = new DirectionsRoute(remoteIconCache);
                break;
        }

        if (directions.readFrom(remoteRecord)) {
            return directions;
        }

        throw new IOException("Malformed directions stream.");
    }

    /**
     * The leg info and departure are formatted as timestamps and joined with NAME_FORMAT only when
     * both are non-empty. For a transit leg the leg distance, formatted by formatDuration(),
     * follows them through WITH_DETAIL_FORMAT, or stands alone. If nothing was written yet and the
     * duration is positive, the duration is formatted with typeCode. showExtra adds the leg
     * summary after a space. A current leg is required.
     */
    public final String describeRoute() {
        final StringBuffer description = new StringBuffer();

        final String label = DateFormatter.formatTimestamp(getLegInfo());
        final String time = DateFormatter.formatTimestamp(getLeg().departure);

        final String labelAndTime = (!TextUtil.isEmpty(label) && !TextUtil.isEmpty(time)) ? TextUtil.format(NAME_FORMAT, label, time) : "";

        if (hasLegTransit()) {
            final String formattedDistance = DateFormatter.formatDuration(getLegDistance());
            if (!TextUtil.isEmpty(labelAndTime)) {
                description.append(TextUtil.format(WITH_DETAIL_FORMAT, labelAndTime, formattedDistance));
            } else {
                description.append(formattedDistance);
            }
        }

        if (description.length() == 0 && getLegDuration() > 0) {
            description.append(Units.formatDistance(getLegDuration(), typeCode));
        }

        if (showExtra) {
            if (description.length() > 0) {
                description.append(" ");
            }
            description.append(getLeg().summary);
        }
        return description.toString();
    }

    /**
     * The saved start and end protos in field 3 are collected first so parse() can rebuild the
     * ends from them. Field 5 goes to pendingStepIndex, and the route record in field 2 is parsed
     * before the stored leg index in field 4 is checked. Example: with 3 legs a stored index of 3
     * makes the result false. valid is set only when the method gets that far.
     */
    public final boolean readFrom(final DataRecord dataRecord) {
        final int routeCount = dataRecord.getCount(3);
        final DataRecord[] routes = new DataRecord[routeCount];

        for (int i = 0; i < routeCount; i++) {
            routes[i] = dataRecord.childAt(3, i);
        }

        if (dataRecord.hasField(1)) {
            setLabel(dataRecord.getText(1));
        }

        pendingStepIndex = (int) Address.readLong(dataRecord, 5);

        final boolean parsed = parse(dataRecord.findRecord(2), routes);
        if (timeInfo != null) {
            date = new Date(timeInfo.getLong(1) * 1000L);
        }

        if (parsed) {
            final int storedLegIndex = (int) Address.readLong(dataRecord, 4);
            if (legs != null && (storedLegIndex < 0 || storedLegIndex >= legs.length)) {
                return false;
            }
            setLegIndex(storedLegIndex);
        }

        valid = parsed;
        return parsed;
    }

    /**
     * Walks legs (field 8), then field 9, then entries (field 10), and gathers every icon key from
     * field 12. Each key is stored as both key and value, so duplicates collapse into one entry.
     */
    private static Hashtable collectKeys(final DataRecord dataRecord) {
        final Hashtable table = new Hashtable();

        final int groupCount = dataRecord.getCount(8);
        for (int i = 0; i < groupCount; i++) {
            final DataRecord terminal = dataRecord.childAt(8, i);

            final int controlCount = terminal.getCount(9);
            for (int j = 0; j < controlCount; j++) {
                final DataRecord controls = terminal.childAt(9, j);

                final int entryCount = controls.getCount(10);
                for (int k = 0; k < entryCount; k++) {
                    final DataRecord entry = controls.childAt(10, k);
                    if (entry.hasField(12)) {
                        final Long key = new Long(entry.getLong(12));
                        table.put(key, key);
                    }
                }
            }
        }

        return table;
    }

    /**
     * The full path runs unless markReady() set state 1. With no field 2 it only sets mode 4.
     * Without exactly two end records in field 5 it returns true and leaves legs null. The update
     * path reuses the existing legs.
     */
    public final boolean parse(DataRecord grandRecord, DataRecord[] routes) {
        if (!isMarkedReady()) {
            legs = null;
            legCount = 0;

            // Read before the field 2 check, so it is set even for a reply that carries no route.
            typeCode = grandRecord.getInt(13);

            if (grandRecord.getCount(2) > 0) {
                kind = grandRecord.getIntOrDefault(2, 0);

                legIndex = getDefaultIndex();
                mode = grandRecord.getInt(1);

                // Mode 3 starts both end flags false; every other mode starts them true, and the
                // end records below overwrite them.
                leftFlag = mode == 3 ? false : true;
                rightFlag = mode != 3 ? true : false;

                if (grandRecord.hasField(3)) {
                    timeInfo = grandRecord.findRecord(3);
                    seconds = Address.readInt(grandRecord, 4);
                }

                label2 = grandRecord.getText(11);

                if (grandRecord.getCount(5) == 2) {
                    final DataRecord startRecord = grandRecord.childAt(5, 0);
                    final DataRecord startProto = startRecord.childAt(7, 0);

                    leftFlag = isSimple(startRecord);
                    if (leftFlag) {
                        // routes comes from readFrom(): a saved start in routes[0] and end in
                        // routes[1], rebuilt with the reply's proto. A reply read through
                        // read(DataInput) has no routes, so its place is merged into the current
                        // end through mergeLocation().
                        if (routes != null && routes.length >= 1) {
                            start = Waypoint.fromProtos(routes[0], startProto);
                        } else {
                            start = mergeLocation(start, Waypoint.fromProtosWithNames(startProto, startRecord));
                        }
                    }
                    startAlternatives = decodeAlternatives(startRecord);
                    // Status 2 also counts as resolved for the flag, although start is not
                    // replaced; its choices are kept in startAlternatives.
                    leftFlag |= (startRecord.getInt(6) == 2);

                    final DataRecord endRecord = grandRecord.childAt(5, 1);
                    final DataRecord endRoot = endRecord.childAt(7, 0);

                    rightFlag = isSimple(endRecord);
                    if (rightFlag) {
                        if (routes != null && routes.length >= 2) {
                            end = Waypoint.fromProtos(routes[1], endRoot);
                        } else {
                            end = mergeLocation(end, Waypoint.fromProtosWithNames(endRoot, endRecord));
                        }
                    }

                    endAlternatives = decodeAlternatives(endRecord);
                    final int endAlternativeFlag = endRecord.getInt(6) == 2 ? 1 : 0;
                    rightFlag |= endAlternativeFlag == 1;

                    // Example: getMaxLegs() of 3 and a reply with 5 legs keeps the first 3 and
                    // forces mode 4.
                    legCount = grandRecord.getCount(8);
                    if (legCount > getMaxLegs()) {
                        legCount = getMaxLegs();
                        mode = 4;
                    }

                    legs = new EmptyTile[legCount];

                    showExtra = true;
                    int parsedLegs = 0;
                    try {
                        for (int i = 0; i < legCount; i++) {
                            parsedLegs = i;
                            final DataRecord parent = grandRecord.childAt(8, i);
                            final EmptyTile[] target = legs;
                            final DataRecord legRecord = parent.findRecord(9);
                            final EmptyTile leg = new EmptyTile(this, legRecord);
                            // A leg that fails to parse is stored as null, and that also turns
                            // showExtra off.
                            target[i] = leg.valid ? leg : null;
                            if (legs[i] == null || TextUtil.isEmpty(legs[i].summary)) {
                                showExtra = false;
                            }
                        }

                    } catch (final OutOfMemoryError error) {
                        // Attempt to recover
                        legCount = parsedLegs;
                        legs[legCount] = null;
                        if (legCount == 0) {
                            mode = 4;
                        }
                    }

                    // Each stop takes texts 1 and 2 and the value in field 3 of its record; save()
                    // writes them back with toRecord().
                    final int stopCount = grandRecord.getCount(12);
                    stops = new AppConfig[stopCount];
                    for (int i = 0; i < stopCount; i++) {
                        final DataRecord stopDial = grandRecord.childAt(12, i);
                        stops[i] = new AppConfig(this, stopDial.getText(1), stopDial.getText(2), Address.readValue(stopDial, 3));
                    }

                    final int blobCount = grandRecord.getCount(16);

                    blobs = new DataRecord[blobCount];
                    for (int i = 0; i < blobCount; i++) {
                        blobs[i] = grandRecord.childAt(16, i);
                    }

                    // The cache version comes from field 17 of record 10. Icons in record 10 are
                    // stored unless their key is in the table updateKeys() returns for the keys
                    // the legs reference; with a null table every icon is stored.
                    if (cache != null) {
                        final DataRecord cacheRecord = grandRecord.findRecord(10);

                        if (cacheRecord != null) {
                            cache.setVersion(cacheRecord.getInt(17));
                        }

                        final Hashtable updateValues = cache.updateKeys(collectKeys(grandRecord));

                        if (cacheRecord != null) {
                            final int controlyCount = cacheRecord.getCount(1);
                            for (int i = 0; i < controlyCount; i++) {
                                final DataRecord stopDial = cacheRecord.childAt(1, i);
                                if (stopDial != null) {
                                    final long key = stopDial.getLong(2);
                                    if (updateValues == null || !updateValues.containsKey(new Long(key))) {
                                        cache.putIcon(stopDial.getBytes(3), key);
                                    }
                                }
                            }
                        }
                    }

                    // indexes holds field 1 of each record in field 14 and runs parallel to
                    // extras; save() uses it to look up the definitions it writes to field 15.
                    final int iconCount = grandRecord.getCount(14);
                    indexes = new int[iconCount];
                    extras = new DataRecord[iconCount];
                    for (int i = 0; i < iconCount; i++) {
                        final DataRecord extra = grandRecord.childAt(14, i);
                        indexes[i] = extra.getInt(1);
                        extras[i] = extra;
                    }

                    // The definitions of the route options (field 15) go to the shared catalog.
                    final int definitionCount = grandRecord.getCount(15);
                    for (int i = 0; i < definitionCount; i++) {
                        EmptyTile.getCatalog().define(grandRecord.childAt(15, i));
                    }

                    loaded = true;
                    return true;
                } else {
                    // Reached when the reply lacks two end records: nothing is rebuilt and loaded
                    // stays as it was.
                    return true;
                }
            } else {
                mode = 4;
            }

            return true;
        } else {
            // state stays 1, so every later parse() also lands here. Only legs[0] is touched,
            // whatever legIndex is. With no legs a placeholder leg is made first, and resetLegs
            // tells readInto() the leg is new.
            boolean resetLegs = false;
            dirty = false;

            if (legs == null || legs.length == 0) {
                legs = new EmptyTile[]{new EmptyTile(this, false)};
                resetLegs = true;
            }

            // The first leg is replaced only when field 1 is 0 and the reply holds at least one
            // leg; otherwise it is reset.
            final boolean replace = grandRecord.getInt(1) == 0 && grandRecord.getCount(8) > 0;
            if (!replace) {
                EmptyTile.resetTo(legs[0], 0);
            } else {
                final DataRecord legRecord = grandRecord.childAt(8, 0);
                EmptyTile.readInto(legs[0], legRecord.findRecord(9), resetLegs);
            }

            loaded = true;
            return true;
        }
    }

    /**
     * The reply to the route request: the length-prefixed route record (the form save() keeps in
     * its field 2), parsed into this route without stored ends.
     */
    public final void read(final DataInput dataInput) throws IOException {
        final DataRecord record = new DataRecord(RecordTags.ROUTE);
        final int length = dataInput.readInt();
        if (length < 0) {
            throw new IOException("Malformed directions stream.");
        }
        record.readFully((InputStream) dataInput, length);
        // With null routes, the reply's ends are merged into the current ones through
        // mergeLocation().
        valid = parse(record, null);
    }

    /**
     * The route request (type 28), length-prefixed: 1 the travel mode (0 driving, 1 transit, 2
     * walking), 2 the start then the end (1 query, 2 point geometry, 3 fingerprint), 3 the date
     * chosen (1 seconds, 2 zone offset in minutes) with 4 its kind (2 arrive by), 5 the most legs
     * taken, 9 the settings the route is asked with.
     */
    public final void write(final DataOutput dataOutput) throws IOException {
        final DataRecord request = new DataRecord(RecordTags.DIRECTIONS);
        // The same subclass-to-type mapping the static read() uses, applied in reverse.
        request.putInt(1, this instanceof ChoiceTextItem ? 1 : this instanceof Separator ? 2 : 0);
        request.putRecord(2, EmptyTile.waypointRecord(start));
        request.putRecord(2, EmptyTile.waypointRecord(end));
        // The time and its flags are sent only when a date was chosen. The zone offset is the raw
        // offset in minutes, e.g. 3600000 ms gives 60.
        if (date != null) {
            final DataRecord time = DateFormatter.toTimestamp(date);
            time.putInt(2, java.util.TimeZone.getDefault().getRawOffset() / 60000);
            request.putRecord(3, time);
            request.putInt(4, flags);
        }
        request.putInt(5, getMaxLegs());
        if (startInfo != null) {
            request.putRecord(9, startInfo);
        }
        // The length prefix lets read(DataInput) on the other side take exactly one record.
        dataOutput.writeInt(request.encodedLength());
        request.writeTo((OutputStream) dataOutput);
    }

    // Encode this object into a byte stream
    public final void save(final DataOutput dataOutput) throws IOException {
        final DataRecord dataRecord = new DataRecord(RecordTags.DIRECTIONS);

        final DataRecord routeRecord = new DataRecord(RecordTags.ROUTE);
        routeRecord.putInt(1, mode);
        routeRecord.putInt(2, kind);

        if (date != null) {
            routeRecord.putText(3, DateFormatter.toTimestamp(date));
        }

        routeRecord.putInt(4, flags);
        routeRecord.putInt(13, typeCode);

        routeRecord.putRecord(5, encodeAlternatives(start, startAlternatives));
        routeRecord.putRecord(5, encodeAlternatives(end, endAlternatives));

        // Loops to legCount, which after a cap or memory recovery can be below legs.length.
        for (int i = 0; i < legCount; i++) {
            final DataRecord fuelRecord = routeRecord.appendChild(8);

            final DataRecord leg = new DataRecord(RecordTags.LEG);
            legs[i].write(leg);
            fuelRecord.putRecord(9, leg);

            routeRecord.putRecord(8, fuelRecord);
        }

        for (int i = 0; i < stops.length; i++) {
            routeRecord.putRecord(12, stops[i].toRecord());
        }

        for (int i = 0; i < blobs.length; i++) {
            routeRecord.putRecord(16, blobs[i]);
        }

        // Keys are collected from the legs just written, so only icons those legs reference are
        // stored; a key with null or empty data is skipped.
        if (cache != null) {
            final Hashtable table = collectKeys(routeRecord);
            final DataRecord cacheRecord = new DataRecord(RecordTags.GROUP);

            cacheRecord.putInt(17, cache.version);
            final Enumeration enumeration = table.keys();
            while (enumeration.hasMoreElements()) {
                final long longValue = ((
                        Long) enumeration.nextElement()).longValue();
                final byte[] bytes = cache.getIconData(longValue);
                if (bytes != null && bytes.length != 0) {
                    final DataRecord imgData = cacheRecord.appendChild(1);
                    imgData.putLong(2, longValue);
                    imgData.putBytes(3, bytes);
                    cacheRecord.putRecord(1, imgData);
                }
            }
            routeRecord.putChild(10, cacheRecord);
        }

        for (int i = 0; i < extras.length; i++) {
            routeRecord.putRecord(14, extras[i]);
        }

        // The definitions matching indexes are written to field 15, which parse() feeds back into
        // the shared catalog.
        final Vector definitions = EmptyTile.getCatalog().lookup(indexes);
        for (int i = 0; i < definitions.size(); i++) {
            routeRecord.putRecord(15, (DataRecord) definitions.elementAt(i));
        }

        dataRecord.putChild(2, routeRecord);
        dataRecord.putRecord(3, start.toProto());

        dataRecord.putRecord(3, end.toProto());

        if (!TextUtil.isEmpty(getLabel())) {
            dataRecord.putText(1, getLabel());
        }

        // readFrom() reads field 5 back into pendingStepIndex, not into the cursor.
        if (flagByte != 3) {
            dataRecord.putInt(5, currentIndex);
        }

        // readFrom() rejects this value when it lies outside the legs read back.
        dataRecord.putInt(4, legIndex);

        // Length prefix first, matching the check in the static read().
        dataOutput.writeInt(dataRecord.encodedLength());
        dataRecord.writeTo((OutputStream) dataOutput);
    }

    public Waypoint start;
    public Waypoint end;
    /**
     * null unless the reply listed more than one place for that end.
     */
    public Waypoint[] startAlternatives;
    public Waypoint[] endAlternatives;
    public AppConfig[] stops = new AppConfig[0];
    /**
     * -1 until a reply sets it from field 2; isFirstKind() tests 1 and isSecondKind() tests 0.
     */
    private int kind = -1;
    /**
     * Sent as field 4 of a request only together with a date, and saved in field 4 of the route
     * record.
     */
    public int flags;
    public int[] indexes;
    public DataRecord[] extras;
    /**
     * currentIndex is the step cursor in the current leg, legIndex the selected leg, and legCount
     * the number of legs save() writes.
     */
    public int currentIndex, legIndex, legCount;
    /** The node range of the leg shown, for a transit route; -1 when the whole leg is shown. */
    public int legFrom = -1, legTo = -1;
    /**
     * null before a parse and for a reply with no route; an entry is null when its leg failed to
     * parse.
     */
    public EmptyTile[] legs;
    /**
     * May be null, in which case parse() and save() skip all icon handling.
     */
    public RemoteIconCache cache;
    /**
     * Chosen departure or arrival time; readFrom() rebuilds it from timeInfo, and write() sends it
     * only when set.
     */
    public Date date;
}
