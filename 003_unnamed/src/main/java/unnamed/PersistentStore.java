/*
 * Saves typed values under string keys in the application FileStore, one value per file. Each
 * value is encoded with DataOutput as a boolean, a UTF string, an int or a long. Reads decode by a
 * type code, which must match the written type, and fall back to a default or null when the file
 * is missing or unreadable. It also holds a 4096-byte memory reserve and a list of Action
 * listeners: onOutOfMemory frees the reserve, runs each listener, collects garbage and tries to
 * allocate the reserve again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PersistentStore 
{		
	/**
	 * Run in the order added; an action added twice runs twice.
	 */
	private static final Vector cacheListeners;
	/**
	 * Null while released, or when allocation failed.
	 */
	private static byte[] reserve;

    static 
    {
        cacheListeners = new Vector();
        allocateReserve();
    }
    
    public PersistentStore()
    {
    }
    
    private static FileStore getStorage()
    {
        return LocationReporter.getInstance().getStorage();
    }
    
    /**
     * Returns null when readFile gives null for the key.
     */
    public static DataInput openInput(String s)
    {
        byte abyte0[] = getStorage().readFile(s);
        if(abyte0 != null)
            return new DataInputStream(new ByteArrayInputStream(abyte0));
        else
            return null;
    }

    /**
     * Reads the store's backup copy of the key rather than its main file.
     */
    public static DataInput openInputFrom(FileStore store, String s)
    {
        byte abyte0[] = store.readBackup(s);
        if(abyte0 != null)
            return new DataInputStream(new ByteArrayInputStream(abyte0));
        else
            return null;
    }

    /**
     * The value is encoded in memory and then written with one writeFile call. For example,
     * Integer 5 gives 4 bytes, and "ab" gives a 2-byte length plus 2 bytes. An unsupported type
     * throws before anything is written, and null is passed to writeFile as is.
     */
    private static void writeValue(String s, Object obj)
    {
        FileStore store = LocationReporter.getInstance().getStorage();
        if(obj != null)
        {
        	ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutput dataoutput = new DataOutputStream(bytearrayoutputstream);
            try
            {
                if(obj instanceof Boolean)
                    dataoutput.writeBoolean(((Boolean)obj).booleanValue());
                else
                if(obj instanceof String)
                    dataoutput.writeUTF((String)obj);
                else
                if(obj instanceof Integer)
                    dataoutput.writeInt(((Integer)obj).intValue());
                else
                if(obj instanceof Long)
                    dataoutput.writeLong(((Long)obj).longValue());
                else
                    throw new IllegalArgumentException((new StringBuffer()).append("Bad type: ").append(obj.getClass()).append(" for ").append(s).toString());
                store.writeFile(s, bytearrayoutputstream.toByteArray());
            }
            catch(IOException ioexception)
            {
                EventLogger.logFatal((new StringBuffer()).append("Writing: ").append(s).toString(), ioexception);
            }
        } else
        {
            store.writeFile(s, null);
        }
    }

    /**
     * Codes are 0 boolean, 1 int, 2 long and 3 String. A file shorter than the type needs raises
     * EOFException, which yields null. An unknown code throws RuntimeException.
     */
    private static Object readValue(String s, int cls)
    {
        DataInput datainput = openInput(s);
        if(datainput != null)
            try
            {
                switch(cls)
                {
                    case 2:
                        return new Long(datainput.readLong());

                    case 1:
                        return new Integer(datainput.readInt());

                    case 0:
                        return new Boolean(datainput.readBoolean());

                    case 3:
                        return datainput.readUTF();
                }
                throw new RuntimeException((new StringBuffer()).append("Bad class: ").append(cls).append(" for ").append(s).toString());
            }
            catch(IOException ioexception) { }
        return null;
    }

    /**
     * Parses the system property in radix i, so "ff" with radix 16 gives 255. A missing or
     * unparsable property returns -1.
     */
    public static int getIntProperty(String s, int i)
    {
        s = System.getProperty(s);
        if(s != null)
            try
            {
                return Integer.parseInt(s, i);
            }
            catch(NumberFormatException numberformatexception) { }
        return -1;
    }

    // Keeps a small block of memory that can be released when memory runs out
    private static void allocateReserve()
    {
        // Collects garbage before allocating. If allocation fails the reserve stays null and is
        // retried on the next onOutOfMemory.
        if(reserve == null)
        {
            System.gc();
            try
            {
                reserve = new byte[4096];
            }
            catch(OutOfMemoryError outofmemoryerror) { }
        }
    }

    public static void onOutOfMemory()
    {
        // Releasing the reserve first frees memory for the listeners to run in.
        reserve = null;
        System.err.println("OutOfMemory");
        for(int i = 0; i < cacheListeners.size(); i++)
            ((Action)cacheListeners.elementAt(i)).execute();

        System.gc();
        allocateReserve();
    }

    /**
     * Returns flag when the key is missing or unreadable.
     */
    public static boolean getBoolean(String s, boolean flag)
    {
        Object obj = readValue(s, 0);
        if(obj != null)
            return ((Boolean)obj).booleanValue();
        else
            return flag;
    }

    public static long getLong(String s, long l)
    {
        Object obj = readValue(s, 2);
        if(obj != null)
            return ((Long)obj).longValue();
        else
            return l;
    }

    /**
     * Null when the key is missing or unreadable.
     */
    public static String getString(String s)
    {
        return (String)readValue(s, 3);
    }

    public static void removeCacheListener(Action action)
    {
        cacheListeners.removeElement(action);
    }

    public static void addCacheListener(Action action)
    {
        cacheListeners.addElement(action);
    }

    /**
     * Backup copy through the current application storage.
     */
    public static DataInput openStoredInput(String s)
    {
        return openInputFrom(getStorage(), s);
    }

    public static void putString(String s, String s1)
    {
        writeValue(s, s1);
    }

    public static void putBoolean(String s, boolean flag)
    {
        // Stored as one byte.
        writeValue(s, new Boolean(flag));
    }

    public static void putLong(String s, long l)
    {
        // Stored as eight bytes.
        writeValue(s, new Long(l));
    }

}
