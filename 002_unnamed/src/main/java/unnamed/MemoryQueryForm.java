package unnamed;

/**
 * Form for entering a search query, with a remembered history of earlier
 * queries.
 */
public final class MemoryQueryForm extends RecentListScreen implements ActionHandler {
    // -- Constants --
    /** Heading text of the form. */
    public static final String DEFAULT_QUERY = AppConfig.getString(430);

    /** Prompt text shown below the heading. */
    public static final String QUERY_SUFFIX = AppConfig.getString(425);

    // -- Fields --
    /** Recent query string store. */
    private RecentStringStore queryModel;

    /** Last committed query text. */
    private String queryText;

    /** True while key presses are not handled by the list. */
    private boolean finished;

    /** Result state of the form. */
    public int state;

    /** Mode code set by the default constructor. */
    public String mode;

    static {
        int[] steps = {1, 2, 5, 10, 20, 50, 100, 1000};
    }

    // -- Constructors --
    /**
     * Creates a query form with the given texts and history key.
     */
    public MemoryQueryForm(TaskDispatcher enactor, MenuCanvas mapView, String nextHandler, String prevHandler,
                           String header, String queryLabel, String policy, ToolBar form) {
        // Only this constructor sets state 3 and mode "o". The nine-argument one leaves state 0
        // and mode null.
        this(enactor, mapView, nextHandler, prevHandler, header, queryLabel, policy, form, false);
        this.state = 3;
        this.mode = "o";
    }

    /**
     * Creates a query form with the given texts and history key.
     *
     * @param flag ignored
     */
    public MemoryQueryForm(TaskDispatcher enactor, MenuCanvas mapView, String nextHandler, String prevHandler,
                           String header, String queryLabel, String policy, ToolBar form, boolean flag) {
        super(enactor, mapView, nextHandler, prevHandler, header, queryLabel, form);
        this.queryModel = RecentStringStore.get(policy);
    }

    /**
     * Creates a query form with the default texts and the "queryMemory"
     * history.
     */
    public MemoryQueryForm(TaskDispatcher enactor, MenuCanvas mapView, ToolBar form) {
        // Only this constructor sets queryText to an empty string. The others leave it null until
        // a query is committed.
        this(enactor, mapView, AppConfig.getString(95),
                new StringBuffer(String.valueOf(AppConfig.getString(426))).append(AppConfig.getString(425)).toString(),
                AppConfig.getString(388), AppConfig.getString(387), "queryMemory", form);

        // Reset query state
        this.queryText = "";
        this.finished = false;
    }

    // -- Interface methods --

    /**
     * @return -1
     */
    public final int getLimit() {
        return -1;
    }

    @Override
    public final void onDeactivate() {
        super.onDeactivate();
    }

    /**
     * @return the query history
     */
    public final RecentItemStore getPolicy() {
        return this.queryModel;
    }

    /** Permits every entry. */
    public final boolean isEntryActive(int index) {
        return true;
    }

    /**
     * Adds the text to the query history.
     *
     * @param text the query text
     * @return the history's result
     */
    public final boolean validateQuery(String text) {
        return this.queryModel.add(text);
    }

    /** Removes the text from the query history. */
    public final void updateQuery(String text) {
        this.queryModel.remove(text);
    }

    /**
     * Processes action callbacks: commits the edited query, or re-enables
     * key handling.
     *
     * @param spec the command that was selected
     * @param context ignored
     */
    public final void handleAction(MenuCommand spec, Object context) {
        // Commit: non-blank trimmed text is added to the history and closes the form with state 1.
        // If the row was edited, its original text is removed. Blank text removes the row's entry
        // and keeps the form open.
        if (spec.equals(ServiceTable.dnsSpec)) {
            String text = this.timer.getText().trim();
            if (text.length() != 0) {
                this.validateQuery(text);
                // edited entry: drop the original text
                String orig = MapScreen.getTitle(this.cursor);
                if (!text.equals(orig)) {
                    this.updateQuery(orig);
                }
                this.queryText = text;
                this.state = 1;
            } else {
                // empty text: drop the entry from the history
                if (!matchesPrefix(this.cursor)) {
                    this.updateQuery(MapScreen.getTitle(this.cursor));
                }
                this.relayout();
            }

        } else if (spec.equals(ServiceTable.primaryPort)) {
            // Turns key handling back on after onDialogResult turned it off.
            this.finished = false;
        }
    }

    /**
     * Handles the index chosen in the list and returns the state.
     */
    private int onDialogResult(int index) {
        switch (index) {
            default:
                break;
            case -3:
                // Choosing a history row commits its text and logs "s". Choosing the prefix row
                // instead turns key handling off.
                if (!this.matchesPrefix(this.cursor)) {
                    this.queryText = MapScreen.getTitle(this.cursor);
                    this.validateQuery(this.queryText);
                    this.state = 1;
                    EventLog.appendEvent((short) 17, "s", this.queryText);
                } else {
                    this.finished = true;
                    this.timer.show();
                }
                break;
            case -4:
                // The row's text is handed to the timer for editing, and key handling is turned
                // off until primaryPort re-enables it.
                this.timer.setText(MapScreen.getTitle(this.cursor));
                this.finished = true;
                this.timer.show();
                EventLog.appendEvent((short) 17, "e", MapScreen.getTitle(this.cursor));
                break;
        }

        // Other indices leave the state unchanged.
        return this.state;
    }

    /** Rebuilds the widget tree from the query model and form template. */
    public final void layout() {
        this.style = this.ui.createPanel(false, true);
        this.cursor = (MenuList) this.style.getContent();

        // Title row
        String header = DEFAULT_QUERY;
        if (header != null && header.length() > 0) {
            TextPainter ghost = PaintFactory.smallBoldPaint();
            MapScreen.addLabel(this.cursor, header, ghost);
        }
        MapScreen.addHeading(this.cursor, QUERY_SUFFIX);

        Widget onKey = createWidget(this.cursor);

        // Query model
        this.buildContent(this.cursor);
        // Key handling is enabled again on every rebuild.
        this.finished = false;

        this.cursor.fitHeightToContent();

        this.cursor.focusItem(onKey);
    }

    /** Handles key events; returns 2 for key code 8 and 3 while key handling is off. */
    public final int handleEvent(KeyPress keyPress) {
        if (!this.finished) {
            // Code 8 returns state 2, which isCancelled reports.
            return keyPress.code != 8 ? this.onDialogResult(this.cursor.findFirst(keyPress)) : (this.state = 2);
        } else {
            return 3;
        }
    }

    /**
     * Passes the event to the form and returns the resulting state.
     */
    public final int handleKey(InputEvent event) {
        return this.onDialogResult(this.style.hitTest(event));
    }

    public final String getQueryText() {
        return this.queryText;
    }

    public final MenuCommand getSecondaryCommand() {
        return !AppConfig.isTouchDevice() ? ServiceTable.backSpec : null;
    }

    public final boolean isCancelled() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }

    /** The engine takes the form's result once a query is committed or the form cancelled. */
    public final boolean isFinished() {
        return this.isClosed();
    }

    public final boolean isClosed() {
        // States 1, 2 and 9 count as closed. State 3 is the open state set by reset.
        if (this.state != 1 && this.state != 2 && this.state != 9) {
            return false;
        }
        return true;
    }

    /** Opening the form: its text box, then its rows from the recent queries. */
    public final void onActivate() {
        super.onActivate();
        this.relayout();
        // This is set after relayout so the form always ends up in state 3.
        this.state = 3;
    }

    public final MenuCommand getPrimaryCommand() {
        return ServiceTable.primaryPort;
    }
}
