package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IconCache implements GlyphFont
{
   /**
    * Evaluates to 60466, which against the base 60416 limits capacity to 50 characters.
    */
   public static final char MAX_GLYPH_CHAR = (char)Math.min(60466, 60671);
   private Vector freeChars;
   /**
    * The first zero entry ends the used part; negative keys count as deleted and are skipped.
    */
   private long[] activeKeys;
   private Hashtable charToEntry;
   private Hashtable keyToEntry;
   /**
    * Number of usable characters, fixed in the constructor and used by reset to fill the free
    * pool.
    */
   public int capacity;
   /**
    * Set to -1 by reset; setVersion empties the cache whenever the new version differs.
    */
   public int version;

   private DateInputScreen getByKey( long key )
   {
      return (DateInputScreen)keyToEntry.get(new Long(key));
   }

   private DateInputScreen getByChar( char ch )
   {
      return (DateInputScreen)charToEntry.get(new Integer(ch));
   }

   private static boolean isDeleted( long key )
   {
      return key < 0L;
   }

   public final int getGlyphAdvance( char ch )
   {
      DateInputScreen entry = getByChar(ch);
      // Advance is the image height; a character with no entry gives 0.
      return entry != null ? DateInputScreen.loadImage(entry).getHeight() : 0;
   }

   public final int getGlyphWidth( char ch )
   {
      DateInputScreen entry = getByChar(ch);
      return entry != null ? DateInputScreen.loadImage(entry).getWidth() : 0;
   }

   public final boolean paintGlyph( char ch, GraphicsCanvas g, int xOffset, int yOffset )
   {
      DateInputScreen entry = getByChar(ch);
      // Draws only when the entry exists and its image loads; false tells the caller nothing was
      // drawn.
      if (entry != null && DateInputScreen.loadImage(entry) != null)
      {
         g.drawImage(DateInputScreen.loadImage(entry), xOffset, yOffset);
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean hasGlyph( char ch )
   {
      return getByChar(ch) != null;
   }

   public final void setVersion( int newVersion )
   {
      if (version != newVersion)
      {
         reset();
         version = newVersion;
      }
   }

   public final char getCharByKey( long key )
   {
      DateInputScreen entry = getByKey(key);
      // Unknown keys give the first character of the range.
      return entry != null ? DateInputScreen.getKeyChar(entry) : '\uec00';
   }

   public final byte[] getBytesByKey( long key )
   {
      DateInputScreen entry = getByKey(key);
      return entry != null ? entry.bytes : null;
   }

   public final long[] getActiveKeys()
   {
      int count = 0;

      // The first pass counts non-deleted keys up to the first zero so the result has exact size;
      // the second copies them in order.
      for (int i = 0; i < activeKeys.length && activeKeys[i] != 0L; ++i)
      {
         if (!isDeleted(activeKeys[i]))
         {
            ++count;
         }
      }

      long[] keys = new long[count];
      int i = 0;

      for (int out = 0; out < count; ++i)
      {
         long key = activeKeys[i];
         if (!isDeleted(key))
         {
            keys[out] = key;
            ++out;
         }
      }

      return keys;
   }

   private void reset()
   {
      version = -1;
      charToEntry = new Hashtable();
      keyToEntry = new Hashtable();
      activeKeys = new long[0];
      freeChars = new Vector(capacity);

      for (char ch = '\uec00'; ch < 60416 + capacity; ++ch)
      {
         freeChars.addElement(new Integer(ch));
      }

   }

   public final String getFontName()
   {
      StringBuffer buffer = new StringBuffer();
      // Hashtable enumeration order is unspecified, so the characters follow no set order.
      Enumeration keys = charToEntry.keys();

      while (keys.hasMoreElements())
      {
         Integer keyObj = (Integer)keys.nextElement();
         buffer.append((char)keyObj.intValue());
      }

      return buffer.toString();
   }

   public final DateInputScreen addEntry( byte[] data, long key )
   {
      // A zero key or null data gives null; a known key keeps its character, and clearing the
      // image forces it to be rebuilt from the new bytes.
      if (key != 0L && data != null)
      {
         DateInputScreen entry = getByKey(key);
         if (entry != null)
         {
            entry.bytes = data;
            entry.image = null;
            return entry;
         }

         // New keys take the oldest free character; with the pool empty nothing is cached and null
         // is returned.
         if (!freeChars.isEmpty())
         {
            char character = (char)((Integer)freeChars.firstElement()).intValue();
            freeChars.removeElementAt(0);
            entry = new DateInputScreen(this, data, key, character, null);
            charToEntry.put(new Integer(character), entry);
            keyToEntry.put(new Long(key), entry);
            return entry;
         }
      }

      return null;
   }

   public final Hashtable retainKeys( Hashtable keepKeys )
   {
      // Requested nonzero keys fill the new list first, up to capacity; the rest go into the
      // returned overflow table, which stays null if none overflow.
      long[] retained = new long[capacity];
      int retainedCount = 0;
      Hashtable overflow = null;
      Enumeration keys = keepKeys.keys();

      while (true)
      {
         while (keys.hasMoreElements())
         {
            Long key = (Long)keys.nextElement();
            if (key.longValue() != 0L)
            {
               if (retainedCount >= capacity)
               {
                  if (overflow == null)
                  {
                     overflow = new Hashtable();
                  }

                  overflow.put(key, key);
               }
               else
               {
                  retained[retainedCount++] = key.longValue();
               }
            }
         }

         // Old keys that were not requested keep a slot while room remains; deleted keys and those
         // that no longer fit lose their entry, and their character returns to the pool.
         for (int i = 0; i < activeKeys.length; ++i)
         {
            long key = activeKeys[i];
            if (key == 0L)
            {
               break;
            }

            if (!isDeleted(key))
            {
               // Requested keys were already taken over above
               if (keepKeys.containsKey(new Long(key)))
               {
                  continue;
               }

               if (retainedCount < retained.length)
               {
                  retained[retainedCount++] = key;
                  continue;
               }
            }

            DateInputScreen entry = getByKey(key);
            if (entry != null)
            {
               Integer charKey = new Integer(entry.keyChar);
               freeChars.addElement(charKey);
               charToEntry.remove(charKey);
               keyToEntry.remove(new Long(key));
            }
         }

         activeKeys = retained;
         return overflow;
      }
   }

   public IconCache( int maxCapacity )
   {
      // Never more than the 50 characters of the range.
      capacity = Math.min(maxCapacity, MAX_GLYPH_CHAR - 60416);
      reset();
      FileStore storage = LocationReporter.getInstance().getStorage();
      // Entries are reloaded only when the stored block exists; a read failure keeps the empty
      // cache from reset.
      if (PersistentStore.openInputFrom(storage, "SAVED_REMOTE_ICONS_DATA_BLOCK") != null)
      {
         ProtoMessage cacheMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1163);

         try
         {
            cacheMessage.mergeFrom(storage.readBackup("SAVED_REMOTE_ICONS_DATA_BLOCK"));
         }
         catch (IOException e)
         {
            return;
         }

         // Field 17 holds the version; each repeated field 1 message holds a key in field 2 and
         // image bytes in field 3, the layout save writes.
         version = cacheMessage.getInt(17);
         int entryCount = cacheMessage.countValues(1);
         activeKeys = new long[entryCount];

         for (int i = 0; i < entryCount; ++i)
         {
            ProtoMessage entryMessage = cacheMessage.getMessageAt(1, i);
            byte[] payload = entryMessage.getBytes(3);
            long key = entryMessage.getLong(2);
            activeKeys[i] = key;
            this.addEntry(payload, key);
         }

      }
   }

   public final void save()
   {
      // Any IOException while building or writing the block is swallowed, so save never reports
      // failure.
      try
      {
         FileStore storage = LocationReporter.getInstance().getStorage();
         ProtoMessage cacheMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1163);
         cacheMessage.setInt(17, version);

         for (int i = 0; i < activeKeys.length; ++i)
         {
            long key = activeKeys[i];
            if (key == 0L)
            {
               break;
            }

            if (!isDeleted(key))
            {
               DateInputScreen entry = getByKey(key);
               if (entry != null)
               {
                  ProtoMessage entryMessage = cacheMessage.getSubMessage(1);
                  entryMessage.setLong(2, entry.openedAt);
                  entryMessage.setBytes(3, entry.bytes);
                  cacheMessage.addMessage(1, entryMessage);
               }
            }
         }

         int totalEntries = cacheMessage.countValues(1);
         if (totalEntries > 4)
         {
            cacheMessage.removeValue(1, totalEntries - 1);
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         cacheMessage.writeTo(stream);
         storage.writeChunk(stream.toByteArray(), "SAVED_REMOTE_ICONS_DATA_BLOCK");
      }
      catch (IOException ignored)
      {
      }
   }
}
