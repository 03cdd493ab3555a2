/*
 * Route holds one directions result: start and end waypoints with optional alternatives, an array
 * of legs with one selected by legIndex, per-step records, extras, location records and an
 * optional icon cache. Data comes in through decodeBody, which readFrom calls for a live reply and
 * decodeFrom calls when readDirections restores a saved stream. Data goes out through
 * writeDirections as a length-prefixed stream, and through encodeWithVersion and toBuffer as
 * outgoing messages. Many accessors go through getCurrentLeg, so they need legs to be non-null and
 * legIndex to be in range. Subclasses supply the leg cap and the starting leg index.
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

/**
 * Route is abstract and is built through its subclasses. Its LayoutHost getters map getBounds to
 * startPoint, getOffset to endPoint and getScrollBar to metadata, and the host-based constructor
 * reads them back in that order.
 */
public abstract class Route extends TreeNode implements Storable, LayoutHost, Sizable {
    /**
     * A value of 1 means finished, as set by markFinished and tested by isFinished. decodeBody
     * then takes its short refresh path instead of a full decode, and encodeWithVersion writes the
     * value as field 7.
     */
    public int                 status;
    public ProtoMessage        metadata;
    public ProtoMessage        timeMessage;
    /**
     * timeOffset is read from body field 4 only when the body also carries field 3, which becomes
     * timeMessage.
     */
    public int                 timeOffset;
    public Waypoint            startPoint;
    /**
     * startAlternatives is set by decodeEndpoints and stays null unless the endpoint block's field
     * 6 is 1 or 2 and it lists more than one candidate.
     */
    public Waypoint            startAlternatives[];
    public Waypoint            endPoint;
    public Waypoint            endAlternatives[];
    /**
     * legs is null until a full decode. Entries can be null when a leg fails validation or when
     * decoding ran out of memory.
     */
    public FixedVector         legs[];
    public String              label;
    private int                cursor;
    /**
     * step is the selected step inside the current leg. setLegIndex resets it to 0, getFirstItem
     * and getCount read it, and writeDirections stores it as field 5 unless flags is 3.
     */
    public int                 step;
    /**
     * setSpacing keeps flags consistent with step: flags is 0 while step is negative and at least
     * 1 otherwise.
     */
    public byte                flags;
    /**
     * mode is -1 until decoded and is then taken from the first value of body field 2. isIdle
     * tests for 0 and isTravelling for 1.
     */
    private int                mode;
    public Date                date;
    /**
     * These four strings are looked up once, in the static initializer when the class loads.
     * getDescription uses the two format strings, filling FROM_TO_FORMAT with two time strings and
     * WITH_DURATION_FORMAT with that range plus a duration.
     */
    private static final String FROM_TO_FORMAT;
    private static final String WITH_DURATION_FORMAT;
    private static final String PREFIX;
    private static final String SUFFIX;
    /**
     * legIndex is the index that getCurrentLeg reads into legs, with no range check there.
     * createEntry and decodeFrom do check it.
     */
    public int                 legIndex;
    /**
     * legCount is the number of legs kept by the last full decode, capped at getMaxLegCount.
     * writeDirections writes exactly this many legs, not legs.length.
     */
    public int                 legCount;
    /**
     * kind is -1 until decoded. decodeBody forces 4 in three cases: the reply has no field-2
     * values, the reply has more legs than the cap, or running out of memory leaves no legs. Only
     * kind 3 lets canExtendStart and canExtendEnd return true.
     */
    public int                 kind;
    /** Set once the HTTP thread has read this send's whole reply (a saved route has a kind before). */
    public volatile boolean    replied;
    public int                 unitCode;
    /**
     * The public canExtendStart() and canExtendEnd() return the inverse of these fields, and only
     * when kind is 3.
     */
    private boolean            canExtendStart;
    private boolean            canExtendEnd;
    /**
     * records is rebuilt from body field 12 on each full decode and starts as an empty array,
     * never null.
     */
    public LocationReporter    records[];
    /**
     * serial is fixed at construction, and getIdentity adds legIndex to it.
     */
    private final int          serial;
    private static final Object SERIAL_LOCK = new Object();
    /**
     * The counter is incremented before it is read, so the first route built gets serial 2.
     */
    private static int         serialCounter = 1;

    static {
        FROM_TO_FORMAT = LocationReporter.getLocaleString(521);
        WITH_DURATION_FORMAT = LocationReporter.getLocaleString(354);
        PREFIX = LocationReporter.getLocaleString(266);
        SUFFIX = LocationReporter.getLocaleString(371);
    }

    /**
     * A reply with more legs than this cap is cut down to the cap, and decodeBody then sets kind
     * to 4.
     */
    public abstract int getMaxLegCount();

    /**
     * Each full decode sets legIndex to this value before any legs exist, and decodeFrom may later
     * replace it with the stored index.
     */
    public abstract int getInitialLegIndex();

    public static String getPrefix() {
        return Route.PREFIX;
    }

    public static String getSuffix() {
        return Route.SUFFIX;
    }

    /**
     * Only the last step of the current leg gets the 'e' mark; every other index gets 't'. For a
     * leg with 5 steps, index 4 gives 'e' and indices 0 to 3 give 't'. With no current leg,
     * getWidth is 0, so only index -1 would get 'e'.
     */
    public String getDirectionCode(int legIndex, final IconCache iconCache) {
        if (legIndex == this.getWidth() - 1) {
            return UiHelper.markChar('e');
        }
        return UiHelper.markChar('t');
    }

    /**
     * Parses a DESCRIPTOR_1171 body from the input and decodes it with no stored endpoint pair, so
     * the endpoints are merged rather than replaced. It sets replied even when decoding reports
     * failure, then logs event 22 with the milliseconds since creationTime, tagged "T" if finished
     * and "r" otherwise.
     */
    public final boolean readFrom(final DataInput input) {
        final ProtoMessage protoMessage = Place.readNode(MessageDescriptors.DESCRIPTOR_1171, input);
        final boolean decodeBody = this.decodeBody(protoMessage, null);
        this.replied = true;
        final long n = System.currentTimeMillis() - this.creationTime;
        if (this.isFinished()) {
            EventLogger.appendEvent((short)22, "T", new StringBuffer().append("").append(n).toString());
        }
        else {
            EventLogger.appendEvent((short)22, "r", new StringBuffer().append("").append(n).toString());
        }
        return decodeBody;
    }

    /**
     * When either index is negative, the method returns the leg's own coordinates array itself.
     * Otherwise it maps both step indices through toIndex and copies the inclusive range: mapped
     * indices 3 and 7 give a new array of 5 coordinates. It returns null when there are no legs.
     */
    public final Coordinate[] getStepRange(final int n, final int n2) {
        final FixedVector currentLeg = this.getCurrentLeg();
        if (currentLeg != null) {
            if (n < 0 || n2 < 0) {
                return currentLeg.coordinates;
            }
            final int toIndex = currentLeg.toIndex(n);
            final int toIndex2 = currentLeg.toIndex(n2);
            final Coordinate[] array = new Coordinate[toIndex2 - toIndex + 1];
            for (int i = toIndex; i <= toIndex2; ++i) {
                array[i - toIndex] = currentLeg.coordinates[i];
            }
            return array;
        }
        return null;
    }

    /**
     * For n equal to 1, this returns FixedVector's record form. For any other n, it builds a
     * DESCRIPTOR_1207 message with the coordinate in field 13 and 4 in field 1. getCompactFlag
     * reads the result back as 4 when field 13 is present and 1 otherwise.
     */
    public static ProtoMessage createStep(final Coordinate coordinate, final int n) {
        if (n != 1) {
            final ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1207);
            protoMessage.setMessage(13, FixedVector.coordinateToProto(coordinate));
            protoMessage.setInt(1, 4);
            return protoMessage;
        }
        return FixedVector.coordinateToRecord(coordinate);
    }

    public final int getItemWidth(final int n) {
        return n;
    }

    /**
     * Resetting step keeps the step index from pointing into the previously selected leg's steps.
     */
    public final void setLegIndex(final int legIndex) {
        this.legIndex = legIndex;
        this.step = 0;
    }

    /**
     * These static setters return the assigned value so callers can use the assignment inside an
     * expression.
     */
    public static int setCursor(final Route route, final int cursor) {
        route.cursor = cursor;
        return cursor;
    }

    public static int setStep(final Route route, final int step) {
        route.step = step;
        return step;
    }

    /**
     * extras comes from body field 16, and n is not range-checked here.
     */
    public final ProtoMessage getExtra(final int n) {
        return this.extras[n];
    }

    /**
     * Passing negative indices makes getStepRange return the whole current leg.
     */
    public final Coordinate[] getLines() {
        return this.getStepRange(-1, -1);
    }

    public final DateInputScreen createSnapshot() {
        return new DateInputScreen(this.startPoint, this.endPoint, this.metadata);
    }

    /**
     * Rebuilds a route from another host's start (getBounds), end (getOffset) and metadata
     * (getScrollBar), which is the same mapping Route uses for its own getters.
     */
    public Route(final LayoutHost layoutHost, final IconCache iconCache) {
        this(layoutHost.getBounds(), layoutHost.getOffset(), layoutHost.getScrollBar(), iconCache);
    }

    /**
     * timeStamp of -1 marks a route not yet restored from storage. legs stays null until a reply
     * is decoded, and creationTime is taken again after the delegated constructor.
     */
    public Route(final Waypoint startPoint, final Waypoint endPoint, final ProtoMessage metadata, final IconCache iconCache) {
        this(iconCache);
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.metadata = metadata;
        this.legs = null;
        this.timeStamp = -1;
        this.creationTime = System.currentTimeMillis();
    }

    public static void writeEndpoint(final ProtoMessage protoMessage, final Waypoint waypoint) {
        protoMessage.addMessage(2, FixedVector.waypointToProto(waypoint));
    }

    /**
     * The identity changes with the selected leg. For example, serial 5 with leg 2 selected gives
     * 7.
     */
    public final int getIdentity() {
        return this.serial + this.legIndex;
    }

    /**
     * Returns the fixed value 28 whatever the kind field holds.
     */
    public final int getKind() {
        return 28;
    }

    public final int getRecordCount() {
        return this.records.length;
    }

    public static int getCursorOf(final Route route) {
        return route.cursor;
    }

    public final int getCount() {
        return this.step;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public static Waypoint getEndPointOf(final Route route) {
        return route.endPoint;
    }

    public final Waypoint getOffset() {
        return this.endPoint;
    }

    public final Waypoint getBounds() {
        return this.startPoint;
    }

    /**
     * Like several accessors below, this dereferences getCurrentLeg without a null check, so it
     * needs decoded legs.
     */
    public final Coordinate[] getSegments() {
        return this.getCurrentLeg().coordinates2;
    }

    /** True when the route has a name of its own. */
    public final boolean hasTitle() {
        return !StringUtil.isNullOrEmpty(this.getText());
    }

    /** True when step i is flagged in the route's step records. */
    public final boolean hasFlag(final int i) {
        // Out-of-range or negative i, and a null stepFlags array, all give false instead of
        // throwing.
        return this.stepFlags != null && i >= 0 && i < this.stepFlags.length && this.stepFlags[i] != 0;
    }

    /** Shows the details of step n. */
    public final void expandStep(final int n) {
        // A null step from getStepAt is ignored silently.
        final VectorShape step = this.getStepAt(n);
        if (step != null) {
            step.expanded = true;
        }
    }

    /** Hides the details of step n. */
    public final void collapseStep(final int n) {
        final VectorShape step = this.getStepAt(n);
        if (step != null) {
            step.expanded = false;
        }
    }

    /** The request metadata the route was built with. */
    public final ProtoMessage getScrollBar() {
        return this.metadata;
    }

    /**
     * This is the current leg's metadata, which differs from getScrollBar, the route-level request
     * metadata.
     */
    public final ProtoMessage getMetadata() {
        return this.getCurrentLeg().metadata;
    }

    public final int getLength() {
        return this.getCurrentLeg().length;
    }

    public final int getDuration() {
        return this.getCurrentLeg().duration;
    }

    public final boolean isClosed() {
        return this.getCurrentLeg().closed;
    }

    /**
     * getDescription uses this flag to decide whether to show the duration.
     */
    public final boolean isHidden() {
        return this.getCurrentLeg().hidden;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean isActive() {
        return false;
    }

    /**
     * Kinds 1 and 3 to 6 count as movement. The undecoded -1, and 0, 2 and any other value, do
     * not.
     */
    public final boolean isMovementKind() {
        switch (this.kind) {
            default: {
                return false;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 6: {
                return true;
            }
        }
    }

    public static boolean isPrimaryAvailable() {
        return !LocationReporter.isTrialBuild();
    }

    public static int getCompactFlag(final ProtoMessage protoMessage) {
        if (!protoMessage.hasField(13)) {
            return 1;
        }
        return 4;
    }

    /**
     * The count is the byte length of field 9 divided by 4, plus one. For example, 12 bytes gives
     * 4, and a missing field gives 1.
     */
    public static int countEncodedSteps(final ProtoMessage protoMessage) {
        final byte[] bytes = protoMessage.getBytes(9);
        if (bytes != null) {
            return bytes.length / 4 + 1;
        }
        return 1;
    }

    /**
     * Only field-6 values 0 and 1 let decodeBody replace the endpoint. A value of 2 is handled
     * separately, where it only marks the end as extendable.
     */
    private static boolean isValidMode(final ProtoMessage protoMessage) {
        final int int1 = protoMessage.getInt(6);
        return int1 == 0 || int1 == 1;
    }

    public final Locatable getItem(final int n) {
        return this.getStepAt(n);
    }

    /**
     * Unlike getExtra, this is bounds-checked and returns null for an index outside records.
     */
    public final LocationReporter getRecord(final int n) {
        if (n >= 0 && n < this.records.length) {
            return this.records[n];
        }
        return null;
    }

    /**
     * Returns null when legIndex is outside legs. Otherwise it asks appState for a zoom covering
     * the selected leg's first and last coordinates, using that leg's travel mode.
     */
    public final ZoomLevel createEntry(final AppState appState) {
        if (this.legIndex < 0 || this.legIndex >= this.legs.length) {
            return null;
        }
        final FixedVector fixedVector = this.legs[this.legIndex];
        return appState.computeZoom(new Coordinate[] { fixedVector.firstCoord, fixedVector.lastCoord }, FixedVector.getTravelMode(fixedVector));
    }

    /**
     * legIndex is not range-checked here, and the entry returned can be null if that leg failed
     * validation.
     */
    public final FixedVector getCurrentLeg() {
        if (this.legs != null) {
            return this.legs[this.legIndex];
        }
        return null;
    }

    /**
     * For kind 3, decodeBody starts this field as false, sets it from isValidMode (true for 0 or
     * 1), then ORs in whether the value is 2. So this returns true only when the end block's field
     * 6 is none of 0, 1 or 2, or when the body did not have exactly two endpoint blocks.
     */
    public final boolean canExtendEnd() {
        return this.kind == 3 && !this.canExtendEnd;
    }

    public final boolean canExtendStart() {
        return this.kind == 3 && !this.canExtendStart;
    }

    /**
     * Compares the inherited tree index against TreeNode's unset marker.
     */
    public final boolean hasChanged() {
        return this.index != TreeNode.unsetIndex;
    }

    public final boolean isTravelling() {
        return this.mode == 1;
    }

    public final boolean isFinished() {
        return this.status == 1;
    }

    public final boolean hasExtras() {
        return this.extras.length > 0;
    }

    public final boolean hasStepArrays() {
        return this.startAlternatives != null || this.endAlternatives != null;
    }

    public final boolean isIdle() {
        return this.mode == 0;
    }

    public final boolean isVisible() {
        return !this.isFinished();
    }

    /**
     * Counts the sub-legs of the current leg, not the length of legs, and returns 0 before any
     * decode.
     */
    public final int getLegCount() {
        final FixedVector currentLeg = this.getCurrentLeg();
        if (currentLeg != null) {
            return currentLeg.getLegCount();
        }
        return 0;
    }

    /**
     * Returns the step count of the current leg; getDirectionCode uses it to find the last step.
     */
    public final int getWidth() {
        final FixedVector currentLeg = this.getCurrentLeg();
        if (currentLeg != null) {
            return currentLeg.getCount();
        }
        return 0;
    }

    public final boolean testFlag(final int n) {
        return this.getCurrentLeg().testFlag(n);
    }

    public final int getLineWidth(final int n) {
        return this.getCurrentLeg().getItemWidth(n);
    }

    public final long getLongAt(final int n) {
        return this.getCurrentLeg().getLongValue(n);
    }

    public final void advance(final int n) {
        this.getCurrentLeg().advance(n);
    }

    public final void rewind(final int n) {
        this.getCurrentLeg().rewind(n);
    }

    public final VectorShape getStepAt(final int n) {
        return this.getCurrentLeg().getItem(n);
    }

    public final FixedVector getLegAt(final int n) {
        return this.getCurrentLeg().getLeg(n);
    }

    /**
     * Returns the step at the current step index, not necessarily step 0.
     */
    public final VectorShape getFirstItem() {
        return this.getStepAt(this.step);
    }

    /**
     * Restores whatever saveEndpoints last stored. Before any save, both endpoints become null.
     */
    public final void restoreEndpoints() {
        this.startPoint = this.savedStartPoint;
        this.endPoint = this.savedEndPoint;
    }

    public final void saveEndpoints() {
        this.savedStartPoint = this.startPoint;
        this.savedEndPoint = this.endPoint;
    }

    /**
     * Setting status to 1 sends the next decodeBody down the refresh path, which clears
     * markedFinished again.
     */
    public final void markFinished() {
        this.status = 1;
        this.markedFinished = true;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    public final void setOffset(final Waypoint endPoint) {
        this.endPoint = endPoint;
    }

    public final void setBounds(final Waypoint startPoint) {
        this.startPoint = startPoint;
    }

    public final void setFlags(final byte flags) {
        this.flags = flags;
    }

    /**
     * For example, step 3 with flags 0 sets flags to 1, step 3 with flags 3 keeps 3, and step -1
     * sets flags to 0.
     */
    public final void setSpacing(final int step) {
        this.step = step;
        if (this.step >= 0) {
            if (this.flags == 0) {
                this.flags = 1;
            }
        }
        else {
            this.flags = 0;
        }
    }

    /**
     * Loops over the current leg's sub-legs, and any marker of 0 or more counts.
     */
    public final boolean hasAnyMarker() {
        for (int i = 0; i < this.getLegCount(); ++i) {
            if (this.getLegAt(i).getMarker() >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasAnyMarker, this scans every leg of the route and skips null legs.
     */
    public final boolean hasAnyHeader() {
        for (int i = 0; i < this.legs.length; ++i) {
            if (this.legs[i] != null && this.legs[i].metadata != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasEndpoint() {
        boolean source2 = this.startPoint != null && this.startPoint.isSource2();
        if (!source2) {
            source2 = (this.endPoint != null && this.endPoint.isSource2());
        }
        return source2;
    }

    /**
     * The final check reaches the current leg only when neither endpoint has a non-empty panorama
     * id.
     */
    public final boolean hasNamedEndpoint() {
        return (this.startPoint != null && !StringUtil.isNullOrEmpty(this.startPoint.streetViewPanoramaId)) || (this.endPoint != null && !StringUtil.isNullOrEmpty(this.endPoint.streetViewPanoramaId)) || this.getCurrentLeg().hasAlternate();
    }

    /**
     * When the existing waypoint is null or a query source, the decoded one is taken as is.
     * Otherwise the existing waypoint is kept and only its name and panorama id are renewed.
     * Sources 3 and 4 keep their own name; other sources take the decoded name, or the decoded
     * query when that name is empty.
     */
    public static Waypoint mergeEndpoint(final Waypoint waypoint, final Waypoint waypoint2) {
        if (waypoint == null || waypoint.isQuerySource()) {
            return waypoint2;
        }
        String primaryName;
        if (waypoint.source == 4 || waypoint.source == 3) {
            primaryName = waypoint.name;
        }
        else {
            if (StringUtil.isNullOrEmpty(waypoint2.name)) {
                primaryName = waypoint2.query;
            }
            else {
                primaryName = waypoint2.name;
            }
        }
        return Waypoint.withPanorama(waypoint, primaryName, waypoint2.streetViewPanoramaId);
    }

    /**
     * The wrapper has no descriptor. Field 9 is set only when bytes are given.
     */
    public static ProtoMessage wrapMetadata(final ProtoMessage protoMessage, final byte[] array) {
        final ProtoMessage protoMessage2 = new ProtoMessage(null);
        protoMessage2.setMessage(8, protoMessage);
        if (array != null) {
            protoMessage2.setBytes(9, array);
        }
        return protoMessage2;
    }

    /**
     * Field 6 is 1 when alternatives exist and 0 otherwise, so this method never writes 2. The
     * chosen waypoint is always the first field-7 entry, followed by every alternative not equal
     * to it, so decodeEndpoints reads the chosen one back at index 0.
     */
    private static ProtoMessage encodeEndpoint(final Waypoint waypoint, final Waypoint[] array) {
        final ProtoMessage subMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1171).getSubMessage(5);
        int n;
        if (array != null) {
            n = 1;
        }
        else {
            n = 0;
        }
        subMessage.setInt(6, n);
        subMessage.addMessage(7, FixedVector.waypointToProto(waypoint));
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final Waypoint waypoint2 = array[i];
                if (!waypoint2.equals(waypoint)) {
                    subMessage.addMessage(7, FixedVector.waypointToProto(waypoint2));
                }
            }
        }
        return subMessage;
    }

    /**
     * Only field-6 values 1 or 2 with more than one candidate yield an array. For example, value 1
     * with 3 entries gives a 3-element array, while a single entry gives null, which keeps
     * hasStepArrays false.
     */
    public static Waypoint[] decodeEndpoints(final ProtoMessage protoMessage) {
        final int int1 = protoMessage.getInt(6);
        final int countValues = protoMessage.countValues(7);
        if (int1 == 2 || int1 == 1) {
            final Waypoint[] array = new Waypoint[countValues];
            for (int i = 0; i < countValues; ++i) {
                array[i] = Waypoint.fromProtoPair(protoMessage.getMessageAt(7, i), protoMessage);
            }
            if (array.length > 1) {
                return array;
            }
        }
        return null;
    }

    /**
     * showName ends true only when every valid leg of the last full decode has a non-empty
     * summary. getDescription then appends the summary.
     */
    private boolean showName;
    /**
     * timeStamp is -1 for a freshly built route. decodeFrom sets it from stored field 5, reading 0
     * when that field is absent.
     */
    public int timeStamp;
    public boolean dirty;
    public int priority;
    public boolean markedFinished;
    /**
     * revision is written as body field 4 by writeDirections.
     */
    public int revision;
    private Waypoint savedStartPoint;
    private Waypoint savedEndPoint;
    public ProtoMessage[] extras;
    /**
     * The cache may be null, and then all cache version and key handling in decoding and encoding
     * is skipped.
     */
    public IconCache cache;
    /**
     * stepFlags runs parallel to stepRecords: entry n is field 1 of the n-th field-14 record.
     */
    public int[] stepFlags;
    public ProtoMessage[] stepRecords;
    private long creationTime;

    public Route(final IconCache cache) {
        // The -1 values mark mode and kind as undecoded. The empty arrays let length-based loops,
        // writeDirections and getRecordCount run before any decode.
        this.mode = -1;
        this.kind = -1;
        this.records = new LocationReporter[0];
        this.extras = new ProtoMessage[0];
        this.stepFlags = new int[0];
        this.stepRecords = new ProtoMessage[0];
        this.cache = cache;
        // Each route gets a unique serial number
        synchronized (Route.SERIAL_LOCK) {
            // Holding the lock makes the increment and the read one step, so routes constructed on
            // different threads at the same time still get distinct serials.
            ++Route.serialCounter;
            this.serial = Route.serialCounter;
        }
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Reads a route saved by writeDirections and picks the subclass from body field 2, which
     * writeDirections fills from mode: 1 gives RecordEntry, 2 gives TrailerMessage, and anything
     * else gives DirectionsData. A failed decodeFrom becomes an IOException.
     */
    public static Route readDirections(final DataInput dataInput, final IconCache iconCache) throws IOException {
        final ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1109);
        // The stream is a 4-byte length followed by that many message bytes, as writeDirections writes
        // it. The cast requires the DataInput to also be an InputStream.
        final int int1 = dataInput.readInt();
        protoMessage.parseFrom((InputStream)dataInput, int1);
        Route route;
        switch (protoMessage.getMessage(2).getInt(2)) {
            case 1: {
                route = new RecordEntry(iconCache);
                break;
            }
            case 2: {
                route = new TrailerMessage(iconCache);
                break;
            }
            default: {
                route = new DirectionsData(iconCache);
                break;
            }
        }
        if (route.decodeFrom(protoMessage)) {
            return route;
        }
        throw new IOException("Malformed directions stream.");
    }

    /**
     * The time range is used only when both times format to non-empty strings. A hidden leg shows
     * its duration, wrapped with the range when there is one. If nothing was added and the length
     * is positive, the distance is shown instead. For example, a visible leg of length 1200 with
     * showName false yields only the formatted distance.
     */
    public final String getDescription() {
        final StringBuffer sb = new StringBuffer();
        final String formatTime = TimeUtil.formatTime(this.getMetadata());
        final String time = TimeUtil.formatTime(this.getCurrentLeg().timeInfo);
        String fromTo;
        if (!StringUtil.isNullOrEmpty(formatTime) && !StringUtil.isNullOrEmpty(time)) {
            fromTo = StringUtil.formatMessage(Route.FROM_TO_FORMAT, formatTime, time);
        }
        else {
            fromTo = "";
        }
        if (this.isHidden()) {
            final String formatDuration = TimeUtil.formatDuration(this.getDuration());
            if (!StringUtil.isNullOrEmpty(fromTo)) {
                sb.append(StringUtil.formatMessage(Route.WITH_DURATION_FORMAT, fromTo, formatDuration));
            }
            else {
                sb.append(formatDuration);
            }
        }
        if (sb.length() == 0 && this.getLength() > 0) {
            sb.append(DistanceFormat.formatDistance(this.getLength(), this.unitCode));
        }
        if (this.showName) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(this.getCurrentLeg().summary);
        }
        return sb.toString();
    }

    /**
     * The buffer carries the cache version in field 2 and each active key in field 3, plus a
     * field-1 sub-message holding 0 in field 16.
     */
    public final ProtoMessage toBuffer() {
        final ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1161);
        if (this.cache != null) {
            protoMessage.setInt(2, this.cache.version);
            final long[] activeKeys = this.cache.getActiveKeys();
            for (int i = 0; i < activeKeys.length; ++i) {
                protoMessage.addLong(3, activeKeys[i]);
            }
        }
        final ProtoMessage protoMessage2 = new ProtoMessage(null);
        protoMessage2.addInt(16, 0);
        protoMessage.setMessage(1, protoMessage2);
        return protoMessage;
    }

    public final boolean decodeFrom(final ProtoMessage protoMessage) {
        // The field-3 messages are the stored endpoint pair, start then end, in the order writeDirections
        // adds them. decodeBody uses them instead of merging.
        final ProtoMessage[] array = new ProtoMessage[protoMessage.countValues(3)];
        for (int i = 0; i < array.length; ++i) {
            array[i] = protoMessage.getMessageAt(3, i);
        }
        if (protoMessage.hasField(1)) {
            this.setText(protoMessage.getString(1));
        }
        // A stored route's step was written to field 5, and here it is read into timeStamp.
        this.timeStamp = (int)Place.getLongOrZero(protoMessage, 5);
        final boolean decodeBody = this.decodeBody(protoMessage.getMessage(2), array);
        // timeMessage holds seconds, scaled by 1000 for Date's milliseconds. If this body lacked
        // field 3, the value from an earlier decode is reused.
        if (this.timeMessage != null) {
            this.date = new Date(this.timeMessage.getLong(1) * 1000);
        }
        if (decodeBody) {
            // An out-of-range stored index is ignored. For example, with 3 legs and a stored 5,
            // the initial leg index from decodeBody stays, and setLegIndex still resets step.
            final int storedLegIndex = (int)Place.getLongOrZero(protoMessage, 4);
            if (this.legs == null || (storedLegIndex >= 0 && storedLegIndex < this.legs.length)) {
                this.setLegIndex(storedLegIndex);
            }
            else {
                this.setLegIndex(this.legIndex);
            }
        }
        return decodeBody;
    }

    /**
     * Walks fields 8, 9 and 10 in turn and collects every field-12 long. Each key maps to itself,
     * so duplicates collapse. The same walk serves both reading and writing.
     */
    private static Hashtable readKeyTable(final ProtoMessage protoMessage) {
        final Hashtable<Long, Long> hashtable = new Hashtable<Long, Long>();
        for (int countValues = protoMessage.countValues(8), i = 0; i < countValues; ++i) {
            final ProtoMessage messageAt = protoMessage.getMessageAt(8, i);
            for (int countValues2 = messageAt.countValues(9), j = 0; j < countValues2; ++j) {
                final ProtoMessage messageAt2 = messageAt.getMessageAt(9, j);
                for (int countValues3 = messageAt2.countValues(10), k = 0; k < countValues3; ++k) {
                    final ProtoMessage messageAt3 = messageAt2.getMessageAt(10, k);
                    if (messageAt3.hasField(12)) {
                        final Long n = new Long(messageAt3.getLong(12));
                        hashtable.put(n, n);
                    }
                }
            }
        }
        return hashtable;
    }

    /**
     * The array is the stored start-and-end pair from decodeFrom, or null from readFrom.
     */
    public final boolean decodeBody(final ProtoMessage protoMessage, final ProtoMessage[] array) {
        // A route that is not finished gets a full decode that replaces legs and endpoints; a
        // finished route only refreshes its first leg below.
        if (this.isFinished() == false) {
            this.legs = null;
            this.legCount = 0;
            this.unitCode = protoMessage.getInt(13);
            // With no field-2 values, kind becomes 4 and the method still returns true, leaving
            // legs null.
            if (protoMessage.countValues(2) > 0) {
                this.mode = protoMessage.getIntAt(2, 0);
                this.legIndex = this.getInitialLegIndex();
                this.kind = protoMessage.getInt(1);
                this.canExtendStart = (this.kind != 3);
                this.canExtendEnd = (this.kind != 3);
                if (protoMessage.hasField(3)) {
                    this.timeMessage = protoMessage.getMessage(3);
                    this.timeOffset = Place.getIntAt(protoMessage, 4);
                }
                this.label = protoMessage.getString(11);
                // Endpoints and legs are decoded only when there are exactly two endpoint blocks.
                // Otherwise control falls to the return below with legs null and dirty unchanged.
                if (protoMessage.countValues(5) == 2) {
                    final ProtoMessage messageList = protoMessage.getMessageAt(5, 0);
                    final ProtoMessage messageAt = messageList.getMessageAt(7, 0);
                    this.canExtendStart = isValidMode(messageList);
                    if (this.canExtendStart) {
                        // A stored endpoint pair replaces the waypoint outright; without one, the
                        // decoded waypoint is merged into the current endpoint.
                        if (array != null && array.length >= 1) {
                            this.startPoint = Waypoint.fromProto(array[0], messageAt);
                        }
                        else {
                            this.startPoint = mergeEndpoint(this.startPoint, Waypoint.fromProtoPair(messageAt, messageList));
                        }
                    }
                    this.startAlternatives = decodeEndpoints(messageList);
                    this.canExtendStart |= (messageList.getInt(6) == 2);
                    final ProtoMessage messageList2 = protoMessage.getMessageAt(5, 1);
                    final ProtoMessage messageAt2 = messageList2.getMessageAt(7, 0);
                    this.canExtendEnd = isValidMode(messageList2);
                    if (this.canExtendEnd) {
                        if (array != null && array.length >= 2) {
                            this.endPoint = Waypoint.fromProto(array[1], messageAt2);
                        }
                        else {
                            this.endPoint = mergeEndpoint(this.endPoint, Waypoint.fromProtoPair(messageAt2, messageList2));
                        }
                    }
                    this.endAlternatives = decodeEndpoints(messageList2);
                    this.canExtendEnd |= (messageList2.getInt(6) == 2);
                    this.legCount = protoMessage.countValues(8);
                    // For example, with a cap of 3 and a reply listing 5 legs, only 3 are kept and
                    // kind becomes 4.
                    if (this.legCount > this.getMaxLegCount()) {
                        this.legCount = this.getMaxLegCount();
                        this.kind = 4;
                    }
                    this.legs = new FixedVector[this.legCount];
                    this.showName = true;
                    int i = 0;
                    // If memory runs out, legCount shrinks to the legs already decoded and the
                    // slot being built is cleared, while the array keeps its original length. If
                    // no leg was decoded, kind becomes 4.
                    try {
                        while (i < this.legCount) {
                            this.legs[i] = new FixedVector(this, protoMessage.getMessageAt(8, i).getMessage(9));
                            // An invalid leg is stored as null. Only valid legs can clear
                            // showName.
                            if (!this.legs[i].valid) {
                                this.legs[i] = null;
                            }
                            if (this.legs[i] != null && StringUtil.isNullOrEmpty(this.legs[i].summary)) {
                                this.showName = false;
                            }
                            ++i;
                        }
                    }
                    catch (final OutOfMemoryError outOfMemoryError) {
                        // Keep only the legs decoded so far
                        this.legs[this.legCount = i] = null;
                        if (this.legCount == 0) {
                            this.kind = 4;
                        }
                    }
                    this.records = new LocationReporter[protoMessage.countValues(12)];
                    for (int j = 0; j < this.records.length; ++j) {
                        final ProtoMessage messageAt3 = protoMessage.getMessageAt(12, j);
                        this.records[j] = new LocationReporter(this, messageAt3.getString(1), messageAt3.getString(2), Place.getStringAt(messageAt3, 3));
                    }
                    this.extras = new ProtoMessage[protoMessage.countValues(16)];
                    for (int k = 0; k < this.extras.length; ++k) {
                        this.extras[k] = protoMessage.getMessageAt(16, k);
                    }
                    // The cache version comes from field 17 of field 10. The keys the legs
                    // reference go to retainKeys, and each field-1 entry is added unless its key
                    // is in the returned table; when that table is null, every entry is added.
                    if (this.cache != null) {
                        final ProtoMessage message = protoMessage.getMessage(10);
                        if (message != null) {
                            this.cache.setVersion(message.getInt(17));
                        }
                        final Hashtable keyTable = this.cache.retainKeys(readKeyTable(protoMessage));
                        if (message != null) {
                            for (int countValues = message.countValues(1), l = 0; l < countValues; ++l) {
                                final ProtoMessage messageAt4 = message.getMessageAt(1, l);
                                if (messageAt4 != null) {
                                    final long long1 = messageAt4.getLong(2);
                                    if (keyTable == null || !keyTable.containsKey(new Long(long1))) {
                                        this.cache.addEntry(messageAt4.getBytes(3), long1);
                                    }
                                }
                            }
                        }
                    }
                    this.stepFlags = new int[protoMessage.countValues(14)];
                    this.stepRecords = new ProtoMessage[protoMessage.countValues(14)];
                    for (int n = 0; n < this.stepRecords.length; ++n) {
                        final ProtoMessage messageAt5 = protoMessage.getMessageAt(14, n);
                        this.stepFlags[n] = messageAt5.getInt(1);
                        this.stepRecords[n] = messageAt5;
                    }
                    this.dirty = true;
                    return true;
                }
            }
            else {
                this.kind = 4;
            }
            return true;
        }
        // A finished route only refreshes its first leg
        boolean b = false;
        // On this path markedFinished is cleared. When no leg exists yet, a placeholder is created
        // and b tells updateFromMessage the leg is new.
        this.markedFinished = false;
        if (this.legs == null || this.legs.length == 0) {
            this.legs = new FixedVector[] { new FixedVector(this, false) };
            b = true;
        }
        // Leg 0 is refreshed only when field 1 is 0 and the reply has a leg; any other reply
        // clears leg 0's data.
        if (protoMessage.getInt(1) == 0 && protoMessage.countValues(8) > 0) {
            final FixedVector fixedVector = this.legs[0];
            final ProtoMessage messageAt6 = protoMessage.getMessageAt(8, 0);
            FixedVector.updateFromMessage(fixedVector, messageAt6.getMessage(9), b);
        }
        else {
            FixedVector.clearLegData(this.legs[0], 0);
        }
        this.dirty = true;
        return true;
    }

    /**
     * Writes the format readDirections expects: a DESCRIPTOR_1109 message with the body in field
     * 2, the endpoint pair in field 3, the name in field 1, the step in field 5 and legIndex in
     * field 4. It is prefixed by its size as a 4-byte int, and it needs both endpoints to be
     * non-null.
     */
    public final void writeDirections(final DataOutput dataOutput) throws IOException {
        final ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1109);
        final ProtoMessage protoMessage2 = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1171);
        protoMessage2.setInt(1, this.kind);
        protoMessage2.setInt(2, this.mode);
        if (this.date != null) {
            protoMessage2.setMessage(3, TimeUtil.dateToTimestamp(this.date));
        }
        protoMessage2.setInt(4, this.revision);
        protoMessage2.setInt(13, this.unitCode);
        protoMessage2.addMessage(5, encodeEndpoint(this.startPoint, this.startAlternatives));
        protoMessage2.addMessage(5, encodeEndpoint(this.endPoint, this.endAlternatives));
        // The loop runs to legCount, the count kept by the last decode, rather than legs.length.
        for (int i = 0; i < this.legCount; ++i) {
            final ProtoMessage subMessage = protoMessage2.getSubMessage(8);
            final ProtoMessage protoMessage3 = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1175);
            this.legs[i].fillMessage(protoMessage3);
            subMessage.addMessage(9, protoMessage3);
            protoMessage2.addMessage(8, subMessage);
        }
        for (int j = 0; j < this.records.length; ++j) {
            protoMessage2.addMessage(12, this.records[j].toRecord());
        }
        for (int k = 0; k < this.extras.length; ++k) {
            protoMessage2.addMessage(16, this.extras[k]);
        }
        // The key table is built from the body being written, so only cache entries its legs
        // reference are stored, and keys with missing or empty bytes are skipped. decodeBody reads
        // this block back from field 10.
        if (this.cache != null) {
            final Hashtable keyTable = readKeyTable(protoMessage2);
            final ProtoMessage protoMessage4 = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1163);
            protoMessage4.setInt(17, this.cache.version);
            final Enumeration keys = keyTable.keys();
            while (keys.hasMoreElements()) {
                final long longValue = (Long) keys.nextElement();
                final byte[] bytesByKey = this.cache.getBytesByKey(longValue);
                if (bytesByKey != null && bytesByKey.length != 0) {
                    final ProtoMessage subMessage2 = protoMessage4.getSubMessage(1);
                    subMessage2.setLong(2, longValue);
                    subMessage2.setBytes(3, bytesByKey);
                    protoMessage4.addMessage(1, subMessage2);
                }
            }
            protoMessage2.setMessage(10, protoMessage4);
        }
        for (int l = 0; l < this.stepRecords.length; ++l) {
            protoMessage2.addMessage(14, this.stepRecords[l]);
        }
        protoMessage.setMessage(2, protoMessage2);
        protoMessage.addMessage(3, this.startPoint.toMessage());
        protoMessage.addMessage(3, this.endPoint.toMessage());
        if (!StringUtil.isNullOrEmpty(this.getText())) {
            protoMessage.setString(1, this.getText());
        }
        // With flags equal to 3, field 5 is left out, and decodeFrom then reads 0.
        if (this.flags != 3) {
            protoMessage.setInt(5, this.step);
        }
        protoMessage.setInt(4, this.legIndex);
        dataOutput.writeInt(protoMessage.getSerializedSize());
        protoMessage.writeTo((OutputStream)dataOutput);
    }

    /**
     * Builds an outgoing request with n in field 1, start then end waypoints in field 2, the leg
     * cap in field 5, status in field 7, metadata in field 9 when set, true in field 11, and every
     * step record in field 10.
     */
    public final ProtoMessage encodeWithVersion(final int n) {
        final ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1169);
        protoMessage.addInt(1, n);
        writeEndpoint(protoMessage, this.startPoint);
        writeEndpoint(protoMessage, this.endPoint);
        protoMessage.setInt(5, this.getMaxLegCount());
        protoMessage.setInt(7, this.status);
        if (this.metadata != null) {
            protoMessage.setMessage(9, this.metadata);
        }
        protoMessage.setBool(11, true);
        for (int i = 0; i < this.stepRecords.length; ++i) {
            protoMessage.addMessage(10, this.stepRecords[i]);
        }
        return protoMessage;
    }
}
