/*
 * Keeps a bounded list of waypoints, newest last, which is loaded lazily from a named persistent
 * file and rewritten in full after each change. Instances register themselves by name in a static
 * table, so getOrCreate and lookup return the same list for the same name. execute, which the
 * constructor registers with PersistentStore as a cache listener, drops the in-memory copy so that
 * the next size or mutator call reloads it. Subclasses change the entry type by overriding
 * getEntryText, writeEntries and readEntries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RecentList implements Action {
   /**
    * Maps each name to the last instance constructed for it; a later construction with the same
    * name replaces the earlier entry.
    */
   private static final Hashtable registry = new Hashtable();
   private final String storeName;
   public final int maxSize;
   public final Vector entries;
   private boolean loaded;

   public final int size() {
      this.loadIfNeeded();
      return this.entries.size();
   }

   /**
    * Returns the entries newest first: with three entries, position 0 maps through indexFromEnd to
    * index 2, and position 2 maps to index 0.
    */
   public final String[] toStringArray() {
      int count = this.size();
      String[] texts = new String[count];

      for(int i = 0; i < count; ++i) {
         int index = this.indexFromEnd(i);
         texts[i] = this.getEntryText(index);
      }

      return texts;
   }

   public final int indexFromEnd(int position) {
      return this.size() - position - 1;
   }

   public String getEntryText(int index) {
      return DirectionsWizard.placeLabel((Waypoint)this.entries.elementAt(index));
   }

   public void removeEntry(Waypoint waypoint) {
      this.loadIfNeeded();
      if(this.entries.removeElement(waypoint)) {
         this.saveToStore();
      }

   }

   /**
    * An equal waypoint already in the list is moved to the end rather than duplicated, and the
    * oldest entry at index 0 is dropped when the list is full. With maxSize 20 and 20 entries, a
    * new waypoint evicts index 0 and lands at index 19. If the waypoint is already the newest,
    * nothing is changed or saved. Returns false only for null.
    */
   public boolean addEntry(Waypoint waypoint) {
      if(waypoint == null) {
         return false;
      } else {
         this.loadIfNeeded();
         if(this.entries.size() <= 0 || !this.entries.lastElement().equals(waypoint)) {
            this.entries.removeElement(waypoint);
            if(this.entries.size() >= this.maxSize) {
               this.entries.removeElementAt(0);
            }

            this.entries.addElement(waypoint);
            this.saveToStore();
         }

         return true;
      }
   }

   public final void saveToStore() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         this.writeEntries(new DataOutputStream(buffer));
         byte[] data = buffer.toByteArray();
         LocationReporter.getInstance().getStorage().writeFile(this.storeName, data);
      } catch (IOException e) {
         EventLogger.logError("MEMORY", e);
      }

   }

   public final void execute() {
      this.loaded = false;
      this.entries.removeAllElements();
   }

   /**
    * Loads at most once until execute resets the flag, and the flag is set before reading, so a
    * failing read is not retried. On IOException the stored file is written with null data and the
    * list is emptied, which drops any entries readEntries added before it failed.
    */
   public final void loadIfNeeded() {
      if(!this.loaded) {
         this.loaded = true;

         try {
            DataInputStream in = (DataInputStream)PersistentStore.openInput(this.storeName);
            if(in != null) {
               this.readEntries(in);
            }
         } catch (IOException e) {
            EventLogger.logError("MEMORY", e);
            this.loaded = true;
            LocationReporter.getInstance().getStorage().writeFile(this.storeName, (byte[])null);
            this.entries.removeAllElements();
         }

      }
   }

   public static RecentList getOrCreate(String name) {
      RecentList list = lookup(name);
      return list == null?new RecentList(name, 20, false):list;
   }

   public Waypoint getEntry(int index) {
      return index >= 0 && index < this.entries.size()?(Waypoint)this.entries.elementAt(index):null;
   }

   /**
    * A capacity below 1 throws before registration, so a failed construction is neither registered
    * nor listening.
    */
   public RecentList(String name, int maxSize) {
      this.entries = new Vector();
      if(maxSize < 1) {
         throw new IllegalArgumentException("maxSize < 1: " + maxSize);
      } else {
         this.storeName = "MRUMemory_" + name;
         this.maxSize = maxSize;
         PersistentStore.addCacheListener(this);
         registry.put(name, this);
      }
   }

   private RecentList(String name, int maxSize, boolean unused) {
      this(name, maxSize);
   }

   /**
    * Writes a 4-byte size followed by a message that holds one field-1 submessage per entry,
    * oldest first. Each submessage has the encoded waypoint in field 2 and the waypoint's own
    * message in field 3, the layout readEntries reads back.
    */
   public void writeEntries(DataOutputStream out) throws IOException {
      ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1112);

      for(int i = 0; i < this.size(); ++i) {
         ProtoMessage entry = message.getSubMessage(1);
         Waypoint waypoint = (Waypoint)this.entries.elementAt(i);
         entry.setMessage(2, FixedVector.encodeWaypoint(waypoint));
         entry.setMessage(3, waypoint.toMessage());
         message.addMessage(1, entry);
      }

      out.writeInt(message.getSerializedSize());
      message.writeTo(out);
   }

   public static RecentList lookup(String name) {
      return (RecentList)registry.get(name);
   }

   public void readEntries(DataInputStream in) throws IOException {
      int length = in.readInt();
      ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1112);
      message.parseFrom(in, length);
      int count = message.countValues(1);
      this.entries.removeAllElements();

      for(int i = 0; i < count; ++i) {
         ProtoMessage entry = message.getMessageAt(1, i);
         Waypoint waypoint = Waypoint.fromProto(entry.getMessage(3), entry.getMessage(2));
         this.entries.addElement(waypoint);
      }

   }
}
