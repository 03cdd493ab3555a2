/*
 * A variant of MruStore whose entries are trimmed, lower-cased strings. It stores them as an
 * unsigned-short count followed by UTF strings instead of waypoint messages. Loading, saving and
 * the key registry come from the parent, and addString keeps the same move-to-end and eviction
 * rules as add.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MruStringStore extends MruStore
{
    /**
     * Matches on the same trimmed, lower-cased form that addString stores, so " Hello " removes
     * "hello".
     */
    public final void removeString(String value) {
        if (value != null) {
            this.ensureLoaded();
            if (this.entries.removeElement(value.trim().toLowerCase())) {
                this.save();
            }
        }
    }
    
    public final String getEntry(int index) {
        return (String)this.entries.elementAt(index);
    }
    
    public final boolean addString(String value) {
        // Null, empty and whitespace-only values are refused with false.
        if (!TextUtil.isEmpty(value) && !TextUtil.isEmpty(value.trim())) {
            value = value.trim().toLowerCase();
            this.ensureLoaded();
            if (entries.size() <= 0 || !this.entries.lastElement().equals(value)) {
                this.entries.removeElement(value);
                if (this.entries.size() >= this.maxSize) {
                    entries.removeElementAt(0);
                }
                this.entries.addElement(value);
                this.save();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Appends to the current entries rather than replacing them, and skips duplicates. Only the
     * last maxSize stored values are kept: with 25 stored and maxSize 20, the first 5 are read and
     * dropped.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        int count = input.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            String value = input.readUTF();
            if (i >= count - this.maxSize && !entries.contains(value)) {
                entries.addElement(value);
            }
        }
    }
    
    public final void writeTo(DataOutputStream output) throws IOException {
        int i = 0;
        int count = this.entries.size();
        output.writeShort(count);
        while (i < count) {
            String value = (String)this.entries.elementAt(i);
            output.writeUTF(value);
            ++i;
        }
    }
    
    /**
     * If a plain MruStore is already registered under this key, the cast throws
     * ClassCastException.
     */
    public static MruStringStore getOrCreateStore(String key) {
        MruStringStore store = (MruStringStore)MruStore.find(key);
        if (store == null) {
            store = new MruStringStore(key, 20);
        }
        return store;
    }
    
    private MruStringStore(String key, int maxSize) {
        super(key, maxSize);
    }
}
