/*
 * Growable list of long values backed by an array and a public size count. It converts to and from
 * a flat byte form of eight big-endian bytes per value. add, resize and ensureCapacity grow the
 * array, while get and set check indexes against size rather than capacity.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongList {
   private long[] values;
   public int size;

   public LongList(int capacity) {
      this.values = new long[capacity];
   }

   public LongList() {
      this.values = new long[16];
   }

   private void ensureCapacity(int required) {
      if(required > this.values.length) {
         // Grows by 16 slots, or straight to the required size when that is more: length 16
         // needing 17 becomes 32, and needing 40 becomes 40. Only the first size values are
         // copied.
         int newLength = this.values.length + 16;
         if(newLength < required) {
            newLength = required;
         }

         long[] grown = new long[newLength];
         System.arraycopy(this.values, 0, grown, 0, this.size);
         this.values = grown;
      }

   }

   public final byte[] toBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(this.size * 8);
      DataOutputStream out = new DataOutputStream(bytes);

      for(int i = 0; i < this.size; ++i) {
         long value = this.values[i];
         out.writeLong(value);
      }

      return bytes.toByteArray();
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');

      for(int i = 0; i < this.size; ++i) {
         long value = this.values[i];
         buffer.append(value);
         if(i < this.size - 1) {
            buffer.append(", ");
         }
      }

      buffer.append(']');
      return buffer.toString();
   }

   public static LongList fromBytes(byte[] data) throws IOException {
      // A length not divisible by 8 is rejected. 24 bytes give three values, and an empty array
      // gives an empty list of capacity 0.
      if(data.length % 8 != 0) {
         throw new IOException("Buffer length not divisible by 8.");
      } else {
         int count = data.length / 8;
         LongList list = new LongList(count);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         for(int i = 0; i < count; ++i) {
            long value = in.readLong();
            list.add(value);
         }

         return list;
      }
   }

   public final void set(long value, int index) {
      // Only the upper bound is checked here; a negative index fails in the array access itself.
      if(index < this.size) {
         this.values[index] = value;
      } else {
         throw new ArrayIndexOutOfBoundsException();
      }
   }

   public final long get(int index) {
      long value;
      if(index < this.size) {
         value = this.values[index];
      } else {
         throw new ArrayIndexOutOfBoundsException();
      }

      return value;
   }

   public final void resize(int newSize) {
      // Growing fills the new slots with 0; shrinking only lowers size and leaves the old values
      // in the array.
      if(newSize < 0) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         this.ensureCapacity(newSize);

         for(int i = this.size; i < newSize; ++i) {
            this.values[i] = 0L;
         }

         this.size = newSize;
      }
   }

   public final boolean remove(long value) {
      boolean removed = false;
      int i = 0;

      while(true) {
         if(i < this.size) {
            // Only the first match is removed, and the values after it shift down one place.
            if(this.values[i] != value) {
               ++i;
               continue;
            }

            --this.size;
            System.arraycopy(this.values, i + 1, this.values, i, this.size - i);
            removed = true;
         }

         return removed;
      }
   }

   public final boolean contains(long value) {
      boolean found = false;

      // Scans from the end and stops at the first hit. add allows duplicates, so one match is
      // enough to answer.
      for(int i = this.size - 1; i >= 0; --i) {
         if(this.values[i] == value) {
            found = true;
            break;
         }
      }

      return found;
   }

   public final boolean isEmpty() {
      boolean empty;
      if(this.size == 0) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   public final void add(long value) {
      this.ensureCapacity(this.size + 1);
      this.values[this.size++] = value;
   }
}
