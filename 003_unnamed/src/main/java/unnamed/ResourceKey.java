/*
 * Holds an immutable set of layout values, compared and hashed only by version and revision, and
 * converts them into two ProtoMessage forms. A static source, when set, supplies the current key
 * through getStyle. Otherwise getCurrent falls back to a lazily built default key whose int fields
 * are all -1.
 */
package unnamed;

public final class ResourceKey
{
    public final int revision;
    public final int version;
    public final int width,  height;
    private final int kind;
    private final String name;
    private final int xOffset,  yOffset;
    public final long timestamp;
    private final int flags;


    /**
     * Uses the same two fields as equals, so equal keys hash alike; version 3 with revision 2
     * gives 89.
     */
    public final int hashCode()
    {
        return version * 29 + revision;
    }

    private static HasStyle source = null;

    /**
     * Reported only by isUsingSource; getCurrent chooses by whether source is null, not by this
     * flag.
     */
    private static boolean usingSource = true;

    public static boolean isUsingSource()
    {
        return usingSource;
    }

    public static void disableSource()
    {
        usingSource = false;
    }

    public static void setSource(HasStyle source)
    {
        // Passing null clears both the source and the flag, so getCurrent returns the default key
        // again.
        usingSource = true;
        if (source == null)
        {
            usingSource = false;
        }
        ResourceKey.source = source;
        getCurrent();
    }

    private static ResourceKey defaultKey = null;

    public static ResourceKey getDefault()
    {
        if (ResourceKey.defaultKey == null)
        {
            // The timestamp is taken on the first call and kept; hasVersion is false for this key.
            ResourceKey.defaultKey = new ResourceKey(null, -1, -1, -1, -1, -1, -1, -1, -1, -1, System.currentTimeMillis());
        }
        return ResourceKey.defaultKey;
    }

    public static ResourceKey getCurrent()
    {
        if (ResourceKey.source == null)
        {
            return ResourceKey.getDefault();
        }
        else
        {
            return ResourceKey.source.getStyle();
        }
    }

    public final boolean hasVersion ()
    {
      return this.version != -1;
    }

    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        } else if (obj == null || this.getClass() != obj.getClass())
        {
            return false;
        }
        ResourceKey k = (ResourceKey) obj;
        return this.version == k.version && this.revision == k.revision;
    }

    public final ProtoMessage toConfigNode()
    {
        // Field 1 holds kind, field 2 the name, field 4 the y offset and field 5 the x offset.
        ProtoMessage n = new ProtoMessage(MessageSchemas.schema1090);

        n.setInt(4, this.yOffset);
        n.setInt(5, this.xOffset);

        n.setInt(1, this.kind);
        n.setString(2, this.name);
        return n;
    }

    public final ProtoMessage toFullNode()
    {
        ProtoMessage n = new ProtoMessage(MessageSchemas.schema1082);
        n.setLong(2, this.timestamp);
        // The nested segment at field 1 carries revision, version, height, width and flags in
        // fields 1 to 5; the timestamp sits in field 2 of the outer message.
        ProtoMessage seg = new ProtoMessage(MessageSchemas.schema1081);
        seg.setInt(2, this.version);
        seg.setInt(1, this.revision);
        seg.setInt(3, this.height);
        seg.setInt(4, this.width);
        seg.setInt(5, this.flags);
        n.setMessage(1, seg);
        return n;
    }

    private ResourceKey(String field, int format, int revision, int version, int gps, int width, int height, int xoff, int yoff, int flags, long stamp)
    {
        this.name = field;
        // the second and third int parameters are stored swapped
        this.version = revision;
        this.revision = version;
        this.width = width;
        this.height = height;
        this.xOffset = xoff;
        this.yOffset = yoff;
        this.kind = format;
        this.flags = flags;
        this.timestamp = stamp;
    }

    public static ResourceKey create(String field, int format, int revision, int version, int gps, int width, int height, int xoff, int yoff, int flags, long stamp)
    {
        // Passes the int arguments to the constructor in the same order, so the swap noted there
        // applies to callers too.
        return new ResourceKey(field, format, revision, version, gps, width, height, xoff, yoff, flags, stamp);
    }

    public static ResourceKey createNow(String field, int format, int revision, int version, int gps, int width, int height, int x, int y, int flags)
    {
        // Same as create, but stamps the key with the current time.
        return new ResourceKey(field, format, revision, version, gps, width, height, x, y, flags, System.currentTimeMillis());
    }
}
