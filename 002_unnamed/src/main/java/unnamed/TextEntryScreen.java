/*
 * Combines several roles, and each constructor fills just the fields one role uses. As a
 * ServerRequest built from id lists and name vectors, it writes a friends-list edit and reads a
 * status byte into mode. Built with a TileMapController, it acts as a request channel: addListener
 * queues requests in listeners, and a lazily started sender thread (run) drains the queue in
 * batches, waking on notifyAll or after 5 s and backing off on failure. Built with a Display, it
 * wraps a lazily built MIDP TextBox that takes over the screen, waits out a one-second guard
 * against stray commands, and reports OK or cancel to the navigator. It also classifies pointer
 * events into taps and drags, keeps a single selected item among ToggleButtons, and reads cell
 * data from system properties.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEntryScreen implements ServerRequest, CellInfoSource, Runnable, CommandListener {

    public boolean isReady() {
        return true;
    }

    public int getOrder() {
        return 47;
    }

    /**
     * The friends list edit (type 47) as a record: the ids of field 1 and 4 to 8 (each list may
     * be absent), 2 the names to invite, 3 the other names; an int length and the record bytes.
     */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        DataRecord record = new DataRecord(null);
        // The two null slots reserve fields 2 and 3 for the name lists below, so entry i always
        // maps to field i + 1.
        LongList[] lists = { provider, null, null, dataView, headerView, footerView, overlayView, helperView };
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; lists[i] != null && j < lists[i].size; j++) {
                record.putLong(i + 1, lists[i].get(j));
            }
        }
        // listeners are written only when there is no host, so a channel instance never serialises
        // its own request queue. Each element goes out as its String.valueOf text.
        Vector[] names = { (host == null) ? listeners : null, items };
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; names[i] != null && j < names[i].size(); j++) {
                record.addString(i + 2, String.valueOf(names[i].elementAt(j)));
            }
        }
        byte[] bytes = record.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The reply: 1 the status of the update (0 done), kept in mode; 2 its detail. */
    public void read(java.io.DataInput in) throws java.io.IOException {
        // Only field 1 is read; it is narrowed to a byte and replaces the mode given at
        // construction.
        mode = (byte) Checker.readBag(null, in).getInt(1);
    }

    public void refresh() {
        // Only a channel instance has a host; on other instances this does nothing.
        if (host != null) {
            startSender();
            notifyIfVisible();
        }
    }

    public int indexOfSelected() {
        return items.indexOf(selected);
    }

    public ToggleButton getItem(int thisElement) {
        return (ToggleButton) items.elementAt(thisElement);
    }

    public void addItem(ToggleButton item) {
        items.addElement(item);
        // The first item added starts out toggled.
        if (items.size() == 1) {
            item.toggle();
        }
    }

    public void setNavigator(ActionHandler navigator) {
        this.navigator = navigator;
    }

    public void select(ToggleButton selection) {
        // Items not in the list are ignored, and the current selection is kept.
        if (!items.contains(selection)) {
            return;
        }
        if (selected != null) {
            selected.release();
        }
        selected = selection;
    }

    // Chebyshev distance helper
    private static int chebyshevDistance(int toX, int toY, InputEvent fromEvent) {
        // Worked example: a point at (10, 10) against an event at (13, 30) gives max(3, 20) = 20,
        // which is within the 25-pixel tap radius.
        return Math.max(Math.abs(toX - fromEvent.xPos), Math.abs(toY - fromEvent.yPos));
    }

    // Constraint conversion for TextBox: the lowest set type bit wins, modifier flags are carried over
    private static int toTextConstraints(int formFlags) {
        int constraint = 0;
        // These are the MIDP TextField types ANY, EMAILADDR, NUMERIC, PHONENUMBER, URL and
        // DECIMAL. Example: flags 0x6 | 0x10000 hit 0x2 first and give 1 | 0x10000 = 0x10001. With
        // no type bit set, the result is 0 (ANY).
        if ((formFlags & 0x1) != 0) {
            constraint = 0;
        } else if ((formFlags & 0x2) != 0) {
            constraint = 1;
        } else if ((formFlags & 0x4) != 0) {
            constraint = 2;
        } else if ((formFlags & 0x8) != 0) {
            constraint = 3;
        } else if ((formFlags & 0x10) != 0) {
            constraint = 4;
        } else if ((formFlags & 0x20) != 0) {
            constraint = 5;
        }

        // Only PASSWORD, SENSITIVE, NON_PREDICTIVE and INITIAL_CAPS_SENTENCE are copied; any other
        // high bit is dropped.
        if ((formFlags & 0x10000) != 0) {
            constraint |= 0x10000;
        }
        if ((formFlags & 0x40000) != 0) {
            constraint |= 0x40000;
        }
        if ((formFlags & 0x80000) != 0) {
            constraint |= 0x80000;
        }
        if ((formFlags & 0x200000) != 0) {
            constraint |= 0x200000;
        }
        return constraint;
    }

    private int getMaxLength() {
        // -1 stands for no limit set and becomes 100.
        return maxLength == -1 ? 100 : maxLength;
    }

    public void setText(String found) {
        text = found;
        // Keeps a box that has already been built in step with the text, so the next show does not
        // display stale text.
        if (textBox != null) {
            textBox.setString(text);
        }
    }

    public void addListener(ServerRequest listener) {
        listeners.addElement(listener);
        // A request that is not ready just waits in the queue until one that is ready arrives or
        // the 5 s wait ends.
        if (!listener.isReady()) {
            return;
        }
        // While the host holds sending, the sender is not woken; run skips sending in that state
        // as well.
        if (host.hasRedraw()) {
            return;
        }
        fireUpdate();
    }

    public boolean isAllowed(int eventType) {
        // Vector.contains compares with equals, so a new boxed Integer matches any stored Integer
        // of the same value.
        if (allowedValues.isEmpty() || allowedValues.contains(new Integer(eventType))) {
            return true;
        }
        return false;
    }

    public final InputEvent createPointerEvent(int type, int x, int y) {
        int tapCount = 0;
        long now = System.currentTimeMillis();
        Offset offset = null;
        // Type 2 without a preceding event in the down state falls back to type 0
        if (type == 2 && (lastTap == null || !(lastTap.isTypeNone() || lastTap.isTypeMouse()))) {
            type = 0;
        }
        // Type 1 is the release; a release that is not near the last press keeps tapCount 0.
        if (type == 1) {
            // A release near the last press in time and place is a tap; after an earlier tap it is a double tap
            if (lastTap != null && lastTap.isTypeNone() && now - lastTap.timestamp <= 325L
                    && chebyshevDistance(x, y, lastTap) <= 25) {
                long sinceOlder;
                // The older event must be 100 to 650 ms old; with a press 350 ms earlier within 25
                // px, and previousTap pressed, the count becomes 2.
                if (previousTap != null && previousTap.isPressed() && olderTap != null
                        && (sinceOlder = now - olderTap.timestamp) >= 100L && sinceOlder <= 650L
                        && chebyshevDistance(x, y, olderTap) <= 25) {
                    tapCount = 2;
                } else {
                    tapCount = 1;
                }
            }
        } else if (type == 2) {
            // The drag offset runs from the current point back to the last non-drag event.
            offset = new Offset(lastTap.xPos - x, lastTap.yPos - y);
        }
        InputEvent event = new InputEvent(type, tapCount, x, y, now, offset);
        // Drags are not put into the history, so the three-event window holds only presses and
        // releases, and every drag offset is measured from the same event.
        if (type != 2) {
            olderTap = previousTap;
            previousTap = lastTap;
            lastTap = event;
        }
        return event;
    }

    public TextEntryScreen(Display display, ActionHandler navigator, String url, MenuCommand ownerLabel, MenuCommand pendingKey) {
        text = "";
        this.display = display;
        this.navigator = navigator;
        title = url;
        primaryOption = ownerLabel;
        secondaryOption = pendingKey;

        // The box allows 100 characters unless setMaxLength changes it.
        maxLength = 100;

        // OK command submits the text, CANCEL command restores it
        submitCommand = new Command(ownerLabel.label, Command.OK, ownerLabel.priority);
        cancelCommand = new Command(pendingKey.label, Command.CANCEL, pendingKey.priority);
    }

    public void show() {
        Displayable currentScreen = display.getCurrent();
        if (currentScreen != textBox) {
            // The box itself is never remembered as the screen to return to, so calling show again
            // while it is open keeps the original previous screen.
            previousScreen = currentScreen;
        }

        // Starts the one-second window in which commandAction ignores commands.
        lastOpenTime = System.currentTimeMillis();
        // The box is built on first show and rebuilt after setConstraints discards it.
        if (textBox == null) {
            textBox = new TextBox(title, text, getMaxLength(), toTextConstraints(constraints));
            textBox.addCommand(submitCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
        }
        display.setCurrent(textBox);
    }

    public void commandAction(Command cmd, Displayable d) {
        long nowMs = System.currentTimeMillis();
        // Commands within 1000 ms of show are dropped, and the box stays open.
        if (nowMs <= lastOpenTime + 1000L) {
            return;
        }

        if (cmd == submitCommand) {
            // U+2029, the paragraph separator, becomes a plain newline once the text has been
            // sanitised.
            text = TextUtil.sanitize(textBox.getString());
            text = text.replace('\u2029', '\n');
        } else {
            // Cancel puts the last accepted text back into the box, so the next show starts from
            // it.
            textBox.setString(text);
        }

        display.setCurrent(previousScreen);

        // Any command other than cancel reports the primary option.
        MenuCommand buttonSpec = cmd == cancelCommand ? secondaryOption : primaryOption;
        navigator.handleAction(buttonSpec, this);
    }

    public void notifyIfVisible() {
        boolean ready = false;
        // While the host holds sending, the sender is not woken even if a queued request is ready.
        if (!host.hasRedraw()) {
            synchronized (listeners) {
                int i = 0;
                while (i < listeners.size()) {
                    ServerRequest measurable = (ServerRequest) listeners.elementAt(i);
                    if (measurable.isReady()) {
                        ready = true;
                        break;
                    }
                    i++;
                }
            }
        }

        if (ready) {
            fireUpdate();
        }
    }

    /** Wakes the sending thread of this channel, starting it the first time. */
    private synchronized void fireUpdate() {
        // Must hold this object's monitor to call notifyAll; run waits on the same monitor.
        startSender();
        notifyAll();
    }

    private synchronized void startSender() {
        if (sender == null) {
            sender = new Thread(this);
            sender.start();
        }
    }

    /**
     * The channel's sending loop: queued requests go out together, at once when one of them is
     * ready, else after at most 5 s. While the dispatcher holds sending nothing goes out. A failed
     * batch is queued again in front and retried after a growing pause (2 s, then x5/4, at most
     * 300 s).
     */
    public void run() {
        int backoff = 0;
        while (true) {
            Vector batch = new Vector();
            synchronized (this) {
                try {
                    // notifyAll from fireUpdate ends the wait early; a ready request already
                    // queued skips the wait.
                    if (!hasReadyListener()) {
                        wait(5000L);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // While the host holds sending, the loop starts over and the queue is left
                // untouched.
                if (host.hasRedraw()) {
                    continue;
                }
                // The queue is copied and emptied under its lock, so requests added meanwhile go
                // into the next batch.
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        batch.addElement(listeners.elementAt(i));
                    }
                    listeners.removeAllElements();
                }
            }
            if (batch.isEmpty()) {
                continue;
            }
            try {
                host.sendBatch(batch);
                backoff = 0;
            } catch (Exception e) {
                synchronized (listeners) {
                    // Reinserted from the last to the first, which puts the failed batch back at
                    // the front in its original order, ahead of newer requests.
                    for (int i = batch.size() - 1; i >= 0; i--) {
                        listeners.insertElementAt(batch.elementAt(i), 0);
                    }
                }
                EventLog.logError("REQUEST", e);
                // Worked sequence: 2000, 2500, 3125, 3906 ms and so on, capped at 300000; a
                // successful send resets it to 0.
                backoff = (backoff == 0) ? 2000 : Math.min(backoff * 5 / 4, 300000);
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private boolean hasReadyListener() {
        // run calls this while holding this object's monitor, so the order is always this first,
        // then listeners.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (((ServerRequest) listeners.elementAt(i)).isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Sending thread of a dispatcher channel
    private Thread sender;

    // Allowed event types; empty allows all
    public Vector allowedValues;
    // Current text value
    private String text;
    // Text entry screen
    private TextBox textBox;
    /**
     * Set only by the channel constructor; the channel methods call it without a null check.
     */
    private TileMapController host;
    private ActionHandler navigator;
    // Max length
    private int maxLength;
    // Constraint flags
    private int constraints;
    // Title string
    public String title;
    // Last open time (ms)
    private long lastOpenTime;
    // Previous displayable
    private Displayable previousScreen;
    // Submit/cancel options
    private MenuCommand primaryOption;
    private MenuCommand secondaryOption;
    // Submit/cancel commands
    private Command submitCommand;
    private Command cancelCommand;
    // Display handle
    private Display display;

    /**
     * Channel instances take this from the constructor; request instances overwrite it with the
     * reply status.
     */
    public byte mode;

    // Recent pointer events
    private InputEvent lastTap;
    private InputEvent previousTap;
    private InputEvent olderTap;

    // Listener registry
    public Vector listeners;
    private LongList provider;
    private MenuCanvas context;

    // Selected list row
    private ToggleButton selected;
    // List items (Vector)
    private Vector items;

    private LongList overlayView;
    private LongList headerView;
    private LongList footerView;
    private LongList helperView;
    private LongList dataView;

    private TreeNode tracker;

    public TextEntryScreen(
            LongList back,
            Vector listeners,
            Vector entries,
            LongList buttons,
            LongList top,
            LongList left,
            LongList right,
            LongList center,
            MenuCanvas resources,
            TreeNode titleView) {
        // Field 1 of the request; the other lists fill fields 4 to 8, in the order set in write.
        provider = back;
        this.listeners = listeners;
        this.items = entries;
        this.dataView = buttons;
        this.headerView = top;
        this.footerView = left;
        this.overlayView = right;
        this.helperView = center;
        context = resources;
        tracker = titleView;
    }

    public TextEntryScreen(TileMapController host, String url, Vector values, byte switchAction) {
        this.host = host;
        this.listeners = new Vector();
        this.title = url;
        // An empty vector allows every event type (see isAllowed).
        this.allowedValues = values;
        this.mode = switchAction;
    }

    public TextEntryScreen(boolean retCode, boolean suffixCode) {
    }

    public TextEntryScreen() {
    }

    public void clearItems() {
        items = new Vector();
        selected = null;
    }

    public TextEntryScreen(boolean pressed) {
        // Starts an empty list with nothing selected, the same state clearItems gives.
        this.items = new Vector();
        this.selected = null;
    }

    public String getText() {
        return text;
    }

    private static int parseIntSafe(String value) {
        // Both a missing property and text that is not a number give -1.
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public CellInfo getCellInfo() {
        int cellId = parseIntSafe(System.getProperty("CellID"));
        if (cellId != -1) {
            int countryCode = -1;
            // LocAreaCode is read only when CellID parses to a number.
            int areaCode = parseIntSafe(System.getProperty("LocAreaCode"));
            String imsi = System.getProperty("IMSI");
            int networkCode = -1;
            // The IMSI starts with the 3-digit country code followed by the network code
            if (imsi != null && imsi.length() >= 6) {
                networkCode = parseIntSafe(imsi.substring(3, 6));
                countryCode = parseIntSafe(imsi.substring(0, 3));
            }
            return CellInfo.create(null, -1, cellId, areaCode, -1, -1, -1, countryCode, networkCode, -1);
        }
        // With no cell id, cell info is disabled and the empty value is returned.
        CellInfo.disable();
        return CellInfo.getEmpty();
    }

    public void setMaxLength(int maxLength) {
        // A box that has been built is resized only when the limit changes, and -1 maps to 100 as
        // in getMaxLength.
        if (textBox != null && maxLength != this.maxLength) {
            textBox.setMaxSize(maxLength == -1 ? 100 : maxLength);
        }
        this.maxLength = maxLength;
    }

    /** Shows the box (see show). */
    public void open() {
        show();
    }

    /** The kind of text the box takes: the same flags as setConstraints. */
    public void setInputMode(int mode) {
        setConstraints(mode);
    }

    public void clear() {
        setText("");
    }

    public int selectedIndex() {
        return indexOfSelected();
    }

    /** The title of the box. */
    public void setLabel(String label) {
        title = label;
        if (textBox != null) {
            textBox.setTitle(label);
        }
    }

    /** Shows the box with the text in it. */
    public void start(String initial) {
        setText(initial);
        show();
    }

    /** Leaves the box for the screen shown before it. */
    public void stop() {
        // Does nothing unless the box is the screen currently shown.
        if (display != null && previousScreen != null && display.getCurrent() == textBox) {
            display.setCurrent(previousScreen);
        }
    }

    public void setConstraints(int constraints) {
        // A box whose constraints differ is discarded, and the next show builds one with the new
        // constraints. A box already on screen stays there until then.
        if (textBox != null && toTextConstraints(constraints) != textBox.getConstraints()) {
            textBox = null;
        }
        this.constraints = constraints;
    }
}
