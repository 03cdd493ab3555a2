package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import com.google.googlenav.GoogleNav;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Event log, error reports, version check, storage and life cycle in part 001, from the program's
 * start against the map server stand-in, whose requests are kept and read back as the stand-in
 * reads them (batch header, then type, length and payload per request). The JAD adds the menu
 * items 30 and 32, with which a call or a web link first uploads the event log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.jadExtra = "MenuItems: 30,32\n";
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The events of an event log: each "id text text"; the log's count is checked. */
    private static List<String> events(byte[] log) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(log));
        int count = in.readUnsignedShort();
        in.readLong();
        List<String> events = new ArrayList<>();
        while (in.available() > 0) {
            short id = in.readShort();
            in.readShort();
            events.add(id + " " + in.readUTF() + " " + in.readUTF());
        }
        assertEquals("the log's count", count, events.size());
        return events;
    }

    private static List<String> storedLog() throws Exception {
        return events(LocationReporter.getInstance().getStore().read("EVENT_LOG"));
    }

    /** Whether an event-log upload posted since the first'th holds the event. */
    private static boolean uploaded(int first, String event) throws Exception {
        List<byte[]> uploads = payloads(10);
        for (int i = first; i < uploads.size(); i++) {
            if (events(uploads.get(i)).contains(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the stored log has stayed the same for half a second: the HTTP thread logs the
     * timings of each map reply (events 22) as it reads it, and an event the test logs meanwhile
     * could be written over.
     */
    private static void settle() throws Exception {
        byte[] log;
        do {
            log = LocationReporter.getInstance().getStore().read("EVENT_LOG");
            Thread.sleep(500);
        } while (!Arrays.equals(log, LocationReporter.getInstance().getStore().read("EVENT_LOG")));
    }

    private static GoogleNav midlet() throws Exception {
        return (GoogleNav) field(MapScreen.class, screen, "app");
    }

    private static Display display() throws Exception {
        return Display.getDisplay(midlet());
    }

    /** A place's or a page's action, run by the map screen as a chosen link runs it. */
    private static void runAction(String action) throws Exception {
        Method run = MapScreen.class.getDeclaredMethod("runAction", String.class);
        run.setAccessible(true);
        run.invoke(screen, action);
    }

    /**
     * Zooms the map in, as key 3 does (or out, as key 1 does, when it was zoomed in): its new
     * tiles go out in a batch that takes the queued requests along.
     */
    private static void zoom() throws Exception {
        zoomedIn = !zoomedIn;
        int key = zoomedIn ? javax.microedition.lcdui.Canvas.KEY_NUM3 : javax.microedition.lcdui.Canvas.KEY_NUM1;
        press(key);
    }

    private static boolean zoomedIn;

    @Test(timeout = 60000)
    public void a_versionCheckAtStartAndTheLogUploadedBeforeACallOrALink() throws Exception {
        // The version check went out at the start with this platform and the JAD's version.
        await("the version check", 5000, () -> !payloads(4).isEmpty());
        DataInputStream check = new DataInputStream(new ByteArrayInputStream(payloads(4).get(0)));
        assertEquals(midlet().getPlatformId(), check.readUTF());
        assertEquals("1.0.0", check.readUTF());
        // The stand-in knows no newer version: no notice covers the map.
        Thread.sleep(300);
        assertTrue(display().getCurrent() instanceof GameCanvas);

        // An event is kept in the log in the record store.
        settle();
        EventLogger.logEventWithText((short) 7, "call");
        assertTrue(storedLog().contains("7 call "));
        // A call waits for the log's upload; the log starts anew after it.
        int uploads = payloads(10).size();
        runAction("tel:5550100");
        await("the upload before the call", 5000, () -> uploaded(uploads, "7 call "));
        assertFalse(storedLog().contains("7 call "));
        await("the call", 6000, () -> field(GoogleNav.class, midlet(), "pendingUrl") == null);

        // So does a web link, which is logged first.
        settle();
        EventLogger.logEventWithText((short) 7, "link");
        int before = payloads(10).size();
        runAction("http://127.0.0.1:" + port + "/page");
        await("the upload before the link", 5000, () -> uploaded(before, "7 link ")
                && uploaded(before, "55 u "));
        await("the link", 6000, () -> field(GoogleNav.class, midlet(), "pendingUrl") == null);
    }

    @Test(timeout = 90000)
    public void b_logBySizeAndAgeErrorCapAndExpiredVersion() throws Exception {
        // A log grown past 600 bytes is uploaded and started anew before the next event.
        settle();
        int uploads = payloads(10).size();
        for (int i = 0; i < 16; i++) {
            EventLogger.logEventWithText((short) 9, "size-" + i + "-0123456789012345678901234567890");
        }
        zoom();
        await("the full log's upload", 5000,
                () -> uploaded(uploads, "9 size-0-0123456789012345678901234567890 "));
        assertTrue(LocationReporter.getInstance().getStore().read("EVENT_LOG").length <= 600 + 48);
        // An event after a gap past what the log's 16-bit time can hold sends the log first.
        settle();
        EventLogger.logEventWithText((short) 9, "old");
        Field base = EventLogger.class.getDeclaredField("baseTime");
        base.setAccessible(true);
        base.setLong(null, System.currentTimeMillis() - 6600000L);
        int aged = payloads(10).size();
        EventLogger.logEventWithText((short) 9, "new");
        zoom();
        await("the old log's upload", 5000, () -> uploaded(aged, "9 old "));
        assertEquals("9 new ", storedLog().get(0));

        // Error reports: at most ten in a run, whatever is logged; a "REQUEST" error is not sent.
        int sent = (Integer) field(EventLogger.class, null, "errorCount");
        int reports = payloads(8).size();
        EventLogger.drainErrorLog();
        EventLogger.logError("REQUEST", new IllegalStateException("not sent"));
        for (int i = 0; i < 12; i++) {
            EventLogger.logError("LIFE", new IllegalStateException("bad " + i));
        }
        int expected = Math.max(0, 10 - sent);
        await("the error reports", 5000, () -> payloads(8).size() == reports + expected);
        Thread.sleep(500);
        assertEquals(reports + expected, payloads(8).size());
        if (expected > 0) {
            DataInputStream first = new DataInputStream(new ByteArrayInputStream(payloads(8).get(reports)));
            assertEquals("LIFE #3037 Q=N", first.readUTF());
            assertEquals(IllegalStateException.class.toString(), first.readUTF());
            assertEquals("java.lang.IllegalStateException: bad 0", first.readUTF());
        }
        // The errors' text is kept too, capped at 300 characters, oldest first.
        String text = EventLogger.drainErrorLog();
        assertTrue(text, text.startsWith("REQUEST: java.lang.IllegalStateException: not sent\n"));
        assertEquals(300, text.length());

        // A version answer whose expiry has passed offers only the upgrade (and back, which
        // exits); one still valid may also be declined.
        NavController check = new NavController(midlet(), screen);
        Object accept = field(NavController.class, check, "acceptMode");
        Object decline = field(NavController.class, check, "declineMode");
        assertEquals(Arrays.asList(accept, screen.backMode),
                versionNotice(check, System.currentTimeMillis() - 86400000L));
        assertEquals(Arrays.asList(accept, decline),
                versionNotice(check, System.currentTimeMillis() + 86400000L));

        // A kept request (the session's) failing for 15 s while the server is unreachable brings
        // the failure notice; its back command returns to the map.
        MapTileManager dispatcher = MapTileManager.getInstance();
        String url = dispatcher.sessionName;
        dispatcher.sessionName = "http://127.0.0.1:1/";
        dispatcher.submit(dispatcher);
        dispatcher.rootField.reset();
        await("the failure notice", 30000, () -> display().getCurrent() instanceof Alert);
        dispatcher.sessionName = url;
        choose(screen.backMode);
    }

    /** Chooses the shown alert's command of the mode, as its soft key does; the map comes back. */
    private static void choose(Object mode) throws Exception {
        Alert alert = (Alert) display().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(alert)) {
            if (mode.equals(GameCanvas.getCommandSpec((Command) command))) {
                onUi(() -> {
                    ((CommandListener) listener.invoke(alert)).commandAction((Command) command, alert);
                    return null;
                });
            }
        }
        await("the map", 3000, () -> display().getCurrent() == canvas);
    }

    /** Hands a version answer of kind 2 with the expiry to the check's reader; its commands. */
    private static List<Object> versionNotice(NavController check, long expiry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(expiry);
        out.writeUTF("Generic");
        out.writeUTF("9.9");
        out.writeUTF("http://127.0.0.1:" + port + "/download");
        check.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        await("the notice", 3000, () -> display().getCurrent() instanceof Alert);
        Alert alert = (Alert) display().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        List<Object> modes = new ArrayList<>();
        for (Object command : (Vector<?>) commands.invoke(alert)) {
            modes.add(GameCanvas.getCommandSpec((Command) command));
        }
        Object decline = field(NavController.class, check, "declineMode");
        if (modes.contains(decline)) {
            choose(decline);
        } else {
            display().setCurrent(canvas);
            await("the map", 3000, () -> display().getCurrent() == canvas);
        }
        return modes;
    }

    @Test(timeout = 60000)
    public void c_pauseSavesTheMapAndSessionAndResumeGoesOn() throws Exception {
        MapTileManager map = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        map.moveToTarget(new Coordinate(51500000, -120000));
        long before = System.currentTimeMillis();
        midlet().pauseApp();
        assertTrue((Boolean) field(MapScreen.class, screen, "paused"));
        assertEquals(new Coordinate(51500000, -120000), savedCentre());
        // The next start reads this time: within four hours it restores the last session.
        assertTrue(PreferenceStore.getLong("LastSessionTime", 0L) >= before);
        midlet().startApp();
        assertFalse((Boolean) field(MapScreen.class, screen, "paused"));
        assertEquals(new Coordinate(51500000, -120000), map.getCenter());
    }

    /** The centre of the saved map view (record "Map info": version 2, coordinate, zoom, flags). */
    private static Coordinate savedCentre() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                LocationReporter.getInstance().getStore().read("Map info")));
        assertEquals(2, in.readUnsignedShort());
        return Coordinate.read(in);
    }

    @Test(timeout = 60000)
    public void d_storageStaysInTheRecordStoreWithoutFileAccessAndMovesToFilesWithIt() throws Exception {
        LocationReporter app = LocationReporter.getInstance();
        FileStore records = app.getStore();
        // No file API here: the data stays in the record store.
        assertFalse(app.initStoreFallback());
        assertTrue(app.getStore() == records);

        // A phone with the file API, where file access is not yet granted: the record store stays
        // and the phone is marked as without it.
        File fs = Files.createTempDirectory("fs").toFile();
        File root = new File(fs, "c");
        assertTrue(root.mkdir());
        Map<String, String> params = new HashMap<>();
        params.put("fsRoot", fs.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        assertFalse(app.initStoreFallback());
        assertTrue(app.getStore() == records);
        assertEquals("JSR 75 NOT SUPPORTED", PreferenceStore.getString("Jsr75Directory"));
        assertFalse(new File(root, "GoogleAppsData").exists());
        assertFalse(app.initStoreFallback());

        // Granted: the data files move under the first root; the preferences stay.
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
        PreferenceStore.putString("Jsr75Directory", null);
        records.writeFile(new byte[] {4, 5, 6}, "LIFE_DATA");
        assertTrue(app.initStoreFallback());
        FileStore files = app.getStore();
        assertTrue(files instanceof FileStorage);
        File dir = new File(root, "GoogleAppsData");
        assertTrue(dir.isDirectory());
        assertTrue(Arrays.equals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(dir, "dsLIFE_DATA").toPath())));
        assertTrue(Arrays.equals(new byte[] {4, 5, 6}, files.readRaw("LIFE_DATA")));
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        assertFalse(stores.contains("LIFE_DATA"));
        assertTrue(stores.contains("Preferences"));
        assertEquals("file:///c/GoogleAppsData/", PreferenceStore.getString("Jsr75Directory"));
        files.flush();
        assertNotNull("the terms' acceptance was lost", files.read("T_AND_C_ACCEPT"));
        assertTrue(screen.checkTerms());
    }

    @Test(timeout = 60000)
    public void e_exitSavesTheMapAndSession() throws Exception {
        MapTileManager map = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        map.moveToTarget(new Coordinate(48850000, 2350000));
        long before = System.currentTimeMillis();
        midlet().destroyApp(true);
        assertTrue((Boolean) field(MapScreen.class, screen, "shutdown"));
        assertEquals(new Coordinate(48850000, 2350000), savedCentre());
        assertTrue(PreferenceStore.getLong("LastSessionTime", 0L) >= before);
        assertNotNull(LocationReporter.getInstance().getStore().read("TRAFFIC_ON"));
    }
}
