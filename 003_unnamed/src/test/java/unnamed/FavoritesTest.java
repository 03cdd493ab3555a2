package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Favourites and recent history in part 003, from the program's own start against the map server
 * stand-in: the terms are accepted with the select key, then the star key opens the favourites
 * list on the map; the favorite: link stars the map centre and the list renames it.
 */
public class FavoritesTest {

    private static HttpServer server;
    private static MainCanvas canvas;
    private static Controller controller;
    private static Display display;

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
        while (controller == null && System.currentTimeMillis() < end) {
            LocationReporter reporter = LocationReporter.getInstance();
            Object current = reporter == null || reporter.getMidlet() == null ? null
                    : Display.getDisplay(reporter.getMidlet()).getCurrent();
            if (current instanceof MainCanvas) {
                canvas = (MainCanvas) current;
                controller = (Controller) field(canvas, "controller");
            }
            Thread.sleep(50);
        }
        assertNotNull("the map canvas never came up", controller);
        display = Display.getDisplay(LocationReporter.getInstance().getMidlet());

        // The first run shows the terms page: once it has loaded, move to its accept item and
        // select it.
        end = System.currentTimeMillis() + 8000;
        while (onUi(() -> controller.stateController.currentScreen instanceof HelpController)
                && System.currentTimeMillis() < end) {
            Object help = onUi(() -> controller.stateController.currentScreen);
            Object focused = onUi(() -> ((ScrollPane) field(help, "currentPage")).asTopLevel());
            if (Boolean.TRUE.equals(field(help, "termsFetching")) || focused == null) {
                Thread.sleep(100);
            } else if (focused == field(help, "acceptItem")) {
                press(canvas.getKeyCode(Canvas.FIRE));
            } else {
                press(canvas.getKeyCode(Canvas.DOWN));
            }
        }
        assertTrue("the terms were not accepted", onUi(() -> Controller.isTermsAccepted()));
    }

    /** Runs the call on the UI thread, as the canvas gets its keys, and returns its result. */
    static <T> T onUi(Callable<T> call) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        final Object lock = new Object();
        display.callSerially(() -> {
            Object value;
            try {
                value = call.call();
            } catch (Throwable t) {
                value = t;
            }
            synchronized (lock) {
                result.set(value == null ? lock : value);
                lock.notifyAll();
            }
        });
        long end = System.currentTimeMillis() + 5000;
        synchronized (lock) {
            while (result.get() == null && System.currentTimeMillis() < end) {
                lock.wait(100);
            }
        }
        Object value = result.get();
        if (value instanceof Throwable) {
            throw new AssertionError("on the UI thread", (Throwable) value);
        }
        @SuppressWarnings("unchecked")
        T t = value == lock ? null : (T) value;
        return t;
    }

    static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            return null;
        });
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Closes the screens over the map (the what's-new page that follows the terms on a first run,
     * the favourites list) with the soft key that shows their back command.
     */
    private static void backToMap() throws Exception {
        long end = System.currentTimeMillis() + 4000;
        for (int i = 0; onUi(() -> controller.stateController.currentScreen) != null
                && System.currentTimeMillis() < end; i++) {
            press(i % 2 == 0 ? LocationReporter.leftSoftKey : LocationReporter.rightSoftKey);
            Thread.sleep(50);
        }
        assertEquals(null, onUi(() -> controller.stateController.currentScreen));
    }

    /** Types the text into the rename dialog the list opened and confirms it. */
    private static void rename(SelectionWidget list, String text) throws Exception {
        type((TextField) field(list, "input"), text);
    }

    /** Types the text into the open text dialog and confirms it. */
    private static void type(TextField input, String text) throws Exception {
        javax.microedition.lcdui.TextBox box =
                (javax.microedition.lcdui.TextBox) field(input, "box");
        long end = System.currentTimeMillis() + 4000;
        while (onUi(() -> display.getCurrent()) != box && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the rename dialog is not up", onUi(() -> display.getCurrent()) == box);
        Thread.sleep(1100); // the dialog ignores commands in its first second
        onUi(() -> {
            box.setString(text);
            input.commandAction((javax.microedition.lcdui.Command) field(input, "okCommand"), box);
            return null;
        });
    }

    /** Stars the map centre with the favorite: link and opens the rename dialog on it. */
    private static SelectionWidget starCentreAndEdit() throws Exception {
        onUi(() -> {
            controller.loadUrl("favorite:");
            return null;
        });
        Object screen = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after favorite: " + screen, screen instanceof SelectionWidget);
        // The new favourite's page: its name, then edit (focused), move and delete.
        press(canvas.getKeyCode(Canvas.FIRE));
        return (SelectionWidget) screen;
    }

    @Test
    public void starKeyListsAndTheLinkStarsAndRenamesTheMapCentre() throws Exception {
        backToMap();
        int before = onUi(() -> TreeNode.getInstance().getChildCount());

        press(42); // '*'
        Object screen = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after '*': " + screen, screen instanceof SelectionWidget);
        backToMap();

        String centre = onUi(() -> controller.navigation == null ? null
                : ((AppState) field(controller, "appState")).getCenter().toString());
        SelectionWidget list = starCentreAndEdit();
        TreeNode favorites = onUi(() -> TreeNode.getInstance());
        assertEquals(before + 1, (int) onUi(() -> favorites.getChildCount()));
        TreeNode added = onUi(() -> favorites.childAt(favorites.getChildCount() - 1, false));
        assertEquals(centre, added.getText());

        rename(list, "  Home  ");
        assertEquals("Home", onUi(() -> added.getText()));

        // Kept in the record store: a list read back from it, as at the next start, has it.
        TreeNode stored = onUi(() -> TreeNode.loadFavorites());
        assertEquals(before + 1, stored.getChildCount());
        TreeNode last = stored.childAt(before, false);
        assertTrue(last instanceof Place);
        assertEquals("Home", last.getText());
        assertEquals(centre, ((Place) last).getLocation().toString());
        backToMap();

        // A search typed on the nearby page goes to the recent queries and their record.
        onUi(() -> {
            controller.loadUrl("nearby:");
            return null;
        });
        Object search = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after nearby: " + search, search instanceof MemoryQueryStep);
        press(canvas.getKeyCode(Canvas.FIRE));
        Field input = BaseScreen.class.getDeclaredField("textField");
        input.setAccessible(true);
        type((TextField) input.get(search), " Pizza Place ");
        assertTrue(onUi(() -> RecentStrings.obtain("queryMemory").entries.contains("pizza place")));
        byte[] record = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("MRUMemory_queryMemory"));
        assertTrue(new String(record, StandardCharsets.UTF_8).contains("pizza place"));
    }

    @Test
    public void anEmptyNameOnRenameKeepsTheOldName() throws Exception {
        backToMap();
        SelectionWidget list = starCentreAndEdit();
        TreeNode added = onUi(() -> TreeNode.getInstance().getCurrentChild());
        String name = added.getText();

        rename(list, "   ");
        assertEquals(name, onUi(() -> added.getText()));
        assertTrue("an empty name ended the list", !onUi(() -> list.isDone()));
        TreeNode stored = onUi(() -> TreeNode.loadFavorites());
        assertEquals(name, stored.childAt(stored.getChildCount() - 1, false).getText());
        backToMap();
    }
}
