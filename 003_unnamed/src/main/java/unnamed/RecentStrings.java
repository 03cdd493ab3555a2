/*
 * Variant of the recent list that stores trimmed, lower-cased strings instead of waypoints. Its
 * file format is an unsigned 16-bit count followed by that many UTF strings, oldest first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecentStrings extends RecentList {
   /**
    * Casts whatever is registered under the name, so that name must not already belong to a plain
    * RecentList.
    */
   public static RecentStrings obtain(String name) {
      RecentStrings list = (RecentStrings)lookup(name);
      return list == null?new RecentStrings(name, 20):list;
   }

   public final void removeString(String text) {
      if(text != null) {
         this.loadIfNeeded();
         // Normalised the same way as in addString, so removal matches regardless of case or
         // surrounding spaces.
         String normalized = text.trim().toLowerCase();
         if(this.entries.removeElement(normalized)) {
            this.saveToStore();
         }
      }

   }

   public final String getEntryText(int index) {
      return (String)this.entries.elementAt(index);
   }

   /**
    * Rejects null, empty and whitespace-only text, and otherwise returns true even when the text
    * is already the newest entry and nothing is saved; " Foo " is stored as "foo".
    */
   public final boolean addString(String text) {
      if(!StringUtil.isNullOrEmpty(text) && !StringUtil.isNullOrEmpty(text.trim())) {
         text = text.trim().toLowerCase();
         this.loadIfNeeded();
         if(this.entries.size() <= 0 || !this.entries.lastElement().equals(text)) {
            this.entries.removeElement(text);
            if(this.entries.size() >= this.maxSize) {
               this.entries.removeElementAt(0);
            }

            this.entries.addElement(text);
            this.saveToStore();
         }

         return true;
      } else {
         return false;
      }
   }

   private RecentStrings(String name, int maxSize) {
      super(name, maxSize);
   }

   public final void writeEntries(DataOutputStream out) throws IOException {
      int count = this.entries.size();
      out.writeShort(count);

      for(int i = 0; i < count; ++i) {
         String text = (String)this.entries.elementAt(i);
         out.writeUTF(text);
      }

   }

   public final void readEntries(DataInputStream in) throws IOException {
      int count = in.readUnsignedShort();

      for(int i = 0; i < count; ++i) {
         String text = in.readUTF();
         // Keeps only the last maxSize strings and skips repeats: with 25 stored and maxSize 20,
         // strings are kept from i = 5 on. The existing entries are not cleared first.
         if(i >= count - this.maxSize && !this.entries.contains(text)) {
            this.entries.addElement(text);
         }
      }

   }
}
