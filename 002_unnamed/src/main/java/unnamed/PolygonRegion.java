package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * A closed polygon region.
 */
public final class PolygonRegion extends Route
{
   /**
    * Supplies the average of the vertices.
    */
   public final Item getAnchor()
   {
      return centroid;
   }
   
   public final int getGeometryKind()
   {
      return 3;
   }
   
   /**
    * Returns the display index.
    */
   public final int getOffset()
   {
      return index;
   }
   
   /**
    * Checks whether a display index is set.
    */
   public final boolean isVisible()
   {
      return index != -1;
   }
   
   public final Item[][] getLegGrid()
   {
      return holes;
   }
   
   /**
    * Constructs the region.
    * 
    * @param points the coordinates.
    * @param additional the attributes value.
    * @param motion the motion type value.
    * @param idx the display index.
    * @param h the inner point lists, or null.
    */
   private PolygonRegion(Item[] points, int additional, 
            int motion, int idx, Item[][] h)
   {
      super(points, additional, motion);
      index = idx;

      holes = h;
      /* Average the vertices, leaving out the last one. */
      Item[] snip = this.points;
      // The last vertex is left out. (0,0),(0,10),(10,10),(10,0),(0,0) gives n 4 and centre (5,5).
      // A single point makes n 0, and the division throws ArithmeticException.
      int n = snip.length - 1;
      // long sums keep many int coordinates from overflowing.
      long sumY = 0;
      long sumX = 0;
      for (int i = 0; i < n; i += 1)
      {
         sumY += snip[i].y;
         sumX += snip[i].x;
      }
      int midY = (int) (sumY / n);
      int midX = (int) (sumX / n);
      // y comes first, then x, matching the sums above.
      centroid = new Item(midY, midX);
   }
   
   /**
    * Stores the region in a record.
    */
   public final DataRecord save() throws IOException
   {
      DataRecord record = new DataRecord(null);
      record.putInt(9, getWidth());
      record.putInt(8, level);
      record.putInt(11, index);
      record.putBytes(10, Route.pointsToBytes(this.points));
      if (holes!=null)
      {
         for (int i = 0; i < holes.length; i += 1)
         {
            // Inner lists repeat key 12 in order, and read restores them by position.
            record.putBytes(12, Route.pointsToBytes(holes[i]));
         }
      }
      return record;
   }
   
   /**
    * Reverse of save().
    */
   public static PolygonRegion read(DataRecord record)
   {
      int additional = record.getInt(9);
      int level      = record.getInt(8);
      int index = record.getInt(11);
      // -1 is replaced by the index, so save writes the index and -1 does not round-trip.
      if (additional == -1)
      {
         additional = index;
      }
      Item[] points = Route.bytesToPoints(record.getBytes(10));
      // No key-12 entries leave holes null rather than empty, so getLegGrid may return null.
      int n = record.count(12);
      Item[][] holes;
      holes = null;
      if (n > 0)
      {
         holes = new Item[n][];
         for (int i = 0; i < n; i += 1)
         {
            holes[i] = Route.bytesToPoints(record.getBytesAt(12, i));
         }
      }
      return new PolygonRegion(points,
                               additional,
                               level,
                               index,
                               holes);
   }
   
   /**
    * Reads a region from a stream.
    */
   public static PolygonRegion readFrom(DataInput dis) throws IOException
   {
      int additional  = dis.readInt();
      // Read as a signed byte, so the level is limited to -128..127.
      int level       = dis.readByte();
      int index = dis.readInt();
      if (additional == -1)
      {
         additional = index;
      }
      Item[] points = Route.readPoints(dis);
      
      Item[][] holes;
      // A signed short. Zero or negative gives no inner lists.
      int n = dis.readShort();
      holes = null;
      if (n > 0)
      {
         holes = new Item[n][];
         for (int i = 0; i < n; i += 1)
         {
            holes[i] = Route.readPoints(dis);
         }
      }
      return new PolygonRegion(points,
                               additional,
                               level,
                               index,
                               holes);
   }
   
   /**
    * Checks whether a point is, per the ray-casting algorithm,
    * inside the polygon.
    * 
    * @param edges the vertices.
    * @param target the point to hit test.
    * 
    * @return true only if the point seems to be inside the polygon.
    */
   public static boolean contains(long[] edges,
                                  Item target, ZoomLevel scaleInfo)
   {
      // With no vertices, no point is inside.
      if (edges == null)
      {
         return false;
      }
      int i = 1;
      boolean inside = false;
      
      /* Unpack the point location. */
      int x = target.pixelX(scaleInfo);
      int y = target.pixelY(scaleInfo);
      // Only edge i to i+1 is tested, with no wrap from last to first. A closed ring must repeat
      // its first vertex at the end.
      for (i = 0; i < edges.length - 1; i += 1)
      {
         /* Unpack the current edge. */
         int xi = Route.high32(edges[i]);
         int yi = Route.low32(edges[i]);
         
         /* Get the next point. */
         int j = i + 1;
         
         int xj = Route.high32(edges[j]);
         int yj = Route.low32(edges[j]);
         
         // The half-open y range counts a shared vertex once and rules out yj == yi, so the
         // division is never by zero. For edge (0,0)-(10,10) at y 5, the crossing x is 5, so x 3
         // counts.
         if (((yi <= y && y < yj)
                  || (yj <= y && y < yi))
               && x < (xj - xi) * (y - yi)
                  / (yj - yi) + xi)
         {
            // Each crossing flips the state. An odd count means inside.
            if (!inside)
            {
               inside = true;
            }
            else
            {
               inside = false;
            }
         }
      }
      return inside;
   }
   
   /**
    * Average of the vertices.
    */
   private final Item centroid;
   
   /**
    * Display index, or -1 if none.
    */
   private final int index;
   private final Item[][] holes;
}
