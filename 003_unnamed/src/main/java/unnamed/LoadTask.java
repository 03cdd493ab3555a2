/*
 * Serves two uses chosen by constructor: a Storable record whose writeTo emits the data bytes and
 * whose readFrom only flags the call, waking threads that wait on an optional lock; or a Runnable
 * that refreshes a SearchResultsView. run uses only the view fields, so it needs the view
 * constructor.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class LoadTask implements Runnable, Storable {

    private UiHelper ui;
    private SearchResultsView searchResults;

    private int priority;
    private byte[] data;
    private boolean enabled;
    private boolean visible;

    private Object lock;
    public boolean written;
    public boolean read;

    public LoadTask(int priority, byte[] data, boolean enabled, boolean visible) {
        this(priority, data, enabled, visible, null);
    }

    public LoadTask(int priority, byte[] data, boolean enabled, boolean visible, Object lock) {
        this.priority = priority;
        this.data = data;
        this.enabled = enabled;
        this.visible = visible;
        this.lock = lock;
    }

    public LoadTask(SearchResultsView searchResults, UiHelper ui) {
        this.searchResults = searchResults;
        this.ui = ui;
    }

    public boolean isActive() {
        return false;
    }

    /** True for the task that shows a result in the view (the view constructor). */
    public boolean isViewTask() {
        return searchResults != null;
    }

    public final void run() {
        // Steps run in order: push and capture the result, show it, then select the entry nearest
        // the app's current location.
        searchResults.pushResult(ui);
        searchResults.captureCurrent();
        searchResults.showResult(ui, false);
        searchResults.setSelection(
                searchResults.findNearestIndex(
                        searchResults.appState.getCurrentLocation()));
    }

    public void writeTo(DataOutput output) throws IOException {
        output.write(data);
        written = true;

        // Threads waiting on lock are woken after written is set, so they can check the flag.
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Reads nothing from input; it marks read, notifies lock and always reports success.
     */
    public boolean readFrom(DataInput input) {
        read = true;

        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getKind() {
        return priority;
    }
}
