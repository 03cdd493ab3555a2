package unnamed;

/**
 * The street-view warp table: for each pixel of one quarter of the screen (right and down from
 * the centre) the column and row of the panorama image to show there, for a given horizontal
 * field of view. The other quarters use the same table mirrored.
 */
public final class ProjectionTable {

  /** Number of panorama detail levels below the finest one. */
  private static final int MAX_LEVEL = 3;

  /** Horizontal field of view in degrees. */
  private final int fieldOfView;

  /** Size of the warped quarter in source pixels at the finest detail. */
  public int maxX;
  public int maxY;
  /** Pixels per row, rows, and per pixel the source row (high 16 bits) and column (low 16). */
  public int spanCount;
  public int rowCount;
  public int[] spanData;

  public ProjectionTable(int fieldOfView) {
    this.fieldOfView = fieldOfView;
    this.spanData = new int[0];
  }

  /** How far source coordinates are shifted down at the detail level. */
  public static int shiftFor(int detail) {
    return Math.max(0, MAX_LEVEL - detail);
  }

  /**
   * Builds the table for a quarter of halfWidth by halfHeight pixels looking at the panorama:
   * each pixel's direction (heading and pitch through a pinhole of the field of view) becomes a
   * position in the panorama's equirectangular image at its finest detail.
   */
  public void renderTile(int halfWidth, int halfHeight, AppState panorama, TimingRecord timer) {
    timer.start();
    double focal = halfWidth / Math.tan(Math.toRadians(fieldOfView) / 2);
    int imageWidth = Math.max(1, panorama.getTileCount(panorama.maxDetail));
    double pixelsPerRadian = imageWidth / (2 * Math.PI);
    if (spanData.length != halfWidth * halfHeight) {
      spanData = new int[halfWidth * halfHeight];
    }
    spanCount = halfWidth;
    rowCount = halfHeight;
    int index = 0;
    int lastU = 0;
    int lastV = 0;
    for (int row = 0; row < halfHeight; row++) {
      double y = row + 0.5;
      for (int column = 0; column < halfWidth; column++) {
        double x = column + 0.5;
        int u = (int) (atan2(x, focal) * pixelsPerRadian);
        int v = (int) (atan2(y, Math.sqrt(x * x + focal * focal)) * pixelsPerRadian);
        u = Math.min(u, 0xffff);
        v = Math.min(v, 0xffff);
        spanData[index++] = (v << 16) | u;
        lastU = Math.max(lastU, u);
        lastV = Math.max(lastV, v);
      }
    }
    maxX = lastU;
    maxY = lastV;
    timer.stop();
  }

  /** Angle of (y, x) in radians, for CLDC which has no atan. */
  public static double atan2(double y, double x) {
    if (x == 0) {
      return y > 0 ? Math.PI / 2 : y < 0 ? -Math.PI / 2 : 0;
    }
    double angle = atan(y / x);
    if (x < 0) {
      angle += y >= 0 ? Math.PI : -Math.PI;
    }
    return angle;
  }

  /** Arc tangent, accurate to about 0.005 radians. */
  private static double atan(double z) {
    if (z > 1) {
      return Math.PI / 2 - atan(1 / z);
    }
    if (z < -1) {
      return -Math.PI / 2 - atan(1 / z);
    }
    double magnitude = z < 0 ? -z : z;
    return z * (Math.PI / 4) + 0.273 * z * (1 - magnitude);
  }
}
