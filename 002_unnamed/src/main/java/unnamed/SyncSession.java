/*
 * Serves several roles in one class, each chosen by which constructor built the instance and so
 * which fields it set. As a friend entry it reads and writes the fields of group 110 in
 * store.root, such as user id, state, sync times and flags. As a tile-data cache it keeps arrived
 * CaptchaLoader entries in keyToValue and marks requested ones in valueToKey. lookupEntry queues
 * requests into pendingRequest, flushPending sends that batch, storeEntry moves an arrived entry
 * into the cache, and a worker thread started by resume empties the cache every cooldownMillis
 * until suspend. renderIfNeeded draws cached paths and the filter overlay onto map tiles through
 * the session in backup. Other methods draw glyphs, drive lifecycle timers, edit the friends list
 * and exchange a length-prefixed record in write and read.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SyncSession implements ServerRequest, TextHandler, LifecycleListener, GlyphMetrics, Updatable, ResultListener, Callback, Runnable {
    /**
     * Five delays in milliseconds, from 120000 to 1200000; scheduleRefresh reads index 0 while
     * holding lock.
     */
    private static long[] retryDelays = {120000L, 180000L, 300000L, 600000L, 1200000L};
    /**
     * Shared by all instances; held around the read of retryDelays.
     */
    private static Object lock = new Object();
    private LocationHistoryScreen owner;
    /**
     * Indexed by layer from 0 to dispatcher.maxLayer, then by column and row. The
     * TileMapController constructor allocates only the outer array, and updateCells skips any
     * layer still null, so a filled layer must hold a cell at every column and row the dispatcher
     * reports.
     */
    private MapCanvas[][][] cells;
    private TileMapController dispatcher;
    /**
     * A 128 by 128 drawing surface, made lazily by renderIfNeeded and reused for every tile until
     * clearCanvas drops it.
     */
    private Component canvas;
    private IconEntry layerState;
    private AppConfig resources;
    public Item anchor;
    public SyncSession backup;
    public Checker store;
    /**
     * In the cache role, maps a TileKey to the CaptchaLoader that has arrived; putEntry instead
     * uses it, with valueToKey, as one side of a two-way map.
     */
    private Hashtable keyToValue;
    /**
     * In the cache role, maps a TileKey to a CaptchaLoader already queued for download, so
     * lookupEntry does not queue it twice; storeEntry removes the mark when the data arrives.
     */
    private Hashtable valueToKey;
    /**
     * Batch of queued entries, created by cacheEntry on first need and handed to the controller by
     * flushPending, which resets it to null.
     */
    private volatile ItemGroup pendingRequest;
    /**
     * Timestamp in milliseconds; before it passes, lookupEntry re-requests an outdated entry only
     * if a batch is already open. flushPending sets it to the flush time plus cooldownMillis.
     */
    private long expiry;
    /**
     * Wait period of the worker loop in run; lookupEntry treats an entry as outdated once half of
     * it has passed.
     */
    private long cooldownMillis;
    /**
     * Set by activate and cleared by stopRefresh; scheduleRefresh and tick do nothing while it is
     * false.
     */
    private volatile boolean active;
    /**
     * Object the worker waits on and suspend notifies; only the int constructor creates it, so run
     * and suspend need that constructor.
     */
    private Object monitor;
    /**
     * Filled from field 111 by the first getUserId and replaced by setUserId.
     */
    private Long cachedUserId;
    /**
     * Number of layer-0 cells whose updateAppData was 3 after the last updateCells.
     */
    private int pendingCount;
    private TimerThread refreshTimer;
    /**
     * Means different things by role: the worker loop stops once it is true, renderIfNeeded
     * consults the cache in backup only while it is true, and isRegistered returns false while it
     * is true.
     */
    public boolean idle;
    public SyncSession parent;
    public int depth;
    public Route filter;
    public LayerSource extraFilter;
    public Anchored sourceRef;

    public SyncSession() {
    }

    public SyncSession(boolean first, boolean second, boolean third, boolean fourth) {
    }

    /** The result session of a point choice: the point becomes the user's location. */
    public SyncSession(LocationHistoryScreen screen, boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
        this.owner = screen;
    }

    /**
     * Friend entry: store must not be null, since its geometry and location are read here; idle
     * doubles as the isSelf flag.
     */
    public SyncSession(boolean idle, Checker store) {
        this.idle = idle;
        this.store = store;
        sourceRef = store.geometry;
        this.isSelf = idle;
        this.location = store.getLocation();
    }

    public SyncSession(LocationHistoryScreen owner, SyncSession backup) {
        this.owner = owner;
        this.backup = backup;
    }

    /**
     * Map cell session: cells gets one slot per layer, 0 through maxLayer, with the inner arrays
     * left null.
     */
    public SyncSession(TileMapController dispatcher, AppConfig resources) {
        this.dispatcher = dispatcher;
        this.resources = resources;
        cells = new MapCanvas[dispatcher.maxLayer + 1][][];
    }

    public SyncSession(SyncSession parent, int depth) {
        this.parent = parent;
        this.depth = depth;
    }

    public SyncSession(LocationHistoryScreen owner, boolean first) {
        this.owner = owner;
    }

    public SyncSession(LocationHistoryScreen owner) {
        this.owner = owner;
    }

    public SyncSession(LocationHistoryScreen owner, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        this.owner = owner;
    }

    public SyncSession(LocationHistoryScreen owner, boolean first, boolean second) {
        this.owner = owner;
    }

    public SyncSession(LocationHistoryScreen owner, boolean first, boolean second, boolean third) {
        this.owner = owner;
    }

    private SyncSession(LocationHistoryScreen owner, boolean first, boolean second, boolean third, boolean fourth) {
        this.owner = owner;
    }

    /**
     * Result session of an avatar upload: the user id and the icons held before the upload travel
     * with it.
     */
    public SyncSession(SyncSession backup, Long userId, IconEntry layerState) {
        this.backup = backup;
        cachedUserId = userId;
        this.layerState = layerState;
    }

    /**
     * The parent built here has depth 0 and is the session whose drawStep renderIfNeeded calls;
     * with extraFilter still null, setFilters leaves filter null.
     */
    public SyncSession(boolean first) {
        parent = new SyncSession(false, false, false, false);
        setFilters((LayerSource[]) null);
    }

    /**
     * Worker session: idle is set true first because resume starts the thread only from the idle
     * state; the listener registration lets lifecycle events reach onStart, onStop and the others.
     */
    public SyncSession(int cooldown) {
        monitor = new Object();
        this.idle = true;
        cooldownMillis = cooldown;
        keyToValue = new Hashtable();
        valueToKey = new Hashtable();
        AppLifecycle.addListener(this);
        resume();
    }

    public SyncSession(boolean first, boolean second) {
        keyToValue = new Hashtable();
        valueToKey = new Hashtable();
    }

    /**
     * Delegates to the one-boolean constructor, so this session too gets a parent and no filter.
     */
    public SyncSession(boolean first, boolean second, boolean third) {
        this(false);
    }

    public SyncSession(LocationHistoryScreen screen, TitledFrame context) {
        this(screen, false, false, false, false);
    }

    public long getCooldown() {
        return Checker.getLong(store.root, 110, 122);
    }

    public long getLastSyncTime() {
        return Checker.getLong(store.root, 110, 121);
    }

    public void setCooldown(long millis) {
        DataRecord tagIndex = store.root.getRecord(110);
        // Any negative argument is stored as -1, so -1 is the only negative value this writes.
        if (millis >= 0) {
            tagIndex.setLong(122, millis);
        } else {
            tagIndex.setLong(122, -1L);
        }
    }

    public String getNickname() {
        // Returns null, not an empty string, when field 136 is absent.
        DataRecord tagIndex = Checker.getGroup(store.root, 110);
        return tagIndex.has(136) ? tagIndex.getString(136) : null;
    }

    public void setNickname(String nickname) {
        Checker.getGroup(store.root, 110).setString(136, nickname);
    }

    public void setLastSyncTime(long lastRemoteSync) {
        DataRecord tagIndex = store.root.getRecord(110);
        tagIndex.setLong(121, lastRemoteSync);
        // Field 130 is derived once, as the age at call time: with the clock at 10000 and
        // lastRemoteSync 4000 it stores 6000, and getElapsedSinceSync keeps returning 6000
        // whatever the clock says later. A negative argument is stored as given in 121, while 130
        // gets -1.
        if (lastRemoteSync < 0) {
            tagIndex.setLong(130, -1L);
        } else {
            tagIndex.setLong(130, System.currentTimeMillis() - lastRemoteSync);
        }
    }

    public boolean isStateNone() {
        return getState() == 0;
    }

    public boolean isStateOne() {
        return getState() == 1;
    }

    public boolean isStateTwo() {
        return getState() == 2;
    }

    public boolean isRegistered() {
        // While idle is true the record is not consulted; otherwise field 132 must both exist and
        // be true.
        if (idle) {
            return false;
        }
        DataRecord tagIndex = Checker.getGroup(store.root, 110);
        return tagIndex.has(132) && tagIndex.getBoolean(132);
    }

    public boolean isRecent() {
        long dt = getElapsedSinceSync();
        // A negative elapsed time, such as the -1 that setLastSyncTime stores, is never recent.
        if (dt < 0) {
            return false;
        }
        // The limit is 2400000 ms when field 131 holds -1, otherwise field 131 minus field 121:
        // with 500000 and 200000 the limit is 300000, so an elapsed 250000 is recent and 350000 is
        // not.
        long cooldown = Checker.getLong(store.root, 110, 131);
        if (cooldown == -1L) {
            cooldown = 2400000L;
        } else {
            cooldown -= getLastSyncTime();
        }
        return dt < cooldown;
    }

    public boolean isFresh() {
        // Compares with 86400000 ms, one day; a stored -1 is below that and so passes.
        return getElapsedSinceSync() < 86400000L;
    }

    public Long getUserId() {
        // Only the first call reads field 111; after that only setUserId changes the returned
        // value.
        if (cachedUserId == null) {
            DataRecord tagIndex = Checker.getGroup(store.root, 110);
            cachedUserId = new Long(tagIndex.getLong(111));
        }
        return cachedUserId;
    }

    private void setUserId(long userId) {
        Checker.getGroup(store.root, 110).setLong(111, userId);
        cachedUserId = new Long(userId);
    }

    public String getVersion() {
        return Checker.getString(store.root, 110, 112);
    }

    private void setVersion(String version) {
        DataRecord tagIndex = Checker.getGroup(store.root, 110);
        // Writes nothing when group 110 is missing.
        if (tagIndex != null) {
            tagIndex.setString(112, version);
        }
    }

    public String getName() {
        return Checker.getString(store.root, 110, 113);
    }

    public void setName(String name) {
        // Without a root record or group 110 the call does nothing.
        if (store.root == null || !store.root.has(110)) {
            return;
        }
        store.root.getRecord(110).setString(113, name);
    }

    public long getElapsedSinceSync() {
        return Checker.getLong(store.root, 110, 130);
    }

    public String getToken() {
        return Checker.getString(store.root, 110, 127);
    }

    private int getState() {
        // Passes -1 as the last argument; isStateNone, isStateOne and isStateTwo compare the
        // result with 0, 1 and 2.
        return Checker.getInt(store.root, 110, 128, -1);
    }

    public void setState(int state) {
        if (store.root == null || !store.root.has(110)) {
            return;
        }
        store.root.getRecord(110).setInt(128, state);
    }

    public boolean isFlagged() {
        return Checker.getGroup(store.root, 110).getBoolean(129);
    }

    public void setFlagged(boolean shouldFlag) {
        Checker.getGroup(store.root, 110).setBoolean(129, shouldFlag);
    }

    public void setRegistered(boolean b) {
        Checker.getGroup(store.root, 110).setBoolean(132, b);
    }

    private static TileKey toCacheKey(TileKey key) {
        // Wraps the tile key with type byte 4; every cache lookup in renderIfNeeded goes through
        // such a wrapped key.
        return new TileKey((byte) 4, key);
    }

    /**
     * Adds sessions for received friend records and for names not yet known
     * (the latter under fresh negative ids), then rebuilds the page with them.
     */
    public void mergeFriends(Vector records, Vector names) {
        // With no records and no names nothing happens and the page is not rebuilt.
        if (records.size() > 0 || names.size() > 0) {
            Vector added = new Vector();
            LongList ids = new LongList();
            int i = 0;
            Vector versions = new Vector();
            int size = records.size();
            while (i < size) {
                DataRecord record = (DataRecord) records.elementAt(i);
                long id = record.getLong(4);
                // A record whose id is already on the screen reuses that session; it is not added
                // again, only reset to state 0 below.
                SyncSession session = owner.findById(id);
                if (session == null) {
                    long newId = record.getLong(4);
                    String name = record.getString(5);
                    String version = record.getString(6);
                    session = new SyncSession(false, new Checker(null, name, (byte) 0));
                    // Group 110 must exist before setUserId and setVersion, which both write into
                    // it.
                    Checker.addGroup(session.store.root, 110);
                    session.setUserId(newId);
                    session.setVersion(version);
                    added.addElement(session.store);
                }
                i++;
                session.setState(0);
                // ids and versions gather every received session, old or new: ids keeps generated
                // ids from colliding with them, and versions lets a name that equals a received
                // version be skipped.
                ids.add(session.getUserId());
                versions.addElement(session.getVersion());
            }
            // nextId is decremented before each test, so the first generated id is -2; if -2 is in
            // ids or on the screen the next try is -3, and the count carries over to the next
            // name.
            long nextId = -1L;
            int nameCount = names.size();
            for (int j = 0; j < nameCount; j++) {
                String name = (String) names.elementAt(j);
                // A name is added only if no received record has it as version and the screen has
                // no entry by that name; the new entry stores the name as its version.
                if (!versions.contains(name) && owner.findByName(name) == null) {
                    do {
                        nextId -= 1L;
                    } while (ids.contains(nextId) || owner.findById(nextId) != null);
                    SyncSession session = new SyncSession(false, new Checker(null, name, (byte) 0));
                    Checker.addGroup(session.store.root, 110);
                    session.setUserId(nextId);
                    session.setVersion(name);
                    session.setState(0);
                    added.addElement(session.store);
                }
            }
            // Existing entries keep their places at the front, and new ones follow in the order
            // they were made.
            Checker[] all = new Checker[owner.friendList.size() + added.size()];
            int existingCount = owner.friendList.size();
            for (int j = 0; j < existingCount; j++) {
                all[j] = (Checker) owner.friendList.getItemAt(j);
            }
            int addedCount = added.size();
            for (int j = 0; j < addedCount; j++) {
                all[j + owner.friendList.size()] = (Checker) added.elementAt(j);
            }
            // The new page keeps the engine's current center, zoom and size.
            Route route = new Route(owner.engine.center(), owner.engine.zoom(), false);
            int width = owner.engine.getWidth();
            int height = owner.engine.getHeight();
            owner.setPage(new PageFactory(all, route, width, height), false);
        }
    }

    /**
     * Repaints the tile with the cached paths and the filter overlay when its
     * composite is out of date. sourceKind is entryCount * 29 + filter size.
     */
    public boolean renderIfNeeded(MapTile tile, boolean forceRefresh) {
        CaptchaLoader cacheEntry = null;
        TileKey key = tile.id;
        // The prompting lookup, which may queue a download, runs only while idle is set and the
        // zoom level is from 9 to 19.
        if (idle && key.zoom.level >= 9 && key.zoom.level <= 19) {
            cacheEntry = backup.lookupEntry(toCacheKey(tile.id), forceRefresh);
        }
        int entryCount = 0;
        if (idle) {
            // A second, non-prompting lookup supplies the entry count and marks the entry used by
            // refreshing its timestamp.
            CaptchaLoader prior = backup.lookupEntry(toCacheKey(tile.id), false);
            if (prior != null && prior.hasSlots()) {
                if (!prior.isEmpty()) {
                    entryCount = (int) prior.getExpiry();
                }
                prior.timestamp = System.currentTimeMillis();
            }
        }
        int radius = filter != null ? filter.getSize() : 0;
        // sourceKind sums up what the tile would show: 3 entries and a filter of size 2 give 3 *
        // 29 + 2 = 89.
        int sourceKind = entryCount * 29 + radius;
        // No work is done when the tile has no image, is stale, or was already drawn with the same
        // sourceKind.
        if (!tile.hasImage() || tile.stale || tile.sourceKind == sourceKind) {
            return false;
        }
        // A tile drawn before with another nonzero kind is not composited here; applyPending and
        // getImage run and true is returned.
        if (tile.sourceKind != 0 && tile.sourceKind != sourceKind) {
            tile.applyPending();
            tile.getImage();
            return true;
        }
        // Reached only when the tile's sourceKind is 0; with neither a cache entry nor a filter
        // the image stays as it is and true is still returned.
        if (cacheEntry != null || filter != null) {
            // An entry without slots holds no paths and is treated as absent.
            if (cacheEntry != null && !cacheEntry.hasSlots()) {
                cacheEntry = null;
            }
            ComponentGroup compositeBuilder = new ComponentGroup();
            if (cacheEntry != null) {
                Component pathCanvas = new Component(false, false, false);
                SyncSession owner = parent;
                int band = owner.depth;
                cacheEntry.timestamp = System.currentTimeMillis();
                BoxKey[][] paths = cacheEntry.slots;
                TileKey pathFile = cacheEntry.source;
                ZoomLevel zoom = pathFile.zoom;
                boolean isPreviewCache = cacheEntry.preloaded;

                // Levels up to 9 give 5, 10 and 11 give 6, 12 and 13 give 8, higher levels 9; the
                // shift by 8 below matches the coordinates in drawPoint, so level 12 gives 2048.
                int zoomBand = zoom.level <= 13 ? (zoom.level <= 11 ? (zoom.level <= 9 ? 5 : 6) : 8) : 9;
                Component undashed = pathCanvas.createChild();
                int startTint = zoomBand << 8;
                // First pass: every path goes into one child; its first point and every none point
                // start a new piece with moveTo, while other points continue it with lineTo.
                for (int i = 0; i < paths.length; ++i) {
                    BoxKey[] path = paths[i];
                    Component work3 = undashed;
                    drawPoint(work3, path[0], zoom, false, isPreviewCache);
                    for (int j = 1; j < path.length; ++j) {
                        BoxKey to = path[j];
                        drawPoint(work3, to, zoom, !to.isNone(), isPreviewCache);
                    }
                }
                // The whole set is stroked once in a single fixed colour with startTint, before
                // the coloured pass that follows.
                pathCanvas.stroke(undashed, -2130706433, startTint);
                ZoomLevel baseZoom = pathFile.zoom;
                isPreviewCache = cacheEntry.preloaded;
                // Levels up to 11 give 2, 12 and 13 give 3, higher levels 4, shifted by 8: level
                // 14 gives 1024, always below startTint for the same level.
                int endTint = (baseZoom.level <= 13 ? (baseZoom.level <= 11 ? 2 : 3) : 4) << 8;

                // Second pass: each path is split into segments wherever its colour changes.
                for (int i = 0; i < paths.length; ++i) {
                    BoxKey[] path = paths[i];
                    BoxKey from = path[0];
                    // drawStep is called on parent and only supplies a new child whose pen starts
                    // at the point.
                    Component work = owner.drawStep(pathCanvas, path[0], baseZoom, isPreviewCache);
                    int segTint = colorFor(from);
                    // A none point breaks the line but keeps the current colour; a point of
                    // another colour closes the segment in the old colour and starts the next one
                    // at that point, so the two segments meet there.
                    for (int j = 1; j < path.length; ++j) {
                        BoxKey to = path[j];
                        drawPoint(work, to, baseZoom, !to.isNone(), isPreviewCache);
                        if (to.isNone()) {
                            continue;
                        }
                        int nextTint = colorFor(to);
                        if (nextTint == segTint) {
                            continue;
                        }
                        blendSegment(pathCanvas, work, segTint, endTint);
                        segTint = nextTint;
                        work = owner.drawStep(pathCanvas, to, baseZoom, isPreviewCache);
                    }
                    // The last open segment of each path is stroked after its loop.
                    blendSegment(pathCanvas, work, segTint, endTint);
                }
                compositeBuilder.add(pathCanvas.shape, -1);
            }
            if (filter != null) {
                Component dotCanvas = Component.forRoute(filter, tile.id);
                if (dotCanvas != null) {
                    compositeBuilder.add(dotCanvas, -1);
                }
            }
            ImageWrapper composed;
            // canvas is made on first need and renders the composite over the tile's current
            // image.
            if (Component.hasContent(compositeBuilder)) {
                if (canvas == null) {
                    canvas = new Component(128, 128);
                    boolean ready = canvas.ready;
                }
                composed = canvas.render(tile.getImage(), compositeBuilder);
            } else {
                composed = null;
            }
            // An empty composite keeps the image but records sourceKind, so the tile is not redone
            // until the kind changes.
            if (composed == null) {
                tile.setImage(tile.getImage(), sourceKind);
            } else {
                tile.setImage(composed, sourceKind);
            }
        }
        return true;
    }

    /**
     * For the tints 0x60FFE400 and 0x30990000 an edge stroke in a second colour goes first, with
     * endTint plus 0x180: at endTint 768 that is 1152. Every tint then gets its own stroke with
     * endTint.
     */
    private static void blendSegment(Component mask, Component underlay, int segTint, int endTint) {
        if (segTint == 0x60FFE400 || segTint == 0x30990000) {
            int edgeContrast = segTint == 0x60FFE400 ? 0x60FFBA00 : 0xA0480000;
            mask.stroke(underlay, edgeContrast, endTint + 0x180);
        }
        mask.stroke(underlay, segTint, endTint);
    }

    /**
     * Gives 0xFFFFFF for a none key and 0x60D1D1D1 for an invalid one, then by index: below 25
     * gives 0x30990000, 25 to 49 gives 0x60FFE400, and 50 and up gives 0x6000BC00. blendSegment
     * compares with these exact values.
     */
    private static int colorFor(BoxKey key) {
        if (key.isNone()) {
            return 0xFFFFFF;
        }
        if (!key.isValid()) {
            return 0x60D1D1D1;
        }
        if (key.index < 25) {
            return 0x30990000;
        }
        return key.index < 50 ? 0x60FFE400 : 0x6000BC00;
    }

    /**
     * The point sits at column and level shifted left by 8 and is moved along direction by
     * maxRange * 128 * cos (or sin) / 250. If cosOfAngle returned 250, a level above 10 would move
     * it 640 along x. Without isPreviewCache the direction turns by 180, which moves the point the
     * opposite way; continuous picks lineTo over moveTo.
     */
    private static void drawPoint(Component target, BoxKey key, ZoomLevel zoom, boolean continuous, boolean isPreviewCache) {
        int centerX = key.column << 8;
        int centerY = key.level << 8;
        int maxRange = zoom.level <= 10 ? 4 : 5;
        int direction = key.row;
        if (!isPreviewCache) {
            direction += 180;
        }
        int dx = centerX + maxRange * 128 * TileMapController.cosOfAngle(direction) / 250;
        int dy = centerY + maxRange * 128 * TileMapController.sinOfAngle(direction) / 250;
        if (continuous) {
            target.lineTo(dx, dy);
        } else {
            target.moveTo(dx, dy);
        }
    }

    /**
     * Decodes the avatar, caches its three scaled sizes for the local user and
     * uploads the encoded image.
     */
    public void loadFriendsLayer(byte[] avatarBytes) {
        Long userIdKey = owner.getUserSession().getUserId();
        // The icons held before this call are taken first, so the result session can still carry
        // them after the map entry is replaced below.
        IconEntry cached = (IconEntry) LocationHistoryScreen.getIcons(owner).get(userIdKey);
        byte[] marshalled = null;
        try {
            // Decoded at 96, then each smaller size is scaled from the one before it; the icon map
            // is updated before any upload.
            ImageWrapper countIcon = AppConfig.getInstance().getImageLoader().decode(avatarBytes, 96);
            marshalled = PreviewController.toBmpBytes(countIcon);
            int largeSize = PageFactory.getInstance().getIconSize(0);
            ImageWrapper largeAvatar = countIcon.scale(largeSize, largeSize);
            int smallSize = PageFactory.getInstance().getIconSize(1);
            ImageWrapper smallAvatar = largeAvatar.scale(smallSize, smallSize);
            int arrowSize = PageFactory.getInstance().getIconSize(2);
            ImageWrapper arrow2Icon = smallAvatar.scale(arrowSize, arrowSize);
            IconEntry fresh = new IconEntry(largeAvatar, smallAvatar, arrow2Icon, owner.getUserSession().getUserId());
            LocationHistoryScreen.getIcons(owner).put(userIdKey, fresh);
        } catch (Exception e) {
            EventLog.logError("FriendsLayer", e);
            marshalled = null;
        } catch (OutOfMemoryError e) {
            EventLog.recordError("FriendsLayer", e);
            marshalled = null;
        }
        if (marshalled == null) {
            return;
        }
        TileMapController.current().enqueue(new DownloadTask(null, null, null, null, marshalled, LocationHistoryScreen.getHandler(owner), new SyncSession(this, userIdKey, cached)));
    }

    public void sendMessage(String text) {
        SyncSession userSession = owner.getUserSession();
        // The sender name is the nickname or, when that is empty, the profile name; the screen is
        // rebuilt after the message is queued.
        String nickname = userSession.getNickname();
        if (TextUtil.isEmpty(nickname)) {
            nickname = userSession.store.getName();
        }
        TileMapController.current().enqueue(new DownloadTask(null, text, null, nickname, null, LocationHistoryScreen.getHandler(owner), new MessageCallback(this, userSession)));
        owner.rebuild();
    }

    /**
     * Invites the owner of the dialled number: a friends list edit carrying the number as its
     * only name to invite. The status line shows the request as sent.
     */
    public void sendStatus(String number) {
        Vector numbers = new Vector();
        numbers.addElement(number);
        TileMapController.current().enqueue(new TextEntryScreen(null, numbers, null, null, null, null, null, null, LocationHistoryScreen.getHandler(owner), null));
        owner.status.show(AppConfig.getString(177), 2);
    }

    public boolean isReady() {
        return active;
    }

    public boolean isIdle() {
        return idle;
    }

    public Route getFilter() {
        return filter;
    }

    public void setFilters(LayerSource[] filters) {
        // extraFilter always goes last: 2 filters plus an extra give a Route of 3 with the extra
        // at index 2, the extra alone gives a Route of 1, and no filters with no extra set filter
        // to null.
        int length = filters != null ? filters.length : 0;
        int count = length + (extraFilter == null ? 0 : 1);
        if (count == 0) {
            filter = null;
        } else {
            if (extraFilter != null) {
                LayerSource[] allFilters = new LayerSource[count];
                if (filters != null) {
                    System.arraycopy(filters, 0, allFilters, 0, filters.length);
                }
                allFilters[count - 1] = extraFilter;
                filter = new Route(allFilters);
                return;
            }
            if (filters != null) {
                filter = new Route(filters);
            }
        }
    }

    public void setExtraFilter(GpsMarker extra) {
        // Does nothing when MathUtil.isSupported returns false. Because setFilters then gets null,
        // filters set earlier are dropped and only the extra remains.
        if (!MathUtil.isSupported()) {
            return;
        }
        extraFilter = extra;
        setFilters((LayerSource[]) null);
    }

    /**
     * The refresh worker: every cooldownMillis, until suspend makes the session idle, the cached
     * values are dropped so the next use asks for them again.
     */
    public void run() {
        while (!idle) {
            // Waits up to cooldownMillis; suspend wakes it early, and an interrupt ends the
            // thread.
            synchronized (monitor) {
                try {
                    monitor.wait(cooldownMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // idle is checked again so that a wake by suspend ends the loop without clearing the
            // cache.
            if (!idle) {
                update();
            }
        }
    }

    /** Starts the refresh worker. */
    public void start() {
        resume();
    }

    /** Stops the refresh worker. */
    public void stop() {
        suspend();
    }

    /**
     * Mirrors the last value passed to setEnabled.
     */
    private boolean enabled;
    /**
     * Sessions started and stopped by setEnabled.
     */
    private final Vector children = new Vector();
    /**
     * Markers updated by every setEnabled call.
     */
    private final Vector observers = new Vector();

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns the layer on or off: the child sessions refresh only while it is on, and the location
     * markers watching it are updated at once.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The drawer (renderIfNeeded) looks the traffic up in the cache only while idle is set.
        setIdle(enabled);
        for (int i = 0; i < children.size(); i++) {
            SyncSession child = (SyncSession) children.elementAt(i);
            if (enabled) {
                child.start();
            } else {
                child.stop();
            }
        }
        for (int i = 0; i < observers.size(); i++) {
            ((GpsMarker) observers.elementAt(i)).update();
        }
    }

    public void addChild(SyncSession child) {
        children.addElement(child);
    }

    public void addObserver(GpsMarker marker) {
        observers.addElement(marker);
    }

    public void flushState() {
        // Copies the anchor onto the user's own session through syncLinks and marks the screen
        // changed only when that session's position moved.
        SyncSession userSession = owner.getUserSession();
        if (userSession != null) {
            if (syncLinks(userSession)) {
                LocationHistoryScreen.setChanged(owner, true);
            }
            // The list is refreshed only in modes 0 and 1 at offset 0; the reload flag is set only
            // while the screen is open.
            if (owner.friendList != null && (owner.friendList.getMode() == 1 || owner.friendList.getMode() == 0) && owner.friendList.offset == 0) {
                if (LocationHistoryScreen.isOpen(owner)) {
                    LocationHistoryScreen.setReload(owner, true);
                }
                owner.refresh();
            }
        }
    }

    /**
     * Every glyph cell is 11 pixels wide, and glyphKerning gives the same 11.
     */
    public int glyphWidth(char c) {
        return 11;
    }

    public boolean drawGlyph(char c, Painter alphaOut, int baseX, int baseY) {
        int savedColor = alphaOut.getColor();
        int stateTint;
        if ('t' == c) {
            stateTint = 0xFFC800;
        } else if ('s' == c) {
            stateTint = 0x2FF1C;
        } else if ('e' == c) {
            stateTint = 0xFF1E1E;
        } else {
            stateTint = -1;
        }
        if (isBreakable(c)) {
            // The offsets of 5 move to the center of the 11-pixel cell.
            baseX += 5;
            baseY += 5;
            if (c == '/') {
                // '/' fills a 5 by 5 square, then black rows and columns over its middle leave
                // only the four corner pixels in the first colour.
                alphaOut.setColor(0x9F261A);
                alphaOut.fillRect(baseX - 2, baseY - 2, 5, 5);
                alphaOut.setColor(0);
                alphaOut.fillRect(baseX - 2, baseY - 2 + 1, 5, 3);
                alphaOut.fillRect(baseX - 2 + 1, baseY - 2, 3, 5);
                alphaOut.setColor(savedColor);
                return true;
            }
            // 'e', 's' and 't' draw a black disc of radius 5 with a disc of radius 3 in their tint
            // inside; the saved colour is restored afterwards.
            alphaOut.setColor(0);
            PageFactory.fillCircle(alphaOut, baseX, baseY, 5);
            alphaOut.setColor(stateTint);
            PageFactory.fillCircle(alphaOut, baseX, baseY, 3);
            alphaOut.setColor(savedColor);
            return true;
        }
        // Any other character is left undrawn and false is returned.
        return false;
    }

    public int glyphKerning(char c) {
        return 11;
    }

    public boolean isBreakable(char c) {
        // True for exactly the characters e, s, t and '/'.
        return "est/".indexOf(c) >= 0;
    }

    public boolean isAvailable() {
        return true;
    }

    public void updateCells() {
        // Layer 0 cells are refreshed and counted into pendingCount when updateAppData ends at 3;
        // cells of higher layers are cleared.
        pendingCount = 0;
        for (int c = 0; c <= dispatcher.maxLayer; ++c) {
            if (cells[c] == null) {
                continue;
            }
            for (int i = 0; i < dispatcher.columns(c); ++i) {
                for (int j = 0; j < dispatcher.rows(c); ++j) {
                    MapCanvas cell = cells[c][i][j];
                    if (c == 0) {
                        cell.refresh();
                        if (cell.updateAppData == 3) {
                            pendingCount++;
                        }
                        continue;
                    }
                    cell.clear();
                }
            }
        }
    }

    public String getDisplayName(boolean preferNickname) {
        // The nickname wins only when asked for and not empty; otherwise the profile name is
        // returned.
        if (preferNickname) {
            String nickname = getNickname();
            if (!TextUtil.isEmpty(nickname)) {
                return nickname;
            }
        }
        return store.getName();
    }

    public synchronized void suspend() {
        // Setting idle before notifying makes the woken worker leave its loop; this needs the
        // monitor from the int constructor.
        idle = true;
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    public synchronized void resume() {
        // A thread starts only from the idle state, so calls while the worker runs start no second
        // one; priority 1 is Thread.MIN_PRIORITY.
        if (idle) {
            idle = false;
            Thread worker = new Thread(this);
            worker.setPriority(1);
            worker.start();
        }
    }

    private void stopRefresh() {
        // Clearing active also keeps any later tick from enqueuing.
        active = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    public void onStop() {
        stopRefresh();
    }

    public void onDestroy() {
        activate();
    }

    public void onStart() {
        // On start, activate runs only once the terms are accepted.
        if (NavigationHandler.isTermsAccepted()) {
            activate();
        }
    }

    private void activate() {
        // activate shows the map page through requestRemoval, which needs dispatcher and resources
        // from the TileMapController constructor.
        active = true;
        requestRemoval(this);
    }

    public void onResume() {
        stopRefresh();
    }

    public Object getKeyFor(Object value) {
        return valueToKey.get(value);
    }

    public Object getValueFor(Object key) {
        return keyToValue.get(key);
    }

    // Keeps keyToValue and valueToKey as inverse maps of each other.
    public void putEntry(Object key, Object value, boolean overwrite) {
        // Without overwrite, a key already bound to another value or a value already bound to
        // another key throws, while repeating an existing pair is allowed.
        if (!overwrite) {
            Object existing = keyToValue.get(key);
            if (existing != null && !existing.equals(value)) {
                throw new IllegalStateException("Dangling value.");
            }
            existing = valueToKey.get(value);
            if (existing != null && !existing.equals(key)) {
                throw new IllegalStateException("Dangling key.");
            }
            keyToValue.put(key, value);
            valueToKey.put(value, key);
            return;
        }
        // With overwrite, stale links on both sides go: given a to 1 and b to 2, putEntry(a, 2,
        // true) drops 1 from valueToKey and b from keyToValue, leaving only a paired with 2.
        Object existing = keyToValue.put(key, value);
        if (existing != null && !existing.equals(value)) {
            valueToKey.remove(existing);
        }
        existing = valueToKey.put(value, key);
        if (existing != null && !existing.equals(key)) {
            keyToValue.remove(existing);
        }
    }

    private synchronized void cacheEntry(TileKey key, CaptchaLoader data) {
        // Adds the entry to the open batch, creating it first if needed, and marks its key as
        // requested.
        if (pendingRequest == null) {
            pendingRequest = new ItemGroup(this);
        }
        pendingRequest.addChild(data);
        valueToKey.put(key, data);
    }

    /** After the map is drawn, the traffic data asked for while drawing goes out (from the cache). */
    public void afterPaint() {
        if (backup != null) {
            clearCanvas();
        }
    }

    /** The traffic of a tile came: the cache keeps it, and it is no longer waited for. */
    public synchronized void storeEntry(TileKey key, CaptchaLoader entry) {
        keyToValue.put(key, entry);
        valueToKey.remove(key);
    }

    public void flushPending() {
        // Sends the batch once and starts a new wait of cooldownMillis, during which outdated
        // entries are re-requested only into an open batch.
        if (pendingRequest != null) {
            TileMapController.current().enqueue(pendingRequest);
            pendingRequest = null;
            expiry = System.currentTimeMillis() + cooldownMillis;
        }
    }

    /**
     * Returns the entry for key, creating it if needed. When allowPrompt is set
     * the entry may be queued for a download; zoom levels above 19 have none.
     */
    public synchronized CaptchaLoader lookupEntry(TileKey key, boolean allowPrompt) {
        if (key.zoom.level > 19) {
            return null;
        }
        CaptchaLoader entry = (CaptchaLoader) keyToValue.get(key);
        CaptchaLoader result = (CaptchaLoader) valueToKey.get(key);
        // A cached entry is always returned; it is queued again only when prompting is allowed, no
        // request is pending, its expiry value is more than half of cooldownMillis old, and either
        // expiry has passed or a batch is open. With cooldownMillis 120000, an age of 70000
        // exceeds 60000.
        if (entry != null) {
            long elapsed = System.currentTimeMillis() - entry.getExpiry();
            if (allowPrompt && result == null && elapsed > cooldownMillis / 2) {
                boolean ready = System.currentTimeMillis() > expiry || pendingRequest != null;
                if (ready) {
                    cacheEntry(key, entry);
                    return entry;
                }
            }
        } else {
            // Without a cached entry a pending one is returned as is; otherwise a new entry is
            // made and put only into the batch, and only when prompting is allowed.
            if (result != null) {
                return result;
            }
            entry = new CaptchaLoader(key);
            if (allowPrompt) {
                cacheEntry(key, entry);
            }
        }
        return entry;
    }

    public void scheduleRefresh(boolean flush) {
        // Any earlier timer is cancelled first; a new one is set only while active and flush is
        // false, with the first delay of 120000 ms.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (active && !flush) {
            refreshTimer = new TimerThread(this);
            long firstDelay;
            synchronized (lock) {
                firstDelay = SyncSession.retryDelays[0];
            }
            refreshTimer.schedule(firstDelay);
        }
    }

    /** The refresh delay has passed: the update request goes out once while the session is active. */
    public void tick() {
        // Enqueues this session itself, whose write and read carry the request and the reply; the
        // timer is not set again here.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (active) {
            TileMapController.current().enqueue(this);
        }
    }

    public boolean syncLinks(SyncSession source) {
        // Without an anchor nothing changes and false is returned.
        if (anchor != null) {
            Item sourceLocation = source.sourceRef == null ? null : source.sourceRef.getAnchor();
            Item sourceCanonical = source.store.geometry == null ? null : source.store.geometry.getAnchor();
            source.sourceRef = anchor;
            source.store.geometry = anchor;
            // This session's expiry and cooldownMillis are copied into the source's fields 122 and
            // 121; setLastSyncTime also recomputes field 130.
            source.setCooldown(expiry);
            source.setLastSyncTime(cooldownMillis);
            // false only when both earlier anchors existed and match the new anchor in x and y; a
            // missing earlier anchor counts as a change.
            if (sourceLocation != null && sourceCanonical != null && anchor.x == sourceLocation.x && anchor.x == sourceCanonical.x && anchor.y == sourceLocation.y && anchor.y == sourceCanonical.y) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void removeEntries(Vector markers) {
        // Each session leaves the pending list and gets state -1 and status 0; the list is saved
        // and the screen rebuilt once for the whole vector.
        for (int i = 0; i < markers.size(); i++) {
            SyncSession userSession = (SyncSession) markers.elementAt(i);
            LocationHistoryScreen.pendingOf(owner).removeElement(userSession);
            userSession.setState(-1);
            userSession.store.status = 0;
        }
        LocationHistoryScreen.saveFriends(owner);
        owner.rebuild();
        // The list is asked again (after the answer, queued first) to show the friends as they are.
        owner.showSplash();
    }

    public void removeSelf() {
        // The friend in backup is sent in a one-id list as the fifth argument of the edit, then
        // marked locally with state -1 and status 0.
        LongList batch = new LongList();
        batch.add(backup.getUserId());
        TileMapController.current().enqueue(new TextEntryScreen(null, null, null, null, batch, null, null, null, LocationHistoryScreen.getHandler(owner), null));
        backup.setState(-1);
        backup.store.status = 0;
        LocationHistoryScreen.setChanged(owner, true);
        LocationHistoryScreen.saveFriends(owner);
        owner.rebuild();
    }

    public void setPrevious(SyncSession previous) {
        this.backup = previous;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public static long setExpiry(SyncSession target, long expiry) {
        target.expiry = expiry;
        return expiry;
    }

    public static long setCooldownMillis(SyncSession target, long cooldownMillis) {
        target.cooldownMillis = cooldownMillis;
        return cooldownMillis;
    }

    public void clearQueue() {
        DataRecord fields = store.root;
        // Removes index 0 of field 4 until none remain.
        while (fields.count(4) > 0) {
            fields.remove(4, 0);
        }
    }

    public void updateItem(Waypoint item, Long userId) {
        // The location is delivered for userId, then shown, then the screen repaints.
        owner.view.deliverLocation(item.coordinates, userId, true);
        owner.view.show(item.coordinates);
        owner.repaint();
    }

    public void onResult(Item result, AppConfig resources) {
        // Runs a DataLoader later on the screen's handler rather than within this call.
        LocationHistoryScreen.getHandler(owner).runLater(new DataLoader(this, resources));
    }

    public static Item setAnchor(SyncSession target, Item anchor) {
        target.anchor = anchor;
        return anchor;
    }

    public String getTitle() {
        return AppConfig.getString(444);
    }

    public String getLabel() {
        return AppConfig.getString(384);
    }

    public String getHint() {
        return AppConfig.getString(386);
    }

    public void update() {
        // Only the arrived entries are dropped; pending marks in valueToKey stay, so those tiles
        // are not queued again.
        keyToValue.clear();
    }

    public void onSelect(String string) {
        // Any call throws IllegalStateException, as does onChange.
        throw new IllegalStateException();
    }

    public void onChange(String string) {
        throw new IllegalStateException();
    }

    public void onCode(int eventCode, AppConfig resources) {
    }

    public void requestRemoval(SyncSession nodeManager) {
        // Needs resources and dispatcher, set only by the TileMapController constructor; the new
        // map page gets nodeManager as its session.
        resources.requestLocation(false, false);
        PageFactory mapPage = new PageFactory("", dispatcher.state, dispatcher.getWidth(), dispatcher.getHeight(), 7, 0);
        mapPage.session = nodeManager;
        TileMapController.current().show(mapPage);
    }

    public String getCaption() {
        return AppConfig.getString(36);
    }

    public void onClose() {
        // Shows string 239 on the status line of the screen owned by the session in backup.
        backup.owner.status.show(AppConfig.getString(239), 2);
    }

    public String getSubtitle() {
        return AppConfig.getString(99);
    }

    /** The request: the record of this session as an int length and the record bytes (none without a record). */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        // A missing store or root is written as length 0 followed by no bytes.
        byte[] bytes = (store != null && store.root != null) ? store.root.toByteArray() : new byte[0];
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The reply, written the same way, replaces the record of this session; an empty reply leaves it. */
    public void read(java.io.DataInput in) throws java.io.IOException {
        int length;
        // A stream that ends before the length is treated as no reply.
        try {
            length = in.readInt();
        } catch (java.io.EOFException e) {
            return;
        }
        // Only a positive length with a store present replaces the record.
        if (length > 0 && store != null) {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            DataRecord record = new DataRecord(null);
            record.parse(bytes);
            store.root = record;
        }
    }

    public int getOrder() {
        return 41;
    }

    /**
     * getOwner and getHost both return the same owner field.
     */
    public static LocationHistoryScreen getOwner(SyncSession self) {
        return self.owner;
    }

    public static LocationHistoryScreen getHost(SyncSession self) {
        return self.owner;
    }

    public String getDescription() {
        return AppConfig.getString(99);
    }

    public void clearCanvas() {
        // Needs backup; the batch in backup goes out and the canvas is dropped, so the next
        // renderIfNeeded makes a new one.
        backup.flushPending();
        canvas = null;
    }

    private Component drawStep(Component parent, BoxKey prevActivePoint, ZoomLevel pathFile, boolean isPreviewCache) {
        // Returns a new child of parent with its pen moved to the point, ready for lineTo calls;
        // it uses no field of this session.
        Component point = parent.createChild();
        drawPoint(point, prevActivePoint, pathFile, false, isPreviewCache);
        return point;
    }


    // ------------------------------------------------------------ a friend entry of the friends screen
    // Built with (boolean self, Checker profile); the friend fields live in group 110 of the profile.

    /** The entry of the signed-in user (the first of the list). */
    public boolean isSelf;
    /** Where the friend really is; the profile's location may be moved to a cluster's. */
    public Item location;
    /** The entry a location listener keeps up to date. */
    private SyncSession tracked;

    public boolean hasLocation() {
        return location != null;
    }

    /** Milliseconds since the location was reported, -1 when unknown. */
    public long getAge() {
        // Treats field 121 as a point in time: at clock 100000 with 40000 stored it returns 60000,
        // and a negative stored value gives -1.
        long time = getLastSyncTime();
        return time < 0 ? -1L : System.currentTimeMillis() - time;
    }

    public void setUpdateTime(long time) {
        // Through setLastSyncTime this also rewrites field 130.
        setLastSyncTime(time);
    }

    /** Accuracy of the location in meters, -1 when unknown. */
    public long getAccuracy() {
        return Checker.getLong(store.root, 110, 120);
    }

    public void setAccuracy(long meters) {
        Checker.getGroup(store.root, 110).setLong(120, meters);
    }

    /** How long the friend took for the last move, in milliseconds (the selection ring's cycle). */
    public long getTravelTime() {
        return Checker.getLong(store.root, 110, 123);
    }

    /** Marks the entry changed, so its marker is rebuilt on the next list update. */
    public void touch() {
        setVersion(String.valueOf(System.currentTimeMillis()));
    }

    /** Whether the friend sees the user's location. */
    public boolean isVisible() {
        DataRecord group = Checker.getGroup(store.root, 110);
        // A missing field 116 counts as visible.
        return !group.hasKey(116) || group.getBoolean(116);
    }

    public void setVisible(boolean visible) {
        Checker.getGroup(store.root, 110).setBoolean(116, visible);
    }

    /** An invitation was sent to this friend and not answered yet. */
    public boolean isInvited() {
        return Checker.getGroup(store.root, 110).getBoolean(117);
    }

    /** The friend invited the user, who has to accept or decline (status 1). */
    public boolean needsReply() {
        return isStateOne();
    }

    /** The account the friend is known by. */
    public String getSourceId() {
        return Checker.getString(store.root, 110, 114);
    }

    public String getStatus() {
        return store.getStatusText();
    }

    public String getNumber() {
        return store.getContact();
    }

    /** What is known of the place the friend is at; with coordinates, its latitude and longitude when there is no text. */
    public String getDescription(boolean coordinates) {
        String text = store.getDescription();
        // Coordinates are used only when asked for and the text is empty.
        if (coordinates && TextUtil.isEmpty(text)) {
            return store.getCoordinates();
        }
        return text;
    }

    /** As location listener: follows the user's own entry. */
    public void track(SyncSession entry) {
        tracked = entry;
    }

    /** As location listener: the user's own entry it follows, or null before the friends list came. */
    public SyncSession tracked() {
        return tracked;
    }

    /** As location listener: the reporting settings changed; the own entry and the screen are redrawn. */
    public void notifyChanged() {
        // Either step is skipped when its reference is null.
        if (tracked != null) {
            tracked.touch();
        }
        if (owner != null) {
            LocationHistoryScreen.doRefresh(owner);
        }
    }

    /** As overlay holder: the marker always drawn last (the own location), or none. */
    public void setOverlay(GpsMarker overlay) {
        // Goes through setExtraFilter, so it is ignored when MathUtil.isSupported is false, and it
        // replaces any filters set before.
        setExtraFilter(overlay);
    }

    /** As overlay holder: the animated markers drawn below the overlay, or none. */
    public void setAnimations(LayerSource[] animations) {
        // An overlay set before stays last in the resulting Route.
        setFilters(animations);
    }
}
