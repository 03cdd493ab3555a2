/*
 * Holds a geographic point as integer microdegrees of latitude and longitude, together with its
 * Mercator pixel position at zoom level 22, and converts between the two forms. Latitude becomes
 * pixel y by cubic interpolation in a forward table. Pixel y becomes latitude through a reverse
 * table. Both tables are filled lazily from packed bytes or, failing that, by numeric integration.
 * The remaining methods rescale the stored pixels to any zoom, measure distances, shift the point
 * by pixel offsets, and move the latitude-then-longitude pair through text, DataInput/DataOutput
 * and ProtoMessage fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

public final class Coordinate implements Region
{
  /**
   * The pixel fields are always held at this level, and the getters rescale them from it to the
   * requested zoom.
   */
  private static final ZoomLevel DEFAULT_ZOOM = ZoomLevel.ofLevel(22);

  /**
   * Microdegrees: 1000000 per degree. The public constructor clamps latitude to plus or minus 80
   * degrees, and every constructor path wraps longitude into plus or minus 180 degrees.
   */
  public final int latitude;
  public final int longitude;

  private final int pixelX;
  private final int pixelY;

  /**
   * Entry i holds the Mercator y in microdegrees for latitude i - 1 degrees; entry 0 mirrors entry
   * 2. It is filled on the first use of the public constructor.
   */
  public static int[] mercatorTable;

  /**
   * Entry i holds the latitude for Mercator y of (i - 1) * 1.8 degrees. It is filled on the first
   * pixel-to-latitude conversion.
   */
  public static int[] rmercatorTable;

  /**
   * The char at the offset gives the byte count, and each following char is one byte. Chars above
   * 127 map to 127 - k, so char 130 becomes byte -3.
   */
  public static byte[] decodeBytes(int paramInt, String paramString)
  {
    int i = paramInt;
    byte[] arrayOfByte = new byte[paramString.charAt(i++)];
    for (int j = 0; j < arrayOfByte.length; j++)
    {
      int k = paramString.charAt(i++);
      if (k > 127)
        k = -k + 127;
      arrayOfByte[j] = (byte)k;
    }
    return arrayOfByte;
  }

  private static long scaleForDistance(long paramLong)
  {
    return 4L * paramLong / 36L;
  }

  public final int getPixelY(ZoomLevel paramZoomLevel)
  {
    return DEFAULT_ZOOM.rescale(pixelY, paramZoomLevel.level);
  }

  public final int getPixelX(ZoomLevel paramZoomLevel)
  {
    return DEFAULT_ZOOM.rescale(pixelX, paramZoomLevel.level);
  }

  public final void write(DataOutput paramDataOutput)
    throws IOException
  {
    writeTo(this, paramDataOutput);
  }

  /**
   * Keeps a value equal to range unchanged. For example, with range 256, -10 becomes 246 and 300
   * becomes 44.
   */
  private static int wrapToRange(int value, int range)
  {
    while (value > range)
      value -= range;
    while (value < 0)
      value += range;
    return value;
  }

  private static int wrapLongitude(int paramInt)
  {
    while (paramInt < -180000000)
      paramInt += 360000000;
    while (paramInt > 180000000)
      paramInt -= 360000000;
    return paramInt;
  }

  /**
   * Fills a projection table when its packed form can't be read: entry i holds the value for
   * the step i - 1. Forward: the Mercator y (microdegrees) of latitude i - 1 degrees, as the
   * integral of sec. Reverse: the latitude (microdegrees) of Mercator y (i - 1) * 1.8 degrees,
   * from dlat/dy = cos(lat). Simpson and Runge-Kutta steps need only cos.
   */
  private static void computeTable(int[] table, boolean reverse)
  {
    // A forward step spans one degree of latitude and a reverse step spans 1.8 degrees of Mercator
    // y; each is integrated in 16 substeps.
    double step = reverse ? 1.8 : 1.0;
    double h = step / 16;
    double value = 0;
    for (int i = 1; i < table.length; i++)
    {
      // The entry is stored before its own interval is integrated, so entry 1 is always 0.
      table[i] = (int)(value * 1000000 + 0.5);
      for (int n = 0; n < 16; n++)
      {
        double x = (i - 1) * step + n * h;
        if (reverse)
        {
          double k1 = Math.cos(Math.toRadians(value));
          double k2 = Math.cos(Math.toRadians(value + h * k1 / 2));
          double k3 = Math.cos(Math.toRadians(value + h * k2 / 2));
          double k4 = Math.cos(Math.toRadians(value + h * k3));
          value += h * (k1 + 2 * k2 + 2 * k3 + k4) / 6;
        }
        else
        {
          value += h * (1 / Math.cos(Math.toRadians(x)) + 4 / Math.cos(Math.toRadians(x + h / 2))
              + 1 / Math.cos(Math.toRadians(x + h))) / 6;
        }
      }
    }
    // The projection is odd-symmetric, so mirroring gives the first interval a predecessor point
    // for cubic interpolation.
    table[0] = -table[2];
  }

  private static void readTable(InputStream paramInputStream, int[] paramArrayOfInt) throws IOException
  {
    try
    {
      DataInput localDataInput = new DataInputStream(paramInputStream);
      // The first entry is a full int and each later one adds an unsigned 24-bit delta, so entries
      // never decrease. The stream is closed even if a read fails.
      paramArrayOfInt[0] = localDataInput.readInt();
      for (int i = 1; i < paramArrayOfInt.length; i++)
        paramArrayOfInt[i] = (paramArrayOfInt[(i - 1)] + ((localDataInput.readUnsignedByte() << 16) + (localDataInput.readUnsignedByte() << 8) + localDataInput.readUnsignedByte()));
    }
    finally
    {
      paramInputStream.close();
    }
  }

  public final long approxDistance(Coordinate paramCoordinate)
  {
    long l1 = Math.abs((long)(this.latitude - paramCoordinate.latitude));
    long l2 = Math.abs((long)(this.longitude - paramCoordinate.longitude));
    // Takes the shorter way round the antimeridian: a difference of 350000000 becomes 10000000.
    if (l2 > 180000000L)
      l2 = 360000000L - l2;
    // Passes the mean absolute latitude in whole degrees to cosineScale and divides the product by
    // 250.
    l2 = l2 * AppState.cosineScale((Math.abs(this.latitude) + Math.abs(paramCoordinate.latitude)) / 2000000) / 250L;
    // Returns a squared value, so results are only comparable with other results of this method.
    return scaleForDistance(l1) * scaleForDistance(l1) + scaleForDistance(l2) * scaleForDistance(l2);
  }

  public final long roughDistanceSquared(Coordinate paramCoordinate)
  {
    // Squares raw microdegree differences and divides each by 100, with no antimeridian wrap and
    // no latitude correction.
    return (long)(this.latitude - paramCoordinate.latitude) * (this.latitude - paramCoordinate.latitude) / 100L + (long)(this.longitude - paramCoordinate.longitude) * (this.longitude - paramCoordinate.longitude) / 100L;
  }

  public final long pixelDistanceSquared(Coordinate paramCoordinate, ZoomLevel paramZoomLevel)
  {
    long l1 = paramCoordinate.getPixelX(paramZoomLevel) - this.getPixelX(paramZoomLevel);
    long l2 = paramCoordinate.getPixelY(paramZoomLevel) - getPixelY(paramZoomLevel);
    return l1 * l1 + l2 * l2;
  }

  /**
   * Takes a pixel position at the given level and derives latitude and longitude from it.
   */
  public static Coordinate ofRaw(int x, int y, int level)
  {
    return new Coordinate(x, y, level);
  }

  public static Coordinate readFromBuffer(ProtoMessage paramProtoMessageBase)
  {
    int i = paramProtoMessageBase.getInt(1);
    int j = paramProtoMessageBase.getInt(2);
    return new Coordinate(i, j);
  }

  public static Coordinate readFrom(DataInput paramDataInput)
    throws IOException
  {
    return new Coordinate(paramDataInput.readInt(), paramDataInput.readInt());
  }

  public final Coordinate getCoordinate()
  {
    return this;
  }

  public final int getType()
  {
    return 1;
  }

  public final int hashCode()
  {
    return 29 * this.latitude + this.longitude;
  }

  public final String toString()
  {
    return formatCoordinates(this.latitude, this.longitude);
  }

  public final ProtoMessage toBuffer()
  {
    ProtoMessage localProtoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1204);
    localProtoMessage.setInt(1, this.latitude);
    localProtoMessage.setInt(2, this.longitude);
    return localProtoMessage;
  }

  /**
   * Unlike the public constructor, this one does not clamp latitude. The pixels come from x and y
   * rather than from latitude and longitude, so offset can keep both pairs as it set them.
   */
  private Coordinate(int x, int y, int level, int latitude, int longitude)
  {
    longitude = wrapLongitude(longitude);
    this.latitude = latitude;
    this.longitude = longitude;
    ZoomLevel localZoomLevel = ZoomLevel.ofLevel(level);
    this.pixelX = localZoomLevel.rescale(wrapToRange(x, localZoomLevel.scale), 22);
    this.pixelY = localZoomLevel.rescale(y, 22);
  }

  private Coordinate(int x, int y, int level)
  {
    ZoomLevel localZoomLevel = ZoomLevel.ofLevel(level);
    // Only x is wrapped into the world width at its level; y is rescaled as given.
    this.pixelX = localZoomLevel.rescale(wrapToRange(x, localZoomLevel.scale), 22);
    this.pixelY = localZoomLevel.rescale(y, 22);
    this.latitude = pixelYToLatitude(this.pixelY, DEFAULT_ZOOM);
    // Maps the pixel centre scale / 2 to longitude 0 and pixel 0 to -180000000.
    this.longitude = (int)((this.pixelX - DEFAULT_ZOOM.scale / 2) * 360000000L / DEFAULT_ZOOM.scale);
  }

  public static Coordinate parse(String paramString)
  {
    // Returns null when there is no comma or when either part fails to parse.
    if (paramString.indexOf(',') != -1)
      try
      {
        String[] arrayOfString = StringUtil.split(paramString, ',');
        int i = parseCoordinate(arrayOfString[0]);
        int j = parseCoordinate(arrayOfString[1]);
        return new Coordinate(i, j);
      }
      catch (NumberFormatException localNumberFormatException)
      {
      }
    return null;
  }

  public final boolean equals(Object paramObject)
  {
    if (this == paramObject)
      return true;
    if (paramObject instanceof Coordinate)
    {
      Coordinate localCoordinate = (Coordinate)paramObject;
      // Two coordinates are equal when either their latitude/longitude pair or their pixel pair
      // matches.
      if (((this.latitude != localCoordinate.latitude) || (this.longitude != localCoordinate.longitude)) && ((this.pixelX != localCoordinate.pixelX) || (this.pixelY != localCoordinate.pixelY)))
        return false;
      return true;
    }
    return false;
  }

  public static void writeTo(Coordinate paramCoordinate, DataOutput paramDataOutput)
    throws IOException
  {
    // A null coordinate is written as 0,0, so readFrom returns a point at 0,0 rather than null.
    if (paramCoordinate == null)
    {
      paramDataOutput.writeInt(0);
      paramDataOutput.writeInt(0);
    }
    else
    {
      paramDataOutput.writeInt(paramCoordinate.latitude);
      paramDataOutput.writeInt(paramCoordinate.longitude);
    }
  }

  public static String formatCoordinates(int latitude, int longitude)
  {
    return formatCoordinate(latitude) + ',' + formatCoordinate(longitude);
  }

  private static String formatCoordinate(int paramInt)
  {
    // For example, -500000 gives i = 0 and j = 500000. The minus sign is added explicitly because
    // i prints as 0, giving "-0.500000".
    int i = paramInt / 1000000;
    int j = Math.abs(paramInt - 1000000 * i);
    StringBuffer localStringBuffer = new StringBuffer();
    if ((paramInt < 0) && (i == 0))
      localStringBuffer.append("-");
    localStringBuffer.append(i);
    if (j > 0)
    {
      localStringBuffer.append('.');
      localStringBuffer.append(String.valueOf(1000000 + j).substring(1));
    }
    return localStringBuffer.toString();
  }

  private static int parseCoordinate(String paramString)
  {
    paramString = paramString.trim();
    if (paramString.indexOf('.') == -1)
    {
      // A value with no decimal point is taken as whole degrees, so "12" becomes 12000000.
      return 1000000 * Integer.parseInt(paramString);
    }
    String[] arrayOfString = StringUtil.split(paramString, '.');
    if (arrayOfString.length <= 2)
    {
      int i = Integer.parseInt(arrayOfString[0]);
      // The sign is read from the text because "-0" parses to 0. For "-0.5", the result is 0 + -1
      // * 500000.
      boolean bool = arrayOfString[0].indexOf("-") != -1;
      // Extra digits are truncated, not rounded: "1.23456789" yields 1234567.
      String str = arrayOfString[1].substring(0, Math.min(6, arrayOfString[1].length()));
      // Rejects an empty fraction, as in "5.", and a fraction that starts with a non-digit, as in
      // "5.-3".
      if ((str.length() == 0) || (str.charAt(0) < '0') || (str.charAt(0) > '9'))
        throw new NumberFormatException("Invalid fractional part in \"" + paramString + "\"");
      int j = Integer.parseInt(StringUtil.padRight(str, 6, '0'));
      int k = bool ? -1 : 1;
      return 1000000 * i + k * j;
    }
    throw new NumberFormatException("Coordinate has more than one decimal point: " + paramString);
  }

  public final Coordinate offset(int dx, int dy, ZoomLevel paramZoomLevel)
  {
    // dx and dy are pixels at the given zoom and are added to the level-22 pixels.
    int k = paramZoomLevel.rescale(dx, 22) + this.pixelX;
    int m = paramZoomLevel.rescale(dy, 22) + this.pixelY;
    int i = this.latitude;
    int j = this.longitude;
    // Latitude is recomputed only on a vertical move, and longitude shifts linearly, so an unmoved
    // component keeps its exact value.
    if (dy != 0)
      i = pixelYToLatitude(m, DEFAULT_ZOOM);
    if (dx != 0)
      j += (int)(dx * 360000000L / paramZoomLevel.scale);
    return new Coordinate(k, m, 22, i, j);
  }

  private static int pixelYToLatitude(int paramInt, ZoomLevel paramZoomLevel)
  {
      // An IOException becomes a RuntimeException. Any RuntimeException while decoding or reading
      // falls back to computing the table.
      if (rmercatorTable == null)
      {
          rmercatorTable = new int[141];
          try
          {
              byte[] arrayOfByte = decodeBytes(0, "");
              InputStream localInputStream = new ByteArrayInputStream(arrayOfByte);
              readTable(localInputStream, rmercatorTable);
          }
          catch (IOException localIOException)
          {
              throw new RuntimeException("rmercator.dat is incorrect");
          }
          catch (RuntimeException hiddenTable)
          {
              computeTable(rmercatorTable, true);
          }
      }
      int[] arrayOfInt = rmercatorTable;
      // Turns pixel y into a signed offset from the equator on a scale where the full world height
      // is 1000000000. One table step of 5000000 is then 1.8 degrees of the 360-degree span,
      // matching computeTable's reverse step.
      paramInt = (int)(1000000000L * (paramZoomLevel.scale / 2 - paramInt) / paramZoomLevel.scale);
      int i = Math.abs(paramInt) / 5000000 + 1;
      // Offsets at index 139 or beyond return plus or minus 80 degrees, since interpolation there
      // would read past the table.
      if (i >= arrayOfInt.length - 2)
          return paramInt > 0 ? 80000000 : -80000000;
      int j = Math.abs(paramInt) % 5000000;
      // cubic interpolation between table entries
      long l1 = (long)((-arrayOfInt[(i - 1)] + 3 * arrayOfInt[i] - 3 * arrayOfInt[(i + 1)] + arrayOfInt[(i + 2)]) / 6) * j * j / 5000000L * j / 5000000L / 5000000L;
      long l2 = (long)((3 * arrayOfInt[(i - 1)] - 6 * arrayOfInt[i] + 3 * arrayOfInt[(i + 1)]) / 6) * j * j / 5000000L / 5000000L;
      long l3 = (long)((-2 * arrayOfInt[(i - 1)] - 3 * arrayOfInt[i] + 6 * arrayOfInt[(i + 1)] - arrayOfInt[(i + 2)]) / 6) * j / 5000000L;
      // Interpolates on the absolute offset and restores the sign afterwards, relying on the
      // table's symmetry.
      int k = (int)(arrayOfInt[i] + (l1 + l2 + l3));
      return paramInt >= 0 ? k : -k;
  }

  public Coordinate(int latitude, int longitude)
  {
    longitude = wrapLongitude(longitude);
    if (latitude > 80000000)
      latitude = 80000000;
    if (latitude < -80000000)
      latitude = -80000000;
    this.latitude = latitude;
    this.longitude = longitude;
    ZoomLevel localZoomLevel = DEFAULT_ZOOM;
    // Longitude 90000000 gives pixelX = 3/4 of the scale.
    this.pixelX = ((int)(localZoomLevel.scale / 2L + (long)longitude * localZoomLevel.scale / 360000000L));
    localZoomLevel = DEFAULT_ZOOM;
    // i is whole degrees + 1 and j the fractional microdegrees. At 45.5 degrees, i = 46 and j =
    // 500000, so the value falls between entries 46 and 47 and uses entries 45 to 48.
    int i = Math.abs(latitude) / 1000000 + 1;
    int j = Math.abs(latitude) % 1000000;
    if (mercatorTable == null)
    {
      // 84 entries cover indices up to 83, which latitude 80 degrees needs, with i = 81 and i + 2
      // = 83.
      mercatorTable = new int[84];
      try
      {
        byte[] arrayOfByte = decodeBytes(425, "");
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        readTable(localByteArrayInputStream, mercatorTable);
      }
      catch (IOException localIOException)
      {
        throw new RuntimeException("Can't read mercator.dat");
      }
      catch (RuntimeException hiddenTable)
      {
        computeTable(mercatorTable, false);
      }
    }
    int[] arrayOfInt = mercatorTable;
    // cubic interpolation between table entries
    long l1 = (long)((-arrayOfInt[(i - 1)] + 3 * arrayOfInt[i] - 3 * arrayOfInt[(i + 1)] + arrayOfInt[(i + 2)]) / 6) * j * j / 1000000L * j / 1000000L / 1000000L;
    long l2 = (long)((3 * arrayOfInt[(i - 1)] - 6 * arrayOfInt[i] + 3 * arrayOfInt[(i + 1)]) / 6) * j * j / 1000000L / 1000000L;
    long l3 = (long)((-2 * arrayOfInt[(i - 1)] - 3 * arrayOfInt[i] + 6 * arrayOfInt[(i + 1)] - arrayOfInt[(i + 2)]) / 6) * j / 1000000L;
    int k = (int)(arrayOfInt[i] + (l1 + l2 + l3));
    if (latitude < 0)
      k = -k;
    // k is Mercator y in microdegrees of a 360-degree world. It is subtracted from the centre, so
    // northern latitudes get smaller y. The extra factor of 10 is removed after the int cast.
    this.pixelY = ((int)(localZoomLevel.scale / 2L - (int)((long)k * localZoomLevel.scale * 10L / 360000000L) / 10));
  }
}
