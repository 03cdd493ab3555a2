package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * My location as a user asks for it: the MIDlet starts headless against the map server stand-in,
 * the terms are accepted, then key 0 goes to the map canvas. The position comes from the JSR-179
 * stand-in, which reads the system properties gps.latitude and gps.longitude.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class LocationTest {

    private static HttpServer server;
    private static GameCanvas canvas;
    private static MapScreen screen;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = standin.MapServer.start(port);
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GoogleNav.jad")),
                StandardCharsets.UTF_8).replaceAll("(?m)^ServerURL:.*$",
                "ServerURL: http://127.0.0.1:" + port + "/");
        File jadFile = File.createTempFile("GoogleNav", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
                "com.google.googlenav.GoogleNav"}));
        emulator.setDaemon(true);
        emulator.start();

        await("the map canvas", 10000, () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
                screen = (MapScreen) field(GameCanvas.class, canvas, "screen");
            }
            return screen != null;
        });
        // First run: the terms page; the accept soft key takes it once the terms have loaded.
        await("the terms accepted", 10000, () -> {
            if (screen.checkTerms()) {
                return true;
            }
            canvas.keyPressed(-7);
            Thread.sleep(200);
            return false;
        });
        await("a session with the server", 10000, AuthManager::isOnline);
        // Then the what's-new page: back closes it and leaves the map.
        NavController2 nav = (NavController2) field(MapScreen.class, screen, "navController");
        await("the map without screens", 5000, () -> {
            if (!nav.hasActiveState()) {
                return true;
            }
            screen.sendKeyAction(KeyPress.createFromCode(8));
            Thread.sleep(100);
            return false;
        });
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static GpsArrow arrow() throws Exception {
        return (GpsArrow) field(MapScreen.class, screen, "gpsArrow");
    }

    private static LocationReporter sources() throws Exception {
        return (LocationReporter) field(GpsArrow.class, arrow(), "reporter");
    }

    private static MapTileManager map() throws Exception {
        return (MapTileManager) field(MapScreen.class, screen, "mapTiles");
    }

    private static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    @Test(timeout = 30000)
    public void a_withNoFixKeyZeroLeavesTheMap() throws Exception {
        assertFalse("no source has a fix", sources().hasCurrentFix());
        Coordinate before = map().getCenter();
        LocationReporter messages = (LocationReporter) field(GpsArrow.class, arrow(), "secondaryReporter");
        messages.targetUrl = null;
        press(Canvas.KEY_NUM0);
        assertEquals("the map stays where it was", before, map().getCenter());
        assertFalse("no position marker", arrow().isNearby());
        // The no-fix message is string 558; the status line takes it when the string table has it.
        String noFix = LocationReporter.getStringById(558);
        if (noFix != null && noFix.length() > 0) {
            assertEquals("the no-fix message", noFix, messages.targetUrl);
        }
    }

    @Test(timeout = 30000)
    public void b_keyZeroCentresOnTheGpsFix() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        await("a GPS fix", 8000, () -> sources().hasCurrentFix());
        assertEquals("gps", sources().getCurrentSource());
        map().moveToTarget(new Coordinate(48850000, 2350000));
        press(Canvas.KEY_NUM0);
        await("the map centred on the fix", 5000,
                () -> new Coordinate(51500000, -120000).equals(map().getCenter()));
        assertTrue("the position marker is on", arrow().isNearby());
        // The marker (dot and accuracy ring) is drawn over the map at the fix: painting works.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        Point dot = map().getOffsetTo(sources().getCurrentLocation());
        assertEquals("the dot at the centre", canvas.getWidth() / 2, dot.xCoord, 1);
        assertEquals("the dot at the centre", canvas.getHeight() / 2, dot.yCoord, 1);

        // Following: a new fix moves the map along.
        System.setProperty("gps.latitude", "51.51");
        await("the map following the fix", 5000,
                () -> new Coordinate(51510000, -120000).equals(map().getCenter()));
    }

}
