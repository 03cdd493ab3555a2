package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class InputSource implements Alignment {

   /**
    * capacity is clipped so that markers stay below this value; with the constants shown, at most
    * 50 markers fit.
    */
   public static final char CHAR_LIMIT = (char)Math.min(60466, '\uecff');
   private Vector freeChars;
   private long[] keys;
   private Hashtable charToEntry;
   private Hashtable keyToEntry;
   public int capacity;
   /**
    * Names the current marker set. reset sets it to -1, and getFontKey reports it.
    */
   public int page;


   private DateFieldScreen findByKey(long key) {
      return (DateFieldScreen) this.keyToEntry.get(new Long(key));
   }

   private DateFieldScreen findByChar(char marker) {
      return (DateFieldScreen) this.charToEntry.get(new Integer(marker));
   }

   private static boolean isSentinel(long key) {
      return key < 0L;
   }

   /**
    * Returns 0 for a marker that has no entry; getCharHeight does the same.
    */
   public final int getCharWidth(char marker) {
      DateFieldScreen entry = this.findByChar(marker);
      return entry != null?DateFieldScreen.decodeImage(entry).getWidth():0;
   }

   public final int getCharHeight(char marker) {
      DateFieldScreen entry = this.findByChar(marker);
      return entry != null?DateFieldScreen.decodeImage(entry).getHeight():0;
   }

   public final boolean drawChar(char marker, GraphicsContext g, int x, int y) {
      DateFieldScreen entry = this.findByChar(marker);
      // Returns false both for an unknown marker and for an entry whose image decodes to null.
      if(entry != null && DateFieldScreen.decodeImage(entry) != null) {
         g.drawImage(DateFieldScreen.decodeImage(entry), x, y);
         return true;
      } else {
         return false;
      }
   }

   public final boolean containsChar(char marker) {
      return this.findByChar(marker) != null;
   }

   /** The markers are handed out per page, so the page names the set. */
   public final String getFontKey() {
      return String.valueOf(this.page);
   }

   public final void setPage(int page) {
      // Changing the page drops every entry and refills the marker pool, because reset runs before
      // the new page is stored; setting the same page keeps everything.
      if(this.page != page) {
         this.reset();
         this.page = page;
      }
   }

   public final char getCharByKey(long key) {
      DateFieldScreen entry = this.findByKey(key);
      return entry != null?DateFieldScreen.getMarker(entry):'\uec00';
   }

   public final byte[] getDataByKey(long key) {
      DateFieldScreen entry = this.findByKey(key);
      return entry != null?entry.imageData:null;
   }

   public final long[] getKeys() {
      // Works in two passes: the first counts the positive keys before the first 0, and the second
      // copies them, so {5, -1, 7, 0} gives {5, 7}. The second loop stops once count keys are
      // copied, so it never reaches the terminator.
      int count = 0;

      for(int i = 0; i < this.keys.length && this.keys[i] != 0L; ++i) {
         if(!isSentinel(this.keys[i])) {
            ++count;
         }
      }

      long[] keys = new long[count];
      int j = 0;

      for(int i = 0; j < count; ++i) {
         long key = this.keys[i];
         if(!isSentinel(key)) {
            keys[j] = key;
            ++j;
         }
      }

      return keys;
   }

   private void reset() {
      this.page = -1;
      this.charToEntry = new Hashtable();
      this.keyToEntry = new Hashtable();
      this.keys = new long[0];
      this.freeChars = new Vector(this.capacity);

      for(char marker = '\uec00'; marker < '\uec00' + this.capacity; ++marker) {
         this.freeChars.addElement(new Integer(marker));
      }

   }

   public final String getCharacters() {
      StringBuffer sb = new StringBuffer();

      // The order follows the hashtable's enumeration, not the order in which markers were handed
      // out.
      for(Enumeration keys = this.charToEntry.keys(); keys.hasMoreElements(); sb.append((char)((Integer)keys.nextElement()).intValue())) {
         ;
      }

      return sb.toString();
   }

   public final DateFieldScreen put(byte[] data, long key) {
      // Key 0 is refused because 0 ends the keys array. put updates only the two maps, never the
      // keys array.
      if(key != 0L && data != null) {
         DateFieldScreen entry = this.findByKey(key);
         if(entry != null) {
            // A known key keeps its marker, and only its image bytes are replaced.
            entry.imageData = data;
            return entry;
         } else if(!this.freeChars.isEmpty()) {
            char marker = (char)((Integer)this.freeChars.firstElement()).intValue();
            this.freeChars.removeElementAt(0);
            entry = new DateFieldScreen(this, data, key, marker, null);
            this.charToEntry.put(new Integer(marker), entry);
            this.keyToEntry.put(new Long(key), entry);
            return entry;
         } else {
            // With no free marker left, nothing is stored.
            return null;
         }
      } else {
         return null;
      }
   }

   public final Hashtable retainKeys(Hashtable retainSet) {
      // Rebuilds the key order. Keys in retainSet come first, up to capacity, and any beyond that
      // are returned in the overflow table, which is null when there are none. Old keys not in
      // retainSet then fill the remaining slots in their old order. Old keys that no longer fit,
      // and negative keys, lose their entries and markers. With capacity 3, old keys {1, 2, 3} and
      // retainSet {4}, the result is {4, 1, 2}, and key 3's marker goes back to the pool.
      long[] newKeys = new long[this.capacity];
      int count = 0;
      Hashtable overflow = null;

      Enumeration keys = retainSet.keys();
      while(keys.hasMoreElements()) {
         Long key = (Long)keys.nextElement();
         if(key.longValue() != 0L) {
            if(count >= this.capacity) {
               if(overflow == null) {
                  overflow = new Hashtable();
               }

               overflow.put(key, key);
               continue;
            }

            newKeys[count] = key;
            ++count;
         }
      }

      for(int i = 0; i < this.keys.length; ++i) {
         long key = this.keys[i];
         if(key == 0L) {
            break;
         }
         if(!isSentinel(key)) {
            if(retainSet.containsKey(new Long(key))) {
               continue;
            }
            if(count < newKeys.length) {
               newKeys[count] = key;
               ++count;
               continue;
            }
         }

         DateFieldScreen entry = this.findByKey(key);
         if(entry != null) {
            Integer marker = new Integer(entry.marker);
            // A freed marker goes to the end of the pool, so put reuses it only after the markers
            // freed before it.
            this.freeChars.addElement(marker);
            this.charToEntry.remove(marker);
            this.keyToEntry.remove(new Long(key));
         }
      }

      this.keys = newKeys;
      return overflow;
   }

   public InputSource(int capacity) {
      this.capacity = Math.min(capacity, CHAR_LIMIT - '\uec00');
      this.reset();
      FileStore store = LocationReporter.getInstance().getStore();
      // The saved block is read only when the store reports an id above 0 for it. A read failure
      // returns early and leaves the empty state set up by reset.
      if(store.getId("SAVED_REMOTE_ICONS_DATA_BLOCK") > 0) {
         WireMessage msg = new WireMessage(Protocol.schema);

         try {
            msg.mergeFrom(store.readRaw("SAVED_REMOTE_ICONS_DATA_BLOCK"));
         } catch (IOException ex) {
            return;
         }

         // Field 17 holds the page, and each repeated field 1 message holds a key in field 2 and
         // image bytes in field 3. keys is sized to the saved count, so keys that put cannot store
         // once markers run out stay listed without an entry.
         this.page = msg.getInt(17);
         int count = msg.getCount(1);
         this.keys = new long[count];

         for (int i = 0; i < count; ++i) {
            WireMessage entry = msg.getMessageAt(1, i);
            byte[] data = entry.getBytes(3);
            long key = entry.getLong(2);
            this.keys[i] = key;
            this.put(data, key);
         }
      }
   }

   public final void save() {
      try {
         FileStore store = LocationReporter.getInstance().getStore();
         WireMessage msg = new WireMessage(Protocol.schema);
         msg.setInt(17, this.page);

         // Writes only keys that come before the first 0, are not negative and have an entry.
         // Field 2 is filled from entry.timestamp, and the constructor reads that field back as
         // the key.
         for(int i = 0; i < this.keys.length; ++i) {
            long key = this.keys[i];
            if(key == 0L) {
               break;
            }

            if(!isSentinel(key)) {
               DateFieldScreen entry = this.findByKey(key);
               if(entry != null) {
                  WireMessage child = msg.getChild(1);
                  child.setLong(2, entry.timestamp);
                  child.setBytes(3, entry.imageData);
                  msg.addMessage(1, child);
               }
            }
         }

         int count = msg.getCount(1);
         // When there are more than four entries, the one at the last index is removed before
         // writing.
         if(count > 4) {
            msg.removeAt(1, count - 1);
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         msg.writeTo(out);
         byte[] data = out.toByteArray();
         store.writeFile(data, "SAVED_REMOTE_ICONS_DATA_BLOCK");
      } catch (IOException ex) {
         return;
      }
   }
}
