package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.act;
import static unnamed.RunningApp.current;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.sendKeyOnUi;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Acting on a place in part 001, as the program runs: the MIDlet starts headless against the map
 * server stand-in and the first-run terms are accepted; then a place's action links go to the map
 * screen as a chosen row hands them over (texting, mail, KML), and select on the map opens the
 * point's context menu, whose nearby search takes a typed query.
 */
public class PlaceActionsTest {

    private static File outbox;

    /** What the emulator was asked to hand to the phone (platformRequest), in order. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("sms.outbox", outbox.getPath());
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        RunningApp.closeScreens();
    }

    private static File[] sent() {
        File[] files = outbox.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void awaitRequest(String url) throws Exception {
        RunningApp.await("the phone asked to open " + url, 6000, () -> requests.contains(url));
    }

    /** Waits for the text box a form opened, types into it and confirms it with OK. */
    private static TextBox typeIntoTextBox(String text) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        RunningApp.await("a text box", 3000, () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // The field ignores commands in the first second after it opened.
        Thread.sleep(1100);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Command ok = null;
        for (Object command : (Vector<?>) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                ok = (Command) command;
            }
        }
        assertTrue("the text box has no OK command", ok != null);
        Command okCommand = ok;
        CommandListener commandListener = (CommandListener) listener.invoke(box);
        onUi(() -> {
            commandListener.commandAction(okCommand, box);
            return null;
        });
        return box;
    }

    @Test(timeout = 60000)
    public void aPlaceIsTextedCalledSharedAndLookedUp() throws Exception {
        int before = sent().length;
        // The SMS row of a place hands over its number with its name in brackets.
        act("sendsms:5551234[Corner Cafe]");
        assertTrue("no SMS form: " + current(), current() instanceof LoginPanel);
        LoginPanel form = (LoginPanel) current();
        assertEquals("5551234", form.getNumber());
        // The form opens on the text row: select opens its field, then select on send sends.
        sendKeyOnUi(7);
        typeIntoTextBox("Meet me at Corner Cafe");
        assertEquals("Meet me at Corner Cafe", form.getText());
        sendKeyOnUi(7);
        RunningApp.await("a message in the outbox", 5000, () -> sent().length == before + 1);
        String message = null;
        for (File file : sent()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("Corner Cafe")) {
                message = text;
            }
        }
        assertEquals("To: 5551234\n\nMeet me at Corner Cafe\n", message);
        RunningApp.await("the form closed", 3000, () -> current() == null);

        // Mailing goes to the phone (a found place's call and web rows, taken by keys, are
        // PlaceDetailsTest's; no row of this build hands over the mail, SMS or KML links).
        String mail = Place.buildMailto(null, "Corner Cafe", "Corner Cafe\n5551234");
        act(mail);
        awaitRequest(mail);

        // A KML link is searched for as a link (search kind 3): the stand-in names what it finds
        // by the query.
        SearchResultsPanel results = RunningApp.screen.mainController.searchResultsPanel;
        act("kmlload:http://example.com/cafes.kml");
        RunningApp.await("the KML places", 5000, () -> onUi(() -> results.model instanceof UIHelper
                && ((UIHelper) results.model).getCount() > 0 && "http://example.com/cafes.kml"
                .equals(((Place) ((UIHelper) results.model).getItem(0)).getDisplayTitle())));
        onUi(() -> {
            results.clearState();
            return null;
        });

        // A map point: select on the map opens its context menu, which looks the point up.
        sendKeyOnUi(1);
        sendKeyOnUi(7);
        assertTrue("no context menu: " + current(), current() instanceof SelectionScreen);
        SelectionScreen menu = (SelectionScreen) current();
        Coordinate point = onUi(() -> ((MapTileManager) RunningApp.field(MapScreen.class,
                RunningApp.screen, "mapTiles")).getCenter());
        RunningApp.await("what's here", 5000, () -> RunningApp.field(SelectionScreen.class, menu,
                "address") != null);
        // The stand-in's address of a point starts with its own coordinates.
        String address = (String) RunningApp.field(SelectionScreen.class, menu, "address");
        assertTrue("what's here: " + address, address.startsWith(String.format(Locale.ROOT,
                "%.5f, %.5f", point.latitude / 1e6, point.longitude / 1e6)));
        // Its last item searches near the point: the search box opens for it.
        for (int i = 0; i < 6; i++) {
            sendKeyOnUi(2);
        }
        sendKeyOnUi(7);
        RunningApp.await("the nearby search box", 3000, () -> current() instanceof MemoryQueryOption);
        MemoryQueryOption box = (MemoryQueryOption) current();
        assertEquals("c", box.tag);
        // Select on its query field, a query typed: the places found there show.
        sendKeyOnUi(7);
        RunningApp.type("pizza");
        RunningApp.await("the places near the point", 5000, () -> onUi(() -> results.model instanceof UIHelper
                && "pizza".equals(((UIHelper) results.model).label)));
        onUi(() -> {
            results.clearState();
            return null;
        });
    }

    @Test(timeout = 30000)
    public void anSmsWithoutANumberIsNotSent() throws Exception {
        int before = sent().length;
        act("sendsms:[Corner Cafe]");
        assertTrue("no SMS form: " + current(), current() instanceof LoginPanel);
        LoginPanel form = (LoginPanel) current();
        sendKeyOnUi(7);
        // The text is held to 140 characters by its field.
        TextBox box = typeIntoTextBox("Meet me there");
        assertEquals(140, box.getMaxSize());
        sendKeyOnUi(7);
        Thread.sleep(500);
        assertTrue("the form closed", current() == form);
        assertEquals("a message went out", before, sent().length);
        assertEquals("", form.getNumber());
    }
}
