package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Friends in part 001, from the program's own start against the stand-in: signed in and
 * consented, the menu's sign-in item (chosen by keys) opens the friends list, drawn over the map,
 * which the panel asks of the server (a search of version 7); a friend added by address is kept
 * by the stand-in and listed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        signInAndConsent("ann", "secret");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The names of the panel's entries (the first is the user), once it shows its list. */
    private static java.util.List<String> names() throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (PlayerSession entry : friendEntries()) {
            names.add(entry.getRecord());
        }
        return names;
    }

    private static int mode() throws Exception {
        return ((ItemList) field(NavigationController.class, friendsPanel(), "model")).getMode();
    }

    /** A field of the panel's details widgets. */
    private static Object detail(String name) throws Exception {
        Object widgets = field(ChatListPanel.class, friendsPanel(), "widgets");
        return field(widgets.getClass(), widgets, name);
    }

    /** Moves the focus of the panel's view (key 2 down, 1 up) to the item and selects it (7). */
    private static void choose(Object item, int direction) throws Exception {
        choose(() -> item, direction);
    }

    /** The same for one of the details widgets, found again as the list's reply rebuilds them. */
    private static void choose(String detail, int direction) throws Exception {
        choose(() -> detail(detail), direction);
    }

    private static void choose(java.util.concurrent.Callable<Object> item, int direction) throws Exception {
        // Ten steps the given way, then the other way back (the view may be rebuilt meanwhile).
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; friendsFocus() != item.call(); step++) {
            assertTrue("could not reach " + item.call(), System.currentTimeMillis() < end);
            sendKeyOnUi(step < 10 ? direction : 3 - direction);
        }
        sendKeyOnUi(7);
    }

    /** Up (key 1) to the user's row of the list; select (7) opens its details. */
    private static void openOwnDetails() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!(friendsFocus() instanceof LabelledWidget)) {
            assertTrue("could not reach the user's row", System.currentTimeMillis() < end);
            sendKeyOnUi(1);
        }
        sendKeyOnUi(7);
        await("the user's details", 3000, () -> mode() == 2 && detail("footerWidget") != null);
    }

    /**
     * The menu's sign-in item, once signed in and consented, shows the friends list (a search of
     * version 7): the user, named by the sign-in. The user's details offer the code dialog (a
     * number field), which takes a number only: an empty one sends nothing (no type 38) and leaves
     * the field empty.
     */
    @Test
    public void aTheListAndTheCodeDialogTakesANumberOnly() throws Exception {
        chooseFromMenu(ActionBar.termsOption, ActionBar.termsAcceptedOption);
        await("the friends list", 5000, () -> names().equals(java.util.Arrays.asList("ann")));
        // The list is drawn over the still map, and the menu opens over it; so are the details.
        assertTrue("no list painted", panelShown(painted()));
        sendKey(5);
        assertTrue(menuOpen());
        sendKey(8);
        openOwnDetails();
        assertTrue("no details painted", panelShown(painted()));
        sendKey(5);
        assertTrue(menuOpen());
        sendKey(8);
        int before = requestsOfKind(38);
        choose("footerWidget", 2);
        type("");
        Thread.sleep(500);
        assertEquals(before, requestsOfKind(38));
        assertEquals("", ((TextField) field(ChatListPanel.class, friendsPanel(), "nameField")).getText());
    }
    /**
     * In the user's details (as the first test left them) the invite item opens the phone number
     * page, whose dialog sends the number with a leading "+" (a list update, type
     * 47); the sign-in item asks for the list again, and it has the friend, sharing its location
     * near the map's centre where the user is.
     */
    @Test
    public void bAddAFriendAndSeeItInTheListAndOnTheMap() throws Exception {
        assertEquals(2, mode());
        choose("bodyWidget", 1);
        await("the phone number page", 3000, () -> activeScreen() instanceof PhoneNumberInput);
        PhoneNumberInput page = (PhoneNumberInput) activeScreen();
        long end = System.currentTimeMillis() + 3000;
        while (((ScrollPane) field(PhoneNumberInput.class, page, "scrollPane")).getAttached()
                != field(PhoneNumberInput.class, page, "numberWidget")) {
            assertTrue("could not reach the number item", System.currentTimeMillis() < end);
            sendKeyOnUi(2);
        }
        sendKeyOnUi(7);
        // The emulator's number field takes a short run of digits; the page adds the leading "+".
        type("5551234");
        await("the invite sent", 3000, () -> requestsOfKind(47) == 1);
        assertTrue(activeScreen() == null);

        chooseFromMenu(ActionBar.termsOption, ActionBar.termsAcceptedOption);
        await("the friend in the list", 5000, () -> names().contains("+5551234"));
        assertEquals("ann", names().get(0));
        PlayerSession friend = friendsPanel().getEntry(names().indexOf("+5551234"));
        Coordinate at = friend.place.getCoordinate();
        Coordinate centre = friendsPanel().getEntry(0).place.getCoordinate();
        assertTrue(friend.isConfirmed());
        assertTrue(Math.abs(at.latitude - centre.latitude) <= 1000
                && Math.abs(at.longitude - centre.longitude) <= 1000);
        assertTrue(!at.equals(centre));

        // Back leaves the list for the map: zoomed in (key 3) until they stand apart, each is
        // drawn at its point (its photo, where its marker is), and the chosen one's callout,
        // fitted to its rows, points at it (it was a column as high as the screen, cleared).
        sendKeyOnUi(8);
        await("the map", 3000, () -> mode() == 1);
        while (map().getLevel().level < 16) {
            int before = map().getLevel().level;
            press(javax.microedition.lcdui.Canvas.KEY_NUM3);
            await("zoomed in from " + before, 5000, () -> map().getLevel().level > before);
        }
        int[] rgb = painted();
        for (PlayerSession entry : friendEntries()) {
            assertTrue("no marker for " + entry.getRecord(), markerAt(rgb, entry));
        }
        int chosen = ((ItemList) field(NavigationController.class, friendsPanel(), "model")).getSelectedIndex();
        assertTrue(calloutAt(rgb, friendsPanel().getEntry(chosen).place.getCoordinate()));
    }

    /** Whether the frame has the entry's photo where the panel puts it by the entry's point. */
    private static boolean markerAt(int[] rgb, PlayerSession entry) throws Exception {
        SpriteGroup marker = (SpriteGroup) ((java.util.Hashtable) field(ChatListPanel.class,
                friendsPanel(), "markersById")).get(entry.getUserId());
        int[] photo = new int[1];
        marker.getActiveSprite().getRgb(photo, 0, 1, 0, 0, 1, 1);
        Point p = onUi(() -> map().getOffsetTo(entry.place.getCoordinate()));
        UIHelper ui = friendsPanel().uiHelper;
        int x = p.xCoord - ui.getMarkerWidth((byte) 14) / 2 + SpriteGroup.GAP_A;
        int y = p.yCoord - ui.getMarkerHeight((byte) 14) + SpriteGroup.GAP_B;
        return ((rgb[y * canvas.getWidth() + x] ^ photo[0]) & 0xffffff) == 0;
    }


    /**
     * From the list (the friends item, the friend in it), the friend's row opens its
     * details; back shows the friend's popup on the map, and select there (a tap on the popup,
     * as on this touch build, or the select key) opens the details again. The tap threw a
     * ClassCastException: the panel read a list mode the model had left.
     */
    @Test
    public void cBackFromAFriendThenSelectOpensItAgain() throws Exception {
        chooseFromMenu(ActionBar.termsOption, ActionBar.termsAcceptedOption);
        await("the list", 5000, () -> mode() == 3 && names().contains("+5551234"));
        int friend = names().indexOf("+5551234");
        // The friend's row, found again as the list's reply rebuilds it.
        choose(() -> ((PlayerSession) field(ChatListPanel.class, friendsPanel(), "entriesById"))
                .getEntryForKey(friendsPanel().getEntry(friend).getUserId()), 2);
        await("the friend's details", 3000, () -> mode() == 2);
        sendKeyOnUi(8);
        await("the friend on the map", 3000, () -> mode() == 1);
        Widget popup = (Widget) field(NavigationController.class, friendsPanel(), "routeView");
        int x = (friendsPanel().uiHelper.getInnerWidth() - popup.width) / 2 + popup.width / 2;
        onUi(() -> {
            canvas.pointerPressed(x, popup.y + 3);
            canvas.pointerReleased(x, popup.y + 3);
            return null;
        });
        await("the friend's details again", 3000, () -> mode() == 2);
        assertEquals(friend, ((ItemList) field(NavigationController.class, friendsPanel(), "model")).getSelectedIndex());
        sendKeyOnUi(8);
        await("the friend on the map again", 3000, () -> mode() == 1);
        sendKeyOnUi(7);
        await("the details by the select key", 3000, () -> mode() == 2);
        assertEquals(friend, ((ItemList) field(NavigationController.class, friendsPanel(), "model")).getSelectedIndex());
    }

    /**
     * The user's details: the status message item (down from the user's row) opens a text box;
     * OK sends the text (type 38, field 1) and the user's entry has it once the list is asked again.
     */
    @Test
    public void dTheStatusMessageIsSentAndShown() throws Exception {
        chooseFromMenu(ActionBar.termsOption, ActionBar.termsAcceptedOption);
        await("the list", 5000, () -> names().contains("ann") && mode() == 3);
        // The user's row (up in the list, which has the friend too), found again as replies rebuild it.
        choose(() -> ((PlayerSession) field(ChatListPanel.class, friendsPanel(), "entriesById"))
                .getEntryForKey(friendsPanel().getEntry(0).getUserId()), 1);
        await("the user's details", 3000, () -> mode() == 2
                && ((ItemList) field(NavigationController.class, friendsPanel(), "model")).getSelectedIndex() == 0);
        int before = requestsOfKind(38);
        // Down past it, then up to the message item, by keys.
        sendKey(2);
        sendKey(2);
        choose("titleWidget", 1);
        type("Out for lunch");
        await("the status sent", 3000, () -> requestsOfKind(38) == before + 1);
        assertTrue(new String(payloads(38).get(before), "UTF-8").contains("Out for lunch"));
        chooseFromMenu(ActionBar.termsOption, ActionBar.termsAcceptedOption);
        await("the status in the list", 5000, () -> mode() == 3
                && "Out for lunch".equals(friendEntries().get(0).getStatusText()));
    }
}
