package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Merged helper, one role per constructor (the boolean-only constructors tell the roles apart by
 * their argument count): the saved app configuration with its feature flags (4), the device
 * image store (16), a 16.16 fixed-point affine matrix (13) and point (15), the RMS record store
 * and locale string table, a route leg and its stops, a place section, a text box of lines, a
 * wrapping font, an icon glyph strip, a tree child list, a street-view link, a search location
 * choice and the geometry and protocol helpers for coordinates and waypoints.
 */
public class FixedVector implements Region, CanvasFont, GlyphFont, HasStyle, ListItem {

  /** Fixed-point one. */
  private static final int ONE = 65536;

  // Config flag bits: a set bit turns the feature off.
  private static final int FLAG_NO_DRIVING = 1;
  private static final int FLAG_NO_SATELLITE = 2;
  private static final int FLAG_NO_TRAFFIC = 3;
  private static final int FLAG_SECONDARY = 4;
  private static final int FLAG_NEARBY = 5;
  private static final int FLAG_TRANSIT = 6;
  private static final int FLAG_WALKING = 7;
  private static final int FLAG_DEPART_TIME = 8;
  private static final int FLAG_SIMPLE = 9;
  private static final int FLAG_NAVIGATION = 10;
  private static final int FLAG_REVIEWS = 11;
  private static final int FLAG_TEST_VERSION = 12;
  private static final int FLAG_STREET_VIEW = 13;

  private static FixedVector current;
  private static FixedVector shared;
  private static Hashtable authTokens = new Hashtable();
  private static boolean flipped;
  private static boolean external;
  private static int externalMode;
  private static long lastTouch;
  /** Extra metres added to a corrected location's accuracy. */
  public static int accuracyPenalty = 25;

  // ** config **
  private long flags;
  private long locationKey = -1;
  private String deviceId;
  private int limit;
  private int spacing;
  public int usedBytes;
  public int freeBytes;
  public int hits;
  public int misses;
  public int[] intData;
  public boolean restore;
  private boolean stopped;
  private Controller controller;
  private GameImage splashImage;
  private Vector routeOptions;

  // ** matrix and point **
  public int m00;
  public int m01;
  public int m02;
  public int m10;
  public int m11;
  public int m12;
  public int scaleX;
  public int scaleY;
  public int diagonalX;
  public int diagonalY;
  public int x;
  public int y;

  // ** record store and locale table **
  private LocationReporter owner;
  private Hashtable strings;
  public String localeName;
  private Hashtable pending;

  // ** route leg **
  private Route route;
  public Coordinate[] coordinates;
  public Coordinate[] coordinates2;
  public ProtoMessage metadata;
  public ProtoMessage timeInfo;
  public int length;
  public int duration;
  public int status;
  public boolean closed;
  public boolean hidden;
  public boolean valid;
  public boolean active;
  public int start;
  public String summary;
  public Coordinate firstCoord;
  public Coordinate lastCoord;
  private int[] stepIndices;
  private String[] stepLabels;
  private VectorShape[] stepShapes;
  /** The raw message of a step. */
  public ProtoMessage fields;
  private long[] longValues;
  private FixedVector[] stops;
  private int cursor;
  private boolean simulator;
  private String alternate;

  // ** stop (a sub-leg) **
  public String name;
  public String value;
  private String note;
  private String detail;
  private int distance;
  private int kindCode;
  private long time;
  private int width;
  private int iconWidth;
  private int delay;
  private int actualDuration;
  private ProtoMessage scheduledTime;
  private ProtoMessage actualTime;
  private int recordIndex;
  private String placeRef;
  /** The id of the street view panorama at the step's point (100), or null for none. */
  private String panorama;
  private boolean endPlace;

  // ** place section / list row **
  public String title;
  public Hashtable attributes;
  public String[] keys;
  public int displayMode;
  public int sortKey;
  private Object model;

  // ** text box **
  private Vector lines;
  private Vector lineFonts;

  // ** wrapping font **
  private CanvasFont font;
  private String fontKey;
  private int fontId;
  private int tileId;
  private Hashtable fontCache;
  private int color;

  // ** glyph strip **
  private String imagePath;
  private String glyphs;
  private GameImage image;

  // ** tree child list **
  private Vector children;

  // ** search location choice and link **
  public int kind;
  public int type;
  public Coordinate coordinate;
  private int yaw;

  // ** multi-point geometry **
  private Coordinate[] points;

  /** The saved configuration: flags, session key and network statistics from the store. */
  public FixedVector(boolean a, boolean b, boolean c, boolean d) {
    byte[] data = LocationReporter.getInstance().getStorage().readFile("Config");
    if (data != null) {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        flags = in.readLong();
        locationKey = in.readLong();
        limit = in.readInt();
        spacing = in.readInt();
        int count = in.readInt();
        intData = new int[count];
        for (int i = 0; i < count; i++) {
          intData[i] = in.readInt();
        }
      } catch (IOException e) {
        EventLogger.logError("CONFIG", e);
      }
    }
    byte[] manual = LocationReporter.getInstance().getStorage().readFile("ManualLocation");
    deviceId = manual == null ? null : new String(manual);
    // The sign-in tokens kept by the last run (see saveAuthTokens).
    byte[] tokens = LocationReporter.getInstance().getStorage().readFile("AuthTokens");
    try {
      ProtoMessage record = new ProtoMessage(TokenSets.ROOT).mergeFrom(
          tokens == null ? new byte[0] : tokens);
      for (int i = 0; i < record.countValues(2); i++) {
        ProtoMessage set = record.getMessageAt(2, i);
        authTokens.put(set.getString(3), set.getString(4));
      }
    } catch (IOException e) {
      EventLogger.logError("AUTH", e);
    }
  }

  /** The Sony Ericsson cell reader, see getStyle. */
  public FixedVector(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
      boolean g, boolean h, boolean i, boolean j, boolean k, boolean l) {
    this.name = "com.sonyericsson.net.";
  }

  /**
   * The current cell from the Sony Ericsson system properties: cell id and lac in hex, mcc and
   * mnc in decimal. Without a cell id the default key is used.
   */
  public ResourceKey getStyle() {
    int cellId = netProperty("cellid", 16);
    if (cellId == -1) {
      ResourceKey.disableSource();
      return ResourceKey.getDefault();
    }
    int lac = netProperty("lac", 16);
    int mcc = netProperty("cmcc", 10);
    int mnc = netProperty("cmnc", 10);
    return ResourceKey.createNow(null, 3, cellId, lac, -1, mcc, mnc, netProperty("hmcc", 10),
        netProperty("hmnc", 10), -1);
  }

  private int netProperty(String key, int radix) {
    String text = System.getProperty(name + key);
    if (text == null) {
      return -1;
    }
    try {
      return Integer.parseInt(text.trim(), radix);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The identity matrix. */
  public FixedVector(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
      boolean g, boolean h, boolean i, boolean j, boolean k, boolean l, boolean m) {
    m00 = ONE;
    m11 = ONE;
  }

  /** A zero point or vector. */
  public FixedVector(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
      boolean g, boolean h, boolean i, boolean j, boolean k, boolean l, boolean m, boolean n,
      boolean o) {
    m00 = ONE;
    m11 = ONE;
  }

  /** The device image store. */
  public FixedVector(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
      boolean g, boolean h, boolean i, boolean j, boolean k, boolean l, boolean m, boolean n,
      boolean o, boolean p) {
    this.strings = new Hashtable();
  }

  /** A copy of a matrix. */
  public FixedVector(FixedVector matrix) {
    m00 = matrix.m00;
    m01 = matrix.m01;
    m02 = matrix.m02;
    m10 = matrix.m10;
    m11 = matrix.m11;
    m12 = matrix.m12;
  }

  /** A point. */
  public FixedVector(int x, int y) {
    this.x = x;
    this.y = y;
    this.scaleX = x;
    this.scaleY = y;
  }

  /** The RMS record store of the reporter, one record per name. */
  public FixedVector(LocationReporter owner) {
    this.owner = owner;
    this.pending = new Hashtable();
  }

  /** The state snapshot taken when the controller starts. */
  public FixedVector(Controller controller) {
    this.controller = controller;
    FixedVector config = getCurrent();
    this.intData = config == null || config.intData == null ? new int[0] : config.intData;
    this.restore = config != null && config.stopped;
  }

  /** A route leg decoded from its message: 1 summary, 2 points, 3 metres, 4 seconds, ... */
  public FixedVector(Route route, ProtoMessage message) {
    this.route = route;
    updateFromMessage(this, message, true);
  }

  /** An empty leg of the route. */
  public FixedVector(Route route, boolean valid) {
    this.route = route;
    this.valid = valid;
    this.coordinates = new Coordinate[0];
    this.stops = new FixedVector[0];
  }

  /**
   * The child list of a tree node when given the node buffer (a Vector, copied, or null), else
   * the summary row of a directions or trailer model.
   */
  public FixedVector(Object model) {
    if (model == null || model instanceof Vector) {
      this.children = new Vector();
      for (int i = 0; model != null && i < ((Vector) model).size(); i++) {
        children.addElement(((Vector) model).elementAt(i));
      }
    } else {
      this.model = model;
      this.name = model.toString();
    }
  }

  /** A place section: title, value, attributes and their key order. */
  public FixedVector(String title, String value, Hashtable attributes, String[] keys) {
    this.title = title;
    this.value = value;
    this.attributes = attributes;
    this.keys = keys;
  }

  /** A text box with room for the given number of lines. */
  public FixedVector(int capacity) {
    this.lines = new Vector(capacity);
    this.lineFonts = new Vector(capacity);
  }

  /** A search location choice of the given kind (2 my location, 4 none). */
  public FixedVector(int kind, boolean precise) {
    this.kind = kind;
    this.type = kind;
    this.valid = precise;
  }

  /** A name/value pair of a reverse-lookup result. */
  public FixedVector(int kind, String[] pair) {
    this.kind = kind;
    this.name = pair[0];
    this.value = pair[1];
  }

  /** A street-view link: target panorama id, heading in 16-bit turns, label. */
  public FixedVector(String id, int yaw, String label) {
    this.name = id;
    this.yaw = yaw;
    this.title = label;
  }

  /** A font that wraps another, cached by key. */
  public FixedVector(CanvasFont font, String key, int id, int tileId, Hashtable cache, String prefix) {
    this.font = font;
    this.fontKey = key;
    this.fontId = id;
    this.tileId = tileId;
    this.fontCache = cache;
    this.name = prefix;
    if (cache != null && key != null) {
      cache.put(key, this);
    }
  }

  /** A strip of glyph images loaded from the path; glyphs maps chars to frames. */
  public FixedVector(String imagePath, String glyphs) {
    this.imagePath = imagePath;
    this.glyphs = glyphs;
  }

  /** A single glyph drawn with the image. */
  public FixedVector(GameImage image, char glyph) {
    this.image = image;
    this.glyphs = String.valueOf(glyph);
  }

  /** Multi-point geometry (type 4). */
  public FixedVector(Coordinate[] points) {
    this.points = points;
  }

  // ** config **

  public static void setCurrent(FixedVector config) {
    current = config;
  }

  public static FixedVector getCurrent() {
    return current;
  }

  public static FixedVector getInstance() {
    return current;
  }

  public static FixedVector getConfig() {
    return current;
  }

  public static FixedVector getSettings() {
    return current;
  }

  public static FixedVector getDefaultStore() {
    return current;
  }

  public static FixedVector getStore() {
    return current;
  }

  public static FixedVector getDeviceStore() {
    return LocationReporter.getInstance().getDeviceStore();
  }

  public long getLocationKey() {
    return locationKey;
  }

  public void setLocationKey(long key) {
    locationKey = key;
  }

  /** The fixed "latitude,longitude" location set for testing, or null. */
  public String getDeviceId() {
    return deviceId;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public void setFlags(long flags) {
    this.flags = flags;
  }

  public boolean testFlag(int flag) {
    if (stops != null) {
      return flag >= 0 && flag < stops.length && stops[flag].valid;
    }
    return (flags & (1L << flag)) != 0;
  }

  /** True while no state of an earlier session was restored. */
  public boolean isEmpty() {
    return intData == null || intData.length == 0;
  }

  public void clear() {
    intData = new int[0];
    usedBytes = 0;
    freeBytes = 0;
    hits = 0;
    misses = 0;
  }

  /** Writes the configuration back to the store. */
  public void stop() {
    stopped = true;
    save();
  }

  private void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(flags);
      out.writeLong(AppState.getCurrent() != null ? AppState.getCurrent().getSessionId()
          : locationKey);
      out.writeInt(limit);
      out.writeInt(spacing);
      int[] data = intData == null ? new int[0] : intData;
      out.writeInt(data.length);
      for (int i = 0; i < data.length; i++) {
        out.writeInt(data[i]);
      }
      LocationReporter.getInstance().getStorage().writeFile("Config", bytes.toByteArray());
    } catch (IOException e) {
      EventLogger.logError("CONFIG", e);
    }
  }

  /** Drops the saved session state, keeping the flags. */
  public static void clearState() {
    if (current != null) {
      current.intData = new int[0];
      current.save();
    }
  }

  public static void restoreState(int[] data) {
    if (current != null) {
      current.intData = data;
    }
  }

  public boolean isTestVersion() {
    return testFlag(FLAG_TEST_VERSION);
  }

  public boolean isSplashAvailable() {
    return getSplashImage() != null;
  }

  /** The optional splash footer, stored as "SplashImage". */
  public GameImage getSplashImage() {
    if (splashImage == null) {
      byte[] data = LocationReporter.getInstance().getStorage().readFile("SplashImage");
      if (data != null) {
        splashImage = getDeviceStore().createImage(data, 0, data.length);
      }
    }
    return splashImage;
  }

  /** Whether the feature is on: a config flag bit set means off. */
  private static boolean feature(int flag) {
    return current == null || !current.testFlag(flag);
  }

  private static boolean option(int flag) {
    return current != null && current.testFlag(flag);
  }

  public static boolean supportsDrivingDirections() {
    return feature(FLAG_NO_DRIVING);
  }

  public static boolean hasSatellite() {
    return feature(FLAG_NO_SATELLITE);
  }

  public static boolean isTrafficAvailable() {
    return feature(FLAG_NO_TRAFFIC);
  }

  /** The directions item of the main menu: on unless the config turns it off. */
  public static boolean isSecondaryEnabled() {
    return feature(FLAG_SECONDARY);
  }

  /** The map/satellite layer item of the main menu: offered where satellite is on. */
  public static boolean hasNearbyItems() {
    return hasSatellite();
  }

  public static boolean supportsFlagOne() {
    return feature(FLAG_TRANSIT);
  }

  public static boolean supportsFlagTwo() {
    return feature(FLAG_WALKING);
  }

  public static boolean supportsFlagFour() {
    return feature(FLAG_DEPART_TIME);
  }

  public static boolean isSimpleMode() {
    return option(FLAG_SIMPLE);
  }

  public static boolean isNavigationActive() {
    return option(FLAG_NAVIGATION);
  }

  public static boolean isTrue() {
    return feature(FLAG_SIMPLE);
  }

  public static boolean hasFeature() {
    return feature(FLAG_NAVIGATION);
  }

  public static boolean isSupported() {
    return feature(FLAG_STREET_VIEW);
  }

  /** Reviews shown in place details; also whether the splash footer of the store exists. */
  public static boolean isAvailable() {
    return feature(FLAG_REVIEWS);
  }

  public boolean isEnabled() {
    return !stopped;
  }

  /** Milliseconds between location reports: the default, or the auto-rescan period. */
  public static long getRetryDelay(boolean defaultPeriod) {
    int[] data = current == null ? null : current.intData;
    if (data != null && data.length >= 2) {
      return defaultPeriod ? data[0] : data[1];
    }
    return defaultPeriod ? 5L * 60 * 1000 : 20L * 60 * 1000;
  }

  public static int getScreenWidth() {
    return Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent() == null
        ? 0 : Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent().getWidth();
  }

  public static int getScreenHeight() {
    return Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent() == null
        ? 0 : Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent().getHeight();
  }

  /** The active store shown on the diagnostics page. */
  /** The directions options the server offers (field 1 id, 2 label, 3 type, 7 default). */
  public static FixedVector getRouteStore() {
    return current;
  }

  public void setRouteOptions(Vector options) {
    routeOptions = options;
  }

  /** The offered options whose ids are listed, in offer order. */
  public Vector filterByIds(int[] ids) {
    Vector result = new Vector();
    for (int i = 0; routeOptions != null && i < routeOptions.size(); i++) {
      ProtoMessage option = (ProtoMessage) routeOptions.elementAt(i);
      for (int j = 0; j < ids.length; j++) {
        if (option.getInt(1) == ids[j]) {
          result.addElement(option);
          break;
        }
      }
    }
    return result;
  }

  public static FixedVector getActive() {
    return current;
  }

  public GameImage getImage() {
    return image != null ? image : splashImage;
  }

  public String getServerUrl() {
    return LocationReporter.getInstance().getAppProperty("ServerURL");
  }

  public static FixedVector getDisplay() {
    return current;
  }

  /** Brings the main canvas of the snapshot's controller back. */
  public void show() {
    if (controller != null) {
      controller.showScreen();
    }
  }

  // ** shared location correction **

  public static FixedVector getSharedInstance() {
    if (shared == null) {
      shared = new FixedVector(new Coordinate[0]);
    }
    return shared;
  }

  public static FixedVector getSharedState() {
    return getSharedInstance();
  }

  public static FixedVector getDefaults() {
    return getSharedInstance();
  }

  public boolean containsLocation(Coordinate location) {
    for (int i = 0; points != null && i < points.length; i++) {
      if (points[i].equals(location)) {
        return true;
      }
    }
    return false;
  }

  /** The nearest known point to the location, or the location itself. */
  public Coordinate correctLocation(Coordinate location) {
    if (location == null || points == null || points.length == 0) {
      return location;
    }
    Coordinate best = points[0];
    for (int i = 1; i < points.length; i++) {
      if (points[i].approxDistance(location) < best.approxDistance(location)) {
        best = points[i];
      }
    }
    return best;
  }

  // ** auth tokens **

  public static String getAuthToken(String service) {
    return (String) authTokens.get(service);
  }

  public static void clearAuthTokens() {
    authTokens.clear();
    saveAuthTokens();
  }

  /** Keeps the tokens for the next start: the record "AuthTokens", a TokenSets message with a
   *  TOKENS group (3 the service, 4 its token) a token. */
  private static void saveAuthTokens() {
    ProtoMessage record = new ProtoMessage(TokenSets.ROOT);
    for (java.util.Enumeration services = authTokens.keys(); services.hasMoreElements();) {
      String service = (String) services.nextElement();
      ProtoMessage set = record.getSubMessage(2);
      set.setString(3, service);
      set.setString(4, (String) authTokens.get(service));
      record.addMessage(2, set);
    }
    try {
      LocationReporter.getInstance().getStorage().writeFile("AuthTokens", record.toByteArray());
    } catch (IOException e) {
      EventLogger.logError("AUTH", e);
    }
  }

  /**
   * Signs in for the service at the login address of the app property "LoginURL"; the token of
   * the reply is kept for the service and the session manager is told when the reply is in. The
   * answer to a captcha the service asked for and its token go with the form when given; a reply
   * that asks for a captcha ("Error=CaptchaRequired", "CaptchaToken=") hands the session its token.
   */
  public static void requestLogin(String user, String password, String source, String service,
      SessionManager session, String accountType, String captcha, String captchaToken) {
    String[][] params = {{"user", user}, {"password", password}, {"source", source},
        {"service", service}, {"accountType", accountType}, {"captcha", captcha},
        {"captchatoken", captchaToken}};
    // The form goes as the body of the post (application/x-www-form-urlencoded).
    StringBuffer form = new StringBuffer();
    for (int i = 0; i < params.length; i++) {
      if (params[i][1] != null) {
        form.append(form.length() == 0 ? "" : "&").append(params[i][0]).append('=')
            .append(Place.urlEncode(params[i][1]));
      }
    }
    HttpRequestTask.startRequest(LocationReporter.getInstance().getAppProperty("LoginURL"),
        null, form.toString().getBytes(), service, new LoginReply(session, service));
  }

  /** Stores the "Auth" token of a login reply ("Key=Value" lines) and completes the session. */
  private static final class LoginReply implements ResponseHandler {
    private final SessionManager session;
    private final String service;

    LoginReply(SessionManager session, String service) {
      this.session = session;
      this.service = service;
    }

    public void onMessage(String requestId, SyncRecord reply) {
      byte[] data = reply.getData();
      String captchaToken = null;
      boolean captchaRequired = false;
      if (data != null) {
        String[] lines = StringUtil.split(new String(data), '\n');
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].startsWith("Auth=")) {
            putAuthToken(service, lines[i].substring(5).trim());
          } else if (lines[i].trim().equals("Error=CaptchaRequired")) {
            captchaRequired = true;
          } else if (lines[i].startsWith("CaptchaToken=")) {
            captchaToken = lines[i].substring(13).trim();
          }
        }
      }
      if (captchaRequired && captchaToken != null) {
        session.requestCaptcha(captchaToken);
      }
      session.completeSession();
    }

    public void onError(String requestId) {
      session.completeSession();
    }
  }

  public static void putAuthToken(String service, String token) {
    if (token == null) {
      authTokens.remove(service);
    } else {
      authTokens.put(service, token);
    }
    saveAuthTokens();
  }

  // ** timing and logging **

  public static void logEvent(int depth, String kind) {
    EventLogger.appendEvent((short) 22, kind, String.valueOf(depth));
  }

  public static void resetAll(TimingRecord a, TimingRecord b, TimingRecord c, TimingRecord d,
      TimingRecord e, TimingRecord f) {
    a.reset();
    b.reset();
    c.reset();
    d.reset();
    e.reset();
    f.reset();
  }

  public static void record(String tag, int a, int b, int c, int d, int e, String extra) {
    EventLogger.appendEvent((short) 22, tag, a + "," + b + "," + c + "," + d + "," + e
        + (extra == null ? "" : "," + extra));
  }

  public static void reportTraffic(String category, int state, int stateTime, int totalTime,
      int blockId, int readTime, String saveStatus) {
    EventLogger.appendEvent((short) 26, category, state + "," + stateTime + "," + totalTime + ","
        + blockId + "," + readTime + "," + saveStatus);
  }

  public static void touchTimer() {
    lastTouch = System.currentTimeMillis();
  }

  public static long getLastTouch() {
    return lastTouch;
  }

  public static void setFlipState(boolean flip) {
    flipped = flip;
  }

  public static boolean isFlipped() {
    return flipped;
  }

  public static void setMode(boolean externalView, int mode) {
    external = externalView;
    externalMode = mode;
  }

  /** The mode for the next street-view load, from a place type. */
  public static void setMode(int mode) {
    externalMode = mode;
  }

  public static int getMode() {
    return external ? externalMode : 0;
  }

  /** Frame of the 8-frame pointer strip for a 16-bit heading. */
  public static int getPointerFrame(int rotation) {
    return ((rotation & 0xffff) + 4096) / 8192 % 8;
  }

  /** Heading in 16-bit turns of a 16-bit angle difference, mapped to -32768..32767. */
  public static int toAngle(int angle) {
    angle &= 0xffff;
    return angle >= 32768 ? angle - 65536 : angle;
  }

  /** Bearing in 16-bit turns from the longitude and latitude differences. */
  public static int wrapAngle(int dLongitude, int dLatitude) {
    if (dLongitude == 0 && dLatitude == 0) {
      return 0;
    }
    double turns = ProjectionTable.atan2(dLongitude, dLatitude) / (2 * Math.PI);
    return (int) (turns * 65536) & 0xffff;
  }

  public static int wrapToRange(int dLongitude, int dLatitude) {
    return wrapAngle(dLongitude, dLatitude);
  }

  /** Degrees to the fixed 16.16 form. */
  public static int toFixed(int value) {
    return value << 16;
  }

  public static void flushCache() {
    if (current != null) {
      current.hits = 0;
      current.misses = 0;
    }
  }

  public static void clearAll() {
    flushCache();
    shared = null;
  }

  public static void notifyParent() {
    if (current != null) {
      current.show();
    }
  }

  // ** byte decoding **

  /** Base64 decoding. */
  public static byte[] decode(byte[] data) {
    if (data == null) {
      return new byte[0];
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
    int bits = 0;
    int count = 0;
    for (int i = 0; i < data.length; i++) {
      int c = data[i];
      int v;
      if (c >= 'A' && c <= 'Z') {
        v = c - 'A';
      } else if (c >= 'a' && c <= 'z') {
        v = c - 'a' + 26;
      } else if (c >= '0' && c <= '9') {
        v = c - '0' + 52;
      } else if (c == '+' || c == '-') {
        v = 62;
      } else if (c == '/' || c == '_') {
        v = 63;
      } else {
        continue;
      }
      bits = (bits << 6) | v;
      count += 6;
      if (count >= 8) {
        count -= 8;
        out.write((bits >> count) & 0xff);
      }
    }
    return out.toByteArray();
  }

  /** A photo decoded and fitted into a square of the given size. */
  public GameImage decode(byte[] data, int size) {
    GameImage photo = createImage(data, 0, data.length);
    return photo == null ? null : MapTileLoader.fitImageToSquare(photo, size);
  }

  public static byte[] decodeBytes(byte[] data) {
    return decode(data);
  }

  // ** device image store **

  public GameImage createImage(byte[] data, int offset, int length) {
    try {
      return new GameImage(Image.createImage(data, offset, length));
    } catch (IllegalArgumentException e) {
      misses++;
      return null;
    }
  }

  public GameImage createImage(int width, int height) {
    return new GameImage(Image.createImage(width, height));
  }

  public GameImage createImage(int[] rgb, int width, int height, boolean alpha) {
    return new GameImage(Image.createRGBImage(rgb, width, height, alpha));
  }

  public GameImage createEmptyImage(int width, int height) {
    return createImage(Math.max(1, width), Math.max(1, height));
  }

  public GameImage placeholderImage(int width, int height) {
    return createEmptyImage(width, height);
  }

  public GameImage decodeImage(byte[] data, int offset, int length) {
    return createImage(data, offset, length);
  }

  public GameImage decodeSprite(byte[] data, int offset, int length) {
    return createImage(data, offset, length);
  }

  /** An image resource as a GameImage, or null when missing. */
  public GameImage decodeBytes(byte[] data, int offset, int length) {
    return createImage(data, offset, length);
  }

  /** Loads an image resource (cached by path); counts hits and misses. */
  public GameImage loadImage(String path) throws IOException {
    GameImage cached = strings == null ? null : (GameImage) strings.get(path);
    if (cached != null) {
      hits++;
      return cached;
    }
    misses++;
    GameImage loaded = new GameImage(Image.createImage(path));
    if (strings != null) {
      strings.put(path, loaded);
    }
    return loaded;
  }

  public boolean hasSoftKeys() {
    return LocationReporter.hasSoftKeys();
  }

  /** The frame of the glyph strip for the char. */
  public GameImage getEntry(char glyph) {
    GameImage strip = getStrip();
    if (strip == null || glyphs == null) {
      return null;
    }
    int index = glyphs.length() <= 1 ? 0 : glyphs.indexOf(glyph);
    if (index < 0) {
      return null;
    }
    int frames = Math.max(1, glyphs.length());
    int frameWidth = strip.getWidth() / frames;
    if (frames == 1) {
      return strip;
    }
    // the frame is copied with its alpha, so transparent icon pixels stay transparent
    int[] pixels = new int[frameWidth * strip.getHeight()];
    strip.readPixels(pixels, 0, frameWidth, index * frameWidth, 0, frameWidth, strip.getHeight());
    return createImage(pixels, frameWidth, strip.getHeight(), true);
  }

  /** Set when the strip could not be loaded: it is not tried (and logged) again on each paint. */
  private boolean stripFailed;

  private GameImage getStrip() {
    if (image == null && imagePath != null && !stripFailed) {
      try {
        image = getDeviceStore().loadImage(imagePath);
      } catch (IOException e) {
        stripFailed = true;
        EventLogger.logError("ICON", e);
      }
    }
    return image;
  }

  // ** record store and locale table **

  /** The locale string table for the locale, read from the "strings_<locale>" resource. */
  public static FixedVector forLocale(String locale) {
    FixedVector table = new FixedVector(0, false);
    table.localeName = locale == null ? "en" : locale;
    table.strings = new Hashtable();
    try {
      java.io.InputStream in = table.getClass().getResourceAsStream("/strings_" + table.localeName);
      if (in != null) {
        DataInputStream data = new DataInputStream(in);
        int count = data.readShort();
        for (int i = 0; i < count; i++) {
          table.strings.put(new Integer(i), data.readUTF());
        }
        data.close();
      }
    } catch (IOException e) {
      EventLogger.logError("LOCALE", e);
    }
    return table;
  }

  public String lookupString(int id) {
    String text = strings == null ? null : (String) strings.get(new Integer(id));
    return text == null ? "" : text;
  }

  /** The record store holding the small records, one table of names and bodies. */
  private static final String PREFERENCES = "Preferences";

  /**
   * Stores the small record under its name in the preferences table (the one record the move
   * to JSR-75 files leaves in the record store); a null body removes it.
   */
  public synchronized boolean writeFile(String recordName, byte[] data) {
    Hashtable table = readTable();
    if (data == null) {
      table.remove(recordName);
      // A record of the name in its own store (an earlier run's, or a chunk) goes too.
      writeRecord(recordName, null);
    } else {
      table.put(recordName, data);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(table.size());
      for (java.util.Enumeration names = table.keys(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        byte[] body = (byte[]) table.get(name);
        out.writeUTF(name);
        out.writeInt(body.length);
        out.write(body);
      }
    } catch (IOException e) {
      return false;
    }
    return writeRecord(PREFERENCES, bytes.toByteArray());
  }

  /**
   * The small record of the name from the preferences table; a name not there is read from its
   * own record store (an earlier run's record, or a chunk), else null.
   */
  public synchronized byte[] readBytes(String recordName) {
    byte[] data = (byte[]) readTable().get(recordName);
    return data != null ? data : readRecord(recordName);
  }

  /** The preferences table as stored: an int count, then per entry a UTF name and its bytes. */
  private Hashtable readTable() {
    Hashtable table = new Hashtable();
    byte[] data = readRecord(PREFERENCES);
    if (data != null) {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
          String name = in.readUTF();
          byte[] body = new byte[in.readInt()];
          in.readFully(body);
          table.put(name, body);
        }
      } catch (IOException e) {
        EventLogger.logError("PREFS", e);
      }
    }
    return table;
  }

  /** Writes the named record store's record; a null body deletes the store. */
  private boolean writeRecord(String recordName, byte[] data) {
    if (data == null) {
      try {
        RecordStore.deleteRecordStore(recordName);
      } catch (RecordStoreException e) {
        return false;
      }
      return true;
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordName, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      return true;
    } catch (RecordStoreException e) {
      return false;
    } finally {
      closeStore(store);
    }
  }

  private byte[] readRecord(String recordName) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordName, false);
      return store.getNumRecords() == 0 ? null : store.getRecord(1);
    } catch (RecordStoreException e) {
      return null;
    } finally {
      closeStore(store);
    }
  }

  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {
        // Already closed.
      }
    }
  }

  /** Writes the records queued with queue. */
  public void commit() {
    if (pending != null) {
      java.util.Enumeration names = pending.keys();
      while (names.hasMoreElements()) {
        String recordName = (String) names.nextElement();
        writeFile(recordName, (byte[]) pending.get(recordName));
      }
      pending.clear();
    }
  }

  public void queue(String recordName, byte[] data) {
    pending.put(recordName, data);
  }

  public void sync() {
    commit();
  }

  // ** matrix **

  private static int mul(int a, int b) {
    return (int) (((long) a * b) >> 16);
  }

  /** this = this * other; null leaves it unchanged. */
  public void concatenate(FixedVector other) {
    if (other == null) {
      return;
    }
    int a00 = mul(m00, other.m00) + mul(m01, other.m10);
    int a01 = mul(m00, other.m01) + mul(m01, other.m11);
    int a02 = mul(m00, other.m02) + mul(m01, other.m12) + m02;
    int a10 = mul(m10, other.m00) + mul(m11, other.m10);
    int a11 = mul(m10, other.m01) + mul(m11, other.m11);
    int a12 = mul(m10, other.m02) + mul(m11, other.m12) + m12;
    m00 = a00;
    m01 = a01;
    m02 = a02;
    m10 = a10;
    m11 = a11;
    m12 = a12;
  }

  public FixedVector invert() {
    FixedVector result = new FixedVector(this);
    long det = ((long) m00 * m11 - (long) m01 * m10) >> 16;
    if (det == 0) {
      return result;
    }
    result.m00 = (int) (((long) m11 << 16) / det);
    result.m01 = (int) (((long) -m01 << 16) / det);
    result.m10 = (int) (((long) -m10 << 16) / det);
    result.m11 = (int) (((long) m00 << 16) / det);
    result.m02 = -(mul(result.m00, m02) + mul(result.m01, m12));
    result.m12 = -(mul(result.m10, m02) + mul(result.m11, m12));
    return result;
  }

  /** Sets the translation. */
  public void lineTo(int x, int y) {
    m02 = x;
    m12 = y;
  }

  /** Transforms src.scaleX/scaleY into dst.scaleX/scaleY. */
  public void transformPoint(FixedVector src, FixedVector dst) {
    int px = src.scaleX;
    int py = src.scaleY;
    dst.scaleX = mul(px, m00) + mul(py, m01) + m02;
    dst.scaleY = mul(px, m10) + mul(py, m11) + m12;
  }

  /** Transforms point.x/y in place. */
  public void applyTo(FixedVector point) {
    int px = point.x;
    int py = point.y;
    point.x = mul(px, m00) + mul(py, m01) + m02;
    point.y = mul(px, m10) + mul(py, m11) + m12;
  }

  /** A length scaled by the matrix's mean axis scale. */
  public int scale(int length) {
    int sx = Math.abs(m00) + Math.abs(m01);
    int sy = Math.abs(m10) + Math.abs(m11);
    return mul(length, (sx + sy) / 2);
  }

  public Shape transformBounds(Shape bounds) {
    int[] xs = {bounds.minX, bounds.maxX, bounds.minX, bounds.maxX};
    int[] ys = {bounds.minY, bounds.minY, bounds.maxY, bounds.maxY};
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int i = 0; i < 4; i++) {
      int tx = mul(xs[i], m00) + mul(ys[i], m01) + m02;
      int ty = mul(xs[i], m10) + mul(ys[i], m11) + m12;
      minX = Math.min(minX, tx);
      minY = Math.min(minY, ty);
      maxX = Math.max(maxX, tx);
      maxY = Math.max(maxY, ty);
    }
    return new Shape(minX, minY, maxX, maxY);
  }

  // ** route leg **

  /**
   * Fills the leg from its message (schema DESCRIPTOR_1175): 1 metres, 2 seconds, 3 travel mode,
   * 4 departure and 5 arrival time, 6 summary, 7 the polyline group (8 geometry, 9 step point
   * offsets as shorts), 10 the steps, 11 status. A leg without points is invalid.
   */
  public static void updateFromMessage(FixedVector leg, ProtoMessage message, boolean reset) {
    if (reset) {
      clearLegData(leg, 0);
    }
    if (message == null) {
      return;
    }
    leg.length = message.hasField(1) ? message.getInt(1) : 0;
    leg.duration = message.hasField(2) ? message.getInt(2) : 0;
    leg.kind = message.hasField(3) ? message.getInt(3) : 0;
    leg.metadata = message.getMessage(4);
    leg.timeInfo = message.getMessage(5);
    leg.summary = message.getString(6);
    ProtoMessage line = message.getMessage(7);
    ProtoMessage geometry = line == null ? null : line.getMessage(8);
    ProtoMessage polyline = geometry == null ? null : geometry.getMessage(3);
    leg.coordinates = polyline == null ? new Coordinate[0] : Codec.decodePoints(polyline.getBytes(6));
    leg.coordinates2 = leg.coordinates;
    byte[] offsets = line == null ? null : line.getBytes(9);
    int steps = message.countValues(10);
    leg.stops = new FixedVector[steps];
    leg.stepLabels = new String[steps];
    for (int i = 0; i < steps; i++) {
      leg.stops[i] = stopFromProto(message.getMessageAt(10, i));
      // A step's label is its panorama id: the step list and its street view link read it so.
      leg.stepLabels[i] = leg.stops[i].panorama;
    }
    int count = offsets == null ? 0 : offsets.length / 2;
    leg.stepIndices = new int[count];
    leg.longValues = new long[count];
    for (int i = 0; i < count; i++) {
      leg.stepIndices[i] = ((offsets[2 * i] & 0xff) << 8) | (offsets[2 * i + 1] & 0xff);
      leg.longValues[i] = i < steps ? leg.stops[i].time : 0;
    }
    leg.status = message.hasField(11) ? message.getInt(11) : 0;
    leg.closed = leg.status == 1;
    leg.hidden = leg.duration > 0 && leg.length == 0;
    leg.valid = leg.coordinates.length > 0;
    if (leg.valid) {
      leg.firstCoord = leg.coordinates[0];
      leg.lastCoord = leg.coordinates[leg.coordinates.length - 1];
    }
    leg.active = true;
    leg.start = 0;
  }

  public static void clearLegData(FixedVector leg, int start) {
    leg.coordinates = new Coordinate[0];
    leg.coordinates2 = leg.coordinates;
    leg.stops = new FixedVector[0];
    leg.stepIndices = new int[0];
    leg.longValues = new long[0];
    leg.summary = null;
    leg.length = 0;
    leg.duration = 0;
    leg.active = false;
    leg.start = start;
    leg.cursor = 0;
    leg.stepShapes = null;
  }

  /** Writes the leg with the tags updateFromMessage reads. */
  public void fillMessage(ProtoMessage message) throws IOException {
    message.setInt(1, length);
    message.setInt(2, duration);
    message.setInt(3, kind);
    if (metadata != null) {
      message.setMessage(4, metadata);
    }
    if (timeInfo != null) {
      message.setMessage(5, timeInfo);
    }
    if (summary != null) {
      message.setString(6, summary);
    }
    ProtoMessage polyline = new ProtoMessage(null);
    polyline.setBytes(6, Codec.encodePoints(coordinates));
    ProtoMessage geometry = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1207);
    geometry.setInt(1, 2);
    geometry.setMessage(3, polyline);
    ProtoMessage line = message.getSubMessage(7);
    line.setMessage(8, geometry);
    int count = stepIndices == null ? 0 : stepIndices.length;
    byte[] offsets = new byte[count * 2];
    for (int i = 0; i < count; i++) {
      offsets[2 * i] = (byte) (stepIndices[i] >> 8);
      offsets[2 * i + 1] = (byte) stepIndices[i];
    }
    line.setBytes(9, offsets);
    message.setMessage(7, line);
    for (int i = 0; stops != null && i < stops.length; i++) {
      message.addMessage(10, stops[i].stopToRecord());
    }
    message.setInt(11, status);
  }

  /** Travel mode of the leg: its field 3. */
  public static int getTravelMode(FixedVector leg) {
    return leg.kind;
  }

  /** Point index where the step starts. */
  public int toIndex(int step) {
    if (stepIndices == null || stepIndices.length == 0) {
      return 0;
    }
    step = Math.max(0, Math.min(step, stepIndices.length - 1));
    return Math.min(stepIndices[step], coordinates.length - 1);
  }

  public int getLegCount() {
    return stops == null ? 0 : stops.length;
  }

  public int getCount() {
    if (stepIndices != null) {
      return stepIndices.length;
    }
    if (children != null) {
      return children.size();
    }
    return points == null ? 0 : points.length;
  }

  /** Points in the step. */
  public int getItemWidth(int step) {
    if (stepIndices == null || step < 0 || step >= stepIndices.length) {
      return 0;
    }
    int end = step + 1 < stepIndices.length ? stepIndices[step + 1] : coordinates.length;
    return end - stepIndices[step];
  }

  public long getLongValue(int step) {
    return longValues == null || step < 0 || step >= longValues.length ? 0 : longValues[step];
  }

  public void advance(int steps) {
    cursor = Math.min(cursor + steps, Math.max(0, getCount() - 1));
  }

  public void rewind(int steps) {
    cursor = Math.max(0, cursor - steps);
  }

  public int getCursor() {
    return cursor;
  }

  /**
   * The step, made once and kept: its data, point count, travel mode, first point's index in the
   * leg's line (its width: the step's street view takes the points beside it), that point and
   * its panorama id.
   */
  public VectorShape getItem(int step) {
    if (stepIndices == null || step < 0 || step >= stepIndices.length) {
      return null;
    }
    if (stepShapes == null || stepShapes.length != stepIndices.length) {
      stepShapes = new VectorShape[stepIndices.length];
    }
    if (stepShapes[step] == null) {
      String label = stepLabels != null && step < stepLabels.length ? stepLabels[step] : null;
      FixedVector data = stops != null && step < stops.length ? stops[step] : this;
      stepShapes[step] = new VectorShape(data, getItemWidth(step), kind, toIndex(step),
          coordinates[toIndex(step)], label);
    }
    return stepShapes[step];
  }

  public FixedVector getLeg(int index) {
    return stops == null || index < 0 || index >= stops.length ? null : stops[index];
  }

  public boolean hasEndPlace() {
    return stops != null && stops.length > 0 && stops[stops.length - 1].endPlace;
  }

  public boolean isSimulator() {
    return simulator;
  }

  public boolean hasAlternate() {
    return alternate != null && alternate.length() > 0;
  }

  public Route getRoute() {
    return route;
  }

  // ** stop **

  /**
   * A step of a leg (schema DESCRIPTOR_1173): 1 kind, 2 name, 3 metres, 4 icon width, 5 width,
   * 6 value, 7 note, 8 scheduled and 9 actual time, 10 record, 11 detail, 12 icon key (kept as
   * time), 13 place text, 14 end place, 15 delay, 17 actual duration, 100 panorama id.
   */
  private static FixedVector stopFromProto(ProtoMessage message) {
    FixedVector stop = new FixedVector(null, null, new Hashtable(), new String[0]);
    stop.kindCode = message.hasField(1) ? message.getInt(1) : 0;
    stop.name = message.getString(2);
    stop.distance = message.hasField(3) ? message.getInt(3) : 0;
    stop.iconWidth = message.hasField(4) ? message.getInt(4) : 0;
    stop.width = message.hasField(5) ? message.getInt(5) : 0;
    stop.value = message.getString(6);
    stop.note = message.getString(7);
    stop.scheduledTime = message.getMessage(8);
    stop.actualTime = message.getMessage(9);
    stop.recordIndex = message.hasField(10) ? message.getInt(10) : 0;
    stop.detail = message.getString(11);
    stop.time = message.hasField(12) ? message.getLong(12) : 0;
    stop.placeRef = message.getString(13);
    stop.panorama = message.getString(100);
    stop.endPlace = message.hasField(14) && message.getBool(14);
    stop.delay = message.hasField(15) ? message.getInt(15) : -1;
    stop.actualDuration = message.hasField(17) ? message.getInt(17) : -1;
    stop.fields = message;
    stop.valid = true;
    return stop;
  }

  /** The message stopFromProto reads. */
  private ProtoMessage stopToRecord() {
    ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1173);
    message.setInt(1, kindCode);
    if (name != null) {
      message.setString(2, name);
    }
    message.setInt(3, distance);
    message.setInt(4, iconWidth);
    message.setInt(5, width);
    if (value != null) {
      message.setString(6, value);
    }
    if (note != null) {
      message.setString(7, note);
    }
    if (scheduledTime != null) {
      message.setMessage(8, scheduledTime);
    }
    if (actualTime != null) {
      message.setMessage(9, actualTime);
    }
    message.setInt(10, recordIndex);
    if (detail != null) {
      message.setString(11, detail);
    }
    message.setLong(12, time);
    if (placeRef != null) {
      message.setString(13, placeRef);
    }
    if (panorama != null) {
      message.setString(100, panorama);
    }
    message.setBool(14, endPlace);
    message.setInt(15, delay);
    message.setInt(17, actualDuration);
    return message;
  }

  /**
   * A place section (the ENHANCED_CONTENT group of a place): 13 title, 14 value, then the
   * attributes as parallel repeated 15 keys and 16 values.
   */
  public static FixedVector fromProto(ProtoMessage message) {
    int count = message.countValues(15);
    FixedVector section = new FixedVector(message.getString(13), message.getString(14),
        new Hashtable(), new String[count]);
    for (int i = 0; i < count; i++) {
      section.keys[i] = message.getStringAt(15, i);
      if (i < message.countValues(16) && section.keys[i] != null) {
        section.attributes.put(section.keys[i], message.getStringAt(16, i));
      }
    }
    section.name = section.title;
    return section;
  }

  /** The place section as fromProto reads it. */
  public ProtoMessage toRecord() {
    ProtoMessage message = new ProtoMessage(null);
    if (title != null) {
      message.setString(13, title);
    }
    if (value != null) {
      message.setString(14, value);
    }
    for (int i = 0; keys != null && i < keys.length; i++) {
      String attribute = attributes == null ? null : (String) attributes.get(keys[i]);
      message.addString(15, keys[i]);
      message.addString(16, attribute == null ? "" : attribute);
    }
    return message;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /** Marker index of the stop, -1 for none. */
  public int getMarker() {
    return kindCode > 0 ? recordIndex : -1;
  }

  public String getNote() {
    return note;
  }

  public String getDetail() {
    return detail;
  }

  public int getDistance() {
    return distance;
  }

  public int getKind() {
    return kindCode;
  }

  public long getTime() {
    return time;
  }

  public int getWidth() {
    return width;
  }

  public int getIconWidth() {
    return iconWidth;
  }

  public ProtoMessage getScheduledTime() {
    return scheduledTime;
  }

  public boolean hasEstimate() {
    return delay >= 0;
  }

  public int getDelay() {
    return delay;
  }

  public ProtoMessage getActualTime() {
    return actualTime;
  }

  public boolean hasActualTime() {
    return actualDuration >= 0;
  }

  public int getActualDuration() {
    return actualDuration;
  }

  public int getRecordIndex() {
    return recordIndex;
  }

  /** The key of the step's icon in the icon cache (see getTime). */
  public long getPlaceRef() {
    return time;
  }

  // ** text box **

  public void addLine(String text, CanvasFont lineFont) {
    lines.addElement(text);
    lineFonts.addElement(lineFont);
  }

  public static String[] getStrings(FixedVector box) {
    String[] result = new String[box.lines.size()];
    box.lines.copyInto(result);
    return result;
  }

  public static CanvasFont[] getFonts(FixedVector box) {
    CanvasFont[] result = new CanvasFont[box.lineFonts.size()];
    box.lineFonts.copyInto(result);
    return result;
  }

  // ** tree child list **

  public int size() {
    return children == null ? 0 : children.size();
  }

  public TreeNode getElement(int index) {
    return index < 0 || index >= size() ? null : (TreeNode) children.elementAt(index);
  }

  public TreeNode getChild(int index) {
    return getElement(index);
  }

  public boolean insertAt(TreeNode node, int index) {
    if (children == null) {
      children = new Vector();
    }
    if (index < 0 || index > children.size()) {
      return false;
    }
    children.insertElementAt(node, index);
    return true;
  }

  /** Removes the child; true when there was one to remove. */
  public boolean isDeletable(int index) {
    if (index < 0 || index >= size()) {
      return false;
    }
    children.removeElementAt(index);
    return true;
  }

  /** Renames the child; true when the list changed. */
  public boolean insertItem(String text, int index) {
    TreeNode node = getElement(index);
    if (node == null) {
      return false;
    }
    node.setText(text);
    return true;
  }

  /** 2 once a leg or step holds its decoded data, else the kind of the entry. */
  /** Moves child from to position to; true when the list changed. */
  public boolean moveTo(int from, int to) {
    if (from < 0 || from >= size() || to < 0 || to >= size() || from == to) {
      return false;
    }
    Object node = children.elementAt(from);
    children.removeElementAt(from);
    children.insertElementAt(node, to);
    return true;
  }

  /** Marks the child at index (the one chosen last) with the value; its name stays. */
  public void replaceValue(String text, int index) {
    if (getElement(index) != null) {
      this.value = text;
      this.recordIndex = index;
    }
  }

  public int getState() {
    return valid && (coordinates != null || fields != null) ? 2 : kind;
  }

  // ** link **

  public int getYaw() {
    return yaw;
  }

  // ** geometry and protocol helpers **

  public Coordinate getBounds() {
    return points == null || points.length == 0 ? coordinate : points[0];
  }

  public Coordinate getCoordinate() {
    return getBounds();
  }

  public int getType() {
    return 4;
  }

  public Coordinate[] getPoints() {
    return points;
  }

  /** A point geometry: 1 latitude, 2 longitude. */
  public static ProtoMessage ofPoint(Coordinate point) {
    return coordinateToProto(point);
  }

  /** Geometry type 4 (schema DESCRIPTOR_1206): 1 latitude, 2 longitude. */
  public static ProtoMessage ofMultiPoint(Coordinate point) {
    ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1206);
    message.setInt(1, point.latitude);
    message.setInt(2, point.longitude);
    return message;
  }

  public static Coordinate readPoint(ProtoMessage message) {
    return Coordinate.readFromBuffer(message);
  }

  public static FixedVector readMultiPoint(ProtoMessage message) {
    return new FixedVector(new Coordinate[] {new Coordinate(message.getInt(1), message.getInt(2))});
  }

  /** Geometry type 5: a single position given by its two values, 1 latitude and 2 longitude. */
  public static FixedVector readPolygon(ProtoMessage message) {
    return new FixedVector(new Coordinate[] {new Coordinate(message.getInt(1), message.getInt(2))});
  }

  /** Stream layout: short count, then latitude/longitude pairs. */
  public static FixedVector readFrom(DataInput in) throws IOException {
    return new FixedVector(Codec.readPoints(in));
  }

  public static ProtoMessage coordinateToProto(Coordinate coordinate) {
    ProtoMessage message = new ProtoMessage(null);
    message.setInt(1, coordinate.latitude);
    message.setInt(2, coordinate.longitude);
    return message;
  }

  public static ProtoMessage coordinateToRecord(Coordinate coordinate) {
    return coordinate.toBuffer();
  }

  /** The point of a geometry message, or null. */
  public static Coordinate parseCoordinate(ProtoMessage geometry) {
    ProtoMessage point = geometry == null ? null : geometry.getMessage(2);
    return point == null ? null : Coordinate.readFromBuffer(point);
  }

  public static Coordinate readCoordinate(ProtoMessage point) {
    return point == null ? null : Coordinate.readFromBuffer(point);
  }

  /** A point geometry (schema DESCRIPTOR_1207): 1 type 1, 2 the point. */
  public static ProtoMessage encodeLocation(Coordinate location) {
    ProtoMessage geometry = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1207);
    geometry.setInt(1, 1);
    geometry.setMessage(2, coordinateToProto(location));
    return geometry;
  }

  /** An area: 1 centre, 2 width, 3 point count, 4 type. */
  public static ProtoMessage encodeArea(Coordinate origin, int width, int pointCount, int type) {
    ProtoMessage message = new ProtoMessage(null);
    message.setMessage(1, coordinateToProto(origin));
    message.setInt(2, width);
    message.setInt(3, pointCount);
    message.setInt(4, type);
    return message;
  }

  /** The viewport of a search: 1 centre, 2 width, 3 height, 4 precision (-1 none). */
  public static ProtoMessage toMessage(Coordinate center, int width, int height, int precision) {
    ProtoMessage message = new ProtoMessage(null);
    if (center != null) {
      message.setMessage(1, coordinateToProto(center));
    }
    message.setInt(2, width);
    message.setInt(3, height);
    if (precision != -1) {
      message.setInt(4, precision);
    }
    return message;
  }

  /** A waypoint (schema DESCRIPTOR_1165): 1 query, 2 point geometry. */
  public static ProtoMessage waypointToProto(Waypoint waypoint) {
    ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1165);
    if (waypoint.query != null) {
      message.setString(1, waypoint.query);
    }
    Coordinate location = waypoint.coordinates;
    if (location != null) {
      message.setMessage(2, encodeLocation(location));
    }
    return message;
  }

  public static ProtoMessage encodeWaypoint(Waypoint waypoint) {
    return waypointToProto(waypoint);
  }

  // ** CanvasFont, delegating to the wrapped font **

  public int getLineHeight() {
    return font.getLineHeight();
  }

  public int getAscent() {
    return font.getAscent();
  }

  public int getDescent() {
    return font.getDescent();
  }

  public int charWidth(char c) {
    return font.charWidth(c);
  }

  public int stringWidth(String s) {
    return font.stringWidth(s);
  }

  public int measureWrapped(String s, int offset, int length) {
    return font.measureWrapped(s, offset, length);
  }

  public void drawStringAligned(GraphicsCanvas canvas, String s, int offset, int length, int x,
      int y) {
    font.setColor(color);
    font.drawStringAligned(canvas, s, offset, length, x, y);
  }

  public void drawString(GraphicsCanvas canvas, String s, int x, int y) {
    font.setColor(color);
    font.drawString(canvas, s, x, y);
  }

  public void setColor(int color) {
    this.color = color;
  }

  // ** GlyphFont **

  public String getFontName() {
    return imagePath != null ? imagePath : fontKey;
  }

  public boolean hasGlyph(char c) {
    return glyphs != null && (glyphs.length() <= 1 ? glyphs.indexOf(c) == 0 : glyphs.indexOf(c) >= 0);
  }

  public int getGlyphWidth(char c) {
    GameImage frame = getEntry(c);
    return frame == null ? 0 : frame.getWidth();
  }

  public int getGlyphAdvance(char c) {
    return getGlyphWidth(c) + 1;
  }

  public boolean paintGlyph(char c, GraphicsCanvas graphics, int x, int y) {
    GameImage frame = getEntry(c);
    if (frame == null) {
      return false;
    }
    graphics.drawImage(frame, x, y - frame.getHeight());
    return true;
  }
}
