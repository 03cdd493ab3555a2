package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Favourites and recent history in part 003, from the program's own start against the map server
 * stand-in: the terms are accepted with the select key, places found by a search are starred
 * from their pages, the star key opens the favourites list, which renames them and shows one.
 */
public class FavoritesTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        // The what's-new page that follows the terms stays: the tests close it as a user does.
        RunningApp.start(false);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /**
     * Closes the screens over the map (the what's-new page that follows the terms on a first run,
     * the favourites list) with the soft key that shows their back command.
     */
    private static void backToMap() throws Exception {
        long end = System.currentTimeMillis() + 4000;
        for (int i = 0; onUi(() -> controller.stateController.currentScreen) != null
                && System.currentTimeMillis() < end; i++) {
            press(i % 2 == 0 ? LocationReporter.leftSoftKey : LocationReporter.rightSoftKey);
            Thread.sleep(50);
        }
        assertEquals(null, onUi(() -> controller.stateController.currentScreen));
    }

    /** Types the text into the rename dialog the list opened and confirms it. */
    private static void rename(SelectionWidget list, String text) throws Exception {
        type((TextField) field(list, "input"), text);
    }

    /** Types the text into the open text dialog and confirms it. */
    private static void type(TextField input, String text) throws Exception {
        javax.microedition.lcdui.TextBox box =
                (javax.microedition.lcdui.TextBox) field(input, "box");
        long end = System.currentTimeMillis() + 4000;
        while (onUi(() -> display.getCurrent()) != box && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the rename dialog is not up", onUi(() -> display.getCurrent()) == box);
        Thread.sleep(1100); // the dialog ignores commands in its first second
        onUi(() -> {
            box.setString(text);
            input.commandAction((javax.microedition.lcdui.Command) field(input, "okCommand"), box);
            return null;
        });
    }

    /**
     * Stars the place the query finds from its page (search, '#' for the list, select the result,
     * then its favourite item) and opens the rename dialog on the new favourite's page.
     */
    private static SelectionWidget starAndEdit(String query) throws Exception {
        SearchResultsView page = openPlacePage(query);
        selectOnPage(page, pageItem(page, "favoriteItem"));
        Object screen = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after the favourite item: " + screen, screen instanceof SelectionWidget);
        // The new favourite's page: its name, then edit (focused), move and delete.
        press(canvas.getKeyCode(Canvas.FIRE));
        return (SelectionWidget) screen;
    }

    @Test
    public void placesAreStarredFromTheirPagesListedRenamedAndShown() throws Exception {
        backToMap();
        int before = onUi(() -> TreeNode.getInstance().getChildCount());
        TreeNode favorites = onUi(() -> TreeNode.getInstance());

        SelectionWidget list = starAndEdit("pizza");
        assertEquals(before + 1, (int) onUi(() -> favorites.getChildCount()));
        TreeNode added = onUi(() -> favorites.childAt(before, false));
        assertEquals("pizza", added.getText());
        rename(list, "  Home  ");
        assertEquals("Home", onUi(() -> added.getText()));
        backToMap();
        rename(starAndEdit("coffee"), "Cafe");
        backToMap();
        Coordinate home = ((Place) added).getLocation();

        // The map moved away, '*' lists both; select on the renamed one shows it, centred.
        for (int i = 0; i < 5; i++) {
            press(canvas.getKeyCode(Canvas.RIGHT));
        }
        AppState map = (AppState) field(controller, "appState");
        assertTrue("the map did not move", !home.equals(onUi(() -> map.getCenter())));
        press(42); // '*'
        assertTrue(onUi(() -> controller.stateController.currentScreen) == list);
        assertEquals(before + 2, (int) onUi(() -> favorites.getChildCount()));
        long end = System.currentTimeMillis() + 3000;
        while (!"Home".equals(onUi(() -> ((MultiLineLabel) list.scrollPane.getActiveChild()).getLabel()))) {
            assertTrue("the favourite is not listed", System.currentTimeMillis() < end);
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(null, onUi(() -> controller.stateController.currentScreen));
        assertEquals(home, onUi(() -> map.getCenter()));

        // Kept in the record store: a list read back from it, as at the next start, has both.
        TreeNode stored = onUi(() -> TreeNode.loadFavorites());
        assertEquals(before + 2, stored.getChildCount());
        assertEquals("Home", stored.childAt(before, false).getText());
        assertEquals(home, ((Place) stored.childAt(before, false)).getLocation());
        assertEquals("Cafe", stored.childAt(before + 1, false).getText());

        // The searches typed went to the recent queries and their record.
        assertTrue(onUi(() -> RecentStrings.obtain("queryMemory").entries.contains("coffee")));
        byte[] record = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("MRUMemory_queryMemory"));
        assertTrue(new String(record, StandardCharsets.UTF_8).contains("coffee"));
    }

    @Test
    public void anEmptyNameOnRenameKeepsTheOldName() throws Exception {
        backToMap();
        SelectionWidget list = starAndEdit("tea");
        TreeNode added = onUi(() -> TreeNode.getInstance().getCurrentChild());
        String name = added.getText();

        rename(list, "   ");
        assertEquals(name, onUi(() -> added.getText()));
        assertTrue("an empty name ended the list", !onUi(() -> list.isDone()));
        TreeNode stored = onUi(() -> TreeNode.loadFavorites());
        assertEquals(name, stored.childAt(stored.getChildCount() - 1, false).getText());
        backToMap();
    }
}
