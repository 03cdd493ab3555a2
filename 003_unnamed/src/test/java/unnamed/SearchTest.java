package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Searching, as the program runs: the MIDlet starts headless against the map server stand-in,
 * the first-run terms are accepted with a key, then the search form is opened from the menu, a
 * query is typed into its text box, and the places the server finds show in the results view
 * and on the map.
 */
public class SearchTest {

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
        acceptTerms();
    }

    /**
     * The first run shows the terms page: once it has loaded, the focus is moved down to the
     * accept item and select is pressed.
     */
    private static void acceptTerms() throws Exception {
        Field acceptField = HelpController.class.getDeclaredField("acceptItem");
        acceptField.setAccessible(true);
        Field pageField = HelpController.class.getDeclaredField("currentPage");
        pageField.setAccessible(true);
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Screen screen = current();
            if (screen instanceof WhatsNewScreen) {
                // Accepting goes on to what is new, which back closes.
                press(8);
                continue;
            }
            if (!(screen instanceof HelpController)) {
                break;
            }
            Object accept = acceptField.get(screen);
            if (accept != null) {
                Object focused = onUi(() -> ((ScrollPane) pageField.get(screen)).asTopLevel());
                press(focused == accept ? 7 : 2);
            }
            Thread.sleep(50);
        }
        assertEquals("the first-run pages stayed", null, current());
    }

    private static Controller controllerOf(MainCanvas canvas) throws Exception {
        Field field = MainCanvas.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (Controller) field.get(canvas);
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

    private static Screen current() throws Exception {
        return onUi(() -> controller.stateController.currentScreen);
    }

    private static void press(int keyCode) throws Exception {
        onUi(() -> {
            controller.handleKey(KeyPress.ofKeyCode(keyCode));
            return null;
        });
    }

    /** Waits for the text box the form opened, types into it and confirms it with OK. */
    private static void typeIntoTextBox(String text) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        Displayable box = null;
        while (System.currentTimeMillis() < end) {
            box = Display.getDisplay(LocationReporter.getInstance().getMidlet()).getCurrent();
            if (box instanceof TextBox) {
                break;
            }
            Thread.sleep(20);
        }
        assertTrue("no text box opened: " + box, box instanceof TextBox);
        TextBox textBox = (TextBox) box;
        textBox.setString(text);
        // The field ignores commands in the first second after it opened.
        Thread.sleep(1100);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Command ok = null;
        for (Object command : (Vector<?>) commands.invoke(textBox)) {
            if (((Command) command).getCommandType() == Command.OK) {
                ok = (Command) command;
            }
        }
        assertNotNull("the text box has no OK command", ok);
        final Command okCommand = ok;
        final CommandListener commandListener = (CommandListener) listener.invoke(textBox);
        onUi(() -> {
            commandListener.commandAction(okCommand, textBox);
            return null;
        });
    }


    /** Opens the search form from the menu: the left soft key, then select on its first item. */
    private static MemoryQueryStep openSearchForm() throws Exception {
        press(5);
        press(7);
        Screen form = current();
        assertTrue("the search form did not open: " + form, form instanceof MemoryQueryStep);
        return (MemoryQueryStep) form;
    }

    /** Waits until the condition holds on the UI thread, for at most the time given. */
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

    @Test
    public void aTypedQueryComesBackAsAPlaceInTheListAndOnTheMap() throws Exception {
        final SearchResultsView results = controller.navigation.searchView;
        final Coordinate centre = onUi(() -> results.appState.getCenter());
        openSearchForm();
        // The first entry of the form is the one that opens the text box.
        press(7);
        typeIntoTextBox("coffee");

        assertTrue("no result reached the results view", await(() -> results.hasModel()
                && results.getModel().getWidth() > 0
                && "coffee".equals(((UiHelper) results.getModel()).sharedName), 5000));
        UiHelper result = onUi(() -> (UiHelper) results.getModel());
        Place place = (Place) result.getItem(0);
        assertEquals("coffee", place.getTitle());
        // The server places what it finds at the centre of the viewport the search sent.
        assertEquals(centre.latitude, place.getLocation().latitude);
        assertEquals(centre.longitude, place.getLocation().longitude);
        assertEquals(2, result.version);
        assertSame("the results are not what the map shows", results,
                onUi(() -> controller.navigation.getActivePanel()));
        assertEquals(null, current());
        // One place: it is shown on the map (mode 1); '#' switches to the list (3) and back.
        assertEquals(1, (int) onUi(() -> (int) results.getModel().getFlags()));
        pressHash();
        assertEquals(3, (int) onUi(() -> (int) results.getModel().getFlags()));
        // Select in the list opens the place's details (2); back returns to the list.
        press(7);
        assertEquals(2, (int) onUi(() -> (int) results.getModel().getFlags()));
        assertTrue("no details shown", onUi(() -> results.currentText) instanceof TabbedPanel);
        assertTrue("the map stopped painting", onUi(() -> controller.isShowing()));
        press(8);
        assertEquals(3, (int) onUi(() -> (int) results.getModel().getFlags()));
        pressHash();
        assertEquals(1, (int) onUi(() -> (int) results.getModel().getFlags()));

        // The details' links come to the controller: nearby opens the search form for a search
        // around here, modify search the form of the ways to search again.
        onUi(() -> {
            controller.loadUrl("nearby:");
            return null;
        });
        assertTrue("no search form for nearby: " + current(), current() instanceof MemoryQueryStep);
        assertEquals("o", ((MemoryQueryStep) current()).text);
        press(8);
        assertEquals(null, current());
        onUi(() -> {
            controller.loadUrl("modifysearch:1");
            return null;
        });
        assertTrue("no modify search form: " + current(), current() instanceof ServerListScreen);
        assertSame(result, ((ServerListScreen) current()).helper);
        assertEquals(1, ((ServerListScreen) current()).mode);
        press(8);
        assertEquals(null, current());

        // The search was saved as it showed; a start reads it back from the store and shows it.
        onUi(() -> {
            results.restoreState();
            return null;
        });
        assertTrue("the saved search did not come back", await(() -> results.getModel() != result
                && "coffee".equals(((Place) results.getModel().getItem(0)).getTitle()), 3000));
    }

    private static void pressHash() throws Exception {
        onUi(() -> {
            controller.handleKey(new KeyPress(35, 35, 13, false));
            return null;
        });
    }

    @Test
    public void anEmptyQueryIsNotSent() throws Exception {
        final SearchResultsView results = controller.navigation.searchView;
        final Sizable before = onUi(() -> results.getModel());
        final MemoryQueryStep form = openSearchForm();
        press(7);
        typeIntoTextBox("   ");
        Thread.sleep(1000);
        assertSame("the form was left on an empty query", form, current());
        assertEquals(3, form.state);
        assertSame("a search went out for an empty query", before,
                onUi(() -> results.getModel()));
        // Back closes the form, and sends nothing either.
        press(8);
        assertEquals(null, current());
        Thread.sleep(1000);
        assertSame("back sent the empty query", before, onUi(() -> results.getModel()));
    }
}
