package unnamed;

/**
 * Counts of one kind of page seen in a street-level session: how many, and the time of the last.
 */
public final class PageInfo {
	public int count;
	public long lastTime;

	public void record() {
		count++;
		lastTime = System.currentTimeMillis();
	}

	/** "count/seconds since the last" for the event log. */
	public String summary(long now) {
		return count + "/" + ((lastTime == 0L) ? 0L : (now - lastTime) / 1000L);
	}
}
