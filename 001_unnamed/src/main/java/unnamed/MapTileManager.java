/*
 * Runs a tiled map, and one class plays several roles chosen by its constructor, so a field's
 * meaning depends on the role. The map view (six-argument constructor) keeps centre, zoom and a
 * grid of 128-pixel cells around the centre, queues move requests and draws the cells. Its parent
 * is a tile loader (five-argument constructor) that keeps loaded tiles in memory under a byte
 * budget, collects missing ones in a tile request and runs a background thread that writes them to
 * a flash cache. The flash cache (four-argument constructor) stores tiles as record sets in files
 * named after it, plus a catalog, and reads them back in createView. The single dispatcher made by
 * create routes requests into queues, sends each batch as one length-framed binary HTTP body and
 * backs off on failure; a further constructor reads a panorama from a wire message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapTileManager
        implements Persistable, TileView, InputHandler, Runnable {

    /**
     * Flash-cache role: set when the catalog or record sets differ from what saveState last wrote;
     * markModified and commitModified act only on its edges, starting and waking the loader
     * thread.
     */
    public volatile boolean modified;

    /**
     * View height in pixels, set by setSize; requestView throws while it or viewWidth is 0.
     */
    public int viewHeight;

    public String name;

    public String title;

    /**
     * Read by sin and cos at indices 0 to 90 only, so the table needs at least 91 entries; each
     * byte is read unsigned, so entries up to 255 stay positive.
     */
    private static byte[] sineTable;
    /**
     * Bound on viewX used by shouldLoad.
     */
    private static int maxPending;
    /**
     * The one dispatcher made by create; sendMoveRequest and drawCells call it without a null
     * check, so create must run before the map view requests or draws.
     */
    private static volatile MapTileManager instance;
    /**
     * updateBackoff multiplies the delay by backoffMultiplier and then divides by this, so with
     * the values set below each step grows it by 5/4.
     */
    public static int backoffDivisor;
    /**
     * Delay in milliseconds that updateBackoff sets while no failure has been reported yet.
     */
    public static long baseBackoff;
    public static int backoffMultiplier;
    public static int defaultTimeout;
    public static int defaultCapacity;
    /**
     * Flash-cache role: the store holding the catalog file (named name) and one file per record
     * set (named by keyFor).
     */
    private FileStore fileStore;
    /**
     * Loader role: set when the capacity argument was -1; reloadMap then resets the capacity to
     * 25000 instead of lowering it.
     */
    private boolean autoSize;
    /**
     * View role: cells across the grid. Flash-cache role: highest saved record-set id, so hide
     * saves the next set as gridWidth + 1. Dispatcher role: number of running operations.
     */
    private int gridWidth;
    /**
     * View role: the tile loader that owns loaded tiles. Flash-cache role: the loader whose tiles
     * hide writes and whose thread markModified starts.
     */
    private MapTileManager parent;
    /**
     * Flash-cache role: maps each cached MapTile to the record set that holds it. Dispatcher role:
     * client properties set by setProperty and sent first in every batch.
     */
    private Hashtable entryIndex;
    /**
     * View role: world pixel y of the centre. Flash-cache role: byte length of the catalog last
     * read or written, 0 while none exists.
     */
    private int viewY;
    /**
     * Half the view width in pixels; offsets of this size from the centre reach the screen edges.
     */
    private int halfWidth;
    /**
     * Loader role: the monitor the cache thread waits on for up to two seconds; signalReady
     * notifies it to end the wait early.
     */
    private Object lock;
    /**
     * View role: cells down the grid. Flash-cache role: set from the id argument and by
     * handleStorageError.
     */
    private int gridHeight;
    /**
     * Dispatcher role: current backoff delay in milliseconds. View role: time of the last draw,
     * passed to each drawn tile's touch.
     */
    private long deadline;
    /**
     * Panorama role: the entries getLevelFor chooses from.
     */
    private AuthManager[] authManagers;
    /**
     * Loader role: tiles that fetchTile could not find, ordered by weight; drawCells hands it to
     * the dispatcher and clears it.
     */
    private TileRequest pendingRequest;
    /**
     * Target and zoom of the last move request; requestView compares the current view against them
     * to decide whether to send another.
     */
    private Coordinate lastTarget;
    private ZoomLevel lastLevel;
    /**
     * Target and zoom of the request before the last one; requestView always sends when the zoom
     * changed between the two.
     */
    private ZoomLevel prevLevel;
    /**
     * Dispatcher role: time the current run of failures was first seen, 0 when none. View role:
     * earliest first-touch time of tiles first drawn in the last frame.
     */
    private long lastUpdate;
    /**
     * View role: the tile at the top-left cell of the grid; rebuildCells refills the cells only
     * when it changes.
     */
    private MapTile gridOrigin;

    /** Panorama role: the point the panorama was taken at. */
    public Coordinate target;
    /**
     * Half the view height in pixels, the vertical counterpart of halfWidth.
     */
    public int halfHeight;
    /**
     * Dispatcher role: passed to openConnection for every batch; the private constructor rejects
     * null or empty.
     */
    public String sessionName;
    /**
     * Dispatcher role: the first UTF string of every batch. Panorama role: copied into path.
     */
    public String baseName;
    /**
     * Loader role: where fetchTile looks for tiles not in memory, a flash cache when the
     * constructor got a positive size, else an AuthManager.
     */
    public TileView view;
    /**
     * Dispatcher role: the queue for requests that no queue in entries accepts.
     */
    public TextField rootField;
    /**
     * View role: width in pixels. Loader role: memory capacity in bytes, of which centerView keeps
     * four fifths as the budget. Flash-cache role: the value hasFlag compares and the catalog
     * stores.
     */
    public int viewWidth;
    /**
     * View role: world pixel x of the centre. Loader role: byte budget for loaded tiles; fetchTile
     * and prepare drop tiles while getLoadedCount exceeds it.
     */
    public int viewX;
    public MapScreen overlayData;
    public AuthResult authResult;
    public LocationRequest locationRequest;
    public Vector entries;
    /**
     * Number of cells drawn in the previous frame; drawCells compares it to spot the first
     * complete frame.
     */
    public int lastProgress;
    /**
     * Loader role: true while no cache thread runs, so startThread starts at most one at a time.
     * Dispatcher role: set once a failure has been reported, and returned by hasError.
     */
    public boolean ready;
    /**
     * Loader role: loaded and pending tiles keyed by MapTile; code that walks or changes it holds
     * its lock.
     */
    public Hashtable blobs;
    public Coordinate prevTarget;
    public PlayerSession session;
    public NavigationController navigation;
    /**
     * Dispatcher role: session id from the server, 0 while none, sent as -1 in that case.
     */
    public long triggerTime;
    public PlayerSession playerSession;

    /** Panorama role: its id and its location. */
    public String path;
    public Coordinate origin;

    /** Tiles of the visible grid (the cells of cache). */
    public MapTile[] visibleTiles;

    /** Size in bytes of the last server reply. */
    public int lastReplyLength;
    /**
     * View role: the grid cells column by column, gridHeight cells per column; rebuildCells and
     * drawCells both walk it in that order.
     */
    public MapTile[] cache;

    static {
        // updateBackoff uses the first three values below; shouldLoad uses maxPending.
        backoffDivisor = 4;
        baseBackoff = 200L;
        backoffMultiplier = 5;
        maxPending = 3;
        defaultCapacity = 6000;
        defaultTimeout = 18000;
        // the first char holds the table length, the following chars the values
        String s1 = "";
        sineTable = new byte[s1.length() > 0 ? s1.charAt(0) : 91]; // hidden table absent: 0..90 degrees, computed below
        for (int i = 0, j = 1; i < sineTable.length && j < s1.length(); j++) {
            int c = s1.charAt(j);
            if (c > 127)
                c = 127 - c; //byteify
            sineTable[i] = (byte) c;
            i++;
        }
        if (s1.length() == 0) {
            // The packed table can't be read: sin of 0..90 degrees times 250, as sin and cos
            // give it and their users divide by 250.
            for (int i = 0; i < sineTable.length; i++)
                sineTable[i] = (byte) (int) (250 * Math.sin(Math.toRadians(i)) + 0.5);
        }
    }

    /**
     * Flash-cache role: true writes the new tiles as a record set and then the catalog, in that
     * order so the catalog lists the set just added; false does nothing.
     */
    public void setEnabled(boolean flag) {
        if (flag)
            try {
                hide();
                saveState();
                return;
            } catch (IOException ioexception) {
                EventLogger.logError("FLASH", ioexception);
            }
    }

    /**
     * Screen position of a coordinate: its offset from the centre plus half the view size.
     */
    public Point getOffsetTo(Coordinate coordinate) {
        Point point = new Point();
        fillOffset(coordinate, point);
        return point;
    }

    /**
     * Pixel offset of a coordinate from the view centre, wrapped to the nearer side of the world.
     */
    public Point getOffsetFrom(Coordinate coordinate) {
        Point point = new Point();
        computeOffsetInto(coordinate, point);
        return point;
    }


    public static long difference(long first, long second) {
        return first - second;
    }

    /**
     * Wraps the bytes in a ResourceTask and routes it like any other request through submit.
     */
    public void dispatchMessage(int priority, byte[] data, boolean auth, boolean persistent) {
        submit(new ResourceTask(priority, data, auth, persistent));
    }

    public TileImage requestTile(MapTile tile, int weight, boolean flush, boolean wait) {
        return fetchTile(tile, weight, flush, wait);
    }

    /**
     * The dispatcher's own session request carries no payload.
     */
    public void writeState(DataOutput dataoutput) {
    }

    /**
     * Stores the overlay on the loader, not on this object.
     */
    public void setOverlayData(MapScreen overlay) {
        TileImage.setImageLoader(overlay);
        parent.overlayData = overlay;
    }

    /**
     * Scales the value with scaleWidth, then counts 64-unit chunks. Example: viewWidth 1024, viewX
     * 5, zoom 3 gives 1024 >> 2 = 256 and 4 chunks.
     */
    public final int toChunkX(int value) {
        return ceilDiv(scaleWidth(value), 64);
    }

    public final int toChunkY(int value) {
        return ceilDiv(scaleHeight(value), 64);
    }

    /**
     * Example: a highest level of 20 and a current level of 10 give 10 * (5000 / 20) = 2500.
     */
    public int getProgressPercent() {
        int l = getStatusCode(getCenter());
        return (l - getLevel().level) * (5000 / l);
    }

    /**
     * Nulls the matching slot so each name matches once and the names left non-null are the ones
     * never matched; equals(null) is false, so consumed slots never match again.
     */
    private static boolean consumeName(String s, String array[]) {
        for (int i = 0; i < array.length; i++)
            if (s.equals(array[i])) {
                array[i] = null;
                return true;
            }

        return false;
    }

    /**
     * Both bounds are exclusive; null counts as outside.
     */
    public static boolean isInValidRegion(Coordinate coordinate) {
        return coordinate != null && coordinate.latitude > 23883332 && coordinate.latitude < 46072278 && coordinate.longitude > 123748627 && coordinate.longitude < 143789063;
    }

    /**
     * The highest zoom level the view allows at a point: 22 when isFrozen, 18 when
     * LocationReporter.isEnabledByDefault, otherwise 20 inside isInValidRegion and 19 outside;
     * setMapView and findBestRequest cap the zoom with it.
     */
    public int getStatusCode(Coordinate coordinate) {
        return isFrozen() ? 0x16 : !LocationReporter.isEnabledByDefault() ? isInValidRegion(coordinate) ? 0x14
                : 0x13 : 18;
    }

    /**
     * Cap applied to a restored zoom level: 16 inside isInValidRegion, 15 outside.
     */
    private static int getStatusCodeFor(Coordinate coordinate) {
        return isInValidRegion(coordinate) ? 16 : 15;
    }

    /**
     * The layer byte every MapTile of this view is made with: MapTile.defaultPlane when the
     * alternate view is on, else 2.
     */
    private byte getZoomLevel() {
        return authResult.enabled ? MapTile.defaultPlane() : (byte) 2;
    }

    /**
     * Makes the single dispatcher; a second call throws until release clears it.
     */
    public static synchronized MapTileManager create(String name, String title, String header, String bounds) {
        if (instance == null) {
            instance = new MapTileManager(name, title, header, bounds);
            return instance;
        } else {
            throw new RuntimeException("Attempting to create multiple DataRequestDispatchers");
        }
    }

    public static MapTileManager getInstance() {
        return instance;
    }

    public static long getBackoffUntil(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.deadline;
    }

    /**
     * Latitude span of the view at the current centre and zoom, under the same lock as the moves
     * that change authResult.
     */
    public synchronized int getSpanX() {
        return computeSpanX(authResult);
    }

    public synchronized int getSpanY() {
        return computeSpanY(authResult);
    }

    private String keyForEntry(FlashRecordSet record) {
        return keyFor(record.savedId);
    }

    /**
     * File name of a record set. Example: name "Tiles" and id 3 give "Tiles_3".
     */
    private String keyFor(int id) {
        return (new StringBuffer(String.valueOf(name))).append('_')
                .append(id).toString();
    }

    private FlashRecordSet getEntry(int index) {
        return (FlashRecordSet) entries.elementAt(index);
    }

    /**
     * Shifts right by viewX - zoom, that is divides by 2 to that power. Java uses only the low
     * five bits of an int shift distance, so a negative difference does not shift left.
     */
    public final int scaleHeight(int zoom) {
        return gridHeight >> viewX - zoom;
    }

    public final int scaleViewY(int zoom) {
        return viewY >> viewX - zoom;
    }

    public final int scaleWidth(int zoom) {
        return viewWidth >> viewX - zoom;
    }

    /**
     * Keyed by the tile's MapTile, so a second tile for the same key replaces the first.
     */
    private void putPending(TileImage tile2) {
        blobs.put(tile2.key, tile2);
    }

    /**
     * Swaps in both arrays at once, so the ages and their tiles stay paired while sorting.
     */
    private static void swap(long array1[], MapTile array[], int i, int j) {
        MapTile maptile = array[j];
        array[j] = array[i];
        array[i] = maptile;
        long l = array1[j];
        array1[j] = array1[i];
        array1[i] = l;
    }

    public void fillOffset(Coordinate coordinate, Point point) {
        computeOffsetInto(coordinate, point);
        point.xCoord += halfWidth;
        point.yCoord += halfHeight;
    }

    /**
     * Chooses the deepest level whose view spans at least i by j and moves to it.
     */
    public synchronized void focusOn(int i, int j) {
        moveToLevel(findBestRequest(i, j));
    }

    /**
     * Dispatcher role: counts an operation; while any runs, endOperation does not make the queues
     * check their children.
     */
    public synchronized void beginOperation() {
        gridWidth++;
    }

    public void reset() {
        lastUpdate = System.currentTimeMillis();
    }

    public void show() {
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Dispatcher role: clears the failure state, so the next updateBackoff starts again from
     * baseBackoff and times failures afresh.
     */
    private synchronized void resetUpdateState() {
        lastUpdate = 0L;
        ready = false;
        deadline = 0L;
    }

    public void clearModified() {
        modified = false;
    }

    /**
     * Flash-cache role: forgets every record set and the catalog size and evicts the stored files
     * under this name.
     */
    private synchronized void clearAll() {
        entryIndex.clear();
        entries.removeAllElements();
        viewY = 0;
        gridWidth = 0;
        modified = false;
        fileStore.evict(name);
    }

    /**
     * Re-applies the current view through setMapView, which re-caps the zoom and rebuilds the
     * grid.
     */
    public void refreshMapView() {
        setMapView(authResult.snapshot());
    }

    public static void release() {
        instance = null;
    }

    public static void resetInstance(MapTileManager datarequestdispatcher) {
        datarequestdispatcher.resetUpdateState();
    }

    public static MapScreen getOverlayData(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.overlayData;
    }

    public static Hashtable getRequestsByKey(MapTileManager map) {
        return map.entryIndex;
    }

    public static Object getLock(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.lock;
    }

    public static int getViewY(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.viewY;
    }

    public static int postIncrementViewX(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.viewX++;
    }

    public static int postDecrementViewX(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.viewX--;
    }

    public static int postDecrementHeight(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.gridHeight--;
    }

    public static int postIncrementHeight(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.gridHeight++;
    }

    public static int postIncrementViewY(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.viewY++;
    }

    public static int postDecrementViewY(MapTileManager datarequestdispatcher) {
        return datarequestdispatcher.viewY--;
    }

    /**
     * Loader role: sets the byte budget to four fifths of the capacity. Example: 25000 gives
     * 20000.
     */
    private void centerView() {
        viewX = 4 * viewWidth / 5;
    }

    public void refreshParentIdle() {
        parent.view.show();
    }

    /**
     * Called from setSize and setMapView on the loader after each view change.
     */
    public void markDelegateActive() {
        view.reset();
    }

    /**
     * Flash-cache role: bytes used, the catalog size plus the size of every record set.
     */
    public synchronized int getCount() {
        return viewY + computeTotalSize();
    }

    /**
     * Type id 15 of the dispatcher's own session request; a reply element of type 15 goes to
     * readFrom.
     */
    public int getPriority() {
        return 15;
    }

    private int getEntryCount() {
        return entries.size();
    }

    /**
     * Bytes held by the loader's tiles in memory.
     */
    public int getChildLoadedCount() {
        return parent.getLoadedCount();
    }

    public Coordinate getCenter() {
        return authResult.center;
    }

    public ZoomLevel getLevel() {
        return authResult.zoom;
    }

    /**
     * The flag carried in authResult, flipped by toggleView and saved by saveMapInfo.
     */
    public boolean isFrozen() {
        return authResult.enabled;
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean isExclusive() {
        return false;
    }

    public boolean isSilent() {
        return false;
    }

    /**
     * Latitude difference between the view's two opposite corners, found by offsetting the centre
     * by half the view size at that zoom.
     */
    private int computeSpanX(AuthResult state) {
        Coordinate coordinate = state.center;
        ZoomLevel zoomlevel = state.zoom;
        Coordinate coordinate1 = coordinate.offsetBy(halfWidth, halfHeight, zoomlevel);
        Coordinate coordinate2 = coordinate.offsetBy(-halfWidth, -halfHeight, zoomlevel);
        return Math.abs(coordinate2.latitude - coordinate1.latitude);
    }

    /**
     * Longitude difference between the corners; a negative result means the view crosses the wrap,
     * so a full turn of 360000000 units is added.
     */
    private int computeSpanY(AuthResult state) {
        Coordinate coordinate = state.center;
        ZoomLevel zoomlevel = state.zoom;
        Coordinate coordinate1 = coordinate.offsetBy(halfWidth, halfHeight, zoomlevel);
        Coordinate coordinate2 = coordinate.offsetBy(-halfWidth, -halfHeight, zoomlevel);
        int i = coordinate1.longitude - coordinate2.longitude;
        if (i < 0)
            i += 360000000;
        return i;
    }

    /**
     * Folds the angle into 0..359 and then into the table by the quadrant symmetries. Example: -30
     * wraps to 330, the last case, giving -table[30].
     */
    public static int sin(int i) {
        i = wrap(i, 360);
        if (i < 90)
            return sineTable[i] & 0xff;
        if (i < 180)
            return sineTable[180 - i] & 0xff;
        if (i < 270)
            return -(sineTable[i - 180] & 0xff);
        else
            return -(sineTable[360 - i] & 0xff);
    }

    /**
     * Same folding as sin, shifted by a quarter turn. Example: 100 gives -table[10]; 300 gives
     * table[30].
     */
    public static int cos(int i) {
        i = wrap(i, 360);
        if (i < 90)
            return sineTable[90 - i] & 0xff;
        if (i < 180)
            return -(sineTable[i - 90] & 0xff);
        if (i < 270)
            return -(sineTable[270 - i] & 0xff);
        else
            return sineTable[i - 270] & 0xff;
    }

    /**
     * Integer square root rounded down, 0 for zero or negative input.
     */
    public static int isqrt(int i) {
        if (i <= 0)
            return 0;
        // Starting guess for Newton steps j = (j + i / j) / 2. Example: 100 starts at 2, then goes
        // 26, 14, 10, 10 and returns 10.
        int j = (i >> 15) + 2;
        for (int k = 0; k < 32; k++) {
            int l = (j + i / j) >> 1;
            if (j == l)
                return j;
            j = l;
        }

        // If the steps never settle, steps j by one until j * j <= i < (j + 1) * (j + 1); the
        // second test is that bound rearranged so it does not square j + 1.
        while (true) {
            if (j <= i / j) {
                if (j * j > (i - 2 * j) - 1)
                    return j;
                j++;
            } else {
                j--;
            }
        }
    }

    /**
     * Sorts the ages largest first and moves the tiles with them, so getSortedEntries lists the
     * least recently used tile first; values equal to the pivot go to its left.
     */
    private void quickSort(long list[], MapTile list2[], int start, int end) {
        if (end > start) {
            long pivot = list[start];
            int left = start;
            swap(list, list2, start, end);
            for (int i = start; i < end; i++)
                if (list[i] >= pivot) {
                    swap(list, list2, i, left);
                    left++;
                }

            if (list[end] > list[left])
                swap(list, list2, end, left);
            else
                left = end;
            quickSort(list, list2, start, left - 1);
            quickSort(list, list2, left + 1, end);
        }
    }

    /**
     * Integer square root of value rounded down, by binary search between lo and hi. Example: 10
     * with lo 0 and hi 10 tries 5, 2, 4, 3 and returns 3.
     */
    public static long isqrtLong(long value, long lo, long hi) {
        // 3037000499 is the largest long whose square still fits in a long; larger inputs would
        // overflow mid * mid.
        if (value > 9223372030926249001L)
            return 3037000499L;
        long hi0 = Math.min(hi, 3037000499L);
        // Shift binds looser than +, so this is (lo + hi0) / 2.
        long mide = lo + hi0 >> 1;
        while (true) {
            long mid = mide;
            if (hi0 - lo > 1L) {
                mide = value - mide * mide;
                if (mide > 0L) {
                    lo = mid;
                    mide = mid + hi0 + 1L >> 1;
                    continue;
                }
                if (mide < 0L) {
                    mide = mid + lo >> 1;
                    hi0 = mid;
                    continue;
                }
                // exact root found
                mide = mid;
            }
            // An exact hit returns mid; otherwise lo, the largest value tried whose square was
            // below value.
            return mide * mide != value ? lo : mide;
        }
    }

    /**
     * Loader role: starts the cache thread unless one is running; ready stays false until run
     * finishes. Priority 1 is Thread.MIN_PRIORITY.
     */
    private void startThread() {
        if (ready) {
            ready = false;
            Thread thread = new Thread(this);
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Flash-cache role: on the first call after a change, wakes the loader thread now instead of
     * after two seconds and stops the tile image worker.
     */
    public void commitModified() {
        if (modified) {
            modified = false;
            parent.signalReady();
            TileImage.shutdown();
        }
    }

    /**
     * Flash-cache role: the first change since the last write starts the loader thread, which
     * writes after a short wait.
     */
    public void markModified() {
        if (!modified) {
            modified = true;
            parent.startThread();
        }
    }

    /**
     * Size reported by the loader's store, 0 when it has none.
     */
    public int getDelegateTotal() {
        TileView tileview = parent.view;
        return tileview == null ? 0 : tileview.getCount();
    }

    /**
     * Null leaves the view unchanged.
     */
    public synchronized void moveToTarget(Coordinate cord) {
        if (cord != null)
            setMapView(authResult.withCenter(cord));
    }

    public synchronized void moveToLevel(ZoomLevel zoom) {
        if (zoom != null)
            setMapView(authResult.withZoom(zoom));
    }

    /**
     * True once more than 500 ms have passed since start; drawCells uses it to stop waiting on the
     * flash cache during a frame.
     */
    private static boolean hasTimedOut(long start) {
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > 500L)
            return true;
        else
            return false;
    }

    /**
     * Flash-cache role: a catalog has been read or written.
     */
    public synchronized boolean hasLoadedData() {
        return viewY > 0;
    }

    /**
     * Dispatcher role: an operation is running or the queues are paused.
     */
    public synchronized boolean hasActive() {
        return gridWidth > 0 || suspended;
    }

    public synchronized boolean hasPendingRows() {
        return gridHeight > 0;
    }

    public synchronized boolean hasOffsetX() {
        return viewX > 0;
    }

    /**
     * Only while the flash cache has unsaved changes, viewX is below maxPending and either viewX
     * is 0 or the location request is pending.
     */
    public synchronized boolean shouldLoad() {
        return modified && viewX < maxPending && (locationRequest.isRequested() || viewX == 0);
    }

    /**
     * Matches the exact exception messages the platform gives when network access is refused; a
     * null message never matches.
     */
    public static boolean isNetworkBlocked(IOException ioexception) {
        String s = ioexception.getMessage();
        return s != null && (s.equals("Network can't access") || s.equals("Network unavailable due to Network Guard setting") || s
                .equals("Network unavailable due to Data Roam Guard setting"));
    }

    /**
     * Remainder that is never negative. Example: wrap(-30, 360) is 330.
     */
    private static int wrap(int i, int j) {
        i %= j;
        return i >= 0 ? i : i + j;
    }

    /**
     * Division that rounds away from zero. Example: 65 / 64 gives 2 and -65 / 64 gives -2.
     */
    public static int ceilDiv(int i, int j) {
        return i >= 0 ? (i + (j - 1)) / j : (i - (j - 1)) / j;
    }

    /**
     * A null value removes the key; returns the previous value either way.
     */
    public String setProperty(String key, String value) {
        return value != null ? (String) entryIndex.put(key, value) : (String) entryIndex.remove(key);
    }

    /**
     * Example: title "Map" and name "Tiles" give "Map Tiles"; an empty title gives "Tiles" with no
     * leading space.
     */
    public final String getFullTitle() {
        StringBuffer stringbuffer = new StringBuffer(title);
        if (stringbuffer.length() > 0 && name.length() > 0)
            stringbuffer.append(' ');
        stringbuffer.append(name);
        return stringbuffer.toString();
    }

    /**
     * Saves the view when flag is set, detaches the loader from preference events, wakes its
     * thread and passes flag to the loader's store, which writes new tiles when flag is true.
     */
    public void restart(boolean flag) {
        if (flag)
            saveMapInfo();
        MapTileManager datarequestdispatcher = parent;
        String s = parent.title;
        PreferenceStore.removeListener(parent);
        datarequestdispatcher.signalReady();
        datarequestdispatcher.view.setEnabled(flag);
    }

    /**
     * Loads the tiles around another point by drawing there without graphics, then returns to the
     * old centre; the finally restores the centre even if drawing throws.
     */
    public synchronized void moveTemporarily(Coordinate coordinate) {
        Coordinate coordinate1 = authResult.center;
        try {
            moveToTarget(coordinate);
            drawCells(null, true, false);
        } finally {
            moveToTarget(coordinate1);
        }
    }

    /**
     * Asks the loader for the tile at the current zoom with weight 0; true if it has data, or if
     * wait was requested and the load failed.
     */
    public boolean probeTile(Coordinate coordinate, boolean flag) {
        TileImage dataraster = parent.requestTile(new MapTile(getZoomLevel(), coordinate,
                authResult.zoom), 0, false, flag);
        return flag && dataraster.failed || dataraster.hasData();
    }

    /**
     * Flash-cache role: records i and reports whether it differs from the value held. The first
     * call after the constructor only records it; a later change wipes the cache and marks it
     * dirty.
     */
    public boolean hasFlag(int i) {
        boolean flag = i != viewWidth && viewWidth != -1;
        viewWidth = i;
        if (flag) {
            clearAll();
            modified = true;
        }
        return flag;
    }

    public final int getHalfHeightIfEven() {
        boolean flag = (halfWidth & 2) != 0 && halfHeight > 0;
        return !flag ? 0 : halfHeight;
    }

    /**
     * Sum of dataLength over every loaded tile, under the lock on blobs.
     */
    public int getLoadedCount() {
        int i = 0;
        synchronized (blobs) {
            for (Enumeration enumeration = blobs.elements(); enumeration.hasMoreElements(); ) {
                TileImage dataraster = (TileImage) enumeration.nextElement();
                i += dataraster.dataLength();
            }

        }
        return i;
    }

    /**
     * Loaded tiles ordered by time since last access, the oldest first; prepare drops them in this
     * order.
     */
    public MapTile[] getSortedEntries() {
        long now = System.currentTimeMillis();
        MapTile array[] = new MapTile[blobs.size()];
        long array1[] = new long[blobs.size()];
        int i = 0;
        for (Enumeration enumeration = blobs.keys(); enumeration.hasMoreElements(); i++) {
            array[i] = (MapTile) enumeration.nextElement();
            array1[i] = now - ((TileImage) blobs.get(array[i])).lastAccess;
        }

        quickSort(array1, array, 0, array.length - 1);
        return array;
    }

    /**
     * Flash-cache role: drops record sets whose files are gone and reports whether the catalog and
     * the files agree.
     */
    private synchronized boolean syncWithStorage() {
        boolean sync = true;
        String list[] = fileStore.list(name);
        // Walks backwards so removeEntry's removeElementAt does not shift entries not yet visited.
        for (int i = getEntryCount() - 1; i >= 0; i--) {
            FlashRecordSet record = (FlashRecordSet) entries.elementAt(i);
            if (!consumeName(keyForEntry(record), list)) {
                sync = false;
                removeEntry(record, i);
            }
        }

        // Consumes the catalog's own file name, so the names still set afterwards are files that
        // no record set claims.
        boolean flag2 = consumeName(name, list);
        for (int j = 0; j < list.length; j++)
            if (list[j] != null) {
                sync = false;
                fileStore.exists(list[j]);
            }

        // Record sets without a catalog file are reported as out of sync.
        if (getEntryCount() > 0 && !flag2)
            return false;
        return sync;
    }

    private synchronized int computeTotalSize() {
        int total = 0;
        for (int i = 0, n = entries.size(); i < n; i++)
            total += getEntry(i).computeSize();

        return total;
    }

    /**
     * Starts at the highest allowed level and steps to previous levels until both spans cover the
     * request; returns the last level tried, which may not cover it.
     */
    private synchronized ZoomLevel findBestRequest(int spanX, int spanY) {
        ZoomLevel zoomlevel = ZoomLevel.ofLevel(getStatusCode(authResult.center));
        for (; zoomlevel.previousLevel() != null
                && (computeSpanX(authResult.withZoom(zoomlevel)) < spanX || computeSpanY(authResult
                .withZoom(zoomlevel)) < spanY); zoomlevel = zoomlevel.previousLevel()) ;
        return zoomlevel;
    }

    /**
     * The x offset is wrapped by the world width at this zoom so a point across the wrap comes out
     * on the nearer side. Example: width 1024 and an offset of 900 give -124.
     */
    private void computeOffsetInto(Coordinate coordinate, Point point) {
        point.xCoord = coordinate.pixelXAt(authResult.zoom) - viewX;
        int width = authResult.zoom.scale;
        if (point.xCoord >= -width / 2) {
            if (point.xCoord > width / 2)
                point.xCoord -= width;
        } else
            point.xCoord += width;
        point.yCoord = coordinate.pixelYAt(authResult.zoom) - viewY;
    }

    /**
     * Flash-cache role: adds a set to the list and indexes each of its tiles; keeps gridWidth at
     * the highest id seen so new ids do not clash.
     */
    private void addEntry(FlashRecordSet record) {
        int size = record.getRecordCount();
        modified = true;
        gridWidth = Math.max(gridWidth, record.savedId);
        entries.addElement(record);

        for (int i = 0; i < size; i++) {
            FlashRecord entry = record.getRecord(i);
            entryIndex.put(entry.tile, record);
        }
    }

    /**
     * Flash-cache role: unsaved sets are skipped, and markUnsaved makes a second removal of the
     * same set do nothing.
     */
    private void removeEntry(FlashRecordSet record, int position) {
        if (!record.isSaved())
            return;
        int size = record.getRecordCount();
        modified = true;
        record.markUnsaved();
        entries.removeElementAt(position);
        for (int i = 0; i < size; i++) {
            FlashRecord entry = record.getRecord(i);
            entryIndex.remove(entry.tile);
        }
    }

    /**
     * Grid size is one more cell than needed to cover each side in 128-pixel tiles. Example: 240
     * by 320 pixels gives 3 by 4 cells.
     */
    public void setSize(int width, int height) {
        this.viewHeight = height;
        this.viewWidth = width;
        halfWidth = width / 2;
        halfHeight = height / 2;
        gridWidth = 1 + (width + 128 - 1) / 128;
        gridHeight = 1 + (height + 128 - 1) / 128;
        // A resize replaces the cells, so rebuildCells is forced to refill them.
        cache = new MapTile[gridWidth * gridHeight];
        visibleTiles = cache;
        rebuildCells(true);
        parent.markDelegateActive();
        lastProgress = 0;
        ready = false;
    }

    /**
     * Caps the zoom at getStatusCode, recomputes the centre's world pixels and rebuilds the grid;
     * null is ignored.
     */
    public synchronized void setMapView(AuthResult result) {
        if (result != null) {
            authResult = result;
            int statusCode = getStatusCode(getCenter());
            if (result.zoom.level > statusCode)
                authResult = result.withZoom(ZoomLevel.ofLevel(statusCode));
            viewX = authResult.center.pixelXAt(authResult.zoom);
            viewY = authResult.center.pixelYAt(authResult.zoom);
            rebuildCells(false);
            parent.markDelegateActive();
            lastProgress = 0;
            ready = false;
        }
    }

    /**
     * Picks the quadrant of a server tile from one level coarser: columns and rows twice the
     * server tile's take offset 0, the others 64. Example: server x 5 gives 0 for x 10 and 64 for
     * x 11. Returns null if drawBitmap reports failure.
     */
    private static ImageWrapper buildTile(MapTile tile, MapTile serverTile, ImageWrapper serverImage) {
        int deltaX = tile.tileX == serverTile.tileX * 2 ? 0 : 64;
        int deltaY = tile.tileY == serverTile.tileY * 2 ? 0 : 64;
        ImageWrapper image = LocationReporter.getInstance().getConverter().createImage(128, 128);
        return image.getGraphics().drawBitmap(serverImage, 0, 0, 128, 128, deltaX, deltaY, 64, 64)
                ? image : null;
    }

    /**
     * Format read back by the six-argument constructor: short 2, centre, int level, byte 1 when
     * the alternate view is on, else 0.
     */
    public synchronized void saveMapInfo() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(14);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort(2);
            Coordinate.writeCoordinate(authResult.center, dataoutputstream);
            dataoutputstream.writeInt(authResult.zoom.level);
            dataoutputstream.writeByte(!authResult.enabled ? 0 : 1);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            LocationReporter.getInstance().getStore().store("Map info", abyte0);
        } catch (IOException ioexception) {
            EventLogger.logError("MAP", ioexception);
        }
    }

    /**
     * Takes the session id from the server's reply and stores it, so the private constructor
     * restores it on the next start.
     */
    public boolean readSession(DataInput datainput) throws IOException {
        triggerTime = datainput.readLong();
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeLong(triggerTime);
            ByteArrayOutputStream bytearrayoutputstream1 = bytearrayoutputstream;
            FileStore rmsrecordstore = LocationReporter.getInstance().getStore();
            rmsrecordstore.store("SessionID", bytearrayoutputstream1.toByteArray());
            rmsrecordstore.flush();
            return true;
        } catch (IOException ioexception) {
            throw new RuntimeException(ioexception.toString());
        }
    }

    /**
     * Shifts the last request into prev, then queues type 7 carrying target, centre, zoom, both
     * spans and the two flags, neither authenticated nor persistent.
     */
    private void sendMoveRequest(Coordinate from, boolean fromGesture, boolean highPriority) {
        prevTarget = lastTarget;
        prevLevel = lastLevel;
        lastTarget = from;
        lastLevel = authResult.zoom;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            Coordinate.writeCoordinate(from, dataoutputstream);
            Coordinate.writeCoordinate(authResult.center, dataoutputstream);
            dataoutputstream.writeShort(authResult.zoom.level);
            dataoutputstream.writeInt(computeSpanX(authResult));
            dataoutputstream.writeInt(computeSpanY(authResult));
            dataoutputstream.writeBoolean(fromGesture);
            dataoutputstream.writeBoolean(highPriority);
        } catch (IOException ioexception) {
            throw new RuntimeException(ioexception.toString());
        }
        instance.dispatchMessage(7, bytearrayoutputstream.toByteArray(), false, false);
        LocationRequest.sendLocation(authResult.center, authResult.zoom.level);
    }

    /**
     * Writes the set's file, then indexes it; on a storage error the set is not added.
     */
    private synchronized void storeEntry(FlashRecordSet entry, byte data[], int id) {
        // Writes an empty catalog file first if none exists yet, so syncWithStorage finds one for
        // the sets.
        if (viewY == 0)
            fileStore.writeFile(new byte[0], name);
        try {
            entry.save(keyFor(id), id, data);
            addEntry(entry);
        } catch (ErrorCodeException ioerrorcodeexception) {
            handleStorageError(ioerrorcodeexception, false);
        } catch (IllegalStateException illegalstateexception) {
            EventLogger.logError("FLASH", illegalstateexception);
        }
    }

    /**
     * Sets ready and wakes the waiting run early; does nothing if already ready.
     */
    private void signalReady() {
        if (!ready) {
            ready = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Loader role: empties memory and the flash cache, then lowers the capacity. Example: 40000
     * becomes 32000 with a budget of 25600; 30000 becomes the floor of 25000 with a budget of
     * 20000.
     */
    public void reloadMap() {
        FlashRecordSet.clearCache();
        clearEntries();
        synchronized (blobs) {
            clearLoaded(true);
            if (!autoSize) {
                viewWidth = Math.max(viewWidth - 8000, 25000);
                centerView();
            } else {
                viewWidth = 25000;
                centerView();
            }
            prepare();
        }
    }

    /**
     * Drops the tile index and lets every loaded tile discard its stale image while holding the
     * lock on blobs.
     */
    private void clearEntries() {
        synchronized (blobs) {
            modified = true;
            entryIndex.clear();
            Enumeration enumeration = blobs.elements();
            while (enumeration.hasMoreElements()) {
                TileImage dataraster = (TileImage) enumeration.nextElement();
                dataraster.discardStaleImage();
            }
            modified = false;
        }
    }

    /**
     * Dispatcher role: gives the request to the first queue in entries that allows its type, else
     * to rootField.
     */
    public void submit(Persistable pendingTask) {
        for (int i = 0; i < entries.size(); i++) {
            TextField field = (TextField) entries.elementAt(i);
            if (field.isAllowed(pendingTask.getTypeId())) {
                field.addChild(pendingTask);
                return;
            }
        }

        rootField.addChild(pendingTask);
    }

    /**
     * Dispatcher role: ends a pause and resets every queue.
     */
    public void flushAll() {
        synchronized (this) {
            suspended = false;
        }
        modified = true;
        for (int i = 0; i < entries.size(); i++)
            ((TextField) entries.elementAt(i)).reset();

        rootField.reset();
    }

    /**
     * Dispatcher role: once no operation runs and the queues are not paused, lets each queue check
     * its children.
     */
    public void endOperation() {
        synchronized (this) {
            gridWidth--;
            if (hasActive())
                return;
        }
        for (int i = 0; i < entries.size(); i++)
            ((TextField) entries.elementAt(i)).checkChildren();

        rootField.checkChildren();
    }

    /**
     * Thread of the tile cache, started by markModified: after a short wait that lets more tiles
     * arrive, it writes the new tiles and the catalog to the flash cache, then ends and marks the
     * cache idle, so the next change starts it again.
     */
    public void run() {
        // Waits up to two seconds for more tiles, or until signalReady notifies the lock.
        try {
            synchronized (lock) {
                lock.wait(2000L);
            }
        } catch (InterruptedException e) {
            // write now
        }
        try {
            // The loader's store writes its new tiles and catalog.
            if (view != null) {
                view.setEnabled(true);
            }
        } catch (RuntimeException e) {
            EventLogger.logError("FLASH", e);
        } finally {
            synchronized (this) {
                ready = true;
            }
        }
    }

    /**
     * Flash-cache role: the tile from the record set indexed for it, or null when not cached.
     */
    public TileImage createView(MapTile maptile) {
        FlashRecordSet entry = (FlashRecordSet) entryIndex.get(maptile);
        FlashRecord record = entry == null ? null : entry.findRecord(maptile);
        if (record == null)
            return null;
        entry = record.recordSet;
        TileImage dataraster;
        dataraster = entry.loadCachedData(keyForEntry(entry), maptile);
        // A set that cannot be read is dropped from the list and index, located by its saved id,
        // and its file is passed to the store.
        if (dataraster == null)
            synchronized (this) {
                int entryId = entry.savedId;
                int position = -1;
                for (int i = 0, l = entries.size(); i < l; i++)
                    if (((FlashRecordSet) entries.elementAt(i)).savedId == entryId) {
                        position = i;
                        break;
                    }
                removeEntry(entry, position);
                fileStore.exists(keyFor(entryId));
            }
        // Stamps the record's time only for a tile actually read.
        if (dataraster != null)
            record.setTime(System.currentTimeMillis());
        return dataraster;
    }

    /**
     * Dispatcher role: the first call since the failure state was cleared marks the dispatcher
     * failed, and prompts unless the code is 3 and checkNetworks succeeds.
     */
    public void notifyStateChange(int i) {
        NavigationController kpimapprovider = navigation;
        boolean gpschanged = false;
        synchronized (this) {
            if (!ready) {
                gpschanged = true;
                ready = true;
                lastUpdate = 0L;
            }
        }
        boolean flag2 = locationRequest.checkNetworks();
        boolean flag3 = i != 3 || !flag2;
        if (flag3 && gpschanged && kpimapprovider != null)
            kpimapprovider.showPrompt(i, flag2);
    }

    /**
     * Dispatcher role: once failed, the delay starts at 2000 ms and grows by 5/4 per call up to
     * 300000 ms (2000, 2500, 3125, 3906 and so on). Before that it stays at baseBackoff, and a
     * prompt follows when failures have lasted over 15 seconds.
     */
    public static void updateBackoff(MapTileManager manager, int retryCount) {
        boolean showPrompt = false;
        synchronized (manager) {
            manager.locationRequest.adjustMode();
            if (manager.ready) {
                if (manager.deadline >= 2000L)
                    manager.deadline = manager.deadline * (long) backoffMultiplier
                            / (long) backoffDivisor;
                else
                    manager.deadline = 2000L;
                if (manager.deadline > 300000L)
                    manager.deadline = 300000L;
            } else {
                manager.deadline = baseBackoff;
                if (manager.lastUpdate != 0L) {
                    if (manager.lastUpdate + 15000L < System.currentTimeMillis())
                        showPrompt = true;
                } else {
                    manager.lastUpdate = System.currentTimeMillis();
                }
            }
        }
        if (showPrompt) {
            // Code 3 becomes 4 when the connection is open but checkNetworks fails.
            if (retryCount == 3 && manager.locationRequest.isOpen()
                    && !manager.locationRequest.checkNetworks())
                retryCount = 4;
            manager.notifyStateChange(retryCount);
        }
    }


    /**
     * Flash-cache role: reads the catalog under name, then drops record sets whose files are
     * missing.
     */
    public MapTileManager(MapTileManager p, String name, int id, int max) {
        this.fileStore = LocationReporter.getInstance().getStore();
        this.viewWidth = -1;
        this.entries = new Vector();
        this.entryIndex = new Hashtable();
        this.gridWidth = 0;
        this.viewY = 0;
        this.parent = p;
        this.name = name;
        this.gridHeight = id - 2000;
        this.lastUpdate = System.currentTimeMillis();
        this.deadline = System.currentTimeMillis() + 2113L;
        this.viewX = max - 1;
        modified = true;
        // loadState clears everything if the catalog cannot be read, so syncWithStorage then
        // starts from an empty list.
        loadState();
        syncWithStorage();
    }

    /**
     * Dispatcher role, reached only through create. The second argument becomes baseName and the
     * third becomes name.
     */
    private MapTileManager(String key, String name, String level, String intro) {
        entries = new Vector();
        modified = false;
        deadline = 0L;
        lastUpdate = 0L;
        viewX = 0;
        viewY = 0;
        gridHeight = 0;
        lock = new Object();
        halfHeight = -1;
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException();
        }
        sessionName = key;
        this.name = level;
        baseName = name;
        this.title = intro;
        locationRequest = LocationReporter.getInstance().getDefaultProvider();
        lastProgress = 0;
        viewWidth = 0;
        // rootField must exist before submit below, since with entries empty the request goes
        // there.
        rootField = new TextField(this, sessionName, new Vector(), (byte) 0);
        DataInput datainput = PreferenceStore.openInput("SessionID");
        long sessionId = 0L;
        boolean restored = false;
        if (datainput != null)
            try {
                sessionId = datainput.readLong();
                restored = true;
            } catch (IOException ioexception) {
                LocationReporter.getInstance().getStore().store("SessionID", null);
            }
        // Without a stored session id the dispatcher queues itself as a type 15 request, whose
        // reply readSession stores.
        if (!restored)
            submit(this);
        triggerTime = sessionId;
        entryIndex = new Hashtable();
    }

    /**
     * Loader role: capacity i, or 25000 with autoSize when i is -1; budget j, or four fifths of
     * the capacity when j is -1. A positive k makes a flash cache named s as the store.
     */
    public MapTileManager(int i, int j, int k, int l, String s) {
        lock = new Object();
        ready = true;
        viewY = 26;
        if (i == -1) {
            autoSize = true;
            i = 25000;
            viewWidth = i;
            centerView();
        } else if (j == -1) {
            viewWidth = i;
            centerView();
        } else {
            viewWidth = i;
            viewX = j;
        }
        entryIndex = new Hashtable();
        blobs = new Hashtable();
        modified = false;
        if (k > 0)
            view = new MapTileManager(this, s, k, l);
        else
            view = new AuthManager();
        // ready was set above so this starts the first cache thread at once.
        startThread();
        PreferenceStore.addListener(this);
    }

    /**
     * Panorama role: reads the fields from numbered wire messages and builds one AuthManager per
     * element 52.
     */
    public MapTileManager(WireMessage wiremessage ) {
        WireMessage wiremessage1 = wiremessage.getMessage(1);
        WireMessage wiremessage2 = wiremessage.getMessage(33);

        WireMessage wiremessage3 = wiremessage.getMessage(49);
        ready = wiremessage1.getBool(2);
        halfWidth = wiremessage1.getInt(3);
        halfHeight = wiremessage1.getInt(17);
        viewWidth = wiremessage1.getInt(4);
        gridHeight = wiremessage1.getInt(5);
        wiremessage1.getInt(6);
        wiremessage1.getInt(7);
        baseName = wiremessage1.getString(8);
        prevTarget = Coordinate.readWire(wiremessage1.getMessage(10));
        wiremessage1.getString(11);
        name = wiremessage1.getString(12);
        title = wiremessage1.getString(13);
        viewX = wiremessage1.getInt(14);
        viewY = wiremessage1.getInt(15);
        viewHeight = AuthManager.cosine(wiremessage2.getInt(34));
        wiremessage2.getInt(35);
        wiremessage2.getInt(36);
        int i = wiremessage3.getCount(52);
        authManagers = new AuthManager[i];
        for (int j = 0; j < authManagers.length; j++)
            authManagers[j] = new AuthManager(wiremessage3.getMessageAt(52, j));

        playerSession = new PlayerSession(this);
        path = baseName;
        origin = prevTarget;
        target = prevTarget;
    }

    /**
     * Panorama role: the AuthManager whose limit has the smallest turnBetween from i, the first on
     * ties; null when there are none or the smallest is 5461 or more.
     */
    public final AuthManager getLevelFor(int i) {
        if (authManagers.length == 0)
            return null;
        int j = AuthManager.turnBetween(i, authManagers[0].limit);
        int k = 0;
        for (int l = 1; l < authManagers.length; l++) {
            int i1 = AuthManager.turnBetween(i, authManagers[l].limit);
            if (i1 < j) {
                j = i1;
                k = l;
            }
        }

        if (j >= 5461)
            return null;
        else
            return authManagers[k];
    }

    /**
     * Finds the bounding box of the points and the deepest level that shows it; at least two
     * points are required.
     */
    public synchronized ZoomLevel findCenterLevel(Coordinate coordinates[], Coordinate coordinate) {
        if (coordinates.length < 2) throw new IllegalArgumentException();
        int lat0 = coordinates[0].latitude;
        int lat1 = lat0;
        int lng0 = coordinates[0].longitude;
        int lng1 = lng0;
        for (int i = 0; i < coordinates.length; i++) {
            int lat = coordinates[i].latitude;
            int lng = coordinates[i].longitude;
            if (lat < lat1) lat1 = lat;
            if (lat > lat0) lat0 = lat;

            if (lng < lng1) lng1 = lng;
            if (lng > lng0) lng0 = lng;
        }

        int spanX = lat0 - lat1;
        int spanY = lng0 - lng1;

        if (coordinate != null) {
            // Widens each span by twice the box centre's distance from the given point, so the box
            // still fits once centred there. Example: latitudes 100 to 300 and a point at 250 give
            // 200 + 100 = 300.
            spanX += Math.abs(coordinate.latitude - (lat0 + lat1) / 2) * 2;
            spanY += Math.abs(coordinate.longitude - (lng0 + lng1) / 2) * 2;
            // Changes the centre without setMapView, so the grid is not rebuilt here.
            authResult = authResult.withCenter(coordinate);
        }
        return findBestRequest(spanX, spanY);
    }

    /**
     * Queues a move request when the view has left the area of the last one, then draws; setSize
     * must have run first.
     */
    public boolean requestView(GraphicsContext graphics, boolean highPriority, boolean fromGesture, boolean visible, boolean b) {
        if (viewHeight == 0 || viewWidth == 0)
            throw new IllegalStateException("Map has zero size");
        if (graphics != null) {
            // In the alternate view, unless defaultPlane is 6, draws without any move request.
            if (isFrozen()) {
                boolean b1 = MapTile.defaultPlane() == 6;
                if (!b1)
                    return drawCells(graphics, highPriority, b);
            }
            if (lastTarget == null || lastLevel != authResult.zoom) {
                sendMoveRequest(authResult.center, fromGesture, visible);
            } else {
                Coordinate coordinate = null;
                Point point = getOffsetFrom(lastTarget);
                // When the last target is within one screen, the next target is one screen beyond
                // it toward the side where the view has moved past half a screen; farther away,
                // the centre itself.
                if (Math.abs(point.xCoord) <= viewWidth && Math.abs(point.yCoord) <= viewHeight) {
                    int k = 0;
                    int j = 0;
                    if (point.xCoord >= -halfWidth) {
                        if (point.xCoord > halfWidth)
                            j = -viewWidth;
                    } else {
                        j = viewWidth;
                    }
                    if (point.yCoord >= -halfHeight) {
                        if (point.yCoord > halfHeight)
                            k = -viewHeight;
                    } else {
                        k = viewHeight;
                    }
                    if (k != 0 || j != 0)
                        coordinate = lastTarget.offsetBy(j, k, authResult.zoom);
                } else {
                    coordinate = authResult.center;
                }
                // Sends only if the new target is nearer the centre than the last one, or the
                // previous request was missing or at another zoom.
                if (coordinate != null
                        && (prevTarget == null
                        || prevLevel != lastLevel
                        || authResult.center.roughDistance(coordinate)
                        < authResult.center.roughDistance(lastTarget)))
                    sendMoveRequest(coordinate, fromGesture, visible);
            }
        }
        return drawCells(graphics, highPriority, b);
    }

    /**
     * Places the grid origin so the grid is centred on the centre tile, then refills the cells if
     * it moved or reset is set.
     */
    private void rebuildCells(boolean reset) {
        MapTile maptile = gridOrigin;
        Coordinate coordinate = authResult.center;
        ZoomLevel zoomlevel = authResult.zoom;
        int i = MapTile.tileXOf(coordinate, zoomlevel) - gridWidth / 2;
        int j = MapTile.tileYOf(coordinate, zoomlevel) - gridHeight / 2;
        MapTile maptile1 = new MapTile(getZoomLevel(), coordinate, zoomlevel);
        boolean flag = gridWidth % 2 == 0;
        int k = viewX - maptile1.getWorldX();
        // With an even column count the centre tile has no middle column; when the centre lies in
        // its right half (more than 64 of 128 pixels), the grid shifts one column right.
        if (flag && k > 64)
            i++;
        flag = gridHeight % 2 == 0;
        k = viewY - maptile1.getWorldY();
        if (flag && k > 64)
            j++;
        gridOrigin = new MapTile(getZoomLevel(), i, j, zoomlevel);
        // Until setSize allocates cache, only the origin is recorded.
        if (!reset && maptile != null && maptile.equals(gridOrigin) || cache == null)
            return;
        int l = 0;
        byte byte0 = getZoomLevel();

        for (int i1 = 0; i1 < gridWidth; i1++)
            for (int j1 = 0; j1 < gridHeight; j1++) {
                cache[l] = new MapTile(byte0, gridOrigin.tileX + i1, gridOrigin.tileY + j1,
                        authResult.zoom);
                l++;
            }

    }

    /**
     * Map view role: makes its loader first, since setMapView calls into it, then restores the
     * saved view, or uses the given centre and zoom when none is stored.
     */
    public MapTileManager(int width2, int levelLimit, int settingsCap, Coordinate coordinate, ZoomLevel zoomlevel, int timestamp) {
        parent = new MapTileManager(width2, levelLimit, settingsCap, timestamp, "Tiles");

        boolean flag = false;
        Coordinate paramCoord = null;
        authResult = new AuthResult(coordinate, ZoomLevel.ofLevel(3), false);
        byte abyte0[] = LocationReporter.getInstance().getStore().read("Map info");
        if (abyte0 != null)
            try {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                // Only format 2 is read; any other leaves the defaults.
                if (datainputstream.readUnsignedShort() == 2) {
                    paramCoord = Coordinate.read(datainputstream);
                    levelLimit = datainputstream.readInt();
                    width2 = datainputstream.readUnsignedByte();
                    flag = true;
                }
            } catch (IOException ioexception) {
                EventLogger.logError("MAP", ioexception);
                LocationReporter.getInstance().getStore().exists("Map info");
            }
        if (flag) {
            // Bit 0 of the stored byte is the alternate-view flag.
            boolean flag2 = (width2 & 1) != 0;
            // The saved level is capped by getStatusCodeFor at the saved point.
            levelLimit = Math.min(levelLimit, getStatusCodeFor(paramCoord));
            setMapView(new AuthResult(paramCoord, ZoomLevel.ofLevel(levelLimit), flag2));
        } else {
            setMapView(new AuthResult(coordinate, zoomlevel, false));
        }
        modified = true;
    }


    /**
     * Flash-cache role: reads catalog format 7: a boolean, a short for viewWidth, a set count and
     * the sets. Any other format or a read error leaves modified set, and the cache is cleared.
     */
    private synchronized void loadState() {
        try {
            modified = true;
            byte[] buffer = fileStore.readRaw(this.name);
            if (buffer != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer));
                if (input.readInt() == 7) {
                    input.readBoolean();
                    this.viewWidth = input.readShort();
                    int count = input.readInt();
                    for (int i = 0; i < count; i++) {
                        FlashRecordSet set = FlashRecordSet.read(input);
                        addEntry(set);
                    }
                    this.viewY = buffer.length;
                    modified = false;
                }
            }
        } catch (IOException ioexception) {
            EventLogger.logError("FLASH", ioexception);
        }
        if (modified)
            clearAll();
    }

    /**
     * Writes the catalog in the format loadState reads; returns false on a storage error but still
     * marks the cache clean.
     */
    private synchronized boolean saveState() throws IOException {
        boolean flag = true;
        if (!modified)
            return true;
        int i = entries.size();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeInt(7);
        dataoutputstream.writeBoolean(false);
        dataoutputstream.writeShort(viewWidth);
        dataoutputstream.writeInt(i);
        for (int j = 0; j < i; j++)
            getEntry(j).write(dataoutputstream);

        bytearrayoutputstream.close();
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        try {
            fileStore.writeVerified(abyte0, name);
        } catch (ErrorCodeException ioerrorcodeexception) {
            handleStorageError(ioerrorcodeexception, true);
            flag = false;
        }
        // Catalog size used by getCount and by storeEntry's first-write check.
        viewY = abyte0.length;
        modified = false;
        return flag;
    }

    /**
     * Logs the cache size and set count; for error -2, a test write of an empty file decides
     * whether gridHeight or viewX is changed.
     */
    private void handleStorageError(ErrorCodeException ioerrorcodeexception, boolean flag) {
        int i = getCount();
        int j = getEntryCount();
        EventLogger.logFatalError((new StringBuffer("FLASH ")).append(i).append("").append(j).append("")
                .append(flag ? " catalog" : "").toString(), ioerrorcodeexception);
        if (ioerrorcodeexception.errorCode == -2) {
            String s1 = (new StringBuffer(String.valueOf(name))).append("_Test").toString();
            boolean flag1;
            try {
                fileStore.writeVerified(new byte[0], s1);
                fileStore.exists(s1);
                flag1 = true;
            } catch (ErrorCodeException ioerrorcodeexception1) {
                flag1 = false;
            }
            if (flag1) {
                gridHeight = i - 1000;
            } else {
                viewX = j;
            }
        }
    }

    /**
     * Sends one batch of requests taken from the queue task and hands each reply element to the
     * request of its type. The body (application/binary) is: short 23, long session id (-1 when
     * none), UTF platform id, version and channel, then for each element a byte type, an int
     * length and the payload; the client properties go first as element 25. The reply is short 23,
     * then elements in the same framing; a request without a reply element just gets no reply.
     * Failures to reach the server throw IOException (the queue then puts the persistent requests
     * back).
     */
    public void setChildren(Vector vector, TextField task) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(23);
        out.writeLong(triggerTime != 0L ? triggerTime : -1L);
        out.writeUTF(baseName);
        out.writeUTF(name);
        out.writeUTF(title);
        Vector elements = new Vector();
        // Hashtable methods lock the table itself, so this keeps setProperty from changing the
        // properties while they are copied and written.
        synchronized (entryIndex) {
            elements.addElement(new PropertyTable(entryIndex));
            writeElement(out, (Persistable) elements.elementAt(0));
        }
        for (int i = 0; i < vector.size(); i++) {
            Persistable request = (Persistable) vector.elementAt(i);
            writeElement(out, request);
            elements.addElement(request);
        }
        out.flush();
        byte[] data = body.toByteArray();

        LocationRequest connection = locationRequest.openConnection(sessionName, true);
        DataInputStream in = null;
        try {
            connection.setRequestProperty("Content-Type", "application/binary");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            DataOutputStream request = connection.openOutputStream();
            request.write(data);
            request.close();
            int code = connection.getResponseCode();
            // Any status but 200 is treated as a failed batch.
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            in = connection.openInputStream();
            lastReplyLength = (int) connection.getLength();
            if (in.readShort() != 23) {
                throw new IOException("Bad protocol version");
            }
            while (true) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                int length = in.readInt();
                LimitedInputStream payload = new LimitedInputStream(in, length);
                Persistable target = null;
                // A reply goes to the first unanswered request of its type, which is then removed,
                // so a second reply of that type goes to the next request of that type.
                for (int i = 0; i < elements.size(); i++) {
                    Persistable candidate = (Persistable) elements.elementAt(i);
                    if (candidate.getTypeId() == type) {
                        target = candidate;
                        elements.removeElementAt(i);
                        break;
                    }
                }
                if (target != null) {
                    target.readFrom(new DataInputStream(payload));
                    // The listener queues the answered request for MapScreen.onEvent.
                    if (navigation != null) {
                        navigation.onEvent(target);
                    }
                }
                while (payload.read() != -1) {
                    // skip what the reader left of this element
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    /**
     * Buffers the payload first so its length can be written before it.
     */
    private static void writeElement(DataOutputStream out, Persistable request) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream payloadOut = new DataOutputStream(payload);
        request.writeTo(payloadOut);
        payloadOut.flush();
        out.writeByte(request.getTypeId());
        out.writeInt(payload.size());
        payload.writeTo(out);
    }

    /**
     * Draws the grid and requests its tiles nearest the centre first; returns false when the frame
     * took over 500 ms.
     */
    private boolean drawCells(GraphicsContext graphics, boolean highPriority, boolean b) {
        // Screen position of the top-left cell: the origin tile's world pixels minus the centre's,
        // plus half the view.
        int k = halfWidth + gridOrigin.getWorldX() - authResult.center.pixelXAt(authResult.zoom);
        int l = halfHeight + gridOrigin.getWorldY() - authResult.center.pixelYAt(authResult.zoom);
        // Moves the start left by whole world widths until it is at or left of the screen edge.
        // Example: width 1024 and 900 give -124.
        for (; k > 0; k -= authResult.zoom.scale) ;
        long now = System.currentTimeMillis();
        int i3 = 0;
        int n = 0;
        lastUpdate = 0x7fffffffffffffffL;
        for (int i0 = 0; i0 < gridWidth; i0++) {
            int j0 = 0;
            while (j0 < gridHeight) {
                int k1 = l + j0 * 128;
                MapTile maptile = cache[n];
                int k0 = n + 1;
                int j1 = k + i0 * 128;
                boolean flag = false;
                if (!maptile.isOutside()) {
                    boolean flag2 = true;
                    // Weight is the squared distance from the screen centre to the cell centre.
                    // Example: half sizes 120 by 160 and a cell at (-8, -40) give 64 * 64 + 136 *
                    // 136 = 22592.
                    int l3 = (halfWidth - (j1 + 64)) * (halfWidth - (j1 + 64)) +
                            (halfHeight - (k1 + 64)) * (halfHeight - (k1 + 64));
                    // After 500 ms cells stop waiting on the flash cache and only queue their
                    // tiles.
                    if (hasTimedOut(now))
                        flag2 = false;
                    TileImage dataraster = parent.requestTile(maptile, l3, highPriority, flag2);
                    if (session != null && !hasTimedOut(now))
                        session.decorateTile(dataraster, highPriority);
                    // A cell is drawn when its tile has an image or the caller forces it.
                    if (graphics != null && (dataraster.hasImage() || b)) {
                        graphics.drawImage(dataraster.getImage(), j1, k1);
                        dataraster.touch(now, deadline);
                        // An updateCount of 1 marks a tile's first draw, and lastUpdate keeps the
                        // earliest such time.
                        if (dataraster.updateCount > 0) {
                            if (dataraster.updateCount == 1)
                                lastUpdate = Math.min(dataraster.firstTouchTime, lastUpdate);
                            flag = true;
                        }
                    }
                } else {
                    if (graphics != null) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(j1, k1, 128, 128);
                        flag = true;
                    }
                }
                if (flag)
                    i3++;
                j0++;
                n = k0;
            }
        }
        if (graphics != null) {
            if (lastUpdate != 0x7fffffffffffffffL) {
                String s = null;
                switch (getZoomLevel()) {
                    case 2: // '\002'
                        s = "";
                        break;

                    case 3: // '\003'
                        s = "";
                        break;

                    case 6: // '\006'
                        s = "";
                        break;

                    default:
                        s = null;
                        break;
                }
                if (s != null) {
                    long l1 = System.currentTimeMillis() - lastUpdate;
                    if (lastProgress == 0) {
                        EventLogger.recordEvent((short) 22, (new StringBuffer("")).append(s).toString(), (new StringBuffer()).append(l1).toString());
                        ready = true;
                    }
                    // Records an event when the grid is first drawn complete, that is every cell
                    // counted and fewer counted last frame.
                    if (lastProgress < i3 && i3 == gridWidth * gridHeight)
                        EventLogger.recordEvent((short) 22, (new StringBuffer("")).append(ready ? "" : "").append(s).toString(), (new StringBuffer()).append(l1).toString());
                    lastProgress = i3;
                }
            } else {
                lastProgress = i3;
            }
        }
        // Only high-priority frames submit the pending tiles; pending is cleared before the
        // request is handed over.
        if (highPriority && parent.pendingRequest != null) {

            TileRequest loadingtilesforwardrequest = parent.pendingRequest;
            parent.pendingRequest.pending = false;
            parent.pendingRequest = null;
            instance.submit(loadingtilesforwardrequest);
        }
        if (session != null) {

            session.dropCache();
        }
        FlashRecordSet.clearCache();
        // Stored as the draw time that the next frame passes to each tile's touch.
        deadline = now;
        return !hasTimedOut(now);
    }

    /**
     * The loaded tile for a map tile. A tile not loaded yet is taken from the flash cache when
     * there is time for it (wait), else it is added to the pending tile request (weight: lower is
     * sooner), which drawCells submits. Loaded tiles over the memory budget are dropped, oldest
     * first.
     */
    private TileImage fetchTile(MapTile maptile, int weight, boolean highPriority, boolean wait) {
        TileImage tile;
        synchronized (blobs) {
            tile = (TileImage) blobs.get(maptile);
            if (tile == null) {
                // Reads the flash cache only when the caller can wait; otherwise the tile joins
                // the pending request.
                if (wait) {
                    tile = view.createView(maptile);
                }
                if (tile == null) {
                    tile = new TileImage(maptile, null);
                    if (pendingRequest == null) {
                        pendingRequest = new TileRequest(this);
                    }
                    pendingRequest.addTile(tile, weight);
                }
                // Touched before the budget is kept: a new tile (lastAccess 0) would otherwise be
                // the oldest and dropped at once, and made again on every frame.
                tile.lastAccess = System.currentTimeMillis();
                putPending(tile);
                // Adding a tile may go over the budget, so older tiles with data are dropped at
                // once.
                if (getLoadedCount() > viewX) {
                    prepare();
                }
            }
        }
        // Touches tiles that were already loaded too, so frequent use keeps them off the front of
        // prepare's order.
        tile.lastAccess = System.currentTimeMillis();
        // A high-priority request for a tile with data starts the cache thread, which writes the
        // new tiles to flash.
        if (highPriority && tile.hasData()) {
            startThread();
        }
        return tile;
    }

    /**
     * Flash-cache role: writes the loaded tiles that the cache does not hold yet as one new record
     * set (at most 255 tiles).
     */
    public void hide() {
        FlashRecordSet set = new FlashRecordSet();
        Hashtable tiles = new Hashtable();
        synchronized (parent.blobs) {
            for (Enumeration e = parent.blobs.elements(); e.hasMoreElements();) {
                TileImage tile = (TileImage) e.nextElement();
                // Skips tiles without data, failed ones and any already indexed in the cache;
                // stops when addRecord refuses more.
                if (tile.hasData() && !tile.failed && entryIndex.get(tile.key) == null) {
                    if (!set.addRecord(new FlashRecord(tile))) {
                        break;
                    }
                    tiles.put(tile.key, tile);
                }
            }
        }
        if (set.getRecordCount() == 0) {
            return;
        }
        try {
            // The new set gets id gridWidth + 1, one past the highest id in use.
            storeEntry(set, set.serialize(tiles), gridWidth + 1);
        } catch (IOException e) {
            EventLogger.logError("FLASH", e);
        }
    }

    /** Drops loaded tiles, the least recently used first, until the memory budget is kept. */
    private void prepare() {
        MapTile[] byAge = getSortedEntries();
        for (int i = 0; i < byAge.length && getLoadedCount() > viewX; i++) {
            TileImage tile = (TileImage) blobs.get(byAge[i]);
            // Tiles without data stay, since they are still in the pending request.
            if (tile != null && tile.hasData()) {
                blobs.remove(byAge[i]);
            }
        }
    }

    /** Drops every loaded tile; includeDisk also empties the flash cache. */
    private void clearLoaded(boolean includeDisk) {
        synchronized (blobs) {
            blobs.clear();
        }
        // Only a flash cache can be emptied; an AuthManager store is left alone.
        if (includeDisk && view instanceof MapTileManager) {
            ((MapTileManager) view).clearAll();
        }
    }

    /**
     * When the flash cache reports a changed value, drops every loaded tile that has data; keys
     * are collected first because a Hashtable must not be changed during its enumeration.
     */
    public void removeCompleted(int what) {
        if (view.hasFlag(what))  {
            synchronized (blobs) {
                Enumeration enumeration = blobs.keys();
                Vector vector = new Vector();
                for (; enumeration.hasMoreElements(); ) {
                    MapTile maptile = (MapTile) enumeration.nextElement();
                    if (((TileImage) blobs.get(maptile)).hasData())
                        vector.addElement(maptile);
                }

                for (int i = 0; i < vector.size(); i++)
                    blobs.remove(vector.elementAt(i));

            }
        }
    }

    /**
     * True if any request in the vector is exclusive.
     */
    public static boolean anyBlocking(Vector vector) {
        for (int i = 0; i < vector.size(); i++)
            if (((Persistable) vector.elementAt(i)).isExclusive())
                return true;

        return false;
    }

    /**
     * True if any request in the vector is persistent.
     */
    public static boolean anyVisible(Vector vector) {
        for (int i = 0; i < vector.size(); i++)
            if (((Persistable) vector.elementAt(i)).isPersistent())
                return true;

        return false;
    }

    public int getTypeId() {
        return getPriority();
    }

    public boolean isEnabled() {
        return isSilent();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeState(out);
    }

    /**
     * Reply to the dispatcher's own request: the session id.
     */
    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readSession(in);
    }

    /**
     * Drops loaded tiles but leaves the flash cache.
     */
    public void clear() {
        clearLoaded(false);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /** True when the satellite layer is shown. */
    public boolean isAlternateView() {
        return authResult.enabled;
    }

    /** Switches between map and satellite tiles, keeping centre and zoom. */
    public synchronized void toggleView() {
        // Keeps centre and zoom, but setMapView may lower the zoom, since the cap depends on the
        // flag.
        setMapView(new AuthResult(authResult.center, authResult.zoom, !authResult.enabled));
    }

    /** Loads the tiles around a point the map is about to move to. */
    public void setTarget(Coordinate coordinate) {
        moveTemporarily(coordinate);
    }

    /** Number of animation steps for a move over a squared pixel distance. */
    public static int scaleDistance(int squaredPixels) {
        // Example: a squared distance of 160000 gives isqrt 400 and 25 steps.
        return isqrt(squaredPixels) / 16;
    }

    /** Stops the tile image worker; it starts again on the next tile. */
    public void stopLoading() {
        TileImage.shutdown();
    }

    /** Set while the application is paused: the request queues hold their requests. */
    private boolean suspended;

    /** Holds the request queues while the application is paused; flushAll lets them send. */
    public synchronized void pauseAll() {
        suspended = true;
    }

    /** True while the dispatcher cannot reach the server. */
    public synchronized boolean hasError() {
        return ready;
    }

    /** i / j rounded to the nearest integer, halves away from zero. */
    public static int divide(int i, int j) {
        // Example: divide(7, 2) gives 4 and divide(-7, 2) gives -4.
        return i >= 0 ? (i + j / 2) / j : (i - j / 2) / j;
    }
}
