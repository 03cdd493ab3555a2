/*
 * Keeps one screen object per kind of task, decides which one is active, passes it key and pointer
 * input, and turns each finished screen into an integer action code for the caller. Most screens
 * are created on first need by a getter or start method and then reused, so a screen keeps its
 * state between openings. selectActiveTask scans the screens' active flags in a fixed order and
 * stores the first hit in activeTask. Input and layout calls then go to that screen, and
 * processPendingTasks or refreshCurrentTask close it. pendingTask is a single slot used by both
 * saveCurrentTask/restoreCurrentTask and pause/resume, so one pair overwrites what the other kept.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

import java.util.Vector;

public final class TaskDispatcher {
    private final ToolBar dataStore;
    private final Engine networkSender;
    private final AppConfig featureCache;
    private final LocationHistoryScreen mapView;
    private final DirectionStepsView routeLoader;
    private final AppConfig imageCache;
    private final MenuCanvas appContext;
    private final TileMapController viewState;
    private final GoogleNav navigator;
    private final AuthSession locationProvider;
    private final String urlBase;
    private final boolean offlineMode;

    /**
     * Each of these stays null until first needed. consentScreen is set back to null when it is
     * closed, while geocodeTask, pendingRequest and choiceMenu are replaced by a new object each
     * time they are started.
     */
    private WaypointInputPanel navTask;
    private MapScreen directionsTask;
    private StreetViewScreen streetViewScreen;
    private OptionsScreen gpsTask;
    private WhatsNewScreen idleTask;
    private RefreshWaitScreen refreshWaitScreen;

    /**
     * One slot shared by saveCurrentTask, restoreCurrentTask, pause and resume; whichever pair
     * runs last decides its content.
     */
    private BaseScreen pendingTask;
    private MemoryQueryForm rerouteTask;
    private DirectionsWizard cardTask;
    private DirectionsScreen navigationTask;
    private InfoScreen recalcTask;
    private LoginScreen trackingTask;
    private HistoryBrowser placeTask;
    private ConsentScreen consentScreen;
    private SmsForm smsForm;
    private EntryCaptionScreen entryCaptionScreen;
    private DialerScreen clickTask;
    private FriendInviteScreen overlayTask;
    private SettingsScreen routeTask;
    private GeocodeTask geocodeTask;
    private ChoiceField pendingRequest;
    private LinkListScreen saveTask;
    private PhoneMenuScreen zoomTask;
    private ConfirmScreen panTask;
    private ChoiceMenuScreen choiceMenu;

    public MainTask mainTask;

    /**
     * In this class lastTask is only read, by isNavigationBound; activeTask is written by
     * selectActiveTask and read by every input and state query.
     */
    public BaseScreen lastTask;
    public BaseScreen activeTask;

    public TaskDispatcher(MenuCanvas context, ToolBar dataStore, AuthSession locationProvider, TileMapController viewState, AppConfig imageCache, AppConfig featureCache, GoogleNav navigator, String urlBase, DirectionStepsView routeLoader, boolean offlineMode, LocationHistoryScreen mapView, Engine networkSender) {
        this.dataStore = dataStore;
        this.mapView = mapView;
        this.networkSender = networkSender;
        this.featureCache = featureCache;
        this.routeLoader = routeLoader;
        this.imageCache = imageCache;
        this.appContext = context;
        this.viewState = viewState;
        this.navigator = navigator;
        this.locationProvider = locationProvider;
        this.urlBase = urlBase;
        this.offlineMode = offlineMode;
        // Gives the history screen a back-reference to this dispatcher when one is supplied; a
        // null mapView is accepted here.
        if (mapView != null) {
            mapView.navigator = this;
        }
    }

    public final int resolveKeyEvent(KeyPress keyEvent) {
        // activeTask must be non-null here, otherwise the call throws NullPointerException, so
        // check hasActiveTask first; the same holds for resolvePointerEvent and handleKey.
        return this.activeTask.eventPriority(keyEvent);
    }

    public final int resolvePointerEvent(InputEvent pointerEvent) {
        return this.activeTask.handleKey(pointerEvent);
    }

    public final void dispatchPoint(Item point) {
        getStreetViewScreen().restoreAt(point);
    }

    public final void dispatchSyncSession(SyncSession syncSession) {
        getDirectionsTask().setScreenListener(syncSession);
    }

    private void dispatchTaskSpec(DateInputForm taskSpec) {
        getCardTask().load(taskSpec);
    }

    public final void queueEvent(Directions request) {
        getCardTask().selectRequestType(request);
    }

    public final void submitEvent(Directions request) {
        getCardTask().showRequestError(request);
    }

    public final void removeEvent(Directions request) {
        getPanTask().reopen(request);
    }

    public final void addEvent(Directions request) {
        getPanTask().open(request);
    }

    public final void finishEvent(Directions request) {
        getNavigationTask().setRoute(request);
        // The route is always stored on the directions screen, but that screen is only entered
        // when the request is not marked ready, is dirty, or has flagByte 3. For example, a ready,
        // clean request with flagByte 0 is stored without being shown.
        if (!request.isMarkedReady() || request.dirty || request.flagByte == 3) {
            getNavigationTask().enter();
        }
    }

    /**
     * The first screen whose active flag is set wins, in the order written here. If mainTask and
     * cardTask are both active, mainTask is chosen. This order differs from the one in
     * processPendingTasks, so changing either list changes which screen gets input or gets closed.
     */
    public final void selectActiveTask() {
        BaseScreen baseScreen;
        if (this.routeTask != null && this.routeTask.active) {
            baseScreen = this.routeTask;
        } else if (this.placeTask != null && this.placeTask.active) {
            baseScreen = this.placeTask;
        } else if (this.mainTask != null && this.mainTask.active) {
            baseScreen = this.mainTask;
        } else if (this.recalcTask != null && this.recalcTask.active) {
            baseScreen = this.recalcTask;
        } else if (this.rerouteTask != null && this.rerouteTask.active) {
            baseScreen = this.rerouteTask;
        } else if (this.geocodeTask != null && this.geocodeTask.active) {
            baseScreen = this.geocodeTask;
        } else if (this.cardTask != null && this.cardTask.active) {
            baseScreen = this.cardTask;
        } else if (this.trackingTask != null && this.trackingTask.active) {
            baseScreen = this.trackingTask;
        } else if (this.smsForm != null && this.smsForm.active) {
            baseScreen = this.smsForm;
        } else if (this.navigationTask != null && this.navigationTask.active) {
            baseScreen = this.navigationTask;
        } else if (this.navTask != null && this.navTask.active) {
            baseScreen = this.navTask;
        } else if (this.pendingRequest != null && this.pendingRequest.active) {
            baseScreen = this.pendingRequest;
        } else if (this.saveTask != null && this.saveTask.active) {
            baseScreen = this.saveTask;
        } else if (this.zoomTask != null && this.zoomTask.active) {
            baseScreen = this.zoomTask;
        } else if (this.panTask != null && this.panTask.active) {
            baseScreen = this.panTask;
        } else if (this.directionsTask != null && this.directionsTask.active) {
            baseScreen = this.directionsTask;
        } else if (this.clickTask != null && this.clickTask.active) {
            baseScreen = this.clickTask;
        } else if (this.entryCaptionScreen != null && this.entryCaptionScreen.active) {
            baseScreen = this.entryCaptionScreen;
        } else if (this.consentScreen != null && this.consentScreen.active) {
            baseScreen = this.consentScreen;
        } else if (this.overlayTask != null && this.overlayTask.active) {
            baseScreen = this.overlayTask;
        } else if (this.choiceMenu != null && this.choiceMenu.active) {
            baseScreen = this.choiceMenu;
        } else if (this.streetViewScreen != null && this.streetViewScreen.active) {
            baseScreen = this.streetViewScreen;
        } else if (this.gpsTask != null && this.gpsTask.active) {
            baseScreen = this.gpsTask;
        } else if (this.idleTask != null && this.idleTask.active) {
            baseScreen = this.idleTask;
        } else {
            // With nothing active, activeTask becomes null, and the input methods that call it
            // unchecked must not be used.
            baseScreen = (this.refreshWaitScreen == null || !this.refreshWaitScreen.active) ? null : this.refreshWaitScreen;
        }
        this.activeTask = baseScreen;
    }

    public final boolean hasPendingWork() {
        // Work is pending when the street view is active and cannot be dismissed, when the
        // directions form is active in state 1 or 2, or when the geocode screen is active. In
        // every other case the result is false.
        if ((this.streetViewScreen == null || !this.streetViewScreen.active || this.streetViewScreen.isDismissable()) && ((this.cardTask == null || !this.cardTask.active || !(this.cardTask.state == 1 || this.cardTask.state == 2)) && (this.geocodeTask == null || !this.geocodeTask.active))) {
            return false;
        }
        return true;
    }

    public final boolean isPrimaryTaskActive() {
        return this.activeTask != null && this.mainTask != null && this.activeTask == this.mainTask;
    }

    public final boolean isPrefetchActive() {
        return this.activeTask != null && this.activeTask == this.pendingRequest;
    }

    public final boolean canRequestAgain() {
        // The cast is reached only when isPrimaryTaskActive is true, which means activeTask is the
        // MainTask, so it cannot fail.
        return !isPrimaryTaskActive() || !((MainTask) this.activeTask).awaitingInput;
    }

    public final boolean hasActiveTask() {
        return this.activeTask != null;
    }

    public final void updateNavigation() {
        if (this.navigationTask != null) {
            this.navigationTask.saveRoute();
        }
    }

    public final void stepRoute() {
        if (this.streetViewScreen != null && hasPendingWork()) {
            this.streetViewScreen.releaseArrows();
        }
    }

    public final void saveCurrentTask() {
        // Remembers the active screen and calls its onTaskResume; restoreCurrentTask later calls
        // onPause on the same screen.
        this.pendingTask = this.activeTask;
        if (this.pendingTask != null) {
            this.pendingTask.onTaskResume();
        }
    }

    public final void restoreCurrentTask() {
        if (this.pendingTask != null) {
            try {
                // The slot is cleared even if onPause throws, so a failing screen is never paused
                // twice.
                this.pendingTask.onPause();
            } finally {
                this.pendingTask = null;
            }
        }
    }

    /**
     * Closes the finished screen and returns an action code. 0 means nothing further to do, 1
     * means a request was sent, and 2/3 report the main task's pending yes/no. The choice-menu and
     * other branches map to the remaining codes. The first group of branches returns at once. The
     * directions and choose-place branches may fall through, so a later screen can also be handled
     * in the same call.
     */
    public final int processPendingTasks() {
        if (this.routeTask != null && this.routeTask.active) {
            this.routeTask.exit();
            return 0;
        } else if (this.mainTask != null && this.mainTask.active) {
            // A null result means the main task has no answer yet. The info screen is then opened
            // before the main task is closed, and 0 is returned. Otherwise true gives 2 and false
            // gives 3.
            Boolean takePendingResult = this.mainTask.takePendingResult();
            int i;
            if (takePendingResult == null) {
                if (this.recalcTask == null) {
                    // Created only once and reused for later calls.
                    this.recalcTask = new InfoScreen(this, this.navigator.getPlatformId(), AppConfig.getInstance().getVersion(), this.viewState);
                }
                this.recalcTask.enter();
                i = 0;
            } else {
                i = takePendingResult.booleanValue() ? 2 : 3;
            }
            this.mainTask.exit();
            return i;
        } else if (this.recalcTask != null && this.recalcTask.active) {
            this.recalcTask.exit();
            return 0;
        } else if (this.rerouteTask != null && this.rerouteTask.active) {
            // A cancelled query form is only logged and closed. Otherwise its text, limit and mode
            // are sent as a request and 1 is returned.
            if (this.rerouteTask.isCancelled()) {
                logTaskState();
                this.rerouteTask.exit();
                return 0;
            }
            this.networkSender.request(this.rerouteTask.getQueryText(), 2, 0, this.rerouteTask.getLimit(), null, this.rerouteTask.mode, null);
            this.rerouteTask.exit();
            return 1;
        } else if (this.cardTask != null && this.cardTask.active) {
            // The request is built from the form before exit, while the form still holds its
            // fields.
            this.networkSender.openRoute(this.cardTask.createRequest(), true);
            this.cardTask.exit();
            return 1;
        } else if (this.trackingTask != null && this.trackingTask.active) {
            this.trackingTask.onExit();
            this.trackingTask.exit();
            return 0;
        } else if (this.smsForm != null && this.smsForm.active) {
            this.smsForm.exit();
            return 0;
        }
        // No return follows this branch except for mode 5. The method goes on to check the later
        // screens, and the directions form checked above is not handled again in this call.
        if (this.navigationTask != null && this.navigationTask.active) {
            this.navigationTask.exit();
            int i2 = this.navigationTask.mode;
            if (i2 == 5) {
                return 12;
            }
            // When not editing, mode 0 reopens the directions form with the route's query in mode
            // 2. When editing, the route is sent as it stands.
            if (!this.navigationTask.isEditing()) {
                if (i2 == 0) {
                    getCardTask().loadWithMode(this.navigationTask.route.getQuery(), 2);
                }
            } else {
                this.networkSender.openRoute(this.navigationTask.route, true);
            }
        }
        if (this.panTask != null && this.panTask.active) {
            this.panTask.exit();
            // Choices 1 and 2 return 13 and 14. Choices 3 and 4 open the target route, with the
            // second argument true or false, and then fall through to the later checks.
            switch (this.panTask.choice) {
                case 1:
                    return 13;
                case 2:
                    return 14;
                case 3:
                    this.networkSender.openRoute(this.panTask.target, true);
                    break;
                case 4:
                    this.networkSender.openRoute(this.panTask.target, false);
                    break;
                default:
                    break;
            }
        }
        if (this.pendingRequest != null && this.pendingRequest.active) {
            // When toggled, 6 is returned and the refine screen is left active. Otherwise its
            // value is sent against the target page's route with limit -1, and the screen is also
            // left open.
            if (this.pendingRequest.toggled) {
                return 6;
            }
            this.networkSender.request(this.pendingRequest.getValue(), this.pendingRequest.mode, 1, -1, this.pendingRequest.target.route, "o", null);
            return 0;
        }
        if (this.saveTask != null && this.saveTask.active) {
            this.saveTask.exit();
            return 0;
        }
        if (this.zoomTask != null && this.zoomTask.active) {
            this.zoomTask.exit();
            return 0;
        }
        // The choose-place screen is checked again here. If it is still active at this point, it
        // is exited and the method ends with 0.
        if (this.panTask != null && this.panTask.active) {
            this.panTask.exit();
        } else if (this.navTask != null && this.navTask.active) {
            this.navTask.exit();
            this.imageCache.showMessage(this.navTask.message, 2);
            // The panel's message is shown before returning: 5 while the panel is not done and
            // idle, 18 once it is.
            return !this.navTask.isDoneAndIdle() ? 5 : 18;
        } else if (this.directionsTask != null && this.directionsTask.active) {
            this.directionsTask.exit();
            return 0;
        } else if (this.clickTask != null && this.clickTask.active) {
            this.clickTask.exit();
            return 0;
        } else if (this.entryCaptionScreen != null && this.entryCaptionScreen.active) {
            this.entryCaptionScreen.exit();
            return 0;
        } else if (this.consentScreen != null && this.consentScreen.active) {
            this.consentScreen.exit();
            // Dropping the screen lets the next startLookup build a fresh one and attach its
            // listener.
            this.consentScreen = null;
            return 0;
        } else if (this.geocodeTask != null && this.geocodeTask.active) {
            this.geocodeTask.exit();
            return 0;
        } else if (this.overlayTask != null && this.overlayTask.active) {
            this.overlayTask.exit();
            return 0;
        } else if (this.choiceMenu != null && this.choiceMenu.active) {
            this.choiceMenu.exit();
            switch (this.choiceMenu.code) {
                case 1:
                    return 7;
                case 2:
                    return 8;
                case 3:
                    return 9;
                case 4:
                    setRerouteKey("c");
                    return 0;
                case 5:
                    return 11;
                case 6:
                    return 15;
                default:
                    return 0;
            }
        } else {
            // The street view and options screen are closed without returning, so a what's-new
            // screen active at the same time is closed in the same call and gives 0.
            if (this.streetViewScreen != null && this.streetViewScreen.active) {
                this.streetViewScreen.exit();
            }
            if (this.gpsTask != null && this.gpsTask.active) {
                this.gpsTask.exit();
            }
            if (this.idleTask != null && this.idleTask.active) {
                this.idleTask.exit();
                return 0;
            }
        }
        return 0;
    }

    public final boolean handleEvent(MenuCommand action, DataRecord callback) {
        // Returns true for the search, directions, exit, favorites, copy and paste actions; every
        // other action, the about action included, gives false.
        if (action.equals(ToolBar.searchAction)) {
            setRerouteKey("m");
        } else if (action.equals(ToolBar.directionsAction)) {
            getCardTask().loadFrom(callback);
        } else if (action.equals(ToolBar.exitAction)) {
            getMainTask().enter();
        } else if (action.equals(ToolBar.favoritesAction)) {
            getNavTask().flushDisplay();
        } else if (action.equals(ToolBar.copyAction) || action.equals(ToolBar.pasteAction)) {
            // Nothing happens while an auth is pending. Without accepted terms the login screen is
            // opened, created once. With the terms accepted, the history screen's splash is shown
            // and hidden.
            if (!AuthSession.hasPendingAuth()) {
                if (!NavigationHandler.isTermsAccepted()) {
                    if (this.trackingTask == null) {
                        this.trackingTask = new LoginScreen(this, this.locationProvider, this.appContext, AppConfig.getInstance().getFallback());
                    }
                    this.trackingTask.enter();
                } else {
                    this.mapView.showSplash();
                    this.mapView.hideSplash();
                }
            }
        } else {
            if (action.equals(ToolBar.aboutAction)) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * str carries the scheme, payload what follows it. Returns false for an unknown scheme or a
     * malformed street-view payload.
     */
    public final boolean handleUrl(String str, String payload) {
        // Schemes are matched by prefix in the order written. dirfrom:/dirto: take precedence and
        // build a route spec for the directions form. The other schemes open a screen or send a
        // request using payload. Any unknown prefix returns false.
        boolean isDirFrom = str.startsWith("dirfrom:");
        boolean isDirTo = str.startsWith("dirto:");
        DateInputForm taskSpec = null;
        if (isDirFrom || isDirTo) {
            // Everything after the first colon is the route end. With no separator it is used as a
            // free query: "dirto:Main St" gives an end waypoint for "Main St" and a null start.
            String substring = str.substring(str.indexOf(58) + 1);
            Waypoint ofQueryAndCoordinates;
            // Separated fields are the point (field 0), the name (1), an optional value (2), a
            // flag that equals "1" (3), and an optional non-blank value (4). Missing trailing
            // fields become null or false.
            if (substring.indexOf(3) != -1) {
                boolean z;
                String str3;
                String[] split = TextUtil.split(substring, (char) 3);
                String str4 = split.length > 2 ? split[2] : null;
                if (split.length <= 3 || !"1".equals(split[3])) {
                    z = false;
                } else {
                    z = true;
                }
                if (split.length <= 4 || TextUtil.isBlank(split[4])) {
                    str3 = null;
                } else {
                    str3 = split[4];
                }
                // With the flag set, the waypoint is built from the point and field 2 only, and
                // the name and field 4 are not used.
                if (z) {
                    ofQueryAndCoordinates = Waypoint.fromReader(new Checker(Item.parse(split[0]), str4, (byte) 0));
                } else {
                    ofQueryAndCoordinates = Waypoint.ofPlace(split[1], Item.parse(split[0]), null, str4, str3);
                }
            } else {
                ofQueryAndCoordinates = Waypoint.ofQueryAndCoordinates(substring, null);
            }
            // dirfrom: fills the start of the spec and dirto: fills the end; the other side stays
            // null.
            taskSpec = !isDirTo ? new DateInputForm(ofQueryAndCoordinates, null) : new DateInputForm(null, ofQueryAndCoordinates);
        }
        if (taskSpec != null) {
            getCardTask().load(taskSpec);
        } else if (str.startsWith("nearby:")) {
            setRerouteKey("o");
        } else if (str.startsWith("sendsms:")) {
            getSmsForm().setAddressValue(payload);
            getSmsForm().enter();
        } else if (str.startsWith("search:")) {
            sendSimpleRequest(payload, 2, 0);
        } else if (str.startsWith("kmlload:")) {
            sendSimpleRequest(payload, 2, 3);
        } else if (str.startsWith("modifysearch:")) {
            // The payload must be a decimal integer, otherwise parseInt throws, and it is narrowed
            // to a byte. pendingRequest must already be set by search or setPendingRequest.
            setPendingMode((byte) Integer.parseInt(payload));
        } else if (str.startsWith("gmm:")) {
            // Unlike the other schemes, the whole link, scheme included, is handed on.
            startLocate(str);
        } else if (str.startsWith("streetview_latlon:")) {
            dispatchPoint(Item.parse(payload));
        } else if (str.startsWith("streetview_panoid:")) {
            // At least a title and a point are required. With fewer fields, false is returned and
            // nothing opens.
            String[] titleAndPoint = TextUtil.split(payload, (char) 3);
            if (titleAndPoint.length >= 2) {
                getStreetViewScreen().restoreTitled(titleAndPoint[0], Item.parse(titleAndPoint[1]));
                return true;
            }
            return false;
        } else if (str.startsWith("streetview_directionstep:")) {
            String[] stepFields = TextUtil.split(payload, (char) 3);
            // The first field is the step index and the rest are serialized steps. For example,
            // four fields give index = field 0 and an array of three steps, where a blank field
            // leaves its slot null.
            int length = stepFields.length - 1;
            if (length >= 1) {
                int parseInt = Integer.parseInt(stepFields[0]);
                PanoramaStep[] menuItemArr = new PanoramaStep[length];
                for (int i = 0; i < length; i++) {
                    String str5 = stepFields[i + 1];
                    if (!TextUtil.isBlank(str5)) {
                        menuItemArr[i] = PanoramaStep.deserialize(str5);
                    }
                }
                getStreetViewScreen().restoreItems(parseInt, menuItemArr);
                return true;
            }
            return false;
        } else {
            return false;
        }
        return true;
    }

    public final void planTrip(EmptyTile start, EmptyTile end, MapCanvas menuItem, DataRecord callback) {
        // Kind 4 on the start leaves the start empty, and the end is then filled only if its kind
        // is not 4. Any other start kind fills only the start. For example, start kind 1 and end
        // kind 2 fill the start and leave the end null.
        int i = start.kind;
        int i2 = end.kind;
        DateInputForm taskSpec = new DateInputForm();
        if (i == 4) {
            if (i2 != 4) {
                taskSpec.end = menuItem.toLocationRecord(end);
            }
        } else {
            taskSpec.start = menuItem.toLocationRecord(start);
        }
        taskSpec.callback = callback;
        dispatchTaskSpec(taskSpec);
    }

    public final void startOverlay(Vector vector, SyncSession syncSession) {
        if (this.overlayTask == null) {
            this.overlayTask = new FriendInviteScreen(this, this.appContext);
        }
        this.overlayTask.begin(vector, syncSession);
    }

    public final void startClickTask(SyncSession syncSession) {
        if (this.clickTask == null) {
            this.clickTask = new DialerScreen(this, this.appContext);
        }
        this.clickTask.setListener(syncSession);
    }

    public final void startSaveTask(Directions request) {
        if (this.saveTask == null) {
            this.saveTask = new LinkListScreen(this, this.networkSender);
        }
        this.saveTask.setSource(request);
    }

    public final void startLookup(NavigationHandler lookupQuery) {
        if (this.consentScreen == null) {
            // The listener is attached only when the screen is newly built. While a consent screen
            // exists, later lookups are ignored until processPendingTasks drops it.
            if (this.consentScreen == null) {
                this.consentScreen = new ConsentScreen(this, this.appContext);
            }
            this.consentScreen.setListener(lookupQuery);
        }
    }

    public final void startGeocode(String str, String str2, String str3, String str4, SyncSession syncSession) {
        if (this.routeTask == null) {
            this.routeTask = new SettingsScreen(this, this.appContext);
        }
        this.routeTask.setup(str, str2, str3, str4, syncSession);
    }

    public final ConfirmScreen getPanTask() {
        // The choose-place screen is created on first call and the same object is returned
        // afterwards; the other getters below follow the same pattern.
        if (this.panTask == null) {
            this.panTask = new ConfirmScreen(this, this.appContext);
        }
        return this.panTask;
    }

    public final MapScreen getDirectionsTask() {
        if (this.directionsTask == null) {
            this.directionsTask = new MapScreen(this, this.appContext);
        }
        return this.directionsTask;
    }

    public final PhoneMenuScreen getZoomTask() {
        if (this.zoomTask == null) {
            this.zoomTask = new PhoneMenuScreen(this, this.networkSender);
        }
        return this.zoomTask;
    }

    private HistoryBrowser getPlaceTask() {
        if (this.placeTask == null) {
            this.placeTask = new HistoryBrowser(this, this.appContext, this.networkSender);
        }
        return this.placeTask;
    }

    public final MemoryQueryForm getRerouteTask() {
        if (this.rerouteTask == null) {
            this.rerouteTask = new MemoryQueryForm(this, this.appContext, this.dataStore);
        }
        return this.rerouteTask;
    }

    private MainTask getMainTask() {
        if (this.mainTask == null) {
            this.mainTask = new MainTask(this, this.urlBase, this.featureCache);
        }
        return this.mainTask;
    }

    private SmsForm getSmsForm() {
        if (this.smsForm == null) {
            this.smsForm = new SmsForm(this, this.appContext, AppConfig.getInstance().getFallback());
        }
        return this.smsForm;
    }

    public final void refreshGps() {
        if (this.gpsTask == null) {
            this.gpsTask = new OptionsScreen(this, this.imageCache, AppConfig.getInstance().getFallback());
        }
        this.gpsTask.enter();
    }

    public final void refreshTasks() {
        if (this.refreshWaitScreen == null) {
            this.refreshWaitScreen = new RefreshWaitScreen(this);
        }
        this.refreshWaitScreen.enter();
    }

    public final WaypointInputPanel getNavTask() {
        if (this.navTask == null) {
            this.navTask = new WaypointInputPanel(this);
        }
        return this.navTask;
    }

    public final void pumpIdleTask() {
        // The idle task is created and entered only when WhatsNewScreen.shouldShow allows it.
        if (WhatsNewScreen.shouldShow()) {
            if (this.idleTask == null) {
                this.idleTask = new WhatsNewScreen(this);
            }
            this.idleTask.enter();
        }
    }

    public final void resumeOrIdle() {
        // Offline, only the what's-new screen may open. Online, the start is logged and the main
        // task is marked pending before it is entered.
        if (this.offlineMode) {
            pumpIdleTask();
            return;
        }
        EventLog.logEventWithText((short) 10, "i");
        getMainTask().markPending();
        getMainTask().enter();
    }

    private StreetViewScreen getStreetViewScreen() {
        if (this.streetViewScreen == null) {
            this.streetViewScreen = new StreetViewScreen(this, this.appContext, this.viewState, this.imageCache, this.networkSender);
        }
        return this.streetViewScreen;
    }

    public final DirectionsScreen getNavigationTask() {
        if (this.navigationTask == null) {
            this.navigationTask = new DirectionsScreen(this, this.routeLoader, this.imageCache, this.networkSender);
        }
        return this.navigationTask;
    }

    public final DirectionsWizard getCardTask() {
        if (this.cardTask == null) {
            // The mode flags are read once, when the form is first built.
            this.cardTask = new DirectionsWizard(this, this.viewState, this.featureCache, this.appContext, this.imageCache, this.dataStore, DirectionsWizard.getModeFlags());
        }
        return this.cardTask;
    }

    public final void dispatchComponent(ComponentHost componentHost) {
        // Choice items open the directions screen, separators reopen the form in mode 4, and every
        // other host must be a DirectionsRoute, reopened in mode 1, or the cast throws
        // ClassCastException.
        if (componentHost instanceof ChoiceTextItem) {
            getNavigationTask().enter();
        } else if (componentHost instanceof Separator) {
            getCardTask().loadWithMode(((Separator) componentHost).getQuery(), 4);
        } else {
            getCardTask().loadWithMode(((DirectionsRoute) componentHost).getQuery(), 1);
        }
    }

    public final void startNearby(SyncSession syncSession) {
        if (this.entryCaptionScreen == null) {
            this.entryCaptionScreen = new EntryCaptionScreen(this);
        }
        this.entryCaptionScreen.start(syncSession);
    }

    public final void refreshCurrentTask() {
        if (this.activeTask != null) {
            // The query form is logged whenever it is active, even if another screen is the active
            // one being exited.
            if (this.rerouteTask != null && this.rerouteTask.active) {
                logTaskState();
            }
            this.activeTask.exit();
        }
    }

    public final void refreshActive() {
        if (this.activeTask != null) {
            this.activeTask.onRefresh();
        }
    }

    public final void reopenRoute() {
        Directions findRoute = DirectionsScreen.findRoute(TreeNode.sharedInstance().selected());
        if (findRoute != null) {
            // The second argument is true exactly when the found route is a DirectionsRoute.
            this.networkSender.openRoute(findRoute, findRoute instanceof DirectionsRoute);
        }
    }

    public final void beginNavEntry() {
        getNavTask().beginEntry();
    }

    private void logTaskState() {
        if (this.rerouteTask != null) {
            // Logs the query form's mode as s= with c=c, and leaves q= and t= without values.
            EventLog.appendEvent((short) 2, "", EventLog.joinFields(new String[]{"q=", "t=", new StringBuffer().append("s=").append(this.rerouteTask.mode).toString(), "c=c"}));
        }
    }

    public final Vector getDataItems() {
        return this.dataStore.getItems();
    }

    public final byte getPendingMode() {
        // Needs pendingRequest set by setPendingRequest or search; it is null before the first
        // results page.
        return this.pendingRequest.kind;
    }

    public final boolean isNavigationBound() {
        return this.lastTask instanceof DirectionsScreen;
    }

    public final void sendRequest(String str, int i, int i2, ResultPageHandler handler) {
        this.networkSender.request(str, i, i2, -1, null, "o", handler);
    }

    private void sendSimpleRequest(String str, int i, int i2) {
        this.networkSender.request(str, i, i2, -1, null, "o", null);
    }

    public final void setPendingMode(byte b) {
        this.pendingRequest.kind = b;
        this.pendingRequest.enter();
    }

    public final void startLocate(String str) {
        getPlaceTask().enter();
        getPlaceTask().navigate(str);
    }

    public final void setRerouteKey(String str) {
        getRerouteTask().mode = str;
        getRerouteTask().enter();
    }

    public final void startMainTask(String str) {
        getMainTask().enter();
        getMainTask().showPage(str, true);
    }

    public final void setPendingRequest(PageFactory display2) {
        // A new refine screen replaces the old one for each results page, so its kind and toggle
        // state start over.
        this.pendingRequest = new ChoiceField(this, display2);
    }

    public final void startGeoTask(SyncSession syncSession, SyncSession syncSession2, String str) {
        // Unlike most screens, a new geocode screen is built on every call.
        this.geocodeTask = new GeocodeTask(this, this.appContext, this.imageCache, this.viewState, this.featureCache, this.dataStore);
        this.geocodeTask.start(GeocodeTask.getKey(), syncSession2, str, syncSession);
    }

    public final void dispatchRoute(Waypoint route, Waypoint route2, Callback callback) {
        dispatchTaskSpec(new DateInputForm(route, route2, callback));
    }

    // The names the engine uses for the dispatcher's jobs.

    public final boolean isActive() {
        return hasActiveTask();
    }

    /** A key let go: the task took its press already; held arrows stop turning the street view. */
    public final void releaseKey(KeyPress key) {
        if (this.streetViewScreen != null && this.activeTask == this.streetViewScreen) {
            this.streetViewScreen.releaseArrows();
        }
    }

    /** A key for the open task: its own key handler (handleEvent) takes it. */
    public final int handleKey(KeyPress keyEvent) {
        // This passes the key to the screen's handleEvent, while resolveKeyEvent asks the same
        // screen for eventPriority; the two are different calls.
        return this.activeTask.handleEvent(keyEvent);
    }

    public final int handlePointer(InputEvent pointerEvent) {
        return resolvePointerEvent(pointerEvent);
    }

    /** A menu action; the record is the directions request to load for the directions action. */
    public final boolean handleCommand(MenuCommand action, DataRecord request) {
        return handleEvent(action, request);
    }

    public final boolean handleLink(String url, String target) {
        return handleUrl(url, target);
    }

    /** True while a task works on something the user should not leave. */
    public final boolean isBusy() {
        return hasPendingWork();
    }

    /** The map stays usable under a task that does not cover it. */
    public final boolean allowsMap() {
        // With no active task, the map is usable but input is not passed on, as passesInput
        // returns false for a null task.
        return this.activeTask == null || !this.activeTask.isModal();
    }

    /** Input outside the task reaches the map overlays only when the task does not cover it. */
    public final boolean passesInput() {
        return this.activeTask != null && !this.activeTask.isModal();
    }

    /** Opens the saved places and routes. */
    public final void showFavorites() {
        getNavTask().flushDisplay();
    }

    /** Shows a route that needs no choice. */
    public final void showRoute(Directions route) {
        finishEvent(route);
    }

    public final void showDirections(Directions route) {
        finishEvent(route);
    }

    /** Lets the user pick among the places found for the ends of route. */
    public final void chooseRoute(Directions route) {
        addEvent(route);
    }

    /** Opens the directions form for the request. */
    public final void requestDirections(Directions request) {
        queueEvent(request);
    }

    /** Opens the directions form from start to end with the request settings. */
    public final void planRoute(Waypoint start, Waypoint end, DataRecord settings) {
        dispatchTaskSpec(new DateInputForm(start, end, settings));
    }

    /** Shows the page at url in the page browser. */
    public final void showText(String url) {
        startLocate(url);
    }

    /** After the terms were accepted: the first screen of a normal start. */
    public final void continueStartup() {
        pumpIdleTask();
    }

    /** Leaves the active task, as when the map is cleared. */
    public final void reset() {
        refreshCurrentTask();
    }

    /** The screen size changed: the active task lays itself out again. */
    public final void layout() {
        refreshActive();
    }

    /** The app goes to the background: the active task is told and kept. */
    public final void pause() {
        // Unlike saveCurrentTask, this calls onPause when storing; resume calls onTaskResume and
        // clears the slot.
        this.pendingTask = this.activeTask;
        if (this.pendingTask != null) {
            this.pendingTask.onPause();
        }
    }

    /** The app is back: the task kept by pause is told. */
    public final void resume() {
        if (this.pendingTask != null) {
            this.pendingTask.onTaskResume();
            this.pendingTask = null;
        }
    }

    /** The end of request was chosen on the map: back to the directions form with it. */
    public final void queueCr(Directions request) {
        queueEvent(request);
    }

    /** The start or a stop of request could not be placed: the form shows which. */
    public final void addCr(Directions request) {
        submitEvent(request);
    }

    /** Runs the task on the UI thread, after the events queued before it. */
    public final void runLater(Runnable task) {
        this.appContext.runLater(task);
    }

    /** Opens url outside the app (browser, dialler), as the engine does for links. */
    public final void openUrl(String url) {
        this.networkSender.openUrl(url);
    }

    /**
     * Closes the task the user finished and returns the action the engine runs for it (see
     * processPendingTasks: 2 and 3 answer the terms, 7 to 9, 11 and 15 are map actions, ...).
     */
    public final int selectedAction() {
        return processPendingTasks();
    }

    /** True while a task screen covers the map. */
    public final boolean isMenuShown() {
        return hasActiveTask();
    }

    /** Leaves the task screen shown. */
    public final void closeMenu() {
        refreshCurrentTask();
    }

    /** Follows the app's life: the active task is paused while the app is hidden. */
    public final LifecycleListener listener() {
        final TaskDispatcher dispatcher = this;
        // Start resumes the kept task, resume re-lays out the active one, stop pauses it, and
        // destroy exits it.
        return new LifecycleListener() {
            public void onStart() {
                dispatcher.resume();
            }

            public void onResume() {
                dispatcher.refreshActive();
            }

            public void onStop() {
                dispatcher.pause();
            }

            public void onDestroy() {
                dispatcher.refreshCurrentTask();
            }
        };
    }

    /** The account signed in with, as stored under "local"; null when not signed in. */
    public AccountInfo account = AccountInfo.stored("local");

    /** A touch: transient overlays of the tasks (the street-level arrows) are released. */
    public final void onTouch() {
        stepRoute();
    }

    /** True while the refine screen of a results page is shown. */
    public final boolean hasResults() {
        return isPrefetchActive();
    }

    /** The results page the refine screen was opened for. */
    public final PageFactory results() {
        return this.pendingRequest.target;
    }

    /** The app is leaving: the shown route is saved and the sign-in state taken for the last time. */
    public final void shutdown() {
        updateNavigation();
        // The stored sign-in is read again here, and when the field initializer runs as the
        // dispatcher is built.
        this.account = AccountInfo.stored("local");
    }

    /** Opens the options form. */
    public final void showOptions() {
        refreshGps();
    }

    /** The build configuration. */
    public final EmptyTile config() {
        return EmptyTile.getConfig();
    }

    /** Logs what was done (c=) with the refine screen of the results page. */
    public final void logAction(String action) {
        // Needs a refine screen; its current value, kind and mode go into q=, t= and s=.
        EventLog.appendEvent((short) 2, "", EventLog.joinFields(new String[]{new StringBuffer("q=").append(this.pendingRequest.getValue()).toString(), new StringBuffer("t=").append(this.pendingRequest.kind).toString(), new StringBuffer("s=").append(this.pendingRequest.mode).toString(), new StringBuffer("c=").append(action).toString()}));
    }

    /** Opens the street-level view at the point. */
    public final void addPlace(Item point) {
        dispatchPoint(point);
    }

    /** The route of the directions screen. */
    public final Directions selection() {
        return getNavigationTask().route;
    }

    /** The screen choosing the start or the end of a route among the places found. */
    public final ConfirmScreen focused() {
        return getPanTask();
    }

    /** Brings back the directions saved by the last session. */
    public final void restoreSession() {
        // With no saved route nothing changes. Otherwise the route becomes the directions screen's
        // route and is displayed.
        Directions route = DirectionsScreen.loadRoute(PageFactory.getInstance().icons);
        if (route != null) {
            getNavigationTask().setRoute(route);
            this.routeLoader.display(route);
        }
    }

    /** A results page arrived: it is what the refine screen and modifysearch: links act on. */
    public final void search(PageFactory page) {
        setPendingRequest(page);
    }

    /** Opens the refine screen of the current results page with the kind of search. */
    public final void openScreen(byte kind) {
        // Does the same as setPendingMode and needs a results page set first.
        this.pendingRequest.kind = kind;
        this.pendingRequest.enter();
    }

    /**
     * The menu of the map center; the line chosen (counted from 1) becomes the code that
     * processPendingTasks turns into an action: directions from here, to here, save as favorite,
     * search nearby, street-level view, set my location here.
     */
    public final void showMenu() {
        // A new menu is built on every call, titled with the center's coordinates; the six lines
        // map in order to codes 1 to 6.
        this.choiceMenu = new ChoiceMenuScreen(this, this.viewState.center().toString(), new String[]{AppConfig.getString(481), AppConfig.getString(92), AppConfig.getString(428), AppConfig.getString(431), AppConfig.getString(503), AppConfig.getString(120)});
        // What's here: the server's name for the point replaces the coordinates in the title.
        this.choiceMenu.lookup = new VectorPath();
        this.choiceMenu.lookup.point = this.viewState.center();
        // Pushes the lookup onto the current map controller so the name for the point can be
        // fetched.
        TileMapController.current().push(this.choiceMenu.lookup);
        this.choiceMenu.enter();
    }

    /** Where routes are saved. */
    public final DirectionsScreen routeStore() {
        // The directions screen is created here if it does not yet exist.
        return getNavigationTask();
    }
}
