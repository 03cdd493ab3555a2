/*
 * Groups up to 255 FlashTiles under a record id, where -1 means no id yet. Tiles can only be added
 * while the id is -1. read fills a group from a stream and then sets its id, which closes it to
 * further additions. Equality compares the ids and then the tiles in order, and the hash is the
 * id.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public final class FlashRecord {
  private static final Object LOCK = new Object();

  /**
   * Clears the shared instance and buffer together under LOCK.
   */
  public static void reset() {
    synchronized (LOCK) {
      instance = null;
      sharedBuffer = null;
    }
  }

  public int recordId = -1;

  private static FlashRecord instance;

  private static byte[] sharedBuffer;

  private final Vector records = new Vector();

  private boolean sealed;

  public boolean addRecord(FlashTile record) {
    // size() < 0xFF admits the 255th tile and refuses the 256th; each added tile is pointed back
    // at this group.
    if (size() < 0xFF && recordId == -1) {
      records.addElement(record);
      record.setRecord(this);
      return true;
    } else {
      return false;
    }
  }

  public boolean equals(Object obj) {
    if (this != obj) {
      if (!(obj instanceof FlashRecord)) {
        return false;
      }

      FlashRecord other = (FlashRecord) obj;
      if (recordId != other.recordId) {
        return false;
      }

      int numRecords = size();
      if (numRecords != other.size()) {
        return false;
      }

      Vector otherRecords = other.records;

      for (int i = 0; i < numRecords; ++i) {
        if (!((FlashTile) records.elementAt(i)).equals(otherRecords.elementAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  public int hashCode() {
    // Consistent with equals, which requires equal ids.
    return recordId;
  }

  public boolean hasId() {
    return recordId != -1;
  }

  public int size() {
    return records.size();
  }

  public FlashTile getRecord(int index) {
    return (FlashTile) records.elementAt(index);
  }

  /**
   * Resetting to -1 lets addRecord accept tiles again.
   */
  public void clearId() {
    recordId = -1;
  }

  public String toString() {
    return super.toString();
  }

  public static FlashRecord read(DataInput in) throws IOException {
    int numRecords = in.readUnsignedByte();
    int recordId = in.readInt();

    FlashRecord result = new FlashRecord();
    for (int i = 0; i < numRecords; ++i) {
      if (!result.addRecord(FlashTile.read(in))) {
        throw new IOException("FlashRecord full");
      }
    }
    result.sealed = true;
    // Set after the loop because addRecord refuses tiles once an id is set.
    result.recordId = recordId;
    return result;
  }
}
