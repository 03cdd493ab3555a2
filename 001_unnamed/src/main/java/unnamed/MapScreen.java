package unnamed;

import com.google.googlenav.GoogleNav;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MapScreen
implements InputHandler, Identifiable, LocationListener, Callback, ScreenListener, ResultListener {
    private volatile boolean paused = true;
    public volatile String pendingAction;
    private final FontRenderer alertFont = ColorFactory.createSizedStyle(1, false, -65536);
    private final ImageLoader imageLoader;
    private final GoogleNav app;
    private final LocationReporter alertReporter;
    private final PlayerSession mapSession;
    private final boolean useAnimation;
    private final PlayerSession timedSession;
    private final NavigationController screenController;
    private final MapTileManager mapTiles;
    public final ScreenManager navController;
    private final PageLoader pageLoader;
    private final FileStore fileStore;
    private final GpsArrow gpsArrow;
    private final PlayerSession session;
    private final LocationReporter reporter;
    private final AuthState authState;
    private final NavigationController navigationController;
    public final GameCanvas canvas;
    public final Mode exitMode;
    public final long startTime;
    public final long lastSessionTime;
    public final NavController mainController;
    public final NavController routeController;
    private LocationReporter locationReporter;
    private boolean active;
    private boolean shutdown;
    private Mode leftMode;
    private ActionBar actionBar;
    private Mode rightMode;
    private AuthResult animation;
    private long nextTickTime;
    private long sessionStartTime = System.currentTimeMillis();
    private long lastRefreshTime;
    private WakeableThread wakeThread = new WakeableThread(this);
    private long scrollStartTime = 0L;
    private KeyPress pendingKey = null;
    private long exitDeadline = Long.MAX_VALUE;
    private Coordinate targetPoint;
    private boolean autoScrolling = false;
    private int idleCount;
    private int tickCount;
    private boolean quitOnExit = false;
    private ImageWrapper cachedImage;
    private boolean pendingRedraw;
    private long menuHideTime;
    private int screenHeight;
    private boolean startupPending;
    private GraphicsContext cachedGraphics;
    private boolean showSplash;
    private int screenWidth;
    public String statusText;

    /** Set while labels of list markers are not drawn. */
    public boolean suppressLabels;

    /** Set while the icons of list markers are not drawn. */
    public boolean hideMarkers;

    /** Time of the last location fix and of the last location settings change, in ms. */
    public long lastFixTime;
    public long lastSettingsTime;

    /** Text and title waiting to be shown by the step panel. */
    public String pendingText;
    public String pendingTitle;

    /** Label of the start point picked in a place panel. */
    public String startLabel;

    /** Command that closes an alert and goes back to the map. */
    public final Mode backMode = ConfigKeys.MODE_LABEL_13;
    public boolean optionFlag;
    public boolean needsRepaint;
    private static final boolean hasEnoughMemory = Runtime.getRuntime().totalMemory() >= 0x100000L;
    private static final FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
    private static int altZoomInKey;
    private static int altZoomOutKey;
    private static boolean hasSeparateAltKeys;
    private static String debugText = "";
    public static int requestCount;
    public static int retryCount;

    private static void saveLastSessionTime() {
        PreferenceStore.putLong("LastSessionTime", System.currentTimeMillis());
    }

    public MapScreen(GoogleNav nav, MapTileManager manager, LocationReporter reporter, GameCanvas canvas2, String string, LocationReporter reporter2, PlayerSession playerSession) {
        System.currentTimeMillis();
        startupPending = true;
        needsRepaint = false;
        pendingRedraw = false;
        showSplash = true;
        startTime = System.currentTimeMillis();
        app = nav;
        mapTiles = manager;
        locationReporter = reporter;
        fileStore = LocationReporter.getInstance().getStore();
        canvas = canvas2;
        screenController = new NavigationController(this, canvas2);
        LocationReporter sharedReporter = LocationReporter.getInstance();
        lastSessionTime = PreferenceStore.getLong("LastSessionTime", 0L);
        MapScreen.saveLastSessionTime();
        authState = new AuthState();
        this.reporter = new LocationReporter(this, canvas2, reporter2);
        locationReporter.addListener(this.reporter);
        mapSession = new PlayerSession(manager, this.reporter);
        TrafficConnection.setClientTag("\u0001\ued3e");
        useAnimation = sharedReporter.getBooleanSetting("UseAnimation", true);
        gpsArrow = new GpsArrow(locationReporter, this, manager, reporter2);
        altZoomInKey = sharedReporter.getIntSetting("AltZoomInKey", 0);
        altZoomOutKey = sharedReporter.getIntSetting("AltZoomOutKey", 0);
        hasSeparateAltKeys = altZoomInKey != altZoomOutKey;
        screenWidth = ((Displayable)canvas2).getWidth();
        screenHeight = ((Canvas)canvas2).getHeight();
        UIHelper.getInstance().setMaxSize(screenWidth, screenHeight);
        nav.dismissSplash();
        manager.setSize(screenWidth, screenHeight);
        alertReporter = reporter2;
        PreferenceStore.addListener(this);
        nav.dismissSplash();
        exitMode = Mode.create(LocationReporter.getStringById(102), Mode.EXIT, 1);
        MapTileManager manager2 = MapTileManager.getInstance();
        manager2.navigation = screenController;
        manager2.submit(new NavController(nav, this));
        nav.dismissSplash();
        timedSession = new PlayerSession(120000);
        session = playerSession;
        session.setSource(timedSession);
        session.setRouteArrow(gpsArrow);
        manager.session = session;
        byte[] byArray = fileStore.read("TRAFFIC_ON");
        if (byArray != null && byArray.length == 1 && byArray[0] == 1) {
            setTrafficEnabled(true);
        }
        actionBar = new ActionBar(this, canvas2, AuthManager.isLoggedIn(), locationReporter);
        mainController = new NavController(this, actionBar, manager, reporter2, session, this.reporter, mapSession, canvas2, gpsArrow);
        routeController = new NavController(reporter, manager, mainController.searchResultsPanel, this);
        navController = new ScreenManager(canvas2, actionBar, authState, manager, reporter2, locationReporter, nav, string, mainController.directionStepsPanel, this.checkTermsAccepted(), mainController.chatListPanel, this);
        navigationController = new NavigationController(canvas2, navController);
        AuthState.addListener(navigationController);
        navigationController.addListener(this);
        navigationController.addListener(this.reporter);
        navigationController.addListener(mapSession);
        navigationController.addListener(AuthManager.getDefaultHandler());
        navigationController.addListener(navController.getSharePanel());
        imageLoader = new ImageLoader(manager);
        pageLoader = new PageLoader(screenController, locationReporter);
        nav.dismissSplash();
        actionBar.rebuild();
        this.updateSoftKeys();
        updateMccInfo();
        if (locationReporter.hasCurrentFix()) {
            this.onGpsFix(locationReporter.getCurrentLocation(), locationReporter);
        }
        locationReporter.addListener(this);
    }

    /**
     * Draws one frame: the map tiles (moved on by a running animation), the zoom preview, the
     * markers and overlays of the active panel, the location arrow, the status line and the
     * option menu; a screen on top of the map is drawn last. Tiles still loading ask for another
     * frame.
     */
    public final void paint(GraphicsContext graphicsContext) {
        long now = System.currentTimeMillis();
        lastRefreshTime = now;
        if (animation != null) {
            mapTiles.moveToTarget(animation.positionAt(now));
            if (animation.isFinished(now)) {
                animation = null;
            } else {
                pendingRedraw = true;
            }
        }
        UiComponent screen = navController.activeScreen;
        if (screen == null || !screen.isModal()) {
            if (!mapTiles.requestView(graphicsContext, !isAnimating(), animation != null, true, true)) {
                pendingRedraw = true;
            }
            imageLoader.drawCached(graphicsContext);
            mainController.paintActive(graphicsContext);
            mainController.drawOverlay(graphicsContext);
            gpsArrow.drawTargetIcon(graphicsContext);
            // the position dot: blue for a reliable fix, grey otherwise
            gpsArrow.drawDirectionArrow(graphicsContext, locationReporter.isCurrentReliable() ? 0 : 1);
            gpsArrow.drawArrow(graphicsContext);
            if (LocationReporter.isAllowed()) {
                imageLoader.drawButtons(graphicsContext);
            }
            drawStatus(graphicsContext);
            actionBar.draw(graphicsContext);
        }
        navController.forwardInput(graphicsContext);
        startupPending = false;
    }

    /**
     * Hands a key to whoever has the input: a screen on top of the map, else the open option
     * menu, else the active panel, else the map itself (zoom, pan, location, soft keys).
     */
    public final void sendKeyAction(KeyPress keyPress) {
        if (shutdown) {
            return;
        }
        pendingKey = keyPress;
        this.touch();
        alertReporter.refreshIfExpired();
        if (navController.hasActiveState()) {
            // the screen's answer to a key goes where its answer to a tap goes
            handleUrlMenu(navController.handleKey(keyPress));
            pendingKey = null;
            if (pendingAction != null) {
                // a page's link to an address outside the browser
                String action = pendingAction;
                pendingAction = null;
                runAction(action);
            }
            this.requestRepaint();
            return;
        }
        // A screen over part of the map (the panorama window) takes the keys it acts on first.
        if (navController.isRouteActive() && handleUrlMenu(navController.handleKey(keyPress))) {
            pendingKey = null;
            this.requestRepaint();
            return;
        }
        if (actionBar.handleKey(keyPress)) {
            this.updateSoftKeys();
            this.requestRepaint();
            return;
        }
        NavigationController panel = mainController.activePanel();
        // The menu's soft key opens the option menu over a panel too: no panel acts on it, and a
        // list panel takes every key it gets.
        boolean menuKey = keyPress.targetCode == (LocationReporter.isAllowed() ? 5 : 6);
        boolean handled = panel != null && !menuKey && panel.handleEvent(keyPress);
        if (!handled) {
            handled = handleKeyAction(keyPress);
        }
        if (pendingAction != null) {
            String action = pendingAction;
            pendingAction = null;
            runAction(action);
        }
        if (handled) {
            this.updateSoftKeys();
        }
        this.requestRepaint();
    }

    public final void handlePointer(PointerEvent event) {
        if (!shutdown && !MenuNode.getSharedEmpty().waiting) {
            this.alignTimeTracker();
            if (LocationReporter.isAllowed()) {
                mainController.activePanel().clearRouteFields();
                imageLoader.resetButtons();
                gpsArrow.reset();
                navController.refreshActiveScreen();
            }
            NavigationController panel = mainController.activePanel();
            LocationReporter alerts = alertReporter;
            KeyPress.createFromCode(0);
            alerts.refreshIfExpired();
            handled: {
                if (!actionBar.handleMouse(event)) {
                    if (event.isKindSingle()) {
                        // a release on the soft key row acts like the matching soft key
                        boolean softKeyHit;
                        if (!LocationReporter.useNativeCommands) {
                            UIHelper helper = UIHelper.getInstance();
                            int n = screenHeight - helper.footerHeight;
                            if (LocationReporter.isCompact()) {
                                n -= 16;
                            }
                            if (event.y >= n) {
                                n = UIHelper.getInstance().measureLabel(rightKeyMapping());
                                int leftWidth = UIHelper.getInstance().measureLabel(leftKeyMapping());
                                int rightStart = screenWidth - n;
                                int x = event.x;
                                byte code = 0;
                                if (x > rightStart) {
                                    if (!actionBar.isVisible()) {
                                        code = 6;
                                    } else {
                                        code = 8;
                                    }
                                } else if (x < leftWidth) {
                                    code = 5;
                                }
                                if (code != 0) {
                                    softKeyHit = true;
                                    sendKeyAction(KeyPress.createFromCode(code));
                                } else {
                                    softKeyHit = false;
                                }
                            } else {
                                softKeyHit = false;
                            }
                        } else {
                            softKeyHit = false;
                        }
                        if (softKeyHit) {
                            break handled;
                        }
                    }
                    if ((navController.hasActiveState()
                            ? !handleUrlMenu(navController.handlePointer(event))
                            && (!navController.isRouteActive() || !checkKeyAllowed(event)) : !panel.handlePointer(event))
                            && !checkKeyAllowed(event)) {
                        if (isMapReady()) {
                            if ((event.isKindNone() || LocationReporter.isAllowed() && event.isKindSingle())
                                    && targetPoint != null) {
                                UIHelper helper = UIHelper.getInstance();
                                int dx = event.x - helper.width / 2;
                                int dy = event.y - helper.height / 2;
                                Point offset = new Point(dx, dy);
                                panTo(targetPoint.offsetBy(offset.xCoord, offset.yCoord, mapTiles.getLevel()));
                                sendKeyAction(KeyPress.createFromCode(7));
                            } else if (event.isKindPair()) {
                                Point delta = event.point;
                                if (delta != null) {
                                    panTo(targetPoint.offsetBy(delta.xCoord, delta.yCoord, mapTiles.getLevel()));
                                }
                            } else {
                                targetPoint = mapTiles.getCenter();
                            }
                        } else {
                            targetPoint = mapTiles.getCenter();
                        }
                    }
                }
            }
            if (pendingAction != null) {
                String action = pendingAction;
                pendingAction = null;
                runAction(action);
            }
            if (!event.isKindPair()) {
                requestRepaint();
                return;
            }
            pendingRedraw = true;
        }
    }

    private void drawStatus(GraphicsContext graphicsContext) {
        MapTileManager mapTileManager = MapTileManager.getInstance();
        boolean bl2 = true;
        if (mapTileManager.hasError()) {
            String string = LocationReporter.getStringById(319);
            this.drawLoading(graphicsContext, string, false);
        } else if (AuthState.hasActiveAuth()) {
            String string = LocationReporter.getStringById(298);
            this.drawLoading(graphicsContext, string, false);
        } else if (mapTileManager.hasLoadedData()) {
            String string = statusText == null ? (!mapTileManager.hasPendingRows() ? Legal.COPYRIGHT_NOTICE : LocationReporter.getStringById(510)) : statusText;
            this.drawLoading(graphicsContext, string, true);
        } else if (gpsArrow.isVisible2()) {
            String string = LocationReporter.getStringById(263);
            this.drawLoading(graphicsContext, string, false);
        } else if (session.isEnabled() && mapTiles.getLevel().level >= 9) {
            if (session.isTrafficComplete(mapTiles)) {
                String string = LocationReporter.getStringById(340);
                this.drawBanner(graphicsContext, bodyFont.getStringWidth(string), string);
            } else {
                bl2 = false;
            }
        } else if (!startupPending) {
            String string = Legal.COPYRIGHT_NOTICE;
            this.drawLoading(graphicsContext, string, false);
        } else {
            bl2 = false;
        }
        if (!bl2 && pageLoader.isReady()) {
            String string = pageLoader.text;
            if (string != null) {
                string = TextUtil.formatOneArg(LocationReporter.getStringById(101), string);
                this.drawBanner(graphicsContext, bodyFont.getStringWidth(string), string);
            }
        }
    }

    public final void updateFrame() {
        if (!active || shutdown) {
            return;
        }
        long l = System.currentTimeMillis();
        if (l > exitDeadline) {
            if (quitOnExit) {
                GoogleNav googleNav = app;
                googleNav.requestQuit();
            } else {
                this.exit();
            }
        }
        needsRepaint = false;
        boolean bl2 = pendingRedraw;
        pendingRedraw = false;
        boolean bl = false;
        if (!bl2 && startupPending) {
            bl2 = false;
        } else {
            bl2 = true;
        }
        if (pendingKey != null && l - sessionStartTime > 100L && this.isMapReady() && autoScrolling) {
            int n;
            if (scrollStartTime != 0L) {
                int elapsed = (int)((int)(l - scrollStartTime) * 6L);
                n = (int)((int)(l - scrollStartTime) * 6L) / 50;
                scrollStartTime = l - elapsed % 50;
            } else {
                n = 6;
                scrollStartTime = l;
            }
            n = Math.min(n, 12);
            needsRepaint |= panMap(pendingKey, n);
        } else {
            scrollStartTime = 0L;
        }
        if (l > nextTickTime) {
            bl = true;
            nextTickTime = l + 500L;
            ++tickCount;
            if (gpsArrow.isNearby() || MapTileManager.getInstance().hasOffsetX() || gpsArrow.isVisible2()) {
                bl2 = true;
            }
        }
        if (imageLoader.checkTimeout()) {
            bl2 = true;
            mainController.activePanel().refreshState();
        }
        needsRepaint |= mainController.activePanel().updateElapsed();
        UiComponent uiComponent = navController.activeScreen;
        if (uiComponent != null) {
            needsRepaint |= uiComponent.update(bl);
            if (uiComponent.isLocked()) {
                bl2 = true;
                this.handleMenuAction();
            }
        }
        if (alertReporter.expireIfStale()) {
            bl2 = true;
        }
        long l2 = isAnimating() ? 50L : 5000L;
        if (lastRefreshTime + l2 <= l) {
            bl2 = true;
        }
        if (routeController.hasPendingUpdate() || bl2) {
            bl = true;
        } else {
            bl = false;
        }
        if (session.isEnabled() && sessionStartTime + 2700000L < System.currentTimeMillis()) {
            bl = true;
            this.setTrafficEnabled(false);
        }
        EventLogger.tick();
        bl = bl | gpsArrow.advanceState() | needsRepaint;
        needsRepaint |= isAnimating();
        if (bl) {
            this.updateSoftKeys();
            this.requestRepaint();
        }
    }

    private boolean handleUrlMenu(int n) {
        switch (n) {
            case 1:
                handleMenuAction();
                return true;
            case 2: {
                boolean bl = navController.isEditActive();
                navController.closeActiveScreen();
                mainController.activePanel().refreshState();
                if (bl) {
                    mainController.searchResultsPanel.setMode(navController.getEditMode());
                    return true;
                }
                break;
            }
            case 3:
            case 9:
                break;
            case 12: {
                NavigationController navigationController = mainController.activePanel();
                if (navigationController != null && navigationController.equals(mainController.directionStepsPanel)
                        && navigationController.handleEvent(new KeyPress(35, 35, 0, false))) {
                    handleMenuAction();
                    return true;
                }
                break;
            }
            case 13:
            case 16: {
                navController.selectActiveState();
                navController.closeActiveScreen();
                quitOnExit = n == 16;
                exitDeadline = System.currentTimeMillis() + 3000L;
                AuthManager.flushPending();
                AuthManager.logEvent("Exit");
                return true;
            }
            case 14:
                navController.selectActiveState();
                openUrl(LocationReporter.getStringById(505));
                return true;
            case 15:
                navController.selectActiveState();
                navController.showSelection();
                break;
            case 17:
                navController.selectActiveState();
                openUrl(LocationReporter.getStringById(104));
                return true;
            default:
                return false;
        }
        return true;
    }

    public final void handleSoftKey(Mode mode) {
        ActionBar.reportSelection(mode);
        if (mode.equals(ActionBar.settingsOption)) {
            this.openUrl(LocationReporter.getStringById(592));
        } else if (mode.equals(ActionBar.overviewOption)) {
            this.openUrl(LocationReporter.getStringById(352));
        } else if (mode.equals(ActionBar.routingAltOption) || mode.equals(ActionBar.routingAltOffOption)) {
            boolean bl = !this.isAlternateView();
            this.setRouting(bl);
        } else if (mode.equals(ActionBar.rerouteOption)) {
            mainController.selectionList.setSelection(-1);
            this.setTrafficEnabled(false);
            this.setCurrentScreen(null);
            this.shutdownServices(false);
        } else if (mode.equals(ActionBar.trafficOnOption) || mode.equals(ActionBar.trafficOffOption)) {
            drawBannerLoading();
        } else if (!navController.handleEvent(mode, getNavModelPlace())) {
            if (mode.equals(ActionBar.voiceSearchOption)) {
                gpsArrow.update(true);
            } else if (mode.equals(ActionBar.exitOption)) {
                AuthManager.flushPending();
                AuthManager.logEvent("Exit");
                if (NavigationController.hasAcceptedTerms()) {
                    HelpView helpView = navController.helpView;
                }
                this.exit();
            }
        }
    }

    public final void setDirections(Context context, boolean bl) {
        if (!(context instanceof Directions)) {
            throw new IllegalArgumentException("Unknown Directions implementation");
        }
        Directions directions = (Directions)context;
        if (directions.loaded) {
            if (pageLoader.isActive()) {
                pageLoader.onMessage(directions);
                this.requestRepaint();
            } else {
                EventLogger.recordEvent((short) 4, "rs", String.valueOf(directions.state));
                AuthManager.getStore().setRouteIds(directions.inputSource == null ? null : directions.inputSource.getKeys());
                if (directions.state == 2) {
                    mainController.addStartTo(directions);
                } else if (directions.isActiveState()) {
                    if (!navController.isLastScreenNavigator()) {
                        statusText = null;
                        navController.pushPendingTask(directions);
                    } else {
                        navController.queueAndRun(directions);
                    }
                } else {
                    if (directions.isStored()) {
                        directions.insertAtSelected(directions);
                    }
                    navController.queueAndRun(directions);
                    if (directions.isDrivingRoute()) {}
                }
            }
        } else if (!pageLoader.isReady()) {
            statusText = LocationReporter.getStringById(416);
            if (navController.hasActiveState() && this.hasMenuItem((short)31)) {
                EventLogger.uploadEvents(true, null);
            }
        }
        if (bl) {
            if (locationReporter != null && locationReporter.hasCurrentFix()) {
                if (!context.getFromPlace().isCoordinateAlt()) {
                    if (context.getToPlace().isCoordinateAlt()) {
                        directions.setToPlace(Waypoint.ofCoordinatesAlt(locationReporter.getCurrentLocation()));
                    }
                } else {
                    directions.setFromPlace(Waypoint.ofCoordinatesAlt(locationReporter.getCurrentLocation()));
                }
            }
            String string = "0";
            logWindowSize(0, context.getFromPlace().source);
            logWindowSize(1, context.getToPlace().source);
            if (context instanceof RecordItem) {
                string = "1";
            } else if (context instanceof DataRecord) {
                string = "2";
            }
            EventLogger.recordEvent((short) 4, "m", string);
            MapTileManager.getInstance().submit(directions);
        }
    }

    private void runAction(String action) {
        try {
            String argument = action.substring(action.indexOf(58) + 1);
            NavigationController panel = mainController.activePanel();
            if (panel != null && panel.handleUrl(action, argument)) {
                return;
            }
            if (action.startsWith("favorite:")) {
                if (!(panel instanceof SearchResultsPanel)) {
                    if (!(panel instanceof SelectionList)) {
                        if (panel instanceof DirectionStepsPanel) {
                            MenuNode node = (MenuNode) ((DirectionStepsPanel) panel).getCurrentItem();
                            if (node.isStored()) {
                                MenuNode.getSharedEmpty().removeById(node.id);
                                navController.refreshActiveScreen();
                            } else {
                                MenuNode.getSharedEmpty().insertChild(node);
                            }
                        }
                    } else {
                        navController.refreshActiveScreen();
                    }
                } else {
                    MenuNode.getSharedEmpty().insertChild((MenuNode) ((SearchResultsPanel) panel).model.getSelectedItem());
                }
                openCurrentPlace(false);
                return;
            }
            if (navController.loadUrl(action, argument)) {
                return;
            }
            AuthManager handler = new AuthManager(this);
            if (AuthManager.canHandle(action)) {
                handler.open(action, false);
                return;
            }
            if (!action.startsWith("tel:")) {
                if (!action.startsWith("http")) {
                    EventLogger.recordEvent((short) 55, "x", action);
                } else {
                    EventLogger.logEventWithText((short) 55, "u");
                }
            }
            app.openExternal(action);
        } catch (Exception e) {
            alertReporter.setTargetUrl(e.getMessage(), 0);
        }
    }

    private void openCurrentPlace(boolean bl) {
        MenuNode selected = MenuNode.getSharedEmpty().getSelectedChildNode();
        if (selected != null) {
            if (selected instanceof Directions) {
                Object directions = (Directions) selected;
                boolean fromCurrent = false;
                if (bl) {
                    if (locationReporter != null && locationReporter.hasCurrentFix()
                            && ((Directions) directions).usesCurrentLocation()) {
                        fromCurrent = true;
                        ((Directions) directions).setFromPlace(Waypoint.ofCoordinatesAlt(locationReporter.getCurrentLocation()));
                    } else if (AuthManager.isLoggedIn() && directions instanceof DataRecord) {
                        fromCurrent = true;
                        ((Directions) directions).restoreSavedPlaces();
                    }
                    if (directions instanceof RecordItem && ((Directions) directions).isReversible()) {
                        fromCurrent = true;
                        directions = ((RecordItem) directions).reversed();
                    }
                    setDirections((Context) directions, fromCurrent);
                }
            } else {
                mapTiles.moveToTarget(MenuNode.getSharedEmpty().getAnchor().getCoordinate());
                gpsArrow.stopFollowing();
                setCurrentScreen(mainController.selectionList);
                mainController.selectionList.refreshState();
            }
            mainController.activePanel().refreshState();
        }
        NavigationController panel = mainController.activePanel();
        if (panel instanceof DirectionStepsPanel) {
            Directions current = (Directions) panel.getCurrentItem();
            if (selected != null) {
                if (selected instanceof Directions) {
                    Directions selectedDirections = (Directions) selected;
                    current.setLabel(((Directions) selected).getLabelOrEmpty());
                    current.listIndex = selectedDirections.id;
                }
            } else {
                current.markUnloaded();
                current.setLabel("");
            }
            panel.refreshState();
        }
    }

    public final void onEvent(Persistable object) {
        if (shutdown) {
            return;
        }
        if (object instanceof UIHelper) {
            UIHelper uIHelper = (UIHelper)object;
            statusText = null;
            if (!uIHelper.isBasicType() || uIHelper.type == 7 && uIHelper.isExtendedType()) {
                mainController.processRoute(uIHelper, routeController);
            } else {
                if (uIHelper.requestFlags == 1 && uIHelper.isExtendedType()) {
                    mapTiles.setMapView(uIHelper.authResult);
                }
                this.showStatus(uIHelper.description);
            }
        } else if (object instanceof Directions) {
            this.setDirections((Context)object, false);
        } else if (object instanceof MessageRequest) {
            AuthManager.getStore().sendMessage(((MessageRequest)object).placemark, false);
        } else if (object instanceof AuthManager) {
            this.requestRepaint();
        }
        if (object.isExclusive()) {
            this.requestRepaint();
        }
        this.updateSoftKeys();
    }

    public final void startSearch(UIHelper uIHelper, boolean bl) {
        if (navController.isDirStateActive()) {
            navController.selectActiveState();
        }
        SearchResultsPanel searchResultsPanel = mainController.searchResultsPanel;
        if (!bl) {
            if (uIHelper.requestFlags == 1) {
                searchResultsPanel.captureSelection();
                searchResultsPanel.clearState();
            } else {
                searchResultsPanel.clearState();
                this.showQuery(uIHelper);
            }
        } else {
            searchResultsPanel.setModel(null);
        }
        String string = uIHelper.label;
        int n = uIHelper.type;
        Coordinate coordinate = mapTiles.getCenter();
        int n2 = mapTiles.getLevel().level;
        LocationRequest.sendNamedLocation(string, n, coordinate, n2);
        MapTileManager.getInstance().submit(uIHelper);
        statusText = LocationReporter.getStringById(421);
        EventLogger.recordEvent((short) 2, uIHelper.getLocation().toString(), EventLogger.joinPipeDelimited(new String[]{"q=" + uIHelper.label, "t=" + uIHelper.type, "s=" + uIHelper.category, "c="}));
        routeController.clearPending();
    }

    private void drawDebugInfo(GraphicsContext graphicsContext) {
        graphicsContext.setTextRenderer(alertFont);
        int n = alertFont.getFontHeight();
        int n2 = 0;
        graphicsContext.drawText("Key: " + pendingKey + "  Z: " + mapTiles.getLevel().level, 15, n2);
        graphicsContext.drawText("Mem: " + UIHelper.toTileCoordinate(UIHelper.getUsedMemory()) + " / " + UIHelper.formatTiles(UIHelper.getTotalMemory()) + " " + UIHelper.getMemoryUsagePercent() + "%", 15, n2 += n);
        MapTileManager mapTileManager = MapTileManager.getInstance();
        int n3 = mapTileManager.halfHeight >> 10;
        int n4 = mapTileManager.viewWidth >> 10;
        int n5 = mapTileManager.lastProgress >> 10;
        String string = "NW: " + n3 + "Kbytes/s" + "  R/S: " + n4 + "K " + n5 + "K";
        graphicsContext.drawText(string, 15, n2 += n);
        graphicsContext.drawText("SV: " + MapTileManager.getInstance().sessionName, 15, n2 += n);
        n2 += n;
        String[] stringArray = BoxWidget.wrapText(UIHelper.getInstance().width - 10 - 15, Integer.MAX_VALUE, alertFont, debugText, 0, true);
        int n6 = UIHelper.getInstance().height - n2;
        int n7 = Math.max(0, stringArray.length - (n6 / n - 1));
        for (int i = n7; i < stringArray.length; ++i) {
            graphicsContext.drawText(String.valueOf(i % 100), 5, n2);
            graphicsContext.drawText(stringArray[i], 25, n2);
            n2 += n;
        }
    }

    private void handleMenuAction() {
        switch (navController.runActiveTask()) {
            case 1: {
                this.setCurrentScreen(null);
                break;
            }
            case 17: {
                this.exit();
                break;
            }
            case 16: {
                ((MIDlet)app).notifyPaused();
                break;
            }
            case 9: {
                Place place = Place.fromLatLng(mapTiles.getCenter(), "");
                MenuNode.getSharedEmpty().insertChild(place);
                break;
            }
            case 4: {
                mainController.searchResultsPanel.clearState();
                break;
            }
            case 5: {
                this.openCurrentPlace(false);
                break;
            }
            case 18: {
                this.openCurrentPlace(true);
                break;
            }
            case 7: {
                Waypoint waypoint = Waypoint.ofCoordinates(mapTiles.getCenter());
                navController.startShareTask(waypoint, null, this.getNavModelPlace());
                break;
            }
            case 8: {
                Waypoint waypoint = Waypoint.ofCoordinates(mapTiles.getCenter());
                navController.startShareTask(null, waypoint, this.getNavModelPlace());
                break;
            }
            case 15: {
                Coordinate coordinate = mapTiles.getCenter();
                long l = mapTiles.getProgressPercent();
                reporter.setManualLocation(coordinate, new Long(l), true);
                break;
            }
            case 6: {
                navController.selectActiveState();
                mainController.searchResultsPanel.model.setSelectedIndex(-1);
                AuthResult view = ((UIHelper)mainController.searchResultsPanel.getCurrentItem()).authResult;
                this.centerOn(view.center, false);
                mapTiles.moveToLevel(view.zoom);
                navController.setReportText("o");
                break;
            }
            case 11: {
                navController.startStreetView(mapTiles.getCenter());
                break;
            }
            case 13: {
                mainController.addStartFrom(navController.getStepTask().directions);
                break;
            }
            case 14: {
                mainController.addStops(navController.getStepTask().directions);
                break;
            }
            case 12: {
                navController.pushStepRequest(navController.getStreetTask().route);
                break;
            }
            case 3: {
                this.handleTerms(false);
                break;
            }
            case 2: {
                this.handleTerms(true);
                break;
            }
            default:
                break;
        }
    }

    public final void onKeyPressed(Mode mode, Object object) {
        if (object == canvas) {
            if (mode.equals(leftMode)) {
                this.sendKeyAction(KeyPress.createFromCode(5));
            } else if (mode.equals(rightMode)) {
                this.sendKeyAction(KeyPress.createFromCode(6));
            } else if (mode.equals(SoftKeys.MODE_ITEM_A)) {
                this.sendKeyAction(KeyPress.createFromCode(11));
            } else if (mode.equals(SoftKeys.MODE_ITEM_B)) {
                this.sendKeyAction(KeyPress.createFromCode(20));
            } else if (mode.equals(SoftKeys.MODE_ITEM_D)) {
                this.sendKeyAction(KeyPress.createFromCode(21));
            } else if (mode.equals(SoftKeys.MODE_ITEM_E)) {
                this.sendKeyAction(KeyPress.createFromCode(22));
            } else if (mode.equals(SoftKeys.MODE_ITEM_F)) {
                this.sendKeyAction(KeyPress.createFromCode(7));
            } else if (mode.equals(SoftKeys.MODE_ITEM_C)) {
                this.sendKeyAction(new KeyPress(35, 35, 13, false));
            }
            if (LocationReporter.useNativeCommands) {
                this.handleSoftKey(mode);
                this.updateSoftKeys();
                this.requestRepaint();
            }
        } else {
            // A command of an alert (showTextInput's): the alert stays until the map is shown again.
            canvas.show();
            if (mode.equals(exitMode)) {
                this.exit();
            }
            this.requestRepaint();
        }
        this.updateSoftKeys();
    }

    private boolean handleKeyAction(KeyPress keyPress) {
        if (handleZoomKey(keyPress)) {
            return true;
        }
        if (!LocationReporter.isAllowed() && keyPress.targetCode == 6 || LocationReporter.isAllowed() && keyPress.targetCode == 5) {
            Mode mode;
            if (!LocationReporter.isAllowed()) {
                mode = rightKeyMapping();
            } else {
                mode = leftKeyMapping();
            }
            if (!SoftKeys.MODE_DEFAULT_LEFT.equals(mode)) {
                return false;
            }
            EventLogger.recordEvent((short) 16, "m", EventLogger.joinPipeDelimited(new String[]{"a=o", "i="}));
            actionBar.toggleSpecialOption();
            return true;
        }
        // pan faster right after the screen was shown
        int n2 = pendingKey == null && System.currentTimeMillis() - sessionStartTime < 250L ? 12 : 6;
        if (handleTrafficKey(keyPress)) {
            return true;
        }
        // '*' opens the favourites list.
        if (keyPress.getChar() == '*') {
            navController.handleStarKey(keyPress);
            return true;
        }
        if (!panMap(keyPress, n2)) {
            return gpsArrow.handleEvent(keyPress) || openPointMenu(keyPress);
        }
        autoScrolling = true;
        return true;
    }

    /** Select on the map opens the context menu of the point under the cross ("what's here"). */
    private boolean openPointMenu(KeyPress keyPress) {
        if (keyPress.targetCode != 7 || !isMapReady()) {
            return false;
        }
        navController.showSelection();
        return true;
    }

    private boolean handleZoomKey(KeyPress keyPress) {
        int n;
        if (keyPress.getChar() == '3' || keyPress.targetCode == 10 || hasSeparateAltKeys && keyPress.keyChar == altZoomInKey) {
            n = 1;
        } else if (keyPress.getChar() == '1' || keyPress.targetCode == 9 || hasSeparateAltKeys && keyPress.keyChar == altZoomOutKey) {
            n = -1;
        } else {
            n = 0;
        }
        if (n != 0) {
            boolean bl = n < 0;
            imageLoader.loadAdjacentFrame(bl, alertReporter);
            return true;
        }
        return false;
    }

    private boolean handleTrafficKey(KeyPress keyPress) {
        if (keyPress.getChar() == '2') {
            boolean bl = !isAlternateView();
            setRouting(bl);
            return true;
        }
        if (keyPress.getChar() == '7') {
            drawBannerLoading();
            return true;
        }
        return false;
    }

    private void shutdownServices(boolean bl) {
        LocationReporter.getInstance().getConverter().clearImages();
        navController.closeActiveScreen();
        mainController.resetPanels(0, 0);
        byte[] byArray = new byte[1];
        FileStore fileStore2 = fileStore;
        int n = !session.isEnabled() ? 0 : 1;
        byArray[0] = (byte)n;
        fileStore2.store("TRAFFIC_ON", byArray);
        if (!bl) {
            mapTiles.saveMapInfo();
            fileStore.flush();
        }
    }

    private void handleTerms(boolean bl) {
        if (bl) {
            fileStore.store("T_AND_C_ACCEPT", new byte[]{1});
            fileStore.flush();
            EventLogger.logEventWithText((short) 10, "a");
            navController.showWhatsNewScreen();
        } else {
            EventLogger.logEventWithText((short) 10, "d");
            EventLogger.uploadEvents(true, null);
            this.exit();
        }
    }

    public final void setRouting(boolean bl) {
        if (isAlternateView() == bl) {
            return;
        }
        if (!AuthManager.isOnline() && bl) {
            return;
        }
        if (bl && (!AuthManager.isSatelliteEnabled() || !LocationReporter.getInstance().isImageSupported())) {
            String string = LocationReporter.getStringById(360);
            alertReporter.setTargetUrl(string, 0);
            return;
        }
        if (AuthManager.hasProvider()) {
            Coordinate coordinate = mapTiles.getCenter();
            if (!bl) {
                mapTiles.moveToTarget(AuthManager.getProvider().reverseLookup(coordinate));
            } else {
                mapTiles.moveToTarget(AuthManager.getProvider().forwardLookup(coordinate));
            }
        }
        mapTiles.toggleView();
        if (imageLoader.isActive()) {
            imageLoader.deactivate();
        }
        if (!navController.hasActiveState()) {
            actionBar.rebuild();
        }
    }

    private boolean panMap(KeyPress keyPress, int step) {
        int code = keyPress.targetCode;
        if (!keyPress.repeated && (code == 1 || code == 2 || code == 3 || code == 4)) {
            int dy = 0;
            imageLoader.deactivate();
            switch (code) {
                case 1:
                    dy = -step;
                    step = 0;
                    break;
                case 2:
                    dy = step;
                    step = 0;
                    break;
                case 3:
                    step = -step;
                    break;
                case 4:
                    break;
                default:
                    step = 0;
                    break;
            }
            animation = null;
            if (imageLoader.isActive()) {
                imageLoader.deactivate();
            }
            panTo(mapTiles.getCenter().offsetBy(step, dy, mapTiles.getLevel()));
            return true;
        }
        return false;
    }

    public final void centerOn(Coordinate coordinate, boolean keepFollowing) {
        animation = null;
        if (!keepFollowing) {
            gpsArrow.stopFollowing();
        }
        coordinate = coordinate.offsetBy(0, 0, mapTiles.getLevel());
        Point offset = mapTiles.getOffsetFrom(coordinate);
        // animate only when the target is within 30 screens
        if (useAnimation && Math.abs(offset.xCoord) < 30 * screenWidth && Math.abs(offset.yCoord) < 30 * screenHeight) {
            mapTiles.setTarget(coordinate);
            int duration = Math.min(200 + Math.min(80,
                    MapTileManager.scaleDistance((int) Math.min(Integer.MAX_VALUE, coordinate.pixelDistanceSquared(mapTiles.getCenter(), mapTiles.getLevel())))) * 10,
                    700);
            animation = new AuthResult(mapTiles.getCenter(), coordinate, duration, 0);
            wakeThread.wakeUp();
        } else {
            mapTiles.moveToTarget(coordinate);
        }
    }

    public final void animateAlong(Coordinate[] points, int start, int index, int steps) {
        if (points != null) {
            gpsArrow.stopFollowing();
            Coordinate target = points[index];
            mapTiles.setTarget(target);
            if (!useAnimation) {
                mapTiles.moveToTarget(target);
                return;
            }
            animation = null;
            animation = new AuthResult(points, start, index, steps * AuthResult.STEP_DURATION, 0);
            wakeThread.wakeUp();
        }
    }

    public final void search(String query, int first, int second, int third, AuthResult view, String category, ListenerAdapter options) {
        UIHelper request = new UIHelper(query, view == null ? mapTiles.authResult : view, mapTiles, third, first, second,
                options);
        request.category = category;
        startSearch(request, false);
    }

    public final void showLoadError() {
        this.clearCachedImage();
        String string = LocationReporter.getStringById(351);
        if (this.hasTraffic()) {
            this.drawBannerLoading();
            StringBuilder stringBuilder = new StringBuilder(String.valueOf(string)).append("\n");
            String string2 = LocationReporter.getStringById(528);
            string = stringBuilder.append(string2).toString();
        }
        alertReporter.setTargetUrl(string, 0);
    }

    private void updateSoftKeys() {
        Mode mode = leftKeyMapping();
        Mode mode2 = rightKeyMapping();
        if (LocationReporter.useNativeCommands) {
            if (mode == null && leftMode != null) {
                actionBar.releaseOptions(leftMode);
                leftMode = null;
            } else if (mode != null && !mode.equals(leftMode)) {
                if (leftMode != null) {
                    actionBar.releaseOptions(leftMode);
                }
                leftMode = mode;
                actionBar.applyChange(leftMode);
            }
            if (mode2 == null && rightMode != null) {
                actionBar.releaseOptions(rightMode);
                rightMode = null;
            } else if (mode2 != null && !mode2.equals(rightMode)) {
                if (rightMode != null) {
                    actionBar.releaseOptions(rightMode);
                }
                rightMode = mode2;
                actionBar.applyChange(rightMode);
            }
        } else {
            leftMode = mode;
            rightMode = mode2;
            canvas.setSoftKeys(leftMode, rightMode);
        }
    }

    private Mode leftKeyMapping() {
        if (actionBar == null) {
            return null;
        }
        if (actionBar.isVisible()) {
            return SoftKeys.MODE_LEFT_BLANK;
        }
        NavigationController navigationController = mainController.activePanel();
        Mode mode = navigationController != null ? navigationController.getStartStyle() : null;
        UiComponent uiComponent = navController.activeScreen;
        if (uiComponent == null) {
            return mode != null || !LocationReporter.isAllowed() ? mode : SoftKeys.MODE_DEFAULT_LEFT;
        }
        return uiComponent.getCursor();
    }

    private Mode rightKeyMapping() {
        if (actionBar == null) {
            return null;
        }
        if (actionBar.isVisible()) {
            return !LocationReporter.isAllowed() ? SoftKeys.MODE_RIGHT_BLANK : null;
        }
        NavigationController navigationController = mainController.activePanel();
        Mode mode = navigationController != null ? navigationController.getEndStyle() : null;
        UiComponent uiComponent = navController.activeScreen;
        if (uiComponent == null) {
            return mode != null || LocationReporter.isAllowed() ? mode : SoftKeys.MODE_DEFAULT_LEFT;
        }
        return uiComponent.getHoverCursor();
    }

    public final boolean isMapReady() {
        return mainController.activePanel().isNotRouting() && !actionBar.isVisible() && (navController.activeScreen == null || navController.activeScreen.isInteractive());
    }

    public final boolean canShowMap() {
        return !navController.hasActiveState() && !actionBar.isVisible();
    }

    public final boolean isIdle() {
        return !navController.hasActiveState() || navController.isActiveStateReady();
    }

    public final boolean hasStoredTerms() {
        return mainController.isNotInfoPanel() || this.hasTraffic();
    }

    public final void checkNavigating() {
        if (!mainController.isReady()) {
            this.showStatus(LocationReporter.getStringById(363));
        }
    }

    public final void checkSessionExpiry() {
        if (lastSessionTime + 14400000L > System.currentTimeMillis()) {
            navController.resumeLastRoute();
            mainController.scrollLeft();
        }
    }

    private boolean checkKeyAllowed(PointerEvent event) {
        return gpsArrow.handleInput(event) || imageLoader.handleButtonPress(event, alertReporter);
    }

    public final void onShow() {
        SelectionList selectionList = mainController.selectionList;
        if (selectionList != null) {
            selectionList.onResume();
            actionBar.rebuildIfNeeded();
        }
    }

    public final void onSelectionResult(boolean bl) {
        if (bl) {
            SelectionList selectionList = mainController.selectionList;
            if (selectionList != null) {
                selectionList.selectMatching();
            }
        } else {
            this.showStatus(LocationReporter.getStringById(299));
        }
        actionBar.rebuildIfNeeded();
        this.requestRepaint();
        this.updateSoftKeys();
    }

    public final void onRouteRequest() {
        int type = mainController.getPendingRoute() == null ? -1 : mainController.getPendingRoute().type;
        if (type != 2 && type != 3) {
            if (type == 0 || type == 1) {
                mainController.checkDeadline();
            }
        } else {
            navController.getNavTask().show();
        }
    }

    public final void sizeChanged(int width, int height) {
        try {
            screenWidth = width;
            screenHeight = height;
            mapTiles.setSize(screenWidth, screenHeight);
            UIHelper.getInstance().setMaxSize(screenWidth, screenHeight);
            mainController.setSize(width, height);
            gpsArrow.updateArrow();
            navController.refreshActiveScreen();
            actionBar.rebuild();
            imageLoader.resetButtons();
            cachedImage = null;
            cachedGraphics = null;
        } catch (OutOfMemoryError e) {
            PreferenceStore.onOutOfMemory();
        }
    }

    public final void onShowScreen() {
        pendingKey = null;
        try {
            if (LocationReporter.isSupported()) {
                locationReporter.resumeReporting();
            }
            active = true;
            this.updateFrameAnimating();
            this.updateFrame();
        } catch (OutOfMemoryError e) {
            PreferenceStore.onOutOfMemory();
        }
    }

    public final void onHideScreen() {
        pendingKey = null;
        active = false;
        if (LocationReporter.isSupported()) {
            locationReporter.pauseReporting();
        }
        if (NavigationController.hasAcceptedTerms()) {
            this.pauseAnimations();
        }
    }

    /**
     * The MIDlet is paused: the animations, loading and location stop, and the map view and the
     * session time are saved, as on exit, for a start that follows.
     */
    public final void pause() {
        this.pauseAnimations();
        mapTiles.saveMapInfo();
        saveLastSessionTime();
    }

    public final void pauseAnimations() {
        if (paused) {
            return;
        }
        paused = true;
        if (timedSession != null) {
            timedSession.onPause();
        }
        navController.saveActiveState();
        mapTiles.stopLoading();
        wakeThread.requestStop();
        if (authState != null) {
            AuthState.notifyPreLogin();
            if (NavigationController.hasAcceptedTerms()) {
                if (LocationReporter.isActive(locationReporter)) {
                    locationReporter.stopReporting();
                }
                return;
            }
        }
        locationReporter.pauseReporting();
        MapTileManager.getInstance().pauseAll();
    }

    public final void updateFrameAnimating() {
        if (!paused) {
            return;
        }
        active = true;
        paused = false;
        if (timedSession != null) {
            timedSession.wake();
        }
        locationReporter.resumeReporting();
        if (authState != null) {
            AuthState.notifyPreLogin();
        }
        mapTiles.clearModified();
        wakeThread.requestStop();
        wakeThread = new WakeableThread(this);
        wakeThread.schedule(50L);
        MapTileManager.getInstance().flushAll();
        navController.restoreSavedState();
        updateMccInfo();
    }

    private void drawBannerLoading() {
        this.setTrafficEnabled(!this.hasTraffic());
        if (actionBar != null) {
            actionBar.rebuildIfNeeded();
        }
    }

    public final void setCurrentScreen(NavigationController panel) {
        if (panel != mainController.directionStepsPanel) {
            pageLoader.reset();
        }
        mainController.setActivePanel(panel);
        if (actionBar != null) {
            actionBar.rebuildIfNeeded();
        }
    }

    private void setTrafficEnabled(boolean bl) {
        if (AuthManager.isLoggedIn()) {
            if (bl) {
                if (mapTiles.getLevel().level >= 9) {
                    if (actionBar != null && actionBar.isVisible() && !LocationReporter.isAllowed()) {
                        alertReporter.setTargetUrl(LocationReporter.getStringById(575), 2);
                    }
                } else {
                    alertReporter.setTargetUrl(LocationReporter.getStringById(311), 2);
                }
            }
            session.setActive(bl);
            fileStore.store("TRAFFIC_ON", new byte[]{(byte) (bl ? 1 : 0)});
            if (actionBar != null) {
                actionBar.updateTrafficOption();
            }
        }
    }

    public final void destroy(boolean bl) {
        if (!shutdown) {
            shutdown = true;
            saveLastSessionTime();
            // The route shown is kept for the next start (checkSessionExpiry brings it back).
            navController.cancelStreet();
            // So is the last search (checkSessionExpiry's scrollLeft reads it back).
            mainController.scrollRight();
            imageLoader.stop();
            wakeThread.requestStop();
            if (bl) {
                this.shutdownServices(true);
            }
            session.onShutdown();
            mapTiles.restart(bl);
        }
    }

    public final void onLocationStatus(int code) {
        if (!locationReporter.hasCurrentFix()) {
            String string;
            switch (code) {
                case 1:
                case 4:
                case 5:
                    string = LocationReporter.getStringById(558);
                    break;
                case 2:
                    string = LocationReporter.getStringById(374);
                    break;
                case 3:
                    string = LocationReporter.getStringById(435);
                    break;
                default:
                    return;
            }
            alertReporter.setTargetUrl(string, 3);
            this.requestRepaint();
        }
    }

    public final void onComponentKey(KeyPress keyPress) {
        if (navController.hasActiveState()) {
            switch (navController.handleKey(keyPress)) {
                case 1:
                    this.handleMenuAction();
                    break;
                case 2:
                    // Left from its root (back): the screen closes without acting on what it holds.
                    navController.closeActiveScreen();
                    handleUrlMenu(2);
                    break;
                default:
                    break;
            }
        }
        pendingKey = null;
        this.requestRepaint();
    }

    public final void showQuery(UIHelper uIHelper) {
        navController.createLocationSearch(uIHelper);
    }

    public final void showRoute(Directions directions) {
        navController.queueAndRun(directions);
    }

    public final void openUrl(String string) {
        navController.openHelp(string);
    }

    public final void showContext(Context context) {
        navController.pushStartTask((Directions) context);
    }

    public final void setState(byte state) {
        navController.setEditMode(state);
    }

    public final boolean hasMenuItem(short item) {
        return mainController.hasMenuItem(item);
    }

    public final boolean handleZoom(int step) {
        return imageLoader.loadByIndex(step, alertReporter);
    }

    public final void showTextInput(String title, String text, boolean bl) {
        canvas.showError(title, text, bl, null, this);
    }

    public final void panTo(Coordinate coordinate) {
        gpsArrow.stopFollowing();
        mapTiles.moveToTarget(coordinate.offsetBy(0, 0, mapTiles.getLevel()));
        mainController.activePanel().refreshState();
    }

    public final void searchNearby(String query) {
        MapTileManager.getInstance()
                .submit(new UIHelper(query, mapTiles.authResult, mapTiles.getViewWidth(),
                mapTiles.getViewHeight(), 2, 3));
    }

    private WireMessage getNavModelPlace() {
        return AuthManager.buildMessage(mapTiles.getCenter(), mapTiles.getViewWidth(), mapTiles.getViewHeight(),
                mapTiles.getLevel().level);
    }

    public final boolean isAlternateViewShown() {
        return mapTiles.isAlternateView();
    }

    public final boolean isAlternateView() {
        return mapTiles.isAlternateView();
    }

    public final boolean hasTraffic() {
        return session.isEnabled();
    }

    public final void refreshCanvas() {
        canvas.repaint();
    }

    public final void requestRepaint() {
        ((Canvas) canvas).repaint();
    }

    public final void exit() {
        app.requestExit();
    }

    public final void stopFollowing() {
        gpsArrow.stopFollowing();
    }

    public final void refreshOverlays() {
        gpsArrow.refreshDisplay();
        routeController.hasPendingUpdate();
        this.requestRepaint();
    }

    public final void onLayoutChanged() {
        UIHelper.getInstance();
        navController.refreshActiveScreen();
    }

    public final void attachPanels() {
        mainController.attach(navController);
    }

    private void alignTimeTracker() {
        sessionStartTime = System.currentTimeMillis();
        mapTiles.reset();
    }

    public final void touch() {
        sessionStartTime = System.currentTimeMillis();
    }

    public final void onLoginSuccess() {
        screenController.fireEvent("loginsuccessful");
    }

    public final void onLoginFailure() {
        screenController.fireEvent("loginfailed");
    }

    private void showStatus(String string) {
        alertReporter.setTargetUrl(string, 0);
    }

    public final void showMessage(String string, int type) {
        alertReporter.setTargetUrl(string, type);
    }

    public final void onGpsFix(Coordinate coordinate, LocationReporter source) {
        MapTileManager.getInstance().setProperty("GPS", "true");
        updateMccInfo();
        screenController.fireEventWithData("gpsfix", coordinate);
    }

    public final void onGpsError(int code, LocationReporter source) {
        screenController.fireEventWithData("gpserror", new Integer(code));
    }

    public final void onAccountChanged(AuthManager previous, AuthManager current) {
        navController.onAccountChanged(previous, current, routeController, getNavModelPlace());
    }

    public final void onWake(WakeableThread thread) {
        screenController.postTimerIfAbsent();
    }

    public final UiComponent getActiveComponent() {
        return navController.activeScreen;
    }

    private boolean isAnimating() {
        return animation != null;
    }

    public static boolean hasAcceptedTerms() {
        return LocationReporter.getInstance().getStore().read("T_AND_C_ACCEPT") != null;
    }

    public final boolean checkTermsAccepted() {
        if (AuthManager.getAccount().isResetRequested()) {
            AuthManager.getAccount().clearReset();
            fileStore.store("T_AND_C_ACCEPT", null);
        } else if (fileStore.read("T_AND_C_ACCEPT") != null) {
            return true;
        }
        return false;
    }

    private static void updateMccInfo() {
        WorldKey networkInfo = WorldKey.getCurrent();
        MapTileManager mapTileManager = MapTileManager.getInstance();
        String mcc;
        if (networkInfo != null && networkInfo.getMcc() != -1) {
            mcc = String.valueOf(networkInfo.getMcc());
        } else {
            mcc = null;
        }
        mapTileManager.setProperty("currentMCC", mcc);
    }

    private void drawBanner(GraphicsContext graphicsContext, int width, String text) {
        width = Math.max(screenWidth - (width + 3), 0);
        int height = 2 + bodyFont.getFontHeight();
        graphicsContext.setColor(9086719);
        graphicsContext.fillRect(width, 0, screenWidth + 5, height);
        graphicsContext.setColor(-16777216);
        graphicsContext.drawRect(width, -1, screenWidth + 5, height + 1);
        graphicsContext.setTextRenderer(bodyFont);
        graphicsContext.drawText(text, width + 3, 2);
    }

    private void drawLoading(GraphicsContext graphicsContext, String text, boolean bl) {
        String[] dots = {"", ".", "..", "..."};
        int dotsWidth = bodyFont.getStringWidth("...");
        int frame = tickCount % dots.length;
        drawBanner(graphicsContext, bodyFont.getStringWidth(text) + dotsWidth, text + dots[frame]);
    }

    private static void logWindowSize(int index, int size) {
        EventLogger.recordEvent((short) 4, "ws",
                EventLogger.joinPipeDelimited(new String[]{"i=" + index, "s=" + size}));
    }

    public final void setStatusText(String string) {
        statusText = string;
    }

    public final void setPendingAction(String string) {
        pendingAction = string;
    }

    public final void addToRouteList(Directions directions) {
        navController.queueAndRun(directions);
    }

    private void clearCachedImage() {
        cachedImage = null;
        cachedGraphics = null;
        menuHideTime = System.currentTimeMillis() + 5000L;
    }

    public final void onLoginStarted() {}

    public final void onLoggedOut() {}

    public static int getBannerHeight() {
        return bodyFont.getFontHeight() + 3 + 1;
    }

    public void onSessionsChanged(PlayerSession[] sessions) {}

    public void startChildren() {
        onLoggedOut();
    }

    public void stopChildren() {
        onLoginStarted();
    }

    public void activate() {
        onLoginSuccess();
    }

    public void suspendChildren() {
        onLoginFailure();
    }

    public void resumeChildren() {
        onLoginSuccess();
    }

    public final void notifyListeners(int status, LocationReporter reporter) {
        onGpsError(status, reporter);
    }

    public final void onLocationUpdate(Coordinate location, LocationReporter reporter) {
        onGpsFix(location, reporter);
    }

    public final void onAction(Mode mode, Object source) {
        onKeyPressed(mode, source);
    }

    public final void onResults(PlayerSession[] results) {
        onSessionsChanged(results);
    }

    /** A search of the map view or of view, as search does; see ScreenManager.runActiveTask. */
    public final void searchPlaces(String query, int first, int second, int third, AuthResult view, String category,
            ListenerAdapter options) {
        search(query, first, second, third, view, category, options);
    }

    public final void clear() {
        imageLoader.clear();
        mapTiles.clear();
    }

    /** Layout variant of the UI metrics: 1 on touch builds, 0 otherwise. */
    public static int getLayoutId() {
        return LocationReporter.isAllowed() ? 1 : 0;
    }

    /** Closes the option menu and shows the map soft keys. */
    public final void clearMenus() {
        actionBar.hide();
        this.updateSoftKeys();
        // The first screen over the map: the terms on a first start, else the what's-new page once.
        navController.showStartScreen();
    }

    public final void refreshDisplay() {
        this.updateSoftKeys();
        this.requestRepaint();
    }

    public final boolean checkTerms() {
        return checkTermsAccepted();
    }

    public final void moveToPoint(Coordinate coordinate) {
        centerOn(coordinate, false);
    }

    /** True when search results are there to act on. */
    public final boolean hasData() {
        return mainController.searchResultsPanel.model != null;
    }

    /** The map is on the display and running (shown, not paused): its panels are drawn over it. */
    public final boolean isRunning() {
        return active && !paused;
    }

    /**
     * A location fix arrived: the map goes to the first one and then follows them (refreshGps);
     * the "my location" action (update), which also resets the shown panel, is the menu's.
     */
    public final void onPauseUi() {
        lastFixTime = System.currentTimeMillis();
        gpsArrow.refreshGps();
        this.requestRepaint();
    }

    public final void onStatusCode(int code) {
        onLocationStatus(code);
    }

    /** Sign-in ended (ok: it worked): the options that depend on it are rebuilt. */
    public final void onRouteDone(boolean ok) {
        actionBar.updateTermsOption();
        actionBar.rebuild();
        if (!ok) {
            this.showStatus(LocationReporter.getStringById(299));
        }
        this.refreshDisplay();
    }

    /** Shows a notice with a title and a text as an alert; confirm adds a back command to the map. */
    public final void openUrl(String title, String text, Boolean confirm) {
        showTextInput(title, text, confirm.booleanValue());
    }

    /** The origin or destination waits for a source: the directions form is opened. */
    public final void replaceRoute(AuthManager from, AuthManager to) {
        navController.getNavTask().show();
    }

    public final boolean isRouting() {
        return mainController.activePanel() == mainController.directionStepsPanel;
    }

    public final boolean isRoutingAlt() {
        return isAlternateView();
    }

    public final void updateMapState() {
        refreshOverlays();
    }

    public final void onSearchResult() {
        this.refreshDisplay();
    }

    /** Remembers a key the panels act on with the next key press. */
    public final void setKeyCode(int code) {
        pendingKey = KeyPress.createFromCode(code);
    }

    public final void setStatus(String text) {
        setStatusText(text);
    }

    public final void showDialog(Context context) {
        showContext(context);
    }

    public final void showPlace(Directions directions) {
        showRoute(directions);
    }

    public final UiComponent getActiveMenu() {
        return getActiveComponent();
    }

    public final void stopTracking() {
        stopFollowing();
    }

    public final void touchClock() {
        lastSettingsTime = System.currentTimeMillis();
        touch();
    }

    public final void showPage(String page) {
        openUrl(page);
    }

    public final void showAlert(String text, int type) {
        showMessage(text, type);
    }

    /** New tile data arrived: the map is drawn again. */
    public final void hide() {
        pendingRedraw = true;
        this.requestRepaint();
    }

    public final void onHide() {
        onHideScreen();
    }

    public final void onKeyReleased(KeyPress keyPress) {
        if (pendingKey != null && pendingKey.targetCode == keyPress.targetCode) {
            pendingKey = null;
        }
        // A screen acting while a key is held (the panorama turning) is told that it was let go.
        if (navController.activeScreen != null) {
            navController.handleKeyRelease(keyPress);
        }
    }

    public final void onSizeChanged(int width, int height) {
        sizeChanged(width, height);
    }

    public final void drawFrame(GraphicsContext graphicsContext) {
        paint(graphicsContext);
    }

    /** Turns the traffic layer on when it is off, and off when it is on. */
    public final void toggleTraffic() {
        drawBannerLoading();
    }

    /** Saves a route among the saved places. */
    public final void addPlace(Directions directions) {
        MenuNode.getSharedEmpty().insertChild(directions);
        navController.refreshActiveScreen();
    }

    /** Moves the map along route points, from start to index, in steps animation steps. */
    public final void showRoute(Coordinate[] points, int start, int index, int steps) {
        animateAlong(points, start, index, steps);
    }

    /** Zooms the map in to the given level (the street view asks for a close view). */
    public final void checkKeyAllowed(int level) {
        mapTiles.moveToLevel(ZoomLevel.ofLevel(level));
        this.requestRepaint();
    }
}
