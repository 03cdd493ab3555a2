package unnamed;

/**
 * The task and the reporter are fixed when the thread is built.
 */
public final class WorkerThread extends Thread {

	private final BackgroundTask task;

	private final LocationReporter locationReporter;

	public final void run() {
		throw new IllegalStateException("not implemented");
	}

	public WorkerThread(LocationReporter var1, BackgroundTask var2) {
		this.locationReporter = var1;
		this.task = var2;
	}
}
