package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Merged class; the constructor picks the role:
 * <ul>
 * <li>(Coordinate, ZoomLevel, boolean): a map view state (centre, zoom, satellite flag). It is
 * immutable: withCenter / withZoom give new states.</li>
 * <li>(boolean): a Runnable run on the canvas after a server reply; a failure asks for a new
 * sign-in.</li>
 * <li>(Coordinate, String, int, boolean, boolean, boolean, LocationReporter, canvas,
 * LocationReporter): the location report request sent by LocationReporter.sendLocation.</li>
 * <li>(PathItem[]): the set of paths a player session draws over the tiles.</li>
 * <li>(Coordinate[], int, int) and fromMessage / readFromStream: a line geometry of a place.</li>
 * </ul>
 */
public class AuthResult extends Rasterizer implements Runnable, Persistable {

    /** The reporter whose fixes the location reports carry (see register). */
    private static LocationReporter registered;

    // ------------------------------------------------------------------------------------------
    // Map view state
    // ------------------------------------------------------------------------------------------

    public Coordinate center;
    public ZoomLevel zoom;

    /** Satellite view. */
    public boolean enabled;

    /** Centre used when a search has no location of its own. */
    public Coordinate defaultLocation;

    /** The view whose zoom gives the precision of a search. */
    public AuthResult settings;

    /** Zoom level of the view, sent as the precision of a search. */
    public int precision;

    public AuthResult(Coordinate center, ZoomLevel zoom, boolean enabled) {
        this.center = center;
        this.zoom = zoom;
        this.enabled = enabled;
        this.defaultLocation = center;
        this.settings = this;
        this.precision = zoom == null ? -1 : zoom.level;
    }

    public AuthResult withCenter(Coordinate newCenter) {
        return new AuthResult(newCenter, zoom, enabled);
    }

    public AuthResult withZoom(ZoomLevel newZoom) {
        return new AuthResult(center, newZoom, enabled);
    }

    public AuthResult snapshot() {
        return new AuthResult(center, zoom, enabled);
    }

    /** The view moved to a point, keeping zoom and layer. */
    public AuthResult findLocation(Coordinate point) {
        return withCenter(point);
    }

    /** Centre, zoom level and layer. */
    public static void writeResult(AuthResult state, DataOutput out) throws IOException {
        Coordinate.writeCoordinate(state.center, out);
        out.writeInt(state.zoom.level);
        out.writeBoolean(state.enabled);
    }

    public static AuthResult readResult(DataInput in) throws IOException {
        Coordinate center = Coordinate.read(in);
        ZoomLevel zoom = ZoomLevel.ofLevel(in.readInt());
        return new AuthResult(center, zoom, in.readBoolean());
    }

    /** Location reports carry the fixes of this reporter. */
    public static void register(LocationReporter reporter) {
        registered = reporter;
    }

    // ------------------------------------------------------------------------------------------
    // Reply runnable
    // ------------------------------------------------------------------------------------------

    private boolean success;
    private boolean isRunnable;

    public AuthResult(boolean success) {
        this.success = success;
        this.isRunnable = true;
    }

    /** A failed reply drops the sign-in, so the next request asks for it again. */
    public void run() {
        if (isRunnable && !success) {
            AuthState.requestAuthRefresh();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Location report request
    // ------------------------------------------------------------------------------------------

    private Coordinate location;
    private String source;
    private int accuracy;
    private boolean manual;
    private boolean immediate;
    private boolean showStatus;
    private LocationReporter reporter;
    /** The canvas the reply handling runs on (a GameCanvas). */
    private Object canvas;
    private LocationReporter statusReporter;

    public AuthResult(Coordinate location, String source, int accuracy, boolean manual, boolean immediate,
            boolean showStatus, LocationReporter reporter, Object canvas, LocationReporter statusReporter) {
        this.location = location;
        this.source = source;
        this.accuracy = accuracy;
        this.manual = manual;
        this.immediate = immediate;
        this.showStatus = showStatus;
        this.reporter = reporter != null ? reporter : registered;
        this.canvas = canvas;
        this.statusReporter = statusReporter;
    }

    public int getTypeId() {
        return 52;
    }

    public boolean isEnabled() {
        return immediate;
    }

    public boolean isExclusive() {
        return showStatus;
    }

    public boolean isPersistent() {
        return !manual;
    }

    /**
     * Length-prefixed message (Protocol.locationReport): 1 the location, 2 its accuracy, 3 its
     * source, 4 set by hand, 5 the time it is sent, 6 false (not from a provider's callback).
     */
    public void writeTo(DataOutput out) throws IOException {
        WireMessage message = new WireMessage(Protocol.locationReport);
        if (location != null) {
            message.setMessage(1, AuthManager.encodePointNode(location));
        }
        message.setInt(2, accuracy);
        if (source != null) {
            message.setString(3, source);
        }
        message.setBool(4, manual);
        message.setLong(5, System.currentTimeMillis());
        message.setBool(6, false);
        out.writeInt(message.computeSize());
        message.writeTo((OutputStream) out);
    }

    /**
     * Field 1 is the result, field 2 a nested status for sign-in handling, field 3 the server's
     * sharing command, which the sending reporter then follows.
     */
    public boolean readFrom(DataInput in) throws IOException {
        WireMessage reply = Place.readMessage(Protocol.updateReadDescriptor, in);
        int result = reply.has(1) ? Place.getIntField(reply, 1) : -1;
        if (result != 0) {
            WireMessage status = reply.has(2) ? reply.getMessage(2) : null;
            int code = status != null && status.has(1) ? Place.getIntField(status, 1) : -1;
            if (canvas instanceof GameCanvas) {
                AuthState.handleAuthResult(code, (GameCanvas) canvas);
            }
        } else if (reply.has(3) && canvas instanceof GameCanvas) {
            ListenerAdapter.start(reply, (GameCanvas) canvas, reporter);
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Path set of a player session
    // ------------------------------------------------------------------------------------------

    private PathItem[] items;

    public AuthResult(PathItem[] items) {
        this.items = items;
    }

    /** Changes when any path changes; 0 for an empty set. */
    public int getVersion() {
        if (items == null) {
            return super.getVersion();
        }
        int hash = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Overlay) {
                hash = hash * 29 + ((Overlay) items[i]).getVersion();
            }
        }
        return hash;
    }

    /** The points of a line or area projected at a zoom level, packed (see Rasterizer.pack). */
    public long[] getPathData(Rasterizer geometry, ZoomLevel level) {
        return geometry == null ? null : geometry.project(level);
    }

    /** True when the point is within 8 pixels of the line. */
    public static boolean containsPoint(long[] line, Coordinate target, ZoomLevel level) {
        if (line == null || line.length == 0) {
            return false;
        }
        int px = target.pixelXAt(level);
        int py = target.pixelYAt(level);
        for (int i = 0; i < line.length; i++) {
            int x1 = unpackX(line[i]);
            int y1 = unpackY(line[i]);
            int x2 = unpackX(line[Math.min(i + 1, line.length - 1)]);
            int y2 = unpackY(line[Math.min(i + 1, line.length - 1)]);
            if (distanceSquared(px, py, x1, y1, x2, y2) <= 64L) {
                return true;
            }
        }
        return false;
    }

    private static long distanceSquared(int px, int py, int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long length = dx * dx + dy * dy;
        long t = length == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy);
        long nx;
        long ny;
        if (t <= 0 || length == 0) {
            nx = x1;
            ny = y1;
        } else if (t >= length) {
            nx = x2;
            ny = y2;
        } else {
            nx = x1 + dx * t / length;
            ny = y1 + dy * t / length;
        }
        return (px - nx) * (px - nx) + (py - ny) * (py - ny);
    }

    public static int extractX(long packed) {
        return unpackX(packed);
    }

    public static int extractY(long packed) {
        return unpackY(packed);
    }

    /**
     * Adds the renderable paths of the set to the shape tree of one tile: every point is projected
     * at zoom level zoomLevel and placed relative to the tile origin (worldX, worldY). Paths that
     * cannot touch the width x height tile are skipped.
     */
    public void addModelTo(ShapeNode root, int worldX, int worldY, int width, int height, int zoomLevel) {
        if (items == null) {
            return;
        }
        ZoomLevel level = ZoomLevel.ofLevel(zoomLevel);
        for (int i = 0; i < items.length; i++) {
            if (!(items[i] instanceof Overlay) || !((Overlay) items[i]).isRenderable()) {
                continue;
            }
            Overlay path = (Overlay) items[i];
            Coordinate[] points = path.getMapTilesAt();
            int lineWidth = path.getSizeClass(level);
            long[] ring = new long[points.length];
            boolean touches = false;
            for (int j = 0; j < points.length; j++) {
                int x = points[j].pixelXAt(level) - worldX;
                int y = points[j].pixelYAt(level) - worldY;
                ring[j] = pack(x, y);
                int px = j == 0 ? x : points[j - 1].pixelXAt(level) - worldX;
                int py = j == 0 ? y : points[j - 1].pixelYAt(level) - worldY;
                if (Math.max(x, px) >= -lineWidth && Math.max(y, py) >= -lineWidth
                        && Math.min(x, px) <= width + lineWidth && Math.min(y, py) <= height + lineWidth) {
                    touches = true;
                }
            }
            if (touches && path.isClosed()) {
                root.addPolygons(new long[][] {ring}, path.getDefaultColor(), lineWidth, path.getDefaultColor());
            } else if (touches) {
                // An open line (a route) is stroked along its points only, as the traffic lines
                // are: addPolygons closes each ring and fills it with its other colour.
                ShapeNode line = root.createEmpty();
                for (int j = 0; j < ring.length; j++) {
                    if (j == 0) {
                        line.moveTo(extractX(ring[j]) << 8, extractY(ring[j]) << 8);
                    } else {
                        line.lineTo(extractX(ring[j]) << 8, extractY(ring[j]) << 8);
                    }
                }
                root.addTexturedShape(line, path.getDefaultColor(), lineWidth << 8);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Line geometry of a place
    // ------------------------------------------------------------------------------------------

    public AuthResult(Coordinate[] points, int detailLevel, int index) {
        super(points, detailLevel, index);
    }

    /** Field numbers as in PolygonArea: 8 index, 9 detail level, 10 points. */
    public WireMessage write() throws IOException {
        WireMessage message = new WireMessage(null);
        message.setInt(8, index);
        message.setInt(9, detailLevel);
        message.setBytes(10, encodePoints(vertices));
        return message;
    }

    public static AuthResult fromMessage(WireMessage message) {
        return new AuthResult(decodePoints(message.getBytes(10)), message.getInt(9), message.getInt(8));
    }

    /** Int detail level, byte index, then the points. */
    public static AuthResult readFromStream(DataInput in) throws IOException {
        int detail = in.readInt();
        int position = in.readByte();
        return new AuthResult(readPoints(in), detail, position);
    }

    // ------------------------------------------------------------------------------------------
    // Map animation: a move from one point to another, or along route points
    // ------------------------------------------------------------------------------------------

    /** Time for one step of a move along route points, in ms. */
    public static final int STEP_DURATION = 300;

    private Coordinate[] path;
    private long startTime;
    private int duration;

    /** Moves from start to end in duration ms, starting after delay ms. */
    public AuthResult(Coordinate start, Coordinate end, int duration, int delay) {
        this(new Coordinate[] {start, end}, 0, 1, duration, delay);
    }

    /** Moves along points[first..last] in duration ms, starting after delay ms. */
    public AuthResult(Coordinate[] points, int first, int last, int duration, int delay) {
        int step = first <= last ? 1 : -1;
        this.path = new Coordinate[Math.abs(last - first) + 1];
        for (int i = 0; i < path.length; i++) {
            path[i] = points[first + i * step];
        }
        this.duration = Math.max(duration, 1);
        this.startTime = System.currentTimeMillis() + delay;
    }

    /** True once the move has reached its end. */
    public boolean isFinished(long now) {
        return now >= startTime + duration;
    }

    /** Where the map centre is at a time during the move. */
    public Coordinate positionAt(long now) {
        if (now <= startTime) {
            return path[0];
        }
        if (isFinished(now) || path.length == 1) {
            return path[path.length - 1];
        }
        long progress = (now - startTime) * (path.length - 1) * 1024L / duration;
        int segment = (int) (progress / 1024L);
        int fraction = (int) (progress % 1024L);
        Coordinate a = path[segment];
        Coordinate b = path[segment + 1];
        return new Coordinate(a.latitude + (int) ((long) (b.latitude - a.latitude) * fraction / 1024L),
                a.longitude + (int) ((long) (b.longitude - a.longitude) * fraction / 1024L));
    }
}
