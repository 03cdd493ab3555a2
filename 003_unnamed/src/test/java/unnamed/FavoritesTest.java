package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Favourites and recent history in part 003, from the program's own start against the map server
 * stand-in: the terms are accepted with the select key, then the star key opens the favourites
 * list on the map; the favorite: link stars the map centre and the list renames it.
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

    /** Stars the map centre with the favorite: link and opens the rename dialog on it. */
    private static SelectionWidget starCentreAndEdit() throws Exception {
        onUi(() -> {
            controller.loadUrl("favorite:");
            return null;
        });
        Object screen = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after favorite: " + screen, screen instanceof SelectionWidget);
        // The new favourite's page: its name, then edit (focused), move and delete.
        press(canvas.getKeyCode(Canvas.FIRE));
        return (SelectionWidget) screen;
    }

    @Test
    public void starKeyListsAndTheLinkStarsAndRenamesTheMapCentre() throws Exception {
        backToMap();
        int before = onUi(() -> TreeNode.getInstance().getChildCount());

        press(42); // '*'
        Object screen = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after '*': " + screen, screen instanceof SelectionWidget);
        backToMap();

        String centre = onUi(() -> controller.navigation == null ? null
                : ((AppState) field(controller, "appState")).getCenter().toString());
        SelectionWidget list = starCentreAndEdit();
        TreeNode favorites = onUi(() -> TreeNode.getInstance());
        assertEquals(before + 1, (int) onUi(() -> favorites.getChildCount()));
        TreeNode added = onUi(() -> favorites.childAt(favorites.getChildCount() - 1, false));
        assertEquals(centre, added.getText());

        rename(list, "  Home  ");
        assertEquals("Home", onUi(() -> added.getText()));

        // Kept in the record store: a list read back from it, as at the next start, has it.
        TreeNode stored = onUi(() -> TreeNode.loadFavorites());
        assertEquals(before + 1, stored.getChildCount());
        TreeNode last = stored.childAt(before, false);
        assertTrue(last instanceof Place);
        assertEquals("Home", last.getText());
        assertEquals(centre, ((Place) last).getLocation().toString());
        backToMap();

        // A search typed on the nearby page goes to the recent queries and their record.
        onUi(() -> {
            controller.loadUrl("nearby:");
            return null;
        });
        Object search = onUi(() -> controller.stateController.currentScreen);
        assertTrue("screen after nearby: " + search, search instanceof MemoryQueryStep);
        press(canvas.getKeyCode(Canvas.FIRE));
        Field input = BaseScreen.class.getDeclaredField("textField");
        input.setAccessible(true);
        type((TextField) input.get(search), " Pizza Place ");
        assertTrue(onUi(() -> RecentStrings.obtain("queryMemory").entries.contains("pizza place")));
        byte[] record = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("MRUMemory_queryMemory"));
        assertTrue(new String(record, StandardCharsets.UTF_8).contains("pizza place"));
    }

    @Test
    public void anEmptyNameOnRenameKeepsTheOldName() throws Exception {
        backToMap();
        SelectionWidget list = starCentreAndEdit();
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
