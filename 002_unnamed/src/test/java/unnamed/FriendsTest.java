package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Friends in part 002, from the program's own start against the stand-in: signed in and
 * consented, the friends layer lists the user. The user's details offer the invite row, whose
 * dialer page takes a phone number (prefilled "+1") and sends it as the friends list edit (type
 * 47, the number as the name to invite); the friends item asks for the list again, and the
 * stand-in lists the friend. An empty number gets no "+" and invites no one. The settings tab's
 * "set my location by hand" opens the point choices; the point picked on the map becomes the
 * user's reported location. The status message is sent and put on the user's own entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        reachTheMap();
        signInAndConsent("ann", "secret");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int gameKey(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    private static Object task() throws Exception {
        return onUi(() -> engine.currentTask());
    }

    /** The options menu (its soft command), down to the friends item, select. */
    private static void pickFriendsItem() throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.copyAction.equals(popup.getSelectedItem())
                && !ToolBar.pasteAction.equals(popup.getSelectedItem()); i++) {
            press(gameKey(Canvas.DOWN));
        }
        press(gameKey(Canvas.FIRE));
    }

    private static void signInAndConsent(String user, String password) throws Exception {
        pickFriendsItem();
        await("the sign-in screen", 3000, () -> task() instanceof LoginScreen);
        LoginScreen screen = (LoginScreen) task();
        await("the sign-in form", 3000, () -> field(screen, "userWidget") != null);
        for (String row : new String[] {"userWidget", "passWidget", "submitButton"}) {
            long end = System.currentTimeMillis() + 3000;
            while (onUi(() -> ((MenuList) field(screen, "form")).getActiveWidget()) != field(screen, row)) {
                assertTrue("could not reach " + row, System.currentTimeMillis() < end);
                press(gameKey(Canvas.DOWN));
            }
            press(gameKey(Canvas.FIRE));
            if (!row.equals("submitButton")) {
                type(row.equals("userWidget") ? user : password);
            }
        }
        await("the consent screen", 5000, () -> task() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) task();
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((MarkerFrame) field(consent, "panel")).getActiveWidget())
                != field(consent, "cmdPrimary")) {
            assertTrue("could not reach the consent item", System.currentTimeMillis() < end);
            press(gameKey(Canvas.UP));
        }
        press(gameKey(Canvas.FIRE));
        await("the consent to be recorded", 10000, NavigationHandler::isTermsAccepted);
        await("the friends list", 5000, () -> names().equals(Arrays.asList("ann")));
    }

    private static LocationHistoryScreen friends() throws Exception {
        return (LocationHistoryScreen) field(field(engine, "mapCanvas"), "overlay");
    }

    /**
     * The names of the layer's entries (the first is the user), once it has its list: the
     * account each entry stands for (its group 18), which the stand-in names by the sign-in or the
     * number invited.
     */
    private static List<String> names() throws Exception {
        return onUi(() -> {
            List<String> names = new ArrayList<>();
            java.util.Vector<?> entries = LocationHistoryScreen.getFriends(friends());
            for (int i = 0; entries != null && i < entries.size(); i++) {
                names.add(((SyncSession) entries.elementAt(i)).store.getPrimaryAddress());
            }
            return names;
        });
    }

    private static int mode() throws Exception {
        return onUi(() -> (int) friends().getState().getMode());
    }

    /** The focused widget of the friends layer's open view. */
    private static Object focusedRow() throws Exception {
        return onUi(() -> ((WidgetContainer) field(friends(), "currentItem")).getActiveWidget());
    }

    /** Moves the focus of the layer's view to the widget (key 2 down or 1 up first) and selects it. */
    private static void selectRow(Object row, int direction) throws Exception {
        for (int i = 0; i < 16 && focusedRow() != row; i++) {
            RunningApp.key(i < 8 ? direction : 3 - direction);
        }
        assertTrue("could not reach the row", focusedRow() == row);
        RunningApp.key(7);
    }


    /** Back leaves the details for the map; '#' turns the map into the list (mode 3). */
    private static void toList() throws Exception {
        for (int i = 0; i < 4 && mode() != 3; i++) {
            if (mode() == 2) {
                RunningApp.key(8);
            } else {
                pressHash();
            }
        }
        assertEquals(3, mode());
    }

    /** The id of the entry the list row stands for, or null. */
    private static Object rowId(Object row) throws Exception {
        return onUi(() -> ((SyncSession) field(friends(), "rowIds")).getKeyFor(row));
    }

    /** In the list (mode 3), up or down to the user's own row; select opens its details. */
    private static void openOwnDetails() throws Exception {
        Long self = onUi(() -> friends().getUserSession().getUserId());
        for (int i = 0; i < 16 && !self.equals(rowId(focusedRow())); i++) {
            RunningApp.key(i < 8 ? 1 : 2);
        }
        RunningApp.key(7);
        await("the user's details", 3000, () -> mode() == 2
                && field(field(friends(), "controls"), "headerView") != null);
    }

    /** From the list, the user's own row opens the details; its invite row opens the dialer. */
    private static DialerScreen openDialer() throws Exception {
        if (mode() == 3) {
            openOwnDetails();
        }
        await("the user's details", 3000, () -> mode() == 2);
        long end;
        selectRow(field(field(friends(), "controls"), "rightView"), 2);
        await("the dialer", 3000, () -> task() instanceof DialerScreen);
        DialerScreen dialer = (DialerScreen) task();
        assertTrue("the dialer not drawn", RunningApp.shows((Widget) field(dialer, "screen")));
        // Its dial row opens the number box.
        end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((MenuList) field(dialer, "form")).getActiveChild()) != field(dialer, "dialItem")) {
            assertTrue("could not reach the dial row", System.currentTimeMillis() < end);
            RunningApp.key(2);
        }
        RunningApp.key(7);
        return dialer;
    }

    @Test
    public void a_anEmptyNumberInvitesNoOne() throws Exception {
        openDialer();
        await("the number box", 3000, () -> shown() instanceof javax.microedition.lcdui.TextBox);
        assertEquals("+1", ((javax.microedition.lcdui.TextBox) shown()).getString());
        type(" ");
        await("the edit sent", 3000, () -> sent(47).size() == 1);
        // No "+" is put before nothing, and the stand-in invites no one by an empty name.
        assertEquals("", sent(47).get(0).getString(2));
        await("back on the friends layer", 3000, () -> task() == null);
        assertEquals(Arrays.asList("ann"), names());
    }

    @Test
    public void b_inviteByNumberAndTheFriendIsListed() throws Exception {
        openDialer();
        type("(555) 123-4567");
        await("the invite sent", 3000, () -> sent(47).size() == 2);
        assertEquals("+5551234567", sent(47).get(1).getString(2));
        await("back on the friends layer", 3000, () -> task() == null);
        pickFriendsItem();
        await("the friend in the list", 5000, () -> names().contains("+5551234567"));
        assertEquals("ann", names().get(0));
        // The list shows a row for the friend.
        toList();
        int index = names().indexOf("+5551234567");
        Long friend = onUi(() -> ((SyncSession) LocationHistoryScreen.getFriends(friends())
                .elementAt(index)).getUserId());
        assertTrue(onUi(() -> ((SyncSession) field(friends(), "rowIds")).getValueFor(friend))
                instanceof TitledFrame);
        // The row starts with the friend's name as the list gave it: the number invited.
        assertTrue(onUi(() -> ((TitledFrame) ((SyncSession) field(friends(), "rowIds"))
                .getValueFor(friend)).getText()).startsWith("+5551234567"));
    }

    @Test
    public void c_myLocationSetByHandFromTheSettingsTab() throws Exception {
        toList();
        AppConfig reporter = (AppConfig) field(engine, "resultHandler");
        assertTrue(!reporter.isModeManual());
        // Right to the settings tab; its middle option opens the point choices.
        RunningApp.key(4);
        selectRow(field(field(friends(), "controls"), "middleBar"), 2);
        await("the point choices", 3000, () -> task() instanceof GeocodeTask);
        GeocodeTask choices = (GeocodeTask) task();
        // The phone has no fix, so picking on the map is the first choice; the map shows.
        assertEquals(field(choices, "pickRow"), onUi(() -> choices.widget.getActiveWidget()));
        RunningApp.key(7);
        assertEquals(null, onUi(() -> choices.frame()));
        // The user moves the map (down), and select takes its centre.
        TileMapController map = (TileMapController) field(engine, "tiles");
        Item before = onUi(() -> map.getCenter());
        int down = gameKey(Canvas.DOWN);
        onUi(() -> {
            canvas.keyPressed(down);
            canvas.keyReleased(down);
            return null;
        });
        await("the map moved", 3000, () -> !before.equals(onUi(() -> map.getCenter())));
        Item point = onUi(() -> map.getCenter());
        RunningApp.key(7);
        await("the choices closed", 3000, () -> task() == null);
        assertTrue("the location is set by hand", reporter.isModeManual());
        await("the point reported", 5000, () -> !sent(53).isEmpty());
        DataRecord report = sent(53).get(sent(53).size() - 1);
        assertEquals("manual", report.getString(3));
        assertEquals(point, EmptyTile.decodeItem(report.getRecord(1)));
    }

    /**
     * The user's details, from the list: the status row takes a message in a text box and sends
     * it (type 38); the server's reply puts it on the user's own entry (its callback no longer
     * throws on the UI thread).
     */
    @Test
    public void d_theStatusMessageIsSentAndShown() throws Exception {
        // The layer again from the friends item, then the user's own row.
        pickFriendsItem();
        toList();
        // Left, back to the list tab.
        RunningApp.key(3);
        openOwnDetails();
        selectRow(field(field(friends(), "controls"), "headerView"), 2);
        // The user's own entry is made anew with each list the layer lays out: every own entry
        // from now on is watched.
        java.util.Set<SyncSession> own = java.util.concurrent.ConcurrentHashMap.newKeySet();
        java.util.concurrent.atomic.AtomicBoolean watching = new java.util.concurrent.atomic.AtomicBoolean(true);
        Thread watcher = new Thread(() -> {
            while (watching.get()) {
                try {
                    own.add(onUi(() -> friends().getUserSession()));
                    Thread.sleep(10);
                } catch (Exception e) {
                    return;
                }
            }
        });
        watcher.start();
        try {
            type("On my way");
            await("the status sent", 3000, () -> !sent(38).isEmpty());
            assertEquals("On my way", sent(38).get(sent(38).size() - 1).getString(1));
            // The server's reply puts the message on the user's own entry.
            await("the status on the user's entry", 5000, () -> own.stream()
                    .anyMatch(self -> "On my way".equals(self.getStatus())));
        } finally {
            watching.set(false);
            watcher.join(1000);
        }
        // The list asked again (a new own entry) still has the message: the stand-in keeps it.
        SyncSession shown = onUi(() -> friends().getUserSession());
        pickFriendsItem();
        await("the status in the next list", 5000, () -> onUi(() -> friends().getUserSession()) != shown
                && "On my way".equals(onUi(() -> friends().getUserSession().getStatus())));
    }

    /**
     * The list's last row opens the server form (types 58, 59): a group's page lists the
     * contacts the stand-in knows of the user, the number invited among them.
     */
    @Test
    public void e_theServerFormListsTheContacts() throws Exception {
        pickFriendsItem();
        toList();
        RunningApp.key(3);
        selectRow(field(field(friends(), "controls"), "hintD"), 2);
        MapScreen form = (MapScreen) field(friends(), "navigator").getClass()
                .getMethod("getDirectionsTask").invoke(field(friends(), "navigator"));
        java.util.Hashtable<?, ?> groups = (java.util.Hashtable<?, ?>) field(form, "indexByKey");
        await("the groups", 5000, () -> groups.size() == 6);
        for (int i = 0; i < 16 && !groups.containsKey(onUi(() -> ((MenuList) field(form, "container"))
                .getActiveChild())); i++) {
            RunningApp.key(2);
        }
        RunningApp.key(7);
        java.util.Hashtable<?, ?> entries = (java.util.Hashtable<?, ?>) field(form, "entries");
        await("the number among the group's contacts", 5000, () -> onUi(() -> entries.values()
                .stream().anyMatch(entry -> "+5551234567".equals(((DataRecord) entry).getString(6)))));
    }
}
