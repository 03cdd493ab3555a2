package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LocationHistoryScreen extends PlaceLinkHandler implements ViewListener, ActionHandler {
  // Screen string constants
  private static final String TITLE = AppConfig.getString(420);
  private static final String MAP_LINK_LABEL = AppConfig.getString(158);

  private static final MenuCommand STATUS_INPUT = MenuCommand.create(AppConfig.getString(346), MenuCommand.TYPE_DEFAULT, 5);
  private static final MenuCommand NUMBER_INPUT = MenuCommand.create(AppConfig.getString(346), MenuCommand.TYPE_DEFAULT, 5);

  // Ids of entries that have already been viewed.
  private static final Hashtable VIEWED = new Hashtable();

  private static boolean extraEnabled = FileBrowser.hasPhotoLocation();

  private static final String HEADER_TEXT =
      AppConfig.getString(414) + "   " + AppConfig.getString(412);
  private static final String NOTE_TEXT = AppConfig.getString(133);

  static {
    new StringBuffer().append(HEADER_TEXT).append("\n").append(NOTE_TEXT).toString();
  }

  private final SyncSession configListener;
  private final GpsMarker defaultOverlay;
  private final TextEntryScreen statusField;
  private final TextEntryScreen numberField;
  private final MenuCanvas session;
  private final Hashtable markersById = new Hashtable();
  private final Vector markers = new Vector();
  private final TextPainter[] actionIcons;
  private final TextPainter[] activeRowStyles;
  private final TextPainter[] inactiveRowStyles;
  private final TextPainter nameStyle;
  private final TextPainter backgroundStyle;
  private final TextPainter[] optionIcons;

  public final TextPainter timeStyle;

  // Keys for paging and jumping in the list, with and without a qwerty keyboard.
  private static char pageKey = ' ';
  private static char homeKey = 't';
  private static char homeKeyUpper = 'T';
  private static char numericPageKey = '0';
  private static char numericHomeKey = '2';

  private AppConfig config;
  private SyncSession closeHandler;
  private boolean active;
  private boolean changed;
  PageFactory friendList;
  private SyncSession rowIds;
  private Vector entries;
  private boolean tracking;

  private long pendingFocusId = -1;
  private int lastZoom = -1;
  private Vector clusters = new Vector();
  private Vector sortedClusters = new Vector();
  private int clusterIndex;
  private Vector pendingEntries;
  private DecoratedLine optionNormal;
  private DecoratedLine optionFlagged;
  private DecoratedLine optionHidden;
  private WrappedLabel confirmButton;

  private int savedTab;
  private int savedFocus[];

  private byte previousMode = 0;
  private PageLoadTask controls = new PageLoadTask(null);
  private WrappedLabel nextTabLink;
  private WrappedLabel prevTabLink;
  private WrappedLabel mapLink;
  private Vector order;
  private RouteSorter[] sortOrders;
  public TaskDispatcher navigator;
  /** The map overlay holder of this layer (routeSource): the own marker and the selection ring. */
  private SyncSession overlays;
  /** Where short messages to the user are shown (the platform of this layer). */
  public AppConfig status;

  private static void logAction(String value) {
    EventLog.appendEvent((short) 61, "a", value);
  }

  public void addMarker(IconEntry event) {
    markersById.put(event.id, event);
    markers.addElement(event);
  }

  private static void logPopupView() {
    logAction("pv");
  }

  private static void logFullMapView() {
    logAction("fmv");
  }

  private static void logMapView() {
    logAction("mv");
  }

  private static void logListView() {
    logAction("lv");
  }

  private void addMapLink(MenuList panel) {
    if (PageFactory.hasTabLinks()) {
      mapLink = addButton(MAP_LINK_LABEL, panel, 4);
      mapLink.setColors(-5636096, -5636096);
    }
  }

  private WrappedLabel addNotice(String name, MenuList panel) {
    WrappedLabel menuComp =
        new WrappedLabel(0, 0, MapScreen.getWidth(panel), 4, 0, bodyFont, name, false, screen.icons);
    menuComp.setColors(-5636096, -65536);
    menuComp.hovered = true;

    FlowLayout container = createRow();
    container.hovered = true;
    container.addChild(menuComp);

    panel.addChild(container);

    return menuComp;
  }

  private FlowLayout createRow() {
    return new BackgroundPaintable(this, false, 1);
  }

  private WrappedLabel addActionButton(String label, MenuList panel) {
    WrappedLabel c =
        new WrappedLabel(4, 0, MapScreen.getWidth(panel), LabelledField.measureMarker(bodyFont), 0, bodyFont, label,
            false, screen.icons);
    c.hovered = true;
    c.setLeftMargin(4);
    panel.addChild(c);

    return c;
  }

  private DecoratedLine addOption(MenuList panel, String label,
      TextEntryScreen cb, TextPainter[] checkedIcons) {
    OptionMarker m = new OptionMarker(checkedIcons[0], cb);
    DecoratedLine titem =
        new DecoratedLine(0, 0, MapScreen.getWidth(panel), checkedIcons[0],
            label, screen.icons, checkedIcons, m, 0);
    titem.hovered = true;
    titem.setWrapping(true);
    panel.addChild(titem);
    return titem;
  }

  private int addText(MenuList panel, String text,
      int margin) {
    WrappedText ft =
        new WrappedText(0, 0, panel.getWidth(), bodyFont, text);
    ft.setWrap(true);
    ft.setAnchor(1);
    ft.color = bodyFont.getKind();
    panel.addChild(ft);
    ft.setPadding(2);
    return Math.max(margin, ft.getWidth());
  }

  private static WrappedText createText(int width, String value,
      TextPainter f) {
    WrappedText ph = new WrappedText(0, 0, width, f, value);
    ph.color = f.getKind();
    ph.invalidate();
    ph.hovered = true;

    return ph;
  }

  public String updateRoute() {
    return TITLE;
  }

  public SyncSession getSelf() {
    return getEntry(0);
  }

  public static void doCluster(LocationHistoryScreen scr, boolean force) {
    scr.cluster(force);
  }

  public static void doFocus(LocationHistoryScreen scr, boolean force) {
    scr.focusSelection(force);
  }

  public boolean consumeChanged() {
    boolean result = changed;
    changed = false;
    return result;
  }

  public boolean handleBack() {
    logState();

    return super.handleBack();
  }

  public static void doRefresh(LocationHistoryScreen scr) {
    scr.refreshView();
  }

  public static void doClearCache(LocationHistoryScreen scr) {
    scr.clearCache();
  }

  public static int fillColorOf(LocationHistoryScreen scr) {
    return scr.getFillColor();
  }

  public static int outlineColorOf(LocationHistoryScreen scr) {
    return scr.getOutlineColor();
  }

  public static boolean isTracking(LocationHistoryScreen scr) {
    return scr.tracking;
  }

  public static AppConfig configOf(LocationHistoryScreen scr) {
    return scr.config;
  }

  public static MenuCanvas sessionOf(LocationHistoryScreen scr) {
    return scr.session;
  }

  public static Vector pendingOf(LocationHistoryScreen scr) {
    return scr.pendingEntries;
  }

  public static PageLoadTask controlsOf(LocationHistoryScreen scr) {
    return scr.controls;
  }

  public static Hashtable markersOf(LocationHistoryScreen scr) {
    return scr.markersById;
  }

  private void openPicker() {
    navigator.dispatchSyncSession(new SyncSession(this, false, false, false));
  }

  private void refreshView() {
    // invalidate the view item.
    clearCache();
    lastItem = null;
    lastContext = null;

    if (state.getMode() == 3) // LIST
    {
      stop();
    }
    else if (state.getMode() == 2) // DETAILS
    {
      pause();
    }
    else if (state.getMode() == 1) // MAP
    {
      resumeState();
    }
  }

  private void clearCache() {
    // invalidate the view item.
    lastRouteItem = null;
    lastRouteContext = null;
  }

  public void clearRoute() {
    saveTabState(0);
    super.clearRoute();
  }

  public void onResume() {
    super.onResume();
    tracking = false;
  }

  public void release() {
    reset();
    friendList = null;
    overlays.setOverlay(defaultOverlay);
    tracking = false;
  }

  public void reset() {
    super.reset();
    active = false;
    overlays.setOverlay(defaultOverlay);
  }

  public void onVisibilityChanged(boolean hidden) {
    if (state != null) {
      SyncSession item = getEntry(0);
      configListener.notifyChanged();
      item.touch();
      if (isReady()) {
        clearCache();
        if (state.getMode() == 3) {
          stop();
        }
      }
    }
  }

  public void onEnabledChanged(boolean restored) {
    if (state != null) {
      SyncSession item = getEntry(0);
      configListener.notifyChanged();
      item.touch();
      if (isReady()) {
        clearCache();
        if (state.getMode() == 3) {
          stop();
        }
      }
    }
  }

  public boolean onCommand(int key, boolean longEvent) {
    if (longEvent) {
      logState();
    }

    return super.handleKey(KeyPress.ofCode(key));
  }

  /**
   * Logs the current view mode and whether an entry other than the first one
   * is selected.
   */
  private void logState() {
    StringBuffer sb = new StringBuffer();

    sb.append("|");
    sb.append("s");
    sb.append("=");
    switch (state.getMode()) {
    default:
    case 0:
      return;
    case 1: // MAP
      sb.append("m");
      break;
    case 2: // DETAILS
      sb.append("p");
      break;
    case 3: // LIST
      sb.append("l");
      break;
    }

    sb.append("|");
    sb.append("t");
    sb.append("=");
    if (state.getCursor() != 0) {
      sb.append("f");
    }
    else {
      sb.append("o");
    }
    sb.append("|");
    EventLog.appendEvent((short) 61, "p", sb.toString());
  }

  /**
   * Returns the entry at the given index, or null if there are no entries yet.
   *
   * @param index The index
   * @return The entry
   */
  public SyncSession getEntry(int index) {
    if (entries != null) {
      return (SyncSession) entries.elementAt(index);
    }
    else {
      return null;
    }
  }

  public boolean isReady() {
    if (super.isReady()) {
      if (active) {
        return true;
      }
    }
    return false;
  }

  private boolean canAnimate() {
    SyncSession item = getSelectedEntry();

    if ((item == null)
        || (!isLocatable(item))) {
      return false;
    }

    if ((item.isSelf)
        && (!config.isRestricted())) {
      return false;
    }

    return true;
  }

  private static boolean isLocatable(SyncSession item) {
    return (item != null)
        && (item.store.getLocation() != null)
        && item.hasLocation()
        && ((item.isSelf) || (item.isRecent())
            || VIEWED.containsKey(item.getUserId()));
  }

  private SyncSession getSelectedEntry() {
    if ((state != null)
        && (state.getMode() != 0)
        && (state.getCursor() != -1)) {
      return getEntry(state.getCursor());
    }
    return null;
  }

  private void markViewed(SyncSession item) {
    if (item != null) {
      boolean origValid = isLocatable(item);
      VIEWED.put(item.getUserId(), item.getUserId());
      if (origValid != isLocatable(item)) {
        cluster(true);
      }
    }
  }

  private static Widget findDeepestFocus(Widget s) {
    Widget last = null;

    if ((s != null)
        && s.isCurrent()) {
      Widget iter = s;
      do {
        last = iter;
        iter = iter.getActiveWidget();
      } while (last != iter);
      return iter;
    }
    return last;
  }

  private void updateStyle(SyncSession item) {
    if (isLocatable(item)) {
      item.store.markerStyle = 14;
    }
    else {
      item.store.markerStyle = 0;
    }
  }

  /**
   * Marks the screen active and reloads the last list.
   */
  public void activate() {
    active = true;
    savedTab = 0;
    savedFocus = new int[2];
    if (friendList != null) {
      onListChanged(friendList, true);
    }
    navigator.refreshCurrentTask();
  }

  private void saveTabState(int tab) {
    if (currentItem != null && currentItem instanceof ListMenu) {
      tab = ((ListMenu) currentItem).selectedIndex;
      Vector tabs = ((ListMenu) currentItem).getItems();
      for (int i = 0; i < tabs.size(); i++) {
        WidgetContainer content = (WidgetContainer) ((Painter) tabs.elementAt(i)).item;
        savedFocus[i] = content.indexOf(content.getActiveChild());
      }
    }
    savedTab = tab;
  }

  private void restoreTabState(ListMenu tabs) {
    // The tab is shown before the rows take the focus, so that the focus leads from the tabs
    // through the shown content to its row (a rebuilt list otherwise has none and takes no keys).
    tabs.setSelectedIndex(savedTab);
    for (int i = 0; i < savedFocus.length; i++) {
      MenuList content = (MenuList) ((Painter) tabs.getItems().elementAt(i)).item;
      int index = savedFocus[i];
      if (index >= 0 && index < content.childCount()) {
        content.focusItem(content.childAt(index));
        content.invalidate();
      }
    }
    tabs.setSelectedIndex(savedTab);
  }

  public static boolean handleScrollKey(KeyPress event, MenuList panel) {
    char page = pageKey;
    char home = homeKey;
    char homeUpper = homeKeyUpper;
    if (!AppConfig.qwertyKeyboard) {
      page = numericPageKey;
      home = numericHomeKey;
    }
    if (event.asChar() == page) {
      panel.handleNavigation(2);
      return true;
    }
    if (event.asChar() != home && event.asChar() != homeUpper) {
      return false;
    }
    panel.handleScrollKey(2);
    panel.invalidate();
    return true;
  }

  public Widget createContactLink(Checker profile, MenuList panel, int indent) {
    return !TextUtil.isEmpty(profile.getContact()) && profile.canContact()
        ? addButton(AppConfig.getString(182), panel, indent) : null;
  }

  public void setModel(ItemHost newModel) {
    overlays.setAnimations((MapAnimation[]) null);
    state = newModel;
    cluster(true);
    if (newModel != null) {
      view.attach(this);
      setStateCode(newModel.getMode());
      update();
      refresh();
      overlays.setOverlay(((PageFactory) newModel).getOverlay());
    }
  }

  public boolean setRoute(OutlinedPanel shown, MenuList panel) {
    if (shown != null && panel != null && state.getMode() == 3) {
      restoreTabState((ListMenu) shown);
    }
    return super.setRoute(shown, panel);
  }

  public void restoreFocus() {
    int selected = state.getCursor();
    if (state.getMode() == 3 && selected != -1 && pendingFocusId != -1L) {
      Widget row = (Widget) rowIds.getValueFor(new Long(pendingFocusId));
      if (row != null) {
        currentContext.focusItem(row);
        currentContext.invalidate();
      }
      pendingFocusId = -1L;
    }
  }

  /**
   * Callback that the state has changed. This will update the ui.
   */
  public void onListChanged(PageFactory pts, boolean moveVisible) {
    if (pts.isFailed()) {
      navigator.startLookup(this);
    }
    else {
      friendList = pts;
      changed = true;
      if (active) {
        long selectedId = -1;
        saveTabState(0);
        pendingFocusId = -1;

        if (state != null) {
          SyncSession item = getSelectedEntry();
          if (item != null) {
            selectedId = item.getUserId().longValue();
          }

          // In the list, keep the focused row selected.
          if (state.getMode() == 3) {
            Long focusedId = (Long) rowIds.getKeyFor(findDeepestFocus(currentItem));
            if (focusedId != null) {
              pendingFocusId = focusedId.longValue();
              selectedId = pendingFocusId;
            }
            moveVisible = false;
          }
          pts.setMode(state.getMode());
        }
        else {
          pts.setMode((byte) (3));
        }

        // Map the existing entries by id.
        Hashtable locMap = new Hashtable();
        if (state != null) {
          for (int i = 0; i < state.size(); i++) {
            locMap.put(getEntry(i).getUserId(), getEntry(i));
          }
        }

        // Ids whose markers have to be rebuilt.
        LongList elementsChanged = new LongList();

        pendingEntries = new Vector();
        entries = new Vector(pts.size());
        for (int i = 0, length = pts.size(); i < length; i++) {
          Checker source = (Checker) pts.getItemAt(i);
          SyncSession item =
              new SyncSession(i == 0, source);
          entries.addElement(item);

          if (item.isSelf) {
            if (!config.isRestricted()) {
              configListener.track(item);
            }
          }

          if ((state == null) && (item.isSelf)
              && (selectedId == -1)) {
            pts.setCursor(i);
            pendingFocusId = item.getUserId().longValue();
          }
          else if (selectedId == item.getUserId()
              .longValue()) {
            pts.setCursor(i);
          }

          if (item.needsReply()) {
            pendingEntries.addElement(item);
          }

          SyncSession orig = (SyncSession) locMap.get(item.getUserId());

          if (orig != null) {
            if (item.getVersion().equals(orig.getVersion())) {
              IconEntry jLoc = (IconEntry) markersById.get(item.getUserId());
              if (jLoc != null) {
                jLoc.seen = true;
              }
            }
            else {
              elementsChanged.add(item.getUserId());
            }
          }
          else {
            IconEntry jLoc = (IconEntry) markersById.get(item
                .getUserId());
            if (jLoc != null) {
              jLoc.seen = true;
            }
            else {
              elementsChanged.add(item.getUserId());
            }
          }

          updateStyle(item);
        }

        // Drop markers of entries that are gone.
        for (int i = 0; i < markers.size(); i++) {
          IconEntry jLoc = (IconEntry) markers.elementAt(i);
          if (!jLoc.seen) {
            markersById.remove(jLoc.id);
            markers.removeElementAt(i);
            i--;
          }
          jLoc.seen = false;
        }

        if (!elementsChanged.isEmpty()) {
          PageLoadTask map = new PageLoadTask(
              elementsChanged, this, session);
          TileMapController.current().add(map);
        }
        boolean reloadPicker =
            (moveVisible && ((tracking) || (state == null)));
        setModel(pts);
        if (reloadPicker) {
          if (pts.getCursor() < 0) {
            if (pts.size() > 0) {
              selectIndex(0);
            }
          }
          else {
            selectIndex(pts.getCursor());
          }

          focusSelection(true);
        }
        else if ((pts.getMode() == 1) ||
            (pts.getMode() == 0)) {
          selectAtCenter();
        }
      }
    }
  }

  private void sendVisibility(SyncSession item, LongList filID,
      LongList showID) {
    if (!item.isVisible())
    {
      LongList visitID = new LongList();
      visitID.add(item.getUserId());

      RouteSorter cmdVisit =
          new RouteSorter(visitID, null, session, null);
      TileMapController.current().add(cmdVisit);

      item.setVisible(true);
    }

    platform.show(AppConfig.getString(177), 2);

    TextEntryScreen cmdHide =
        new TextEntryScreen(null, null, null, null, null,
            null, showID, filID,
            session,
            new ResultHandler(this));
    TileMapController.current().add(cmdHide);
  }

  private static String getSuffix(SyncSession lfs) {
    if (lfs.hasLocation()) {
      if (!lfs.isVisible()) {
        return " \u0001h";
      }
      else {
        if (lfs.isFlagged()) {
          return " \u0001f";
        }
      }
    }
    return null;
  }

  public LocationHistoryScreen(Engine screen, ToolBar screenState,
      TileMapController mainList, AppConfig stateStatic, MenuCanvas app,
      SyncSession mapScreen, AppConfig listScreen,
      SyncSession listItemHidden, GpsMarker filGroup) {
    super(screen, mainList, stateStatic, mapScreen);
    overlays = routeSource;
    status = platform;
    new LongList();
    clusterIndex = -1;

    config = listScreen;
    closeHandler = listItemHidden;
    session = app;
    defaultOverlay = filGroup;
    // The own location is drawn on the map from the start, as after a reset.
    overlays.setOverlay(defaultOverlay);
    active = false;

    TextPainter l8fR =
        PaintFactory.createFont(false, true, -16777216);
    TextPainter s8tF =
        PaintFactory.createFont(false, false, -16777216);
    TextPainter l8fSR =
        PaintFactory.createFont(false, true, -7566196);
    TextPainter s8tSF =
        PaintFactory.createFont(false, false, -7566196);
    backgroundStyle = PaintFactory.smallBoldPaint();
    nameStyle =
        new VectorPath(PaintFactory.createFont(2, true, -16777216), PageFactory.getInstance().icons);
    timeStyle = PaintFactory.createFont(false, false, -9211021);

    activeRowStyles =
        new TextPainter[] {
            new VectorPath(
                l8fR,
                PageFactory.getInstance().icons),
            s8tF, s8tF };
    inactiveRowStyles =
        new TextPainter[] { l8fSR,
            s8tSF, s8tSF };

    TextPainter icon =
        PaintFactory.createFont(false, true, -12885085);
    TextPainter iconSel =
        PaintFactory.mutedPaint(false);
    optionIcons = new TextPainter[] { icon, iconSel };

    TextPainter action =
        PaintFactory.blackPaint(true);
    actionIcons = new TextPainter[] { action };

    statusField = AppConfig.getInstance().getInputFactory().createEntry(this, AppConfig.getString(144),
        STATUS_INPUT, ServiceTable.primaryPort);
    numberField = AppConfig.getInstance().getInputFactory().createEntry(this, AppConfig.getString(145),
        NUMBER_INPUT, ServiceTable.primaryPort);
    numberField
        .setInputMode(4);

    sortOrders =
        new RouteSorter[] {
            new ByTimestamp(
                AppConfig.getString(226), this),
            new NameComparator(
                AppConfig.getString(223), this),
            new RouteSorter(AppConfig.getString(224),
                this) };
    configListener = new SyncSession(this, (TitledFrame) null);
    config.addListener(configListener);
  }

  private Widget buildHeader(SyncSession entry, int width) {
    FeatureItem avatar = new FeatureItem(entry, markersById, 2, screen);
    OffsetPaintable ageLabel = null;
    int ageWidth = 0;
    width -= 12;
    int iconWidth = screen.getIconSize(2) + 6 + 8;
    String age = formatAge(entry.getAge(), entry.isSelf);
    if (!TextUtil.isEmpty(age)) {
      // Align the age text with the name's baseline.
      int offset = nameStyle.getFontHeight() - timeStyle.getFontHeight();
      ageLabel = new OffsetPaintable(this, 0, 0, Integer.MAX_VALUE, timeStyle, age, offset);
      ageLabel.color = timeStyle.getKind();
      ageLabel.invalidate();
      ageWidth = ageLabel.getWidth();
    }
    String name = entry.store.getName().trim();
    String suffix = getSuffix(entry);
    if (suffix != null) {
      name = name + suffix;
    }
    WrappedText nameView = new WrappedText(0, 0, width - iconWidth - ageWidth, nameStyle, name);
    nameView.color = nameStyle.getKind();
    nameView.invalidate();
    String sourceId = entry.getSourceId();
    WrappedText sourceView = null;
    if (!TextUtil.isEmpty(sourceId)) {
      sourceView = new WrappedText(0, 0, width - iconWidth, bodyFont, sourceId);
      sourceView.color = nameStyle.getKind();
      sourceView.invalidate();
    }
    WrappedText descriptionView = null;
    if (entry.hasLocation() || entry.isInvited()) {
      StringBuffer buffer = new StringBuffer();
      if (entry.hasLocation()) {
        String description = entry.getDescription(true);
        if (!TextUtil.isEmpty(description)) {
          buffer.append(description);
        }
        String status = entry.getStatus();
        if (!TextUtil.isEmpty(status)) {
          if (buffer.length() > 0) {
            buffer.append("\n");
          }
          buffer.append(status);
        }
      }
      else if (entry.isInvited()) {
        buffer.append(AppConfig.getString(166));
      }
      String text = buffer.toString();
      descriptionView = new WrappedText(0, 0, width - iconWidth, bodyFont, text);
      descriptionView.hovered = true;
      descriptionView.color = bodyFont.getKind();
      descriptionView.invalidate();
    }
    WidgetContainer column = new FlowLayout(false, 0);
    if (ageLabel != null) {
      WidgetContainer nameRow = new FlowLayout(true, 4);
      nameRow.addChild(nameView);
      nameRow.addChild(ageLabel);
      column.addChild(nameRow);
    }
    else {
      column.addChild(nameView);
    }
    if (sourceView != null) {
      column.addChild(sourceView);
    }
    if (descriptionView != null) {
      column.addChild(descriptionView);
    }
    FlowLayout header = new FlowLayout(true, 4);
    header.addChild(avatar);
    header.addChild(column);
    header.setPadding(4);
    return header;
  }

  /**
   * Groups the located entries into clusters of nearby map positions, unless
   * nothing changed since the last run.
   */
  private void cluster(boolean force) {
    if (force || clusters == null || lastZoom != engine.getZoom().level) {
      lastZoom = engine.getZoom().level;
      clusters.setSize(0);
      sortedClusters.setSize(0);
      clusterIndex = -1;
      Offset other = new Offset();
      long radius = screen.widthFor((byte) 14) / 2;
      long maxDistance = radius * radius;
      int count;
      if (state != null) {
        count = state.size();
      }
      else {
        count = 0;
      }
      boolean centered = false;
      if (count > 0) {
        centered = findNearestIndex(engine.getCenter()) == state.getCursor();
      }
      for (int i = 0; i < count; i++) {
        SyncSession entry = getEntry(i);
        updateStyle(entry);
        if (entry.store.markerStyle != 0) {
          entry.store.setLocation(entry.location);
          Item point = entry.store.getLocation();
          if (point != null) {
            boolean joined = false;
            history = engine.toScreen(point);
            int size = clusters.size();
            for (int j = 0; j < size; j++) {
              LongList cluster = (LongList) clusters.elementAt(j);
              SyncSession first = getEntry((int) cluster.get(0));
              other = engine.toScreen(first.store.getLocation());
              if ((long) (other.x - history.x) * (other.x - history.x)
                  + (long) (other.y - history.y) * (other.y - history.y) <= maxDistance) {
                joined = true;
                entry.store.setLocation(first.location);
                cluster.add(i);
                break;
              }
            }
            if (!joined) {
              LongList cluster = new LongList();
              cluster.add(i);
              clusters.addElement(cluster);
            }
          }
        }
      }
      int size = clusters.size();
      for (int i = 0; i < size; i++) {
        sortedClusters.addElement(clusters.elementAt(i));
      }
      // Order the clusters by distance from the first located entry.
      LongList distances = new LongList();
      for (int i = 0; i < count; i++) {
        SyncSession entry = getEntry(i);
        if (entry.store.getLocation() != null) {
          Item point = entry.store.getLocation();
          distances.resize(0);
          int clusterCount = sortedClusters.size();
          for (int j = 0; j < clusterCount; j++) {
            distances.add(getEntry((int) ((LongList) sortedClusters.elementAt(j)).get(0))
                .store.getLocation().distanceTo(point));
          }
          FormBox.sortElementsByKey(sortedClusters, distances);
          break;
        }
      }
      if (!tracking && !centered) {
        return;
      }
      focusSelection(true);
    }
  }

  public void update() {
    super.update();

    if ((state != null)
        && (isRouteMode())) {
      cluster(false);

      if (canAnimate()) {
        SyncSession item = getSelectedEntry();

        overlays.setOverlay((GpsMarker) null);

        int animTime =
            (int) (item.getTravelTime() * 2L);
        if (animTime > 0) {
          MapAnimation ant = new SelectionAnimation(this, animTime,
              item);

          overlays.setAnimations(new MapAnimation[] { ant });
        }
        else {
          overlays.setAnimations((MapAnimation[]) null);
        }
      }
      else {
        overlays.setOverlay(defaultOverlay);
        overlays.setAnimations((MapAnimation[]) null);
      }
    }
  }

  public void resumeState() {
    SyncSession item = getSelectedEntry();

    if ((item != null) && (!isLocatable(item))) {
      state.setCursor(-1);
      selectAtCenter();
    }
    else {
      focusSelection(false);
    }
    super.resumeState();
  }

  public void selectAtCenter() {
    int index = findNearestIndex(engine.getCenter());

    if (index != -1) {
      if (!isLocatable(getEntry(index))) {
        setStateCode((byte) 0);
      }
      else {
        state.setCursor(index);
      }
    }
    else {
      setStateCode((byte) 0);
    }

    update();
  }

  public void stop() {
    if (state == null) {
      return;
    }

    // Index order of the entries, sorted by the first sort order.
    order = new Vector();
    for (int i = 0; i < state.size(); i++) {
      order.addElement(new Integer(i));
    }

    FormBox.sortElements(order, sortOrders[0]);
    super.stop();
  }

  public void resetSelection() {
    if ((state != null)
        && (state.size() > 0)) {
      if (!config.isRestricted()) {
        selectIndex(0);
      }
      else {
        selectIndex(-1);
      }
    }
  }

  public void goBack() {
    if (state.getMode() == 2) {
      setStateCode(previousMode);
    }
    else {
      resumeState();
      update();
    }
  }

  public void pause() {
    if (state.getMode() != 2) {
      previousMode =
          state.getMode();
    }
    super.pause();
  }

  public void onResult(Item location,
      Long accuracy, boolean moved) {
    if (state != null) {
      SyncSession item = getEntry(0);

      if (location != null) {
        item.location = location;
        item.store.setLocation(location);
        item.setUpdateTime(System.currentTimeMillis());
        if (accuracy == null) {
          item.setAccuracy(-1L);
        }
      }
      if (accuracy != null) {
        item.setAccuracy(accuracy.longValue());
      }
      item.touch();
      cluster(true);
      selectAtCenter();
      if (location != null) {
        tracking = true;
      }

      if (isReady()) {
        clearCache();
        if (state.getMode() == 3) {
          stop();
        }
      }
    }
  }

  public boolean handleEvent(KeyPress event) {
    if (event.code == 21) {
      openPicker();
      return true;
    }
    if (event.code == 22) {
      closeHandler.requestRemoval((SyncSession) null);
      return true;
    }
    if (state.getMode() != 3 || !handleScrollKey(event, currentContext)) {
      platform.setMessage("");
      if (event.asChar() != '#') {
        Checker selectedProfile = (Checker) getCurrentItem();
        boolean handled;
        if (state != null && selectedProfile != null) {
          if (event.code == 8 && state.getMode() == 2) {
            resumeState();
            update();
            handled = true;
          }
          else if (event.code == 7 && state.getMode() == 1) {
            handled = true;
            logState();
            pause();
            update();
          }
          else {
            handled = false;
          }
        }
        else {
          handled = false;
        }
        if (!handled) {
          int selected = state.getCursor();
          byte mode = state.getMode();
          char key = event.asChar();
          boolean consumed;
          if (mode == 3) {
            consumed = true;
          }
          else if (key != prevKeyCode && key != nextKeyCode) {
            consumed = false;
          }
          else {
            String action;
            if (key != prevKeyCode) {
              action = "nf";
            }
            else {
              action = "pf";
            }
            EventLog.appendEvent((short) 61, "a", action);
            if (mode == 0 && selected != -1) {
              selectIndex(selected);
              consumed = true;
              focusSelection(true);
            }
            else if (state.size() > 1) {
              cluster(false);
              int size = sortedClusters.size();
              if (size == 0) {
                consumed = false;
              }
              else {
                // Find the cluster and position of the selected entry.
                int clusterPos = 0;
                int itemPos = 0;
                search:
                for (; clusterPos < size; clusterPos++) {
                  LongList cluster = (LongList) sortedClusters.elementAt(clusterPos);
                  for (itemPos = 0; itemPos < cluster.size; itemPos++) {
                    if (cluster.get(itemPos) == selected) {
                      break search;
                    }
                  }
                }
                if (clusterPos >= size) {
                  clusterPos = 0;
                  itemPos = 0;
                }
                int step;
                if (key != prevKeyCode) {
                  step = 1;
                }
                else {
                  step = -1;
                }
                // Step through the clusters until another locatable entry is found.
                int index;
                SyncSession entry;
                do {
                  LongList cluster = (LongList) sortedClusters.elementAt(clusterPos);
                  itemPos += step;
                  if (itemPos >= 0) {
                    if (itemPos >= cluster.size) {
                      clusterPos = (size + clusterPos + step) % size;
                      itemPos = 0;
                      cluster = (LongList) sortedClusters.elementAt(clusterPos);
                    }
                  }
                  else {
                    clusterPos = (size + clusterPos + step) % size;
                    cluster = (LongList) sortedClusters.elementAt(clusterPos);
                    itemPos = cluster.size - 1;
                  }
                  index = (int) cluster.get(itemPos);
                  entry = getEntry(index);
                } while (index != selected && !isLocatable(entry));
                if (index != selected) {
                  selectIndex(index);
                  focusSelection(true);
                  if (state.getMode() == 2) {
                    logState();
                  }
                  consumed = true;
                }
                else {
                  consumed = false;
                }
              }
            }
            else {
              consumed = false;
            }
          }
          if (!consumed) {
            if (event.code == 12 && hasSelection()) {
              onSelect();
              return true;
            }
            return false;
          }
        }
      }
      else {
        if (state.getMode() == 3) {
          selectForView(findDeepestFocus(currentItem));
          markViewed(getSelectedEntry());
          focusSelection(false);
          logMapView();
          resumeState();
          update();
          return true;
        }
        if (state.getMode() == 2) {
          markViewed(getSelectedEntry());
          focusSelection(false);
          logFullMapView();
          resumeState();
          update();
          return true;
        }
        logListView();
        stop();
        int selected = state.getCursor();
        if (selected != -1) {
          SyncSession entry = getEntry(selected);
          currentContext.focusItem((Widget) rowIds.getValueFor(entry.getUserId()));
          currentContext.invalidate();
        }
      }
    }
    return true;
  }

  public void onInput(MenuCommand spec, Object result) {
    if (!spec.equals(STATUS_INPUT)) {
      if (spec.equals(NUMBER_INPUT)) {
        SyncSession self = getEntry(0);
        String number = self.getNumber();
        Long value;
        try {
          value = new Long(Long.parseLong(numberField.getText()));
        }
        catch (NumberFormatException e) {
          value = null;
        }
        numberField.setText("");
        if (value != null) {
          TileMapController.current().add(new DownloadTask(null, number, value, null, null, session,
              new SyncSession(this, self)));
        }
        else {
          platform.show(AppConfig.getString(152), 0);
        }
        controls.footerView.invalidate();
        return;
      }
      if (spec.equals(ServiceTable.secureSpec) && findDeepestFocus(currentItem) == controls.hintD) {
        openPicker();
        return;
      }
    }
    else {
      platform.show(AppConfig.getString(229), 2);
      String text = statusField.getText();
      statusField.setText("");
      TileMapController.current().add(new DownloadTask(text, null, null, null, null, session,
          new ResultHandler(this, false)));
      controls.headerView.invalidate();
    }
  }

  public void onSelect() {
    Widget item = findDeepestFocus(currentItem);

    if (item == controls.headerView)
    {
      statusField.open();
    }
    else if (item == controls.leftView)
    {
      navigator.startNearby(new SyncSession(
          this, false));
    }
    else if (item == controls.rightView) {
      navigator.startClickTask(new SyncSession(this, false,
          false));
    }
    else if (item == controls.footerView) {
      numberField.open();
    }
    else if (item == controls.hintD)
    {
      openPicker();
    }
    else if (item == nextTabLink) {
      logPopupView();
      stop();
      ((ListMenu) currentItem).setSelectedIndex(1);
    }
    else if (item == prevTabLink) {
      logListView();
      stop();
      ((ListMenu) currentItem).setSelectedIndex(0);
    }
    else if (item == mapLink) {
      if (state.getMode() != 2) {
        logMapView();
      }
      else {
        logFullMapView();
      }
      markViewed(getSelectedEntry());
      resumeState();
      update();
    }
    else if (item == controls.hintB) {
      logPopupView();
      ((ListMenu) currentItem).setSelectedIndex(1);
    }
    else if (item == controls.hintC) {
      navigator.startOverlay(pendingEntries, new SyncSession(this, false, false,
          false, false, false));
    }
    else if (controls.topBar != null && item == controls.topBar) {
      if (!config.isAutomatic()) {
        config.setAutomatic(true);
        platform.show(AppConfig.getString(177), 2);
        return;
      }
    }
    else if (item == controls.bottomBar) {
      if (!config.isHidden()) {
        config.setHidden(true);
        platform.show(AppConfig.getString(177), 2);
        return;
      }
    }
    else if (item == controls.middleBar) {
      // The plain map (mode 0), on which the point can be picked.
      state.setMode((byte) 0);
      navigator.startGeoTask(new SyncSession(this),
          new SyncSession(this, false, false,
              false, false, false, false),
          "typed Location history");
      return;
    }
    else if (item == controls.hintA) {
      navigator.startLookup(this);
      return;
    }
    else if ((optionNormal != null)
        && (item == optionNormal)) {
      SyncSession fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getUserId());
      sendVisibility(fil, filest, null);

      fil.setFlagged(false);
      refreshView();
      optionNormal.measureIconSpace();
      optionNormal.invalidate();
      return;
    }
    else if ((optionFlagged != null)
        && (item == optionFlagged)) {
      SyncSession fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getUserId());
      sendVisibility(fil, null, filest);
      fil.setFlagged(true);
      refreshView();
      optionFlagged.measureIconSpace();
      optionFlagged.invalidate();
      return;
    }
    else if ((optionHidden != null)
        && (item == optionHidden)) {
      SyncSession fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getUserId());

      LongList onFootest = filest;
      platform.show(AppConfig.getString(177), 2);
      RouteSorter cmdShowMyJID =
          new RouteSorter(null, onFootest, session,
              new SyncSession(this));
      TileMapController.current().add(cmdShowMyJID);
      fil.setVisible(false);
      refreshView();
      optionHidden.measureIconSpace();
      optionHidden.invalidate();
      return;
    }
    else if ((confirmButton != null)
        && (item == confirmButton)) {
      SyncSession fil = getSelectedEntry();

      String ipTitle =
          TextUtil.format(AppConfig.getString(211), fil.store.getName());

      String buttonOk = AppConfig.getString(210);
      navigator.startGeocode(
          ipTitle,
          buttonOk,
          null,
          null,
          new SyncSession(this, fil));
    }
    else if (selectForView(item)) {
      logState();
      focusSelection(false);
      pause();
      tracking = true;
    }
    else {
      if (!ServiceTable.secondaryPort.equals(getRightAction())) {
        super.openUrl();
      }
      else {
        markViewed(getSelectedEntry());
        resumeState();
        update();
      }
    }
  }

  private boolean selectForView(Widget item) {
    Long id = (Long) rowIds.getKeyFor(item);

    if (id != null) {
      long lId = id.longValue();
      int size = entries.size();
      for (int i = 0; i < size; i++) {
        if (getEntry(i).getUserId().longValue() == lId) {
          selectIndex(i);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Formats the age of a location in days, hours or minutes.
   *
   * @param timerFix
   *          If set, nothing is shown while the own location is hidden.
   */
  private String formatAge(long time, boolean timerFix) {
    if ((time >= 0)
        && ((!timerFix) || (!config
            .isHidden()))) {
      long remaining = (time / 86400000);
      if (remaining <= 0) {
        remaining = (time / 3600000);
        if (remaining <= 0) {
          remaining = (time / 60000);

          return TextUtil.format(AppConfig.getString(181),
              Long.toString(remaining));
        }
        else {
          return TextUtil.format(AppConfig.getString(167),
              Long.toString(remaining));
        }
      }
      else {
        return TextUtil.format(AppConfig.getString(139),
            Long.toString(remaining));
      }
    }
    else {
      return null;
    }
  }

  public SyncSession findById(long id) {
    int length = state.size();
    for (int i = 0; i < length; i++) {
      SyncSession item = getEntry(i);
      if (id == item.getUserId()
          .longValue()) {
        return item;
      }
    }
    return null;
  }

  public SyncSession findBySourceId(String sourceID) {
    int length = state.size();
    for (int i = 0; i < length; i++) {
      SyncSession item = getEntry(i);
      if (sourceID.equals(item.getSourceId())) {
        return item;
      }
    }
    return null;
  }

  private int getOutlineColor() {
    if (state.getCursor() != 0) {
      return (engine.isSatellite() ? 545259648 : 276824192);
    }
    else {
      return (engine.isSatellite() ? 402653439 : 268435711);
    }
  }

  private int getFillColor() {
    if (state.getCursor() == 0) {
      return (engine.isSatellite() ? 1073742079 : 536871167);
    }
    else {
      return !engine.isSatellite() ? 545259648
          : 1082130560;
    }
  }

  private void focusSelection(boolean hide) {
    tracking = false;
    SyncSession item = getSelectedEntry();

    if (isLocatable(item)) {
      Checker path = item.store;
      if (path != null) {
        Item longest = path.getLocation();
        if (longest != null) {
          tracking = true;
          if (hide) {
            view.panTo(longest, false);
            return;
          }
          view.refresh();
          engine.centerOn(longest);
        }
      }
    }
  }

  /** Select on the layer's views goes to the screen's own handling (onSelect). */
  public void openUrl() {
    onSelect();
  }

  /** The layer's list view (mode 3): the friends and the sharing settings, in two tabs. */
  public void flushDisplay() {
    buildList();
  }

  /** The layer's details view (mode 2) of the selected friend. */
  public void scheduleTimer() {
    buildDetails();
  }

  /** The popup of the friend selected on the map (mode 1). */
  public MarkerFrame getLayer() {
    return buildPopup();
  }

  public void buildDetails() {
    SyncSession entry = getSelectedEntry();
    currentItem = screen.createContainer(false, true, AppConfig.hasTitleBar());
    currentContext = (MenuList) currentItem.getContent();
    if (entry.isSelf) {
      MenuList details = currentContext;
      details.addChild(buildHeader(entry, details.getWidth()), true);
      if (entry.store.getLocation() != null) {
        addMapLink(details);
      }
      String statusLabel = AppConfig.getString(227);
      controls.headerView = new WrappedLabel(4, 0, MapScreen.getWidth(details), LabelledField.measureMarker(bodyFont),
          0, bodyFont, statusLabel, false, screen.icons);
      controls.headerView.hovered = true;
      controls.headerView.setLeftMargin(4);
      details.addChild(controls.headerView);
      if (extraEnabled) {
        String extraLabel = AppConfig.getString(234);
        controls.leftView = new WrappedLabel(4, 0, MapScreen.getWidth(details), LabelledField.measureMarker(bodyFont),
            0, bodyFont, extraLabel, false, screen.icons);
        controls.leftView.hovered = true;
        controls.leftView.setLeftMargin(4);
        details.addChild(controls.leftView);
      }
      String number = entry.getNumber();
      if (!TextUtil.isEmpty(number)) {
        FlowLayout row = createRow();
        row.hovered = true;
        WidgetContainer group = row;
        String contactText = TextUtil.format(AppConfig.getString(187), number);
        controls.rightView = addActionButton(contactText, details);
        controls.rightView.setColors(-16621882, -16621882);
        controls.footerView = addActionButton(AppConfig.getString(188), details);
        controls.footerView.setColors(-16751053, -16751053);
        details.addChild(controls.rightView);
        group.addChild(controls.rightView);
        details.addChild(controls.footerView);
        group.addChild(controls.footerView);
        details.addChild(group);
      }
      else {
        String contact = entry.store.getContact();
        if (!TextUtil.isEmpty(contact)) {
          String contactText = TextUtil.format(AppConfig.getString(184), contact);
          controls.rightView = addActionButton(contactText, details);
        }
        else {
          String contactText = AppConfig.getString(182);
          controls.rightView = addActionButton(contactText, details);
        }
      }
      nextTabLink = addButton(AppConfig.getString(159), details, 4);
    }
    else {
      MenuList details = currentContext;
      details.addChild(buildHeader(entry, details.getWidth()), true);
      if (entry.hasLocation()) {
        super.buildPlaceView(entry.store, details);
        MapScreen.addSpacer(currentContext, 2);
        MapScreen.addLabel(details, AppConfig.getString(236), PaintFactory.boldPaint(false));
        TextEntryScreen group = new TextEntryScreen(false);
        optionNormal = addOption(details, AppConfig.getString(242), group, actionIcons);
        optionFlagged = addOption(details, AppConfig.getString(233), group, actionIcons);
        optionHidden = addOption(details, AppConfig.getString(237), group, actionIcons);
        MapScreen.addSpacer(currentContext, 2);
        if (entry.isVisible()) {
          if (!entry.isFlagged()) {
            optionNormal.measureIconSpace();
          }
          else {
            optionFlagged.measureIconSpace();
          }
        }
        else {
          optionHidden.measureIconSpace();
        }
      }
      confirmButton = MapScreen.addTextLine(details, AppConfig.getString(240), false, 4, screen.icons);
    }
    prevTabLink = addButton(AppConfig.getString(156), currentContext, 4);
    currentContext.fitHeightToContent();
  }

  public void buildList() {
    rowIds = new SyncSession(false, false);

    int height = screen.getContentHeight(false);
    if (AppConfig.hasTitleBar()) {
      height -= screen.getBarHeight();
    }

    ListMenu tabs = new ListMenu(PageFactory.left, PageFactory.top, screen.getScreenWidth(), height,
        backgroundStyle, false);
    MenuList listTab = PageFactory.createPage((OutlinedPanel) tabs);
    MapScreen.addSpacer(listTab, 1);
    if (PageFactory.hasTabLinks()) {
      nextTabLink = addButton(AppConfig.getString(512) + " " + '\u00bb', listTab, 4);
    }
    MenuList settingsTab = PageFactory.createPage((OutlinedPanel) tabs);
    if (PageFactory.hasTabLinks()) {
      prevTabLink = addButton("\u00ab " + AppConfig.getString(512), settingsTab, 4);
    }
    FlowLayout header = new FlowLayout(true, 4);
    NavigationHandler.createLabelOn(nameStyle, AppConfig.getString(173), header, settingsTab.getWidth());
    settingsTab.addChild(header);

    // Sharing mode options.
    TextEntryScreen cb = new TextEntryScreen(false);
    controls.topBar = addOption(settingsTab, AppConfig.getString(218), cb, optionIcons);
    controls.middleBar = addOption(settingsTab, AppConfig.getString(180), cb, optionIcons);
    controls.bottomBar = addOption(settingsTab, AppConfig.getString(142), cb, optionIcons);
    MapScreen.addSpacer(settingsTab, 4);
    controls.hintA = MapScreen.addTextLine(settingsTab, AppConfig.getString(221), false, 4,
        screen.icons);

    switch (config.mode) {
    case 0:
      controls.topBar.measureIconSpace();
      controls.topBar.invalidate();
      break;
    case 1:
      controls.middleBar.measureIconSpace();
      controls.middleBar.invalidate();
      break;
    default:
      controls.bottomBar.measureIconSpace();
      controls.bottomBar.invalidate();
      break;
    }

    Painter[] listContainers =
        new Painter[] {
            new Painter(listTab, AppConfig.getString(230), backgroundStyle),
            new Painter(settingsTab, AppConfig.getString(206), backgroundStyle) };

    Vector v = new Vector();
    for (int i = 0; i < 2; i++) {
      v.addElement(listContainers[i]);
    }
    tabs.setItems(v);

    currentItem = tabs;
    currentContext = listTab;

    String modeText = null;
    switch (config.mode) {
    case 1:
      modeText = AppConfig.getString(175);
      break;
    case 2:
      modeText = AppConfig.getString(174);
      break;
    default:
      break;
    }
    controls.hintB = null;
    if (modeText != null) {
      controls.hintB = addNotice(modeText, currentContext);
    }
    controls.hintC = null;
    if (pendingEntries.size() != 1) {
      if (pendingEntries.size() > 1) {
        String pendingText = TextUtil.format(AppConfig.getString(190),
            new StringBuffer().append(pendingEntries.size()).toString());
        controls.hintC = addNotice(pendingText, currentContext);
      }
    }
    else {
      controls.hintC = addNotice(AppConfig.getString(194), currentContext);
    }
    addMapLink(currentContext);
    for (int i = 0; i < state.size(); i++) {
      SyncSession entry = getEntry(((Integer) order.elementAt(i)).intValue());
      if (entry.hasLocation() || entry.isInvited()) {
        MenuList rows = currentContext;
        TextPainter[] styles;
        if (entry.hasLocation()) {
          styles = activeRowStyles;
        }
        else {
          styles = inactiveRowStyles;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(entry.store.getName());
        String suffix = getSuffix(entry);
        if (suffix != null) {
          buffer.append(suffix);
        }
        buffer.append("\n");
        if (entry.hasLocation()) {
          String description = entry.getDescription(false);
          if (!TextUtil.isEmpty(description)) {
            buffer.append(description);
          }
          String status = entry.getStatus();
          if (!TextUtil.isEmpty(status)) {
            if (!TextUtil.isEmpty(description)) {
              buffer.append("\n");
            }
            buffer.append(status);
          }
        }
        else if (entry.isInvited()) {
          buffer.append(AppConfig.getString(166));
        }
        String text = buffer.toString();
        String age = formatAge(entry.getAge(), entry.isSelf);
        Widget row = new TitledFrame(this, 0, 0, MapScreen.getWidth(rows), 4, 0, bodyFont, text, false,
            PageFactory.getInstance().icons, 0, 0, styles, null, entry, age);
        row.hovered = true;
        rows.addChild(row);
        rowIds.putEntry(entry.getUserId(), row, false);
      }
    }
    controls.hintD = addButton(AppConfig.getString(232), currentContext, 4);
    restoreTabState((ListMenu) currentItem);
  }

  public MarkerFrame buildPopup() {
    SyncSession entry = getEntry(state.getCursor());
    MarkerFrame popup = new MarkerFrame(PageFactory.left, PageFactory.top, screen.getScreenWidth(), screen.getScreenHeight(),
        false);
    MenuList content = PageFactory.createPage(popup);
    popup.replaceContent(content);
    FlowLayout titleRow = new FlowLayout(true, 4);
    String name = entry.store.getName();
    String suffix = getSuffix(entry);
    if (suffix != null) {
      name = name + suffix;
    }
    WrappedText nameView = createText(content.getWidth(), name,
        new VectorPath(titleFont, PageFactory.getInstance().icons));
    nameView.setPadding(2);
    nameView.setWrap(true);
    nameView.setAnchor(1);
    titleRow.addChild(nameView);
    String age = formatAge(entry.getAge(), entry.isSelf);
    if (age != null) {
      WrappedText ageView = createText(content.getWidth(), age, timeStyle);
      ageView.setWrap(true);
      ageView.setAnchor(1);
      titleRow.addChild(ageView);
    }
    content.addChild(titleRow);
    int max = Math.max(0, titleRow.getWidth());
    String statusText = entry.store.getStatusText();
    if (!TextUtil.isEmpty(statusText)) {
      max = addText(content, statusText, max);
    }
    String status = entry.getStatus();
    if (!TextUtil.isEmpty(status)) {
      max = addText(content, status, max);
    }
    String hint;
    if (!AppConfig.useAlternateHint()) {
      hint = AppConfig.getString(123);
    }
    else {
      hint = AppConfig.getString(541);
    }
    if (AppConfig.overrideHint()) {
      hint = AppConfig.getString(124);
    }
    int fitted = addText(content, hint, max) + (popup.height - popup.getInnerHeight()) + 4;
    if (fitted < popup.height) {
      popup.setHeight(fitted);
    }
    content.fitHeightToContent();
    popup.expandToFit();
    if (popup.height > screen.getScreenHeight() - screen.heightFor((byte) 14) + IconEntry.offset) {
      popup.setY(1);
    }
    return popup;
  }

  /** Text input results (status, number) arrive here. */
  public void handleAction(MenuCommand command, Object result) {
    onInput(command, result);
  }

  /** Whether a widget has the focus in the shown panel. */
  private boolean hasSelection() {
    return findDeepestFocus(currentItem) != null;
  }

  // ---- used by the friend sessions (SyncSession), the engine, the map canvas and the task dispatcher

  /** A new friends list arrived; see onListChanged. */
  public void setPage(PageFactory page, boolean moveVisible) {
    onListChanged(page, moveVisible);
  }

  public void loadPage(PageFactory page, boolean moveVisible) {
    onListChanged(page, moveVisible);
  }

  /** The signed-in user's own entry. */
  public SyncSession getUserSession() {
    return getSelf();
  }

  /** The entry of the friend with that name, or null. */
  public SyncSession findByName(String name) {
    int length = entries != null ? entries.size() : 0;
    for (int i = 0; i < length; i++) {
      SyncSession item = getEntry(i);
      if (name.equals(item.store.getName())) {
        return item;
      }
    }
    return null;
  }

  /**
   * The friends list comes with a page reply (MapCanvas hands it to loadPage); while the layer is
   * open the last list is laid out again. (showSplash is the privacy request role of the base
   * class, which this screen does not have.)
   */
  public void reload() {
    if (active) {
      activate();
    }
  }

  /** The friends list was loaded: the screen becomes active. */
  public void show() {
    activate();
  }

  /** The friends item asks the server for the list each time; it comes to loadPage. */
  public void showSplash() {
    closeHandler.requestRemoval((SyncSession) null);
  }

  public void hideSplash() {
    activate();
  }

  /** The list changed: the rows and the map markers are laid out again. */
  public void rebuild() {
    refreshView();
  }

  public void repaint() {
    invalidate();
  }

  /** The friends' avatar icons by user id. */
  public static Hashtable getIcons(LocationHistoryScreen scr) {
    return scr.markersById;
  }

  /** Where requests of this screen report back. */
  public static MenuCanvas getHandler(LocationHistoryScreen scr) {
    return scr.session;
  }

  public static void setChanged(LocationHistoryScreen scr, boolean changed) {
    scr.changed = changed;
  }

  public static boolean isOpen(LocationHistoryScreen scr) {
    return scr.active;
  }

  /** With true, the friends list is asked for again. */
  public static void setReload(LocationHistoryScreen scr, boolean reload) {
    if (reload) {
      scr.reload();
    }
  }

  /** The entries of the list shown. */
  public static Vector getFriends(LocationHistoryScreen scr) {
    return scr.entries;
  }

  /** Puts the entries, as they are now (e.g. after removals), back into the friends list page. */
  public static void saveFriends(LocationHistoryScreen scr) {
    if (scr.friendList == null || scr.entries == null) {
      return;
    }
    Locatable[] profiles = new Locatable[scr.entries.size()];
    for (int i = 0; i < profiles.length; i++) {
      profiles[i] = ((SyncSession) scr.entries.elementAt(i)).store;
    }
    PageFactory old = scr.friendList;
    PageFactory page = new PageFactory(profiles, old.route, old.width, old.height);
    page.kind = old.kind;
    page.setMode(old.getMode());
    scr.friendList = page;
  }

  /** Page and home keys in a list: see handleScrollKey. */
  public static boolean handleNavigation(KeyPress event, MenuList panel) {
    return handleScrollKey(event, panel);
  }
}
