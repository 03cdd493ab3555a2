package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searching in part 001 as a user does, from the program's start against the stand-in: the menu's
 * first item opens the search page, select on its query field opens the text box, and OK sends
 * the typed query (type 30); the place found shows on the map with its callout, several one by one,
 * and '#' lays a place's details over the map. The last search comes back on a start soon after.
 */
public class SearchTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The typed query went out in a search request (type 30). */
    private static boolean sent(String query) throws Exception {
        for (byte[] payload : payloads(30)) {
            if (new String(payload, "ISO-8859-1").contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the callout last painted: the name of the place it stands for among them. */
    private static java.util.List<String> callout(SearchResultsPanel results) throws Exception {
        return onUi(() -> {
            WidgetGroup rows = (WidgetGroup) results.routeView.getFirstElement();
            java.util.List<String> texts = new java.util.ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                texts.add(((TextLabel) rows.getChild(i)).text);
            }
            return texts;
        });
    }

    @Test(timeout = 30000)
    public void aResultWithoutGeometryLeavesTheLinesOfTheOthersOnTheMap() throws Exception {
        Place line = new Place(new AuthResult(new Coordinate[] {new Coordinate(0, 0),
                new Coordinate(1000, 1000)}, 0, 0), "", (byte) 0);
        UIHelper found = new UIHelper(new Place[] {new Place(null, "", (byte) 0), line}, "", "", 0);
        assertEquals(1, found.getMarkers().length);
    }

    @Test(timeout = 60000)
    public void aTwoTypedSearchesShowTheirPlacesAndComeBackOnTheNextStart() throws Exception {
        SearchResultsPanel results = screen.mainController.searchResultsPanel;
        Coordinate centre = onUi(() -> map().getCenter());
        UIHelper found = search("coffee");
        assertTrue(sent("coffee"));
        Place place = (Place) found.getItem(0);
        assertEquals("coffee", place.getDisplayTitle());
        // The stand-in puts what it finds at the centre of the viewport the search sent.
        assertEquals(centre, place.getCoordinate());
        assertEquals(null, current());
        // One place: it is shown on the map (mode 1); '#' lays its details over the still map,
        // '#' again takes them off.
        assertEquals(1, (int) onUi(found::getState));
        assertFalse(panelShown(painted()));
        assertTrue("no callout at the place", calloutAt(painted(), place.getCoordinate()));
        press(35);
        await("the place's details", 3000, () -> onUi(results::isRouteActive));
        assertTrue("no details painted over the map", panelShown(painted()));
        // The menu opens over the details.
        sendKey(5);
        assertTrue(menuOpen());
        sendKey(8);
        press(35);
        await("the details closed", 3000, () -> onUi(() -> !results.isRouteActive()));

        // A second search: a page of ten named places; the one at the centre of the reply's view
        // is chosen, past the first (featured: kind 0), and its page opens; '#' shows it on the
        // map, its callout named by it, and '6' the next one, '4' back.
        UIHelper list = search("cafe*12");
        assertTrue(sent("cafe*12"));
        assertEquals(10, list.getCount());
        assertEquals(1, (int) onUi(list::getSelectedIndex));
        await("its page", 3000, () -> onUi(results::isRouteActive));
        press(35);
        assertTrue(calloutAt(painted(), ((Place) list.getItem(1)).getCoordinate()));
        assertTrue(callout(results).contains("cafe 2"));
        press('6');
        assertTrue(calloutAt(painted(), ((Place) list.getItem(2)).getCoordinate()));
        assertTrue(callout(results).contains("cafe 3"));
        // Past the page's last place '6' asks for the next page (offset 10), named as well.
        int asked = payloads(30).size();
        for (int i = 0; i < 12 && payloads(30).size() == asked; i++) {
            press('6');
        }
        await("the next page", 5000, () -> onUi(() -> results.model instanceof UIHelper
                && results.model != list
                && "cafe 11".equals(((Place) ((UIHelper) results.model).getItem(0)).getLabel())));
        painted();
        assertTrue(callout(results).contains(
                ((Place) onUi(() -> ((UIHelper) results.model).getSelectedItem())).getLabel()));
        for (int i = 0; i < 5 && onUi(() -> results.model) != list; i++) {
            press('4');
        }
        await("the first page again", 3000, () -> onUi(() -> results.model == list));
        assertEquals(asked + 1, payloads(30).size());
        // The search page keeps both queries, the last at the end.
        MruStringStore memory = (MruStringStore) nav().getMemoryQuery().getRecordStore();
        assertEquals("coffee", memory.getEntry(0));
        assertEquals("cafe*12", memory.getEntry(1));

        // Saved as it showed: a start within 4 h of the last session reads it back from the
        // store (MapScreen.checkSessionExpiry); one after that leaves the results as they are.
        Field last = MapScreen.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        onUi(() -> {
            last.setLong(screen, System.currentTimeMillis() - 5L * 3600000L);
            screen.checkSessionExpiry();
            return null;
        });
        Thread.sleep(300);
        assertSame("an old session brought the search back", list, onUi(() -> results.model));
        onUi(() -> {
            last.setLong(screen, System.currentTimeMillis() - 3600000L);
            screen.checkSessionExpiry();
            return null;
        });
        await("the saved search back", 3000, () -> onUi(() -> results.model instanceof UIHelper
                && results.model != list && "cafe*12".equals(((UIHelper) results.model).label)));
        // Drawn as it was: each frame threw while the restored place's callout had no view.
        assertTrue(calloutAt(painted(), ((UIHelper) results.model).getSelectedItem().getCoordinate()));
        onUi(() -> {
            results.clearState();
            return null;
        });
    }

    /**
     * An empty query sends nothing: the page stays, reloaded, with its field for another try; a
     * query typed there then goes out.
     */
    @Test(timeout = 30000)
    public void bAnEmptyQueryIsNotSent() throws Exception {
        int before = requestsOfKind(30);
        chooseFromMenu(ActionBar.locationOption);
        await("the search page", 3000, () -> current() instanceof MemoryQueryOption);
        MemoryQueryOption page = (MemoryQueryOption) current();
        sendKey(7);
        type("   ");
        Thread.sleep(1000);
        assertSame("the page was left on an empty query", page, current());
        assertEquals(3, page.state);
        assertEquals(before, requestsOfKind(30));
        sendKey(7);
        type("tea");
        await("the search sent", 5000, () -> sent("tea"));
        assertNotEquals(page, current());
    }
}
