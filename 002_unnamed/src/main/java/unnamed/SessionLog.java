/*
 * A single shared object that tracks how deep a preview session's steps go and logs each step
 * through EmptyTile.log with a one-letter code. push raises depth: depth 1 logs "t", depth 2 logs
 * "f" only when the controller has the alternate size, and anything deeper marks the session done.
 * reset clears depth, closing and dirty. attach resets the state and records the owner and whether
 * a connection is missing.
 */
package unnamed;

public final class SessionLog {
    private static final SessionLog instance;
    private final PageInfo pageOne;
    private final PageInfo pageTwo;
    private final PageInfo pageThree;
    private final PageInfo pageFour;
    private final PageInfo pageFive;
    private final PageInfo pageSix;
    private boolean dirty;
    private int depth;
    /**
     * The deepest depth reached; reset leaves it, so isEmpty stays false after the first push.
     */
    private int maxDepth;
    public boolean closing;

    public final boolean isEmpty() {
        return this.maxDepth <= 0;
    }

    public final boolean isShallow() {
        return this.depth <= 1;
    }

    /**
     * Example: with alternateSizeEnabled false and depth 1, depth goes to 2, is skipped, then goes
     * to 3, which calls markDone.
     */
    public final void push(final PreviewController controller) {
        while (true) {
            ++this.depth;
            this.maxDepth = Math.max(this.maxDepth, this.depth);
            switch (this.depth) {
                case 1: {
                    EmptyTile.log(this.depth, "t");
                    return;
                }
                case 2: {
                    // Without the alternate size this step is skipped.
                    if (!controller.alternateSizeEnabled) {
                        continue;
                    }
                    EmptyTile.log(this.depth, "f");
                    return;
                }
                default: {
                    this.markDone();
                    return;
                }
            }
        }
    }

    /** The controller of the session being logged. */
    private PreviewController owner;
    /** Set when a session could not start: there is no server session to ask. */
    public boolean failed;

    /** Starts logging a session for the controller. */
    public final void attach(final PreviewController controller) {
        this.reset();
        this.owner = controller;
        this.failed = !AppConfig.getInstance().hasConnection();
    }

    /** The alternate (larger) view needs more than a small screen. */
    public final boolean supportsAlternateSize() {
        return !AppConfig.isSmallScreen();
    }

    public final void markDone() {
        // closing is set before logging so that the log reflects the final depth.
        this.closing = true;
        EmptyTile.log(this.depth, "d");
    }

    public final void reset() {
        this.dirty = false;
        this.closing = false;
        this.depth = 0;
    }

    public final void flush() {
        EmptyTile.dumpPages(this.pageOne, this.pageThree, this.pageTwo, this.pageFour, this.pageFive, this.pageSix);
    }

    private SessionLog() {
        this.pageOne = new PageInfo();
        this.pageTwo = new PageInfo();
        this.pageThree = new PageInfo();
        this.pageFour = new PageInfo();
        this.pageFive = new PageInfo();
        this.pageSix = new PageInfo();
        this.reset();
    }

    public static SessionLog get() {
        return SessionLog.instance;
    }

    static {
        // Created eagerly when the class loads; get returns this one object.
        instance = new SessionLog();
    }
}
