package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searching, as the program runs: the MIDlet starts headless against the map server stand-in,
 * the first-run terms are accepted with a key, then the search form is opened from the menu, a
 * query is typed into its text box, and the places the server finds show in the results view
 * and on the map, the selected one with its callout.
 */
public class SearchTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Keys go to the controller as key codes (5 menu, 7 select, 8 back, ...). */
    private static void press(int keyCode) throws Exception {
        handleKey(keyCode);
    }

    /** Opens the search form from the menu: the left soft key, then select on its first item. */
    private static MemoryQueryStep openSearchForm() throws Exception {
        press(5);
        press(7);
        Screen form = currentScreen();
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
        // The first entry of the form is the one that opens the text box; cancelled, the form
        // takes keys again and opens it anew.
        press(7);
        typeIntoTextBox("tea", javax.microedition.lcdui.Command.CANCEL);
        assertTrue("the text box stayed", await(() -> !(display.getCurrent() instanceof TextBox), 3000));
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
        assertEquals(null, currentScreen());
        // One place: it is shown on the map (mode 1) with its callout, its name in it, above it;
        // '#' switches to the list (3) and back.
        assertEquals(1, (int) onUi(() -> (int) results.getModel().getFlags()));
        assertCalloutAbove(place);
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
        assertTrue("no search form for nearby: " + currentScreen(), currentScreen() instanceof MemoryQueryStep);
        assertEquals("o", ((MemoryQueryStep) currentScreen()).text);
        press(8);
        assertEquals(null, currentScreen());
        onUi(() -> {
            controller.loadUrl("modifysearch:1");
            return null;
        });
        assertTrue("no modify search form: " + currentScreen(), currentScreen() instanceof ServerListScreen);
        assertSame(result, ((ServerListScreen) currentScreen()).helper);
        assertEquals(1, ((ServerListScreen) currentScreen()).mode);
        press(8);
        assertEquals(null, currentScreen());

        // The search was saved as it showed; a start reads it back from the store and shows it.
        onUi(() -> {
            results.restoreState();
            return null;
        });
        assertTrue("the saved search did not come back", await(() -> results.getModel() != result
                && "coffee".equals(((Place) results.getModel().getItem(0)).getTitle()), 3000));
        assertCalloutAbove((Place) onUi(() -> results.getModel().getItem(0)));
    }

    private static void assertCalloutAbove(Place place) throws Exception {
        int[] box = callout();
        Point at = new Point();
        onUi(() -> {
            controller.navigation.searchView.appState.toScreen(place.getLocation(), at);
            return null;
        });
        assertTrue("no callout painted", box != null && box[4] > 0);
        // Its box ends above the place, at most 30 pixels to either side of it.
        assertTrue("the callout is not above the place", box[1] + box[3] < at.y
                && box[0] < at.x + 30 && box[0] + box[2] > at.x - 30);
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
        assertSame("the form was left on an empty query", form, currentScreen());
        assertEquals(3, form.state);
        assertSame("a search went out for an empty query", before,
                onUi(() -> results.getModel()));
        // Back closes the form, and sends nothing either.
        press(8);
        assertEquals(null, currentScreen());
        Thread.sleep(1000);
        assertSame("back sent the empty query", before, onUi(() -> results.getModel()));
    }
}
