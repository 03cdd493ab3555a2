/*
 * Identifies one map tile, 128 pixels on a side, by plane, x and y index, and zoom level. Equality
 * compares those four fields, and the hash is computed once in the constructor. A tile can be
 * built from indices, from a coordinate's pixel position, or from another tile with a new plane,
 * or read from a DataInput in the byte, int, int, byte order that write uses. The x index wraps
 * around the world width, while y is kept as given and checked by isOutOfBounds.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class MapTile {

    public final int tileX;
    public final int tileY;
    public final byte plane;

    public final ZoomLevel zoom;
    public final int hash;

    /** The data loaded for this tile, or null. */
    public TileData tileData;

    /**
     * Index shifted left by 7, that is times 128; tileY 3 gives 384.
     */
    public final int getWorldY() {
        return tileY << 7;
    }

    public final String toString() {
        return (new StringBuffer()).append("(").append(tileX).append(", ")
                .append(tileY).append(", ").append(this.zoom).append(")")
                .toString();
    }

    public final int getWorldX() {
        return tileX << 7;
    }

    public final boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof MapTile))
            return false;

        MapTile tile2 = (MapTile) other;

        if (tileX != tile2.tileX) {
            return false;
        }

        if (tileY != tile2.tileY) {
            return false;
        }
        if (zoom != tile2.zoom) {
            return false;
        }
        if (plane != tile2.plane) {
            return false;
        }

        return true;
    }

    
    /**
     * Integer division truncates toward zero, so pixel x -50 lands in column 0, not -1.
     */
    public static int computeTileX(Coordinate loc, ZoomLevel zoom) {
       return loc.getPixelX(zoom) / 128;
    }

    
    public static MapTile read(DataInput di) throws IOException {
        try {
            byte one = di.readByte();
            int two = di.readInt();
            int three = di.readInt();
            
            int four_temp = di.readUnsignedByte();
            ZoomLevel  four= ZoomLevel.ofLevel(four_temp);

            return new MapTile(one, two, three, four);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, such as the constructor's null-zoom check, is rethrown
            // as an IOException with the same message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Plane 6 in a normal build and 3 in a trial build.
     */
    public static byte getDefaultPlane() {
        boolean normal = !(LocationReporter.isTrialBuild());

        return (byte) (normal ? 6 : 3);
    }

    
    public static int computeTileY(Coordinate loc, ZoomLevel zoom) {
        return loc.getPixelY(zoom) / 128;
    }

    
    public final int hashCode() {
        return hash;
    }

    
    public MapTile(byte plane, int ix, int iy, ZoomLevel zoom) {
        if (zoom == null) {
            throw new IllegalArgumentException("Zoom cannot be null");
        }
        
        // Number of tile columns across the world at this zoom; a scale of 1024 gives 8.
        int maxTiles = zoom.scale / 128;

        // wrap the horizontal index around the world width
        ix = ix % maxTiles;


        // Java's % keeps the dividend's sign, so -1 % 8 is -1; adding 8 gives 7, the last column.
        if (ix < 0) {
            ix = ix + maxTiles;
        }

        this.plane = plane;
        tileX = ix;
        tileY = iy;
        this.zoom = zoom;

        // Combines all four fields that equals compares, so equal tiles always have equal hashes.
        hash = ((tileX * 29 + tileY) * 29 + this.zoom.level) * 4 + this.plane;
    }

    
    /**
     * y is never wrapped, so an index below 0 or at or beyond scale/128 lies outside the world.
     */
    public final boolean isOutOfBounds() {
        return ((tileY < 0) || (tileY >= (this.zoom.scale / 128)));
    }

    
    public MapTile(byte plane, MapTile other) {
        this(plane, other.tileX, other.tileY, other.zoom);
    }

    

    /**
     * Moves to the neighbouring zoom level: ofLevel(level - 1) when zoomIn is set, previous()
     * otherwise. Returns null when no such level exists, and halves both indices in either
     * direction.
     */
    public final MapTile changeZoom(boolean zoomIn) {
        ZoomLevel newZoom;

        if (zoomIn) {
            newZoom = ZoomLevel.ofLevel(zoom.level - 1);
        } else {
            newZoom = zoom.previous();
        }


        if (newZoom == null) {
            return null;
        }


        int newTileX = tileX;
        int newTileY = tileY;


        // Decrementing a negative index first makes the truncating division round down: -1 becomes
        // -2 and then -1, where it would otherwise give 0, and -3 becomes -4 and then -2.
        if (newTileX < 0) {
            newTileX--;
        }

        if (newTileY < 0) {
            newTileY--;
        }

        newTileX = newTileX / 2;
        newTileY = newTileY / 2;


        return new MapTile(plane, newTileX, newTileY, newZoom);
    }

    
    /**
     * zoom.level is written as one byte and read back unsigned by read.
     */
    public final void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeByte(plane);
        dataOutput.writeInt(tileX);
        dataOutput.writeInt(tileY);
        dataOutput.writeByte(zoom.level);
    }

    public MapTile(byte plane, Coordinate loc, ZoomLevel zoom) {
        this(plane, computeTileX(loc, zoom), computeTileY(loc, zoom), zoom);
    }
}
