/*
 * Stores a growable sequence of primitive longs. add and setSize grow the backing array through
 * ensureCapacity, while getAt, setAt and the search methods look only at the first size slots.
 * toBytes and fromBytes convert the live values to and from a byte array with eight big-endian
 * bytes per value, using the Data streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Container for long values that behaves like an Array. Access is implemented
 * via get and set methods- and operator overloading is not available in java.
 */

public final class LongList
{
  /**
   * Backing array; slots at index size and beyond may hold stale values left by removeValue or by
   * a shrinking setSize.
   */
  private long[] values;

  /**
   * Number of live values; change it through setSize so the array grows and new slots are zeroed.
   */
  public int size;

  public LongList(int n)
  {
    values = new long[n];
  }

  public LongList()
  {
    values = new long[16];
  }

  private void ensureCapacity(int length)
  {
    if (length > values.length)
    {
      // Grows by 16 slots or straight to the requested length, whichever is larger: capacity 16
      // needing 17 becomes 32, and needing 40 becomes 40.
      int greater = values.length + 16;
      length = (greater >= length ? greater : length);
      long[] newValues = new long[length];
      System.arraycopy(values, 0, newValues, 0, size);
      values = newValues;
    }
  }

  public final byte[] toBytes() throws IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream(size * 8);
    DataOutputStream dos = new DataOutputStream(os);
    for (int i = 0; i < size; i++)
    {
      dos.writeLong(values[i]);
    }
    return os.toByteArray();
  }

  public final String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    for (int i = 0; i < this.size; i++)
    {
      buf.append(values[i]);
      if (i < this.size - 1)
      {
        buf.append(", ");
      }
    }
    buf.append(']');
    return buf.toString();
  }

  public static LongList fromBytes(byte[] bb) throws IOException
  {
    if (bb.length % 8 == 0)
    {
      int n = bb.length / 8;
      // n only sizes the array; the list starts empty and add fills it, so an empty buffer yields
      // an empty list.
      LongList ret = new LongList(n);
      ByteArrayInputStream is = new ByteArrayInputStream(bb);
      DataInputStream dis = new DataInputStream(is);
      for (int i = 0; i < n; i++)
      {
        ret.add(dis.readLong());
      }
      return ret;
    }
    else
    {
      throw new IOException("Buffer length not divisible by 8.");
    }
  }

  public final void setAt(long v, int n)
  {
    if (n < this.size)
    {
      values[n] = v;
    }
    else
    {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final long getAt(int n)
  {
    if (n < this.size)
    {
      return values[n];
    }
    else
    {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final void setSize(int value)
  {
    if (value >= 0)
    {
      ensureCapacity(value);
      for (int i = this.size; i < value; i++)
      {
        // Zeroes reused slots so that growing never exposes stale values.
        values[i] = 0;
      }
      this.size = value;
    }
    else
    {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final boolean removeValue(long tagId)
  {
    for (int i = 0; i < this.size; i++)
    {
      if (values[i] == tagId)
      {
        this.size--;
        // Shifts the tail left over the first match: removing 7 from [5, 7, 9] sets size to 2 and
        // copies 9 into index 1.
        System.arraycopy(values, i + 1, values, i, this.size - i);
        return true;
      }
    }
    return false;
  }

  public final boolean containsValue(long value)
  {
    for (int i = this.size - 1; i >= 0; i--)
    {
      if (values[i] == value)
      {
        return true;
      }
    }
    return false;
  }

  public final boolean isEmpty()
  {
    if (this.size == 0)
    {
      return true;
    }
    return false;
  }

  public final void add(long value)
  {
    ensureCapacity(this.size + 1);
    values[this.size++] = value;

  }

}
