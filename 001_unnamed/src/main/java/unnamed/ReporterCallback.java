package unnamed;

/**
 * Job queued on the canvas when the location reporter has a new fix: the session takes the
 * reporter's current fix and hands it to the friend list's own entry, on the UI thread.
 */
public final class ReporterCallback implements Runnable {

    private final PlayerSession session;
    private final LocationReporter reporter;

    public ReporterCallback(PlayerSession session, LocationReporter reporter) {
        this.session = session;
        this.reporter = reporter;
    }

    public void run() {
        PlayerSession.setLocation(session, reporter.getCurrentLocation());
        session.poll();
    }
}
