/*
 * Accumulates elapsed-millisecond intervals measured between start and stop, keeping the count,
 * total, minimum, maximum and last time. getMin and getAverage return 0 until an interval is
 * recorded. A startTime of -1 marks that no measurement is running.
 */
package unnamed;

public final class TimingRecord {

  public int maxTime;
  private long totalTime;
  private int minTime;
  private int count;
  private int lastTime;
  private long startTime;

  {
    minTime = Integer.MAX_VALUE;
    startTime = -1;
  }

  public final int getMin() {
    return this.count > 0 ? this.minTime : 0;
  }

  public final int getAverage() {
    // Rounds the average up, e.g. total 10 over 3 intervals gives (10 + 2) / 3 = 4.
    return this.count > 0 ? (int) ((this.totalTime + this.count - 1L) / this.count)
        : 0;
  }

  public final String toString() {
  	// Formatted as min,average,max:last:total.
  	return new StringBuffer().
  			append(getMin()).append(",").
  			append(getAverage()).append(",").
  			append(this.maxTime).
  			append(":").
  			append(this.lastTime).
  			append(":").
  			append(this.totalTime).
  			toString();
  }

  /**
   * A stop without a matching start is ignored, and each start is counted at most once.
   */
  public final void stop() {
    if (this.startTime != -1) {
      // The elapsed time is cast to int, which assumes intervals shorter than about 24 days.
      final int newTime = (int) (System.currentTimeMillis() - this.startTime);
      this.totalTime += (this.lastTime = newTime);
      this.count++;
      if (this.minTime > newTime) {
        this.minTime = newTime;
      }
      if (this.maxTime < newTime) {
        this.maxTime = newTime;
      }
      this.startTime = -1;
    }
  }

  /** Forgets every recorded interval. */
  public final void reset() {
    this.totalTime = 0;
    this.count = 0;
    this.lastTime = 0;
    this.maxTime = 0;
    this.minTime = Integer.MAX_VALUE;
    this.startTime = -1;
  }

  public final void start() {
    this.startTime = System.currentTimeMillis();
  }
}
