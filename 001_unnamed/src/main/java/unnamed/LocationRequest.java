/*
 * Combines three roles in one class. As a request, writeRequest builds a length-prefixed
 * WireMessage with device, options and position data, and readResponse reads the reply and keeps
 * any platform key it returns; the class also wraps an HttpConnection for streams, headers and the
 * request method. As a location record, it holds a coordinate, accuracy and timestamp, restores
 * the last saved fix if it is under 12 minutes old, and saves it again in saveAndFinish after a
 * run launched by start. As a FontRenderer, it passes text through LineLayout.toKey before
 * measuring or drawing it with the wrapped font.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class LocationRequest implements Runnable, Persistable, WorldSource, FontRenderer
{
    /**
     * Calls this(false) to fetch the store, then sets its own lock and mode 1.
     */
    public LocationRequest()
    {
        this(false);
        lock = new Object();
        mode = 1;
    }

    /**
     * Sets nothing, so every field keeps its default and lock, store and font are null.
     */
    public LocationRequest(boolean flag, boolean other) {
    }
    
    public LocationRequest(boolean flag)
    {
        store = LocationReporter.getInstance().getStore();
    }

    public boolean isCancelled()
    {
        return false;
    }

    public boolean isOpen()
    {
        return false;
    }

    public boolean isBusy()
    {
        return false;
    }

    public boolean isReady()
    {
        return false;
    }

    public boolean isSupported()
    {
        return true;
    }

    public String getStatus()
    {
        return null;
    }

    public DataInputStream openInputStream()
        throws IOException
    {
        // Each stream and header method casts the held connection; connection is null unless the
        // object was built by the HttpConnection constructor.
        return ((InputConnection)connection).openDataInputStream();
    }

    public DataOutputStream openOutputStream()
        throws IOException
    {
        return ((OutputConnection)connection).openDataOutputStream();
    }

    public int getResponseCode()
        throws IOException
    {
        return connection.getResponseCode();
    }

    public int getFontAscent()
    {
        return font.getFontAscent();
    }

    public int getFontDescent()
    {
        return font.getFontDescent();
    }

    public int getFontHeight()
    {
        return font.getFontHeight();
    }

    public void close()
        throws IOException
    {
        ((Connection)connection).close();
    }

    public long getLength()
    {
        return ((ContentConnection)connection).getLength();
    }

    public String getHeaderFieldKey(int i)
        throws IOException
    {
        return connection.getHeaderFieldKey(i);
    }

    public String getHeaderField(int i)
        throws IOException
    {
        return connection.getHeaderField(i);
    }

    public String getContentType()
        throws IOException
    {
        // Looks the header up by the name Content-Type.
        return connection.getHeaderField((new StringBuffer("Content").append("-Type")).toString());
    }

    public void setRequestProperty(String key, String value)
        throws IOException
    {
        connection.setRequestProperty(key, value);
    }

    /**
     * Opens an HTTP connection to url and wraps it; post picks POST over GET.
     */
    public LocationRequest openConnection(String url, boolean post)
        throws IOException
    {
        // Connector.open must return an HttpConnection here, or the cast throws
        // ClassCastException.
        return new LocationRequest((HttpConnection) javax.microedition.io.Connector.open(url), post);
    }

    public LocationRequest(HttpConnection httpconnection, boolean flag)
        throws IOException
    {
        // flag true selects POST and false selects GET; setRequestMethod throws IOException once
        // the connection is connected, so the method is set at construction.
        connection = httpconnection;
        String s;
        if (flag)
            s = (new StringBuffer("P")).append("O").append("ST").toString();
        else
            s = (new StringBuffer("G")).append("ET").toString();
        httpconnection.setRequestMethod(s);
    }

    private LocationRequest(FontRenderer base)
    {
        font = base;
    }

    private LocationRequest(Coordinate coordinate, int i, int j, WorldKey worldkey, ReportEntry reportentry, LocationReporter locationreporter, String s, int k, boolean flag)
    {
        location = coordinate;
        mode = i;
        type = j;
        worldKey = worldkey;
        report = reportentry;
        reporter = locationreporter;
        name = s;
        accuracy = k;
        finished = flag;
        lock = new Object();
        // Creation time in milliseconds, later compared against the 12-minute window.
        timestamp = System.currentTimeMillis();
    }

    public LocationRequest(Coordinate coordinate, int i, int j, WorldKey worldkey, ReportEntry reportentry, LocationReporter locationreporter, String s, int k, boolean flag, VectorPath caller)
    {
        this(coordinate, i, j, worldkey, reportentry, locationreporter, s, k, flag);
    }

    /**
     * Replaces the fix and marks it valid, then notifies the reporter under its monitor, passing
     * the previous coordinate.
     */
    public final void update(Coordinate newLocation, int i, int j, int k)
    {
        Coordinate previous = location;
        location = newLocation;
        mode = i;
        type = j;
        accuracy = k;
        timestamp = System.currentTimeMillis();
        valid = true;
        LocationReporter locationreporter = reporter;
        synchronized (locationreporter)
        {
            reporter.notifyLocationChanged(previous, this);
        }
    }

    public LocationRequest(LocationReporter locationreporter, boolean validFlag, boolean requestedFlag)
    {
        // finished starts true so that start can launch the first run; invalidate sets accuracy to
        // the 0x1869f sentinel for no fix.
        finished = true;
        lock = new Object();
        reporter = locationreporter;
        valid = validFlag;
        requested = requestedFlag;
        invalidate();
        location = new Coordinate(0, 0);
        timestamp = 0L;
        // The record is read in the order saveAndFinish writes it: timestamp, accuracy,
        // coordinate. valid is left as passed, so a restored fix reports its accuracy only when
        // validFlag was true.
        DataInput datainput = PreferenceStore.openInput(storageKey());
        if (datainput != null)
        {
            try
            {
                long savedAt = datainput.readLong();
                // a saved location is only reused for 12 minutes
                if (System.currentTimeMillis() - savedAt < 720000L)
                {
                    int i = datainput.readInt();
                    location = Coordinate.read(datainput);
                    timestamp = savedAt;
                    accuracy = i;
                }
            }
            catch (IOException ioexception) { }
            // The record is removed after reading, whether or not it was fresh or readable, so it
            // is restored at most once.
            LocationReporter.getInstance().getStore().store(storageKey(), null);
        }
    }

    public void doRequest()
    {
    }

    public void writeRequest(DataOutput dataOut)
        throws IOException
    {
        // Top-level field 1 is the constant 1, and field 2 is an auth message holding device data
        // in field 1, request options in field 2 and the position in field 4.
        WireMessage request = new WireMessage(LocationSchemas.requestDescriptor);
        request.setInt(1, 1);
        
        WireMessage auth = new WireMessage(SchemaTable.authDescriptor);
        request.setMessage(2, auth);
        
        WireMessage device = new WireMessage(SchemaTable.deviceDescriptor);
        // Device fields are optional: the platform key is sent only when non-empty, and the cell
        // and report records only when valid.
        String text = PlatformKeyStore.getPlatformKey();
        if (!TextUtil.isEmpty(text))
            device.setString(3, text);
        if (worldKey.isValid())
            device.setMessage(6, worldKey.toCacheRecord());
        if (report.isValid())
            device.setMessage(7, report.toMessage());
        auth.setMessage(1, device);
        
        WireMessage options = new WireMessage(SchemaTable.requestOptionsDescriptor);
        options.setInt(3, type);
        // Accuracy and name go out only for type 2, with a null name sent as an empty string; mode
        // is sent only when positive.
        if (type == 2)
        {
            options.setInt(4, accuracy);
            if (name == null)
                text = "";
            else
                text = name;
            options.setString(5, text);
        }
        if (mode > 0)
            options.setInt(6, mode);
        auth.addMessage(2, options);
        
        WireMessage position = new WireMessage(SchemaTable.locationDescriptor);
        if (worldKey.isValid())
            position.setMessage(1, worldKey.toFullRecord());
        boolean flag = report.isValid();
        if (flag)
            position.setMessage(2, report.toTimedMessage());
        
        WireMessage source = new WireMessage(SchemaTable.sourceDescriptor);
        // Source details come from the reporter; with no reporter they are left out and field 8 is
        // 1 instead of 0.
        if (reporter != null)
        {
            source.setString(2, reporter.getCurrentSource());
            source.setInt(3, reporter.getCurrentAge());
            source.setLong(6, timestamp);
            source.setInt(12, reporter.getPrecision());
            source.setInt(13, reporter.getAccuracy());
        }
        
        WireMessage coords = new WireMessage(SchemaTable.coordinateDescriptor);
        // Coordinates are scaled by 10, so a latitude of 4512345 is sent as 45123450.
        coords.setInt(1, location.latitude * 10);
        coords.setInt(2, location.longitude * 10);
        source.setMessage(1, coords);
        
        byte noReporter;
        if (reporter == null)
            noReporter = 1;
        else
            noReporter = 0;
        
        source.setInt(8, noReporter);
        position.setMessage(3, source);
        auth.addMessage(4, position);
        // Writes a four-byte size prefix and then the message; dataOut must also be an
        // OutputStream, such as a DataOutputStream, or the cast throws ClassCastException.
        dataOut.writeInt(request.computeSize());
        request.writeTo((OutputStream)dataOut);
    }

    public boolean readResponse(DataInput dataIn)
        throws IOException
    {
        WireMessage reply = new WireMessage(LocationSchemas.responseDescriptor);
        // Mirrors writeRequest by reading the four-byte length and merging that many bytes; dataIn
        // must also be an InputStream.
        reply.mergeFrom((InputStream)dataIn, dataIn.readInt());
        // Status 0 with a nested field 2 carrying field 3 replaces the stored platform key. Any
        // other status is ignored, and the method returns true in every case.
        switch (reply.getInt(1))
        {
        case 0:
            if (reply.has(2))
            {
                reply = reply.getMessage(2);
                if (reply.has(3))
                    PlatformKeyStore.setPlatformKey(reply.getString(3));
            }
            break;
        default:
            break;
        }
        return true;
    }

    public void adjustMode()
    {
        // Applies only when enabled by default and not explicitly requested: mode 2 becomes 1 and
        // any other value becomes 2, so successive finished runs alternate.
        if (LocationReporter.isEnabledByDefault() && !requested)
        {
            byte newMode;
            if (mode == 2)
                newMode = 1;
            else
                newMode = 2;
            mode = newMode;
        }
    }

    public WorldKey buildCellInfo()
    {
        // Cell id and LAC are read in base 16 and the network codes in base 10; a cell id of -1
        // clears the ready state and returns the placeholder key.
        int i = getSystemInt("cellid", 16);
        if (i != -1)
        {
            byte rat;
            String s = System.getProperty((new StringBuffer("com.lge")).append(".net.rat").toString());
            // RAT is 3 for "GSM", 5 for any other value, and -1 when the property is absent.
            if (s != null)
                if ("GSM".equals(s))
                    rat = 3;
                else
                    rat = 5;
            else
                rat = -1;
            int lac = getSystemInt("lac", 16);
            int hmnc = getSystemInt("hmnc", 10);
            // The substring drops the 12-character prefix com.lge.net. and leaves the key cmnc;
            // the call two lines down gets cmcc the same way.
            int cmnc = getSystemInt("com.lge.net.cmnc".substring((new StringBuffer("com")).append(".lge.net.").toString().length()), 10);
            int hmcc = getSystemInt("hmcc", 10);
            int dumb = getSystemInt("com.lge.net.cmcc".substring((new StringBuffer("com")).append(".lge.net.").toString().length()), 10);
            int dummyCell = -1;
            return WorldKey.createNow(null, rat, i, lac, dummyCell, dumb, cmnc, hmcc, hmnc, dummyCell);
        }
        WorldKey.clearReady();
        return WorldKey.getPlaceholder();
    }

    private static void runRequest(int kind, LocationReporter locationreporter, String name, int nameAccuracy,
            Coordinate coordinate, int accuracy, boolean flag) {
        // Runs the VectorPath on the calling thread, not on a new one.
        new VectorPath(locationreporter, coordinate, accuracy, kind, name, nameAccuracy, flag).run();
    }

    public static void requestCellLocation(LocationReporter locationreporter) {
        runRequest(3, locationreporter, null, 0, locationreporter
                .getCurrentLocation(), 0, false);
    }

    public static void requestLocation(LocationReporter locationreporter,
            boolean flag) {
        runRequest(4, locationreporter, null, 0, locationreporter
                .getCurrentLocation(), 0, flag);
    }

    public static void sendLocation(Coordinate coordinate, int i) {
        runRequest(7, null, null, 0, coordinate, i, false);
    }

    public static void sendNamedLocation(String s, int i, Coordinate coordinate,
            int j) {
        runRequest(2, null, s, i, coordinate, j, false);
    }

    /**
     * Sets requested first, so adjustMode no longer toggles the mode. Returns false when the
     * marker already exists and flag is false; otherwise marks the object valid, writes a one-byte
     * NetWorks record and returns true.
     */
    public synchronized boolean tryMarkNetworks(boolean flag)
    {
        requested = true;
        if (checkNetworks() && !flag)
            return false;
        valid = true;
        store.store("NetWorks", new byte[1]);
        return true;
    }

    public LocationRequest createNamed(String s, boolean flag)
    {
        throw new IllegalStateException("Not implemented");
    }

    public boolean isRequested()
    {
        return requested;
    }

    public boolean checkNetworks()
    {
        // Reads the store only while finished is false, then sets finished so later calls return
        // the cached valid.
        if (!finished)
        {
            boolean flag;
            if (store.read("NetWorks") != null)
                flag = true;
            else
                flag = false;
            finished = true;
            valid = flag;
        }
        return valid;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public final int getAccuracy()
    {
        // A fix older than 12 minutes is invalidated on read: valid stays true but accuracy
        // becomes the sentinel. Example: a valid fix 13 minutes old with accuracy 50 returns
        // 0x1869f.
        if (valid && System.currentTimeMillis() - timestamp > 720000L)
            invalidate();
        int i;
        if (valid)
            i = accuracy;
        else
            i = 0x1869f;
        return i;
    }

    public final void invalidate()
    {
        accuracy = 0x1869f;
    }

    public final boolean hasAccuracy()
    {
        // True only for a valid, fresh fix whose accuracy is below the sentinel.
        return getAccuracy() < 0x1869f;
    }

    private String storageKey()
    {
        // Keyed by the runtime class name, so each subclass keeps its own saved location.
        return (new StringBuffer("LastLocation_")).append(getClass().getName()).toString();
    }
    
    public final synchronized void start()
    {
        // The synchronized check-and-clear of finished allows one thread per run; a second call
        // before saveAndFinish does nothing.
        if (finished)
        {
            finished = false;
            (new Thread(this)).start();
        }
    }

    public void run()
    {
        try
        {
            doRequest();
        }
        catch (SecurityException securityexception)
        {
            // A SecurityException from doRequest is reported to the reporter as error 3.
            notifyError(3);
        }
    }

    public final synchronized void saveAndFinish()
    {
        // Runs once per start. It wakes threads waiting on lock, toggles the mode, and saves the
        // fix only if hasAccuracy holds, in the layout the restoring constructor reads; write
        // errors are dropped.
        if (!finished)
        {
            finished = true;
            synchronized (lock)
            {
                lock.notifyAll();
            }
            adjustMode();
            if (hasAccuracy())
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytes);
                try
                {
                    dataoutputstream.writeLong(timestamp);
                    dataoutputstream.writeInt(accuracy);
                    Coordinate.writeCoordinate(location, dataoutputstream);
                    LocationReporter.getInstance().getStore().store(storageKey(), bytes.toByteArray());
                }
                catch (IOException ioexception) { }
            }
        }
    }

    public int getType()
    {
        return 41;
    }

    public void notifyError(int code)
    {
        LocationReporter locationreporter = reporter;
        // Holds the reporter's monitor, as update does, so notifications from both paths do not
        // interleave.
        synchronized (locationreporter)
        {
            reporter.notifyListenersIfCurrent(code, this);
        }
    }
    
    public static FontRenderer wrapForLanguage(FontRenderer base)
    {
        // Only the ja locale gets the wrapper; every other locale uses the base renderer
        // unchanged.
        return "ja".equals(LocationReporter.getLocale()) ? new LocationRequest(base) : base;
    }

    private static int getSystemInt(String key, int radix)
    {
        // Keys get the prefix com.lge.net., so lac becomes com.lge.net.lac.
        return PreferenceStore.getIntProperty((new StringBuffer("com")).append(".lge.net.").append(key).toString(), radix);
    }

    public int getStringWidth(String s)
    {
        return font.getStringWidth(LineLayout.toKey(s));
    }

    public int getSubstringWidth(String s, int i, int j)
    {
        // j is a length, not an end index: i = 2 and j = 3 measure characters 2 to 4.
        return font.getStringWidth(LineLayout.toKey(s.substring(i, i + j)));
    }

    public int getCharWidth(char c)
    {
        String s = String.valueOf(c);
        return font.getStringWidth(LineLayout.toKey(s));
    }

    public void drawStringTo(GraphicsContext graphicscontext, String s, int i, int j)
    {
        font.drawStringTo(graphicscontext, LineLayout.toKey(s), i, j);
    }

    public void drawSubstringTo(GraphicsContext graphicscontext, String s, int i, int j, int k, int l)
    {
        // Goes through drawStringTo so the substring is converted too.
        drawStringTo(graphicscontext, s.substring(i, i + j), k, l);
    }

    public void setStoredColor(int i)
    {
        font.setStoredColor(i);
    }

    public int getStoredColor()
    {
        return font.getStoredColor();
    }
    
    private FontRenderer font;
    private HttpConnection connection;
    public FileStore store;
    /**
     * Monitor that saveAndFinish notifies when a run ends.
     */
    public Object lock;
    /**
     * Volatile because the request thread and callers read it without a shared lock; start clears
     * it, and saveAndFinish and checkNetworks set it.
     */
    public volatile boolean finished;
    public Coordinate location;
    public boolean requested;
    public int mode;
    public int type;
    /**
     * 0x1869f means no usable accuracy.
     */
    private int accuracy;
    private WorldKey worldKey;
    private ReportEntry report;
    private String name;
    private LocationReporter reporter;
    public long timestamp;
    public boolean valid;
    
    static
    {
        String[] tls = { "TLS", "SSL" };
    }
    
    

    /**
     * These interface methods delegate to the class's own methods, and writeTo and readFrom go
     * through writeRequest and readResponse.
     */
    public int getTypeId() {
        return getType();
    }

    public boolean isEnabled() {
        return isSupported();
    }

    public boolean isExclusive() {
        return isBusy();
    }

    public boolean isPersistent() {
        return isCancelled();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeRequest(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }

    public WorldKey getCellLocation()
    {
        return buildCellInfo();
    }
}
