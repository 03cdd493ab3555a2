/*
 * Serves as a tiled map view, as the holder of that map's tile cache, as a store of flash tile
 * records, or as the single request dispatcher, depending on which constructor built the instance.
 * The map instance keeps a Route with center, zoom and satellite flag, and a grid of TileKeys
 * around the center that setState and setSize rebuild. Painting reports the shown center as a
 * type-7 packet, then fetches each grid tile through the parent's cache. Missing tiles are
 * gathered into one pending TileRequest, which the paint hands to the dispatcher. The dispatcher
 * instance, made by create, queues ServerRequests on channel screens and sends them as one binary
 * POST, passing each reply element back to a matching request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final public class TileMapController implements ServerRequest, Pausable, Updatable, Runnable {
  /**
   * Connection source taken from AppConfig; sendBatch configures a fresh connection from it for
   * every batch.
   */
  public CellLocationRequest clock;
  /**
   * The dispatcher made by create; pushCenter and paintTiles send their requests through it.
   */
  private static volatile TileMapController instance;
  /**
   * In the dispatcher, the channel screens tried before layers. In the flash store, the
   * FlashRecords read from storage.
   */
  public Vector overlays;
  /**
   * In the dispatcher, the session parameters sent with every batch. In the flash store, the map
   * from tile header to the FlashRecord that holds it.
   */
  private Hashtable tileIndex;
  public String storeKey;
  /**
   * Grid keys in column-major order: the key for column c and row r sits at c * mapTilesX + r, the
   * order paintTiles reads them in.
   */
  public TileKey[] tiles;
  public TextEntryScreen layers;
  private Storage store;
  public static long timeStamp = 200L;
  private static int zoomShift = 3;
  public static int timeoutMs = 6000;
  public static int tileCountA = 18000;
  private long lastActivity;
  public int halfHeight;
  private int viewYOffset = 0;
  /**
   * Set while the flash store is being read or changed, and used by readSessionState to spot a
   * file that was not fully read. In the map and dispatcher, stop sets it and start clears it.
   */
  public volatile boolean running = false;
  private boolean fixedSize;
  private int mapTilesX = 0;
  private static byte[] sineTable;
  /**
   * The center sent by the pushCenter call before the latest one, with prevZoom as its zoom; paint
   * compares these to decide whether to send again.
   */
  public Item prevCenter;
  /**
   * The center and zoom sent by the latest pushCenter call.
   */
  private Item lastCenter;
  private ZoomLevel lastZoom;
  private ZoomLevel prevZoom;
  /**
   * Monitor that wakeThread notifies.
   */
  private Object lock;
  private int halfWidth;

  public static int zoomDefault = 5;
  public static int zoomLevelBase = 4;

  /**
   * Set by setState to the center's pixel x at the current zoom; update and the five-argument
   * constructor instead derive it from viewWidth through updateViewX.
   */
  public int viewX;
  public int viewWidth;
  public int viewHeight;

  /**
   * TileKey to MapTile cache of the parent instance. It is guarded by its own monitor in
   * fetchTile, stopPainting and update.
   */
  public Hashtable tileCache;
  /**
   * The instance whose tile cache and pending request this one uses. It is null for the
   * dispatcher, which start, stop and isLoading test for.
   */
  private TileMapController parent;
  /**
   * Current center (target), zoom (scale) and satellite flag (finished).
   */
  public Route state;
  /**
   * Session id from the server; 0 means none, and sendBatch then sends -1.
   */
  public long sessionId;
  public String serverName;
  public String urlName;
  public String sessionName;

  public Pausable subMap;

  public SyncSession renderer;
  public SyncSession painter;
  private long lastTimeMark;
  /**
   * Tiles drawn in the last paint; 0 after a grid change, which makes the next paint log its
   * first-tiles event.
   */
  public int loadedTiles;
  /**
   * Columns of the grid in the map. In the dispatcher it counts holds on sending; in the flash
   * store it tracks the highest record id.
   */
  private int tilesAcross = 0;
  /**
   * Key of the grid's top-left tile, from which every grid key and the paint origin are derived.
   */
  private TileKey viewTile;
  public boolean dirty;
  /**
   * The sub maps tileNear picks from; it must be set before tileNear is called.
   */
  private EmptyTile[] subMaps;
  public MapCanvas attachment;
  /**
   * Tile request that fetchTile fills and paintTiles sends; only the parent instance's copy is
   * used.
   */
  private TileRequest pendingJob;
  public Engine mapHandler;
  /** Hears about each request whose reply has been read ("datarequest" events). */
  public NavigationHandler listener;


  /**
   * The point's position on screen, in pixels from the top-left corner, in a new Offset.
   */
  public Offset tileAt(Item item) {
    Offset result = new Offset();
    tileAtWithOffset(item, result);
    return result;
  }

  private String recordKey(FlashRecord record) {
    return keyForId(record.recordId);
  }

  /**
   * With storeKey "Tiles" and id 3 this gives "Tiles_3"; String.valueOf turns a null storeKey into
   * "null".
   */
  private String keyForId(int id) {
    return new StringBuffer(String.valueOf(storeKey))
        .append('_')
        .append(id)
        .toString();
  }

  private void updateViewX() {
    // Four fifths in integer math: a width of 25000 gives 20000.
    viewX = viewWidth * 4 / 5;
  }

  /**
   * Sine from a quarter-wave table, mirrored into the other quadrants. For example, 120 reads
   * entry 60, and 200 gives minus entry 20. The angles 90 and 270 read entry 90, so the table
   * needs 91 entries. The & 0xFF reads each entry as 0 to 255.
   */
  public static int sinOfAngle(int angle) {
    int index = positiveMod(angle, 360);
    if (index < 90) {
      return sineTable[index] & 0xFF;
    } else if (index < 180) {
      return sineTable[180 - index] & 0xFF;
    } else {
      return (index < 270) ? -(sineTable[index - 180] & 0xFF) : -(sineTable[360 - index] & 0xFF);
    }
  }

  /**
   * Tiles of 64 needed across, rounded up; ceilDiv keeps a partial tile.
   */
  public final int viewTilesX(int zoom) {
    return ceilDiv(shiftLeft(zoom), 64);
  }

  public final int viewTilesY(int zoom) {
    return ceilDiv(shiftRight(zoom), 64);
  }

  /**
   * statusFor returns 18, 19, 20 or 22, so the divisor is never zero. For example, a cap of 20 and
   * level 15 give (20 - 15) * 250 = 1250.
   */
  public int computeZoomScale() {
    int scale = statusFor(currentCenter());
    return (scale - currentScale().level) * (5000 / scale);
  }

  /** The tile plane asked for: 2 for the map; the satellite view asks for the photo plane 3. */
  private byte tileType() {
    return (!state.finished) ? 2 : (byte) 3;
  }

  /**
   * The packet is wrapped as a PacketWriter and routed to a channel by addListener.
   */
  public void sendPacket(int type, byte[] data, boolean flagA, boolean flagB) {
    addListener(new PacketWriter(type, data, flagA, flagB));
  }

  /**
   * Used as the zoom cap by setState and as the starting level by findZoomFor. It is 22 in
   * satellite view, 18 in limited mode, 20 inside the isInBounds box and 19 outside it.
   */
  public int statusFor(Item item) {
    if (isBusy()) {
      return 22;
    } else if (AppConfig.isLimitedMode()) {
      return 18;
    } else {
      return (!isInBounds(item)) ? 19 : 20;
    }
  }

  // Integer square root: Newton iteration, then stepped to the exact floor value.
  public static int isqrt(int value) {
    if (value <= 0) {
      return 0;
    } else {
      int i = 0;
      // Starting guess; for value 100 it is 2, and the iteration runs 26, 14, 10, 10 and returns
      // 10.
      int scale = (value >> 15) + 2;
      while (i < 32) {
        int next = (scale + value / scale) >> 1;
        if (scale == next) {
          return scale;
        }

        i++;
        scale = next;
      }

      // Reached when 32 Newton steps did not settle, for example when they alternate between two
      // values.
      while (true) {
        // Steps down while scale squared exceeds value; dividing instead of multiplying keeps the
        // test from overflowing.
        if (scale > value / scale) {
          --scale;
          continue;
        }

        // Same as (scale + 1) squared > value, so scale is the exact floor root.
        if (scale * scale > value - 2 * scale - 1) {
          return scale;
        }

        ++scale;
      }
    }
  }

  /**
   * Cosine from the same table. An angle of 0 reads entry 90, 300 reads entry 30, and 120 gives
   * minus entry 30.
   */
  public static int cosOfAngle(int angle) {
    int index = positiveMod(angle, 360);
    if (index >= 90) {
      if (index < 180) {
        return -(sineTable[index - 90] & 0xFF);
      } else {
        return index < 270 ? -(sineTable[270 - index] & 0xFF) : sineTable[index - 270] & 0xFF;
      }
    } else {
      return sineTable[90 - index] & 0xFF;
    }
  }

  /**
   * The view's latitude span in map units: the difference between the latitudes of the points
   * offset by plus and by minus half the view size at the current zoom.
   */
  private int tileCountX(Route cameraState) {
    Item origin =
        cameraState.target.offset(halfWidth, halfHeight, cameraState.scale);
    Item topLeft =
        cameraState.target.offset(-halfWidth, -halfHeight, cameraState.scale);

    return Math.abs(topLeft.latitude - origin.latitude);
  }

  /**
   * The view's longitude span, found the same way as tileCountX.
   */
  private int tileCountY(Route cameraState) {
    Item origin =
        cameraState.target.offset(halfWidth, halfHeight, cameraState.scale);
    Item corner =
        cameraState
            .target
            .offset(
                -halfWidth,
                -halfHeight,
                cameraState.scale);

    int diff = origin.longitude - corner.longitude;
    // A negative difference, as when the view spans the wrap of longitude, is made positive by
    // adding 360000000.
    if (diff < 0) {
      diff += 360000000;
    }

    return diff;
  }

  /**
   * Starts a thread on this object at priority 1, the lowest Java thread priority, only when dirty
   * is set; clearing dirty keeps a second call from starting another thread.
   */
  private void startThread() {
    if (dirty) {
      dirty = false;
      Thread t = new Thread(this);
      t.setPriority(1);
      t.start();
    }
  }

  /**
   * Undoes stop. Nothing happens unless running is set; otherwise it either releases a hold in the
   * dispatcher, or wakes the parent and resumes the tile loader.
   */
  public void start() {
    if (running) {
      running = false;
      if (parent == null) {
        // The dispatcher has no map parent: starting releases the hold on sending.
        releaseHold();
        return;
      }
      parent.wakeThread();
      MapTile.resume();
    }
  }

  /**
   * Sets running. The dispatcher takes one hold on sending; a map starts the parent's thread.
   */
  public void stop() {
    if (!running) {
      running = true;
      if (parent == null) {
        incrementEvent();
        return;
      }
      parent.startThread();
    }
  }

  /** Ends one hold taken by incrementRedraw or stop, and lets the channels send again. */
  private void releaseHold() {
    // The count stops at zero, so an extra release does not go negative.
    synchronized (this) {
      if (tilesAcross > 0) {
        tilesAcross--;
      }
    }
    // Each channel is refreshed after the count drops, so channels can send once no hold is left.
    for (int i = 0; i < overlays.size(); i++) {
      ((TextEntryScreen) overlays.elementAt(i)).refresh();
    }
    layers.refresh();
  }

  /**
   * Goes straight to fetchTile on this instance; callers reach the cache by calling it on parent.
   */
  public MapTile getTile(TileKey tile, int distance, boolean flagA, boolean flagB) {
    return fetchTile(tile, distance, flagA, flagB);
  }

  /**
   * A null point leaves the state as it is; setState applies the zoom cap and rebuilds the grid.
   */
  public synchronized void setCenter(Item point) {
    if (point != null) {
      setState(state.withTarget(point));
    }
  }

  public synchronized void setZoom(ZoomLevel zoom) {
    if (zoom != null) {
      setState(state.withZoom(zoom));
    }
  }

  /**
   * True once more than 500 ms have passed since timeMark.
   */
  private static boolean isExpired(long timeMark) {
    return System.currentTimeMillis() - timeMark > 500L;
  }

  /**
   * True while any hold taken by incrementEvent is outstanding.
   */
  public synchronized boolean hasRedraw() {
    return tilesAcross > 0;
  }

  public synchronized boolean hasViewport() {
    return viewX > 0;
  }

  /**
   * Nulls the first entry equal to value, so that loadSession does not delete that file later.
   * Null entries never match; value itself must not be null.
   */
  private static boolean takeName(String value, String[] values) {
    for (int col = 0; col < values.length; col++) {
      if (value.equals(values[col])) {
        values[col] = null;
        return true;
      }
    }

    return false;
  }

  /**
   * A strict box on latitude and longitude; points on its edges and a null item are outside.
   */
  public static boolean isInBounds(Item item) {
    return item != null
        && item.latitude > 23883332
        && item.latitude < 46072278
        && item.longitude > 123748627
        && item.longitude < 143789063;
  }

  /**
   * Cap for a zoom level restored from storage: 16 inside the box, 15 outside it.
   */
  private static int statusCodeFor(Item item) {
    return (!isInBounds(item)) ? 15 : 16;
  }

  /**
   * Java's % keeps the sign of the dividend, so a negative remainder is moved up by one divisor:
   * -30 gives 330.
   */
  private static int positiveMod(int value, int divisor) {
    int result =
      (value %= divisor) >= 0 ? value : divisor + value;
    return result;
  }

  /**
   * Rounds away from zero: 130 / 64 gives 3, and -130 / 64 gives -193 / 64, which truncates to -3.
   */
  public static int ceilDiv(int numerator, int denominator) {
    return (numerator >= 0)
        ? (numerator + (denominator - 1)) / denominator
        : (numerator - (denominator - 1)) / denominator;
  }

  /**
   * Returns the value the key had before; a null value removes the key.
   */
  public String setValue(String key, String value) {
    return value != null ? (String) tileIndex.put(key, value) : (String) tileIndex.remove(key);
  }

  /**
   * Matches the stored files against the records read. A record whose file storeKey_id is not
   * listed is dropped. Listed files that belong to no record are deleted. The result is false on
   * any mismatch, or when records exist but the root file storeKey does not.
   */
  private synchronized boolean loadSession() {
    String[] keys = store.list(storeKey);
    boolean intact = true;
    int i = overlayCount() - 1;
    // Walks backwards, so removing element i does not shift records not yet visited.
    while (i >= 0) {
      FlashRecord record = (FlashRecord) overlays.elementAt(i);

      if (!takeName(recordKey(record), keys)) {
        intact = false;
        removeRecord(record, i);
      }

      i--;
    }

    boolean rootExists = takeName(storeKey, keys);
    for (int k = 0; k < keys.length; k++) {
      String key = keys[k];

      if (key != null) {
        intact = false;
        store.tryDeleteFile(key);
      }
    }

    if (overlayCount() > 0 && !rootExists) {
      return false;
    } else {
      return intact;
    }
  }

  private synchronized ZoomLevel findZoomFor(int viewWidth, int viewHeight) {
    // The search starts at the closest level allowed at the current center.
    ZoomLevel level = ZoomLevel.forLevel(statusFor(state.target));

    // From the closest level at the point, the next level out until the view takes the span.
    while ((level.getNextLevel() != null)
        && ((tileCountX(state.withZoom(level)) < viewWidth)
            || (tileCountY(
                    state.withZoom(level))
                < viewHeight))) {
      level = level.getNextLevel();
    }

    return level;
  }


  /**
   * Adds a record read from storage and indexes each of its tile headers. tilesAcross is raised to
   * the record's id when that id is higher.
   */
  private void loadRecord(FlashRecord record) {
    int count = record.size();
    running = true;
    tilesAcross = Math.max(tilesAcross, record.recordId);
    overlays.addElement(record);
    int i = 0;
    while (i < count) {
      FlashTile data = record.getRecord(i);
      tileIndex.put(data.header, record);
      i++;
    }
  }

  /**
   * Only a record that still has an id is removed; its id is cleared and its headers are
   * unindexed. index must be the record's position in overlays.
   */
  private void removeRecord(FlashRecord record, int index) {
    if (record.hasId()) {
      int i = 0;
      int count = record.size();
      running = true;
      record.clearId();
      overlays.removeElementAt(index);

      while (i < count) {
        FlashTile data = record.getRecord(i);
        tileIndex.remove(data.header);
        i++;
      }
    }
  }

  /** The highest tile layer (tile type) a grid of cells is kept for: the default layer of the build. */
  public final int maxLayer = TileKey.defaultLayer();

  /** Tiles across the view's grid; every layer uses the view's grid. */
  public int columns(int layer) {
    return tilesAcross;
  }

  /** Tiles down the view's grid. */
  public int rows(int layer) {
    return mapTilesX;
  }

  /**
   * Grid size is the tiles of 128 pixels needed to cover the view, rounded up, plus one. For 240
   * by 320 this gives 3 by 4, which is 12 keys. The grid is refilled, the sub map is told, and the
   * load counter restarts; parent must exist here.
   */
  public void setSize(int width, int height) {
    this.viewHeight = height;
    viewWidth = width;
    halfWidth = width / 2;
    halfHeight = height / 2;
    tilesAcross = (width + 128 - 1) / 128 + 1;
    mapTilesX = (height + 128 - 1) / 128 + 1;
    tiles = new TileKey[tilesAcross * mapTilesX];

    updateViewTile(true);
    parent.notifySubMapLoad();
    loadedTiles = 0;
    dirty = false;
  }

  public synchronized void setState(Route route) {
    if (route != null) {
      // The zoom is capped after the state is assigned, so the cap uses the new center and
      // satellite flag.
      state = route;
      int maxLevel = statusFor(currentCenter());
      if (route.scale.level > maxLevel) {
        state = route.withZoom(ZoomLevel.of(maxLevel));
      }
      // viewX and viewYOffset hold the center's pixel position, from which computeOffset measures.
      viewX = state.target.pixelX(state.scale);
      viewYOffset = state.target.pixelY(state.scale);
      // The grid is refilled only if its top-left tile changed.
      updateViewTile(false);
      parent.notifySubMapLoad();
      loadedTiles = 0;
      dirty = false;
    }
  }

  public boolean paint(Painter graphics, boolean forceRedraw, boolean recordDrag, boolean recordZoom, boolean fillBlanks) {
    // A zero width or height is rejected before anything is sent or drawn.
    if (viewHeight == 0 || viewWidth == 0)
      throw new IllegalStateException("Map has zero size");

    if (graphics != null) {
      // The center is reported when not in satellite view, or when the default layer is 6.
      if (!isBusy()
          || TileKey.defaultLayer() == 6) {
        // The first paint and any zoom change report the current center at once.
        if (lastCenter == null ||
            lastZoom != state.scale) {
          pushCenter(state.target, recordDrag, recordZoom);
        } else {
          Item target = null;
          // Screen position of the center reported last; dx and dy below step it by a whole view
          // when it lies beyond half a view. For example, with a width of 240, an x of -130 gives
          // dx = 240.
          Offset offset = tileAt(lastCenter);

          if (Math.abs(offset.x) <= viewWidth
              && Math.abs(offset.y) <= viewHeight) {
            int dx = 0;
            int dy = 0;

            if (offset.x < -halfWidth) {
              dx = viewWidth;
            } else if (offset.x > halfWidth) {
              dx = -viewWidth;
            }

            if (offset.y < -halfHeight) {
              dy = viewHeight;
            } else if (offset.y > halfHeight) {
              dy = -viewHeight;
            }

            if (dy != 0 || dx != 0) {
              target = lastCenter.offset(dx, dy, state.scale);
            }
          } else {
            target = state.target;
          }

          // The stepped point is sent when there is no earlier report, when the zoom differs from
          // the report before, or when the point is nearer the current center than the last
          // report.
          if (target != null
              && (prevCenter == null
                  || prevZoom != lastZoom
                  || state.target.distanceTo(target) < state.target.distanceTo(lastCenter))) {
            pushCenter(
                target,
                recordDrag,
                recordZoom);
          }
        }
      }
    }

    return paintTiles(graphics, forceRedraw, fillBlanks);
  }

  private void updateViewTile(boolean force) {
    TileKey previous = viewTile;
    Item item = state.target;
    ZoomLevel zoom = state.scale;
    // Top-left tile is the center's tile minus half the grid. With 3 columns and center tile 100,
    // columns 99 to 101 are used.
    int offsetX = TileKey.tileXOf(item, zoom) - tilesAcross / 2;
    int offsetY = TileKey.tileYOf(item, zoom) - mapTilesX / 2;
    TileKey anchor = new TileKey(tileType(), item, zoom);
    int insetX = anchor.pixelX();
    boolean phaseX = tilesAcross % 2 == 0;
    int lead = (viewX - insetX) - 64;

    // With an even tile count, shift by one tile once the center is past the tile's middle.
    if (phaseX && lead > 0) {
      ++offsetX;
    }
    int insetY = anchor.pixelY();
    boolean phaseY = mapTilesX % 2 == 0;
    lead = (viewYOffset - insetY) - 64;

    if (phaseY && lead > 0) {
      ++offsetY;
    }

    viewTile = new TileKey(tileType(), offsetX, offsetY, zoom);
    if (!force &&
        previous != null &&
        previous.equals(viewTile)) {
      return;
    }

    // The grid array exists only after setSize, so before that only viewTile is kept.
    if (tiles == null) {
      return;
    }
    byte layer = tileType();
    int index = 0;

    // Fills the array column by column, matching paintTiles.
    for (int col = 0; col < tilesAcross; col++) {
      for (int row = 0; row < mapTilesX; row++) {
        tiles[index++] =
            new TileKey(
                layer,
                viewTile.tileX + col,
                viewTile.tileY + row,
                state.scale);
      }
    }
  }

  private boolean paintTiles(Painter buffer, boolean flagA, boolean flagB) {
    // Screen position of the top-left tile: the view's middle plus the tile's pixel origin minus
    // the center's.
    int baseX =
        halfWidth
            + viewTile.pixelX()
            - state.target.pixelX(state.scale);
    int baseY =
        halfHeight
            + viewTile.pixelY()
            - state.target.pixelY(state.scale);
    // Wrap around the world width so the first column starts at or left of the view.
    for (; baseX > 0; baseX -= state.scale.worldWidth) {}
    long now = System.currentTimeMillis();
    int rendered = 0;
    int tileIndex = 0;
    lastActivity = Long.MAX_VALUE;

    for (int col = 0; col < tilesAcross; col++) {
      for (int row = 0; row < mapTilesX; row++) {
        int y = baseY + row * 128;
        TileKey key = tiles[tileIndex++];
        int x = baseX + col * 128;
        boolean drew = false;

        // Tiles outside the map's range are filled white (0xFFFFFF) instead of fetched.
        if (key.isOutOfRange()) {
          if (buffer != null) {
            buffer.setColor(16777215);
            buffer.fillRect(x, y, 128, 128);
            drew = true;
          }
        } else {
          // The distance given is the squared distance of the tile's middle from the view's
          // middle. For a tile at (0, 0) in a 240 by 320 view, that is 56 * 56 + 96 * 96 = 12352.
          MapTile tile =
              parent.getTile(
                  key,
                  (halfWidth - (x + 64)) * (halfWidth - (x + 64))
                      + (halfHeight - (y + 64)) * (halfHeight - (y + 64)),
                  flagA,
                  !isExpired(now));
          // The renderer works only while no more than 500 ms have passed since now.
          if (renderer != null
              && !isExpired(now)) {
            renderer.renderIfNeeded(tile, flagA);
          }

          // A tile without an image is drawn anyway when flagB is set, but counts as drawn only
          // once it has hits. Tiles with exactly one hit give their start time to lastActivity.
          if (buffer != null
              && (tile.hasImage() || flagB)) {
            buffer.drawImage(tile.getImage(), x, y);
            tile.touch(now, lastTimeMark);
            if (tile.hits > 0) {
              if (tile.hits == 1) {
                lastActivity = Math.min(tile.startTime, lastActivity);
              }

              drew = true;
            }
          }
        }

        if (drew) {
          rendered++;
        }
      }
    }

    // Load events are logged only when some drawn tile gave a start time, and only for tile types
    // 2, 3 and 6. The first event follows a grid change; the other is logged when the whole grid
    // has just become drawn.
    if (buffer != null) {
      if (lastActivity != Long.MAX_VALUE) {
        String prefix = null;
        switch (tileType()) {
          case 2:
            prefix = "";
            break;
          case 3:
            prefix = "";
            break;
          case 6:
            prefix = "";
            break;
        }

        if (prefix != null) {
          long elapsed = System.currentTimeMillis() - lastActivity;
          if (loadedTiles == 0) {
            EventLog.appendEvent(
                (short) 22, new StringBuffer(String.valueOf(prefix)).toString(), new StringBuffer()
                    .append(elapsed)
                    .toString());

            dirty = true;
          }

          if ((loadedTiles < rendered)
              && (rendered == (tilesAcross * mapTilesX))) {
            String bucket;
            if (dirty) {
              bucket = "";
            } else {
              bucket = "";
            }

            EventLog.appendEvent(
                (short) 22,
                new StringBuffer().append(bucket).append(prefix).toString(),
                new StringBuffer().append(elapsed).toString());
          }

          loadedTiles = rendered;
        }
      } else {
        loadedTiles = rendered;
      }
    }

    // The parent's pending tile request is marked sent, so fetchTile starts a new one, and is
    // queued through the dispatcher.
    if (flagA && parent.pendingJob != null) {
      TileRequest job = parent.pendingJob;
      parent.pendingJob.flag = true;

      parent.pendingJob = null;
      instance.addListener(job);
    }

    if (renderer != null) {
      renderer.afterPaint();
    }

    // FlashRecord.reset runs after every paint, even one with no buffer.
    FlashRecord.reset();
    lastTimeMark = now;
    // True when the paint took 500 ms or less.
    return !isExpired(now);
  }


  /**
   * Records the reported center and zoom, then sends them as a type-7 packet through the
   * dispatcher. The payload is the point, the current center, the level as a short, the latitude
   * and longitude spans as ints, and the two flags.
   */
  private void pushCenter(Item item, boolean flagA, boolean flagB) {
    prevCenter = lastCenter;
    prevZoom = lastZoom;
    lastCenter = item;
    lastZoom = state.scale;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      Item.write(item, out);
      Item.write(state.target, out);

      out.writeShort(state.scale.level);
      out.writeInt(tileCountX(state));
      out.writeInt(tileCountY(state));
      out.writeBoolean(flagA);
      out.writeBoolean(flagB);
    } catch (IOException ex) {
      // The stream writes to memory, so an IOException here is rethrown unchecked.
      throw new RuntimeException(ex.toString());
    }

    instance.sendPacket(7, bytes.toByteArray(), false, false);
    CellLocationRequest.notifyUpdated(
        state.target, state.scale.level);
  }

  /**
   * Sets dirty and wakes the waiters on lock; if dirty is already set, nothing happens.
   */
  private void wakeThread() {
    if (!dirty) {
      dirty = true;
      synchronized (lock) {
        lock.notifyAll();
      }
    }
  }

  private void setFlag(boolean flag) {}

  private void onPaintDone() {}

  /**
   * Re-applies the state, so the zoom cap and the grid are worked out again.
   */
  public void refreshState() {
    setState(state.withZoom(state.scale));
  }

  /**
   * After releasing every cached tile, viewWidth is cut by 8000 with a floor of 25000, or set to
   * 25000 for a fixed size. For example, 40000 becomes 32000, and 30000 becomes 25000.
   */
  public void update() {
    FlashRecord.reset();
    stopPainting();
    synchronized (tileCache) {
      setFlag(true);
      if (!fixedSize) {
        viewWidth = Math.max(viewWidth - 8000, 25000);

        updateViewX();
      } else {
        viewWidth = 25000;
        updateViewX();
      }

      onPaintDone();
    }
  }

  /**
   * Under the cache's monitor, clears the index and releases each cached tile; running is set for
   * the time this takes.
   */
  private void stopPainting() {
    synchronized (tileCache) {
      running = true;
      tileIndex.clear();

      Enumeration elements = tileCache.elements();
      while (elements.hasMoreElements()) {
        ((MapTile) elements.nextElement()).release();
      }

      running = false;
    }
  }

  /**
   * The first channel that accepts the request's type gets it; if none does, layers takes it.
   */
  public void addListener(ServerRequest measurable) {
    for (int i = 0; i < overlays.size(); i++) {
      TextEntryScreen screen = (TextEntryScreen) overlays.elementAt(i);
      if (screen.isAllowed(measurable.getOrder())) {
        screen.addListener(measurable);
        return;
      }
    }

    layers.addListener(measurable);
  }

  /**
   * Type 15, the session request; readReply passes type-15 elements back to it.
   */
  public int getOrder() {
    return 15;
  }

  public void onShow() {
    lastActivity = System.currentTimeMillis();
  }

  public void onHide() {
    lastActivity = System.currentTimeMillis();
  }

  public void clearRunning() {
    running = false;
  }

  /**
   * Empties the in-memory store and deletes its root file.
   */
  private synchronized void resetStore() {
    tileIndex.clear();
    overlays.removeAllElements();
    viewYOffset = 0;
    tilesAcross = 0;
    running = false;
    store.delete(storeKey);
  }

  private int overlayCount() {
    return overlays.size();
  }

  /**
   * The latitude span of the view, not a zoom level.
   */
  public synchronized int currentZoom() {
    return tileCountX(state);
  }

  /**
   * The longitude span of the view, not a count of tiles.
   */
  public synchronized int currentTileCount() {
    return tileCountY(state);
  }

  /**
   * Takes a hold on sending; releaseHold returns it.
   */
  public synchronized void incrementEvent() {
    tilesAcross++;
  }

  public Item currentCenter() {
    return state.target;
  }

  public ZoomLevel currentScale() {
    return state.scale;
  }

  /**
   * The state's finished flag, which is the satellite flag.
   */
  public boolean isBusy() {
    return state.finished;
  }

  public boolean isReady() {
    return false;
  }

  /**
   * A size of -1 means a fixed width of 25000, and a margin of -1 derives viewX from the width. A
   * subSize above 0 builds a flash store with this instance as its parent. dirty is set first so
   * that startThread really starts the thread.
   */
  public TileMapController(int size, int margin, int subSize, int subMargin, String subName) {
    lock = new Object();
    dirty = true;
    viewYOffset = 26;
    if (size != -1) {
      viewWidth = size;
      if (margin == -1) {
        updateViewX();
      } else {
        viewX = margin;
      }
    } else {
      fixedSize = true;

      viewWidth = 25000;
      updateViewX();
    }

    tileIndex = new Hashtable();
    tileCache = new Hashtable();
    running = false;
    if (subSize > 0) {
      subMap = new TileMapController(this, subName, subSize, subMargin);
    } else {
      subMap = new EmptyTile();
    }

    startThread();
    Registry.register(this);
  }

  /**
   * The map holds its tiles in a new parent. A version-2 "Map info" record, as written by
   * saveMapInfo, supplies center, level and flags; bit 0 of the flags is the satellite flag. An
   * unreadable record is logged and deleted, and with no usable record the given center and zoom
   * are used.
   */
  public TileMapController(int size, int margin, int subSize, Item center, ZoomLevel zoom, int subMargin) {
    parent = new TileMapController(size, margin, subSize, subMargin, "Tiles");
    int savedLevel = 0;
    Item savedCenter = null;
    state = new Route(center, ZoomLevel.of(3), false);
    byte[] data = AppConfig.getInstance().getStorage().read("Map info");
    int flags = 0;
    boolean restored = false;
    if (data != null) {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readUnsignedShort() == 2) {
          savedCenter = Item.read(in);
          savedLevel = in.readInt();
          flags = in.readUnsignedByte();
          restored = true;
        }
      } catch (IOException ex) {
        EventLog.recordError("MAP", ex);
        AppConfig.getInstance().getStorage().tryDeleteFile("Map info");
      }
    }

    if (restored) {
      boolean busy = (flags & 1) != 0;
      // The restored level is also capped by statusCodeFor: 16 inside the box, 15 outside it.
      setState(new Route(savedCenter, ZoomLevel.of(Math.min(savedLevel, statusCodeFor(savedCenter))), busy));
    } else {
      setState(new Route(center, zoom, false));
    }

    running = true;
  }

  /**
   * Sets running and refreshes every channel.
   */
  public void disposeLayers() {
    running = true;
    for (int i = 0; i < overlays.size(); i++) {
      ((TextEntryScreen) overlays.elementAt(i)).refresh();
    }

    layers.refresh();
  }

  /**
   * Paints without a buffer at the new center, so its missing tiles are queued and sent. The old
   * center is put back in finally, even if painting throws.
   */
  public synchronized void moveTo(Item newState) {
    Item oldState = state.target;
    try {
      setCenter(newState);
      paintTiles(null, true, false);
    } finally {
      setCenter(oldState);
    }
  }

  /**
   * The tile from the memory cache, made on first use. A tile without data is added to the
   * pending tile request, which paintTiles sends.
   */
  private MapTile fetchTile(TileKey key, int distance, boolean flagA, boolean flagB) {
    MapTile tile;
    synchronized (tileCache) {
      tile = (MapTile) tileCache.get(key);
      if (tile == null) {
        tile = new MapTile(key, null, false);
        tileCache.put(key, tile);
      }
    }
    if (!tile.hasData() && !tile.requested) {
      // A new request is started when there is none, or when paintTiles has already sent the last
      // one.
      if (pendingJob == null || pendingJob.flag) {
        pendingJob = new TileRequest();
      }
      // If addTile refuses the tile, it stays unrequested and is offered again on a later paint.
      if (pendingJob.addTile(tile)) {
        tile.requested = true;
      }
    }
    return tile;
  }

  /**
   * Looks the tile up in the parent's cache with distance 0. The result is true when it has data,
   * or, with flagB, when it has been requested.
   */
  public boolean pinTile(Item item, boolean flagB) {
    MapTile tile = parent.getTile(new TileKey(tileType(), item, state.scale), 0, false, flagB);

    return (flagB && tile.requested) || tile.hasData();
  }

  /**
   * The sub map whose angle is closest to the one given. The result is null when there are none or
   * the closest is 5461 or more away.
   */
  public final EmptyTile tileNear(int minDistance) {
    if (subMaps.length == 0) {
      return null;
    } else {
      int closestIndex = 0;
      int closestDistance = EmptyTile.angleDistance(minDistance, subMaps[0].angle);
      for (int i = 1; i < subMaps.length; i++) {
        int dist = EmptyTile.angleDistance(minDistance, subMaps[i].angle);

        if (dist < closestDistance) {
          closestDistance = dist;
          closestIndex = i;
        }
      }

      return closestDistance < 5461 ? subMaps[closestIndex] : null;
    }
  }

  public final int shiftLeft(int zoom) {
    // By Java precedence the shift amount is viewX - zoom, and Java uses only its low 5 bits.
    return viewWidth >> viewX - zoom;
  }

  public final int shiftRight(int zoom) {
    return mapTilesX >> viewX - zoom;
  }

  /**
   * Measures from the center, then moves the origin to the view's top-left corner.
   */
  public void tileAtWithOffset(Item item, Offset element) {
    computeOffset(item, element);

    element.x += halfWidth;
    element.y += halfHeight;
  }

  private void computeOffset(Item item, Offset element) {
    // The horizontal offset is put into half a world width either side, so a point across the wrap
    // takes the short way. With a world width of 1000, 700 becomes -300.
    element.x = item.pixelX(state.scale) - viewX;

    int width = state.scale.worldWidth;
    if (element.x < -width / 2) {
      element.x += width;
    } else if (element.x > width / 2) {
      element.x -= width;
    }

    element.y = item.pixelY(state.scale) - viewYOffset;
  }

  public synchronized void paintAt(int width, int height) {
    setZoom(findZoomFor(width, height));
  }

  /**
   * Hides the parent's sub map; onHide here only notes the time.
   */
  public void notifySubMapTime() {
    parent.subMap.onHide();
  }

  /**
   * Shows this instance's sub map; onShow here only notes the time.
   */
  public void notifySubMapLoad() {
    subMap.onShow();
  }

  /**
   * Builds the dispatcher. An empty or null session name is rejected. The session id is read from
   * the "SessionID" record; an unreadable record is cleared. Without an id, this object is queued
   * as a type-15 request so that read can store the id from the reply.
   */
  private TileMapController(String sessionName, String serverName, String storeKey, String urlName) {
    overlays = new Vector();
    running = false;
    lastTimeMark = 0L;
    lastActivity = 0L;
    mapTilesX = 0;
    lock = new Object();
    halfHeight = -1;

    if (sessionName != null && sessionName.length() != 0) {
      this.sessionName = sessionName;
      this.storeKey = storeKey;
      this.serverName = serverName;
      this.urlName = urlName;
      clock = AppConfig.getInstance().getConnection();
      loadedTiles = 0;
      viewWidth = 0;
      layers = new TextEntryScreen(this, this.sessionName, new Vector(), (byte) 0);
      DataInput historyData = Registry.openRecord("SessionID");
      long nextSessionId;
      readId: {
        if (historyData != null) {
          try {
            nextSessionId = historyData.readLong();
            break readId;
          } catch (IOException ex) {
            AppConfig.getInstance().getStorage().write("SessionID", null);
          }
        }
        // No stored session id (or an unreadable one): start fresh.
        nextSessionId = 0L;
        addListener(this);
      }

      sessionId = nextSessionId;
      tileIndex = new Hashtable();
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Writes version 2, the center, the level as an int and the satellite flag as a byte: the format
   * the map constructor reads back. The 14 is only an initial buffer size.
   */
  public void saveMapInfo() {
    synchronized (this) {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(14);
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeShort(2);

        Item.write(state.target, out);

        out.writeInt(state.scale.level);

        int byteFlag;
        if (!state.finished) {
          byteFlag = 0;
        } else {
          byteFlag = 1;
        }
        out.writeByte(byteFlag);

        byte[] data = bytes.toByteArray();
        AppConfig.getInstance().getStorage().write("Map info", data);
      } catch (IOException ex) {
        EventLog.recordError("MAP", ex);
      }
    }
  }

  /**
   * Finds the zoom at which the points' bounding box fits, without applying it. At least two
   * points are required. With a center, each span grows by twice the center's distance from the
   * box's middle. For example, latitudes 10 to 30 with a center at 25 give 20 + 5 * 2 = 30. The
   * center is stored without rebuilding the grid.
   */
  public synchronized ZoomLevel zoomToBounds(Item[] points, Item center) {
    if (points.length >= 2) {
      int maxA = points[0].latitude;
      int minA = maxA;
      int maxB = points[0].longitude;
      int minB = maxB;

      for (int i = 0; i < points.length; i++) {
        int currentA = points[i].latitude;
        int currentB = points[i].longitude;

        if (currentA < minA) {
          minA = currentA;
        }

        if (currentA > maxA) {
          maxA = currentA;
        }

        if (currentB < minB) {
          minB = currentB;
        }

        if (currentB > maxB) {
          maxB = currentB;
        }
      }

      int spanA = maxA - minA;
      int spanB = maxB - minB;
      if (center != null) {
        spanA += Math.abs(center.latitude - (maxA + minA) / 2) * 2;
        spanB += Math.abs(center.longitude - (maxB + minB) / 2) * 2;
        state = state.withTarget(center);
      }

      return findZoomFor(spanA, spanB);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Builds the flash store for parent, reading its records from storage and then matching them
   * against the listed files.
   */
  public TileMapController(TileMapController parent, String storeKey, int size, int margin) {
    store = AppConfig.getInstance().getStorage();
    viewWidth = -1;
    overlays = new Vector();
    tileIndex = new Hashtable();
    tilesAcross = 0;
    viewYOffset = 0;
    this.parent = parent;
    this.storeKey = storeKey;
    mapTilesX = size - 2000;
    lastActivity = System.currentTimeMillis();
    lastTimeMark = System.currentTimeMillis() + 2113L;
    viewX = margin - 1;
    running = true;
    readSessionState();
    loadSession();
  }

  /**
   * File format: int 7, an unused boolean, a short width, an int count, then count records.
   * viewYOffset keeps the file's length in bytes. running is cleared only when the whole file has
   * been read.
   */
  private synchronized void readSessionState() {
    try {
      running = true;
      byte[] data = store.readFile(storeKey);
      if (data != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() == 7) {
          int i = 0;
          in.readBoolean();
          viewWidth = in.readShort();
          int count = in.readInt();
          for (; i < count; i++) {
            loadRecord(FlashRecord.read(in));
          }
          viewYOffset = data.length;
          running = false;
        }
      }
    } catch (IOException ex) {
      EventLog.recordError("FLASH", ex);
    }

    // Anything not read back cleanly is discarded.
    if (running) {
      resetStore();
    }
  }

  /**
   * At most one dispatcher may exist; a second call throws.
   */
  public static synchronized TileMapController create(String sessionName, String serverName, String storeKey, String urlName) {
    if (instance == null) {
      TileMapController mgr =
          new TileMapController(sessionName, serverName, storeKey, urlName);
      instance = mgr;
      return mgr;
    } else {
      throw new RuntimeException("Attempting to create multiple DataRequestDispatchers");
    }
  }

  public static TileMapController current() {
    return instance;
  }

  /**
   * The tile loader and the parent are given the same engine.
   */
  public void setNavigationController(Engine handler) {
    MapTile.setListener(handler);
    parent.mapHandler = handler;
  }


  // ---- map model accessors

  public Item center() {
    return currentCenter();
  }

  public Item getCenter() {
    return currentCenter();
  }

  /** The center of the map, where the results list looks for the nearest item. */
  public Item getCurrent() {
    return currentCenter();
  }

  /** Moves the map to the point picked in the results. */
  public synchronized void select(Item point) {
    setCenter(point);
  }

  /** Zooms to the level at which the span (in map units) of a results page fits the view. */
  public synchronized void setRange(int spanX, int spanY) {
    setZoom(findZoomFor(spanX, spanY));
  }

  /** The span a page of results is given when it has none of its own: the view's, in map units. */
  public int getDefaultWidth() {
    return currentZoom();
  }

  public int getDefaultHeight() {
    return currentTileCount();
  }

  public Item getLocation() {
    return currentCenter();
  }

  public ZoomLevel zoom() {
    return currentScale();
  }

  public ZoomLevel getZoomLevel() {
    return currentScale();
  }

  public void setScale(ZoomLevel zoom) {
    setZoom(zoom);
  }

  public int viewWidth() {
    return viewWidth;
  }

  public int viewHeight() {
    return viewHeight;
  }

  public int getWidth() {
    return viewWidth;
  }

  public int getHeight() {
    return viewHeight;
  }

  public void setViewSize(int width, int height) {
    setSize(width, height);
  }

  /** Satellite view is the state's flag. */
  public boolean isSatellite() {
    return isBusy();
  }

  public synchronized void toggleSatellite() {
    // Flips the satellite flag; setState then applies the new cap. For example, leaving satellite
    // view at level 21 inside the box drops the zoom to 20.
    setState(new Route(state.target, state.scale, !state.finished));
  }

  /** Where the point is on the screen, in pixels from the top left corner. */
  public Offset toScreen(Item item) {
    return tileAt(item);
  }

  /** Fetches the tiles around a point the map is about to move to. */
  public void prepareMove(Item target) {
    moveTo(target);
  }

  /** Whether the tile under the point is there (or, with requested, at least asked for). */
  public boolean isAvailable(Item item, boolean requested) {
    return pinTile(item, requested);
  }

  /** Frames of a move animation over a distance in pixels. */
  public static int stepsFor(int distance) {
    // For example, a distance of 100 takes 10 frames.
    return isqrt(distance);
  }

  /** Whether the closest zoom levels are available at the point. */
  public static boolean isPinned(Item item) {
    return isInBounds(item);
  }

  /** True while tiles are still asked for. */
  public boolean isLoading() {
    // The dispatcher instance has no map parent: it answers from its own (empty) tile job.
    TileMapController owner = parent != null ? parent : this;
    return owner.pendingJob != null && owner.pendingJob.isReady();
  }

  public long lastUpdateTime() {
    return lastTimeMark;
  }

  public void markInteraction() {
    onShow();
  }

  /** The map is hidden: the tile loader stops and the flash cache is told. */
  public void pause() {
    // Hides the parent's sub map and stops the tile loader.
    notifySubMapTime();
    MapTile.shutdown();
  }

  public void resume() {
    parent.notifySubMapLoad();
    MapTile.resume();
  }

  /** Drops the decoded tiles and the tile request not sent yet. */
  public void reset() {
    // Releases the parent's cached tiles and drops its request not yet sent.
    parent.stopPainting();
    parent.pendingJob = null;
  }

  /** The version-check request (type 4) of the map screen is queued with the dispatcher. */
  public void attach(MapCanvas canvas) {
    attachment = canvas;
    addListener(canvas);
  }

  /** Tells the map and its tile loader which engine to notify. */
  public void setEngine(Engine engine) {
    setNavigationController(engine);
  }

  public static TileMapController getInstance() {
    return instance;
  }

  /** Sets (or, with null, removes) a session parameter sent with every batch. */
  public void putName(String key, String value) {
    setValue(key, value);
  }

  /** Holds back sending until the matching resume. */
  public void incrementRedraw() {
    incrementEvent();
  }

  public void enqueue(ServerRequest request) {
    addListener(request);
  }

  public void push(ServerRequest request) {
    addListener(request);
  }

  public void schedule(ServerRequest request) {
    addListener(request);
  }

  public void submit(ServerRequest request) {
    addListener(request);
  }

  public void record(ServerRequest request) {
    addListener(request);
  }

  public void add(ServerRequest request) {
    addListener(request);
  }

  /** Shows the view a search was made for: its center, zoom and map kind. */
  public void fitRoute(Route view) {
    setState(view);
  }

  public void centerOn(Item point) {
    setCenter(point);
  }

  public ZoomLevel getZoom() {
    return currentScale();
  }

  public void show(ServerRequest request) {
    addListener(request);
  }

  /** The closest zoom level the map has at the point. */
  public int getMaxLevel(Item item) {
    return statusFor(item);
  }

  /** The session request (type 15) has no payload; the time it went out is noted. */
  public void write(java.io.DataOutput out) throws IOException {
    lastActivity = System.currentTimeMillis();
  }

  /** The reply to the session request carries the new session id, which is kept in RMS. */
  public void read(DataInput in) throws IOException {
    // The id is stored as 8 bytes under "SessionID", where the dispatcher constructor reads it.
    long id = in.readLong();
    sessionId = id;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
    new DataOutputStream(bytes).writeLong(id);
    AppConfig.getInstance().getStorage().write("SessionID", bytes.toByteArray());
  }

  /** The session parameters as the type-25 element: a count, then key and value pairs. */
  private byte[] sessionParameters() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Holding the table's monitor blocks Hashtable's synchronized put and remove, so the count and
    // the pairs written agree. The count goes out as a single byte; writeByte keeps its low 8
    // bits.
    synchronized (tileIndex) {
      out.writeByte(tileIndex.size());
      Enumeration keys = tileIndex.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        out.writeUTF(key);
        out.writeUTF((String) tileIndex.get(key));
      }
    }
    return bytes.toByteArray();
  }

  /**
   * A type byte, an int length, then the payload: a 5-byte payload takes 10 bytes.
   */
  private static void writeElement(DataOutputStream out, int type, byte[] payload) throws IOException {
    out.writeByte(type);
    out.writeInt(payload.length);
    out.write(payload);
  }

  /**
   * Sends the requests in one POST to the server and hands each reply element to the first
   * request of its type that has not had one yet. Throws IOException when the exchange fails, so
   * the channel can queue the requests again.
   */
  public void sendBatch(Vector requests) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    // The body starts with version 23, the session id, the three names and the parameters element,
    // followed by one element per request in queue order.
    out.writeShort(23);
    out.writeLong(sessionId != 0L ? sessionId : -1L);
    out.writeUTF(serverName);
    out.writeUTF(urlName);
    out.writeUTF(storeKey);
    writeElement(out, 25, sessionParameters());
    for (int i = 0; i < requests.size(); i++) {
      ServerRequest request = (ServerRequest) requests.elementAt(i);
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      request.write(new DataOutputStream(payload));
      writeElement(out, request.getOrder(), payload.toByteArray());
    }
    out.flush();
    byte[] data = body.toByteArray();

    // A new connection for every batch; finally closes it whether the exchange works or throws.
    CellLocationRequest connection = clock.configure(sessionName, true);
    try {
      connection.setHeader("Content-Type", "application/binary");
      connection.setHeader("Content-Length", String.valueOf(data.length));
      DataOutputStream post = connection.openOutputStream();
      post.write(data);
      post.close();
      int code = connection.getResponseCode();
      // Any answer but 200 throws before reading, so no request gets a reply.
      if (code != 200) {
        throw new IOException("HTTP " + code);
      }
      DataInputStream in = connection.openInputStream();
      try {
        readReply(in, requests);
      } finally {
        in.close();
      }
    } finally {
      connection.close();
    }
  }

  private void readReply(DataInputStream in, Vector requests) throws IOException {
    // The reply must start with the same version, 23, that was sent.
    if (in.readShort() != 23) {
      throw new IOException("Bad protocol version");
    }
    // A copy, so each request is answered at most once. For example, two type-4 requests get the
    // first and second type-4 elements in order.
    Vector waiting = new Vector();
    for (int i = 0; i < requests.size(); i++) {
      waiting.addElement(requests.elementAt(i));
    }
    while (true) {
      int type = in.read();
      // The end of the stream ends the reply.
      if (type < 0) {
        return;
      }
      int length = in.readInt();
      // The request reads only within the element's declared length.
      LimitedInputStream element = new LimitedInputStream(in, length);
      for (int i = 0; i < waiting.size(); i++) {
        ServerRequest request = (ServerRequest) waiting.elementAt(i);
        if (request.getOrder() == type) {
          waiting.removeElementAt(i);
          try {
            request.read(new DataInputStream(element));
          } catch (java.io.EOFException shortElement) {
            // An element shorter than the reader expects (an acknowledgement without payload)
            // counts as an answer without data.
          }
          if (listener != null) {
            listener.postEvent("datarequest", request);
          }
          break;
        }
      }
      // Whatever the request left unread of its element is skipped.
      byte[] rest = new byte[256];
      while (element.read(rest, 0, rest.length) > 0) {
      }
    }
  }

  public void run() {}

  // Quarter-wave sine lookup table decoded from a packed string.
  static {
    int i = 0;
    int j = 1;
    // Hidden packed table: with an empty string the table stays empty.
    sineTable = new byte["".length() == 0 ? 0 : "".charAt(i)];
    while (i < sineTable.length) {
      int val = "".charAt(j++);
      if (val > 127) {
        val = 127 - val;
      }
      sineTable[i] = (byte) val;
      i++;
    }
    // Without the packed table, the quarter wave (sine times 250 at 0 to 90 degrees) is computed.
    if (sineTable.length == 0) {
      sineTable = new byte[91];
      for (int degree = 0; degree <= 90; degree++) {
        // Rounded to the nearest whole number, for example 125 at 30 degrees. 250 at 90 degrees is
        // stored as the byte -6, which the & 0xFF in the readers turns back into 250.
        sineTable[degree] = (byte) (int) Math.floor(250 * Math.sin(Math.toRadians(degree)) + 0.5);
      }
    }
  }
}
