package unnamed;

/**
 * The map layer for choosing among places: the results of a search page that matched several
 * places (mode 0), or the candidate places of one end of a route (modes 1 to 3); a failed search
 * is kept with its error and code as the mode.
 */
public final class LocationBrowser extends NavigationHandler {
    /**
     * 0 choosing a result of a page; 1, 2 or 3 choosing the end, the start or a stop of a route;
     * else the code of an error.
     */
    public int mode = -1;
    /** The route whose end is being chosen. */
    public Directions selection;
    /** The error of the failed search; null otherwise. */
    public Object error;
    private PageFactory page;
    private PageFactory source;

    public LocationBrowser(Engine engine, TileMapController camera, AppConfig config, SyncSession session) {
        super(engine, camera, config, session);
    }

    /** Chooses an end of route among its alternatives: which is 1 end, 2 start, 3 a stop. */
    public final void setSource(Directions route, int which) {
        this.mode = which;
        this.selection = route;
        this.error = null;
        setStateAndReset(route);
    }

    /** Chooses among the results of pg; the page stays the source of the choice. */
    public final void setItems(PageFactory pg, boolean fromSearch, int extras) {
        this.mode = 0;
        this.page = pg;
        this.source = pg;
        this.error = null;
        refresh();
    }

    /** Keeps the failed page, its error and the code, which becomes the mode. */
    public final void loadItems(PageFactory pg, Object error, int code) {
        this.mode = code;
        this.page = pg;
        this.error = error;
        refresh();
    }

    public final PageFactory getCurrentPage() {
        return this.page;
    }

    public final PageFactory getCurrentSource() {
        return this.source;
    }

    /** The query of the page, to be asked again as it stands. */
    public final String getBottomY() {
        return this.page.query;
    }

    /** The name of the result chosen on the page. */
    public final String getCenterX() {
        return ((Checker) this.page.getItemAt(this.page.index)).getName();
    }

    /** True when the page has results to show. */
    public final boolean hasRoutes() {
        return this.page != null && this.page.size() > 0;
    }
}
