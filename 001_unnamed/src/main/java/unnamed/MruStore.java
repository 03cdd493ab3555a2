/*
 * A most-recently-used list of Waypoint entries, persisted under the key prefixed with
 * "MRUMemory_". Entries load lazily through ensureLoaded, and save rewrites the whole list after
 * each change. The newest entry sits at the end of the vector, and toIndex flips positions so that
 * position 0 means newest. Each constructed store registers itself by key in a static table, so
 * find and getOrCreate return that instance. A later construction with the same key replaces the
 * earlier one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class MruStore implements InputHandler
{
	/**
	 * Maps the bare key, not the prefixed storage key, to its store.
	 */
	private static final Hashtable registry;
	private final String storageKey;
	public final int maxSize;
	public final Vector entries;
	/**
	 * clear sets this back to false, so the next read reloads the stored list; clear empties
	 * memory only.
	 */
	private boolean loaded;
	
	private MruStore(String name, int size, boolean flag) {
	    this(name, size);
	}
	
	/**
	 * Returns labels newest first. With three entries, slot 0 reads vector index 2.
	 */
	public final String[] toStringArray() {
		int size = size();
		String[] strings = new String[size];
		for (int i = 0; i < size; i++) {
			strings[i] = getEntry(toIndex(i));
		}
		return strings;
	}
	
    public static MruStore getOrCreate(String key) {
        MruStore store = find(key);
        if (store == null) {
            store = new MruStore(key, 20, false);
        }
        return store;
    }
    
    public static MruStore find(String key) {
        return (MruStore)registry.get(key);
    }
    
    public final void clear() {
        loaded = false;
        entries.removeAllElements();
    }
    
    public final int size() {
        ensureLoaded();
        return entries.size();
    }
    
    /**
     * Turns a newest-first position into a vector index. With size 5, position 0 gives 4 and
     * position 4 gives 0. Because it calls size, it also triggers loading.
     */
    public final int toIndex(int index) {
        return this.size() - index - 1;
    }
    
    public String getEntry(int index) {
        return DirectionsWizard.placeLabel((Waypoint)entries.elementAt(index));
    }
    
    /**
     * Out-of-range indices give null instead of throwing. Unlike size, this method does not load
     * first.
     */
    public Waypoint getEntryObject(int index) {
        return (index >= 0 && index < entries.size()) ? ((Waypoint)entries.elementAt(index)) : null;
    }
    
    public void remove(Waypoint waypoint) {
        ensureLoaded();
        if (entries.removeElement(waypoint)) {
            save();
        }
    }
    
    /**
     * Adding the current newest entry changes nothing but still returns true. Otherwise any equal
     * entry is removed before the capacity check, so a repeat moves to the end without evicting
     * anything. With maxSize 3 and [A,B,C], adding D gives [B,C,D], and adding B gives [A,C,B].
     */
    public boolean add(Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        }
        ensureLoaded();
        if (entries.size() <= 0 || !entries.lastElement().equals(waypoint)) {
            entries.removeElement(waypoint);
            if (entries.size() >= maxSize) {
                entries.removeElementAt(0);
            }
            entries.addElement(waypoint);
            save();
        }
        return true;
    }
    
    /**
     * Write errors are logged, and the in-memory list is kept as it is.
     */
    public final void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            writeTo(new DataOutputStream(buffer));
            byte[] data = buffer.toByteArray();
            LocationReporter.getInstance().getStore().store(storageKey, data);
        }
        catch (IOException e) {
            EventLogger.logError("MEMORY", e);
        }
    }
    
    /**
     * The flag is set before reading, so a failed read is not retried. On IOException the stored
     * value is replaced with null and the list is emptied.
     */
    public final void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            DataInputStream input = (DataInputStream)PreferenceStore.openInput(storageKey);
            if (input != null) {
                readFrom(input);
            }
        }
        catch (IOException e) {
            EventLogger.logError("MEMORY", e);
            loaded = true;
            LocationReporter.getInstance().getStore().store(storageKey, null);
            entries.removeAllElements();
        }
    }
    
    /**
     * A maxSize below 1 is rejected before the store registers itself anywhere.
     */
    public MruStore(String key, int maxSize) {
        entries = new Vector();
        if (maxSize < 1) {
            throw new IllegalArgumentException(new StringBuffer().append("maxSize < 1: ").append(maxSize).toString());
        }
        storageKey = new StringBuffer().append("MRUMemory_").append(key).toString();
        this.maxSize = maxSize;
        PreferenceStore.addListener(this);
        registry.put(key, this);
    }
    
    /**
     * Writes an int byte count from computeSize, then the message. The message holds one child
     * under field 1 per entry, oldest first, with the encoded waypoint in field 2 and its proto
     * form in field 3.
     */
    public void writeTo(DataOutputStream output) throws IOException {
        int i = 0;
        WireMessage root = new WireMessage(Protocol.waypointType);
        while (i < size()) {
            WireMessage child = root.getChild(1);
            Waypoint waypoint = (Waypoint)entries.elementAt(i++);
            child.setMessage(2, AuthManager.encodeWaypoint(waypoint));
            child.setMessage(3, waypoint.toProto());
            root.addMessage(1, child);
        }
        output.writeInt(root.computeSize());
        root.writeTo(output);
    }
    
    /**
     * Reads back the layout writeTo produces and replaces the current entries, keeping the stored
     * order.
     */
    public void readFrom(DataInputStream input) throws IOException {
        int length = input.readInt();
        WireMessage root = new WireMessage(Protocol.waypointType);
        root.mergeFrom(input, length);
        int count = root.getCount(1);
        entries.removeAllElements();
        for (int i = 0; i < count; i++) {
            WireMessage child = root.getMessageAt(1, i);
            Waypoint waypoint = Waypoint.fromProto(child.getMessage(3), child.getMessage(2));
            entries.addElement(waypoint);
        }
    }
    
    static {
        registry = new Hashtable();
    }
}
