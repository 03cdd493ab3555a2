package unnamed;

/**
 * Finds the place typed as a friend's location: the query goes to the server (a LocationTracker
 * request), and the place found is handed to the friends layer under the key the task was
 * started with. While it waits the screen shows the query; no place found is reported through
 * the owner session.
 */
public final class GeocodeTask extends MenuScreen2 {
    private static long lastKey;
    private final TileMapController dispatcher;
    private Long key;
    private SyncSession listener;
    private SyncSession owner;
    private String query;
    private Waypoint place;

    public GeocodeTask(TaskDispatcher host, MenuCanvas canvas, AppConfig config, TileMapController dispatcher, AppConfig settings, ToolBar toolBar) {
        super(host);
        this.dispatcher = dispatcher;
    }

    /** A key not handed out before. */
    public static synchronized Long getKey() {
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
        return new Long(lastKey);
    }

    public final String getQuery() {
        return this.query;
    }

    /** Shows the query and sends it to be located. */
    public final void start(Long key, SyncSession listener, String query, SyncSession owner) {
        this.key = key;
        this.listener = listener;
        this.owner = owner;
        this.query = query;
        this.place = null;
        this.title = AppConfig.getString(578);
        this.enter();
        this.dispatcher.enqueue(new LocationTracker(this));
    }

    /** The answer of the request: the place found, or null. */
    public static void deliverRoute(GeocodeTask task, Waypoint place) {
        task.place = place;
        if (place != null) {
            task.title = place.name != null ? place.name : task.query;
            task.listener.updateItem(place, task.key);
        } else {
            task.owner.onClose();
        }
        task.onRefresh();
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, this.title, this.titleStyle);
        MapScreen.addLabel(this.widget, this.query, this.bodyStyle);
    }

    public final int handleEvent(KeyPress key) {
        if (key.code == 7 || key.code == 8) {
            return 1;
        }
        this.widget.findFirst(key);
        return 3;
    }
}
