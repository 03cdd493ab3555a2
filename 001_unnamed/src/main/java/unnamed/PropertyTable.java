/*
 * Keeps a hashtable of string keys and string values and serialises it as persistable type 25: a
 * one-byte count, then each key followed by its value as UTF strings. Reading consumes no input
 * and reports success. The dirty, persistent and compressed flags are all false, and isEnabled and
 * isExclusive simply mirror two of them.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyTable implements Runnable, Persistable
{
  private LocationRequest request;

  private Hashtable table;

  public int getTypeId()
  {
    return 25;
  }

  public boolean isDirty()
  {
    return false;
  }

  public boolean isPersistent()
  {
    return false;
  }

  public boolean isCompressed()
  {
    return false;
  }

  public boolean readFrom(DataInput in)
  {
    return true;
  }

  public void writeTo(DataOutput out)
    throws IOException
  {
    synchronized(table){
      // The count occupies one byte, holding only the low eight bits of the size.
      out.writeByte(table.size());

      final Enumeration en=table.keys();

      while(en.hasMoreElements()){
        final String key=(String)en.nextElement();

        out.writeUTF(key);
        // Each value is cast to String, so a non-String value makes the write fail.
        out.writeUTF((String)table.get(key));
      }
    }
  }

  public final void run()
  {
    throw new IllegalStateException("not implemented");
  }

  public PropertyTable(LocationRequest request)
  {
    this.request=request;
    this.table=new Hashtable();
  }

  public PropertyTable(Hashtable table)
  {
    this.table=table;
  }

    public boolean isEnabled() {
        return isDirty();
    }

    public boolean isExclusive() {
        return isCompressed();
    }
}
