package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.googlenav.GoogleNav;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Searching in part 001 as the program runs: the MIDlet starts headless against the map server
 * stand-in, the first-run terms are accepted, the search box (MemoryQueryOption) is opened the
 * way the menu and the nearby link open it, a query is submitted in it, and the place the server
 * finds reaches the results panel; the search is saved and read back as on the next start.
 */
public class SearchTest {

    private static HttpServer server;
    private static MapScreen mapScreen;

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

        Field field = GoogleNav.class.getDeclaredField("mapScreen");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && mapScreen == null) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GoogleNav) {
                mapScreen = (MapScreen) field.get(midlet);
            }
            Thread.sleep(50);
        }
        assertNotNull("the map screen was never made", mapScreen);
        acceptTerms();
    }

    /** The terms page gives its accept result, and the map screen handles it as a chosen item. */
    private static void acceptTerms() throws Exception {
        final NavController2 nav = mapScreen.navController;
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end
                && !(nav.helpView != null && nav.activeScreen == nav.helpView)) {
            Thread.sleep(50);
        }
        if (nav.activeScreen != nav.helpView) {
            return;
        }
        final Field result = HelpView.class.getDeclaredField("pendingResult");
        result.setAccessible(true);
        final Method handle = MapScreen.class.getDeclaredMethod("handleMenuAction");
        handle.setAccessible(true);
        onUi(() -> {
            result.set(nav.helpView, Boolean.TRUE);
            handle.invoke(mapScreen);
            return null;
        });
        end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && mapScreen.navController.activeScreen != null
                && !(mapScreen.navController.activeScreen instanceof WhatsNewScreen)) {
            Thread.sleep(50);
        }
        if (nav.activeScreen != null) {
            onUi(() -> {
                nav.activeScreen.hide();
                return null;
            });
        }
    }

    /** Runs on the canvas's UI queue, as key presses do, and returns what the call returned. */
    private static <T> T onUi(Callable<T> call) throws Exception {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        mapScreen.canvas.runLater(() -> {
            try {
                value.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the UI queue did not run the call", done.await(5, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw failure.get();
        }
        return value.get();
    }

    private static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (onUi(condition)) {
                return true;
            }
            Thread.sleep(50);
        }
        return onUi(condition);
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the search box as the nearby link does, types the query and submits it. */
    private static MemoryQueryOption submitQuery(final String query) throws Exception {
        return onUi(() -> {
            assertTrue(mapScreen.navController.loadUrl("nearby:", ""));
            MemoryQueryOption box = mapScreen.navController.getMemoryQuery();
            assertSame(box, mapScreen.navController.activeScreen);
            assertEquals("o", box.tag);
            box.textField.setText(query);
            box.handleEvent(ConfigKeys.submitMode, null);
            return box;
        });
    }

    private static void pressHash() throws Exception {
        onUi(() -> {
            mapScreen.sendKeyAction(new KeyPress(35, 35, 13, false));
            return null;
        });
    }

    @Test(timeout = 30000)
    public void aQueryComesBackAsAPlaceInTheResultsAndIsSaved() throws Exception {
        final SearchResultsPanel results = mapScreen.mainController.searchResultsPanel;
        final Field tiles = MapScreen.class.getDeclaredField("mapTiles");
        tiles.setAccessible(true);
        final Coordinate centre = onUi(() -> ((MapTileManager) tiles.get(mapScreen)).getCenter());
        submitQuery("coffee");
        assertTrue("no result reached the results panel", await(() -> results.model instanceof UIHelper
                && ((UIHelper) results.model).getCount() > 0
                && "coffee".equals(((UIHelper) results.model).label), 5000));
        UIHelper result = onUi(() -> (UIHelper) results.model);
        Place place = (Place) result.getItem(0);
        assertEquals("coffee", place.getDisplayTitle());
        // The stand-in puts what it finds at the centre of the viewport the search sent.
        assertEquals(centre.latitude, place.getCoordinate().latitude);
        assertEquals(centre.longitude, place.getCoordinate().longitude);
        assertEquals(null, mapScreen.navController.activeScreen);
        assertSame("the results are not what the map shows", results,
                onUi(() -> mapScreen.mainController.activePanel()));
        // '#' switches the one place shown on the map (mode 1) to mode 2 and back.
        assertEquals(1, (int) onUi(() -> result.getState()));
        pressHash();
        assertEquals(2, (int) onUi(() -> result.getState()));
        // Mode 2 lays out the selected place's details over the map.
        assertTrue("no place details laid out", onUi(() -> results.isRouteActive()));
        pressHash();
        assertEquals(1, (int) onUi(() -> result.getState()));
        // Modify search from the place's links opens the ways to search again for this search.
        onUi(() -> {
            assertTrue(mapScreen.navController.loadUrl("modifysearch:1", "1"));
            return null;
        });
        UiComponent modify = onUi(() -> mapScreen.navController.activeScreen);
        assertTrue("no modify search screen: " + modify, modify instanceof LocationSearch);
        assertSame(result, ((LocationSearch) modify).uiHelper);
        assertEquals(1, ((LocationSearch) modify).cursorKind);
        onUi(() -> {
            modify.hide();
            return null;
        });
        // The search box remembers the query.
        assertEquals("coffee", onUi(() -> mapScreen.navController.getMemoryQuery().getLastValue()));
        assertEquals("coffee", onUi(() -> ((MruStringStore) mapScreen.navController.getMemoryQuery()
                .getRecordStore()).getEntry(0)));

        // Saved as it showed: a start within 4 h of the last session reads it back from the
        // store (MapScreen.checkSessionExpiry); one after that leaves the results as they are.
        final Field last = MapScreen.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        onUi(() -> {
            last.setLong(mapScreen, System.currentTimeMillis() - 5L * 3600000L);
            mapScreen.checkSessionExpiry();
            return null;
        });
        Thread.sleep(300);
        assertSame("an old session brought the search back", result, onUi(() -> results.model));
        onUi(() -> {
            last.setLong(mapScreen, System.currentTimeMillis() - 3600000L);
            mapScreen.checkSessionExpiry();
            return null;
        });
        assertTrue("the saved search did not come back", await(() -> results.model instanceof UIHelper
                && results.model != result
                && "coffee".equals(((Place) ((UIHelper) results.model).getItem(0)).getDisplayTitle()), 3000));
    }

    @Test(timeout = 30000)
    public void anEmptyQueryIsNotSent() throws Exception {
        final SearchResultsPanel results = mapScreen.mainController.searchResultsPanel;
        final Object before = onUi(() -> results.model);
        final MemoryQueryOption box = submitQuery("   ");
        Thread.sleep(1000);
        assertSame("the box was left on an empty query", box, onUi(() -> mapScreen.navController.activeScreen));
        assertEquals(3, box.state);
        assertSame("a search went out for an empty query", before, onUi(() -> results.model));
        onUi(() -> {
            box.hide();
            return null;
        });
    }
}
