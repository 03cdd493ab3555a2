package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.press;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Directions in part 001 as a user runs them, against the map server stand-in in this JVM: the
 * phone has a GPS fix, the terms are accepted, the user signs in (the menu has its directions item
 * at once), the form opens from that item with the current location as its start, names typed in
 * its text boxes or dirfrom: and dirto: links fill its ends, the send row sends it and the route
 * comes back: a driving route straight into the step panel on the map (its status row stars it,
 * the row above asks for the way back), a transit route (the form's next tab, arriving by a date
 * and time typed in the form) as its leg list first. The route shown is saved as the app ends and
 * shown again on a start within 4 h. The tests share one MIDlet and run in name order.
 *
 * The line of the route on the map and the map moves of the next and previous step keys are
 * checked in TrafficLinesTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsTest {

    private static final Coordinate HERE = new Coordinate(51500000, -120000);
    private static final Coordinate CAFE = new Coordinate(51510000, -100000);

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.startAt("51.5", "-0.12");
        RunningApp.signInAndConsent("ann", "pw");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static DirectionsWizard openForm() throws Exception {
        RunningApp.softKeyOnUi(ActionBar.placeOption);
        DirectionsWizard wizard = screen.navController.getNavTask();
        assertSame("directions form not shown", wizard, screen.navController.activeScreen);
        return wizard;
    }

    private static DateFieldScreen form(DirectionsWizard wizard) throws Exception {
        return (DateFieldScreen) field(DirectionsWizard.class, wizard, "request");
    }

    private static ScrollPane rows(DirectionsWizard wizard) throws Exception {
        return (ScrollPane) field(ContentPage.class, wizard, "scrollPane");
    }

    /** DOWN until the form's send row (the one after the start and end rows) is selected, then FIRE. */
    private static void send(DirectionsWizard wizard) throws Exception {
        Object sendRow = field(DirectionsWizard.class, wizard, "toggleWidget");
        for (int i = 0; i < 10 && rows(wizard).getAttached() != sendRow; i++) {
            press(key(Canvas.DOWN));
        }
        assertSame("send row not reached", sendRow, rows(wizard).getAttached());
        press(key(Canvas.FIRE));
    }

    /**
     * DOWN to the form's start or end row and FIRE opens its list; DOWN to its type row (after the
     * current location row) and FIRE opens the text box, where the name is typed and OK pressed.
     */
    private static void typeEnd(DirectionsWizard wizard, String row, String name) throws Exception {
        Object end = field(DirectionsWizard.class, wizard, row);
        for (int i = 0; i < 10 && rows(wizard).getAttached() != end; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        ScrollPane list = (ScrollPane) field(DirectionsWizard.class, wizard, "stepPane");
        Object typeRow = field(DirectionsWizard.class, wizard, "typeRow");
        for (int i = 0; i < 10 && list.getAttached() != typeRow; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        RunningApp.type(name);
        await("the form again", 3000, () -> wizard.state == 0);
    }

    /** Whether the box paints anything but its white fill inside its 3 px border. */
    private static boolean inked(ChoiceGroup box) throws Exception {
        Image image = Image.createImage(box.width, box.height);
        RunningApp.onUi(() -> {
            box.render(new GraphicsContext(image.getGraphics()), -box.x, -box.y);
            return null;
        });
        int[] rgb = new int[box.width * box.height];
        image.getRGB(rgb, 0, box.width, 0, 0, box.width, box.height);
        for (int y = 3; y < box.height - 3; y++) {
            for (int x = 3; x < box.width - 3; x++) {
                if ((rgb[y * box.width + x] & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Great-circle metres, as the route between the two points measures. */
    private static int metres(Coordinate a, Coordinate b) {
        double lat1 = Math.toRadians(a.latitude / 1e6);
        double lat2 = Math.toRadians(b.latitude / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((b.longitude - a.longitude) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /**
     * A form without an end is not sent: the send row moves the selection to the end row and
     * puts the hint up, the form stays and nothing goes out; the request cannot be built.
     */
    @Test(timeout = 30000)
    public void a_formWithoutEndIsNotSent() throws Exception {
        // Signed in since the start, the menu has its directions item: it opens the form.
        RunningApp.chooseFromMenu(ActionBar.placeOption);
        assertTrue("no directions item", screen.navController.activeScreen instanceof DirectionsWizard);
        DirectionsWizard wizard = (DirectionsWizard) screen.navController.activeScreen;
        assertEquals("the start is the current location", 2, form(wizard).droppedNode.source);
        // A start typed in the form's text box takes the start's place; the end stays empty.
        typeEnd(wizard, "originButton", "Hall");
        assertSame(wizard, screen.navController.activeScreen);
        assertEquals("Hall", form(wizard).droppedNode.query);
        assertEquals(null, form(wizard).droppedBuilding);
        ItemList before = screen.mainController.directionStepsPanel.model;
        send(wizard);
        assertSame(wizard, screen.navController.activeScreen);
        assertEquals(0, wizard.state);
        assertSame("selection not moved to the end row",
                field(DirectionsWizard.class, wizard, "destinationButton"), rows(wizard).getAttached());
        Thread.sleep(300);
        assertSame("a route went out", before, screen.mainController.directionStepsPanel.model);
        try {
            wizard.createRequest();
            fail("a request without its end was built");
        } catch (IllegalStateException expected) {
            // the form's own check
        }
        // Back leaves the form for the map.
        press(LocationReporter.clearKey);
        assertEquals(null, screen.navController.activeScreen);
        assertEquals(-1, wizard.state);
    }

    @Test(timeout = 30000)
    public void b_typedRouteComesBackAsStepsOnTheMapAndIsKept() throws Exception {
        DirectionsWizard wizard = openForm();
        typeEnd(wizard, "originButton", "Hall");
        typeEnd(wizard, "destinationButton", "Cafe");
        // The stand-in puts names in the view sent: the start at its centre, the end 0.01 deg north.
        Coordinate centre = RunningApp.map().getCenter();
        Coordinate north = new Coordinate(centre.latitude + 10000, centre.longitude);
        send(wizard);
        assertEquals(null, screen.navController.activeScreen);
        // The named end went to the recent locations, and their record.
        MruStore recent = MruStore.getOrCreate("locationMemory");
        assertEquals("Cafe", recent.getEntryObject(recent.size() - 1).query);
        assertTrue(LocationReporter.getInstance().getStore().read("MRUMemory_locationMemory") != null);

        DirectionStepsPanel panel = screen.mainController.directionStepsPanel;
        // Read on the UI thread, so the panel has finished taking the route (its mode is set last).
        await("the route in the step panel", 5000, () -> RunningApp.onUi(() ->
                panel.model instanceof DirectionsResponse && screen.mainController.activePanel() == panel));
        Directions route = (Directions) panel.model;
        String sent = new String(RunningApp.payloads(28).get(0), "ISO-8859-1");
        assertTrue(sent, sent.contains("Hall") && sent.contains("Cafe"));
        assertEquals(metres(centre, north), route.getLegDuration());
        assertEquals(2, route.getItemCount());
        Coordinate[] line = route.getAllLegs();
        assertEquals(centre, line[0]);
        assertEquals(north, line[line.length - 1]);

        // The step list comes first (mode 3); select shows its first step on the map (mode 1) in
        // a box painted with its text (only its icon, its words being hidden strings: the box cut
        // the first 4 px of its rows); # goes back to the list, down and select show the second.
        assertEquals(3, route.getMode());
        press(key(Canvas.FIRE));
        assertEquals(1, route.getMode());
        assertTrue("the first step's box is blank", inked(panel.routeView));
        press(Canvas.KEY_POUND);
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertEquals(1, route.getMode());
        assertEquals(1, route.getSelectedIndex());
        press(Canvas.KEY_POUND);
        assertEquals(3, route.getMode());

        // The list's last row, the route's status, stars it by its favorite: link: kept in the
        // favourites record with its steps.
        for (int i = 0; i < 10 && panel.routeScroll.getAttached() != panel.nameWidget; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        await("route starred", 3000, route::isStored);
        MenuNode kept = MenuNode.loadFavorites();
        Directions starred = (Directions) kept.children.getEntry(kept.getItemCount() - 1);
        assertTrue(starred instanceof DirectionsResponse);
        assertEquals(route.getLegDuration(), starred.getLegDuration());
        assertEquals(2, starred.getItemCount());
        // The row above the status asks for the way back (each action row acted as '#' before).
        press(key(Canvas.UP));
        press(key(Canvas.FIRE));
        await("the way back", 5000, () -> panel.model instanceof DirectionsResponse
                && panel.model != route && screen.mainController.activePanel() == panel);
        String back = new String(RunningApp.payloads(28).get(1), "ISO-8859-1");
        assertTrue(back, back.indexOf("Cafe") < back.indexOf("Hall"));

        // Transit: the form's next tab; the reply's legs are listed first, select opens one.
        wizard = openForm();
        assertTrue(screen.navController.loadUrl("dirfrom:51.5,-0.12\u0003\u0003Here\u00031", ""));
        assertTrue(screen.navController.loadUrl("dirto:51.51,-0.1\u0003\u0003Cafe\u00031", ""));
        press(key(Canvas.RIGHT));
        assertEquals(2, field(DirectionsWizard.class, wizard, "mode"));
        // Its time row: the date and time typed in the date form, then "arrive by" (the third
        // choice), and the row that keeps them.
        Object dateRow = field(DirectionsWizard.class, wizard, "dateTimeButton");
        for (int i = 0; i < 10 && rows(wizard).getAttached() != dateRow; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(9, wizard.state);
        press(key(Canvas.FIRE));
        assertEquals(10, wizard.state);
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.set(2026, 11, 24, 18, 30, 0);
        when.set(java.util.Calendar.MILLISECOND, 0);
        ((DateFieldScreen) field(DirectionsWizard.class, wizard, "departureScreen")).setDate(when.getTime());
        wizard.onAction(ConfigKeys.modeAccept, null);
        assertEquals(9, wizard.state);
        ScrollPane step = (ScrollPane) field(DirectionsWizard.class, wizard, "stepPane");
        for (int i = 0; i < 10 && step.indexOf(step.getSelected()) != 3; i++) {
            press(key(step.indexOf(step.getSelected()) > 3 ? Canvas.UP : Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(2, ((TextField) field(DirectionsWizard.class, wizard, "timeOptionField")).getSelectedIndex());
        for (int i = 0; i < 10 && step.getSelected() != step.last(); i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        assertEquals(0, wizard.state);
        send(wizard);
        DirectionsNavigator legs = screen.navController.getStreetTask();
        await("the transit route's legs", 5000, () -> legs.route instanceof RecordItem
                && screen.navController.activeScreen == legs);
        Directions transit = legs.route;
        assertEquals(1, transit.legCount);
        assertTrue("no departure time on the leg", transit.hasLegNodes());
        press(key(Canvas.FIRE));
        assertSame(transit, panel.model);
        assertEquals(3, transit.getItemCount());
        assertEquals(metres(HERE, CAFE), transit.getLegDuration());
        // Arriving by the time asked: the ride leaves its length of time before it.
        assertEquals(when.getTime(), transit.timestamp);
        long seconds = transit.getLegType();
        assertEquals(when.getTimeInMillis() / 1000 - seconds, transit.getLegNode().getLong(1));

        // Kept for the next start: saved as the app ends, read back with its leg, and shown
        // again by a start within 4 h of the last session (MapScreen.checkSessionExpiry).
        screen.destroy(false);
        Directions saved = DirectionsNavigator.loadRoute(UIHelper.getInstance().inputSource);
        assertTrue("route not saved", saved instanceof RecordItem);
        assertEquals(3, saved.getItemCount());
        assertEquals(transit.getLegDuration(), saved.getLegDuration());
        assertEquals(CAFE, saved.getToPlace().coordinates);
        java.lang.reflect.Field last = MapScreen.class.getDeclaredField("lastSessionTime");
        last.setAccessible(true);
        last.setLong(screen, System.currentTimeMillis() - 3600000L);
        screen.checkSessionExpiry();
        await("the saved route shown again", 3000, () -> panel.model instanceof RecordItem
                && panel.model != transit);
        assertEquals(transit.getLegDuration(), ((Directions) panel.model).getLegDuration());
        assertEquals("shown as it was left", transit.getMode(), ((Directions) panel.model).getMode());
    }

    /**
     * A check box of the route's options laid out at the width it asks for gives its label, beside
     * the box, the label's whole width.
     */
    @Test(timeout = 30000)
    public void c_checkBoxAsksForItsLabelsWidth() throws Exception {
        CheckBox box = new CheckBox(ColorFactory.createBodyStyle(true), "Avoid tolls");
        TextLabel label = (TextLabel) box.getChild(0);
        box.onVerticalChange(box.getWidth(), Integer.MAX_VALUE);
        assertEquals(label.getWidth(), label.width);
    }
}
