/*
 * Polygon map shape, type 3, made of an outline, optional sub-polygons and an optional level. It
 * can be built from a ProtoMessage (8 kind, 9 id, 10 outline, 11 level, repeated 12 sub-polygons)
 * or from a DataInput, and encode writes the same ProtoMessage fields back. The constructor
 * derives a centroid, and containsPoint tests a packed outline against a point.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class PolygonShape extends Codec
{
	/**
	 * -1 means no level, which is what hasLevel tests.
	 */
	private final int level;
    private final Coordinate subPolygons[][];
    private final Coordinate centroid;

    public final Coordinate[][] getSubPolygons()
    {
        return subPolygons;
    }

    public final Coordinate getCentroid()
    {
        return centroid;
    }

    public final int getLevel()
    {
        return level;
    }

    public final int getType()
    {
        return 3;
    }

    public final boolean hasLevel()
    {
        return level != -1;
    }

    private PolygonShape(Coordinate coordinates[], int i, int j, int k, Coordinate acoordinate[][])
    {
        super(coordinates, i, j);
        level = k;
        subPolygons = acoordinate;
        Coordinate acoordinate1[] = points;
        // The centroid averages every outline point except the last; the outline needs at least
        // two points. For example, (0,0),(10,0),(10,10),(0,10),(0,0) sums to 20 and 20 over 4
        // points, giving (5,5). Sums are long, so large coordinates do not overflow.
        int l = acoordinate1.length - 1;
        long l1 = 0L;
        long l2 = 0L;
        for(int i1 = 0; i1 < l; i1++)
        {
            l1 += acoordinate1[i1].latitude;
            l2 += acoordinate1[i1].longitude;
        }

        int j1 = (int)(l1 / (long)l);
        int k1 = (int)(l2 / (long)l);
        centroid = new Coordinate(j1, k1);
    }

    public final ProtoMessage encode()
        throws IOException
    {
        ProtoMessage protomessage = new ProtoMessage(null);
        protomessage.setInt(9, id);
        protomessage.setInt(8, kind);
        protomessage.setInt(11, level);
        protomessage.setBytes(10, Codec.encodePoints(points));
        if(subPolygons != null)
        {
            for(int i = 0; i < subPolygons.length; i++)
                protomessage.addBytes(12, Codec.encodePoints(subPolygons[i]));

        }
        return protomessage;
    }

    public static PolygonShape decode(ProtoMessage protomessage)
    {
        int i = protomessage.getInt(9);
        int j = protomessage.getInt(8);
        int k = protomessage.getInt(11);
        // A missing id (-1) falls back to the level.
        if(i == -1)
            i = k;
        Coordinate acoordinate[] = Codec.decodePoints(protomessage.getBytes(10));
        // With zero values, subPolygons stays null.
        int l = protomessage.countValues(12);
        Coordinate acoordinate1[][] = (Coordinate[][])null;
        if(l > 0)
        {
            acoordinate1 = new Coordinate[l][];
            for(int i1 = 0; i1 < l; i1++)
                acoordinate1[i1] = Codec.decodePoints(protomessage.getBytesAt(12, i1));

        }
        return new PolygonShape(acoordinate, i, j, k, acoordinate1);
    }

    public static PolygonShape readFrom(DataInput datainput)
        throws IOException
    {
        // Layout: int id, signed byte kind, int level, outline points, short count, then that many
        // point lists.
        int i = datainput.readInt();
        int j = datainput.readByte();
        int k = datainput.readInt();
        if(i == -1)
            i = k;
        Coordinate acoordinate[] = Codec.readPoints(datainput);
        int l = datainput.readShort();
        Coordinate acoordinate1[][] = (Coordinate[][])null;
        if(l > 0)
        {
            acoordinate1 = new Coordinate[l][];
            for(int i1 = 0; i1 < l; i1++)
                acoordinate1[i1] = Codec.readPoints(datainput);

        }
        return new PolygonShape(acoordinate, i, j, k, acoordinate1);
    }

    // Even-odd ray casting test of the point against the packed outline
    public static boolean containsPoint(long al[], Coordinate coordinate, ZoomLevel zoomlevel)
    {
        if(al != null)
        {
            boolean flag = false;
            int i = coordinate.getPixelX(zoomlevel);
            int j = coordinate.getPixelY(zoomlevel);
            int k = 0;
            for(int l = 1; k < al.length - 1; l++)
            {
                int i1 = Codec.getX(al[k]);
                int j1 = Codec.getY(al[k]);
                int k1 = Codec.getX(al[l]);
                int l1 = Codec.getY(al[l]);
                if(((j1 <= j && j < l1) || (l1 <= j && j < j1)) && i < ((k1 - i1) * (j - j1)) / (l1 - j1) + i1)
                    flag = !flag;
                k++;
            }

            return flag;
        } else
        {
            return false;
        }
    }

}
