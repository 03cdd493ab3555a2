/*
 * Combines several roles, each set up by its own constructor: a request queue, a text input box, a
 * drop-down list, a tap classifier and a cell-id reader. For the queue, addChild, checkChildren
 * and reset start or wake one low-priority send thread through notifyChange. run drains children
 * into batches for the tile manager, requeues and backs off on IOException, and exits when nothing
 * is left or an operation is active. For the text box, showTextBox builds the TextBox once and
 * remembers the screen to return to. commandAction stores or discards the typed text and reports
 * okMode or cancelMode to the callback. recordTap keeps the last three non-drag pointer events to
 * classify double and triple taps.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextField implements Persistable, Runnable, CommandListener, WorldSource {

	private Command okCommand;
	private Command cancelCommand;
	private TextBox textBox;
	public Vector children;
	private Vector items;
	public Vector allowedValues;
	public String title;
	private Mode okMode;
	private Mode cancelMode;
	private String text;
	private int maxLength;
	private int constraints;
	private Display display;
	private Displayable previousScreen;
	private Callback callback;
	/**
	 * Time the box was last shown; commandAction uses it to drop commands arriving within one
	 * second.
	 */
	private long lastShownTime;
	/**
	 * latestTap, previousTap and olderTap are the three most recent events not of type 2, newest
	 * first.
	 */
	private PointerEvent latestTap;
	private PointerEvent previousTap;
	private PointerEvent olderTap;
	public byte kind;
	/**
	 * One list per wire tag; writeTo writes each entry as a long under its tag.
	 */
	private LongList tag1Longs;
	private LongList tag4Longs;
	private LongList tag5Longs;
	private LongList tag6Longs;
	private LongList tag7Longs;
	private LongList tag8Longs;
	
	private MapTileManager tileManager;
	private MenuNode menuNode;
	private DropDown selectedItem;
	private GameCanvas canvas;
	
	public void setHandler(Callback handler) {
		callback = handler;
	}
	
	/**
	 * Reads the server reply to a request; always returns true.
	 */
	public boolean readFrom(DataInput in) throws IOException {
		WireMessage message1 = Place.readMessage(Protocol.requestReadDescriptor,
				in);
		int primaryTag = Place.getIntOrDefault(message1, 1, -1);
		WireMessage message2 = message1.getMessage(2);
		int statusCode = Place.getIntOrDefault(message2, 1, -1);
		switch (primaryTag) {
		case 0:
			// Tag 0 without a menu node does nothing further and skips AuthState.
			if (this.menuNode != null) {
				this.canvas.runLater(new GameTicker(this));
				return true;
			}
			break;
		default:
			// On other tags, TrafficConnection is queued only for list updates, but AuthState
			// always gets the status.
			if (this.menuNode != null)
				this.canvas.runLater(new TrafficConnection(this));
			AuthState.handleAuthResult(statusCode, this.canvas);
		}
		return true;
	}

	public boolean isCached() {
		return false;
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	public int getTypeCode() {
		return 47;
	}
	
	public int getSelectedIndex() {
		// Vector.indexOf gives -1 when nothing in items is the selection.
		return this.items.indexOf(this.selectedItem);
	}
	
	public DropDown getItem(int index) {
		return (DropDown) this.items.elementAt(index);
	}
	
	private void handleRequestFailure(Exception e) {
		// Called when a send throws a RuntimeException; the failed batch is not requeued.
		EventLogger.logFatalError("REQUEST", e);
		this.tileManager.clearModified();
		this.tileManager.notifyStateChange(0);
	}
	
	private static int tapDistance(int x, int y, PointerEvent state) {
		// Larger of the two axis distances. Example: (110,120) against (100,100) gives max(10,20)
		// = 20, inside the 25-pixel limit.
		return Math.max(Math.abs(x - state.x),
						Math.abs(y - state.y));
	}

	
	// The lowest set input-mode bit picks the TextBox constraint; modifier bits are kept as they are.
	private static int toTextBoxFlags(int flags) {
		int result = 0;

		// These are the MIDP TextField constraints ANY, EMAILADDR, NUMERIC, PHONENUMBER, URL and
		// DECIMAL. Example: 0x6 has 0x2 as its lowest set bit and maps to 1; 0 maps to ANY.
		if ((flags & 0x1) != 0)
			result = 0;
		else if ((flags & 0x2) != 0)
			result = 1;
		else if ((flags & 0x4) != 0)
			result = 2;
		else if ((flags & 0x8) != 0)
			result = 3;
		else if ((flags & 16) != 0)
			result = 4;
		else if ((flags & 32) != 0)
			result = 5;

		// Only PASSWORD, SENSITIVE, NON_PREDICTIVE and INITIAL_CAPS_SENTENCE pass through; other
		// modifier bits such as 131072 are dropped.
		if ((flags & 65536) != 0)
			result |= 65536;

		if ((flags & 262144) != 0)
			result |= 262144;

		if ((flags & 524288) != 0)
			result |= 524288;

		if ((flags & 2097152) != 0)
			result |= 2097152;

		return result;
	}

	
	private int getEffectiveMaxLength() {
		// -1 means no limit set, which becomes 100 characters.
		return maxLength == -1 ? 100 : maxLength;
	}

	
	private static int parseIntOrDefault(String text) {
		// A missing property and non-numeric text both give -1.
		if (text != null)
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return -1;
			}
		return -1;
	}
	
	public static MenuNode getMenuNode(TextField model) {
		return model.menuNode;
	}
	
	/** Opens the text box on the text (the query page's name for showTextBox). */
	public void clear() {
		showTextBox();
	}

	public String getText() {
		return this.text;
	}
	
	public TextField(boolean first, boolean second) {
		super();
	}
	
	public TextField() {
		super();
	}
	
	public void onHide() {
		checkChildren();
	}
	
	public void clearItems() {
		// Replaces the vector rather than emptying it, so a list passed in earlier is left as it
		// was.
		this.items = new Vector();
		this.selectedItem = null;
	}
	
	public TextField(boolean flag) {
		items = new Vector();
		selectedItem = null;
	}
	
	/**
	 * Queue role: children holds the pending requests, allowedValues filters isAllowed, and
	 * tileManager sends batches.
	 */
	public TextField(MapTileManager tileManager, String title, Vector allowedValues, byte kind) {
		this.tileManager = tileManager;
		this.children = new Vector();
		this.title = title;
		this.allowedValues = allowedValues;
		this.kind = kind;
	}
	
	public TextField(Display display, Callback callback, String title, Mode okMode, Mode cancelMode) {
		// Text box role: starts empty with a 100-character limit, and the two commands take their
		// labels and priorities from the modes.
		this.text = "";
		this.display = display;
		this.callback = callback;
		this.title = title;
		this.okMode = okMode;
		this.cancelMode = cancelMode;
		this.maxLength = 100;
		this.okCommand = new Command(okMode.name, Command.OK, okMode.priority);
		this.cancelCommand = new Command(cancelMode.name, Command.CANCEL, cancelMode.priority);
	}
	
	public TextField(LongList tag1Longs, Vector children, Vector items,
			LongList tag4Longs, LongList tag5Longs, LongList tag6Longs,
			LongList tag7Longs, LongList tag8Longs, GameCanvas canvas,
			MenuNode menuNode) {
		this.tag1Longs = tag1Longs;
		this.children = children;
		this.items = items;
		this.tag4Longs = tag4Longs;
		this.tag5Longs = tag5Longs;
		this.tag6Longs = tag6Longs;
		this.tag7Longs = tag7Longs;
		this.tag8Longs = tag8Longs;
		this.canvas = canvas;
		this.menuNode = menuNode;
	}
	
	public void setSelectedItem(DropDown item) {
		// Items not in the list are ignored. The old selection is reset before the new one
		// replaces it.
		if (this.items.contains(item)) {
			if (this.selectedItem != null)
				this.selectedItem.reset();
			this.selectedItem = item;
		}
	}
	
	
	public void setText(String value) {
		this.text = value;
		// Keeps an open box showing the same text.
		if (this.textBox != null)
			this.textBox.setString(this.text);
	}

	
	public void addItem(DropDown item) {
		this.items.addElement(item);
		// The first item added is opened.
		if (this.items.size() == 1)
			item.open();
	}

	
	public void addChild(Persistable child) {
		this.children.addElement(child);
		// A child sends at once only if it is enabled and no tile operation is active; otherwise
		// it waits for the next flush.
		if (child.isEnabled() && !this.tileManager.hasActive())
			notifyChange();
	}

	
	public boolean isAllowed(int value) {
		// An empty list allows every value. The Integer wrapper is needed because Vector.contains
		// compares objects.
		if (this.allowedValues.isEmpty())
			return true;
		if (this.allowedValues.contains(new Integer(value)))
			return true;
		return false;
	}
	
	public final PointerEvent recordTap(int type, int x, int y) {
        byte kind = 0;
        long now = System.currentTimeMillis();
        Point delta = null;
        
        // Type 2 stays 2 only when a latest tap exists and has the empty kind. Otherwise it is
        // treated as type 0, which also guarantees latestTap is non-null at the delta step.
        if (2 == type && (latestTap == null || !latestTap.isEmptyKind()))
            type = 0;
        
        if (1 == type) {
            // Kind 1 needs a latest tap of kind none within 325 ms and 25 pixels.
            boolean isDoubleWithin = latestTap != null
                    && latestTap.isKindNone()
                    && now - latestTap.timestamp <= (long) 325
                    && TextField.tapDistance(x, y, latestTap) <= 25;
            
            if (isDoubleWithin) {
            	long age;
            	// Kind 2 also needs the previous tap active and the oldest tap 100 to 650 ms old.
            	// Example: oldest at t=0 and this tap at t=400 gives age 400, which qualifies.
            	boolean isTripleWithin = previousTap != null 
                    && previousTap.isActive()
                    && olderTap != null
                    && (age = now - olderTap.timestamp) >= (long) 100
                    && age <= (long) 650
                    && TextField.tapDistance(x, y, olderTap) <= 25;

                if (!isTripleWithin)
                    kind = 1;
                else
                    kind = 2;
            }
        } else if (2 == type) {
            // The delta points from this position back to the latest tap.
            int dx = latestTap.x - x;
            int dy = latestTap.y - y;
            
            delta = new Point(dx, dy);
        }
        
        PointerEvent result = new PointerEvent(type, kind, x, y, now, delta);

        // Type 2 events are returned but do not shift the history.
        if (2 != type) {
            olderTap = previousTap;
            previousTap = latestTap;
            latestTap = result;
        }

        return result;
    }

	public WorldKey getCellLocation() {
		int cid;
		int lac;
		String imsi;
		int mnc;
		int mcc;

		// The cell id, area code and IMSI come from device system properties, each -1 when missing
		// or not numeric.
		cid = TextField
				.parseIntOrDefault(System.getProperty("CellID"));
		if (cid != -1) {

			mcc = -1;
			lac = TextField.parseIntOrDefault(System
					.getProperty("LocAreaCode"));

			imsi = System.getProperty("IMSI");
			mnc = -1;
			// The first three IMSI digits are the MCC and the next three the MNC. Example:
			// "123456..." gives mcc 123 and mnc 456. A shorter IMSI leaves both -1.
			if (imsi != null && imsi.length() >= 6) {
				mnc = TextField.parseIntOrDefault(imsi
						.substring(3, 6));
				mcc = TextField.parseIntOrDefault(imsi
						.substring(0, 3));
			}
			return WorldKey.createNow(null, -1, cid, lac, -1, -1, -1, mcc,
					mnc, -1);

		}

		// Without a cell id, no key is built and the placeholder is returned.
		WorldKey.clearReady();

		return WorldKey.getPlaceholder();
	}

	public void writeTo(DataOutput out) throws IOException {
		WireMessage message = new WireMessage(
				Protocol.requestWriteDescriptor);
		// Tags 1 and 4 to 8 carry longs; tags 2 and 3 carry the children and items, each cast to
		// String.
		if (this.tag1Longs != null) {
			int count = this.tag1Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag1Longs.getAt(i);
				message.addLong(1, value);
			}
		}
		if (this.children != null) {
			int count = this.children.size();
			for (int i = 0; i < count; i++) {
				String str = (String) this.children.elementAt(i);
				message.addString(2, str);
			}
		}
		if (this.items != null) {
			int count = this.items.size();
			for (int i = 0; i < count; i++) {
				String str = (String) this.items.elementAt(i);
				message.addString(3, str);
			}
		}
		if (this.tag4Longs != null) {
			int count = this.tag4Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag4Longs.getAt(i);
				message.addLong(4, value);
			}
		}
		if (this.tag5Longs != null) {
			int count = this.tag5Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag5Longs.getAt(i);
				message.addLong(5, value);
			}
		}
		if (this.tag6Longs != null) {
			int count = this.tag6Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag6Longs.getAt(i);
				message.addLong(6, value);
			}
		}
		if (this.tag7Longs != null) {
			int count = this.tag7Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag7Longs.getAt(i);
				message.addLong(7, value);
			}
		}
		if (this.tag8Longs != null) {
			int count = this.tag8Longs.size;
			for (int i = 0; i < count; i++) {
				long value = this.tag8Longs.getAt(i);
				message.addLong(8, value);
			}
		}
		// The size prefix comes before the body; out must also be an OutputStream for the cast.
		out.writeInt(message.computeSize());
		message.writeTo((OutputStream) out);
	}
	
	public void setMaxLength(int value) {
		// A live box is resized only when the value changes, with -1 mapped to 100.
		if (this.textBox != null && value != this.maxLength)
			this.textBox.setMaxSize(value == -1 ? 100 : value);
		this.maxLength = value;
	}

	
	public void setConstraints(int value) {
		// A box whose mapped constraints differ is discarded, so the next showTextBox builds one
		// with the new constraints.
		if (this.textBox != null && TextField.toTextBoxFlags(value) != this.textBox.getConstraints())
			this.textBox = null;
		this.constraints = value;
	}

	
	public void showTextBox() {
		Displayable current;
		current = this.display.getCurrent();
		// The return screen is updated only when the box is not already showing, so the box never
		// becomes its own return screen.
		if (current != this.textBox)
			this.previousScreen = current;
		this.lastShownTime = System.currentTimeMillis();
		// The box is built once and reused until setConstraints discards it.
		if (this.textBox == null) {
			this.textBox = new TextBox(this.title, this.text, this
					.getEffectiveMaxLength(), TextField.toTextBoxFlags(
					this.constraints));
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.cancelCommand);
			this.textBox.setCommandListener(this);
		}
		this.display.setCurrent(this.textBox);
	}

	
	public void commandAction(Command command, Displayable displayable) {
		// Commands within 1000 ms of showing are ignored. Example: shown at t, a command at t+800
		// is dropped.
		if (System.currentTimeMillis() > this.lastShownTime
				+ ((long) 1000)) {
			if (command == this.okCommand) {
				this.text = TextUtil.nullToEmpty(this.textBox.getString());
				// U+2029, the paragraph separator, becomes a plain newline.
				this.text = this.text.replace('\u2029', '\n');
			} else {
				// Cancel puts the last accepted text back into the box.
				this.textBox.setString(this.text);
			}
			this.display.setCurrent(this.previousScreen);
			// Any command other than cancel reports okMode.
			this.callback.onAction(
					command == this.cancelCommand ? this.cancelMode : this.okMode, this);
		}
	}

	
	public void checkChildren() {
		boolean enabled;

		// While a tile operation is active nothing is sent; otherwise one enabled child is enough
		// to start a send.
		if (!this.tileManager.hasActive()) {
				synchronized (this.children) {
					enabled = false;
					for (int i = 0; i < this.children.size(); i++) {
						Persistable child = (Persistable) this.children
								.elementAt(i);
						if (child.isEnabled()) {
							enabled = true;
							break;
						}
					}
				}
		} else
			enabled = false;

		if (enabled)
			this.notifyChange();
	}
	
	
	/** True while the send thread of this queue runs. */
	private boolean sending;

	/**
	 * Starts the send thread of this queue, or wakes it when it already runs.
	 */
	private synchronized void notifyChange() {
		// A running thread may be in wait() after a failed send; notifyAll cuts that back-off
		// short.
		if (this.sending) {
			notifyAll();
			return;
		}
		this.sending = true;
		Thread sender = new Thread(this);
		// Priority MIN_PRIORITY + 1, which is 2.
		sender.setPriority(Thread.MIN_PRIORITY + 1);
		sender.start();
	}

	/**
	 * Puts a request back at the front of the queue, for the next send.
	 */
	public void requeue(Persistable child) {
		synchronized (this.children) {
			this.children.insertElementAt(child, 0);
		}
	}

	/**
	 * Sends what is queued now, if anything.
	 */
	public void reset() {
		if (!this.children.isEmpty() && !this.tileManager.hasActive())
			notifyChange();
	}

	/**
	 * Send loop: takes all queued requests as one batch and hands it to the dispatcher. A failed
	 * send puts the persistent requests back, grows the back-off and waits it out (at most 2 s when
	 * the user waits on one of them). The thread ends when the queue is empty.
	 */
	public void run() {
		while (true) {
			Vector batch = new Vector();
			// The emptiness check and clearing sending both happen under this lock, the same lock
			// notifyChange holds. A notifyChange that sees sending true therefore always finds a
			// thread that will loop again.
			synchronized (this) {
				synchronized (this.children) {
					for (int i = 0; i < this.children.size(); i++)
						batch.addElement(this.children.elementAt(i));
					this.children.removeAllElements();
				}
				if (batch.isEmpty() || this.tileManager.hasActive()) {
					// Held requests go back; endOperation or flushAll sends them later.
					for (int i = batch.size() - 1; i >= 0; i--)
						requeue((Persistable) batch.elementAt(i));
					this.sending = false;
					return;
				}
			}
			try {
				this.tileManager.setChildren(batch, this);
				// Reached only when the send did not throw.
				MapTileManager.resetInstance(this.tileManager);
			} catch (IOException e) {
				// Requests that are not persistent are dropped after a failed send.
				for (int i = batch.size() - 1; i >= 0; i--) {
					Persistable child = (Persistable) batch.elementAt(i);
					if (child.isPersistent())
						requeue(child);
				}
				MapTileManager.updateBackoff(this.tileManager,
						MapTileManager.isNetworkBlocked(e) ? 3 : 2);
				long wait = MapTileManager.getBackoffUntil(this.tileManager);
				if (MapTileManager.anyBlocking(batch))
					wait = Math.min(wait, 2000L);
				synchronized (this) {
					try {
						// At least 1 ms, because wait(0) would wait with no time limit.
						wait(Math.max(wait, 1L));
					} catch (InterruptedException ie) {
						// retry now
					}
				}
			} catch (RuntimeException e) {
				// The loop goes on with whatever has been queued since.
				handleRequestFailure(e);
			}
		}
	}
	

    /**
     * These Persistable queries map onto the type code, visibility and caching flags: always
     * exclusive, never persistent.
     */
    public int getTypeId() {
        return getTypeCode();
    }

    public boolean isExclusive() {
        return isVisible();
    }

    public boolean isPersistent() {
        return isCached();
    }

	/** The list update whose reply came back (see GameTicker). */
	public static TextField getRequest(TextField model) {
		// Returns the argument itself.
		return model;
	}

	/** The server took the list update: the list it belongs to says so in its status line. */
	public void doRequest() {
		if (this.menuNode != null)
			this.menuNode.notifyOpen();
	}
}
