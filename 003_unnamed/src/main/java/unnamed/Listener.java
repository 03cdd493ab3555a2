package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Merged callback and data holder, one role per constructor: a friend entry of the location
 * history (with its invite data), the widget index of the history list, the location listener
 * that tracks pinned entries, the callbacks the history panel hands to other screens (photo
 * picked, number entered, list chosen, point chosen, removal confirmed), the traffic and nearby
 * layer of the map panels with its session caches and projector, the arrow glyphs, and the tile
 * cache of a street-view panorama.
 */
public class Listener implements ServerEventListener, GlyphFont, DataCallback {

  // Callback roles of the history panel.
  private static final int ROLE_NONE = 0;
  private static final int ROLE_PHOTO = 1;
  private static final int ROLE_NUMBER = 2;
  private static final int ROLE_LIST = 3;
  private static final int ROLE_FAVORITES = 4;
  private static final int ROLE_CHOICE = 5;
  private static final int ROLE_RESULT = 6;
  private static final int ROLE_REMOVE = 7;

  /** Arrow glyphs: up, right, down, left. */
  private static final String ARROWS = "\u2191\u2192\u2193\u2190";

  private int role;
  private LocationHistoryPanel panel;

  // ** friend entry **
  public Place place;
  public boolean pinned;
  public Coordinate coordinate;
  private Long key;
  private long timestamp;
  private boolean favourite;
  private boolean invite;
  private boolean visible = true;
  private String secondaryName;
  private String status;
  private String note;
  private String name;
  private int accuracy = -1;
  private boolean local;
  private boolean live;
  private boolean selected;
  private boolean error;

  // ** invite **
  public int kind;
  public Listener target;
  public TreeNode node;
  private String source;

  // ** widget index **
  private Hashtable widgets;
  private Hashtable keys;

  // ** location tracker **
  private Vector tracked;
  private Listener formListener;

  // ** map layer **
  private Hashtable pendingSessions;
  private Hashtable cachedSessions;
  private Vector results;
  private ListItem[] items;
  private Scalable[] overlays;
  private HintController hint;
  private boolean trafficLayer;

  // ** panorama tiles **
  private AppState panorama;
  private Hashtable tiles;
  private Vector requested;
  /** The requested tiles already asked of the server. */
  private Vector asked = new Vector();
  private boolean collecting;
  private boolean done;

  /** The arrow glyphs drawn as small triangles. */
  public Listener() {
    this.role = ROLE_NONE;
  }

  /** A friend entry for the place; the first, pinned entry is the user. */
  public Listener(boolean pinned, Place place) {
    this.pinned = pinned;
    this.place = place;
    this.coordinate = place == null ? null : place.getLocation();
    this.local = pinned;
    this.live = true;
    this.key = new Long(pinned ? -1L : place == null || place.getName() == null ? 0L
        : (long) place.getName().hashCode());
    // A friend's profile (group 110) gives its server id (111), account (112) and status (128:
    // 1 is an invite to the user); the entry is then its own invite, answered by that id.
    if (!pinned && place != null && place.message != null && place.message.hasField(110)) {
      this.key = new Long(Place.getLongAtIndex(place.message, 110, 111));
      this.invite = Place.getIntAtOr(place.message, 110, 128, -1) == 1;
      this.source = Place.getStringAtIndex(place.message, 110, 112);
      this.target = this;
    }
    // The status text the entry's user last set (profile 113), when the list gives one.
    if (place != null && place.message != null && place.message.hasField(110)
        && Place.getStringAtIndex(place.message, 110, 113).length() > 0) {
      this.status = Place.getStringAtIndex(place.message, 110, 113);
    }
    this.timestamp = System.currentTimeMillis();
  }

  /** The index from entry keys to the widgets of the history list. */
  public Listener(boolean a, boolean b) {
    this.widgets = new Hashtable();
    this.keys = new Hashtable();
  }

  /** The traffic and nearby layer of the map panels with its session caches. */
  public Listener(boolean a, boolean b, boolean c) {
    this.pendingSessions = new Hashtable();
    this.cachedSessions = new Hashtable();
    this.results = new Vector();
    this.trafficLayer = true;
  }

  /** The location listener of the history panel that tracks pinned entries. */
  public Listener(LocationHistoryPanel panel, FramedPanel frame) {
    this.panel = panel;
    this.tracked = new Vector();
  }

  /** Callback for a picked profile photo. */
  public Listener(LocationHistoryPanel panel, boolean a) {
    this.panel = panel;
    this.role = ROLE_PHOTO;
  }

  /** Callback for an entered phone number. */
  public Listener(LocationHistoryPanel panel, boolean a, boolean b) {
    this.panel = panel;
    this.role = ROLE_NUMBER;
  }

  /** Callback for the friends chosen from a list. */
  public Listener(LocationHistoryPanel panel, boolean a, boolean b, boolean c) {
    this.panel = panel;
    this.role = ROLE_LIST;
  }

  /** Callback for the favourites chosen from the list. */
  public Listener(LocationHistoryPanel panel, boolean a, boolean b, boolean c, boolean d,
      boolean e) {
    this.panel = panel;
    this.role = ROLE_FAVORITES;
  }

  /** The source of a point choice: the panel's current entry. */
  public Listener(LocationHistoryPanel panel) {
    this.panel = panel;
    this.role = ROLE_CHOICE;
  }

  /** Receives the chosen point for the user's own entry. */
  public Listener(LocationHistoryPanel panel, boolean a, boolean b, boolean c, boolean d,
      boolean e, boolean f) {
    this.panel = panel;
    this.role = ROLE_RESULT;
  }

  /** Confirms the removal of the entry. */
  public Listener(LocationHistoryPanel panel, Listener entry) {
    this.panel = panel;
    this.target = entry;
    this.role = ROLE_REMOVE;
  }

  /**
   * An answer of the kind (0 to 3, sorted into the id lists by InviteScreen.finishInvites) for
   * the friend entry.
   */
  public Listener(int kind, Listener target, TreeNode node, String source) {
    this.kind = kind;
    this.target = target;
    this.node = node;
    this.source = source;
  }

  /** The answer (kind) to an invite: the same friend, node and source. */
  public Listener(Listener invite, int kind) {
    this.kind = kind;
    this.target = invite.target;
    this.node = invite.node;
    this.source = invite.source;
  }

  /** The tile cache of a panorama. */
  public Listener(AppState panorama) {
    this.panorama = panorama;
    this.tiles = new Hashtable();
    this.requested = new Vector();
  }

  // ** friend entry **

  public Long getKey() {
    return key;
  }

  public void setKey(Long key) {
    this.key = key;
  }

  public void setKey(int key) {
    this.key = new Long(key);
  }

  public long getId() {
    return key == null ? -1L : key.longValue();
  }

  public long getSortKey() {
    return timestamp;
  }

  public Object getValue() {
    return coordinate;
  }

  public boolean hasValue() {
    return coordinate != null;
  }

  public String getName() {
    if (name != null) {
      return name;
    }
    return place == null ? null : place.getName();
  }

  /** Renames the entry. */
  public void setName(String name) {
    this.name = name;
  }

  public String getSecondaryName() {
    return secondaryName;
  }

  public void setSecondaryName(String name) {
    secondaryName = name;
  }

  public String getNote(boolean full) {
    if (note == null || full || note.length() <= 40) {
      return note;
    }
    return note.substring(0, 40);
  }

  public boolean hasNote() {
    return note != null && note.length() > 0;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public String getSubtitle() {
    return status != null ? status : secondaryName;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * How long ago the entry's place was taken, in ms: the age the friends list shows (its rows
   * and details say it in minutes, hours or days).
   */
  public long getTimestamp() {
    return System.currentTimeMillis() - timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /** Accuracy radius in metres, 0 when unknown. */
  public double getRemaining() {
    return accuracy < 0 ? 0 : accuracy;
  }

  public boolean isFriend() {
    return !pinned;
  }

  public boolean isLive() {
    return live;
  }

  public boolean isLocal() {
    return local;
  }

  public boolean isAvailable() {
    return coordinate != null && visible;
  }

  /** Older than a day. */
  public boolean isExpired() {
    return System.currentTimeMillis() - timestamp > 24L * 60 * 60 * 1000;
  }

  public boolean isStarred() {
    return favourite;
  }

  /** The friend invited the user, who has not answered yet. */
  public boolean hasFavourite() {
    return invite;
  }

  public void setFavourite(boolean favourite) {
    this.favourite = favourite;
  }

  /**
   * A friend sharing with the user (profile status 128 is 2, as the stand-in and the invites
   * read it): the list's sort orders put these first, by the order chosen, and the others
   * (invites, the unanswered) after them by name.
   */
  public boolean isHidden() {
    return place != null && place.message != null
        && Place.getIntAtOr(place.message, 110, 128, -1) == 2;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isActive() {
    return live && visible;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isError() {
    return error;
  }

  /** Makes the entry's coordinate the place's location. */
  public void commit() {
    if (place != null && coordinate != null) {
      place.setGeometry(coordinate);
    }
    timestamp = System.currentTimeMillis();
  }

  public String getSource() {
    return source;
  }

  public static LocationHistoryPanel getHistoryPanel(Listener listener) {
    return listener.panel;
  }

  public static LocationHistoryPanel getPanel(Listener listener) {
    return listener.panel;
  }

  public static void setLocation(Listener entry, Coordinate location) {
    entry.coordinate = location;
  }

  public static void setAccuracy(Listener entry, int accuracy) {
    entry.accuracy = accuracy;
  }

  public static void setTime(Listener entry, long time) {
    entry.timestamp = time;
  }

  /** Redraws the panel of the entry. */
  public void notifyListeners() {
    if (panel != null) {
      LocationHistoryPanel.rebuildView(panel);
    }
  }

  // ** widget index **

  public void put(Long entryKey, Widget widget, boolean replace) {
    if (replace || !widgets.containsKey(entryKey)) {
      widgets.put(entryKey, widget);
      keys.put(widget, entryKey);
    }
  }

  public Object getWidget(Long entryKey) {
    return widgets.get(entryKey);
  }

  public Object lookupKey(Widget widget) {
    return keys.get(widget);
  }

  // ** location tracker **

  /** Follows the entry: location fixes update it until reload. */
  public void track(Listener entry) {
    if (!tracked.contains(entry)) {
      tracked.addElement(entry);
    }
  }

  public void reload() {
    tracked.removeAllElements();
    if (panel != null) {
      LocationHistoryPanel.rebuildView(panel);
    }
  }

  public void setListener(Listener listener) {
    formListener = listener;
  }

  public void onEntry(Coordinate point, LocationReporter caller) {
    for (int i = 0; tracked != null && i < tracked.size(); i++) {
      Listener entry = (Listener) tracked.elementAt(i);
      entry.coordinate = point;
      entry.accuracy = caller.getAccuracy();
      entry.timestamp = System.currentTimeMillis();
    }
    if (panel != null && tracked != null && !tracked.isEmpty()) {
      LocationHistoryPanel.rebuildView(panel);
    }
  }

  public void onIndexedEntry(int index, LocationReporter caller) {
    for (int i = 0; tracked != null && i < tracked.size(); i++) {
      ((Listener) tracked.elementAt(i)).error = index != 0;
    }
  }

  // ** callbacks of the history panel **

  /** Sends the picked photo as the user's profile image. */
  public void onBytes(byte[] data) {
    dispatch(new SyncRecord(null, null, null, null, data, LocationHistoryPanel.getHost(panel),
        new DateInputScreen(panel)));
  }

  /**
   * Invites the owner of the entered phone number: a friends list edit (type 53) carrying the
   * number as its only name. The status line shows the request as sent.
   */
  public void onResult(String number) {
    Vector numbers = new Vector();
    numbers.addElement(number);
    dispatch(new TextField(null, numbers, null, null, null, null, null, null,
        LocationHistoryPanel.getHost(panel), new DateInputScreen(panel)));
    LocationHistoryPanel.getSettings(panel).setSource(LocationReporter.getLocaleString(177), 2);
  }

  /**
   * The names chosen in a list: friends to add, or the favourites to keep (the others lose
   * their star).
   */
  public void onResult(Vector checked, Vector names) {
    if (role == ROLE_LIST) {
      for (int i = 0; i < names.size(); i++) {
        onResult((String) names.elementAt(i));
      }
      return;
    }
    Vector favorites = LocationHistoryPanel.getFavorites(panel);
    LongList added = new LongList();
    LongList removed = new LongList();
    for (int i = 0; i < favorites.size(); i++) {
      Listener entry = (Listener) favorites.elementAt(i);
      // The checked form entries are messages: 4 the id, as the friends list gives it.
      boolean keep = names.contains(entry.getName());
      for (int j = 0; !keep && j < checked.size(); j++) {
        keep = ((ProtoMessage) checked.elementAt(j)).getLong(4) == entry.getId();
      }
      if (keep != entry.favourite) {
        (keep ? added : removed).add(entry.getId());
        entry.favourite = keep;
      }
    }
    dispatch(new MenuTask(added, removed, LocationHistoryPanel.getHost(panel),
        new DateInputScreen(panel)));
    LocationHistoryPanel.rebuildView(panel);
  }

  /** Whether a chosen query must be looked up before it is used. */
  public boolean needsLookup() {
    return role == ROLE_RESULT;
  }

  /** Sets the user's own entry to the chosen point. */
  public void onResult(Waypoint waypoint, Long time) {
    if (waypoint.coordinates != null) {
      panel.setEntryDetails(waypoint.coordinates, new Long(-1L), true);
    }
  }

  /** Removes the entry after the user confirmed. */
  public void onConfirm() {
    LongList ids = new LongList();
    ids.add(target.getId());
    dispatch(new MenuTask(null, ids, LocationHistoryPanel.getHost(panel),
        new DateInputScreen(panel)));
    target.setVisible(false);
    LocationHistoryPanel.rebuildView(panel);
  }

  /**
   * Handles the answered invites: they leave the panel's invites, the view is redrawn, and the
   * list is asked again (after the answer, which is queued first) to show the friends as they are.
   */
  public void deliver(Vector friends) {
    for (int i = 0; i < friends.size(); i++) {
      Object entry = friends.elementAt(i);
      if (entry instanceof Listener) {
        ((Listener) entry).live = true;
        ((Listener) entry).invite = false;
        if (panel != null) {
          LocationHistoryPanel.getFavorites(panel).removeElement(entry);
        }
      }
    }
    if (panel != null) {
      LocationHistoryPanel.rebuildView(panel);
      panel.requestList();
    }
  }

  private static void dispatch(Storable request) {
    AppState.getInstance().dispatch(request);
  }

  // ** point choice source **

  private Listener current() {
    return panel == null ? null : panel.getFirstEntry();
  }

  public String getTitle() {
    Listener entry = current();
    return entry == null ? null : entry.getName();
  }

  public String getHeading() {
    return panel == null ? null : panel.getSubtitle();
  }

  public String getEmptyHeading() {
    return getHeading();
  }

  public String getListHeading() {
    return getHeading();
  }

  public String getLabel() {
    return getTitle();
  }

  public int getMarkerType() {
    Listener entry = current();
    return entry != null && entry.favourite ? 14 : 0;
  }

  /** Centres the choice on the current entry. */
  public void prepareMarker() {
    Listener entry = current();
    if (entry != null && entry.coordinate != null) {
      coordinate = entry.coordinate;
    }
  }

  // ** map layer **

  public static Hashtable pendingSessions(Listener layer) {
    return layer.pendingSessions;
  }

  public static Hashtable cachedSessions(Listener layer) {
    return layer.cachedSessions;
  }

  public void setResults(Object[] items) {
    results.removeAllElements();
    for (int i = 0; items != null && i < items.length; i++) {
      results.addElement(items[i]);
    }
  }

  /** The entries shown for the active route. */
  public void setItems(ListItem[] items) {
    this.items = items;
  }

  public ListItem[] getItems() {
    return items;
  }

  /** The shapes drawn over the map for the active panel, or null. */
  public void setOverlays(Scalable[] overlays) {
    this.overlays = overlays;
  }

  public Scalable[] getOverlays() {
    return overlays;
  }

  /** The location hint drawn with the layer, or null. */
  public void setTarget(HintController hint) {
    this.hint = hint;
  }

  /** Stops drawing the hint if it is the one hooked (null drops any). */
  public void unhook(HintController hint) {
    if (hint == null || this.hint == hint) {
      this.hint = null;
    }
  }

  public HintController getTarget() {
    return hint;
  }

  public Vector getResults() {
    return results;
  }

  /** Drops the traffic sessions when the layer is switched. */
  public void refresh(boolean traffic) {
    if (traffic != trafficLayer) {
      trafficLayer = traffic;
      cachedSessions.clear();
      pendingSessions.clear();
    }
  }

  public Listener getProjector() {
    return this;
  }

  /** The outline of the polygon as packed pixel points at the zoom level. */
  public long[] projectPolygon(PolygonShape polygon, ZoomLevel zoom) {
    return project(polygon.getPoints(), zoom);
  }

  public long[] projectPolyline(Codec line, ZoomLevel zoom) {
    return project(line.getPoints(), zoom);
  }

  private static long[] project(Coordinate[] points, ZoomLevel zoom) {
    if (points == null) {
      return null;
    }
    long[] packed = new long[points.length];
    for (int i = 0; i < points.length; i++) {
      packed[i] = Codec.pack(points[i].getPixelX(zoom), points[i].getPixelY(zoom));
    }
    return packed;
  }

  // ** arrow glyphs **

  public String getFontName() {
    return "arrows";
  }

  public boolean hasGlyph(char c) {
    return ARROWS.indexOf(c) >= 0;
  }

  public int getGlyphWidth(char c) {
    return hasGlyph(c) ? 9 : 0;
  }

  public int getGlyphAdvance(char c) {
    return getGlyphWidth(c) + 1;
  }

  /** Draws the arrow as a filled triangle with its base on the baseline y. */
  public boolean paintGlyph(char c, GraphicsCanvas g, int x, int y) {
    int direction = ARROWS.indexOf(c);
    if (direction < 0) {
      return false;
    }
    int top = y - 9;
    switch (direction) {
      case 0:
        g.fillTriangle(x + 4, top, x, y - 1, x + 8, y - 1);
        break;
      case 1:
        g.fillTriangle(x + 8, top + 4, x, top, x, y - 1);
        break;
      case 2:
        g.fillTriangle(x + 4, y - 1, x, top, x + 8, top);
        break;
      default:
        g.fillTriangle(x, top + 4, x + 8, top, x + 8, y - 1);
        break;
    }
    return true;
  }

  // ** panorama tiles **

  private static String tileKey(int detail, int column, int row) {
    return detail + "/" + column + "/" + row;
  }

  /** Stores a tile image of the panorama. */
  public void addEntry(int detail, int column, int row, byte[] data) {
    GameImage image = data == null ? null
        : LocationReporter.getInstance().getDeviceStore().createImage(data, 0, data.length);
    String tile = tileKey(detail, column, row);
    if (image != null) {
      tiles.put(tile, image);
    }
    requested.removeElement(tile);
    asked.removeElement(tile);
    if (requested.isEmpty()) {
      done = true;
    }
  }

  public boolean hasTile(int detail, int column, int row, boolean request) {
    return getTileImage(detail, column, row, request) != null;
  }

  public GameImage getTileImage(int detail, int column, int row, boolean request) {
    String tile = tileKey(detail, column, row);
    GameImage image = (GameImage) tiles.get(tile);
    if (image == null && request && !requested.contains(tile)) {
      requested.addElement(tile);
    }
    return image;
  }

  /**
   * Asks the server, through the loader, for the requested tiles of its panorama not asked yet;
   * they come back through the loader's addEntry calls.
   */
  public boolean isReady(MapTileLoader loader) {
    if (loader.currentName != null && asked.size() < requested.size()) {
      ServerConnection connection = new ServerConnection(loader, loader.currentName);
      connection.clearPending();
      Vector fresh = new Vector();
      for (int i = 0; i < requested.size(); i++) {
        if (!asked.contains(requested.elementAt(i))) {
          fresh.addElement(requested.elementAt(i));
        }
      }
      connection.configureLimit(fresh.size());
      for (int i = 0; i < fresh.size(); i++) {
        String tile = (String) fresh.elementAt(i);
        String[] parts = StringUtil.split(tile, '/');
        connection.setWindow(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        asked.addElement(tile);
      }
      connection.dispatchOrRelease();
    }
    return requested.isEmpty();
  }

  public void begin() {
    collecting = true;
    done = false;
  }

  /** Ends collecting; the loader fetches getRequestedTiles, answered through addEntry. */
  public void finish() {
    collecting = false;
    if (requested.isEmpty()) {
      done = true;
    }
  }

  public void notifyDone() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }

  public void cancelPending() {
    requested.removeAllElements();
    asked.removeAllElements();
    collecting = false;
  }

  public Vector getRequestedTiles() {
    return requested;
  }
}
