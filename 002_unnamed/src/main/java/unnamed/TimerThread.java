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

    /** Calls the callback every delay ms until cancelled; wake or trigger calls it early. */
    public final void run() {
        while (true) {
            synchronized (this) {
                if (this.cancelled) {
                    return;
                }
                try {
                    this.wait(Math.max(1L, this.delay));
                } catch (InterruptedException e) {
                    return;
                }
                if (this.cancelled) {
                    return;
                }
            }
            try {
                this.callback.tick();
            } catch (RuntimeException e) {
                // One failed tick (e.g. a race with the UI thread) must not stop the timer.
                EventLog.recordError("Timer", e);
            }
        }
    }

    /** Runs the callback at once instead of at the end of the current delay. */
    public final void trigger() {
        wake();
    }

    /** Starts the timer with the delay between calls. */
    public final void start(final long delay) {
        schedule(delay);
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
