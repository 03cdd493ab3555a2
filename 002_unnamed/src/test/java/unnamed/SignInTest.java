package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.commandFor;
import static unnamed.RunningApp.engine;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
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

/**
 * Sign-in and location sharing in part 002, from the program's own start against the stand-in:
 * the friends item of the options menu opens the sign-in form while the user is not signed in;
 * its rows take the user and the password in text boxes and its submit row posts them (Email,
 * Passwd) to the stand-in's /accounts/ClientLogin. The token of the reply is kept as the "local"
 * account and sent as the Auth parameter; the session then asks for the sharing state (type 52),
 * and with none given shows the consent. Accepting it sends the setting (type 51); its reply
 * records the consent and the friends layer opens with the user's own entry. A wrong password
 * gets no token. The bad-input test runs first, while the user is not signed in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        // The phone has a fix, so the location reporter has something to report once sharing.
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The options menu's soft command, down to the item, select. */
    private static void pick(Command2 item) throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount() && !item.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals("menu item reached", item, popup.getSelectedItem());
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    private static void key(int code) throws Exception {
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(code));
            return null;
        });
    }

    private static Displayable shown() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Types into the text box the form opened and presses its OK command. */
    private static void typeIntoTextBox(String text) throws Exception {
        await("the text box", 3000, () -> shown() instanceof TextBox);
        TextBox box = (TextBox) shown();
        box.setString(text);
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
        assertTrue("the text box has no OK command", ok != null);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener commandListener = (CommandListener) listener.invoke(box);
        Command okCommand = ok;
        onUi(() -> {
            commandListener.commandAction(okCommand, box);
            return null;
        });
        await("the map canvas again", 3000, () -> shown() == canvas);
    }

    /** The friends item of the menu opens the sign-in form while not signed in. */
    private static LoginScreen openSignIn() throws Exception {
        pick(ToolBar.copyAction);
        await("the sign-in form", 3000, () -> engine.currentTask() instanceof LoginScreen
                && Integer.valueOf(1).equals(field(engine.currentTask(), "mode")));
        return (LoginScreen) engine.currentTask();
    }

    /** The focused row of the form. */
    private static Object focused(LoginScreen login) throws Exception {
        return onUi(() -> ((MenuList) field(login, "form")).getActiveWidget());
    }

    /** Types the user, then the password (the form moves on to submit), and submits. */
    private static void signIn(String user, String password) throws Exception {
        LoginScreen login = openSignIn();
        assertTrue(focused(login) == field(login, "userWidget"));
        key(7);
        typeIntoTextBox(user);
        assertTrue(focused(login) == field(login, "passWidget"));
        key(7);
        typeIntoTextBox(password);
        assertTrue(focused(login) == field(login, "submitButton"));
        key(7);
    }

    private static String authParameter() throws Exception {
        return (String) ((Hashtable<?, ?>) field(TileMapController.current(), "tileIndex")).get("Auth");
    }

    /** Signs the user in with the password at the stand-in's sign-in service, as another phone. */
    private static void signInElsewhere(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + RunningApp.server.getAddress().getPort() + "/accounts/ClientLogin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("Email=" + user + "&Passwd=" + password).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The payloads (after their length) of the requests of the type sent so far, in order. */
    private static List<DataRecord> sent(int type) throws Exception {
        List<DataRecord> found = new ArrayList<>();
        for (byte[] body : RunningApp.requests) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.readShort();
            in.readLong();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            while (in.available() > 0) {
                int t = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (t == type) {
                    DataRecord record = new DataRecord(null);
                    record.parse(Arrays.copyOfRange(payload, 4, payload.length));
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static LocationHistoryScreen friends() throws Exception {
        return (LocationHistoryScreen) field(field(engine, "mapCanvas"), "overlay");
    }

    /** The focused widget of the friends layer's open view. */
    private static Object focusedRow() throws Exception {
        return onUi(() -> ((WidgetContainer) field(friends(), "currentItem")).getActiveWidget());
    }

    /** Moves the focus of the layer's view down (key 2) to the widget and selects it (key 7). */
    private static void selectRow(Object row) throws Exception {
        for (int i = 0; i < 8 && focusedRow() != row; i++) {
            key(2);
        }
        assertTrue("could not reach the row", focusedRow() == row);
        key(7);
    }

    @Test
    public void aFormWithoutPasswordSendsNothingAndAWrongPasswordGetsNoToken() throws Exception {
        // Without a password the submit row stays inactive: moving down passes it by.
        LoginScreen login = openSignIn();
        key(7);
        typeIntoTextBox("bob");
        WrappedLabel submit = (WrappedLabel) field(login, "submitButton");
        assertFalse(submit.active);
        for (int i = 0; i < 4; i++) {
            key(2);
            assertTrue("submit reached", focused(login) != submit);
        }
        assertTrue(engine.currentTask() == login);
        assertFalse(AuthSession.hasPendingAuth());
        // Back leaves the form without signing in.
        key(8);
        await("the map", 3000, () -> engine.currentTask() == null);
        assertFalse(AuthSession.hasPendingAuth());

        // bob's password is set elsewhere; another one is refused: no token, no Auth, no consent.
        signInElsewhere("bob", "right");
        signIn("bob", "wrong");
        await("the refusal", 5000, () -> !AuthSession.hasPendingAuth());
        Thread.sleep(300);
        assertNull(EmptyTile.f("local"));
        assertNull(authParameter());
        assertFalse(NavigationHandler.isTermsAccepted());
        assertNull(engine.currentTask());
        // The friends item still leads to the sign-in form.
        openSignIn();
        key(8);
        await("the map", 3000, () -> engine.currentTask() == null);
    }

    @Test
    public void bSignInConsentAndTheFriendsLayer() throws Exception {
        signIn("ann", "secret");

        // Signed in, the session asks for the sharing state; none is set, so the consent shows.
        await("the consent", 5000, () -> engine.currentTask() instanceof MenuScreen);
        String token = EmptyTile.f("local");
        assertNotNull(token);
        assertEquals(token, authParameter());
        assertFalse(NavigationHandler.isTermsAccepted());
        MenuScreen consent = (MenuScreen) engine.currentTask();
        assertTrue(onUi(() -> ((OutlinedPanel) field(consent, "panel")).getActiveWidget())
                == field(consent, "cmdPrimary"));
        key(7);

        // Accepting sends the setting (type 51); its reply records the consent and the friends
        // layer opens with the user's own entry.
        await("the consent recorded", 5000, () -> NavigationHandler.isTermsAccepted());
        byte[] setting = AppConfig.getInstance().getStorage().read("TERMS_ACCEPTED_SETTING");
        assertEquals(1, setting[3]);
        LocationHistoryScreen friends = (LocationHistoryScreen) field(field(engine, "mapCanvas"), "overlay");
        await("the friends list", 5000, () -> field(friends, "friendList") != null
                && onUi(() -> ((MapCanvas) field(engine, "mapCanvas")).getActiveLayer()) == friends);
        assertTrue((Boolean) field(friends, "active"));
        SyncSession self = onUi(() -> friends.getSelf());
        assertTrue(self.isSelf);
        assertFalse(AuthSession.hasPendingAuth());
        // Sharing, the reporter queues a report of the phone's fix (type 53) when the GPS source
        // renews it; the report waits for the next batch (see cPrivacyModesAndTheServerForm).
        AppConfig reporter = (AppConfig) field(friends, "config");
        await("a location report", 10000, () -> (Long) field(reporter, "lastSendTime") != 0L);
        assertTrue(sent(53).isEmpty());
    }

    @Test
    public void cPrivacyModesAndTheServerForm() throws Exception {
        LocationHistoryScreen friends = friends();
        AppConfig reporter = (AppConfig) field(friends, "config");
        Object controls = field(friends, "controls");
        assertEquals(0, reporter.mode);
        // Right moves to the settings tab; its options hide the location and share it again.
        key(4);
        int before = sent(51).size();
        selectRow(field(controls, "bottomBar"));
        assertEquals(2, reporter.mode);
        assertArrayEquals(new byte[] {0, 0, 0, 2},
                AppConfig.getInstance().getStorage().read("LOCATION_REPORTER_PRIVACY_SETTING"));
        await("the hide setting sent", 3000, () -> sent(51).size() > before);
        assertEquals(2, sent(51).get(before).getRecord(1).getInt(1));
        // The queued location report went with it.
        assertEquals(new Item(51500000, -120000),
                EmptyTile.decodeItem(sent(53).get(0).getRecord(1)));
        for (int i = 0; i < 3 && focusedRow() != field(controls, "topBar"); i++) {
            key(1);
        }
        key(7);
        assertEquals(0, reporter.mode);
        await("the share setting sent", 3000, () -> sent(51).size() > before + 1);
        assertEquals(0, sent(51).get(before + 1).getRecord(1).getInt(1));

        // Back on the list tab, its last item opens the server's form: the entries come with
        // type 58, and choosing one asks for its part (type 59), then shows the choice.
        key(3);
        selectRow(field(controls, "hintD"));
        await("the form", 3000, () -> engine.currentTask() instanceof MapScreen);
        MapScreen form = (MapScreen) engine.currentTask();
        await("the entries", 5000, () -> field(form, "mapData") != null
                && Integer.valueOf(1).equals(field(form, "state")));
        assertEquals(1, sent(58).size());
        // The stand-in answers with its six built-in entries.
        assertEquals(6, ((DataRecord) field(form, "mapData")).count(3));
        key(7);
        await("the choice", 5000, () -> Integer.valueOf(3).equals(field(form, "state")));
        assertEquals(1, sent(59).size());
        assertNotNull(field(form, "downloadData"));
    }
}
