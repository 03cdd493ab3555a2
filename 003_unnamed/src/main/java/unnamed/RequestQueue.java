/*
 * Keeps tile requests in pending, sorted by ascending priority, with a parallel priorities vector.
 * It routes each received block back to the request at that index and writes the tiles of all
 * pending requests when sent. writeTo sets closed first, after which insertByPriority throws.
 * onFinish keeps only the entries from a given index onward. Static helpers sum, fill and search
 * array ranges.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class RequestQueue extends TrafficSession {
    private final AppState appState;
    private Vector pending;
    private Vector priorities;
    private boolean closed;
    public boolean visible;

    public final boolean isEnabled() { return true; }

    public final boolean isVisible() { return visible; }

    public RequestQueue(AppState appState) {
        super(AppState.getIoListener(appState));
        this.appState = appState;
        this.pending = new Vector();
        this.priorities = new Vector();
        this.visible = true;
        this.closed = false;
    }

    public final void onStatus(int code) {
        appState.setStatus(code);
    }

    /**
     * Returns true when the request at index holds a different tile than the one received.
     * Otherwise it returns false: a null entry does nothing, and a match stores the data,
     * subtracts index from its time and notifies the tile listener if one exists.
     */
    public final boolean handleBlock(int index, MapTile tile, byte[] data) {
        TileRequest msg = (TileRequest) pending.elementAt(index);
        if (msg != null) {
            if (!msg.tile.equals(tile)) {
                return true;
            }
            msg.setData(data);
            msg.time -= (long) index;
            if (AppState.getTileListener(appState) != null) {
                AppState.getTileListener(appState).onDataChanged();
            }
        }
        return false;
    }

    public final boolean readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // True only when no request is pending after the superclass reads the input.
        if (pending.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sums arr[start] through arr[start+len-1]; with {1,2,3,4}, start 1 and len 2 the result is 5.
     */
    public static int sumRange(int[] arr, int start, int len) {
        int sum = 0;
        for (int i = start; i < start + len; i++) {
            sum += arr[i];
        }
        return sum;
    }

    /**
     * Note the argument order: value comes before offset.
     */
    public static void fillRange(int[] arr, int value, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            arr[i] = value;
        }
    }

    /**
     * Matches with equals, lets null match a null element, and returns -1 when nothing matches.
     */
    public static int indexOf(Object[] arr, Object obj) {
        for (int i = 0; i < arr.length; i++) {
            boolean equal;
            if (obj == null) {
                equal = arr[i] == null;
            } else {
                equal = obj.equals(arr[i]);
            }
            if (equal) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized void insertByPriority(TileRequest message, int priority) {
        if (!closed) {
            // A request already present by equals is ignored.
            if (pending.indexOf(message) == -1) {
                int i;
                // Scans from the end and inserts after the last entry whose priority is not above
                // the new one, so equal priorities keep arrival order. Priorities [1,3,3,5] plus 3
                // give [1,3,3,3,5].
                for (i = pending.size(); i > 0; i--) {
                    if (priority >= ((Integer) priorities.elementAt(i -
                            1)).intValue()) {
                        pending.insertElementAt(message, i);
                        priorities.insertElementAt(new Integer(priority), i);
                        break;
                    }
                }
                // No entry had a lower or equal priority, so the request goes to the front.
                if (i == 0) {
                    pending.insertElementAt(message, 0);
                    priorities.insertElementAt(new Integer(priority), 0);
                }
            }
        } else {
            throw new RuntimeException("Adding tiles to closed request!");
        }
    }

    /**
     * Keeps the entries from index onward, moved to the start of a new vector, and clears the
     * app's pending-tile set.
     */
    public final void onFinish(int index) {
        Vector v = new Vector();
        Vector source = pending;
        synchronized (v) {
            for (int i = index; i < source.size(); i++) {
                v.insertElementAt(source.elementAt(i), i - index);
            }
        }
        pending = v;
        AppState.getPendingTiles(appState).clear();
    }

    public final void writeTo(DataOutput out) throws IOException {
        synchronized (this) {
            // Set under the same lock insertByPriority checks, so after this no insert reaches the
            // priorities vector nulled next.
            closed = true;
        }
        priorities = null;
        MapTile[] buffer = new MapTile[pending.size()];
        for (int i = 0; i < pending.size(); i++) {
            buffer[i] = ((TileRequest) pending.elementAt(i)).tile;
        }
        writeRequests(buffer, out);
    }
}
