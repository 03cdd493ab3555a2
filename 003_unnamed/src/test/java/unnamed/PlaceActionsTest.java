package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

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
 * Acting on a place, as the program runs: the MIDlet starts headless against the map server
 * stand-in, the first-run terms are accepted with a key, then a place's action links go through
 * the map controller as a selected item hands them over.
 */
public class PlaceActionsTest {

    private static File outbox;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("sms.outbox", outbox.getPath());
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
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
        while (currentScreen() != null && System.currentTimeMillis() < end) {
            press(8);
        }
        assertEquals("a screen stays open", null, currentScreen());
    }

    /** Keys go to the controller as key codes (5 menu, 7 select, 8 back, ...). */
    private static void press(int keyCode) throws Exception {
        handleKey(keyCode);
    }

    private static File[] sent() {
        File[] files = outbox.listFiles();
        return files == null ? new File[0] : files;
    }

    /** The texts of the messages in the outbox, one after the other. */
    private static String outboxText() throws Exception {
        StringBuilder texts = new StringBuilder();
        for (File file : sent()) {
            texts.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return texts.toString();
    }

    /** Waits until the phone was asked to handle the URL. */
    private static void awaitRequest(String url) throws Exception {
        await("the phone to be handed " + url, 5000, () -> requests.contains(url));
    }

    @Test
    public void aPlaceIsTextedCalledAndLookedUp() throws Exception {
        int before = sent().length;
        long end;

        // A map point: select on the map opens its context menu, which looks the point up.
        press(1);
        press(4);
        press(7);
        assertTrue("no context menu: " + currentScreen(), currentScreen() instanceof SelectionScreen);
        SelectionScreen menu = (SelectionScreen) currentScreen();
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
        assertTrue("no directions: " + currentScreen(), currentScreen() instanceof DirectionsWizard);
        DateInputScreen request = (DateInputScreen) field(currentScreen(), "request");
        assertEquals(point, request.to.coordinates);
        press(8);
        // Each of its other items does its own: directions from the point, the point into the
        // favourites, a search near it.
        chooseMapPointItem(openMapPointMenu(), "item2");
        assertTrue("no directions: " + currentScreen(), currentScreen() instanceof DirectionsWizard);
        assertEquals(point, ((DateInputScreen) field(currentScreen(), "request")).from.coordinates);
        press(8);
        TreeNode favorites = TreeNode.getInstance();
        int count = favorites.getChildCount();
        chooseMapPointItem(openMapPointMenu(), "item3");
        assertEquals(count + 1, favorites.getChildCount());
        assertEquals(point, favorites.getItem(count).getLocation());
        chooseMapPointItem(openMapPointMenu(), "item4");
        assertTrue("no search form: " + currentScreen(), currentScreen() instanceof MemoryQueryStep);
        assertEquals("c", ((MemoryQueryStep) currentScreen()).text);
        press(8);

        // A place's page by keys: search a KML file's link, '#' for the list, select the result.
        // Its call item hands the place's number to the phone; its web link the address.
        SearchResultsView page = openPlacePage("places.example/pizza.kml");
        Place place = onUi(() -> page.getPlace());
        selectOnPage(page, pageItem(page, "callItem"));
        awaitRequest("tel:" + place.getPhoneNumber());
        selectOnPage(page, () -> link(page));
        awaitRequest(place.getReviewText());
        assertTrue(place.getReviewText(), place.getReviewText().startsWith("http://places.example/"));

        // Its SMS item opens the message form to the place's number.
        selectOnPage(page, pageItem(page, "smsItem"));
        assertTrue("no SMS form: " + currentScreen(), currentScreen() instanceof LoginForm);
        LoginForm form = (LoginForm) currentScreen();
        assertEquals(place.getPhoneNumber(), form.getNumber());

        // The form opens on the text item: select opens its field, then submit sends.
        press(7);
        typeIntoTextBox("Meet me at Corner Cafe");
        assertEquals("Meet me at Corner Cafe", form.getText());
        press(7);

        // The messaging thread makes the message's file, then writes it: wait for its last line.
        end = System.currentTimeMillis() + 5000;
        while ((sent().length == before || !outboxText().contains("Corner Cafe\n"))
                && System.currentTimeMillis() < end) {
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
        assertEquals("To: " + place.getPhoneNumber() + "\n\nMeet me at Corner Cafe\n", message);
        press(8);
        assertEquals("the form stayed", null, currentScreen());

        // Directions to the place, and its street view.
        showPlacePage(page);
        selectOnPage(page, pageItem(page, "directionsItem"));
        assertTrue("no directions: " + currentScreen(), currentScreen() instanceof DirectionsWizard);
        assertEquals(place.getLocation(),
                ((DateInputScreen) field(currentScreen(), "request")).to.coordinates);
        press(8);
        showPlacePage(page);
        selectOnPage(page, pageItem(page, "streetViewItem"));
        assertTrue("no panorama viewer: " + currentScreen(), currentScreen() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) currentScreen();
        await("the place's panorama", 5000, () -> viewer.mapLoader != null
                && place.getPanoId().equals(viewer.mapLoader.currentName));

        // Its KML item loads the place's KML, its link, as a search of the KML kind (3).
        press(8);
        showPlacePage(page);
        Object shown = onUi(() -> page.getModel());
        selectOnPage(page, pageItem(page, "kmlItem"));
        await("the place's KML", 10000, () -> onUi(() -> page.getModel() != shown));
        UiHelper kml = onUi(() -> (UiHelper) page.getModel());
        assertEquals("places.example/pizza.kml", kml.sharedName);
        assertEquals(3, field(kml, "extraFlags"));
    }

    /** The web link of the place's page. */
    private static Object link(SearchResultsView page) {
        ScrollPane pane = (ScrollPane) page.currentText.getContent();
        for (int i = 0; ; i++) {
            if (pane.getChild(i) instanceof TruncatedLabel) {
                return pane.getChild(i);
            }
        }
    }

    @Test
    public void anSmsWithoutANumberIsNotSent() throws Exception {
        int before = sent().length;
        // The SMS form of a place's page, its number cleared: up to the number, select, no text.
        SearchResultsView page = openPlacePage("pizza");
        selectOnPage(page, pageItem(page, "smsItem"));
        assertTrue("no SMS form: " + currentScreen(), currentScreen() instanceof LoginForm);
        LoginForm form = (LoginForm) currentScreen();
        press(1);
        press(7);
        typeIntoTextBox("");
        press(7);
        // The text is held to 140 characters by its field.
        long end = System.currentTimeMillis() + 3000;
        while (!(display.getCurrent() instanceof TextBox) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(140, ((TextBox) display.getCurrent()).getMaxSize());
        typeIntoTextBox("Meet me there");
        // Submit is refused while the number is empty: the form stays and nothing is sent.
        press(7);
        Thread.sleep(500);
        assertTrue("the form closed", currentScreen() == form);
        assertEquals("a message went out", before, sent().length);
        assertEquals("", form.getNumber());
        press(8);
        assertEquals(null, currentScreen());
    }
}
