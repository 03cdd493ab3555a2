package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AppConfig implements ServerRequest, LifecycleListener, Storage, ResultListener, ViewListener, Runnable
{

	public boolean active;
	private MIDlet midlet;
	private Object lock;
	private Object pointLock;
	private MenuCanvas canvas;
	private AppConfig parent;
	private EmptyTile tile;
	private long requestTime;
	private long lastSendTime;
	private volatile Item lastPoint;
	public String anchor;
	private Vector listeners;
	public int mode;
	public Storage storage;
	public boolean enabled;
	public AppConfig nextConfig;
	public AppConfig fallback;
	private DataRecord record;
	public EmptyTile spareTile;
	public CaptchaLoader dataStore;
	private Thread thread;
	private PageReceiver controller;
	public String description;
	public String name;
	private HtmlPage page;
	private volatile Item currentPoint;
	private volatile int expiryTime;
	private static boolean imageChecked;
	private static boolean imageSupported;
	private static String distributionChannel;
	private static String carrier;
	private static AppConfig instance;
	public static int menuKey = -9999;
	public static int backKey = -9999;
	public static int leftSoftKey = -9999;

	public static int middleSoftKey = -9999;

	public static int rightSoftKey = -9999;
	public static int starKeyCode = '*';
	public static int hashKeyCode = '#';
	public static int selectKey = -9999;
	public static int talkKey = -9999;
	public static int voiceSearchKey = -9999;
	public static int clearKey = -9999;
	public static int upKey = -9999;
	public static int downKey = -9999;
	public static int leftKey = -9999;
	public static int rightKey = -9999;
	public static boolean useNativeMenus;
	public static boolean useNativeCommands;
	public static boolean reverseSoftkeys;
	public static boolean qwertyKeyboard;
	private static int altNumberKeys[];
	public static boolean altArrowKeys;

	static {
		new Object();
	}

	public CellLocationRequest connection;
	public AppConfig(boolean first, boolean second, boolean third) {
		this(false);
	}
	public CellLocationRequest sources[];
	public AppConfig(Directions directions, String name, String description, String anchor) {
		this.name = name;
		this.description = description;
		this.anchor = anchor;
	}
	public static boolean hasSoftKeys() {
		return true;
	}
	public boolean isReady() {
		return true;
	}
	private static void setJsrState(String desc) {
		Registry.setString("Jsr75Directory", desc);
	}
	public boolean stopped;
	/** Set once a JSR-179 source has been made. */
	public boolean gpsEnabled;
	public ViewListener viewListener;
	/**
	 * Entries 0-9 of altNumberKeys stand for the digits, entry 10 for star and entry 11 for hash.
	 * Positive codes are lowercased first, so letter keys match whatever their case. Unmatched
	 * codes pass through unchanged.
	 */
	public static int mapKeyCode(int key) {
		if (altNumberKeys != null) {
			key = (key > 0) ? Character.toLowerCase((char) key) : key;
			for (int x = 0; x < altNumberKeys.length; x++) {
				if (key == altNumberKeys[x]) {
					return (x == 10) ? starKeyCode : (x == 11) ? hashKeyCode : '0' + x;
				}
			}
		}
		return key;
	}
	public AppConfig(String url, PageReceiver controller) {
		this(null, url, -1);
		this.controller = controller;
	}
	public AppConfig(
			MIDlet midlet,
			boolean first,
			boolean second) {
		this.midlet = midlet;
	}
	public AppConfig(MIDlet midlet, boolean first) {
		this.midlet = midlet;
	}
	public static boolean isLowMemory() {
		return false;
	}
	public static boolean hasFullScreen() {
		return true;
	}
	public static boolean isEmulated() {
		return false;
	}
	public AppConfig(boolean first, boolean second) {
	}
	public AppConfig(boolean first) {
		tile = new EmptyTile(this);
	}
	public AppConfig(AppConfig nextConfig) {
		this.nextConfig = nextConfig;
	}
	public AppConfig() {
		listeners = new Vector();
	}
	public AppConfig(Engine host, MenuCanvas canvas, AppConfig parent) {
		lock = new Object();
		pointLock = new Object();
		listeners = new Vector();
		this.canvas = canvas;
		this.parent = parent;
	}
	/**
	 * The part after '#' becomes the anchor and is dropped from the URL stored in field 4, while
	 * name keeps the full URL. Example: "a/b#top" gives anchor "top" and stores "a/b".
	 */
	public AppConfig(HtmlPage page, String url, int expiryTime) {
		this.record = new DataRecord(MessageKind.PAGE_REQUEST);
		this.page = page;
		this.expiryTime = expiryTime;
		this.name = url;
		int hash = url.indexOf('#');
		if (hash != -1) {
			this.anchor = url.substring(hash + 1);
			url = url.substring(0, hash);
		}
		this.record.addString(4, url);
	}
	private AppConfig(MIDlet midlet) {
		this(false, false);
		this.midlet = midlet;
		instance = this;
		leftSoftKey = -6;
		rightSoftKey = -7;
		"j2me".equals(System.getProperty("microedition.platform"));
		tile = EmptyTile.forLocale(getAppProperty("DownloadLocale"));
		String platform = System.getProperty("microedition.platform");
		// A missing platform becomes "" so the startsWith checks below cannot throw.
		platform = (platform != null) ? platform.toLowerCase() : "";
		distributionChannel = getAppProperty("DistributionChannel");
		distributionChannel = (distributionChannel == null) ? "unknown" : distributionChannel;
		carrier = getAppProperty("Carrier");
		carrier = (carrier == null) ? "unknown" : carrier;
		backKey = getIntProperty("BackKey", backKey);
		leftSoftKey = getIntProperty("LeftSoftKey", leftSoftKey);
		middleSoftKey = getIntProperty("MiddleSoftKey", middleSoftKey);
		rightSoftKey = getIntProperty("RightSoftKey", rightSoftKey);
		reverseSoftkeys = getBooleanProperty("ReverseSoftkeys", platform.startsWith("nokia"));
		getBooleanProperty("SoftkeysOnSideInLandscape", false);
		qwertyKeyboard = getBooleanProperty("QwertyKeyboard", false);
		// The swap runs after the LeftSoftKey/RightSoftKey overrides are read, so configured
		// values get swapped too. Nokia platforms reverse by default.
		if (reverseSoftkeys) {
			int tmp = leftSoftKey;
			leftSoftKey = rightSoftKey;
			rightSoftKey = tmp;
		}
		menuKey = getIntProperty("MenuKey", menuKey);
		selectKey = getIntProperty("SelectKey", selectKey);
		talkKey = getIntProperty("TalkKey", talkKey);
		voiceSearchKey = getIntProperty("VoiceSearchKey", voiceSearchKey);
		clearKey = getIntProperty("ClearKey", clearKey);
		boolean mNative = !platform.startsWith("nokia") && !platform.startsWith("sony");
		useNativeCommands = getBooleanProperty("UseNativeCommands", mNative);
		useNativeMenus = getBooleanProperty("UseNativeMenus", false);
		getIntProperty("SoftkeyHeight", 0);
		altNumberKeys = parseIntList(12, getAppProperty("AltNumberKeys"));
		int arrows[] = parseIntList(4, getAppProperty("AltArrowKeys"));
		if (arrows != null) {
			altArrowKeys = true;
			// AltArrowKeys lists up, left, down, right in that order.
			upKey = arrows[0];
			leftKey = arrows[1];
			downKey = arrows[2];
			rightKey = arrows[3];
		}
		// Native menus depend on native commands, so enabling menus forces commands on.
		if (useNativeMenus && !useNativeCommands) {
			useNativeCommands = true;
		}
		enabled = (Display.getDisplay(midlet).numAlphaLevels() > 2);
		storage = new AppConfig(false, false, false);
		this.spareTile = new EmptyTile(
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				false);
		dataStore = new CaptchaLoader(new Painter());
		connection = new CellLocationRequest();
		fallback = new AppConfig(this.midlet, false);
		nextConfig = new AppConfig(this.midlet, false, false);
	}
	/**
	 * Reads a 4-byte big-endian int. Example: {0,0,1,2} gives 258. Any other length, or no data,
	 * gives the default. Needs instance to be set.
	 */
	private static int readIntSetting(String key, int value) {
		byte bytes[] = instance.storage.read(key);
		return ((bytes != null) && (bytes.length == 4)) ? ((bytes[0] & 0xFF) << 24)
				| ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8)
				| (bytes[3] & 0xFF)
				: value;
	}
	public byte[] read(String url) {
		return tile.read(url);
	}
	/**
	 * Big-endian, the inverse of readIntSetting.
	 */
	private static void writeIntSetting(String key, int value) {
		instance.storage.write(key, new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value });
	}
	/** The UI string with the id, from the string table of the download locale. */
	public static String getString(int id) {
		return instance.tile.getString(id);
	}
	public static String getMathLabel(int index) {
		return instance.tile.getString(index);
	}
	/**
	 * Needs exactly length comma-separated integers. Example: length 4 with "1,2,3,4" gives
	 * {1,2,3,4}. "1,2,3" returns null because the count is short, and a fifth value overflows the
	 * array and also returns null. Null, empty or non-numeric text returns null.
	 */
	private static int[] parseIntList(int length, String str) {
		if ((str == null) || (str.length() == 0)) {
			return null;
		}
		try {
			int result[] = new int[length];
			int offset = 0;
			for (int x = 0;; x++) {
				int end = str.indexOf(",", offset);
				if (end == -1) {
					result[x] = Integer.parseInt(str.substring(offset));
					return (x + 1 == length) ? result : null;
				}
				result[x] = Integer.parseInt(str.substring(offset, end));
				offset = end + 1;
			}
		} catch (NumberFormatException e) {
			EventLog.recordError("CONFIG", e);
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			EventLog.recordError("CONFIG", e);
			return null;
		}
	}
	public static AppConfig getNext(AppConfig config) {
		return config.nextConfig;
	}
	public boolean write(String key, byte bytes[]) {
		return tile.write(key, bytes);
	}
	public void remove() {
		tile.remove();
	}
	/** Makes sure the preferences are in the record store. */
	public void savePreferences() {
		tile.save();
	}
	public void onStop() {
	}
	public boolean initJsr75Storage() {
		if ((System.getProperty("microedition.io.file.FileConnection.version") == null)
				|| !FileStore.isFileApiAvailable(midlet)) {
			return false;
		}
		Storage previous = storage;
		String root = Registry.getString("Jsr75Directory");
		// This sentinel is stored once detection fails, so later calls return early without
		// probing the file system again.
		if ("JSR 75 NOT SUPPORTED".equals(root)) {
			return false;
		}
		try {
			// A missing registry entry means file storage was never set up, so existing records
			// are copied across once.
			boolean migrate = (root == null);
			if (migrate) {
				root = FileStore.resolveUrl(midlet, "GoogleAppsData");
				if (root == null) {
					setJsrState("JSR 75 NOT SUPPORTED");
					return false;
				}
				setJsrState(root);
			}
			storage = new FileStore(root, storage);
			// Write, read and delete a probe file so that failures surface as exceptions here
			// rather than during later use.
			storage.writeFile(new byte[] { 1, 2, 3 }, "TEST_STORE");
			storage.readFile("TEST_STORE");
			storage.deleteFile("TEST_STORE");
			if (FileStore.checkFilePermission(midlet) != 1) {
				storage = previous;
				setJsrState("JSR 75 NOT SUPPORTED");
				return false;
			}
			if (migrate) {
				String filenames[] = previous.list("");
				for (int x = 0; x < filenames.length; x++) {
					String filename = filenames[x];
					// Preferences stay in the previous store. Each other copied entry is then
					// deleted from it.
					if (!filename.equals("Preferences")) {
						storage.writeFile(previous.readFile(filename), filename);
						previous.tryDeleteFile(filename);
					}
				}
			}
			return true;
		} catch (SecurityException e) {
			EventLog.logError("Jsr75 Permission Denied", e);
		} catch (ErrorCodeException e) {
			EventLog.logError("Jsr75 Write Error", e);
		}
		// Any failure records the sentinel and restores the previous storage.
		setJsrState("JSR 75 NOT SUPPORTED");
		storage = previous;
		return false;
	}
	public void addListener(ResultListener route) {
		listeners.addElement(route);
	}
	public static boolean isSimulator() {
		return false;
	}
	public static boolean hasTouchScreen() {
		return false;
	}
	public void addResultListener(ResultListener resultListener) {
		listeners.addElement(resultListener);
	}
	public static AppConfig getInstance() {
		return instance;
	}

	/** The font cache the UI measures text with; set once at startup. */
	public CaptchaLoader captchaLoader;
	private static boolean touchChecked;
	private static boolean touchScreen;

	/**
	 * Opens the JSR-75 file store at startup when an earlier run already moved the data there.
	 */
	public void loadSettings() {
		String root = Registry.getString("Jsr75Directory");
		if (root != null && !"JSR 75 NOT SUPPORTED".equals(root)) {
			initJsr75Storage();
		}
	}

	/** Whether the screen takes pointer events; asked once of the canvas on the screen. */
	public static boolean isTouchScreen() {
		if (!touchChecked) {
			touchScreen = probeCanvas().hasPointerEvents();
			touchChecked = true;
		}
		return touchScreen;
	}

	/** The canvas on the screen (the splash at startup), or a new one when none is shown. */
	private static Canvas probeCanvas() {
		Displayable current = Display.getDisplay(instance.midlet).getCurrent();
		return (current instanceof Canvas) ? (Canvas) current : new MainCanvas();
	}

	/** The name of the MIDlet (MIDlet-Name). */
	public static String getAppName() {
		return instance.getAppProperty("MIDlet-Name");
	}

	/** In China mode the map offers fewer zoom levels. */
	public static boolean isLimitedMode() {
		return isChinaMode();
	}

	/** Creates, loads and decodes images. */
	public EmptyTile getImageLoader() {
		return spareTile;
	}

	public EmptyTile getImageFactory() {
		return spareTile;
	}

	/** The distribution channel sent with every request batch. */
	public String getClientParams() {
		return getDistributionChannel();
	}

	/** China mode: the build uses shifted coordinates. */
	public static boolean isChinaMode() {
		return EmptyTile.usesShiftedCoordinates();
	}

	/** Publishes the best location the sources restored from their saved records. */
	public void initialize() {
		CellLocationRequest best = findBestConnection();
		if (best != null && best.hasFreshData()) {
			notifyPoint(best.item, best);
		}
	}
	// ---- device and build queries

	public static boolean isTouch() {
		return isTouchScreen();
	}

	public static boolean isTouchDevice() {
		return isTouchScreen();
	}

	public static boolean isTouchMode() {
		return isTouchScreen();
	}

	public static boolean isTouchUi() {
		return isTouchScreen();
	}

	/** A tap acts when the finger goes down, not when it is lifted: on touch screens. */
	public static boolean tapOnPress() {
		return isTouchScreen();
	}

	/** Touch screens keep a bar at the bottom for the soft key buttons. */
	public static boolean reserveBottomBar() {
		return isTouchScreen();
	}

	/** The app draws its own soft keys unless native commands are used. */
	public static boolean reservesSoftkeys() {
		return !useNativeCommands;
	}

	/** The key code after the AltNumberKeys mapping. */
	public static int charForKey(int keyCode) {
		return mapKeyCode(keyCode);
	}

	public static AppConfig getKeyMapper() {
		return instance;
	}

	public boolean isSelectKey(Object canvas, int keyCode) {
		return isKeyAllowed(canvas, keyCode);
	}

	/** The build number, app property BuildNumber. */
	public static String getBuildNumber() {
		return instance.getAppProperty("BuildNumber");
	}

	/** The platform id the requests carry. */
	public static String getPlatform() {
		return ((com.google.googlenav.GoogleNav) instance.midlet).getPlatformId();
	}

	public static String getPlatformName() {
		return getPlatform();
	}

	/** The locale of the string table, e.g. "en_GB". */
	public static String getLocale() {
		return instance.tile.text;
	}

	/** The language part of the locale, e.g. "en". */
	public static String getLanguage() {
		String locale = getLocale();
		return (locale != null && locale.length() > 2) ? locale.substring(0, 2) : locale;
	}

	public static boolean isChinaRegion() {
		return isChinaMode();
	}

	public static boolean hasKeyboard() {
		return qwertyKeyboard;
	}

	public static boolean isColorDisplay() {
		return Display.getDisplay(instance.midlet).isColor();
	}

	/** A handset back key makes a Back soft key command unnecessary. */
	public static boolean hideBackCommand() {
		return backKey != -9999;
	}

	public static boolean hasBackKey() {
		return backKey != -9999;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getBooleanProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return getIntProperty(key, defaultValue);
	}

	/** The app context: storage, fonts, image codec and dialogs all come from it. */
	public static AppConfig getServices() {
		return instance;
	}

	public static AppConfig getAppContext() {
		return instance;
	}

	public static AppConfig getRuntime() {
		return instance;
	}

	public static AppConfig getConfig() {
		return instance;
	}

	public EmptyTile getCodec() {
		return spareTile;
	}

	public AppConfig getDialogs() {
		return this;
	}

	public AppConfig getScreenFactory() {
		return this;
	}

	/** A text entry box titled title, with the two commands, reporting to owner. */
	/** A date and time entry form; its commands go to owner. */
	public DateInputForm createDateInput(ActionHandler owner, String title, MenuCommand ok, MenuCommand cancel) {
		return new DateInputForm(Display.getDisplay(midlet), owner, title, ok, cancel);
	}
	public TextEntryScreen createTextEntry(ActionHandler owner, String title, MenuCommand ok, MenuCommand cancel) {
		return new TextEntryScreen(Display.getDisplay(midlet), owner, title, ok, cancel);
	}

	public TextEntryScreen createEntry(ActionHandler owner, String title, MenuCommand ok, MenuCommand cancel) {
		return createTextEntry(owner, title, ok, cancel);
	}

	/** Makes the text entry boxes of the screens. */
	public AppConfig getInputFactory() {
		return this;
	}

	/** A text entry box for a field of the kind given by constraints (see TextEntryScreen). */
	public TextEntryScreen createField(ActionHandler owner, String title, int constraints, MenuCommand ok) {
		TextEntryScreen field = createTextEntry(owner, title, ok, ServiceTable.secondaryPort);
		field.setConstraints(constraints);
		return field;
	}

	/** Opens connections to the server. */
	public CellLocationRequest getRequestFactory() {
		return connection;
	}

	/** Whether the display blends alpha levels (more than two), read at startup. */
	public static boolean isEnabled() {
		return instance.enabled;
	}

	/** The point a location request was made for: the best source's point. */
	public Item getRootItem() {
		return getPoint();
	}

	// ---- status messages (the engine's notifier)

	/** The message shown over the map, or null. */
	private String message;
	/** Its kind: 0 plain, 2 and 3 warnings, which stay longer. */
	private int messageKind;
	private long messageShownAt;
	private boolean messageChanged;

	/** Shows a message over the map: 3 s, or 6 s for kinds 2 and 3. */
	public synchronized void show(String text, int kind) {
		message = text;
		messageKind = kind;
		messageShownAt = System.currentTimeMillis();
		messageChanged = true;
	}

	public void showMessage(String text, int kind) {
		show(text, kind);
	}

	public void setStatusText(String text) {
		show(text, 0);
	}

	public synchronized void clearMessage() {
		if (message != null) {
			message = null;
			messageChanged = true;
		}
	}

	/** Expires the message when its time is up; true when the screen must be redrawn. */
	public synchronized boolean updateMessage() {
		long limit = (messageKind >= 2) ? 6000L : 3000L;
		if (message != null && System.currentTimeMillis() - messageShownAt > limit) {
			message = null;
			messageChanged = true;
		}
		boolean changed = messageChanged;
		messageChanged = false;
		return changed;
	}

	public synchronized String getMessage() {
		return message;
	}

	/** True while a message is shown. */
	public synchronized boolean isBusy() {
		return message != null;
	}

	// ---- session and screen

	/** The friends layer shown on the main map. */
	public LocationHistoryScreen mainView;

	/** True once the server has given this run a session. */
	public boolean hasConnection() {
		TileMapController dispatcher = TileMapController.getInstance();
		return dispatcher != null && dispatcher.sessionId != 0L;
	}

	public static boolean isOnline() {
		return instance.hasConnection();
	}

	public boolean isSignedIn() {
		return AuthSession.hasLocalSession();
	}

	/** The build's feature flags say whether satellite is offered (see EmptyTile.hasSatellite). */
	public boolean canLoadSatellite() {
		return EmptyTile.hasSatellite();
	}

	/** Sets the location by hand (see onResult). */
	public void deliverLocation(Item point, Long timestamp, boolean explicitUserAction) {
		onResult(point, timestamp, explicitUserAction);
	}

	/** A route listens to the locations the sources report. */
	public void register(Route route) {
		addListener(route);
	}

	public boolean isActive() {
		return active;
	}

	/** When the sharing keep-alive (type 52) last went out; 0 before the first. */
	public long keepAliveTime;

	public static Object getLock(AppConfig config) {
		return config.lock;
	}

	public static MenuCanvas getCanvas(AppConfig config) {
		return config.canvas;
	}

	/** The worker thread ended: the next activation starts a new one. */
	public static void clearThread(AppConfig config) {
		config.thread = null;
	}

	private static int screenWidth = -1;
	private static int screenHeight;

	private static void measureScreen() {
		if (screenWidth < 0) {
			Canvas probe = probeCanvas();
			screenWidth = probe.getWidth();
			screenHeight = probe.getHeight();
		}
	}

	public static boolean isSmallScreen() {
		measureScreen();
		return screenWidth < 176;
	}

	public static boolean isTablet() {
		measureScreen();
		return Math.min(screenWidth, screenHeight) >= 480;
	}

	public static boolean isWide() {
		measureScreen();
		return screenWidth > screenHeight;
	}

	/** My location needs the location features. */
	public boolean supportsSave() {
		return LocationFeatures.isEnabled();
	}

	/** The about entry is shown unless the app property ShowAbout is "false". */
	public static boolean hasAbout() {
		return !"false".equals(instance.getAppProperty("ShowAbout"));
	}

	// ---- location sharing modes (0 automatic, 1 manual, 2 hidden)

	public boolean isAutomatic() {
		return mode == 0;
	}

	/** Automatic sharing on, or (false) the location set by hand. */
	public void setAutomatic(boolean automatic) {
		if (automatic) {
			onVisibilityChanged(true);
		} else {
			onResult(null, null, true);
		}
	}

	public boolean isHidden() {
		return mode == 2;
	}

	/** Hides the location from friends, or (false) shares it automatically again. */
	public void setHidden(boolean hidden) {
		if (hidden) {
			onEnabledChanged(true);
		} else {
			onVisibilityChanged(true);
		}
	}

	/** Shows a message; an empty one clears it. */
	public void setMessage(String text) {
		if (TextUtil.isEmpty(text)) {
			clearMessage();
		} else {
			show(text, 0);
		}
	}

	/** Screens have a title bar when native commands are used. */
	public static boolean hasTitleBar() {
		return useNativeCommands;
	}

	/** Touch screens get the hint texts written for touch. */
	public static boolean useAlternateHint() {
		return isTouchScreen();
	}

	/** A full keyboard gets its own hint. */
	public static boolean overrideHint() {
		return qwertyKeyboard;
	}

	/** Location sharing is restricted in China mode. */
	public static boolean isRestricted() {
		return isChinaMode();
	}

	// ---- location sources

	public void startUpdates() {
		startAll();
	}

	public void stopUpdates() {
		saveAll();
	}

	/** In the background only the sources that need no user attention keep running. */
	public void pauseUpdates() {
		saveSecureOnly();
	}

	public Item getCurrentItem() {
		return getPoint();
	}

	/** A source has a new point: listeners hear about it if the source is the best one. */
	public void notifyUpdated(Item previous, CellLocationRequest source) {
		notifyPoint(source.item, source);
	}

	/**
	 * The place panels use the second set of action labels (walk, drive, bike, change search)
	 * unless the app property AlternateLabels is "false".
	 */
	public static boolean useAlternateLabels() {
		return instance.getBooleanProperty("AlternateLabels", true);
	}

	/** The screens use the alternate labels (see useAlternateLabels). */
	public static boolean isAltMode() {
		return useAlternateLabels();
	}

	/** Stop location updates while the app is in the background: app property PauseGpsInBackground. */
	public static boolean pauseGpsInBackground() {
		return instance.getBooleanProperty("PauseGpsInBackground", true);
	}

	/** The app's font factory, set at startup (the caching wrapper over the screen's fonts). */
	public FontFactory getFontFactory() {
		if (this.captchaLoader == null) {
			// Before run() sets the factory (the splash): the plain system fonts.
			return new Painter();
		}
		return this.captchaLoader;
	}
	public static AppConfig create(MIDlet midlet) {
		return new AppConfig(midlet);
	}
	public String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}
	public String getVersion() {
		return getAppProperty("MIDlet-Version");
	}
	public static String getDistributionChannel() {
		return distributionChannel;
	}
	public static synchronized String getMathString() {
		return instance.tile.text;
	}
	/**
	 * The result is cached after the first attempt, failure included.
	 */
	public boolean isImageSupported() {
		if (!imageChecked) {
			java.io.InputStream in = null;
			try {
				in = LimitedResourceStream.openResource(getClass(), "/test.jpg");
				Image.createImage(in);
				imageSupported = true;
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (java.io.IOException e) {
					}
				}
			}
			imageChecked = true;
		}
		return imageSupported;
	}
	public synchronized void onResume() {
		enabled = false;
		deactivate();
	}
	public Storage getStorage() {
		return storage;
	}
	public CaptchaLoader getDataStore() {
		return dataStore;
	}
	public CellLocationRequest getConnection() {
		return connection;
	}
	public EmptyTile getSpareTile() {
		return spareTile;
	}
	public AppConfig getFallback() {
		return fallback;
	}
	public DataRecord toRecord() {
		DataRecord record = new DataRecord(MessageKind.PLACE);
		record.setString(1, name);
		record.setString(2, description);
		// An empty anchor is left out of the record.
		if (!TextUtil.isEmpty(anchor)) {
			record.setString(3, anchor);
		}
		return record;
	}
	/**
	 * For modes 1 and 3 a URL already recorded is ignored. Resetting requestTime keeps
	 * expireAnchorIfStale from clearing the new anchor until the next send.
	 */
	public void setTarget(String url, int mode) {
		if (TextUtil.isEmpty(url)) {
			return;
		}
		if ((mode == 3) || (mode == 1)) {
			if (listeners.contains(url)) {
				return;
			}
			listeners.addElement(url);
		}
		requestTime = 0;
		anchor = url;
		this.mode = mode;
		enabled = false;
	}
	public void setDescription(String s) {
		if (TextUtil.isEmpty(s)) {
			s = null;
		}
		description = s;
	}
	private static void rethrowAsErrorCode(RecordStoreException e) {
		// A full store maps to -2, any other failure to -1.
		int code =
			(e instanceof RecordStoreFullException) ? -2 : -1;
		throw new ErrorCodeException(e.getMessage(), code);
	}
	/**
	 * Deletes the record store. A store that does not exist counts as done; other failures become
	 * ErrorCodeException.
	 */
	public synchronized void deleteFile(String filename) {
		try {
			RecordStore.deleteRecordStore(filename);
		} catch (RecordStoreNotFoundException nse) {
			// ignore, already done
		} catch (RecordStoreException e) {
			rethrowAsErrorCode(e);
		}
	}
	public int getIntProperty(String key, int defaultValue) {
		String value = getAppProperty(key);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
			}
		}
		return defaultValue;
	}
	/**
	 * Only the exact strings "true" and "false" count; anything else gives the default.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getAppProperty(key);
		if (value != null) {
			if ("true".equals(value)) {
				return true;
			}
			if ("false".equals(value)) {
				return false;
			}
		}
		return defaultValue;
	}
	public boolean isKeyAllowed(Object canvas, int keyCode) {
		return ((keyCode == selectKey) || (getGameAction(canvas, keyCode) == Canvas.FIRE)) ? true : false;
	}
	/**
	 * Configured arrow keys win over everything. Soft keys and digits '0'-'9' give 0, and the
	 * select key gives FIRE. A code the canvas rejects with IllegalArgumentException also gives 0.
	 * canvas must be a Canvas.
	 */
	public int getGameAction(Object canvas, int keyCode) {
		int key = 0;
		if (altArrowKeys) {
			if (keyCode == upKey) {
				return Canvas.UP;
			}
			if (keyCode == downKey) {
				return Canvas.DOWN;
			}
			if (keyCode == leftKey) {
				return Canvas.LEFT;
			}
			if (keyCode == rightKey) {
				return Canvas.RIGHT;
			}
		}
		if ((keyCode == leftSoftKey) || (keyCode == rightSoftKey)) {
			return key;
		}
		// number keys map to no game action
		if ((keyCode < '0') || (keyCode > '9')) {
			if (keyCode == selectKey) {
				return Canvas.FIRE;
			}
			try {
				return ((Canvas) canvas).getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				key = 0;
			}
		}
		return key;
	}
	public int getStrength() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? request.strength : -1;
	}
	/** The state of the best source; -1 when there is none. */
	public int getState() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? request.state : -1;
	}
	public Item getPoint() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? request.item : null;
	}
	public String getEncodingName() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? request.getEncodingName() : "none";
	}
	public int getExpiryTime() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? request.getExpiry() : 99999;
	}
	public boolean hasFreshFix() {
		CellLocationRequest request = findBestConnection();
		return (request != null && request.hasFreshData());
	}
	public boolean hasCacheableFix() {
		CellLocationRequest request = findBestConnection();
		return (request != null && request.isCacheable());
	}
	public boolean isModeManual() {
		return (mode == 1);
	}
	public boolean isModeDisabled() {
		return (mode == 2);
	}
	public boolean hasSource() {
		return findBestConnection() != null;
	}
	public boolean isModeDefault() {
		return (mode == 0);
	}
	public boolean hasAnchor() {
		return anchor != null;
	}
	/**
	 * Clears the anchor only after a request has been sent. The deadline is requestTime when
	 * enabled, else lastSendTime. Returns true when cleared.
	 */
	public boolean expireAnchorIfStale() {
		if ((anchor != null) && (requestTime != 0)
				&& ((enabled && (System.currentTimeMillis() > requestTime))
						|| ((enabled == false) && (System.currentTimeMillis() > lastSendTime)))) {
			anchor = null;
			lastSendTime = 0;
			requestTime = 0;
			return true;
		}
		return false;
	}
	/**
	 * Acts only while a request is pending. Since requestTime already lies in the past, this
	 * normally clears the anchor immediately.
	 */
	public void markAnchorStale() {
		if (requestTime > 0) {
			enabled = true;
			expireAnchorIfStale();
		}
	}
	public synchronized void onDestroy() {
		enabled = true;
		mode = readIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", 0);
		activate();
	}
	/**
	 * Until the terms are accepted the worker is kept inactive. Otherwise the saved mode is
	 * reloaded, defaulting to 0.
	 */
	public synchronized void onStart() {
		if (NavigationHandler.isTermsAccepted() == false) {
			deactivate();
		} else {
			enabled = true;
			mode = readIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", 0);
			activate();
		}
	}
	private void deactivate() {
		synchronized (lock) {
			active = false;
			lock.notifyAll();
		}
	}
	/**
	 * The worker thread is created only once and reused. notifyAll wakes anything waiting on lock
	 * so it sees the new active flag.
	 */
	private void activate() {
		synchronized (lock) {
			active = true;
			if (thread == null) {
				thread = new NetworkThread(this, this);
				thread.start();
			}
			lock.notifyAll();
		}
	}
	/**
	 * Returns the error code (-1 or -2) instead of throwing.
	 */
	public int tryWriteFile(byte bytes[], String key) {
		try {
			return writeFile(bytes, key);
		} catch (ErrorCodeException e) {
			int code = e.code;
			EventLog.logError(key, e);
			return code;
		}
	}
	/**
	 * Deletes the key and reports false, logging the error, instead of throwing.
	 */
	public boolean tryDeleteFile(String key) {
		try {
			deleteFile(key);
			return true;
		} catch (ErrorCodeException e) {
			EventLog.logError(key, e);
			return false;
		}
	}
	public int getOrder() {
		return 39;
	}

	/** The page request (type 39): an int length and the request record (URL in field 4). */
	public void write(java.io.DataOutput out) throws java.io.IOException {
		byte[] bytes = record.toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * The reply record lists entries in field 1: name 2, status 3, bytes 6, content type 7.
	 * The page asked for (status 200) is loaded into the waiting page, or handed to the listener
	 * (null for a first entry that failed); other entries (style
	 * sheets, images) are handed to the page as resources under their names.
	 */
	public void read(java.io.DataInput in) throws java.io.IOException {
		DataRecord reply = Checker.readBag(null, in);
		String url = record.getString(4);
		for (int i = 0; i < reply.count(1); i++) {
			DataRecord entry = reply.getRecordAt(1, i);
			if (entry.getInt(3) != 200 || !entry.has(6)) {
				// A listener hears of its resource failing, with no bytes.
				if (controller != null && i == 0) {
					controller.onPage(url, null);
				}
				continue;
			}
			String entryName = entry.getString(2);
			byte[] bytes = entry.getBytes(6);
			if (controller != null) {
				controller.onPage((entryName != null) ? entryName : url, bytes);
			} else if (expiryTime == 1 && (entryName == null || entryName.equals(url))) {
				page.loadHtml(new java.io.ByteArrayInputStream(bytes), "UTF-8");
			} else {
				page.setValue((entryName != null) ? entryName : url, bytes);
			}
		}
	}
	public DialogScreen createDialog(DialogListener listener, String text, DialogAction first, DialogAction second) {
		return new DialogScreen(Display.getDisplay(midlet), listener, text, first, second);
	}
	public NativeDialogScreen createNativeDialog(DialogListener listener, String text, DialogAction first, DialogAction second) {
		return new NativeDialogScreen(Display.getDisplay(midlet), listener, text, first, second);
	}
	private void sendLocation(
			Item point,
			String name,
			int expiry,
			boolean clearGps,
			boolean resolveAnchor,
			boolean userRequested) {
		// Setting requestTime before enqueueing arms expireAnchorIfStale for this request.
		long currTime = System.currentTimeMillis();
		synchronized (lock) {
			requestTime = currTime;
		}
		TileMapController.current().enqueue(
			(ServerRequest) new Route(
					point,
					name,
					expiry,
					clearGps,
					resolveAnchor,
					userRequested,
					this,
					canvas,
					new AppConfig(this)));
	}
	/**
	 * Nothing is sent until a point has arrived. The values are copied under pointLock and used
	 * outside it.
	 */
	public void requestLocation(boolean clearGps, boolean resolveAnchor) {
		Item point;
		String name;
		int expiry;
		synchronized (pointLock) {
			if (currentPoint == null) {
				return;
			}
			point = currentPoint;
			name = this.name;
			expiry = expiryTime;
		}
		if (enabled && (mode == 0)) {
			sendLocation(point, name, expiry, isModeManual(), clearGps, resolveAnchor);
		} else {
			synchronized (lock) {
				requestTime = System.currentTimeMillis();
				TileMapController.current().enqueue(new LocationTracker(this, canvas, false));
			}
		}
	}
	/**
	 * Sources are ordered: HTTP when a name is given, then GPS (or SprintScreen for carrier
	 * "sprint") when a location API exists, then cell ID unless UseCellid is "false". Needs
	 * instance and carrier set. sources is never null.
	 */
	public AppConfig(
			boolean addResultListener,
			String name) {
		listeners = new Vector(2);
		sources = new CellLocationRequest[0];
		enabled = true;
		stopped = false;
		active = false;
		if (addResultListener || "foo".equals(TileMapController.current())) {
			Vector candidates = new Vector();
			if (name != null) {
				candidates.addElement(new HttpTransport(this, name));
			}
			if (EmptyTile.getConfig().hasLocationApi()) {
				if (!carrier.equalsIgnoreCase("sprint")) {
					candidates.addElement(new GpsLocator(this));
				} else {
					candidates.addElement(new SprintScreen(this));
				}
				EventLog.appendEvent((short) 58, "jsr179", "c");
			}
			if (instance.getBooleanProperty("UseCellid", true)) {
				candidates.addElement(new CellIdLoader(this));
			}
			if (candidates.size() > 0) {
				sources = new CellLocationRequest[candidates.size()];
				candidates.copyInto(sources);
			}
		}
	}
	public void onCode(int rc, AppConfig request) {
		int size = listeners.size();
		for (int x = 0; x < size; x++) {
			((ResultListener) listeners.elementAt(x)).onCode(rc, request);
		}
	}
	/**
	 * Null entries are skipped, and the first candidate must be valid. After that, a source
	 * replaces the current best when its timestamp is more than 11000 ms newer, else when its
	 * getExpiry is smaller. Example: best at 10000, source at 22000 wins, since 22000 > 21000,
	 * whatever its expiry.
	 */
	private CellLocationRequest findBestConnection() {
		CellLocationRequest best = null;
		for (int x = 0; x < sources.length; x++) {
			CellLocationRequest source = sources[x];
			if (source == null) {
				continue;
			}
			boolean prefer;
			{
				if (best != null) {
					// a clearly newer fix wins, otherwise the more accurate one
					if (source.timestamp > best.timestamp + 11000L) {
						prefer = true;
					} else {
						prefer = source.getExpiry() < best.getExpiry();
					}
				} else {
					prefer = source.valid;
				}
			}
			if (prefer) {
				best = sources[x];
			}
		}
		return best;
	}
	/** The point of the best source, or null. */
	public Item getPosition() {
		return getPoint();
	}
	public Item location() {
		return getPoint();
	}
	/** Accuracy in meters of the best source; 99999 when there is none, 1000 for a cell fix. */
	public int getAccuracy() {
		return getExpiryTime();
	}
	public GpsLocator getGps() {
		return findGps();
	}
	/** True while the best source has a fix that has not expired. */
	public boolean hasFix() {
		return hasFreshFix();
	}
	/** True when some source has reported a location. */
	public boolean hasSignal() {
		return hasSource();
	}
	/** True while the best source has a fresh fix, so the marker and its circle are drawn. */
	public boolean isTracking() {
		return hasFreshFix();
	}
	/** True when some source can give a location, even while it has no fix yet. */
	public boolean isMoving() {
		return hasSource();
	}
	/** Seconds since the best source last reported; -1 when there is none. */
	public long getFixAge() {
		CellLocationRequest request = findBestConnection();
		return (request != null) ? (System.currentTimeMillis() - request.timestamp) / 1000L : -1L;
	}
	public GpsLocator findGps() {
		if (EmptyTile.getConfig().hasLocationApi()) {
			for (int x = 0; x < sources.length; ++x) {
				CellLocationRequest request = sources[x];
				if (request instanceof GpsLocator) {
					return (GpsLocator) request;
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * A fresh best source decides alone; otherwise any fixed source counts.
	 */
	public boolean hasFixedSource() {
		CellLocationRequest best = findBestConnection();
		if (best != null) {
			if (best.hasFreshData()) {
				return best.fixed;
			}
			for (int x = 0; x < sources.length; x++) {
				if (sources[x].fixed) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	public boolean hasValidSource() {
		CellLocationRequest best = findBestConnection();
		if (best != null) {
			if (best.hasFreshData()) {
				return best.isValid();
			}
			for (int x = 0; x < sources.length; x++) {
				if (sources[x].isValid()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * When enabled, the sources are started after a 2000 ms delay on a separate thread, and
	 * enabled is cleared so later calls start them directly.
	 */
	public synchronized void startAll() {
		stopped = false;
		if (!enabled) {
			for (int x = 0; x < sources.length; x++) {
				sources[x].start();
			}
		} else {
			enabled = false;
			new Thread(this).start();
		}
	}
	public void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		// If stopped during the delay, enabled is restored so the next startAll takes the delayed
		// path again.
		synchronized (this) {
			if (stopped) {
				enabled = true;
				return;
			}
		}
		synchronized (this) {
			if (stopped) {
				return;
			}
			for (int x = 0; x < sources.length; x++) {
				sources[x].start();
			}
		}
	}
	public synchronized void saveAll() {
		stopped = true;
		for (int x = 0; x < sources.length; x++) {
			sources[x].save();
		}
	}
	/**
	 * stopped stays true only when every source is secure; any other source leaves it false.
	 */
	public synchronized void saveSecureOnly() {
		stopped = true;
		for (int x = 0; x < sources.length; x++) {
			if (sources[x].isSecure()) {
				sources[x].save();
			} else {
				stopped = false;
			}
		}
	}
	public void onVisibilityChanged(boolean explicitUserAction) {
		if (explicitUserAction) {
			TileMapController.current().enqueue(
				new Painter(0, canvas, new RouteSorter(canvas, parent)));
		}
		// Mode 0 is persisted only when it changes, and a fresh location is requested right away.
		if (mode != 0) {
			mode = 0;
			writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", mode);
			viewListener.onVisibilityChanged(explicitUserAction);
			requestLocation(true, true);
		}
	}
	public void onEnabledChanged(boolean explicitUserAction) {
		if (explicitUserAction) {
			TileMapController.current().enqueue(
				new Painter(2, canvas, new RouteSorter(canvas, parent)));
		}
		if (mode != 2) {
			mode = 2;
			writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", mode);
			viewListener.onEnabledChanged(explicitUserAction);
		}
	}
	public void onResult(Item point, Long timestamp, boolean explicitUserAction) {
		if (explicitUserAction) {
			TileMapController.current().enqueue(
				new Painter(1, canvas, new RouteSorter(canvas, parent)));
		}
		if (mode != 1) {
			mode = 1;
			writeIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", mode);
		}
		viewListener.onResult(point, timestamp, explicitUserAction);
		if (point != null) {
			// The timestamp is truncated to int and sent as the expiry; without one, 0 is sent.
			int expiry = (timestamp != null) ? (int) timestamp.longValue() : 0;
			sendLocation(point, "manual", expiry, true, true, true);
		}
	}
	/**
	 * Only points from the current best source reach listeners.
	 */
	public void notifyPoint(Item point, CellLocationRequest source) {
		if (findBestConnection() == source) {
			synchronized (listeners) {
				for (int x = 0; x < listeners.size(); x++) {
					((ResultListener) listeners.elementAt(x)).onResult(point, this);
				}
			}
		}
	}
	/**
	 * Status is forwarded when there is no best source or it comes from the best one.
	 */
	public void notifyStatus(int rc, CellLocationRequest source) {
		CellLocationRequest best = findBestConnection();
		if ((best == null) || (best == source)) {
			synchronized (listeners) {
				for (int x = 0; x < listeners.size(); x++) {
					((ResultListener) listeners.elementAt(x)).onCode(rc, this);
				}
			}
		}
	}
	/**
	 * Listeners always hear the result first. Reporting happens only when enabled and in mode 0,
	 * at most once every 60000 ms, and never while either report interval is -1.
	 */
	public void onResult(Item point, AppConfig source) {
		int size = listeners.size();
		for (int x = 0; x < size; x++) {
			((ResultListener) listeners.elementAt(x)).onResult(point, source);
		}
		if (!enabled || (mode != 0)) {
			return;
		}
		long time = System.currentTimeMillis();
		// The point, name and expiry are swapped together under pointLock, so requestLocation
		// always copies a matching triple.
		synchronized (pointLock) {
			currentPoint = source.getPoint();
			name = source.getEncodingName();
			expiryTime = source.getExpiryTime();
		}
		if (time - lastSendTime < 60000) {
			return;
		}
		long timeThresh = EmptyTile.getReportInterval(true);
		long positionThresh = EmptyTile.getReportInterval(false);
		if ((timeThresh == -1) || (positionThresh == -1)) {
			return;
		}
		if (time - lastSendTime >= timeThresh) {
			boolean newPointIsSignificant = false;
			Item point1 = source.getPoint();
			long accuracy = source.getExpiryTime();
			Item previous = lastPoint;
			// 99999 is what getExpiryTime returns when there is no source, so that case never
			// counts as movement. Accuracy is floored at 50 and compared squared. Example:
			// accuracy 30 becomes 50, so a distanceSquared above 2500 is significant.
			if ((previous != null) && (point1 != null) && (accuracy >= 0) && (accuracy != 99999)) {
				if (accuracy < 50) {
					accuracy = 50;
				}
				long distance = previous.distanceSquared(point1);
				newPointIsSignificant = distance > accuracy * accuracy;
			}
			if (newPointIsSignificant || (time - lastSendTime) >= positionThresh) {
				lastSendTime = time;
				lastPoint = source.getPoint();
				sendLocation(
					source.getPoint(),
					source.getEncodingName(),
					source.getExpiryTime(),
					false,
					true,
					false);
			}
		}
	}
	/**
	 * Any existing store under the key is deleted first, so the new data is always record 1, which
	 * is what readFile and getLength read back. Null data is stored as an empty record. Returns
	 * the store size, or -1 when writing fails, in which case the key is deleted again.
	 */
	public synchronized int writeFile(byte bytes[], String key) {
		int size = -1;
		if (bytes == null) {
			bytes = new byte[0];
		}
		deleteFile(key);
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			try {
				store.addRecord(bytes, 0, bytes.length);
				size = store.getSize();
				store.closeRecordStore();
				if (size < 0) {
					tryDeleteFile(key);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			if (size < 0) {
				tryDeleteFile(key);
			}
		}
		return size;
	}
	/**
	 * Returns -1 when the store is missing, empty or unreadable. A store that exists but cannot be
	 * read is deleted.
	 */
	public int getLength(String key) {
		boolean exists = true;
		int length = -1;
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			try {
				if (store.getNumRecords() > 0) {
					length = store.getRecordSize(1);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException nse) {
			exists = false;
		} catch (RecordStoreException e) {
			length = -1;
			EventLog.logError(key, e);
		}
		if ((length == -1) && exists) {
			tryDeleteFile(key);
		}
		return length;
	}
	/**
	 * Returns null when missing or unreadable. An unreadable existing store is deleted so the next
	 * write starts fresh.
	 */
	public synchronized byte[] readFile(String key) {
		boolean exists = true;
		byte bytes[] = null;
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			try {
				bytes = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException nse) {
			exists = false;
		} catch (RecordStoreException e) {
			bytes = null;
			EventLog.logError(key, e);
		}
		if ((bytes == null) && exists) {
			tryDeleteFile(key);
		}
		return bytes;
	}
	/**
	 * Matches by name prefix, so "" lists every store. Never returns null.
	 */
	public synchronized String[] list(String path) {
		Vector results = new Vector();
		String names[] = RecordStore.listRecordStores();
		if (names != null) {
			for (int x = 0; x < names.length; x++) {
				String name = names[x];
				if (name.startsWith(path)) {
					results.addElement(name);
				}
			}
		}
		String strings[] = new String[results.size()];
		results.copyInto(strings);
		return strings;
	}
	/**
	 * Deletes every store whose name starts with path; "" deletes all of them.
	 */
	public synchronized void delete(String path) {
		String names[] = RecordStore.listRecordStores();
		if (names != null) {
			for (int x = 0; x < names.length; x++) {
				String name = names[x];
				if (name.startsWith(path)) {
					tryDeleteFile(name);
				}
			}
		}
	}

}
