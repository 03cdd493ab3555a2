package unnamed;

public final class StatusListener implements ResultListener {

    private final NavigationHandler owner;
    private final AppConfig connection;
    private boolean ready;
    public String status;
    public StatusListener(NavigationHandler m, AppConfig d)
    {
        owner = m;
        connection = d;
        connection.a(this);
    }
    
    public final boolean isOnline()
    {
        return false;
    }
    
    /**
     * isOnline always returns false, so this is always false whatever ready holds.
     */
    public final boolean canSend()
    {
        return isOnline() && ready;
    }
    
    public final synchronized void flush()
    {
    }
    
    public final synchronized void onSignal(Directions item)
    {
    }

    public final synchronized void onResult(Item item, AppConfig connection)
    {
    }
    
    public final void onCode(int code, AppConfig connection)
    {
    		// Any code value resets status to the default label.
    		status = DEFAULT_LABEL;
    }
    
    public static final String DEFAULT_LABEL = AppConfig.getString(555);
}
