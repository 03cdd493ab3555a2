package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.RunningApp.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Directions in part 003 as a user runs them, against the map server stand-in in this JVM: the
 * first-run terms are accepted, the form opens from the main menu, a dirto: link fills the end,
 * the start is picked on the map, the form is sent, and the route comes back into the step
 * panel on the map. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        // The what's-new page that follows the terms stays: the tests close it as a user does.
        RunningApp.recordRequests = true;
        RunningApp.start(false);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The main menu (left soft key) and its directions item (the one after search). */
    private static DirectionsWizard openDirections() throws Exception {
        for (int i = 0; i < 5 && currentScreen() instanceof WhatsNewScreen; i++) {
            press(LocationReporter.rightSoftKey);
        }
        assertEquals(null, currentScreen());
        press(LocationReporter.leftSoftKey);
        ItemListMenu menu = (ItemListMenu) field(Controller.class, controller, "itemListMenu");
        ListMenu list = (ListMenu) field(ItemListMenu.class, menu, "menu");
        for (int i = 0; i < 10 && onUi(() -> list.getSelectedItem() != ItemListMenu.COMMAND_SET_PLACE); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(fire());
        Screen screen = currentScreen();
        assertTrue("directions form not shown: " + screen, screen instanceof DirectionsWizard);
        return (DirectionsWizard) screen;
    }

    private static DateInputScreen form(DirectionsWizard wizard) throws Exception {
        return (DateInputScreen) field(DirectionsWizard.class, wizard, "request");
    }

    /** Selects the form's send row (the one after the end and time rows). */
    private static int send(DirectionsWizard wizard) throws Exception {
        scrollTo(() -> wizard.scrollPane,
                () -> field(DirectionsWizard.class, wizard, "enabledButton"));
        press(fire());
        return wizard.state;
    }

    /** The place a form row shows: the text after its label. */
    private static Object rowText(String row, DirectionsWizard wizard) throws Exception {
        ContainerWidget button = (ContainerWidget) field(DirectionsWizard.class, wizard, row);
        return field(TextWidget.class, ((ContainerWidget) button.getChild(0)).getChild(1), "text");
    }

    /** Selects the row the form has on top, then the typed-place row of its step (the first). */
    private static void typePlace(String text) throws Exception {
        press(fire());
        press(fire());
        typeIntoTextBox(text);
    }

    /**
     * A form without a start is not sent: the send row puts the start hint up, moves the
     * selection to the start row and the form stays; the request cannot be built. A start and an
     * end typed are shown by what was typed and sent in the request (type 28); the route comes.
     */
    @Test
    public void aFormWithoutStartOrEndIsNotSentThenTypedEndsAre() throws Exception {
        DirectionsWizard wizard = openDirections();
        Route before = controller.getRoute();
        assertEquals(null, form(wizard).from);
        assertEquals(null, form(wizard).to);

        assertEquals(0, send(wizard));
        assertTrue(currentScreen() == wizard);
        assertTrue("selection not moved to the start row", onUi(() -> wizard.scrollPane.asTopLevel()
                == field(DirectionsWizard.class, wizard, "startButton")));
        assertTrue(controller.getRoute() == before);
        try {
            wizard.buildRequest();
            fail("a request without its ends was built");
        } catch (IllegalStateException expected) {
            // the form's own check
        }
        // Back leaves the form for the map.
        press(LocationReporter.leftSoftKey);
        assertEquals(null, currentScreen());
        assertEquals(-1, wizard.state);

        // A start and an end typed: shown as typed, sent as typed, and the route comes.
        DirectionsWizard typed = openDirections();
        scrollTo(() -> typed.scrollPane, () -> field(DirectionsWizard.class, typed, "startButton"));
        typePlace("station");
        scrollTo(() -> typed.scrollPane, () -> field(DirectionsWizard.class, typed, "endButton"));
        typePlace("museum");
        assertEquals("station", rowText("startButton", typed));
        assertEquals("museum", rowText("endButton", typed));
        assertEquals(-1, send(typed));
        DirectionsPanel panel = controller.navigation.directionsPanel;
        await("the route in the step panel", 5000, () -> controller.getRoute() != before
                && controller.getRoute().kind == 0 && onUi(() -> controller.getActiveScreen()) == panel);
        String sent = new String(posted(28).get(0), "ISO-8859-1");
        assertTrue(sent, sent.indexOf("station") >= 0 && sent.indexOf("station") < sent.indexOf("museum"));
    }

    /**
     * A dirto: link fills the end, the start is the map centre picked on the map, the form goes
     * to the server and the route comes back in the step panel on the map; next and previous
     * step keys move along it, # switches to the step list and back, 8 opens a step's street
     * view, and the route is saved.
     */
    @Test
    public void routeFromLinkAndMapCentreComesBackAsSteps() throws Exception {
        DirectionsWizard wizard = openDirections();
        onUi(() -> {
            controller.loadUrl("dirto:51.51,-0.1\u0003\u0003Cafe\u00031");
            return null;
        });
        Coordinate to = new Coordinate(51510000, -100000);
        assertEquals(to, form(wizard).to.coordinates);

        // The start row, then "pick on the map", then select: the map centre.
        AppState map = (AppState) field(Controller.class, controller, "appState");
        Coordinate centre = onUi(() -> map.getCenter());
        press(fire());
        assertEquals(7, wizard.state);
        scrollTo(() -> field(DirectionsWizard.class, wizard, "stepPane"),
                () -> field(DirectionsWizard.class, wizard, "pickOnMapRow"));
        press(fire());
        assertEquals(1, wizard.state);
        press(fire());
        assertEquals(centre, form(wizard).from.coordinates);
        long end = System.currentTimeMillis() + 3000;
        while (wizard.state != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, wizard.state);

        assertEquals(-1, send(wizard));
        Route route = controller.getRoute();
        assertNotNull("no route sent", route);
        DirectionsPanel panel = controller.navigation.directionsPanel;
        end = System.currentTimeMillis() + 5000;
        while ((route.kind == -1 || onUi(() -> controller.getActiveScreen()) != panel
                || onUi(() -> panel.model) != route) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, route.kind);
        assertTrue("route not in the step panel", onUi(() -> controller.getActiveScreen()) == panel);
        assertEquals(metres(centre, to), route.getLength());
        assertEquals(2, route.getWidth());
        Coordinate[] line = route.getLines();
        assertEquals(centre, line[0]);
        assertEquals(to, line[line.length - 1]);

        // Next step and previous step keys.
        int step = route.getCount();
        press(Canvas.KEY_NUM6);
        assertEquals(Math.min(step + 1, 1), route.getCount());
        press(Canvas.KEY_NUM4);
        assertEquals(Math.max(Math.min(step + 1, 1) - 1, 0), route.getCount());
        // # switches to the step list, shown over the map, and back.
        press(Canvas.KEY_POUND);
        assertEquals(3, route.getFlags());
        assertTrue("no step list", onUi(() -> panel.hasActiveTarget()));
        assertTrue(onUi(() -> ((ScrollPane) field(MapScreen.class, panel, "currentScroll"))
                .getChildCount()) > route.getWidth());
        press(Canvas.KEY_POUND);
        assertTrue(route.getFlags() != 3);

        // 8 on the last step opens its street view: the panorama where the step is (the end).
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM8);
        assertTrue("no street view: " + currentScreen(), currentScreen() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) currentScreen();
        String panorama = "sv:" + to.latitude + ":" + to.longitude;
        end = System.currentTimeMillis() + 5000;
        while (!(viewer.connected && viewer.mapLoader != null
                && panorama.equals(viewer.mapLoader.currentName))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(panorama, viewer.mapLoader == null ? null : viewer.mapLoader.currentName);
        handleKey(8);
        assertEquals(null, currentScreen());

        // Kept for the next start: saved as the app ends, read back with its leg.
        onUi(() -> {
            controller.setPersistent(true);
            return null;
        });
        Route saved = RouteNavigationScreen.loadSavedRoute(UiHelper.getInstance().iconCache);
        assertNotNull("route not saved", saved);
        assertEquals(route.getLength(), saved.getLength());
        assertEquals(2, saved.getWidth());
        // What the next start does with it (Controller.initView): the saved route is shown again.
        onUi(() -> {
            controller.stateController.startSelectedRoute();
            return null;
        });
        Route restored = controller.getRoute();
        assertTrue("saved route not started", restored != route);
        end = System.currentTimeMillis() + 3000;
        while (onUi(() -> panel.model) != restored && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("saved route not shown", onUi(() -> panel.model) == restored);
        assertEquals(route.getLength(), restored.getLength());
    }
}
