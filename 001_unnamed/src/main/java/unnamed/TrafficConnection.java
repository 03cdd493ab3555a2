/*
 * Plays several roles depending on the constructor: a tile traffic request keyed by protocol
 * version, a traffic data holder for one map tile, a font factory wrapper, and a captcha fetch
 * with listeners. As a request, writeRequest writes the tiles, then readResponse reads entries,
 * passes each to onEntry, and reports timing and plane statistics; readTraffic parses a
 * TRAF-headered block into entries for mapTile. As a font factory it wraps each renderer in an
 * AuthManager keyed by locale, style and the shared clientTag. As a captcha fetch it requests an
 * image over HTTP and hands the data and token to each DateFieldScreen listener once the request
 * succeeds or fails.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class TrafficConnection implements Persistable, Sink, FontFactory, Runnable {

    // ASCII "TRAF"
    public static final byte[] HEADER = new byte[]{84, 82, 65, 70};
    /**
     * Opcode of the request; version 26 adds extra header fields in writeRequest and readResponse.
     */
    private int protocolVersion;
    private FontFactory fontFactory;
    public MapTile mapTile;
    /**
     * Shared by all instances; it goes into every font key and every AuthManager built by
     * createFontRenderer.
     */
    private static String clientTag = "";
    private String captchaToken;
    private Hashtable cache;
    private byte[] captchaData;
    private Vector listeners;
    /**
     * As a request, this is the milliseconds from startTime to the end of writeRequest; as a
     * captcha fetch, 0 means pending and 1 means the listeners were notified.
     */
    private int status;
    private long timestamp;
    public long startTime;
    /**
     * Null until data arrives; an empty array means the tile has no traffic.
     */
    public SpeedAzimuth[][] entries;
    public boolean localOnly;

    public TrafficConnection(int protocolVersion) {
        this.startTime = System.currentTimeMillis();
        this.protocolVersion = protocolVersion;
    }

    public void onRead(int n) {
    }

    public void onStatus(int n) {
    }

    public TrafficConnection(MapTile mapTile) {
        this.localOnly = true;
        this.mapTile = mapTile;
    }

    public FontRenderer createFontRenderer(int size, boolean bold, boolean underlined, int color, boolean colored) {
        // Sizes other than 2 and 3 map to code 1.
        final int sizeCode = (size == 3) ? 3 : ((size == 2) ? 2 : 1);
        final FontRenderer wrapResource = this.fontFactory.createFontRenderer(size, bold, underlined, color, colored);
        // fontFactory is set only by the FontFactory constructor. Objects built any other way throw
        // NullPointerException here.
        return new AuthManager(wrapResource, LocationReporter.getLocale() + "_" + size + "_" + bold + "_" + underlined + "_" + TrafficConnection.clientTag, sizeCode, 1, this.cache, TrafficConnection.clientTag);
    }

    public final void writeRequest(MapTile[] array, DataOutput dataOutput) throws IOException {
        // Version 26 puts the tile count and fixed fields first; other versions write only the
        // tiles.
        if (this.protocolVersion == 26) {
            dataOutput.writeShort(array.length);
            dataOutput.writeShort(1);
            dataOutput.writeShort(128);
            dataOutput.writeLong(175L);
        }
        int i = 0;
        while (i < array.length) {
            array[i].write(dataOutput);
            ++i;
        }
        // Records how long building the request took; readResponse later passes it to
        // AuthManager.reportTraffic.
        this.status = (int)(System.currentTimeMillis() - this.startTime);
    }

    public void writeTo(DataOutput dataOutput) throws IOException {
    }

    public void readTraffic(DataInput dataInput) throws IOException {
        // Layout: the 4-byte header, an unsigned-short group count, then for each group two
        // skipped UTF strings, a localOnly flag and the speed/azimuth entries; localOnly ends up
        // holding the last group's flag.
        final byte[] b = new byte[4];
        dataInput.readFully(b);
        for (int i = 0; i < b.length; ++i) {
            if (b[i] != TrafficConnection.HEADER[i]) {
                throw new IOException(new StringBuffer("Bad traffic header @ ").append(i).append(" = ").append(b[i]).toString());
            }
        }
        int i = 0;
        final int unsignedShort = dataInput.readUnsignedShort();
        final SpeedAzimuth[][] entries = new SpeedAzimuth[unsignedShort][];
        while (i < unsignedShort) {
            dataInput.readUTF();
            dataInput.readUTF();
            this.localOnly = dataInput.readBoolean();
            entries[i] = SpeedAzimuth.readAll(this.mapTile, dataInput);
            ++i;
        }
        this.setEntries(System.currentTimeMillis(), entries);
    }

    public boolean readResponse(DataInput dataInput) throws IOException {
        int read = 0;
        try {
            final int n = (int)(System.currentTimeMillis() - this.startTime);
            this.onStatus(dataInput.readUnsignedShort());
            int unsignedShort = 0;
            int n2 = 0;
            int n3 = 0;
            // Only version 26 reads a status byte, which must be 0, and an entry count; for other
            // versions the count stays 0 and no entries are read.
            if (this.protocolVersion == 26) {
                final int unsignedByte = dataInput.readUnsignedByte();
                if (unsignedByte != 0) {
                    throw new IOException(new StringBuffer("Server returned: ").append(unsignedByte).toString());
                }
                unsignedShort = dataInput.readUnsignedShort();
            }
            while (read < unsignedShort) {
                final MapTile mapTile = MapTile.read(dataInput);
                final byte[] b = new byte[dataInput.readUnsignedShort()];
                dataInput.readFully(b);
                // A true return from onEntry stops reading, and that entry is not counted in read,
                // the byte total or the plane mask.
                if (this.onEntry(read, mapTile, b)) {
                    break;
                }
                n2 += b.length;
                // Each plane sets its bit; planes 2 and 4 give the mask 0x14.
                n3 |= 1 << mapTile.plane;
                ++read;
            }
            String s = null;
            final int n4 = (int)(System.currentTimeMillis() - this.startTime);
            String s2;
            // If GameScreen is active the label is t-sv; otherwise it is t for hidden requests and
            // t-pc for visible ones.
            if (!GameScreen.isActive()) {
                if (this.isHidden()) {
                    s2 = "t";
                } else {
                    s2 = "t-pc";
                    s = "pc";
                }
            } else {
                s2 = "t-sv";
                s = "sv";
            }
            EventLogger.recordEvent((short)22, s2, new StringBuffer().append(n4).toString());
            final Vector<String> vector = new Vector<String>();
            // Planes 2, 3 and 6, and either plane 4 or 7, map to the codes m, s, h and t, joined
            // with commas.
            if ((n3 & 0x4) != 0x0) {
                final String element = "m";
                vector.addElement(element);
            }
            if ((n3 & 0x8) != 0x0) {
                final String element = "s";
                vector.addElement(element);
            }
            if ((n3 & 0x40) != 0x0) {
                final String element = "h";
                vector.addElement(element);
            }
            if ((n3 & 0x10) != 0x0 || (n3 & 0x80) != 0x0) {
                final String element = "t";
                vector.addElement(element);
            }
            AuthManager.reportTraffic(TextUtil.join((Vector)vector, ","), this.status, n, n4, unsignedShort, n2, s);
            return true;
        } finally {
            // onRead gets the number of entries read even when reading fails part way.
            this.onRead(read);
        }
    }

    /**
     * Hook for subclasses; returning true ends the read loop in readResponse.
     */
    public boolean onEntry(int n, MapTile mapTile, byte[] array) throws IOException {
        return false;
    }

    public void setEntries(long timestamp, SpeedAzimuth[][] entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }

    public static FontRenderer createWrapped(FontRenderer base, String tag, int paletteBase, int migrateVersion) {
        return new AuthManager(base, null, paletteBase, migrateVersion, null, tag);
    }

    public TrafficConnection(FontFactory fontFactory) {
        this.cache = new Hashtable();
        this.fontFactory = fontFactory;
    }

    public TrafficConnection(String captchaToken) {
        this.listeners = new Vector();
        this.captchaToken = captchaToken;
        this.status = 0;
        final String captchaUrl = LocationReporter.getInstance().getAppProperty("CaptchaURL");
        final StringBuffer sb = new StringBuffer(captchaUrl != null ? captchaUrl : "www.google.com/accounts/Captcha?ctoken=");
        sb.append(captchaToken);
        HttpRequestTask.submit(sb.toString(), null, null, "MasfAuthCaptcha", this);
    }

    public void run() {
    }

    /**
     * Runs with the lock held; once status is 1, addListener serves new listeners at once instead
     * of queueing them.
     */
    private synchronized void notifyListeners() {
        for (int i = 0; i < this.listeners.size(); ++i) {
            ((DateFieldScreen)this.listeners.elementAt(i)).enqueue(this.captchaData, this.captchaToken);
        }
        this.status = 1;
    }

    public synchronized void addListener(DateFieldScreen dateFieldScreen) {
        if (this.status != 1) {
            this.listeners.addElement(dateFieldScreen);
        } else {
            dateFieldScreen.enqueue(this.captchaData, this.captchaToken);
        }
    }

    /**
     * Only responses carrying the captcha request tag count; data is kept only when present, but
     * the listeners are notified either way.
     */
    public synchronized void onCaptchaResult(final String str, final SavedEntry savedEntry) {
        if ("MasfAuthCaptcha".equals(str)) {
            if (savedEntry.hasData()) {
                this.captchaData = savedEntry.getData();
            }
            this.notifyListeners();
        }
    }

    /**
     * On failure the listeners get whatever captchaData holds, which is null if no data arrived.
     */
    public synchronized void onCaptchaEvent(final String str) {
        if ("MasfAuthCaptcha".equals(str)) {
            this.notifyListeners();
        }
    }

    public TrafficConnection(TextField textField) {
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public final boolean isLocked() {
        return false;
    }

    /**
     * False while no data has arrived; true only when the data came with zero groups.
     */
    public boolean hasNoEntries() {
        return this.entries != null && this.entries.length == 0;
    }

    public boolean hasEntries() {
        return this.entries != null;
    }

    public long getTimestamp() {
        // A tile with no traffic reports the current time; otherwise this returns the time that
        // setEntries stored.
        return this.hasNoEntries() ? System.currentTimeMillis() : this.timestamp;
    }

    public static void setClientTag(String clientTag) {
        TrafficConnection.clientTag = clientTag;
    }

    public final int getOpcode() {
        return this.protocolVersion;
    }

    public int getTypeId() {
        return getOpcode();
    }

    public boolean isExclusive() {
        return isHidden();
    }

    public boolean isPersistent() {
        return isLocked();
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }

    /**
     * Sink callbacks from the HTTP request, routed to the captcha handlers.
     */
    public void deliver(String tag, SavedEntry response) {
        onCaptchaResult(tag, response);
    }

    public void fail(String tag) {
        onCaptchaEvent(tag);
    }

    /** Time this traffic entry was last drawn, for dropping old entries. */
    public long lastAccess;

    /** True once the traffic data of the tile arrived (maybe empty). */
    public boolean isReady() {
        return hasEntries();
    }

    /** True when the tile has no traffic. */
    public boolean isIdle() {
        return hasNoEntries();
    }
}
