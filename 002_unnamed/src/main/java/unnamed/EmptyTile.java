package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared helper object of several small roles, each with its own constructor: the build and
 * feature configuration (the default instance, see getInstance), the startup watcher
 * (constructor taking the Engine), the preferences store (constructor taking an AppConfig), the
 * string table (forLocale), the Sony Ericsson cell-id reader, the image factory, a search
 * address (kind, point, query), a placemark's extended-data entry, and the static record codecs
 * for points, areas and waypoints.
 */
public class EmptyTile implements CellInfoSource, Pausable, LifecycleListener, RouteData {

	// ---------------------------------------------------------------- feature configuration

	/** The instance the static feature queries answer from. */
	private static EmptyTile defaultInstance;

	private boolean testBuild;
	/** China mode: shifted coordinates, no satellite or traffic. */
	private boolean shiftedCoordinates;
	private boolean noSatellite;
	private boolean noTraffic;
	/** Center and zoom the map starts at when nothing is saved. */
	private Item defaultCenter;
	private ZoomLevel defaultZoom;
	/** Location report intervals in ms: at least this apart, and at most reportMaxInterval. */
	private long reportInterval;
	private long reportMaxInterval;
	private boolean startupComplete;
	/** Test builds send the event log at once when a route failed, so the failure is seen. */
	public boolean autoUpload;

	/**
	 * The build configuration: test build, China mode (shifted coordinates), no satellite view,
	 * no traffic.
	 */
	public EmptyTile(boolean testBuild, boolean shiftedCoordinates, boolean noSatellite,
			boolean noTraffic) {
		this.testBuild = testBuild;
		this.autoUpload = testBuild;
		this.shiftedCoordinates = shiftedCoordinates;
		this.noSatellite = noSatellite || shiftedCoordinates;
		this.noTraffic = noTraffic || shiftedCoordinates;
		this.defaultCenter = new Item(0, 0);
		this.defaultZoom = ZoomLevel.of(2);
		this.reportInterval = 300000L;
		this.reportMaxInterval = 1800000L;
		if (shiftedCoordinates) {
			AppConfig config = AppConfig.getInstance();
			this.shiftLat = config.getIntProperty("ShiftLat", 0);
			this.shiftLon = config.getIntProperty("ShiftLon", 0);
		}
	}

	public static void setDefault(EmptyTile config) {
		defaultInstance = config;
	}

	public static EmptyTile getInstance() {
		return defaultInstance;
	}

	public static EmptyTile current() {
		return defaultInstance;
	}

	public static EmptyTile getConfig() {
		return defaultInstance;
	}

	public boolean isTestBuild() {
		return testBuild;
	}

	public static boolean hasDrivingDirections() {
		return !defaultInstance.shiftedCoordinates;
	}

	public static boolean hasSatellite() {
		return !defaultInstance.noSatellite;
	}

	/**
	 * Whether the map has satellite tiles to switch to: China-mode maps need the coordinate shift
	 * (JAD ShiftLat/ShiftLon) to line them up. Whether the build offers satellite at all is the
	 * feature flag hasSatellite, checked by AppConfig.canLoadSatellite.
	 */
	public static boolean satelliteAvailable() {
		return !defaultInstance.shiftedCoordinates || defaultInstance.shiftLat != 0
				|| defaultInstance.shiftLon != 0;
	}

	public static boolean hasTraffic() {
		return !defaultInstance.noTraffic;
	}

	public static boolean trafficAvailable() {
		return hasTraffic();
	}

	public static boolean usesShiftedCoordinates() {
		return defaultInstance.shiftedCoordinates;
	}

	/** Copy and paste of places needs a sign-in service, which only full builds have. */
	public static boolean supportsClipboard() {
		return !defaultInstance.shiftedCoordinates;
	}

	/** The satellite / map view switch is offered when the build has satellite tiles. */
	public static boolean supportsFind() {
		return hasSatellite();
	}

	/** Whether the handset has the JSR-179 location API. */
	public boolean hasLocationApi() {
		try {
			Class.forName("javax.microedition.location.LocationProvider");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (Error e) {
			return false;
		}
	}

	/** The server URL, from the app property ServerURL. */
	public String getServerAddress() {
		return AppConfig.getInstance().getAppProperty("ServerURL");
	}

	public String getBaseUrl() {
		return getServerAddress();
	}

	/** The name of the carrier location service to use, from the app property LocationService. */
	public String getUserSettings() {
		return AppConfig.getInstance().getAppProperty("LocationService");
	}

	/** The map center when no map state was saved. */
	public static Item getViewWidth() {
		return defaultInstance.defaultCenter;
	}

	/** The zoom level when no map state was saved. */
	public static ZoomLevel getViewHeight() {
		return defaultInstance.defaultZoom;
	}

	/** The minimum (timeInterval) or maximum time between location reports; -1 turns them off. */
	public static long getReportInterval(boolean timeInterval) {
		if (defaultInstance.shiftedCoordinates) {
			return -1L;
		}
		return timeInterval ? defaultInstance.reportInterval : defaultInstance.reportMaxInterval;
	}

	public boolean hasFooterImage() {
		return getFooterImage() != null;
	}

	/** The optional footer of the splash screen, the resource named by app property SplashFooter. */
	public ImageWrapper getFooterImage() {
		String name = AppConfig.getInstance().getAppProperty("SplashFooter");
		if (name == null) {
			return null;
		}
		try {
			return new ImageWrapper(Image.createImage(name));
		} catch (IOException e) {
			return null;
		}
	}

	/** True while the stores are still in RMS although a JSR-75 directory could take them. */
	public boolean needsMigration() {
		return Registry.getString("Jsr75Directory") == null
				&& System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public void migrate() {
		AppConfig.getInstance().initJsr75Storage();
	}

	/** Called once the first screen is up: sends the events logged during startup. */
	public void onStartupComplete() {
		startupComplete = true;
		EventLog.uploadEvents(false, null);
	}

	public boolean isStartupComplete() {
		return startupComplete;
	}

	// ---------------------------------------------------------------- history

	/** The memory of recent searches and places. */
	public static EmptyTile history() {
		return defaultInstance;
	}

	/** Remembers a search text in the query memory. */
	public void addQuery(String query) {
		if (!TextUtil.isEmpty(query)) {
			RecentStringStore.get("queryMemory").add(query);
		}
	}

	/** Remembers a place in the location memory, saving it at once with save. */
	public void add(Waypoint place, boolean save) {
		if (place != null) {
			RecentItemStore memory = RecentItemStore.get("locationMemory");
			memory.add(place);
			if (save) {
				memory.save();
			}
		}
	}

	// ---------------------------------------------------------------- route line

	/** The route drawn as one line on the map. */
	private Directions route;
	/** Line width in pixels and color of the line (a route blue, as a transit ride's). */
	public int width = 3;
	public int color = -1476374273;
	/** Extra lines drawn with the route (one per leg), or null. */
	private Item[][] legGrid;

	/** One route drawn on the map as a single line through its nodes. */
	public EmptyTile(Directions route) {
		this.route = route;
	}

	public void setLegGrid(Item[][] grid) {
		legGrid = grid;
	}

	/** The points of the route's steps, where labels go. */
	public Item[] getRouteSteps() {
		return route.getLegNodes();
	}

	/** The line itself: all nodes of the current leg. */
	public Item[] getAltRoutes() {
		return route.getNodes();
	}

	/** Label color of a step: the start green, the end red, the others orange. */
	public int getStepAt(int index) {
		Item[] steps = getRouteSteps();
		if (index == 0) {
			return -16711936;
		}
		return (steps != null && index == steps.length - 1) ? -65536 : -16384;
	}

	public Item[][] getLegGrid() {
		return legGrid;
	}

	public int getLegCount() {
		return (route.legs == null) ? 0 : route.legs.length;
	}

	public int getSegmentCount() {
		return route.size();
	}

	public int getWidth() {
		return color;
	}

	/** Thickness grows with the zoom level, from 2 pixels up to twice the width. */
	public int measure(ZoomLevel zoom) {
		return Math.max(2, Math.min(width * 2, zoom.level - 9));
	}

	public int getOffset() {
		return color;
	}

	/** The line is drawn once the route has a polyline. */
	public boolean isFocusable() {
		return route.getItems().length > 0;
	}

	public boolean isVisible() {
		return route != null;
	}

	/** The route's serial with its leg, never 0 (a layer hashed 0 draws nothing); changes with the leg. */
	public int getHeight() {
		return route.getIndexId();
	}

	// ---------------------------------------------------------------- settings

	public static EmptyTile getSettings() {
		return defaultInstance;
	}

	public static EmptyTile settings() {
		return defaultInstance;
	}

	/** Test builds show extra diagnostic text and clear data left by older versions. */
	public boolean isEnabled() {
		return testBuild;
	}

	/** The app property ResetTerms asks once to show the terms again. */
	public boolean resetTermsRequested() {
		return "true".equals(AppConfig.getInstance().getAppProperty("ResetTerms"))
				&& AppConfig.getInstance().getStorage().read("TERMS_RESET_DONE") == null;
	}

	public void clearResetTerms() {
		AppConfig.getInstance().getStorage().write("TERMS_RESET_DONE", new byte[] { 1 });
	}

	/** A partner shown on the about screen: app properties PartnerName and PartnerLogo. */
	public boolean isAvailable() {
		return getTitle() != null || getImage() != null;
	}

	public String getTitle() {
		return AppConfig.getInstance().getAppProperty("PartnerName");
	}

	public ImageWrapper getImage() {
		String name = AppConfig.getInstance().getAppProperty("PartnerLogo");
		if (name == null) {
			return null;
		}
		try {
			return new ImageWrapper(Image.createImage(name));
		} catch (IOException e) {
			return null;
		}
	}

	/** The visible map as a record: center 1, width 2, height 3, zoom level 4. */
	public static DataRecord describeView(Item center, int width, int height, int zoom) {
		DataRecord record = new DataRecord(null);
		record.setRecord(1, encodeItem(center));
		record.setInt(2, width);
		record.setInt(3, height);
		record.setInt(4, zoom);
		return record;
	}

	// ---------------------------------------------------------------- China coordinate shift

	/** Offset in microdegrees between the shifted (China) and the true coordinates. */
	private int shiftLat;
	private int shiftLon;

	public static EmptyTile coordinateShifter() {
		return defaultInstance;
	}

	/** True coordinates to the shifted ones the China map tiles use. */
	public Item shift(Item point) {
		return new Item(point.latitude + shiftLat, point.longitude + shiftLon);
	}

	public Item unshift(Item point) {
		return new Item(point.latitude - shiftLat, point.longitude - shiftLon);
	}

	// ---------------------------------------------------------------- snapping to the route

	/** Meters added to the shown accuracy when the snapped position is off the road. */
	public static int correction = 50;
	private Item[] snapNodes;
	private boolean snapEnabled;

	public static EmptyTile getSnapper() {
		return defaultInstance;
	}

	public static boolean isSnapEnabled() {
		return defaultInstance.snapEnabled && defaultInstance.snapNodes != null;
	}

	/** Snaps positions to the nodes of a route; null turns snapping off. */
	public void setSnapRoute(Item[] nodes) {
		snapNodes = nodes;
		snapEnabled = nodes != null && nodes.length > 0;
	}

	/** The route node closest to the point, or the point itself without a route. */
	public Item snap(Item point) {
		if (snapNodes == null || point == null) {
			return point;
		}
		Item best = point;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < snapNodes.length; i++) {
			long d = snapNodes[i].distanceSquared(point);
			if (d < bestDistance) {
				bestDistance = d;
				best = snapNodes[i];
			}
		}
		return best;
	}

	/** True when the point lies within correction meters of the route. */
	public boolean isOnRoad(Item point) {
		Item snapped = snap(point);
		return snapped != null && point != null && snapped.distanceTo(point) <= correction;
	}

	// ---------------------------------------------------------------- street-level preview log

	public static void onAlternateSizeChanged(boolean enabled) {
		EventLog.appendEvent((short) 40, "s", enabled ? "1" : "0");
	}

	public static void onLabelRequested(boolean forward, int count) {
		EventLog.appendEvent((short) 40, forward ? "n" : "p", String.valueOf(count));
	}

	/** Logs the page counts of a street-level session (event 40, "p"). */
	public static void dumpPages(PageInfo first, PageInfo second, PageInfo third, PageInfo fourth,
			PageInfo fifth, PageInfo sixth) {
		long now = System.currentTimeMillis();
		EventLog.appendEvent((short) 40, "p", EventLog.joinFields(new String[] { first.summary(now),
				second.summary(now), third.summary(now), fourth.summary(now), fifth.summary(now),
				sixth.summary(now) }));
	}

	/** A street-level walk along a route starts: it does not come from a place (see MathUtil.trackType). */
	public static void reset() {
		MathUtil.current().stopTracking();
	}

	public static void onPreviewCancelled() {
		EventLog.appendEvent((short) 40, "c", "");
	}

	// ---------------------------------------------------------------- lifecycle

	/** Hears the app's lifecycle through the menu navigation. */
	public static LifecycleListener sharedListener() {
		return defaultInstance;
	}

	public void onStart() {
		shown = true;
	}

	public void onResume() {
		shown = true;
	}

	/** Going to the background: the events logged so far are sent. */
	public void onStop() {
		shown = false;
		flushPending();
	}

	public void onDestroy() {
		shown = false;
		flushPending();
	}

	// ---------------------------------------------------------------- accounts

	/**
	 * Signs in in the background: posts the account type, user, password, service and the
	 * CAPTCHA token and answer (when given) as a form to "/accounts/ClientLogin" on the server.
	 * A reply line "Auth=<token>" stores the token as the account; the session is then told that
	 * the sign-in ended (it publishes the account as the dispatcher parameter Auth).
	 */
	public static void clientLogin(final String user, final String password, final String service,
			final String account, final AuthSession session, final String accountType,
			final String captchaAnswer, final String captchaToken) {
		new Thread(new Runnable() {
			public void run() {
				String token = null;
				try {
					StringBuffer form = new StringBuffer();
					form.append("accountType=").append(Checker.encodeUrl(accountType));
					form.append("&Email=").append(Checker.encodeUrl(user));
					form.append("&Passwd=").append(Checker.encodeUrl(password));
					form.append("&service=").append(Checker.encodeUrl(service));
					if (captchaToken != null) {
						form.append("&captchatoken=").append(Checker.encodeUrl(captchaToken));
					}
					if (captchaAnswer != null) {
						form.append("&captcha=").append(Checker.encodeUrl(captchaAnswer));
					}
					token = postLogin(form.toString().getBytes());
				} catch (IOException e) {
					EventLog.logError("AUTH", e);
				}
				if (token != null) {
					AppConfig.getInstance().getStorage().write("ACCOUNT_" + account, token.getBytes());
				}
				session.onReady();
			}
		}).start();
	}

	private static String postLogin(byte[] body) throws IOException {
		String base = defaultInstance.getServerAddress();
		int path = base.indexOf('/', base.indexOf("//") + 2);
		String url = ((path < 0) ? base : base.substring(0, path)) + "/accounts/ClientLogin";
		CellLocationRequest connection = AppConfig.getInstance().getRequestFactory().configure(url, true);
		try {
			connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
			connection.setHeader("Content-Length", String.valueOf(body.length));
			DataOutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			String reply = new String(Checker.readAllBytes(connection.openInputStream()));
			// A refused sign-in may ask for a CAPTCHA: its token is kept for the next sign-in
			// form, and a sign-in that needs none clears it.
			pendingCaptcha = replyField(reply, "CaptchaToken=");
			return (status == 200) ? replyField(reply, "Auth=") : null;
		} finally {
			connection.close();
		}
	}

	/** The value of the reply line "name=value", or null when the reply has no such line. */
	private static String replyField(String reply, String name) {
		int start = reply.indexOf(name);
		if (start < 0) {
			return null;
		}
		int end = reply.indexOf('\n', start);
		return reply.substring(start + name.length(), (end < 0) ? reply.length() : end).trim();
	}

	/** The CAPTCHA token the server asked for at the last failed sign-in; null when none. */
	public static String pendingCaptcha;

	/** Hands waiter the CAPTCHA to show with the sign-in form: loaded when one is pending, none otherwise. */
	public static void submit(CaptchaWaiter waiter) {
		if (pendingCaptcha != null) {
			new CaptchaLoader(pendingCaptcha).addWaiter(waiter);
		} else {
			waiter.deliver(null, null);
		}
	}

	/** The stored token of the account, or null when not signed in. */
	public static String storedToken(String account) {
		byte[] token = AppConfig.getInstance().getStorage().read("ACCOUNT_" + account);
		return (token == null) ? null : new String(token);
	}

	/** Signs out: forgets the stored local account. */
	public static void signOut() {
		AppConfig.getInstance().getStorage().write("ACCOUNT_local", null);
	}

	// ---------------------------------------------------------------- startup watcher

	/** The default that was in place when this watcher was made. */
	public EmptyTile previousDefault;
	/** Set when something (a link opened at startup) already showed the first content. */
	public boolean handled;
	private Engine engine;

	/**
	 * Watches startup, or opens links for the engine. The configuration is copied from the
	 * current default. Made while the engine is still starting, it stands in as the default until
	 * startup restores previousDefault, so a link opened meanwhile marks it handled.
	 */
	public EmptyTile(Engine engine) {
		this.engine = engine;
		this.previousDefault = defaultInstance;
		if (!engine.isReady()) {
			defaultInstance = this;
		}
		if (previousDefault != null) {
			testBuild = previousDefault.testBuild;
			shiftedCoordinates = previousDefault.shiftedCoordinates;
			noSatellite = previousDefault.noSatellite;
			noTraffic = previousDefault.noTraffic;
			defaultCenter = previousDefault.defaultCenter;
			defaultZoom = previousDefault.defaultZoom;
			reportInterval = previousDefault.reportInterval;
			reportMaxInterval = previousDefault.reportMaxInterval;
			shiftLat = previousDefault.shiftLat;
			shiftLon = previousDefault.shiftLon;
		}
	}

	/** Links to pages on the server are opened inside the app. */
	public static boolean canOpen(String url) {
		String base = defaultInstance.getBaseUrl();
		return url != null && base != null && url.startsWith(base);
	}

	/**
	 * Opens a server page in the app, as a "gmm:" page link. Marks startup as handled, so the
	 * default screen is not shown over it.
	 */
	public void open(String url, boolean fromStartup) {
		engine.navigate("gmm" + url.substring(url.indexOf(':')));
		handled = true;
		if (defaultInstance != null) {
			defaultInstance.handled = true;
		}
	}

	// ---------------------------------------------------------------- preferences store

	private AppConfig owner;
	private Hashtable preferences;

	/** The key/value preferences, kept together in the RMS store "Preferences" of the owner. */
	public EmptyTile(AppConfig owner) {
		this.owner = owner;
	}

	private Hashtable preferences() {
		if (preferences == null) {
			preferences = new Hashtable();
			byte[] data = owner.readFile("Preferences");
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						String key = in.readUTF();
						byte[] value = new byte[in.readInt()];
						in.readFully(value);
						preferences.put(key, value);
					}
				} catch (IOException e) {
					EventLog.recordError("PREFS", e);
				}
			}
		}
		return preferences;
	}

	public synchronized byte[] read(String key) {
		return (byte[]) preferences().get(key);
	}

	/** Stores (or with null removes) a value and saves all preferences. */
	public synchronized boolean write(String key, byte[] value) {
		Hashtable table = preferences();
		if (value == null) {
			table.remove(key);
		} else {
			table.put(key, value);
		}
		return save();
	}

	/** Writes all preferences to the RMS store; false when that fails. */
	public synchronized boolean save() {
		Hashtable table = preferences();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(table.size());
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				String k = (String) keys.nextElement();
				byte[] v = (byte[]) table.get(k);
				out.writeUTF(k);
				out.writeInt(v.length);
				out.write(v);
			}
		} catch (IOException e) {
			return false;
		}
		return owner.writeFile(bytes.toByteArray(), "Preferences") >= 0;
	}

	/** Drops all preferences. */
	public synchronized void remove() {
		preferences = new Hashtable();
		owner.deleteFile("Preferences");
	}

	// ---------------------------------------------------------------- string table

	/** The locale of the string table. */
	public String text;
	private String[] strings;

	private EmptyTile(String locale, String[] strings) {
		this.text = locale;
		this.strings = strings;
	}

	/**
	 * Loads the string table of the locale from the resource "/strings_<locale>.dat" (falling
	 * back to the language, then to "en"): a short count, then that many UTF strings.
	 */
	public static EmptyTile forLocale(String locale) {
		if (locale == null || locale.length() == 0) {
			locale = System.getProperty("microedition.locale");
		}
		if (locale == null) {
			locale = "en";
		}
		String[] candidates = { locale.replace('-', '_'),
				locale.length() > 2 ? locale.substring(0, 2) : locale, "en" };
		for (int i = 0; i < candidates.length; i++) {
			String[] table = loadStrings("/strings_" + candidates[i] + ".dat");
			if (table != null) {
				return new EmptyTile(candidates[i], table);
			}
		}
		return new EmptyTile(locale, new String[0]);
	}

	private static String[] loadStrings(String name) {
		InputStream stream = EmptyTile.class.getResourceAsStream(name);
		if (stream == null) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(stream);
			String[] table = new String[in.readUnsignedShort()];
			for (int i = 0; i < table.length; i++) {
				table[i] = in.readUTF();
			}
			return table;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/** The string with the id; an id outside the table gives an empty string. */
	public String getString(int id) {
		return (id >= 0 && id < strings.length) ? strings[id] : "";
	}

	// ---------------------------------------------------------------- flag sets

	private boolean[] flags;

	/** The Sony Ericsson cell-id reader; the flags are kept as given. */
	public EmptyTile(boolean f0, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
			boolean f6, boolean f7, boolean f8, boolean f9, boolean f10, boolean f11) {
		flags = new boolean[] { f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11 };
	}

	/** A placeholder of a component group; the flags are kept as given. */
	public EmptyTile(boolean f0, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
			boolean f6, boolean f7, boolean f8, boolean f9, boolean f10, boolean f11, boolean f12) {
		flags = new boolean[] { f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12 };
	}

	/** The image factory; the flags are kept as given. */
	public EmptyTile(boolean f0, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
			boolean f6, boolean f7, boolean f8, boolean f9, boolean f10, boolean f11, boolean f12,
			boolean f13, boolean f14, boolean f15) {
		flags = new boolean[] { f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14,
				f15 };
	}

	public boolean getFlag(int index) {
		return flags != null && index < flags.length && flags[index];
	}

	// ---------------------------------------------------------------- Sony Ericsson cell id

	/** Reads the serving cell from the Sony Ericsson system properties (cell id and LAC in hex). */
	public CellInfo getCellInfo() {
		int cellId = parseProperty("com.sonyericsson.net.cellid", 16);
		if (cellId == -1) {
			CellInfo.disable();
			return CellInfo.getEmpty();
		}
		int lac = parseProperty("com.sonyericsson.net.lac", 16);
		int mcc = parseProperty("com.sonyericsson.net.cmcc", 10);
		int mnc = parseProperty("com.sonyericsson.net.cmnc", 10);
		return CellInfo.create(null, -1, cellId, lac, -1, mcc, mnc, -1, -1, -1);
	}

	private static int parseProperty(String name, int radix) {
		String value = System.getProperty(name);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim(), radix);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- view angles

	/** The direction this entry faces, in 1/65536 of a full turn. */
	public int angle;

	/** The smaller distance between two directions given in 1/65536 of a turn. */
	public static int angleDistance(int a, int b) {
		int d = (a - b) & 0xFFFF;
		return Math.min(d, 0x10000 - d);
	}

	// ---------------------------------------------------------------- no flash cache

	private boolean shown;

	/** Stands in for the tile flash cache when it has no space: only tracks visibility. */
	public EmptyTile() {
		shown = true;
	}

	public void onHide() {
		shown = false;
	}

	public void onShow() {
		shown = true;
	}

	public boolean isShown() {
		return shown;
	}

	// ---------------------------------------------------------------- image factory

	public ImageWrapper createImage(int width, int height) {
		return new ImageWrapper(Image.createImage(width, height));
	}

	public ImageWrapper loadImage(String name) throws IOException {
		return new ImageWrapper(Image.createImage(name));
	}

	public ImageWrapper decodeImage(byte[] data, int offset, int length) {
		return new ImageWrapper(Image.createImage(data, offset, length));
	}

	public ImageWrapper decode(byte[] data, int offset, int length) {
		return decodeImage(data, offset, length);
	}

	/** Decodes an image and scales it down to fit a size x size square, keeping its shape. */
	public ImageWrapper decode(byte[] data, int size) {
		ImageWrapper image = decodeImage(data, 0, data.length);
		int w = image.getImageWidth();
		int h = image.getImageHeight();
		if (w <= size && h <= size) {
			return image;
		}
		int scaledW = (w >= h) ? size : Math.max(1, w * size / h);
		int scaledH = (h >= w) ? size : Math.max(1, h * size / w);
		return image.scale(scaledW, scaledH);
	}

	public ImageWrapper createBlankImage(int width, int height) {
		return createImage(width, height);
	}

	public ImageWrapper createRgbImage(int[] rgb, int width, int height, boolean alpha) {
		return new ImageWrapper(Image.createRGBImage(rgb, width, height, alpha));
	}

	/** Turns a "CJPG" tile into plain JPEG data by dropping the 4-byte signature. */
	public static byte[] unpack(byte[] data) {
		if (data.length < 4) {
			throw new IllegalArgumentException("Short CJPG");
		}
		byte[] jpeg = new byte[data.length - 4];
		System.arraycopy(data, 4, jpeg, 0, jpeg.length);
		return jpeg;
	}

	// ---------------------------------------------------------------- search address

	/** What the address names: its kind, its point (when known) and the query text. */
	public int kind;
	public Item point;
	public String query;

	public EmptyTile(int kind, boolean resolved) {
		this.kind = kind;
		this.handled = resolved;
	}

	// ---------------------------------------------------------------- extended data entry

	public String key;
	public String value;
	public Hashtable attributes;
	public String[] order;

	/** One extended-data entry of a placemark: key, value and attributes in their order. */
	public EmptyTile(String key, String value, Hashtable attributes, String[] order) {
		this.key = key;
		this.value = value;
		this.attributes = attributes;
		this.order = order;
	}

	/** key 1, value 2, then attribute names 3 and values 4 in order. */
	public DataRecord toRecord() {
		DataRecord record = new DataRecord(null);
		record.setString(1, key);
		if (value != null) {
			record.setString(2, value);
		}
		if (order != null) {
			for (int i = 0; i < order.length; i++) {
				record.putString(3, order[i]);
				record.putString(4, (String) attributes.get(order[i]));
			}
		}
		return record;
	}

	public static EmptyTile fromRecord(DataRecord record) {
		int count = record.count(3);
		String[] names = new String[count];
		Hashtable table = new Hashtable();
		for (int i = 0; i < count; i++) {
			names[i] = record.getStringAt(3, i);
			String v = record.getStringAt(4, i);
			if (v != null) {
				table.put(names[i], v);
			}
		}
		return new EmptyTile(record.getString(1), record.getString(2), table, names);
	}

	// ---------------------------------------------------------------- record codecs

	/** A point as a record: latitude 1 and longitude 2 in microdegrees. */
	public static DataRecord encodeItem(Item item) {
		DataRecord record = new DataRecord(null);
		record.setInt(1, item.latitude);
		record.setInt(2, item.longitude);
		return record;
	}

	public static Item decodeItem(DataRecord record) {
		return new Item(record.getInt(1), record.getInt(2));
	}

	/** The point of a point geometry (1 type, 2 the point); null without one. */
	public static Item pointFromRecord(DataRecord record) {
		DataRecord point = (record == null) ? null : record.getRecord(2);
		return (point == null) ? null : decodeItem(point);
	}

	/** An area as a record: its center point, as encodeItem writes it. */
	public static DataRecord encodeArea(Item item) {
		return encodeItem(item);
	}

	public static Item decodeArea(DataRecord record) {
		return new Item(record.getInt(1), record.getInt(2), 4);
	}

	/** A grid is stored by its center point too. */
	public static Item decodeGrid(DataRecord record) {
		return new Item(record.getInt(1), record.getInt(2), 5);
	}

	/** An area written as its center point. */
	public static Item readArea(DataInput in) throws IOException {
		Item center = Item.read(in);
		return new Item(center.latitude, center.longitude, 4);
	}

	/**
	 * A waypoint as a place record: 1 the query, 2 its point as a point geometry (1 type 1, 2 the
	 * point), 3 the fingerprint; Waypoint.fromProtos and fromProtosWithNames read it back.
	 */
	public static DataRecord encodeWaypoint(Waypoint waypoint) {
		DataRecord record = new DataRecord(MessageKind.WAYPOINT_TYPE);
		if (waypoint.query != null) {
			record.setString(1, waypoint.query);
		}
		if (waypoint.coordinates != null) {
			DataRecord geometry = new DataRecord(MessageKind.TYPE_GEOMETRY);
			geometry.setInt(1, 1);
			geometry.setRecord(2, encodeItem(waypoint.coordinates));
			record.setRecord(2, geometry);
		}
		if (waypoint.fingerprint != null) {
			record.setString(3, waypoint.fingerprint);
		}
		return record;
	}

	public static DataRecord waypointRecord(Waypoint waypoint) {
		return encodeWaypoint(waypoint);
	}

	/** A route node as a point record. */
	public static DataRecord nodeRecord(Item node) {
		return encodeItem(node);
	}

	/** A route node as 8 bytes: latitude and longitude. */
	public static byte[] nodeBlob(Item node) {
		try {
			return Route.pointsToBytes(new Item[] { node });
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	// ---------------------------------------------------------------- event log helpers

	/** Sends the events logged so far. */
	public static void flushPending() {
		EventLog.uploadEvents(false, null);
	}

	/** Logs a user action (event 16). */
	public static void logAction(String action) {
		EventLog.appendEvent((short) 16, action, "");
	}

	/** Logs a step of a street-level preview session (event 40) with its depth. */
	public static void log(int depth, String step) {
		EventLog.appendEvent((short) 40, step, String.valueOf(depth));
	}

	// ---------------------------------------------------------------- small lists

	private Vector entries;

	/** A list of entries (a node's children, saved places) starting from the given entry. */
	public EmptyTile(Object first) {
		entries = new Vector();
		if (first != null) {
			entries.addElement(first);
		}
	}

	public int size() {
		return entries.size();
	}

	public int count() {
		return entries.size();
	}

	public Object get(int index) {
		return entries.elementAt(index);
	}

	public Object peek(int index) {
		return (index >= 0 && index < entries.size()) ? entries.elementAt(index) : null;
	}

	/** Inserts the entry; true when it was added. */
	public boolean insertAt(Object entry, int index) {
		if (entry == null || index < 0) {
			return false;
		}
		entries.insertElementAt(entry, Math.min(index, entries.size()));
		return true;
	}

	/** Removes the entry at index; false when there is none. */
	public boolean remove(int index) {
		if (index < 0 || index >= entries.size()) {
			return false;
		}
		entries.removeElementAt(index);
		return true;
	}

	/** Moves the entry at from to position to. */
	public boolean move(int from, int to) {
		if (from < 0 || from >= entries.size() || to < 0 || to >= entries.size()) {
			return false;
		}
		Object entry = entries.elementAt(from);
		entries.removeElementAt(from);
		entries.insertElementAt(entry, to);
		return true;
	}

	/** Gives the entry at index (a tree node) the label; false when there is no such node. */
	public boolean rename(String label, int index) {
		Object entry = peek(index);
		if (!(entry instanceof TreeNode)) {
			return false;
		}
		((TreeNode) entry).setLabel(label);
		return true;
	}

	/** Logs a use of the entry at index (action "v": opened) as event 9. */
	public void record(String action, int index) {
		EventLog.appendEvent((short) 9, action, String.valueOf(index));
	}

	// ---------------------------------------------------------------- route legs and their steps
	// A leg of a Directions route: its polyline, its totals and its steps. Each step is an
	// EmptyTile too, read from a child record of the leg.

	/** The polyline of the leg. */
	public Item[] nodes = new Item[0];
	/** The point of each step, in step order. */
	public Item[] legNodes = new Item[0];
	/** The leg's extra information record (fares, agencies); null when there is none. */
	public DataRecord info;
	/**
	 * The whole leg's metres and seconds, in the fields that the route's leg getters read them
	 * from: getLegDuration gives the metres and getLegDistance the seconds.
	 */
	public int duration;
	public int distance;
	public boolean toll;
	public boolean transit;
	/** Departure time of a transit leg as a timestamp record; null otherwise. */
	public DataRecord departure;
	/** One-line description of the leg ("via ..."); may be empty. */
	public String summary;
	public Item startNode;
	public Item endNode;
	/** False when the record had no polyline, so the leg cannot be shown. */
	public boolean valid;
	private Vector steps = new Vector();
	private Vector markedSteps = new Vector();
	private int currentStep = -1;
	private boolean legacy;
	/** Travel mode of the leg (2 transit) and its status (1 a toll or restricted road). */
	private int travelMode;
	private int status;

	// step fields
	private int stepType;
	private int stepManeuver;
	private String stepLabel;
	private String stepName;
	private String stepSummary;
	private String stepNote;
	private String stepDetail;
	private int stepDistance;
	private int stepDuration;
	private int stepAltTime;
	private int stepAltDuration;
	private String stepAltName;
	private int stepSecondaryDuration;
	private boolean stepNumbered;
	private Item stepPoint;
	private int stepNodeIndex;
	private long stepTime;
	private int stepTimeIndex;
	private int stepStopIndex;
	private VectorPath stepPlace;
	private String stepCategory;
	/**
	 * The step's record as the server sent it; field 17 holds the indexes of the route's link
	 * records (Directions.getBlob) that belong to the place of the step.
	 */
	public DataRecord data;

	/** A leg of route read from its record (see write for the fields). */
	public EmptyTile(Directions route, DataRecord record) {
		readLeg(record);
	}

	/** An empty leg of route; valid says whether it may be shown before data arrives. */
	public EmptyTile(Directions route, boolean valid) {
		this.valid = valid;
		this.summary = "";
	}

	/**
	 * A step read from its record: 1 kind, 2 instruction, 3 metres, 4 maneuver, 5 seconds,
	 * 6 second name, 7 note, 8 scheduled time (record), 10 the route stop it is at, 11 detail,
	 * 12 icon key, 13 place text, 14 whether it ends the route, 15 delay (seconds), 16 second
	 * duration, 17 indexes of the route's link records, 18 duration under the second name,
	 * 21 category. Its point is the polyline point at the step's offset (see readLeg).
	 */
	private EmptyTile(DataRecord record) {
		data = record;
		stepType = record.getInt(1);
		stepName = record.getText(2);
		stepLabel = stepName;
		stepDistance = record.getInt(3);
		stepManeuver = record.getInt(4);
		stepDuration = record.getInt(5);
		stepAltName = record.getText(6);
		stepNote = record.getText(7);
		stepStopIndex = record.hasField(10) ? record.getInt(10) : -1;
		stepDetail = record.getText(11);
		stepTime = record.hasField(12) ? record.getLong(12) : 0L;
		stepSummary = record.getText(13);
		stepNumbered = !record.getBool(14);
		stepAltTime = record.hasField(15) ? Math.max(0, record.getInt(15)) : 0;
		stepSecondaryDuration = record.getInt(16);
		stepAltDuration = record.getInt(18);
		stepCategory = record.getText(21);
		stepTimeIndex = -1;
	}

	/**
	 * The leg layout the server sends (and the other parts read): 1 metres, 2 seconds, 3 travel
	 * mode (2 transit), 4 departure and 5 arrival time (timestamp records), 6 summary, 7 the line
	 * (8 geometry: 3 a record whose 6 holds the points as a short count and int latitude, int
	 * longitude pairs; 9 the polyline offset of each step, two bytes each), 10 the steps, 11 status
	 * (1 a toll or restricted road). A leg without offsets is in the old format.
	 */
	private void readLeg(DataRecord record) {
		steps = new Vector();
		markedSteps = new Vector();
		currentStep = -1;
		duration = record.getInt(1);
		distance = record.getInt(2);
		travelMode = record.getInt(3);
		transit = travelMode == 2;
		info = record.findRecord(4);
		departure = record.findRecord(5);
		summary = record.hasField(6) ? record.getText(6) : "";
		DataRecord line = record.findRecord(7);
		DataRecord geometry = (line == null) ? null : line.findRecord(8);
		DataRecord polyline = (geometry == null) ? null : geometry.findRecord(3);
		nodes = decodePoints((polyline == null) ? null : polyline.getBytes(6));
		byte[] offsets = (line == null) ? null : line.getBytes(9);
		legacy = offsets == null;
		int stepCount = record.getCount(10);
		legNodes = new Item[stepCount];
		int timed = 0;
		for (int i = 0; i < stepCount; i++) {
			EmptyTile step = new EmptyTile(record.childAt(10, i));
			if (offsets != null && 2 * i + 1 < offsets.length) {
				step.stepNodeIndex = ((offsets[2 * i] & 0xff) << 8) | (offsets[2 * i + 1] & 0xff);
			}
			if (step.data.hasField(8)) {
				step.stepTimeIndex = timed++;
			}
			if (nodes.length > 0) {
				step.stepPoint = nodes[Math.max(0, Math.min(step.stepNodeIndex, nodes.length - 1))];
			}
			steps.addElement(step);
			legNodes[i] = step.stepPoint;
		}
		status = record.getInt(11);
		toll = status == 1;
		startNode = nodes.length > 0 ? nodes[0] : null;
		endNode = nodes.length > 0 ? nodes[nodes.length - 1] : null;
		valid = nodes.length > 0;
	}

	/** Points as a short count, then int latitude and int longitude each; none for null. */
	private static Item[] decodePoints(byte[] bytes) {
		if (bytes == null) {
			return new Item[0];
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			Item[] points = new Item[in.readUnsignedShort()];
			for (int i = 0; i < points.length; i++) {
				points[i] = new Item(in.readInt(), in.readInt());
			}
			return points;
		} catch (IOException e) {
			return new Item[0];
		}
	}

	/** Writes the leg in the layout readLeg reads. */
	public void write(DataRecord record) {
		record.putInt(1, duration);
		record.putInt(2, distance);
		record.putInt(3, travelMode);
		if (info != null) {
			record.putRecord(4, info);
		}
		if (departure != null) {
			record.putRecord(5, departure);
		}
		if (summary != null) {
			record.putText(6, summary);
		}
		ByteArrayOutputStream points = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(points);
		byte[] offsets = new byte[steps.size() * 2];
		try {
			out.writeShort(nodes.length);
			for (int i = 0; i < nodes.length; i++) {
				out.writeInt(nodes[i].latitude);
				out.writeInt(nodes[i].longitude);
			}
		} catch (IOException e) {
		}
		for (int i = 0; i < steps.size(); i++) {
			int offset = ((EmptyTile) steps.elementAt(i)).stepNodeIndex;
			offsets[2 * i] = (byte) (offset >> 8);
			offsets[2 * i + 1] = (byte) offset;
		}
		DataRecord polyline = new DataRecord(null);
		polyline.setBytes(6, points.toByteArray());
		DataRecord geometry = new DataRecord(null);
		geometry.putInt(1, 2);
		geometry.putRecord(3, polyline);
		DataRecord line = new DataRecord(null);
		line.putRecord(8, geometry);
		if (!legacy) {
			line.setBytes(9, offsets);
		}
		record.putRecord(7, line);
		for (int i = 0; i < steps.size(); i++) {
			record.putRecord(10, ((EmptyTile) steps.elementAt(i)).stepRecord());
		}
		record.putInt(11, status);
	}

	/** The step's record: the one it was read from, which holds every field readLeg knows. */
	private DataRecord stepRecord() {
		return data;
	}

	private static void putTextIfSet(DataRecord record, int tag, String text) {
		if (text != null) {
			record.putText(tag, text);
		}
	}

	/** Reads the leg again from record; reset also forgets the marked and current steps. */
	public static void readInto(EmptyTile leg, DataRecord record, boolean reset) {
		Vector marked = leg.markedSteps;
		int current = leg.currentStep;
		leg.readLeg(record);
		if (!reset) {
			leg.markedSteps = marked;
			leg.currentStep = current;
		}
	}

	/** Puts the leg back to step: no step marked, step as the current one. */
	public static void resetTo(EmptyTile leg, int step) {
		leg.markedSteps = new Vector();
		leg.currentStep = step;
	}

	public int stepCount() {
		return steps.size();
	}

	/** Number of stretches between the step points. */
	public int segmentCount() {
		return Math.max(steps.size() - 1, 0);
	}

	public EmptyTile childLeg(int i) {
		return (EmptyTile) steps.elementAt(i);
	}

	/** The index into nodes where step i starts. */
	public int indexAt(int i) {
		return childLeg(i).stepNodeIndex;
	}

	/** Like indexAt, kept within the polyline. */
	public int nodeIndexOf(int step) {
		return Math.max(0, Math.min(indexAt(step), nodes.length - 1));
	}

	public long timeAt(int i) {
		return childLeg(i).stepTime;
	}

	public void markFlag(int step) {
		Integer key = new Integer(step);
		if (!markedSteps.contains(key)) {
			markedSteps.addElement(key);
		}
	}

	public boolean isFlagSet(int step) {
		return markedSteps.contains(new Integer(step));
	}

	/** Makes step the current one. */
	public void setValue(int step) {
		currentStep = step;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	/**
	 * Step i as an item of the step list and the map, made once and kept: the step itself, its
	 * node in the polyline, its kind, its index, its point and its instruction.
	 */
	public Locatable locatableAt(int i) {
		EmptyTile step = childLeg(i);
		if (step.stepPlace == null) {
			Item where = legNodes[i] != null ? legNodes[i] : startNode;
			step.stepPlace = new VectorPath(step, nodeIndexOf(i), step.stepType, i, where, step.getLabel());
		}
		return step.stepPlace;
	}

	public boolean hasInfo() {
		return info != null;
	}

	/** True for a leg stored in the old format, whose steps carry no maneuvers. */
	public boolean isLegacy() {
		return legacy;
	}

	// step accessors

	public int getType() {
		return stepType;
	}

	/** The step's icon key (field 12), as the route overview draws it. */
	public long getManeuver() {
		return stepTime;
	}

	public String getLabel() {
		return stepLabel != null ? stepLabel : "";
	}

	public String getName() {
		return stepName;
	}

	public String getSummary() {
		return stepSummary;
	}

	public String getNote() {
		return stepNote;
	}

	public String getDetail() {
		return stepDetail;
	}

	public int getDistance() {
		return stepDistance;
	}

	public int getDuration() {
		return stepDuration;
	}

	public boolean hasAltTime() {
		return stepAltTime > 0;
	}

	public int getAltTime() {
		return stepAltTime;
	}

	public boolean hasAltName() {
		return stepAltName != null && stepAltName.length() > 0;
	}

	public int getAltDuration() {
		return stepAltDuration;
	}

	public int getSecondaryDuration() {
		return stepSecondaryDuration;
	}

	public boolean isNumbered() {
		return stepNumbered;
	}

	/** The key of the step's icon (see RemoteIconCache.charForKey). */
	public long getStep() {
		return stepTime;
	}

	/** The kind of place the step is at: its icon keys ("k1,k2", see RemoteIconCache.lookup); null when none. */
	public String getCategory() {
		return stepCategory;
	}

	/** A step the map can be moved to: it has a point of its own. */
	public boolean isSelectable() {
		return stepPoint != null;
	}

	/** The position of the step in the timetable; -1 for a step without a time. */
	public int timeIndex() {
		return stepTimeIndex;
	}

	/** The stop of the route the step arrives at; -1 when none. */
	public int getStopIndex() {
		return stepStopIndex;
	}

	// ---------------------------------------------------------------- route option catalog

	private static EmptyTile catalog;
	/**
	 * The route options by key, as the directions replies describe them (field 15): 1 key,
	 * 2 label, 3 kind (0 a check box, 1 a choice), 4 the choices (label in 6), 7 the default.
	 */
	private Hashtable definitions;

	/** The route options described so far. */
	public static synchronized EmptyTile getCatalog() {
		if (catalog == null) {
			catalog = new EmptyTile((Object) null);
			catalog.definitions = new Hashtable();
		}
		return catalog;
	}

	/** Keeps the definition under its key, replacing an older one. */
	public synchronized void define(DataRecord definition) {
		definitions.put(new Integer(definition.getInt(1)), definition);
	}

	/** The definitions of the keys, in their order; keys without one are left out. */
	public synchronized Vector lookup(int[] keys) {
		Vector found = new Vector(keys.length);
		for (int i = 0; i < keys.length; i++) {
			Object definition = definitions.get(new Integer(keys[i]));
			if (definition != null) {
				found.addElement(definition);
			}
		}
		return found;
	}
}
