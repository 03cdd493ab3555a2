/*
 * Fills the listener's per-tile traffic cache from cached blocks, and writes one request that
 * lists the tiles of the sessions queued with addPending. Each block becomes a session that moves
 * from the listener's pending table to its cached table. onFinish then repaints the current
 * canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class CacheLoader extends TrafficSession {

	/**
	 * Sessions queued by addPending, kept in order; writeTo sends their tiles.
	 */
	private final Vector pending;

	private final Listener listener;

	public final boolean isEnabled() {
		return true;
	}

	public final boolean isVisible() {
		return true;
	}

	public final void onFinish(final int status) {
		// The traffic just stored is drawn now, not at the next key: the map canvas is repainted.
		Displayable shown = Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent();
		if (shown instanceof Canvas) {
			((Canvas) shown).repaint();
		}
	}

	public final void onStatus(int status) {
	}

	public final void addPending(final TrafficSession session) {
		this.pending.addElement( session );
	}

	public CacheLoader(final Listener listener) {
		super(26);
		this.listener = listener;
		this.pending = new Vector();
	}

	public final boolean handleBlock(final int dataLength, final MapTile mapTile,
			final byte[] data) throws IOException {
		// A pending session that already holds data is replaced by a fresh session instead of
		// being overwritten.
		TrafficSession session = (TrafficSession) Listener.pendingSessions( this.listener ).get( mapTile );
		if ( session != null) {
			if (session.hasData()) {
				session = new TrafficSession( mapTile );
			}
		} else {
			session = new TrafficSession( mapTile );
		}
		// An empty block still produces a session, stamped with the current time and no
		// categories.
		if ( data.length != 0) {
			session.readCached(new DataInputStream(new ByteArrayInputStream(data)));
		} else {
			session.setCategories(System.currentTimeMillis(), new SpeedAzimuth[0][]);
		}
		// Both tables change under this loader's lock, so any code that also synchronizes on the
		// loader sees the move from pending to cached as one step.
		synchronized (this) {
			Listener.cachedSessions(this.listener).put(mapTile, session);
			Listener.pendingSessions(this.listener).remove(mapTile);
		}
		return false;
	}

	public final void writeTo(final DataOutput dataOutput) throws IOException {
		final MapTile[] tiles = new MapTile[this.pending.size()];
		for ( int i = 0; i < this.pending.size(); ++i ) {
			tiles[i] = ( (TrafficSession) this.pending.elementAt( i ) ).mapTile;
		}
		writeRequests( tiles, dataOutput );
	}
}
