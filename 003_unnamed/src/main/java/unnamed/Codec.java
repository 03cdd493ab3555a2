package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Merged helper, one role per constructor: the polyline geometry (type 2) with its point codec,
 * the session-error task scheduled by SessionManager, and the search viewport (home location
 * plus precision) kept with results.
 */
public class Codec implements Region, Runnable {

  /** The reporter installed at startup; session errors stop its reporting. */
  private static LocationReporter registered;

  // ** polyline geometry **
  protected Coordinate[] points;
  protected int id;
  protected int kind;

  // ** session-error task **
  private boolean resume;

  // ** search viewport **
  public Coordinate homeLocation;
  public Codec settings;
  public int precision;

  /** A polyline with an id and a kind; a kind of -1 means none. */
  public Codec(Coordinate[] points, int id, int kind) {
    this.points = points;
    this.id = id;
    this.kind = kind;
  }

  /** The task run after the server refused a sharing request; resume restarts reporting. */
  public Codec(boolean resume) {
    this.resume = resume;
  }

  /** A search viewport around a home location with the given precision. */
  public Codec(Coordinate homeLocation, int precision) {
    this.homeLocation = homeLocation;
    this.precision = precision;
    this.settings = this;
  }

  /** Installs the reporter whose reporting follows the session state. */
  public static void register(LocationReporter reporter) {
    registered = reporter;
  }

  // ** Region **

  public Coordinate getCoordinate() {
    return points == null || points.length == 0 ? null : points[0];
  }

  public int getType() {
    return 2;
  }

  public final Coordinate[] getPoints() {
    return points;
  }

  // ** polyline encoding **

  /**
   * The POLY_LINE group of a geometry: 4 kind, 5 id, 6 packed points (the polygon group uses
   * 8 kind, 9 id, 10 points the same way); fromProto reads the same tags.
   */
  public ProtoMessage encode() throws IOException {
    ProtoMessage message = new ProtoMessage(null);
    message.setInt(4, kind);
    message.setInt(5, id);
    message.setBytes(6, encodePoints(points));
    return message;
  }

  public static Codec fromProto(ProtoMessage message) {
    return new Codec(decodePoints(message.getBytes(6)), message.getInt(5), message.getInt(4));
  }

  /** Stream layout: int id, signed byte kind, then the points as readPoints reads them. */
  public static Codec readPolyline(DataInput in) throws IOException {
    int id = in.readInt();
    int kind = in.readByte();
    return new Codec(readPoints(in), id, kind);
  }

  /** Points as a short count and then latitude/longitude int pairs. */
  public static byte[] encodePoints(Coordinate[] points) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int count = points == null ? 0 : points.length;
    out.writeShort(count);
    for (int i = 0; i < count; i++) {
      Coordinate.writeTo(points[i], out);
    }
    out.flush();
    return bytes.toByteArray();
  }

  public static Coordinate[] decodePoints(byte[] data) {
    if (data == null) {
      return new Coordinate[0];
    }
    try {
      return readPoints(new DataInputStream(new ByteArrayInputStream(data)));
    } catch (IOException e) {
      EventLogger.logError("PROTO", e);
      return new Coordinate[0];
    }
  }

  public static Coordinate[] readPoints(DataInput in) throws IOException {
    int count = in.readUnsignedShort();
    if (count < 0) {
      count = 0;
    }
    Coordinate[] points = new Coordinate[count];
    for (int i = 0; i < count; i++) {
      points[i] = Coordinate.readFrom(in);
    }
    return points;
  }

  /** Packs a pixel point: x in the high 32 bits, y in the low 32 bits. */
  public static long pack(int x, int y) {
    return ((long) x << 32) | (y & 0xffffffffL);
  }

  public static int getX(long packed) {
    return (int) (packed >> 32);
  }

  public static int getY(long packed) {
    return (int) packed;
  }

  public static int unpackX(long packed) {
    return getX(packed);
  }

  public static int unpackY(long packed) {
    return getY(packed);
  }

  /**
   * Draws this polyline into a tile-sized shape: the points are taken in pixels at the data's
   * zoom level relative to the tile origin (x, y); nothing is drawn without data.
   */
  public void drawTile(Shape target, int x, int y, int width, int height, TileData data) {
    if (data == null || points == null || points.length < 2) {
      return;
    }
    target.startPoly(0xff4060c0, 0, 0);
    int[] start = new int[2];
    for (int i = 0; i < points.length; i++) {
      int[] point = {points[i].getPixelX(data.zoom) - x, points[i].getPixelY(data.zoom) - y};
      if (i == 0) {
        start = point;
      } else {
        target.setPolyPoints(point, start, i == 1);
      }
    }
    target.endPoly();
  }

  /**
   * Whether the point lies within 8 pixels of the packed pixel polyline, with the point taken in
   * pixels at the zoom level. A null line gives false.
   */
  public static boolean isNearPoint(long[] line, Coordinate point, ZoomLevel zoom) {
    if (line == null) {
      return false;
    }
    int px = point.getPixelX(zoom);
    int py = point.getPixelY(zoom);
    for (int i = 0; i + 1 < line.length; i++) {
      long x1 = getX(line[i]);
      long y1 = getY(line[i]);
      long dx = getX(line[i + 1]) - x1;
      long dy = getY(line[i + 1]) - y1;
      long lengthSquared = dx * dx + dy * dy;
      long t = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) * 1024 / lengthSquared;
      t = Math.max(0, Math.min(1024, t));
      long nx = x1 + dx * t / 1024 - px;
      long ny = y1 + dy * t / 1024 - py;
      if (nx * nx + ny * ny <= 64) {
        return true;
      }
    }
    return false;
  }

  // ** search viewport **

  /** The same precision around another home location. */
  public Codec describeLocation(Coordinate coordinate) {
    return new Codec(coordinate, settings == null ? precision : settings.precision);
  }

  public static Codec read(DataInputStream in) throws IOException {
    Coordinate home = null;
    if (in.readBoolean()) {
      home = Coordinate.readFrom(in);
    }
    return new Codec(home, in.readInt());
  }

  public static void writeTo(Codec codec, DataOutputStream out) throws IOException {
    out.writeBoolean(codec.homeLocation != null);
    if (codec.homeLocation != null) {
      Coordinate.writeTo(codec.homeLocation, out);
    }
    out.writeInt(codec.settings == null ? codec.precision : codec.settings.precision);
  }

  // ** session-error task **

  /** The session is no longer valid: the sign-in is reset and reporting follows. */
  public void run() {
    SessionManager.notifyStart();
    if (registered != null) {
      if (resume) {
        registered.onResume();
      } else {
        registered.onStart();
      }
    }
  }
}
