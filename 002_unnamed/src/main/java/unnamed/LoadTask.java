package unnamed;

import java.util.Vector;

/**
 * Runnable that passes its job to the map screen's onMapLoaded. Order 59, always ready.
 */
public final class LoadTask implements ServerRequest, Runnable {
    private LoadTask target;
    private DataRecord job;
    private MenuCanvas canvas;
    private MapScreen loader;
    private Vector queue;
    private LongList listener;

    public int getOrder() {
        return 59;
    }

    public boolean isReady() {
        return true;
    }

    public final void run() {
        this.target.loader.onMapLoaded(this.job);
    }

    /**
     * The list transactions (type 59): an int size, then the message: per record a 1 with 2 the
     * record (a group as the groups reply gave it) and 3 the weight of the same index.
     */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        DataRecord message = new DataRecord(null);
        for (int i = 0; i < this.queue.size(); i++) {
            DataRecord entry = new DataRecord(null);
            entry.setRecord(2, (DataRecord) this.queue.elementAt(i));
            entry.setLong(3, this.listener.get(i));
            message.putRecord(1, entry);
        }
        byte[] bytes = message.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The reply record goes to the map screen on the UI thread. */
    public void read(java.io.DataInput in) throws java.io.IOException {
        this.job = Checker.readBag(null, in);
        this.target = this;
        this.canvas.runLater(this);
    }

    public LoadTask(final MenuCanvas canvas, final MapScreen loader, final Vector queue, final LongList listener) {
        this.canvas = canvas;
        this.loader = loader;
        this.queue = queue;
        this.listener = listener;
    }
}
