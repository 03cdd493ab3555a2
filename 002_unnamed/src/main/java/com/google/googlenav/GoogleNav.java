/*
 * Starts the MIDlet and opens external links. The first startApp call loads settings, shows a
 * splash canvas and starts a thread that runs run(); on that thread run() builds the server
 * controller, the location listener and the Engine, switches the display to the menu canvas and
 * waits for the engine to report ready. run() is reused by later threads, and requestType picks
 * what each one does: 1 opens pendingUrl once the event upload started by launchUrl is ready, and
 * 2 quits once that upload is done. launchUrl, openPlatformUrl and run share requestType,
 * requestState, pendingUrl and waitLock across threads.
 */
package com.google.googlenav;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.CaptchaLoader;
import unnamed.CellLocationRequest;
import unnamed.CellInfoSource;
import unnamed.EmptyTile;
import unnamed.Engine;
import unnamed.EventLog;
import unnamed.FontScaler;
import unnamed.FormBox;
import unnamed.MainCanvas;
import unnamed.LocationFeatures;
import unnamed.MenuCanvas;
import unnamed.NavigationHandler;
import unnamed.PacketWriter;
import unnamed.PageFactory;
import unnamed.Painter;
import unnamed.CellInfo;
import unnamed.Route;
import unnamed.Storage;
import unnamed.SyncSession;
import unnamed.TextEntryScreen;
import unnamed.TextUtil;
import unnamed.TileMapController;

public class GoogleNav extends MIDlet implements Runnable {
	/**
	 * Set when startApp first runs and read at the end of startup to log the elapsed milliseconds.
	 */
	private static volatile long startTime;

	/**
	 * Tells the first startApp call apart from later ones, which only restart the engine.
	 */
	private boolean started = false;
	private MainCanvas mainCanvas;
	private Engine engine;
	private MenuCanvas gameCanvas;
	private AppConfig appContext;

	private String platformId;
	private boolean quitRequested = false;
	private final Object lock = new Object();
	private final Object waitLock = new Object();

	private String pendingUrl;

	/**
	 * Read once at the start of each run(): 0 is startup, 1 opens pendingUrl and 2 quits.
	 */
	private int requestType = 0;
	/**
	 * Upload handle returned by EventLog.uploadEvents with waitLock; run() waits on its ready or
	 * done flag. When null, a platform request that needs an exit quits at once.
	 */
	private PacketWriter requestState;

	public void startApp() {
		// Only run the application once.
		if (!started) {
			started = true;
		} else {
			// The engine is null until the startup thread has built it, so a resume before then
			// starts nothing.
			if (engine != null) {
				engine.start();
			}
			return;
		}
		startTime = System.currentTimeMillis();

		// Must come before any AppConfig.getInstance() call.
		AppConfig.create(this);

		AppConfig.getInstance().loadSettings();

		EmptyTile.setDefault(new EmptyTile(false, false, false, false));

		// Initialize the main canvas.
		mainCanvas = new MainCanvas();
		// The splash is shown before the startup thread starts, because run() repaints mainCanvas
		// while it works.
		Display.getDisplay(this).setCurrent(mainCanvas);

		Thread initThread = new Thread(this);
		// Math.min(2, NORM_PRIORITY) is 2, since NORM_PRIORITY is 5, so startup runs below the
		// normal priority.
		initThread.setPriority(Math.min(2, Thread.NORM_PRIORITY));
		initThread.start();
	}

	private void releaseResources(boolean unconditional) {
		// safe to call more than once.
		if (engine != null) {
			// Stopping once saves the map position and the session time (Engine.onStop).
			engine.stop();
		}
	}

	public void pauseApp() {
		if (engine != null) {
			engine.stop();
		}
	}

	/**
	 * With false the engine stops but the MIDlet stays alive, so an upload can finish; a type-2
	 * run() then calls this with true.
	 */
	private void shutdown(boolean unconditional) {
		releaseResources(unconditional);
		if (unconditional) {
			notifyDestroyed();
		}
	}

	/**
	 * The platform is already destroying the MIDlet, so only the engine is stopped and
	 * notifyDestroyed is not called.
	 */
	public void destroyApp(boolean unconditional) {
		releaseResources(true);
	}

	/**
	 * Return a string that identifies the platform.
	 * 
	 * @return a string of the platform.
	 */
	public final synchronized String getPlatformId() {
		// Computed on the first call and cached. The value is taken from the app property, then
		// the system property, then a fixed default.
		if (platformId == null) {
			final AppConfig appConfig = AppConfig.getInstance();
			platformId = appConfig.getAppProperty("PlatformID");
			if (TextUtil.isEmpty(platformId)) {
				platformId = System.getProperty("microedition.platform");
			}
			if (TextUtil.isEmpty(platformId)) {
				platformId = "Generic-Advanced MIDP2";
			}
			// If the profile holds neither the marker nor a "/", platformId stays set to the whole
			// profile string.
			if (platformId.equals("Sony_Ericsson-photomap")) {
				// Take the model name from the profile string, i.e.
				// "...SonyEricsson-<model>/..." becomes "Sony_Ericsson-<model>".
				platformId = System.getProperty("microedition.profile");
				String s = "SonyEricsson";
				String platformBuf = platformId;
				int modelStart = platformBuf.indexOf(s);
				int modelEnd = platformBuf.indexOf("/");
				if (modelStart > -1 && modelEnd > -1) {
					platformId = "Sony_Ericsson-"
							+ platformBuf.substring(modelStart + s.length(), modelEnd);
				}
			}
		}
		return platformId;
	}

	public void run() {
		// Copied once, because launchUrl and openPlatformUrl change the field from other threads.
		final int theRequestType = requestType;
		if (theRequestType != 0) {
			// The flag is tested under waitLock, so a notify from the upload can't slip in between
			// the test and the wait. The wait is capped at 3500 ms, and there is no wait if the
			// flag is already set.
			synchronized (waitLock) {
				if ((theRequestType == 1 && !requestState.ready)
						|| (theRequestType == 2 && !requestState.done)) {
					try {
						waitLock.wait(3500);
					} catch (final InterruptedException ie) {
						// Ignore.
					}
				}
			}

			if (theRequestType == 1) {
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException ie) {
					// Ignore.
				}

				openPlatformUrl(pendingUrl);
				pendingUrl = null;
			} else {
				// The platform request has already succeeded and shutdown(false) has already run.
				shutdown(true);
			}
			return;
		}

		try {
			repaint();

			final AppConfig appConfig = AppConfig.getInstance();

			// A comma-separated tag list. If the property is missing, the list starts with a
			// comma, e.g. ",NO_SATELLITE,FRIENDS".
			String helpTags = appConfig.getAppProperty("HelpTags");
			if (helpTags == null) {
				helpTags = "";
			}

			if (!EmptyTile.hasDrivingDirections()) {
				helpTags = helpTags + ",NO_DRIVING_DIRECTIONS";
			}

			if (!EmptyTile.hasSatellite()) {
				helpTags = helpTags + ",NO_SATELLITE";
			}

			if (AppConfig.isTouchScreen()) {
				helpTags = helpTags + ",TOUCHSCREEN";
			}

			if (!EmptyTile.hasTraffic()) {
				// "TRAFFIC,A" loses 7 chars and becomes ",A"; "A,TRAFFIC,B" loses the 8 chars of
				// ",TRAFFIC" and becomes "A,B". Only the first match is removed.
				if (helpTags.startsWith("TRAFFIC")) {
					helpTags = helpTags.substring(7);
				} else {
					final int i = helpTags.indexOf(",TRAFFIC");
					if (i >= 0) {
						helpTags = helpTags.substring(0, i)
								+ helpTags.substring(i + 8);
					}
				}
			}

			helpTags = helpTags + ",FRIENDS";

			repaint();

			String buf = EmptyTile.getInstance().getServerAddress();

			final String platformId = getPlatformId();
			final TileMapController controller = TileMapController.create(buf,
					platformId, appConfig.getClientParams(), appConfig.getVersion());

			controller.disposeLayers();

			if (AppConfig.isChinaMode()) {
				controller.putName("cn", "true");
			}

			// Tell the server we support gzipping.
			controller.putName("gzip", "true");

			if (AppConfig.isTouchScreen()) {
				controller.putName("touchscreen", "true");
			}

			controller.incrementRedraw();

			EventLog.uploadEvents(false, null);
			EventLog.logEvent((short) 11);

			final EmptyTile menuLayer = EmptyTile.getInstance();

			// Pick the device specific handler from the platform name.
			CellInfoSource listener = null;
			// The listener stays null when location features are off or no platform-name prefix
			// matches, and null is then handed to setListener.
			if (LocationFeatures.isEnabled()) {
				if (getPlatformId().startsWith("Sony_Ericsson")) {
					listener = new EmptyTile(false, false, false, false,
							false, false, false, false, false, false, false,
							false);

				} else if (getPlatformId().startsWith("Motorola")) {
					listener = new TextEntryScreen(false, false);

				} else if (getPlatformId().startsWith("Samsung")) {
					listener = new NavigationHandler();

				} else if (getPlatformId().startsWith("LG")) {
					listener = new CellLocationRequest(false, false);
				}
			}

			CellInfo.setListener(listener);

			appContext = new AppConfig(
					LocationFeatures.isEnabled(), menuLayer.getUserSettings());
			// Must be initialized before Route.restore reads it.
			appContext.initialize();

			Route.restore(appContext);

			final TileMapController engineModel = new TileMapController(
					-1, -1, 1024 * 1024 * 4,
					EmptyTile.getViewWidth(), EmptyTile.getViewHeight(), 400);

			repaint();

			// Created before the painter, which is sized from the canvas height.
			gameCanvas = new MenuCanvas(this);

			final Painter painter = new FontScaler(
					gameCanvas.getHeight());
			AppConfig.getInstance().captchaLoader = new CaptchaLoader(painter);

			if (menuLayer.needsMigration()) {
				menuLayer.migrate();
			}

			final int colorSetNumber = Engine.getColorSetCount() + 1;
			// The factory instance must be set before painter.filter reads its icons.
			PageFactory.setInstance(new PageFactory(0, 0, colorSetNumber));

			repaint();

			painter.filter = PageFactory.getInstance().icons;

			engine = new Engine(this, engineModel, appContext, gameCanvas,
					helpTags, new AppConfig(), new SyncSession(false, false,
							false));
			// The canvas gets the engine as its screen before the engine starts.
			gameCanvas.setScreen(engine);

			engine.start();

			repaint();

			engineModel.setEngine(engine);

			FormBox.setGradientColors(-1, -4860423);

			engine.repaint();
			// Once this is cleared, the catch block no longer reports to the splash, and repaint()
			// needs mainCanvas.
			mainCanvas = null;
			Display.getDisplay(this).setCurrent(gameCanvas);

			// Wait until the engine has finished starting up.
			final EmptyTile sup = new EmptyTile(engine);
			// Polls every 200 ms.
			while (engine != null && !engine.isReady()) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException ie) {
				}
			}

			if (engine != null) {
				if (!sup.handled) {
					engine.showDefaultScreen();
				}

				EmptyTile.setDefault(sup.previousDefault);

				// Write out the startup time
				EventLog.appendEvent(
						(short) 22,
						"guis",
						String.valueOf(System.currentTimeMillis()
								- startTime));

				EmptyTile.getInstance().onStartupComplete();
			}
		} catch (final RuntimeException t) {
			if (mainCanvas != null) {
				mainCanvas.reportError(t);
			}

			EventLog.recordError("GNav", t);
			final Storage storage = AppConfig.getInstance()
					.getStorage();
			if (storage != null) {
				storage.delete("");
			}
		}
	}

	/**
	 * Only usable while the splash is set, i.e. during startup.
	 */
	public void repaint() {
		mainCanvas.refresh();
	}

	public void requestQuit() {
		quitRequested = true;
		shutdown(true);
	}

	public void close() {
		shutdown(true);
	}

	/**
	 * tel: and http links check an engine setting and need a non-null engine; other schemes open
	 * at once. When the setting is on, an event upload starts and a type-1 thread opens the link
	 * after it.
	 */
	public void launchUrl(final String url) {
		boolean promptUser = false;
		if (url.startsWith("tel:")) {
			promptUser = engine.isEnabled((short) 30);
		} else if (url.startsWith("http")) {
			promptUser = engine.isEnabled((short) 32);
		}

		if (promptUser) {
			requestState = EventLog.uploadEvents(true, waitLock);
			requestType = 1;

			pendingUrl = url;
			new Thread(this).start();

		} else {
			openPlatformUrl(url);
		}
	}

	/**
	 * platformRequest returns true when the MIDlet must exit for the request to go on. With no
	 * upload pending it quits now; otherwise a type-2 thread waits for the upload while
	 * shutdown(false) stops the engine. A false return clears requestState, and exceptions are
	 * only logged.
	 */
	private void openPlatformUrl(final String url) {
		try {
			if (url.startsWith("tel:")) {
				final String phoneNumber = url.substring("tel:".length());
			}
			if (platformRequest(url)) {
				if (requestState == null) {
					shutdown(true);
				} else {
					requestType = 2;
					new Thread(this).start();
					shutdown(false);
				}
			} else {
				requestState = null;
			}
		} catch (final Exception e) {
			EventLog.recordError("Platform Request", e);
		}
	}

	/**
	 * Opens the link directly, without launchUrl's engine check or upload.
	 */
	public final void openExternal(String url) {
		openPlatformUrl(url);

	}

	/** Quits the application. */
	public void exit() {
		requestQuit();
	}

	/**
	 * Quits and asks the platform to start the application again from its download URL (app
	 * property MIDlet-Jar-URL); without one it only quits.
	 */
	public void restart() {
		String url = getAppProperty("MIDlet-Jar-URL");
		if (url != null) {
			try {
				platformRequest(url);
			} catch (Exception e) {
				EventLog.recordError("Restart", e);
			}
		}
		requestQuit();
	}

	/** Opens a link outside the application, asking first where the engine says so. */
	public void openUrl(String url) {
		launchUrl(url);
	}

	/** Moves the splash screen's progress bar on by one startup stage. */
	public void reportProgress() {
		repaint();
	}

}
