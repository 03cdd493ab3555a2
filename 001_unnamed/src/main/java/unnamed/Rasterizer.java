package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A place geometry made of points (a line; PolygonArea adds the area and holes), with the codecs
 * for point lists and for points packed into a long as projected pixels (x high, y low).
 */
public class Rasterizer implements Geometry, Overlay {

    /** The points, in order. */
    protected Coordinate[] vertices;

    /** Level of detail the server gave the geometry. */
    protected int detailLevel;

    /** Position of the geometry in its place. */
    protected int index;

    public Rasterizer(Coordinate[] vertices, int detailLevel, int index) {
        this.vertices = vertices;
        this.detailLevel = detailLevel;
        this.index = index;
    }

    protected Rasterizer() {
        this.vertices = new Coordinate[0];
    }

    public Coordinate[] getVertices() {
        return vertices;
    }

    /** Points as a short count, then latitude and longitude ints. */
    public static byte[] encodePoints(Coordinate[] points) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2 + points.length * 8);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(points.length);
        for (int i = 0; i < points.length; i++) {
            out.writeInt(points[i].latitude);
            out.writeInt(points[i].longitude);
        }
        return bytes.toByteArray();
    }

    public static Coordinate[] decodePoints(byte[] data) {
        try {
            return readPoints(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            EventLogger.logError("PROTO", e);
            return new Coordinate[0];
        }
    }

    public static Coordinate[] readPoints(DataInput in) throws IOException {
        Coordinate[] points = new Coordinate[in.readUnsignedShort()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Coordinate(in.readInt(), in.readInt());
        }
        return points;
    }

    public static long pack(int x, int y) {
        return (long) x << 32 | (long) y & 0xffffffffL;
    }

    public static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    public static int unpackY(long packed) {
        return (int) packed;
    }

    /** The points projected to pixels at a zoom level, packed. */
    public long[] project(ZoomLevel zoom) {
        long[] packed = new long[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            packed[i] = pack(vertices[i].pixelXAt(zoom), vertices[i].pixelYAt(zoom));
        }
        return packed;
    }

    public int getType() {
        return 2;
    }

    public int getKind() {
        return getType();
    }

    /** The middle point stands for the line. */
    public Coordinate asCoordinate() {
        return vertices.length == 0 ? null : vertices[vertices.length / 2];
    }

    public boolean isRenderable() {
        return vertices.length > 1;
    }

    public Coordinate[] getMapTilesAt() {
        return vertices;
    }

    public Coordinate[][] getTiles() {
        return null;
    }

    public int getSizeClass(ZoomLevel zoom) {
        return zoom.level > 11 ? 5 : 4;
    }

    public byte getLayer() {
        return 2;
    }

    public int getDefaultColor() {
        return 0xc00000ff;
    }

    public int getVersion() {
        int hash = detailLevel * 31 + index;
        for (int i = 0; i < vertices.length; i++) {
            hash = hash * 29 + vertices[i].hashCode();
        }
        return hash;
    }

    public boolean isClosed() {
        return vertices.length > 2 && vertices[0].equals(vertices[vertices.length - 1]);
    }
}
