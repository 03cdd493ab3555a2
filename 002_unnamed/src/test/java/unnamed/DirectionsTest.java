package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.commandFor;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Directions in part 002 as a user runs them, against the map server stand-in in this JVM: the
 * terms are accepted, the form opens from the options menu, a dirto: link fills the end, the
 * start is picked on the map, the send row sends the request and the route comes back into the
 * step list on the map. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsTest {

    /** The colour a route's line is drawn in (a drive's, as a transit ride's). */
    private static final int ROUTE_BLUE = 0x0050ff;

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

    /** Presses DOWN until the list's selected row is the wanted one, at most ten times. */
    private static void moveTo(String list, DirectionsWizard wizard, String row) throws Exception {
        Callable<Boolean> there = () -> ((MenuList) field(wizard, list)).getActiveChild()
                == field(wizard, row);
        for (int i = 0; i < 10 && !onUi(there); i++) {
            press(key(Canvas.DOWN));
        }
        assertTrue(row + " not reached", onUi(there));
    }

    /** The options menu (its soft command), down to the directions item, select. */
    private static DirectionsWizard openDirections() throws Exception {
        reachTheMap();
        // Back (the JAD's clear key) leaves a route left on the map by an earlier test.
        for (int i = 0; i < 5 && commandFor(ServiceTable.OPTIONS) == null; i++) {
            press(AppConfig.clearKey);
        }
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.DIRECTIONS.equals(popup.getSelectedItem()); i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertTrue("directions form not shown", engine.currentTask() instanceof DirectionsWizard);
        return (DirectionsWizard) engine.currentTask();
    }

    private static DateInputForm form(DirectionsWizard wizard) throws Exception {
        return (DateInputForm) field(wizard, "requestData");
    }

    private static DirectionStepsView stepsOnMap() throws Exception {
        NavigationHandler layer = ((MapCanvas) field(engine, "mapCanvas")).getActiveLayer();
        return layer instanceof DirectionStepsView ? (DirectionStepsView) layer : null;
    }

    /** Great-circle metres, as the route between the two points measures. */
    private static int metres(Item a, Item b) {
        double lat1 = Math.toRadians(a.latitude / 1e6);
        double lat2 = Math.toRadians(b.latitude / 1e6);
        double dLon = Math.toRadians((b.longitude - a.longitude) / 1e6);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /**
     * A form without a start is not sent: the send row puts the start hint up and moves the
     * selection to the start row; the request cannot be built. Back leaves the form.
     */
    @Test
    public void aFormWithoutStartOrEndIsNotSent() throws Exception {
        DirectionsWizard wizard = openDirections();
        assertEquals(null, form(wizard).start);
        assertEquals(null, form(wizard).end);

        moveTo("cursor", wizard, "navigationItem");
        press(key(Canvas.FIRE));
        assertTrue("form left", engine.currentTask() == wizard);
        assertEquals(0, wizard.state);
        assertTrue("selection not on the start row", onUi(() -> ((MenuList) field(wizard,
                "cursor")).getActiveChild() == field(wizard, "startField")));
        assertEquals(DirectionsWizard.defaultHint, ((AppConfig) field(wizard, "statusLine")).getMessage());
        try {
            wizard.createRequest();
            fail("a request without its ends was built");
        } catch (IllegalStateException expected) {
            // the form's own check
        }
        press(AppConfig.clearKey);
        assertEquals(-1, wizard.state);
        assertEquals(null, engine.currentTask());
    }

    /**
     * A dirto: link fills the end, the start is the map centre picked on the map, the form goes
     * to the server and the route comes back as the step list on the map; # switches to the map
     * and back, the next and previous step keys move along it (the map and the step's callout
     * follow), the route is kept for the next start and the back key leaves it.
     */
    @Test
    public void routeFromLinkAndMapCentreComesBackAsSteps() throws Exception {
        DirectionsWizard wizard = openDirections();
        onUi(() -> {
            engine.openLink("dirto:51.51,-0.1\u0003\u0003Cafe\u00031");
            return null;
        });
        Item to = new Item(51510000, -100000);
        assertEquals(to, form(wizard).end.coordinates);

        Item centre = pickStartOnMap(wizard);
        assertEquals(centre, form(wizard).start.coordinates);
        assertEquals(1, form(wizard).start.source);

        moveTo("cursor", wizard, "navigationItem");
        press(key(Canvas.FIRE));
        assertEquals(null, engine.currentTask());
        await("the route on the map", 5000, () -> stepsOnMap() != null);
        Directions route = (Directions) stepsOnMap().getState();
        assertTrue(route instanceof DirectionsRoute);
        assertEquals(metres(centre, to), route.getLegDuration());
        // The route's description (its overview and step list) leads with the leg's distance.
        assertTrue(route.describeRoute().startsWith(Units.formatDistance(metres(centre, to), route.typeCode)));
        assertEquals(2, route.size());
        Item[] line = route.getItems();
        assertEquals(centre, line[0]);
        assertEquals(to, line[line.length - 1]);

        // The step list shows first; # shows the map at the step, # again the list.
        assertEquals(3, route.getMode());
        press(Canvas.KEY_POUND);
        assertEquals(1, route.getMode());
        // The route's line is painted on the map, in route blue.
        await("the route's line", 3000, () -> RunningApp.count(ROUTE_BLUE) > 0);
        assertEquals(0, route.getCursor());
        press(Canvas.KEY_NUM6);
        assertEquals(1, route.getCursor());
        await("the map and callout at the end", 3000, () -> calloutAt(to));
        press(Canvas.KEY_NUM4);
        assertEquals(0, route.getCursor());
        await("the map and callout at the start", 3000, () -> calloutAt(centre));
        press(Canvas.KEY_POUND);
        assertEquals(3, route.getMode());

        // Kept for the next start: saved as the app stops, read back with its leg.
        TaskDispatcher tasks = (TaskDispatcher) field(engine, "taskDispatcher");
        onUi(() -> {
            engine.onStop();
            return null;
        });
        Directions saved = DirectionsScreen.loadRoute(PageFactory.getInstance().icons);
        assertNotNull("route not saved", saved);
        assertTrue(saved instanceof DirectionsRoute);
        assertEquals(route.getLegDuration(), saved.getLegDuration());
        assertEquals(to, saved.end.coordinates);
        // What the next start does with it (Engine.showDefaultScreen): the route shows again.
        onUi(() -> {
            engine.goBack();
            tasks.restoreSession();
            return null;
        });
        await("the saved route on the map", 3000, () -> stepsOnMap() != null);
        Directions restored = (Directions) stepsOnMap().getState();
        assertTrue("saved route not shown", restored != route);
        assertEquals(route.getLegDuration(), restored.getLegDuration());
        assertEquals(2, restored.size());
        press(AppConfig.clearKey);
        assertEquals("the back key left the route", null, stepsOnMap());
    }

    /** The map is centred on the step and the step's callout, painted, points at its pin. */
    private static boolean calloutAt(Item step) throws Exception {
        TileMapController tiles = (TileMapController) field(engine, "tiles");
        if (!step.equals(onUi(() -> tiles.getCenter()))) {
            return false;
        }
        screen(); // painted: the callout is placed at the step's pin as it is drawn
        MarkerFrame callout = stepsOnMap().currentLayer;
        Offset pin = onUi(() -> tiles.toScreen(step));
        return callout != null && (Integer) field(callout, "markerX") == pin.x;
    }

    private static int[] screen() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(
                canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** The start row, "pick on the map", an arrow moves the map, select: its centre is the start. */
    private static Item pickStartOnMap(DirectionsWizard wizard) throws Exception {
        TileMapController tiles = (TileMapController) field(engine, "tiles");
        Item centre = onUi(() -> tiles.getCenter());
        moveTo("cursor", wizard, "startField");
        press(key(Canvas.FIRE));
        assertEquals(7, wizard.state);
        // The start list is drawn, and drawn again as the focus moves down to the row.
        int[] shown = screen();
        moveTo("formScreen", wizard, "pickRow");
        assertFalse("the list not redrawn", java.util.Arrays.equals(shown, screen()));
        press(key(Canvas.FIRE));
        assertEquals(1, wizard.state);
        assertFalse("the form hides the map", RunningApp.shows(wizard.style));
        // The arrows move the map under the point to pick.
        onUi(() -> {
            canvas.keyPressed(key(Canvas.RIGHT));
            canvas.keyReleased(key(Canvas.RIGHT));
            return null;
        });
        await("the map moved", 3000, () -> !centre.equals(onUi(() -> tiles.getCenter())));
        Item picked = onUi(() -> tiles.getCenter());
        press(key(Canvas.FIRE));
        await("the form back", 3000, () -> wizard.state == 0);
        return picked;
    }

    /**
     * Transit from a recent location, arriving by the time chosen: the tab to the right, the
     * time row, the third choice, its button; the route comes back leaving early enough to arrive then and shows as
     * the overview; the next key asks for the later route, and its leg opens on the map with its line.
     */
    @Test
    public void transitArrivingByTheTimeChosen() throws Exception {
        DirectionsWizard wizard = openDirections();
        onUi(() -> {
            engine.openLink("dirto:51.52,-0.08\u0003\u0003Station\u00031");
            return null;
        });
        // The start from the recent locations: the start row, then the first entry under them
        // (the end of the route asked before, kept when it was sent).
        moveTo("cursor", wizard, "startField");
        press(key(Canvas.FIRE));
        assertEquals(7, wizard.state);
        Callable<Boolean> onFirstRecent = () -> ((MenuList) field(wizard, "formScreen"))
                .getSelectedIndex() == wizard.rowOffset + 1;
        for (int i = 0; i < 10 && !onUi(onFirstRecent); i++) {
            press(key(Canvas.DOWN));
        }
        assertTrue("no recent location", onUi(onFirstRecent));
        press(key(Canvas.FIRE));
        assertEquals(0, wizard.state);
        assertEquals("Cafe", form(wizard).start.name);
        assertEquals(new Item(51510000, -100000), form(wizard).start.coordinates);
        for (int i = 0; i < 3 && (Integer) field(wizard, "modeFlags") != 2; i++) {
            press(key(Canvas.RIGHT));
        }
        assertEquals(2, field(wizard, "modeFlags"));
        moveTo("cursor", wizard, "modeField");
        press(key(Canvas.FIRE));
        assertEquals(9, wizard.state);
        Callable<Integer> row = () -> MapScreen.indexOfFocusable((MenuList) field(wizard,
                "formScreen"), ((MenuList) field(wizard, "formScreen")).getActiveChild());
        for (int i = 0; i < 8 && onUi(row) != 2; i++) {
            press(key(onUi(row) > 2 ? Canvas.UP : Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        for (int i = 0; i < 8 && !(onUi(() -> ((MenuList) field(wizard, "formScreen"))
                .getActiveChild()) instanceof ButtonItem); i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(0, wizard.state);
        assertEquals(2, field(wizard, "timeMode"));
        java.util.Date chosen = (java.util.Date) field(wizard, "selectedTime");

        moveTo("cursor", wizard, "navigationItem");
        press(key(Canvas.FIRE));
        DirectionsScreen overview = (DirectionsScreen) field(field(engine, "taskDispatcher"),
                "navigationTask");
        await("the route overview", 5000, () -> engine.currentTask() == overview
                && overview.route != null && overview.route.valid);
        Directions route = overview.route;
        assertTrue("the overview not drawn", RunningApp.shows((Widget) field(overview, "display")));
        assertTrue(route instanceof ChoiceTextItem);
        assertEquals(1, overview.mode);
        assertEquals(2, route.flags);
        assertEquals(chosen, route.date);
        EmptyTile leg = route.legs[0];
        // Arriving at the time asked (field 5), leaving the leg's seconds before it (field 4).
        assertEquals(chosen.getTime() / 1000, leg.departure.getLong(1));
        assertEquals(leg.departure.getLong(1) - leg.distance, leg.info.getLong(1));

        press(Canvas.KEY_NUM6);
        await("the later route", 5000, () -> engine.currentTask() == overview
                && overview.route != route && overview.route.valid);
        assertEquals(1, overview.route.rank);
        press(key(Canvas.FIRE));
        assertEquals(null, engine.currentTask());
        assertTrue("the leg not on the map", stepsOnMap() != null
                && stepsOnMap().getState() == overview.route);
        // # shows the map, key 1 zooms in to 13: the rides' line is painted between the stops.
        press(Canvas.KEY_POUND);
        TileMapController tiles = (TileMapController) field(engine, "tiles");
        for (int i = 0; i < 20 && tiles.zoom().level < 13; i++) {
            press(Canvas.KEY_NUM1);
        }
        await("the transit line", 3000, () -> RunningApp.count(ROUTE_BLUE) > 0);
    }

    /**
     * Walking from the phone's location: with a fix, the start panel offers the current
     * location; the walking route comes back from the fix at walking speed, to an end typed as a
     * web page, whose link the route's link row lists.
     */
    @Test
    public void walkingFromTheCurrentLocation() throws Exception {
        System.setProperty("gps.latitude", "51.505");
        System.setProperty("gps.longitude", "-0.11");
        try {
            DirectionsWizard wizard = openDirections();
            AppConfig location = (AppConfig) field(wizard, "settings");
            await("a location fix", 5000, () -> location.hasSource() && location.hasFix());
            Item fix = new Item(51505000, -110000);
            // The end typed: the end row, its row for typing, the text box.
            moveTo("cursor", wizard, "endField");
            press(key(Canvas.FIRE));
            moveTo("formScreen", wizard, "enterRow");
            press(key(Canvas.FIRE));
            RunningApp.type("www.park.example");
            assertEquals("www.park.example", form(wizard).end.query);
            for (int i = 0; i < 3 && (Integer) field(wizard, "modeFlags") != 4; i++) {
                press(key(Canvas.RIGHT));
            }
            assertEquals(4, field(wizard, "modeFlags"));
            moveTo("cursor", wizard, "startField");
            press(key(Canvas.FIRE));
            moveTo("formScreen", wizard, "shareRow");
            press(key(Canvas.FIRE));
            assertEquals(0, wizard.state);
            assertTrue(form(wizard).start.isCurrentLocation());
            assertEquals(fix, form(wizard).start.coordinates);

            moveTo("cursor", wizard, "navigationItem");
            press(key(Canvas.FIRE));
            await("the walk on the map", 5000, () -> stepsOnMap() != null
                    && stepsOnMap().getState() instanceof Separator);
            Directions route = (Directions) stepsOnMap().getState();
            Item to = route.getItems()[route.getItems().length - 1];
            int metres = metres(fix, to);
            assertEquals(metres, route.getLegDuration());
            assertEquals(Math.round(metres / (5 / 3.6)), route.getLegDistance());
            assertEquals(fix, route.getItems()[0]);

            // The end named as a web page comes with it as the route's link: select on the step
            // list's link row (its first) opens the list of the places' links, drawn over the map.
            press(key(Canvas.FIRE));
            await("the links' list", 3000, () -> engine.currentTask() instanceof LinkListScreen);
            BaseScreen links = engine.currentTask();
            assertTrue("the links' list not drawn", RunningApp.shows((Widget) field(links, "delegate")));
            assertEquals("http://www.park.example",
                    ((LabelledField) ((MenuList) field(links, "form")).lastChild()).path);
        } finally {
            System.clearProperty("gps.latitude");
            System.clearProperty("gps.longitude");
        }
    }
}
