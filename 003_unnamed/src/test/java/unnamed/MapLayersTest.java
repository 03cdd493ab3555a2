package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Map layers as a user switches them: the MIDlet starts headless against the map server stand-in,
 * the terms are accepted with the soft key, then keys 2 and 7 go to the map canvas. The canvas is
 * painted into an image to see the satellite tiles and the traffic the server sent.
 */
public class MapLayersTest {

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

    private static byte[] trafficRecord() {
        return LocationReporter.getInstance().getStorage().readFile("TRAFFIC_ON");
    }

    private static boolean menuHas(ItemListMenu menu, Tag tag) throws Exception {
        Field field = ItemListMenu.class.getDeclaredField("items");
        field.setAccessible(true);
        return ((Vector) field.get(menu)).contains(tag);
    }

    /** The stand-in's satellite ground colour and the three traffic speed colours. */
    private static final int SATELLITE_GROUND = 0x4a5d3a;
    private static final int[] TRAFFIC = {0xdd0000, 0xffcc00, 0x00aa00};

    private static int trafficPixels() throws Exception {
        int n = 0;
        for (int rgb : TRAFFIC) {
            n += count(rgb);
        }
        return n;
    }

    @Test
    public void keysSwitchSatelliteAndTrafficWhichTurnsOffWhenIdle() throws Exception {
        FixedVector.getConfig().setFlags(0);
        assertTrue("layer item offered where satellite is on",
                menuHas((ItemListMenu) field(controller, "itemListMenu"),
                        ItemListMenu.itemLayerFirst));
        if (controller.isLayerVisible()) {
            press(Canvas.KEY_NUM2);
        }
        assertFalse(controller.isLayerVisible());

        press(Canvas.KEY_NUM2);
        assertTrue("key 2 shows satellite", controller.isLayerVisible());
        await("satellite tiles from the server", 5000, () -> count(SATELLITE_GROUND) > 1000);

        if (controller.isTrafficVisible()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", controller.isTrafficVisible());
        assertArrayEquals(new byte[] {1}, trafficRecord());
        await("traffic drawn from the traffic tiles", 5000, () -> trafficPixels() > 20);

        // 45 idle minutes: the next paint turns traffic off and stores that.
        controller.lastActivityTime = System.currentTimeMillis() - 45L * 60 * 1000 - 1000;
        assertTrue(trafficPixels() == 0);
        assertFalse("traffic off after 45 idle minutes", controller.isTrafficVisible());
        assertArrayEquals(new byte[] {0}, trafficRecord());

        press(Canvas.KEY_NUM2);
        assertFalse("key 2 again shows the map", controller.isLayerVisible());
        await("map tiles back", 5000, () -> count(SATELLITE_GROUND) == 0);

        // Clear map: the search results and the traffic go off the map.
        UiHelper search = new UiHelper("coffee", new Codec(new Coordinate(51500000, -120000), 15),
                3000, 2000, 0, 0);
        AppState.getCurrent().dispatchRequest(search);
        await("a search reply", 5000, () -> search.getItem(0) != null);
        press(Canvas.KEY_NUM7);
        onUi(() -> {
            controller.showResult(search, false);
            return null;
        });
        assertTrue("results on the map", onUi(() -> controller.hasMapData()));
        onUi(() -> {
            controller.hideItem(ItemListMenu.itemRefresh);
            return null;
        });
        assertFalse("map cleared", onUi(() -> controller.hasMapData()));
        assertEquals("only the favourites stay", controller.navigation.mapPanel,
                onUi(() -> controller.navigation.getActivePanel()));
        assertFalse("traffic cleared", controller.isTrafficVisible());
    }

    @Test
    public void satelliteIsRefusedWithItsMessageWhereTheFlagsTurnItOff() throws Exception {
        if (controller.isLayerVisible()) {
            FixedVector.getConfig().setFlags(0);
            press(Canvas.KEY_NUM2);
        }
        FixedVector.getConfig().setFlags(1L << 2);
        try {
            assertFalse("no layer item where satellite is off",
                    menuHas(new ItemListMenu(controller, canvas, true,
                            (LocationReporter) field(controller, "locationReporter")),
                            ItemListMenu.itemLayerFirst));
            press(Canvas.KEY_NUM2);
            assertFalse("satellite refused", controller.isLayerVisible());
            Display display = Display.getDisplay(LocationReporter.getInstance().getMidlet());
            await("the refusal message", 3000, () -> display.getCurrent() instanceof Alert);
            display.setCurrent(canvas);
        } finally {
            FixedVector.getConfig().setFlags(0);
        }
    }
}
