package unnamed;

/**
 * The task and the reporter are fixed when the thread is built.
 */
public final class WorkerThread extends Thread {

	private final Runnable task;

	private final LocationReporter locationReporter;

	/** Runs the reporter's task on this thread. */
	public final void run() {
		this.task.run();
	}

	public WorkerThread(LocationReporter var1, Runnable var2) {
		this.locationReporter = var1;
		this.task = var2;
	}
}
