/*
 * Stores single typed preference values as small DataOutputStream records in the application's
 * FileStore, and reads them back with defaults. writeValue and readValue carry the encoding: the
 * public put methods pass in a boxed value, and the get methods pass a type code. A reader must
 * ask for the same type that was written. The class also keeps a 4 KB memory reserve, which
 * onOutOfMemory frees before asking the registered InputHandler listeners to clear; it then tries
 * to rebuild the reserve.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** A record-backed property store for name/value pairs. */
public final class PreferenceStore {
  private static FileStore getStore() {
    return LocationReporter.getInstance().getStore();
  }

  /** Opens a stored record for input. */
  public static DataInput openInput(String fileName) {
    byte [] data = getStore().read(fileName);
    // Returns null when the store has no data for the name, so callers must check before reading.
    return data == null ? null :  new DataInputStream(new ByteArrayInputStream(data));
  }

  public static DataInput openInputFrom(FileStore store, String fileName) {
    byte [] data = store.readRaw(fileName);
    return data == null ? null :  new DataInputStream(new ByteArrayInputStream(data));
  }

  public static DataInput openInputFromDefault(String fileName) {
    return openInputFrom(getStore(), fileName);
  }

  /** Sets a Preference value. */
  private static void writeValue(String key, Object value) {
    // A null value is passed to the store as null data rather than being encoded.
    FileStore store = LocationReporter.getInstance().getStore();
    if (value != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        if (value instanceof Boolean) {
          dos.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
          dos.writeUTF((String) value);
        } else if (value instanceof Integer) {
          dos.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
          dos.writeLong(((Long) value).longValue());
        } else {
          // Only Boolean, String, Integer and Long are accepted; anything else throws before the
          // store is touched.
          throw new IllegalArgumentException("Bad type: " + value.getClass() + " for " + key);
        }
        store.store(key, baos.toByteArray());
      } catch (IOException e) {
        // An IOException is logged as fatal, and nothing is stored.
        EventLogger.logFatalError("Writing: " + key, e);
      }
    } else {
      store.store(key, null);
    }
  }

  /** Gets a Preference value. */
  private static Object readValue(String key, int clazz) {
    DataInput input = openInput(key);
    if (input != null) {
      try {
        // Type codes: 0 Boolean, 1 Integer, 2 Long, 3 String; any other code throws.
        switch (clazz) {
          case 0: return new Boolean(input.readBoolean());
          case 1: return new Integer(input.readInt());
          case 2: return new Long(input.readLong());
          case 3: return input.readUTF();
          default: throw new RuntimeException("Bad class: " + clazz + " for " + key);
        }
      } catch (IOException e) {
        // OK if it is corrupted or missing
      }
    }
    // Missing or unreadable records give null, which the typed getters turn into their default.
    return null;
  }

  /** Gets the specified system property. */
  public static int getIntProperty(String key, int base) {
    // The key parameter is reused to hold the property value.
    key = System.getProperty(key);
    if (key != null) {
      try {
        // base is the radix; for example, "ff" with base 16 gives 255, while an absent or
        // unparsable property gives -1.
        return Integer.parseInt(key, base);
      } catch (NumberFormatException e) {
        // Return the default value
      }
    }
    return -1;
  }

  public static boolean getBoolean(String key, boolean def) {
    Object v = readValue(key, 0);
    return v != null ? ((Boolean) v).booleanValue() : def;
  }

  public static long getLong(String key, long def) {
    Object v = readValue(key, 2);
    return v != null ? ((Long) v).longValue() : def;
  }

  public static String getString(String key) {
    return (String) readValue(key, 3);
  }

  /**
   * Memory held back and freed first when memory runs out; it is null after a failed allocation.
   */
  private static byte [] reserve;
  private static final Vector listeners = new Vector();

  static {
    allocateReserve();
  }

  private static void allocateReserve() {
    if (reserve == null) {
      // Collects garbage before allocating, and leaves the reserve null if 4096 bytes are still
      // not available; does nothing when a reserve already exists.
      System.gc();
      try {
        reserve = new byte[4 * 1024];
      } catch (OutOfMemoryError e) {
        // Leave reserve disabled
      }
    }
  }

  public static void onOutOfMemory() {
    // The reserve is dropped before the listeners run, so their clear calls have that memory to
    // work with.
    reserve = null;
    System.err.println("OutOfMemory");
    for (int i = 0; i < listeners.size(); i++) {
      ((InputHandler) listeners.elementAt(i)).clear();
    }
    System.gc();
    // Tries to restore the reserve after collection; it stays null if memory is still short.
    allocateReserve();
  }

  /** Adds a listener of memory problems. */
  public static void addListener(InputHandler listener) {
    listeners.addElement(listener);
  }

  /** Removes a low-memory listener. */
  public static void removeListener(InputHandler listener) {
    listeners.removeElement(listener);
  }

  public static void putString(String key, String value) {
    writeValue(key, value);
  }

  public static void putBoolean(String key, boolean value) {
    writeValue(key, new Boolean(value));
  }

  public static void putLong(String key, long value) {
    writeValue(key, new Long(value));
  }
}
