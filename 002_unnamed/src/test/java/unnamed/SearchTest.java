package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.commandFor;
import static unnamed.RunningApp.engine;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.page;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;
import static unnamed.RunningApp.results;
import static unnamed.RunningApp.sent;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Searching in part 002 as the program runs: the MIDlet starts headless against the map server
 * stand-in, the terms are accepted, the search form is opened from the options menu, its first
 * row opens the text box and a query is typed there. The place the server finds comes back in the
 * results layer, on the map and as a list ('#' switches), opens its details, and is what the
 * nearby and modify-search links and the next start work from. A query of several pages is paged
 * from its list's rows, and '9' changes the search from a place, the list and the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The options menu's soft command, down to the item, select. */
    private static void pick(MenuCommand item) throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount() && !item.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals("menu item reached", item, popup.getSelectedItem());
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Opens the search form from the menu. */
    private static MemoryQueryForm openSearchForm() throws Exception {
        pick(ToolBar.SEARCH);
        assertTrue("no search form: " + engine.currentTask(),
                engine.currentTask() instanceof MemoryQueryForm);
        return (MemoryQueryForm) engine.currentTask();
    }

    /** Types into the text box the form opened and presses its OK command. */
    private static void typeIntoTextBox(String text) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        await("the text box", 3000, () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // The text box takes no command in its first second.
        Thread.sleep(1100);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = null;
        for (Object command : (Vector<?>) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                ok = (Command) command;
            }
        }
        assertTrue("the text box has no OK command", ok != null);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener commandListener = (CommandListener) listener.invoke(box);
        Command okCommand = ok;
        onUi(() -> {
            commandListener.commandAction(okCommand, box);
            return null;
        });
    }

    private static void openLink(String url) throws Exception {
        onUi(() -> {
            engine.navigate(url);
            return null;
        });
    }

    @Test
    public void a_aTypedQueryComesBackAsAPlaceOnTheMapInTheListAndInItsDetails() throws Exception {
        TileMapController map = (TileMapController) field(engine, "tiles");
        Item centre = map.currentCenter();
        int zoom = map.zoom().level;
        openSearchForm();
        // The form's first row opens the text box.
        press(canvas.getKeyCode(Canvas.FIRE));
        typeIntoTextBox("coffee");

        await("the results of the search", 5000,
                () -> page() != null && "coffee".equals(page().query) && page().size() == 1);
        PageFactory found = page();
        Checker place = (Checker) found.getItemAt(0);
        assertEquals("coffee", place.getTitle());
        // The server places what it finds at the centre of the view the search sent.
        assertEquals(centre, place.getPoint());
        assertEquals(1, found.totalCount);
        assertEquals(null, engine.currentTask());
        assertSame(results(), ((MapCanvas) field(engine, "mapCanvas")).getActiveLayer());
        assertArrayEquals("the query is kept among the recent ones", new String[] {"coffee"},
                RecentStringStore.get("queryMemory").getAllStrings());

        // One place: it shows on the map (1); '#' lists it (3), select opens its details (2),
        // back (the JAD's clear key) returns to the list and '#' to the map.
        assertEquals(1, found.mode);
        await("the place's pin on the map", 3000, () -> RunningApp.count(0xDD2222) > 20);
        assertEquals("the map keeps the span the search was made for", zoom, map.zoom().level);
        press(Canvas.KEY_POUND);
        assertEquals(3, found.mode);
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(2, found.mode);
        assertTrue("the details' tabs shown", field(results(), "currentItem") instanceof ListMenu);
        press(AppConfig.clearKey);
        assertEquals(3, found.mode);
        press(Canvas.KEY_POUND);
        assertEquals(1, found.mode);
        // Back from the list, too, shows the map with the place.
        press(Canvas.KEY_POUND);
        press(AppConfig.clearKey);
        assertEquals(1, found.mode);
        // All results are on this page: there is no next one to ask for.
        assertFalse(onUi(() -> results().getCenterX()));

        // The details' links: nearby opens the search form for a search around here, modify
        // search the refine screen of this page.
        openLink("nearby:");
        assertTrue("no search form for nearby", engine.currentTask() instanceof MemoryQueryForm);
        assertEquals("o", ((MemoryQueryForm) engine.currentTask()).mode);
        key(8);
        assertEquals(null, engine.currentTask());
        openLink("modifysearch:1");
        assertTrue("no refine screen", engine.currentTask() instanceof ChoiceField);
        assertSame(found, ((ChoiceField) engine.currentTask()).target);
        key(8);
        assertEquals(null, engine.currentTask());
        // A choice of the refine screen searches again around the view the results came for.
        openLink("modifysearch:1");
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the refined search", 5000, () -> page() != found && page() != null
                && "coffee".equals(page().query));
        assertEquals("the refine screen closed", null, engine.currentTask());
        assertEquals("asked as a refinement", 1, page().type);

        // The recent query is a row of the form: choosing it searches again.
        MemoryQueryForm form = openSearchForm();
        PageFactory refined = page();
        onUi(() -> {
            MenuList rows = form.cursor;
            for (int i = 0; i < rows.childCount(); i++) {
                if (rows.childAt(i) instanceof WrappedLabel
                        && "coffee".equals(((WrappedLabel) rows.childAt(i)).getText())) {
                    rows.focusItem(rows.childAt(i));
                }
            }
            return null;
        });
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the search sent again", 5000, () -> page() != refined && page() != null
                && "coffee".equals(page().query));

        // The search was saved as it showed; a start more than four hours after the last session
        // leaves it, one within four hours brings it back.
        PageFactory again = page();
        java.lang.reflect.Field last = Engine.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        last.setLong(engine, System.currentTimeMillis() - 5 * 3600 * 1000L);
        onUi(() -> {
            engine.restoreRecentSession();
            return null;
        });
        Thread.sleep(500);
        assertSame("a search older than four hours came back", again, page());
        last.setLong(engine, System.currentTimeMillis() - 3600 * 1000L);
        onUi(() -> {
            engine.restoreRecentSession();
            return null;
        });
        await("the saved search back", 3000, () -> page() != null && page() != again
                && "coffee".equals(((Checker) page().getItemAt(0)).getTitle()));
        assertNotSame(again, page());
    }

    @Test
    public void b_anEmptyQueryIsNotSent() throws Exception {
        PageFactory before = page();
        MemoryQueryForm form = openSearchForm();
        press(canvas.getKeyCode(Canvas.FIRE));
        typeIntoTextBox("   ");
        Thread.sleep(1000);
        assertSame("the form was left on an empty query", form, engine.currentTask());
        assertEquals(3, form.state);
        assertSame("a search went out for an empty query", before, page());
        // Back closes the form and sends nothing either.
        key(8);
        assertEquals(null, engine.currentTask());
        Thread.sleep(1000);
        assertSame("back sent the empty query", before, page());
    }

    /** The row focused in the page shown (the results list or a place's tab). */
    private static Widget focused() throws Exception {
        return onUi(() -> ((MenuList) results().currentItem.getContent()).getActiveChild());
    }

    /**
     * Down to the list's paging row (0 the next page's, 1 the previous page's when both show: the
     * rows after the divider under the places), and select once it has scrolled into view.
     */
    private static void selectPagingRow(int n) throws Exception {
        Widget row = onUi(() -> {
            MenuList list = (MenuList) results().currentItem.getContent();
            int i = 0;
            while (!(list.childAt(i) instanceof SplitDivider)) {
                i++;
            }
            return list.childAt(i + 1 + n);
        });
        for (int i = 0; i < 16 && focused() != row; i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertSame("the row reached", row, focused());
        await("the row scrolled into view", 3000, () -> onUi(() -> row.isHittable()));
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void c_theListsNextAndPreviousPageRowsAskForAndShowThePages() throws Exception {
        openSearchForm();
        press(canvas.getKeyCode(Canvas.FIRE));
        typeIntoTextBox("cafe*25");
        await("the first page", 5000, () -> page() != null && "cafe*25".equals(page().query));
        PageFactory first = page();
        assertEquals("ten a page", 10, first.size());
        assertEquals("several named places open as their list", 3, first.mode);
        int asked = sent(30).size();
        selectPagingRow(0);
        await("the second page", 5000, () -> page() != null && page().offset == 10);
        assertEquals("cafe 11", ((Checker) page().getItemAt(0)).getTitle());
        DataRecord next = sent(30).get(asked);
        assertEquals("cafe*25", next.getString(2));
        assertEquals("the next page's first place asked", 10, next.getInt(4));
        assertEquals("shown as the list it was asked from", 3, page().mode);
        assertTrue("the second page's list drawn", RunningApp.shows(results().currentItem));

        selectPagingRow(1);
        await("the first page again", 3000, () -> page() == first);
        assertEquals(3, first.mode);
        assertEquals("the kept page is not asked again", asked + 1, sent(30).size());
        assertTrue("the first page's list drawn", RunningApp.shows(results().currentItem));
    }

    /** '9' opens the change-search screen for the results in the mode they show in. */
    private static ChoiceField nine(int mode) throws Exception {
        assertEquals(mode, page().mode);
        press(Canvas.KEY_NUM9);
        assertTrue("no change-search screen in mode " + mode + ": " + engine.currentTask(),
                engine.currentTask() instanceof ChoiceField);
        ChoiceField screen = (ChoiceField) engine.currentTask();
        assertEquals(mode, screen.kind);
        return screen;
    }

    @Test
    public void d_nineChangesTheSearchFromThePlaceTheListAndTheMap() throws Exception {
        // The first page of c_ as the list: select opens the first place's page.
        press(canvas.getKeyCode(Canvas.FIRE));
        nine(2);
        press(AppConfig.clearKey);
        assertEquals(null, engine.currentTask());
        if (page().mode == 2) {
            press(AppConfig.clearKey);
        }
        // Back in the list, the place chosen: the list's change-search row takes '9'.
        ChoiceField screen = nine(3);
        assertTrue("the screen drawn", RunningApp.shows(screen.view));
        // Its refinement (the stand-in's, with the first page's count) is sent as the new search.
        int asked = sent(30).size();
        Callable<String> row = () -> ((WrappedLabel) screen.widget.getActiveChild()).getText();
        for (int i = 0; i < 8 && !"cafe*10".equals(onUi(row)); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the new search", 5000, () -> page() != null && "cafe*10".equals(page().query));
        assertEquals("cafe*10", sent(30).get(asked).getString(2));
        assertEquals(null, engine.currentTask());
        // On the map: the screen's second row asks the same query again as kind 0.
        if (page().mode != 1) {
            press(Canvas.KEY_POUND);
        }
        nine(1);
        int again = sent(30).size();
        press(canvas.getKeyCode(Canvas.DOWN));
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the search again", 5000, () -> sent(30).size() > again);
        assertEquals("cafe*10", sent(30).get(again).getString(2));
        assertEquals("the second row's kind", 0, sent(30).get(again).getInt(1));
    }
}
