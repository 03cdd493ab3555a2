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

    public LoadTask(final MenuCanvas canvas, final MapScreen loader, final Vector queue, final LongList listener) {
        this.canvas = canvas;
        this.loader = loader;
        this.queue = queue;
        this.listener = listener;
    }
}
