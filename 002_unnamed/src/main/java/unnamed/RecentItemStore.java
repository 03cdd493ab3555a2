/*
 * Keeps a most-recently-used list of Waypoints, oldest at index 0 and newest last, persisted under
 * "MRUMemory_" plus the name. Each instance registers itself by name in a static table, so get
 * returns the same object; the list is read lazily by load on the first size, add or remove, and
 * each change is written back at once by save. update empties it and forces the next access to
 * reload.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RecentItemStore implements Updatable {
    private static final Hashtable instances = new Hashtable();
    private final String storageKey;
    public final int maxSize;
    public final Vector items = new Vector();
    private boolean loaded;

    private RecentItemStore(String name, int maxSize, boolean unused) {
        this(name, maxSize);
    }

    public final String[] getAllStrings() {
        int count = this.size();
        String[] strings = new String[count];

        for (int i = 0; i < count; ++i) {
            // Walks from the newest entry: with three items, i = 0, 1, 2 reads indices 2, 1, 0.
            strings[i] = this.getStringAt(this.indexFromEnd(i));
        }

        return strings;
    }

    public static RecentItemStore get(String name) {
        RecentItemStore store = find(name);
        return store == null ? new RecentItemStore(name, 20, false) : store;
    }

    public static RecentItemStore find(String name) {
        return (RecentItemStore) instances.get(name);
    }

    public final void update() {
        this.loaded = false;
        this.items.removeAllElements();
    }

    public final int size() {
        this.load();
        return this.items.size();
    }

    public final int indexFromEnd(int count) {
        return this.size() - count - 1;
    }

    public String getStringAt(int index) {
        // Does not call load; callers reach it after size, as getAllStrings does.
        return DirectionsWizard.formatPoint((Waypoint) this.items.elementAt(index));
    }

    public Waypoint getItemAt(int index) {
        return index >= 0 && index < this.items.size() ? (Waypoint) this.items.elementAt(index) : null;
    }

    public void remove(Waypoint waypoint) {
        this.load();
        if (this.items.removeElement(waypoint)) {
            this.save();
        }

    }

    public boolean add(Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        } else {
            this.load();
            // Adding the current newest entry changes nothing and skips the save, yet still
            // returns true. Otherwise an earlier equal entry is moved to the end rather than
            // duplicated, and a full list drops index 0 first, so a full list of 20 stays at 20.
            if (this.items.size() <= 0 || !this.items.lastElement().equals(waypoint)) {
                this.items.removeElement(waypoint);
                if (this.items.size() >= this.maxSize) {
                    this.items.removeElementAt(0);
                }

                this.items.addElement(waypoint);
                this.save();
            }

            return true;
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            this.writeTo(new DataOutputStream(buffer));
            byte[] data = buffer.toByteArray();
            // The write result is ignored; only an IOException from encoding is logged.
            AppConfig.getInstance().getStorage().write(this.storageKey, data);
        } catch (IOException e) {
            EventLog.recordError("MEMORY", e);
        }

    }

    public final void load() {
        if (!this.loaded) {
            // loaded is set before reading, so a failed read is not retried; the catch erases the
            // stored entry and empties the list instead.
            this.loaded = true;
            try {
                DataInputStream in = Registry.track(this.storageKey);
                if (in != null) {
                    this.readFrom(in);
                }
            } catch (IOException e) {
                EventLog.recordError("MEMORY", e);
                this.loaded = true;
                AppConfig.getInstance().getStorage().write(this.storageKey, (byte[]) null);
                this.items.removeAllElements();
            }

        }
    }

    public RecentItemStore(String name, int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException(new StringBuffer("maxSize < 1: ").append(maxSize).toString());
        } else {
            this.storageKey = new StringBuffer("MRUMemory_").append(name).toString();
            this.maxSize = maxSize;
            Registry.track(this);
            // A later store made with the same name replaces this one in the table.
            instances.put(name, this);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        DataRecord record = new DataRecord(MessageKind.RECENT_ITEMS);

        for (int i = 0; i < this.size(); ++i) {
            DataRecord entry = record.appendChild(1);
            Waypoint waypoint = (Waypoint) this.items.elementAt(i);
            entry.setField(2, EmptyTile.encodeWaypoint(waypoint));
            entry.setField(3, waypoint.toProto());
            record.putChild(1, entry);
        }

        // Length-prefixed: an int with the encoded size, then the record, which readFrom reads
        // back using that length.
        out.writeInt(record.encodedLength());
        record.writeTo(out);
    }

    public void readFrom(DataInputStream caret) throws IOException {
        int length = caret.readInt();
        DataRecord record = new DataRecord(MessageKind.RECENT_ITEMS);
        record.readFrom(caret, length);
        int count = record.childCount(1);
        // Entries are rebuilt in stored order, each from its fields 3 and 2.
        this.items.removeAllElements();

        for (int i = 0; i < count; ++i) {
            DataRecord entry = record.getChild(1, i);
            Waypoint waypoint = Waypoint.fromProtos(entry.getRecord(3), entry.getRecord(2));
            this.items.addElement(waypoint);
        }

    }
}
