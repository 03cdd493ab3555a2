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
     * The sharing keep-alive of the location reporter: while it is active it wakes about once a
     * minute (or when told) and, once 40 minutes have passed since the last one, asks the server
     * for its sharing command (type 52), whose reply acts on the message queue. Holds the
     * reporter's lock for the whole loop; wait releases it between checks. When the reporter
     * goes inactive the thread ends and lets the next activation start a new one.
     */
    public final void run()
    {
        Object lock = AppConfig.getLock(context);
        synchronized (lock) {
            while (context.isActive()) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - context.keepAliveTime > 2400000L) {
                        context.keepAliveTime = now;
                        TileMapController.current().enqueue(
                                new LocationTracker(messageQueue, AppConfig.getCanvas(context), true));
                    }
                    lock.wait(60000L);
                } catch (InterruptedException e) {
                }
            }
            AppConfig.clearThread(context);
        }
    }
    
}
