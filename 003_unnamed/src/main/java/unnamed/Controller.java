package unnamed;

import com.google.googlenav.GoogleNav;

/**
 * The main map controller: owns the map panels, the menu and the screen stack, paints the map
 * view, routes keys and pointer events, dispatches menu commands and follows the app life cycle.
 */
public final class Controller implements Listener2, Runnable {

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
  public String statusText;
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
    navigation = new NavigationView(this, itemListMenu, appState, locationReporter, listener,
        dialogReporter, listener, mainCanvas, hintController);
    searchView = navigation.searchView;
    stateController = new StateController(mainCanvas, itemListMenu, new SessionManager(),
        appState, dialogReporter, locationReporter, host, caps, navigation.directionsPanel,
        isTermsAccepted(), navigation.historyPanel, this);
    restoreView();
    started = true;
    new Thread(new Ticker()).start();
  }

  /** Pause between two ticks of the current screen. */
  private static final int TICK_MS = 250;

  /**
   * Ticks the current screen on the UI thread while the app runs and repaints it, so what
   * arrives from the server (pages, images) and what animates shows without a key press.
   */
  private final class Ticker implements Runnable {
    private boolean onUiThread;

    public void run() {
      if (onUiThread) {
        Screen screen = stateController.currentScreen;
        if (screen != null) {
          screen.tick(isShowing());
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
        if (!paused && stateController.hasCurrentState()) {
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
    if (navigation != null) {
      if (!hideMarkers) {
        navigation.paintPanels(g);
      }
      navigation.paintActive(g);
    }
    if (hintController != null) {
      hintController.drawAccuracy(g);
      hintController.drawHint(g);
    }
    if (statusText != null) {
      g.setColor2(0xff000000);
      g.drawText(statusText, 2, 2);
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
    if (stateController.hasCurrentState()) {
      screenResult(stateController.keyPressed(asScreenKey(key)));
    } else if (!itemListMenu.handleKey(key)) {
      dispatchKey(key);
    }
    mainCanvas.repaint();
  }

  /**
   * A soft key goes to a screen as back (8) when the screen shows its close command there (the
   * left one, 5, also for a back command); other keys go as they are.
   */
  private KeyPress asScreenKey(KeyPress key) {
    if (key.keyCode != 5 && key.keyCode != 6) {
      return key;
    }
    Screen screen = stateController.currentScreen;
    Tag tag = key.keyCode == 5 ? screen.getStyle() : screen.getOverlayStyle();
    if (tag != null && (tag == StyleTable.STYLE_DEFAULT
        || key.keyCode == 5 && tag.index == Tag.KIND_TWO)) {
      return new KeyPress(key.startKey, key.keyChar, 8, key.repeated);
    }
    return key;
  }

  /**
   * A screen answers 1 when it is done and 2 when it is left from its root; the screen stack then
   * closes it and names the follow-up: 2 the terms were accepted, 3 they were declined.
   */
  private void screenResult(int code) {
    if (code != 1 && code != 2) {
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
        itemListMenu.toggleOptionalItem();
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
    mainCanvas.repaint();
  }

  private void pan(int dx, int dy) {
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
      appState.setSatellite(!appState.hasImage());
      itemListMenu.refreshSecondRow();
    } else if (tag == ItemListMenu.itemTrafficFirst || tag == ItemListMenu.itemTrafficSecond) {
      trafficVisible = !trafficVisible;
      itemListMenu.refreshThirdRow();
    } else if (tag == ItemListMenu.itemRefresh) {
      refreshModel();
    } else if (tag == ItemListMenu.itemMapView || tag == ItemListMenu.itemMapMode) {
      stateController.startLocationTracking();
    } else if (tag == ItemListMenu.itemOptional) {
      showTarget(locationReporter.getLocation(), true);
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
    timerQueued = false;
    onTimer();
  }

  /** Advances an animation by one step and repaints. */
  public void onTimer() {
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
    hintController.refresh();
    mainCanvas.repaint();
  }

  public void onGpsError(Integer code) {
    statusText = LocationReporter.getLocaleString(code.intValue());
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

  public void attach(SearchResultsView view) {
    searchView = view;
    setActiveScreen(view);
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

  public void showResult(UiHelper result, boolean updateMap) {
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
    statusText = message;
    mainCanvas.repaint();
  }

  public void acceptTermsFor(MapScreen panel) {
    activeScreen = panel;
    stateController.startTextInput(panel);
  }

  // ** routes **

  /** Sends the route request and shows the route once it is loaded. */
  public void startRoute(Route route, boolean show) {
    this.route = route;
    scheduler.dispatchRequest(route);
    if (show) {
      show(route, true);
    }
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
  public void load(String query, int city, int intent, int index, Object extra, String source,
      LocationCommandHandler handler) {
    sendRequest(query, city, intent, index, extra, source, handler);
  }

  public void sendRequest(String query, int city, int intent, int index, Object extra,
      String source, LocationCommandHandler handler) {
    Codec viewport = extra instanceof TagSet ? ((TagSet) extra).lookup(appState.getCenter())
        : appState.codec;
    UiHelper request = new UiHelper(query, viewport, appState, city, intent, index, handler);
    scheduler.dispatchRequest(request);
    stateController.requestLoad(query, city, intent, handler);
  }

  public void sendQuery(String query, int intent) {
    sendRequest(query, -1, intent, -1, null, "o", null);
  }

  public void loadUrl(String url) {
    if (!stateController.handleUrlCommand(url, null)) {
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
