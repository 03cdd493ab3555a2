package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Transit and walking directions in part 003 as a user asks for them, against the map server
 * stand-in in this JVM: the directions form from the main menu, the transit tab, the time row
 * with its arrive-by choice and the date picker, the transit overview with its legs and its
 * later-route row, then walking; the route saved and read back as the next start does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransitTest {

    /** The stand-in's transit and walking speeds, in metres a second. */
    private static final double TRANSIT_SPEED = 25 / 3.6;
    private static final double WALKING_SPEED = 5 / 3.6;

    /** The end the tests ask for, as a place's directions link gives it. */
    private static final String STATION = "dirto:51.53,-0.08\u0003\u0003Station\u00031";

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    private static Object wizardField(DirectionsWizard wizard, String name) throws Exception {
        return field(DirectionsWizard.class, wizard, name);
    }

    /** Presses UP, then DOWN, until the pane's selected row is the wanted widget. */
    private static void scrollTo(Callable<Object> pane, Callable<Object> row) throws Exception {
        for (int i = 0; i < 24
                && onUi(() -> ((ScrollPane) pane.call()).asTopLevel() != row.call()); i++) {
            press(key(i < 12 ? Canvas.UP : Canvas.DOWN));
        }
        assertTrue("row not reached", onUi(() -> ((ScrollPane) pane.call()).asTopLevel() == row.call()));
    }

    /** The main menu (left soft key) and its directions item. */
    private static DirectionsWizard openDirections() throws Exception {
        assertEquals(null, currentScreen());
        press(LocationReporter.leftSoftKey);
        ItemListMenu menu = (ItemListMenu) field(Controller.class, controller, "itemListMenu");
        ListMenu list = (ListMenu) field(ItemListMenu.class, menu, "menu");
        for (int i = 0; i < 10 && onUi(() -> list.getSelectedItem() != ItemListMenu.COMMAND_SET_PLACE); i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        Screen screen = currentScreen();
        assertTrue("directions form not shown: " + screen, screen instanceof DirectionsWizard);
        return (DirectionsWizard) screen;
    }

    private static DateInputScreen form(DirectionsWizard wizard) throws Exception {
        return (DateInputScreen) wizardField(wizard, "request");
    }

    /** The dirto: link fills the end; the start is the map centre picked on the map. */
    private static Coordinate[] fillEnds(DirectionsWizard wizard, String dirto) throws Exception {
        onUi(() -> {
            controller.loadUrl(dirto);
            return null;
        });
        AppState map = (AppState) field(Controller.class, controller, "appState");
        Coordinate centre = onUi(() -> map.getCenter());
        scrollTo(() -> wizard.scrollPane, () -> wizardField(wizard, "startButton"));
        press(key(Canvas.FIRE));
        assertEquals(7, wizard.state);
        scrollTo(() -> wizardField(wizard, "stepPane"), () -> wizardField(wizard, "pickOnMapRow"));
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        await("the form back", 3000, () -> wizard.state == 0);
        assertEquals(centre, form(wizard).from.coordinates);
        return new Coordinate[] {centre, form(wizard).to.coordinates};
    }

    /**
     * Selects the form's send row and waits for the route the server sends back, read whole (the
     * HTTP thread sets its kind before its legs).
     */
    private static Route send(DirectionsWizard wizard, Route before) throws Exception {
        scrollTo(() -> wizard.scrollPane, () -> wizardField(wizard, "enabledButton"));
        press(key(Canvas.FIRE));
        assertEquals(-1, wizard.state);
        await("the route", 5000, () -> controller.getRoute() != before && controller.getRoute() != null
                && controller.getRoute().replied && controller.getRoute().kind != -1);
        return controller.getRoute();
    }

    /** The OK or CANCEL command of the date picker's form, run as the phone runs it. */
    private static void command(Form picker, int type) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Command found = null;
        for (Object command : (Vector<?>) commands.invoke(picker)) {
            if (((Command) command).getCommandType() == type) {
                found = (Command) command;
            }
        }
        assertNotNull("no command of type " + type, found);
        final Command chosen = found;
        final CommandListener target = (CommandListener) listener.invoke(picker);
        onUi(() -> {
            target.commandAction(chosen, picker);
            return null;
        });
    }

    /** Waits for the date picker the time row opened. */
    private static Form picker() throws Exception {
        await("the date picker", 3000, () -> display.getCurrent() instanceof Form);
        return (Form) display.getCurrent();
    }

    @Test
    public void a_transitArriveByComesBackAsTimedLegsThenWalking() throws Exception {
        DirectionsWizard wizard = openDirections();
        Coordinate[] ends = fillEnds(wizard, STATION);

        // The mode tabs: right moves from driving to transit, which adds the time row.
        press(key(Canvas.RIGHT));
        assertEquals(2, wizardField(wizard, "travelMode"));
        Object timeRow = wizardField(wizard, "timeButton");
        assertNotNull("no time row in transit", timeRow);

        // The time row: its third choice (arrive by), then its date row, where the picker takes
        // the date and time; then the confirm row.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, 2);
        chosen.set(Calendar.HOUR_OF_DAY, 9);
        chosen.set(Calendar.MINUTE, 30);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        Date arriveBy = chosen.getTime();
        scrollTo(() -> wizard.scrollPane, () -> wizardField(wizard, "timeButton"));
        press(key(Canvas.FIRE));
        assertEquals(9, wizard.state);
        TextField choices = (TextField) wizardField(wizard, "modeSelector");
        scrollTo(() -> wizardField(wizard, "stepPane"), () -> choices.getOption(2));
        press(key(Canvas.FIRE));
        assertEquals(2, (int) onUi(() -> choices.getSelectedIndex()));
        scrollTo(() -> wizardField(wizard, "stepPane"), () -> wizardField(wizard, "transitRow"));
        press(key(Canvas.FIRE));
        Form picker = picker();
        ((DateField) picker.get(0)).setDate(arriveBy);
        Thread.sleep(1100);
        command(picker, Command.OK);
        assertEquals(9, wizard.state);
        assertEquals(arriveBy, wizardField(wizard, "date"));
        Callable<Object> confirm = () -> {
            ScrollPane pane = (ScrollPane) wizardField(wizard, "stepPane");
            return pane.getChild(pane.getChildCount() - 1);
        };
        scrollTo(() -> wizardField(wizard, "stepPane"), confirm);
        press(key(Canvas.FIRE));
        await("the form back", 3000, () -> wizard.state == 0);
        assertEquals(false, wizard.useNowTime);
        assertEquals(2, wizardField(wizard, "selectedMode"));

        // Sent: the transit route leaves so that it arrives by the time chosen.
        Route route = send(wizard, controller.getRoute());
        assertTrue("not a transit route: " + route, route instanceof RecordEntry);
        assertEquals(0, route.kind);
        assertEquals(arriveBy, route.date);
        assertEquals(2, route.revision);
        int metres = metres(ends[0], ends[1]);
        int seconds = (int) Math.round(metres / TRANSIT_SPEED);
        assertEquals(1, route.legCount);
        FixedVector leg = ((FixedVector[]) field(Route.class, route, "legs"))[0];
        assertEquals(metres, leg.length);
        assertEquals(arriveBy.getTime() / 1000, leg.timeInfo.getLong(1));
        assertEquals(arriveBy.getTime() / 1000 - seconds, leg.metadata.getLong(1));
        assertEquals(3, ((Object[]) field(FixedVector.class, leg, "stops")).length);

        // The overview: its later-departure row (after the leg row and the earlier row) asks for
        // the next route; the stand-in answers it as a new route, shown in the overview again.
        await("the transit overview", 3000, () -> currentScreen() instanceof RouteNavigationScreen);
        RouteNavigationScreen overview = (RouteNavigationScreen) currentScreen();
        assertEquals(1, field(overview, "state"));
        assertEquals(-1, route.legIndex);
        assertTrue(route.hasAnyHeader());
        Callable<Integer> row = () -> {
            ScrollPane pane = (ScrollPane) field(overview, "scrollPane");
            return UiHelper.countKindOneBefore(pane, pane.asTopLevel());
        };
        for (int i = 0; i < 10 && onUi(row) != 2; i++) {
            press(key(Canvas.DOWN));
        }
        assertEquals(2, (int) onUi(row));
        press(key(Canvas.FIRE));
        await("the later route", 5000, () -> controller.getRoute() != route
                && controller.getRoute().kind == 0 && currentScreen() == overview);
        Route later = controller.getRoute();
        assertEquals(1, later.priority);
        assertEquals(arriveBy, later.date);
        assertTrue(later instanceof RecordEntry);

        // Select on the leg row shows the leg's steps on the map.
        for (int i = 0; i < 10 && onUi(row) != 0; i++) {
            press(key(Canvas.UP));
        }
        press(key(Canvas.FIRE));
        assertEquals(0, later.legIndex);
        DirectionsPanel panel = controller.navigation.directionsPanel;
        await("the leg's steps", 3000, () -> onUi(() -> panel.model) == later);
        assertEquals(null, currentScreen());

        // Kept for the next start: saved as the app ends, read back as a transit route with its
        // times.
        onUi(() -> {
            controller.setPersistent(true);
            return null;
        });
        Route saved = RouteNavigationScreen.loadSavedRoute(UiHelper.getInstance().iconCache);
        assertTrue("transit route not saved: " + saved, saved instanceof RecordEntry);
        assertEquals(arriveBy, saved.date);
        FixedVector savedLeg = ((FixedVector[]) field(Route.class, saved, "legs"))[0];
        assertEquals(arriveBy.getTime() / 1000, savedLeg.timeInfo.getLong(1));
        // What the next start does with it (Controller.initView): the saved route is asked for
        // again, arriving by the same time, and comes back on its overview.
        onUi(() -> {
            controller.stateController.startSelectedRoute();
            return null;
        });
        Route restored = controller.getRoute();
        assertTrue("saved route not started", restored != later && restored instanceof RecordEntry);
        await("the restored route", 5000, () -> restored.kind == 0 && currentScreen() == overview
                && field(overview, "route") == restored);
        assertEquals(1, field(overview, "state"));
        press(key(Canvas.FIRE));
        await("its leg's steps", 3000, () -> onUi(() -> panel.model) == restored);
        FixedVector restoredLeg = ((FixedVector[]) field(Route.class, restored, "legs"))[0];
        assertEquals(arriveBy.getTime() / 1000, restoredLeg.timeInfo.getLong(1));
        assertEquals(arriveBy.getTime() / 1000 - seconds, restoredLeg.metadata.getLong(1));

        // Walking: the form again, the walking tab, sent; the stand-in's walking time.
        DirectionsWizard walking = openDirections();
        Coordinate[] walkEnds = fillEnds(walking, STATION);
        for (int i = 0; i < 3 && !Integer.valueOf(4).equals(wizardField(walking, "travelMode")); i++) {
            press(key(Canvas.RIGHT));
        }
        assertEquals(4, wizardField(walking, "travelMode"));
        assertEquals(null, wizardField(walking, "timeButton"));
        Route walk = send(walking, later);
        assertTrue("not a walking route: " + walk, walk instanceof TrailerMessage);
        FixedVector walkLeg = ((FixedVector[]) field(Route.class, walk, "legs"))[0];
        int walkMetres = metres(walkEnds[0], walkEnds[1]);
        assertEquals(walkMetres, walkLeg.length);
        assertEquals(Math.round(walkMetres / WALKING_SPEED), walkLeg.duration);
    }

    /**
     * A transit form whose end is a bare title, with no point and no query the server can route
     * to, gets the no-route reply: no route goes on the map, and the form comes back in transit
     * with its times kept and the start row selected, as its status check on the reply does.
     */
    @Test
    public void b_aTransitEndWithoutAPlaceGetsNoRouteAndTheFormBack() throws Exception {
        DirectionsWizard wizard = openDirections();
        fillEnds(wizard, "dirto:\u0003\u0003nowhere in particular");
        assertEquals(null, form(wizard).to.coordinates);
        // The form opens on the mode last used (walking, after the test before): left to transit.
        for (int i = 0; i < 3 && !Integer.valueOf(2).equals(wizardField(wizard, "travelMode")); i++) {
            press(key(Canvas.LEFT));
        }
        assertEquals(2, wizardField(wizard, "travelMode"));
        DirectionsPanel panel = controller.navigation.directionsPanel;
        Object shown = onUi(() -> panel.model);

        scrollTo(() -> wizard.scrollPane, () -> wizardField(wizard, "enabledButton"));
        press(key(Canvas.FIRE));
        Route sent = controller.getRoute();
        assertTrue(sent instanceof RecordEntry);
        await("the reply", 5000, () -> sent.kind != -1 && currentScreen() == wizard);
        assertEquals(4, sent.kind);
        assertEquals(0, sent.legCount);
        assertEquals(0, wizard.state);
        assertEquals(2, wizardField(wizard, "travelMode"));
        assertTrue("start row not selected", onUi(() -> wizard.scrollPane.asTopLevel()
                == wizardField(wizard, "startButton")));
        assertTrue("a route went on the map", onUi(() -> panel.model) == shown);
        press(LocationReporter.leftSoftKey);
        assertEquals(null, currentScreen());
    }
}
