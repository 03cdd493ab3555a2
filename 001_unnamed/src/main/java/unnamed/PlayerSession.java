/*
 * Bundles several roles, and the constructor used decides which one an instance can serve. The
 * first role reads and writes a length-prefixed WireMessage exchange about a location. The second
 * keeps friend entries in a ChatListPanel up to date (merging, removing, avatar upload, status
 * text). The third is a per-level grid of NavController tiles whose pending tiles are batched into
 * ServerEntry requests. The fourth is a traffic cache (two tables plus an open RecordLoader batch)
 * drained by a low-priority worker thread woken through monitor, and its entries are painted onto
 * tile images by decorateTile. Per-user values all live in sub-message 110 of place.message.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PlayerSession implements Persistable, ScreenListener, Tickable, Identifiable, InputHandler, Alignment, DataStore, LocationListener, Runnable {

  /**
   * Open batch of traffic entries queued by cacheEntry; flush submits it and clears it. It is read
   * both from the worker thread and from callers.
   */
  private volatile RecordLoader loader;
  /**
   * Set by refreshAll and cleared by stopCache; setCacheEnabled schedules a refresh only while
   * this is true.
   */
  private volatile boolean running;

  /**
   * Only the first element is read, and only under lock, by setCacheEnabled.
   */
  private static long[] retryDelays = {120000L, 180000L, 300000L, 600000L, 1200000L};

  private ChatListPanel chatPanel;

  /**
   * writeTo serializes only element 0.
   */
  private WorldKey[] worldKeys;
  /**
   * Indexed [level][chunk x][chunk y]; the outer array has viewX + 1 slots, and each level is
   * allocated on first use by tileAt, so a null level has never been touched.
   */
  private NavController[][][] tiles;
  private ReportEntry[] reportEntries;
  /**
   * Marker group that removeUserEntry puts back after a failed avatar upload; putPayload clears it
   * on success.
   */
  private SpriteGroup savedGroup;
  private MapTileManager mapManager;
  /**
   * Wait/notify object shared by run and wake; created only by the ttl constructor.
   */
  private Object monitor;
  private ResultListener resultListener;

  private LocationReporter reporter;

  /**
   * Single-slot array made by the five-argument constructor; readFrom fills slot 0 and hands the
   * array to resultListener.
   */
  private PlayerSession[] results;
  public  Place place;

  private static final Object lock = new Object();

  /**
   * lookup, cacheEntry and expire use these two tables as MapTile-to-TrafficConnection tables
   * (entriesByKey for loaded entries, keysByEntry for queued ones), while link keeps them as
   * inverse maps of each other.
   */
  private Hashtable             entriesByKey;
  private Hashtable             keysByEntry;

  /**
   * Set by flush to now + ttl; until it passes, lookup starts no new refresh batch. applyLocation
   * also copies it into the accuracy field, as it copies ttl into the base time.
   */
  private long expiry;
  /**
   * Incremented by tick; tiles whose initStage is below it get cleared by updateTiles, and it
   * selects the icon in getTileImage. The private result constructor sets 0 for a found location
   * and 1 for an empty result.
   */
  private int  mode;
  private long ttl;
  /**
   * Cache of field 111 filled by getUserId; the callback constructor sets it to the marker key
   * being replaced.
   */
  private Long userId;

  public  int    tileCount;

  /**
   * Reusable 128 by 128 renderer for decorateTile; dropCache discards it.
   */
  private ShapeNode        shapeCache;
  private WakeableThread refreshTask;

  public  Coordinate coordinate;
  public  PlayerSession origin;
  /**
   * Sum of bytes stored by storeTileData; the private result constructor stores the accuracy here
   * instead.
   */
  public  int    size;
  public  PlayerSession owner;
  public  AuthResult authResult;
  public  PathItem    pathGpsArrow;
  public  Geometry locationRef;
  /**
   * Worker wake flag in a traffic-cache instance, overlay switch in decorateTile, and the
   * condition tested by hasInvite and hasRequest in a list entry.
   */
  public  boolean active;

  private static MapTile wrapControl(final MapTile s) {
    // decorateTile and isTrafficComplete both pass keys through this wrapper before calling
    // lookup.
    return new MapTile((byte) 4, s);
  }

  public final boolean readFrom(final DataInput in) throws IOException {
    // Do initialize this object from the given InputStream.
    final WireMessage dataStore = new WireMessage(Schemas.sessionSchema);
    // The stream is an int length followed by that many message bytes; the cast requires the
    // DataInput to also be an InputStream, or a ClassCastException is thrown.
    dataStore.mergeFrom((InputStream) in, in.readInt());

    // Field 1 is a status; only 0 is treated as success. Any other value yields the empty result
    // from newEmpty.
    switch (dataStore.getInt(1)) {
      case 0: {
        final WireMessage buffer  = dataStore.getMessage(2);
        if (buffer.has(3)) {
          PlatformKeyStore.setPlatformKey(buffer.getString(3));
        }
        // Only the first element of repeated field 2 is examined.
        final WireMessage at = buffer.getMessageAt(2, 0);
        if (at.getInt(1) == 0) {
          final WireMessage entry = at.getMessage(2);
          final WireMessage payload = entry.getMessage(1);
          // Both values are divided by 10 with integer truncation, so 123457 becomes 12345.
          final Coordinate location = new Coordinate(payload.getInt(1)/10, payload.getInt(2)/10);
          // Mode 0 marks a found location; the entry's field 3 ends up in size.
          results[0] = new PlayerSession(0, location, entry.getInt(3), entry.getInt(4));
        } else {
          results[0] = newEmpty();
        }
        break;
      }
      default:
        results[0] = newEmpty();
        break;
    }
    // The listener hears of both found and empty results, and the method returns true whatever the
    // status.
    if (resultListener != null) {
      resultListener.onResults(results);
    }
    return true;
  }

  public final void writeTo(final DataOutput out) throws IOException {
    // Do dump state of this object to the given OutputStream.
    final WireMessage dataStore = new WireMessage(Schemas.stateSchema);

    // The same layout read back by readFrom: status 0 in field 1, the payload in field 2, and the
    // entry in repeated field 4 of the payload.
    dataStore.setInt(1, 0);
    final WireMessage buffer = new WireMessage(SchemaTable.listSchema);
    dataStore.setMessage(2, buffer);
    final WireMessage inout = new WireMessage(SchemaTable.entrySchema);
    buffer.addMessage(4, inout);

    final WireMessage stringWrapper = new WireMessage(SchemaTable.infoSchema);
    final String key = PlatformKeyStore.getPlatformKey();
    // An empty platform key is left out rather than written as an empty string.
    if (!TextUtil.isEmpty(key)) {
      stringWrapper.setString(3, key);
    }
    // Without world keys, the entry and info messages are still sent, just without records.
    if (worldKeys != null) {
      stringWrapper.setMessage(6, worldKeys[0].toCacheRecord());
      inout.setMessage(1, worldKeys[0].toFullRecord());
    }
    buffer.setMessage(1, stringWrapper);

    // The size is computed after every field is set, so the int prefix matches the bytes written
    // next.
    out.writeInt(dataStore.computeSize());
    dataStore.writeTo((OutputStream) out);
  }

  public final void syncEntries(final Vector occupied, final Vector messages) {
    // Does nothing when both vectors are empty.
    if (occupied.size() > 0 || messages.size() > 0) {
      // Adds entries for unknown users and publishes the merged list.
      final Vector pending = new Vector();
      final LongList ids = new LongList();
      Place place;
      PlayerSession session;

      Vector regists = new Vector();
      for (int i = 0, size = occupied.size(); i < size; i++) {
        final WireMessage pair = (WireMessage)occupied.elementAt(i);
        // Each element of occupied is a WireMessage carrying the id in field 4, the label in field
        // 5 and the display name in field 6.
        final long id = pair.getLong(4);
        session = chatPanel.findEntryById(id);
        if (session == null) {
          final String label    = pair.getString(5);
          final String display  = pair.getString(6);
          place = new Place(null, label, (byte)0);
          session = new PlayerSession(false, place);
          // This runs before the setters below, all of which write into sub-message 110 of this
          // message.
          Place.replaceWithCopy(session.place.message, 110);
          session.setUserId(pair.getLong(4));
          session.setDisplayName(display);
          pending.addElement(session.place);
        }
        // Known and new entries alike are reset to status 0, and their ids are remembered so that
        // the negative ids chosen below cannot collide with them.
        session.setStatus(0);
        ids.add(session.getUserId());
        // getRecord returns field 112, which setDisplayName writes, so regists holds display names
        // to match against the usernames below.
        regists.addElement(session.getRecord());
      }

      // Users without an id get unused negative ids.
      long tentId = -1;
      for (int i = 0, size = messages.size(); i < size; i++) {
        final String username = (String)messages.elementAt(i);

        if (regists.contains(username) || chatPanel.findEntryByName(username) != null) {
          continue;
        }
        // Because of the pre-decrement the first candidate is -2; if -2 is taken by ids or the
        // panel, the loop moves on to -3, and so on.
        do {
          tentId--;
        } while (ids.contains(tentId) || chatPanel.findEntryById(tentId) != null);

        session = new PlayerSession(false, new Place(null, username, (byte)0));
        Place.replaceWithCopy(session.place.message, 110);
        session.setUserId(tentId);
        session.setDisplayName(username);
        session.setStatus(0);
        pending.addElement(session.place);
      }

      // Existing model items keep their order and the new places are appended after them.
      final Place[] pendingPlaces = new Place[chatPanel.model.getItemCount() + pending.size()];
      for (int i = 0, size = chatPanel.model.getItemCount(); i < size; i++) {
        pendingPlaces[i] = (Place)chatPanel.model.getItemAt(i);
      }
      for (int i = 0, size = pending.size(); i < size; i++) {
        pendingPlaces[i + chatPanel.model.getItemCount()] = (Place)pending.elementAt(i);
      }
      // The new list keeps the map's current center, level, frozen state and spans, so the view
      // does not jump.
      final AuthResult pathSet = new AuthResult(
        chatPanel.mapTileManager.getCenter(),
        chatPanel.mapTileManager.getLevel(),
        chatPanel.mapTileManager.isFrozen());
      final int l = chatPanel.mapTileManager.getSpanX();
      final int t = chatPanel.mapTileManager.getSpanY();

      chatPanel.setList(new UIHelper(pendingPlaces, pathSet, l, t), false);
    }
  }

  public final boolean requestPendingTiles(final Renderable callback) {
    ServerEntry last = null;
    Vector requests = null;
    for (int l = 0; l <= mapManager.viewX; l++) {
      // Levels never allocated by tileAt are skipped.
      if (tiles[l] != null) {
        boolean pending = false;
        for (int i = 0; i < mapManager.toChunkX(l); i++) {
          for (int j = 0; j < mapManager.toChunkY(l); j++) {
            if (tiles[l][i][j].state == 1) {
              pending = true;
              // This only leaves the inner loop; the flag is already set, so the rest of the scan
              // is harmless.
              break;
            }
          }
        }
        if (pending) {
          if (requests == null) {
            requests = new Vector();
          }
          int count = 0;
          // One request is made per level that has tiles in state 1, and each of them is first
          // created with enabled false.
          final ServerEntry request = new ServerEntry(callback, mapManager.baseName);
          request.enabled = false;
          request.addTimedRecord(l);
          for (int i = 0; i < mapManager.toChunkX(l); i++) {
            for (int j = 0; j < mapManager.toChunkY(l); j++) {
              final NavController tile = tiles[l][i][j];
              if (tile.state == 1) {
                count++;
                // Each tile added to the request is marked so that tickTiles can later unmark it.
                tile.markPending();
                request.addPair(i, j);
              }
            }
          }
          if (count != 0) {
            last = request;
            requests.addElement(request);
          }
        }
      }
    }
    // Only the last request built in this pass gets enabled set to true.
    if (last != null) {
      last.enabled = true;
    }
    // Returns true when at least one request was flushed, and false when no allocated tile was in
    // state 1.
    if (requests != null) {
      final int count = requests.size();
      if (count != 0) {
        for (int i = 0; i < count; i++) {
          ((ServerEntry) requests.elementAt(i)).flush();
        }
        return true;
      }
    }
    return false;
  }

  public final boolean decorateTile(final TileImage view, final boolean willModify) {
    TrafficConnection traffic = null;
    MapTile tile = view.key;
    // Traffic is fetched only for zoom levels 9 to 19. With willModify, lookup may also queue the
    // tile for loading.
    if (active && tile.zoom.level >= 9 && tile.zoom.level <= 19) {
      traffic = owner.lookup(wrapControl(view.key), willModify);
    }
    int trafficStamp = 0;
    if (active) {
      // Touching startTime keeps the entry from being removed by expire while tiles still use it.
      final TrafficConnection current = owner.lookup(wrapControl(view.key), false);
      if (current != null && current.hasEntries()) {
        if (!current.hasNoEntries()) {
          trafficStamp = (int) current.getTimestamp();
        }
        current.startTime = System.currentTimeMillis();
      }
    }
    final int pathVersion;
    if (authResult != null) {
      pathVersion = authResult.getVersion();
    } else {
      pathVersion = 0;
    }
    // Identifies the overlay content so that unchanged tiles are not redrawn.
    final int stamp = trafficStamp * 29 + pathVersion;
    // Nothing is done, and false is returned, unless the tile has a fresh image whose recorded
    // stamp differs from the current one. For example, a traffic timestamp of 3 and a path version
    // of 2 give a stamp of 3 * 29 + 2 = 89.
    if (view.hasImage() && !view.imageStale && view.imageLevel != stamp) {
      // An image already decorated (imageLevel not 0) with an outdated stamp is reverted and
      // reported as changed. An undecorated image with nothing to draw is left as it is.
      if (traffic == null && authResult == null || view.imageLevel != 0) {
        if (view.imageLevel != 0 && view.imageLevel != stamp) {
          view.revertImage();
          view.getImage();
          return true;
        }
      } else {
        // A traffic entry with no segments counts as no traffic.
        if (traffic != null && !traffic.hasEntries()) {
          traffic = null;
        }
        final CompositeElement shapes = new CompositeElement();
        if (traffic != null) {
          final ShapeNode root = new ShapeNode(false, false, false);
          // startPath is called on origin, so origin must be set here, which the boolean
          // constructor does.
          final PlayerSession pathOwner = origin;
          traffic.startTime = System.currentTimeMillis();
          final SpeedAzimuth[][] segments = traffic.entries;
          tile = traffic.mapTile;
          ZoomLevel zoom = tile.zoom;
          final boolean forward = traffic.localOnly;
          int width;
          // Outline width by zoom: 5 up to level 9, 6 for 10 to 11, 8 for 12 to 13, and 9 above.
          // It is shifted left 8 bits, the same scale addPoint applies to coordinates.
          if (zoom.level <= 13) {
            if (zoom.level <= 11) {
              if (zoom.level > 9) {
                width = 6;
              } else {
                width = 5;
              }
            } else {
              width = 8;
            }
          } else {
            width = 9;
          }
          // Outline drawn below the colored lines.
          final ShapeNode outline = root.createEmpty();
          final int outlineWidth = width << 8;
          // All segments share one outline node; a stopped point starts a new subpath with moveTo
          // instead of drawing a line to it.
          for (int i = 0; i < segments.length; i++) {
            final SpeedAzimuth[] line = segments[i];
            addPoint(outline, line[0], zoom, false, forward);
            for (int j = 1; j < line.length; j++) {
              final SpeedAzimuth point = line[j];
              addPoint(outline, point, zoom, !point.isStopped(), forward);
            }
          }
          root.addTexturedShape(outline, -2130706433, outlineWidth);

          zoom = tile.zoom;
          final boolean lineForward = traffic.localOnly;
          // Colored line width is 2 up to level 11, 3 for 12 to 13, and 4 above, in the same
          // shifted units as the outline.
          if (zoom.level <= 13) {
            if (zoom.level <= 11) {
              width = 2;
            } else {
              width = 3;
            }
          } else {
            width = 4;
          }
          final int lineWidth = width << 8;
          // A new path starts wherever the segment color changes.
          for (int i = 0; i < segments.length; i++) {
            final SpeedAzimuth[] line = segments[i];
            ShapeNode path = pathOwner.startPath(root, line[0], zoom, lineForward);
            int color = colorFor(line[0]);
            for (int j = 1; j < line.length; j++) {
              final SpeedAzimuth point = line[j];
              addPoint(path, point, zoom, !point.isStopped(), lineForward);
              // Stopped points never change the color, so a color run only breaks at a moving
              // point.
              if (!point.isStopped()) {
                final int next = colorFor(point);
                if (next != color) {
                  strokePath(root, path, color, lineWidth);
                  path = pathOwner.startPath(root, point, zoom, lineForward);
                  color = next;
                }
              }
            }
            strokePath(root, path, color, lineWidth);
          }
          shapes.insertChild(root.children, -1);
        }
        if (authResult != null) {
          final ShapeNode route = ShapeNode.buildFromModel(authResult, view.key);
          if (route != null) {
            shapes.insertChild(route, -1);
          }
        }
        final ImageWrapper decorated;
        if (ShapeNode.containsShape(shapes)) {
          // The renderer is created on first need and kept, so later tiles reuse it.
          if (shapeCache == null) {
            shapeCache = new ShapeNode(128, 128);
          }
          decorated = shapeCache.renderToImage(view.getImage(), shapes);
        } else {
          decorated = null;
        }
        // Even when nothing could be drawn, the stamp is recorded so the same content is not tried
        // again.
        if (decorated == null) {
          view.setImage(view.getImage(), stamp);
          return true;
        }
        view.setImage(decorated, stamp);
      }
      return true;
    }
    return false;
  }

  public final void setPathSet(final PathItem[] arrows) {
    final int count;
    // The GPS arrow, when set, is appended after the given arrows. For example, two arrows plus
    // the GPS arrow give three items with the GPS arrow at index 2.
    if (arrows != null) {
      count = arrows.length;
    } else {
      count = 0;
    }
    final int extra;
    if (pathGpsArrow == null) {
      extra = 0;
    } else {
      extra = 1;
    }
    final int total = count + extra;
    if (total != 0) {
      if (pathGpsArrow != null) {
        final PathItem[] all = new PathItem[total];
        if (arrows != null) {
          System.arraycopy(arrows, 0, all, 0, arrows.length);
        }
        all[total - 1] = pathGpsArrow;
        authResult = new AuthResult(all);
      } else if (arrows != null) {
        authResult = new AuthResult(arrows);
      }
    } else {
      // No arrows and no GPS arrow clears the path set, which decorateTile then treats as path
      // version 0.
      authResult = null;
    }
  }

  public final void uploadAvatar(byte[] data) {
    // The first panel entry is the user whose avatar is replaced; the current marker group is kept
    // so that a failed upload can restore it.
    final Long id = chatPanel.getFirstEntry().getUserId();
    final SpriteGroup previous = (SpriteGroup) ChatListPanel.markersOf(chatPanel).get(id);
    try {
      final ImageWrapper decoded = LocationReporter.getInstance().getConverter().createThumbnail(data, 96);
      // The uploaded bytes are the re-encoded 96-pixel thumbnail, not the caller's original data.
      data = ImageEncoder.encode(decoded);
      // Each size is the width of one glyph in the matching icon font, and each image is scaled
      // from the previous one.
      int side = chatPanel.uiHelper.getSmallProfileIcon().getCharWidth('\ued49');
      final ImageWrapper small = decoded.scaleTo(side, side);
      side = chatPanel.uiHelper.getProfileIcon().getCharWidth('\ued49');
      final ImageWrapper medium = small.scaleTo(side, side);
      side = chatPanel.uiHelper.getBigProfileIcon().getCharWidth('\ued49');
      final ImageWrapper large = medium.scaleTo(side, side);
      final SpriteGroup group = new SpriteGroup(small, medium, large, chatPanel.getFirstEntry().getUserId());
      // The new group is shown before the upload finishes. Because this put is the last step in
      // the try block, an exception leaves the old group in place and nothing is submitted.
      ChatListPanel.markersOf(chatPanel).put(id, group);
    } catch (Exception e) {
      EventLogger.logError("FriendsLayer", e);
      data = null;
    } catch (OutOfMemoryError e) {
      EventLogger.logFatalError("FriendsLayer", e);
      data = null;
    }
    if (data != null) {
      // The callback session's putPayload drops the saved group on success, and its putFailed
      // restores it through removeUserEntry.
      MapTileManager.getInstance().submit(new SavedEntry(null, null, null, null, data,
          ChatListPanel.accountOf(chatPanel), new PlayerSession(this, id, previous)));
    }
  }

  public final void sendStatusMessage(final String message) {
    final PlayerSession self = chatPanel.getFirstEntry();
    String name = self.getAlias();
    // The alias is used when set; otherwise the place's display title.
    if (TextUtil.isEmpty(name)) {
      name = self.place.getDisplayTitle();
    }
    MapTileManager.getInstance().submit(new SavedEntry(null, message, null, name, null,
        ChatListPanel.accountOf(chatPanel), new SocialManager(this, self)));
    // The input field is cleared right after submitting, without waiting for an answer.
    ChatListPanel.messageFieldOf(chatPanel).setText("");
  }

  public final boolean applyLocation(final PlayerSession session) {
    // Returns false and changes nothing when this instance has no coordinate.
    if (coordinate != null) {
      final Coordinate previous;
      // Both previous positions are read before being overwritten, because the change check below
      // needs them.
      if (session.locationRef == null) {
        previous = null;
      } else {
        previous = session.locationRef.asCoordinate();
      }
      final Coordinate placePrevious;
      if (session.place.geometry != null) {
        placePrevious = session.place.geometry.asCoordinate();
      } else {
        placePrevious = null;
      }
      session.locationRef = coordinate;
      session.place.setGeometry(coordinate);
      session.setAccuracy(expiry);
      session.setBaseTime(ttl);
      // Returns true when either previous position was missing or differs from the new coordinate
      // in latitude or longitude.
      if (previous == null || placePrevious == null || coordinate.latitude != previous.latitude
          || coordinate.latitude != placePrevious.latitude || coordinate.longitude != previous.longitude
          || coordinate.longitude != placePrevious.longitude) {
        return true;
      }
    }
    return false;
  }

  public final boolean drawChar(final char symbol, final GraphicsContext g, int x, int y) {
    final int prev = g.getColor();
    final int color;
    switch (symbol) {
      case 't':
        color = 0x00ffc800;
        break;
      case 'e':
        color = 0x00ff1e1e;
        break;
      case 's':
        color = 0x0002ff1c;
        break;
      default:
        color = -1;
    }
    if (containsChar(symbol)) {
      // Draw Key icons.
      x += 5;
      y += 5;
      if (symbol == '/') {
        g.setColor(0x009f261a);
        // The black bars cover the middle row band and column band of the 5 by 5 square, leaving
        // only its four corner pixels in the color.
        g.fillRect(x-2, y-2, 5, 5);
        g.setColor(0x00000000);
        g.fillRect(x-2, y-2+1, 5, 3);
        g.fillRect(x-2+1, y-2, 3, 5);
        g.setColor(prev);
        return true;
      }
      g.setColor(0x00000000);
      // A black cross of size 5 under a colored cross of size 3 gives each symbol a dark outline.
      UIHelper.drawDiagonalCross(g, x, y, 5);
      g.setColor(color);
      UIHelper.drawDiagonalCross(g, x, y, 3);
      g.setColor(prev);
      return true;
    }
    // Not symbol.
    return false;
  }

  // Tiling -------------------------------------------------------

  public final void resetTileCounts() {
    // Level 0 tiles are cleared and recounted, so tileCount ends up as the number of level 0 tiles
    // in state 3. Other levels only get resetIcons.
    tileCount = 0;
    for (int i = 0; i <= mapManager.viewX; i++) {
      if (tiles[i] != null) {
        for (int j = 0; j < mapManager.toChunkX(i); j++) {
          for (int k = 0; k < mapManager.toChunkY(i); k++) {
            final NavController tile = tiles[i][j][k];
            if (i == 0) {
              tile.clearIcons();
              if (tile.state == 3) {
                tileCount++;
              }
            } else {
              tile.resetIcons();
            }
          }
        }
      }
    }
  }

  public final void updateTiles() {
    // Starts at level 1, so level 0 icons survive a tick. A tile whose initStage is below mode was
    // initialized before the latest tick.
    for (int i = 1; i <= mapManager.viewX; i++) {
      if (tiles[i] != null) {
        for (int j = 0; j < mapManager.toChunkX(i); j++) {
          for (int k = 0; k < mapManager.toChunkY(i); k++) {
            final NavController tile = tiles[i][j][k];
            if (tile.initStage < mode) {
              tile.clearIcons();
            }
          }
        }
      }
    }
  }

  public final void tickTiles() {
    for (int i = 0; i <= mapManager.viewX; i++) {
      if (tiles[i] != null) {
        for (int j = 0; j < mapManager.toChunkX(i); j++) {
          for (int k = 0; k < mapManager.toChunkY(i); k++) {
            // This undoes the markPending calls made by requestPendingTiles on every allocated
            // tile.
            tiles[i][j][k].unmarkPending();
          }
        }
      }
    }
  }

  private NavController tileAt(final int l, final int x, final int y) {
    // The whole grid for a level is built on first access; x and y must then lie inside toChunkX
    // and toChunkY of that level.
    if (tiles[l] == null) {
      int cols = mapManager.toChunkX(l);
      int rows = mapManager.toChunkY(l);
      tiles[l] = new NavController[cols][];
      for (int i = 0; i < cols; i++) {
        tiles[l][i] = new NavController[rows];
        for (int j = 0; j < rows; j++) {
          tiles[l][i][j] = new NavController();
        }
      }
    }
    return tiles[l][x][y];
  }

  public final ImageWrapper getTileImage(final int l, final int x, final int y, final boolean visited) {
    ImageWrapper image;
    final NavController tile = tileAt(l, x, y);
    // When there is no icon for the current mode, only a visited tile above level 0 falls back to
    // a piece of the base layer.
    if ((image = tile.getIcon(mode)) == null && visited && l > 0) {
      final NavController ancestor = tileAt(l, x, y);
      image = ancestor.extraImage;
      if (image == null) {
        // Cut the matching part out of the base layer image.
        image = getTileImage(0, x >> l, y >> l, false);
        if (image != null) {
          // Example: for l = 2, x = 5, y = 6, the base tile is (1, 1), size is 64 >> 2 = 16, and
          // the crop starts at (5 & 3) * 16 = 16 and (6 & 3) * 16 = 32. The piece is cached in
          // extraImage.
          final int size = 64 >> l;
          return ancestor.extraImage = image.getSubImage(
            (x & ((1 << l) - 1)) * size,
            (y & ((1 << l) - 1)) * size,
            size, size, 64, 64);
        }
        return null;
      }
    }
    return image;
  }

  public final synchronized TrafficConnection lookup(final MapTile key, final boolean willModify) {
    // Levels above 19 have no traffic.
    if (key.zoom.level > 19) {
      return null;
    }
    TrafficConnection entry = (TrafficConnection) entriesByKey.get(key);
    final TrafficConnection tentry = (TrafficConnection) keysByEntry.get(key);
    if (entry != null) {
      final long age = System.currentTimeMillis() - entry.getTimestamp();
      // A loaded entry is queued again only when the caller will modify it, it is not already
      // queued, and it is older than half the ttl (for ttl 60000, older than 30000). It must also
      // be past expiry or have a batch already open, which limits how often new batches start.
      if (
        willModify
        && tentry == null
        && age > ttl / 2L
        && (System.currentTimeMillis() > expiry || loader != null))
      {
        cacheEntry(key, entry);
        return entry;
      }
    } else {
      if (tentry != null) {
        return tentry;
      }
      // A new entry is only stored (through cacheEntry) when willModify is set; otherwise the
      // caller gets a fresh, unstored object.
      entry = new TrafficConnection(key);
      if (willModify) {
        cacheEntry(key, entry);
      }
    }
    return entry;
  }

  private synchronized void expire(final long expiration) {
    for (final Enumeration e = entriesByKey.keys(); e.hasMoreElements();) {
      final MapTile key = (MapTile)e.nextElement();
      final TrafficConnection entry = (TrafficConnection)entriesByKey.get(key);
      // Age is measured from startTime, which decorateTile refreshes each time it uses an entry.
      if (System.currentTimeMillis() - entry.startTime > expiration) {
        entriesByKey.remove(key);
      }
    }
  }

  public final void setCacheEnabled(final boolean disabled) {
    if (refreshTask != null) {
      // Any earlier task is stopped first, so at most one refresh task from this instance stays
      // scheduled.
      refreshTask.requestStop();
    }
    // The parameter means disabled: true only stops the task.
    if (running && !disabled) {
      refreshTask = new WakeableThread(this);
      final long delay;
      synchronized (PlayerSession.lock) {
        delay = PlayerSession.retryDelays[0];
      }
      refreshTask.schedule(delay);
    }
  }

  /**
   * Worker of the traffic cache (ttl constructor): each wake sends the open loader batch and
   * drops entries older than the ttl. It sleeps while active is false.
   */
  public final void run() {
    while (true) {
      synchronized (monitor) {
        // The flag is read and reset under monitor, so a wake arriving during flush and expire
        // causes one more pass.
        while (!active) {
          try {
            monitor.wait();
          } catch (InterruptedException e) {
            // An interrupt ends the worker for good.
            return;
          }
        }
        active = false;
      }
      flush();
      expire(ttl);
    }
  }

  public final synchronized void wake() {
    // The flag is set before notifying, so a worker that wakes up sees it and leaves its wait
    // loop.
    active = true;
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }

  public final void poll() {
    final PlayerSession firstEntry = chatPanel.getFirstEntry();
    if (firstEntry != null) {
      // Copies this instance's coordinate into the user's own entry, and regroups the panel only
      // if the position changed.
      if (applyLocation(firstEntry)) {
        ChatListPanel.refreshGroupsOf(chatPanel, true);
      }
      // Only an empty model in mode 0 or 1 triggers a selection update and a state refresh.
      if (chatPanel.model != null
          && (chatPanel.model.getMode() == 1
              || chatPanel.model.getMode() == 0)
          && chatPanel.model.getItemCount() == 0) {
        if (ChatListPanel.hasLocationOf(chatPanel)) {
          ChatListPanel.updateSelectionOf(chatPanel, true);
        }
        chatPanel.refreshState();
      }
    }
  }

  public final void removeEntries(final Vector sessions) {
    // Each session leaves the status-one list and is marked with status -1 and place state 0; the
    // panel is refreshed once afterwards.
    for (int i = 0; i < sessions.size(); i++) {
      final PlayerSession session = (PlayerSession) sessions.elementAt(i);
      ChatListPanel.statusOneEntriesOf(chatPanel).removeElement(session);
      session.setStatus(-1);
      session.place.setState((byte) 0);
    }
    ChatListPanel.clearSelectionRefsOf(chatPanel);
    chatPanel.refreshAll();
  }

  public final void removeOwner() {
    final LongList ids = new LongList();
    // The owner's id goes into the ids slot of the submitted request, and the local entry is
    // marked removed right away, without waiting for an answer.
    ids.add(owner.getUserId());
    MapTileManager.getInstance().submit(new TextField(null, null, null, null, ids, null, null, null,
        ChatListPanel.accountOf(chatPanel), null));
    owner.setStatus(-1);
    owner.place.setState((byte) 0);
    ChatListPanel.refreshGroupsOf(chatPanel, true);
    ChatListPanel.clearSelectionRefsOf(chatPanel);
    chatPanel.refreshAll();
  }

  public final void removeUserEntry(final int key) {
    // Failure path of an avatar upload: shows message 153, then puts the saved group back under
    // userId, or just removes the new marker when none was saved.
    owner.chatPanel.reporter.setTargetUrl(LocationReporter.getStringById(153), 0);
    if (ChatListPanel.markersOf(owner.chatPanel).containsKey(userId)) {
      ChatListPanel.markersOf(owner.chatPanel).remove(userId);
      if (savedGroup != null) {
        ChatListPanel.markersOf(owner.chatPanel).put(userId, savedGroup);
      }
    }
  }

  public final void setStatus(final int op) {
    // Silently does nothing when the place has no sub-message 110. getStatusCode reads the same
    // field 128 and gives -1 when it is absent.
    if (place.message != null && place.message.has(110)) {
      place.message.getMessage(110).setInt(128, op);
    }
  }

  public final void setStatusText(final String text) {
    if (place.message != null && place.message.has(110)) {
      place.message.getMessage(110).setString(113, text);
    }
  }

  public final boolean hasInvite() {
    // Only an inactive entry can report an invite; field 133 must be present and true. hasRequest
    // does the same with field 132.
    if (!active) {
      WireMessage buffer = Place.getSubMessage(place.message, 110);
      if (buffer.has(133) && buffer.getBool(133)) {
        return true;
      }
    }
    return false;
  }

  public final boolean hasRequest() {
    if (!active) {
      WireMessage buffer = Place.getSubMessage(place.message, 110);
      if (buffer.has(132) && buffer.getBool(132)) {
        return true;
      }
    }
    return false;
  }

  public final boolean isSharing() {
    // Needs flag 134 and the time check of isInWindow.
    if (Place.getSubMessage(place.message, 110).getBool(134) && isInWindow()) {
      return true;
    }
    return false;
  }

  public final boolean isInWindow() {
    // Reads field 130 as written by setBaseTime; a negative value, such as the -1 stored for an
    // unknown base time, means not in the window.
    long ticksPassed = getAgeMillis();
    if (ticksPassed >= 0) {
      long maxSessionTicks = Place.getNestedLong(place.message, 110, 131);
      // The limit is field 131 minus the base time, or 40 * 60000 (2,400,000) when 131 is -1. For
      // example, a value of 1,000,000 with the default limit is in the window.
      if (maxSessionTicks != -1) {
        maxSessionTicks = maxSessionTicks - getBaseTime();
      } else {
        maxSessionTicks = 40 * 60000L;
      }
      if (ticksPassed < maxSessionTicks) {
        return true;
      }
    }
    return false;
  }

  public final boolean isRecent() {
    // Compares the same field 130 that isInWindow uses.
    if (getAgeMillis() < 86400000L) {
      return true;
    }
    return false;
  }

  public final boolean isIdle() {
    if (getStatusCode() == 0) {
      return true;
    }
    return false;
  }

  public final boolean isInitial() {
    if (mode == 0) {
      return true;
    }
    return false;
  }

  public final boolean isPending() {
    if (getStatusCode() == 1) {
      return true;
    }
    return false;
  }

  public final boolean isConfirmed() {
    if (getStatusCode() == 2) {
      return true;
    }
    return false;
  }

  public final void tickIfReady() {
    // Does nothing while offline.
    if (AuthManager.isOnline()) {
      refreshAll();
    }
  }

  public final synchronized void startWorker() {
    // Starts a worker only while active is true, and clears the flag first so the new thread waits
    // in run until wake. Priority 1 is the lowest Java thread priority.
    if (active) {
      active = false;
      final Thread worker = new Thread(this);
      worker.setPriority(1);
      worker.start();
    }
  }

  private void stopCache() {
    // With running false, setCacheEnabled no longer schedules a task.
    running = false;
    if (refreshTask != null) {
      refreshTask.requestStop();
    }
  }

  public final synchronized void flush() {
    if (loader != null) {
      MapTileManager.getInstance().submit(loader);
      loader = null;
      // Starts a new window during which lookup only adds to a batch that is already open.
      expiry = System.currentTimeMillis() + ttl;
    }
  }

  private void setDisplayName(final String name) {
    final WireMessage buffer = Place.getSubMessage(place.message, 110);
    if (buffer != null) {
      buffer.setString(112, name);
    }
  }

  public final String getAlias() {
    final WireMessage buffer = Place.getSubMessage(place.message, 110);
    return buffer.has(136) ? buffer.getString(136) : null;
  }

  public final Long getUserId() {
    // Read lazily from field 111 and cached. After the first read, only setUserId keeps the cache
    // and the field in step.
    if (userId == null) {
      final WireMessage buffer = Place.getSubMessage(place.message, 110);
      userId = new Long(buffer.getLong(111));
    }
    return userId;
  }

  private void setUserId(final long id) {
    Place.getSubMessage(place.message, 110).setLong(111, id);
    userId = new Long(id);
  }

  public final void setFlag129(boolean value) {
    Place.getSubMessage(place.message, 110).setBool(129, value);
  }

  public final void setFlag132(boolean defaultValue) {
    Place.getSubMessage(place.message, 110).setBool(132, defaultValue);
  }

  public final void setAlias(final String alias) {
    Place.getSubMessage(place.message, 110).setString(136, alias);
  }

  public final boolean getFlag129() {
    return Place.getSubMessage(place.message, 110).getBool(129);
  }

  private int getStatusCode() {
    return Place.getNestedIntOrDefault(place.message, 110, 128, -1);
  }

  public final long getAgeMillis() {
    return Place.getNestedLong(place.message, 110, 130);
  }

  public final long getAccuracy() {
    return Place.getNestedLong(place.message, 110, 122);
  }

  public final long getBaseTime() {
    return Place.getNestedLong(place.message, 110, 121);
  }

  public final String getStatusText() {
    return Place.getNestedString(place.message, 110, 113);
  }

  public final String getRecord() {
    return Place.getNestedString(place.message, 110, 112);
  }

  public final String getInfoText() {
    return Place.getNestedString(place.message, 110, 127);
  }

  public final void setAccuracy(final long value) {
    final WireMessage buffer = place.message.getMessage(110);
    // Any negative value is stored as -1.
    if (value >= 0) {
      buffer.setLong(122, value);
    } else {
      buffer.setLong(122, -1L);
    }
  }

  public final void setBaseTime(final long uptime) {
    final WireMessage buffer = place.message.getMessage(110);
    // Field 130 is derived as now minus uptime, or -1 when uptime is negative. For example, with
    // the clock at 10,000 and uptime 4,000, field 130 becomes 6,000.
    buffer.setLong(121, uptime);
    if (uptime < 0) {
      buffer.setLong(130, -1);
    } else {
      buffer.setLong(130, System.currentTimeMillis() - uptime);
    }
  }

  public final void clearPending() {
    final WireMessage buffer = place.message;
    // Removes index 0 repeatedly until repeated field 4 is empty.
    while (buffer.getCount(4) > 0) {
      buffer.removeAt(4, 0);
    }
  }

  public final void setRouteArrow(final PathItem arrow) {
    if (AuthManager.isRoutingEnabled()) {
      // Ignored unless routing is enabled. setPathSet(null) rebuilds the path set from the GPS
      // arrow alone, dropping any arrows set before.
      pathGpsArrow = arrow;
      setPathSet(null);
    }
  }

  public final boolean containsChar(final char symbol) {
    // Must accept exactly the characters returned by getSymbols, which drawChar renders.
    if ("est/".indexOf(symbol) >= 0) {
      return true;
    }
    return false;
  }

  public final boolean isTrafficComplete(final MapTileManager view) {
    final MapTile[] keys = view.visibleTiles;
    // No visible tiles counts as complete.
    if (keys != null) {
      for (int i = 0; i < keys.length; i++) {
        final TrafficConnection entry = owner.lookup(wrapControl(keys[i]), false);
        // A tile counts as complete only when the owner's cache has an entry for it, the entry has
        // entries, and either hasNoEntries is true or its timestamp is 0.
        if (entry == null || !entry.hasEntries() || !entry.hasNoEntries() && entry.getTimestamp() != 0L) {
          return false;
        }
      }
      return true;
    }
    return true;
  }

  public final void link(
      final Object key,
      final Object entry,
      final boolean willModify) {
    // Strict mode: throws if the key is already linked to a different entry or the entry to a
    // different key, and links both ways only when neither conflicts.
    if (!willModify) {
      Object stored = entriesByKey.get(key);
      if (stored != null && !stored.equals(entry)) {
        throw new IllegalStateException("Dangling value.");
      }
      stored = keysByEntry.get(entry);
      if (stored != null && !stored.equals(key)) {
        throw new IllegalStateException("Dangling key.");
      }
      entriesByKey.put(key, entry);
      keysByEntry.put(entry, key);
    } else {
      // Replace mode keeps the tables inverse. For example, with A linked to X, link(A, Y, true)
      // removes X from keysByEntry and then links Y back to A. Hashtable rejects null keys and
      // values.
      final Object stored = entriesByKey.put(key, entry);
      if (stored != null && !stored.equals(entry)) {
        keysByEntry.remove(stored);
      }
      final Object previousKey = keysByEntry.put(entry, key);
      if (previousKey != null && !previousKey.equals(key)) {
        entriesByKey.remove(previousKey);
      }
    }
  }

  private synchronized void cacheEntry(final MapTile key, final TrafficConnection entry) {
    // The batch is opened on demand; recording the tile in keysByEntry lets lookup return the
    // queued entry and stops it from being queued twice.
    if (loader == null) {
      loader = new RecordLoader(this);
    }
    loader.enqueue(entry);
    keysByEntry.put(key, entry);
  }

  public final void showFriendLocation(final Waypoint poi, final Long id) {
    // Pins the reporter to the waypoint for this friend id, then centers the map on it.
    ChatListPanel.reporterOf(chatPanel).setManualLocation(poi.coordinates, id, true);
    chatPanel.mapTileManager.moveToTarget(poi.coordinates);
    chatPanel.refreshAll();
  }

  public final void resolveAddress(final Coordinate location, final LocationReporter target) {
    // The address lookup runs later through the account, with the reporter as its target.
    ChatListPanel.accountOf(chatPanel).runLater(new ReporterCallback(this, target));
  }

  public final String getDisplayLabel(final boolean preferShort) {
    // The short name wins only when requested and non-empty.
    if (preferShort) {
      final String label = place.getShortName();
      if (!TextUtil.isEmpty(label)) {
        return label;
      }
    }
    return place.getLabel();
  }

  // Two of the colors also get a wider shadow stroke below them.
  private static void strokePath(final ShapeNode root, final ShapeNode path, final int color, final int width) {
    // The shadow is added first so it lies under the line, 384 units wider; for example, a line
    // width of 3 << 8 = 768 gets a shadow of 1152. Both shadowed colors come from colorFor for
    // moving segments with speed below 50.
    if (color == 1627382784 || color == 815333376) {
      final int shadow;
      if (color == 1627382784) {
        shadow = 1627372032;
      } else {
        shadow = -1605894144;
      }
      root.addTexturedShape(path, shadow, width + 384);
    }
    root.addTexturedShape(path, color, width);
  }

  // Offsets the point sideways along its angle so both directions can be drawn apart.
  private static void addPoint(final ShapeNode node, final SpeedAzimuth segment, final ZoomLevel zoom,
      final boolean connect, final boolean forward) {
    // Coordinates are scaled by 256, the unit of the stroke widths.
    final int px = segment.lat << 8;
    final int py = segment.lng << 8;
    final int offset;
    // The sideways offset is 4 up to zoom level 10 and 5 above. (offset << 7) is 512 or 640,
    // multiplied by cos or sin of the angle and divided by 250.
    if (zoom.level <= 10) {
      offset = 4;
    } else {
      offset = 5;
    }
    int angle = segment.azimuth;
    // Shifting the angle by 180 moves the offset to the other side of the road.
    if (!forward) {
      angle += 180;
    }
    final int x = px + (offset << 7) * MapTileManager.cos(angle) / 250;
    final int y = py + (offset << 7) * MapTileManager.sin(angle) / 250;
    if (connect) {
      node.lineTo(x, y);
    } else {
      node.moveTo(x, y);
    }
  }

  private static int colorFor(final SpeedAzimuth segment) {
    // Five outcomes: stopped; moving without a speed; speed below 25; 25 to 49; and 50 or more.
    // For example, speed 30 takes the 25 to 49 value.
    if (!segment.isStopped()) {
      if (segment.hasSpeed()) {
        if (segment.speed >= 25) {
          return segment.speed < 50 ? 1627382784 : 1610660864;
        }
        return 815333376;
      }
      return 1624363473;
    }
    return 16777215;
  }

  public final boolean hasTileLayer(final int l, final int x, final int y, final boolean visited) {
    final NavController tile = tileAt(l, x, y);
    // Only state 3 counts as present; a missing tile that is being viewed is marked active
    // instead.
    if (tile.state != 3) {
      if (visited) {
        tile.markActive();
      }
      return false;
    }
    return true;
  }

  public final void storeTileData(final int l, final int x, final int y, final byte[] data) {
    final NavController tile = tileAt(l, x, y);
    // Each call adds one to tileCount and the byte length to size, even for a tile that already
    // had data; data must not be null.
    tileCount++;
    size += data.length;
    tile.setIconBytes(data);
  }

  public final void tick() {
    mode++;
  }

  private void refreshAll() {
    // Marks the cache as running before sending, so setCacheEnabled can later reschedule.
    running = true;
    sendSession(this);
  }

  public final void dropCache() {
    // Sends the owner's open batch rather than dropping it.
    owner.flush();
    shapeCache = null;
  }

  public final void resetView() {
    final PlayerSession oldSession = owner;
    // Removes the owner as a preference listener (the ttl constructor added it) and wakes its
    // worker for one more flush and expire pass.
    PreferenceStore.removeListener(owner);
    oldSession.wake();
  }

  public final void sendPing() {
    // Shows message 239 with mode 2.
    owner.chatPanel.reporter.setTargetUrl(LocationReporter.getStringById(239), 2);
  }

  public final void onResume() {
    refreshAll();
  }

  public final void onPause() {
    stopCache();
  }

  public final void onShutdown() {
    stopCache();
  }

  public PlayerSession() {
  }

  public PlayerSession(final boolean enabled, final boolean pending, final boolean center, final boolean focus) {
  }

  public PlayerSession(final ChatListPanel chatPanel, final boolean enabled,
      final boolean pending, final boolean center, final boolean focus, final boolean checked, final boolean icon) {
  }

  /**
   * locationRef starts as the place's geometry, so applyLocation's change check compares against
   * it.
   */
  public PlayerSession(final boolean active, final Place place) {
    this.active = active;
    this.place = place;
    this.locationRef = place.geometry;
  }

  public PlayerSession(final ChatListPanel chatPanel, final PlayerSession owner) {
    this.chatPanel        = chatPanel;
    this.owner              = owner;
  }

  public PlayerSession(final MapTileManager mapManager, final LocationReporter reporter) {
    this.mapManager = mapManager;
    this.reporter = reporter;
  }

  public PlayerSession(final PlayerSession origin, final int size) {
    this.origin = origin;
    this.size = size;
  }

  public PlayerSession(final ChatListPanel chatPanel, final boolean locked) {
    this.chatPanel        = chatPanel;
  }

  public PlayerSession(final ChatListPanel chatPanel) {
    this.chatPanel        = chatPanel;
  }

  public PlayerSession(final ChatListPanel chatPanel, final boolean enabled,
      final boolean pending, final boolean center, final boolean focus, final boolean checked) {
    this.chatPanel        = chatPanel;
  }

  public PlayerSession(final ChatListPanel chatPanel, final boolean pending, final boolean center) {
    this.chatPanel        = chatPanel;
  }

  public PlayerSession(final ChatListPanel chatPanel, final boolean pending, final boolean center, final boolean checked) {
    this.chatPanel        = chatPanel;
  }

  private PlayerSession(final ChatListPanel chatPanel, final boolean enabled, final boolean pending,
      final boolean center, final boolean focus) {
    this.chatPanel        = chatPanel;
  }

  /**
   * Instance for the readFrom and writeTo exchange; only this constructor creates results, which
   * readFrom needs.
   */
  public PlayerSession(final WorldKey[] pathSet, final ReportEntry[] index, final boolean rejected, final boolean replicate, final ResultListener listener) {
    this.worldKeys      = pathSet;
    this.reportEntries  = index;
    resultListener    = listener;
    running   = rejected;
    active = replicate;
    results = new PlayerSession[1];
  }

  /**
   * Avatar upload callback: owner is the session that started the upload, and fallback is the
   * marker group to restore on failure.
   */
  public PlayerSession(final PlayerSession owner, final Long key, final SpriteGroup fallback) {
    this.owner = owner;
    this.userId = key;
    this.savedGroup = fallback;
  }

  private PlayerSession(
      final int mode,
      final Coordinate location,
      final int accuracy,
      final int unused) {
    // Result instance: mode 0 for a found location and 1 for newEmpty.
    this.mode = mode;
    this.coordinate = location;
    this.size = accuracy;
  }

  public PlayerSession(final boolean enabled) {
    // Overlay instance: origin only needs to exist so decorateTile can call startPath on it, and
    // with no GPS arrow the path set starts out null.
    origin = new PlayerSession(false, false, false, false);
    setPathSet(null);
  }

  public PlayerSession(final int ttl) {
    // The monitor and tables must exist before startWorker, because the worker synchronizes on
    // monitor and wakes call expire. active is set to true so that startWorker launches the
    // thread.
    monitor = new Object();
    active = true;
    this.ttl = ttl;
    entriesByKey  = new Hashtable();
    keysByEntry   = new Hashtable();
    PreferenceStore.addListener(this);
    startWorker();
  }

  public PlayerSession(final boolean enabled, final boolean fresh) {
    // Tables only, without a worker, for link and the key and entry getters.
    entriesByKey  = new Hashtable();
    keysByEntry   = new Hashtable();
  }

  public PlayerSession(final MapTileManager mapManager) {
    this.mapManager = mapManager;
    // One slot per level from 0 to viewX; tileAt fills them lazily.
    tiles = new NavController[mapManager.viewX + 1][][];
  }

  public final void setSource(final PlayerSession defaultTarget) {
    owner = defaultTarget;
  }

  public final void setActive(final boolean enabled) {
    active = enabled;
  }

  public PlayerSession(final boolean enabled, final boolean pending, final boolean center) {
    this(false);
  }

  public PlayerSession(final ChatListPanel chatPanel, final LabelledWidget config) {
    this(chatPanel, false, false, false, false);
  }

  public final void cancelRefresh(final WakeableThread thread) {
    // Stops the woken thread, then sends the session once.
    thread.requestStop();
    sendSession(this);
  }

  /** The key of the entry's widget; none for no widget (a list with nothing focused yet). */
  public Object getKeyForEntry(final Object entry) {
    return entry == null ? null : keysByEntry.get(entry);
  }

  public Object getEntryForKey(final Object key) {
    return entriesByKey.get(key);
  }

  public final static Coordinate setLocation(final PlayerSession session, final Coordinate location) {
    // These static setters return the assigned value so they can be used inside expressions.
    session.coordinate = location;
    return location;
  }

  public final static long setExpiry(final PlayerSession session, final long expiry) {
    session.expiry = expiry;
    return expiry;
  }

  public final static long setTtl(final PlayerSession session, final long ttl) {
    session.ttl = ttl;
    return ttl;
  }

  public final String getTitle() {
    return LocationReporter.getStringById(444);
  }

  public final String getSubtitle() {
    return LocationReporter.getStringById(384);
  }

  public final String getLabel() {
    return LocationReporter.getStringById(386);
  }

  public final String getDescription() {
    return LocationReporter.getStringById(591);
  }

  public final String getName() {
    return LocationReporter.getStringById(36);
  }

  public final String getHint() {
    return LocationReporter.getStringById(99);
  }

  public final String getShortLabel() {
    return LocationReporter.getStringById(99);
  }

  public final static Hashtable getEntryTable(final PlayerSession session) {
    return session.entriesByKey;
  }

  public final static Hashtable getKeyTable(final PlayerSession session) {
    return session.keysByEntry;
  }

  public final static ChatListPanel getChatPanel(final PlayerSession session) {
    return session.chatPanel;
  }

  public final static ChatListPanel getPanel(final PlayerSession session) {
    return session.chatPanel;
  }

  public final boolean isCacheActive() {
    return running;
  }

  public final boolean isEnabled() {
    return active;
  }

  public final boolean isActive() {
    return active;
  }

  public final AuthResult getPathSet() {
    return authResult;
  }

  public final void clearEntries() {
    entriesByKey.clear();
  }

  public final void register() {
    MapTileManager.getInstance().submit(this);
  }

  public final void failSetLabel(final String expression) {
    // putName and putLabel end up here, so labels and hints of this item cannot be set.
    throw new IllegalStateException();
  }

  public final void failSetHint(final String expression) {
    throw new IllegalStateException();
  }

  public final void onScreen() {
  }

  public final void onDefault(final int category, final LocationReporter parameter) {
  }

  public final void sendSession(final PlayerSession target) {
    // Asks for a location first, then submits a request built from the map's path set and spans,
    // carrying the target session.
    reporter.requestLocation(false, false);
    final UIHelper o = new UIHelper(
      "",
      mapManager.authResult,
      mapManager.getSpanX(),
      mapManager.getSpanY(),
      7,
      0);
    o.session = target;
    MapTileManager.getInstance().submit(o);
  }

  public final static PlayerSession newEmpty() {
    // Mode 1 with no coordinate, so isInitial is false and applyLocation copies nothing.
    return new PlayerSession(1, null, 0, 0);
  }

  private ShapeNode startPath(final ShapeNode root, final SpeedAzimuth segment, final ZoomLevel zoom, final boolean forward) {
    // Each path is a fresh child of root that starts with a moveTo at the first point.
    final ShapeNode path = root.createEmpty();
    addPoint(path, segment, zoom, false, forward);
    return path;
  }

  /**
   * This must match the characters accepted by containsChar.
   */
  public final String getSymbols() {
    return "est/";
  }

  /** As a glyph font the key is the set of symbols drawn. */
  public final String getFontKey() {
    return getSymbols();
  }

  public final int getItemHeight() {
    // The glyph metrics are 11 by 11, matching the +5 centering in drawChar.
    return 41;
  }

  public final int getCharHeight(final char symbol) {
    return 11;
  }

  public final int getCharWidth(final char symbol) {
    return 11;
  }

  public final boolean isBlocking() {
    return false;
  }

  public final boolean isReady() {
    return true;
  }

  public final byte getPriority() {
    return 5;
  }

  public final Coordinate getFocus() {
    return null;
  }

    public int getTypeId() {
        return getItemHeight();
    }

    public boolean isExclusive() {
        return isBlocking();
    }

    public boolean isPersistent() {
        return isReady();
    }

  public final void onWake(final WakeableThread thread) {
    // Scheduled by setCacheEnabled; each wake stops that task and sends the session.
    cancelRefresh(thread);
  }

  public final void putName(final String name) {
    failSetLabel(name);
  }

  public final void putLabel(final String label) {
    failSetHint(label);
  }

  /**
   * The new picture was stored, so the group it replaced is no longer needed for a restore.
   */
  public final void putPayload() {
    savedGroup = null;
    owner.chatPanel.refreshAll();
  }

  public final void putFailed(final int code) {
    // The code is not used; the marker is restored from savedGroup.
    removeUserEntry(code);
  }

    public void startChildren() {
        // startChildren, activate and resumeChildren resume the cache; stopChildren and
        // suspendChildren both just stop it.
        onResume();
    }

    public void stopChildren() {
        onPause();
    }

    public void activate() {
        onResume();
    }

    public void suspendChildren() {
        onShutdown();
    }

    public void resumeChildren() {
        onResume();
    }

  public final void notifyListeners(final int status, final LocationReporter reporter) {
    // Forwards to onDefault, which does nothing.
    onDefault(status, reporter);
  }

  public final void onLocationUpdate(final Coordinate location, final LocationReporter reporter) {
    // Location updates only trigger an address lookup with the reporter as target.
    resolveAddress(location, reporter);
  }

  public final void clear() {
    // Clearing flushes the owner's batch and drops the renderer.
    dropCache();
  }

  /** Traffic tiles requested and not yet answered, by tile. */
  public static Hashtable getKeysMap(final PlayerSession session) {
    return session.keysByEntry;
  }

  /** Traffic entries loaded, by tile. */
  public static Hashtable getEntriesMap(final PlayerSession session) {
    return session.entriesByKey;
  }

  /** The friends panel a session belongs to. */
  public static ChatListPanel getWorld(final PlayerSession session) {
    return session.chatPanel;
  }

  /**
   * Invites the owner of a phone number: a list update (request type 47) carrying the number as
   * its only string. The status line shows the request as sent.
   */
  public final void sendName(final String number) {
    // The number is the only element of the vector; the status line reports the request as sent
    // without waiting for an answer.
    final Vector numbers = new Vector();
    numbers.addElement(number);
    MapTileManager.getInstance().submit(new TextField(null, numbers, null, null, null, null, null, null,
        ChatListPanel.accountOf(chatPanel), new MenuNode(chatPanel)));
    chatPanel.reporter.setTargetUrl(LocationReporter.getStringById(177), 2);
  }
}
