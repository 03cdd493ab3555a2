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
        connection.addListener(this);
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

    /**
     * A route that waits for a location fix is sent again once a point arrives.
     */
    public final synchronized void onResult(Item item, AppConfig connection)
    {
        if (waiting != null && item != null) {
            Directions route = waiting;
            waiting = null;
            TileMapController.getInstance().record(route);
        }
    }

    /** A route that came back before the location was known. */
    private Directions waiting;

    public final synchronized boolean isWaiting()
    {
        return waiting != null;
    }

    /** Keeps the route until the next location fix. */
    public final synchronized void deliver(Directions route)
    {
        waiting = route;
    }

    /** While a route waits for the location, its errors are not shown. */
    public final synchronized boolean suppressesErrors()
    {
        return waiting != null;
    }

    public final synchronized void reset()
    {
        waiting = null;
        ready = false;
    }
    
    public final void onCode(int code, AppConfig connection)
    {
    		// Any code value resets status to the default label.
    		status = DEFAULT_LABEL;
    }
    
    public static final String DEFAULT_LABEL = AppConfig.getString(555);
}
