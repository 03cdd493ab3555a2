/*
 * Batches several traffic tiles into one request, built with type code 26, and writes their tiles
 * in the order the children were added. Each tile answered by the server comes back through
 * onEntry, which parses it and moves its entry in the session from the keys map to the entries
 * map. isDone and isPending always return true, and the progress and status callbacks do nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class RecordLoader extends TrafficConnection {
  private final Vector children;
  private final PlayerSession session;

  public final boolean isDone() {
    return true;
  }

  public final boolean isPending() {
    return true;
  }

  public final void onRead(int progress) {
  }

  public final void onStatus(int status) {
  }

  public final void addChild(TrafficConnection child) {
    children.addElement(child);
  }

  public RecordLoader(PlayerSession session) {
    super(26);
    this.session = session;
    children = new Vector();
  }

  public final boolean onEntry(int result, MapTile tile, byte[] record) throws IOException {
    // Keeps the pending entry for the tile unless it already holds entries, in which case a fresh
    // one is made for the new data.
    TrafficConnection entry = (TrafficConnection) PlayerSession.getKeysMap(session).get(tile);
    if (entry != null) {
      if (entry.hasEntries())
        entry = new TrafficConnection(tile);
    } else
      entry = new TrafficConnection(tile);
    // An empty record still stores an entry: an empty grid stamped with the current time.
    if (record.length != 0) {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
      entry.readTraffic(input);
    } else {
      entry.setEntries(System.currentTimeMillis(), new SpeedAzimuth[0][]);
    }
    // Put and remove happen under this object's lock, so code that also locks it sees the tile in
    // exactly one of the two maps.
    synchronized (this) {
      PlayerSession.getEntriesMap(session).put(tile, entry);
      PlayerSession.getKeysMap(session).remove(tile);
    }
    return false;
  }

  public final void writeTo(DataOutput output) throws IOException {
    MapTile[] tiles = new MapTile[children.size()];
    for (int i = 0; i < children.size(); i++) {
      TrafficConnection child = (TrafficConnection) children.elementAt(i);
      tiles[i] = child.mapTile;
    }
    writeRequest(tiles, output);
  }

  /** Adds a traffic tile to this request. */
  public final void enqueue(TrafficConnection child) {
    children.addElement(child);
  }
}
