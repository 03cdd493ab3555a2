/*
 * Keeps a last-known location (item, state, strength, expiry, timestamp), saves it to storage
 * under a per-class key, and restores it on construction only if it is under 12 minutes old.
 * Instances made by configure wrap an HTTP connection and act as a server request. write sends a
 * location report record and read takes the reply. Instances made by localize wrap another
 * TextPainter and pass every string through LayoutListener.of first. start and save are both
 * synchronized and pair up through the idle flag: start runs execute on a new thread, and save
 * ends the run, wakes threads waiting on lock, toggles state and persists fresh data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class CellLocationRequest implements ServerRequest, CellInfoSource, TextPainter, Runnable {

    /**
     * True while no worker thread runs. start clears it and save sets it back, and volatile lets
     * other threads see the change without locking.
     */
    public volatile boolean idle;
    private TextPainter delegate;
    private HttpConnection connection;
    public Storage store;
    public Object lock;
    /**
     * 99999 means no usable expiry, and hasFreshData treats any value below it as fresh.
     */
    private int expiry;
    private CellInfo cellInfo;
    private ResourceKey callback;
    private String name;
    private AppConfig owner;
    /**
     * Time in milliseconds when item was last set, or 0 when nothing was restored. getExpiry ages
     * the record against it.
     */
    public long timestamp;
    public boolean fixed;
    public Item item;
    public int state;
    public int strength;
    public boolean valid;

    static {
        String[] protocols = {"TLS", "SSL"};
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isCacheable() {
        return true;
    }

    public String getEncoding() {
        return null;
    }

    /** The name the source reports its locations under. */
    public String getEncodingName() {
        return (name != null) ? name : getClass().getName();
    }

    /**
     * Only instances returned by configure have a connection, so the stream, header and response
     * methods apply to those alone.
     */
    public DataInputStream openInputStream() throws IOException {
        return ((InputConnection) connection).openDataInputStream();
    }

    public DataOutputStream openOutputStream() throws IOException {
        return ((OutputConnection) connection).openDataOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * delegate is set only by the private TextPainter constructor that localize uses.
     */
    public int getFontHeight() {
        return delegate.getFontHeight();
    }

    public int getKind() {
        return delegate.getKind();
    }

    public int getBaseline() {
        return delegate.getBaseline();
    }

    public void close() throws IOException {
        ((Connection) connection).close();
    }

    public void setHeader(String s, String s1) throws IOException {
        connection.setRequestProperty(s, s1);
    }

    private CellLocationRequest(Item newItem, int newState, int newStrength, CellInfo rank, ResourceKey key, AppConfig config, String s, int newExpiry, boolean flag) {
        item = newItem;
        state = newState;
        strength = newStrength;
        cellInfo = rank;
        callback = key;
        owner = config;
        name = s;
        expiry = newExpiry;
        idle = flag;
        lock = new Object();
        timestamp = System.currentTimeMillis();
    }

    /**
     * Marks the record valid and stamps it now, then hands the old item to the owner while holding
     * the owner's monitor, the same monitor reportStatus holds.
     */
    public final void replaceRecord(Item newItem, int newState, int newStrength, int newExpiry) {
        Item previous = item;
        item = newItem;
        state = newState;
        strength = newStrength;
        expiry = newExpiry;
        timestamp = System.currentTimeMillis();
        valid = true;
        synchronized (owner) {
            owner.notifyUpdated(previous, this);
        }
    }

    /**
     * Starts empty (expiry 99999, item at 0,0, timestamp 0), then tries the record save wrote: a
     * long time, an int expiry, then the item. A record saved 5 minutes ago (300000 ms) is taken,
     * while one saved 15 minutes ago leaves the empty values.
     */
    public CellLocationRequest(AppConfig config, boolean validFlag, boolean fixedFlag) {
        idle = true;
        lock = new Object();
        owner = config;
        valid = validFlag;
        fixed = fixedFlag;
        resetExpiry();
        item = new Item(0, 0);
        timestamp = 0L;
        DataInput input = Registry.read(getLocationKey());
        if (input != null) {
            try {
                long savedAt = input.readLong();
                // a stored location is only reused if it is younger than 12 minutes
                if (System.currentTimeMillis() - savedAt < 720000L) {
                    int savedExpiry = input.readInt();
                    item = Item.read(input);
                    timestamp = savedAt;
                    expiry = savedExpiry;
                }
            } catch (IOException ignored) {
            }
            // The stored entry is cleared with a null write whether it was reused, too old or
            // unreadable, so each saved location is read at most once.
            AppConfig.getInstance().getStorage().write(getLocationKey(), null);
        }
    }

    /**
     * Acts only while a run is active. It sets idle and notifies lock waiters before anything
     * else, so waiters wake even if persisting fails.
     */
    public final synchronized void save() {
        if (!idle) {
            idle = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            // state is toggled before the freshness check, so the saved record never holds state,
            // only time, expiry and item.
            updateState();
            if (hasFreshData()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);
                try {
                    // The field order must match the reads in the restoring constructor. An
                    // IOException drops the save silently.
                    output.writeLong(timestamp);
                    output.writeInt(expiry);
                    Item.write(item, output);
                    AppConfig.getInstance().getStorage().write(getLocationKey(), buffer.toByteArray());
                    return;
                } catch (IOException ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Opens an HTTP connection to the URL and wraps it in a new request object; post selects
     * POST, otherwise GET.
     */
    public CellLocationRequest configure(String s, boolean flag) throws IOException {
        // The two-boolean constructor sets nothing, so the new object has a null lock, a null
        // owner and idle false until fields are assigned elsewhere.
        CellLocationRequest request = new CellLocationRequest(false, false);
        // The third argument asks the platform for timeout exceptions on this connection.
        request.connection = (HttpConnection) Connector.open(s, Connector.READ_WRITE, true);
        request.connection.setRequestMethod(flag ? HttpConnection.POST : HttpConnection.GET);
        return request;
    }

    /**
     * Cell id and area code are parsed as hexadecimal and the network codes as decimal. When the
     * cell id property yields -1, cell info is disabled and the shared empty value is returned.
     */
    public CellInfo getCellInfo() {
        int cellId = getIntProperty("cellid", 16);
        if (cellId != -1) {
            int networkType = -1;
            // GSM gives type 3, any other reported value gives 5, and a missing property leaves
            // -1.
            String s = System.getProperty("com.lge.net.rat");
            if (s != null) {
                if ("GSM".equals(s)) {
                    networkType = 3;
                } else {
                    networkType = 5;
                }
            }
            int lac = getIntProperty("lac", 16);
            int homeMnc = getIntProperty("hmnc", 10);
            int currentMnc = getIntProperty("cmnc", 10);
            int homeMcc = getIntProperty("hmcc", 10);
            int currentMcc = getIntProperty("cmcc", 10);
            return CellInfo.create(null, networkType, cellId, lac, -1, currentMcc, currentMnc, homeMcc, homeMnc, -1);
        } else {
            CellInfo.disable();
            return CellInfo.getEmpty();
        }
    }

    /**
     * Runs only when the app is enabled and the record isn't fixed. State 2 becomes 1, and any
     * other value, including 0, becomes 2.
     */
    public void updateState() {
        if (AppConfig.isEnabled() && !fixed) {
            int nextState = (state == 2) ? 1 : 2;
            state = nextState;
        }
    }

    /**
     * Ageing happens on read: a valid record older than 12 minutes has its expiry reset for good.
     * Example: valid, expiry 50, stamped 13 minutes ago gives 99999. An invalid record always
     * reports 99999.
     */
    public final int getExpiry() {
        if (valid && System.currentTimeMillis() - timestamp > 720000L) {
            resetExpiry();
        }
        return valid ? expiry : 99999;
    }

    public final boolean hasFreshData() {
        return getExpiry() < 99999;
    }

    /**
     * Together with the idle check, this lets at most one worker thread start until save runs.
     */
    public final synchronized void start() {
        if (idle) {
            idle = false;
            (new Thread(this)).start();
        }
    }

    public void reportStatus(int status) {
        synchronized (owner) {
            owner.notifyStatus(status, this);
        }
    }

    public void execute() {
    }

    /**
     * A SecurityException thrown by execute is reported to the owner as status 3 instead of ending
     * the thread with an error.
     */
    public void run() {
        try {
            execute();
        } catch (SecurityException e) {
            reportStatus(3);
        }
    }

    public final void resetExpiry() {
        expiry = 99999;
    }

    /**
     * Wraps the painter only when the app language is "ja", and otherwise returns the same object.
     */
    public static TextPainter localize(TextPainter painter) {
        return "ja".equals(AppConfig.getLanguage()) ? (new CellLocationRequest(painter)) : painter;
    }

    /**
     * The dispatch kinds are 3 for failure and 4 for loaded, both against the config's root item,
     * 7 for an update and 2 for an error with its message and code.
     */
    public static void notifyFailed(AppConfig config) {
        dispatch(3, config, null, 0, config.getRootItem(), 0, false);
    }

    public static void notifyLoaded(AppConfig config, boolean sent) {
        dispatch(4, config, null, 0, config.getRootItem(), 0, sent);
    }

    public static void notifyUpdated(Item item, int value) {
        dispatch(7, null, null, 0, item, value, false);
    }

    public static void notifyError(String s, int code, Item item, int value) {
        dispatch(2, null, s, code, item, value, false);
    }

    /**
     * Builds a VectorPath and runs it on the caller's thread, so each notify method returns only
     * after it finishes.
     */
    private static void dispatch(int kind, AppConfig config, String s, int code, Item item, int value, boolean flag) {
        (new VectorPath(config, item, value, kind, s, code, flag)).run();
    }

    /**
     * The runtime class name is part of the key, so each subclass keeps its own saved location.
     */
    private String getLocationKey() {
        return (new StringBuffer()).append("LastLocation_").append(getClass().getName()).toString();
    }

    private static int getIntProperty(String s, int radix) {
        return Registry.getInt((new StringBuffer()).append("com.lge.net.").append(s).toString(), radix);
    }

    public int stringWidth(String s) {
        // Each width method builds a String and measures its LayoutListener.of form, so widths
        // match what the draw methods paint.
        return delegate.stringWidth(LayoutListener.of(s));
    }

    public int substringWidth(String s, int start, int length) {
        return delegate.stringWidth(LayoutListener.of(s.substring(start, start + length)));
    }

    public int charWidth(char ch) {
        String s = String.valueOf(ch);
        return delegate.stringWidth(LayoutListener.of(s));
    }

    public void drawStringTo(Painter painter, String s, int x, int y) {
        delegate.drawStringTo(painter, LayoutListener.of(s), x, y);
    }

    public void drawSubstringTo(Painter painter, String s, int start, int length, int x, int y) {
        // Goes through drawStringTo so the substring is passed through LayoutListener.of exactly
        // once.
        drawStringTo(painter, s.substring(start, start + length), x, y);
    }

    public void setStyle(int mode) {
        delegate.setStyle(mode);
    }

    public String getHeaderKey(int index) throws IOException {
        return connection.getHeaderFieldKey(index);
    }

    public String getHeaderValue(int index) throws IOException {
        return connection.getHeaderField(index);
    }

    private CellLocationRequest(TextPainter painter) {
        delegate = painter;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isReady() {
        return idle;
    }

    public int getOrder() {
        return 41;
    }

    /**
     * The location report (type 41) in the program's record form, an int length then the record:
     * 1 version 1; 2 the report: 1 the handset (3 its platform key when it has one, 6 the serving
     * cell's kind and codes when a cell is known), 2 what is asked (3 the kind; for kind 2 also 4
     * the value and 5 the name; 6 the state when above 0), 4 the observation (1 the cell: 1 its
     * tower, 2 when seen; 3 the location: 1 the point in tenths of micro-degrees, with the
     * reporter 2 its source, 3 accuracy, 6 time, 12 and 13 the best source's strength and state;
     * 8 is 1 without a reporter).
     */
    public void write(java.io.DataOutput out) throws IOException {
        // A missing cell falls back to the shared empty value, whose isValid decides whether any
        // cell fields are written.
        CellInfo cell = (cellInfo != null) ? cellInfo : CellInfo.getEmpty();
        DataRecord handset = new DataRecord(null);
        if (callback != null && callback.isValid()) {
            handset.setString(3, callback.getKey());
        }
        DataRecord observation = new DataRecord(null);
        // The network codes are written twice: into the handset record and into the tower record
        // next to the area code and cell id.
        if (cell.isValid()) {
            DataRecord codes = new DataRecord(null);
            codes.setInt(4, cell.mnc);
            codes.setInt(5, cell.mcc);
            handset.setRecord(6, codes);
            DataRecord tower = new DataRecord(null);
            tower.setInt(1, cell.lac);
            tower.setInt(2, cell.cellId);
            tower.setInt(3, cell.mnc);
            tower.setInt(4, cell.mcc);
            DataRecord seen = new DataRecord(null);
            seen.setRecord(1, tower);
            seen.setLong(2, cell.timestamp);
            observation.setRecord(1, seen);
        }
        DataRecord asked = new DataRecord(null);
        asked.setInt(3, strength);
        if (strength == 2) {
            asked.setInt(4, expiry);
            // A null name is sent as an empty string, because field 5 is always present for kind
            // 2.
            asked.setString(5, (name == null) ? "" : name);
        }
        if (state > 0) {
            asked.setInt(6, state);
        }
        DataRecord location = new DataRecord(null);
        if (owner != null) {
            location.setString(2, owner.getEncodingName());
            location.setInt(3, owner.getAccuracy());
            location.setLong(6, timestamp);
            location.setInt(12, owner.getStrength());
            location.setInt(13, owner.getState());
        }
        Item at = (item != null) ? item : new Item(0, 0);
        DataRecord point = new DataRecord(null);
        // Each coordinate is multiplied by 10 in int arithmetic. 1234567 becomes 12345670, and
        // values above 214748364 in size would wrap.
        point.setInt(1, at.latitude * 10);
        point.setInt(2, at.longitude * 10);
        location.setRecord(1, point);
        // Field 8 is 1 exactly when there is no owner, and in that case fields 2, 3, 6, 12 and 13
        // are also absent.
        location.setInt(8, (owner == null) ? 1 : 0);
        observation.setRecord(3, location);
        DataRecord report = new DataRecord(null);
        report.setRecord(1, handset);
        report.putRecord(2, asked);
        report.putRecord(4, observation);
        DataRecord record = new DataRecord(null);
        record.setInt(1, 1);
        record.setRecord(2, report);
        byte[] bytes = record.toByteArray();
        // The length prefix lets the reader take exactly one record from the stream.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The reply record: 1 status; when 0, 2 may hand out a new platform key in 3. */
    public void read(DataInput in) throws IOException {
        // A new key is stored only for status 0 with a non-empty string. valid becomes true
        // whatever the status.
        DataRecord reply = Checker.readBag(null, in);
        if (reply.getInt(1) == 0 && reply.has(2)) {
            DataRecord body = reply.getRecord(2);
            if (body.has(3) && body.getString(3).length() > 0) {
                callback = ResourceKey.store(body.getString(3));
            }
        }
        valid = true;
    }

    /**
     * The flag is ignored and only the storage reference is cached.
     */
    public CellLocationRequest(boolean flag) {
        store = AppConfig.getInstance().getStorage();
    }

    public CellLocationRequest(boolean flag, boolean flag1) {
    }

    /**
     * A standalone record: state 1, its own lock, and no owner, so write marks it as having no
     * reporter.
     */
    public CellLocationRequest() {
        this(false);
        lock = new Object();
        state = 1;
    }

    /**
     * Forwards to the private constructor, and the trailing path argument is not kept.
     */
    public CellLocationRequest(Item newItem, int newState, int newStrength, CellInfo rank, ResourceKey key, AppConfig config, String s, int newExpiry, boolean flag, VectorPath path) {
        this(newItem, newState, newStrength, rank, key, config, s, newExpiry, flag);
    }
}
