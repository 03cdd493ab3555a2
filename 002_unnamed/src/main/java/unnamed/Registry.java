package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Small typed settings kept under their own key in the app storage, stream readers for stored
 * records, and the list of caches that are cleared when memory runs out.
 */
public final class Registry {
    private static final Vector caches = new Vector();
    private static Engine engine;

    private Registry() {
    }

    private static Storage storage() {
        return AppConfig.getInstance().getStorage();
    }

    private static DataInputStream wrap(byte[] bytes) {
        return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** The setting stored under key, as a stream, or null when there is none. */
    public static DataInputStream read(String key) {
        return wrap(storage().read(key));
    }

    /** Same as read: the record stored under key, or null. */
    public static DataInputStream openRecord(String key) {
        return read(key);
    }

    /** Same as read, for a list store that loads itself from key. */
    public static DataInputStream track(String key) {
        return read(key);
    }

    /** The data file stored under key in the given storage, as a stream, or null. */
    public static DataInputStream openInput(Storage storage, String key) {
        return wrap(storage.readFile(key));
    }

    /** The bytes of the data file under key in the given storage, or null when it is absent. */
    public static byte[] lookup(Storage storage, String key) {
        return storage.readFile(key);
    }

    public static String getString(String key) {
        DataInputStream in = read(key);
        if (in != null) {
            try {
                return in.readUTF();
            } catch (IOException e) {
                EventLog.logError(key, e);
            }
        }
        return null;
    }

    public static void setString(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(value);
            storage().write(key, bytes.toByteArray());
        } catch (IOException e) {
            EventLog.logError(key, e);
        }
    }

    public static long getLong(String key, long defaultValue) {
        DataInputStream in = read(key);
        if (in != null) {
            try {
                return in.readLong();
            } catch (IOException e) {
                EventLog.logError(key, e);
            }
        }
        return defaultValue;
    }

    public static void putLong(String key, long value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            new DataOutputStream(bytes).writeLong(value);
            storage().write(key, bytes.toByteArray());
        } catch (IOException e) {
            EventLog.logError(key, e);
        }
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        byte[] bytes = storage().read(key);
        return bytes == null || bytes.length == 0 ? defaultValue : bytes[0] != 0;
    }

    public static void setFlag(String key, boolean value) {
        storage().write(key, new byte[] {(byte) (value ? 1 : 0)});
    }

    /**
     * Parses the system property in the given radix; -1 when it is absent or not a number.
     */
    public static int getInt(String property, int radix) {
        String value = System.getProperty(property);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim(), radix);
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /** Adds a cache that handleOutOfMemory clears. */
    public static void register(Updatable cache) {
        if (!caches.contains(cache)) {
            caches.addElement(cache);
        }
    }

    /** Same as register. */
    public static void track(Updatable cache) {
        register(cache);
    }

    /** The engine is cleared last, after the registered caches. */
    public static void setEngine(Engine e) {
        engine = e;
    }

    /** Clears every registered cache and the engine, then runs the garbage collector. */
    public static void handleOutOfMemory() {
        for (int i = 0; i < caches.size(); i++) {
            ((Updatable) caches.elementAt(i)).update();
        }
        if (engine != null) {
            engine.update();
        }
        System.gc();
    }
}
