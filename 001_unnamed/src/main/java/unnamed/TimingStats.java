/*
 * Records the length of timed intervals in milliseconds. start marks a time, and stop adds the
 * elapsed span to the count, total, minimum, maximum and last values.
 */
package unnamed;

public final class TimingStats {
    private long totalTime;
    private int minTime;
    private int lastTime;
    private int count;
    private long startTime;
    public int maxTime;

    public final int getMinTime() {
        return this.count > 0 ? this.minTime : 0;
    }

    // average rounded up
    public final int getAverageTime() {
        // Three runs totalling 10 ms average (10 + 2) / 3 = 4.
        return this.count > 0 ? (int) ((this.totalTime + this.count - 1L) / this.count) : 0;
    }

    public final String toString() {
        return new StringBuffer().append(getMinTime()).append(",").append(getAverageTime()).append(",").append(this.maxTime).append(":").append(this.lastTime).append(":").append(this.totalTime).toString();
    }

    public final void stop() {
        // startTime -1 means no interval is open, so stop without a fresh start does nothing.
        if (this.startTime != -1) {
            int delta = (int) (System.currentTimeMillis() - this.startTime);
            this.lastTime = delta;
            this.totalTime += (long) delta;
            this.count++;
            if (this.minTime > delta) {
                this.minTime = delta;
            }
            if (this.maxTime < delta) {
                this.maxTime = delta;
            }
            this.startTime = -1;
        }
    }

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public TimingStats() {
        // The minimum starts at Integer.MAX_VALUE so the first stop sets it; getMinTime shows 0
        // until then.
        this.minTime = Integer.MAX_VALUE;
        this.startTime = -1;
    }
}
