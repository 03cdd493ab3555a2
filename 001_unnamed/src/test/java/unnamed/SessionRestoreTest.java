package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.search;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What part 001 keeps for the user across screens and starts, as a user runs it against the map
 * server stand-in in this JVM: a favourite picked as the start of directions from the form's
 * favourites list (the form's state 5), and the last search saved as the app ends and shown again
 * by a start within 4 h of the last session, but not by a later one. The tests share one MIDlet
 * and run in name order; the last one ends the app's session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionRestoreTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    @Test(timeout = 30000)
    public void a_aFavouriteIsPickedAsTheStartOfDirections() throws Exception {
        // A place found where the map is and starred by its favorite: link.
        MapTileManager map = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        map.moveToTarget(new Coordinate(48850000, 2350000));
        Place cafe = (Place) search("cafe").getItem(0);
        assertEquals(new Coordinate(48850000, 2350000), cafe.getCoordinate());
        Method run = MapScreen.class.getDeclaredMethod("runAction", String.class);
        run.setAccessible(true);
        run.invoke(screen, "favorite:");
        map.moveToTarget(new Coordinate(51500000, -120000));
        // The directions form from the options menu; select on its start row lists the ways to
        // give the start (state 7), and '*' there (the favourites row's key) opens the favourites
        // inside the form, which stays the active screen.
        RunningApp.softKeyOnUi(ActionBar.placeOption);
        DirectionsWizard wizard = screen.navController.getNavTask();
        assertSame("directions form not shown", wizard, screen.navController.activeScreen);
        ScrollPane rows = (ScrollPane) field(ContentPage.class, wizard, "scrollPane");
        Object startRow = field(DirectionsWizard.class, wizard, "originButton");
        for (int i = 0; i < 10 && rows.getAttached() != startRow; i++) {
            press(key(Canvas.UP));
        }
        press(key(Canvas.FIRE));
        assertEquals(7, wizard.state);
        // Its rows are told apart: the map centre row picks the start on the map (state 1), and
        // back returns to the rows.
        ScrollPane stepRows = (ScrollPane) field(DirectionsWizard.class, wizard, "stepPane");
        Object mapRow = field(DirectionsWizard.class, wizard, "mapPickRow");
        for (int i = 0; i < 10 && stepRows.getAttached() != mapRow; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(1, wizard.state);
        press(LocationReporter.clearKey);
        assertEquals(7, wizard.state);
        press(Canvas.KEY_STAR);
        assertEquals(5, wizard.state);
        ItemListPanel list = screen.navController.getPlaceSearch();
        assertTrue("the favourites are not shown", list.active);
        assertSame(wizard, screen.navController.activeScreen);
        // The prompt and the one favourite, chosen first.
        ScrollPane listRows = (ScrollPane) field(ContentScreen.class, list, "scrollPane");
        assertEquals(2, listRows.getChildCount());
        assertEquals("cafe", ((WrappedTextWidget) listRows.getSelected()).getText());
        // Select takes it as the start; the form is back at its rows.
        press(key(Canvas.FIRE));
        assertEquals(0, wizard.state);
        assertTrue("the list stays shown", !list.active);
        Waypoint start = ((DateFieldScreen) field(DirectionsWizard.class, wizard, "request")).droppedNode;
        assertEquals(4, start.source);
        assertEquals("cafe", start.query);
        assertEquals(new Coordinate(48850000, 2350000), start.coordinates);
        press(LocationReporter.clearKey);
        assertEquals(null, screen.navController.activeScreen);
    }

    private static Field lastSession() throws Exception {
        Field last = MapScreen.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        return last;
    }

    /** A saved search older than the 4 h the start allows does not come back. */
    @Test(timeout = 30000)
    public void b_aSearchSavedOverFourHoursBeforeIsNotRestored() throws Exception {
        UIHelper shown = search("juice");
        assertTrue(LocationReporter.getInstance().getStore().read("SAVED_SEARCH_INFO") != null);
        lastSession().setLong(screen, System.currentTimeMillis() - 4L * 3600000L - 60000L);
        screen.checkSessionExpiry();
        Thread.sleep(500);
        assertSame("an old search came back", shown, screen.mainController.searchResultsPanel.model);
    }

    /** The search shown as the app ends is saved then, and a start within 4 h shows it again. */
    @Test(timeout = 30000)
    public void c_theLastSearchIsSavedAsTheAppEndsAndComesBack() throws Exception {
        UIHelper shown = search("bagels");
        // Drop what was saved as the reply came: what comes back is what the end of the app saved.
        FileStore store = LocationReporter.getInstance().getStore();
        store.exists("PROTO_SAVED_SEARCH_DB");
        store.store("SAVED_SEARCH_INFO", null);
        assertEquals(null, PreferenceStore.openInputFrom(store, "PROTO_SAVED_SEARCH_DB"));
        screen.destroy(false);
        assertTrue("the search was not saved", store.read("SAVED_SEARCH_INFO") != null
                && PreferenceStore.openInputFrom(store, "PROTO_SAVED_SEARCH_DB") != null);
        lastSession().setLong(screen, System.currentTimeMillis() - 3600000L);
        screen.checkSessionExpiry();
        SearchResultsPanel results = screen.mainController.searchResultsPanel;
        await("the saved search shown again", 3000, () -> results.model instanceof UIHelper
                && results.model != shown && ((UIHelper) results.model).getCount() == 1);
        Place place = (Place) ((UIHelper) results.model).getItem(0);
        assertEquals("bagels", place.getDisplayTitle());
        assertEquals(((Place) shown.getItem(0)).getCoordinate(), place.getCoordinate());
    }
}
