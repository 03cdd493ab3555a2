package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LocationHistoryScreen extends MapListScreen implements ListModelListener, TextEntryListener {
  // Screen string constants
  private static final String TITLE = AppConfig.getString(420);
  private static final String MAP_LINK_LABEL = AppConfig.getString(158);

  private static final InputSpec STATUS_INPUT = InputSpec.create(AppConfig.getString(346), InputSpec.textFlags, 5);
  private static final InputSpec NUMBER_INPUT = InputSpec.create(AppConfig.getString(346), InputSpec.textFlags, 5);

  // Ids of entries that have already been viewed.
  private static final Hashtable VIEWED = new Hashtable();

  private static boolean extraEnabled = FeatureFlags.isExtraEnabled();

  private static final String HEADER_TEXT =
      AppConfig.getString(414) + "   " + AppConfig.getString(412);
  private static final String NOTE_TEXT = AppConfig.getString(133);

  static {
    new StringBuffer().append(HEADER_TEXT).append("\n").append(NOTE_TEXT).toString();
  }

  private final FriendEntry configListener;
  private final MapOverlay defaultOverlay;
  private final InputControl statusField;
  private final InputControl numberField;
  private final Session session;
  private final Hashtable markersById = new Hashtable();
  private final Vector markers = new Vector();
  private final TextStyle[] actionIcons;
  private final TextStyle[] activeRowStyles;
  private final TextStyle[] inactiveRowStyles;
  private final TextStyle nameStyle;
  private final TextStyle backgroundStyle;
  private final TextStyle[] optionIcons;

  public final TextStyle timeStyle;

  // Keys for paging and jumping in the list, with and without a qwerty keyboard.
  private static char pageKey = ' ';
  private static char homeKey = 't';
  private static char homeKeyUpper = 'T';
  private static char numericPageKey = '0';
  private static char numericHomeKey = '2';

  private AppConfig config;
  private FriendEntry closeHandler;
  private boolean active;
  private boolean changed;
  private FriendList friendList;
  private FriendEntry rowIds;
  private Vector entries;
  private boolean tracking;

  private long pendingFocusId = -1;
  private int lastZoom = -1;
  private Vector clusters = new Vector();
  private Vector sortedClusters = new Vector();
  private int clusterIndex;
  private Vector pendingEntries;
  private OptionItem optionNormal;
  private OptionItem optionFlagged;
  private OptionItem optionHidden;
  private Button confirmButton;

  private int savedTab;
  private int savedFocus[];

  private byte previousMode = 0;
  private ControlSet controls = new ControlSet(null);
  private Button nextTabLink;
  private Button prevTabLink;
  private Button mapLink;
  private Vector order;
  private Command[] sortOrders;
  public Navigator navigator;

  private static void logAction(String value) {
    EventLog.log((short) 61, "a", value);
  }

  public void addMarker(MapMarker event) {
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

  private void addMapLink(Panel panel) {
    if (LayoutHelper.isMapLinkEnabled()) {
      mapLink = addLink(MAP_LINK_LABEL, panel, 4);
      mapLink.setColors(-5636096, -5636096);
    }
  }

  private Button addNotice(String name, Panel panel) {
    Button menuComp =
        new Button(0, 0, Layouts.availableWidth(panel), 4, 0, bodyStyle, name, false, metrics.layoutFlags);
    menuComp.setColors(-5636096, -65536);
    menuComp.focusable = true;

    FlowLayout container = createRow();
    container.focusable = true;
    container.add(menuComp);

    panel.add(container);

    return menuComp;
  }

  private FlowLayout createRow() {
    return new ActionRow(this, false, 1);
  }

  private Button addActionButton(String label, Panel panel) {
    Button c =
        new Button(4, 0, Layouts.availableWidth(panel), TextMetrics.lineHeight(bodyStyle), 0, bodyStyle, label,
            false, metrics.layoutFlags);
    c.focusable = true;
    c.setInset(4);
    panel.add(c);

    return c;
  }

  private OptionItem addOption(Panel panel, String label,
      InputControl cb, TextStyle[] checkedIcons) {
    OptionMarker m = new OptionMarker(checkedIcons[0], cb);
    OptionItem titem =
        new OptionItem(0, 0, Layouts.availableWidth(panel), checkedIcons[0],
            label, metrics.layoutFlags, checkedIcons, m, 0);
    titem.focusable = true;
    titem.setWrap(true);
    panel.add(titem);
    return titem;
  }

  private int addText(Panel panel, String text,
      int margin) {
    TextView ft =
        new TextView(0, 0, panel.getWidth(), bodyStyle, text);
    ft.setWrap(true);
    ft.setAnchor(1);
    ft.color = bodyStyle.getColor();
    panel.add(ft);
    ft.setPadding(2);
    return Math.max(margin, ft.getWidth());
  }

  private static TextView createText(int width, String value,
      TextStyle f) {
    TextView ph = new TextView(0, 0, width, f, value);
    ph.color = f.getColor();
    ph.invalidate();
    ph.focusable = true;

    return ph;
  }

  public String getName() {
    return TITLE;
  }

  public FriendEntry getSelf() {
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

  public boolean onBack() {
    logState();

    return super.onBack();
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

  public static Session sessionOf(LocationHistoryScreen scr) {
    return scr.session;
  }

  public static Vector pendingOf(LocationHistoryScreen scr) {
    return scr.pendingEntries;
  }

  public static ControlSet controlsOf(LocationHistoryScreen scr) {
    return scr.controls;
  }

  public static Hashtable markersOf(LocationHistoryScreen scr) {
    return scr.markersById;
  }

  private void openPicker() {
    navigator.showPicker(new FriendEntry(this, false, false, false));
  }

  private void refreshView() {
    // invalidate the view item.
    clearCache();
    listView = null;
    listPanel = null;

    if (model.getMode() == 3) // LIST
    {
      showList();
    }
    else if (model.getMode() == 2) // DETAILS
    {
      showDetails();
    }
    else if (model.getMode() == 1) // MAP
    {
      showMap();
    }
  }

  private void clearCache() {
    // invalidate the view item.
    detailsView = null;
    detailsPanel = null;
  }

  public void onClose() {
    saveTabState(0);
    super.onClose();
  }

  public void onReset() {
    super.onReset();
    tracking = false;
  }

  public void release() {
    deactivate();
    friendList = null;
    overlays.setOverlay(defaultOverlay);
    tracking = false;
  }

  public void deactivate() {
    super.deactivate();
    active = false;
    overlays.setOverlay(defaultOverlay);
  }

  public void onSelfRefreshed(boolean hidden) {
    if (model != null) {
      FriendEntry item = getEntry(0);
      configListener.notifyChanged();
      item.touch();
      if (isActive()) {
        clearCache();
        if (model.getMode() == 3) {
          showList();
        }
      }
    }
  }

  public void onSelfChanged(boolean restored) {
    if (model != null) {
      FriendEntry item = getEntry(0);
      configListener.notifyChanged();
      item.touch();
      if (isActive()) {
        clearCache();
        if (model.getMode() == 3) {
          showList();
        }
      }
    }
  }

  public boolean onCommand(int key, boolean longEvent) {
    if (longEvent) {
      logState();
    }

    return super.onCommand(key, longEvent);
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
    switch (model.getMode()) {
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
    if (model.getSelection() != 0) {
      sb.append("f");
    }
    else {
      sb.append("o");
    }
    sb.append("|");
    EventLog.log((short) 61, "p", sb.toString());
  }

  /**
   * Returns the entry at the given index, or null if there are no entries yet.
   *
   * @param index The index
   * @return The entry
   */
  public FriendEntry getEntry(int index) {
    if (entries != null) {
      return (FriendEntry) entries.elementAt(index);
    }
    else {
      return null;
    }
  }

  public boolean isActive() {
    if (super.isActive()) {
      if (active) {
        return true;
      }
    }
    return false;
  }

  private boolean canAnimate() {
    FriendEntry item = getSelectedEntry();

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

  private static boolean isLocatable(FriendEntry item) {
    return (item != null)
        && (item.profile.getLocation() != null)
        && item.hasLocation()
        && ((item.isSelf) || (item.isRecent())
            || VIEWED.containsKey(item.getId()));
  }

  private FriendEntry getSelectedEntry() {
    if ((model != null)
        && (model.getMode() != 0)
        && (model.getSelection() != -1)) {
      return getEntry(model.getSelection());
    }
    return null;
  }

  private void markViewed(FriendEntry item) {
    if (item != null) {
      boolean origValid = isLocatable(item);
      VIEWED.put(item.getId(), item.getId());
      if (origValid != isLocatable(item)) {
        cluster(true);
      }
    }
  }

  private static View findDeepestFocus(View s) {
    View last = null;

    if ((s != null)
        && s.hasFocusedChild()) {
      View iter = s;
      do {
        last = iter;
        iter = iter.getFocusedChild();
      } while (last != iter);
      return iter;
    }
    return last;
  }

  private void updateStyle(FriendEntry item) {
    if (isLocatable(item)) {
      item.profile.markerStyle = 14;
    }
    else {
      item.profile.markerStyle = 0;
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
    navigator.getStack().clear();
  }

  private void saveTabState(int tab) {
    if (container != null && container instanceof TabContainer) {
      tab = ((TabContainer) container).selectedTab;
      Vector tabs = ((TabContainer) container).getTabs();
      for (int i = 0; i < tabs.size(); i++) {
        ViewGroup content = (ViewGroup) ((Tab) tabs.elementAt(i)).content;
        savedFocus[i] = content.indexOf(content.getFocused());
      }
    }
    savedTab = tab;
  }

  private void restoreTabState(TabContainer tabs) {
    for (int i = 0; i < savedFocus.length; i++) {
      Panel content = (Panel) ((Tab) tabs.getTabs().elementAt(i)).content;
      int index = savedFocus[i];
      if (index >= 0 && index < content.getChildCount()) {
        content.setFocus(content.getChild(index));
        content.invalidate();
      }
    }
    tabs.selectTab(savedTab);
  }

  public static boolean handleScrollKey(KeyPress event, Panel panel) {
    char page = pageKey;
    char home = homeKey;
    char homeUpper = homeKeyUpper;
    if (!AppConfig.hasQwerty) {
      page = numericPageKey;
      home = numericHomeKey;
    }
    if (event.getChar() == page) {
      panel.scroll(2);
      return true;
    }
    if (event.getChar() != home && event.getChar() != homeUpper) {
      return false;
    }
    panel.setAnchor(2);
    panel.invalidate();
    return true;
  }

  public View createContactLink(Profile profile, Panel panel, int indent) {
    return !TextUtil.isEmpty(profile.getContact()) && profile.canContact()
        ? addLink(contactLabel, panel, indent) : null;
  }

  public void setModel(SelectionModel newModel) {
    overlays.setAnimations((MapAnimation[]) null);
    model = newModel;
    cluster(true);
    if (newModel != null) {
      mapController.attach(this);
      setMode(newModel.getMode());
      updateMap();
      refresh();
      overlays.setOverlay(((FriendList) newModel).getOverlay());
    }
  }

  public boolean onPanelShown(ViewContainer shown, Panel panel) {
    if (shown != null && panel != null && model.getMode() == 3) {
      restoreTabState((TabContainer) shown);
    }
    return super.onPanelShown(shown, panel);
  }

  public void restoreFocus() {
    int selected = model.getSelection();
    if (model.getMode() == 3 && selected != -1 && pendingFocusId != -1L) {
      View row = (View) rowIds.viewOf(new Long(pendingFocusId));
      if (row != null) {
        panel.setFocus(row);
        panel.invalidate();
      }
      pendingFocusId = -1L;
    }
  }

  /**
   * Callback that the model has changed. This will update the ui.
   */
  public void onListChanged(FriendList pts, boolean moveVisible) {
    if (pts.isFailed()) {
      SettingsLauncher.open();
    }
    else {
      friendList = pts;
      changed = true;
      if (active) {
        long selectedId = -1;
        saveTabState(0);
        pendingFocusId = -1;

        if (model != null) {
          FriendEntry item = getSelectedEntry();
          if (item != null) {
            selectedId = item.getId().longValue();
          }

          // In the list, keep the focused row selected.
          if (model.getMode() == 3) {
            Long focusedId = (Long) rowIds.idOf(getFocusedView(container));
            if (focusedId != null) {
              pendingFocusId = focusedId.longValue();
              selectedId = pendingFocusId;
            }
            moveVisible = false;
          }
          pts.mode = model.getMode();
        }
        else {
          pts.mode = 3;
        }

        // Map the existing entries by id.
        Hashtable locMap = new Hashtable();
        if (model != null) {
          for (int i = 0; i < model.size(); i++) {
            locMap.put(getEntry(i).getId(), getEntry(i));
          }
        }

        // Ids whose markers have to be rebuilt.
        LongList elementsChanged = new LongList();

        pendingEntries = new Vector();
        entries = new Vector(pts.size());
        for (int i = 0, length = pts.size(); i < length; i++) {
          Profile source = (Profile) pts.getElement(i);
          FriendEntry item =
              new FriendEntry(i == 0, source);
          entries.addElement(item);

          if (item.isSelf) {
            if (!config.isRestricted()) {
              configListener.track(item);
            }
          }

          if ((model == null) && (item.isSelf)
              && (selectedId == -1)) {
            pts.select(i);
            pendingFocusId = item.getId().longValue();
          }
          else if (selectedId == item.getId()
              .longValue()) {
            pts.select(i);
          }

          if (item.needsReply()) {
            pendingEntries.addElement(item);
          }

          FriendEntry orig = (FriendEntry) locMap.get(item.getId());

          if (orig != null) {
            if (item.getVersion().equals(orig.getVersion())) {
              MapMarker jLoc = (MapMarker) markersById.get(item.getId());
              if (jLoc != null) {
                jLoc.seen = true;
              }
            }
            else {
              elementsChanged.add(item.getId());
            }
          }
          else {
            MapMarker jLoc = (MapMarker) markersById.get(item
                .getId());
            if (jLoc != null) {
              jLoc.seen = true;
            }
            else {
              elementsChanged.add(item.getId());
            }
          }

          updateStyle(item);
        }

        // Drop markers of entries that are gone.
        for (int i = 0; i < markers.size(); i++) {
          MapMarker jLoc = (MapMarker) markers.elementAt(i);
          if (!jLoc.seen) {
            markersById.remove(jLoc.id);
            markers.removeElementAt(i);
            i--;
          }
          jLoc.seen = false;
        }

        if (!elementsChanged.isEmpty()) {
          ControlSet map = new ControlSet(
              elementsChanged, this, session);
          RequestQueue.getInstance().add(map);
        }
        boolean reloadPicker =
            (moveVisible && ((tracking) || (model == null)));
        attachModel(pts);
        if (reloadPicker) {
          if (pts.focusIndex < 0) {
            if (pts.size() > 0) {
              select(0);
            }
          }
          else {
            select(pts.focusIndex);
          }

          focusSelection(true);
        }
        else if ((pts.mode == 1) ||
            (pts.mode == 0)) {
          selectAtCenter();
        }
      }
    }
  }

  private void sendVisibility(FriendEntry item, LongList filID,
      LongList showID) {
    if (!item.isVisible())
    {
      LongList visitID = new LongList();
      visitID.add(item.getId());

      Command cmdVisit =
          new Command(visitID, null, session, null);
      RequestQueue.getInstance().add(cmdVisit);

      item.setVisible(true);
    }

    statusBar.show(AppConfig.getString(177), 2);

    InputControl cmdHide =
        new InputControl(null, null, null, null, null,
            null, showID, filID,
            session,
            new ResultHandler(this));
    RequestQueue.getInstance().add(cmdHide);
  }

  private static String getSuffix(FriendEntry lfs) {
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

  public LocationHistoryScreen(Host screen, ScreenState screenState,
      RequestQueue mainList, AppConfig stateStatic, Session app,
      FriendEntry mapScreen, AppConfig listScreen,
      FriendEntry listItemHidden, MapOverlay filGroup) {
    super(screen, mainList, stateStatic, mapScreen);
    new LongList();
    clusterIndex = -1;

    config = listScreen;
    closeHandler = listItemHidden;
    session = app;
    defaultOverlay = filGroup;
    active = false;

    TextStyle l8fR =
        StyleFactory.create(false, true, -16777216);
    TextStyle s8tF =
        StyleFactory.create(false, false, -16777216);
    TextStyle l8fSR =
        StyleFactory.create(false, true, -7566196);
    TextStyle s8tSF =
        StyleFactory.create(false, false, -7566196);
    backgroundStyle = StyleFactory.background();
    nameStyle =
        new ScaledStyle(StyleFactory.bold(), FriendList
            .getTheme().emphasis);
    timeStyle = StyleFactory.create(false, false, -9211021);

    activeRowStyles =
        new TextStyle[] {
            new ScaledStyle(
                l8fR,
                FriendList.getTheme().emphasis),
            s8tF, s8tF };
    inactiveRowStyles =
        new TextStyle[] { l8fSR,
            s8tSF, s8tSF };

    TextStyle icon =
        StyleFactory.create(false, true, -12885085);
    TextStyle iconSel =
        StyleFactory.highlight(false);
    optionIcons = new TextStyle[] { icon, iconSel };

    TextStyle action =
        StyleFactory.checkmark(true);
    actionIcons = new TextStyle[] { action };

    statusField = AppConfig.getInstance().getInputFactory().createField(this, AppConfig.getString(144),
        STATUS_INPUT, InputDefaults.defaultFlags);
    numberField = AppConfig.getInstance().getInputFactory().createField(this, AppConfig.getString(145),
        NUMBER_INPUT, InputDefaults.defaultFlags);
    numberField
        .setInputMode(4);

    sortOrders =
        new Command[] {
            new PrimaryCommand(
                AppConfig.getString(226), this),
            new SecondaryCommand(
                AppConfig.getString(223), this),
            new Command(AppConfig.getString(224),
                this) };
    configListener = new FriendEntry(this, (FriendRow) null);
    config.addListener(configListener);
  }

  private View buildHeader(FriendEntry entry, int width) {
    AvatarView avatar = new AvatarView(entry, markersById, 2, metrics);
    AgeLabel ageLabel = null;
    int ageWidth = 0;
    width -= 12;
    int iconWidth = metrics.getIconSize(2) + 6 + 8;
    String age = formatAge(entry.getAge(), entry.isSelf);
    if (!TextUtil.isEmpty(age)) {
      // Align the age text with the name's baseline.
      int offset = nameStyle.getHeight() - timeStyle.getHeight();
      ageLabel = new AgeLabel(this, 0, 0, Integer.MAX_VALUE, timeStyle, age, offset);
      ageLabel.color = timeStyle.getColor();
      ageLabel.invalidate();
      ageWidth = ageLabel.size;
    }
    String name = entry.profile.getName().trim();
    String suffix = getSuffix(entry);
    if (suffix != null) {
      name = name + suffix;
    }
    TextView nameView = new TextView(0, 0, width - iconWidth - ageWidth, nameStyle, name);
    nameView.color = nameStyle.getColor();
    nameView.invalidate();
    String sourceId = entry.getSourceId();
    TextView sourceView = null;
    if (!TextUtil.isEmpty(sourceId)) {
      sourceView = new TextView(0, 0, width - iconWidth, bodyStyle, sourceId);
      sourceView.color = nameStyle.getColor();
      sourceView.invalidate();
    }
    TextView descriptionView = null;
    if (entry.hasLocation()) {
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
      descriptionView = new TextView(0, 0, width - iconWidth, bodyStyle, text);
      descriptionView.focusable = true;
      descriptionView.color = bodyStyle.getColor();
      descriptionView.invalidate();
    }
    ViewGroup column = new FlowLayout(false, 0);
    if (ageLabel != null) {
      ViewGroup nameRow = new FlowLayout(true, 4);
      nameRow.add(nameView);
      nameRow.add(ageLabel);
      column.add(nameRow);
    }
    else {
      column.add(nameView);
    }
    if (sourceView != null) {
      column.add(sourceView);
    }
    if (descriptionView != null) {
      column.add(descriptionView);
    }
    FlowLayout header = new FlowLayout(true, 4);
    header.add(avatar);
    header.add(column);
    header.setPadding(4);
    return header;
  }

  /**
   * Groups the located entries into clusters of nearby map positions, unless
   * nothing changed since the last run.
   */
  private void cluster(boolean force) {
    if (force || clusters == null || lastZoom != mapView.getZoom().level) {
      lastZoom = mapView.getZoom().level;
      clusters.setSize(0);
      sortedClusters.setSize(0);
      clusterIndex = -1;
      ScreenPoint other = new ScreenPoint();
      long radius = metrics.getDimension((byte) 14) / 2;
      long maxDistance = radius * radius;
      int count;
      if (model != null) {
        count = model.size();
      }
      else {
        count = 0;
      }
      boolean centered = false;
      if (count > 0) {
        centered = indexAt(mapView.getCenter()) == model.getSelection();
      }
      for (int i = 0; i < count; i++) {
        FriendEntry entry = getEntry(i);
        updateStyle(entry);
        if (entry.profile.markerStyle != 0) {
          entry.profile.setLocation(entry.location);
          Item point = entry.profile.getLocation();
          if (point != null) {
            boolean joined = false;
            mapView.toScreen(point, screenPoint);
            int size = clusters.size();
            for (int j = 0; j < size; j++) {
              LongList cluster = (LongList) clusters.elementAt(j);
              FriendEntry first = getEntry((int) cluster.get(0));
              mapView.toScreen(first.profile.getLocation(), other);
              if ((long) (other.x - screenPoint.x) * (other.x - screenPoint.x)
                  + (long) (other.y - screenPoint.y) * (other.y - screenPoint.y) <= maxDistance) {
                joined = true;
                entry.profile.setLocation(first.location);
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
        FriendEntry entry = getEntry(i);
        if (entry.profile.getLocation() != null) {
          Item point = entry.profile.getLocation();
          distances.setSize(0);
          int clusterCount = sortedClusters.size();
          for (int j = 0; j < clusterCount; j++) {
            distances.add(getEntry((int) ((LongList) sortedClusters.elementAt(j)).get(0))
                .profile.getLocation().distanceTo(point));
          }
          Sorter.sortByKeys(sortedClusters, distances);
          break;
        }
      }
      if (!tracking && !centered) {
        return;
      }
      focusSelection(true);
    }
  }

  public void updateMap() {
    super.updateMap();

    if ((model != null)
        && (mapState.isVisible())) {
      cluster(false);

      if (canAnimate()) {
        FriendEntry item = getSelectedEntry();

        overlays.setOverlay((MapOverlay) null);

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

  public void showMapMode() {
    FriendEntry item = getSelectedEntry();

    if ((item != null) && (!isLocatable(item))) {
      model.select(-1);
      selectAtCenter();
    }
    else {
      focusSelection(false);
    }
    super.showMapMode();
  }

  public void selectAtCenter() {
    int index = indexAt(mapView.getCenter());

    if (index != -1) {
      if (!isLocatable(getEntry(index))) {
        model.setMode((byte) 0);
      }
      else {
        model.select(index);
      }
    }
    else {
      model.setMode((byte) 0);
    }

    updateMap();
  }

  public void showList() {
    if (model == null) {
      return;
    }

    // Index order of the entries, sorted by the first sort order.
    order = new Vector();
    for (int i = 0; i < model.size(); i++) {
      order.addElement(new Integer(i));
    }

    Sorter.sort(order, sortOrders[0]);
    super.showList();
  }

  public void resetSelection() {
    if ((model != null)
        && (model.size() > 0)) {
      if (!config.isRestricted()) {
        select(0);
      }
      else {
        select(-1);
      }
    }
  }

  public void goBack() {
    if (model.getMode() == 2) {
      setMode(previousMode);
    }
    else {
      showMapMode();
      updateMap();
    }
  }

  public void showDetails() {
    if (model.getMode() != 2) {
      previousMode =
          model.getMode();
    }
    super.showDetails();
  }

  public void onSelfLocation(Item location,
      Long accuracy, boolean moved) {
    if (model != null) {
      FriendEntry item = getEntry(0);

      if (location != null) {
        item.location = location;
        item.profile.setLocation(location);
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

      if (isActive()) {
        clearCache();
        if (model.getMode() == 3) {
          showList();
        }
      }
    }
  }

  public boolean handleKey(KeyPress event) {
    if (event.code == 21) {
      openPicker();
      return true;
    }
    if (event.code == 22) {
      closeHandler.handle((FriendEntry) null);
      return true;
    }
    if (model.getMode() != 3 || !handleScrollKey(event, panel)) {
      statusBar.setMessage("");
      if (event.getChar() != '#') {
        Profile selectedProfile = (Profile) getSelectedItem();
        boolean handled;
        if (model != null && selectedProfile != null) {
          if (event.code == 8 && model.getMode() == 2) {
            showMapMode();
            updateMap();
            handled = true;
          }
          else if (event.code == 7 && model.getMode() == 1) {
            handled = true;
            logState();
            showDetails();
            updateMap();
          }
          else {
            handled = false;
          }
        }
        else {
          handled = false;
        }
        if (!handled) {
          int selected = model.getSelection();
          byte mode = model.getMode();
          char key = event.getChar();
          boolean consumed;
          if (mode == 3) {
            consumed = true;
          }
          else if (key != prevKey && key != nextKey) {
            consumed = false;
          }
          else {
            String action;
            if (key != prevKey) {
              action = "nf";
            }
            else {
              action = "pf";
            }
            EventLog.log((short) 61, "a", action);
            if (mode == 0 && selected != -1) {
              select(selected);
              consumed = true;
              focusSelection(true);
            }
            else if (model.size() > 1) {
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
                if (key != prevKey) {
                  step = 1;
                }
                else {
                  step = -1;
                }
                // Step through the clusters until another locatable entry is found.
                int index;
                FriendEntry entry;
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
                  select(index);
                  focusSelection(true);
                  if (model.getMode() == 2) {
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
        if (model.getMode() == 3) {
          selectForView(getFocusedView(container));
          markViewed(getSelectedEntry());
          focusSelection(false);
          logMapView();
          showMapMode();
          updateMap();
          return true;
        }
        if (model.getMode() == 2) {
          markViewed(getSelectedEntry());
          focusSelection(false);
          logFullMapView();
          showMapMode();
          updateMap();
          return true;
        }
        logListView();
        showList();
        int selected = model.getSelection();
        if (selected != -1) {
          FriendEntry entry = getEntry(selected);
          panel.setFocus((View) rowIds.viewOf(entry.getId()));
          panel.invalidate();
        }
      }
    }
    return true;
  }

  public void onInput(InputSpec spec, Object result) {
    if (!spec.equals(STATUS_INPUT)) {
      if (spec.equals(NUMBER_INPUT)) {
        FriendEntry self = getEntry(0);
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
          RequestQueue.getInstance().add(new UpdateRequest(null, number, value, null, null, session,
              new RefreshCallback(this, self)));
        }
        else {
          statusBar.show(AppConfig.getString(152), 0);
        }
        controls.numberButton.repaint();
        return;
      }
      if (spec.equals(InputDefaults.doneInput) && getFocusedView(container) == controls.footerButton) {
        openPicker();
        return;
      }
    }
    else {
      statusBar.show(AppConfig.getString(229), 2);
      String text = statusField.getText();
      statusField.setText("");
      RequestQueue.getInstance().add(new UpdateRequest(text, null, null, null, null, session,
          new ResultHandler(this, false)));
      controls.statusButton.repaint();
    }
  }

  public void onSelect() {
    View item = getFocusedView(container);

    if (item == controls.statusButton)
    {
      statusField.open();
    }
    else if (item == controls.extraButton)
    {
      navigator.openExtra(new FriendEntry(
          this, false));
    }
    else if (item == controls.contactButton) {
      navigator.openContact(new FriendEntry(this, false,
          false));
    }
    else if (item == controls.numberButton) {
      numberField.open();
    }
    else if (item == controls.footerButton)
    {
      openPicker();
    }
    else if (item == nextTabLink) {
      logPopupView();
      showList();
      ((TabContainer) container).selectTab(1);
    }
    else if (item == prevTabLink) {
      logListView();
      showList();
      ((TabContainer) container).selectTab(0);
    }
    else if (item == mapLink) {
      if (model.getMode() != 2) {
        logMapView();
      }
      else {
        logFullMapView();
      }
      markViewed(getSelectedEntry());
      showMapMode();
      updateMap();
    }
    else if (item == controls.modeNotice) {
      logPopupView();
      ((TabContainer) container).selectTab(1);
    }
    else if (item == controls.pendingNotice) {
      navigator.openRequests(pendingEntries, new FriendEntry(this, false, false,
          false, false, false));
    }
    else if (controls.autoOption != null && item == controls.autoOption) {
      if (!config.isAutomatic()) {
        config.setAutomatic(true);
        statusBar.show(AppConfig.getString(177), 2);
        return;
      }
    }
    else if (item == controls.hiddenOption) {
      if (!config.isHidden()) {
        config.setHidden(true);
        statusBar.show(AppConfig.getString(177), 2);
        return;
      }
    }
    else if (item == controls.manualOption) {
      model.setMode((byte) 0);
      navigator.openManualEntry(new FriendEntry(this),
          new FriendEntry(this, false, false,
              false, false, false, false),
          "typed Location history");
      return;
    }
    else if (item == controls.settingsButton) {
      SettingsLauncher.open();
      return;
    }
    else if ((optionNormal != null)
        && (item == optionNormal)) {
      FriendEntry fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getId());
      sendVisibility(fil, filest, null);

      fil.setFlagged(false);
      refreshView();
      optionNormal.check();
      optionNormal.repaint();
      return;
    }
    else if ((optionFlagged != null)
        && (item == optionFlagged)) {
      FriendEntry fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getId());
      sendVisibility(fil, null, filest);
      fil.setFlagged(true);
      refreshView();
      optionFlagged.check();
      optionFlagged.repaint();
      return;
    }
    else if ((optionHidden != null)
        && (item == optionHidden)) {
      FriendEntry fil = getSelectedEntry();
      LongList filest = new LongList();
      filest.add(fil.getId());

      LongList onFootest = filest;
      statusBar.show(AppConfig.getString(177), 2);
      Command cmdShowMyJID =
          new Command(null, onFootest, session,
              new RefreshCallback(this));
      RequestQueue.getInstance().add(cmdShowMyJID);
      fil.setVisible(false);
      refreshView();
      optionHidden.check();
      optionHidden.repaint();
      return;
    }
    else if ((confirmButton != null)
        && (item == confirmButton)) {
      FriendEntry fil = getSelectedEntry();

      String ipTitle =
          TextUtil.format(AppConfig.getString(211), fil.profile.getName());

      String buttonOk = AppConfig.getString(210);
      navigator.confirm(
          ipTitle,
          buttonOk,
          null,
          null,
          new FriendEntry(this, fil));
    }
    else if (selectForView(item)) {
      logState();
      focusSelection(false);
      showDetails();
      dirty = true;
    }
    else {
      if (!backCommand.equals(getCommand())) {
        super.onSelect();
      }
      else {
        markViewed(getSelectedEntry());
        showMapMode();
        updateMap();
      }
    }
  }

  private boolean selectForView(View item) {
    Long id = (Long) rowIds.idOf(item);

    if (id != null) {
      long lId = id.longValue();
      int size = entries.size();
      for (int i = 0; i < size; i++) {
        if (getEntry(i).getId().longValue() == lId) {
          select(i);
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

  public FriendEntry findById(long id) {
    int length = model.size();
    for (int i = 0; i < length; i++) {
      FriendEntry item = getEntry(i);
      if (id == item.getId()
          .longValue()) {
        return item;
      }
    }
    return null;
  }

  public FriendEntry findBySourceId(String sourceID) {
    int length = model.size();
    for (int i = 0; i < length; i++) {
      FriendEntry item = getEntry(i);
      if (sourceID.equals(item.getSourceId())) {
        return item;
      }
    }
    return null;
  }

  private int getOutlineColor() {
    if (model.getSelection() != 0) {
      return (mapView.isSatellite() ? 545259648 : 276824192);
    }
    else {
      return (mapView.isSatellite() ? 402653439 : 268435711);
    }
  }

  private int getFillColor() {
    if (model.getSelection() == 0) {
      return (mapView.isSatellite() ? 1073742079 : 536871167);
    }
    else {
      return !mapView.isSatellite() ? 545259648
          : 1082130560;
    }
  }

  private void focusSelection(boolean hide) {
    tracking = false;
    FriendEntry item = getSelectedEntry();

    if (isLocatable(item)) {
      Profile path = item.profile;
      if (path != null) {
        Item longest = path.getLocation();
        if (longest != null) {
          tracking = true;
          if (hide) {
            mapController.panTo(longest, false);
            return;
          }
          mapController.expand();
          mapView.centerOn(longest);
        }
      }
    }
  }

  public void buildDetails() {
    FriendEntry entry = getSelectedEntry();
    container = metrics.createContainer(false, true, AppConfig.hasTitleBar());
    panel = (Panel) container.getPanel();
    if (entry.isSelf) {
      Panel details = panel;
      details.addHeader(buildHeader(entry, details.getWidth()), true);
      if (entry.profile.getLocation() != null) {
        addMapLink(details);
      }
      String statusLabel = AppConfig.getString(227);
      controls.statusButton = new Button(4, 0, Layouts.availableWidth(details), TextMetrics.lineHeight(bodyStyle),
          0, bodyStyle, statusLabel, false, metrics.layoutFlags);
      controls.statusButton.focusable = true;
      controls.statusButton.setInset(4);
      details.add(controls.statusButton);
      if (extraEnabled) {
        String extraLabel = AppConfig.getString(234);
        controls.extraButton = new Button(4, 0, Layouts.availableWidth(details), TextMetrics.lineHeight(bodyStyle),
            0, bodyStyle, extraLabel, false, metrics.layoutFlags);
        controls.extraButton.focusable = true;
        controls.extraButton.setInset(4);
        details.add(controls.extraButton);
      }
      String number = entry.getNumber();
      if (!TextUtil.isEmpty(number)) {
        FlowLayout row = createRow();
        row.focusable = true;
        ViewGroup group = row;
        String contactText = TextUtil.format(AppConfig.getString(187), number);
        controls.contactButton = addActionButton(contactText, details);
        controls.contactButton.setColors(-16621882, -16621882);
        controls.numberButton = addActionButton(AppConfig.getString(188), details);
        controls.numberButton.setColors(-16751053, -16751053);
        details.addFocusable(controls.contactButton);
        group.add(controls.contactButton);
        details.addFocusable(controls.numberButton);
        group.add(controls.numberButton);
        details.add(group);
      }
      else {
        String contact = entry.profile.getContact();
        if (!TextUtil.isEmpty(contact)) {
          String contactText = TextUtil.format(AppConfig.getString(184), contact);
          controls.contactButton = addActionButton(contactText, details);
        }
        else {
          String contactText = AppConfig.getString(182);
          controls.contactButton = addActionButton(contactText, details);
        }
      }
      nextTabLink = addLink(AppConfig.getString(159), details, 4);
    }
    else {
      Panel details = panel;
      details.addHeader(buildHeader(entry, details.getWidth()), true);
      if (entry.hasLocation()) {
        super.addProfileDetails(entry.profile, details);
        Layouts.addSpacer(panel, 2);
        Layouts.addHeading(details, AppConfig.getString(236), StyleFactory.divider(false));
        InputControl group = new InputControl(false);
        optionNormal = addOption(details, AppConfig.getString(242), group, actionIcons);
        optionFlagged = addOption(details, AppConfig.getString(233), group, actionIcons);
        optionHidden = addOption(details, AppConfig.getString(237), group, actionIcons);
        Layouts.addSpacer(panel, 2);
        if (entry.isVisible()) {
          if (!entry.isFlagged()) {
            optionNormal.check();
          }
          else {
            optionFlagged.check();
          }
        }
        else {
          optionHidden.check();
        }
      }
      confirmButton = Layouts.addButton(details, AppConfig.getString(240), false, 4, metrics.layoutFlags);
    }
    prevTabLink = addLink(AppConfig.getString(156), panel, 4);
    panel.finishLayout();
  }

  public void buildList() {
    rowIds = new FriendEntry(false, false);

    int height = metrics.getContentHeight(false);
    if (AppConfig.hasTitleBar()) {
      height -= metrics.getBarHeight();
    }

    TabContainer tabs = new TabContainer(FriendList.left, FriendList.top, metrics.getScreenWidth(), height,
        backgroundStyle, false);
    Panel listTab = FriendList.createPanel((ViewContainer) tabs);
    Layouts.addSpacer(listTab, 1);
    if (FriendList.hasTabLinks()) {
      nextTabLink = addLink(AppConfig.getString(512) + " " + '\u00bb', listTab, 4);
    }
    Panel settingsTab = FriendList.createPanel((ViewContainer) tabs);
    if (FriendList.hasTabLinks()) {
      prevTabLink = addLink("\u00ab " + AppConfig.getString(512), settingsTab, 4);
    }
    FlowLayout header = new FlowLayout(true, 4);
    LayoutHelper.addLabel(nameStyle, AppConfig.getString(173), header, settingsTab.getWidth());
    settingsTab.add(header);

    // Sharing mode options.
    InputControl cb = new InputControl(false);
    controls.autoOption = addOption(settingsTab, AppConfig.getString(218), cb, optionIcons);
    controls.manualOption = addOption(settingsTab, AppConfig.getString(180), cb, optionIcons);
    controls.hiddenOption = addOption(settingsTab, AppConfig.getString(142), cb, optionIcons);
    Layouts.addSpacer(settingsTab, 4);
    controls.settingsButton = Layouts.addButton(settingsTab, AppConfig.getString(221), false, 4,
        metrics.layoutFlags);

    switch (config.sharingMode) {
    case 0:
      controls.autoOption.check();
      controls.autoOption.repaint();
      break;
    case 1:
      controls.manualOption.check();
      controls.manualOption.repaint();
      break;
    default:
      controls.hiddenOption.check();
      controls.hiddenOption.repaint();
      break;
    }

    Tab[] listContainers =
        new Tab[] {
            new Tab(listTab, AppConfig.getString(230), backgroundStyle),
            new Tab(settingsTab, AppConfig.getString(206), backgroundStyle) };

    Vector v = new Vector();
    for (int i = 0; i < 2; i++) {
      v.addElement(listContainers[i]);
    }
    tabs.setTabs(v);

    container = tabs;
    panel = listTab;

    String modeText = null;
    switch (config.sharingMode) {
    case 1:
      modeText = AppConfig.getString(175);
      break;
    case 2:
      modeText = AppConfig.getString(174);
      break;
    default:
      break;
    }
    controls.modeNotice = null;
    if (modeText != null) {
      controls.modeNotice = addNotice(modeText, panel);
    }
    controls.pendingNotice = null;
    if (pendingEntries.size() != 1) {
      if (pendingEntries.size() > 1) {
        String pendingText = TextUtil.format(AppConfig.getString(190),
            new StringBuffer().append(pendingEntries.size()).toString());
        controls.pendingNotice = addNotice(pendingText, panel);
      }
    }
    else {
      controls.pendingNotice = addNotice(AppConfig.getString(194), panel);
    }
    addMapLink(panel);
    for (int i = 0; i < model.size(); i++) {
      FriendEntry entry = getEntry(((Integer) order.elementAt(i)).intValue());
      if (entry.hasLocation() || entry.isInvited()) {
        Panel rows = panel;
        TextStyle[] styles;
        if (entry.hasLocation()) {
          styles = activeRowStyles;
        }
        else {
          styles = inactiveRowStyles;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(entry.profile.getName());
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
        View row = new FriendRow(this, 0, 0, Layouts.availableWidth(rows), 4, 0, bodyStyle, text, false,
            FriendList.getTheme().emphasis, 0, 0, styles, null, entry, age);
        row.focusable = true;
        rows.add(row);
        rowIds.put(entry.getId(), row, false);
      }
    }
    controls.footerButton = addLink(AppConfig.getString(232), panel, 4);
    restoreTabState((TabContainer) container);
  }

  public Popup buildPopup() {
    FriendEntry entry = getEntry(model.getSelection());
    Popup popup = new Popup(FriendList.left, FriendList.top, metrics.getScreenWidth(), metrics.getScreenHeight(),
        false);
    Panel content = FriendList.createPanel(popup);
    popup.setContent(content);
    FlowLayout titleRow = new FlowLayout(true, 4);
    String name = entry.profile.getName();
    String suffix = getSuffix(entry);
    if (suffix != null) {
      name = name + suffix;
    }
    TextView nameView = createText(content.getWidth(), name,
        new ScaledStyle(titleStyle, FriendList.getTheme().emphasis));
    nameView.setPadding(2);
    nameView.setWrap(true);
    nameView.setAnchor(1);
    titleRow.add(nameView);
    String age = formatAge(entry.getAge(), entry.isSelf);
    if (age != null) {
      TextView ageView = createText(content.getWidth(), age, timeStyle);
      ageView.setWrap(true);
      ageView.setAnchor(1);
      titleRow.add(ageView);
    }
    content.add(titleRow);
    int max = Math.max(0, titleRow.size);
    String statusText = entry.profile.getStatusText();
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
    int fitted = addText(content, hint, max) + (popup.height - popup.getContentHeight()) + 4;
    if (fitted < popup.height) {
      popup.setHeight(fitted);
    }
    content.measure();
    popup.layoutPopup();
    if (popup.top > metrics.getScreenHeight() - metrics.getOffset((byte) 14) + MapMarker.offset) {
      popup.setPlacement(1);
    }
    return popup;
  }
}
