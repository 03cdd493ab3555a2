/*
 * Represents a polygon ring with optional holes. It is built only through readFrom, from a
 * WireMessage, or readFromStream, from a DataInput, and is written back with write. The
 * constructor precomputes a centroid as the average of the ring's vertices, and asCoordinate
 * returns that centroid as the shape's point. containsPoint is a separate even-odd test of a
 * target point against a ring of packed projected coordinates.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/** A Polygonal area. */
public final class PolygonArea extends Rasterizer {
  /**
   * The value -1 means no kind, as hasKind reports.
   */
  private final int kind;

  private final Coordinate [][] holes;

  public final Coordinate [][] getHoles() {
    return holes;
  }

  private final Coordinate centroid;

  public final Coordinate getCentroid() {
    return centroid;
  }

  public final int getKind() {
    return kind;
  }

  public final int getType() {
    return 3;
  }

  public final boolean hasKind() {
    return kind != -1;
  }

  private PolygonArea(Coordinate [] points, int detailLevel, int index, int kind, Coordinate [][] holes) {
    super(points, detailLevel, index);
    this.kind = kind;
    this.holes = holes;
    Coordinate [] vertices = this.vertices;
    // The last vertex is left out, so a closed ring whose final point repeats the first counts
    // that point once; for example, A,B,C,A averages A, B and C.
    int vertexCount = vertices.length - 1;
    // Sums are kept in long so that adding many int coordinates does not overflow before the
    // division.
    long sumLatitude = 0;
    long sumLongitude = 0;
    for (int i = 0; i < vertexCount; ++i) {
      sumLatitude += vertices[i].latitude;
      sumLongitude += vertices[i].longitude;
    }
    int avgLatitude = (int) (sumLatitude / vertexCount);
    int avgLongitude = (int) (sumLongitude / vertexCount);
    this.centroid = new Coordinate(avgLatitude, avgLongitude);
  }

  public final WireMessage write() throws IOException {
    WireMessage msg = new WireMessage(null);
    msg.setInt(9, detailLevel);
    msg.setInt(8, index);
    msg.setInt(11, kind);
    // Field layout: 9 detail level, 8 index, 11 kind, 10 encoded vertices, and one repeated
    // field-12 entry per hole; readFrom reads the same field numbers.
    msg.setBytes(10, Rasterizer.encodePoints(vertices));
    if (holes != null) {
      for (int i = 0; i < holes.length; ++i) {
        msg.addBytes(12, Rasterizer.encodePoints(holes[i]));
      }
    }
    return msg;
  }

  public static PolygonArea readFrom(WireMessage msg) {
    int detailLevel = msg.getInt(9);
    int index = msg.getInt(8);
    int kind = msg.getInt(11);
    // A detail level of -1 falls back to the kind value.
    if (detailLevel == -1) {
      detailLevel = kind;
    }
    byte [] vertices = msg.getBytes(10);
    Coordinate [] coordinates = Rasterizer.decodePoints(vertices);
    int holeCount = msg.getCount(12);
    // Without hole entries, holes stays null, which matches write: it then emits no field 12.
    Coordinate [][] holes = null;
    if (holeCount > 0) {
      holes = new Coordinate[holeCount][];
      for (int i = 0; i < holeCount; ++i) {
        holes[i] = Rasterizer.decodePoints(msg.getBytesAt(12, i));
      }
    }
    return new PolygonArea(coordinates, detailLevel, index, kind, holes);
  }

  public static PolygonArea readFromStream(DataInput input) throws IOException {
    int detailLevel = input.readInt();
    // In stream form the index is a single signed byte, so only values from -128 to 127 come
    // through this path.
    int index = input.readByte();
    int kind = input.readInt();
    if (detailLevel == -1) {
      detailLevel = kind;
    }
    Coordinate [] coordinates = Rasterizer.readPoints(input);
    Coordinate [][] holes = null;
    short holeCount = input.readShort();
    if (holeCount > 0) {
      holes = new Coordinate[holeCount][];
      for (int i = 0; i < holeCount; ++i) {
        holes[i] = Rasterizer.readPoints(input);
      }
    }
    return new PolygonArea(coordinates, detailLevel, index, kind, holes);
  }

  public static boolean containsPoint(long[] shape, Coordinate target, ZoomLevel zoomLevel) {
    if (shape == null) {
      return false;
    }
    boolean contains = false;
    final int xi = target.projectX(zoomLevel);
    final int yi = target.projectY(zoomLevel);
    // Each pair of consecutive points is an edge, and an edge toggles contains when it crosses the
    // horizontal line through the target to the target's right.
    for (int point = 0, next = 1; point < shape.length - 1; ++point, ++next) {
      final int xpi = Rasterizer.unpackX(shape[point]);
      final int ypi = Rasterizer.unpackY(shape[point]);
      final int xpj = Rasterizer.unpackX(shape[next]);
      final int ypj = Rasterizer.unpackY(shape[next]);
      // The half-open test counts a vertex on the line once and excludes horizontal edges, so dy
      // is never zero below.
      if (((ypi <= yi && yi < ypj) || (ypj <= yi && yi < ypi))) {
        final int nx = xpj - xpi;
        final int ny = yi - ypi;
        final int dy = ypj - ypi;
        // The crossing x is xpi + nx*ny/dy, with the product taken in long. For the square
        // (0,0),(10,0),(10,10),(0,10),(0,0) and target (5,5), the right edge crosses at x 10,
        // which is greater than 5, so it toggles. The left edge crosses at x 0 and does not
        // toggle, so the result is true.
        if (xi < (long) nx * ny / dy + xpi) {
          contains = !contains;
        }
      }
    }
    return contains;
  }

  public final Coordinate asCoordinate() {
    return getCentroid();
  }
}
