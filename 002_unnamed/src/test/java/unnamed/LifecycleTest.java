package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.posted;
import static unnamed.RunningApp.reachTheMap;

import com.google.googlenav.GoogleNav;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Event log, error reports, storage and life cycle in part 002, from the program's own start
 * against the map server stand-in: the requests the MIDlet posts are kept and read back as the
 * stand-in reads them (batch header, then type, length and payload per request).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    private static Engine engine;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        engine = RunningApp.engine;
        reachTheMap();
    }

    /** The folder the file API's roots stand in, once a test made it. */
    private static java.nio.file.Path root;

    @AfterClass
    public static void stop() throws Exception {
        RunningApp.stop();
        if (root != null) {
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(root)) {
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static GoogleNav midlet() {
        return (GoogleNav) MIDletBridge.getCurrentMIDlet();
    }

    private static byte[] record(String name) {
        return AppConfig.getInstance().getStorage().read(name);
    }

    /** The events of an event log: each "id label second-label"; the count field is checked. */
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

    /** Whether an event-log upload posted since the first'th holds the event. */
    private static boolean uploaded(int first, String event) throws Exception {
        List<byte[]> uploads = posted(10);
        for (int i = first; i < uploads.size(); i++) {
            if (events(uploads.get(i)).contains(event)) {
                return true;
            }
        }
        return false;
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void a_eventLogUploadedBeforeALinkAndPauseResume() throws Exception {
        // The version check went out at the start with this platform and the JAD's version.
        String jad = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/resources/GoogleNav.jad")), "UTF-8");
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1").trim();
        await("the version check", 5000, () -> !posted(4).isEmpty());
        DataInputStream check = new DataInputStream(new ByteArrayInputStream(posted(4).get(0)));
        assertEquals(midlet().getPlatformId(), check.readUTF());
        assertEquals(version, check.readUTF());
        // The stand-in knows no newer version: no notice covers the map.
        assertTrue(onUi(() -> display().getCurrent()) instanceof MenuCanvas);

        // An event goes into the log in the record store.
        EventLog.logEventWithText((short) 7, "lifecycle");
        assertTrue(events(record("EVENT_LOG")).contains("7 lifecycle "));

        // A web link (confirm types 30,32 by default) waits for the log's upload, then opens.
        int uploads = posted(10).size();
        onUi(() -> {
            engine.navigate("http://127.0.0.1/page");
            return null;
        });
        await("the event log upload", 5000, () -> uploaded(uploads, "7 lifecycle ")
                && uploaded(uploads, "55 u "));
        assertFalse(events(record("EVENT_LOG")).contains("7 lifecycle "));
        await("the link", 5000, () -> field(midlet(), "pendingUrl") == null);

        // Pause keeps the map position and the session time; resume goes on sending.
        TileMapController map = (TileMapController) field(engine, "tiles");
        Item center = onUi(() -> map.center());
        long before = System.currentTimeMillis();
        midlet().pauseApp();
        assertTrue((Boolean) field(engine, "stopped"));
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(record("Map info")));
        assertEquals(2, info.readUnsignedShort());
        Item saved = Item.read(info);
        assertEquals(center.latitude, saved.latitude);
        assertEquals(center.longitude, saved.longitude);
        assertTrue(Registry.getLong("LastSessionTime", 0L) >= before);

        midlet().startApp();
        assertFalse((Boolean) field(engine, "stopped"));
        int reports = posted(8).size();
        EventLog.logError("RESUMED", new IllegalStateException("after resume"));
        await("a report after the resume", 5000, () -> posted(8).size() > reports
                || (Integer) staticField(EventLog.class, "errorCount").get(null) > 10);
    }

    private static javax.microedition.lcdui.Display display() {
        return javax.microedition.lcdui.Display.getDisplay(midlet());
    }

    /** Hands a version answer of kind 2 with the expiry to the check's reader; its commands. */
    private static List<Integer> versionNotice(long expiry) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(expiry);
        out.writeUTF("Generic");
        out.writeUTF("9.9");
        out.writeUTF("http://127.0.0.1/download");
        MapCanvas check = onUi(() -> new MapCanvas(midlet(), engine));
        check.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        await("the notice", 3000, () -> onUi(() -> display().getCurrent())
                instanceof javax.microedition.lcdui.Alert);
        Object alert = onUi(() -> display().getCurrent());
        java.lang.reflect.Method commands =
                javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        List<Integer> types = new ArrayList<>();
        for (Object command : (java.util.Vector<?>) commands.invoke(alert)) {
            types.add(((javax.microedition.lcdui.Command) command).getCommandType());
        }
        onUi(() -> {
            display().setCurrent(RunningApp.canvas);
            return null;
        });
        await("the map", 3000, () -> onUi(() -> display().getCurrent()) == RunningApp.canvas);
        return types;
    }

    @Test
    public void b_logAgeAndSizeErrorCapAndSessionAge() throws Exception {
        // An answer whose expiry date has passed offers only the download (and exit); one still
        // valid also offers to go on.
        List<Integer> expired = versionNotice(System.currentTimeMillis() - 86400000L);
        assertFalse(expired.toString(), expired.contains(javax.microedition.lcdui.Command.OK));
        List<Integer> valid = versionNotice(System.currentTimeMillis() + 86400000L);
        assertTrue(valid.toString(), valid.contains(javax.microedition.lcdui.Command.OK));

        // A log older than its age limit is sent by the engine's tick without a new event. The
        // upload is not urgent: it goes with the channel's next batch, up to 5 s later (a slow
        // path), so each upload is given more than that.
        EventLog.logEventWithText((short) 9, "aged");
        int uploads = posted(10).size();
        staticField(EventLog.class, "lastEventTime").set(null,
                System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        await("the aged log's upload", 15000, () -> uploaded(uploads, "9 aged "));

        // A log grown past its size is uploaded and started anew before the next event.
        int full = posted(10).size();
        for (int i = 0; i < 16; i++) {
            EventLog.logEventWithText((short) 9, "overflow-" + i + "-0123456789012345678901234567");
        }
        await("the full log's upload", 15000, () -> uploaded(full, "9 overflow-0-0123456789012345678901234567 "));
        assertTrue(record("EVENT_LOG").length < 600);

        // Error reports: at most ten in a run, whatever is logged.
        int before = (Integer) staticField(EventLog.class, "errorCount").get(null);
        EventLog.takePendingLog();
        for (int i = 0; i < 12; i++) {
            EventLog.recordError("LIFE", new IllegalStateException("bad " + i));
        }
        Thread.sleep(1500);
        int reports = 0;
        for (byte[] report : posted(8)) {
            String tag = new DataInputStream(new ByteArrayInputStream(report)).readUTF();
            if (tag.startsWith("LIFE #")) {
                reports++;
            }
        }
        assertEquals(Math.max(0, 10 - before), reports);
        String pending = EventLog.takePendingLog();
        assertTrue(pending, pending.startsWith("LIFE: java.lang.IllegalStateException: bad 0\n"));
        assertEquals(300, pending.length());

        // Without the file API (no JSR-75 here) the storage stays in the record store.
        assertFalse(AppConfig.getInstance().initJsr75Storage());
        assertFalse(AppConfig.getInstance().getStorage() instanceof FileStore);

        // A phone with the file API that grants it: the stores move to files in their folder.
        root = java.nio.file.Files.createTempDirectory("fs");
        java.nio.file.Files.createDirectory(root.resolve("c"));
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("fsRoot", root.toString());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        org.microemu.app.util.MIDletSystemProperties.setPermission(
                "javax.microedition.io.Connector.file.read", 1);
        org.microemu.app.util.MIDletSystemProperties.setPermission(
                "javax.microedition.io.Connector.file.write", 1);
        AppConfig.getInstance().getStorage().tryWriteFile(new byte[] {4, 2}, "LIFE_RECORD");
        assertTrue(AppConfig.getInstance().initJsr75Storage());
        Storage files = AppConfig.getInstance().getStorage();
        assertTrue(files instanceof FileStore);
        assertEquals("file:///c/GoogleAppsData/", Registry.getString("Jsr75Directory"));
        assertTrue(java.nio.file.Files.exists(root.resolve("c/GoogleAppsData/dsLIFE_RECORD")));
        assertEquals("[4, 2]", java.util.Arrays.toString(files.readFile("LIFE_RECORD")));
        // The small records stay readable through the preferences.
        assertTrue(events(record("EVENT_LOG")) != null);
    }

    @Test
    public void b_photoFolderListsItsFilesNewestFirst() throws Exception {
        // The phone's photo folder, in the file API b_ set up: the newest file is listed first.
        java.nio.file.Path pics = java.nio.file.Files.createDirectory(root.resolve("c/pics"));
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pics.resolve(name).toFile());
        }
        String[] listed = pics.toFile().list();
        for (int i = 0; i < listed.length; i++) {
            java.nio.file.Files.setLastModifiedTime(pics.resolve(listed[i]),
                    java.nio.file.attribute.FileTime.fromMillis(1300000000000L - i * 86400000L));
        }
        System.setProperty("fileconn.dir.photos", "file:///c/pics/");
        FileBrowser browser = onUi(() -> new FileBrowser(100));
        System.clearProperty("fileconn.dir.photos");
        await("the photos", 3000, () -> browser.items.size() == 5);
        List<String> shown = new ArrayList<>();
        for (Object item : browser.items) {
            if (item instanceof FileEntry) {
                shown.add(((FileEntry) item).getName());
            }
        }
        assertEquals(java.util.Arrays.asList(listed), shown);
    }

    /** Whether the results list's page history holds a page of the query. */
    private static boolean restored(SearchResultsPanel panel, String query) throws Exception {
        for (Object page : (java.util.Vector<?>) field(panel, "pageHistory")) {
            if (page != null && query.equals(field(page, "query"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void c_lastSessionRestoredWithinFourHoursAndExitKeepsTheView() throws Exception {
        TileMapController map = (TileMapController) field(engine, "tiles");
        SearchResultsPanel panel = ((MapCanvas) field(engine, "mapCanvas")).resultsList;
        // A results page shown is saved for the next session.
        onUi(() -> {
            PageFactory page = new PageFactory("lifecycle-cafe", null, 100, 100, 2, 0);
            page.setLoaded(true);
            page.routeState = new Route(map.center(), ZoomLevel.of(7), false);
            panel.onStateSet(page);
            ((java.util.Vector<?>) field(panel, "pageHistory")).removeAllElements();
            return null;
        });
        assertTrue(record("SAVED_SEARCH_INFO") != null);
        Field last = Engine.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        // A last session ended five hours ago is not restored; one an hour ago is.
        last.setLong(engine, System.currentTimeMillis() - 5 * 3600000L);
        onUi(() -> {
            engine.restoreRecentSession();
            return null;
        });
        Thread.sleep(300);
        assertFalse(restored(panel, "lifecycle-cafe"));
        last.setLong(engine, System.currentTimeMillis() - 3600000L);
        onUi(() -> {
            engine.restoreRecentSession();
            return null;
        });
        await("the restored page", 3000, () -> restored(panel, "lifecycle-cafe"));

        // Exit from the options menu (the left soft key, down to its last item, select) ends
        // the app and keeps the view for the next start.
        Item center = onUi(() -> map.center());
        GoogleNav app = midlet();
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(5));
            return null;
        });
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        javax.microedition.lcdui.Canvas canvas = RunningApp.canvas;
        for (int i = 0; i < popup.getItemCount() && !ToolBar.EXIT.equals(popup.getSelectedItem()); i++) {
            RunningApp.press(canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        }
        assertEquals(ToolBar.settingsAction, popup.getSelectedItem());
        RunningApp.press(canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        await("the exit", 3000, () -> (Boolean) field(engine, "stopped"));
        // A key after the exit is not handled: the ended MIDlet has no display left.
        RunningApp.canvas.keyPressed(canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertTrue((Boolean) field(app, "quitRequested"));
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(record("Map info")));
        info.readUnsignedShort();
        Item saved = Item.read(info);
        assertEquals(center.latitude, saved.latitude);
        assertEquals(center.longitude, saved.longitude);
    }
}
