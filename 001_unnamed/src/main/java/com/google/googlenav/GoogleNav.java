/*
 * Boots the MIDlet that runs the map application and handles its exits and external links.
 * startApp shows a splash and starts a low-priority worker, whose run() does the long startup: it
 * builds help tags, sets up tile and location services, creates the map screen and canvas, shows
 * the canvas, then polls until the terms check passes. run() also serves link handling.
 * openExternal may start an event upload and a worker that opens the URL later, and
 * launchPlatformRequest may start another worker that waits before exiting. pendingMode,
 * resourceTask and pendingUrl are the state those threads share.
 */
package com.google.googlenav;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppHost;
import unnamed.AuthManager;
import unnamed.AuthResult;
import unnamed.EventLogger;
import unnamed.GameCanvas;
import unnamed.SplashCanvas;
import unnamed.HelpView;
import unnamed.HighlightItem;
import unnamed.LocationReporter;
import unnamed.LocationRequest;
import unnamed.MapScreen;
import unnamed.MapTileManager;
import unnamed.NavigationController;
import unnamed.PlayerSession;
import unnamed.ResourceTask;
import unnamed.SmallScreenGraphics;
import unnamed.TextField;
import unnamed.TextUtil;
import unnamed.TrafficConnection;
import unnamed.UIHelper;
import unnamed.WorldKey;
import unnamed.WorldSource;
import unnamed.FileStore;

public class GoogleNav extends MIDlet implements Runnable, AppHost {

  /**
   * Set on the first startApp and read at the end of startup to log how many milliseconds
   * initialization took.
   */
  private static volatile long startTime;

  private final Object lock = new Object();
  /**
   * Monitor handed to the event upload in openExternal; run() waits on it for at most 3500 ms
   * before acting on a pending link.
   */
  private final Object resultLock = new Object();
  private SplashCanvas splashCanvas;
  private MapScreen mapScreen;
  private GameCanvas gameCanvas;
  private LocationReporter locationReporter;
  private boolean started = false;
  private boolean quitRequested = false;

  // vars used for platform requests
  private int pendingMode = 0;
  /**
   * pendingMode picks what run() does: 0 runs startup, 1 waits for this task to be written and
   * then opens pendingUrl, 2 waits for it to complete and then exits.
   */
  private ResourceTask resourceTask;

  private String platformId;

  public final void openLink(final String url) {
    launchPlatformRequest(url);
  }

  @Override
  public final void requestQuit() {
    quitRequested = true;
    finish(true);
  }

  @Override
  public final void requestExit() {
    finish(true);
  }

  @Override
  public final void dismissSplash() {
    splashCanvas.startGame();
  }

  @Override
  public void pauseApp() {
    if (mapScreen != null) {
      mapScreen.pause();
    }
  }

  /**
   * Only a blocking finish calls notifyDestroyed. finish(false) saves state without blocking and
   * leaves the mode-2 worker to call finish(true) later.
   */
  private void finish(final boolean blocking) {
    cleanup(blocking);
    if (blocking) {
      notifyDestroyed();
    }
  }

  private void cleanup(final boolean blocking) {
    // Saves the map view, the traffic state and the session time (MapScreen.destroy).
    if (mapScreen != null) {
      mapScreen.destroy(blocking);
    }
  }

  /**
   * Computed once and cached under the instance lock. It tries the PlatformID application
   * property, then the platform system property, then a fixed generic name, moving on whenever the
   * value is empty.
   */
  public final synchronized String getPlatformId() {
    if (platformId == null) {
      platformId = LocationReporter.getInstance().getAppProperty("PlatformID");
      if (TextUtil.isEmpty(platformId)) {
        platformId = System.getProperty("microedition.platform");
      }
      if (TextUtil.isEmpty(platformId)) {
        platformId = "Generic-Advanced MIDP2";
      }
      if (platformId.equals("Sony_Ericsson-photomap")) {
        // Take the model name from the "SonyEricsson.../" part of the Java profile.
        String javaProfile = System.getProperty("microedition.profile");
        int sTokenIndex = javaProfile.indexOf("SonyEricsson");
        int sfTokenIndex = javaProfile.indexOf("/");
        if ((sTokenIndex > -1) && (sfTokenIndex > -1)) {
          // 12 is the length of the vendor token, so the model is the text between that token and
          // the slash. If either is missing, the whole profile string becomes the id.
          javaProfile = "Sony_Ericsson-" + javaProfile.substring(sTokenIndex + 12, sfTokenIndex);
        }
        platformId = javaProfile;
      }
    }
    return platformId;
  }

  private void launchPlatformRequest(final String url) {
    try {
      if (url.startsWith("tel:")) {
        url.substring("tel:".length());
      }
      // platformRequest returns true when the MIDlet must exit before the request can be served.
      // With no upload pending the app exits at once. Otherwise a mode-2 worker waits on the
      // upload while a non-blocking cleanup runs here. A false result drops the upload task.
      if (platformRequest(url)) {
        if (resourceTask == null) {
          finish(true);
        } else {
          pendingMode = 2;
          new Thread(this).start();
          finish(false);
        }
      } else {
        resourceTask = null;
      }
    } catch (Exception e) {
      EventLogger.logError("Platform Request", e);
    }
  }

  @Override
  public final void openExternal(final String url) {
    boolean didUpload = false;
    if (url.startsWith("tel:")) {
      didUpload = mapScreen.hasMenuItem((short) 30);
    } else if (url.startsWith("http")) {
      didUpload = mapScreen.hasMenuItem((short) 32);
    }
    if (didUpload) {
      // The worker, not this call, opens the URL, so the caller returns at once while the upload
      // proceeds.
      resourceTask = EventLogger.uploadEvents(true, resultLock);
      pendingMode = 1;
      pendingUrl = url;
      new Thread(this).start();
    } else {
      launchPlatformRequest(url);
    }
  }

  private String pendingUrl;

  public void startApp() {
    if (!started) {
      started = true;
      startTime = System.currentTimeMillis();
      LocationReporter.create(this);
      LocationReporter.getInstance().initStoreFallback();
      AuthManager.setInstance(new AuthManager(false, false, false, false));

      splashCanvas = new SplashCanvas();
      Display.getDisplay(this).setCurrent(splashCanvas);
      Thread starter = new Thread(this);
      // MIN_PRIORITY + 1 is 2, below NORM_PRIORITY's 5, so the startup worker runs below normal
      // priority while the splash is shown.
      starter.setPriority(Math.min(Thread.MIN_PRIORITY + 1, Thread.NORM_PRIORITY));
      starter.start();
    } else if (mapScreen != null) {
      mapScreen.updateFrameAnimating();
    }
  }

  // Mode 0 runs initialization. Otherwise wait briefly for the pending
  // upload task, then either finish or launch the pending platform request.
  @Override
  public void run() {
    if (pendingMode == 0) {
      try {
        dismissSplash();
        LocationReporter reporter = LocationReporter.getInstance();

        String helpTags = reporter.getAppProperty("HelpTags");
        if (helpTags == null) {
          helpTags = "";
        }
        if (!AuthManager.isDrivingDirectionsEnabled()) {
          helpTags += ",NO_DRIVING_DIRECTIONS";
        }
        if (!AuthManager.isSatelliteEnabled()) {
          helpTags += ",NO_SATELLITE";
        }
        if (LocationReporter.isAllowed()) {
          helpTags += ",TOUCHSCREEN";
        }
        if (!AuthManager.isTrafficEnabled()) {
          // Removes the TRAFFIC tag when traffic is off. For example, "A,TRAFFIC,B" has ",TRAFFIC"
          // at index 1 and becomes "A" + ",B" = "A,B". A leading "TRAFFIC,B" loses its first 7
          // characters, leaving ",B".
          if (!helpTags.startsWith("TRAFFIC")) {
            int index = helpTags.indexOf(",TRAFFIC");
            if (index >= 0) {
              helpTags = helpTags.substring(0, index) + helpTags.substring(index + 1 + "TRAFFIC".length());
            }
          } else {
            helpTags = helpTags.substring("TRAFFIC".length());
          }
        }

        helpTags += ",FRIENDS";
        dismissSplash();
        MapTileManager mapTiles =
            MapTileManager.create(
                AuthManager.getInstance().getServer(),
                getPlatformId(),
                reporter.getAppVersion(),
                LocationReporter.getDistributionChannel());

        // This first tile manager is used only to flush, set request properties and begin an
        // operation; the variable is replaced by a new instance below.
        mapTiles.flushAll();

        if (LocationReporter.isEnabledByDefault()) {
          mapTiles.setProperty("cn", "true");
        }
        mapTiles.setProperty("gzip", "true");
        if (LocationReporter.isAllowed()) {
          mapTiles.setProperty("touchscreen", "true");
        }
        mapTiles.beginOperation();
        EventLogger.uploadEvents(false, null);
        EventLogger.logEvent((short) 11);

        Object worldForMap = null;
        AuthManager auth = AuthManager.getInstance();
        if (HelpView.shouldShowLocationPrompt()) {
          if (getPlatformId().startsWith("Sony_Ericsson")) {
            worldForMap = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false);
          } else if (getPlatformId().startsWith("Motorola")) {
            worldForMap = new TextField(false, false);
          } else if (getPlatformId().startsWith("Samsung")) {
            worldForMap = new NavigationController();
          } else if (getPlatformId().startsWith("LG")) {
            worldForMap = new LocationRequest(false, false);
          }
        }
        WorldKey.setSource((WorldSource) worldForMap);
        locationReporter =
            new LocationReporter(HelpView.shouldShowLocationPrompt(), auth.getLocationUrl());
        locationReporter.resumeReporting();
        AuthResult.register(locationReporter);

        mapTiles =
            new MapTileManager(-1, -1, 4194304, AuthManager.getTileLimit(), AuthManager.getPrefetchLimit(), 400);
        dismissSplash();

        gameCanvas = new GameCanvas(this);
        SmallScreenGraphics smallScreen =
            new SmallScreenGraphics(((Canvas) gameCanvas).getHeight());
        LocationReporter.getInstance().fontFactory =
            new TrafficConnection(smallScreen);

        if (auth.hasPendingChanges()) {
          auth.applyPendingChanges();
        }

        int layoutId = MapScreen.getLayoutId() + 1;
        UIHelper.setInstance(new UIHelper(0, 0, layoutId));
        dismissSplash();
        smallScreen.style = UIHelper.getInstance().textStyle;

        mapScreen = new MapScreen(this, mapTiles, locationReporter, gameCanvas, helpTags,
                                new LocationReporter(),
                                  new PlayerSession(false, false, false));
        gameCanvas.setController(mapScreen);
        mapScreen.clearMenus();
        dismissSplash();
        mapTiles.setOverlayData(mapScreen);
        HighlightItem.setColors(-1, -4860423);
        mapScreen.refreshDisplay();

        splashCanvas = null;
        Display.getDisplay(this).setCurrent(gameCanvas);
        auth =
            new AuthManager(mapScreen);
        // Polls every 200 ms until the map screen reports the terms check done; an interrupt just
        // starts the next poll.
        while ((mapScreen != null) && !mapScreen.checkTerms()) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) { }
        }
        if (mapScreen != null) {
          if (!auth.sessionChecked) {
            mapScreen.checkSessionExpiry();
          }
          AuthManager.applyStartupMode(auth.startupMode);
          EventLogger.recordEvent((short) 22, "guis",
              System.currentTimeMillis() - startTime + "");

          AuthManager.getInstance().onStartupComplete();
        }
      } catch (RuntimeException ex) {
        // Any runtime failure during startup is shown through the splash while it is still set,
        // logged, and followed by an eviction in the store if one exists.
        if (splashCanvas != null) {
          splashCanvas.onError(ex);
        }
        EventLogger.logError("GNav", ex);
        FileStore store = LocationReporter.getInstance().getStore();
        if (store != null) {
          store.evict("");
        }
      }

    } else {
      // Copied once so the branch stays fixed even though the launchPlatformRequest call below may
      // set pendingMode to 2.
      int mode = pendingMode;
      synchronized (resultLock) {
        // Waits only if the task has not yet reached the state this mode needs. The 3500 ms cap
        // means the link still opens, or the app still exits, even if that state never comes.
        if ((mode == 1) && !resourceTask.written ||
            (mode == 2) && !resourceTask.completed) {
          try {
            resultLock.wait(3500);
          } catch (InterruptedException e) {
            // Do not care
          }
        }
      }

      if (mode != 1) {
        finish(true);
        return;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // Do not care
      }

      // resourceTask is still set here, so if this request also needs an exit, a mode-2 worker is
      // started to wait for completion.
      launchPlatformRequest(pendingUrl);
      pendingUrl = null;
    }
  }

  /**
   * The platform is already destroying the MIDlet, so only cleanup runs, without notifyDestroyed.
   */
  public void destroyApp(boolean unconditional) {
    cleanup(true);
  }
}
