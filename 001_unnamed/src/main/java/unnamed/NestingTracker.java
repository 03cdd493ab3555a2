/*
 * Keeps one process-wide record of how deeply ImageLoader work is nested. It holds a high-water
 * mark, a dirty flag, a sticky memory flag and six TimingStats chosen by two booleans. push raises
 * the depth and logs it through AuthManager, and reset clears depth and flags for the next round.
 * getStatusString packs the depth and flags into a short text.
 */
package unnamed;

public final class NestingTracker {
    private static final NestingTracker INSTANCE = new NestingTracker();
    private final TimingStats timerPrimaryOn;
    private final TimingStats timerPrimaryOff;
    private final TimingStats timerSecondaryOn;
    private final TimingStats timerSecondaryOff;
    private final TimingStats flagTimerOn;
    private final TimingStats flagTimerOff;
    private boolean memoryFlag;
    private int depth;
    /**
     * High-water mark of depth. reset leaves it untouched, so isMaxDepthZero turns false after the
     * first push and stays so.
     */
    private int maxDepth;
    public boolean dirty;

    public final boolean isAtRoot() {
        return this.depth <= 0;
    }

    public final boolean isMaxDepthZero() {
        return this.maxDepth <= 0;
    }

    public final int getDepthState() {
        // Returns 1 while nested and 2 at the root.
        return this.depth > 0 ? 1 : 2;
    }

    public final boolean isDepthAtMostOne() {
        return this.depth <= 1;
    }

    private boolean updateMemoryFlag() {
        // Sticky: once lastReplyLength reaches 16384 the flag stays true until reset.
        this.memoryFlag = this.memoryFlag | (MapTileManager.getInstance().lastReplyLength >= 16384);
        return this.memoryFlag;
    }

    public final TimingStats getTimer(boolean on, boolean flag) {
        // flag picks the primary pair over the secondary pair, and on picks the on timer within
        // the pair.
        return flag ? on ? this.timerPrimaryOn : this.timerPrimaryOff : on ? this.timerSecondaryOn : this.timerSecondaryOff;
    }

    public final TimingStats getFlagTimer(boolean flag) {
        return flag ? this.flagTimerOn : this.flagTimerOff;
    }

    public final String getStatusString() {
        // Depth 0 with the flag clear yields 2-0,m0,F,nT,Sn,Fr. Depth 2 with the flag set yields
        // 1-0,m2,nF,T,Fn,Fr. Building the text may itself set the memory flag.
        StringBuffer sb = new StringBuffer().append("").append(getDepthState()).append("-").append(0).append(",m").append(this.depth).append(",");
        String str = isDepthAtMostOne() ? "F," : "nF,";
        sb = sb.append(str);
        str = updateMemoryFlag() ? "T," : "nT,";
        sb = sb.append(str);
        str = updateMemoryFlag() ? "Fn," : "Sn,";
        sb = sb.append(str);
        str = "Fr";
        return sb.append(str).toString();
    }

    public final void push(ImageLoader loader) {
        // From depth 0 a push reaches 1 and logs state t. From depth 1, a paused loader stops at 2
        // and logs f. An unpaused one loops again to 3 and marks the tracker dirty, as every push
        // at depth 3 or more does.
        while (true) {
            this.depth++;
            this.maxDepth = Math.max(this.maxDepth, this.depth);
            switch (this.depth) {
                case 1:
                    AuthManager.logState(this.depth, "t");
                    return;
                case 2:
                    // a loader that is not suspended goes one level deeper
                    if (!loader.paused) {
                        continue;
                    }
                    AuthManager.logState(this.depth, "f");
                    return;
                default:
                    markDirty();
                    return;
            }
        }
    }

    public final void markDirty() {
        this.dirty = true;
        AuthManager.logState(this.depth, "d");
    }

    public final void reset() {
        this.memoryFlag = false;
        this.dirty = false;
        this.depth = 0;
    }

    public final void reportTimers() {
        AuthManager.logTimers(this.timerPrimaryOn, this.timerSecondaryOn, this.timerPrimaryOff, this.timerSecondaryOff, this.flagTimerOn, this.flagTimerOff);
    }

    private NestingTracker() {
        this.timerPrimaryOn = new TimingStats();
        this.timerPrimaryOff = new TimingStats();
        this.timerSecondaryOn = new TimingStats();
        this.timerSecondaryOff = new TimingStats();
        this.flagTimerOn = new TimingStats();
        this.flagTimerOff = new TimingStats();
        reset();
    }

    public static int getDefaultFlag() {
        return 0;
    }

    public static boolean isEnabled() {
        return true;
    }

    public final boolean checkMemoryFlag() {
        return updateMemoryFlag();
    }

    public static NestingTracker getInstance() {
        return INSTANCE;
    }
}
