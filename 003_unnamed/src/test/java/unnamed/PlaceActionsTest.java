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
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Acting on a place, as the program runs: the MIDlet starts headless against the map server
 * stand-in, the first-run terms are accepted with a key, then a place's action links go through
 * the map controller as a selected item hands them over.
 */
public class PlaceActionsTest {

    private static HttpServer server;
    private static File outbox;
    private static MainCanvas canvas;
    private static Controller controller;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("sms.outbox", outbox.getPath());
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

    /** What the emulator was asked to hand to the phone (platformRequest), in order. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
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

    private static Display display() {
        return Display.getDisplay(LocationReporter.getInstance().getMidlet());
    }

    private static File[] sent() {
        File[] files = outbox.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void aPlaceIsTextedCalledAndLookedUp() throws Exception {
        int before = sent().length;
        // The SMS item of a place hands over its number with its name in brackets.
        onUi(() -> {
            controller.loadUrl("sendsms:5551234[Corner Cafe]");
            return null;
        });
        assertTrue("no SMS form: " + current(), current() instanceof LoginForm);
        LoginForm form = (LoginForm) current();
        assertEquals("5551234", form.getNumber());

        // The form opens on the text item: select opens its field, then submit sends.
        press(7);
        typeIntoTextBox("Meet me at Corner Cafe");
        assertEquals("Meet me at Corner Cafe", form.getText());
        press(7);

        long end = System.currentTimeMillis() + 5000;
        while (sent().length == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("one message in the outbox", before + 1, sent().length);
        String message = null;
        for (File file : sent()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("Corner Cafe")) {
                message = text;
            }
        }
        assertEquals("To: 5551234\n\nMeet me at Corner Cafe\n", message);
        press(8);
        assertEquals("the form stayed", null, current());

        // Calling the place: the tel: link goes to the phone (after the event upload when the
        // server's flag asks for it).
        onUi(() -> {
            controller.loadUrl("tel:5551234");
            return null;
        });
        end = System.currentTimeMillis() + 5000;
        while (!requests.contains("tel:5551234") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the phone was not asked to call: " + requests, requests.contains("tel:5551234"));

        // A map point: select on the map opens its context menu, which looks the point up.
        press(1);
        press(4);
        press(7);
        assertTrue("no context menu: " + current(), current() instanceof SelectionScreen);
        SelectionScreen menu = (SelectionScreen) current();
        Coordinate point = onUi(() -> ((AppState) field(menu, "appState")).getPosition());
        end = System.currentTimeMillis() + 5000;
        while (field(menu, "selectedName") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("what's here", String.format(Locale.ROOT, "%.5f, %.5f",
                point.latitude / 1e6, point.longitude / 1e6), field(menu, "selectedName"));
        // Its first item asks for directions to the point.
        press(2);
        press(7);
        assertTrue("no directions: " + current(), current() instanceof DirectionsWizard);
        DateInputScreen request = (DateInputScreen) field(current(), "request");
        assertEquals(point, request.to.coordinates);
    }

    @Test
    public void anSmsWithoutANumberIsNotSent() throws Exception {
        int before = sent().length;
        onUi(() -> {
            controller.loadUrl("sendsms:[Corner Cafe]");
            return null;
        });
        assertTrue("no SMS form: " + current(), current() instanceof LoginForm);
        LoginForm form = (LoginForm) current();
        press(7);
        // The text is held to 140 characters by its field.
        long end = System.currentTimeMillis() + 3000;
        while (!(display().getCurrent() instanceof TextBox) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(140, ((TextBox) display().getCurrent()).getMaxSize());
        typeIntoTextBox("Meet me there");
        // Submit is refused while the number is empty: the form stays and nothing is sent.
        press(7);
        Thread.sleep(500);
        assertTrue("the form closed", current() == form);
        assertEquals("a message went out", before, sent().length);
        assertEquals("", form.getNumber());
        press(8);
        assertEquals(null, current());
    }
}
