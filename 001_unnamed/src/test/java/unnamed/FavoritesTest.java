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

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Favourites and recent history in part 001 as a user runs them, against the map server stand-in
 * in this JVM: the terms are accepted, a search finds a place and its favorite: link stars it
 * (the saved places then stand on the map), '*' opens the list, RIGHT on a favourite opens its
 * page (select renames, the next row moves, the last one deletes), select in the list goes to
 * it; every change is kept in the record store, read back here as the next start reads it.
 */
public class FavoritesTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Searches as the nearby link's search box does, and waits for the place in the results. */
    private static Place search(String query) throws Exception {
        Place place = (Place) RunningApp.search(query).getItem(0);
        SearchResultsPanel results = screen.mainController.searchResultsPanel;
        // The place shown (mode 1) is the one its row's links act on.
        await("the place shown", 3000, () -> results.model.getSelectedItem() == place
                && results.model.getMode() == 1);
        return place;
    }

    /** The favorite: link of the place shown, as the place's row hands it to the map screen. */
    private static void favoriteLink() throws Exception {
        Method run = MapScreen.class.getDeclaredMethod("runAction", String.class);
        run.setAccessible(true);
        run.invoke(screen, "favorite:");
    }

    private static ItemListPanel list() {
        return screen.navController.getPlaceSearch();
    }

    private static ScrollPane rows() throws Exception {
        return (ScrollPane) field(ContentScreen.class, list(), "scrollPane");
    }

    private static MenuNode stored(int index) {
        return MenuNode.loadFavorites().children.getEntry(index);
    }

    /** '*' opens the list; DOWN to the favourite's row, RIGHT opens its page. */
    private static void openEntry(int index) throws Exception {
        press(42);
        assertSame("no favourites list", list(), screen.navController.activeScreen);
        // The rows follow the prompt: the favourite at index is row index + 1.
        for (int i = 0; i < 10 && rows().indexOf(rows().getSelected()) != index + 1; i++) {
            press(key(rows().indexOf(rows().getSelected()) < index + 1 ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(index + 1, rows().indexOf(rows().getSelected()));
        press(key(Canvas.RIGHT));
        assertEquals(1, field(ItemListPanel.class, list(), "mode"));
    }

    /** On the favourite's page: DOWN to the row, then select. */
    private static void choose(String row) throws Exception {
        Object target = field(ItemListPanel.class, list(), row);
        for (int i = 0; i < 5 && rows().getSelected() != target; i++) {
            press(key(Canvas.DOWN));
        }
        assertSame(target, rows().getSelected());
        press(key(Canvas.FIRE));
    }

    /** Select on the page opens the name box; the text is typed there and confirmed. */
    private static void rename(String text) throws Exception {
        choose("selectRow");
        RunningApp.type(text);
    }

    private static void backToMap() throws Exception {
        for (int i = 0; i < 5 && screen.navController.activeScreen != null; i++) {
            press(LocationReporter.clearKey);
        }
        assertEquals(null, screen.navController.activeScreen);
    }

    @Test(timeout = 60000)
    public void aPlaceIsStarredRenamedMovedAndDeletedAndKept() throws Exception {
        MenuNode favorites = MenuNode.getSharedEmpty();
        int before = favorites.getItemCount();
        Place coffee = search("coffee");
        favoriteLink();
        assertEquals(before + 1, favorites.getItemCount());
        MenuNode added = favorites.children.getEntry(before);
        assertEquals("coffee", added.getLabelOrEmpty());
        // Drawn on the map: the saved places' panel shows, on the new one.
        assertSame(screen.mainController.selectionList, screen.mainController.activePanel());
        // The search went to the recent queries, and their record.
        assertEquals("coffee", MruStringStore.getOrCreateStore("queryMemory").getEntry(0));
        assertTrue(new String(LocationReporter.getInstance().getStore().read("MRUMemory_queryMemory"),
                "UTF-8").contains("coffee"));

        // Renamed from its page in the list; kept in the record store, as the next start reads it.
        openEntry(before);
        rename("  Home  ");
        assertEquals("Home", added.getLabelOrEmpty());
        assertEquals("Home", stored(before).getLabelOrEmpty());
        assertEquals(coffee.getCoordinate(), ((Place) stored(before)).getCoordinate());
        backToMap();

        // A second one, moved before the first.
        search("tea");
        favoriteLink();
        assertEquals(before + 2, favorites.getItemCount());
        openEntry(before + 1);
        choose("moreRow");
        assertEquals(2, field(ItemListPanel.class, list(), "mode"));
        for (int i = 0; i < 10 && rows().indexOf(rows().getSelected()) != before + 2; i++) {
            press(key(Canvas.UP));
        }
        press(key(Canvas.FIRE));
        assertEquals("tea", favorites.children.getEntry(before).getLabelOrEmpty());
        assertEquals("Home", favorites.children.getEntry(before + 1).getLabelOrEmpty());
        assertEquals("tea", stored(before).getLabelOrEmpty());
        assertEquals("Home", stored(before + 1).getLabelOrEmpty());

        // Picked from the list: the map goes to it, with the saved places on the map.
        press(42);
        for (int i = 0; i < 10 && rows().indexOf(rows().getSelected()) != before + 2; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(null, screen.navController.activeScreen);
        assertSame(screen.mainController.selectionList, screen.mainController.activePanel());
        MapTileManager map = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        await("the map at Home", 3000, () -> coffee.getCoordinate().equals(map.getCenter()));

        // Deleted from its page; the record no longer has it.
        openEntry(before);
        choose("removeRow");
        assertEquals(before + 1, favorites.getItemCount());
        assertEquals("Home", favorites.children.getEntry(before).getLabelOrEmpty());
        assertEquals(before + 1, MenuNode.loadFavorites().getItemCount());
        backToMap();
    }

    /** An empty name on rename is not taken: the favourite keeps its name, here and stored. */
    @Test(timeout = 60000)
    public void anEmptyNameOnRenameKeepsTheOldName() throws Exception {
        MenuNode favorites = MenuNode.getSharedEmpty();
        if (favorites.getItemCount() == 0) {
            search("bakery");
            favoriteLink();
        }
        int last = favorites.getItemCount() - 1;
        String name = favorites.children.getEntry(last).getLabelOrEmpty();
        openEntry(last);
        rename("   ");
        assertEquals(name, favorites.children.getEntry(last).getLabelOrEmpty());
        assertEquals(name, stored(last).getLabelOrEmpty());
        backToMap();
    }
}
