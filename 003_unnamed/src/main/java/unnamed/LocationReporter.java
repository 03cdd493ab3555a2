/*
 * Combines several roles in one class, and each is set up by a different constructor. The roles
 * are: the app-wide singleton that reads JAD properties into static key codes and stores; a
 * RecordStore-backed byte store that keeps one record per named store; a manager that picks the
 * best of several LocationConnection sources; a privacy-aware reporter that forwards fixes to
 * listeners and dispatches LocationReport requests; a timed status line; and a request/reply pair
 * that fills an HtmlPane. Fixes flow from sources through notifyLocation and notifyStatus to
 * listeners and onEntry, which rate-limits automatic sends. Static helpers and the source-building
 * constructor dereference the singleton, so fromMidlet must run first. The status-line and
 * reporting paths share reportingEnabled, expiryTime and retryTime, and the lifecycle methods take
 * lock inside this.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class LocationReporter implements Storable, LifecycleListener, FileStore, ServerEventListener, Runnable, Interactable {
    /**
     * Minimum time since retryTime, one minute, before onEntry considers an automatic send at all;
     * the FixedVector retry periods are checked after it.
     */
    private static final int LOCATION_RETRY_DELAY_MS = 60000;
    public FileStore fileStore;
    public FontFactory fontFactory;
    private ResourceListener resourceListener;
    public FixedVector deviceStore;
    /**
     * Receives forwarded onEntry and onIndexedEntry calls; only the no-argument, RequestSender and
     * first-run constructors create it, so registering and notifying need one of those instances.
     */
    private Vector listeners;
    /**
     * Names already shown with privacy setting 1 or 3; the list is only ever added to, so each
     * such name is shown at most once per object.
     */
    private final Vector sourceNames = new Vector();
    /**
     * Locale string table and store behind getLocale, getLocaleString, writeFile, readFile, flush
     * and sync.
     */
    private FixedVector store;
    /**
     * Guards workerRunning, the worker thread and send timestamps; startWorker and
     * notifyWorkerStopped call notifyAll on it. It and locationLock exist only in instances built
     * by the RequestSender constructor.
     */
    private Object lock;
    private Object locationLock;
    /**
     * Two uses: drawStatus arms it as the short display deadline and checkExpired clears it, while
     * sendLocation and resendLocation stamp it with the send time.
     */
    private long expiryTime;
    /**
     * Also shared: drawStatus sets it as the longer display deadline, while onEntry stores the
     * time of its last automatic send in it for rate limiting.
     */
    private long retryTime;
    private volatile Coordinate lastSentLocation;
    /**
     * Latest fix from onEntry, written together with primaryName and pendingAccuracy under
     * locationLock so resendLocation reads a consistent triple.
     */
    private volatile Coordinate pendingLocation;
    /**
     * Holds the fix accuracy in reporters, but in HtmlPane requests the mode passed to the
     * constructor, where 1 lets the first HTML reply load into the pane.
     */
    private volatile int pendingAccuracy;
    /**
     * Set by the private MIDlet constructor; static helpers dereference it and throw
     * NullPointerException before fromMidlet has run.
     */
    private static LocationReporter instance;
    /**
     * Cache for isImageSupported shared by all instances.
     */
    private static boolean imageChecked;
    private static boolean imageSupported;
    private static String carrier;
    private MIDlet midlet;
    public LocationReporter parentReporter;
    private MainCanvas canvas;
    private LocationReporter owner;
    private HtmlPane htmlPane;
    private ProtoMessage message;
    private Thread worker;

    /**
     * Each key code stays at -9999 unless the MIDlet constructor reads a property for it;
     * getKeyAction compares incoming codes against these.
     */
    public static int backKey = -9999;
    public static int menuKey = -9999;
    public static int leftSoftKey = -9999;
    public static int middleSoftKey = -9999;
    public static int rightSoftKey = -9999;
    public static int selectKey = -9999;
    public static int talkKey = -9999;
    public static int voiceSearchKey = -9999;
    public static int clearKey = -9999;
    public static int starKeyCode = Canvas.KEY_STAR;
    public static int hashKeyCode = Canvas.KEY_POUND;
    public static int leftArrowKey = -9999;
    public static int rightArrowKey = -9999;
    public static int upArrowKey = -9999;
    public static int downArrowKey = -9999;
    public static boolean reverseSoftkeys;
    public static boolean altArrowKeys;
    public static boolean useNativeCommands;
    public static boolean useNativeMenus;
    public static boolean qwertyKeyboard;
    /**
     * Twelve codes from AltNumberKeys: positions 0 to 9 stand for digit keys, 10 for star and 11
     * for hash; null when the property is missing or malformed.
     */
    private static int[] altNumberKeys;
    private static String distributionChannel;

    public LocationReporter child;
    public LocationConnection directSource;
    public Interactable interactable;
    public int privacySetting;

    public String primaryName;
    public String secondaryName;
    public String sourceName;
    public boolean reportingEnabled;
    public boolean deferRefresh;
    public boolean workerRunning;
    public LocationConnection[] sources;

    static {
        new Object();
    }

    public static LocationReporter getInstance() { return instance; }
    public static String getDistributionChannel() { return distributionChannel; }

    public static synchronized String getLocale() { return instance.store.localeName; }

    /**
     * Each of these build flags returns a constant.
     */
    public static boolean isEnabledByDefault() {
        return true;
    }

    public static boolean hasSoftKeys() {
        return true;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isTrialBuild() {
        return false;
    }

    public static boolean requiresSignIn() {
        return false;
    }

    public static boolean isSimulator() {
        return false;
    }

    /**
     * Probes once by decoding the bundled /test.jpg; any exception, including a missing resource,
     * counts as unsupported, and the static cache makes every later call on any instance return
     * the first answer.
     */
    public boolean isImageSupported() {
        if (!imageChecked) {
            boolean wasSuccess;
            InputStream in = null;

            try {
                in = ResourceLoader.openResource("/test.jpg");
                Image.createImage(in);
                wasSuccess = true;
            } catch (Exception e) {
                wasSuccess = false;
            } finally {
                // Closed in finally so a failed decode still releases the stream; close errors are
                // ignored because the answer is already known.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            imageSupported = wasSuccess;
            imageChecked = true;
        }

        return imageSupported;
    }

    /**
     * Reads a setting stored by writeIntSetting as four big-endian bytes; a missing value or any
     * other length gives the default. Needs the singleton's fileStore.
     */
    private static int readIntSetting(String key, int defaultValue) {
        byte[] bytes = instance.fileStore.readFile(key);
        if (bytes == null || bytes.length != 4) return defaultValue;
        // Masking with 0xFF stops sign extension: stored bytes {0,0,1,-1} give 1<<8 | 255 = 511.
        int a = bytes[0] & 0xFF, b = bytes[1] & 0xFF, c = bytes[2] & 0xFF, d = bytes[3] & 0xFF;
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    /**
     * Inverse of readIntSetting: 511 becomes {0,0,1,-1}, since the byte cast keeps only the low
     * eight bits of each shift.
     */
    private static void writeIntSetting(String key, int value) {
        byte[] bytes = new byte[] {
            (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value
        };
        instance.fileStore.writeFile(key, bytes);
    }

    /**
     * Translates configured alternative keys into standard number, star and hash codes; without
     * AltNumberKeys, or when no entry matches, the code comes back unchanged.
     */
    public static int mapKeyCode(int keyCode) {
        if (altNumberKeys != null) {
            // Positive codes are lowercased as characters so 'Q' (81) matches a configured 'q'
            // (113); negative codes such as soft keys are compared as they are.
            if (keyCode > 0) keyCode = Character.toLowerCase((char) keyCode);
            for (int i = 0; i < altNumberKeys.length; i++) {
                // The first matching position wins; a match at position 3 returns KEY_NUM0 + 3,
                // the code of key 3.
                if (keyCode == altNumberKeys[i]) {
                    switch (i) {
                        case 10: return starKeyCode;
                        case 11: return hashKeyCode;
                        default: return Canvas.KEY_NUM0 + i;
                    }
                }
            }
        }

        return keyCode;
    }

    public void flush() {
        store.commit();
    }

    public static LocationReporter getParentReporter(LocationReporter window) { return window.parentReporter; }

    public int getKind() {
        return 39;
    }

    /**
     * Length-prefixed request: a four-byte length, then the serialized message. message exists
     * only in instances built with an HtmlPane.
     */
    public void write(DataOutput output) throws IOException {
        byte[] bytes = message.toByteArray();
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /** The resource request, see write. */
    public void writeTo(DataOutput output) throws IOException {
        write(output);
    }

    /** The resource reply, see onData. */
    public boolean readFrom(DataInput in) throws IOException {
        return onData(in);
    }

    /**
     * The dialog is bound to this instance's MIDlet display, so midlet must be set.
     */
    public TextField createDialog(TagListener owner, String title, Tag okCommand, Tag cancelCommand) {
        return new TextField(Display.getDisplay(midlet), owner, title, okCommand, cancelCommand);
    }

    /** A native date prompt reporting to the owner. */
    public DateInputScreen createPrompt(TagListener owner, String title, Tag okCommand, Tag cancelCommand) {
        return new DateInputScreen(Display.getDisplay(midlet), owner, title, okCommand, cancelCommand);
    }

    /** Loads the locale string table when the app instance has none yet. */
    public static synchronized void initStrings() {
        // Only the singleton's missing table is loaded, from the DownloadLocale property; an
        // existing table is kept.
        if (instance != null && instance.store == null) {
            instance.store = FixedVector.forLocale(instance.getAppProperty("DownloadLocale"));
        }
    }

    public NativeList createList(TagListener owner, String title, Tag okCommand, Tag cancelCommand) {
        return new NativeList(Display.getDisplay(midlet), owner, title, okCommand, cancelCommand);
    }

    public void registerListener(ServerEventListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Parses the reply as a DESCRIPTOR_1128 message whose repeated field 1 holds resources. In
     * each resource, field 2 is the key, field 6 the body, field 3 the status and field 7 the MIME
     * type. Always returns true.
     */
    public boolean onData(DataInput in) throws IOException {
        ProtoMessage settings = Place.readNode(MessageDescriptors.DESCRIPTOR_1128, in);
        int n = settings.countValues(1);
        for (int i = 0; i < n; i++) {
            ProtoMessage resource = settings.getMessageAt(1, i);
            String encoding = resource.getString(2);
            byte[] content = resource.getBytes(6);
            // Any status other than 200 marks the resource as failed.
            boolean isError = resource.getInt(3) != 200;

            // Only the first resource goes to the listener, under the full name given at
            // construction with its fragment, and with null content when it failed.
            if (i == 0 && resourceListener != null) {
                resourceListener.onResourceLoaded(primaryName, isError ? null : content);
            }

            // Without an HtmlPane, as in the listener constructor, resources only reach the
            // listener.
            if (htmlPane != null) {
                String mimeType = resource.getString(7);
                // Resources with no MIME type are skipped for the pane.
                if (mimeType != null) {
                    // Lowercased so mixed-case types such as Text/HTML still match the checks
                    // below.
                    mimeType = mimeType.toLowerCase();
                    // The page itself loads only in mode 1, only from the first resource, and only
                    // for an HTML type.
                    if (pendingAccuracy == 1 && i == 0 && mimeType.indexOf("html") != -1) {
                        htmlPane.load(new ByteArrayInputStream(content), "UTF-8");
                        // With no fragment the pane scrolls via scrollIntoView(2); with one, as in
                        // "help.html#faq", the anchor "faq" is activated.
                        if (sourceName == null) {
                            htmlPane.scrollPane.scrollIntoView(2);
                        } else {
                            htmlPane.activateAnchor(sourceName);
                        }
                    } else if (!isError) {
                        if (mimeType.equals("text/css")) {
                            htmlPane.putData(encoding, new String(content, "UTF-8"));
                        } else if (mimeType.startsWith("image/")) {
                            htmlPane.putData(encoding, instance.deviceStore.decodeBytes(content, 0, content.length));
                        } else {
                            htmlPane.putData(encoding, content);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Turns reporting off and tells the worker to stop, holding this and then lock, the same order
     * onSuspend and onReset use.
     */
    public void onStart() {
        synchronized (this) {
            reportingEnabled = false;
            notifyWorkerStopped();
        }
    }

    public void onStop() {
    }

    /**
     * Signals the worker to stop but leaves reportingEnabled as it is.
     */
    public void onResume() {
        notifyWorkerStopped();
    }

    /**
     * Re-enables reporting, reloads the saved privacy setting (0 when none is stored), and starts
     * or wakes the worker.
     */
    public void onSuspend() {
        synchronized (this) {
            reportingEnabled = true;
            privacySetting = readIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", 0);

            startWorker();
        }
    }

    /**
     * Same as onSuspend, but only once MapScreen reports accepted terms; otherwise the worker is
     * told to stop and reporting is left unchanged.
     */
    public void onReset() {
        synchronized (this) {
            if (!MapScreen.areTermsAccepted()) {
                notifyWorkerStopped();
                return;
            }

            reportingEnabled = true;
            privacySetting = readIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", 0);

            startWorker();
        }
    }

    /**
     * Exposes the monitor that startWorker and notifyWorkerStopped notify, so a waiting thread can
     * block on it.
     */
    public static Object getLock(LocationReporter window) { return window.lock; }
    /**
     * These setters return the value so callers can assign and use it in one expression.
     */
    public static long setExpiryTime(LocationReporter window, long value) {
        window.expiryTime = value;
        return value;
    }
    public static Thread setWorker(LocationReporter window, Thread value) {
        window.worker = value;
        return value;
    }
    /**
     * Persists the storage root, or the text "JSR 75 NOT SUPPORTED", under Jsr75Directory;
     * initFileStorage reads it back on later runs.
     */
    private static void recordJsr75Status(String status) {
        PersistentStore.putString("Jsr75Directory", status);
    }

    /**
     * Switches fileStore to file-based storage when the platform offers the FileConnection API and
     * the stored status allows it; returns whether file storage is now in use.
     */
    public boolean initFileStorage() {
        boolean isAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null && FileStorage.isFileApiAvailable(midlet);
        if (!isAvailable) return false;

        FileStore oldFileStore = fileStore;
        String root = PersistentStore.getString("Jsr75Directory");

        // A previous failure is remembered, so later runs give up without probing again.
        if ("JSR 75 NOT SUPPORTED".equals(root)) return false;

        try {
            // No stored root means first use: a writable root under VendorAppsData is looked up
            // and saved, and existing records are moved afterwards.
            boolean needsMigration = root == null;
            if (needsMigration) {
                root = FileStorage.findWritableRoot(midlet, "VendorAppsData");
                if (root == null) {
                    recordJsr75Status("JSR 75 NOT SUPPORTED");
                    return false;
                }
                recordJsr75Status(root);
            }

            // The current store is handed to the new FileStorage. The write, read and
            // ensureDirectory calls on TEST_STORE probe the new store, and any ErrorCodeException
            // or SecurityException they raise lands in the handlers below.
            fileStore = new FileStorage(root, fileStore);
            fileStore.writeBlob(new byte[] { 1, 2, 3 }, "TEST_STORE");
            fileStore.readBackup("TEST_STORE");
            fileStore.ensureDirectory("TEST_STORE");

            // A permission result other than 1 restores the previous store and records the marker,
            // so the check is not repeated on later runs.
            if (FileStorage.checkPermissions(midlet) != 1) {
                fileStore = oldFileStore;
                recordJsr75Status("JSR 75 NOT SUPPORTED");
                return false;
            }

            if (needsMigration) {
                // Move the existing records into the new file-based store
                String[] recordNames = oldFileStore.listFiles("");
                for (int i = 0; i < recordNames.length; i++) {
                    String recordName = recordNames[i];
                    // Preferences stays in the old store.
                    if (recordName.equals("Preferences")) continue;
                    byte[] data = oldFileStore.readBackup(recordName);
                    fileStore.writeBlob(data, recordName);
                    // On the RecordStore-backed store of this class, exists deletes the named
                    // record store, so each copied record leaves the old store.
                    oldFileStore.exists(recordName);
                }
            }
        } catch (SecurityException e) {
            EventLogger.logFatal("Jsr75 Permission Denied", e);
            recordJsr75Status("JSR 75 NOT SUPPORTED");
            fileStore = oldFileStore;
            isAvailable = false;
        } catch (ErrorCodeException e) {
            EventLogger.logFatal("Jsr75 Write Error", e);
            recordJsr75Status("JSR 75 NOT SUPPORTED");
            fileStore = oldFileStore;
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Builds the app singleton. midlet and instance are set first because getAppProperty and the
     * later static helpers depend on them.
     */
    private LocationReporter(MIDlet midlet) {
        this(false, false);
        this.midlet = midlet;
        instance = this;

        // Soft-key defaults, replaced below when LeftSoftKey or RightSoftKey is set.
        leftSoftKey = -6;
        rightSoftKey = -7;

        boolean isJ2me = "j2me".equals(System.getProperty("microedition.platform"));
        store = FixedVector.forLocale(getAppProperty("DownloadLocale"));
        String platform = System.getProperty("microedition.platform");
        platform = platform != null ? platform.toLowerCase() : "";

        distributionChannel = getAppProperty("DistributionChannel");
        if (distributionChannel == null) distributionChannel = "unknown";
        carrier = getAppProperty("Carrier");
        if (carrier == null) carrier = "unknown";

        backKey = getIntProperty("BackKey", backKey);
        leftSoftKey = getIntProperty("LeftSoftKey", leftSoftKey);
        middleSoftKey = getIntProperty("MiddleSoftKey", middleSoftKey);
        rightSoftKey = getIntProperty("RightSoftKey", rightSoftKey);
        // The default depends on the platform name prefix. The swap below runs after all soft-key
        // properties are read, so configured codes are swapped too.
        reverseSoftkeys = getBooleanProperty("ReverseSoftkeys", platform.startsWith("nokia"));
        boolean unused = getBooleanProperty("SoftkeysOnSideInLandscape", false);
        qwertyKeyboard = getBooleanProperty("QwertyKeyboard", false);

        // With LeftSoftKey -6 and RightSoftKey -7, left ends as -7 and right as -6.
        if (reverseSoftkeys) {
            int key = leftSoftKey;
            leftSoftKey = rightSoftKey;
            rightSoftKey = key;
        }

        menuKey = getIntProperty("MenuKey", menuKey);
        selectKey = getIntProperty("SelectKey", selectKey);
        talkKey = getIntProperty("TalkKey", talkKey);
        voiceSearchKey = getIntProperty("VoiceSearchKey", voiceSearchKey);
        clearKey = getIntProperty("ClearKey", clearKey);
        // Native commands default to on except for two platform prefixes, and native menus below
        // force them on.
        useNativeCommands = getBooleanProperty("UseNativeCommands", !platform.startsWith("nokia") && !platform.startsWith("sony"));
        useNativeMenus = getBooleanProperty("UseNativeMenus", false);
        int menuHeight = getIntProperty("SoftkeyHeight", 0);

        // Exactly 12 entries are needed; any other count gives null, and mapKeyCode then passes
        // codes through.
        altNumberKeys = parseIntList(12, getAppProperty("AltNumberKeys"));

        // Exactly four codes in the order left, up, right, down; only a valid list turns
        // altArrowKeys on.
        int[] keys = parseIntList(4, getAppProperty("AltArrowKeys"));
        if (keys != null) {
            altArrowKeys = true;
            leftArrowKey = keys[0];
            upArrowKey = keys[1];
            rightArrowKey = keys[2];
            downArrowKey = keys[3];
        }

        if (useNativeMenus && !useNativeCommands) useNativeCommands = true;

        // Reporting starts on only when the display reports more than two alpha levels.
        reportingEnabled = Display.getDisplay(midlet).numAlphaLevels() > 2;

        // The default fileStore is a RecordStore-backed instance of this class, which
        // initFileStorage may later replace.
        fileStore = new LocationReporter(false, false, false);
        deviceStore = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        fontFactory = new TrafficSession(new GraphicsCanvas());
        directSource = new LocationConnection();
        child = new LocationReporter(this.midlet, false);
        parentReporter = new LocationReporter(this.midlet, false, false);
    }

    /**
     * The only way to build the singleton; each call replaces the static instance and the key
     * settings.
     */
    public static LocationReporter fromMidlet(MIDlet midlet) {
        return new LocationReporter(midlet);
    }

    /**
     * Parses a comma-separated list of exactly length integers; returns null for a null or empty
     * string, a wrong count or a bad number.
     */
    private static int[] parseIntList(int length, String str) {
        if (str == null || str.length() == 0) return null;
        try {
            int[] list = new int[length];
            int offset = 0;
            int count = 0;
            int index;
            // For "1,2,3,4" with length 4, three commas fill slots 0 to 2, the tail fills slot 3,
            // and count 3 plus 1 equals 4. "1,2,3" gives count 2 and returns null. Five entries
            // overflow the array and are caught below.
            while ((index = str.indexOf(",", offset)) != -1) {
                list[count] = Integer.parseInt(str.substring(offset, index));
                offset = index + 1;
                count++;
            }
            list[count] = Integer.parseInt(str.substring(offset));
            return count + 1 == length ? list : null;
        } catch (NumberFormatException e) {
            EventLogger.logError("CONFIG", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            EventLogger.logError("CONFIG", e);
        }

        return null;
    }

    /**
     * Builds a page request for an HtmlPane; the third argument becomes the load mode that onData
     * reads.
     */
    public LocationReporter(HtmlPane htmlPane, String primaryName, int accuracy) {
        message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1127);
        this.htmlPane = htmlPane;
        pendingAccuracy = accuracy;
        this.primaryName = primaryName;

        // Only the field-4 request name loses the fragment, because this.primaryName was assigned
        // above and keeps it: "help.html#faq" sends "help.html" and keeps "faq" in sourceName.
        int index = primaryName.indexOf('#');
        if (index != -1) {
            sourceName = primaryName.substring(index + 1);
            primaryName = primaryName.substring(0, index);
        }
        message.setString(4, primaryName);
    }

    /**
     * Holds the names that drawStatus shows and toRecord saves.
     */
    public LocationReporter(Route source, String primaryName, String secondaryName, String sourceName) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.sourceName = sourceName;
    }

    /**
     * sendLocation creates one of these per send, linked back to the sender.
     */
    public LocationReporter(LocationReporter parentReporter) {
        this.parentReporter = parentReporter;
    }

    public static boolean isWorkerRunning(LocationReporter window) { return window.workerRunning; }
    public LocationReporter getChild() { return child; }
    public FileStore getStorage() { return fileStore; }
    public MIDlet getMidlet() { return midlet; }
    public FontFactory getPlatform() { return fontFactory; }
    /**
     * Returns null whenever FixedVector.getCurrent() is non-empty; otherwise returns the first
     * GpsTracker among sources. Needs sources set.
     */
    public GpsTracker getDirectSource() {
        if (!FixedVector.getCurrent().isEmpty()) return null;

        for (int i = 0; i < sources.length; i++) {
            LocationConnection src = sources[i];
            if (src instanceof GpsTracker) {
                return (GpsTracker) src;
            }
        }

        return null;
    }
    public LocationConnection getLocalSource() { return directSource; }
    public FixedVector getDeviceStore() { return deviceStore; }
    public static MainCanvas getRequestQueue(LocationReporter window) { return window.canvas; }
    public static long getExpiryTime(LocationReporter window) { return window.expiryTime; }

    /**
     * Picks the source that the other accessors read. The first available non-null source becomes
     * the candidate. After that, a later non-null source replaces it when its lastUpdate exceeds
     * the candidate's by more than 11000 or its getTtl is smaller, without checking available. A
     * candidate with lastUpdate 1000 and ttl 50 loses to one at 13000; a later one with ttl 40
     * then wins. No sources gives null.
     */
    private LocationConnection getBestSource() {
        LocationConnection best = null;

        boolean isBest;
        for (int i = 0; i < sources.length; i++) {
            LocationConnection src = sources[i];

            if (src == null) {
                isBest = false;
            } else if (best != null) {
                isBest = src.lastUpdate > best.lastUpdate + 11000 || src.getTtl() < best.getTtl();
            } else {
                isBest = src.available;
            }

            if (isBest) best = sources[i];
        }

        return best;
    }

    /**
     * 99999 when there is no source; onEntry treats that value as unknown accuracy.
     */
    public int getAccuracy() {
        LocationConnection src = getBestSource();
        return src != null ? src.getTtl() : 99999;
    }

    public boolean hasSource() {
        LocationConnection src = getBestSource();
        return src != null;
    }

    public boolean hasPreciseFix() {
        LocationConnection src = getBestSource();
        return src != null && src.hasCache();
    }

    /**
     * A cached best source decides by its own finalFix; otherwise any source with finalFix is
     * enough. Needs non-null entries in sources.
     */
    public boolean hasFinalFix() {
        LocationConnection src = getBestSource();
        if (src != null) {
            if (src.hasCache()) return src.finalFix;
            for (int i = 0; i < sources.length; i++) {
                if (sources[i].finalFix) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasCellFix() {
        LocationConnection src = getBestSource();
        return src != null && src.isReady();
    }

    /**
     * Same pattern as hasFinalFix, using isSaved.
     */
    public boolean hasAnyCell() {
        LocationConnection src = getBestSource();
        if (src != null) {
            if (src.hasCache()) return src.isSaved();
            for (int i = 0; i < sources.length; i++) {
                if (sources[i].isSaved()) {
                    return true;
                }
            }
        }

        return false;
    }

    public Coordinate getLocation() {
        LocationConnection src = getBestSource();
        return src != null ? src.location : null;
    }

    /**
     * Returns the best source's kind field, or -1 without a source; getCellLac does the same with
     * mode.
     */
    public int getCellMnc() {
        LocationConnection src = getBestSource();
        return src != null ? src.kind : -1;
    }

    public int getCellLac() {
        LocationConnection src = getBestSource();
        return src != null ? src.mode : -1;
    }

    /**
     * setPrivacyOff stores 0, setManualLocation stores 1 and setPrivacyHidden stores 2; only 0
     * lets onEntry and resendLocation send.
     */
    public boolean isAlwaysShare() {
        return privacySetting == 1;
    }

    public boolean isSharingNone() {
        return privacySetting == 0;
    }

    /**
     * With enable, a GraphicsCanvas request is dispatched first. Saving, the interactable call and
     * the resend happen only on a change, so a repeated call does nothing more.
     */
    public void setPrivacyOff(boolean enable) {
        if (enable) AppState.getCurrent().dispatchRequest(new GraphicsCanvas(0, canvas, new MenuTask(canvas, owner)));
        if (privacySetting != 0) {  // turn off sharing
            privacySetting = 0;
            writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", privacySetting);
            interactable.setPrivacyOff(enable);
            // Resends the last pending fix, if any, now that setting 0 allows sending.
            resendLocation(true, true);
        }
    }

    public boolean isSharingDisabled() {
        return privacySetting == 2;
    }

    /**
     * Same shape as setPrivacyOff but stores 2 and sends nothing.
     */
    public void setPrivacyHidden(boolean enable) {
        if (enable) AppState.getCurrent().dispatchRequest(new GraphicsCanvas(2, canvas, new MenuTask(canvas, owner)));
        if (privacySetting != 2) {
            privacySetting = 2;
            writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", privacySetting);
            interactable.setPrivacyHidden(enable);
        }
    }

    /**
     * Stores setting 1 only on a change, but always forwards to interactable. A non-null location
     * is sent as source "manual" with forceSend; a null errorRadius becomes 0, and larger values
     * are narrowed to int.
     */
    public void setManualLocation(Coordinate location, Long errorRadius, boolean animate) {
        if (animate) AppState.getCurrent().dispatchRequest(new GraphicsCanvas(1, canvas, new MenuTask(canvas, owner)));
        if (privacySetting != 1) {
            privacySetting = 1;
            writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", privacySetting);
        }
        interactable.setManualLocation(location, errorRadius, animate);
        if (location != null) {
            sendLocation(location, "manual", errorRadius != null ? (int) errorRadius.longValue() : 0, true, true, true);
        }
    }

    /**
     * Shows sourceName first, then secondaryName, then primaryName; only a sourceName is
     * highlighted, and only for privacy 0 or 1.
     */
    public void drawStatus(GraphicsCanvas graphics) {
        boolean highlight = false;
        String text = null;
        if (sourceName != null) {
            text = sourceName;
            highlight = privacySetting == 0 || privacySetting == 1;
            // The first draw after setSource arms two deadlines: 3 s used once markShown runs, 10
            // s otherwise. Drawn at t=0, expiry is 3000 and retry 10000.
            if (expiryTime == 0L) {
                expiryTime = System.currentTimeMillis() + 3000;
                retryTime = System.currentTimeMillis() + 10000;
            }
        } else if (secondaryName != null) {
            highlight = false;
            text = secondaryName;
        } else if (primaryName != null) {
            text = primaryName;
            highlight = false;
        }
        if (text != null) {
            StatusLine.getInstance().draw(graphics, text, highlight);
        }
    }

    /**
     * Sets the name shown on the status line; a null or empty name is ignored.
     */
    public void setSource(String sourceName, int privacySetting) {
        if (owner != null) {
            // The sharing reporter's messages go to its window, the status line.
            owner.setSource(sourceName, privacySetting);
            return;
        }
        if (!StringUtil.isNullOrEmpty(sourceName)) {
            // For settings 1 and 3 a name is shown only once, and repeats return early.
            if (privacySetting == 3 || privacySetting == 1) {
                if (sourceNames.contains(sourceName)) return;  // source already set
                sourceNames.addElement(sourceName);
            }

            // A zero expiryTime lets the next drawStatus arm fresh deadlines. reportingEnabled
            // false selects the 10 s deadline until markShown runs, and it also blocks location
            // sending until something sets it true again.
            expiryTime = 0;
            this.sourceName = sourceName;
            this.privacySetting = privacySetting;
            reportingEnabled = false;
        }
    }

    public boolean hasSourceName() {
        return sourceName != null;
    }

    // Clears the source name once its display time has run out.
    public boolean checkExpired() {
        // Clears only after drawStatus armed it: past expiryTime when reportingEnabled is true,
        // otherwise past retryTime. Armed at t=0, a markShown at t=4000 clears at once, since 4000
        // > 3000.
        if (sourceName != null && expiryTime != 0L
                && (reportingEnabled && System.currentTimeMillis() > expiryTime
                    || !reportingEnabled && System.currentTimeMillis() > retryTime)) {
            sourceName = null;
            retryTime = 0L;
            expiryTime = 0L;
            return true;
        }
        return false;
    }

    /**
     * Switches to the shorter deadline and checks it immediately; does nothing before the first
     * draw.
     */
    public void markShown() {
        if (expiryTime > 0L) {
            reportingEnabled = true;
            checkExpired();
        }
    }

    /**
     * The name comes from the best source's getCharset, or "none" without a source.
     */
    public String getSourceName() {
        LocationConnection src = getBestSource();
        return src != null ? src.getCharset() : "none";
    }

    /**
     * Empty becomes null so drawStatus falls through to the next name.
     */
    public void setPrimaryName(String value) {
        if (StringUtil.isNullOrEmpty(value)) value = null;
        primaryName = value;
    }

    public void setSecondaryName(String value) {
        if (StringUtil.isNullOrEmpty(value)) value = null;
        secondaryName = value;
    }

    /**
     * Passes a null pane and mode -1, so onData only notifies resourceListener.
     */
    public LocationReporter(String name, ResourceListener resourceListener) {
        this(null, name, -1);
        this.resourceListener = resourceListener;
    }

    /**
     * A missing or non-numeric property keeps the default; "-6" gives -6.
     */
    public int getIntProperty(String property, int deflt) {
        property = getAppProperty(property);
        if (property != null) {
            try {
                deflt = Integer.parseInt(property);
            } catch (NumberFormatException e) {}
        }

        return deflt;
    }

    /**
     * Only exact lowercase "true" or "false" change the default; "TRUE" keeps it.
     */
    public boolean getBooleanProperty(String property, boolean deflt) {
        property = getAppProperty(property);
        if (property != null) {
            if ("true".equals(property)) deflt = true;
            else if ("false".equals(property)) deflt = false;
        }

        return deflt;
    }

    /**
     * Maps a key code to a Canvas game action, or 0 for none.
     */
    public int getKeyAction(Object component, int keyCode) {
        // Alternative arrows are checked first, so they win over soft keys, and map left to UP,
        // right to DOWN, up to LEFT and down to RIGHT.
        if (altArrowKeys) {
            if (keyCode == leftArrowKey) return Canvas.UP;
            else if (keyCode == rightArrowKey) return Canvas.DOWN;
            else if (keyCode == upArrowKey) return Canvas.LEFT;
            else if (keyCode == downArrowKey) return Canvas.RIGHT;
        }

        // Soft keys and digit keys 0 to 9 give 0. Other codes go to getGameAction, and its
        // IllegalArgumentException for unknown codes also gives 0. component must be a Canvas
        // here.
        if (keyCode != leftSoftKey && keyCode != rightSoftKey) {
            boolean isGameKey = keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9;
            if (isGameKey) {
                if (keyCode == selectKey) return Canvas.FIRE;
                try {
                    return ((Canvas) component).getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return 0;
    }

    /**
     * True for the configured select key or for any code whose action is FIRE.
     */
    public boolean isMatchingKey(Object component, int keyCode) {
        return keyCode == selectKey || getKeyAction(component, keyCode) == Canvas.FIRE;
    }

    public final void checkSource(boolean isComputed) {
        if (isComputed) {
            LocationConnection src = parentReporter.directSource;
        }
    }

    public LocationReporter(boolean useDom, boolean useForm, boolean useCache) {
        this(false);
    }

    /**
     * store is a FixedVector over this instance.
     */
    public LocationReporter(boolean useCache) {
        store = new FixedVector(this);
    }

    public LocationReporter(MIDlet midlet, boolean enableReporting) {
        this(midlet, enableReporting, false);
    }

    public LocationReporter(MIDlet midlet, boolean enableReporting, boolean useDiscovery) {
        this.midlet = midlet;
    }

    public String getVersion() {
        return getAppProperty("MIDlet-Version");
    }

    /**
     * Needs midlet; instances built without one throw NullPointerException here.
     */
    public String getAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    public LocationReporter(boolean useDiscovery, boolean useCache) {

    }

    /**
     * writeFile and readFile go to the FixedVector store, not to RecordStore directly.
     */
    public boolean writeFile(String recordName, byte[] data) {
        return store.writeFile(recordName, data);
    }

    public byte[] readFile(String recordName) {
        return store.readBytes(recordName);
    }

    /**
     * Turns storage failures into codes after logging: -2 when the store was full, -1 for other
     * errors. Success gives writeBlob's size.
     */
    public int writeChunk(byte[] data, String recordName) {
        try {
            return writeBlob(data, recordName);
        } catch (ErrorCodeException e) {
            int errorCode = e.errorCode;
            EventLogger.logFatal(recordName, e);
            return errorCode;
        }
    }

    /**
     * Returns the size of record 1, the only record writeBlob creates, or -1. A missing store
     * gives -1 untouched; an existing store that is empty or fails to read is deleted via exists.
     */
    public int getLength(String recordName) {
        int size = -1;
        boolean found = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            try {
                size = rs.getNumRecords() > 0 ? rs.getRecordSize(1) : -1;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            found = false;
        } catch (RecordStoreException e) {
            EventLogger.logFatal(recordName, e);
            size = -1;
        }

        if (size == -1 && found) exists(recordName);
        return size;
    }

    /**
     * Same layout as getLength but returns record 1's bytes; an empty or unreadable store is
     * deleted, while a missing one only gives null.
     */
    public synchronized byte[] readBackup(String recordName) {
        byte[] data = null;
        boolean found = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            try {
                data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            found = false;
        } catch (RecordStoreException e) {
            EventLogger.logFatal(recordName, e);
            data = null;
        }

        if (data == null && found) exists(recordName);
        return data;
    }

    public void addListener(ServerEventListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Builds the reporting instance; the two monitors and the listener list used by sendLocation,
     * resendLocation and onEntry exist only here. window receives forwarded setSource calls.
     */
    public LocationReporter(RequestSender sender, MainCanvas canvas, LocationReporter window) {
        lock = new Object();
        locationLock = new Object();
        listeners = new Vector();
        this.canvas = canvas;
        owner = window;
    }

    /**
     * Saves the names as a DESCRIPTOR_1167 message; field 3 is added only for a non-empty
     * sourceName.
     */
    public ProtoMessage toRecord() {
        ProtoMessage defaults = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1167);
        defaults.addString(1, primaryName);
        defaults.addString(2, secondaryName);
        if (!StringUtil.isNullOrEmpty(sourceName)) {
            defaults.addString(3, sourceName);
        }
        return defaults;
    }

    /**
     * Deletes the named record store; a missing store is accepted, and other errors become
     * ErrorCodeException. writeBlob relies on this to start from an empty store.
     */
    public synchronized void ensureDirectory(String recordName) throws ErrorCodeException {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            rethrowAsStorageError(e);
        }
    }

    /**
     * Returns the record store names starting with prefix; "" matches all, and no stores gives an
     * empty array.
     */
    public synchronized String[] listFiles(String prefix) {
        Vector vector = new Vector();

        String[] recordNames = RecordStore.listRecordStores();
        if (recordNames != null) {
            for (int i = 0; i < recordNames.length; i++) {
                String recordName = recordNames[i];
                if (recordName.startsWith(prefix)) vector.addElement(recordName);
            }
        }
        String[] names = new String[vector.size()];
        vector.copyInto(names);
        return names;
    }

    /**
     * Deletes every record store whose name starts with prefix, with "" meaning all; exists logs
     * each failure.
     */
    public synchronized void deleteFile(String prefix) {
        String[] recordNames = RecordStore.listRecordStores();
        if (recordNames != null) {
            for (int i = 0; i < recordNames.length; i++) {
                String recordName = recordNames[i];
                if (recordName.startsWith(prefix)) {
                    exists(recordName);
                }
            }
        }
    }

    /**
     * Records the send time in expiryTime under lock, then dispatches a LocationReport carrying a
     * new child reporter linked to this one.
     */
    private void sendLocation(Coordinate location, String sourceName, int errorRadius, boolean forceSend, boolean checkTextbox, boolean fromCallback) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            expiryTime = now;
        }

        LocationReporter child = new LocationReporter(this);

        LocationReport decoder = new LocationReport(location, sourceName, errorRadius, forceSend, checkTextbox, fromCallback, this, canvas, child);
        AppState.getCurrent().dispatchRequest(decoder);
    }

    /**
     * Resends the fix saved by onEntry, reading location, name and accuracy together under
     * locationLock; with none saved, nothing happens.
     */
    public void resendLocation(boolean checkTextbox, boolean autoRetry) {
        Coordinate location;
        String sourceName;
        int errorRadius;
        synchronized (locationLock) {
            if (pendingLocation == null) return;
            location = pendingLocation;
            sourceName = primaryName;
            errorRadius = pendingAccuracy;
        }

        // Sending needs reporting on and privacy 0; otherwise the time is stamped and a
        // LocationCommandHandler is dispatched under lock instead.
        if (reportingEnabled && privacySetting == 0) {
            sendLocation(location, sourceName, errorRadius, isAlwaysShare(), checkTextbox, autoRetry);
        } else {
            synchronized (lock) {
                expiryTime = System.currentTimeMillis();
                AppState.getCurrent().dispatchRequest(new LocationCommandHandler(this, canvas, false));
            }
        }
    }

    /**
     * Listeners always get the fix; the rest saves it and decides on an automatic send.
     */
    public void onEntry(Coordinate coords, LocationReporter value) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            ((ServerEventListener) listeners.elementAt(i)).onEntry(coords, value);
        }

        if (reportingEnabled && privacySetting == 0) {
            long now = System.currentTimeMillis();
            synchronized (locationLock) {
                pendingLocation = value.getLocation();
                primaryName = value.getSourceName();
                pendingAccuracy = value.getAccuracy();
            }

            // Rate limit by retryTime, the time of the last automatic send: at least one minute
            // must pass, then the FixedVector default period. A -1 from either period turns
            // automatic sending off.
            if (now - retryTime >= LOCATION_RETRY_DELAY_MS) {
                long defaultPeriod = FixedVector.getRetryDelay(true);
                long autoRescanPeriod = FixedVector.getRetryDelay(false);
                if (defaultPeriod != -1 && autoRescanPeriod != -1 && now - retryTime >= defaultPeriod) {
                    Coordinate newCoords = value.getLocation();
                    long errorRadius = value.getAccuracy();
                    Coordinate previous = lastSentLocation;
                    // Moved farther than the (at least 50) error radius since the last report
                    boolean moved = false;
                    // Movement counts only with a previous send, a new fix and a known accuracy
                    // that is not negative or 99999. A radius below 50 is raised to 50 and
                    // compared squared, so 30 gives a threshold of 2500.
                    if (previous != null && newCoords != null && errorRadius >= 0 && errorRadius != 99999) {
                        if (errorRadius < 50) errorRadius = 50;
                        moved = previous.approxDistance(newCoords) > errorRadius * errorRadius;
                    }
                    // With the last send at 0, now 120000, default period 60000 and rescan period
                    // 300000, the fix is sent only if it moved; at 300000 it is sent anyway.
                    // Sending updates retryTime and lastSentLocation.
                    if (moved || now - retryTime >= autoRescanPeriod) {
                        retryTime = now;
                        lastSentLocation = value.getLocation();
                        sendLocation(value.getLocation(), value.getSourceName(), value.getAccuracy(), false, true, false);
                    }
                }
            }
        }
    }

    /**
     * Listener-only instance; sources and monitors stay null.
     */
    public LocationReporter() {
        listeners = new Vector();
    }

    public void onIndexedEntry(int type, LocationReporter value) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            ((ServerEventListener) listeners.elementAt(i)).onIndexedEntry(type, value);
        }
    }

    public boolean isActive() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Forwarded only when there is no best source or the report comes from it, so updates from
     * other sources are dropped.
     */
    public void notifyStatus(int status, LocationConnection source) {
        LocationConnection local = getBestSource();
        if (local == null || local == source) {
            synchronized (listeners) {
                // Iterates under the listeners monitor, whereas onEntry and onIndexedEntry take
                // the size once and iterate without it.
                for (int i = 0; i < listeners.size(); i++) {
                    ((ServerEventListener) listeners.elementAt(i)).onIndexedEntry(status, this);
                }
            }
        }
    }

    /**
     * Location updates pass only when source is the current best source.
     */
    public void notifyLocation(Coordinate location, LocationConnection source) {
        LocationConnection local = getBestSource();
        if (local == source) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    ((ServerEventListener) listeners.elementAt(i)).onEntry(location, this);
                }
            }
        }
    }

    public void sync() {
        store.sync();
    }

    /**
     * Replaces the store with one record holding data (null meaning empty), so readers find it at
     * id 1. Returns the store's total size from getSize, not the data length.
     */
    public synchronized int writeBlob(byte[] data, String recordName) throws ErrorCodeException {
        int size = -1;
        if (data == null) data = new byte[0];

        ensureDirectory(recordName);

        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            try {
                rs.addRecord(data, 0, data.length);
                size = rs.getSize();
            } finally {
                try {
                    rs.closeRecordStore();
                } finally {
                    // A still-negative size means addRecord or getSize failed, so the half-written
                    // store is deleted before the error propagates.
                    if (size < 0) exists(recordName);
                }
            }
        } catch (RecordStoreException e) {
            rethrowAsStorageError(e);
        }
        return size;
    }

    /**
     * Deletes the named store via ensureDirectory; returns true when it was deleted or absent,
     * false after logging a failure.
     */
    public boolean exists(String prefix) {
        try {
            ensureDirectory(prefix);
            return true;
        } catch (ErrorCodeException e) {
            EventLogger.logFatal(prefix, e);
        }

        return false;
    }

    /**
     * Delayed start used by refreshSources. After 2 s, a deferRefresh set meanwhile by
     * forceRefresh or refreshAllSources cancels the start and sets reportingEnabled back to true;
     * otherwise every source gets startIfEnabled.
     */
    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        synchronized (this) {
            if (deferRefresh) {
                reportingEnabled = true;
                return;
            }
        }

        synchronized (this) {
            if (!deferRefresh) for (int i = 0; i < sources.length; i++) sources[i].startIfEnabled();
        }
    }

    /**
     * reportingEnabled acts as a gate here. When false, all sources start at once; when true, it
     * is cleared and run starts them after 2 s. Since run resets it only when cancelled, a call
     * after a completed delayed start starts sources immediately.
     */
    public synchronized void refreshSources() {
        deferRefresh = false;
        if (!reportingEnabled) {
            for (int i = 0; i < sources.length; i++) sources[i].startIfEnabled();
        } else {
            reportingEnabled = false;
            new Thread(this).start();
        }
    }

    /**
     * Keeps the message and uses -2 for a full store and -1 otherwise, the codes writeChunk
     * returns.
     */
    private static void rethrowAsStorageError(RecordStoreException e) throws ErrorCodeException {
        String message = e.getMessage();
        int errorCode = e instanceof RecordStoreFullException ? -2 : -1;
        throw new ErrorCodeException(message, errorCode);
    }

    /**
     * Aborts every source and makes any pending delayed start in run cancel itself.
     */
    public synchronized void forceRefresh() {
        deferRefresh = true;
        for (int i = 0; i < sources.length; i++) {
            sources[i].abort();
        }
    }

    /**
     * deferRefresh stays true only when every source is secure, and each secure source is aborted;
     * any other source clears it. An empty array leaves it true.
     */
    public synchronized void refreshAllSources() {
        deferRefresh = true;
        for (int i = 0; i < sources.length; i++) {
            if (sources[i].isSecure()) {
                sources[i].abort();
            } else {
                deferRefresh = false;
            }
        }
    }

    /**
     * Sets the flag and wakes waiters on lock; a KeepAliveThread is created only while worker is
     * null, so later calls just notify.
     */
    private void startWorker() {
        synchronized (lock) {
            workerRunning = true;
            if (worker == null) {
                worker = new KeepAliveThread(this, this);
                worker.start();
            }

            lock.notifyAll();
        }
    }

    /**
     * Clears the flag and wakes waiters, which then see workerRunning false.
     */
    private void notifyWorkerStopped() {
        synchronized (lock) {
            workerRunning = false;
            lock.notifyAll();
        }
    }

    /**
     * Builds the source list. The defaults give an empty array with reporting on, and the check
     * below can return with just that. Needs the singleton for carrier and UseCellid.
     */
    public LocationReporter(boolean isFirstRun, String name) {
        this.listeners = new Vector(2);
        this.sources = new LocationConnection[0];
        this.reportingEnabled = true;
        this.deferRefresh = false;
        this.workerRunning = false;
        if (!isFirstRun && !"foo".equals(AppState.getCurrent())) return;
        Vector sources = new Vector();
        // Order matters: getBestSource scans sources in array order, so an available manual source
        // is the first candidate.
        if (name != null) sources.addElement(new ManualSource(this, name));
        if (FixedVector.getCurrent().isEmpty()) {
            // carrier comes from the Carrier property; a case-insensitive match on the name
            // checked here chooses GpsLocator instead of GpsTracker.
            if (!carrier.equalsIgnoreCase("sprint")) {
                sources.addElement(new GpsTracker(this));
            } else {
                sources.addElement(new GpsLocator(this));
            }
            EventLogger.appendEvent((short) 58, "jsr179", "c");
        }
        // The cell-ID source is added unless UseCellid is exactly "false".
        if (instance.getBooleanProperty("UseCellid", true)) {
            sources.addElement(new CellIdSource(this));
        }
        // Without any sources the empty default array is kept.
        if (sources.size() > 0) {
            this.sources = new LocationConnection[sources.size()];
            sources.copyInto(this.sources);
        }
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    /**
     * Looks up a string in the singleton's locale table.
     */
    public static String getLocaleString(int id) {
        return instance.store.lookupString(id);
    }
}
