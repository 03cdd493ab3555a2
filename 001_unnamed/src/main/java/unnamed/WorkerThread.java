package unnamed;

/**
 * The task and the reporter are fixed when the thread is built.
 */
public final class WorkerThread extends Thread {

	private final LocationService task;

	private final LocationReporter locationReporter;

	/**
	 * The sharing keep-alive: while the reporter is active it wakes about once a minute (or when
	 * told) and, once 40 minutes have passed since the last one, asks the server for its sharing
	 * command (type 52), whose reply acts on the task. Holds the reporter's lock for the whole
	 * loop; wait releases it between checks.
	 */
	public final void run() {
		Object lock = LocationReporter.getStateLock(this.locationReporter);
		synchronized (lock) {
			while (LocationReporter.isActive(this.locationReporter)) {
				try {
					long now = System.currentTimeMillis();
					if (now - LocationReporter.getReportDeadline(this.locationReporter) > 2400000L) {
						LocationReporter.setReportDeadline(this.locationReporter, now);
						MapTileManager.getInstance().submit(new ListenerAdapter(this.task,
								LocationReporter.getSession(this.locationReporter), true));
					}
					lock.wait(60000L);
				} catch (InterruptedException e) {
				}
			}
			LocationReporter.setWorker(this.locationReporter, null);
		}
	}

	public WorkerThread(LocationReporter locationReporter, LocationService task) {
		this.locationReporter = locationReporter;
		this.task = task;
	}
}
