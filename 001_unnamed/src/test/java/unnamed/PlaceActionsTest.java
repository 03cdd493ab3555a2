package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.act;
import static unnamed.RunningApp.current;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.sendKeyOnUi;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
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
 * server stand-in and the first-run terms are accepted; then a found place's SMS, mail and KML
 * rows are taken by keys, and select on the map opens the point's context menu, whose nearby
 * search takes a typed query.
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

    /**
     * '#' lays the found place's details over the map; down (key 2), pressed the times given,
     * moves to a row.
     */
    private static void openRow(int downs) throws Exception {
        SearchResultsPanel results = RunningApp.screen.mainController.searchResultsPanel;
        onUi(() -> {
            RunningApp.screen.sendKeyAction(new KeyPress(35, 35, 13, false));
            return null;
        });
        RunningApp.await("the place's details", 5000, () -> onUi(results::isRouteActive));
        for (int i = 0; i < downs; i++) {
            sendKeyOnUi(2);
        }
        awaitRowInView();
    }

    /** Select takes the chosen row once it has scrolled into view. */
    private static void awaitRowInView() throws Exception {
        SearchResultsPanel results = RunningApp.screen.mainController.searchResultsPanel;
        Widget row = onUi(() -> ((ScrollPane) results.routeWidget.getFirstElement()).getAttached());
        RunningApp.await("the row in view", 3000, () -> onUi(row::canInteract));
    }

    @Test(timeout = 60000)
    public void aPlaceIsTextedCalledSharedAndLookedUp() throws Exception {
        int before = sent().length;
        SearchResultsPanel results = RunningApp.screen.mainController.searchResultsPanel;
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

        // A found place's details: the SMS row follows the call row; select opens the message
        // form to the place's number.
        RunningApp.search("tea");
        Place place = onUi(() -> (Place) ((UIHelper) results.model).getItem(0));
        String phone = place.getPhoneNumber();
        openRow(1);
        sendKeyOnUi(7);
        assertTrue("no SMS form: " + current(), current() instanceof LoginPanel);
        LoginPanel form = (LoginPanel) current();
        assertEquals(phone, form.getNumber());
        // The form opens on the text row: select opens its field, then select on send sends.
        sendKeyOnUi(7);
        typeIntoTextBox("Meet me at tea");
        assertEquals("Meet me at tea", form.getText());
        sendKeyOnUi(7);
        RunningApp.await("a message in the outbox", 5000, () -> sent().length == before + 1);
        String message = null;
        for (File file : sent()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("tea")) {
                message = text;
            }
        }
        assertEquals("To: " + phone + "\n\nMeet me at tea\n", message);
        RunningApp.await("the form closed", 3000, () -> current() == null);

        // The last row mails the place: the mailto: link, the place's name its subject and its
        // text's first line, the number below, goes to the phone.
        openRow(12);
        sendKeyOnUi(7);
        String number = URLEncoder.encode("\n" + phone, "UTF-8");
        RunningApp.await("the mail", 6000, () -> requests.stream().anyMatch(
                url -> url.startsWith("mailto:?subject=tea&body=tea%0A") && url.contains(number)));

        // The row above it loads the place's KML file: a search for its address (search kind 3).
        String kml = place.getKmlUrl();
        assertTrue(kml, kml.startsWith("http://places.example/"));
        openRow(12);
        sendKeyOnUi(1);
        awaitRowInView();
        sendKeyOnUi(7);
        RunningApp.await("the KML places", 5000, () -> onUi(() -> results.model instanceof UIHelper
                && kml.equals(((UIHelper) results.model).label)));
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
