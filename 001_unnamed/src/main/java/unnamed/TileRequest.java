/*
 * Gathers the tiles of one request in ascending priority order and writes their keys when the
 * request is sent. Tiles are added with addTile until writeTo closes the request. After that,
 * onEntry matches response entries to tiles by index, onRead drops tiles from the front, and
 * readResponse reports true once none remain. Status and reads update the MapTileManager passed to
 * the constructor.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class TileRequest extends TrafficConnection {

   private final MapTileManager mapTileManager;
   /**
    * Parallel to priorities: the same index in both refers to one tile.
    */
   private Vector tiles;
   private Vector priorities;
   /**
    * Set by writeTo; from then on addTile throws.
    */
   private boolean closed;
   public boolean pending;


   public final boolean isDone() {
      return true;
   }

   public final boolean isPending() {
      return this.pending;
   }

   /** A tile request starts a send as soon as it is queued (see isDone). */
   public final boolean isEnabled() {
      return isDone();
   }

   public TileRequest(MapTileManager mapTileManager) {
      super(MapTileManager.getViewY(mapTileManager));
      this.mapTileManager = mapTileManager;
      this.tiles = new Vector();
      this.priorities = new Vector();
      this.pending = true;
      this.closed = false;
   }

   public final void onStatus(int status) {
      this.mapTileManager.removeCompleted(status);
   }

   /**
    * Returns true, with nothing changed, when the tile at index has another key; a null slot gives
    * false. A match stores the data and subtracts its length from pendingBytes.
    */
   public final boolean onEntry(int index, MapTile tile, byte[] data) {
      TileImage base = (TileImage)this.tiles.elementAt(index);
      if(base != null) {
         if(!base.key.equals(tile)) {
            return true;
         }

         base.setData(data);
         base.pendingBytes -= (long)data.length;
         if(MapTileManager.getOverlayData(this.mapTileManager) != null) {
            MapTileManager.getOverlayData(this.mapTileManager).hide();
         }
      }

      return false;
   }

   public final boolean readResponse(DataInput in) throws IOException {
      super.readResponse(in);
      if(this.tiles.size() == 0) {
         return true;
      } else {
         return false;
      }
   }

   public static int sumRange(int[] arr, int offset, int length) {
      int total = 0;

      for(int i = offset; i < offset + length; ++i) {
         total += arr[i];
      }

      return total;
   }

   public static void fillRange(int[] arr, int value, int offset, int length) {
      for(int i = offset; i < offset + length; ++i) {
         arr[i] = value;
      }

   }

   public static int indexOf(Object[] array, Object target) {
      for(int i = 0; i < array.length; ++i) {
         boolean isEqual;
         if(target == null) {
            isEqual = array[i] == null;
         } else {
            isEqual = target.equals(array[i]);
         }

         if(isEqual) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Ignores a tile already present. Walking back from the end, it inserts after the last tile
    * whose priority is <= the new one, so ties keep arrival order: [1,3,3] plus 3 gives [1,3,3,3],
    * while plus 0 reaches i == 0 and goes first.
    */
   public final synchronized void addTile(TileImage tile, int priority) {
      if(this.closed) {
         throw new RuntimeException("Adding tiles to closed request!");
      } else if(this.tiles.indexOf(tile) == -1) {
         int i;
         for(i = this.tiles.size(); i > 0; --i) {
            if(priority >= ((Integer)this.priorities.elementAt(i - 1)).intValue()) {
               this.tiles.insertElementAt(tile, i);
               this.priorities.insertElementAt(new Integer(priority), i);
               break;
            }
         }

         if(i == 0) {
            this.tiles.insertElementAt(tile, 0);
            this.priorities.insertElementAt(new Integer(priority), 0);
         }

      }
   }

   /**
    * Keeps the tiles from offset on, reindexed from 0: [a,b,c] with offset 1 becomes [b,c].
    */
   public final void onRead(int offset) {
      Vector vec1 = new Vector();
      Vector vec2 = this.tiles;
      synchronized(vec1) {
         for(int i = offset; i < vec2.size(); ++i) {
            vec1.insertElementAt(vec2.elementAt(i), i - offset);
         }
      }

      this.tiles = vec1;
      MapTileManager.getRequestsByKey(this.mapTileManager).clear();
   }

   public final void writeTo(DataOutput out) throws IOException {
      // Closing under the lock that addTile holds means no tile can be added while the keys are
      // copied below.
      synchronized(this) {
         this.closed = true;
      }

      this.priorities = null;
      MapTile[] requestedTiles = new MapTile[this.tiles.size()];

      for(int i = 0; i < this.tiles.size(); ++i) {
         requestedTiles[i] = ((TileImage)this.tiles.elementAt(i)).key;
      }

      writeRequest(requestedTiles, out);
   }
}
