package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Merged hub, one role per constructor: the request dispatcher that batches Storable requests
 * and posts them to the server (create), the map view state with its tile cache (the 6-int
 * constructor), and a street-view panorama description read from a server reply.
 */
public class AppState implements Runnable, RequestSender {

  /** Wire protocol version, first short of every request and reply. */
  private static final int PROTOCOL_VERSION = 23;
  /** Element type of the session handshake; its reply carries the new session id. */
  private static final int TYPE_SESSION = 15;
  /** Map tile request kind, handed to RequestQueue. */
  private static final int TILE_KIND = 26;
  /** Pixel size of a map tile. */
  private static final int TILE_SIZE = 128;

  /** Initial size of the buffers records are serialized into. */
  public static final int bufferSize = 512;

  /** sin(0..90 degrees) times 250. */
  private static final short[] SINE = {
      0, 4, 9, 13, 17, 22, 26, 30, 35, 39, 43, 48, 52, 56, 60, 65, 69, 73, 77, 81, 86, 90, 94,
      98, 102, 106, 110, 113, 117, 121, 125, 129, 132, 136, 140, 143, 147, 150, 154, 157, 161,
      164, 167, 171, 174, 177, 180, 183, 186, 189, 192, 194, 197, 200, 202, 205, 207, 209, 212,
      214, 216, 218, 220, 222, 224, 227, 228, 230, 232, 233, 235, 236, 238, 239, 240, 241, 242,
      243, 244, 245, 246, 247, 247, 248, 248, 249, 249, 249, 250, 250, 250};

  private static AppState current;
  private static AppState mapState;
  private static PersistentStore settings;

  // ** dispatcher **
  private long sessionId = -1;
  private String platformId;
  private String version;
  private String channel;
  private Hashtable params;
  private Vector queue;
  private Thread worker;
  private volatile boolean running;
  private boolean prepared;
  private int status;
  /** Bytes received over the dispatcher's lifetime. */
  public int limit;
  /** Bytes sent over the dispatcher's lifetime. */
  public int spacing;
  public int usedBytes;
  public int freeBytes;
  public int freeMemory;

  // ** map view **
  private Controller controller;
  private Coordinate center;
  private Coordinate lastLocation;
  private ZoomLevel zoomLevel;
  /** Level number of zoomLevel. */
  public int zoom;
  private ZoomLevel baseLevel;
  private int itemLimit;
  private int objectCount;
  public int screenWidth;
  public int screenHeight;
  private int viewWidth;
  private int viewHeight;
  private int originX;
  private int barHeight;
  private long timestamp;
  private boolean highContrast;
  private boolean satellite;
  private Hashtable tiles;
  private Vector pendingTiles;
  private RequestQueue tileQueue;
  public Codec codec;
  public TagSet tagSet;

  // ** panorama **
  public String name;
  public Coordinate coordinate;
  public Coordinate homeCoord;
  public boolean isBlank;
  public int maxDetail;
  public Listener listener;
  private String sourceName;
  private int imageWidth;
  private int imageHeight;
  private int timeout;
  private FixedVector[] links;

  /** The dispatcher. */
  private AppState(long sessionId, String platformId, String version, String channel) {
    this.sessionId = sessionId;
    this.platformId = platformId;
    this.version = version;
    this.channel = channel;
    this.params = new Hashtable();
    this.queue = new Vector();
  }

  /**
   * The map view centred on (lat, lon), or on 0,0 when both are -1, with a memory budget for
   * tiles, the screen size and the number of map objects kept.
   */
  public AppState(int lat, int lon, int itemLimit, int screenWidth, int screenHeight,
      int objectCount) {
    this.center = (lat == -1 && lon == -1) ? new Coordinate(0, 0) : new Coordinate(lat, lon);
    this.itemLimit = itemLimit;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.viewWidth = screenWidth;
    this.viewHeight = screenHeight;
    this.objectCount = objectCount;
    this.zoomLevel = ZoomLevel.ofLevel(4);
    this.zoom = zoomLevel.level;
    this.baseLevel = zoomLevel;
    this.tiles = new Hashtable();
    this.pendingTiles = new Vector();
    this.codec = new Codec(center, zoomLevel.level);
    this.tagSet = new TagSet(this);
    this.timestamp = System.currentTimeMillis();
    mapState = this;
  }

  /**
   * A panorama (schema DESCRIPTOR_1168). Data group 1: 2 blank, 3 image width, 4 image height,
   * 7 timeout, 8 id, 9 zoom levels, 10 location, 11 source. Annotation group 49: repeated link
   * group 52 with 53 heading (16-bit turns), 54 target id and 56 label.
   */
  public AppState(ProtoMessage message) {
    ProtoMessage data = message.getMessage(1);
    if (data == null) {
      data = new ProtoMessage(null);
    }
    this.name = data.getString(8);
    this.isBlank = StringUtil.isNullOrEmpty(name) || (data.hasField(2) && data.getBool(2));
    ProtoMessage location = data.getMessage(10);
    this.coordinate = location == null ? null : Coordinate.readFromBuffer(location);
    this.homeCoord = coordinate;
    this.imageWidth = data.hasField(3) ? data.getInt(3) : 0;
    this.imageHeight = data.hasField(4) ? data.getInt(4) : 0;
    this.timeout = data.hasField(7) ? data.getInt(7) : 0;
    this.maxDetail = data.hasField(9) ? data.getInt(9) : 0;
    this.sourceName = data.getString(11);
    ProtoMessage annotations = message.getMessage(49);
    int count = annotations == null ? 0 : annotations.countValues(52);
    this.links = new FixedVector[count];
    for (int i = 0; i < count; i++) {
      ProtoMessage link = annotations.getMessageAt(52, i);
      links[i] = new FixedVector(link.getString(54), link.hasField(53) ? link.getInt(53) : 0,
          link.getString(56));
    }
    this.listener = new Listener(this);
  }

  // ** dispatcher: life cycle **

  public static AppState create(long sessionId, String platformId, String version,
      String channel) {
    current = new AppState(sessionId, platformId, version, channel);
    return current;
  }

  public static AppState getCurrent() {
    return current;
  }

  public static AppState getInstance() {
    return current;
  }

  public static AppState getController() {
    return current;
  }

  public static void clearCurrent() {
    current = null;
  }

  /** The persistent settings (e.g. the "Auth" token). */
  public static synchronized PersistentStore getSettings() {
    if (settings == null) {
      settings = new PersistentStore();
    }
    return settings;
  }

  /** The dispatcher with its memory figures refreshed from the runtime. */
  public static AppState getMemoryStats() {
    AppState state = current != null ? current : mapState;
    Runtime runtime = Runtime.getRuntime();
    state.freeMemory = (int) runtime.freeMemory();
    state.usedBytes = (int) (runtime.totalMemory() - runtime.freeMemory());
    state.freeBytes = state.freeMemory;
    return state;
  }

  public final void start() {
    running = true;
    worker = new Thread(this);
    worker.start();
  }

  public final void setParam(String key, String value) {
    params.put(key, value);
  }

  /** Lets the worker send; requests queued before this wait for the parameters. */
  public final void prepare() {
    synchronized (queue) {
      prepared = true;
      queue.notifyAll();
    }
  }

  public final void finish() {
    synchronized (queue) {
      running = false;
      queue.notifyAll();
    }
  }

  public final Long getSession() {
    return new Long(sessionId);
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final int getStatus() {
    return status;
  }

  // ** dispatcher: queueing **

  /** Queues the request and wakes the worker so it goes out at once. */
  public final void dispatchRequest(Storable request) {
    add(request, true);
  }

  public final void dispatchDataRequest(Storable request) {
    add(request, true);
  }

  public final void dispatch(Storable request) {
    add(request, true);
  }

  public final void submit(Storable request) {
    add(request, true);
  }

  /**
   * A load task that shows a result (a search restored from the store) runs on the UI thread; one
   * that carries bytes is sent like any request.
   */
  public final void submit(LoadTask task) {
    if (task.isViewTask()) {
      Display.getDisplay(LocationReporter.getInstance().getMidlet()).callSerially(task);
    } else {
      add(task, true);
    }
  }

  public final void requestData(Storable request) {
    add(request, true);
  }

  /** Queues the request for the next batch without waking the worker. */
  public final void enqueue(Storable request) {
    add(request, false);
  }

  public final void unregister(Storable request) {
    synchronized (queue) {
      queue.removeElement(request);
    }
  }

  /** Queues raw bytes as a request of the given kind (e.g. kind 8 error reports). */
  public final void sendEvent(int kind, byte[] data, boolean immediate, boolean visible) {
    add(new LoadTask(kind, data, immediate, visible), immediate);
  }

  private void add(Storable request, boolean wake) {
    synchronized (queue) {
      if (!queue.contains(request)) {
        queue.addElement(request);
      }
      if (wake) {
        queue.notifyAll();
      }
    }
  }

  /** Worker: waits for queued requests and sends them as one batch. */
  public void run() {
    while (running) {
      Vector batch = new Vector();
      synchronized (queue) {
        if (!prepared || queue.isEmpty()) {
          try {
            queue.wait(1000);
          } catch (InterruptedException e) {
            // Check again.
          }
        }
        if (!running) {
          return;
        }
        if (prepared) {
          for (int i = 0; i < queue.size(); i++) {
            batch.addElement(queue.elementAt(i));
          }
          queue.removeAllElements();
        }
      }
      if (!batch.isEmpty()) {
        try {
          send(batch);
        } catch (Exception e) {
          status = -1;
          EventLogger.logError("REQUEST", e);
          synchronized (queue) {
            // Tile and traffic requests go back to the queue: their tiles stay pending, so they
            // would never be asked for again.
            for (int i = batch.size() - 1; i >= 0; i--) {
              Object request = batch.elementAt(i);
              if ((request instanceof RequestQueue || request instanceof CacheLoader)
                  && !queue.contains(request)) {
                queue.insertElementAt(request, 0);
              }
            }
            if (running) {
              try {
                queue.wait(1000);
              } catch (InterruptedException ie) {
                // Retry.
              }
            }
          }
        }
      }
    }
  }

  /**
   * Posts one batch: version, session id, platform id, app version, channel, the parameters
   * element, the handshake element (empty) when there is no session yet, then each request as type
   * byte, payload length and payload. The reply elements go in order to the requests of their type;
   * the handshake reply carries the new session id.
   */
  private void send(Vector batch) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    out.writeShort(PROTOCOL_VERSION);
    out.writeLong(sessionId);
    out.writeUTF(platformId);
    out.writeUTF(version);
    out.writeUTF(channel == null ? "" : channel);

    String auth = FixedVector.getAuthToken("local");
    if (auth != null) {
      params.put("Auth", auth);
    } else {
      params.remove("Auth");
    }
    Storable paramsElement = new PersistentSettings(params);
    ByteArrayOutputStream paramBytes = new ByteArrayOutputStream();
    paramsElement.writeTo(new DataOutputStream(paramBytes));
    writeElement(out, paramsElement.getKind(), paramBytes.toByteArray());
    if (sessionId == -1) {
      writeElement(out, TYPE_SESSION, new byte[0]);
    }

    for (int i = 0; i < batch.size(); i++) {
      Storable request = (Storable) batch.elementAt(i);
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      request.writeTo(new DataOutputStream(payload));
      writeElement(out, request.getKind(), payload.toByteArray());
    }
    out.flush();
    byte[] data = body.toByteArray();
    spacing += data.length;

    String url = LocationReporter.getInstance().getAppProperty("ServerURL");
    LocationConnection connection = LocationReporter.getInstance().getLocalSource().open(url, true);
    try {
      connection.setRequestHeader("Content-Type", "application/binary");
      connection.setRequestHeader("Content-Length", String.valueOf(data.length));
      DataOutputStream post = connection.openOutputStream();
      post.write(data);
      post.close();
      status = connection.getResponseCode();
      if (status != 200) {
        throw new IOException("HTTP " + status);
      }
      DataInputStream in = connection.openInputStream();
      if (in.readShort() != PROTOCOL_VERSION) {
        throw new IOException("Bad protocol version");
      }
      boolean[] answered = new boolean[batch.size()];
      while (true) {
        int type = in.read();
        if (type == -1) {
          break;
        }
        int length = in.readInt();
        limit += length + 5;
        LimitedBufferedStream element = new LimitedBufferedStream(in, length);
        if (type == TYPE_SESSION) {
          sessionId = new DataInputStream(element).readLong();
        }
        for (int i = 0; type != TYPE_SESSION && i < batch.size(); i++) {
          Storable request = (Storable) batch.elementAt(i);
          if (!answered[i] && request.getKind() == type) {
            answered[i] = true;
            request.readFrom(new DataInputStream(element));
            break;
          }
        }
        while (element.read() != -1) {
          // Skip what the request left unread.
        }
      }
      in.close();
    } finally {
      connection.close();
    }
  }

  private static void writeElement(DataOutputStream out, int type, byte[] payload)
      throws IOException {
    out.writeByte(type);
    out.writeInt(payload.length);
    out.write(payload);
  }

  public final long getSessionId() {
    return sessionId;
  }

  // ** math helpers **

  /** sin of integer degrees, times 250. */
  public static int sinOf(int degrees) {
    degrees %= 360;
    if (degrees < 0) {
      degrees += 360;
    }
    if (degrees <= 90) {
      return SINE[degrees];
    } else if (degrees <= 180) {
      return SINE[180 - degrees];
    } else if (degrees <= 270) {
      return -SINE[degrees - 180];
    }
    return -SINE[360 - degrees];
  }

  /** cos of integer degrees, times 250. */
  public static int cosOf(int degrees) {
    return sinOf(degrees + 90);
  }

  /** cos of a latitude in degrees, times 250. */
  public static int cosineScale(int degrees) {
    return cosOf(degrees);
  }

  /** value divided by divisor, rounded half away from zero. */
  public static int clampRange(int value, int divisor) {
    if (value >= 0) {
      return (value + divisor / 2) / divisor;
    }
    return (value - divisor / 2) / divisor;
  }

  public static long timeDifference(long a, long b) {
    return Math.abs(a - b);
  }

  // ** map view **

  public final void attach(Controller controller) {
    this.controller = controller;
    this.tileQueue = null;
  }

  public static int getIoListener(AppState state) {
    return TILE_KIND;
  }

  public static Vector getPendingTiles(AppState state) {
    return state.pendingTiles;
  }

  public static Controller getTileListener(AppState state) {
    return state.controller;
  }

  public final Coordinate getPosition() {
    return center;
  }

  public final Coordinate getCenter() {
    return center;
  }

  public final Coordinate getCurrentLocation() {
    return center;
  }

  public final Coordinate getCurrentPosition() {
    return center;
  }

  public final Coordinate getSelectedIndex() {
    return center;
  }

  public final void setPosition(Coordinate position) {
    if (position != null) {
      center = position;
      codec = codec.describeLocation(position);
      timestamp = System.currentTimeMillis();
    }
  }

  public final void setPosition(int lat, int lon) {
    setPosition(new Coordinate(lat, lon));
  }

  public final void moveTo(Coordinate position) {
    setPosition(position);
  }

  public final void centerOn(Coordinate position) {
    setPosition(position);
  }

  /** Centres on a location fix and remembers it as the last one shown. */
  public final void showLocation(Coordinate location) {
    if (location != null) {
      lastLocation = location;
      setPosition(location);
    }
  }

  public final Coordinate getLastLocation() {
    return lastLocation;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  public final int getCoordX() {
    return center.latitude;
  }

  public final int getCoordY() {
    return center.longitude;
  }

  public final ZoomLevel getZoom() {
    return zoomLevel;
  }

  public final ZoomLevel getProjection() {
    return zoomLevel;
  }

  public final ZoomLevel getPlayerInfo() {
    return zoomLevel;
  }

  public final AppState getMapView() {
    return this;
  }

  public final void setZoom(ZoomLevel level) {
    if (level != null) {
      zoomLevel = level;
      zoom = level.level;
      codec = new Codec(center, level.level);
      timestamp = System.currentTimeMillis();
    }
  }

  /**
   * The finest zoom level at which all the points fit the view; walking routes (mode 2) stop at
   * level 18, others at the level the map offers.
   */
  public final ZoomLevel computeZoom(Coordinate[] points, int travelMode) {
    int finest = travelMode == 2 ? 18 : getLevelFor(center);
    ZoomLevel best = ZoomLevel.ofLevel(1);
    for (int level = 1; level <= finest; level++) {
      ZoomLevel candidate = ZoomLevel.ofLevel(level);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (int i = 0; i < points.length; i++) {
        if (points[i] != null) {
          minX = Math.min(minX, points[i].getPixelX(candidate));
          maxX = Math.max(maxX, points[i].getPixelX(candidate));
          minY = Math.min(minY, points[i].getPixelY(candidate));
          maxY = Math.max(maxY, points[i].getPixelY(candidate));
        }
      }
      if (maxX - minX > viewWidth || maxY - minY > viewHeight) {
        break;
      }
      best = candidate;
    }
    return best;
  }

  public final ZoomLevel getBaseLevel() {
    return baseLevel;
  }

  public final void setLevel(ZoomLevel level) {
    if (level != null) {
      baseLevel = level;
      setZoom(level);
    }
  }

  /** Finest zoomLevel level offered at the location: the limit for the active map type. */
  public final int getLevelFor(Coordinate location) {
    return satellite ? 19 : 22;
  }

  public final void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  public final int getViewWidth() {
    return viewWidth;
  }

  public final int getViewHeight() {
    return viewHeight;
  }

  public final int getDefaultWidth() {
    return viewWidth;
  }

  public final int getDefaultHeight() {
    return viewHeight;
  }

  public final void setOrigin(int originX, int barHeight) {
    this.originX = originX;
    this.barHeight = barHeight;
  }

  public final int getOriginX() {
    return originX;
  }

  public final int getBarHeight() {
    return barHeight;
  }

  public final int getItemLimit() {
    return itemLimit;
  }

  public final int getObjectCount() {
    return objectCount;
  }

  public final boolean isHighContrast() {
    return highContrast;
  }

  public final void setHighContrast(boolean highContrast) {
    this.highContrast = highContrast;
  }

  /** True while satellite imagery is shown. */
  public final boolean hasImage() {
    return satellite;
  }

  public final void setSatellite(boolean satellite) {
    if (this.satellite != satellite) {
      this.satellite = satellite;
      tiles.clear();
    }
  }

  public final boolean isTouchDevice() {
    return LocationReporter.hasSoftKeys();
  }

  /** Screen position of a coordinate relative to the view centre. */
  public final void project(Coordinate location, Point point) {
    point.x = location.getPixelX(zoomLevel) - center.getPixelX(zoomLevel) + viewWidth / 2;
    point.y = location.getPixelY(zoomLevel) - center.getPixelY(zoomLevel) + viewHeight / 2;
  }

  public final Point toScreenPoint(Coordinate location) {
    Point point = new Point();
    project(location, point);
    return point;
  }

  public final void toScreen(Coordinate location, Point point) {
    project(location, point);
  }

  public final Point getPoint(Coordinate location) {
    return toScreenPoint(location);
  }

  public final void projectTo(Coordinate location, Point point) {
    project(location, point);
  }

  public final Point toScreen(Coordinate location) {
    return toScreenPoint(location);
  }

  public final Point toPixel(Coordinate location) {
    return toScreenPoint(location);
  }

  public final boolean isVisible(Coordinate location, boolean whole) {
    Point point = toScreenPoint(location);
    int margin = whole ? 0 : TILE_SIZE;
    return point.x >= -margin && point.y >= -margin && point.x <= viewWidth + margin
        && point.y <= viewHeight + margin;
  }

  public static boolean isOnScreen(Coordinate location) {
    return location != null && mapState != null && mapState.isVisible(location, true);
  }

  /**
   * Draws the cached tiles covering the view and requests the missing ones. The flags ask to
   * skip the background, the requests, the pending marks and the centre cross.
   */
  public final void drawMap(GraphicsCanvas g, boolean noBackground, boolean noRequests,
      boolean noPending, boolean noCross) {
    if (!noBackground) {
      g.setGraphicsColor(0xffe8e4dc);
      g.fillRect(0, 0, viewWidth, viewHeight);
    }
    byte plane = satellite ? (byte) 3 : MapTile.getDefaultPlane();
    int left = center.getPixelX(zoomLevel) - viewWidth / 2;
    int top = center.getPixelY(zoomLevel) - viewHeight / 2;
    int firstX = floorDiv(left, TILE_SIZE);
    int firstY = floorDiv(top, TILE_SIZE);
    int lastX = floorDiv(left + viewWidth, TILE_SIZE);
    int lastY = floorDiv(top + viewHeight, TILE_SIZE);
    int rows = zoomLevel.scale / TILE_SIZE;
    for (int ty = firstY; ty <= lastY; ty++) {
      if (ty < 0 || ty >= rows) {
        continue;
      }
      for (int tx = firstX; tx <= lastX; tx++) {
        MapTile tile = new MapTile(plane, tx, ty, zoomLevel);
        GameImage image = (GameImage) tiles.get(tile);
        int x = tx * TILE_SIZE - left;
        int y = ty * TILE_SIZE - top;
        if (image != null) {
          g.drawImage(image, x, y);
        } else {
          if (!noPending) {
            g.setGraphicsColor(0xffd0ccc4);
            g.drawRect(x, y, TILE_SIZE - 1, TILE_SIZE - 1);
          }
          if (!noRequests) {
            requestTile(tile);
          }
        }
      }
    }
    if (!noCross) {
      g.setGraphicsColor(0xff000000);
      g.drawLine(viewWidth / 2 - 4, viewHeight / 2, viewWidth / 2 + 4, viewHeight / 2);
      g.drawLine(viewWidth / 2, viewHeight / 2 - 4, viewWidth / 2, viewHeight / 2 + 4);
    }
    if (!noRequests) {
      flushTiles();
    }
  }

  /** Plane of the traffic tiles: their data is the traffic of the map tile below. */
  private static final byte TRAFFIC_PLANE = 4;

  /**
   * Draws the traffic of the tiles covering the view from the layer's cache, coloured by speed,
   * and requests the traffic tiles not yet there (noRequests skips that).
   */
  public final void drawTraffic(GraphicsCanvas g, Listener layer, boolean noRequests) {
    java.util.Hashtable cached = Listener.cachedSessions(layer);
    java.util.Hashtable pending = Listener.pendingSessions(layer);
    CacheLoader loader = null;
    int left = center.getPixelX(zoomLevel) - viewWidth / 2;
    int top = center.getPixelY(zoomLevel) - viewHeight / 2;
    int rows = zoomLevel.scale / TILE_SIZE;
    for (int ty = floorDiv(top, TILE_SIZE); ty <= floorDiv(top + viewHeight, TILE_SIZE); ty++) {
      if (ty < 0 || ty >= rows) {
        continue;
      }
      for (int tx = floorDiv(left, TILE_SIZE); tx <= floorDiv(left + viewWidth, TILE_SIZE); tx++) {
        MapTile tile = new MapTile(TRAFFIC_PLANE, tx, ty, zoomLevel);
        TrafficSession session = (TrafficSession) cached.get(tile);
        if (session != null && session.hasData()) {
          drawTrafficTile(g, session.categories, tx * TILE_SIZE - left, ty * TILE_SIZE - top);
        } else if (!noRequests && !pending.containsKey(tile)) {
          TrafficSession request = new TrafficSession(tile);
          pending.put(tile, request);
          if (loader == null) {
            loader = new CacheLoader(layer);
          }
          loader.addPending(request);
        }
      }
    }
    if (loader != null && current != null) {
      current.dispatchDataRequest(loader);
    }
  }

  /** Each segment as a short stroke along its heading: red slow, yellow, green fast. */
  private static void drawTrafficTile(GraphicsCanvas g, SpeedAzimuth[][] categories, int x,
      int y) {
    for (int c = 0; c < categories.length; c++) {
      for (int i = 0; categories[c] != null && i < categories[c].length; i++) {
        SpeedAzimuth segment = categories[c][i];
        g.setGraphicsColor(trafficColor(segment));
        int dx = cosOf(segment.azimuth - 90) * 12 / 250;
        int dy = sinOf(segment.azimuth - 90) * 12 / 250;
        int sx = x + segment.x;
        int sy = y + segment.y;
        g.drawLine(sx, sy, sx + dx, sy + dy);
        g.drawLine(sx, sy + 1, sx + dx, sy + dy + 1);
      }
    }
  }

  /** The colour of a segment by its speed: below 25, 25 to 49, 50 and above, unknown. */
  public static int trafficColor(SpeedAzimuth segment) {
    if (segment.isStopped() || !segment.hasSpeed()) {
      return 0xff808080;
    }
    if (segment.speed < 25) {
      return 0xffdd0000;
    }
    return segment.speed < 50 ? 0xffffcc00 : 0xff00aa00;
  }

  private static int floorDiv(int value, int divisor) {
    return value >= 0 ? value / divisor : -((-value + divisor - 1) / divisor);
  }

  private void requestTile(MapTile tile) {
    for (int i = 0; i < pendingTiles.size(); i++) {
      if (((TileRequest) pendingTiles.elementAt(i)).tile.equals(tile)) {
        return;
      }
    }
    TileRequest request = new TileRequest(tile, this);
    pendingTiles.addElement(request);
    if (tileQueue == null) {
      tileQueue = new RequestQueue(this);
    }
    tileQueue.insertByPriority(request, pendingTiles.size());
  }

  /** Sends the tile requests collected while drawing. */
  private void flushTiles() {
    if (tileQueue != null && current != null) {
      current.dispatchDataRequest(tileQueue);
      tileQueue = null;
    }
  }

  /** Called by a tile request when its image data arrived. */
  public final void onTileData(MapTile tile, byte[] data) {
    if (data != null && data.length > 0) {
      try {
        tiles.put(tile, new GameImage(Image.createImage(data, 0, data.length)));
        usedBytes += data.length;
      } catch (IllegalArgumentException e) {
        EventLogger.logError("TILE", e);
      }
    }
    for (int i = 0; i < pendingTiles.size(); i++) {
      if (((TileRequest) pendingTiles.elementAt(i)).tile.equals(tile)) {
        pendingTiles.removeElementAt(i);
        break;
      }
    }
    if (tiles.size() * TILE_SIZE * TILE_SIZE * 2 > itemLimit) {
      tiles.clear();
      usedBytes = 0;
    }
    if (controller != null) {
      controller.repaint();
    }
  }

  /** The route shown on the map, or null. */
  public final Route getRoute() {
    return controller == null ? null : controller.getRoute();
  }

  // ** panorama **

  /** Server timeout handed back with the panorama. */
  public final int getCount() {
    return timeout;
  }

  public final String getSourceName() {
    return sourceName;
  }

  /** Image columns at the detail level: each level halves the width. */
  public final int getTileCount(int detail) {
    return imageWidth >> Math.max(0, maxDetail - detail);
  }

  /** Image height at the detail level. */
  public final int getTileWidth(int detail) {
    return imageHeight >> Math.max(0, maxDetail - detail);
  }

  /** Rows of 64-pixel tiles at the detail level. */
  public final int getRowCount(int detail) {
    return (getTileWidth(detail) + 63) / 64;
  }

  /** The link closest to the 16-bit heading, or null without links. */
  public final FixedVector getLinkAt(int angle) {
    FixedVector best = null;
    int bestDiff = Integer.MAX_VALUE;
    for (int i = 0; links != null && i < links.length; i++) {
      int diff = (links[i].getYaw() - angle) & 0xffff;
      if (diff > 32768) {
        diff = 65536 - diff;
      }
      if (diff < bestDiff && diff < 8192) {
        bestDiff = diff;
        best = links[i];
      }
    }
    return best;
  }
}
