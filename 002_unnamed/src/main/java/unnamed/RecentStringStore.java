/*
 * Same most-recently-used list for strings, which are trimmed and lower-cased on add and remove,
 * so "  Foo " and "foo" are one entry. It shares the name table with RecentItemStore and stores an
 * unsigned-short count followed by UTF strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecentStringStore extends RecentItemStore {
    public final void remove(String text) {
        if (text != null) {
            this.load();
            if (this.items.removeElement(text.trim().toLowerCase())) {
                this.save();
            }

        }
    }

    public final String getStringAt(int index) {
        return (String) this.items.elementAt(index);
    }

    public final boolean add(String text) {
        // Null, empty or all-whitespace text is refused with false and nothing is saved.
        if (!TextUtil.isEmpty(text) && !TextUtil.isEmpty(text.trim())) {
            String normalized = text.trim().toLowerCase();
            this.load();
            if (this.items.size() <= 0 || !this.items.lastElement().equals(normalized)) {
                this.items.removeElement(normalized);
                if (this.items.size() >= this.maxSize) {
                    this.items.removeElementAt(0);
                }

                this.items.addElement(normalized);
                this.save();
            }

            return true;
        } else {
            return false;
        }
    }

    public final void readFrom(DataInputStream caret) throws IOException {
        int count = caret.readUnsignedShort();

        for (int i = 0; i < count; ++i) {
            String text = caret.readUTF();
            // Only the last maxSize stored strings are kept, skipping repeats: with 25 stored and
            // maxSize 20, reading starts at i = 5.
            if (i >= count - this.maxSize && !this.items.contains(text)) {
                this.items.addElement(text);
            }
        }

    }

    public final void writeTo(DataOutputStream out) throws IOException {
        int count = this.items.size();
        // Written as a short, the count is read back unsigned.
        out.writeShort(count);

        for (int i = 0; i < count; ++i) {
            out.writeUTF((String) this.items.elementAt(i));
        }

    }

    public static RecentStringStore get(String name) {
        RecentStringStore store = (RecentStringStore) find(name);
        // Defaults to maxSize 20 when no store of that name exists.
        return store == null ? new RecentStringStore(name, 20) : store;
    }

    private RecentStringStore(String name, int maxSize) {
        super(name, maxSize);
    }
}
