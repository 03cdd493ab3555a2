/*
 * A route screen whose views are chosen by the integer state field. In state 1 it lists the start,
 * the end, the current time and one row per leg, followed by optional header rows and an
 * alternatives row. In state 2 it is an editor built from the alternatives records; its checkbox
 * and text-field values are compared with route.stepRecords and written back into it. State 3
 * starts an alternate route, state 4 hands one leg to DirectionsPanel, and state 5 is entered from
 * the step-arrows row. setState stores the state and rebuilds the widget tree through rebuildView.
 * handleKey turns keys and activated rows into state changes and event-log entries. selectedIndex
 * and pendingIndex restore the selection in states 1 and 2 after each rebuild.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class RouteNavigationScreen extends Screen {

    /**
     * These format strings are filled by StringUtil.formatMessage with the place labels of the
     * route's start and end points.
     */
    private static final String startLabelFormat = LocationReporter.getLocaleString(479);
    private static final String endLabelFormat = LocationReporter.getLocaleString(90);
    private static final String tagCancelled = LocationReporter.getLocaleString(328);
    private static final String tagCompleted = LocationReporter.getLocaleString(331);
    private static final String stepArrowsNote = LocationReporter.getLocaleString(391);
    public static final String alternativesLabel = LocationReporter.getLocaleString(306);
    public static final String titleText = LocationReporter.getLocaleString(35);
    /**
     * The header and subheader texts depend on whether the device has soft keys. They are added as
     * the two rows after the legs.
     */
    public static final String headingLabel = !LocationReporter.hasSoftKeys() ?
            LocationReporter.getLocaleString(537) : LocationReporter.getLocaleString(549);
    public static final String subheadingLabel = !LocationReporter.hasSoftKeys() ?
            LocationReporter.getLocaleString(538) : LocationReporter.getLocaleString(550);
    public static final String confirmLabel = LocationReporter.getLocaleString(560);
    public static final String statusPrefix = LocationReporter.getLocaleString(38);
    /**
     * The shared singleton, used for properties and storage in static and constructor code. It is
     * separate from the locationReporter instance passed to the constructor.
     */
    private static LocationReporter reporter = LocationReporter.getInstance();

    /**
     * Set from the "NextKey" and "PrevKey" properties, with 54 and 52 as defaults. handleKey
     * compares them against keyChar, not keyCode.
     */
    private final int nextKeyCode;
    private final int prevKeyCode;
    private final DirectionsPanel directionsPanel;
    private final Controller controller;
    private final LocationReporter locationReporter;
    private final CanvasFont bodyFont;
    private final CanvasFont titleFont;
    private final CanvasFont stepFont;

    private ScrollPane scrollPane;
    private TextWidget statusText;
    public Route route;
    /**
     * Holds a value from 0 to 5. isRouteActive, isInteractive, getStyle and rebuildView each
     * branch on it.
     */
    public int state;
    /**
     * Built in state 2 with one slot per element of alternatives, in the same order. commitEdits
     * reads it back.
     */
    private GraphicsCanvas[] itemCanvases;
    /**
     * The number of selectable inputs added in state 2. The confirm button comes right after them,
     * so handleKey compares the current index with this count.
     */
    private int itemCount;
    /**
     * Holds the route that was on show while an alternate copy is being worked on. setRoute merges
     * a kind 6 route back into it and then clears it.
     */
    private Route previousRoute;
    private FramedPanel framedPanel;
    /**
     * When the status text was last refreshed. tick refreshes it again once more than 10 seconds
     * have passed.
     */
    private long lastStatusTime;
    /**
     * The remembered row in the summary list (state 1). pendingIndex is the remembered row in the
     * editor (state 2). scrollToSelection reapplies them after a rebuild.
     */
    private int selectedIndex;
    private int pendingIndex;
    private Vector alternatives;

    private int getCanvasWidth() {
        int width = scrollPane.getContentWidth();
        return width;
    }

    /**
     * Counts the kind-one widgets before the scroll pane's top-level widget. handleKey maps the
     * result onto leg, header and editor rows.
     */
    private int getCurrentIndex() {
        Widget widget = scrollPane.asTopLevel();
        return UiHelper.countKindOneBefore(scrollPane, widget);
    }

    /**
     * Drops the widget tree. It stays null until rebuildView runs again while the screen is
     * active.
     */
    public final void onHide() {
        framedPanel = null;
        scrollPane = null;
    }

    /**
     * Every state change rebuilds the view, even when the state is unchanged.
     */
    private int setState(int newState) {
        this.state = newState;
        rebuildView();
        return newState;
    }

    /**
     * rebuildView creates only an empty layout for state 4. The chosen leg reaches DirectionsPanel
     * after legIndex has been set.
     */
    private void showRouteStep(int legIndex) {
        setState(4);
        route.setLegIndex(legIndex);
        directionsPanel.onRouteChanged(route);
    }

    public final void paint(GraphicsCanvas paramGraphicsCanvas) {
        framedPanel.paintAt(paramGraphicsCanvas, 0, 0);
        locationReporter.drawStatus(paramGraphicsCanvas);
    }

    private MultiLineLabel addLabel(String paramString, boolean paramBoolean) {
        return FormScreen.addDefaultButton(scrollPane, paramString, paramBoolean, uiHelper.glyphFont);
    }

    private static String buildStatusText() {
        return StringUtil.formatMessage(statusPrefix, TimeUtil.currentTime());
    }

    /**
     * All three log helpers write through EventLogger.appendEvent. This one uses type 56 with the
     * "ir" tag, and the step and change helpers use type 4.
     */
    private static void logEvent(String paramString) {
        EventLogger.appendEvent((short) 56, "ir", paramString);
    }

    private static void logStep(String stepId) {
        EventLogger.appendEvent((short) 4, "sa", stepId);
    }

    /**
     * Joins three labelled fields. For example, commitEdits changing id 12 to 1 logs "a=c", "o=12"
     * and "v=1".
     */
    private static void logRouteChange(String paramString1, String paramString2, String paramString3) {
        EventLogger.appendEvent((short) 4, "o",
                               EventLogger.joinFields(new String[]{new StringBuffer().append("a=").append(paramString1).toString(),
                                                                   new StringBuffer().append("o=").append(paramString2).toString(),
                                                                   new StringBuffer().append("v=").append(paramString3).toString()
                                                                  }
                                                     )
                              );
    }

    public RouteNavigationScreen(StateController paramStateController,
                                 DirectionsPanel directionsPanel,
                                 LocationReporter locationReporter,
                                 Controller controller) {
        // Starts in state 1 with no alternatives and no item canvases. No widgets are built until
        // setState or onShow runs while the screen is active.
        super(paramStateController, null);
        this.alternatives = new Vector(0);
        this.itemCanvases = null;
        this.itemCount = (0);
        this.locationReporter = locationReporter;
        this.controller = controller;
        this.nextKeyCode = reporter.getIntProperty("NextKey", 54);
        this.prevKeyCode = reporter.getIntProperty("PrevKey", 52);
        this.directionsPanel = directionsPanel;
        this.bodyFont = StyleFactory.blackStyle(false);
        this.titleFont = StyleFactory.boldHeadingStyle();
        this.stepFont = StyleFactory.boldBlackStyle(false);
        this.state = 1;
    }

    /**
     * Keeps the current route in previousRoute and continues with a copy that has the same time
     * message and offset. The copy's priority is set to +1 or -1 as handleKey chose. When a kind 6
     * route later arrives, setRoute folds it back into previousRoute.
     */
    private void beginAlternateRoute(int paramInt) {
        this.previousRoute = route;
        this.route = ((RecordEntry) this.previousRoute).copy();
        this.route.timeMessage = (this.previousRoute.timeMessage);
        this.route.timeOffset = (this.previousRoute.timeOffset);
        this.route.priority = (paramInt);
        setState(3);
    }

    public final void onShow() {
        // When a leg is already selected (legIndex is not -1), the remembered row is shifted past
        // the step-arrows row and the leg view opens directly. A DirectionsData route opens leg 0,
        // and any other route shows the summary.
        int i = route.legIndex;
        if (i != -1) {
            this.selectedIndex = (offsetIndexIfFlagged(i));
            hide();
            showRouteStep(i);
            return;
        }
        if (!(route instanceof DirectionsData)) {
            setState(1);
            return;
        }
        hide();
        showRouteStep(0);
    }

    /**
     * Remembers the active child by position, rebuilds, and scrolls back to the child at that
     * position. It lands on the same entry only when the rebuilt tree has the same child order.
     */
    public final void relayout() {
        if (this.active) {
            int i = -1;
            if (scrollPane != null) {
                i = scrollPane.indexOfChild(scrollPane.getActiveChild());
            }
            rebuildView();
            if (i != -1) {
                scrollPane.tryScrollToChild(scrollPane.getChild(i));
            }
        }
    }

    /**
     * Index 0 selects the first clickable entry. Any other index scrolls to the Nth selectable
     * entry.
     */
    private void scrollToSelection(int paramInt) {
        if (paramInt != 0) {
            scrollPane.tryScrollToChild(FormScreen.findNthSelectable(scrollPane, paramInt));
        } else {
            scrollPane.selectFirstClickable();
        }
    }

    /**
     * The status text is only refreshed in state 1. Math.abs makes a clock that jumps backward by
     * more than 10 seconds trigger a refresh too.
     */
    public final boolean tick(boolean paramBoolean) {
        if (state == 1) {
            if ((statusText != null) && (Math.abs(System.currentTimeMillis() - lastStatusTime) > 10000L)) {
                lastStatusTime = (System.currentTimeMillis());
                statusText.setText(buildStatusText());
            }
        }
        return recordElapsed(framedPanel);
    }

    public final int onEvent(InputEvent paramInputEvent) {
        // A -3 from findOptionAt is replayed as a press of key code 7, a -2 returns 3 at once, and
        // every other result returns 4.
        int i = framedPanel.findOptionAt(paramInputEvent);
        switch (i) {
            case -3:
                return handleKey(KeyPress.ofKeyCode(7));
            case -2:
                return 3;
        }
        return 4;
    }

    /**
     * Reports when a group of kind-2 steps has grown too wide. For example, step widths 400 and
     * 300 add up to 700, which is over 666, so the result is true.
     */
    private static boolean shouldWrapLine(int iconWidth, int width) {
        if ((iconWidth > 480) || (width > 666)) {
            return true;
        }
        return false;
    }

    public final boolean isRouteActive() {
        // True only in states 2 and 3.
        if ((state != 2) && (state != 3)) {
            return false;
        }
        return true;
    }

    public final boolean isInteractive() {
        // True in states 0, 3, 4 and 5, and false in states 1 and 2.
        if ((state == 0) || (state == 3) || (state == 4) || (state == 5)) {
            return true;
        }
        return false;
    }

    /**
     * When the route has step arrays, row 0 holds the step-arrows note, so leg rows move down by
     * one. For example, leg 2 becomes row 3.
     */
    private int offsetIndexIfFlagged(int paramInt) {
        int i = route.hasStepArrays() ? 1 : 0;
        return paramInt + i;
    }

    public final Tag getStyle() {
        switch (state) {
            case 1:
            case 2:
                return StyleTable.ROUTE_STYLE;
        }
        return null;
    }

    /**
     * State 2 has its own overlay. Other states get the general overlay only on devices without
     * soft keys.
     */
    public final Tag getOverlayStyle() {
        switch (state) {
            case 2:
                return StyleTable.ROUTE_OVERLAY_STYLE;
        }
        if (!LocationReporter.hasSoftKeys()) {
            return StyleTable.OVERLAY_STYLE;
        }
        return null;
    }

    public final void saveRoute() {
        FileStore localFileStore = reporter.getStorage();
        // While the screen is inactive and the panel has no route model, this only probes for the
        // stored chunk and returns without writing.
        if ((!active) && (!directionsPanel.hasRouteModel())) {
            localFileStore.exists("PROTO_SAVED_DIRECTIONS_DB");
            return;
        }
        try {
            // The route is serialized into memory first and then written as one chunk. I/O errors
            // and out-of-memory errors are logged and not rethrown.
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
            route.writeDirections(localDataOutputStream);
            localFileStore.writeChunk(localByteArrayOutputStream.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
        } catch (IOException localIOException) {
            EventLogger.logError("UI-DL save", localIOException);
        } catch (OutOfMemoryError localOutOfMemoryError) {
            EventLogger.logFatal("UI-DL save", localOutOfMemoryError);
        }
    }

    public static Route loadSavedRoute(IconCache iconCache) {
        FileStore store = reporter.getStorage();
        // When the default store is enabled, "SAVED_DIRECTIONS" is overwritten with null before
        // the chunk is read.
        if (FixedVector.getDefaultStore().isEnabled()) {
            store.writeFile("SAVED_DIRECTIONS", null);
            store.exists("SAVED_DIRECTIONS_DB");
        }
        DataInput localDataInput = PersistentStore.openInputFrom(store, "PROTO_SAVED_DIRECTIONS_DB");
        // Returns null when no chunk can be opened or reading fails with an IOException. A
        // DirectionsData result is marked finished before it is returned.
        if (localDataInput != null) {
            try {
                Route localDirectionsData = Route.readDirections(localDataInput, iconCache);
                if ((localDirectionsData instanceof DirectionsData)) {
                    localDirectionsData.markFinished();
                }
                return localDirectionsData;
            } catch (IOException localIOException) {
                EventLogger.logError("UI-TDW", localIOException);
            }
        }
        return null;
    }

    public final void setRoute(Route paramRoute) {
        // A kind 4 route tells the controller onError(null), and the route is still installed.
        if (paramRoute.kind == 4) {
            this.controller.onError(null);
        }
        // A kind 6 route is merged into previousRoute when one exists, and that route is shown
        // instead. The cancelled or completed tag then depends on the sign of the shown route's
        // priority.
        if (paramRoute.kind == 6) {
            if (this.previousRoute != null) {
                paramRoute.insertAtIndex(this.previousRoute);
                paramRoute = this.previousRoute;
            }
            if (paramRoute.priority < 0) {
                locationReporter.setSecondaryName(tagCancelled);
            } else {
                locationReporter.setSecondaryName(tagCompleted);
            }
        }
        this.previousRoute = null;
        this.route = paramRoute;
        if (paramRoute.hasExtras()) {
            DirectionsPanel.logViewAction("ha");
        }
        if (paramRoute.startAlternatives != null) {
            logEvent("sa");
        }
        if (paramRoute.endAlternatives != null) {
            logEvent("ea");
        }
        if (paramRoute.stepFlags.length > 0) {
            logRouteChange("a", "", "");
        }
        // Keeps the route-store records whose ids appear in stepFlags. The selection goes back to
        // the first leg row, and the editor selection goes back to the top.
        this.alternatives = FixedVector.getRouteStore().filterByIds(paramRoute.stepFlags);
        this.selectedIndex = offsetIndexIfFlagged(0);
        this.pendingIndex = 0;
    }

    /**
     * Diffs the edited settings against route.stepRecords by id (field 1) and value (field 2). A
     * change or a new id is logged as "c", and "nc" is logged when nothing differs. The edited
     * array then replaces the stored one whole.
     */
    private void commitEdits() {
        int i = 0;
        // Edited values are read from the canvases in alternatives order.
        ProtoMessage[] arrayOfProtoMessage1 = new ProtoMessage[itemCanvases.length];
        for (int j = 0; j < arrayOfProtoMessage1.length; j++) {
            arrayOfProtoMessage1[j] = itemCanvases[j].toMessage();
        }
        int j;
        ProtoMessage[] arrayOfProtoMessage2 = route.stepRecords;
        // Maps each stored id to its value. When an id is stored twice, the later record
        // overwrites the earlier one.
        Hashtable localHashtable = new Hashtable();
        for (j = 0; j < arrayOfProtoMessage2.length; j++) {
            ProtoMessage localProtoMessage1 = arrayOfProtoMessage2[j];
            localHashtable.put(new Integer(localProtoMessage1.getInt(1)), new Integer(localProtoMessage1.getInt(2)));
        }
        for (j = 0; j < arrayOfProtoMessage1.length; j++) {
            ProtoMessage localProtoMessage2 = arrayOfProtoMessage1[j];
            Integer localInteger1 = new Integer(localProtoMessage2.getInt(1));
            Integer localInteger2 = new Integer(localProtoMessage2.getInt(2));
            // For example, stored {5→1} and edited 5→0 logs c,5,0, and an edited id 7 with no
            // stored entry is also logged as c. Stored ids that are missing from the edit produce
            // no log entry.
            if ((!localHashtable.containsKey(localInteger1)) || (!localHashtable.get(localInteger1).equals(localInteger2))) {
                i = 1;
                logRouteChange("c", localInteger1.toString(), localInteger2.toString());
            }
        }
        if (i == 0) {
            logRouteChange("nc", "", "");
        }
        route.stepRecords = arrayOfProtoMessage1;
        route.clearDirty();
    }

    public final int handleKey(KeyPress keyPress) {
        locationReporter.setSecondaryName(null);
        // Saves the focused row before anything rebuilds, so states 1 and 2 can restore it later.
        int i = UiHelper.countKindOneBefore(scrollPane, scrollPane.asTopLevel());
        switch (state) {
            case 1:
                this.selectedIndex = i;
                break;
            case 2:
                this.pendingIndex = i;
                break;
        }
        // Back key: state 1 goes to 0 and returns 1. State 2 goes to 1 and drops the edits,
        // logging "nc". Any other state goes to 1, and the same key then keeps being processed
        // below.
        if (keyPress.keyCode == 8) {
            if (state != 2) {
                logStep("b");
            } else {
                logRouteChange("nc", "", "");
            }
            int newState;
            switch (state) {
                case 1:
                    newState = 0;
                    break;
                case 2:
                    newState = 1;
                    break;
                default:
                    newState = 1;
            }
            setState(newState);
            if (state == 0) {
                return 1;
            }
        }
        // Key code 6 in the editor commits the edits, but the state stays 2.
        if ((keyPress.keyCode == 6) && (state == 2)) {
            commitEdits();
            return 1;
        }
        int j = keyPress.keyChar;
        // Only works when the route has header rows. The next character logs "l" and starts
        // priority +1, and the previous character logs "e" and starts -1, because 0xFFFFFFFF is -1
        // as an int.
        if (((j == nextKeyCode) || (j == prevKeyCode)) && (route.hasAnyHeader())) {
            String str = j == nextKeyCode ? "l" : "e";
            logStep(str);
            int m = j == nextKeyCode ? 1 : 0xFFFFFFFF;
            beginAlternateRoute(m);
            return 1;
        }
        // -3 from the scroll pane means a row was activated, so the index is read again
        // afterwards.
        if (scrollPane.handleEvent(keyPress) == -3) {
            i = getCurrentIndex();
            switch (state) {
                case 1:
                    // State 1 rows are the optional arrows row, then n legs, then two header rows,
                    // then the editor row. For example, with arrows, 3 legs and headers: 0 goes to
                    // state 5, 1 to 3 open legs 0 to 2, 4 and 5 start the -1 and +1 alternates,
                    // and 6 opens the editor.
                    int n = route.legCount;
                    int i1 = route.hasStepArrays() ? 1 : 0;
                    if ((route.hasStepArrays()) && (i == 0)) {
                        logEvent("o");
                        setState(5);
                        return 1;
                    }
                    if (i - i1 < n) {
                        logStep(String.valueOf(i - i1));
                        showRouteStep(i - i1);
                        return 1;
                    }
                    if (route.hasAnyHeader() && (i == n + i1 + 0)) {
                        beginAlternateRoute(-1);
                        return 1;
                    }
                    if (route.hasAnyHeader() && (i == n + i1 + 1)) {
                        beginAlternateRoute(1);
                        return 1;
                    }
                    if (i != n + i1 + (route.hasAnyHeader() ? 2 : 0)) break;
                    logRouteChange("od", "", "");
                    setState(2);
                    break;
                case 2:
                    if (getCurrentIndex() == itemCount) {
                        commitEdits();
                        return 1;
                    }
                    break;
            }
        }
        return 3;
    }

    private void rebuildView() {
        int i;
        int j;
        // Does nothing while inactive. Otherwise it builds a fresh layout, and states other than 1
        // and 2 leave the scroll pane empty.
        if (!active) {
            return;
        }
        this.framedPanel = uiHelper.createLayout(false, true);
        scrollPane = ((ScrollPane) this.framedPanel.getContent());
        switch (state) {
            case 1:
                FormScreen.addAlignedText(scrollPane, titleText, -16777216, titleFont);
                FormScreen.addWrappedText(scrollPane, StringUtil.formatMessage(startLabelFormat, DirectionsWizard.placeLabel(route.startPoint)), -16777216, bodyFont, true);
                FormScreen.addWrappedText(scrollPane, StringUtil.formatMessage(endLabelFormat, DirectionsWizard.placeLabel(route.endPoint)), -16777216, bodyFont, true);
                if (route.hasStepArrays()) {
                    addLabel(stepArrowsNote, false);
                }
                // The widget is kept so that tick can update its text, and the refresh timer
                // starts again.
                statusText = FormScreen.addAlignedText(scrollPane, buildStatusText(), -7566196, bodyFont);
                lastStatusTime = System.currentTimeMillis();
                String str1 = route.label;
                if (!StringUtil.isNullOrEmpty(str1)) {
                    FormScreen.addAlignedText(scrollPane, str1, -65536, bodyFont);
                }
                // Legs are only listed for kind 0 routes. Each leg gets a description line and an
                // icon line, followed by a spacer and a separator.
                if (route.kind == 0) {
                    for (i = 0; i < route.legCount; i++) {
                        // The route's current leg is saved here and restored after the row is
                        // built, because setLegIndex is used only to read this leg's details.
                        int i5 = route.legIndex;
                        BoxLayoutPanel layoutPanel = new BoxLayoutPanel(false, 4);
                        route.setLegIndex(i);
                        String str2 = route.getDescription();
                        // Simulator legs get a marker glyph in front of their description.
                        if (route.getCurrentLeg().isSimulator()) {
                            str2 = new StringBuffer().append(UiHelper.markChar('\ued3f')).append(" ").append(str2).toString();
                        }
                        TextWidget localTextWidget2 = new TextWidget(0, 0, getCanvasWidth() - 12, stepFont, str2);
                        localTextWidget2.color = -14006936;
                        if (!StringUtil.isNullOrEmpty(localTextWidget2.text)) {
                            layoutPanel.appendChild(localTextWidget2);
                        }
                        StringBuffer localStringBuffer = new StringBuffer();
                        route.setLegIndex(i);
                        long groupTime = 0L;
                        int iconWidth = 0;
                        int m = route.getLegCount() - 1;
                        int n = 0;
                        int appended = 0;
                        int width = 0;
                        // Steps of kind 2 are joined into one icon until their size gets too large
                        do {
                            String stepName = null;
                            long l2 = 0L;
                            // Steps 0 to m-1 are scanned. Any step not of kind 2 normally adds its
                            // own time and name. A pending group is emitted in its place, without
                            // advancing, only when shouldWrapLine reports the group too wide. The
                            // group totals are reset in both cases.
                            if (n < m) {
                                FixedVector localFixedVector = route.getLegAt(n);
                                if (localFixedVector.getKind() != 2) {
                                    if (!shouldWrapLine(iconWidth, width)) {
                                        l2 = localFixedVector.getTime();
                                        stepName = localFixedVector.getName();
                                        n++;
                                    } else {
                                        l2 = groupTime;
                                    }
                                    iconWidth = 0;
                                    width = 0;
                                    groupTime = 0L;
                                } else {
                                    // The group's icon key is the time of its first kind-2 step.
                                    if (groupTime == 0L) {
                                        groupTime = localFixedVector.getTime();
                                    }
                                    n++;
                                    width += localFixedVector.getWidth();
                                    iconWidth += localFixedVector.getIconWidth();
                                }
                            } else {
                                l2 = groupTime;
                                width = 0;
                                iconWidth = 0;
                            }
                            // An entry is emitted only for a non-zero time key. Entries after the
                            // first are preceded by a separator glyph, for example glyph A,
                            // separator, glyph B.
                            if (l2 != 0L) {
                                if (appended != 0) {
                                    localStringBuffer.append(" ");
                                    localStringBuffer.append(UiHelper.markChar('\ued17'));
                                    localStringBuffer.append(" ");
                                } else {
                                    appended = 1;
                                }
                                localStringBuffer.append(UiHelper.markChar(uiHelper.iconCache.getCharByKey(l2)));
                                if (!StringUtil.isNullOrEmpty(stepName)) {
                                    localStringBuffer.append(" ");
                                    localStringBuffer.append(stepName);
                                }
                            }
                        } while ((n < m) || ((appended == 0) && (groupTime != 0L)) || shouldWrapLine(iconWidth, width));
                        String str3 = localStringBuffer.toString();
                        // The joined icon text is drawn with a font derived through
                        // TrafficSession.wrap.
                        CanvasFont localFont2 = TrafficSession.wrap(bodyFont, str3, 1, 1);
                        TextWidget localTextWidget3 = new TextWidget(0, 0, getCanvasWidth() - 12, localFont2, str3);
                        localTextWidget3.color = -13599807;
                        layoutPanel.appendChild(localTextWidget3);
                        FormScreen.addSpacer(scrollPane, layoutPanel);
                        FormScreen.addSeparator(scrollPane);
                        route.setLegIndex(i5);
                    }
                }
                // These labels match the row arithmetic in handleKey. The alternatives row appears
                // only when the list is not empty.
                if (route.hasAnyHeader()) {
                    addLabel(headingLabel, false);
                    addLabel(subheadingLabel, false);
                }
                if (!alternatives.isEmpty()) {
                    addLabel(alternativesLabel, false);
                }
                scrollPane.expandToContent();
                break;
            case 2:
                // i counts the selectable inputs and becomes itemCount. j records whether the last
                // item was a text-field group, so a divider goes before a checkbox only after such
                // a group.
                i = 0;
                j = 0;
                FormScreen.addAlignedText(scrollPane, alternativesLabel, -16777216, titleFont);
                ProtoMessage[] arrayOfProtoMessage1 = route.stepRecords;
                itemCanvases = new GraphicsCanvas[alternatives.size()];
                for (int i6 = 0; i6 < alternatives.size(); i6++) {
                    ProtoMessage localProtoMessage1 = (ProtoMessage) alternatives.elementAt(i6);
                    // Record fields are: 3 the input type, 1 the id, 2 the label and 7 the default
                    // value. The first stored record with the same id overrides the default.
                    int i7 = localProtoMessage1.getInt(3);
                    int i8 = localProtoMessage1.getInt(1);
                    String str4 = localProtoMessage1.getString(2);
                    int k = localProtoMessage1.getInt(7);
                    for (int m = 0; m < arrayOfProtoMessage1.length; m++) {
                        if (arrayOfProtoMessage1[m].getInt(1) == i8) {
                            k = arrayOfProtoMessage1[m].getInt(2);
                            break;
                        }
                    }
                    switch (i7) {
                        case 0:
                            if (j != 0) {
                                FormScreen.addDivider(scrollPane, 4);
                            }
                            CheckBox checkBox = FormScreen.addCheckbox(scrollPane, str4);
                            j = 0;
                            // The checkbox starts checked when the value is non-zero.
                            boolean bool = k != 0;
                            i++;
                            checkBox.setChecked(bool);
                            itemCanvases[i6] = GraphicsCanvas.forCheckBox(i8, checkBox);
                            break;
                        case 1:
                            FormScreen.addDivider(scrollPane, 4);
                            FormScreen.addAlignedText(scrollPane, str4, -16777216, stepFont);
                            Object localObject3 = new TextField(false);
                            itemCanvases[i6] = GraphicsCanvas.forTextField(i8, (TextField) localObject3);
                            // Options come from repeated field 4, with each option's text in its
                            // field 6. Every option adds one to i.
                            int i12 = localProtoMessage1.countValues(4);
                            j = 1;
                            for (int i14 = 0; i14 < i12; i14++) {
                                i++;

                                FormScreen.addTextInput(scrollPane, localProtoMessage1.getMessageAt(4, i14).getString(6), (TextField) localObject3, bodyFont);
                            }
                            // A stored value outside the option range falls back to field 7. For
                            // example, with 3 options a stored 5 uses the default.
                            if ((k >= i12) || (k < 0)) {
                                k = localProtoMessage1.getInt(7);
                            }
                            ((TextField) localObject3).getOption(k).detach();
                    }
                }
                FormScreen.addDivider(scrollPane, 4);
                // The confirm button sits at index itemCount, right after the counted inputs.
                FormScreen.addEnabledButton(scrollPane, confirmLabel);
                itemCount = (i);
                scrollPane.expandToContent();
                break;
        }
        // Puts back the row saved for the current state.
        switch (state) {
            case 1:
                scrollToSelection(this.selectedIndex);
                break;
            case 2:
                scrollToSelection(this.pendingIndex);
                break;
        }
    }
}
