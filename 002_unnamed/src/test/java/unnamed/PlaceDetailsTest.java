package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.commandFor;
import static unnamed.RunningApp.engine;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.page;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.pressHash;
import static unnamed.RunningApp.reachTheMap;
import static unnamed.RunningApp.results;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.microemu.app.ui.Message;

/**
 * A place's details in part 002 as a user opens them from a search result: the MIDlet starts
 * headless against the map server stand-in, the terms are accepted, a search is typed in the
 * form the options menu opens, '#' lists the place the stand-in found and select opens its page.
 * Each row of the page is reached with the down key and chosen with select; the labels being
 * hidden (empty) in this build, each row must still run its own action: call, web, directions,
 * Street View and star. (This build adds no SMS or share row to a place page.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaceDetailsTest {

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

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Search from the options menu: its first row opens the text box, OK sends the query. */
    private static Checker search(String query) throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        RunningApp.choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount() && !ToolBar.SEARCH.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        press(canvas.getKeyCode(Canvas.FIRE));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        await("the text box", 3000, () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(query);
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
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener commandListener = (CommandListener) listener.invoke(box);
        Command okCommand = ok;
        onUi(() -> {
            commandListener.commandAction(okCommand, box);
            return null;
        });
        await("the results of the search", 5000,
                () -> page() != null && query.equals(page().query) && page().size() == 1);
        return (Checker) page().getItemAt(0);
    }

    /** From the map or the list, '#' and select open the place's page (mode 2). */
    private static MenuList openDetails() throws Exception {
        for (int i = 0; i < 20 && engine.currentTask() != null; i++) {
            key(8);
        }
        assertNull("a screen stays open", engine.currentTask());
        if (page().mode == 1) {
            pressHash();
        }
        if (page().mode == 3) {
            press(canvas.getKeyCode(Canvas.FIRE));
        }
        assertEquals("the place's page", 2, page().mode);
        return (MenuList) field(results(), "mainPage");
    }

    /** Down (or up) moves the focus to the row, as the keys do; select chooses it. */
    private static void choose(MenuList page, Widget row) throws Exception {
        assertTrue("no such row", row != null && page.indexOf(row) >= 0);
        for (int i = 0; i < 20 && page.getActiveChild() != row; i++) {
            press(canvas.getKeyCode(page.indexOf(page.getActiveChild()) < page.indexOf(row)
                    ? Canvas.DOWN : Canvas.UP));
        }
        assertTrue("row not reached", page.getActiveChild() == row);
        // The page scrolls to the row in steps; select acts on it once it is in view.
        await("the row in view", 3000, () -> onUi(() -> row.isHittable()));
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    private static void choose(String row) throws Exception {
        MenuList page = openDetails();
        choose(page, (Widget) field(results(), row));
    }

    private static void awaitRequest(String url) throws Exception {
        await("the phone asked to open " + url + " (" + requests + ")", 6000,
                () -> requests.contains(url));
    }

    @Test
    public void a_eachRowOfAPlacePageRunsItsOwnAction() throws Exception {
        Checker place = search("coffee");
        // The stand-in gives the place a phone number, a web page and a panorama.
        String phone = place.getPhone().replace(" ", "");
        assertTrue(phone, phone.startsWith("+1555"));

        // The page opens on the call row: select calls the number.
        MenuList page = openDetails();
        assertTrue("the call row takes the focus", page.getActiveChild() == field(results(), "phoneRow"));
        press(canvas.getKeyCode(Canvas.FIRE));
        awaitRequest("tel:" + phone);

        // Web: the place's web page, on its link row, goes to the phone's browser.
        page = openDetails();
        Widget web = null;
        for (int i = 0; i < page.childCount(); i++) {
            if (page.childAt(i) instanceof LabelledField) {
                web = page.childAt(i);
            }
        }
        choose(page, web);
        awaitRequest(place.getWebsite());
        assertTrue(place.getWebsite(), place.getWebsite().startsWith("http://places.example/"));

        // Directions: the form opens with the place as the end.
        choose("directionsRow");
        await("the directions form", 3000, () -> engine.currentTask() instanceof DirectionsWizard);
        DateInputForm request = (DateInputForm) field(engine.currentTask(), "requestData");
        assertEquals(place.getPoint(), request.end.coordinates);

        // Street View: the panorama at the place is shown.
        choose("streetViewRow");
        await("street view", 3000, () -> engine.currentTask() instanceof StreetViewScreen);
        PreviewController viewer = (PreviewController) field(engine.currentTask(), "preview");
        await("the place's panorama", 5000, () -> viewer.session != null
                && place.getPanoramaId().equals(viewer.session.getPanoramaId()));
        assertEquals("sv:" + place.getPoint().latitude + ":" + place.getPoint().longitude,
                place.getPanoramaId());

        // Star: the place joins the favourites.
        TreeNode favorites = TreeNode.sharedInstance();
        int before = favorites.size();
        choose("favoriteRow");
        await("the place starred", 3000, () -> favorites.size() == before + 1);
        assertEquals(place.getPoint(), ((Checker) favorites.childAt(before, true)).getPoint());
    }

    @Test
    public void b_aPlaceWithoutAPhoneNumberOffersNoCall() throws Exception {
        Checker place = search("tea");
        // The record as a server sends it for a place without a number.
        place.root.remove(11, 0);
        assertEquals("", place.getPhone());
        MenuList page = openDetails();
        assertNull("a call row", field(results(), "phoneRow"));
        // No row of the page gives a call.
        MenuList rows = page;
        for (int i = 0; i < page.childCount(); i++) {
            Widget row = page.childAt(i);
            String url = onUi(() -> rows.focusItem(row) ? results().getUrl() : null);
            assertTrue("row " + i + ": " + url, url == null
                    || !url.startsWith("tel:") && !url.startsWith("sendsms:"));
        }
    }
}
