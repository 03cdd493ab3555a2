/*
 * A single class used in several roles, chosen by constructor: a serialized point list with a
 * running serial, a timed map move, a saved view (target, zoom, flag), a location report sent by
 * write and answered by read, and a layer that merges several LayerSources. In the layer role,
 * pathFor and drawRoute call prepare, which projects each RouteData source's lines to pixel points
 * packed as two ints per long and caches them for one zoom. drawRoute then draws DataLoader
 * sources as accuracy markers and RouteData sources as clipped segment paths or polylines.
 * computeHash folds the sources' getHeight values together so the tiles know when to redraw.
 * onResult keeps a dwell state across samples in target, attempts, startTime, lastTime and
 * lastPoint, and paces CellLocationRequest notifications with it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Route implements ServerRequest, Anchored, RouteData, LayerSource, ResultListener, Runnable {
    /**
     * Guards nextSerial so that concurrent constructions take distinct serials.
     */
    private static Object lock;
    public static long interval;
    /**
     * Starts at 1; each route built by the three-argument points constructor takes the next value.
     */
    private static int nextSerial;
    public Item[] points;
    /**
     * level and attempts change meaning by role: record fields 4 and 5, move start and end
     * indexes, report accuracy and point y, and a count of close samples in onResult.
     */
    public int level;
    public int attempts;
    public boolean finished;
    /**
     * The view's zoom in the view role; in the layer role, the zoom the cache was built for.
     */
    public ZoomLevel scale;
    public Item target;
    /**
     * In the move role, the duration in milliseconds; in onResult, when the current dwell phase
     * began.
     */
    public long startTime;
    /**
     * In the move role, the start time stamped at construction; in onResult, the time of the last
     * handled sample.
     */
    public long lastTime;
    private Item lastPoint;
    /**
     * Indexed as source, then line (0 is the main line, then one per leg grid row), then packed
     * pixel point.
     */
    private long[][][] cache;
    private String label;
    private boolean ready;
    private boolean closed;
    private MenuCanvas owner;
    private AppConfig context;
    private ViewListener listener;
    private LayerSource[] sources;
    private int serial;

    // Packs two ints into one long: high word first, low word second.
    private static long pack(final int high, final int low) {
        // Masking the low word with <<32 >>>32 stops its sign bits from spreading into the high
        // word: pack(1, -1) gives 0x00000001FFFFFFFF, which unpacks to 1 and -1.
        return (long) high << 32 | (long) low << 32 >>> 32;
    }

    public static int low32(final long value) {
        return (int) (value & 0xffffffffL);
    }

    /**
     * The arithmetic shift returns a negative high word as negative.
     */
    public static int high32(final long value) {
        return (int) (value >> 32);
    }

    public int getSortOrder() {
        return 32;
    }

    public Item getAnchor() {
        // Needs a non-empty points array.
        return this.points[0];
    }

    /**
     * fromRecord reads fields 5, 4 and 6 back in the same meanings.
     */
    public DataRecord save() throws IOException {
        final DataRecord record = new DataRecord(null);
        record.setInt(5, this.attempts);
        record.setInt(4, this.level);
        record.setBytes(6, pointsToBytes(this.points));
        return record;
    }

    /**
     * An empty route, registered with the app, that it fills in later.
     */
    public static Route restore(final AppConfig app) {
        final Route route = new Route();
        app.register(route);
        return route;
    }

    public void onCode(final int n, final AppConfig locationApp) {
    }

    public Route(final Item p1, final Item p2, final int p3, final int p4) {
        // A two-point move from index 0 to index 1: p3 is the duration and p4 the serial.
        this(new Item[]{p1, p2}, 0, 1, p3, p4);
    }

    /**
     * The task read hands to owner.runLater when the reply status is non-zero.
     */
    public void run() {
        AuthSession.notifyResume();
    }

    /**
     * As a map move: the point the move has reached at the time, going from points[level] through
     * the points to points[attempts] in startTime milliseconds counted from lastTime (its start).
     * Each step covers at least a micro-degree, so the end is reached.
     */
    public Item animationPoint(long now) {
        // Leg lengths are Manhattan distances. For example, with legs of 100 and 300, a duration
        // of 1000 and 500 elapsed, covered is 200: the first leg is passed and the point lies 100
        // of 300 into the second.
        int from = Math.min(this.level, this.attempts);
        int to = this.attempts;
        long elapsed = now - this.lastTime;
        // A non-positive duration, elapsed time past the end, or a start at or beyond the end
        // gives the end point directly.
        if (this.startTime <= 0L || elapsed >= this.startTime || from >= to) {
            return this.points[to];
        }
        long total = 0L;
        for (int i = from; i < to; i++) {
            total += legLength(this.points[i], this.points[i + 1]);
        }
        long covered = total * elapsed / this.startTime;
        for (int i = from; i < to; i++) {
            Item a = this.points[i];
            Item b = this.points[i + 1];
            long leg = legLength(a, b);
            if (covered < leg && leg > 0L) {
                return new Item(a.latitude + stepTowards(b.latitude - a.latitude, covered, leg),
                        a.longitude + stepTowards(b.longitude - a.longitude, covered, leg));
            }
            covered -= leg;
        }
        return this.points[to];
    }

    /** As a map move: where it ends. */
    public Item animationTarget() {
        return this.points[this.attempts];
    }

    /** True once the move's time is up. */
    public boolean isAnimationDone(long now) {
        return now - this.lastTime >= this.startTime;
    }

    private static long legLength(Item a, Item b) {
        return Math.abs((long) b.latitude - a.latitude) + Math.abs((long) b.longitude - a.longitude);
    }

    private static int stepTowards(int delta, long covered, long leg) {
        // Rounds away from zero so that a partial step moves at least one unit: delta 10 with
        // covered 1 of 3 gives 4, and delta -10 gives -4.
        long step = ((long) delta * covered + (delta < 0 ? -(leg - 1) : leg - 1)) / leg;
        return (int) step;
    }

    /** Milliseconds a move animation takes per pixel of the view's width. */
    public static final int STEP_TIME = 2;

    /** The layer's change hash (0 when it draws nothing), which the tiles keep to redraw on change. */
    public final int getSize() {
        // 0 means nothing to draw; drawRoute checks the same computeHash value.
        return (this.sources == null) ? 0 : this.computeHash();
    }

    /** The location report (type 53); the request the user asked for goes out at once. */
    public int getOrder() {
        return 53;
    }

    public boolean isReady() {
        // Reports the flag written as field 6.
        return this.closed;
    }

    /**
     * The report as a record: point 1 (latitude 1, longitude 2), accuracy 2, source name 3,
     * clear-GPS 4, resolve-anchor 5 and user-requested 6 flags; an int length and the bytes.
     */
    public void write(final DataOutput out) throws IOException {
        final DataRecord record = new DataRecord(null);
        record.setRecord(1, EmptyTile.encodeItem(new Item(this.serial, this.attempts)));
        record.setInt(2, this.level);
        if (this.label != null) {
            record.setString(3, this.label);
        }
        record.setFlag(4, this.ready);
        record.setFlag(5, this.finished);
        record.setFlag(6, this.closed);
        final byte[] bytes = record.toByteArray();
        // The record is length-prefixed so the reader knows how many bytes belong to it.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The reply starts with a status (field 1). A failed sign-in (non-zero) signs out on the UI
     * thread; otherwise a sharing mode in field 3 (0 visible, 1 manual, 2 off) is applied.
     */
    public void read(final DataInput in) throws IOException {
        final DataRecord reply = Checker.readBag(null, in);
        // A non-zero status means failure: the sign-out task is scheduled and any mode field is
        // ignored.
        if (reply.getInt(1) != 0) {
            if (this.owner != null) {
                this.owner.runLater(this);
            }
            return;
        }
        if (reply.has(3) && this.listener != null) {
            switch (reply.getInt(3)) {
                case 0:
                    this.listener.onVisibilityChanged(false);
                    break;
                case 1:
                    // Mode 1 passes nulls to onResult; unknown modes are ignored.
                    this.listener.onResult(null, null, false);
                    break;
                case 2:
                    this.listener.onEnabledChanged(false);
                    break;
                default:
                    break;
            }
        }
    }

    public Route(final LayerSource[] sourceArray) {
        // The layer role needs at least one source; the cache is built lazily by prepare.
        if (sourceArray.length == 0) {
            throw new IllegalArgumentException();
        }
        this.sources = sourceArray;
    }

    public static Item[] readPoints(final DataInput in) throws IOException {
        // The count is an unsigned 16-bit value, so at most 65535 points are read.
        final int n = in.readUnsignedShort();
        final Item[] array = new Item[n];
        for (int i = 0; i < n; ++i) {
            array[i] = Item.read(in);
        }
        return array;
    }

    private static long[] offsetPoints(final int dx, final int dy, final long[] input) {
        // Shifts packed points into view coordinates in a new array; the input is not changed.
        final long[] result = new long[input.length];
        for (int i = 0; i < input.length; ++i) {
            final int high = high32(input[i]) - dx;
            final int low = low32(input[i]) - dy;
            result[i] = pack(high, low);
        }
        return result;
    }

    // Moves the first point along the segment towards the second until it lies within +-4000.
    private static int[] clipPoints(int x1, int y1, final int x2, final int y2) {
        // x is clipped first by similar triangles and then y. For example, (10000, 0) towards (0,
        // 0) becomes (4000, 0). The y side is chosen from the first point's original y, since dy +
        // y2 equals it.
        final int dx = x1 - x2;
        final int dy = y1 - y2;
        if (x1 > 4000 || x1 < -4000) {
            x1 = ((x1 <= 0) ? -4000 : 4000);
            y1 = y2 + (int) (dy * (long) (x1 - x2) / dx);
        }
        if (y1 > 4000 || y1 < -4000) {
            y1 = ((dy + y2 <= 0) ? -4000 : 4000);
            x1 = x2 + (int) (dx * (long) (y1 - y2) / dy);
        }
        return new int[]{x1, y1};
    }

    // Bit code of a point's position relative to the view: 8 left, 4 right, 2 above, 1 below.
    private static int outcode(final int width, final int height, final int x, final int y) {
        // A point on an edge (0 or width, 0 or height) counts as inside. When two codes share a
        // set bit, both points lie beyond the same side.
        return ((x >= 0) ? ((x > width) ? 4 : 0) : 8) | ((y >= 0) ? ((y > height) ? 1 : 0) : 2);
    }

    private static boolean isInside(final int[] point) {
        // The ±4000 box is inclusive and is the limit clipPoints brings points into before
        // drawing.
        return point[0] <= 4000 && point[0] >= -4000 && point[1] <= 4000 && point[1] >= -4000;
    }

    private static int countLayers(final RouteData routeData) {
        // One main line plus one line per leg grid row.
        return (routeData.getLegGrid() != null) ? (1 + routeData.getLegGrid().length) : 1;
    }

    public final int getLegCount() {
        return 0;
    }

    public final int getStepAt(final int n) {
        return -1;
    }

    public final Item[] getAltRoutes() {
        // As RouteData, this object's own points form its only line.
        return this.points;
    }

    public Item[][] getLegGrid() {
        return null;
    }

    public final Item[] getRouteSteps() {
        return null;
    }

    public final int getSegmentCount() {
        return -1;
    }

    public int getOffset() {
        return -1;
    }

    public int getGeometryKind() {
        return 2;
    }

    public final int measure(final ZoomLevel zoom) {
        // From zoom 11 on, level is clamped to 2–10 (15 gives 10, 0 gives 2); lower zooms use 2.
        return (zoom.level >= 11) ? Math.min(10, Math.max(2, this.level)) : 2;
    }

    public static void writeRoute(final Route route, final DataOutput out) throws IOException {
        // A null route writes nothing; readV2 reads target, zoom level and flag in this order.
        if (route != null) {
            Item.write(route.target, out);
            out.writeInt(route.scale.level);
            out.writeBoolean(route.finished);
        }
    }

    public Route withZoom(final ZoomLevel zoom) {
        // These copies come from the view constructor, which leaves serial and points unset.
        return new Route(this.target, zoom, this.finished);
    }

    public Route withTarget(final Item target) {
        return new Route(target, this.scale, this.finished);
    }

    public Route toggled() {
        return new Route(this.target, this.scale, !this.finished);
    }

    public static byte[] pointsToBytes(final Item[] input) throws IOException {
        // 8 bytes per point, x then y, each a big-endian int.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(input.length * 8);
        final DataOutputStream stream = new DataOutputStream(buffer);
        for (int i = 0; i < input.length; ++i) {
            stream.writeInt(input[i].x);
            stream.writeInt(input[i].y);
        }
        return buffer.toByteArray();
    }

    public static Item[] bytesToPoints(final byte[] data) {
        // A trailing partial point of fewer than 8 bytes is dropped.
        final int count = data.length / 8;
        final Item[] points = new Item[count];
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < count; ++i) {
                final int x = stream.readInt();
                final int y = stream.readInt();
                points[i] = new Item(x, y);
            }
        } catch (IOException ex) {
        }
        return points;
    }

    public static Route fromRecord(final DataRecord record) {
        final int attempts = record.getInt(5);
        final int level = record.getInt(4);
        final byte[] data = record.getBytes(6);
        final Item[] points = bytesToPoints(data);
        return new Route(points, attempts, level);
    }

    public static Route readV1(final DataInput in) throws IOException {
        // Reads an int for attempts, one signed byte for level, then the counted points.
        final int attempts = in.readInt();
        final byte level = in.readByte();
        return new Route(readPoints(in), attempts, level);
    }

    public static Route readV2(final DataInput in) throws IOException {
        return new Route(Item.read(in), ZoomLevel.of(in.readInt()), in.readBoolean());
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getWidth() {
        return this.attempts;
    }

    public final int getHeight() {
        // As a layer source, the serial is its contribution to a composite's computeHash.
        return this.serial;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isFinished() {
        return this.finished;
    }

    private Route() {
    }

    public Route(final Item target, final ZoomLevel scale, final boolean finished) {
        this.target = target;
        this.scale = scale;
        this.finished = finished;
    }

    public Route(final Item[] points, final int level, final int attempts, final long startTime, final int n4) {
        this.points = points;
        this.level = level;
        this.attempts = attempts;
        this.serial = n4;
        this.startTime = startTime;
        // The move starts when the object is built, since lastTime is stamped here.
        this.lastTime = System.currentTimeMillis();
        this.finished = false;
    }

    public Route(final Item item, final String label, final int level, final boolean ready, final boolean finished, final boolean closed, final ViewListener listener, final MenuCanvas owner, final AppConfig context) {
        // item.x becomes the serial and item.y becomes attempts; write packs them back into field
        // 1.
        this.serial = item.x;
        this.attempts = item.y;
        this.label = label;
        this.level = level;
        this.ready = ready;
        this.finished = finished;
        this.closed = closed;
        this.listener = listener;
        this.owner = owner;
        this.context = context;
    }

    public Route(final Item[] points, final int attempts, final int level) {
        synchronized (Route.lock) {
            // Taken under the lock so that each such route gets its own serial.
            this.serial = Route.nextSerial++;
        }
        this.points = points;
        this.attempts = attempts;
        this.level = level;
    }

    public long[] pathFor(final LayerSource source, final ZoomLevel zoom) {
        // Sources are matched by identity and only the main line is returned; a source that is not
        // found gives null.
        this.prepare(zoom);
        for (int i = 0; i < this.sources.length; ++i) {
            if (this.sources[i] == source) {
                return this.cache[i][0];
            }
        }
        return null;
    }

    public int computeHash() {
        // Any source that is not focusable makes the hash 0, which stops drawing. For example,
        // heights 3 and 5 give 3*29+5 = 92.
        int a = 0;
        for (int i = 0; i < this.sources.length; ++i) {
            if (!this.sources[i].isFocusable()) {
                return 0;
            }
            a = a * 29 + this.sources[i].getHeight();
        }
        return a;
    }

    public void onResult(final Item item, final AppConfig locationApp) {
        final Item position = locationApp.getPosition();
        final long now = System.currentTimeMillis();
        // With startTime 0, elapsed stays 0, so the ten-minute check waits until a phase start is
        // set.
        final long elapsedTime = (this.startTime == 0L) ? 0L : (now - this.startTime);
        // After ten minutes, check whether the position is still close to the saved target.
        if (!this.finished && elapsedTime > 600000L) {
            // Far means 40000 or more by distanceTo, or no target at all. A far sample resets
            // attempts and a close one increments it; below 2, the dwell phase restarts with
            // finished set. For example, attempts 0 and a close sample give 1, so finished becomes
            // true.
            final long dist2 = (this.target == null) ? Long.MAX_VALUE : this.target.distanceTo(position);
            if (dist2 >= 40000L) {
                this.attempts = 0;
            }
            else {
                ++this.attempts;
            }
            if (this.attempts < 2) {
                this.finished = true;
                this.startTime = now;
            }
        }
        if (!this.finished) {
            final long distance = (lastPoint == null) ? Long.MAX_VALUE : lastPoint.distanceTo(position);
            // Samples within 10000 of the last handled point are dropped and do not update
            // lastTime or lastPoint.
            if (distance < 10000L) {
                return;
            }
            if (locationApp.isActive()) {
                // An accuracy of exactly 1000 is reported as a failure; any other accuracy counts
                // as loaded.
                if (locationApp.getAccuracy() == 1000) {
                    CellLocationRequest.notifyFailed(locationApp);
                }
                else {
                    CellLocationRequest.notifyLoaded(locationApp, false);
                }
            }
        }
        else {
            // In the finished phase, samples are handled at most once per 12 s and only when
            // accuracy is 100 or better.
            if (now - this.lastTime < 12000L) {
                return;
            }
            if (locationApp.getAccuracy() > 100) {
                return;
            }
            boolean flag;
            // After 2 minutes in the phase, the position becomes the new target and the ten-minute
            // check starts over.
            if (now - this.startTime > 120000L) {
                this.finished = false;
                this.target = position;
                flag = true;
            } else {
                flag = false;
            }
            CellLocationRequest.notifyLoaded(locationApp, true);
        }
        // Reached only by samples that were handled, so the distance and time gates measure from
        // the last handled one.
        this.lastTime = now;
        this.lastPoint = position;
    }

    public static boolean isNearPath(final long[] path, final Item item, final ZoomLevel zoom) {
        if (path == null) {
            return false;
        }
        final int dist = 80;
        final int accuracy = 4;
        final int ptx = item.pixelX(zoom);
        final int pty = item.pixelY(zoom);
        int i = 0;
        int i2 = 1;
        while (i < path.length - 1) {
            final int x1 = high32(path[i]);
            final int y1 = low32(path[i]);
            final int x2 = high32(path[i2]);
            final int y2 = low32(path[i2]);
            // Each segment's bounding box is widened by 4 pixels before the exact distance test.
            if ((y1 > y2) ? (y2 - 4 <= pty && pty <= y1 + 4) : (y1 - 4 <= pty && pty <= y2 + 4)) {
                if ((x1 > x2) ? (x2 - 4 <= ptx && ptx <= x1 + 4) : (x1 - 4 <= ptx && ptx <= x2 + 4)) {
                    final int dy = y2 - y1;
                    final int dx = x2 - x1;
                    final int d = TileMapController.isqrt(dx * dx + dy * dy);
                    // The cross product divided by segment length is the perpendicular distance.
                    // For (0,0)–(100,0) and point (50,3): 300 / min(80, 100) = 3, which is within
                    // 4. The 80 cap shrinks the allowed distance on longer segments.
                    if (Math.abs((ptx - x1) * dy - (pty - y1) * dx) / Math.max(1, Math.min(dist, d)) <= accuracy) {
                        return true;
                    }
                }
            }
            ++i;
            ++i2;
        }
        return false;
    }

    // Projects all route lines to the given zoom, dropping points closer than 2 pixels to the previous one.
    private void prepare(final ZoomLevel zoom) {
        // The cache is kept while zoom is the same ZoomLevel object as scale.
        if (zoom == this.scale) {
            return;
        }
        this.cache = new long[this.sources.length][][];
        for (int i = 0; i < this.sources.length; ++i) {
            // Sources that are not RouteData get no cache row.
            if (!(this.sources[i] instanceof RouteData)) {
            }
            else {
                final RouteData routeData = (RouteData)this.sources[i];
                final int numLayers = countLayers(routeData);
                this.cache[i] = new long[numLayers][];
                Item[][] altRoutes;
                if (routeData.getLegGrid() != null) {
                    altRoutes = new Item[countLayers(routeData)][];
                    altRoutes[0] = routeData.getAltRoutes();
                    for (int j = 1; j < altRoutes.length; ++j) {
                        altRoutes[j] = routeData.getLegGrid()[j - 1];
                    }
                }
                else {
                    altRoutes = new Item[][]{routeData.getAltRoutes()};
                }
                for (int j = 0; j < numLayers; ++j) {
                    final long[] line = new long[altRoutes[j].length];
                    this.scale = zoom;
                    // Each line needs at least one point, since its first point is read without a
                    // check.
                    line[0] = pack(altRoutes[j][0].pixelX(this.scale), altRoutes[j][0].pixelY(this.scale));
                    int n2 = 1;
                    for (int k = 1; k < altRoutes[j].length; ++k) {
                        final int x = altRoutes[j][k].pixelX(this.scale);
                        final int y = altRoutes[j][k].pixelY(this.scale);
                        // Distances are measured from the last kept point, and the final point is
                        // kept regardless: x values 0, 1, 2, 6 keep 0 and 6.
                        if (!(Math.abs(x - high32(line[n2 - 1])) > 2) && !(Math.abs(y - low32(line[n2 - 1])) > 2) && k != altRoutes[j].length - 1) {
                            continue;
                        }
                        line[n2++] = pack(x, y);
                    }
                    this.cache[i][j] = new long[n2];
                    System.arraycopy(line, 0, this.cache[i][j], 0, n2);
                }
            }
        }
    }

    public void drawRoute(final Component component, int offsetX, int offsetY, final int viewWidth, final int viewHeight, final ZoomLevel zoom) {
        // Every source must be a DataLoader or a RouteData, because anything that is not a
        // DataLoader is cast to RouteData.
        if (this.computeHash() == 0) {
            return;
        }
        this.prepare(zoom);
        for (int i = 0; i < this.sources.length; ++i) {
            if (this.sources[i] instanceof DataLoader) {
                final DataLoader mapMenu = (DataLoader)this.sources[i];
                if (mapMenu.getFillColor() != -1 || mapMenu.getBorderColor() != -1) {
                    final Item center = mapMenu.getResult();
                    final int markerWidth = zoom.scale(mapMenu.getMinValue());
                    final int markerHeight = zoom.scale(mapMenu.getMaxValue());
                    final int cx = center.pixelX(zoom) - offsetX;
                    final int cy = center.pixelY(zoom) - offsetY;
                    // The marker is skipped only when its bounding box lies wholly beyond one side
                    // of the view.
                    final int combinedOutcode = Route.outcode(viewWidth, viewHeight, cx - markerWidth / 2, cy - markerHeight / 2) 
                                              & Route.outcode(viewWidth, viewHeight, cx + markerWidth / 2, cy + markerHeight / 2);
                    if (combinedOutcode != 0) {
                        continue;
                    }
                    component.drawMarker(cx, cy, markerWidth, markerHeight, mapMenu.measure(zoom), mapMenu.getFillColor(), mapMenu.getBorderColor());
                }
            }
            else {
                final RouteData routeData = (RouteData)this.sources[i];
                // Sources that are not visible draw as open paths, one segment at a time; visible
                // ones draw as polylines.
                if (!this.sources[i].isVisible()) {
                    for (int k = 0; k < this.cache[i].length; ++k) {
                        final long[] line = this.cache[i][k];
                        final int[] p2 = new int[2];
                        int[] src = new int[] { high32(line[0]) - offsetX, low32(line[0]) - offsetY };
                        int dst = 1;
                        int comma = 0;
                        int oc2 = Route.outcode(viewWidth, viewHeight, src[0], src[1]);
                        boolean clipped = true;
                        while (dst < line.length) {
                            p2[0] = high32(line[dst]) - offsetX;
                            p2[1] = low32(line[dst]) - offsetY;
                            final int oc3 = Route.outcode(viewWidth, viewHeight, p2[0], p2[1]);
                            // Segments lying wholly on one side of the view are skipped.
                            if ((oc2 & oc3) == 0x0) {
                                // The path is begun only at the first segment that reaches the
                                // view, and ended only if it was begun.
                                if (comma == 0) {
                                    comma = 1;
                                    component.beginPath(routeData.getWidth(), routeData.measure(zoom), routeData.getLegCount());
                                }
                                int[] clipped2 = null;
                                final boolean inside = isInside(p2);
                                // Ends outside ±4000 are pulled onto that box along the segment;
                                // drawSegment receives the end first, then the start.
                                if (!inside) {
                                    clipped2 = clipPoints(p2[0], p2[1], src[0], src[1]);
                                }
                                if (!isInside(src)) {
                                    src = clipPoints(src[0], src[1], p2[0], p2[1]);
                                }
                                if (!inside) {
                                    component.drawSegment(clipped2, src, clipped);
                                    // clipped is passed as true for the first segment and after
                                    // any segment that was skipped or had its end cut.
                                    clipped = true;
                                }
                                else {
                                    component.drawSegment(p2, src, clipped);
                                    clipped = false;
                                }
                            }
                            else {
                                clipped = true;
                            }
                            ++dst;
                            src[0] = p2[0];
                            src[1] = p2[1];
                            oc2 = oc3;
                        }
                        if (comma != 0) {
                            component.endPath();
                        }
                    }
                }
                else {
                    final long[][] baseline = this.cache[i];
                    final long[][] lines = new long[countLayers(routeData)][];
                    lines[0] = offsetPoints(offsetX, offsetY, baseline[0]);
                    int oc3 = Route.outcode(viewWidth, viewHeight, high32(lines[0][0]), low32(lines[0][0]));
                    int combinedOutcode = oc3;
                    int k = 1;
                    boolean draw = false;
                    while (k < lines[0].length) {
                        final int previous = oc3;
                        oc3 = Route.outcode(viewWidth, viewHeight, high32(lines[0][k]), low32(lines[0][k]));
                        // Drawing starts as soon as one pair of consecutive main-line points is
                        // not beyond the same side.
                        if ((previous & oc3) == 0x0) {
                            draw = true;
                            break;
                        }
                        ++k;
                        combinedOutcode |= oc3;
                    }
                    // Points on all four sides: the outline may still surround the view.
                    if (combinedOutcode == 15) {
                        draw = true;
                    }
                    if (draw) {
                        for (k = 1; k < lines.length; ++k) {
                            lines[k] = offsetPoints(offsetX, offsetY, baseline[k]);
                        }
                        component.drawPolyline(lines, routeData.getWidth(), routeData.measure(zoom), routeData.getOffset());
                    }
                }
                final Item[] steps = routeData.getRouteSteps();
                if (steps != null) {
                    // Steps are walked from the last one backwards, stopping at the first null.
                    for (int k = steps.length - 1; k >= 0; --k) {
                        if (steps[k] == null) {
                            break;
                        }
                        final int labelX = steps[k].pixelX(zoom) - offsetX;
                        final int labelY = steps[k].pixelY(zoom) - offsetY;
                        // Labels are drawn only for points strictly between -5 and 133 on both
                        // axes, a fixed range.
                        if (labelX <= -5 || labelX >= 133 || labelY <= -5 || labelY >= 133) {
                            continue;
                        }
                        component.drawLabel(labelX, labelY, routeData.getStepAt(k), routeData.getSegmentCount());
                    }
                }
            }
        }
    }

    static {
        Route.lock = new Object();
        Route.interval = 1000L;
        Route.nextSerial = 1;
    }
}
