package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Merged class: the constructor picks the role, like the other merged classes of this part.
 * <ul>
 * <li>4 booleans: the config singleton (feature flags, server, sign-in tokens, startup).</li>
 * <li>12 booleans: the Sony Ericsson cell-ID source.</li>
 * <li>13 booleans: an identity 2D transform (16.16 fixed point); (AuthManager) copies one.</li>
 * <li>14 booleans: the cell-ID sample averager of CellIdLoader.</li>
 * <li>15 booleans or (int,int): a point / step vector.</li>
 * <li>16 booleans: the image factory (LocationReporter.getConverter()).</li>
 * <li>(LocationReporter) and create(locale): the string table and the record cache.</li>
 * <li>(String,String) and (ImageWrapper,char): a glyph strip; (FontRenderer,...): a caching font.</li>
 * <li>(int,boolean): a location intent of NavController; (MapScreen): the action handler.</li>
 * <li>(Directions,WireMessage) and (Directions,boolean): a route leg and its steps.</li>
 * <li>(WireMessage): a panorama level; (): an empty tile view; (int): a menu item list;
 * (Vector): a list of menu nodes; (int,String[]): a reverse-lookup result; (String,String,
 * Hashtable,String[]): a place attribute; (Directions): the overlay of a route's current leg.</li>
 * </ul>
 */
public class AuthManager implements FontRenderer, Alignment, TileView, Overlay, WorldSource, ScreenListener {

    // ------------------------------------------------------------------------------------------
    // Config singleton
    // ------------------------------------------------------------------------------------------

    private static AuthManager instance;
    private static AuthManager statistics;
    private static AuthManager account;
    private static AuthManager routeHelper;
    private static AuthManager pendingLogin;

    /** Added to a location age, in seconds, when the fix is off the current route. */
    public static int penaltyOffset = 30;

    private boolean testBuild;
    private boolean brandingImage;
    private boolean legacyMode;
    private boolean hidden;
    private Hashtable tokens;
    private Vector pendingChanges;
    private int pendingFlags;
    private boolean fullscreen;

    /** Startup handler: true when the last session was already looked at. */
    public boolean sessionChecked;

    /** Startup handler: the mode the map starts in (0 map, 1 an action given at launch). */
    public int startupMode;

    public AuthManager(boolean testBuild, boolean brandingImage, boolean legacyMode, boolean hidden) {
        this.testBuild = testBuild;
        this.brandingImage = brandingImage;
        this.legacyMode = legacyMode;
        this.hidden = hidden;
        this.tokens = new Hashtable();
        this.pendingChanges = new Vector();
        byte[] saved = LocationReporter.getInstance().getStore().read("AuthTokens");
        if (saved != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                int count = in.readUnsignedByte();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    tokens.put(key, in.readUTF());
                }
            } catch (IOException e) {
                EventLogger.logError("AUTH", e);
            }
        }
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public static void setInstance(AuthManager manager) {
        instance = manager;
    }

    private static LocationReporter app() {
        return LocationReporter.getInstance();
    }

    /** Server URL of the request dispatcher (app property ServerURL). */
    public String getServer() {
        return app().getAppProperty("ServerURL");
    }

    /** URL of a configured HTTP location service, or null for none. */
    public String getLocationUrl() {
        return app().getAppProperty("LocationURL");
    }

    public static boolean isDrivingDirectionsEnabled() {
        return app().getBooleanSetting("DrivingDirections", true);
    }

    public static boolean isSatelliteEnabled() {
        return app().getBooleanSetting("Satellite", true);
    }

    public static boolean isTrafficEnabled() {
        return app().getBooleanSetting("Traffic", true);
    }

    public static boolean isRoutingEnabled() {
        return isSatelliteEnabled();
    }

    public static boolean isReportingEnabled() {
        return isDrivingDirectionsEnabled() && app().getBooleanSetting("Transit", true);
    }

    public static boolean isLocationEnabled() {
        return app().getBooleanSetting("EnableMyLocation", true);
    }

    /** Driving directions are offered (mode 1 of the directions form): the DrivingDirections flag. */
    public static boolean isLegacyMode() {
        return isDrivingDirectionsEnabled();
    }

    public static boolean isHidden() {
        return instance != null && instance.hidden;
    }

    public boolean isTestBuild() {
        return testBuild;
    }

    public boolean hasBrandingImage() {
        return brandingImage;
    }

    public ImageWrapper getBrandingImage() {
        try {
            return app().getConverter().loadImage("/branding.png");
        } catch (IOException e) {
            return null;
        }
    }

    /** True when a sign-in token is held. */
    public static boolean isSignedIn() {
        return getProperty("local") != null;
    }

    /**
     * True when the account-bound services (traffic, GPS provider, directions links, synced
     * routes) may be used: always, unless the app property RequireSignIn is true, in which case a
     * sign-in token must be held and no sign-in may be running.
     */
    public static boolean isLoggedIn() {
        if (!app().getBooleanSetting("RequireSignIn", false)) {
            return true;
        }
        return isSignedIn() && !AuthState.hasActiveAuth();
    }

    /** True when the server can be reached: a session id was given by the dispatcher. */
    public static boolean isOnline() {
        MapTileManager dispatcher = MapTileManager.getInstance();
        return dispatcher != null && dispatcher.triggerTime != 0L;
    }

    /** True when the friends layer may act: signed in and no login is running. */
    public static boolean isReady() {
        return isSignedIn() && pendingLogin == null;
    }

    public static String getProperty(String key) {
        return instance == null ? null : (String) instance.tokens.get(key);
    }

    private static void setProperty(String key, String value) {
        if (value == null) {
            instance.tokens.remove(key);
        } else {
            instance.tokens.put(key, value);
        }
        instance.saveTokens();
    }

    private void saveTokens() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(tokens.size());
            for (java.util.Enumeration e = tokens.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) tokens.get(key));
            }
            app().getStore().store("AuthTokens", bytes.toByteArray());
        } catch (IOException e) {
            EventLogger.logError("AUTH", e);
        }
    }

    /** Drops the sign-in token. */
    public static void clearSession() {
        setProperty("local", null);
    }

    public static void signOut() {
        clearSession();
        MapTileManager.getInstance().setProperty("Auth", null);
        AuthState.notifyPreLogin();
    }

    /**
     * Starts a sign-in of the user with the password for the service tokenName at the app property
     * LoginURL (https unless it names its own scheme), posted as a form. The reply body holds
     * "name=value" lines; the token named tokenName is kept and the state is told that the login
     * ended. The answer to a captcha the service asked for and its token go with the form when
     * given; a reply that asks for one ("Error=CaptchaRequired", "CaptchaToken=") hands the state
     * its token.
     */
    public static void startLogin(String user, String password, String source, String tokenName,
            AuthState state, String accountType, String captcha, String captchaToken) {
        AuthManager login = new AuthManager(4, false);
        login.name = tokenName;
        login.loginState = state;
        pendingLogin = login;
        StringBuffer body = new StringBuffer();
        body.append("user=").append(Place.urlEncode(user));
        body.append("&password=").append(Place.urlEncode(password));
        body.append("&source=").append(source);
        body.append("&service=").append(tokenName);
        body.append("&accountType=").append(accountType);
        if (captcha != null) {
            body.append("&captcha=").append(Place.urlEncode(captcha));
        }
        if (captchaToken != null) {
            body.append("&captchatoken=").append(Place.urlEncode(captchaToken));
        }
        HttpRequestTask.submit(app().getAppProperty("LoginURL"), null, body.toString().getBytes(),
                "MasfAuthLogin", login.new LoginSink());
    }

    private AuthState loginState;

    /** Receives the sign-in reply of startLogin. */
    private final class LoginSink implements Sink {
        public void deliver(String tag, SavedEntry response) {
            finishLogin(response.getData());
        }

        public void fail(String tag) {
            finishLogin(null);
        }
    }

    private void finishLogin(byte[] reply) {
        String captchaToken = null;
        boolean captchaRequired = false;
        if (reply != null) {
            String text = new String(reply);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).equalsIgnoreCase("Auth")) {
                    setProperty(name, line.substring(eq + 1));
                } else if (line.equals("Error=CaptchaRequired")) {
                    captchaRequired = true;
                } else if (eq > 0 && line.substring(0, eq).equals("CaptchaToken")) {
                    captchaToken = line.substring(eq + 1);
                }
                start = end + 1;
            }
        }
        if (captchaRequired && captchaToken != null) {
            loginState.requestCaptcha(captchaToken);
        }
        pendingLogin = null;
        loginState.completeLogin();
    }

    /** Minimum (true) or maximum (false) time between automatic location reports, in ms. */
    public static long getReportInterval(boolean minimum) {
        return minimum ? app().getIntSetting("ReportIntervalMin", 60) * 1000L
                : app().getIntSetting("ReportIntervalMax", 900) * 1000L;
    }

    /** Default map centre when no view was saved. */
    public static Coordinate getTileLimit() {
        return new Coordinate(app().getIntSetting("DefaultLatitude", 0),
                app().getIntSetting("DefaultLongitude", 0));
    }

    /** Default zoom when no view was saved. */
    public static ZoomLevel getPrefetchLimit() {
        return ZoomLevel.ofLevel(app().getIntSetting("DefaultZoom", 4));
    }

    public boolean hasPendingChanges() {
        return !pendingChanges.isEmpty();
    }

    /** Runs the changes queued while the map was not up yet. */
    public void applyPendingChanges() {
        while (!pendingChanges.isEmpty()) {
            Runnable change = (Runnable) pendingChanges.elementAt(0);
            pendingChanges.removeElementAt(0);
            change.run();
        }
    }

    /**
     * Called once the terms are accepted and the map is up: records the start and uploads the
     * event log. The startup batch was already ended by the startup handler (the constructor
     * taking the map screen), since the terms page and the map tiles need the server first.
     */
    public void onStartupComplete() {
        app().getStore().store("LastStartup", String.valueOf(System.currentTimeMillis()).getBytes());
        EventLogger.uploadEvents(false, null);
    }

    /** Mode 1 opens the action given at launch (app property StartupURL) on the map screen. */
    public static void applyStartupMode(int mode) {
        if (mode == 1 && startupHandler != null) {
            startupHandler.open(app().getAppProperty("StartupURL"), true);
        }
    }

    /** Writes what is pending before exit: the event log and the saved map view. */
    public static void flushPending() {
        EventLogger.uploadEvents(true, null);
        MapTileManager.getInstance().flushAll();
    }

    public static void logEvent(String what) {
        EventLogger.recordEvent((short) 18, what, String.valueOf(System.currentTimeMillis()));
    }

    public static void logState(int depth, String state) {
        EventLogger.recordEvent((short) 22, "nest" + state, String.valueOf(depth));
    }

    public static void logTimers(TimingStats primaryOn, TimingStats secondaryOn, TimingStats primaryOff,
            TimingStats secondaryOff, TimingStats flagOn, TimingStats flagOff) {
        EventLogger.recordEvent((short) 22, "timers", primaryOn + "|" + secondaryOn + "|" + primaryOff
                + "|" + secondaryOff + "|" + flagOn + "|" + flagOff);
    }

    public static void recordTiming(String tag, int displayStart, int networkStart, int finished, int tiles,
            int bytes, String extra) {
        EventLogger.recordEvent((short) 22, tag, (finished - displayStart) + "|" + (finished - networkStart)
                + "|" + tiles + "|" + bytes + (extra == null ? "" : "|" + extra));
    }

    public static void reportTraffic(String keys, int status, int count, int age, int version, int size,
            String tag) {
        EventLogger.recordEvent((short) 22, tag, keys + "|" + status + "|" + count + "|" + age + "|"
                + version + "|" + size);
    }

    /** Full-screen state of the panorama viewer, kept while the viewer is rebuilt. */
    public static void applyFlag(boolean flag) {
        instance.fullscreen = flag;
    }

    /** Notes a panorama request (flag: forward) so a second one waits. */
    public static void requestAccess(boolean flag, int count) {
        instance.pendingFlags += count;
    }

    public static void clearPending() {
        instance.pendingFlags = 0;
    }

    /** Drops the panorama state before a step is exported to the viewer. */
    public static void prepareExport() {
        clearPending();
        instance.fullscreen = false;
    }

    // ------------------------------------------------------------------------------------------
    // Shared look-ups (each returns an instance in its role)
    // ------------------------------------------------------------------------------------------

    /** Tile and image cache figures for the diagnostics page. */
    public int cachedTiles;
    public int cachedBytes;
    public int hits;
    public int misses;

    public static AuthManager getStats() {
        if (statistics == null) {
            statistics = new AuthManager(0);
        }
        return statistics;
    }

    /** The signed-in user: name and avatar. */
    public static AuthManager getSession() {
        return getAccount();
    }

    public static AuthManager getAccount() {
        if (account == null) {
            account = new AuthManager(0);
        }
        return account;
    }

    private boolean resetRequested;
    private ImageWrapper avatar;

    public boolean isResetRequested() {
        return resetRequested;
    }

    public void clearReset() {
        resetRequested = false;
    }

    public ImageWrapper getAvatar() {
        return avatar;
    }

    public String getDisplayName() {
        if (this == account) {
            return getProperty("user");
        }
        if (record != null) {
            return stepText(2);
        }
        return name;
    }

    /** The route the GPS arrow follows: points and the snap to it. */
    public static AuthManager getRouteHelper() {
        if (routeHelper == null) {
            routeHelper = new AuthManager(0);
        }
        return routeHelper;
    }

    /** Last known route points (set from the shown directions), or an empty array. */
    public Coordinate[] coordinates = new Coordinate[0];

    public static AuthManager getState() {
        return getRouteHelper();
    }

    public static AuthManager getDefaults() {
        return getRouteHelper();
    }

    /** Default coordinates sent with a search: the route points when a route is shown. */
    public Coordinate[] defaultCoordinates = new Coordinate[0];

    /** Snaps a point onto the route when it is within 50 m of a route point. */
    public Coordinate toLocalPoint(Coordinate point) {
        Coordinate nearest = nearestRoutePoint(point);
        return nearest != null && nearest.distance(point) < 2500L ? nearest : point;
    }

    public boolean isOnRoute(Coordinate point) {
        Coordinate nearest = nearestRoutePoint(point);
        return nearest != null && nearest.distance(point) < 2500L;
    }

    private Coordinate nearestRoutePoint(Coordinate point) {
        if (point == null) {
            return null;
        }
        Coordinate best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < coordinates.length; i++) {
            long d = coordinates[i].distance(point);
            if (d < bestDistance) {
                bestDistance = d;
                best = coordinates[i];
            }
        }
        return best;
    }

    /** Sets the route points used by the GPS arrow and the searches. */
    public void setRoute(Coordinate[] points) {
        coordinates = points == null ? new Coordinate[0] : points;
        defaultCoordinates = coordinates;
    }

    /** The display settings of the config singleton. */
    public static AuthManager getSettings() {
        return instance;
    }

    /** True when the source of a location fix is shown next to its age. */
    public boolean isEnabled() {
        return app().getBooleanSetting("ShowLocationSource", false);
    }

    public static AuthManager getConfig() {
        return instance;
    }

    /** Base of the links that point into the app's own pages. */
    public String getBaseUrl() {
        String base = app().getAppProperty("BaseURL");
        return base == null ? "" : base;
    }

    public static AuthManager getReporter() {
        return instance;
    }

    /** True when old saved-search records may be cleared (they were converted). */
    public boolean isAllowed() {
        return app().getStore().read("SAVED_SEARCH_1") != null;
    }

    private static AuthManager startupHandler;

    public static AuthManager getCurrentScreen() {
        return startupHandler;
    }

    // ------------------------------------------------------------------------------------------
    // Action handler for the map screen (also the startup handler)
    // ------------------------------------------------------------------------------------------

    private MapScreen mapScreen;

    public AuthManager(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
        startupHandler = this;
        // The map is current: the startup batch (GoogleNav.run began it) is sent now, so the terms
        // page and the tiles can be fetched while startup waits for the terms.
        MapTileManager.getInstance().endOperation();
        String startUrl = app().getAppProperty("StartupURL");
        if (startUrl != null && canHandle(startUrl)) {
            startupMode = 1;
            sessionChecked = true;
        }
    }

    /** Actions of the app's own schemes that the map screen runs. */
    public static boolean canHandle(String action) {
        return action != null && (action.startsWith("geo:") || action.startsWith("gmm:"));
    }

    /** Runs a geo:lat,lng or gmm:query action on the map screen. */
    public void open(String action, boolean atStartup) {
        if (action == null) {
            return;
        }
        String body = action.substring(4);
        if (action.startsWith("geo:")) {
            int comma = body.indexOf(',');
            if (comma > 0) {
                try {
                    Coordinate point = new Coordinate(
                            (int) (Double.parseDouble(body.substring(0, comma)) * 1000000),
                            (int) (Double.parseDouble(body.substring(comma + 1)) * 1000000));
                    mapScreen.moveToPoint(point);
                } catch (NumberFormatException e) {
                    EventLogger.logError("URL", e);
                }
            }
        } else {
            mapScreen.searchPlaces(body, 0, 0, -1, null, "o", null);
        }
        if (atStartup) {
            startupMode = 0;
        }
    }

    /** The default listener of the location-sharing service: the config singleton. */
    public static ScreenListener getDefaultHandler() {
        return instance;
    }

    /** State of the location-sharing service: 0 stopped, 1 running, 2 terms accepted. */
    private int serviceState;

    public int getServiceState() {
        return serviceState;
    }

    public void startChildren() {
        serviceState = 1;
    }

    public void stopChildren() {
        serviceState = 0;
    }

    public void activate() {
        serviceState = 2;
    }

    /** The sign-in was refused: the token is dropped. */
    public void suspendChildren() {
        clearSession();
    }

    /** Signed in again: the dispatcher sends the new token. */
    public void resumeChildren() {
        MapTileManager.getInstance().setProperty("Auth", getProperty("local"));
    }

    // ------------------------------------------------------------------------------------------
    // Coordinate / shape provider (map datum shift between map and satellite)
    // ------------------------------------------------------------------------------------------

    public static boolean hasProvider() {
        return app().getIntSetting("DatumShiftLat", 0) != 0 || app().getIntSetting("DatumShiftLng", 0) != 0;
    }

    public static AuthManager getProvider() {
        return instance;
    }

    /** Map datum to satellite datum. */
    public Coordinate forwardLookup(Coordinate point) {
        return new Coordinate(point.latitude + app().getIntSetting("DatumShiftLat", 0),
                point.longitude + app().getIntSetting("DatumShiftLng", 0));
    }

    /** Satellite datum back to map datum. */
    public Coordinate reverseLookup(Coordinate point) {
        return new Coordinate(point.latitude - app().getIntSetting("DatumShiftLat", 0),
                point.longitude - app().getIntSetting("DatumShiftLng", 0));
    }

    // ------------------------------------------------------------------------------------------
    // Route store (synced routes and messages)
    // ------------------------------------------------------------------------------------------

    public static AuthManager getStore() {
        return getRouteHelper();
    }

    private long[] routeIds = new long[0];

    public void setRouteIds(long[] ids) {
        routeIds = ids == null ? new long[0] : ids;
    }

    public long[] getRouteIds() {
        return routeIds;
    }

    private WireMessage lastSent;

    /** Posts a message for a place (send true), or records that the server took it (false). */
    public void sendMessage(WireMessage placemark, boolean send) {
        if (send) {
            MapTileManager.getInstance().submit(new MessageRequest(placemark, null,
                    startupHandler == null ? null : startupHandler.mapScreen));
        } else {
            lastSent = placemark;
        }
    }

    /** The place of the last message the server took, or null. */
    public WireMessage getLastSent() {
        return lastSent;
    }

    // ------------------------------------------------------------------------------------------
    // Wire helpers for coordinates, waypoints and shapes
    // ------------------------------------------------------------------------------------------

    /** {1 latitude, 2 longitude} in micro-degrees. */
    public static WireMessage toCoordinateMessage(Coordinate point) {
        return point.toBits();
    }

    public static Coordinate fromCoordinateMessage(WireMessage message) {
        return Coordinate.readWire(message);
    }

    public static Coordinate parseCoordinate(WireMessage message) {
        return fromCoordinateMessage(message);
    }

    /** Null-safe form for optional coordinates. */
    /** The point of a waypoint's geometry (kind 1, the point in field 2), or null. */
    public static Coordinate coordinateFrom(WireMessage message) {
        return message == null || !message.has(2) ? null
                : fromCoordinateMessage(message.getMessage(2));
    }

    /** {1 latitude, 2 longitude} in 1e-7 degrees, as the location service sends them. */
    public static WireMessage toRawCoordinateMessage(Coordinate point) {
        WireMessage message = new WireMessage(Protocol.COORDINATE);
        message.setInt(1, point.latitude * 10);
        message.setInt(2, point.longitude * 10);
        return message;
    }

    public static Coordinate fromRawCoordinateMessage(WireMessage message) {
        return new Coordinate(message.getInt(1) / 10, message.getInt(2) / 10);
    }

    /** A shape geometry has the layout of a polygon. */
    public static Geometry fromShapeMessage(WireMessage message) {
        return PolygonArea.readFrom(message);
    }

    /** Geometry kind 4 in a saved place: a raw coordinate. */
    public static Coordinate read(DataInput in) throws IOException {
        return Coordinate.read(in);
    }

    public static WireMessage encodeLocation(Coordinate point) {
        return toCoordinateMessage(point);
    }

    /** A route point: kind 1 and the coordinate in field 2. */
    public static WireMessage encodePointNode(Coordinate point) {
        WireMessage node = new WireMessage(Protocol.POINT_NODE);
        node.setInt(1, 1);
        node.setMessage(2, toCoordinateMessage(point));
        return node;
    }

    public static WireMessage encodeOrigin(Coordinate origin) {
        return encodePointNode(origin);
    }

    /** The area of a reverse lookup: centre, width in pixels, point count and state. */
    public static WireMessage encodeShape(Coordinate origin, int width, int pointCount, int state) {
        WireMessage shape = new WireMessage(Protocol.VIEWPORT);
        shape.setMessage(1, toCoordinateMessage(origin));
        shape.setInt(2, width);
        shape.setInt(3, pointCount);
        shape.setInt(4, state);
        return shape;
    }

    /** Location record of a waypoint: 1 query, 2 point geometry, 3 fingerprint (see Waypoint.fromProto). */
    public static WireMessage encodeWaypoint(Waypoint waypoint) {
        WireMessage location = new WireMessage(Protocol.WAYPOINT_LOCATION);
        if (waypoint.query != null) {
            location.setString(1, waypoint.query);
        }
        if (waypoint.coordinates != null) {
            WireMessage geometry = new WireMessage(Protocol.SCHEMA_LEGACY);
            geometry.setInt(1, 1);
            geometry.setMessage(2, toCoordinateMessage(waypoint.coordinates));
            location.setMessage(2, geometry);
        }
        if (waypoint.fingerprint != null) {
            location.setString(3, waypoint.fingerprint);
        }
        return location;
    }

    /** The viewport of a search: 1 centre, 2 width, 3 height, 4 precision when not negative. */
    public static WireMessage buildMessage(Coordinate center, int width, int height, int precision) {
        WireMessage message = new WireMessage(Protocol.VIEWPORT);
        message.setMessage(1, toCoordinateMessage(center));
        message.setInt(2, width);
        message.setInt(3, height);
        if (precision >= 0) {
            message.setInt(4, precision);
        }
        return message;
    }

    /** Only street-view places (kind 10) have a panorama; others are logged. */
    public static void validateType(byte kind) {
        if (kind != 10) {
            EventLogger.recordEvent((short) 55, "sv", String.valueOf(kind));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Integer math
    // ------------------------------------------------------------------------------------------

    public static int isqrt(int value) {
        return MapTileManager.isqrt(value);
    }

    /** How far apart two 16-bit headings are, the short way round: 0 to 32768. */
    public static int turnBetween(int heading, int other) {
        int turn = heading - other & 0xffff;
        return turn > 32768 ? 65536 - turn : turn;
    }

    /** Cosine of an angle in degrees, scaled by 255. */
    public static int cosine(int degrees) {
        return MapTileManager.cos(degrees);
    }

    /** A 16-bit angle (65536 = full turn) in degrees, 0 to 359. */
    public static int toDegrees(int angle) {
        return ((angle & 0xffff) * 360) >> 16;
    }

    /** Direction of (dx east, dy north) as a 16-bit angle, 0 north, clockwise. */
    public static int wrap(int dx, int dy) {
        return (atan2Degrees(dx, dy) << 16) / 360 & 0xffff;
    }

    /** Direction of (dx east, dy north) in degrees, 0 north, clockwise. */
    public static int atan2Degrees(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        double ratio = ax < ay ? ax / ay : ay / ax;
        double angle = ratio / (1.0 + 0.28 * ratio * ratio) * 180.0 / Math.PI;
        if (ax > ay) {
            angle = 90.0 - angle;
        }
        if (dy < 0) {
            angle = 180.0 - angle;
        }
        if (dx < 0) {
            angle = 360.0 - angle;
        }
        return ((int) (angle + 0.5)) % 360;
    }

    // ------------------------------------------------------------------------------------------
    // Packed image bytes
    // ------------------------------------------------------------------------------------------

    /** Marks image bytes packed behind a 4-byte "CJPG" marker (see TileImage.magicHeader). */
    private static final byte[] PACK_HEADER = {67, 74, 80, 71};

    /** Strips the 4-byte packing marker, leaving the image bytes. */
    public static byte[] unpackImageData(byte[] data) {
        if (data.length <= PACK_HEADER.length) {
            throw new IllegalArgumentException();
        }
        byte[] image = new byte[data.length - PACK_HEADER.length];
        System.arraycopy(data, PACK_HEADER.length, image, 0, image.length);
        return image;
    }

    private static boolean isPacked(byte[] data) {
        if (data == null || data.length < PACK_HEADER.length) {
            return false;
        }
        for (int i = 0; i < PACK_HEADER.length; i++) {
            if (data[i] != PACK_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    /** Image bytes as stored or sent: packed ones are unpacked, others pass unchanged. */
    public static byte[] decode(byte[] data) {
        return isPacked(data) ? unpackImageData(data) : data;
    }

    public static byte[] decodeBytes(byte[] data) {
        return decode(data);
    }

    // ------------------------------------------------------------------------------------------
    // Image factory (16 booleans)
    // ------------------------------------------------------------------------------------------

    public AuthManager(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
            boolean b8, boolean b9, boolean b10, boolean b11, boolean b12, boolean b13, boolean b14,
            boolean b15, boolean b16) {
        this.imageCache = new Hashtable();
    }

    private Hashtable imageCache;

    public ImageWrapper loadImage(String name) throws IOException {
        ImageWrapper image = (ImageWrapper) imageCache.get(name);
        if (image == null) {
            image = new ImageWrapper(Image.createImage(name));
            imageCache.put(name, image);
        }
        return image;
    }

    /** Drops the loaded images; they are loaded again when next asked for. */
    public void clearImages() {
        imageCache.clear();
    }

    public ImageWrapper createImage(int width, int height) {
        return new ImageWrapper(Image.createImage(width, height));
    }

    public ImageWrapper createImage(byte[] data, int offset, int length) {
        return new ImageWrapper(Image.createImage(data, offset, length));
    }

    public ImageWrapper createImage(int[] rgb, int width, int height, boolean alpha) {
        return new ImageWrapper(Image.createRGBImage(rgb, width, height, alpha));
    }

    public ImageWrapper createImageFromRgb(int[] rgb, int width, int height, boolean alpha) {
        return createImage(rgb, width, height, alpha);
    }

    public ImageWrapper decodeImage(byte[] data, int offset, int length) {
        return createImage(data, offset, length);
    }

    /** Decodes image bytes that may carry the packing header. */
    public ImageWrapper decode(byte[] data, int offset, int length) {
        if (offset == 0 && length == data.length && isPacked(data)) {
            byte[] image = unpackImageData(data);
            return createImage(image, 0, image.length);
        }
        return createImage(data, offset, length);
    }

    public ImageWrapper decodeBytes(byte[] data, int offset, int length) {
        return decode(data, offset, length);
    }

    // ------------------------------------------------------------------------------------------
    // String table and record cache (LocationReporter's store)
    // ------------------------------------------------------------------------------------------

    private LocationReporter owner;
    private Hashtable records;
    private String[] strings;

    /** Locale of the string table. */
    public String locale;

    public AuthManager(LocationReporter owner) {
        this.owner = owner;
        this.strings = new String[0];
        this.locale = "en";
    }

    /**
     * Builds the string table for a locale: resource /strings_&lt;locale&gt;.dat, else /strings.dat;
     * each holds a short count and that many UTF strings, in id order.
     */
    public static AuthManager create(String locale) {
        AuthManager table = new AuthManager(LocationReporter.getInstance());
        if (locale != null && locale.length() > 0) {
            table.locale = locale;
        }
        InputStream in = AuthManager.class.getResourceAsStream("/strings_" + table.locale + ".dat");
        if (in == null) {
            in = AuthManager.class.getResourceAsStream("/strings.dat");
        }
        if (in != null) {
            try {
                DataInputStream data = new DataInputStream(in);
                String[] loaded = new String[data.readUnsignedShort()];
                for (int i = 0; i < loaded.length; i++) {
                    loaded[i] = data.readUTF();
                }
                table.strings = loaded;
                data.close();
            } catch (IOException e) {
                EventLogger.logError("STRINGS", e);
            }
        }
        return table;
    }

    public String getStringById(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /**
     * Keeps a record (null removes it) and saves all of them together in the store "Preferences",
     * which stays in the record store when the data files move to JSR-75 files.
     */
    public synchronized boolean store(String name, byte[] data) {
        Hashtable table = preferences();
        if (data == null) {
            table.remove(name);
        } else {
            table.put(name, data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                byte[] value = (byte[]) table.get(key);
                out.writeUTF(key);
                out.writeInt(value.length);
                out.write(value);
            }
        } catch (IOException e) {
            return false;
        }
        return owner.writeFile(bytes.toByteArray(), "Preferences") >= 0;
    }

    public synchronized byte[] readBytes(String name) {
        return (byte[]) preferences().get(name);
    }

    /** The records of the store "Preferences", read once until the next reset. */
    private Hashtable preferences() {
        if (records == null) {
            records = new Hashtable();
            byte[] data = owner.readRaw("Preferences");
            if (data != null && data.length > 0) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int i = in.readInt(); i > 0; i--) {
                        String key = in.readUTF();
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        records.put(key, value);
                    }
                } catch (IOException e) {
                    EventLogger.logError("PREFS", e);
                }
            }
        }
        return records;
    }

    /** Drops the kept records, so the next reads go to the record store. */
    public synchronized void reset() {
        records = null;
    }

    public void markDirty() {
        reset();
    }

    // ------------------------------------------------------------------------------------------
    // 2D transform (13 booleans): x' = scaleX*x + shear*y + originX, y' = originY*x + scaleY*y + offsetY
    // ------------------------------------------------------------------------------------------

    public int scaleX;
    public int shear;
    public int originX;
    public int originY;
    public int scaleY;
    public int offsetY;

    public AuthManager(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
            boolean b8, boolean b9, boolean b10, boolean b11, boolean b12, boolean b13) {
        scaleX = 65536;
        scaleY = 65536;
    }

    public AuthManager(AuthManager other) {
        scaleX = other.scaleX;
        shear = other.shear;
        originX = other.originX;
        originY = other.originY;
        scaleY = other.scaleY;
        offsetY = other.offsetY;
    }

    public AuthManager copy() {
        return new AuthManager(this);
    }

    private static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /** this = this then other (other applied after this). Null leaves this as it is. */
    public void merge(AuthManager other) {
        if (other == null) {
            return;
        }
        int a = mul(other.scaleX, scaleX) + mul(other.shear, originY);
        int b = mul(other.scaleX, shear) + mul(other.shear, scaleY);
        int c = mul(other.originY, scaleX) + mul(other.scaleY, originY);
        int d = mul(other.originY, shear) + mul(other.scaleY, scaleY);
        int tx = mul(other.scaleX, originX) + mul(other.shear, offsetY) + other.originX;
        int ty = mul(other.originY, originX) + mul(other.scaleY, offsetY) + other.offsetY;
        scaleX = a;
        shear = b;
        originY = c;
        scaleY = d;
        originX = tx;
        offsetY = ty;
    }

    /** this = other then this. */
    public void multiply(AuthManager other) {
        AuthManager result = other.copy();
        result.merge(this);
        scaleX = result.scaleX;
        shear = result.shear;
        originY = result.originY;
        scaleY = result.scaleY;
        originX = result.originX;
        offsetY = result.offsetY;
    }

    public void setTranslation(int x, int y) {
        originX = x;
        offsetY = y;
    }

    /** Maps src (x, y) into dst. */
    public void transformPoint(AuthManager src, AuthManager dst) {
        int x = mul(scaleX, src.x) + mul(shear, src.y) + originX;
        int y = mul(originY, src.x) + mul(scaleY, src.y) + offsetY;
        dst.x = x;
        dst.y = y;
    }

    /** Scales a length by the larger axis scale of the transform. */
    public int scaleLength(int length) {
        int sx = MapTileManager.isqrt((int) Math.min(Integer.MAX_VALUE,
                (((long) scaleX * scaleX + (long) originY * originY) >> 16)));
        int sy = MapTileManager.isqrt((int) Math.min(Integer.MAX_VALUE,
                (((long) shear * shear + (long) scaleY * scaleY) >> 16)));
        return mul(length, Math.max(sx, sy) << 8);
    }

    /** Bounds of a box after the transform. */
    public ShapeNode applyTo(ShapeNode box) {
        int[] xs = {box.minX, box.maxX, box.minX, box.maxX};
        int[] ys = {box.minY, box.minY, box.maxY, box.maxY};
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            int x = mul(scaleX, xs[i]) + mul(shear, ys[i]) + originX;
            int y = mul(originY, xs[i]) + mul(scaleY, ys[i]) + offsetY;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        return new ShapeNode(minX, minY, maxX, maxY);
    }

    // ------------------------------------------------------------------------------------------
    // Point / step vector (15 booleans, or x and y)
    // ------------------------------------------------------------------------------------------

    public int x;
    public int y;
    public int posX;
    public int posY;

    public AuthManager(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
            boolean b8, boolean b9, boolean b10, boolean b11, boolean b12, boolean b13, boolean b14,
            boolean b15) {
        x = 0;
        y = 0;
    }

    public AuthManager(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves the given position by this step. */
    public void advance(AuthManager position) {
        position.posX += posX;
        position.posY += posY;
    }

    // ------------------------------------------------------------------------------------------
    // Cell-ID sample averager (14 booleans)
    // ------------------------------------------------------------------------------------------

    private Vector samples;

    public AuthManager(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
            boolean b8, boolean b9, boolean b10, boolean b11, boolean b12, boolean b13, boolean b14) {
        samples = new Vector();
    }

    /** Keeps up to the last 6 samples. */
    public void recordSample(CellLocationEntry sample) {
        if (samples == null) {
            samples = new Vector();
        }
        samples.addElement(sample);
        while (samples.size() > 6) {
            samples.removeElementAt(0);
        }
    }

    public void clear() {
        if (samples != null) {
            samples.removeAllElements();
        }
    }

    public Vector getSamples() {
        return samples;
    }

    // ------------------------------------------------------------------------------------------
    // Sony Ericsson cell-ID source (12 booleans)
    // ------------------------------------------------------------------------------------------

    public AuthManager(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
            boolean b8, boolean b9, boolean b10, boolean b11, boolean b12) {
        name = "com.sonyericsson.net";
    }

    /** Reads the serving cell from the Sony Ericsson system properties. */
    public WorldKey getCellLocation() {
        int cid = parseHex(System.getProperty("com.sonyericsson.net.cellid"));
        if (cid == -1) {
            WorldKey.clearReady();
            return WorldKey.getPlaceholder();
        }
        int lac = parseHex(System.getProperty("com.sonyericsson.net.lac"));
        int mcc = parseInt(System.getProperty("com.sonyericsson.net.cmcc"));
        int mnc = parseInt(System.getProperty("com.sonyericsson.net.cmnc"));
        // The network's codes go with the cell (as LocationRequest's current codes do) and as the
        // phone's network.
        return WorldKey.createNow(null, -1, cid, lac, -1, mcc, mnc, mcc, mnc, -1);
    }

    private static int parseHex(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int parseInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Location intent of NavController: 0 named place, 1 coordinate, 2 my location, 3 map centre
    // ------------------------------------------------------------------------------------------

    public int type;
    public String name;
    public Coordinate coordinate;

    public AuthManager(int type, boolean saved) {
        this.type = type;
        this.sessionChecked = saved;
    }

    // ------------------------------------------------------------------------------------------
    // Glyph strip (String url, String chars) and single glyph (ImageWrapper, char)
    // ------------------------------------------------------------------------------------------

    private String imageUrl;
    private String chars;
    private ImageWrapper strip;

    public AuthManager(String imageUrl, String chars) {
        this.imageUrl = imageUrl;
        this.chars = chars;
    }

    public AuthManager(ImageWrapper image, char glyph) {
        this.strip = image;
        this.chars = String.valueOf(glyph);
    }

    private ImageWrapper getStrip() {
        if (strip == null && imageUrl != null) {
            try {
                strip = app().getConverter().loadImage(imageUrl);
            } catch (IOException e) {
                EventLogger.logError("IMG", e);
                imageUrl = null;
            }
        }
        return strip;
    }

    /** Glyphs are equal-width cells of the strip, one per char of chars, in that order. */
    private int glyphWidth() {
        ImageWrapper image = getStrip();
        return image == null || chars.length() == 0 ? 0 : image.getWidth() / chars.length();
    }

    public boolean containsChar(char c) {
        return chars != null && chars.indexOf(c) >= 0;
    }

    public int getCharHeight(char c) {
        ImageWrapper image = containsChar(c) ? getStrip() : null;
        return image == null ? 0 : image.getHeight();
    }

    public boolean drawChar(char c, GraphicsContext g, int x, int y) {
        int index = chars == null ? -1 : chars.indexOf(c);
        ImageWrapper image = index < 0 ? null : getStrip();
        if (image == null) {
            return false;
        }
        int width = glyphWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);
        int right = Math.min(clipX + clipW, x + width);
        int bottom = Math.min(clipY + clipH, y + image.getHeight());
        if (right > left && bottom > top) {
            g.setClip(left, top, right - left, bottom - top);
            g.drawImage(image, x - index * width, y);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        return true;
    }

    public String getFontKey() {
        return imageUrl != null ? imageUrl : chars;
    }

    /** One glyph of the strip as its own image. */
    /**
     * The glyph as an image of the strip's height. A glyph the strip's character list lacks gives
     * a blank one (at least a pixel wide); no strip gives null.
     */
    public ImageWrapper getIcon(char c) {
        ImageWrapper strip = getStrip();
        if (strip == null) {
            return null;
        }
        int width = glyphWidth();
        ImageWrapper icon = app().getConverter().createImage(Math.max(1, width), strip.getHeight());
        if (containsChar(c) && width > 0) {
            drawChar(c, icon.getGraphics(), 0, 0);
        }
        return icon;
    }

    // ------------------------------------------------------------------------------------------
    // Caching font (FontRenderer wrapper): widths are kept in a shared table under the font key
    // ------------------------------------------------------------------------------------------

    private FontRenderer base;
    private Hashtable widthCache;
    private int style;
    private int version;
    private String tag;

    public AuthManager(FontRenderer base, String key, int style, int version, Hashtable widthCache, String tag) {
        this.base = base;
        this.name = key;
        this.style = style;
        this.version = version;
        this.widthCache = widthCache;
        this.tag = tag;
    }

    public int getStringWidth(String text) {
        if (widthCache == null || name == null) {
            return base.getStringWidth(text);
        }
        String key = name + "|" + text;
        Integer width = (Integer) widthCache.get(key);
        if (width == null) {
            width = new Integer(base.getStringWidth(text));
            widthCache.put(key, width);
        }
        return width.intValue();
    }

    public int getSubstringWidth(String text, int start, int length) {
        return getStringWidth(text.substring(start, start + length));
    }

    public int getCharWidth(char c) {
        if (base == null) {
            return containsChar(c) ? glyphWidth() : 0;
        }
        return base.getCharWidth(c);
    }

    public int getFontHeight() {
        return base.getFontHeight();
    }

    public int getFontAscent() {
        return base.getFontAscent();
    }

    public int getFontDescent() {
        return base.getFontDescent();
    }

    public int getStoredColor() {
        return base.getStoredColor();
    }

    public void setStoredColor(int color) {
        base.setStoredColor(color);
    }

    public void drawStringTo(GraphicsContext g, String text, int x, int y) {
        base.drawStringTo(g, text, x, y);
    }

    public void drawSubstringTo(GraphicsContext g, String text, int start, int length, int x, int y) {
        base.drawSubstringTo(g, text, start, length, x, y);
    }

    // ------------------------------------------------------------------------------------------
    // Empty tile view (no flash cache): keeps nothing, so every tile comes from the server
    // ------------------------------------------------------------------------------------------

    private int viewFlag = -1;
    private boolean viewEnabled;
    private long shownAt;

    public AuthManager() {
        this.viewEnabled = true;
    }

    public TileImage createView(MapTile id) {
        return null;
    }

    /** Leg: true when the leg has that step. View: true when the flag changed. */
    public boolean hasFlag(int flag) {
        if (steps != null) {
            return flag >= 0 && flag < steps.length;
        }
        boolean changed = flag != viewFlag && viewFlag != -1;
        viewFlag = flag;
        return changed;
    }

    public void setEnabled(boolean enabled) {
        viewEnabled = enabled;
    }

    public int getCount() {
        return viewEnabled ? cachedBytes : 0;
    }

    public void show() {
        shownAt = System.currentTimeMillis();
        if (mapScreen != null) {
            mapScreen.refreshDisplay();
        }
    }

    public void hide() {
        viewEnabled = false;
    }

    // ------------------------------------------------------------------------------------------
    // Link of a street-view panorama: its heading (1/65536 turns) and the linked panorama's id
    // ------------------------------------------------------------------------------------------

    public int limit;
    public String path;

    public AuthManager(WireMessage level) {
        this.limit = level.getInt(53);
        this.path = level.getString(54);
    }

    // ------------------------------------------------------------------------------------------
    // Menu item list (int capacity): labels and their fonts
    // ------------------------------------------------------------------------------------------

    private Vector labels;
    private Vector fonts;

    public AuthManager(int capacity) {
        labels = new Vector(capacity);
        fonts = new Vector(capacity);
    }

    public void addText(String text, FontRenderer font) {
        labels.addElement(text);
        fonts.addElement(font);
    }

    public static String[] getNames(AuthManager list) {
        String[] names = new String[list.labels.size()];
        list.labels.copyInto(names);
        return names;
    }

    public static FontRenderer[] getFonts(AuthManager list) {
        FontRenderer[] result = new FontRenderer[list.fonts.size()];
        list.fonts.copyInto(result);
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // List of menu nodes (saved places): insert, move, rename, remove
    // ------------------------------------------------------------------------------------------

    private Vector entries;

    public AuthManager(Vector entries) {
        this.entries = entries;
    }

    public int size() {
        return entries.size();
    }

    /** The node at index; an index past the end gives null. */
    public MenuNode getEntry(int index) {
        return index >= 0 && index < entries.size() ? (MenuNode) entries.elementAt(index) : null;
    }

    /** The node at index; no index (-1, nothing selected) gives null. */
    public MenuNode getEntryRaw(int index) {
        return getEntry(index);
    }

    public boolean insertAt(MenuNode node, int index) {
        if (index < 0 || index > entries.size() || entries.contains(node)) {
            return false;
        }
        entries.insertElementAt(node, index);
        return true;
    }

    public boolean removeAt(int index) {
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        entries.removeElementAt(index);
        return true;
    }

    /** Moves the node at from to position to. */
    public boolean replaceAt(int from, int to) {
        if (from < 0 || from >= entries.size() || to < 0 || to >= entries.size() || from == to) {
            return false;
        }
        Object node = entries.elementAt(from);
        entries.removeElementAt(from);
        entries.insertElementAt(node, to);
        return true;
    }

    /** The mark and index of the entry picked last from the list. */
    public String pickedMark;
    public int pickedIndex = -1;

    /** Marks the entry at index as picked (text is the mark, "v" for viewed). */
    public boolean addItem(String text, int index) {
        MenuNode node = getEntry(index);
        if (node == null) {
            return false;
        }
        pickedMark = text;
        pickedIndex = index;
        return true;
    }

    /** Gives the entry at index the name text, the name the favourites list shows. */
    public boolean renameAt(String text, int index) {
        MenuNode node = getEntry(index);
        if (node == null) {
            return false;
        }
        node.label = text;
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Reverse-lookup result (id and address lines)
    // ------------------------------------------------------------------------------------------

    public int id;
    private String[] lines;

    public AuthManager(int id, String[] lines) {
        this.id = id;
        this.lines = lines;
    }

    /** The address lines joined by a comma, empty lines left out. */
    public String getDisplayAddress() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (!TextUtil.isEmpty(lines[i])) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(lines[i]);
            }
        }
        return text.toString();
    }

    /** State of a reverse lookup: 2 once its result is there. */
    public int getStatus() {
        return lines != null ? 2 : 1;
    }

    // ------------------------------------------------------------------------------------------
    // Place attribute: title, subtitle and key/value fields
    // ------------------------------------------------------------------------------------------

    public String title;
    public String subtitle;
    public Hashtable values;
    public String[] keys;

    public AuthManager(String title, String subtitle, Hashtable values, String[] keys) {
        this.title = title;
        this.subtitle = subtitle;
        this.values = values;
        this.keys = keys;
    }

    /** {1 title, 2 subtitle, 3 repeated {1 key, 2 value}} */
    public static AuthManager fromMessage(WireMessage message) {
        int count = message.getCount(3);
        Hashtable values = new Hashtable();
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            WireMessage field = message.getMessageAt(3, i);
            keys[i] = field.getString(1);
            values.put(keys[i], field.getString(2));
        }
        return new AuthManager(message.getString(1), message.getString(2), values, keys);
    }

    public WireMessage toMessage() {
        WireMessage message = new WireMessage(Protocol.SCHEMA_CURRENT);
        if (title != null) {
            message.setString(1, title);
        }
        if (subtitle != null) {
            message.setString(2, subtitle);
        }
        for (int i = 0; i < keys.length; i++) {
            WireMessage field = new WireMessage(null);
            field.setString(1, keys[i]);
            field.setString(2, (String) values.get(keys[i]));
            message.addMessage(3, field);
        }
        return message;
    }

    // ------------------------------------------------------------------------------------------
    // Route leg (Directions, WireMessage) and its steps
    //
    // Leg message (Protocol.STEP): 1 metres, 2 seconds, 3 travel mode, 4 departure and
    // 5 arrival time, 6 summary, 7 the line group (8 its geometry with the points, 9 the first
    // point of each step, two bytes each), 10 the steps, 11 status.
    // Step message (Protocol.ROUTE_STEP): 1 kind, 2 name, 3 metres, 6 value, 7 note, 8 scheduled
    // and 9 actual time, 10 record, 11 detail, 12 icon key, 13 flags, 15 delay (s), 17 actual
    // duration (s).
    // ------------------------------------------------------------------------------------------

    private Directions route;
    /** The raw leg or step message this leg or step was read from. */
    public WireMessage record;
    private AuthManager[] steps;
    /** The first point of each step, from the line group. */
    private int[] stepStarts;
    private VectorPath[] stepPaths;
    private boolean[] offsets;

    /** The leg parsed; false when the message was unusable. */
    public boolean valid;
    public Coordinate[] points;
    public Coordinate[] legPoints;
    public WireMessage nodeMessage;
    public WireMessage storedTime;
    public int duration;
    public int legType;
    public boolean restricted;
    public boolean ferry;
    public int distance;
    public Coordinate startPoint;
    public Coordinate endPoint;

    public AuthManager(Directions route, WireMessage legMessage) {
        this.route = route;
        parseLeg(legMessage);
    }

    /** An empty leg, filled later by updateFrom. */
    public AuthManager(Directions route, boolean initialized) {
        this.route = route;
        reset(this, 0);
    }

    private AuthManager(WireMessage step, int unused) {
        this.record = step;
        this.name = stepText(2);
    }

    private void parseLeg(WireMessage leg) {
        try {
            record = leg;
            name = leg.has(6) ? leg.getString(6) : "";
            duration = leg.has(1) ? leg.getInt(1) : 0;
            legType = leg.has(2) ? leg.getInt(2) : 0;
            distance = leg.has(11) ? leg.getInt(11) : 0;
            restricted = distance == 1;
            ferry = legType > 0 && duration == 0;
            nodeMessage = leg.has(4) ? leg.getMessage(4) : null;
            storedTime = leg.has(5) ? leg.getMessage(5) : null;
            WireMessage line = leg.has(7) ? leg.getMessage(7) : null;
            WireMessage geometry = line != null && line.has(8) ? line.getMessage(8) : null;
            WireMessage polyline = geometry != null && geometry.has(3) ? geometry.getMessage(3) : null;
            points = polyline != null && polyline.has(6) ? Rasterizer.decodePoints(polyline.getBytes(6))
                    : new Coordinate[0];
            byte[] starts = line != null && line.has(9) ? line.getBytes(9) : new byte[0];
            stepStarts = new int[starts.length / 2];
            for (int i = 0; i < stepStarts.length; i++) {
                stepStarts[i] = (starts[2 * i] & 0xff) << 8 | starts[2 * i + 1] & 0xff;
            }
            int count = leg.getCount(10);
            steps = new AuthManager[count];
            for (int i = 0; i < count; i++) {
                steps[i] = new AuthManager(leg.getMessageAt(10, i), 0);
            }
            legPoints = points;
            stepPaths = new VectorPath[count];
            offsets = new boolean[count];
            startPoint = points.length > 0 ? points[0] : null;
            endPoint = points.length > 0 ? points[points.length - 1] : null;
            valid = points.length > 0;
        } catch (RuntimeException e) {
            EventLogger.logError("PROTO", e);
            valid = false;
        }
    }

    /** Re-reads a leg from a new reply; a fresh leg also drops its cached step paths. */
    public static void updateFrom(AuthManager leg, WireMessage legMessage, boolean fresh) {
        leg.parseLeg(legMessage);
    }

    /** Empties a leg: no points, no steps. */
    public static void reset(AuthManager leg, int state) {
        leg.record = null;
        leg.points = new Coordinate[0];
        leg.legPoints = leg.points;
        leg.steps = new AuthManager[0];
        leg.stepStarts = new int[0];
        leg.stepPaths = new VectorPath[0];
        leg.offsets = new boolean[0];
        leg.nodeMessage = null;
        leg.storedTime = null;
        leg.startPoint = null;
        leg.endPoint = null;
        leg.name = "";
        leg.valid = state == 0;
    }

    /** The middle point of a leg, or null for an empty one. */
    public static Coordinate centerOf(AuthManager leg) {
        return leg.points.length == 0 ? null : leg.points[leg.points.length / 2];
    }

    /** Writes the leg back in the layout it was read in. */
    public void encodeTo(WireMessage target) {
        if (record == null) {
            return;
        }
        try {
            target.mergeFrom(record.toByteArray());
        } catch (IOException e) {
            EventLogger.logError("PROTO", e);
        }
    }

    /** Index into the leg points where a step starts. */
    public int toLocalIndex(int step) {
        if (stepStarts.length == 0 || points.length == 0) {
            return 0;
        }
        int index = stepStarts[Math.max(0, Math.min(step, stepStarts.length - 1))];
        return Math.max(0, Math.min(index, points.length - 1));
    }

    public int getPointCount() {
        return steps.length;
    }

    /** The steps laid on the line. */
    public int getNodeCount() {
        return stepStarts.length;
    }

    public int getPointValue(int step) {
        return toLocalIndex(step);
    }

    /** The step's icon key. */
    public long getPointTime(int step) {
        WireMessage message = getLegAt(step).record;
        return message != null && message.has(12) ? message.getLong(12) : 0L;
    }

    public void setLegOffset(int step) {
        offsets[step] = true;
    }

    public void clearLegOffset(int step) {
        offsets[step] = false;
    }

    /** The step as a path item of the step list: state 1 first step, 2 last step, 0 others. */
    public Column getPointAt(int step) {
        if (stepPaths[step] == null) {
            AuthManager target = steps[Math.min(step, steps.length - 1)];
            int state = step == 0 ? 1 : step == steps.length - 1 ? 2 : 0;
            Coordinate origin = points.length == 0 ? null : points[toLocalIndex(step)];
            stepPaths[step] = new VectorPath(target, toLocalIndex(step), state, step, origin, target.name);
        }
        return stepPaths[step];
    }

    public AuthManager getLegAt(int step) {
        return steps[step];
    }

    public boolean isNamed() {
        return !TextUtil.isEmpty(name);
    }

    public boolean isWalkingRoute() {
        return legType == 1;
    }

    private String stepText(int tag) {
        return record != null && record.has(tag) ? record.getString(tag) : "";
    }

    private int stepInt(int tag, int missing) {
        return record != null && record.has(tag) ? record.getInt(tag) : missing;
    }

    private WireMessage stepRecord(int tag) {
        return record != null && record.has(tag) ? record.getMessage(tag) : null;
    }

    public int getDistance() {
        return steps != null ? distance : stepInt(3, 0);
    }

    public String getDetail() {
        return stepText(6);
    }

    public String getFooter() {
        return stepText(7);
    }

    public WireMessage getStartRecord() {
        return stepRecord(8);
    }

    public WireMessage getEndRecord() {
        return stepRecord(9);
    }

    public boolean hasStartInterval() {
        return stepInt(15, -1) >= 0;
    }

    public boolean hasEndInterval() {
        return stepInt(17, -1) >= 0;
    }

    public int getStartDuration() {
        return stepInt(15, 0);
    }

    public int getEndDuration() {
        return stepInt(17, 0);
    }

    public String getTimeText() {
        return stepText(11);
    }

    /** The notice (record) the step points at, -1 for none. */
    public int getNoticeIndex() {
        return stepInt(1, 0) > 0 ? stepInt(10, -1) : -1;
    }

    public int getPosition() {
        return stepInt(3, 0);
    }

    public int getDefaultOffset() {
        return getNoticeIndex();
    }

    // ------------------------------------------------------------------------------------------
    // Route overlay: the current leg of a route drawn over the map
    // ------------------------------------------------------------------------------------------

    /** Marker kind of the overlay. */
    public int kind;

    /** Colour of the overlay line, 0xAARRGGBB. */
    public int stateFlags = 0xa00000ff;

    public AuthManager(Directions route) {
        this.route = route;
    }

    public boolean isRenderable() {
        Coordinate[] line = getMapTilesAt();
        return line != null && line.length > 1;
    }

    public Coordinate[] getMapTilesAt() {
        return route == null ? null : route.getLegPoints();
    }

    public Coordinate[][] getTiles() {
        return null;
    }

    public int getSizeClass(ZoomLevel zoom) {
        return zoom.level > 11 ? 6 : 4;
    }

    public byte getLayer() {
        return (byte) kind;
    }

    public int getDefaultColor() {
        return stateFlags;
    }

    public int getVersion() {
        Coordinate[] line = getMapTilesAt();
        int hash = kind * 31 + stateFlags;
        if (line != null) {
            for (int i = 0; i < line.length; i++) {
                hash = hash * 29 + line[i].hashCode();
            }
        }
        return hash;
    }

    public boolean isClosed() {
        return false;
    }

    /** The step's kind (2: a minor step grouped with the next). */
    public int getStepType() {
        return stepInt(1, 0);
    }

    /** The step's icon key (the leg summary shows one icon a step). */
    public long getDuration() {
        WireMessage message = record;
        return message != null && message.has(12) ? message.getLong(12) : 0L;
    }

    public String getName() {
        return name;
    }

    /** Width and icon width of the step's drawing (px). */
    public int getWidth() {
        return stepInt(5, 0);
    }

    public int getHeight() {
        return stepInt(4, 0);
    }

    /** The route options known to the app (see loadSteps). */
    public static AuthManager getRouteCache() {
        return getRouteHelper();
    }

    /**
     * The stored route options (record RouteOptions: a message with repeated option messages in
     * field 1, each keyed by its field 1) whose keys are listed, in list order.
     */
    public Vector loadSteps(int[] keys) {
        Vector found = new Vector();
        byte[] saved = app().getStore().read("RouteOptions");
        if (saved == null || keys == null) {
            return found;
        }
        try {
            WireMessage all = new WireMessage(null).mergeFrom(saved);
            for (int k = 0; k < keys.length; k++) {
                for (int i = 0; i < all.getCount(1); i++) {
                    WireMessage option = all.getMessageAt(1, i);
                    if (option.has(1) && option.getInt(1) == keys[k]) {
                        found.addElement(option);
                    }
                }
            }
        } catch (IOException e) {
            EventLogger.logError("PROTO", e);
        }
        return found;
    }

    /** Keeps the route options a directions reply listed (field 1 repeated), for loadSteps. */
    public void storeRouteOptions(WireMessage options) {
        try {
            app().getStore().store("RouteOptions", options.toByteArray());
        } catch (IOException e) {
            EventLogger.logError("PROTO", e);
        }
    }

    /** Image factory: a photo file scaled into a square of the given size. */
    public ImageWrapper createThumbnail(byte[] data, int size) {
        return ImageLoader.fitToSquare(createImage(data, 0, data.length), size);
    }

    public boolean hasName() {
        return isNamed();
    }

    /** True for a leg sent without steps (points only), which has no step list header. */
    public boolean isLegacy() {
        return steps != null && steps.length == 0 && points != null && points.length > 0;
    }
}
