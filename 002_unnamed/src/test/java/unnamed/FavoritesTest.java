package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.commandFor;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Favourites and recent history in part 002, from the program's own start against the map server
 * stand-in: the map centre's menu stars the centre, the * key opens the favourites list, which
 * renames, moves and deletes an entry (right key on it, then the action), and what it keeps is
 * read back from the record store as at the next start. The tests share one MIDlet and run in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavoritesTest {

    private static MenuCanvas canvas;
    private static Engine engine;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        canvas = RunningApp.canvas;
        engine = RunningApp.engine;
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Back (the clear key) until no screen covers the map and the options menu is offered. */
    private static void backToMap() throws Exception {
        reachTheMap();
        for (int i = 0; i < 6 && (engine.currentTask() != null
                || commandFor(ServiceTable.OPTIONS) == null); i++) {
            onUi(() -> {
                engine.onKeyEvent(KeyPress.ofCode(8));
                return null;
            });
        }
        assertEquals(null, engine.currentTask());
    }

    /** The map centre's menu (the menu key), down to its third line, select. */
    private static void starTheMapCentre() throws Exception {
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(11));
            return null;
        });
        ChoiceMenuScreen menu = (ChoiceMenuScreen) engine.currentTask();
        Callable<Boolean> onStar = () -> ((MenuList) field(menu, "widget")).getActiveWidget()
                == ((Object[]) field(menu, "lines"))[2];
        for (int i = 0; i < 8 && !onUi(onStar); i++) {
            press(key(Canvas.DOWN));
        }
        assertTrue("the star line not reached", onUi(onStar));
        press(key(Canvas.FIRE));
        assertEquals(null, engine.currentTask());
    }

    /** The * key, then down to the line of entry i. */
    private static WaypointInputPanel openListAt(int entry) throws Exception {
        press('*');
        assertTrue("list not shown", engine.currentTask() instanceof WaypointInputPanel);
        WaypointInputPanel list = (WaypointInputPanel) engine.currentTask();
        Callable<Integer> line = () -> {
            MenuList lines = (MenuList) field(list, "widget");
            return lines.indexOf(lines.getActiveChild()) - 1;
        };
        for (int i = 0; i < 10 && onUi(line) != entry; i++) {
            press(key(onUi(line) < entry ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(entry, (int) onUi(line));
        return list;
    }

    /** Presses DOWN until the wizard's list has the row selected. */
    private static void moveTo(DirectionsWizard wizard, String list, String row) throws Exception {
        Callable<Boolean> there = () -> ((MenuList) field(wizard, list)).getActiveChild()
                == field(wizard, row);
        for (int i = 0; i < 10 && !onUi(there); i++) {
            press(key(Canvas.DOWN));
        }
        assertTrue(row + " not reached", onUi(there));
    }

    /** The right key on the entry's line, down to the action's line, select. */
    private static void act(WaypointInputPanel list, String action) throws Exception {
        press(key(Canvas.RIGHT));
        Object target = field(list, action);
        for (int i = 0; i < 6 && onUi(() -> ((MenuList) field(list, "widget")).getActiveChild())
                != target; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }

    /** Renames the entry under the list's cursor: the rename line, the text typed, OK. */
    private static void rename(WaypointInputPanel list, String text) throws Exception {
        act(list, "renameLine");
        TextEntryScreen input = (TextEntryScreen) field(list, "textField");
        TextBox box = (TextBox) field(input, "textBox");
        Thread.sleep(1100); // the box ignores commands in its first second
        onUi(() -> {
            box.setString(text);
            input.commandAction((javax.microedition.lcdui.Command) field(input, "submitCommand"), box);
            return null;
        });
    }

    @Test
    public void aTheCentreIsStarredAndTheListRenamesMovesAndDeletes() throws Exception {
        backToMap();
        TreeNode favorites = TreeNode.sharedInstance();
        int before = favorites.size();
        press('*');
        assertTrue("* shows no list", engine.currentTask() instanceof WaypointInputPanel);
        backToMap();

        Item centre = onUi(() -> ((TileMapController) field(engine, "tiles")).getCenter());
        starTheMapCentre();
        starTheMapCentre();
        assertEquals(before + 2, favorites.size());
        assertEquals(centre, ((Checker) favorites.childAt(before, true)).getPoint());

        WaypointInputPanel list = openListAt(before);
        rename(list, "  Home  ");
        assertEquals("Home", favorites.childAt(before, true).getLabel());
        await("the list closed", 3000, () -> engine.currentTask() == null);

        // Move Home after the other new entry: its move line, then the line of the place.
        list = openListAt(before);
        act(list, "moveLine");
        WaypointInputPanel moving = list;
        for (int i = 0; i < 10 && onUi(() -> {
            MenuList lines = (MenuList) field(moving, "widget");
            return lines.indexOf(lines.getActiveChild()) - 2;
        }) != before + 1; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals("Home", favorites.childAt(before + 1, true).getLabel());

        // Delete the other one.
        list = openListAt(before);
        act(list, "deleteLine");
        assertEquals(before + 1, favorites.size());

        // Kept in the record store: the list read back, as at the next start, has Home.
        TreeNode stored = TreeNode.loadFavorites();
        assertEquals(before + 1, stored.size());
        assertEquals("Home", stored.childAt(before, true).getLabel());
        assertEquals(centre, ((Checker) stored.childAt(before, true)).getPoint());

        // Choosing Home closes the list and shows the favourites on the map, Home selected.
        list = openListAt(before);
        press(key(Canvas.FIRE));
        await("the list closed", 3000, () -> engine.currentTask() == null);
        MapCanvas map = (MapCanvas) field(engine, "mapCanvas");
        assertTrue("favourites not on the map", map.getActiveLayer() == map.layersUI
                && map.layersUI.getState() == favorites);
        assertEquals(before, favorites.getCursor());
    }

    /** An empty name on rename is ignored: the old name stays and the list stays open. */
    @Test
    public void bAnEmptyNameOnRenameKeepsTheOldName() throws Exception {
        backToMap();
        TreeNode favorites = TreeNode.sharedInstance();
        starTheMapCentre();
        int entry = favorites.size() - 1;
        String name = favorites.childAt(entry, true).getLabel();

        WaypointInputPanel list = openListAt(entry);
        rename(list, "   ");
        Thread.sleep(300);
        assertEquals(name, favorites.childAt(entry, true).getLabel());
        assertTrue("an empty name closed the list", engine.currentTask() == list);
        TreeNode stored = TreeNode.loadFavorites();
        assertEquals(name, stored.childAt(entry, true).getLabel());
        backToMap();
    }

    /**
     * The recent location list fills from the directions form, and the route it brings back is
     * starred with the favorite: link; the recent query list fills from the search form. All are
     * read back from their records as at the next start.
     */
    @Test
    public void cRecentLocationsAStarredRouteAndRecentQueriesAreKept() throws Exception {
        backToMap();
        // A dirto: link opens the directions form with the end; the start is picked on the map.
        onUi(() -> {
            engine.openLink("dirto:51.53,-0.09\u0003\u0003Market\u00031");
            return null;
        });
        DirectionsWizard wizard = (DirectionsWizard) engine.currentTask();
        moveTo(wizard, "cursor", "startField");
        press(key(Canvas.FIRE));
        moveTo(wizard, "formScreen", "pickRow");
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        await("the form back", 3000, () -> wizard.state == 0);
        moveTo(wizard, "cursor", "navigationItem");
        press(key(Canvas.FIRE));
        assertTrue(engine.currentTask() != wizard);
        RecentItemStore places = RecentItemStore.get("locationMemory");
        places.update();
        Waypoint last = places.getItemAt(places.size() - 1);
        assertEquals("Market", last.name);
        assertEquals(new Item(51530000, -90000), last.coordinates);

        // With the route on the map, the favorite: link stars the route; it is kept too.
        MapCanvas map = (MapCanvas) field(engine, "mapCanvas");
        await("the route on the map", 5000, () -> map.getActiveLayer() instanceof DirectionStepsView);
        TreeNode favorites = TreeNode.sharedInstance();
        int count = favorites.size();
        onUi(() -> {
            engine.openLink("favorite:");
            return null;
        });
        assertEquals(count + 1, favorites.size());
        assertTrue(favorites.childAt(count, true) instanceof DirectionsRoute);
        TreeNode stored = TreeNode.loadFavorites();
        assertEquals(count + 1, stored.size());
        Directions route = (Directions) stored.childAt(count, true);
        assertEquals(new Item(51530000, -90000), route.end.coordinates);
        assertEquals(2, route.size());

        // Chosen in the list, the starred route is shown on the map again.
        backToMap();
        openListAt(count);
        press(key(Canvas.FIRE));
        await("the starred route on the map", 5000, () -> map.getActiveLayer() instanceof DirectionStepsView);
        Directions shown = (Directions) map.getActiveLayer().getState();
        assertEquals(new Item(51530000, -90000), shown.end.coordinates);
        // Shown at once, the starred route is asked for again (with traffic or from the GPS
        // fix): its reply, read into it, shows it again, so it is awaited before going back.
        await("the starred route's reply", 8000, () -> shown.loaded && !shown.dirty);
        onUi(() -> null);

        // The search form: its first row opens the text box; the query typed is committed.
        backToMap();
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.SEARCH.equals(popup.getSelectedItem()); i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        await("the search form", 3000, () -> engine.currentTask() instanceof MemoryQueryForm);
        MemoryQueryForm search = (MemoryQueryForm) engine.currentTask();
        press(key(Canvas.FIRE));
        await("the search text box", 3000, () -> field(search, "timer") != null);
        TextEntryScreen input = (TextEntryScreen) field(search, "timer");
        TextBox box = (TextBox) field(input, "textBox");
        Thread.sleep(1100);
        onUi(() -> {
            box.setString(" Pizza Place ");
            input.commandAction((javax.microedition.lcdui.Command) field(input, "submitCommand"), box);
            return null;
        });
        assertEquals("Pizza Place", search.getQueryText());
        RecentStringStore queries = RecentStringStore.get("queryMemory");
        queries.update(); // forget what is held: read the record again
        assertTrue(queries.size() > 0 && queries.items.contains("pizza place"));
    }
}
