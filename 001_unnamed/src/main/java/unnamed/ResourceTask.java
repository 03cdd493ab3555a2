/*
 * Serves in two ways, each set up by its own constructors. Built from a results panel and a UI
 * helper, run refreshes the panel and selects the entry nearest the helper's location. Built from
 * a request code and payload, it acts as a Persistable: writeTo sends the payload and readFrom
 * marks completion, and each wakes any threads waiting on the optional lock.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ResourceTask implements Runnable, Persistable {
    private UIHelper uiHelper;
    private SearchResultsPanel resultsPanel;
    private int requestCode;
    private byte[] payload;
    private boolean persistent;
    private boolean cacheable;
    private Object lock;
    /**
     * Set before notifyAll, so a thread woken on lock can check which step has finished.
     */
    public boolean written;
    public boolean completed;

    public ResourceTask(int requestCode, byte[] payload, boolean persistent, boolean cacheable) {
        this(requestCode, payload, persistent, cacheable, null);
    }

    public ResourceTask(int requestCode, byte[] payload, boolean persistent, boolean cacheable, Object lock) {
        this.requestCode = requestCode;
        this.payload = payload;
        this.persistent = persistent;
        this.cacheable = cacheable;
        this.lock = lock;
    }

    public ResourceTask(SearchResultsPanel resultsPanel, UIHelper uiHelper) {
        this.resultsPanel = resultsPanel;
        this.uiHelper = uiHelper;
    }

    public final void run() {
        resultsPanel.pushHistory(uiHelper);
        resultsPanel.pushHistory(uiHelper);
        resultsPanel.showResult(uiHelper, false);
        resultsPanel.setSelection(resultsPanel.findNearestIndex(uiHelper.getLocation()));
    }

    public void writeTo(DataOutput out) throws IOException {
        out.write(payload);
        written = true;
        if (lock != null) {
            Object monitor = lock;
            synchronized (monitor) {
                lock.notifyAll();
            }
        }
    }

    public boolean readFrom(DataInput in) {
        // The input is not read; any reply counts as completion, and the result is true in both
        // branches.
        completed = true;
        if (lock != null) {
            Object monitor = lock;
            synchronized (monitor) {
                lock.notifyAll();
            }
            return true;
        }
        return true;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isEncrypted() {
        return false;
    }

    /**
     * The type id, enabled flag and exclusive flag are simply the request code, persistent flag
     * and cacheable flag under other names.
     */
    public int getTypeId() {
        return getRequestCode();
    }

    public boolean isEnabled() {
        return isPersistent();
    }

    public boolean isExclusive() {
        return isCacheable();
    }
}
