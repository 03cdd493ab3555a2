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
     * Empty, so a started thread ends at once.
     */
    public final void run()
    {
    }
    
}
