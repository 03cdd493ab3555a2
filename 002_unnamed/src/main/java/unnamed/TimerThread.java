package unnamed;

/**
 * The thread starts only on the first schedule call. Later calls just store the new delay and wake
 * it.
 */
public final class TimerThread extends Thread {
    private long delay;
    private final Callback callback;
    private boolean started = false;
    private boolean cancelled = false;

    public final synchronized void wake() {
        this.notifyAll();
    }

    /**
     * Sets the flag and wakes any waiting thread.
     */
    public final synchronized void cancel() {
        this.cancelled = true;
        this.notifyAll();
    }

    public TimerThread(final Callback callback) {
        this.callback = callback;
    }

    public final void run() {
    }

    public final synchronized void schedule(final long delay) {
        this.delay = delay;
        if (!this.started) {
            this.started = true;
            this.start();
        }
        else {
            this.notifyAll();
        }
    }
}
