package unnamed;

import com.google.googlenav.GoogleNav;

/**
 * The main map controller: owns the map panels, the menu and the screen stack, paints the map
 * view, routes keys and pointer events, dispatches menu commands and follows the app life cycle.
 */
public final class Controller implements TagListener, Runnable {

  /** How far the last key got through MapScreen.handleKeyPress, for diagnostics. */
  public static int debugState;

  /** Pixels the map moves for one arrow key press. */
  private static final int PAN_STEP = 32;
  /** Delay between timer ticks while something animates. */
  private static final int TIMER_MS = 100;

  private final GoogleNav host;
  private final AppState appState;
  private final LocationReporter locationReporter;
  public final MainCanvas mainCanvas;
  private final String caps;
  private final LocationReporter dialogReporter;
  private final Listener listener;

  public NavigationView navigation;
  public StateController stateController;
  private ItemListMenu itemListMenu;
  private HintController hintController;
  private SearchResultsView searchView;
  private MapScreen activeScreen;

  public AppState scheduler;
  public Tag defaultCommand;
  public boolean hideMarkers;
  public boolean lowDetail;
  public long lastFixTime;
  public long lastSyncTime;
  /** The link a panel's chosen item named; opened once the key or tap is handled. */
  public String statusText;
  /** A short message drawn over the map. */
  private String messageText;
  public String stepList;
  public String pendingLink;

  private Route route;
  private Route dragRoute;
  private Coordinate[] animation;
  private int animationStep;
  private Coordinate target;
  private String text;
  private byte mode;
  private int threshold;
  private boolean started;
  private boolean finished;
  private boolean paused;
  private boolean showing;
  private boolean persistent = true;
  private boolean trafficVisible;
  private boolean timerQueued;
  private int width;
  private int height;
  private int dragX = -1;
  private int dragY = -1;

  public Controller(GoogleNav host, AppState appState, LocationReporter locationReporter,
      MainCanvas mainCanvas, String caps, LocationReporter dialogReporter, Listener listener) {
    this.host = host;
    this.appState = appState;
    this.locationReporter = locationReporter;
    this.mainCanvas = mainCanvas;
    this.caps = caps;
    this.dialogReporter = dialogReporter;
    this.listener = listener;
    this.scheduler = AppState.getCurrent();
    this.defaultCommand = Tag.create(LocationReporter.getLocaleString(571), Tag.KIND_FOUR, 1);
    this.width = mainCanvas.getWidth();
    this.height = mainCanvas.getHeight();
  }

  /** The record that remembers the terms accepted on the first run. */
  private static final String TERMS_RECORD = "TermsOfService";

  /** True once the terms page of a first run was accepted; that start then skips it. */
  public static boolean isTermsAccepted() {
    byte[] data = LocationReporter.getInstance().getStorage().readFile(TERMS_RECORD);
    return data != null && data.length == 1 && data[0] == 1;
  }

  /** A new session number, one more than the one stored by the previous run. */
  public static int nextSessionId() {
    FileStore store = LocationReporter.getInstance().getStorage();
    int id = 0;
    byte[] data = store.readFile("SessionId");
    if (data != null && data.length == 4) {
      id = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8)
          | (data[3] & 0xff);
    }
    id++;
    store.writeFile("SessionId", new byte[] {
        (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
    return id;
  }

  // ** life cycle **

  /** Builds the menu, the location hint, the map panels and the screen stack. */
  public void start() {
    UiHelper.getInstance().setSize(width, height);
    itemListMenu = new ItemListMenu(this, mainCanvas, caps.indexOf("TRAFFIC") != -1,
        locationReporter);
    hintController = new HintController(locationReporter, this, appState, dialogReporter);
    // The location-sharing session: once signed in it asks the server for the sharing state
    // (kind 52), shows the consent page while none is given, and then starts the reports. The
    // friends list sets its privacy modes on it; its messages go to the status line.
    LocationReporter sharing = new LocationReporter(appState, mainCanvas, dialogReporter);
    navigation = new NavigationView(this, itemListMenu, appState, locationReporter, listener,
        sharing, listener, mainCanvas, hintController);
    searchView = navigation.searchView;
    stateController = new StateController(mainCanvas, itemListMenu, new SessionManager(),
        appState, dialogReporter, locationReporter, host, caps, navigation.directionsPanel,
        isTermsAccepted(), navigation.historyPanel, this);
    sharing.interactable = navigation.historyPanel;
    MapScreen sharingSession = new MapScreen(mainCanvas, stateController);
    sharingSession.addChild(sharing);
    SessionManager.addListener(sharingSession);
    restoreView();
    searchView.restoreState();
    byte[] traffic = LocationReporter.getInstance().getStorage().readFile(TRAFFIC_RECORD);
    trafficVisible = traffic != null && traffic.length == 1 && traffic[0] == 1;
    started = true;
    locationReporter.addListener(new LocationFollower());
    new Thread(new Ticker()).start();
  }

  /** Pause between two ticks of the current screen. */
  private static final int TICK_MS = 250;

  /**
   * Ticks the current screen (and the active panel's page) on the UI thread while the app runs
   * and repaints it, so what arrives from the server (pages, images) and what animates shows
   * without a key press.
   */
  private final class Ticker implements Runnable {
    private boolean onUiThread;

    public void run() {
      if (onUiThread) {
        checkRoute();
        // The active panel's page scrolls (and its callout moves) on to where its keys left it.
        MapScreen panel = navigation.getActivePanel();
        if (panel != null && panel.animate()) {
          mainCanvas.repaint();
        }
        Screen screen = stateController.currentScreen;
        if (screen != null) {
          screen.tick(isShowing());
          if (screen instanceof MemoryQueryStep && ((MemoryQueryStep) screen).isActive()) {
            // The query typed in the search form's dialog is taken.
            screenResult(1);
          }
          mainCanvas.repaint();
        }
        return;
      }
      Ticker tick = new Ticker();
      tick.onUiThread = true;
      while (!finished) {
        try {
          Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
          // Tick now.
        }
        if (!paused && (stateController.hasCurrentState() || pendingRoute != null
            || navigation.getActivePanel() != null)) {
          try {
            mainCanvas.runLater(tick);
          } catch (RuntimeException ended) {
            // The MIDlet is gone (its display with it): no more ticks.
            return;
          }
        }
      }
    }
  }

  /**
   * Hears the location sources' fixes and hands each to the UI thread, where the map follows the
   * user's position once "my location" was asked for.
   */
  private final class LocationFollower implements ServerEventListener, Runnable {
    public void onEntry(Coordinate point, LocationReporter caller) {
      try {
        mainCanvas.runLater(this);
      } catch (RuntimeException ended) {
        // The MIDlet is gone with its display.
      }
    }

    public void onIndexedEntry(int status, LocationReporter caller) {
      try {
        mainCanvas.runLater(this);
      } catch (RuntimeException ended) {
        // The MIDlet is gone with its display.
      }
    }

    public void run() {
      onGpsFix();
    }
  }

  /** The record with the map position and zoom of the last session. */
  private static final String VIEW_RECORD = "MapView";

  /** Centres the map and sets the zoom as the last session left them, when saved. */
  private void restoreView() {
    byte[] data = LocationReporter.getInstance().getStorage().readFile(VIEW_RECORD);
    if (data == null) {
      return;
    }
    try {
      java.io.DataInputStream in = new java.io.DataInputStream(
          new java.io.ByteArrayInputStream(data));
      int latitude = in.readInt();
      int longitude = in.readInt();
      ZoomLevel zoom = ZoomLevel.ofLevel(in.readInt());
      boolean satellite = in.readBoolean();
      appState.setPosition(latitude, longitude);
      appState.setZoom(zoom);
      appState.setSatellite(satellite);
    } catch (java.io.IOException e) {
      EventLogger.logError("VIEW", e);
    }
  }

  /** Stores the map position, zoom and map type for the next session. */
  private void saveView() {
    Coordinate center = appState.getCenter();
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    try {
      out.writeInt(center.latitude);
      out.writeInt(center.longitude);
      out.writeInt(appState.getZoom().level);
      out.writeBoolean(appState.hasImage());
    } catch (java.io.IOException e) {
      EventLogger.logError("VIEW", e);
      return;
    }
    FileStore store = LocationReporter.getInstance().getStorage();
    store.writeFile(VIEW_RECORD, bytes.toByteArray());
    store.flush();
  }

  /** Lays out the menu and shows the first screen. */
  public void initView() {
    appState.setViewSize(width, height);
    itemListMenu.layout();
    if (LocationReporter.useNativeCommands) {
      itemListMenu.addCommands(ItemListMenu.itemMenu);
    }
    stateController.startLocationOrNavigation();
    // The route of the last session, when one was saved, is shown again.
    stateController.startSelectedRoute();
    // The version check (kind 4) goes out at every start; its answer may show an upgrade notice.
    scheduler.dispatchRequest(new NavigationView(host, this));
    mainCanvas.repaint();
  }

  public void stop() {
    finished = true;
    if (persistent && searchView != null) {
      searchView.saveState();
    }
    stateController.stopRouteSearch();
  }

  public boolean isFinished() {
    return finished;
  }

  /** The view is saved, since a paused MIDlet may be ended without notice. */
  public void pause() {
    paused = true;
    if (started) {
      saveView();
    }
  }

  public void resume() {
    paused = false;
    mainCanvas.show();
    mainCanvas.repaint();
  }

  /** Called as the app ends: a kept state saves the view and the search for the next start. */
  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
    if (persistent && started) {
      saveView();
      if (searchView != null) {
        searchView.saveState();
      }
      stateController.stopRouteSearch();
    }
  }

  public void onShow() {
    showing = true;
  }

  public void onHide() {
    showing = false;
  }

  public boolean isShowing() {
    return showing && !paused;
  }

  public boolean isReady() {
    return started && !finished;
  }

  public void onSizeChanged(int width, int height) {
    this.width = width;
    this.height = height;
    appState.setViewSize(width, height);
    UiHelper.getInstance().setSize(width, height);
    if (itemListMenu != null) {
      itemListMenu.relayout();
    }
    if (stateController != null && stateController.hasCurrentState()) {
      stateController.currentScreen.relayout();
    }
    if (navigation != null) {
      navigation.refreshPanels(width, height);
    }
    mainCanvas.repaint();
  }

  // ** paint **

  /** Map, panel overlays, location hint, menu, then the current screen on top. */
  public void paint(GraphicsCanvas g) {
    if (stateController != null && stateController.hasCurrentState()
        && !stateController.currentScreen.isHidden()) {
      stateController.forwardToCurrentState(g);
      return;
    }
    appState.drawMap(g, false, paused, false, true);
    checkTrafficIdle();
    if (trafficVisible) {
      appState.drawTraffic(g, listener, paused);
    }
    if (navigation != null) {
      if (!hideMarkers) {
        navigation.paintPanels(g);
      }
      navigation.paintActive(g);
    }
    if (hintController != null) {
      hintController.drawAccuracy(g);
      hintController.drawIndicator(g, 0);
      hintController.drawHint(g);
    }
    dialogReporter.checkExpired();
    dialogReporter.drawStatus(g);
    if (messageText != null) {
      g.setGraphicsColor(0xff000000);
      g.drawText(messageText, 2, 2);
    }
    if (itemListMenu != null) {
      itemListMenu.drawPanel(g);
    }
  }

  /** Refreshes the menu entries that follow the location state and repaints. */
  public void updateControls() {
    if (itemListMenu != null) {
      itemListMenu.refreshStatus();
      itemListMenu.refreshFirstRow();
    }
    mainCanvas.repaint();
  }

  public void repaint() {
    mainCanvas.repaint();
  }

  // ** keys and pointer **

  /**
   * Order: the current screen, the menu, the active map panel, the location hint, then the map
   * keys: arrows pan, 1 and 3 zoom, the left soft key opens the menu, back leaves the panel.
   */
  public void handleKey(KeyPress key) {
    lastActivityTime = System.currentTimeMillis();
    if (stateController.hasCurrentState()) {
      screenResult(stateController.keyPressed(asScreenKey(key)));
    } else if (!itemListMenu.handleKey(key)) {
      dispatchKey(key);
    }
    openPendingLink();
    mainCanvas.repaint();
  }

  /**
   * Opens the link the active panel left in statusText (or, for a route step's street view, in
   * stepList), once.
   */
  private void openPendingLink() {
    String url = statusText != null ? statusText : stepList;
    if (url != null) {
      statusText = null;
      stepList = null;
      loadUrl(url);
    }
  }

  /**
   * A soft key goes to a screen as back (8) when the screen shows its close command there (the
   * left one, 5, also for a back or cancel command); other keys go as they are.
   */
  private KeyPress asScreenKey(KeyPress key) {
    if (key.keyCode != 5 && key.keyCode != 6) {
      return key;
    }
    Screen screen = stateController.currentScreen;
    Tag tag = key.keyCode == 5 ? screen.getStyle() : screen.getOverlayStyle();
    if (tag != null && (tag == StyleTable.STYLE_DEFAULT
        || key.keyCode == 5 && (tag.index == Tag.KIND_TWO || tag.index == Tag.KIND_THREE))) {
      return new KeyPress(key.startKey, key.keyChar, 8, key.repeated);
    }
    return key;
  }

  /**
   * A screen answers 1 when it is done: the screen stack then acts on it, closes it and names the
   * follow-up (2 the terms were accepted, 3 they were declined). 2 means it was left from its
   * root: it is closed as it is.
   */
  private void screenResult(int code) {
    if (code == 2) {
      // Left from its root (back): the screen closes without acting on what it holds. Leaving
      // the modify-search form shows the results again in the mode its link named.
      boolean modifySearch = stateController.isStreetViewActive();
      stateController.resumeCurrentState();
      if (modifySearch) {
        searchView.setMode(stateController.getStreetViewMode());
      }
      return;
    }
    if (code == 16) {
      // The link at the foot of the about page: the app quits and drops its saved state.
      host.quitApp();
      return;
    }
    if (code != 1) {
      return;
    }
    int action = stateController.handleActiveState();
    if (action == 2) {
      FileStore store = LocationReporter.getInstance().getStorage();
      store.writeFile(TERMS_RECORD, new byte[] {1});
      store.flush();
      stateController.startLocationTracking();
    } else if (action == 3) {
      host.exitApp();
    } else if (action == 7 || action == 8 || action == 9 || action == 11 || action == 15) {
      actOnMapPoint(action, appState.getPosition());
    }
    if (action == 18) {
      // A favourite chosen in the favourites list: its panel shows it, centred on the map.
      setActiveScreen(navigation.favoritesPanel);
      navigation.favoritesPanel.updateState();
      Locatable favorite = TreeNode.getInstance().getSlotAtIndex();
      if (favorite != null) {
        centerOn(favorite.getLocation(), false);
      }
    }
  }

  /**
   * The map point's context menu chose: 7 directions from the point, 8 directions to it, 9 the
   * point into the favourites, 11 its street view, 15 the point as the location the friends see.
   */
  private void actOnMapPoint(int action, Coordinate point) {
    if (action == 11) {
      loadUrl("streetview_latlon:" + point.toString());
      return;
    }
    if (action == 9) {
      TreeNode favorites = TreeNode.getInstance();
      Place place = Place.create(point, point.toString());
      place.setText(point.toString());
      if (favorites.insertChild(place)) {
        favorites.save();
      }
      return;
    }
    if (action == 15) {
      navigation.historyPanel.locationReporter.setManualLocation(point, null, true);
      return;
    }
    Waypoint here = Waypoint.fromCoordinates(point);
    if (action == 7) {
      stateController.queueRouteRequest(here, null, null);
    } else {
      stateController.queueRouteRequest(null, here, null);
    }
  }

  public void dispatchKey(KeyPress key) {
    MapScreen panel = navigation.getActivePanel();
    if (panel != null && panel.handleKeyPress(key)) {
      return;
    }
    if (hintController.handleKey(key)) {
      return;
    }
    switch (key.keyCode) {
      case 1:
        pan(0, -PAN_STEP);
        return;
      case 2:
        pan(0, PAN_STEP);
        return;
      case 3:
        pan(-PAN_STEP, 0);
        return;
      case 4:
        pan(PAN_STEP, 0);
        return;
      case 5:
        itemListMenu.refreshStatus();
        itemListMenu.toggleOptionalItem();
        return;
      case 7:
        // Select on the map opens the context menu of the point under the cross.
        stateController.startVoiceGuidance();
        return;
      case 8:
        if (panel != null) {
          panel.onHide();
        }
        return;
      default:
        break;
    }
    switch (key.getChar()) {
      case '1':
        zoom(false);
        break;
      case '3':
        zoom(true);
        break;
      case '*':
        stateController.handleAsteriskKey(key);
        break;
      case '2':
        setSatellite(!appState.hasImage());
        break;
      case '7':
        setTrafficVisible(!trafficVisible);
        break;
      default:
        break;
    }
  }

  public void handleKeyRelease(KeyPress key) {
    if (stateController.hasCurrentState()) {
      stateController.keyReleased(key);
      mainCanvas.repaint();
    }
  }

  /** Drags pan the map; a tap goes to the menu, the hint, then the active panel. */
  public void handlePointer(InputEvent event) {
    lastActivityTime = System.currentTimeMillis();
    if (stateController.hasCurrentState()) {
      screenResult(stateController.pointerPressed(event));
    } else if (!itemListMenu.handleClick(event) && !hintController.handleClick(event)) {
      MapScreen panel = navigation.getActivePanel();
      if (event.isDrag()) {
        if (dragX >= 0) {
          pan(dragX - event.x, dragY - event.y);
        }
        dragX = event.x;
        dragY = event.y;
      } else {
        dragX = -1;
        dragY = -1;
        if (panel != null) {
          panel.handleTouch(event);
        }
      }
    }
    openPendingLink();
    mainCanvas.repaint();
  }

  /** Moving the map by hand stops it following the user's position. */
  private void pan(int dx, int dy) {
    hintController.requested = false;
    ZoomLevel zoom = appState.getZoom();
    appState.setPosition(appState.getCenter().offset(dx, dy, zoom));
  }

  private void zoom(boolean in) {
    ZoomLevel zoom = appState.getZoom();
    ZoomLevel next = in ? zoom.next() : zoom.previous();
    if (next != null && (!in || next.level <= appState.getLevelFor(appState.getCenter()))) {
      appState.setZoom(next);
    }
  }

  // ** menu dispatch **

  /** Native command from the canvas or an alert. */
  public void onChange(Tag tag, Object source) {
    if (tag == defaultCommand) {
      mainCanvas.show();
    } else {
      hideItem(tag);
    }
  }

  /**
   * Runs the chosen main-menu command. Search, directions, favourites, help and sign-in go to the
   * screen stack first.
   */
  public void hideItem(Tag tag) {
    ItemListMenu.reportItem(tag);
    if (stateController.handleUserCommand(tag, null)) {
      return;
    }
    if (tag == ItemListMenu.itemLayerFirst || tag == ItemListMenu.itemLayerSecond) {
      setSatellite(!appState.hasImage());
    } else if (tag == ItemListMenu.itemTrafficFirst || tag == ItemListMenu.itemTrafficSecond) {
      setTrafficVisible(!trafficVisible);
    } else if (tag == ItemListMenu.itemRefresh) {
      clearMap();
    } else if (tag == ItemListMenu.itemMapView || tag == ItemListMenu.itemMapMode) {
      stateController.startLocationTracking();
    } else if (tag == ItemListMenu.itemOptional) {
      hintController.requestHint(false);
    } else if (tag == ItemListMenu.itemShare) {
      stateController.startPlacesSearch();
    } else if (tag == ItemListMenu.itemLegal) {
      stateController.showHelpTopic("L");
    } else if (tag == ItemListMenu.itemFeedback) {
      stateController.showHelpTopic("E");
    } else if (tag == ItemListMenu.itemSignIn) {
      host.exitApp();
    }
    mainCanvas.repaint();
  }

  public boolean isLayerVisible() {
    return appState.hasImage();
  }

  public boolean isTrafficVisible() {
    return trafficVisible;
  }

  /**
   * Switches between map and satellite tiles. Satellite is refused with its message where the
   * feature flags turn it off.
   */
  public void setSatellite(boolean on) {
    if (on && !FixedVector.hasSatellite()) {
      showMessage(LocationReporter.getLocaleString(360));
      return;
    }
    appState.setSatellite(on);
    itemListMenu.refreshSecondRow();
    mainCanvas.repaint();
  }

  /** The record that keeps the traffic layer's state between sessions. */
  private static final String TRAFFIC_RECORD = "TRAFFIC_ON";
  /** Traffic turns itself off after this long without a key or a touch (45 minutes). */
  private static final long TRAFFIC_IDLE_MS = 2700000L;
  /** When the user last pressed a key or touched the screen. */
  public long lastActivityTime = System.currentTimeMillis();

  /**
   * Turns the traffic layer on or off; its data comes with the traffic tiles of the view. The
   * state is kept in the record store.
   */
  public void setTrafficVisible(boolean on) {
    trafficVisible = on;
    lastActivityTime = System.currentTimeMillis();
    listener.refresh(on);
    FileStore store = LocationReporter.getInstance().getStorage();
    store.writeFile(TRAFFIC_RECORD, new byte[] {(byte) (on ? 1 : 0)});
    store.flush();
    if (itemListMenu != null) {
      itemListMenu.refreshThirdRow();
    }
    mainCanvas.repaint();
  }

  /** Turns traffic off once the user was idle for 45 minutes. */
  private void checkTrafficIdle() {
    if (trafficVisible && lastActivityTime + TRAFFIC_IDLE_MS < System.currentTimeMillis()) {
      setTrafficVisible(false);
    }
  }

  /**
   * Results or a route are on the map: the clear item is offered. The favourites panel is always
   * there and is not cleared.
   */
  public boolean hasMapData() {
    MapScreen panel = navigation == null ? null : navigation.getActivePanel();
    return route != null || (panel != null && panel != navigation.favoritesPanel);
  }

  /** Clears the map of search results and routes; traffic goes off with them. */
  public void clearMap() {
    setTrafficVisible(false);
    navigation.deactivateOthers(null);
    route = null;
    activeScreen = null;
    target = null;
    statusText = null;
    itemListMenu.refreshStatus();
    mainCanvas.repaint();
  }

  /** Offline while the last batch failed. */
  public boolean isOffline() {
    return scheduler != null && scheduler.getStatus() == -1;
  }

  public boolean isConnected() {
    return !isOffline();
  }

  public boolean isAvailable() {
    return locationReporter.hasSource();
  }

  /** Server feature flag, e.g. 30 for deferred tel: links and 32 for http links. */
  public boolean isEnabled(short flag) {
    return FixedVector.getConfig().testFlag(flag);
  }

  // ** timer **

  public void queueTimer() {
    if (!timerQueued) {
      timerQueued = true;
      new Thread(this).start();
    }
  }

  /** Timer thread: one tick after a short delay, on the UI thread. */
  public void run() {
    try {
      Thread.sleep(TIMER_MS);
    } catch (InterruptedException e) {
      // Tick now.
    }
    mainCanvas.runLater(new Runnable() {
      public void run() {
        timerQueued = false;
        onTimer();
      }
    });
  }

  /**
   * Builds the details of the place a results panel shows in mode 2 (its timer asks for them),
   * advances an animation by one step and repaints.
   */
  public void onTimer() {
    MapScreen panel = navigation == null ? null : navigation.getActivePanel();
    if (panel instanceof PlaceInfoItem && panel.model != null && panel.model.getFlags() == 2
        && panel.currentText == null && panel.getCurrentItem() != null) {
      ((PlaceInfoItem) panel).queueTimer();
      panel.saveTarget();
    }
    if (animation != null) {
      if (animationStep < animation.length) {
        appState.setPosition(animation[animationStep++]);
        queueTimer();
      } else {
        animation = null;
      }
    }
    mainCanvas.repaint();
  }

  /** Moves the map along the route points from start to end over the given step count. */
  public void animateTo(Coordinate[] points, int start, int end, int steps) {
    if (points == null || points.length == 0) {
      return;
    }
    start = Math.max(0, Math.min(start, points.length - 1));
    end = Math.max(0, Math.min(end, points.length - 1));
    int count = Math.max(1, Math.min(steps, Math.abs(end - start) + 1));
    animation = new Coordinate[count];
    for (int i = 0; i < count; i++) {
      animation[i] = points[start + (end - start) * (i + 1) / count];
    }
    animationStep = 0;
    queueTimer();
  }

  // ** map position **

  public void moveTo(Coordinate location) {
    appState.moveTo(location);
    mainCanvas.repaint();
  }

  public void centerOn(Coordinate location, boolean zoomIn) {
    appState.centerOn(location);
    if (zoomIn) {
      zoom(true);
    }
    mainCanvas.repaint();
  }

  public void focusOn(Coordinate location) {
    centerOn(location, false);
  }

  public void navigateTo(Coordinate location, boolean zoomIn) {
    centerOn(location, zoomIn);
  }

  public void showTarget(Coordinate location, boolean zoomIn) {
    if (location != null) {
      appState.showLocation(location);
      if (zoomIn && appState.getZoom().level < 15) {
        appState.setZoom(ZoomLevel.ofLevel(15));
      }
      mainCanvas.repaint();
    }
  }

  public void showLocation(Coordinate location) {
    showTarget(location, false);
  }

  public void setTarget(Coordinate target, boolean show) {
    this.target = target;
    if (show) {
      showTarget(target, false);
    }
  }

  public Coordinate getTarget() {
    return target;
  }

  public void startWithSource(Coordinate location) {
    showTarget(location, false);
  }

  public void resetView() {
    hideMarkers = false;
    animation = null;
    mainCanvas.repaint();
  }

  public void enterMode() {
    hintController.requestHint(true);
  }

  public void onGpsFix() {
    lastFixTime = System.currentTimeMillis();
    hintController.shouldShowHint();
    hintController.refresh();
    mainCanvas.repaint();
  }

  public void onGpsError(Integer code) {
    messageText = LocationReporter.getLocaleString(code.intValue());
    mainCanvas.repaint();
  }

  public void onPhotoMapCellId() {
    LocationConnection.requestCells(locationReporter);
  }

  public void onLoginResult(boolean success) {
    lastSyncTime = System.currentTimeMillis();
    if (success) {
      stateController.resumeCurrentState();
    }
    mainCanvas.repaint();
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
    if (appState.getZoom().level < threshold) {
      appState.setZoom(ZoomLevel.ofLevel(threshold));
    }
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public byte getMode() {
    return mode;
  }

  public void refreshModel() {
    scheduler = AppState.getCurrent();
    navigation.refreshPanels(width, height);
    mainCanvas.repaint();
  }

  // ** screens and panels **

  public MapScreen getActiveScreen() {
    return activeScreen;
  }

  public void setActiveScreen(MapScreen screen) {
    activeScreen = screen;
    if (screen != null) {
      navigation.deactivateOthers(screen);
    }
  }

  /** The results view shows a result: it is the active panel, and "modify search" works on it. */
  public void attach(SearchResultsView view) {
    searchView = view;
    setActiveScreen(view);
    if (view.getModel() instanceof UiHelper) {
      // A modify-search form that sent this search closes as its result comes in.
      if (stateController.isStreetViewActive()) {
        stateController.resumeCurrentState();
      }
      stateController.startStreetView((UiHelper) view.getModel());
    }
  }

  public void detach(LayoutHost host) {
    if (route == host) {
      route = null;
    }
  }

  public void show() {
    stateController.updateCurrentState();
    mainCanvas.show();
  }

  public void showScreen() {
    mainCanvas.show();
    mainCanvas.repaint();
  }

  public void showDialog() {
    stateController.showOverlay();
  }

  /**
   * Shows a result that has its places; one without (another page of the shown search, copied at
   * its offset) is sent, and shown as it arrives.
   */
  public void showResult(UiHelper result, boolean updateMap) {
    if (!result.hasItems()) {
      sendSearch(result);
      return;
    }
    searchView.showResult(result, updateMap);
    setActiveScreen(searchView);
  }

  public void show(Route route, boolean updateMap) {
    this.route = route;
    navigation.directionsPanel.setModel(route);
    setActiveScreen(navigation.directionsPanel);
    if (updateMap && route.getLines() != null && route.getLines().length > 0) {
      moveTo(route.getLines()[0]);
    }
  }

  public void show(DateInputScreen request, boolean send) {
    if (send) {
      scheduler.dispatchRequest(request);
    }
  }

  public void showMessage(String message) {
    mainCanvas.showAlert(null, message, true, null, this);
  }

  public void showMessage(String title, String message, Boolean dismiss) {
    mainCanvas.showAlert(title, message, dismiss.booleanValue(), null, this);
  }

  public void onError(String message) {
    messageText = message;
    mainCanvas.repaint();
  }

  /** A map panel took a model: it becomes the active panel, and the others let theirs go. */
  public void acceptTermsFor(MapScreen panel) {
    setActiveScreen(panel);
  }

  // ** routes **

  /** The route sent and not yet taken in by checkRoute; showRoute whether it opens its screen. */
  private Route pendingRoute;
  private boolean showRoute;

  /** Sends the route request and shows the route once it is loaded. */
  public void startRoute(Route route, boolean show) {
    this.route = route;
    showRoute = show;
    route.replied = false;
    pendingRoute = route;
    scheduler.dispatchRequest(route);
  }

  /**
   * On a tick, once the route sent has its reply (a kind): a route with a leg, or with endpoint
   * alternatives (kind 3), goes to the route screen (overview, steps, line on the map); any other
   * reply takes the directions form back with its status.
   */
  private void checkRoute() {
    Route loaded = pendingRoute;
    // The kind is read only once the HTTP thread has read the whole reply to this send.
    if (loaded == null || !loaded.replied || loaded.kind == -1) {
      return;
    }
    pendingRoute = null;
    if (loaded.kind == 3 || loaded.legCount > 0) {
      // A transit route comes back on its overview (no leg chosen, -1): the step panel shows
      // one leg, so such a route goes to the overview even when it was not asked to show.
      if (showRoute || loaded.legIndex == -1) {
        stateController.addRouteEntry(loaded);
      } else {
        navigation.directionsPanel.onRouteChanged(loaded);
      }
    } else {
      stateController.getDirectionsState().updateStatus(loaded);
    }
    stateController.updateCurrentState();
    mainCanvas.repaint();
  }

  public Route getRoute() {
    return route;
  }

  /** Sends an arrival-time request for the route; show puts its status up when it returns. */
  public void requestEta(DirectionsData request, boolean show) {
    scheduler.dispatchRequest(request);
    if (show) {
      statusText = null;
    }
  }

  public void replaceEntry(Route route, boolean show) {
    startRoute(route, show);
  }

  public void beginDrag(Route route) {
    dragRoute = route;
  }

  public void endDrag(Route route) {
    if (dragRoute == route) {
      dragRoute = null;
      startRoute(route, false);
    }
  }

  public void routeBetween(FixedVector from, FixedVector to) {
    stateController.dispatchRouteEvent(from, to, null, null);
  }

  // ** search and links **

  /** Sends a search for the query near the map centre. */
  public void load(String query, int version, int flags, int size, Object extra, String source,
      LocationCommandHandler handler) {
    sendRequest(query, version, flags, size, extra, source, handler);
  }

  /**
   * Sends a search: version is the kind of search (2 a plain query, as the result's version),
   * flags how it was started (sent with it), size the viewport in tens of pixels or -1 for the
   * map's own; extra is the Codec or the TagSet of the place searched around, else the map
   * centre. A handler takes the place picked from the result instead of the map panels.
   */
  public void sendRequest(String query, int version, int flags, int size, Object extra,
      String source, LocationCommandHandler handler) {
    Codec viewport = extra instanceof Codec ? (Codec) extra : extra instanceof TagSet
        ? ((TagSet) extra).lookup(appState.getCenter()) : appState.codec;
    UiHelper request = new UiHelper(query, viewport, appState, size, version, flags, handler);
    request.tagSet = extra instanceof TagSet ? (TagSet) extra : appState.tagSet;
    sendSearch(request);
  }

  /** Sends the search; its reply goes to the map panels on the UI thread. */
  private void sendSearch(UiHelper request) {
    if (request.tagSet == null) {
      request.tagSet = appState.tagSet;
    }
    request.listener = new SearchReply(request);
    scheduler.dispatchRequest(request);
  }

  /** Told by the search's reader that the reply is in; hands it to the map panels. */
  private final class SearchReply extends Listener implements Runnable {
    private final UiHelper request;

    SearchReply(UiHelper request) {
      this.request = request;
    }

    public void refresh(boolean kindSix) {
      mainCanvas.runLater(this);
    }

    public void run() {
      navigation.handleResult(request, navigation);
      mainCanvas.repaint();
    }
  }

  public void sendQuery(String query, int intent) {
    sendRequest(query, -1, intent, -1, null, "o", null);
  }

  public void loadUrl(String url) {
    // The commands take what follows the scheme as their argument.
    if (!stateController.handleUrlCommand(url, url.substring(url.indexOf(':') + 1))) {
      host.openLink(url);
    }
  }

  /** Opens a tel: or http: link through the host. */
  public void setText(String url) {
    text = url;
    host.openLink(url);
  }

  public String getText() {
    return text;
  }

  /** A request a screen wants sent through the dispatcher. */
  public void dispatchDataRequest(Storable request) {
    scheduler.dispatchDataRequest(request);
  }

  /** Repaints when map tiles arrived. */
  public void onDataChanged() {
    mainCanvas.repaint();
  }
}
