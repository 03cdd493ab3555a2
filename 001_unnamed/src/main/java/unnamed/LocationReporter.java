/*
 * Manages location sharing and device setup for a MIDlet, with several roles held in one class.
 * The private MIDlet constructor records the singleton `instance` and reads key codes, soft-key
 * layout and display traits from application properties into static fields; `mapKey` and
 * `mapGameAction` use those fields later. Record stores act as a file store holding one record
 * each, and `initStoreFallback` can move that data to JSR 75 file storage. One reporter chooses
 * among its `providers` and forwards their fixes to its listeners. Another reporter applies the
 * persisted privacy setting and throttles location reports, which go to `MapTileManager` as tasks.
 * A third kind fetches a page through a wire message and loads the reply into an `HtmlPage`.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class LocationReporter
implements Persistable, ScreenListener, FileStore, LocationListener, Runnable, PrivacyHandler,
	LocationService
{
	/**
	 * Location sent with the most recent periodic report; `onLocationUpdate` measures movement
	 * from it.
	 */
	private volatile Coordinate lastReportedLocation;

	/**
	 * Latest best fix, copied by `onLocationUpdate` under `locationLock`; while it is null,
	 * `requestLocation` returns without sending anything.
	 */
	private volatile Coordinate currentLocation;

	/**
	 * Set to the type argument by the page constructor, where only 1 lets `readResponse` parse
	 * HTML; `onLocationUpdate` reuses it to store the value from `getCurrentAge`, which
	 * `requestLocation` then sends as the accuracy.
	 */
	private volatile int sourceType;

	private MIDlet midlet;

	private HtmlPage htmlPage;

	private WireMessage wireMessage;

	/** Guards the reporting state; every constructor has one (the map hides while it reports). */
	private Object lock = new Object();

	/**
	 * Created only by the map-screen constructor; it guards the snapshot of `currentLocation`,
	 * `primaryUrl` and `sourceType` shared by `onLocationUpdate` and `requestLocation`.
	 */
	private Object locationLock;

	private GameCanvas canvas;

	private LocationReporter parentReporter;

	/**
	 * Set once `isImageSupported` has run its probe; both flags are static, so one probe serves
	 * every instance.
	 */
	private static boolean imageChecked;

	/**
	 * Assigned by the private MIDlet constructor; `loadIntSetting`, `saveIntSetting`, `getLocale`
	 * and `getStringById` dereference it, so `create` must run first.
	 */
	private static LocationReporter instance;

	/**
	 * Twelve key codes parsed from the `AltNumberKeys` property: entries 0 to 9 stand for the
	 * digits, entry 10 for star and entry 11 for hash; null when the property is absent or
	 * malformed.
	 */
	private static int[] altNumberKeys;

	private static String distributionChannel;

	private static boolean imageSupported;

	private static String carrier;

	public static boolean useNativeMenus;

	/**
	 * -9999 marks a key that no property has configured.
	 */
	public static int menuKey = -9999;

	public static int backKey = -9999;

	public static int leftSoftKey = -9999;

	public static int middleSoftKey = -9999;

	public static int rightSoftKey = -9999;

	/**
	 * 42 and 35 are the character codes of '*' and '#'.
	 */
	public static int starKey = 42;

	public static int hashKey = 35;

	public static int selectKey = -9999;

	public static int talkKey = -9999;

	public static int voiceSearchKey = -9999;

	public static int clearKey = -9999;

	public static int altUpKey = -9999;

	public static int altDownKey = -9999;

	public static int altLeftKey = -9999;

	public static int altRightKey = -9999;

	public static boolean hasAltArrowKeys;

	public static boolean useNativeCommands;

	public static boolean reverseSoftkeys;

	public static boolean qwertyKeyboard;

	private HelpListener responseCache;

	private AuthManager authManager;

	/**
	 * Serves two uses: the page flow sets it 3 s after `openPage` first draws the target, and
	 * `sendLocation` and `requestLocation` stamp it with the time of each send.
	 */
	private long reportDeadline;

	/**
	 * Set 10 s after the first `openPage` draw in the page flow; `onLocationUpdate` also sets it
	 * to the time of the last periodic report and measures its intervals from it.
	 */
	private long expiryTime;

	private Thread worker;

	/**
	 * Listeners receive status and location callbacks; `setTargetUrl` also records URLs here for
	 * privacy settings 1 and 3.
	 */
	private Vector listeners;

	public String targetUrl;

	public AuthManager authSettings;

	public LocationRequest defaultProvider;

	public LocationReporter fallback;

	public String primaryUrl;

	/**
	 * Filled by the (boolean, String) constructor and empty when no provider applies; other
	 * constructors leave it null, and `startChildren` and the related methods test for null to
	 * tell the two kinds of reporter apart.
	 */
	public LocationRequest[] providers;

	public boolean paused;

	public FileStore fileStore;

	public String secondaryUrl;

	public PrivacyHandler privacyHandler;

	public FontFactory fontFactory;

	/**
	 * The privacy methods set 0 (sharing), 1 (manual location) and 2 (hidden); `setTargetUrl`
	 * stores its own code in the same field.
	 */
	public int privacySetting;

	public LocationReporter secondary;

	/**
	 * Holds different meanings per role: on a reporter with providers, true makes the next
	 * `resumeReporting` delay its start; on a sharing reporter it must be true for
	 * `requestLocation` and `onLocationUpdate` to send; in the page flow it picks the short
	 * deadline in `expireIfStale`.
	 */
	public boolean reportingEnabled;

	/**
	 * Set by `startWorker` and cleared by `notifyStateChanged`, both under `lock`, with
	 * `notifyAll` waking any thread that waits on it.
	 */
	public boolean active;

	static
	{
		new Object();
	}

	/**
	 * Always throws, never returns: a full store gives error code -2 and any other store failure
	 * gives -1, and `writeFile` hands that code back to its caller.
	 */
	private static void wrapRecordStoreError(RecordStoreException cause)
		throws ErrorCodeException
	{
		ErrorCodeException error = new ErrorCodeException(cause
			.getMessage(),
			cause instanceof RecordStoreFullException ? -2 : -1);
		throw error;
	}

	public int getKind()
	{
		return 39;
	}

	/**
	 * Writes the message as a length-prefixed block, a 4-byte int count and then the bytes;
	 * `wireMessage` is set only by the page constructor.
	 */
	public void writeRequest(DataOutput output)
		throws IOException
	{
		byte[] bytes = this.wireMessage.toByteArray();
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	public DateFieldScreen createDisplayable(Callback callback,
		String title, Mode firstMode, Mode secondMode)
	{
		return new DateFieldScreen(Display.getDisplay(this.midlet),
			callback, title, firstMode, secondMode);
	}

	public TextField createListDisplayable(Callback callback,
		String title, Mode firstMode, Mode secondMode)
	{
		return new TextField(Display.getDisplay(this.midlet), callback,
			title, firstMode, secondMode);
	}

	public static long getReportDeadline(LocationReporter reporter)
	{
		return reporter.reportDeadline;
	}

	/**
	 * Decodes a 4-byte big-endian value; the masks drop the sign extension of each shifted byte.
	 * For example, bytes FF FF FF FE give -2. A missing entry, or one whose length is not 4,
	 * returns the default.
	 */
	private static int loadIntSetting(String key, int defaultValue)
	{
		byte[] bytes = instance.fileStore.read(key);
		if ((bytes != null) && (bytes.length == 4))
			defaultValue = 0xFF000000 & bytes[0] << 24 | 0xFF0000 & bytes[1] << 16 | 0xFF00 & bytes[2] << 8 | 0xFF & bytes[3];
		return defaultValue;
	}

	/**
	 * Encodes the value in big-endian order, most significant byte first, which is the layout
	 * `loadIntSetting` reads back.
	 */
	private static void saveIntSetting(String key, int value)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(value >>> 24);
		bytes[1] = (byte)(value >>> 16);
		bytes[2] = (byte)(value >>> 8);
		bytes[3] = (byte)value;
		instance.fileStore.store(key, bytes);
	}

	public void onPause()
	{
	}

	public static boolean isSupported()
	{
		return true;
	}

	public static boolean isAllowed()
	{
		return true;
	}

	public static boolean isCompact()
	{
		return false;
	}

	public static boolean isEnabledByDefault()
	{
		return false;
	}

	public static boolean isTestMode()
	{
		return false;
	}

	public static boolean isLegacy()
	{
		return false;
	}

	public boolean hasFix()
	{
		return false;
	}

	public boolean isAvailable()
	{
		return true;
	}

	public boolean isReady()
	{
		return true;
	}

	public static LocationReporter getFallback(LocationReporter reporter)
	{
		return reporter.fallback;
	}

	/**
	 * These file-store calls go to `authManager`, which only the private MIDlet constructor and
	 * the single-boolean constructor create.
	 */
	public void flush()
	{
		this.authManager.reset();
	}

	public void close3()
	{
		this.authManager.markDirty();
	}

	public boolean store(String name, byte[] data)
	{
		return this.authManager.store(name, data);
	}

	/**
	 * Returns the value passed in, so the call can be used inside an expression.
	 */
	public static long setReportDeadline(LocationReporter reporter,
		long deadline)
	{
		reporter.reportDeadline = deadline;
		return deadline;
	}

	public static Thread setWorker(LocationReporter reporter,
		Thread thread)
	{
		reporter.worker = thread;
		return thread;
	}

	// Stores the JSR 75 directory, or the "not supported" marker, in the preferences
	private static void markJsr75Unsupported(String directory)
	{
		PreferenceStore.putString("Jsr75Directory", directory);
	}

	public String getAppVersion()
	{
		return getAppProperty("MIDlet-Version");
	}

	/**
	 * Building the reporter also sets the static `instance` and all the key settings as a side
	 * effect.
	 */
	public static LocationReporter create(MIDlet midlet)
	{
		LocationReporter reporter = new LocationReporter(midlet);
		return reporter;
	}

	public String getAppProperty(String key)
	{
		return this.midlet.getAppProperty(key);
	}

	public byte[] read(String name)
	{
		return this.authManager.readBytes(name);
	}

	/**
	 * Neither this method nor `registerListener` checks for duplicates, so a listener added twice
	 * is called twice.
	 */
	public void addListener(LocationListener listener)
	{
		this.listeners.addElement(listener);
	}

	public void registerListener(LocationListener listener)
	{
		this.listeners.addElement(listener);
	}

	/**
	 * Delegates to the single-boolean constructor, which creates an `AuthManager`; the private
	 * constructor uses an instance built this way as the `fileStore`.
	 */
	public LocationReporter(boolean first, boolean second,
		boolean third)
	{
		this(false);
	}

	/**
	 * Uses the page constructor with no page and type -1, so `readResponse` only hands the first
	 * reply entry to the cache.
	 */
	public LocationReporter(String url, HelpListener cache)
	{
		this(null, url, -1);
		this.responseCache = cache;
	}

	public LocationReporter(boolean first, boolean second)
	{
	}

	public LocationReporter(Directions directions, String primaryUrl,
		String secondaryUrl, String targetUrl)
	{
		this.primaryUrl = primaryUrl;
		this.secondaryUrl = secondaryUrl;
		this.targetUrl = targetUrl;
	}

	public LocationReporter(boolean flag)
	{
		this.authManager = new AuthManager(this);
	}

	public LocationReporter(MIDlet midlet, boolean first,
		boolean second)
	{
		this.midlet = midlet;
	}

	public LocationReporter(MIDlet midlet, boolean flag)
	{
		this.midlet = midlet;
	}

	/**
	 * `sendLocation` builds one of these around the current reporter, passing it to the task it
	 * queues.
	 */
	public LocationReporter(LocationReporter fallback)
	{
		this.fallback = fallback;
	}

	/**
	 * Clears `paused`, marks the reporter inactive and wakes threads waiting on `lock`.
	 */
	public synchronized void stopReporting()
	{
		this.paused = false;
		notifyStateChanged();
	}

	public void resetReporting()
	{
		notifyStateChanged();
	}

	public boolean isReportingEnabled()
	{
		return this.reportingEnabled;
	}

	public static boolean isActive(LocationReporter reporter)
	{
		return reporter.active;
	}

	public FileStore getStore()
	{
		return this.fileStore;
	}

	public FontFactory getFontFactory()
	{
		return this.fontFactory;
	}

	public LocationRequest getDefaultProvider()
	{
		return this.defaultProvider;
	}

	public static Object getStateLock(LocationReporter reporter)
	{
		return reporter.lock;
	}

	public AuthManager getConverter()
	{
		return this.authSettings;
	}

	public static GameCanvas getSession(LocationReporter reporter)
	{
		return reporter.canvas;
	}

	public LocationReporter getSecondary()
	{
		return this.secondary;
	}

	public static LocationReporter getInstance()
	{
		return instance;
	}

	public static String getDistributionChannel()
	{
		return distributionChannel;
	}

	public static synchronized String getLocale()
	{
		return instance.authManager.locale;
	}

	public static String getStringById(int id)
	{
		return instance.authManager.getStringById(id);
	}

	/**
	 * Decoding the bundled `/test.jpg` tests whether the device can create images from JPEG data;
	 * any exception, including a missing resource, counts as unsupported. The stream is closed in
	 * the finally block whether or not decoding succeeds.
	 */
	public boolean isImageSupported()
	{
		if (!imageChecked)
		{
			boolean supported;
			java.io.InputStream in = null;
			try
			{
				in = ResourceLoader.getResourceStream("/test.jpg");
				Image.createImage(in);
				supported = true;
			} catch (Exception e)
			{
				supported = false;
			} finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					}
				}
			}
			imageSupported = supported;
			imageChecked = true;
		}
		return imageSupported;
	}

	// Maps alternative number keys to the digit, star and hash key codes
	public static int mapKey(int keyCode)
	{
		if (altNumberKeys != null)
		{
			// Positive codes are lowercased first, so an upper-case letter matches its lower-case
			// entry. For example, 'E' (69) becomes 101, and if entry 3 is 101 the result is 51,
			// the code of '3'.
			if (keyCode > 0)
				keyCode = Character.toLowerCase((char) keyCode);
			for (int i = 0; i < altNumberKeys.length; i++)
			{
				if (keyCode == altNumberKeys[i])
				{
					if (i != 10)
					{
						if (i == 11)
							return hashKey;
						return 48 + i;
					}
					return starKey;
				}
			}
			return keyCode;
		}
		return keyCode;
	}

	/**
	 * Fields 1 and 2 are always added; field 3 is added only when the target URL is non-empty.
	 */
	public WireMessage buildRequest()
	{
		WireMessage message = new WireMessage(Protocol.requestType);
		message.addString(1, this.primaryUrl);
		message.addString(2, this.secondaryUrl);
		if (!TextUtil.isEmpty(this.targetUrl))
			message.addString(3, this.targetUrl);
		return message;
	}

	/**
	 * The target URL takes precedence, then the secondary URL, then the primary one. Only the
	 * target is drawn wrapped, and only under privacy setting 0 or 1. The first draw of a target
	 * starts the 3 s and 10 s timers that `expireIfStale` checks.
	 */
	public void openPage(GraphicsContext context)
	{
		boolean wrapped = false;
		String text = null;
		if (this.targetUrl != null)
		{
			text = this.targetUrl;
			if ((this.privacySetting == 0) || (this.privacySetting == 1))
				wrapped = true;

			if (this.reportDeadline == 0L)
			{
				this.reportDeadline = (System.currentTimeMillis() + 3000L);
				this.expiryTime = (System.currentTimeMillis() + 10000L);
			}
		} else
		{
			if (this.secondaryUrl == null)
			{
				if (this.primaryUrl != null)
				{
					text = this.primaryUrl;
					wrapped = false;
				}
			} else
			{
				wrapped = false;
				text = this.secondaryUrl;
			}
		}
		if (text != null)
		{
			UIHelper.getInstance().drawWrappedText(context, text, wrapped);
		}
	}

	/**
	 * An empty URL is ignored. Under setting 1 or 3, a URL already recorded is dropped, so each
	 * such URL is shown only once. An accepted URL resets the deadline and clears
	 * `reportingEnabled`, so the 10 s expiry applies until `refreshIfExpired` runs.
	 */
	public void setTargetUrl(String url, int privacySetting)
	{
		if (!TextUtil.isEmpty(url))
		{
			if ((privacySetting == 3) || (privacySetting == 1))
			{
				if (this.listeners.contains(url))
					return;
				this.listeners.addElement(url);
			}
			this.reportDeadline = 0L;
			this.targetUrl = url;
			this.privacySetting = privacySetting;
			this.reportingEnabled = false;
		}
	}

	/**
	 * An empty string becomes null, so `openPage` treats it as absent.
	 */
	public void setPrimaryUrl(String url)
	{
		if (TextUtil.isEmpty(url))
			url = null;
		this.primaryUrl = url;
	}

	public void setSecondaryUrl(String url)
	{
		if (TextUtil.isEmpty(url))
			url = null;
		this.secondaryUrl = url;
	}

	/**
	 * A store that does not exist is ignored; any other failure becomes an `ErrorCodeException`
	 * through `wrapRecordStoreError`.
	 */
	public synchronized void delete(String name)
		throws ErrorCodeException
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e)
		{
		} catch (RecordStoreException e)
		{
			wrapRecordStoreError(e);
		}
	}

	/**
	 * Reads an application property as a decimal int: "-6" gives -6, while a missing or unparsable
	 * value keeps the default.
	 */
	public int getIntSetting(String settingName, int settingValue)
	{
		settingName = getAppProperty(settingName);
		if (settingName != null)
			try
			{
				settingValue = Integer.parseInt(settingName);
			} catch (NumberFormatException e)
			{
			}
		return settingValue;
	}

	/**
	 * Only the exact lower-case texts "true" and "false" change the result; any other value keeps
	 * the default.
	 */
	public boolean getBooleanSetting(String key, boolean defaultValue)
	{
		key = getAppProperty(key);
		if (key != null)
		{
			if ("true".equals(key))
			{
				defaultValue = true;
			}
			if ("false".equals(key))
				defaultValue = false;
		}
		return defaultValue;
	}

	/**
	 * A key counts as select when it equals the configured select key or maps to game action 8,
	 * which is `Canvas.FIRE`.
	 */
	public boolean isSelectKey(Object source, int keyCode)
	{
		boolean isSelect = true;
		if ((keyCode != selectKey) && (mapGameAction(source, keyCode) != 8))
			isSelect = false;
		return isSelect;
	}

	public final void syncFromParent(boolean sync)
	{
		if (sync)
		{
			LocationRequest provider = this.fallback.defaultProvider;
		}
	}

	public int getAccuracy()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
			return provider.mode;
		return -1;
	}

	public int getPrecision()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
			return provider.type;
		return -1;
	}

	public Coordinate getCurrentLocation()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
			return provider.location;
		return null;
	}

	public String getCurrentSource()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
			return provider.getStatus();
		return "none";
	}

	/**
	 * 99999 is the value returned when no provider exists; `onLocationUpdate` treats it as an
	 * unknown radius.
	 */
	public int getCurrentAge()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
			return provider.getAccuracy();
		return 99999;
	}

	public boolean hasCurrentFix()
	{
		LocationRequest provider = findBestProvider();
		if ((provider != null) && (provider.hasAccuracy()))
			return true;
		return false;
	}

	public boolean isCurrentReliable()
	{
		LocationRequest provider = findBestProvider();
		if ((provider != null) && (provider.isSupported()))
			return true;
		return false;
	}

	/**
	 * True while the detected location is shared (privacy setting 0).
	 */
	public boolean isSharingEnabled()
	{
		return this.privacySetting == 0;
	}

	public boolean isSharingOn()
	{
		if (this.privacySetting == 1)
			return true;
		return false;
	}

	public boolean isSharingDenied()
	{
		if (this.privacySetting == 2)
			return true;
		return false;
	}

	public boolean hasCurrentSource()
	{
		if (findBestProvider() != null)
			return true;
		return false;
	}

	/**
	 * Makes the same test as `isSharingEnabled`.
	 */
	public boolean isSharingDefault()
	{
		if (this.privacySetting == 0)
			return true;
		return false;
	}

	public boolean hasTargetUrl()
	{
		if (this.targetUrl != null)
			return true;
		return false;
	}

	/**
	 * Fires only after `openPage` has set the timers. With reporting enabled, the target is
	 * cleared once the 3 s deadline passes; without it, once the 10 s expiry passes. For example,
	 * a target first drawn at t with reporting disabled is cleared by the first call after
	 * t+10000.
	 */
	public boolean expireIfStale()
	{
		if (this.targetUrl != null)
			if ((this.reportDeadline != 0L) && (((this.reportingEnabled) && (System.currentTimeMillis() > this.reportDeadline)) || ((!this.reportingEnabled) && (System.currentTimeMillis() > this.expiryTime))))
			{
				this.targetUrl = null;
				this.expiryTime = 0L;
				this.reportDeadline = 0L;
				return true;
			}
		return false;

	}

	/**
	 * Switches to the shorter 3 s deadline and then checks it straight away.
	 */
	public void refreshIfExpired()
	{
		if (this.reportDeadline > 0L)
		{
			this.reportingEnabled = true;
			expireIfStale();
		}
	}

	/**
	 * The persisted setting defaults to 0 (sharing) when nothing has been stored, and the worker
	 * starts whatever setting is loaded.
	 */
	public synchronized void restorePrivacy()
	{
		this.reportingEnabled = true;
		this.privacySetting = loadIntSetting("LOCATION_REPORTER_PRIVACY_SETTING",
			0);
		startWorker();
	}

	/**
	 * Until the sharing terms are accepted while signed in, the reporter is marked inactive and
	 * waiting threads are woken instead of starting the worker.
	 */
	public synchronized void restoreSettings()
	{
		if (!NavigationController.hasAcceptedTerms())
		{
			notifyStateChanged();
			return;
		}
		this.reportingEnabled = true;
		this.privacySetting = loadIntSetting("LOCATION_REPORTER_PRIVACY_SETTING",
			0);
		startWorker();
	}

	/**
	 * Returns the store size on success, or the negative error code from `wrapRecordStoreError`
	 * once the failure has been logged.
	 */
	public int writeFile(byte[] data, String name)
	{
		try
		{
			return writeVerified(data, name);
		} catch (ErrorCodeException e)
		{
			int errorCode = e.errorCode;
			EventLogger.logFatalError(name, e);
			return errorCode;
		}
	}

	/**
	 * Deletes the named store: returns true when the deletion succeeded or the store was absent,
	 * and false after logging any other failure.
	 */
	public boolean exists(String name)
	{
		try
		{
			delete(name);
			return true;
		} catch (ErrorCodeException e)
		{
			EventLogger.logFatalError(name, e);
		}
		return false;
	}

	private void notifyStateChanged()
	{
		synchronized (this.lock)
		{
			this.active = false;
			this.lock.notifyAll();
		}
	}

	/**
	 * Creates the worker thread only once; later calls just mark the reporter active again and
	 * wake threads waiting on `lock`.
	 */
	private void startWorker()
	{
		synchronized (this.lock)
		{
			this.active = true;
			if (this.worker == null)
			{
				this.worker = new WorkerThread(this, this);
				this.worker.start();
			}
			this.lock.notifyAll();
		}
	}

	/**
	 * 35 is the code of '#'. For example, "a/b#sec" keeps the whole string in `primaryUrl`, sets
	 * the target to "sec" and puts "a/b" in field 4 of the request.
	 */
	public LocationReporter(HtmlPage page, String url, int type)
	{
		this.wireMessage = new WireMessage(Protocol.pageRequestType);
		int i = url.indexOf(35);
		this.htmlPage = page;
		this.sourceType = type;
		this.primaryUrl = url;
		if (i != -1)
		{
			this.targetUrl = url.substring(i + 1);
			url = url.substring(0, i);
		}
		this.wireMessage.setString(4, url);
	}

	public LocationReporter()
	{
		this.listeners = new Vector();
	}

	/**
	 * The only constructor that creates `locationLock`, which `requestLocation` and
	 * `onLocationUpdate` need.
	 */
	public LocationReporter(MapScreen place, GameCanvas session,
		LocationReporter parent)
	{
		this.lock = new Object();
		this.locationLock = new Object();
		this.listeners = new Vector();
		this.canvas = session;
		this.parentReporter = parent;
	}

	/**
	 * Never returns null: when no store name matches, or the platform lists no stores, the result
	 * is an empty array. An empty prefix matches every store.
	 */
	public synchronized String[] list(String prefix)
	{
		Vector matches = new Vector();
		String[] storeNames = RecordStore.listRecordStores();
		String[] result = null;
		if (storeNames != null)
		{
			for (int i = 0; i < storeNames.length; i++)
			{
				String name = storeNames[i];
				if (name.startsWith(prefix))
				{
					matches.addElement(name);
				}
			}
		}
		result = new String[matches.size()];
		matches.copyInto(result);
		return result;
	}

	/**
	 * Each matching store is deleted through `exists`, which logs failures instead of throwing, so
	 * one bad store does not stop the loop.
	 */
	public synchronized void evict(String prefix)
	{
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null)
		{
			for (int i = 0; i < storeNames.length; i++)
			{
				String name = storeNames[i];
				if (name.startsWith(prefix))
					exists(name);
			}
		}
	}

	// Prefers a much newer fix, otherwise the more accurate one
	private LocationRequest findBestProvider()
	{
		LocationRequest best = null;
		// The first non-null provider that is valid seeds the choice. A later provider replaces it
		// when its timestamp is more than 11000 ms newer or its accuracy value is lower. For
		// example, best at 1000 ms with accuracy 20 and a candidate at 13000 ms with accuracy 500
		// gives 13000 > 12000, so the candidate wins. On ties the earlier provider stays.
		for (int i = 0; i < this.providers.length; i++)
		{
			boolean better;
			LocationRequest candidate = this.providers[i];
			if (candidate != null)
			{
				if (best != null)
				{
					if (candidate.timestamp > best.timestamp + 11000L)
					{
						better = true;
					} else
					{
						if (candidate.getAccuracy() < best.getAccuracy())
						{
							better = true;
						} else
						{
							better = false;
						}
					}
				} else
				{
					better = candidate.valid;
				}
			} else
			{
				better = false;
			}
			if (better)
			{
				best = this.providers[i];
			}
		}
		return best;
	}

	/**
	 * Returns a provider only while the user is signed in; it gives the first provider that is a
	 * `LocationProviderHandler`.
	 */
	public LocationProviderHandler findCellProvider()
	{
		if (AuthManager.getInstance().isLoggedIn())
		{
			for (int i = 0; i < this.providers.length; i++)
			{
				LocationRequest provider = this.providers[i];
				if (provider instanceof LocationProviderHandler)
					return (LocationProviderHandler)provider;
			}
		}
		return null;
	}

	/**
	 * When the best provider has an accuracy, its own `requested` flag decides; otherwise any
	 * provider with `requested` set is enough.
	 */
	public boolean isPermitted()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
		{
			if (provider.hasAccuracy())
				return provider.requested;
			for (int i = 0; i < this.providers.length; i++)
				if (this.providers[i].requested)
					return true;
		}
		return false;
	}

	/**
	 * Follows the same rule as `isPermitted`, but checks `isValid` instead of `requested`.
	 */
	public boolean canReport()
	{
		LocationRequest provider = findBestProvider();
		if (provider != null)
		{
			if (provider.hasAccuracy())
				return provider.isValid();
			for (int i = 0; i < this.providers.length; i++)
				if (this.providers[i].isValid())
					return true;
		}
		return false;
	}

	/**
	 * When `reportingEnabled` is set, it is cleared and `run` starts the providers after a 2 s
	 * delay on a new thread; otherwise the providers start at once. The providers constructor sets
	 * the flag, so the first resume is delayed.
	 */
	public synchronized void resumeReporting()
	{
		this.paused = false;
		if (this.reportingEnabled)
		{
			this.reportingEnabled = false;
			new Thread(this).start();
			return;
		}
		for (int i = 0; i < this.providers.length; i++)
		{
			this.providers[i].start();
		}
	}

	/**
	 * If `pauseReporting` ran during the sleep, the flag is restored so the next resume is delayed
	 * again; `paused` is checked a second time before the providers start.
	 */
	@Override
	public void run()
	{
		try
		{
			Thread.sleep(2000L);
		} catch (InterruptedException e)
		{
		}
		synchronized (this)
		{
			if (this.paused)
			{
				this.reportingEnabled = true;
				return;
			}
		}
		synchronized (this)
		{
			if (!this.paused)
				for (int i = 0; i < this.providers.length; i++)
					this.providers[i].start();
		}
	}

	public synchronized void pauseReporting()
	{
		this.paused = true;
		for (int i = 0; i < this.providers.length; i++)
			this.providers[i].saveAndFinish();
	}

	/**
	 * `paused` stays true only if every provider is cancelled, and each cancelled provider is
	 * finished. An empty provider array leaves the reporter paused.
	 */
	public synchronized void initStore()
	{
		this.paused = true;
		for (int i = 0; i < this.providers.length; i++)
			if (this.providers[i].isCancelled())
				this.providers[i].saveAndFinish();
			else
				this.paused = false;
	}

	/**
	 * With notify set, a status task with code 0 is queued. Only a real change persists the
	 * setting, passes it on to `privacyHandler` (which must be set) and sends the current location
	 * at once.
	 */
	@Override
	public void setPrivacyOff(boolean notify)
	{
		if (notify)
			MapTileManager.getInstance().submit(
				new GraphicsContext(0, this.canvas, new SocialManager(
					this.canvas, this.parentReporter)));
		if (this.privacySetting != 0)
		{
			this.privacySetting = 0;
			saveIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", this.privacySetting);
			this.privacyHandler.setPrivacyOff(notify);
			requestLocation(true, true);
		}
	}

	/**
	 * Persists and forwards setting 2 only when it changes; nothing is sent.
	 */
	@Override
	public void setPrivacyDenied(boolean notify)
	{
		if (notify)
			MapTileManager.getInstance().submit(
				new GraphicsContext(2, this.canvas, new SocialManager(
					this.canvas, this.parentReporter)));
		if (this.privacySetting != 2)
		{
			this.privacySetting = 2;
			saveIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", this.privacySetting);
			this.privacyHandler.setPrivacyDenied(notify);
		}
	}

	/**
	 * Unlike the other two setters, it forwards to `privacyHandler` even when the setting is
	 * unchanged. A non-null location is sent with source "manual" and the accuracy truncated to
	 * int, where a null accuracy gives 0.
	 */
	@Override
	public void setManualLocation(Coordinate location, Long accuracy,
		boolean notify)
	{
		int accuracyValue = 0;
		if (notify)
			MapTileManager.getInstance().submit(
				new GraphicsContext(1, this.canvas, new SocialManager(
					this.canvas, this.parentReporter)));
		if (this.privacySetting != 1)
		{
			this.privacySetting = 1;
			saveIntSetting("LOCATION_REPORTER_PRIVACY_SETTING", this.privacySetting);
		}
		this.privacyHandler.setManualLocation(location, accuracy,
			notify);
		if (location != null)
		{
			if (accuracy != null)
				accuracyValue = (int)accuracy.longValue();
			sendLocation(location, "manual", accuracyValue, true, true, true);
		}
	}

	/**
	 * Configured alternative arrows map to `Canvas.UP`, `DOWN`, `LEFT` and `RIGHT` (1, 6, 2, 5)
	 * before anything else. Soft keys and the digit codes 48 to 57 give 0, so they never act as
	 * game actions. The select key gives `FIRE`, and codes the canvas rejects give 0.
	 */
	public int mapGameAction(Object source, int keyCode)
	{
		if (hasAltArrowKeys)
		{
			if (keyCode == altUpKey)
				return 1;
			if (keyCode == altDownKey)
				return 6;
			if (keyCode == altLeftKey)
				return 2;
			if (keyCode == altRightKey)
				return 5;
		}
		if ((keyCode != leftSoftKey) && (keyCode != rightSoftKey))
		{
			int digit;
			if ((keyCode >= 48) && (keyCode <= 57))
				digit = keyCode - 48;
			else
				digit = -1;
			boolean isDigit;
			if (digit == -1)
				isDigit = false;
			else
				isDigit = true;
			if (!isDigit)
			{
				if (keyCode == selectKey)
					return 8;
				try
				{
					return ((Canvas)source).getGameAction(keyCode);
				} catch (IllegalArgumentException e)
				{
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Needs exactly `count` comma-separated ints. For example, "1,2,3,4" with count 4 gives an
	 * array, "1,2,3" breaks out and returns null, and "1,2,3,4,5" overflows the array, which is
	 * logged and returns null. Null, empty or non-numeric text also gives null.
	 */
	private static int[] parseIntList(int count, String text)
	{
		if ((text == null) || (text.length() == 0))
			return null;
		try
		{
			int[] values = new int[count];
			int start = 0;
			for (int index = 0;; index++)
			{
				int comma = text.indexOf(",", start);
				if (comma == -1)
				{
					values[index] = Integer.parseInt(text.substring(start));
					if (index + 1 != count)
						break;
					return values;
				}
				values[index] = Integer.parseInt(text.substring(start, comma));
				start = comma + 1;
			}
			return null;
		} catch (NumberFormatException e)
		{
			EventLogger.logError("CONFIG", e);
		} catch (ArrayIndexOutOfBoundsException e)
		{
			EventLogger.logError("CONFIG", e);
		}
		return null;
	}

	// Switches to JSR 75 file storage when available and moves existing record stores there
	public boolean initStoreFallback()
	{
		if ((System.getProperty("microedition.io.file.FileConnection.version") != null)
			&& (FileStorage.isFileApiSupported(this.midlet)))
		{
			FileStore previousStore = this.fileStore;
			String directory = PreferenceStore.getString("Jsr75Directory");
			// A stored marker skips the whole attempt. A directory stored by an earlier run is
			// reused, while the first run resolves and records one. A test record is written, read
			// and deleted before the permission check. Only the first run copies every store
			// except Preferences into the new store and deletes the originals. Any failure
			// restores the previous store and records the marker.
			if (!"JSR 75 NOT SUPPORTED".equals(directory))
			{
				try
				{
					boolean needsDirectory;
					if (directory != null)
						needsDirectory = false;
					else
						needsDirectory = true;

					if (needsDirectory)
					{
						directory = FileStorage
							.resolvePath(this.midlet, "GoogleAppsData");
						if (directory == null)
						{
							markJsr75Unsupported("JSR 75 NOT SUPPORTED");
							return false;
						}
						markJsr75Unsupported(directory);
					}
					this.fileStore = new FileStorage(directory, this.fileStore);
					this.fileStore.writeVerified(new byte[] { 1, 2, 3 }, "TEST_STORE");
					this.fileStore.readRaw("TEST_STORE");
					this.fileStore.delete("TEST_STORE");

					if (FileStorage.getFilePermission(this.midlet) != 1)
					{
						this.fileStore = previousStore;
						markJsr75Unsupported("JSR 75 NOT SUPPORTED");
						return false;
					}
					if (needsDirectory)
					{
						String[] storeNames = previousStore.list("");
						for (int i = 0; i < storeNames.length; i++)
						{
							directory = storeNames[i];
							if (!directory.equals("Preferences"))
							{
								this.fileStore.writeVerified(previousStore.readRaw(directory),
									directory);
								previousStore.exists(directory);
							}
						}
						return true;
					}
					return true;
				} catch (SecurityException e)
				{
					EventLogger.logFatalError("Jsr75 Permission Denied",
						e);
					markJsr75Unsupported("JSR 75 NOT SUPPORTED");
					this.fileStore = previousStore;
					return false;
				} catch (ErrorCodeException e)
				{
					EventLogger.logFatalError("Jsr75 Write Error",
						e);
					markJsr75Unsupported("JSR 75 NOT SUPPORTED");
					this.fileStore = previousStore;
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The order of steps matters. `midlet` is needed by `getAppProperty`, so it is set first. The
	 * -6/-7 soft-key defaults are set before the properties can override them. The reverse swap,
	 * which defaults to on for Nokia platforms, runs after both soft keys are read. Native menus
	 * force native commands. `reportingEnabled` is true when the display has more than two alpha
	 * levels.
	 */
	private LocationReporter(MIDlet midlet)
	{
		this(false, false);
		this.midlet = midlet;
		instance = this;
		leftSoftKey = -6;
		rightSoftKey = -7;
		"j2me".equals(System.getProperty("microedition.platform"));
		this.authManager = AuthManager
			.create(getAppProperty("DownloadLocale"));
		String platform = System.getProperty("microedition.platform");
		if (platform != null)
			platform = platform.toLowerCase();
		else
			platform = "";
		distributionChannel = getAppProperty("DistributionChannel");
		if (distributionChannel == null)
			distributionChannel = "unknown";
		carrier = getAppProperty("Carrier");
		if (carrier == null)
			carrier = "unknown";
		backKey = getIntSetting("BackKey", backKey);
		leftSoftKey = getIntSetting("LeftSoftKey", leftSoftKey);
		middleSoftKey = getIntSetting("MiddleSoftKey", middleSoftKey);
		rightSoftKey = getIntSetting("RightSoftKey", rightSoftKey);
		reverseSoftkeys = getBooleanSetting("ReverseSoftkeys",
			platform.startsWith("nokia"));
		getBooleanSetting("SoftkeysOnSideInLandscape", false);
		qwertyKeyboard = getBooleanSetting("QwertyKeyboard", false);
		if (reverseSoftkeys)
		{
			int k = leftSoftKey;
			leftSoftKey = rightSoftKey;
			rightSoftKey = k;
		}
		menuKey = getIntSetting("MenuKey", menuKey);
		selectKey = getIntSetting("SelectKey", selectKey);
		talkKey = getIntSetting("TalkKey", talkKey);
		voiceSearchKey = getIntSetting("VoiceSearchKey", voiceSearchKey);
		clearKey = getIntSetting("ClearKey", clearKey);
		boolean nativeDefault;
		if ((!platform.startsWith("nokia")) && (!platform.startsWith("sony")))
			nativeDefault = true;
		else
			nativeDefault = false;
		useNativeCommands = getBooleanSetting("UseNativeCommands", nativeDefault);
		useNativeMenus = getBooleanSetting("UseNativeMenus", false);
		getIntSetting("SoftkeyHeight", 0);
		altNumberKeys = parseIntList(12,
			getAppProperty("AltNumberKeys"));
		int[] arrowKeys = parseIntList(4,
			getAppProperty("AltArrowKeys"));
		if (arrowKeys != null)
		{
			hasAltArrowKeys = true;
			altUpKey = arrowKeys[0];
			altLeftKey = arrowKeys[1];
			altDownKey = arrowKeys[2];
			altRightKey = arrowKeys[3];
		}
		if ((useNativeMenus) && (!useNativeCommands))
			useNativeCommands = true;
		boolean translucent;
		if (Display.getDisplay(midlet).numAlphaLevels() > 2)
		{
			translucent = true;
		} else
		{
			translucent = false;
		}
		this.reportingEnabled = translucent;
		this.fileStore = new LocationReporter(false, false, false);
		this.authSettings = new AuthManager(false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false);
		this.fontFactory = new TrafficConnection(new GraphicsContext());
		this.defaultProvider = new LocationRequest();
		this.secondary = new LocationReporter(this.midlet, false);
		this.fallback = new LocationReporter(this.midlet, false, false);
	}

	/**
	 * `carrier` and `instance` come from the private constructor, which must run first. Providers
	 * are added in a fixed order: the URL-based one, then a signed-in provider chosen by the
	 * Carrier property, then the cell-id loader unless `UseCellid` is "false". That order decides
	 * ties in `findBestProvider`.
	 */
	public LocationReporter(boolean enabled, String url)
	{
		this.listeners = new Vector(2);
		this.providers = new LocationRequest[0];
		this.reportingEnabled = true;
		this.paused = false;
		this.active = false;
		if ((!enabled) && (!"foo".equals(MapTileManager.getInstance())))
			enabled = false;
		else
			enabled = true;
		if (enabled)
		{
			Vector found = new Vector();
			if (url != null)
				found.addElement(new VodafoneHttpConnection(
					this, url));
			if (AuthManager.getInstance().isLoggedIn())
			{
				if (!carrier.equalsIgnoreCase("sprint"))
					found.addElement(new LocationProviderHandler(this));
				else
					found.addElement(new SprintWidget(this));
				EventLogger.recordEvent((short)58, "jsr179", "c");
			}
			if (instance.getBooleanSetting("UseCellid", true))
			{
				found.addElement(new CellIdLoader(this));
			}
			if (found.size() > 0)
			{
				this.providers = new LocationRequest[found.size()];
				found.copyInto(this.providers);
			}
		}
	}

	/**
	 * The send time is stored under `lock` before the task is queued; the task receives a new
	 * reporter that holds this one as its fallback.
	 */
	private void sendLocation(Coordinate location, String source,
		int accuracy, boolean manual, boolean immediate,
		boolean showStatus)
	{
		long reportDeadline = System.currentTimeMillis();
		synchronized (this.lock)
		{
			this.reportDeadline = reportDeadline;
		}
		AuthResult authResult = new AuthResult(location, source,
			accuracy, manual, immediate, showStatus, this,
			this.canvas, new LocationReporter(this));
		MapTileManager.getInstance().submit(authResult);
	}

	/**
	 * The location is copied under `locationLock` and sent outside it. The manual flag passed to
	 * `sendLocation` is always false, because this branch requires privacy setting 0. Otherwise
	 * the time is stamped and a `ReportTask` is queued instead.
	 */
	public void requestLocation(boolean immediate, boolean showStatus)
	{
		String source;
		Coordinate location;
		int type;
		synchronized (this.locationLock)
		{
			if (this.currentLocation == null)
			{
				return;
			}
			location = this.currentLocation;
			source = this.primaryUrl;
			type = this.sourceType;
		}
		if ((this.reportingEnabled) && (this.privacySetting == 0))
		{
			sendLocation(location, source, type, isSharingOn(),
				immediate, showStatus);
		} else
		{
			synchronized (this.lock)
			{
				this.reportDeadline = System.currentTimeMillis();
				MapTileManager.getInstance().submit(
					new ReportTask(this, this.canvas, false));
			}
		}
	}

	/**
	 * The listener count is read once, without locking `listeners`.
	 */
	public void notifyListeners(int status, LocationReporter reporter)
	{
		int count = this.listeners.size();
		for (int i = 0; i < count; i++)
			((LocationListener)this.listeners.elementAt(i)).notifyListeners(
				status, reporter);
	}

	/**
	 * Forwards only when the update comes from the current best provider, or when no provider
	 * qualifies.
	 */
	public void notifyListenersIfCurrent(int status, LocationRequest locationRequest)
	{
		LocationRequest best = findBestProvider();
		if ((best == null) || (best == locationRequest))
		{
			synchronized (this.listeners)
			{
				for (int i = 0; i < this.listeners.size(); i++)
				{
					((LocationListener)this.listeners.elementAt(i))
						.notifyListeners(status, this);
				}
			}
		}
	}

	public void notifyLocationChanged(Coordinate location, LocationRequest locationRequest)
	{
		if (findBestProvider() == locationRequest)
			synchronized (this.listeners)
			{
				for (int i = 0; i < this.listeners.size(); i++)
					((LocationListener)this.listeners.elementAt(i))
						.onLocationUpdate(location, this);
			}
	}

	/**
	 * Listeners are told first; sharing then needs reporting enabled and setting 0. A report needs
	 * 60 s and the minimum interval since the last one, and a server interval of -1 blocks
	 * reports. The new fix must then have moved beyond the radius (clamped to at least 50), or the
	 * maximum interval must have passed. For example, radius 30 becomes 50, so `distance` must
	 * exceed 2500.
	 */
	public void onLocationUpdate(Coordinate location,
		LocationReporter reporter)
	{
		int count = this.listeners.size();
		for (int i = 0; i < count; i++)
			((LocationListener)this.listeners.elementAt(i))
				.onLocationUpdate(location, reporter);
		if ((this.reportingEnabled) && (this.privacySetting == 0))
		{
			long time = System.currentTimeMillis();
			synchronized (this.locationLock)
			{
				this.currentLocation = reporter.getCurrentLocation();
				this.primaryUrl = reporter.getCurrentSource();
				this.sourceType = reporter.getCurrentAge();
			}
			if (time - this.expiryTime < 60000L)
				return;
			long minInterval = AuthManager.getReportInterval(true);
			long maxInterval = AuthManager.getReportInterval(false);
			if ((minInterval == -1L) || (maxInterval == -1L))
				return;
			if (time - this.expiryTime < minInterval)
				return;
			Coordinate newLocation = reporter.getCurrentLocation();
			long radius = reporter.getCurrentAge();
			Coordinate lastLocation = this.lastReportedLocation;
			boolean moved = false;
			if ((lastLocation != null) && (newLocation != null)
				&& (radius >= 0L) && (radius != 99999L))
			{
				if (radius < 50L)
					radius = 50L;
				moved = lastLocation.distance(newLocation) > radius
					* radius;
			}
			if ((!moved) && (time - this.expiryTime < maxInterval))
				return;
			this.expiryTime = time;
			this.lastReportedLocation = reporter.getCurrentLocation();
			sendLocation(reporter.getCurrentLocation(), reporter.getCurrentSource(), reporter
				.getCurrentAge(), false, true, false);
		}
	}

	/**
	 * Each entry carries a name in field 2, data in field 6 and a status in field 3, where any
	 * status other than 200 counts as failed. The first entry goes to the cache, with null data on
	 * failure. On a page with type 1, a first entry whose content type contains html is parsed and
	 * scrolled to the anchor or to position 2. Other successful entries become page variables: CSS
	 * as a UTF-8 string, images decoded, anything else as raw bytes. Entries without a content
	 * type are skipped.
	 */
	public boolean readResponse(DataInput input)
		throws IOException
	{
		WireMessage response = Place.readMessage(Protocol.responseType,
			input);
		int count = response.getCount(1);
		for (int i = 0; i < count; i++)
		{
			WireMessage entry = response.getMessageAt(1, i);
			String name = entry.getString(2);
			byte[] data = entry.getBytes(6);
			boolean failed = entry.getInt(3) != 200;

			byte[] cachedData;
			if (i == 0)
				if (this.responseCache != null)
				{
					HelpListener responseCache = this.responseCache;
					String primaryUrl = this.primaryUrl;
					cachedData = data;
					if (failed)
						cachedData = null;
					responseCache.onFetchComplete(primaryUrl, cachedData);
				}
			if (this.htmlPage != null)
			{
				String contentType = entry.getString(7);
				if (contentType != null)
				{
					contentType = contentType.toLowerCase();
					if ((this.sourceType == 1) && (i == 0)
						&& (contentType.indexOf("html") != -1))
					{
						this.htmlPage.parseDocument(
							new ByteArrayInputStream(data), "UTF-8");
						if (this.targetUrl == null)
							this.htmlPage.scrollPane.scrollToPosition(2);
						else
							this.htmlPage.scrollToAnchor(this.targetUrl);
					} else if (!failed)
					{
						if (!contentType.equals("text/css"))
						{
							if (contentType.startsWith("image/"))
								this.htmlPage.setVariable(name,
									instance.authSettings.decodeImage(data, 0, data.length));
							else
								this.htmlPage.setVariable(name, data);
						} else
						{
							this.htmlPage.setVariable(name, new String(data, "UTF-8"));
						}
					}
				}
			}
		}
		return true;
	}

	public synchronized int writeVerified(byte[] data, String name)
		throws ErrorCodeException
	{

		// Replaces the store with a single record, where null data is stored as an empty record,
		// and returns the store size. A record-store failure is not thrown; it leaves -1 and
		// deletes the partial store. Only `delete` can throw.
		int size = -1;
		try
		{
			if (data == null)
				data = new byte[0];
			delete(name);
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				rs.addRecord(data, 0, data.length);
				size = rs.getSize();
				rs.closeRecordStore();
				if (size < 0)
				{
					exists(name);
				}
			} finally
			{
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e)
		{
			if (size < 0)
			{
				exists(name);
			}
		}
		return size;
	}

	public int getId(String name)
	{
		// Returns the size of record 1, or -1 when the store is empty or unreadable; such a store
		// is also deleted. A missing store returns -1 and nothing is deleted.
		int size = -1;
		int found = 1;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				int recordSize;
				if (rs.getNumRecords() > 0)
					recordSize = rs.getRecordSize(1);
				else
					recordSize = -1;
				size = recordSize;
			} finally
			{
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e)
		{
			found = 0;
		} catch (RecordStoreException e)
		{
			size = -1;
			EventLogger.logFatalError(name, e);
		}
		if ((size == -1) && (found != 0))
			exists(name);
		return size;
	}

	public synchronized byte[] readRaw(String name)
	{
		// Returns record 1, or null when the store is missing or unreadable; an unreadable store
		// is deleted.
		byte[] data = null;
		int found = 1;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				data = rs.getRecord(1);
			} finally
			{
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e)
		{
			found = 0;
		} catch (RecordStoreException e)
		{
			data = null;
			EventLogger.logFatalError(name, e);
		}
		if ((data == null) && (found != 0))
			exists(name);
		return data;
	}

    /**
     * These interface methods forward to the earlier implementations with the same behaviour.
     */
    public int getTypeId() {
        return getKind();
    }

    public boolean isEnabled() {
        return isReady();
    }

    public boolean isExclusive() {
        return isAvailable();
    }

    public boolean isPersistent() {
        return hasFix();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeRequest(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }

    // As the location service the server's sharing commands (type 52 replies) drive, the reporter
    // acts on its privacy setting: off, a report of the given location, hidden.

    public void setEnabled(boolean enabled) {
        setPrivacyOff(enabled);
    }

    public void requestLocation(Coordinate location, Long accuracy, boolean showStatus) {
        setManualLocation(location, accuracy, showStatus);
    }

    public void setActive(boolean active) {
        setPrivacyDenied(active);
    }

    // As a screen listener of the sharing session (the reporter made with the map screen) it
    // starts its report worker once the sharing terms are accepted while signed in, and stops it
    // when the session ends; a reporter with providers (the location one) starts or stops them.

    public void startChildren() {
        if (this.providers != null)
            resumeReporting();
        else
            notifyStateChanged();
    }

    public void stopChildren() {
        if (this.providers != null)
            pauseReporting();
        else
            restoreSettings();
    }

    public void activate() {
        if (this.providers != null)
            resumeReporting();
        else
            restorePrivacy();
    }

    /**
     * On a reporter with no providers, clearing `reportingEnabled` stops `requestLocation` and
     * `onLocationUpdate` from sending until `restorePrivacy` or `restoreSettings` sets it again.
     */
    public synchronized void suspendChildren() {
        if (this.providers != null) {
            pauseReporting();
        } else {
            this.reportingEnabled = false;
            notifyStateChanged();
        }
    }

    public void resumeChildren() {
        if (this.providers != null)
            resumeReporting();
    }
}
