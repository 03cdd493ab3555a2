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
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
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
 * Map layers as a user switches them in part 002: the MIDlet starts headless against the map
 * server stand-in, the terms are accepted with their soft command, then keys 2 and 7 and the
 * options menu (its soft command, down, select) go to the map canvas. The canvas is painted into
 * an image to see the satellite tiles the server sent.
 */
public class MapLayersTest {

    private static HttpServer server;
    private static MenuCanvas canvas;
    private static Engine engine;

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
        long end = System.currentTimeMillis() + 10000;
        while (engine == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof MenuCanvas) {
                canvas = (MenuCanvas) current;
                engine = (Engine) field(canvas, "screen");
            }
            Thread.sleep(50);
        }
        assertTrue("no map canvas", engine != null);
    }

    static <T> T onUi(Callable<T> call) throws Exception {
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

    static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            return null;
        });
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** The native command shown for the spec, or null when the canvas does not offer it. */
    static javax.microedition.lcdui.Command commandFor(Command2 spec) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(canvas)) {
            if (spec.equals(MenuCanvas.findSpec((javax.microedition.lcdui.Command) c))) {
                return (javax.microedition.lcdui.Command) c;
            }
        }
        return null;
    }

    /** Picks the command from the canvas's native menu, as the user does. */
    static void choose(Command2 spec) throws Exception {
        javax.microedition.lcdui.Command command = commandFor(spec);
        assertTrue("the canvas offers no command " + spec.label, command != null);
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        javax.microedition.lcdui.CommandListener listener =
                (javax.microedition.lcdui.CommandListener) m.invoke(canvas);
        onUi(() -> {
            listener.commandAction(command, canvas);
            return null;
        });
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The right soft key accepts the terms; back leaves the what's-new page: the map shows. */
    private static void reachTheMap() throws Exception {
        await("the terms page", 10000, () -> engine.currentTask() instanceof MainTask
                || Engine.termsAccepted());
        long end = System.currentTimeMillis() + 10000;
        while (engine.currentTask() != null || !Engine.termsAccepted()) {
            assertTrue("still on " + engine.currentTask(), System.currentTimeMillis() < end);
            if (engine.currentTask() instanceof MainTask) {
                if (commandFor(ServiceTable.CONFIRM) != null) {
                    choose(ServiceTable.CONFIRM);
                }
            } else {
                onUi(() -> {
                    engine.onKeyEvent(KeyPress.ofCode(8));
                    return null;
                });
            }
            Thread.sleep(100);
        }
        assertTrue("terms accepted", Engine.termsAccepted());
    }

    /** Paints the map canvas and counts the pixels of the colour (RGB). */
    private static int count(int rgb) throws Exception {
        javax.microedition.lcdui.Image image =
                javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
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
        return AppConfig.getInstance().getStorage().read("TRAFFIC_ON");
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

    /** The stand-in's satellite ground colour. */
    private static final int SATELLITE_GROUND = 0x4a5d3a;

    @Test
    public void keysAndMenuSwitchSatelliteTrafficAndClearTheMap() throws Exception {
        reachTheMap();
        if (engine.isSatelliteShown()) {
            press(Canvas.KEY_NUM2);
        }
        assertFalse(engine.isSatelliteShown());
        press(Canvas.KEY_NUM2);
        assertTrue("key 2 shows satellite", engine.isSatelliteShown());
        await("satellite tiles from the server", 5000, () -> count(SATELLITE_GROUND) > 1000);

        // Traffic shows from zoom 9: the JAD's AltZoomInKey (key 1) zooms in.
        TileMapController tiles = (TileMapController) field(engine, "tiles");
        for (int i = 0; i < 20 && tiles.zoom().level < 12; i++) {
            press(Canvas.KEY_NUM1);
        }
        assertTrue("zoomed in to " + tiles.zoom().level, tiles.zoom().level >= 12);
        if (engine.isTrafficOn()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", engine.isTrafficOn());
        assertArrayEquals(new byte[] {1}, trafficRecord());

        // 45 idle minutes: the engine's tick turns traffic off and stores that.
        Field idle = Engine.class.getDeclaredField("lastActivityTime");
        idle.setAccessible(true);
        idle.setLong(engine, System.currentTimeMillis() - 45L * 60 * 1000 - 1000);
        await("traffic off after 45 idle minutes", 3000, () -> !engine.isTrafficOn());
        assertArrayEquals(new byte[] {0}, trafficRecord());

        press(Canvas.KEY_NUM2);
        assertFalse("key 2 again shows the map", engine.isSatelliteShown());
        await("map tiles back", 5000, () -> count(SATELLITE_GROUND) == 0);

        // The options menu: its soft key opens it, down to the traffic item, select.
        choose(ServiceTable.OPTIONS);
        assertTrue("options menu open", onUi(() -> ((ToolBar) field(engine, "toolBar")).isMenuOpen()));
        pickMenuItem(ToolBar.TRAFFIC);
        assertTrue("menu item shows traffic", engine.isTrafficOn());
        assertFalse("menu closed", onUi(() -> ((ToolBar) field(engine, "toolBar")).isMenuOpen()));

        // Clear map: traffic and every layer go off the map.
        choose(ServiceTable.OPTIONS);
        pickMenuItem(ToolBar.CLEAR_MAP);
        assertFalse("traffic cleared", engine.isTrafficOn());
        assertArrayEquals(new byte[] {0}, trafficRecord());
        assertFalse("map cleared", onUi(() -> engine.hasLayers()));
    }

    @Test
    public void satelliteIsRefusedWithItsMessageWhereTheFlagsTurnItOff() throws Exception {
        reachTheMap();
        if (engine.isSatelliteShown()) {
            press(Canvas.KEY_NUM2);
        }
        EmptyTile flags = EmptyTile.getInstance();
        // The build's feature flags: test build, China mode, no satellite, no traffic.
        EmptyTile.setDefault(new EmptyTile(false, false, true, false));
        try {
            ToolBar menu = new ToolBar(engine, canvas, true, AppConfig.getInstance());
            assertFalse("no satellite item where satellite is off",
                    ((java.util.Vector<?>) field(menu, "items")).contains(ToolBar.SATELLITE));
            AppConfig notifier = (AppConfig) field(engine, "notifier");
            press(Canvas.KEY_NUM2);
            assertFalse("satellite refused", engine.isSatelliteShown());
            assertEquals("the refusal message", AppConfig.getString(360), notifier.getMessage());
            Thread.sleep(300);
            assertTrue("map tiles stay", count(SATELLITE_GROUND) == 0);
        } finally {
            EmptyTile.setDefault(flags);
        }
    }

    /** Moves the open menu's cursor down to the item and selects it, as the keys do. */
    private static void pickMenuItem(Command2 item) throws Exception {
        ToolBar toolBar = (ToolBar) field(engine, "toolBar");
        ListBox popup = (ListBox) field(toolBar, "popup");
        for (int i = 0; i < popup.getItemCount() && !item.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals("menu item reached", item, popup.getSelectedItem());
        press(canvas.getKeyCode(Canvas.FIRE));
    }
}
