/*
 * Shows a directions route over the map in several modes held in mode: mode 1 builds an overview
 * list of the route's legs and action rows, mode 2 builds an editor for the route's options, and
 * any other mode gets an empty panel. setRoute installs a route and looks up its option entries;
 * onActivate then picks the starting mode, and handleEvent maps key presses and the focused row to
 * mode changes, step views, requests for a neighbouring route or saving edits. saveEdits writes
 * the editor's state back into route.extras. save and saveRoute store the route under
 * "PROTO_SAVED_DIRECTIONS_DB", and loadRoute reads it back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DirectionsScreen extends BaseScreen {
    private static final String distanceLabelKey = AppConfig.getString(479);
    private static final String timeLabelKey = AppConfig.getString(90);
    public static final String headerText = AppConfig.getString(306);
    public static final String routeSummary;
    public static final String headerLabel = AppConfig.getString(35);
    public static final String routeWarning;
    public static final String footerLabel;
    public static final String saveMenuTitle;
    private static final String arrivedTextKey = AppConfig.getString(328);
    private static final String rerouteTextKey = AppConfig.getString(331);
    private static final String viaLabelKey = AppConfig.getString(391);
    private static AppConfig platform;
    private final AppConfig notifier;
    private final Engine messageSink;
    private final DirectionStepsView store;
    /**
     * Characters compared with key.character in handleEvent to request the next or previous route;
     * read from the "NextKey" and "PrevKey" settings, falling back to 54 and 52.
     */
    private final int nextKeyCode;
    private final int prevKeyCode;
    private final TextPainter textFont;
    private final TextPainter titleFont;
    private final TextPainter listFont;
    /**
     * Editor rows from the last mode-2 build, at the same index as entries; saveEdits asks each
     * for its state.
     */
    private Painter[] rows;
    private MenuList form;
    private WrappedText statusItem;
    private MarkerFrame display;
    /**
     * Number of check items and options counted in the last mode-2 build; activating the row at
     * this focus index saves the edits.
     */
    private int rowCount = 0;
    /**
     * Focus index kept separately for the overview and the editor, so switching modes and back
     * restores each list's focus.
     */
    private int mainSelection;
    private int editSelection;
    /**
     * The route held before pushRoute replaced it with a copy; setRoute merges a mode-6 reply into
     * it and then clears it.
     */
    private Directions previousRoute;
    /**
     * When the status label was last set; canLeave refreshes it in mode 1 once more than 10 s have
     * passed.
     */
    private long lastRefresh;
    /**
     * Catalog records for route.indexes; a non-empty vector adds the options row in mode 1 and
     * supplies the editor rows in mode 2.
     */
    private Vector entries = new Vector(0);
    public Directions route;
    public int mode;

    static {
        // Static setup picks the alternate-mode strings for routeSummary and routeWarning when
        // AppConfig.isAltMode() is true; the shared platform config is stored last.
        String summary;
        if (!AppConfig.isAltMode()) {
            summary = AppConfig.getString(537);
        } else {
            summary = AppConfig.getString(549);
        }
        routeSummary = summary;
        String warning;
        if (!AppConfig.isAltMode()) {
            warning = AppConfig.getString(538);
        } else {
            warning = AppConfig.getString(550);
        }
        routeWarning = warning;
        footerLabel = AppConfig.getString(560);
        saveMenuTitle = AppConfig.getString(38);
        platform = AppConfig.getInstance();
    }

    public final void onDeactivate() {
        this.display = null;
        this.form = null;
    }

    /**
     * Every mode change rebuilds the panel; the mode is returned so handleEvent can test whether
     * it stepped back to 0.
     */
    private int setMode(int i) {
        this.mode = i;
        buildForm();
        return i;
    }

    private void selectStep(int i) {
        // Mode 4 gives an empty panel here, while the step view is handed the route with the
        // chosen leg set.
        setMode(4);
        this.route.setLegIndex(i);
        this.store.display(this.route);
    }

    private static String saveTitle() {
        return TextUtil.format(saveMenuTitle, DateFormatter.nowText());
    }

    private static void logNav(String str) {
        EventLog.appendEvent((short) 56, "ir", str);
    }

    private static void logAction(String str) {
        EventLog.appendEvent((short) 4, "sa", str);
    }

    private static void logEntries(String action, String option, String value) {
        // Example: logEntries("c", "12", "1") logs event 4 with the fields "a=c", "o=12" and "v=1"
        // joined by EventLog.joinFields.
        EventLog.appendEvent((short) 4, "o", EventLog.joinFields(new String[]{new StringBuffer("a=").append(action).toString(),
                new StringBuffer("o=").append(option).toString(), new StringBuffer("v=").append(value).toString()}));
    }

    public DirectionsScreen(TaskDispatcher context, DirectionStepsView steps, AppConfig config, Engine engine) {
        super(context, null);
        this.notifier = config;
        this.messageSink = engine;
        this.nextKeyCode = platform.getInt("NextKey", 54);
        this.prevKeyCode = platform.getInt("PrevKey", 52);
        this.store = steps;
        this.textFont = PaintFactory.blackPaint(false);
        this.titleFont = PaintFactory.smallBoldPaint();
        this.listFont = PaintFactory.blackBoldPaint(false);
        this.mode = 1;
    }

    private void pushRoute(int i) {
        // The current route is kept in previousRoute and replaced by a copy carrying its timeInfo
        // and seconds, with rank set to the requested direction (1 or -1 from handleEvent); the
        // route must be a ChoiceTextItem for the cast, and mode 3 then shows an empty panel.
        this.previousRoute = this.route;
        this.route = ((ChoiceTextItem) this.previousRoute).copy();
        this.route.timeInfo = this.previousRoute.timeInfo;
        this.route.seconds = this.previousRoute.seconds;
        this.route.rank = i;
        setMode(3);
    }

    public final void onActivate() {
        // A route that already has a selected leg reopens that step, with mainSelection moved to
        // the leg's row; a DirectionsRoute with no selected leg opens step 0; any other route
        // shows the overview. setRoute must have run first, since route is read here.
        int i = this.route.legIndex;
        if (i != -1) {
            this.mainSelection = offsetFor(i);
            exit();
            selectStep(i);
        } else if (!(this.route instanceof DirectionsRoute)) {
            setMode(1);
        } else {
            exit();
            selectStep(0);
        }
    }

    public final void onRefresh() {
        // Only while active: the focused index is kept across the rebuild and the child at that
        // index is focused again.
        if (this.active) {
            int n = -1;
            if (this.form != null) {
                n = this.form.getSelectedIndex();
            }
            buildForm();
            if (n != -1) {
                this.form.focusItem(this.form.childAt(n));
            }
        }
    }

    private void applySelection(int i) {
        // Index 0 means the first selectable row; any other index is looked up with
        // MapScreen.findNth.
        if (i != 0) {
            this.form.focusItem(MapScreen.findNth(this.form, i));
        } else {
            this.form.selectFirstSelectable();
        }
    }

    /** The route's overview, drawn over the map. */
    public final MarkerFrame frame() {
        return this.display;
    }

    public final boolean canLeave(boolean flag) {
        // Outside mode 1 the frame is recorded without touching the status label.
        if (this.mode != 1) {
            return recordFrame(this.display);
        }
        // The status label is re-rendered when now and lastRefresh differ by more than 10000 ms in
        // either direction; for example lastRefresh 1000 and now 12000 differ by 11000, so the
        // text is reset and lastRefresh becomes 12000. A null label, as before any mode-1 build,
        // skips this.
        if (!(this.statusItem == null || Math.abs(System.currentTimeMillis() - this.lastRefresh) <= 10000)) {
            this.lastRefresh = System.currentTimeMillis();
            this.statusItem.setText(saveTitle());
        }
        return recordFrame(this.display);
    }

    public final int handleKey(InputEvent event) {
        // Hit-test -3 becomes a key press with code 7 sent through handleEvent, -2 returns 3, and
        // every other result returns 4.
        switch (this.display.hitTest(event)) {
            case -3:
                return handleEvent(KeyPress.ofCode(7));
            case -2:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * buildForm passes the run's summed distance then duration; a run counts as large when the
     * first exceeds 480 or the second exceeds 666, so 500 and 0 give true while 480 and 666 give
     * false.
     */
    private static boolean isLarge(int i, int i2) {
        if (i > 480 || i2 > 666) {
            return true;
        }
        return false;
    }

    public final boolean isEditing() {
        if (this.mode == 2 || this.mode == 3) {
            return true;
        }
        return false;
    }

    public final boolean isModal() {
        if (this.mode == 0 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
            return true;
        }
        return false;
    }

    private int offsetFor(int i) {
        // The overview puts the alternatives row before the legs when the route has alternatives,
        // so leg 2 sits at focus index 3 then and at 2 otherwise.
        int i2;
        if (this.route.hasAlternatives()) {
            i2 = 1;
        } else {
            i2 = 0;
        }
        return i + i2;
    }

    public final MenuCommand getActionCommand() {
        switch (this.mode) {
            case 1:
            case 2:
                return ServiceTable.OPTIONS;
            default:
                return null;
        }
    }

    public final MenuCommand getBackCommand() {
        // Mode 2 offers SAVE; every other mode offers SELECT unless the app runs in alternate
        // mode, where it gives none.
        switch (this.mode) {
            case 2:
                return ServiceTable.SAVE;
            default:
                if (!AppConfig.isAltMode()) {
                    return ServiceTable.SELECT;
                }
                return null;
        }
    }

    public final void saveRoute() {
        // When this screen is not active and the step view is not visible, the stored copy is
        // deleted so loadRoute finds nothing; otherwise the current route is written over it.
        Storage storage = platform.getStorage();
        if (!this.active && !this.store.isVisible()) {
            storage.tryDeleteFile("PROTO_SAVED_DIRECTIONS_DB");
            return;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            this.route.save(new DataOutputStream(byteArrayOutputStream));
            storage.tryWriteFile(byteArrayOutputStream.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
        } catch (IOException e) {
        } catch (OutOfMemoryError e2) {
            // An IOException from the write is dropped; running out of memory is logged.
            EventLog.logError("UI-DL save", e2);
        }
    }

    /** Saves the route as the directions loadRoute brings back. */
    public final void save(Directions directions) {
        // Writes under the same key as saveRoute but without its visibility check, and an
        // IOException is dropped.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            directions.save(new DataOutputStream(out));
            platform.getStorage().tryWriteFile(out.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
        } catch (IOException e) {
        }
    }

    public static Directions loadRoute(RemoteIconCache iconCache) {
        Directions readRoute;
        Storage storage = platform.getStorage();
        // After a settings migration the older "SAVED_DIRECTIONS" entry and "SAVED_DIRECTIONS_DB"
        // file are cleared before the current file is read.
        if (EmptyTile.getSettings().needsMigration()) {
            storage.write("SAVED_DIRECTIONS", null);
            storage.tryDeleteFile("SAVED_DIRECTIONS_DB");
        }
        DataInput input = Registry.openInput(storage, "PROTO_SAVED_DIRECTIONS_DB");
        // No stored file gives null.
        if (input == null) {
            return null;
        }
        try {
            readRoute = Directions.read(input, iconCache);
            // Only a DirectionsRoute is marked ready after reading; a read error is logged and
            // gives null.
            if (readRoute instanceof DirectionsRoute) {
                readRoute.markReady();
            }
            return readRoute;
        } catch (IOException e) {
            EventLog.recordError("UI-TDW", e);
            return null;
        }
    }

    /** The route shown by item: the item itself when it is a route, else null. */
    public static Directions findRoute(Object item) {
        return item instanceof Directions ? (Directions) item : null;
    }

    public final void setRoute(Directions directions) {
        // A route arriving with loaded set posts null to the engine before anything else.
        if (directions.loaded) {
            this.messageSink.post(null);
        }
        // A mode-6 route is merged into previousRoute when pushRoute left one, and previousRoute
        // is then the route kept; the status shows the reroute text when that route's rank is 0 or
        // above, and the arrived text when it is negative.
        if (directions.mode == 6) {
            if (this.previousRoute != null) {
                directions.mergeFrom(this.previousRoute);
                directions = this.previousRoute;
            }
            if (directions.rank >= 0) {
                this.notifier.setStatusText(rerouteTextKey);
            } else {
                this.notifier.setStatusText(arrivedTextKey);
            }
        }
        this.previousRoute = null;
        this.route = directions;
        if (directions.hasBlobs()) {
            DirectionStepsView.reportMode("ha");
        }
        if (directions.startAlternatives != null) {
            logNav("sa");
        }
        if (directions.endAlternatives != null) {
            logNav("ea");
        }
        if (directions.indexes.length > 0) {
            logEntries("a", "", "");
        }
        // Option entries come from the catalog by the route's indexes, and focus resets to the
        // first leg row of the overview and the first editor row.
        this.entries = EmptyTile.getCatalog().lookup(directions.indexes);
        this.mainSelection = offsetFor(0);
        this.editSelection = 0;
    }

    private void saveEdits() {
        // Compares the editor against route.extras by key: each row whose key is new or whose
        // value differs is logged as "c" with its key and value, and "nc" is logged when none
        // differ. Example: extras map key 5 to 0 and the editor gives 5 to 1, so "c", "5", "1" is
        // logged. The rows then replace extras and the route is marked unloaded.
        boolean differs;
        DataRecord[] dataRecordArr = new DataRecord[this.rows.length];
        for (int i = 0; i < dataRecordArr.length; i++) {
            dataRecordArr[i] = this.rows[i].buildState();
        }
        DataRecord[] dataRecordArr2 = this.route.extras;
        // Key (int field 1) to value (int field 2) from the saved extras; with a duplicate key the
        // later record wins.
        Hashtable hashtable = new Hashtable();
        for (DataRecord dataRecord : dataRecordArr2) {
            hashtable.put(new Integer(dataRecord.getInt(1)), new Integer(dataRecord.getInt(2)));
        }
        boolean changed = false;
        for (DataRecord dataRecord2 : dataRecordArr) {
            Integer num = new Integer(dataRecord2.getInt(1));
            Integer num2 = new Integer(dataRecord2.getInt(2));
            if (!hashtable.containsKey(num)) {
                differs = true;
            } else if (!((Integer) hashtable.get(num)).equals(num2)) {
                differs = true;
            } else {
                differs = false;
            }
            // changed stays true once any row has differed.
            if (differs) {
                logEntries("c", num.toString(), num2.toString());
                changed = differs;
            } else {
                changed = changed || differs;
            }
        }
        if (!changed) {
            logEntries("nc", "", "");
        }
        this.route.extras = dataRecordArr;
        this.route.markUnloaded();
    }

    public final int handleEvent(KeyPress key) {
        int nextMode;
        // Any key clears the status text, and the focus index is saved for mode 1 or 2 before the
        // mode can change.
        this.notifier.setStatusText(null);
        int position = MapScreen.indexOfFocusable(this.form, this.form.getActiveChild());
        switch (this.mode) {
            case 1:
                this.mainSelection = position;
                break;
            case 2:
                this.editSelection = position;
                break;
        }
        // Code 8 steps back, logging "nc" in the editor and "b" elsewhere; mode 1 goes to 0 and
        // returns 1, while any other mode goes to 1 and the key is then handled as below.
        if (key.code == 8) {
            if (this.mode != 2) {
                logAction("b");
            } else {
                logEntries("nc", "", "");
            }
            switch (this.mode) {
                case 1:
                    nextMode = 0;
                    break;
                case 2:
                    nextMode = 1;
                    break;
                default:
                    nextMode = 1;
                    break;
            }
            if (setMode(nextMode) == 0) {
                return 1;
            }
        }
        // Code 6 in the editor saves the edits and returns 1.
        if (key.code == 6 && this.mode == 2) {
            saveEdits();
            return 1;
        }
        int i = key.character;
        // The next or previous characters request a neighbouring route only when the route has a
        // leg with data; otherwise the key goes to the form, and -3 from findFirst means the
        // focused row was activated.
        if (i != this.nextKeyCode && i != this.prevKeyCode || !this.route.hasLegWithData()) {
            if (this.form.findFirst(key) == -3) {
                int caretPosition = getCaretPosition();
                switch (this.mode) {
                    case 1:
                        // Overview rows by focus index, for example with alternatives, 3 legs and
                        // leg data: 0 opens alternatives (mode 5), 1 to 3 open legs 0 to 2, 4 and
                        // 5 are the rows added with routeSummary and routeWarning and push ranks
                        // -1 and 1, and 6 is the options row that opens the editor; without leg
                        // data the options row follows the legs directly.
                        int legCount = this.route.legCount;
                        int alternatives = this.route.hasAlternatives() ? offsetFor(0) : 0;
                        if (this.route.hasAlternatives() && caretPosition == 0) {
                            logNav("o");
                            setMode(5);
                            return 1;
                        } else if (caretPosition - alternatives < legCount) {
                            logAction(String.valueOf(caretPosition - alternatives));
                            selectStep(caretPosition - alternatives);
                            return 1;
                        } else if (this.route.hasLegWithData() && caretPosition == legCount + alternatives + 0) {
                            pushRoute(-1);
                            return 1;
                        } else if (this.route.hasLegWithData() && caretPosition == legCount + alternatives + 1) {
                            pushRoute(1);
                            return 1;
                        } else if (caretPosition == legCount + alternatives + (this.route.hasLegWithData() ? 2 : 0)) {
                            logEntries("od", "", "");
                            setMode(2);
                            break;
                        }
                        break;
                    case 2:
                        // The row just past the counted editor rows saves the edits.
                        if (getCaretPosition() == this.rowCount) {
                            saveEdits();
                            return 1;
                        }
                        break;
                }
            }
            return 3;
        }
        // The next character logs "l" and requests rank 1; the previous one logs "e" and requests
        // rank -1.
        logAction(i == this.nextKeyCode ? "l" : "e");
        pushRoute(i == this.nextKeyCode ? 1 : -1);
        return 1;
    }

    private int currentPosition() {
        // The form's view height, used by buildForm minus 12 as the wrap width for leg text.
        return this.form.getViewHeight();
    }

    private void buildForm() {
        // Builds nothing while inactive; otherwise a new panel and form replace the ones from the
        // earlier build.
        if (this.active) {
            this.display = this.ui.createPanel(false, true);
            this.form = (MenuList) this.display.getContent();
            switch (this.mode) {
                case 1:
                    MapScreen.addLabelWithIndex(this.form, headerLabel, -16777216, this.titleFont);
                    MapScreen.addSizedLabel(this.form, TextUtil.format(distanceLabelKey, DirectionsWizard.formatPoint(this.route.start)), -16777216, this.textFont, true);
                    MapScreen.addSizedLabel(this.form, TextUtil.format(timeLabelKey, DirectionsWizard.formatPoint(this.route.end)), -16777216, this.textFont, true);
                    if (this.route.hasAlternatives()) {
                        createItem(viaLabelKey, false);
                    }
                    // The status label is kept so canLeave can refresh its time text.
                    this.statusItem = MapScreen.addLabelWithIndex(this.form, saveTitle(), -7566196, this.textFont);
                    this.lastRefresh = System.currentTimeMillis();
                    String str = this.route.label2;
                    if (!TextUtil.isEmpty(str)) {
                        MapScreen.addLabelWithIndex(this.form, str, -65536, this.textFont);
                    }
                    // Leg summaries are built only for route mode 0; each leg index is set
                    // temporarily and restored at the end, so the leg selected before the build
                    // stays selected.
                    if (this.route.mode == 0) {
                        for (int i = 0; i < this.route.legCount; i++) {
                            int savedLeg = this.route.legIndex;
                            FlowPanel group = new FlowPanel(false, 4);
                            this.route.setLegIndex(i);
                            String str2 = this.route.describeRoute();
                            // Legs flagged legacy get an icon in front of their description.
                            if (this.route.getLeg().isLegacy()) {
                                str2 = new StringBuffer(String.valueOf(PageFactory.iconText('\ued3f'))).append(" ").append(str2).toString();
                            }
                            WrappedText title = new WrappedText(0, 0, currentPosition() - 12, this.listFont, str2);
                            title.color = -14006936;
                            if (!TextUtil.isEmpty(title.text)) {
                                group.add(title);
                            }
                            StringBuffer stringBuffer = new StringBuffer();
                            this.route.setLegIndex(i);
                            // maneuver of the first short step, shown for a run of merged short steps
                            long mergedManeuver = 0L;
                            int distance = 0;
                            // The last step is left out of the summary.
                            int stepCount = this.route.getStepCount() - 1;
                            int step = 0;
                            boolean appended = false;
                            int duration = 0;
                            // Walks the steps once: type-2 steps add their duration and distance
                            // into a run and keep the run's first maneuver. At the next other
                            // step, a large run is emitted as its kept maneuver without advancing,
                            // so that step is visited again with the sums reset; a small run is
                            // dropped and the step itself is emitted. Example: A, type-2 B and C
                            // of distance 300 each, then D gives A, B, D, while 200 each gives A,
                            // D. A run left at the end is emitted only if large or nothing was
                            // emitted yet.
                            do {
                                String label = null;
                                long maneuver = 0L;
                                if (step < stepCount) {
                                    EmptyTile current = this.route.getLegAt(step);
                                    if (current.getType() != 2) {
                                        if (!isLarge(distance, duration)) {
                                            maneuver = current.getManeuver();
                                            label = current.getLabel();
                                            step++;
                                        } else {
                                            maneuver = mergedManeuver;
                                        }
                                        distance = 0;
                                        duration = 0;
                                        mergedManeuver = 0L;
                                    } else {
                                        if (mergedManeuver == 0L) {
                                            mergedManeuver = current.getManeuver();
                                        }
                                        step++;
                                        duration += current.getDuration();
                                        distance += current.getDistance();
                                    }
                                } else {
                                    maneuver = mergedManeuver;
                                    duration = 0;
                                    distance = 0;
                                }
                                // A zero maneuver adds nothing; each maneuver after the first is
                                // preceded by a separator icon, and its label follows when
                                // present.
                                if (maneuver != 0L) {
                                    if (appended) {
                                        stringBuffer.append(" ");
                                        stringBuffer.append(PageFactory.iconText('\ued17'));
                                        stringBuffer.append(" ");
                                    } else {
                                        appended = true;
                                    }
                                    stringBuffer.append(PageFactory.iconText(this.ui.icons.charForKey(maneuver)));
                                    if (!TextUtil.isEmpty(label)) {
                                        stringBuffer.append(" ");
                                        stringBuffer.append(label);
                                    }
                                }
                            } while (step < stepCount || (!appended && mergedManeuver != 0L) || isLarge(distance, duration));
                            String stringBuffer2 = stringBuffer.toString();
                            TextPainter textPainter = CaptchaLoader.wrapSpec(this.textFont, stringBuffer2, 1, 1);
                            WrappedText summary = new WrappedText(0, 0, currentPosition() - 12, textPainter, stringBuffer2);
                            summary.color = -13599807;
                            group.add(summary);
                            MapScreen.addPanel(this.form, group);
                            MapScreen.addDivider(this.form);
                            this.route.setLegIndex(savedLeg);
                        }
                    }
                    // These two rows are the ones handleEvent maps to pushRoute(-1) and
                    // pushRoute(1).
                    if (this.route.hasLegWithData()) {
                        createItem(routeSummary, false);
                        createItem(routeWarning, false);
                    }
                    if (!this.entries.isEmpty()) {
                        createItem(headerText, false);
                    }
                    this.form.addSpacer();
                    break;
                case 2:
                    int entryIndex = 0;
                    int selectableCount = 0;
                    boolean afterGroup = false;
                    MapScreen.addLabelWithIndex(this.form, headerText, -16777216, this.titleFont);
                    // Each catalog entry becomes a row: kind is int field 3, key field 1, label
                    // string field 2 and default int field 7, and the value is the one stored in
                    // route.extras under the same key, else the default.
                    DataRecord[] dataRecordArr = this.route.extras;
                    this.rows = new Painter[this.entries.size()];
                    while (entryIndex < this.entries.size()) {
                        DataRecord dataRecord = (DataRecord) this.entries.elementAt(entryIndex);
                        int kind = dataRecord.getInt(3);
                        int key = dataRecord.getInt(1);
                        String label = dataRecord.getString(2);
                        int defaultValue = dataRecord.getInt(7);
                        int value = defaultValue;
                        int k = 0;
                        while (true) {
                            if (k < dataRecordArr.length) {
                                if (dataRecordArr[k].getInt(1) == key) {
                                    value = dataRecordArr[k].getInt(2);
                                    break;
                                } else {
                                    k++;
                                }
                            } else {
                                break;
                            }
                        }
                        // Kind 0 is a check item, checked for any non-zero value; a spacer
                        // separates it from a preceding choice group.
                        if (kind == 0) {
                            if (afterGroup) {
                                MapScreen.addSpacer(this.form, 4);
                            }
                            afterGroup = false;
                            ToggleControl checkItem = MapScreen.addCheckItem(this.form, label);
                            boolean checked = value != 0;
                            selectableCount++;
                            checkItem.setChecked(checked);
                            this.rows[entryIndex] = Painter.ofSource(key, checkItem);
                        } else if (kind == 1) {
                            MapScreen.addSpacer(this.form, 4);
                            MapScreen.addLabelWithIndex(this.form, label, -16777216, this.listFont);
                            TextEntryScreen choices = new TextEntryScreen(false);
                            this.rows[entryIndex] = Painter.ofSelector(key, choices);
                            int optionCount = dataRecord.getCount(4);
                            afterGroup = true;
                            for (int option = 0; option < optionCount; option++) {
                                selectableCount++;
                                MapScreen.addSelectableItem(this.form, dataRecord.getRecord(4, option).getString(6), choices, this.textFont);
                            }
                            if (value >= optionCount || value < 0) {
                                value = defaultValue;
                            }
                            choices.getItem(value).toggle();
                        }
                        entryIndex++;
                    }
                    MapScreen.addSpacer(this.form, 4);
                    MapScreen.addProgress(this.form, footerLabel);
                    // Counts check items and options, which handleEvent compares with the focus
                    // index to find the row after them.
                    this.rowCount = selectableCount;
                    this.form.addSpacer();
                    break;
            }
            // Restores the focus remembered for the mode just built.
            switch (this.mode) {
                case 1:
                    applySelection(this.mainSelection);
                    return;
                case 2:
                    applySelection(this.editSelection);
                    return;
                default:
                    return;
            }
        }
    }

    private WrappedLabel createItem(String str, boolean flag) {
        return MapScreen.addDefaultTextLine(this.form, str, flag, this.ui.icons);
    }

    private int getCaretPosition() {
        return MapScreen.indexOfFocusable(this.form, this.form.getActiveChild());
    }
}
