package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Street View, as the program runs: the MIDlet starts headless against the map server stand-in,
 * the first-run terms are accepted with a key, then a street view link of a place goes through the
 * map controller to the panorama viewer, which asks the server for the panorama and its tiles.
 */
public class StreetViewTest {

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
        final File jadFile = File.createTempFile("GoogleNav", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
                "com.google.googlenav.GoogleNav"}));
        emulator.setDaemon(true);
        emulator.start();

        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            LocationReporter reporter = LocationReporter.getInstance();
            Displayable current = reporter == null || reporter.getMidlet() == null ? null
                    : Display.getDisplay(reporter.getMidlet()).getCurrent();
            if (current instanceof MainCanvas && controllerOf((MainCanvas) current) != null
                    && controllerOf((MainCanvas) current).stateController != null) {
                canvas = (MainCanvas) current;
                controller = controllerOf(canvas);
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull("the map canvas never showed", controller);
        // The first run shows the terms page: down to its accept item once it has loaded, then
        // select.
        end = System.currentTimeMillis() + 8000;
        while (onUi(() -> controller.stateController.currentScreen) instanceof HelpController
                && System.currentTimeMillis() < end) {
            onUi(() -> {
                HelpController help = (HelpController) controller.stateController.currentScreen;
                Object accept = field(help, "acceptItem");
                ScrollPane page = (ScrollPane) field(help, "currentPage");
                boolean onAccept = accept != null && page != null
                        && FormScreen.getSelectedItem(page) == accept;
                controller.handleKey(KeyPress.ofKeyCode(onAccept ? 7 : 2));
                return null;
            });
            Thread.sleep(30);
        }
        // Then what's new: back closes it.
        end = System.currentTimeMillis() + 3000;
        while (onUi(() -> controller.stateController.currentScreen) instanceof WhatsNewScreen
                && System.currentTimeMillis() < end) {
            onUi(() -> {
                controller.handleKey(KeyPress.ofKeyCode(8));
                return null;
            });
        }
        assertEquals("a first-run screen stayed", null,
                onUi(() -> controller.stateController.currentScreen));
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

    /** Runs on the UI thread, as key presses do, and returns what the call returned. */
    private static <T> T onUi(Callable<T> call) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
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

    @AfterClass
    public static void stop() {
        if (AppState.getCurrent() != null) {
            AppState.getCurrent().finish();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (current() != null && System.currentTimeMillis() < end) {
            press(8);
        }
        assertEquals("a screen stays open", null, current());
    }

    private static Screen current() throws Exception {
        return onUi(() -> controller.stateController.currentScreen);
    }

    private static void press(int keyCode) throws Exception {
        onUi(() -> {
            controller.handleKey(KeyPress.ofKeyCode(keyCode));
            return null;
        });
    }

    private static void release(int keyCode) throws Exception {
        onUi(() -> {
            controller.handleKeyRelease(KeyPress.ofKeyCode(keyCode));
            return null;
        });
    }

    /** Waits until the viewer shows the panorama of that id with its picture. */
    private static void awaitPanorama(MenuPanel viewer, String id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(viewer.connected && viewer.background != null
                && viewer.mapLoader != null && id.equals(viewer.mapLoader.currentName))) {
            Thread.sleep(50);
        }
        assertEquals(id, viewer.mapLoader == null ? null : viewer.mapLoader.currentName);
        assertNotNull("no panorama picture", viewer.background);
    }

    /** Waits until the viewer's picture shows the stand-in's panorama tiles (their ground). */
    private static boolean awaitTiles(MenuPanel viewer) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Image picture = viewer.background.image;
            int[] rgb = new int[picture.getWidth() * picture.getHeight()];
            picture.getRGB(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(),
                    picture.getHeight());
            int ground = 0;
            for (int pixel : rgb) {
                if ((pixel & 0xffffff) == 0x4a5d3a) {
                    ground++;
                }
            }
            if (ground > rgb.length / 4) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void aPanoramaIsShownSteppedAlongAndTurned() throws Exception {
        // The street view item of a place hands over its point.
        onUi(() -> {
            controller.loadUrl("streetview_latlon:" + new Coordinate(51500000, -120000));
            return null;
        });
        assertTrue("no panorama viewer: " + current(), current() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) current();
        // The stand-in's panorama at a point has the id "sv:latitude:longitude"; its tiles come
        // only when the viewer asks for them.
        awaitPanorama(viewer, "sv:51500000:-120000");
        assertTrue("the panorama's tiles were not drawn", awaitTiles(viewer));

        // Up steps along the link ahead (north, about 11 m on), down back along the one behind.
        press(1);
        awaitPanorama(viewer, "sv:51500100:-120000");
        press(2);
        awaitPanorama(viewer, "sv:51500000:-120000");

        // Holding right turns the view until the key is let go.
        int heading = viewer.mapLoader.rotation;
        press(4);
        Thread.sleep(500);
        release(4);
        Thread.sleep(200);
        int turned = viewer.mapLoader.rotation;
        assertTrue("the view did not turn", turned != heading);
        Thread.sleep(300);
        assertEquals("the view kept turning", turned, viewer.mapLoader.rotation);

        press(8);
        assertEquals("the viewer stayed", null, current());
    }

    @Test
    public void aPanoramaTheServerDoesNotKnowClosesTheViewer() throws Exception {
        // An id the server has no panorama for: the reply names none.
        onUi(() -> {
            controller.loadUrl("streetview_panoid:nowhere\003" + new Coordinate(51500000, -120000));
            return null;
        });
        assertTrue("no panorama viewer: " + current(), current() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) current();
        long end = System.currentTimeMillis() + 5000;
        while (current() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the viewer was not closed", viewer.closed);
        assertEquals("the viewer stayed", null, current());
        assertTrue("a panorama was shown", !viewer.connected);
    }
}
