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
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * "My location" as a user asks for it: the MIDlet starts headless against the map server stand-in
 * with no GPS fix, the terms are accepted, and key 0 goes to the map canvas. First no source has a
 * fix; then the JSR-179 stand-in gets one from the gps.* system properties, key 0 centres the map
 * on it with the position dot drawn, and the map follows the fix when it moves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {

    private static HttpServer server;
    private static MainCanvas canvas;
    private static Controller controller;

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
            LocationReporter reporter = LocationReporter.getInstance();
            Displayable current = reporter == null || reporter.getMidlet() == null ? null
                    : Display.getDisplay(reporter.getMidlet()).getCurrent();
            if (current instanceof MainCanvas) {
                canvas = (MainCanvas) current;
                controller = controllerOf(canvas);
            }
            return controller != null && controller.isReady();
        });
        // First run: the terms page; once it has loaded, down to its accept item and select it.
        await("the terms accepted", 10000, () -> {
            Screen help = onUi(() -> controller.stateController.currentScreen);
            if (!(help instanceof HelpController)) {
                return true;
            }
            Object focused = onUi(() -> ((ScrollPane) field(help, "currentPage")).asTopLevel());
            if (Boolean.TRUE.equals(field(help, "termsFetching")) || focused == null) {
                sleep(100);
            } else if (focused == field(help, "acceptItem")) {
                press(canvas.getKeyCode(Canvas.FIRE));
            } else {
                press(canvas.getKeyCode(Canvas.DOWN));
            }
            return false;
        });
        assertTrue("the terms were not accepted", Controller.isTermsAccepted());
        // Then the what's-new page: back closes it and leaves the map.
        await("the map without screens", 5000, () -> {
            if (onUi(() -> controller.stateController.currentScreen) == null) {
                return true;
            }
            onUi(() -> {
                controller.handleKey(KeyPress.ofKeyCode(8));
                return null;
            });
            sleep(100);
            return false;
        });
    }

    /** Runs on the UI thread, as key presses and paints do, and returns what the call returned. */
    private static <T> T onUi(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        canvas.runLater(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the UI thread did not run the call", done.await(5, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            return null;
        });
    }

    @AfterClass
    public static void stop() {
        if (AppState.getCurrent() != null) {
            AppState.getCurrent().finish();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static Controller controllerOf(MainCanvas canvas) throws Exception {
        Field field = MainCanvas.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (Controller) field.get(canvas);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    private static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Paints the map canvas and counts the pixels of the colour (RGB). */
    private static int count(int rgb) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    private static AppState map() throws Exception {
        return (AppState) field(controller, "appState");
    }

    private static LocationReporter sources() throws Exception {
        return (LocationReporter) field(controller, "locationReporter");
    }

    /** Paints the map canvas and counts the blue pixels (the dot and its circle) near its centre. */
    private static int bluePixelsAtCentre() throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int cx = canvas.getWidth() / 2;
        int cy = canvas.getHeight() / 2;
        int[] pixels = new int[41 * 41];
        image.getRGB(pixels, 0, 41, cx - 20, cy - 20, 41, 41);
        int n = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (b > r + 40 && b > g + 20) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_withNoFixKeyZeroLeavesTheMapAndSaysSo() throws Exception {
        assertFalse("no source has a fix", onUi(() -> sources().hasPreciseFix()));
        Coordinate before = map().getCenter();
        press(Canvas.KEY_NUM0);
        assertEquals(before, map().getCenter());
        assertFalse(onUi(() -> ((HintController) field(controller, "hintController")).requested));
        LocationReporter dialogs = (LocationReporter) field(controller, "dialogReporter");
        String noFix = LocationReporter.getLocaleString(558);
        assertEquals("the no-fix message", noFix.isEmpty() ? null : noFix,
                field(dialogs, "sourceName"));
        assertEquals("no position dot", 0, bluePixelsAtCentre());
    }

    @Test
    public void b_keyZeroCentresOnTheGpsFixAndFollowsIt() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        await("a GPS fix", 5000, () -> onUi(() -> sources().hasPreciseFix()));
        assertEquals("gps", sources().getSourceName());
        // The first fix brings the first-run popup; any key closes it.
        HintController hint = (HintController) field(controller, "hintController");
        await("the first-fix popup", 5000, () -> onUi(() -> field(hint, "dialog")) != null);
        press(Canvas.KEY_NUM0);
        assertEquals(null, onUi(() -> field(hint, "dialog")));
        // The user looks elsewhere first.
        onUi(() -> {
            map().setPosition(new Coordinate(48850000, 2350000));
            return null;
        });
        press(Canvas.KEY_NUM0);
        assertEquals(new Coordinate(51500000, -120000), map().getCenter());
        assertTrue("position dot and accuracy circle drawn", bluePixelsAtCentre() > 20);

        System.setProperty("gps.latitude", "51.51");
        await("the map following the fix", 5000,
                () -> map().getCenter().equals(new Coordinate(51510000, -120000)));

        // Panning by hand stops the following.
        press(canvas.getKeyCode(Canvas.DOWN));
        Coordinate panned = map().getCenter();
        System.setProperty("gps.latitude", "51.52");
        Thread.sleep(1500);
        assertEquals("no following after a pan", panned, map().getCenter());
    }
}
