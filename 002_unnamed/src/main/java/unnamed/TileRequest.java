package unnamed;

public final class TileRequest extends CaptchaLoader {

    public boolean flag;
    /** The tiles of this tile request, parallel to requestedTiles. */
    private final java.util.Vector tiles = new java.util.Vector();

    /** A request for map tiles (type 26); flag is set once it is sent and takes no more tiles. */
    public TileRequest() {
        super(26);
    }

    public synchronized boolean addTile(MapTile tile) {
        if (flag || tiles.contains(tile)) {
            return false;
        }
        tiles.addElement(tile);
        requestedTiles.addElement(tile.id);
        return true;
    }

    /** Hands the data to the tile asked for at that index; a different tile stops the reading. */
    protected boolean onEntry(int index, TileKey key, byte[] data) {
        if (index >= tiles.size()) {
            return true;
        }
        MapTile tile = (MapTile) tiles.elementAt(index);
        if (!tile.id.equals(key)) {
            return true;
        }
        tile.setData(data);
        return false;
    }
    
    /**
     * Sums j elements starting at index i; j is a count, not an end index. Example: i=2, j=3 adds
     * values[2], values[3] and values[4].
     */
    public static int sumRange(int[] values, int i, int j)
    {
        int k = 0;
        j += i;
        
        for (; i < j; i++) {
            k += values[i];
        }
    
        return k;
    }
    
    /**
     * Writes the value i into k slots starting at index j. The argument roles differ from
     * sumRange: here i is the value and j the start.
     */
    public static void fillRange(int[] values, int i, int j, int k)
    {
        k += j;
        
        for (; j < k; j++) {
            values[j] = i;
        }
    
    }
    
    public static int indexOf(Object[] items, Object target)
    {
        for (int i = 0; i < items.length; i++) {
            if (target == null) {
                if (items[i] == null) {
                    return i;
                }
            }
            else if (target.equals(items[i])) {
                return i;
            }
        }
    
        return -1;
    }
    
    
    @Override
	public final boolean isReady() {
		return true;
	}
}
