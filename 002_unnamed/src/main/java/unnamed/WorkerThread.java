package unnamed;

public final class WorkerThread extends Thread {

    public WorkerThread(AddressEditForm form) {
    }

    /**
     * Returns at once, so starting this thread does nothing.
     */
    public final void run() {
    }
}
