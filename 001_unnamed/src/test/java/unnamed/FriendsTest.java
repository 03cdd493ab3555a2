package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Method;
import java.util.Vector;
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

/**
 * Friends in part 001, from the program's own start against the stand-in: signed in and
 * consented, the menu's sign-in item opens the friends list, which the panel asks of the server (a
 * search of version 7); a friend added by address is kept by the stand-in and listed.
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

    private static NavController2 nav() throws Exception {
        return (NavController2) field(MapScreen.class, screen, "navController");
    }

    private static Object activeScreen() throws Exception {
        NavController2 nav = nav();
        return nav.hasActiveState() ? nav.activeScreen : null;
    }

    /** A key, on the UI thread as the phone delivers it (the list's replies are applied there). */
    private static void key(int code) throws Exception {
        onUi(() -> {
            screen.sendKeyAction(KeyPress.createFromCode(code));
            return null;
        });
        Thread.sleep(60);
    }

    /** The menu's sign-in item, on the UI thread. */
    private static void signInItem() throws Exception {
        onUi(() -> {
            screen.handleSoftKey(ActionBar.termsOption);
            return null;
        });
    }

    /** Waits for the text box a page opened, types into it and confirms it with OK. */
    private static void type(String text) throws Exception {
        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) field(
                LocationReporter.class, LocationReporter.getInstance(), "midlet"));
        await("a text box", 3000, () -> display.getCurrent() instanceof TextBox);
        typeInto((TextBox) display.getCurrent(), text);
    }

    /** Types into the dialog's box and confirms it with OK. */
    private static void typeInto(TextBox box, String text) throws Exception {
        box.setString(text);
        // The field ignores commands in the first second after it opened.
        Thread.sleep(1100);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                onUi(() -> {
                    ((CommandListener) listener.invoke(box)).commandAction((Command) command, box);
                    return null;
                });
                return;
            }
        }
        throw new AssertionError("the text box has no OK command");
    }

    private static void signInAndConsent(String user, String password) throws Exception {
        signInItem();
        await("the sign-in page", 3000, () -> activeScreen() instanceof LocationPromptScreen);
        LocationPromptScreen page = (LocationPromptScreen) activeScreen();
        for (String item : new String[] {"userItem", "passwordItem", "submitItem"}) {
            long end = System.currentTimeMillis() + 3000;
            while (page.getFocused() != field(LocationPromptScreen.class, page, item)) {
                assertTrue("could not reach " + item, System.currentTimeMillis() < end);
                key(2);
            }
            key(7);
            if (!item.equals("submitItem")) {
                type(item.equals("userItem") ? user : password);
            }
        }
        await("the consent page", 5000, () -> activeScreen() instanceof SignInScreen);
        SignInScreen consent = (SignInScreen) activeScreen();
        long end = System.currentTimeMillis() + 3000;
        while (((BorderedWidget) field(SignInScreen.class, consent, "borderedWidget")).getAttached()
                != field(SignInScreen.class, consent, "signInField")) {
            assertTrue("could not reach the consent's sign-in", System.currentTimeMillis() < end);
            key(1);
        }
        key(7);
        await("the consent to be recorded", 5000, NavigationController::hasAcceptedTerms);
    }

    private static ChatListPanel panel() throws Exception {
        return (ChatListPanel) field(NavController.class, field(MapScreen.class, screen, "mainController"), "chatListPanel");
    }

    /** The last friends list the panel got from the server. */
    private static Object pendingList() throws Exception {
        return field(ChatListPanel.class, panel(), "pendingContext");
    }

    /** The names of the panel's entries (the first is the user), once it shows its list. */
    private static java.util.List<String> names() throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        ChatListPanel panel = panel();
        if (panel.hasModel()) {
            ItemList model = (ItemList) field(NavigationController.class, panel, "model");
            for (int i = 0; i < model.getItemCount(); i++) {
                names.add(panel.getEntry(i).getRecord());
            }
        }
        return names;
    }

    private static int mode() throws Exception {
        return ((ItemList) field(NavigationController.class, panel(), "model")).getMode();
    }

    /** The widget the panel's view has in focus, as the panel finds it. */
    private static Object focus() throws Exception {
        Object view = field(NavigationController.class, panel(), "routeWidget");
        Method root = ChatListPanel.class.getDeclaredMethod("findRoot", Widget.class);
        root.setAccessible(true);
        return view == null ? null : root.invoke(null, view);
    }

    /** The requests of the kind the stand-in got so far (each batch: header, then the requests). */
    private static int requestsOfKind(int kind) throws Exception {
        int n = 0;
        for (byte[] body : requests) {
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(body));
            in.readShort();
            in.readLong();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            while (in.available() > 0) {
                if (in.readUnsignedByte() == kind) {
                    n++;
                }
                in.skipBytes(in.readInt());
            }
        }
        return n;
    }

    /** A field of the panel's details widgets. */
    private static Object detail(String name) throws Exception {
        Object widgets = field(ChatListPanel.class, panel(), "widgets");
        return field(widgets.getClass(), widgets, name);
    }

    /** Moves the focus of the panel's view (key 2 down, 1 up) to the item and selects it (7). */
    private static void choose(Object item, int direction) throws Exception {
        // Ten steps the given way, then the other way back (the view may be rebuilt meanwhile).
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; focus() != item; step++) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            key(step < 10 ? direction : 3 - direction);
        }
        key(7);
    }

    /** Up (key 1) to the user's row of the list; select (7) opens its details. */
    private static void openOwnDetails() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!(focus() instanceof LabelledWidget)) {
            assertTrue("could not reach the user's row", System.currentTimeMillis() < end);
            key(1);
        }
        key(7);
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
        // The sign-in asks for the list too; its reply, come later, would show the list again.
        await("the sign-in's list", 5000, () -> pendingList() != null);
        Object signInList = pendingList();
        signInItem();
        await("the friends list", 5000,
                () -> pendingList() != signInList && names().equals(java.util.Arrays.asList("ann")));
        openOwnDetails();
        int before = requestsOfKind(38);
        choose(detail("footerWidget"), 2);
        type("");
        Thread.sleep(500);
        assertEquals(before, requestsOfKind(38));
        assertEquals("", ((TextField) field(ChatListPanel.class, panel(), "nameField")).getText());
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
        choose(detail("bodyWidget"), 1);
        await("the phone number page", 3000, () -> activeScreen() instanceof PhoneNumberInput);
        PhoneNumberInput page = (PhoneNumberInput) activeScreen();
        long end = System.currentTimeMillis() + 3000;
        while (((ScrollPane) field(PhoneNumberInput.class, page, "scrollPane")).getAttached()
                != field(PhoneNumberInput.class, page, "numberWidget")) {
            assertTrue("could not reach the number item", System.currentTimeMillis() < end);
            key(2);
        }
        key(7);
        // The emulator's number field takes a short run of digits; the page adds the leading "+".
        type("5551234");
        await("the invite sent", 3000, () -> requestsOfKind(47) == 1);
        assertTrue(activeScreen() == null);

        signInItem();
        await("the friend in the list", 5000, () -> names().contains("+5551234"));
        assertEquals("ann", names().get(0));
        PlayerSession friend = panel().getEntry(names().indexOf("+5551234"));
        Coordinate at = friend.place.getCoordinate();
        Coordinate centre = panel().getEntry(0).place.getCoordinate();
        assertTrue(friend.isConfirmed());
        assertTrue(Math.abs(at.latitude - centre.latitude) <= 1000
                && Math.abs(at.longitude - centre.longitude) <= 1000);
        assertTrue(!at.equals(centre));
    }

}
