package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import com.google.googlenav.GoogleNav;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Event log, error reports, version check and life cycle in part 003, from the program's own start
 * against the map server stand-in: the requests the MIDlet posts are kept and read back as the
 * stand-in reads them (batch header, then type, length and payload per request).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start(true);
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
        return (GoogleNav) LocationReporter.getInstance().getMidlet();
    }

    private static byte[] record(String name) {
        return LocationReporter.getInstance().getStorage().readFile(name);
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

    @Test
    public void a_versionCheckAtStartAndEventLogUploadedBeforeALink() throws Exception {
        // The version check went out at the start with this platform and the JAD's version.
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GoogleNav.jad")),
                StandardCharsets.UTF_8);
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1").trim();
        await("the version check", 5000, () -> !posted(4).isEmpty());
        DataInputStream check = new DataInputStream(new ByteArrayInputStream(posted(4).get(0)));
        assertEquals(midlet().getPlatformId(), check.readUTF());
        assertEquals(version, check.readUTF());
        // The stand-in knows no newer version: no notice covers the map.
        sleep(300);
        assertTrue(onUi(() -> display.getCurrent()) instanceof MainCanvas);

        // An event goes into the log in the record store.
        EventLogger.logEvent((short) 7, "lifecycle");
        assertTrue(events(record("EVENT_LOG")).contains("7 lifecycle "));

        // With the server flag for http links, the link waits for the log's upload.
        FixedVector.getConfig().setFlags(1L << 32);
        int uploads = posted(10).size();
        try {
            onUi(() -> {
                controller.setText("http://127.0.0.1:" + port + "/page");
                return null;
            });
            await("the event log upload", 5000, () -> uploaded(uploads, "7 lifecycle "));
            // The log starts anew after its upload, and the link is then opened.
            assertFalse(events(record("EVENT_LOG")).contains("7 lifecycle "));
            await("the link", 5000, () -> field(midlet(), "pendingUrl") == null);
        } finally {
            FixedVector.getConfig().setFlags(0);
        }
    }

    @Test
    public void b_expiredVersionLogOverflowAndErrorCap() throws Exception {
        // An answer whose expiry date has passed offers only OK (the upgrade); one still valid
        // also offers cancel.
        assertFalse(versionNotice(System.currentTimeMillis() - 86400000L).contains(Command.CANCEL));
        assertTrue(versionNotice(System.currentTimeMillis() + 86400000L).contains(Command.CANCEL));

        // A log grown past its size is uploaded and started anew before the next event.
        int uploads = posted(10).size();
        for (int i = 0; i < 16; i++) {
            EventLogger.logEvent((short) 9, "overflow-" + i + "-0123456789012345678901234567890");
        }
        await("the full log's upload", 5000,
                () -> uploaded(uploads, "9 overflow-0-0123456789012345678901234567890 "));
        assertTrue(record("EVENT_LOG").length < 600);

        // Error reports: at most ten in a run, whatever is logged.
        int before = (Integer) field(EventLogger.class, null, "reportedErrorCount");
        EventLogger.takePendingLog();
        for (int i = 0; i < 12; i++) {
            EventLogger.logError("LIFE", new IllegalStateException("bad " + i));
        }
        int expected = Math.max(0, 10 - before);
        sleep(1500);
        int reports = 0;
        for (byte[] report : posted(8)) {
            String tag = new DataInputStream(new ByteArrayInputStream(report)).readUTF();
            if (tag.startsWith("LIFE #")) {
                reports++;
            }
        }
        assertEquals(expected, reports);
        // The errors also wait for the next report in the pending log, which stays bounded.
        String pending = EventLogger.takePendingLog();
        assertTrue(pending, pending.startsWith("LIFE: java.lang.IllegalStateException: bad 0\n"));
        assertEquals(300, pending.length());

        // Without the file API (no JSR-75 here) the storage stays in the record store.
        assertFalse(LocationReporter.getInstance().initFileStorage());
        assertFalse(LocationReporter.getInstance().getStorage() instanceof FileStorage);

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
        LocationReporter.getInstance().getStorage().writeChunk(new byte[] {4, 2}, "LIFE_RECORD");
        assertTrue(LocationReporter.getInstance().initFileStorage());
        FileStore files = LocationReporter.getInstance().getStorage();
        assertTrue(files instanceof FileStorage);
        assertEquals("file:///c/VendorAppsData/", PersistentStore.getString("Jsr75Directory"));
        assertTrue(java.nio.file.Files.exists(root.resolve("c/VendorAppsData/dsLIFE_RECORD")));
        assertEquals("[4, 2]", java.util.Arrays.toString(files.readBackup("LIFE_RECORD")));
        // The small records stay in the record store's preferences: the terms stay accepted.
        assertTrue(Controller.isTermsAccepted());
    }

    /** Hands a version answer of kind 2 with the expiry to the check's reader; its commands. */
    private static List<Integer> versionNotice(long expiry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(expiry);
        out.writeUTF("Generic");
        out.writeUTF("9.9");
        out.writeUTF("http://127.0.0.1:" + port + "/download");
        NavigationView check = onUi(() -> new NavigationView(midlet(), controller));
        check.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        await("the notice", 3000, () -> onUi(() -> display.getCurrent()) instanceof Alert);
        Alert alert = (Alert) onUi(() -> display.getCurrent());
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        List<Integer> types = new ArrayList<>();
        for (Object command : (Vector<?>) commands.invoke(alert)) {
            types.add(((Command) command).getCommandType());
        }
        onUi(() -> {
            display.setCurrent(canvas);
            return null;
        });
        await("the map", 3000, () -> onUi(() -> display.getCurrent()) == canvas);
        return types;
    }

    /** The map view of the MapView record: latitude, longitude, zoom level. */
    private static int[] savedView() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("MapView")));
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void c_pauseResumeAndExitSaveTheView() throws Exception {
        AppState map = (AppState) field(controller, "appState");
        onUi(() -> {
            map.setPosition(51500000, -120000);
            return null;
        });
        midlet().pauseApp();
        assertTrue((Boolean) field(controller, "paused"));
        int[] saved = savedView();
        assertEquals(51500000, saved[0]);
        assertEquals(-120000, saved[1]);
        assertEquals(onUi(() -> map.getZoom().level), Integer.valueOf(saved[2]));

        midlet().startApp();
        assertFalse((Boolean) field(controller, "paused"));

        // The next start's restore puts the map where the saved view was.
        onUi(() -> {
            map.setPosition(40000000, 2000000);
            Method restore = Controller.class.getDeclaredMethod("restoreView");
            restore.setAccessible(true);
            restore.invoke(controller);
            return null;
        });
        assertEquals(51500000, onUi(() -> map.getCenter().latitude).intValue());

        // Exit keeps the view of the moment for the next start and ends the dispatcher.
        onUi(() -> {
            map.setPosition(48850000, 2350000);
            return null;
        });
        Controller running = controller;
        midlet().destroyApp(true);
        assertEquals(48850000, savedView()[0]);
        assertEquals(2350000, savedView()[1]);
        assertEquals(null, AppState.getCurrent());
        assertFalse(running == null);
    }
}
