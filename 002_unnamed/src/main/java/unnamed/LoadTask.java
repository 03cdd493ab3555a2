package unnamed;

import java.util.Vector;

/**
 * Runnable that passes its job to the map screen's onMapLoaded. Order 59, always ready.
 */
public final class LoadTask implements Measurable, Runnable {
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
     * The list transactions (type 59): the ids (a byte length and 8 bytes each), then the
     * count of records and each record as an int length and its bytes.
     */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        byte[] ids = (this.listener != null) ? this.listener.toBytes() : new byte[0];
        out.writeInt(ids.length);
        out.write(ids);
        out.writeInt(this.queue.size());
        for (int i = 0; i < this.queue.size(); i++) {
            byte[] bytes = ((DataRecord) this.queue.elementAt(i)).toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
        }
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
