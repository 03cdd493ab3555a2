/*
 * Mutable integer x/y pair with value equality.
 */
package unnamed;

public final class Point
{
    public int x;
    public int y;

    public final String toString()
    {
        return (new StringBuffer()).append(getClass().getName()).append("[").append(x).append(",").append(y).append("]").toString();
    }

    public final boolean equals(Object obj)
    {
        // Equal only to the exact same class with the same coordinates.
        if(obj != null && obj.getClass().equals(getClass()))
        {
            Point point = (Point)obj;
            return x == point.x && y == point.y;
        } else
        {
            return false;
        }
    }

    public final int hashCode()
    {
        // Points with equal sums share a hash, e.g. (1,2) and (2,1).
        return x + y;
    }

    public Point()
    {
    }

    public Point(int i, int j)
    {
        x = i;
        y = j;
    }
}
