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
 * Friends in part 003, from the program's own start against the stand-in: signed in and consented,
 * the menu's first row opens the friends list, which the panel asks of the server (a search of
 * version 7); a friend added by address is kept by the stand-in and listed, and drawn on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start(true);
        signInAndConsent("ann", "secret");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }



    private static void signInAndConsent(String user, String password) throws Exception {
        pickFriendsRow();
        LoginPage page = (LoginPage) currentScreen();
        select(field(page, "userItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox(user);
        select(field(page, "passwordItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox(password);
        select(field(page, "submitItem"), () -> page.scrollPane.asTopLevel());
        await("the consent page", 5000, () -> currentScreen() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) currentScreen();
        select(field(consent, "acceptLink"),
                () -> ((OutlinedText) field(consent, "panel")).asTopLevel());
        await("the consent to be recorded", 5000, () -> onUi(() -> MapScreen.areTermsAccepted()));
    }


    /** The names of the panel's entries (the first is the user). */
    private static java.util.List<String> names() throws Exception {
        return onUi(() -> {
            java.util.List<String> names = new java.util.ArrayList<>();
            LocationHistoryPanel panel = panel();
            if (panel.hasModel()) {
                for (int i = 0; i < ((UiHelper) field(MapScreen.class, panel, "model")).getWidth(); i++) {
                    names.add(panel.getEntry(i).getName());
                }
            }
            return names;
        });
    }

    /** The texts of the list's rows as painted, each from the friend's name (and status). */
    private static java.util.List<String> rows() throws Exception {
        return onUi(() -> {
            java.util.List<String> rows = new java.util.ArrayList<>();
            ScrollPane pane = (ScrollPane) field(MapScreen.class, panel(), "currentScroll");
            for (int i = 0; i < pane.getChildCount(); i++) {
                if (pane.getChild(i) instanceof LabeledRow) {
                    rows.add(((LabeledRow) pane.getChild(i)).getLabel());
                }
            }
            return rows;
        });
    }

    private static byte flags() throws Exception {
        return onUi(() -> ((UiHelper) field(MapScreen.class, panel(), "model")).getFlags());
    }

    /** The widget the panel's view has in focus, as the panel finds it. */
    private static Object focus() throws Exception {
        return onUi(() -> {
            Object view = field(MapScreen.class, panel(), "currentText");
            java.lang.reflect.Method root = LocationHistoryPanel.class.getDeclaredMethod("findRoot",
                    Widget.class);
            root.setAccessible(true);
            return view == null ? null : root.invoke(null, view);
        });
    }
    /** Moves the focus of the panel's view (key 2 down, 1 up) to the item and selects it (7). */
    private static void choose(Object item, int key) throws Exception {
        // Ten steps the given way, then the other way back (the view may be rebuilt meanwhile).
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; focus() != item; step++) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            handleKey(step < 10 ? key : 3 - key);
        }
        handleKey(7);
    }

    /** From the list's last item up (key 1) to the user's own row; select opens its details. */
    private static void openOwnDetails() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!(focus() instanceof LabeledRow)) {
            assertTrue("could not reach the user's row", System.currentTimeMillis() < end);
            handleKey(1);
        }
        handleKey(7);
        await("the user's details", 3000, () -> flags() == 2
                && field(field(panel(), "pageLoad"), "titleLabel") != null);
    }

    /**
     * In the user's details the invite link opens the phone number page,
     * whose dialog sends the number without its punctuation (type 53); the friends row asks for
     * the list again, and it has the friend, placed near the map's centre where the user is.
     * Back on the map, the user's callout fits its rows, as does the friend's ('#' on its row).
     */
    @Test
    public void bAddAFriendAndSeeItInTheListAndOnTheMap() throws Exception {
        // The user's details, as the first test left them.
        assertEquals(2, flags());
        // Up from the code item the first test left in focus to the invite link.
        choose(field(field(panel(), "pageLoad"), "titleLabel"), 1);
        await("the phone number page", 3000, () -> currentScreen() instanceof NumberInputPage);
        NumberInputPage page = (NumberInputPage) currentScreen();
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((ScrollPane) field(page, "scroll")).asTopLevel()) != field(page, "entry")) {
            assertTrue("could not reach the number item", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        typeIntoTextBox("(555) 123-4567");
        await("the invite sent", 3000, () -> posted(53).size() == 1);
        assertEquals(null, currentScreen());

        pickFriendsRow();
        await("the friend in the list", 5000, () -> names().contains("+5551234567"));
        assertEquals("ann", names().get(0));
        await("the list's rows named", 3000, () -> rows().size() == 2);
        assertTrue(rows().toString(), rows().get(0).startsWith("ann")
                && rows().get(1).startsWith("+5551234567"));
        // On the map: the friend's entry has its place, within a thousandth of a degree or so of
        // the centre where the user's own entry is.
        int index = names().indexOf("+5551234567");
        Listener friend = onUi(() -> panel().getEntry(index));
        Listener me = onUi(() -> panel().getEntry(0));
        assertTrue(friend.isAvailable());
        Coordinate at = friend.place.getLocation();
        Coordinate centre = me.place.getLocation();
        assertTrue(Math.abs(at.latitude - centre.latitude) <= 1000
                && Math.abs(at.longitude - centre.longitude) <= 1000);
        assertTrue(!at.equals(centre));
        // Back on the map the user's callout is fitted to its rows, its text painted in it; '#'
        // on the friend's row of the list shows the friend's.
        handleKey(8);
        assertCalloutFitted("ann");
        pickFriendsRow();
        await("the list", 3000, () -> flags() == 3);
        onUi(() -> {
            controller.handleKey(new KeyPress(35, 35, 13, false));
            return null;
        });
        assertEquals(index, (int) onUi(() -> ((UiHelper) field(MapScreen.class, panel(), "model")).getCount()));
        assertCalloutFitted("+5551234567");
    }

    /** The callout painted fits its rows, the first of which names the one shown. */
    private static void assertCalloutFitted(String name) throws Exception {
        int[] box = callout();
        String title = onUi(() -> ((TextWidget) ((ContainerWidget) ((ContainerWidget) panel()
                .framedPanel.getContent()).getChild(0)).getChild(0)).text);
        assertTrue(title, title.startsWith(name));
        int rows = onUi(() -> {
            ContainerWidget pane = (ContainerWidget) panel().framedPanel.getContent();
            return pane.getChild(pane.getChildCount() - 1).getBottom();
        });
        assertTrue("no callout text", box != null && box[4] > 0);
        assertTrue("the callout is " + box[3] + " high for rows of " + rows, box[3] <= rows + 2);
    }

    /**
     * The menu's friends row asks for the list (a search of version 7) and shows it: the user,
     * named by the sign-in. The user's details offer the code dialog (4 digits), which takes a
     * number only: letters send nothing (no type 38) and leave the field empty.
     */
    @Test
    public void aTheListAndACodeThatIsNoNumberSendsNothing() throws Exception {
        pickFriendsRow();
        await("the friends list", 5000, () -> names().equals(java.util.Arrays.asList("ann"))
                && flags() == 3);
        int before = posted(38).size();
        openOwnDetails();
        choose(field(field(panel(), "pageLoad"), "entryButton"), 2);
        typeIntoTextBox("12ab");
        sleep(500);
        assertEquals(before, posted(38).size());
        assertEquals("", onUi(() -> ((TextField) field(panel(), "entryField")).getText()));
    }
}
