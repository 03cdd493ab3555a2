package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.IOException;

/**
 * Main map screen. Holds the search results, location browser, overlay,
 * directions and layers panels, as well as the splash screen and the
 * scrolling viewport state.
 */
public final class MapCanvas implements ServerRequest, ActionHandler {

  /** Font used for the version string and the scrolling banner text. */
  private TextPainter versionFont;

  /** Direction id for scrolling up. */
  private int navDirection;

  /** Command that opens the pending login search in the browser. */
  private MenuCommand loadTask;

  /** Command that goes back. */
  private MenuCommand altTask;

  private MainCanvas display;
  private ProgressBar progressBar;
  private TextPainter titleFont;

  private AppConfig appConfig;

  /** Camera used to position the map. */
  private TileMapController camera;

  /** The start point. */
  public Item startPoint;

  public GoogleNav gnav;

  /** Results list panel. */
  public SearchResultsPanel resultsList;

  /** Bounds of the whole scrollable area. */
  public Rect worldBounds;

  /** Bounds of the visible area. */
  public Rect viewBounds;

  public Engine commandListener;

  /** Location browser. */
  public LocationBrowser locationBrowser;

  /** Overlay above location browser but below results list. */
  public LocationHistoryScreen overlay;

  /**
   * The destination {@link Item}.
   */
  public Item destination;

  /**
   * The via {@link Item}.
   */
  public Item via;

  /** Driving directions panel. */
  public DirectionStepsView trafficUi;

  private static int LOGO_MARGIN = 10;

  /** The logo text. */
  private ImageWrapper logoText;

  /**
   * Direction id for scrolling left; for the banner, the width of one
   * copy of the scrolled text.
   */
  private int keyFlag;

  /** Start address of a route waiting for sign-in. */
  private EmptyTile pendingSearch;

  /** End address of a route waiting for sign-in. */
  private EmptyTile pendingSearchQuery;

  /** Query waiting for sign-in. */
  private String pendingLoginSearch;

  /** Deadline of the pending request; 0 if there is none. */
  private long pendingLoginSearchExpiration;

  public byte[] routeData;

  /** Label for the start address. */
  public String startLabel;

  public ImageWrapper logoIcon;

  /** Label for the destination; also the version string of the splash screen. */
  public String label;

  /** Scroll amount in percent of the visible size; for the banner, the period in ms. */
  public int scrollSpeed;

  public ImageWrapper footerImage;

  /** Direction id for scrolling down; also the banner color and the update state. */
  public int updateAppData;

  /** Layers panel. */
  public LayersScreen layersUI;

  /** Direction id for scrolling right; also the banner width and the init stage. */
  public int resetHistory;

  /** Text shown in splash screen for debugging/testing. */
  public String statusText;

  private static void rememberLocation(EmptyTile query) {
    RecentItemStore historyStore =
        RecentItemStore.get("locationMemory");
    String address = query.query;
    if (address != null) {
      Waypoint locationInfo =
          Waypoint.fromQuery(query.query);
      historyStore.add(locationInfo);
    }
  }

  private static void rememberAddress(Checker searchResult) {
    RecentItemStore historyStore =
        RecentItemStore.get("locationMemory");
    Waypoint locationInfo = Waypoint.fromReaderFull(searchResult);
    historyStore.add(locationInfo);
  }

  private static void rememberQuery(EmptyTile query) {
    RecentStringStore memory = RecentStringStore.get("queryMemory");
    String address = query.query;
    if (address != null) {
      memory.add(address);
    }
  }

  /**
   * Starts a search, depending on the kind of the address.
   * @param userInput the query string
   * @param address the address to search around.
   * @param x the map x to center on, or 0.
   * @param y the map y to center on, or 0.
   */
  public void startQuery(String userInput, EmptyTile address, int x, int y) {

    // Remember the query for later, regardless of whether search resolves.
    rememberQuery(address);

    pendingLoginSearch = null;

    RecentStringStore.get("queryMemory").add(userInput);

    if (x != 0 || y != 0) {
      // Caller provided a center.  Reposition the map.
      camera.paintAt(x, y);
    }
    switch (address.kind) {
      case 0: {
        userInput = userInput + " loc: " + address.query;

        rememberQuery(address);
        break;
      }
      case 1: {
        // The address corresponds to a specific point.
        commandListener.showItem(address.point);
        break;
      }
      case 2: {
        // Need to get the current location.

      if (!appConfig.hasConnection()) {
          commandListener.showStatus(AppConfig.getString(329), 2);
          break;
        }

        if (!appConfig.isSignedIn()) {
          // User is not logged in.  Store the query for later,
          // when we are logged in.
          pendingLoginSearch = userInput;
          pendingLoginSearchExpiration =
              System.currentTimeMillis() + 12000L;
          commandListener.showStatus(
              AppConfig.getString(579), 2);
          break;
        } else {
          // Center the map on the current location.
          camera.setCenter(appConfig.getCurrentItem());
          break;
        }
      }

      default: {
        break;
      }
    }

    if (pendingLoginSearch == null) {
      // pendingLoginSearch is non null if the request waits for sign-in.
      showMessage(userInput, 2);
    }
  }

  /**
   * Starts a search whose result is added as a labelled entry.
   * @return false if the address kind is not supported or there is no
   *     connection; true otherwise.
   */
  public boolean startLabeledSearch(EmptyTile address, String startLabel,
      String label, String statusText, int x, int y) {
    if (x != 0 || y != 0) {
      camera.paintAt(x, y);
    }
    Item point;
    switch (address.kind) {
      case 0:
        this.startLabel = startLabel;
        this.label = label;
        this.statusText = statusText;
        showMessage(address.query, 1);
        return true;
      case 1:
        point = address.point;
        break;
      case 2:
        if (!appConfig.hasConnection()) {
          return false;
        }
        if (!appConfig.isSignedIn()) {
          // Keep the labels until the user is signed in.
          this.startLabel = startLabel;
          this.label = label;
          this.statusText = statusText;
          pendingLoginSearchExpiration =
              System.currentTimeMillis() + 12000L;
          return true;
        }
        point = appConfig.getCurrentItem();
        break;
      case 3:
        point = camera.currentCenter();
        break;
      default:
        return false;
    }
    resultsList.addEntry(startLabel, label, null, statusText, point, x, y);
    clearLabels();
    return true;
  }

  /**
   * Handle the arrow keys.
   *
   * @param keycode The keycode corresponding to an arrow key.
   *
   * @return  True if the keypress resulted in a view change and a redraw is
   *          required; false otherwise.
   */
  public boolean handleKey(short keycode) {
    return resultsList.dispatchAction(keycode);
  }

  /**
   * Requests a route between the given addresses.
   *
   * @param startAddress  The starting address.
   * @param endAddress  The ending address.
   */
  public void showRoute(EmptyTile startAddress, EmptyTile endAddress) {
    boolean isPendingRoute = pendingSearch != null;

    clearPending();
    if (!isPendingRoute) {
      rememberLocation(startAddress);
      rememberLocation(endAddress);
    }

    if (!appConfig.hasConnection() ||
        (isPendingRoute && !appConfig.isSignedIn()) ) {
      if (startAddress.kind == 2) {
        startAddress = new EmptyTile(4, false);
      }
      if (endAddress.kind == 2) {
        endAddress = new EmptyTile(4, false);
      }
    }

    // If one of the endpoints is set to the current location, and if auth is
    // required, it is necessary to wait for auth.
    if (!appConfig.isSignedIn() &&
        (startAddress.kind == 2
         || endAddress.kind == 2)) {
      if (startAddress.kind == 2
          && endAddress.kind == 2) {
        // Both ends need the current location: send no request.
        return;
      }
      // Wait for sign-in.
      pendingSearch = startAddress;
      pendingSearchQuery = endAddress;
      pendingLoginSearchExpiration =
          System.currentTimeMillis() + 12000L;
      return;
    }

    if (startAddress.kind == 4
        || endAddress.kind == 4) {
      commandListener.startRoute(startAddress, endAddress);
      return;
    }

    // Put together location info and send the request.
    Waypoint start = toLocationRecord(startAddress);
    Waypoint end = toLocationRecord(endAddress);
    commandListener.dispatchTask(new DateInputForm(start, end),
                              true);
  }

  /**
   * Runs the pending request once the user is signed in or its deadline
   * has passed.
   * @return true if the pending request was handled.
   */
  public boolean checkDeadline() {
    if (pendingLoginSearchExpiration != 0 &&
        (appConfig.isSignedIn()
         || System.currentTimeMillis() > pendingLoginSearchExpiration)) {
      if (pendingLoginSearch != null) {
        if (appConfig.isSignedIn()) {
          camera.setCenter(appConfig.getCurrentItem());
        }
        showMessage(pendingLoginSearch, 2);
        return true;
      } else if (pendingSearch != null) {
        showRoute(pendingSearch, pendingSearchQuery);
      }
      return true;
    } else {
      return false;
    }
  }

  /** Returns whether a start label is set. */
  public boolean hasStartLabel() {
    return !TextUtil.isEmpty(startLabel);
  }

  /** Returns whether the given area intersects the view. */
  public boolean isVisible(int x, int y, int width, int height) {
    return ((y + height >= viewBounds.y)
        && (y <= viewBounds.getBottom())
        && (x + width >= viewBounds.x)
        && (x <= viewBounds.getRight()));
  }

  /** Returns whether the given rectangle intersects the view. */
  public boolean isVisible(Rect r) {
    return isVisible(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  private static int maxOfThree(int v1, int v2, int v3) {
    return Math.max(v1, Math.max(v2, v3));
  }

  private static int minOfThree(int v1, int v2, int v3) {
    return Math.min(v1, Math.min(v2, v3));
  }

  public void addAtStart(Directions source) {
    locationBrowser.setSource(source, 2);
  }

  /** Empties every map layer. */
  public void clear() {
    releaseLayersExcept(null);
  }

  /** True while some layer shows something. */
  public boolean hasLayers() {
    return getActiveLayer() != null;
  }

  /** Makes the layer the one in front: the others are emptied. */
  public void setHandler(NavigationHandler layer) {
    releaseLayersExcept(layer);
  }

  /** The screen size changed (to width x height): each layer lays out its buttons again. */
  public void setSize(int width, int height) {
    resultsList.layoutOverlays();
    locationBrowser.layoutOverlays();
    overlay.layoutOverlays();
    trafficUi.layoutOverlays();
    layersUI.layoutOverlays();
  }

  /** Shows the saved layers; false when there are none to show. */
  public boolean loadLayers() {
    layersUI.setRoot(TreeNode.sharedInstance());
    return layersUI.hasState();
  }

  /** The offer the map can show; see loadOffers. */
  public final OfferState offerState = new OfferState();

  /** Asks the server for the offer, which the engine opens once it arrived. */
  public void loadOffers(Engine engine) {
    offerState.request(engine);
  }

  /** Brings back the last search. */
  public void restoreSession() {
    resultsList.restoreSavedState();
  }

  /**
   * Whether leaving the app for a link of the type asks first (30 a call, 32 a web page): the
   * types listed in the app property ConfirmTypes, by default "30,32".
   */
  public boolean isEnabled(short type) {
    String types = AppConfig.getInstance().getAppProperty("ConfirmTypes");
    if (types == null) {
      types = "30,32";
    }
    return ("," + types + ",").indexOf("," + type + ",") >= 0;
  }

  /** The banner moves while it has a label and a speed. */
  public boolean update() {
    return label != null && scrollSpeed > 0;
  }

  /** Asks the engine to draw the banner again. */
  public void refresh() {
    commandListener.repaint();
  }

  public void addAtEnd(Directions source) {
    locationBrowser.setSource(source, 1);
  }

  public void addAtMiddle(Directions source) {
    locationBrowser.setSource(source, 3);
  }

  /**
   * Resets all panels.
   */
  public void resetLayers(int zl, int mt) {
    resultsList.resetView();

    overlay.resetView();
    trafficUi.resetView();
    layersUI.resetView();

    locationBrowser.resetView();
  }

  public void clearPending() {
    pendingLoginSearchExpiration = 0;
    pendingSearch = null;
    pendingSearchQuery = null;
    pendingLoginSearch = null;
  }

  /**
   * Convert an {@link EmptyTile} into a type that's understood by
   * {@link Waypoint}.
   * @param start
   * @return the equivalent waypoint, or null if invalid
   */
  public Waypoint toLocationRecord(EmptyTile start) {
    Waypoint locationRecord = null;
    switch (start.kind) {
      case 1:
        locationRecord =
            Waypoint.ofQueryAndCoordinates(start.query,
                                         start.point);
        break;

      case 2:
        locationRecord =
            Waypoint.fromPoint(
                appConfig.getCurrentItem());
        break;
      case 3:
        locationRecord =
            Waypoint.fromCoordinates(camera.currentCenter());
        break;
    }
    return locationRecord;
  }

  /**
   * Scrolls one step in the given direction.
   */
  public void goToPosition(int position) {

    adjustViewport(position, null);
  }

  public void adjustViewport(int position, Rect focusRect) {
    int minX;
    int maxX;
    Rect r;

    if (position == navDirection) {
      r = focusRect;
      int minY = (r != null) ? r.getY() : Integer.MIN_VALUE;
      minY = maxOfThree(minY,
          viewBounds.y - viewBounds.height + scaleToPixels(viewBounds.height),
          worldBounds.y);
      if (minY < viewBounds.y) {
        viewBounds.y = minY;
      }
    } else if (position == updateAppData) {
      r = focusRect;
      int maxY = (r != null) ? r.getBottom() : Integer.MAX_VALUE;
      maxY = minOfThree(maxY,
          viewBounds.getBottom() + viewBounds.height -
          scaleToPixels(viewBounds.height),
          worldBounds.getBottom());
      if (maxY > viewBounds.getBottom()) {
        viewBounds.y = maxY - viewBounds.height;
      }
    } else if (position == keyFlag) {
      r = focusRect;
      minX = (r == null)
          ? Integer.MIN_VALUE
          : r.getX();
      minX = maxOfThree(minX,
          viewBounds.x - viewBounds.width +
          scaleToPixels(viewBounds.width),
          worldBounds.x);
      if (minX < viewBounds.x) {
        viewBounds.x = minX;
      }
    } else if (position == resetHistory) {
      r = focusRect;
      maxX = (r == null)
          ? Integer.MAX_VALUE
          : r.getRight();
      maxX = minOfThree(maxX,
          viewBounds.getRight() + viewBounds.width -
          scaleToPixels(viewBounds.width),
          worldBounds.getRight());
      if (maxX > viewBounds.getRight()) {
        viewBounds.x = maxX - viewBounds.width;
      }
    } else {
      throw new RuntimeException("Unsupported direction: "
          + position);
    }
  }

  public boolean canMove(int position) {
    if (position == navDirection) {
      // Allow scroll only if we are at the top edge.
      if (viewBounds.y != worldBounds.y) {
        return false;
      }
    } else if (position == updateAppData) {
      // Allow scroll only if we are at the bottom edge.
      if (viewBounds.getBottom() < worldBounds.getBottom()) {
        return false;
      }
    } else if (position == resetHistory) {
      // Allow scroll only if we are at the right edge.
      if (viewBounds.getRight() < worldBounds.getRight()) {
        return false;
      }
    } else if (position == keyFlag) {
      // Allow scroll only if we are at the left edge.
      if (viewBounds.x != worldBounds.x) {
        return false;
      }
    } else {
      throw new RuntimeException("Unsupported direction: "
          + position);
    }
    return true;
  }

  /**
   * Checks whether a given frame lies entirely beyond the view in the
   * given direction.
   * @param r bounds for frame.
   * @param direction the direction id to check.
   */
  public boolean fitsDirection(Rect r, int direction) {
    if (direction == navDirection) {
      if (r.getBottom() < viewBounds.y) {
        return true;
      }
    } else if (direction == updateAppData) {
      if (r.getY() > viewBounds.getBottom()) {
        return true;
      }
    } else if (direction == keyFlag) {
      if (r.getRight() < viewBounds.x) {
        return true;
      }
    } else if (direction == resetHistory) {
      if (r.getX() > viewBounds.getRight()) {
        return true;
      }
    } else {
      throw new RuntimeException("Unsupported direction: "
          + direction);
    }
    return false;
  }

  /**
   * Keeps a specified area in view. If possible (if the specified size for
   * this particular dimension is <= visible size) the rectangle will be
   * entirely visible.  Otherwise, the top left will be visible.
   */
  public void keepInView(int x, int y, int w, int h) {
    // Remember whether anything was changed.
    boolean changed = false;

    int bottom = y + h;
    int right = x + w;

    // Make sure selected item is within view.
    if (viewBounds.height > h
        || viewBounds.y < y || viewBounds.getBottom() > bottom) {
      if (y >= viewBounds.y) {
        if (bottom > viewBounds.getBottom()) {
          viewBounds.y = Math.min(y, bottom - viewBounds.height);
          changed = true;
        }
      } else {
        // The item starts above the view.
        viewBounds.y = y;
        changed = true;
      }
    }

    // Make sure selected item is within view.
    if (viewBounds.width > w
        || viewBounds.x < x || viewBounds.getRight() > right) {
      if (x >= viewBounds.x) {
        if (right > viewBounds.getRight()) {
          viewBounds.x = Math.min(x, right - viewBounds.width);
          changed = true;
        }
      } else {
        // The item starts left of the view.
        viewBounds.x = x;
        changed = true;
      }
    }

    if (changed) {
      clampViewport();
    }
  }

  /** Keeps the given rectangle in view. */
  public void keepInView(Rect r) {
    keepInView(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  private void clampViewport() {
    // Get world boundaries.
    int left = worldBounds.x;
    int right = worldBounds.getRight();
    int top = worldBounds.y;
    int bottom = worldBounds.getBottom();

    // Prevent from scrolling beyond good boundaries.
    if (viewBounds.getRight() > right) {
      viewBounds.x = right - viewBounds.width;
    }
    if (viewBounds.x < left) {
      viewBounds.x = left;
    }
    if (viewBounds.getBottom() > bottom) {
      viewBounds.y = bottom - viewBounds.height;
    }
    if (viewBounds.y < top) {
      viewBounds.y = top;
    }
  }

  private int scaleToPixels(int delta) {
    return (delta * scrollSpeed) / 100;
  }

  /**
   * Sets the world bounds.
   */
  public void setViewport(int x, int y, int width, int height) {
    worldBounds.x = x;
    worldBounds.y = y;
    worldBounds.width = width;
    worldBounds.height = height;

    // Make sure the desired view fit within the world.
    clampViewport();
  }

  /**
   * Set viewfinder to exact amount panned.
   */
  public void setViewOrigin(int x, int y) {
    viewBounds.x = x;
    viewBounds.y = y;
  }

  /**
   * Updates the size of the view.
   * @param screenWidth the current screen width.
   * @param screenHeight the current screen height.
   * @return true if the size has changed.
   */
  public boolean setScale(int screenWidth, int screenHeight) {
    if (viewBounds.width != screenWidth ||
        viewBounds.height != screenHeight) {
      viewBounds.width = screenWidth;
      viewBounds.height = screenHeight;
      clampViewport();
      return true;
    }
    return false;
  }

  /**
   * Serializes the MapCanvasScreen to a string.
   * @param buffer a buffer to append to.
   */
  public void serialize(StringBuffer buffer) {
    char separator = '\u0004';

    // the start point
    buffer.append(startPoint.toString());

    // the start point label
    buffer.append(separator);
    buffer.append(TextUtil.encode(startLabel));

    // the destination point label
    buffer.append(separator);
    buffer.append(TextUtil.encode(label));

    // the status text
    buffer.append(separator);
    buffer.append(TextUtil.encode(statusText));

    // the via point
    buffer.append(separator);
    if (via != null) {
      buffer.append(via.toString());
    }

    // the destination point
    buffer.append(separator);
    if (destination != null) {
      buffer.append(destination.toString());
    }
  }

  /**
   * Creates an instance of this view from a string.
   * @param data the data string.
   * @return the deserialized MapCanvasScreen.
   */
  public static MapCanvas deserialize(String data) {
    char separator = '\u0004';
    String[] attrs = TextUtil.split(data, separator);

    int i = 0;
    Item startPoint = Item.parse(attrs[i++]);
    String startPointName = attrs.length > i ? attrs[i++] : "";
    String label = attrs.length > i ? attrs[i++] : "";
    String statusText = attrs.length > i ? attrs[i++] : "";
    Item via = attrs.length > i
        ? Item.parse(attrs[i++]) : null;
    Item destination = attrs.length > i
        ? Item.parse(attrs[i++]) : null;
    MapCanvas destinationView =
        new MapCanvas(startPoint, startPointName, label,
                            statusText, via, destination);
    return destinationView;
  }

  private void showMessage(String text, int memory) {
    commandListener.sendRequest(text,
      memory, 2, -1, null, "o", null);
  }

  private void startLayerLoad(PageFactory pg, int extras) {
    locationBrowser.setItems(pg, true, extras);
  }

  /**
   * Handles a page loaded for the given screen.
   */
  public void onRouteLoaded(PageFactory pg, MapCanvas screen) {
    if (pg.error == null) {
      if (pg.kind != 7) {
        resultsList.pushPage(pg);
      }
      if (pg.isSingleResult()) {
        startLayerLoad(pg, 0);
      } else if (pg.size() == 1 && screen.startLabel != null
          && screen.pendingLoginSearchExpiration == 0) {
        // A single result for a labelled search: add it as an entry.
        Checker res = (Checker) pg.getItemAt(0);
        String endLabel =
            TextUtil.isEmpty(screen.label)
            ? res.getName() : screen.label;
        String endDesc =
            TextUtil.isEmpty(screen.label)
            ? res.getSubtitle() : null;
        screen.resultsList.addEntry(screen.startLabel, endLabel, endDesc,
            screen.statusText, res.getCode(),
            0, 0);
      } else if (pg.size() > 0
          || pg.isPending()) {
        if (pg.kind != 7) {
          if (!pg.isPending()) {
            if (pg.isAmbiguous() && !pg.pending) {
              // Many items to choose from.
              startLayerLoad(pg, 0);
            } else {
              // Show the results.
              dispatchRoute(pg, true);
            }
          }
        } else {
          overlay.loadPage(pg, true);
        }
      }

      // If a location has been selected, remember it.
      if (pg.size() == 1 &&
          ((Checker) pg.getItemAt(0)).getKind() == 10) {
        rememberAddress((Checker) pg.getItemAt(0));
      }
      screen.clearLabels();
    } else {
      // Show error message.
      Object bad = pg.error;
      locationBrowser.loadItems(pg,
          bad, 4);
    }
  }

  private void dispatchRoute(PageFactory pg, boolean updateZoomLabel) {
    resultsList.showPage(pg, updateZoomLabel);
  }

  public void processState(Engine model) {
    switch (locationBrowser.mode) {
      case 0:
      {
        PageFactory pg = locationBrowser.getCurrentPage();
        pg.context = locationBrowser.getCurrentSource().context;

        if (pg.kind != 7) {
          resultsList.pushPage(pg);
        }
        String label = null;
        if (pg.isSingleResult()) {
          if (!TextUtil.isEmpty(pg.query)) {
            label = locationBrowser.getBottomY();
            model.sendRequest(label,
                pg.kind, 4, -1, pg.context,
                "o", null);
          } else {
            label = locationBrowser.getCenterX();
            Checker item = ((Checker) pg
                .getItemAt(locationBrowser.getCurrentPage().index));
            PageFactory singlePage =
                new PageFactory(new Checker[] {item},
                    pg.context.withTarget(item.getCode()), pg.mode, pg.extra);
            dispatchRoute(singlePage, true);
            rememberAddress(item);
          }
        } else if (pg.isAmbiguous()) {
          label = locationBrowser.getCenterX();
          resultsList.beginSession();
          model.sendRequest(label,
              pg.kind, 5, -1, pg.context,
              "o", null);
        }
        // Replace the page's query by the resolved one in the query memory.
        String query = pg.label;
        RecentStringStore store =
            RecentStringStore.get("queryMemory");
        store.remove(query);
        store.add(label);
        break;
      }
      case 1:
        model.openSelection(locationBrowser.selection, true);
        break;
    }
  }

  public boolean isReady() {
    // The version check waits for the next batch.
    return false;
  }

  public boolean isBroken() {
    return false;
  }

  public void handleCommand(TaskDispatcher task) {
    switch (locationBrowser.mode) {
      case 1:
        task.queueCr(locationBrowser.selection);
        break;
      case 0:
        if (!locationBrowser.hasRoutes()) {
          task.setRerouteKey("o");
        } else {
          dispatchRoute(locationBrowser.getCurrentPage(), true);
        }
        break;
      case 2:
      case 3:
        task.addCr(locationBrowser.selection);
        break;
    }
  }

  /**
   * Resets the selection in the results list.
   */
  public void stopRoute() {
    resultsList.resetSelection();
  }


  /** Clears the pending deadline. */
  public void resetQuery() {
    this.pendingLoginSearchExpiration = 0L;
  }

  public void refreshRoute() {
    resultsList.refresh();
  }

  public boolean canScrollRight() {
    return worldBounds.width > viewBounds.width;
  }

  public boolean canScrollDown() {
    return worldBounds.height > viewBounds.height;
  }

  /**
   * Creates a scrolling viewport. The arguments are the direction ids for
   * up, down, left and right.
   */
  public MapCanvas(int logoTop, int logoLeft, int off, int off1) {
    worldBounds = new Rect();
    viewBounds = new Rect();
    scrollSpeed = 25;
    navDirection = logoTop;
    updateAppData = logoLeft;
    keyFlag = off;
    resetHistory = off1;
  }

  /**
   * Creates a screen for a saved route.
   * @param startPointName the name of the starting point.
   * @param label the label for the destination.
   */
  public MapCanvas(Item startPoint, String startPointName,
                          String label, String statusText, Item via,
                          Item destination) {
    this.startPoint = startPoint;
    this.startLabel = startPointName;
    this.label = label;
    this.statusText = statusText;
    this.via = via;
    this.destination = destination;
  }

  /** Creates the screen with all its panels. */
  public MapCanvas(Engine commandListener, ToolBar sliderScreen,
      TileMapController camera, AppConfig appConfig,
      SyncSession associationScreen, final AppConfig mapConfig,
      SyncSession userInfoScreen, MenuCanvas prefsScreen,
      GpsMarker gpsController) {
    resultsList = new SearchResultsPanel(commandListener,
        camera, appConfig, associationScreen);
    locationBrowser = new LocationBrowser(commandListener, camera,
        appConfig, associationScreen);
    overlay = new LocationHistoryScreen(
        commandListener, sliderScreen, camera, appConfig, prefsScreen,
        associationScreen, mapConfig, userInfoScreen,
        gpsController);
    mapConfig.mainView = overlay;
    // The friends layer hears when the location reporter's sharing setting changes.
    mapConfig.viewListener = overlay;
    trafficUi = new DirectionStepsView(commandListener, camera,
        appConfig, associationScreen);
    layersUI = new LayersScreen(commandListener, camera, appConfig);
    layersUI.setRoot(TreeNode.sharedInstance());
  }

  public MapCanvas(AppConfig appConfig, TileMapController camera,
      SearchResultsPanel resultsList, Engine commandListener) {
    this.appConfig = appConfig;
    this.camera = camera;
    this.resultsList = resultsList;
    this.commandListener = commandListener;
  }

  /** Creates a scrolling text banner. */
  public MapCanvas(TextPainter versionFont, String label,
      int resetHistory, int updateAppData) {
    this.versionFont = versionFont;
    this.updateAppData = updateAppData;
    this.label = label;
    this.resetHistory = resetHistory;
    // One cycle takes 1/8 second per character, including the gap.
    scrollSpeed = (label.length() + "       ".length()) * 1000 / 8;
    keyFlag = versionFont.stringWidth(label)
        + versionFont.stringWidth("       ");
  }

  /** Creates the splash screen. */
  public MapCanvas(MainCanvas display) {
    statusText = "";
    label = "";
    this.display = display;
    titleFont = PaintFactory.blackPaint(false);
    versionFont = PaintFactory.createFont(1, true, -5592406);
    AppConfig config = AppConfig.getInstance();
    label = "v" + config.getVersion();
    try {
      logoIcon = config.getImageLoader().loadImage("/splash_screen_icon.png");
      logoText = config.getImageLoader().loadImage("/splash_screen_text.png");
    } catch (IOException e) {
      throw new RuntimeException(
          "/splash_screen_icon.png or /splash_screen_text.png");
    }
    int barHeight = titleFont.getFontHeight() / 3;
    progressBar = new ProgressBar(0, 0, 0, 0, titleFont, titleFont,
        logoText.getImageWidth(), barHeight, "");
    progressBar.style = 1;
    progressBar.setColors(-16777216, -16777216);
    EmptyTile buildInfo = EmptyTile.getInstance();
    if (buildInfo.isTestBuild()) {
      statusText = "TEST VERSION - DO NOT DISTRIBUTE";
    }
    if (buildInfo.hasFooterImage()) {
      footerImage = buildInfo.getFooterImage();
    }
  }

  public MapCanvas() {}

  public MapCanvas(GoogleNav nav, Engine commandListener) {
    this.gnav = nav;
    this.commandListener = commandListener;
    this.loadTask = MenuCommand
        .create(AppConfig.getString(571),
            MenuCommand.BACK, 1);
    this.altTask = MenuCommand
        .create(AppConfig.getString(43), MenuCommand.OK, 2);
  }

  public void handleAction(MenuCommand action, Object param) {
    if (action.equals(loadTask)) {
      try {
        gnav.openExternal(pendingLoginSearch);
        Thread.yield();
        commandListener.refresh();
      } catch (Exception e) {
        commandListener.canvas.showAlert(
            AppConfig.getString(318), AppConfig.getString(567),
            true, null, this);
      }
      return;
    }
    if (action.equals(altTask)) {
      commandListener.goBack();
    } else {
      commandListener.refresh();
    }
  }

  /**
   * Clears the labels.
   */
  public void clearLabels() {
    label = null;
    startLabel = null;
    statusText = null;
  }
  public void recordError(Exception e) {
    statusText = "Error: \n";
    statusText += e.getMessage();
    statusText += "\n";
    statusText += "Exception: \n";
    statusText += e.getClass().toString();
    statusText += "\n";
    statusText += "Init Stage: " + resetHistory;
  }

  public void showVersionBanner(Painter painter, int x, int y) {
    long currentTime = System.currentTimeMillis();
    if (pendingLoginSearchExpiration == 0L) {
      pendingLoginSearchExpiration = currentTime + 500L;
    }
    int colorOffset = 0;
    if (currentTime >= pendingLoginSearchExpiration) {
      colorOffset = (int) ((currentTime - pendingLoginSearchExpiration)
          % scrollSpeed);
    }
    colorOffset = keyFlag * colorOffset / scrollSpeed;
    painter.setColor(updateAppData);
    int currentScrollRegionX = painter.getClipX();
    int currentScrollRegionWidth = painter.getClipWidth();
    painter.setClip(x, painter.getClipY(),
        resetHistory, painter.getClipHeight());
    versionFont.drawStringTo(painter, label,
        x - colorOffset, y);
    versionFont.drawStringTo(painter, label,
        x + keyFlag - colorOffset, y);
    painter.setClip(currentScrollRegionX, painter.getClipY(),
        currentScrollRegionWidth, painter.getClipHeight());
  }

  public int getOrder() {
    return 4;
  }

  /** The version check (type 4): the platform id and the app version. */
  public void write(java.io.DataOutput out) throws java.io.IOException {
    out.writeUTF(gnav.getPlatformId());
    out.writeUTF(AppConfig.getInstance().getVersion());
  }

  /**
   * The reply: byte kind; 0 nothing new; 3 a server message (title, text, restricted); 1 an
   * upgrade and 2 an expiry (with the expiry date first), each with the platform id, the version
   * offered and the download URL. An expired build is offered only the download (loadTask).
   */
  public void read(java.io.DataInput in) throws java.io.IOException {
    java.util.Date expiry = null;
    int kind = in.readUnsignedByte();
    if (kind == 2) {
      expiry = new java.util.Date(in.readLong());
    }
    if (kind == 3) {
      String title = in.readUTF();
      String text = in.readUTF();
      boolean restricted = in.readBoolean();
      if (text.length() > 0) {
        commandListener.canvas.showAlert(title, text, true,
            restricted ? null : new MenuCommand[] { altTask }, this);
      }
    } else if (kind != 0) {
      boolean expired = false;
      String platformId = in.readUTF();
      String version = in.readUTF();
      pendingLoginSearch = in.readUTF();
      String expiryText = AppConfig.getString(568);
      if (kind == 2) {
        expiryText = TextUtil.format(AppConfig.getString(569), expiry.toString());
        expired = System.currentTimeMillis() >= expiry.getTime();
      }
      MenuCommand[] commands = null;
      String warning = AppConfig.getString(565);
      if (pendingLoginSearch != null) {
        commands = expired ? new MenuCommand[] { loadTask } : new MenuCommand[] { loadTask, altTask };
        warning = TextUtil.format(AppConfig.getString(570), AppConfig.getString(571));
      }
      String text = TextUtil.format(AppConfig.getString(563), new String[] { expiryText,
          AppConfig.getInstance().getVersion(), platformId, version, warning });
      commandListener.canvas.showAlert(AppConfig.getString(572), text, expired, commands, this);
    }
  }

  public void paintSplash(Painter painter) {
    int currentWidth = display.screenWidth();
    int currentHeight = display.screenHeight();
    painter.setColor(-1);
    painter.fillRect(0, 0, currentWidth, currentHeight);
    painter.setColor(-16777216);
    int lineY = 0;
    int lineHeight = titleFont.getFontHeight() + 4;
    String[] statusStrings =
        TextUtil.split(statusText, '\n');
    for (int i = 0; i < statusStrings.length; i++) {
      painter.drawString(statusStrings[i], 0, lineY);
      lineY += lineHeight;
    }

    int y = 0;
    y = (currentHeight - (logoIcon.getImageHeight() + logoText
        .getImageHeight()
        + progressBar.barHeight + titleFont.getFontHeight())
        - LOGO_MARGIN * 3) / 2;
    int vGap = LOGO_MARGIN;

    // Draw the logo image at the center.
    painter.drawImage(logoIcon,
        (currentWidth - logoIcon.getImageWidth()) / 2, y);
    y += logoIcon.getImageHeight() + vGap;

    // Draw the logo text at the center.
    painter.drawImage(logoText,
        (currentWidth - logoText.getImageWidth()) / 2, y);
    y += logoText.getImageHeight() + vGap;

    progressBar.paint(painter,
        (currentWidth - progressBar.width) / 2, y);
    y += progressBar.barHeight + vGap;

    // Draw the version string at the center.
    painter.setDelegate(versionFont);
    painter.drawString(label,
        (currentWidth - versionFont.stringWidth(label)) / 2, y);

    // Draw footer image if it is available.
    if (footerImage != null) {
      painter.drawImage(footerImage,
          (currentWidth - footerImage.getImageWidth()) / 2,
          currentHeight
              - footerImage.getImageHeight() - LOGO_MARGIN);
    }
  }

  public boolean isLayerActive() {
    return getActiveLayer() != layersUI;
  }

  /**
   * Determine current layer based on which fields are set.
   */
  /** The layer that takes the map's input: the one in front, else the layers view under them. */
  public NavigationHandler currentHandler() {
    NavigationHandler active = getActiveLayer();
    return active != null ? active : layersUI;
  }

  public NavigationHandler getActiveLayer() {
    return
    (locationBrowser.hasState() ? locationBrowser
        : resultsList.hasState() ? resultsList
            : overlay.hasState() ? overlay
                : trafficUi.hasState() ? trafficUi
                    : layersUI.hasState() ? layersUI : null);
}

  public void releaseLayersExcept(final NavigationHandler layer) {
    // Flush all layers except the specified layer.
    if (layersUI != layer) layersUI.reset();
    if (resultsList != layer) resultsList.reset();
    if (overlay != layer && locationBrowser != layer) {
      overlay.reset();
      locationBrowser.reset();
    }
    if (trafficUi != layer) trafficUi.reset();
  }

  public final void clearImages() {
    footerImage = null;
    logoIcon = null;
  }

  public void advanceInitStage() {
    resetHistory++;
    progressBar.setPercent(resetHistory * 100 / 10);
    display.requestRepaint();
  }

  /**
   * Drops the splash images and the route data.
   */
  public final void resetAll() {
    clearImages();
    setRouteData(null);
  }

  public final void setRouteData(byte[] routeData) {
    this.routeData = routeData;
    if (routeData == null) {
      if (updateAppData != 2) {
        updateAppData = 0;
      }
    } else {
      updateAppData = 3;
      footerImage = null;
    }
  }
}
