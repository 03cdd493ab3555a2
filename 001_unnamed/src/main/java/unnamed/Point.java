/*
 * Holds a mutable pair of integer coordinates that compares by value.
 */
package unnamed;

/** A pair of integer coordinates. */
public final class Point {
  public int xCoord;
  public int yCoord;

  public Point() {}

  public Point(int xCoord, int yCoord) {
    this.xCoord = xCoord;
    this.yCoord = yCoord;
  }

  public String toString() {
    return getClass().getName() + "[" + xCoord + "," + yCoord + "]";
  }

  public boolean equals(Object o) {
    if (o != null && o.getClass().equals(getClass())) {
      Point p = (Point) o;
      return xCoord == p.xCoord && yCoord == p.yCoord;
    } else {
      return false;
    }
  }

  public int hashCode() {
    // The sum of the two coordinates, so (1,2) and (2,1) share a hash while staying unequal.
    return xCoord + yCoord;
  }
}
