package unnamed;

import com.google.googlenav.GoogleNav;

import java.util.Vector;

public final class ScreenManager {
  private final GoogleNav googleNav;
  private final GameCanvas gameCanvas;
  private final ActionBar actionBar;
  private final MapTileManager mapTileManager;
  private final AuthState authState;
  private final LocationReporter reporter;
  private final LocationReporter primaryReporter;
  private final String helpBaseUrl;
  private final boolean showWhatsNew;
  private final MapScreen mapScreen;
  private final ChatListPanel chatListPanel;
  private final DirectionStepsPanel directionStepsPanel;
  private ItemListPanel placeSearchPanel;
  private ItemListScreen itemListScreen;
  private GameScreen gameScreen;
  private SortPanel sortPanel;
  private WhatsNewScreen whatsNewScreen;
  private MessageScreen messageScreen;
  private SignInScreen signInScreen;
  private Player player;
  private UiComponent savedScreen;
  private MemoryQueryOption memoryQueryOption;
  private DirectionsWizard directionsWizard;
  private DirectionsNavigator directionsNavigator;
  public HelpView helpView;
  private LocationPromptScreen locationPromptScreen;
  private BrowserWidget browserWidget;
  private LoginPanel loginPanel;
  private SearchPage searchPage;
  private PhoneNumberInput phoneNumberInput;
  private FriendInviteScreen searchResultsScreen;
  private SelectionScreen selectionScreen;
  private ConfirmDialog confirmDialog;
  private DiagnosticsPanel diagnosticsPanel;
  private LocationSearch locationSearch;
  private PlaceInfoScreen itemMenuScreen;
  private MapOptionsScreen mapOptionsScreen;
  private DirectionsOptionsScreen routeActionScreen;
  public UiComponent lastScreen;
  public UiComponent activeScreen;

  public final int handleKey(KeyPress evt) {
    return activeScreen.handleEvent(evt);
  }

  public final int handleKeyRelease(KeyPress evt) {
    return activeScreen.handleKeyRelease(evt);
  }

  public final int handlePointer(PointerEvent event) {
    return activeScreen.pollEvent(event);
  }

  public final void startStreetView(Coordinate coord) {
    getRouteTask().setTarget(coord);
  }

  public final void startShare(PlayerSession listener) {
    getSharePanel().setListener(listener);
  }

  private void dispatchNavigation(DateFieldScreen route) {
    getNavTask().setRoute(route);
  }

  public final void pushStartTask(Directions req) {
    getNavTask().setRequestMode(req);
  }

  public final void pushPendingTask(Directions req) {
    getNavTask().showRequestStatus(req);
  }

  public final void pushStepTask(Directions req) {
    getStepTask().openWith(req);
  }

  public final void pushStepRequest(Directions req) {
    getStepTask().openReset(req);
  }

  public final void queueAndRun(Directions req) {
    getStreetTask().setRoute(req);
    if (!req.isRerouting() || req.rerouteRequested || req.rerouteState == 3) {
      getStreetTask().show();
    }
  }

  public final void selectActiveState() {
    activeScreen = (confirmDialog != null && confirmDialog.active ? confirmDialog
        : browserWidget != null && browserWidget.active ? browserWidget
            : helpView != null && helpView.active ? helpView
                : diagnosticsPanel != null && diagnosticsPanel.active ? diagnosticsPanel
                    : memoryQueryOption != null && memoryQueryOption.active ? memoryQueryOption
                        : searchPage != null && searchPage.active ? searchPage : directionsWizard != null
                      && directionsWizard.active ? directionsWizard : locationPromptScreen != null
                    && locationPromptScreen.active ? locationPromptScreen : loginPanel != null && loginPanel.active ? loginPanel
                      : directionsNavigator != null && directionsNavigator.active ? directionsNavigator
                          : placeSearchPanel != null && placeSearchPanel.active ? placeSearchPanel
                              : locationSearch != null && locationSearch.active ? locationSearch
                                  : itemMenuScreen != null && itemMenuScreen.active ? itemMenuScreen
                                      : mapOptionsScreen != null && mapOptionsScreen.active ? mapOptionsScreen
                                          : routeActionScreen != null && routeActionScreen.active ? routeActionScreen
                                              : itemListScreen != null && itemListScreen.active ? itemListScreen
                                                  : phoneNumberInput != null && phoneNumberInput.active ? phoneNumberInput
                                                      : player != null && player.active ? player : signInScreen != null
                                                          && signInScreen.active ? signInScreen
                                                          : searchResultsScreen != null && searchResultsScreen.active ? searchResultsScreen
                                                              : selectionScreen != null && selectionScreen.active ? selectionScreen
                                                                  : gameScreen != null && GameScreen.isActive() ? gameScreen
                                                                      : sortPanel != null && sortPanel.active ? sortPanel : whatsNewScreen != null
                                                                          && whatsNewScreen.active ? whatsNewScreen : messageScreen != null
                                                                          && messageScreen.active ? messageScreen : null);
  }

  public final boolean isRouteActive() {
    return gameScreen != null && GameScreen.isActive() && !gameScreen.isModal() ? true
        : directionsWizard != null && directionsWizard.active && (directionsWizard.state == 1 || directionsWizard.state == 2) ? true
            : searchPage != null && searchPage.active;
  }

  public final boolean isDirStateActive() {
    return activeScreen != null && helpView != null && activeScreen == helpView;
  }

  public final boolean isEditActive() {
    return activeScreen != null && activeScreen == locationSearch;
  }

  public final boolean hasActiveState() {
    return activeScreen != null && activeScreen.isModal();
  }

  public final boolean isActiveStateReady() {
    return activeScreen == null || !activeScreen.isBusy();
  }

  public final boolean canInterruptDir() {
    return !isDirStateActive() || !((HelpView) activeScreen).helpMode;
  }

  public final boolean isActiveStateBusy() {
    return activeScreen != null;
  }

  public final boolean isTravelMode(KeyPress evt) {
    return activeScreen != null && activeScreen.isInteractive()
        && (evt.targetCode == 6 || evt.keyChar == 42 || evt.sourceCode == 7 || evt.sourceCode == 8);
  }

  public final void forwardInput(GraphicsContext buffer) {
    if (activeScreen != null) {
      activeScreen.render(buffer);
    }
  }

  public final void cancelStreet() {
    if (directionsNavigator != null) {
      directionsNavigator.saveRoute();
    }
  }

  public final void cancelRoute() {
    if (gameScreen != null && isRouteActive()) {
      gameScreen.stopIfBusy();
    }
  }

  public final void saveActiveState() {
    savedScreen = activeScreen;
    if (savedScreen != null) {
      savedScreen.onFocusGained();
    }
  }

  public final void restoreSavedState() {
    if (savedScreen != null) {
      try {
        savedScreen.onFocusLost();
      } finally {
        savedScreen = null;
      }
    }
  }

  public final int runActiveTask() {
    if (confirmDialog != null && confirmDialog.active) {
      confirmDialog.hide();
      return 0;
    } else if (helpView != null && helpView.active) {
      Boolean result = helpView.consumeResult();
      int kind = 0;
      if (result == null) {
        if (diagnosticsPanel == null) {
          diagnosticsPanel = new DiagnosticsPanel(this, googleNav.getPlatformId(), LocationReporter.getInstance().getAppVersion(),
              mapTileManager);
        }
        diagnosticsPanel.show();
      } else if (result.booleanValue()) {
        kind = 2;
      } else {
        kind = 3;
      }
      helpView.hide();
      return kind;
    } else if (diagnosticsPanel != null && diagnosticsPanel.active) {
      diagnosticsPanel.hide();
      return 0;
    } else if (memoryQueryOption != null && memoryQueryOption.active) {
      if (!memoryQueryOption.isSucceeded()) {
        mapScreen.searchPlaces(memoryQueryOption.getLastValue(), 2, 0, memoryQueryOption.getValueLimit(), null, memoryQueryOption.tag,
            null);
        memoryQueryOption.hide();
        return 1;
      } else {
        sendReport();
        memoryQueryOption.hide();
        return 0;
      }
    } else if (directionsWizard != null && directionsWizard.active) {
      mapScreen.setDirections(directionsWizard.createRequest(), true);
      directionsWizard.hide();
      return 1;
    } else if (locationPromptScreen != null && locationPromptScreen.active) {
      locationPromptScreen.submit();
      locationPromptScreen.hide();
      return 0;
    } else if (loginPanel != null && loginPanel.active) {
      loginPanel.hide();
      return 0;
    } else if (directionsNavigator != null && directionsNavigator.active) {
      directionsNavigator.hide();
      if (directionsNavigator.state == 5) {
        return 12;
      } else {
        if (!directionsNavigator.isWaiting()) {
          if (directionsNavigator.state == 0) {
            getNavTask().setRouteAndMode(directionsNavigator.route.getEndpoints(), 2);
          }
        } else {
          mapScreen.setDirections(directionsNavigator.route, true);
        }
      }
    }
    if (routeActionScreen != null && routeActionScreen.active) {
      routeActionScreen.hide();
      if (routeActionScreen.state == 1) {
        return 13;
      } else if (routeActionScreen.state == 2) {
        return 14;
      } else {
        if (routeActionScreen.state == 3) {
          mapScreen.setDirections(routeActionScreen.directions, true);
        } else if (routeActionScreen.state == 4) {
          mapScreen.setDirections(routeActionScreen.directions, false);
        }
      }
    }
    if (locationSearch != null && locationSearch.active) {
      if (!locationSearch.manualEntry) {
        mapScreen.searchPlaces(locationSearch.getTitle(), locationSearch.state, 1, -1, locationSearch.uiHelper.authResult, "o", null);
        return 0;
      } else {
        return 6;
      }
    } else if (itemMenuScreen != null && itemMenuScreen.active) {
      itemMenuScreen.hide();
      return 0;
    } else if (mapOptionsScreen != null && mapOptionsScreen.active) {
      mapOptionsScreen.hide();
      return 0;
    } else if (routeActionScreen != null && routeActionScreen.active) {
      routeActionScreen.hide();
      return 0;
    } else if (placeSearchPanel != null && placeSearchPanel.active) {
      placeSearchPanel.hide();
      primaryReporter.setTargetUrl(placeSearchPanel.output, 2);
      if (!placeSearchPanel.isDone()) {
        return 5;
      } else {
        return 18;
      }
    } else if (itemListScreen != null && itemListScreen.active) {
      itemListScreen.hide();
      return 0;
    } else if (phoneNumberInput != null && phoneNumberInput.active) {
      phoneNumberInput.hide();
      return 0;
    } else if (player != null && player.active) {
      player.hide();
      return 0;
    } else if (signInScreen != null && signInScreen.active) {
      signInScreen.hide();
      signInScreen = null;
      return 0;
    } else if (searchPage != null && searchPage.active) {
      searchPage.hide();
      return 0;
    } else if (searchResultsScreen != null && searchResultsScreen.active) {
      searchResultsScreen.hide();
      return 0;
    } else if (selectionScreen != null && selectionScreen.active) {
      selectionScreen.hide();
      int kind = 0;
      switch (selectionScreen.chosenOption) {
      case 4:
        setReportText("c");
        kind = 0;
        break;
      case 3:
        kind = 9;
        break;
      case 2:
        kind = 8;
        break;
      case 1:
        kind = 7;
        break;
      case 5:
        kind = 11;
        break;
      case 6:
        kind = 15;
        break;
      }
      return kind;
    } else {
      if (gameScreen != null && GameScreen.isActive()) {
        gameScreen.hide();
      }
      if (sortPanel != null && sortPanel.active) {
        sortPanel.hide();
      }
      if (whatsNewScreen != null && whatsNewScreen.active) {
        whatsNewScreen.hide();
        return 0;
      }
    }
    return 0;
  }

  public final boolean handleEvent(Mode type, WireMessage message) {
    if (type.equals(ActionBar.locationOption)) {
      setReportText("m");
      return true;
    } else if (type.equals(ActionBar.placeOption)) {
      getNavTask().setPlaceRoute(message);
      return true;
    } else if (type.equals(ActionBar.satelliteOption)) {
      getStatusPanel().show();
      return true;
    } else if (type.equals(ActionBar.starOption)) {
      getPlaceSearch().showDefaultMode();
      return true;
    } else if (type.equals(ActionBar.termsOption) || type.equals(ActionBar.termsAcceptedOption)) {
      if (!AuthState.hasActiveAuth()) {
        if (!NavigationController.hasAcceptedTerms()) {
          if (locationPromptScreen == null) {
            locationPromptScreen = new LocationPromptScreen(this, authState, gameCanvas,
                LocationReporter.getInstance().getSecondary());
          }
          locationPromptScreen.show();
          return true;
        } else {
          if (!chatListPanel.hasModel()) {
            // Not shown yet: the panel takes the friends list it has or the one to come.
            chatListPanel.requestDirections();
          }
          chatListPanel.requestList();
          chatListPanel.refreshAll();
          chatListPanel.startBrowsing();
        }
      }
      return true;
    } else if (type.equals(ActionBar.trafficOption)) {
      Object[] data = new Object[0];
      int length = data.length;
      return false;
    }
    return false;
  }

  public final boolean loadUrl(String action, String param) {
    DateFieldScreen route = null;
    boolean fromDir = action.startsWith("dirfrom:");
    boolean toDir = action.startsWith("dirto:");
    if (fromDir || toDir) {
      String request = action;
      Waypoint waypoint = null;
      int pos = request.indexOf(':');
      String data = request.substring(pos + 1);
      if (data.indexOf(3) != -1) {
        String[] params = TextUtil.split(data, '\u0003');
        String label = null;
        if (params.length > 2) {
          label = params[2];
        }
        boolean top = false;
        if (params.length > 3 && "1".equals(params[3])) {
          top = true;
        }
        String additional = null;
        if (params.length > 4 && !TextUtil.isEmpty(params[4])) {
          additional = params[4];
        }
        if (top) {
          waypoint = Waypoint.fromPlace(new Place(Coordinate.parse(params[0]), label, (byte) 0));
        } else {
          waypoint = Waypoint.ofFull(params[1], Coordinate.parse(params[0]), null, label, additional);
        }
      } else {
        String query = request.substring(pos + 1);
        waypoint = Waypoint.ofQueryAndCoordinates(query, null);
      }
      if (!toDir) {
        route = new DateFieldScreen(waypoint, null);
      } else {
        route = new DateFieldScreen(null, waypoint);
      }
    }
    if (route != null) {
      getNavTask().setRoute(route);
      return true;
    } else {
      if (action.startsWith("nearby:")) {
        setReportText("o");
        return true;
      } else if (action.startsWith("sendsms:")) {
        getSendTask().setCredentials(param);
        getSendTask().show();
        return true;
      } else if (action.startsWith("search:")) {
        loadPath(param, 2, 0);
        return true;
      } else if (action.startsWith("kmlload:")) {
        loadPath(param, 2, 3);
        return true;
      } else if (action.startsWith("modifysearch:")) {
        int edit = Integer.parseInt(param);
        setEditMode((byte) edit);
        return true;
      } else if (action.startsWith("gmm:")) {
        handleUrlAction(action);
        return true;
      } else if (action.startsWith("streetview_latlon:")) {
        Coordinate coord = Coordinate.parse(param);
        startStreetView(coord);
        return true;
      } else if (action.startsWith("streetview_panoid:")) {
        String[] params = TextUtil.split(param, '\u0003');
        if (params.length >= 2) {
          String panoId = params[0];
          Coordinate dest = Coordinate.parse(params[1]);
          getRouteTask().setNamedTarget(panoId, dest);
          return true;
        } else {
          return false;
        }
      } else if (action.startsWith("streetview_directionstep:")) {
        String[] params = TextUtil.split(param, '\u0003');
        int stepForward = params.length - 1;
        if (stepForward >= 1) {
          int initialStepIdx = Integer.parseInt(params[0]);
          NavController[] rts = new NavController[stepForward];
          for (int i = 0; i < stepForward; i++) {
            String s = params[i + 1];
            if (!TextUtil.isEmpty(s)) {
              rts[i] = NavController.fromString(s);
            }
          }
          getRouteTask().setEntries(initialStepIdx, rts);
          return true;
        } else {
          return false;
        }
      }
      return false;
    }
  }

  public final void startRouteBetween(Place start, Place end, NavController controller, WireMessage message) {
    int startKind = start.kind;
    int endKind = end.kind;
    DateFieldScreen route = new DateFieldScreen();
    // a point of kind 4 is not used as an endpoint
    if (startKind == 4) {
      if (endKind != 4) {
        route.droppedBuilding = Waypoint.fromPlace(end);
      }
    } else {
      route.droppedNode = Waypoint.fromPlace(start);
      if (endKind != 4) {
        route.droppedBuilding = Waypoint.fromPlace(end);
      }
    }
    route.wireMessage = message;
    dispatchNavigation(route);
  }

  public final void showSearchResults(Vector results, PlayerSession listener) {
    if (searchResultsScreen == null) {
      searchResultsScreen = new FriendInviteScreen(this, gameCanvas);
    }
    searchResultsScreen.open(results, listener);
  }

  public final void startPhoneInput(PlayerSession listener) {
    if (phoneNumberInput == null) {
      phoneNumberInput = new PhoneNumberInput(this, gameCanvas);
    }
    phoneNumberInput.setListener(listener);
  }

  public final void showItemMenu(Directions req) {
    if (itemMenuScreen == null) {
      itemMenuScreen = new PlaceInfoScreen(this, mapScreen);
    }
    itemMenuScreen.setItemList(req);
  }

  public final void startSignIn(NavigationController controller) {
    if (signInScreen == null) {
      signInScreen = new SignInScreen(this, gameCanvas);
    }
    signInScreen.setListener(controller);
  }

  public final void showConfirm(String first, String second, String third, String fourth, PlayerSession listener) {
    if (confirmDialog == null) {
      confirmDialog = new ConfirmDialog(this, gameCanvas);
    }
    confirmDialog.setup(first, second, third, fourth, listener);
  }

  public final void showSelection() {
    if (selectionScreen == null) {
      selectionScreen = new SelectionScreen(this, mapTileManager);
    }
    selectionScreen.show();
  }

  public final DirectionsOptionsScreen getStepTask() {
    if (routeActionScreen == null) {
      routeActionScreen = new DirectionsOptionsScreen(this, gameCanvas);
    }
    return routeActionScreen;
  }

  public final ItemListScreen getSharePanel() {
    if (itemListScreen == null) {
      itemListScreen = new ItemListScreen(this, gameCanvas);
    }
    return itemListScreen;
  }

  public final MapOptionsScreen getMapOptionsScreen() {
    if (mapOptionsScreen == null) {
      mapOptionsScreen = new MapOptionsScreen(this, mapScreen);
    }
    return mapOptionsScreen;
  }

  private BrowserWidget getBrowser() {
    if (browserWidget == null) {
      browserWidget = new BrowserWidget(this, gameCanvas, mapScreen);
    }
    return browserWidget;
  }

  public final MemoryQueryOption getMemoryQuery() {
    if (memoryQueryOption == null) {
      memoryQueryOption = new MemoryQueryOption(this, gameCanvas, actionBar);
    }
    return memoryQueryOption;
  }

  private HelpView getStatusPanel() {
    if (helpView == null) {
      helpView = new HelpView(this, helpBaseUrl, reporter);
    }
    return helpView;
  }

  private LoginPanel getSendTask() {
    if (loginPanel == null) {
      loginPanel = new LoginPanel(this, gameCanvas, LocationReporter.getInstance().getSecondary());
    }
    return loginPanel;
  }

  public final void showSortPanel() {
    if (sortPanel == null) {
      sortPanel = new SortPanel(this, primaryReporter, LocationReporter.getInstance().getSecondary());
    }
    sortPanel.show();
  }

  public final void showMessageScreen() {
    if (messageScreen == null) {
      messageScreen = new MessageScreen(this);
    }
    messageScreen.show();
  }

  public final ItemListPanel getPlaceSearch() {
    if (placeSearchPanel == null) {
      placeSearchPanel = new ItemListPanel(this);
    }
    return placeSearchPanel;
  }

  public final void showWhatsNewScreen() {
    if (WhatsNewScreen.shouldShowWhatsNew()) {
      if (whatsNewScreen == null) {
        whatsNewScreen = new WhatsNewScreen(this);
      }
      whatsNewScreen.show();
    }
  }

  public final void showStartScreen() {
    if (showWhatsNew) {
      showWhatsNewScreen();
    } else {
      EventLogger.logEventWithText((short) 10, "i");
      getStatusPanel().enableHelpMode();
      getStatusPanel().show();
    }
  }

  private GameScreen getRouteTask() {
    if (gameScreen == null) {
      gameScreen = new GameScreen(this, gameCanvas, mapTileManager, primaryReporter, mapScreen);
    }
    return gameScreen;
  }

  public final DirectionsNavigator getStreetTask() {
    if (directionsNavigator == null) {
      directionsNavigator = new DirectionsNavigator(this, directionStepsPanel, primaryReporter, mapScreen);
    }
    return directionsNavigator;
  }

  public final DirectionsWizard getNavTask() {
    if (directionsWizard == null) {
      directionsWizard = new DirectionsWizard(this, mapTileManager, reporter, gameCanvas, primaryReporter, actionBar,
          DirectionsWizard.availableModeFlags());
    }
    return directionsWizard;
  }

  public final void openEntry(ListEntry entry) {
    if (!(entry instanceof RecordItem)) {
      if (!(entry instanceof DataRecord)) {
        getNavTask().setRouteAndMode(((DirectionsResponse) entry).getEndpoints(), 1);
      } else {
        getNavTask().setRouteAndMode(((DataRecord) entry).getEndpoints(), 4);
      }
    } else {
      getStreetTask().show();
    }
  }

  public final void startPlayer(PlayerSession listener) {
    if (player == null) {
      player = new Player(this);
    }
    player.setListener(listener);
  }

  public final void closeActiveScreen() {
    UiComponent screen = activeScreen;
    if (screen != null) {
      if (memoryQueryOption != null && memoryQueryOption.active) {
        sendReport();
      }
      screen.hide();
    }
  }

  public final void refreshActiveScreen() {
    UiComponent screen = activeScreen;
    if (screen != null) {
      screen.onRefresh();
    }
  }

  public final void resumeLastRoute() {
    Directions last = DirectionsNavigator.loadRoute(UIHelper.getInstance().inputSource);
    if (last != null) {
      mapScreen.setDirections(last, last instanceof DirectionsResponse);
    }
  }

  public final void handleStarKey(KeyPress evt) {
    if (evt.getChar() == '*' && !getPlaceSearch().active) {
      getPlaceSearch().showDefaultMode();
    }
  }

  // logs the report text of the memory query
  private void sendReport() {
    if (memoryQueryOption != null) {
      EventLogger.recordEvent((short) 2, "",
          EventLogger.joinPipeDelimited(new String[]{"q=", "t=",
          new StringBuffer("s=").append(memoryQueryOption.tag).toString(), "c=c"}));
    }
  }

  public final void cancelPlaceSearch() {
    getPlaceSearch().hide();
  }

  public final Vector getModes() {
    return actionBar.getVisibleOptions();
  }

  public final byte getEditMode() {
    return locationSearch.cursorKind;
  }

  public final boolean isLastScreenNavigator() {
    return lastScreen instanceof DirectionsNavigator;
  }

  public final void search(String data, int key, int canOpen, ListenerAdapter callback) {
    mapScreen.searchPlaces(data, key, canOpen, -1, null, "o", callback);
  }

  public final void startLayer(PlayerSession player, PlayerSession listener, String text) {
    searchPage = new SearchPage(this, gameCanvas, primaryReporter, mapTileManager, reporter, actionBar);
    searchPage.setup(SearchPage.getPageId(), listener, text, player);
  }

  public final void startShareTask(Waypoint from, Waypoint to, WireMessage message) {
    dispatchNavigation(new DateFieldScreen(from, to, message));
  }

  private void loadPath(String data, int key, int canOpen) {
    mapScreen.searchPlaces(data, key, canOpen, -1, null, "o", null);
  }

  public final void setEditMode(byte type) {
    locationSearch.cursorKind = type;
    locationSearch.show();
  }

  public final void handleUrlAction(String param) {
    getBrowser().show();
    getBrowser().openUrl(param);
  }

  public final void setReportText(String text) {
    getMemoryQuery().tag = text;
    getMemoryQuery().show();
  }

  public final void openHelp(String page) {
    getStatusPanel().show();
    getStatusPanel().openPage(page, true);
  }

  public final void createLocationSearch(UIHelper uiHelper) {
    locationSearch = new LocationSearch(this, uiHelper);
  }

  public ScreenManager(GameCanvas gameCanvas, ActionBar actionBar, AuthState authState, MapTileManager mapTileManager,
      LocationReporter primaryReporter, LocationReporter reporter, GoogleNav googleNav, String helpBaseUrl,
      DirectionStepsPanel directionStepsPanel, boolean showWhatsNew, ChatListPanel chatListPanel, MapScreen mapScreen) {
    this.actionBar = actionBar;
    this.chatListPanel = chatListPanel;
    this.mapScreen = mapScreen;
    this.reporter = reporter;
    this.directionStepsPanel = directionStepsPanel;
    this.primaryReporter = primaryReporter;
    this.gameCanvas = gameCanvas;
    this.mapTileManager = mapTileManager;
    this.googleNav = googleNav;
    this.authState = authState;
    this.helpBaseUrl = helpBaseUrl;
    this.showWhatsNew = showWhatsNew;
    if (chatListPanel != null) {
      chatListPanel.navController = this;
    }
  }


  /** The signed-in account changed: the route state is cleared and the open screen redrawn. */
  public final void onAccountChanged(AuthManager previous, AuthManager current, NavController routes, WireMessage place) {
    routes.clearFields();
    refreshActiveScreen();
  }
}
