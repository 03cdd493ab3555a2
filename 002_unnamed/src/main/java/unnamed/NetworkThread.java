package unnamed;

public final class NetworkThread extends Thread {

	private final ViewListener messageQueue;
    private final AppConfig context;
    
    public NetworkThread(AppConfig context, ViewListener messageQueue)
    {
        super();
        this.context = context;
        this.messageQueue = messageQueue;
    }

    /**
     * The location reporter's worker: every minute, while the reporter is active, an anchor whose
     * request has expired is dropped and, in automatic mode, the last location is sent again once
     * the longest report interval has passed.
     */
    public final void run()
    {
        long lastReport = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                return;
            }
            if (!context.isActive()) {
                continue;
            }
            context.expireAnchorIfStale();
            long longest = EmptyTile.getReportInterval(false);
            long now = System.currentTimeMillis();
            if (context.isModeDefault() && longest > 0 && now - lastReport >= longest) {
                context.requestLocation(false, false);
                lastReport = now;
            }
        }
    }
    
}
