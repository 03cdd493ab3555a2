package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Paging through search results in part 003, and the searches a result leads to, as a user runs
 * them against the map server stand-in in this JVM: a query that finds 25 places comes back ten
 * at a time, the next and previous page keys move through the pages, modify search, its
 * refinement and nearby send their new requests, and the last search is read back as the next
 * start reads it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchPagingTest {

    /** The stand-in finds 25 places for this query, "cafe 1" to "cafe 25". */
    private static final String QUERY = "cafe*25";

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static SearchResultsView results() {
        return controller.navigation.searchView;
    }

    private static UiHelper shown() throws Exception {
        return onUi(() -> (UiHelper) results().getModel());
    }

    /** The model shown, read where the UI thread already runs. */
    private static UiHelper model() {
        return (UiHelper) results().getModel();
    }

    private static String title(UiHelper page, int index) throws Exception {
        return onUi(() -> ((Place) page.getItem(index)).getTitle());
    }

    /** Whether a row of the list shown has the name as a line of its text (on the UI thread). */
    private static boolean listed(String name) {
        ScrollPane rows = results().currentScroll;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (rows.getChild(i) instanceof MultiLineLabel && java.util.Arrays.asList(
                    ((MultiLineLabel) rows.getChild(i)).getLabel().split("\n")).contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the condition holds on the UI thread, for at most the time given. */
    private static void awaitUi(String what, Callable<Boolean> condition) throws Exception {
        await(what, 5000, () -> onUi(condition));
    }

    /** How many requests the stand-in got that carry the text. */
    private static int requestsWith(String text) {
        int n = 0;
        for (byte[] body : requests) {
            if (new String(body, StandardCharsets.ISO_8859_1).contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** The search form from the menu, its text box, the query typed and sent. */
    private static void search(String query) throws Exception {
        // From a result list, '#' goes back to the map first, where the menu has the search.
        if (onUi(() -> results().hasModel() && model().getFlags() == 3)) {
            pressHash();
        }
        handleKey(5);
        handleKey(7);
        assertTrue("the search form did not open", currentScreen() instanceof MemoryQueryStep);
        handleKey(7);
        typeIntoTextBox(query);
    }

    private static void pressHash() throws Exception {
        onUi(() -> {
            controller.handleKey(new KeyPress(35, 35, 13, false));
            return null;
        });
    }

    /** Searches for QUERY and shows its first page as the list. */
    private static UiHelper firstPageAsList() throws Exception {
        search(QUERY);
        awaitUi("the first page", () -> results().hasModel()
                && QUERY.equals(((UiHelper) results().getModel()).sharedName)
                && ((UiHelper) results().getModel()).offset == 0);
        UiHelper first = shown();
        if (onUi(() -> (int) first.getFlags()) != 3) {
            pressHash();
        }
        assertEquals(3, (int) onUi(() -> (int) first.getFlags()));
        return first;
    }

    @Test
    public void b_pagesModifySearchNearbyAndTheSavedSearch() throws Exception {
        final Coordinate centre = onUi(() -> results().appState.getCenter());
        UiHelper first = firstPageAsList();
        assertEquals(10, first.getWidth());
        assertEquals(25, first.width);
        assertEquals("cafe 1", title(first, 0));
        assertEquals("cafe 10", title(first, 9));
        assertTrue("the list's rows are not named",
                onUi(() -> listed("cafe 1") && listed("cafe 10")));
        // The stand-in puts place n a hundredth of a degree north of the one before it.
        assertEquals(centre.latitude + 90000, onUi(() -> first.getItem(9).getLocation()).latitude);

        // The next page key asks for the page at offset 10, then 20: the last five places.
        press(Canvas.KEY_NUM6);
        awaitUi("the second page", () -> model().offset == 10);
        UiHelper second = shown();
        assertEquals(10, second.getWidth());
        assertEquals("cafe 11", title(second, 0));
        awaitUi("the second page's rows named", () -> listed("cafe 11") && !listed("cafe 1"));
        assertEquals(QUERY, second.sharedName);
        press(Canvas.KEY_NUM6);
        awaitUi("the third page", () -> model().offset == 20);
        UiHelper third = shown();
        assertEquals(5, third.getWidth());
        assertEquals("cafe 21", title(third, 0));
        assertEquals("cafe 25", title(third, 4));
        assertEquals(3, requestsWith(QUERY));

        // The previous page key goes back through the pages kept, asking nothing again.
        press(Canvas.KEY_NUM4);
        awaitUi("the second page again", () -> model() == second);
        press(Canvas.KEY_NUM4);
        awaitUi("the first page again", () -> model() == first);
        assertEquals(3, requestsWith(QUERY));

        // Modify search from the result's details link: its first way sends the search again.
        onUi(() -> {
            controller.loadUrl("modifysearch:1");
            return null;
        });
        assertTrue("no modify search form: " + currentScreen(),
                currentScreen() instanceof ServerListScreen);
        handleKey(7);
        awaitUi("the modified search", () -> model().version == 1
                && QUERY.equals(model().sharedName) && model().offset == 0);
        assertEquals(4, requestsWith(QUERY));
        assertEquals("the form stayed after its result came", null, currentScreen());
        UiHelper modified = shown();
        assertEquals(10, modified.getWidth());
        // Back from the form sends nothing and shows the results in the mode its link named.
        onUi(() -> {
            controller.loadUrl("modifysearch:3");
            return null;
        });
        assertTrue(currentScreen() instanceof ServerListScreen);
        handleKey(8);
        assertEquals(null, currentScreen());
        assertSame(modified, shown());
        assertEquals(3, (int) onUi(() -> (int) modified.getFlags()));
        assertEquals(4, requestsWith(QUERY));

        // Refine: the form offers the result's refinement after its two ways; select on it sends
        // the refinement as the search (as version 8), and the form closes with its result.
        onUi(() -> {
            controller.loadUrl("modifysearch:3");
            return null;
        });
        ServerListScreen refine = (ServerListScreen) currentScreen();
        Callable<String> row = () -> ((MultiLineLabel) refine.scrollPane.asTopLevel()).getLabel();
        for (int i = 0; i < 6 && !"cafe*10".equals(onUi(row)); i++) {
            handleKey(2);
        }
        assertEquals("cafe*10", onUi(row));
        handleKey(7);
        awaitUi("the refined search", () -> "cafe*10".equals(model().sharedName));
        assertEquals(null, currentScreen());
        UiHelper refined = shown();
        assertEquals(8, refined.version);
        assertEquals(10, refined.getWidth());
        assertEquals(10, refined.width);
        assertEquals(1, requestsWith("cafe*10"));

        // Nearby opens the search form for a search around here; its query goes out as typed.
        onUi(() -> {
            controller.loadUrl("nearby:");
            return null;
        });
        assertTrue("no search form for nearby", currentScreen() instanceof MemoryQueryStep);
        handleKey(7);
        typeIntoTextBox("tea");
        awaitUi("the nearby search", () -> "tea".equals(model().sharedName));
        UiHelper tea = shown();
        assertEquals(2, tea.version);
        assertEquals("tea", title(tea, 0));
        assertEquals(1, requestsWith("tea"));

        // The last search was saved as it showed; the start reads it back from the store.
        onUi(() -> {
            results().restoreState();
            return null;
        });
        awaitUi("the saved search", () -> model() != tea && "tea".equals(model().sharedName));
        assertEquals("tea", title(shown(), 0));
        assertEquals(1, requestsWith("tea"));
    }

    /**
     * The page keys ask for no page past either end: on the first page the previous key and on
     * the last page the next key send nothing and leave the page shown.
     */
    @Test
    public void a_noPageBeforeTheFirstOrAfterTheLast() throws Exception {
        String query = "tram*12";
        search(query);
        awaitUi("the first page", () -> results().hasModel() && query.equals(model().sharedName) && model().offset == 0);
        UiHelper first = shown();
        if (onUi(() -> (int) first.getFlags()) != 3) {
            pressHash();
        }
        assertEquals(10, first.getWidth());
        press(Canvas.KEY_NUM4);
        Thread.sleep(500);
        assertSame(first, shown());
        assertEquals(1, requestsWith(query));

        press(Canvas.KEY_NUM6);
        awaitUi("the last page", () -> model().offset == 10);
        UiHelper last = shown();
        assertEquals(2, last.getWidth());
        assertEquals("tram 12", title(last, 1));
        press(Canvas.KEY_NUM6);
        Thread.sleep(500);
        assertSame(last, shown());
        assertEquals(2, requestsWith(query));
    }
}
