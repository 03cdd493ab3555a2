package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.onUi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * A search result's details in part 001, as a user opens them: a query goes to the stand-in, '#'
 * lays the found place's details over the map, down moves along the detail rows and select takes
 * one. With the hidden labels the rows' texts are alike: each row still runs its own action.
 */
public class PlaceDetailsTest {

    /** What the emulator was asked to hand to the phone (platformRequest), in order. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
        RunningApp.recordRequests = true;
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Keys go to the map screen as key codes (7 select, 2 down, 8 back); 35 is '#'. */
    private static void press(int code) throws Exception {
        onUi(() -> {
            RunningApp.screen.sendKeyAction(code == 35 ? new KeyPress(35, 35, 13, false)
                    : KeyPress.createFromCode(code));
            return null;
        });
    }

    private static SearchResultsPanel results() {
        return RunningApp.screen.mainController.searchResultsPanel;
    }

    /**
     * Searches for the query from the search box; the found place gets the test's extra fields
     * (71 phone, 72/73 web link name and address in its details group, 117 pano id, or "" for none);
     * then '#' opens its details.
     */
    private static Place openDetails(String query, String phone, String pano) throws Exception {
        SearchResultsPanel results = results();
        RunningApp.search(query);
        Place place = onUi(() -> {
            Place found = (Place) ((UIHelper) results.model).getItem(0);
            WireMessage details = found.message.getMessage(70);
            details.setString(71, phone);
            details.setString(72, "Cafe site");
            details.setString(73, "http://example.com/" + query);
            found.message.setString(117, pano == null ? "" : pano);
            return found;
        });
        press(35);
        RunningApp.await("the place's details", 5000, () -> onUi(results::isRouteActive));
        return place;
    }

    /** Closes the details and the results. */
    private static void closeDetails() throws Exception {
        onUi(() -> {
            results().clearState();
            return null;
        });
    }

    /** The action of each detail row, as down moves along them from the first one. */
    private static List<String> rowActions() throws Exception {
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String action = onUi(() -> results().getCurrentUrl());
            if (!actions.isEmpty() && String.valueOf(action).equals(actions.get(actions.size() - 1))) {
                break;
            }
            actions.add(String.valueOf(action));
            press(2);
        }
        return actions;
    }

    @Test(timeout = 60000)
    public void eachDetailRowRunsItsOwnAction() throws Exception {
        Place place = openDetails("tea", "5551234", "pano-7");
        String at = onUi(() -> place.getCoordinate().toString());
        List<String> actions = rowActions();
        String[] parts = place.getDisplayParts();
        String label = place.getLabel();
        // The call row is chosen first; then SMS, the web link, directions, Street View,
        // favourite, KML and mail.
        assertEquals(java.util.Arrays.asList("tel:5551234", "sendsms:5551234[" + label + "]",
                "http://example.com/tea",
                "dirto:" + parts[0] + '\u0003' + parts[1] + "\u0003" + label + "\u00030\u0003pano-7",
                "streetview_panoid:pano-7\u0003" + at, "favorite:", "kmlload:" + place.getKmlUrl()),
                actions.subList(0, 7));
        assertTrue(actions.get(7), actions.get(7).startsWith("mailto:"));
        closeDetails();

        // As a user takes them: select on the call row calls, on the web row opens the page.
        openDetails("tea", "5551234", "pano-7");
        press(7);
        RunningApp.await("the call", 5000, () -> requests.contains("tel:5551234"));
        press(2);
        press(2);
        press(7);
        RunningApp.await("the web page", 5000, () -> requests.contains("http://example.com/tea"));
        closeDetails();

        // Select on the directions row opens the directions form with the place as its end.
        Place end = openDetails("tea", "5551234", "pano-7");
        press(2);
        press(2);
        press(2);
        press(7);
        ScreenManager nav = RunningApp.screen.navController;
        RunningApp.await("the directions form", 3000, () -> onUi(() -> nav.activeScreen) instanceof DirectionsWizard);
        DateFieldScreen form = (DateFieldScreen) RunningApp.field(DirectionsWizard.class, nav.getNavTask(), "request");
        assertEquals(end.getCoordinate(), form.droppedBuilding.coordinates);
        onUi(() -> {
            nav.activeScreen.hide();
            return null;
        });
        closeDetails();

        // Select on the Street View row opens the panorama viewer at the place.
        openDetails("tea", "5551234", "pano-7");
        for (int i = 0; i < 4; i++) {
            press(2);
        }
        press(7);
        // The viewer asks the server for the place's panorama.
        RunningApp.await("the panorama asked for", 5000, () -> RunningApp.requests.stream().anyMatch(
                body -> new String(body, java.nio.charset.StandardCharsets.ISO_8859_1).contains("pano-7")));
        onUi(() -> {
            if (nav.activeScreen != null) {
                nav.activeScreen.hide();
            }
            return null;
        });
        closeDetails();
    }

    @Test(timeout = 30000)
    public void aPlaceWithoutPhoneOrPanoramaHasNoCallOrStreetViewRow() throws Exception {
        openDetails("juice", "", null);
        List<String> actions = rowActions();
        assertEquals("http://example.com/juice", actions.get(0));
        for (String action : actions) {
            assertFalse(action, action.startsWith("tel:") || action.startsWith("sendsms:")
                    || action.startsWith("streetview"));
        }
        assertEquals(5, actions.size());
        closeDetails();
    }
}
