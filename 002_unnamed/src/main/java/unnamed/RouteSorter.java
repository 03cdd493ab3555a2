/*
 * Plays several roles, each set up by its own constructor. It is a type-54 request that writes two
 * id lists and reports failure on the UI thread. It is also a text handler that renames a session,
 * and a comparator that orders session indexes. Each constructor fills only the fields its own
 * role reads, so each role needs the matching constructor.
 */
package unnamed;

public class RouteSorter implements ServerRequest, TextHandler, Lifecycled, ObjectComparator, Runnable {

    private LocationHistoryScreen store;
    private SyncSession leftRoute;
    private SyncSession rightRoute;
    private LocationHistoryScreen altStore;
    private AppConfig connector;
    private MenuCanvas listener;
    private SyncSession adapter;
    private LongList primarySource;
    private LongList secondarySource;
    /**
     * Reverse order, so larger values come first: (5, 3) gives -1.
     */
    public static int compareLongs(long al, long a2)
    {
        return al > a2 ? -1 : al < a2 ? 1 : 0;
    }
    
    /**
     * Request type; the request is ready at any time.
     */
    public int getOrder()
    {
        return 54;
    }
    
    public boolean isReady()
    {
        return true;
    }

    /**
     * The friends update (type 54) as a record: the first id list in field 1 and the second in
     * field 2 (8 bytes per id), written as an int length and the record bytes.
     */
    public void write(java.io.DataOutput out) throws java.io.IOException
    {
        // A list left null leaves its field out of the record.
        DataRecord record = new DataRecord(null);
        if (primarySource != null) {
            record.setBytes(1, primarySource.toBytes());
        }
        if (secondarySource != null) {
            record.setBytes(2, secondarySource.toBytes());
        }
        byte[] bytes = record.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** A non-zero status (field 1) shows the failure message on the UI thread, see run. */
    public void read(java.io.DataInput in) throws java.io.IOException
    {
        DataRecord reply = Checker.readBag(null, in);
        // Reporting needs listener and connector, which only the canvas and list constructors set;
        // run then shows string 176.
        if (reply.getInt(1) != 0 && listener != null && connector != null) {
            listener.runLater(this);
        }
    }
    
    public RouteSorter(MenuCanvas canvas, AppConfig config)
    {
    		listener = canvas;
    		connector = config;
    }
    
    public RouteSorter(SyncSession left, SyncSession right)
    {
    		leftRoute = left;
    		rightRoute = right;
    }
    
    public RouteSorter(String s, LocationHistoryScreen screen)
    {
        // Only this form also sets altStore, which compareRoutes needs for the reference point.
        this(s, screen, "ds");
        altStore = screen;
    }
    
    public RouteSorter(String s, LocationHistoryScreen screen, String mode)
    {
        store = screen;
    }
    
    public RouteSorter(LongList first, LongList second, MenuCanvas menuCanvas, SyncSession form)
    {
        primarySource = first;
        secondarySource = second;
        listener = menuCanvas;
        connector = AppConfig.getInstance();
        adapter = form;
    }
    
    public void run()
    {
        connector.show(AppConfig.getString(176), 2);
    }
    
    public void onClose()
    {
    		// Only onSelect is supported; close and change events throw.
    		throw new IllegalStateException();
    }
    
    public void onChange(String s)
    {
        throw new IllegalStateException();
    }
    
    public void onSelect(String s)
    {
    		// Needs the two-session constructor. The new name goes to the right session's store
    		// label and nickname, its rank resets to 0, and the left session's host list is
    		// refreshed.
    		rightRoute.store.setLabel(s);
    		rightRoute.setNickname(s);
    		rightRoute.store.setRank(0);
        LocationHistoryScreen.doRefresh(SyncSession.getHost(leftRoute));
    }
    
    private static Item routeOf(SyncSession session)
    {
        // Null when the session, its store or its point is missing.
        return session == null || session.store == null || session.store.getPoint() == null ? null : session.store.getPoint();
    }
    
	/**
	 * Sessions with a point come before those without. Two with points sort by distance to the own
	 * point, nearer first, then by label; distances 300 and 500 give -1. With no own point, labels
	 * decide.
	 */
	public int compareRoutes(SyncSession a1, SyncSession a2)
    {
        Item route1 = routeOf(altStore.getSelf());
        Item route2 = routeOf(a1);
        Item route3 = routeOf(a2);
        boolean hasRoute2 = route2 != null;
        boolean hasRoute3 = route3 != null;
        if(hasRoute2 && hasRoute3)
        {
            if(route1 == null)
                return a1.store.getLabel().compareTo(a2.store.getLabel());
            long distance1 = route2.distanceTo(route1);
            long distance2 = route3.distanceTo(route1);
            if(distance1 < distance2)
                return -1;
            if(distance1 > distance2)
                return 1;
            return a1.store.getLabel().compareTo(a2.store.getLabel());
        }
        if(hasRoute2)
            return -1;
        if(hasRoute3)
            return 1;
        return a1.store.getLabel().compareTo(a2.store.getLabel());
    }
			
	public final int compare(Object o1, Object o2)
    {
			// Index 0 sorts first. Among the others, entries in state two come before the rest and
			// are ordered by compareRoutes, and the rest are ordered by label.
			int i1 = ((Integer)o1).intValue();
			int i2 = ((Integer)o2).intValue();
			if(i1 != 0)
			{
					if(i2 != 0)
					{
							SyncSession a1 = store.getEntry(i1);
							SyncSession a2 = store.getEntry(i2);
							if(a1.isStateTwo())
							{
									if(a2.isStateTwo())
											return compareRoutes(a1, a2);
									else
											return -1;
							} else
							if(a2.isStateTwo())
									return 1;
							else
									return a1.store.getLabel().compareTo(a2.store.getLabel());
					} else
					{
							return 1;
					}
			} else
			{
					return -1;
			}
    }

}
