package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.link;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.reachTheMap;
import static unnamed.RunningApp.shown;
import static unnamed.RunningApp.type;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Acting on a place in part 002, as the program runs: the MIDlet starts headless against the map
 * server stand-in, the terms are accepted, then a place's links (SMS, call, share, KML) go to the
 * engine as a selected link of a place hands them over, and select on the map opens the context
 * menu of the map point, which asks the server what is there.
 */
public class PlaceActionsTest {

    private static File outbox;
    private static Engine engine;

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

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("sms.outbox", outbox.getPath());
        RunningApp.start();
        engine = RunningApp.engine;
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (engine.currentTask() != null && System.currentTimeMillis() < end) {
            key(8);
            Thread.sleep(50);
        }
        assertEquals("a screen stays open", null, engine.currentTask());
    }

    private static File[] sent() {
        File[] files = outbox.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void awaitRequest(String url) throws Exception {
        await("the phone asked to open " + url + " (" + requests + ")", 6000,
                () -> requests.contains(url));
    }

    @Test
    public void aPlaceIsTextedCalledSharedAndLookedUp() throws Exception {
        // The SMS link of a place carries its number with its name in brackets.
        int before = sent().length;
        link("sendsms:5551234[Corner Cafe]");
        assertTrue("no SMS form: " + engine.currentTask(),
                engine.currentTask() instanceof SmsForm);
        SmsForm form = (SmsForm) engine.currentTask();
        assertEquals("5551234", form.getNumber());
        // The form opens on the text item: select opens its field, then select on submit sends.
        key(7);
        type("Meet me at Corner Cafe");
        assertEquals("Meet me at Corner Cafe", form.getText());
        key(7);
        await("a message in the outbox", 5000, () -> sent().length == before + 1);
        String message = null;
        for (File file : sent()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("Corner Cafe")) {
                message = text;
            }
        }
        assertEquals("To: 5551234\n\nMeet me at Corner Cafe\n", message);
        key(8);

        // Calling: the tel: link goes to the phone, after the event upload where the engine asks.
        link("tel:5551234");
        awaitRequest("tel:5551234");
        // Sharing by e-mail: a mailto: link with the place as subject and body.
        link(Checker.buildShareText(null, "Corner Cafe", "Corner Cafe, 1 Main St"));
        awaitRequest("mailto:?subject=Corner+Cafe&body=Corner+Cafe%2C+1+Main+St");
        // A web link outside the map server goes to the phone's browser.
        link("http://cafe.example/menu");
        awaitRequest("http://cafe.example/menu");
        // A web link to a page of the map server opens in the app's page browser instead.
        String serverPage = EmptyTile.getInstance().getBaseUrl() + "reviews.html";
        link(serverPage);
        assertTrue("no page browser: " + engine.currentTask(), engine.currentTask() instanceof HistoryBrowser);
        assertTrue("the phone was asked to open " + serverPage, !requests.contains(serverPage));
        key(8);

        // A map point: select on the map opens its context menu, which asks what is there.
        key(7);
        assertTrue("no context menu: " + engine.currentTask(), engine.currentTask() instanceof ChoiceMenuScreen);
        ChoiceMenuScreen menu = (ChoiceMenuScreen) engine.currentTask();
        Item point = ((TileMapController) field(engine, "tiles")).center();
        String here = String.format(Locale.ROOT, "%.5f, %.5f", point.latitude / 1e6,
                point.longitude / 1e6);
        await("what's here", 5000, () -> here.equals(menu.title));
        // Its second item asks for directions to the point.
        key(2);
        key(7);
        await("the directions form", 3000, () -> engine.currentTask() instanceof DirectionsWizard);
        DateInputForm request = (DateInputForm) field(engine.currentTask(), "requestData");
        assertEquals(point, request.end.coordinates);
        key(8);
        // The first item asks for directions from the point, the fourth searches near it.
        key(7);
        key(7);
        await("the directions form", 3000, () -> engine.currentTask() instanceof DirectionsWizard);
        request = (DateInputForm) field(engine.currentTask(), "requestData");
        assertEquals(point, request.start.coordinates);
        key(8);
        key(7);
        for (int i = 0; i < 3; i++) {
            key(2);
        }
        key(7);
        await("the nearby search form", 3000, () -> engine.currentTask() instanceof MemoryQueryForm);
        assertEquals("c", ((MemoryQueryForm) engine.currentTask()).mode);
        key(8);

        // A KML link of a place: the server is asked, as a search of type 3 for the file's
        // address, for the places the file holds.
        String kml = "http://127.0.0.1/file/cafes.kml";
        link("kmlload:" + kml);
        TaskDispatcher tasks = (TaskDispatcher) field(engine, "taskDispatcher");
        PageFactory page = ((ChoiceField) field(tasks, "pendingRequest")).target;
        assertEquals(kml, page.query);
        assertEquals(3, page.type);
    }

    @Test
    public void anSmsWithoutANumberIsNotSent() throws Exception {
        int before = sent().length;
        link("sendsms:[Corner Cafe]");
        assertTrue("no SMS form: " + engine.currentTask(),
                engine.currentTask() instanceof SmsForm);
        SmsForm form = (SmsForm) engine.currentTask();
        key(7);
        // The text is held to 140 characters by its field.
        await("a text box", 3000, () -> shown() instanceof TextBox);
        assertEquals(140, ((TextBox) shown()).getMaxSize());
        type("Meet me there");
        // Submit is refused while the number is empty: the form stays and nothing is sent.
        key(7);
        Thread.sleep(500);
        assertTrue("the form closed", engine.currentTask() == form);
        assertEquals("a message went out", before, sent().length);
        assertEquals("", form.getNumber());
    }
}
