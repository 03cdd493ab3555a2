/*
 * Boots the application on a low-priority background thread. It shows a splash canvas, then builds
 * the app state, location reporter, main canvas and controller, and polls until the controller
 * finishes. The same Runnable also serves deferred link launches: when pendingAction is not IDLE,
 * run() waits up to 3.5 seconds on loadLock for an event upload, then either opens the pending URL
 * or exits. Every exit path funnels into releaseResources under shutdownLock, where quitting
 * decides whether stored state is deleted or kept.
 */
package com.google.googlenav;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppHost;
import unnamed.AppState;
import unnamed.Codec;
import unnamed.Controller;
import unnamed.EventLogger;
import unnamed.FileStore;
import unnamed.FixedVector;
import unnamed.HasStyle;
import unnamed.HtmlBox;
import unnamed.GameCanvas;
import unnamed.GraphicsCanvas;
import unnamed.HelpController;
import unnamed.Listener;
import unnamed.LoadTask;
import unnamed.LocationConnection;
import unnamed.LocationReporter;
import unnamed.MainCanvas;
import unnamed.CompactFontProvider;
import unnamed.MapScreen;
import unnamed.ResourceKey;
import unnamed.TextField;
import unnamed.StringUtil;
import unnamed.TrafficSession;
import unnamed.UiHelper;

/**
 * GoogleNav is called once when the application is started.
 */
public class GoogleNav extends MIDlet implements Runnable, AppHost {

  /**
   * Set near the end of startup in run() and nulled by releaseResources; the polling loop in run()
   * also stops once another thread nulls it.
   */
  private Controller controller;
  private MainCanvas mainCanvas;
  private LocationReporter locationReporter;

  /**
   * With IDLE, run() performs startup. ORDERLY_LAUNCH makes it wait for the upload to be written
   * and then open pendingUrl. FINAL_LAUNCH makes it wait for the upload to be read and then exit.
   */
  private static final int IDLE = 0;
  private static final int ORDERLY_LAUNCH = 1;
  private static final int FINAL_LAUNCH = 2;

  private GameCanvas gameCanvas;
  private int pendingAction;
  /**
   * Serializes releaseResources, which can be reached both from the UI thread and from background
   * threads.
   */
  private final Object shutdownLock;
  private LoadTask pendingLoad;
  /**
   * Handed to EventLogger.uploadEvents, and waited on in run() with a timeout, so a deferred
   * launch learns when the upload flags change.
   */
  private final Object loadLock;
  private String pendingUrl;
  /**
   * A second startApp call, such as a resume after pauseApp, only resumes the controller and never
   * rebuilds the app.
   */
  private boolean started = false;
  /**
   * Volatile because it is written in startApp and read on the background thread to compute the
   * elapsed milliseconds logged as "guis".
   */
  private static volatile long startTime;
  private String platformId;
  /**
   * Set only by quitApp; releaseResources then deletes stored state and marks the controller
   * non-persistent.
   */
  private boolean quitting = false;

  /**
   * Constructor.
   */
  public GoogleNav() {
    pendingAction = IDLE;
    shutdownLock = new Object();
    loadLock = new Object();
  }

  // ** AppHost APIs **

  /**
   * Kills the application.
   */
  public final void exitApp() {
    shutdown(true);
  }

  /**
   * Returns the platform identifier, falling back to the system properties.
   * 
   * @returns the platform identifier.
   */
  public final synchronized String getPlatformId() {
    // Computed once and cached; the method is synchronized so concurrent callers share one lookup.
    // Sources are tried in order: the app property, the system platform property, then a fixed
    // generic default.
    if (platformId == null) {
      platformId = LocationReporter.getInstance().getAppProperty("PlatformID");
      if (StringUtil.isNullOrEmpty(platformId)) {
        platformId = System.getProperty("microedition.platform");
      }
      if (StringUtil.isNullOrEmpty(platformId)) {
        platformId = "Generic-Advanced MIDP2";
      }

      // e.g. "microedition.platform": "Sony Ericsson P1i"
      // "microedition.profile": "SonyEricssonP1i/R2A MIDP:1.0.0 CLDC:1.1"
      if (platformId.equals("Sony_Ericsson-photomap")) {
        // For this one platform id, the id is rebuilt from the profile string instead.
        platformId = System.getProperty("microedition.profile");
        String userAgent = platformId;
        String sePrefix = "SonyEricsson";
        int sonyEricssonIndex = userAgent.indexOf(sePrefix);

        // e.g. "SonyEricssonP1i/R2A MIDP:1.0.0 CLDC:1.1" -> "P1i"
        int phoneTypeIndex = userAgent.indexOf("/");
        // If either the prefix or the slash is missing, the whole profile string is kept as the
        // id.
        if (sonyEricssonIndex > -1 && phoneTypeIndex > -1) {
          String phoneType = userAgent.substring(sonyEricssonIndex
              + sePrefix.length(), phoneTypeIndex);
          userAgent = "Sony_Ericsson-" + phoneType;
        }

        platformId = userAgent;
      }
    }
    return platformId;
  }

  /**
   * Begins to exit the app. Actual exit happens asynchronously.
   */
  public final void quitApp() {
    // The flag is set before shutdown so that releaseResources takes the delete-state branch.
    quitting = true;
    shutdown(true);
  }

  /**
   * Updates the splash screen.
   */
  public final void updateSplash() {
    gameCanvas.startGame();
  }

  /**
   * @see AppHost#handleUrl(String)
   */
  public final void handleUrl(String url) throws java.io.IOException {
    launchUrl(url);
  }

  // ** MIDlet implementation **

  /**
   * General application termination.
   */
  public void destroyApp(boolean unconditional) {
    // Passes exit=true, so the current AppState is also finished and cleared; unlike shutdown, it
    // does not call notifyDestroyed.
    releaseResources(true);
  }

  /**
   * The controller is paused.
   */
  public void pauseApp() {
    if (controller != null) {
      controller.pause();
    }
  }

  /**
   * With exit false, resources are released but the MIDlet stays alive; a FINAL_LAUNCH thread uses
   * this while it waits for the upload.
   */
  private void shutdown(boolean exit) {
    releaseResources(exit);
    
    if (exit) {
      notifyDestroyed();
    }
  }

  private void launchUrl(String url) {
    try {
      if (url.startsWith("tel:")) {
        // The number is extracted but not used.
        url.substring("tel:".length());
      }

      // In MIDP, platformRequest returns true when the MIDlet must exit before the request can be
      // served. With no pending upload it exits at once. Otherwise a thread waits for the upload
      // to be read while resources are released now. A false result just drops the pending upload.
      if (platformRequest(url)) {
        if (pendingLoad == null) {
          shutdown(true);
        } else {
          pendingAction = FINAL_LAUNCH;

          Thread thread = new Thread(this);
          thread.start();

          shutdown(false);
        }
      } else {
        pendingLoad = null;
      }
    } catch (Exception e) {
      // Any failure, including a rejected URL, is only logged; the app keeps running.
      EventLogger.logError("Platform Request", e);
    }
  }

  /**
   * Only "tel:" (feature 30) and "http" (feature 32) links can be enabled; any other scheme
   * launches immediately.
   */
  public final void openLink(String url) {
    boolean enabled = false;
    if (url.startsWith("tel:")) {
      enabled = controller.isEnabled((short) 30);
    } else if (url.startsWith("http")) {
      enabled = controller.isEnabled((short) 32);
    }
    if (enabled) {
      // Must be assigned before the thread starts, because run() dereferences pendingLoad.
      pendingLoad = EventLogger.uploadEvents(true, loadLock);
      pendingAction = ORDERLY_LAUNCH;
      pendingUrl = url;

      Thread thread = new Thread(this);
      thread.start();
    } else {
      launchUrl(url);
    } 
  }

  /**
   * Initiates initialization of the MIDlet.
   */
  public void startApp() {
    if (started) {
      if (controller != null) {
        controller.resume();
      }
      return;
    }
    started = true;

    startTime = System.currentTimeMillis();

    // Create the location reporter.
    LocationReporter.fromMidlet(this);
    
    // Ensure the storage is ready.
    LocationReporter reporter = LocationReporter.getInstance();
    // Storage must be ready before the background thread reads properties and state files.
    reporter.initFileStorage();

    // Install the current FixedVector.
    FixedVector.setCurrent(new FixedVector(false, false, false, false));
    
    gameCanvas = new GameCanvas();
    // The splash canvas is shown first so that updateSplash has something to advance during
    // startup.
    Display.getDisplay(this).setCurrent(gameCanvas);

    Thread thread = new Thread(this);
    // Run at a low priority.
    thread.setPriority(Math.min(Thread.NORM_PRIORITY - 3, Thread.NORM_PRIORITY));
    thread.start();
  }
  
  private void releaseResources(boolean exit) {
    synchronized(shutdownLock) {
      if (controller != null) {
        try {
          // State is persisted unless the user quit explicitly.
          controller.setPersistent(!quitting);

          if (locationReporter != null) {
            locationReporter.forceRefresh();
          }

          // Copy the current app state into the FixedVector.
          AppState appState = AppState.getCurrent();
          if (appState != null) {
            FixedVector fixedVector = FixedVector.getCurrent();
            fixedVector.setLimit(appState.limit);
            fixedVector.setSpacing(appState.spacing);
          }

          FileStore fs = LocationReporter.getInstance().getStorage();
          // Quitting deletes the state file and syncs; otherwise the FixedVector state is cleared
          // and the store is only flushed.
          if (quitting) {
            // Nuke the state file.
            fs.deleteFile("");
            fs.sync();
            fs.flush();
          } else {
            FixedVector.clearState();
            fs.flush();
          }
        } finally {
          locationReporter = null;
          controller = null;
        }
      }

      // Only a real exit finishes the AppState; shutdown(false) leaves it running for the pending
      // launch.
      if (AppState.getCurrent() != null && exit) {
        AppState.getCurrent().finish();
        AppState.clearCurrent();
      }
    }
  }

  /**
   * This call is made from another thread.
   */
  public void run() {
    if (pendingAction != IDLE) {
      int action = pendingAction;

      synchronized(loadLock) {
        // The thread waits only if the relevant flag is not yet set; the 3500 ms cap keeps a
        // stalled upload from blocking the launch or exit forever.
        if (action == ORDERLY_LAUNCH && !pendingLoad.written
            || action == FINAL_LAUNCH && !pendingLoad.read) {
          try {
            loadLock.wait(3500);
          } catch (InterruptedException ie) {
            // OK.
          }
        }
      }

      // FINAL_LAUNCH ends by exiting. ORDERLY_LAUNCH pauses one second and then calls launchUrl,
      // which may start yet another thread with FINAL_LAUNCH.
      if (action != ORDERLY_LAUNCH) {
        shutdown(true);
      } else {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          // OK.
        }

        launchUrl(pendingUrl);
        pendingUrl = null;
      }

      return;
    }

    try {
      updateSplash();

      // Setup caps.
      LocationReporter reporter = LocationReporter.getInstance();
      // Capabilities are built as a comma-separated tag list, starting from the HelpTags property
      // or an empty string.
      String caps = reporter.getAppProperty("HelpTags");
      if (caps == null) {
        caps = "";
      }

      if (!FixedVector.supportsDrivingDirections()) {
        caps += ",NO_DRIVING_DIRECTIONS";
      }

      if (!FixedVector.hasSatellite()) {
        caps += ",NO_SATELLITE";
      }
      
      if (LocationReporter.hasSoftKeys()) {
        caps += ",TOUCHSCREEN";
      }

      // A TRAFFIC tag is removed when traffic is unavailable. For example, "A,TRAFFIC,B" has
      // ",TRAFFIC" at index 1 and becomes "A"+",B" = "A,B"; a leading "TRAFFIC,B" becomes ",B".
      if (!FixedVector.isTrafficAvailable()) {
        if (!caps.startsWith("TRAFFIC")) { // NO TRAFFIC at the end, or in the middle.
          int trafficIndex = caps.indexOf(",TRAFFIC");
          if (trafficIndex >= 0) {
            caps = caps.substring(0, trafficIndex) + caps.substring(trafficIndex + ",TRAFFIC".length());
          }
        } else { // TRAFFIC is first
          caps = caps.substring("TRAFFIC".length());
        }
      }
      
      String pcaps = caps + ",FRIENDS";

      updateSplash();

      // Create the AppState.
      AppState appState = AppState.create(
          FixedVector.getInstance().getLocationKey(),
          getPlatformId(),
          reporter.getVersion(),
          LocationReporter.getDistributionChannel());

      // The AppState is started, given its parameters, and only then prepared.
      appState.start();
      if (LocationReporter.isTrialBuild()) {
        appState.setParam("cn", "true");
      }
      appState.setParam("gzip", "true"); // request gzip transfer encoding
      if (LocationReporter.hasSoftKeys()) {
        appState.setParam("touchscreen", "true");
      }
      appState.prepare();

      HasStyle resourceKey = null;
      EventLogger.uploadEvents(false, null);
      EventLogger.logEvent((short) 11);

      FixedVector fixedVector = FixedVector.getInstance();
      
      // A device-specific resource source is picked by platform-id prefix only when no location is
      // set; otherwise the source stays null.
      if (HelpController.isLocationUnset()) {
        if (getPlatformId().startsWith("Sony_Ericsson")) {
          resourceKey = new FixedVector(false, false, false, false, false, false,
              false, false, false, false, false, false);
        } else if (getPlatformId().startsWith("Motorola")) {
          resourceKey = new TextField(false, false);
        } else if (getPlatformId().startsWith("Samsung")) {
          resourceKey = new MapScreen();
        } else if (getPlatformId().startsWith("LG")) {
          resourceKey = new LocationConnection(false, false);
        }
      }
      ResourceKey.setSource(resourceKey);

      locationReporter = new LocationReporter(HelpController.isLocationUnset(), 
          fixedVector.getDeviceId());
      locationReporter.refreshSources();
      Codec.register(locationReporter);

      AppState pagedSet = new AppState(-1, -1, 4194304,
          FixedVector.getScreenWidth(), FixedVector.getScreenHeight(), 400);

      updateSplash();

      mainCanvas = new MainCanvas(this);

      // The font canvas is sized from the main canvas height.
      GraphicsCanvas fontCanvas = new CompactFontProvider(mainCanvas.getHeight());
      LocationReporter.getInstance().fontFactory = new TrafficSession(fontCanvas);

      if (fixedVector.isEmpty()) {
        fixedVector.clear();
      }

      // The initial style id is one past the next controller session id.
      int action = Controller.nextSessionId();
      int initialStyleId = action + 1;

      // Create the UiHelper.
      UiHelper.setInstance(new UiHelper(0, 0, initialStyleId));

      updateSplash();

      // Apply the default style to the font canvas.
      fontCanvas.glyphFont = UiHelper.getInstance().glyphFont;
      
      controller = new Controller(this, pagedSet, locationReporter,
          mainCanvas, pcaps,
          new LocationReporter(), new Listener(false, false, false));

      mainCanvas.setScreen(controller);

      controller.start();
      updateSplash();
      pagedSet.attach(controller);
      HtmlBox.setBorderColors(0xffffffff, 0xffb5d5f9);
      controller.initView();
      // Dropping the splash canvas also means the error handler below no longer reports to it.
      gameCanvas = null;

      final boolean endToEnd = false;
      final boolean restore = false;
      Display.getDisplay(this).setCurrent(mainCanvas);
      FixedVector oldFv = new FixedVector(controller);

      if (endToEnd) {
        EventLogger.appendEvent((short) 22, "guif",
            Long.toString(System.currentTimeMillis() - startTime));
      }
        
      // Wait for the controller to finish.
      while (controller != null && !controller.isFinished()) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ignore) {
          // We'll just check again.
        }
      }

      // The controller can already have been nulled by releaseResources on another thread, in
      // which case the wrap-up is skipped.
      if (controller != null) {
        // The controller is stopped only when the FixedVector snapshot taken after startup has
        // restore unset.
        if (!oldFv.restore) {
          controller.stop();
        }
          
        FixedVector.restoreState(oldFv.intData);

        // Because restore is constant false, "guis" is always logged with the milliseconds since
        // startApp.
        if (!restore) {
          EventLogger.appendEvent((short) 22, "guis",
              Long.toString(System.currentTimeMillis() - startTime));
        }

        FixedVector.getInstance().stop();
      }
    } catch (RuntimeException re) {
      // Startup failures are reported on the splash canvas if it is still set, logged, and the
      // stored state file is deleted so the next launch starts fresh.
      if (gameCanvas != null) {
        gameCanvas.reportError(re);
      }
      EventLogger.logError("GNav", re);

      // Clear out app state
      FileStore fs = LocationReporter.getInstance().getStorage();
      if (fs != null) {
        fs.deleteFile("");
      }
    }
  }

}
