/*
 * Identifies a map tile by layer, 128-pixel column and row, and zoom level. The column wraps
 * around the world width, and the hash is computed once so the key can serve as a table key.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class TileKey {
    public final byte layer;
    public final int tileX;
    public final int tileY;

    public final int pixelX()
    {
        return tileX * 128;
    }
    
    public final int pixelY()
    {
        return tileY * 128;
    }
    
    public final boolean isOutOfRange()
    {
        // Rows do not wrap, so a row above the top or below the last one is out of range.
        return tileY < 0 || tileY >= zoom.worldWidth / 128;
    }
    
    public TileKey(byte layer, int tileX, int tileY, ZoomLevel minZoom)
    {
        if(minZoom != null)
        {
            // Example: a world width of 1024 gives 8 columns; column -1 becomes 7 and column 9
            // becomes 1.
            int maxTiles = minZoom.worldWidth / 128;
            tileX %= maxTiles;
            if(tileX < 0)
                tileX += maxTiles;
            this.layer = layer;
            this.tileX = tileX;
            this.tileY = tileY;
            zoom = minZoom;
            // Example: column 7, row 3, level 2 and layer 6 give ((7*29+3)*29+2)*4+6 = 23910.
            hash = ((this.tileX * 29 + this.tileY) * 29 + zoom.level) * 4 + this.layer;
        } else
        {
            throw new IllegalArgumentException("Zoom cannot be null");
        }
    }
    
    public TileKey(byte layer, TileKey that)
    {
        this(layer, that.tileX, that.tileY, that.zoom);
    }
    
    public TileKey(byte layer, Item item, ZoomLevel minZoom)
    {
        this(layer, tileXOf(item, minZoom), tileYOf(item, minZoom), minZoom);
    }
    
    public static TileKey readFrom(DataInput in) throws IOException
    {
        try
        {
            // Reads a layer byte, two ints and an unsigned zoom byte; an argument error becomes an
            // IOException.
            return new TileKey(in.readByte(), in.readInt(), in.readInt(), ZoomLevel.of(in.readUnsignedByte()));
        }
        catch(IllegalArgumentException e)
        {
            throw new IOException(e.getMessage());
        }
    }
    
    public static int tileYOf(Item a1, ZoomLevel zoom)
    {
        return a1.pixelY(zoom) / 128;
    }
    
    public static int tileXOf(Item a1, ZoomLevel zoom)
    {
        return a1.pixelX(zoom) / 128;
    }
    
    public static byte defaultLayer()
    {
        // Layer 6 normally, 3 in China mode.
        return (byte)(!AppConfig.isChinaMode() ? 6 : 3);
    }
    
    public final boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof TileKey))
            return false;
        TileKey other = (TileKey)obj;
        // Zoom is compared by identity, so equal keys need the same ZoomLevel instance.
        return tileX == other.tileX && tileY == other.tileY && zoom == other.zoom && layer == other.layer;
    }
    
    public final String toString()
    {
        // The layer is left out of the text.
        return new StringBuffer().append("(").append(tileX).append(", ").append(tileY).append(", ").append(zoom).append(")").toString();
    }
    
    public final int hashCode()
    {
        return hash;
    }

    public final ZoomLevel zoom;
    public final int hash;
    
}
