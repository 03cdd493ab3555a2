package unnamed;

/**
 * Job run on the canvas queue when the server refuses a saved-entry request: hands the result
 * code to the entry's store.
 */
public final class SendRequestTask implements Runnable {

    private final SavedEntry entry;
    private final int code;

    public SendRequestTask(SavedEntry entry, int code) {
        this.entry = entry;
        this.code = code;
    }

    public void run() {
        SavedEntry.getStore(entry).putFailed(code);
    }
}
