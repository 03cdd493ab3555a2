package unnamed;

/**
 * Chooses a point for the friends layer (the user's location set by hand): the current fix of
 * the location sources, or a point picked on the map (the map shows, the arrows move it, select
 * takes its centre). The point chosen goes to the result session, which makes it the user's
 * reported location; a place a lookup found (LocationTracker.forwardEvent) is taken the same way.
 */
public final class GeocodeTask extends MenuListScreen {
    private static final String currentItem = AppConfig.getString(574);
    private static final String pickItem = AppConfig.getString(446);
    private static final String pickHint = AppConfig.getString(447);

    /** The map model: its centre is the point picked on the map. */
    private final TileMapController map;
    /** The location sources: their fix is the current location. */
    private final AppConfig sources;
    /** Where the hint of the map pick is shown. */
    private final AppConfig status;
    private int flags;
    private SyncSession listener;
    private SyncSession owner;
    private String query;
    private Waypoint place;
    /** -1 closed, 0 the choices, 1 picking on the map. */
    private int state = -1;
    private WrappedLabel currentRow;
    private WrappedLabel pickRow;

    public GeocodeTask(TaskDispatcher host, MenuCanvas canvas, AppConfig config, TileMapController map, AppConfig sources, ToolBar toolBar) {
        super(host);
        this.map = map;
        this.sources = sources;
        this.status = config;
    }

    /** The choices offered: 1 pick on the map, 8 the current location (and 2, 4, 16 for lists and typing). */
    public static int getKey() {
        return 31;
    }

    public final String getQuery() {
        return this.query;
    }

    private boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /** Opens the choices; the chosen point goes to the listener (the owner is the friends layer's). */
    public final void start(int flags, SyncSession listener, String query, SyncSession owner) {
        this.flags = flags;
        this.listener = listener;
        this.owner = owner;
        this.query = query;
        this.place = null;
        this.title = owner.getTitle();
        this.state = 0;
        this.enter();
    }

    /** A place found for the query: it is chosen, or the owner is told none was found. */
    public static void deliverRoute(GeocodeTask task, Waypoint place) {
        task.place = place;
        if (place != null && place.coordinates != null) {
            task.choose(place);
            if (task.active) {
                task.exit();
            }
        } else {
            task.owner.onClose();
        }
        task.onRefresh();
    }

    /** The point goes to the listener, which makes it the user's location; the screen closes. */
    private void choose(Waypoint point) {
        this.state = -1;
        this.status.setStatusText(null);
        this.listener.updateItem(point, new Long(this.map.lastUpdateTime()));
    }

    /** While picking, the arrows scroll the map. */
    public final boolean isScrollable() {
        return this.state == 1;
    }

    public final MarkerFrame frame() {
        return this.state == 1 ? null : this.view;
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, this.title, this.titleStyle);
        this.currentRow = null;
        this.pickRow = null;
        if (hasFlag(8) && this.sources.hasSource() && this.sources.hasFix()) {
            this.currentRow = this.createText(currentItem, 4);
        }
        if (hasFlag(1)) {
            this.pickRow = this.createText(pickItem, 4);
        }
        this.widget.selectFirstSelectable();
    }

    public final int handleEvent(KeyPress key) {
        if (this.state == 1) {
            // On the map: select takes its centre, back returns to the choices, the other keys
            // work the map.
            if (key.code == 7) {
                choose(Waypoint.fromCoordinates(this.map.getCenter()));
                return 1;
            }
            if (key.code == 8) {
                this.state = 0;
                this.status.setStatusText(null);
                this.onRefresh();
                return 3;
            }
            return 0;
        }
        if (key.code == 8) {
            return 1;
        }
        if (key.code == 7) {
            Widget selected = this.widget.getActiveWidget();
            if (selected != null && selected == this.currentRow) {
                choose(Waypoint.fromLocation(this.sources.getPosition()));
                return 1;
            }
            if (selected != null && selected == this.pickRow) {
                this.state = 1;
                this.status.setStatusText(pickHint);
                return 3;
            }
        }
        this.widget.findFirst(key);
        return 3;
    }
}
