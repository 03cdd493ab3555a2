package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * Sign-in in part 002, from the program's own start against the stand-in's sign-in service
 * (/accounts/ClientLogin on the server's host): the friends item of the options menu opens the
 * sign-in screen while no sharing session is open, the user and the password are typed in its
 * text boxes and its submit row posts them; the token of the reply is kept as the "local" account
 * and published as the dispatcher's Auth, and the sharing consent follows. Consenting opens the
 * friends layer with the user's own entry; while sharing, the phone's fix is reported. Its
 * settings tab sets the privacy modes, and its list leads to the server's form (types 58, 59).
 * A wrong password gets no account. The bad-input test runs first, while the sign-in screen is
 * what the item opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    /** The phone's file system (JSR-75): its card root and a photos folder on it. */
    private static java.io.File card;
    private static java.io.File photos;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        card = new java.io.File(home, ".microemulator/filesystem/card");
        photos = new java.io.File(card, "photos");
        assertTrue(photos.mkdirs());
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.photos", "file:///card/photos/");
        RunningApp.extraArgs = new String[] {"--impl", "org.microemu.cldc.file.FileSystem"};
        // The phone has a fix, so the location reporter has something to report once sharing.
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        RunningApp.recordRequests = true;
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    private static Object task() throws Exception {
        return onUi(() -> engine.currentTask());
    }

    /** The options menu (its soft command), down to the friends item, select. */
    private static LoginScreen openSignIn() throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.copyAction.equals(popup.getSelectedItem()); i++) {
            press(key(Canvas.DOWN));
        }
        assertEquals(ToolBar.copyAction, popup.getSelectedItem());
        press(key(Canvas.FIRE));
        await("the sign-in screen", 3000, () -> task() instanceof LoginScreen);
        LoginScreen screen = (LoginScreen) task();
        await("the sign-in form", 3000, () -> field(screen, "userWidget") != null);
        return screen;
    }

    private static Object focused(LoginScreen screen) throws Exception {
        return onUi(() -> ((MenuList) field(screen, "form")).getActiveWidget());
    }

    /** Moves the focus down to the row and selects it. */
    private static void select(LoginScreen screen, String row) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (focused(screen) != field(screen, row)) {
            assertTrue("could not reach " + row, System.currentTimeMillis() < end);
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }

    private static void signIn(String user, String password) throws Exception {
        LoginScreen screen = openSignIn();
        select(screen, "userWidget");
        type(user);
        select(screen, "passWidget");
        type(password);
        select(screen, "submitButton");
    }

    private static String account() throws Exception {
        return onUi(() -> EmptyTile.storedToken("local"));
    }

    /** Signs the user in with the password at the stand-in's sign-in service, as another phone. */
    private static void signInElsewhere(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/accounts/ClientLogin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("Email=" + user + "&Passwd=" + password).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void a_anIncompleteFormSendsNothingAndAWrongPasswordGetsNoAccount() throws Exception {
        LoginScreen screen = openSignIn();
        // Without a password the submit row stays inactive, and the screen has no result.
        select(screen, "userWidget");
        type("bob");
        assertTrue(!((WrappedLabel) field(screen, "submitButton")).active);
        assertTrue(!screen.isFinished());
        assertTrue(!AuthSession.hasPendingAuth());
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(8));
            return null;
        });
        await("the map", 3000, () -> task() == null);

        // bob's password is set elsewhere; another one is refused, and no account is kept.
        signInElsewhere("bob", "right");
        signIn("bob", "wrong");
        await("the refusal", 5000, () -> !AuthSession.hasPendingAuth());
        Thread.sleep(300);
        assertNull(account());
        assertTrue(!AuthSession.hasLocalSession());
    }

    @Test
    public void b_signInThenConsentToSharing() throws Exception {
        signIn("ann", "secret");
        // The reply's token is kept as the account, and then published as the dispatcher's Auth
        // as the sign-in ends.
        await("the sign-in reply", 5000, () -> account() != null
                && account().equals(((java.util.Hashtable<?, ?>) field(TileMapController.current(),
                "tileIndex")).get("Auth")));
        assertTrue(!NavigationHandler.isTermsAccepted());
        // Signed in, the sharing session asks for the sharing state (type 52); none is set yet,
        // so the consent screen opens.
        await("the consent screen", 5000, () -> task() instanceof ConsentScreen);
        assertTrue(AuthSession.hasPendingAuth());

        // Its first item sends the setting (type 51), and the reply records the consent: the
        // sharing terms count as accepted, and the friends item now opens no sign-in screen.
        ConsentScreen consent = (ConsentScreen) task();
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((MarkerFrame) field(consent, "panel")).getActiveWidget())
                != field(consent, "cmdPrimary")) {
            assertTrue("could not reach the consent item", System.currentTimeMillis() < end);
            press(key(Canvas.UP));
        }
        press(key(Canvas.FIRE));
        await("the consent to be recorded", 5000, NavigationHandler::isTermsAccepted);
        byte[] setting = onUi(() -> AppConfig.getInstance().getStorage()
                .read("TERMS_ACCEPTED_SETTING"));
        assertEquals(1, setting[3]);
        assertTrue(!AuthSession.hasPendingAuth());
        await("the map", 3000, () -> task() == null);

        // The location reporter is active now, and its keep-alive has asked for the sharing
        // command once (type 52).
        AppConfig reporter = (AppConfig) field(engine, "resultHandler");
        await("the sharing keep-alive", 3000, () -> reporter.isActive() && reporter.keepAliveTime != 0);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof NetworkThread && t.isAlive()));
    }

    /** A small JPEG picture of the size. */
    private static byte[] jpeg(int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The profile photo's picker: the photo browser opens the phone's photos folder (JSR-75) and
     * lists its pictures only (FileEntry.hasEllipsis), each readable.
     */
    @Test
    public void c_thePhotoPickerListsThePicturesOfThePhotosFolder() throws Exception {
        java.nio.file.Files.write(new java.io.File(photos, "me.jpg").toPath(), jpeg(8, 8));
        java.nio.file.Files.write(new java.io.File(photos, "cat.JPEG").toPath(), jpeg(4, 4));
        java.nio.file.Files.write(new java.io.File(photos, "notes.txt").toPath(), new byte[] {1});
        // The browser opens the photos folder as it is made.
        FileBrowser browser = new FileBrowser(100);
        java.util.List<String> names = new java.util.ArrayList<>();
        await("the pictures listed", 5000, () -> {
            names.clear();
            for (Object item : new java.util.ArrayList<Object>(browser.items)) {
                if (item instanceof FileEntry) {
                    names.add(((FileEntry) item).getName());
                }
            }
            return names.size() == 2;
        });
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("cat.JPEG", "me.jpg"), names);
        for (Object item : browser.items) {
            if (item instanceof FileEntry && ((FileEntry) item).getName().equals("me.jpg")) {
                FileEntry me = (FileEntry) item;
                assertEquals("card/photos/me.jpg", me.getPath());
                assertEquals(jpeg(8, 8).length, me.readBytes().length);
            }
        }
        // At the start the data store looked for its folder on the card (FileStore.resolveUrl).
        assertTrue(new java.io.File(card, "GoogleAppsData").isDirectory());
    }

    private static int privacySetting() throws Exception {
        byte[] bytes = onUi(() -> AppConfig.getInstance().getStorage()
                .read("LOCATION_REPORTER_PRIVACY_SETTING"));
        return bytes == null ? -1 : java.nio.ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * The privacy modes, as the friends settings set them on the location reporter once sharing
     * is on: hide keeps mode 2 and share mode 0 (each also queues its setting for the server,
     * type 51); setting a mode twice leaves it as it is.
     */
    @Test
    public void d_privacyModesAreKeptAndSent() throws Exception {
        AppConfig reporter = (AppConfig) field(engine, "resultHandler");
        onUi(() -> {
            reporter.setHidden(true);
            return null;
        });
        assertTrue(reporter.isHidden());
        assertEquals(2, privacySetting());
        onUi(() -> {
            reporter.setAutomatic(true);
            return null;
        });
        assertTrue(reporter.isAutomatic());
        assertEquals(0, privacySetting());
        onUi(() -> {
            reporter.setHidden(true);
            reporter.setHidden(true);
            return null;
        });
        assertEquals(2, privacySetting());
    }


    private static LocationHistoryScreen friends() throws Exception {
        return (LocationHistoryScreen) field(field(engine, "mapCanvas"), "overlay");
    }

    /** The focused widget of the friends layer's open view. */
    private static Object focusedRow() throws Exception {
        return onUi(() -> ((WidgetContainer) field(friends(), "currentItem")).getActiveWidget());
    }

    /**
     * Moves the focus of the layer's view to the widget (key 2 down or 1 up first, then the other
     * way) and selects it.
     */
    private static void selectRow(Object row, int direction) throws Exception {
        for (int i = 0; i < 16 && focusedRow() != row; i++) {
            RunningApp.key(i < 8 ? direction : 3 - direction);
        }
        assertTrue("could not reach the row", focusedRow() == row);
        RunningApp.key(7);
    }

    /** The mode of the last sharing setting sent (type 51), -1 before any. */
    private static int lastSharingSent() throws Exception {
        List<DataRecord> settings = sent(51);
        return settings.isEmpty() ? -1
                : settings.get(settings.size() - 1).getRecord(1).getInt(1);
    }

    /**
     * After the consent the friends layer is in front, its list (with the settings in a second
     * tab) showing the user's own entry; the reporter queues a report of the fix when the GPS
     * source renews it.
     */
    @Test
    public void bb_theFriendsLayerListsTheUserAndTheFixIsReported() throws Exception {
        LocationHistoryScreen friends = friends();
        await("the friends list", 5000, () -> field(friends, "friendList") != null
                && onUi(() -> ((MapCanvas) field(engine, "mapCanvas")).getActiveLayer()) == friends);
        assertTrue((Boolean) field(friends, "active"));
        assertTrue(field(friends, "currentItem") instanceof ListMenu);
        SyncSession self = onUi(() -> friends.getSelf());
        assertTrue(self.isSelf);
        AppConfig reporter = (AppConfig) field(engine, "resultHandler");
        await("a location report", 10000, () -> (Long) field(reporter, "lastSendTime") != 0L);
    }

    /**
     * The friends layer's settings tab sets the privacy modes (share, hide), each sent as type
     * 51, and the fix is reported (type 53) while sharing; the list's last item opens the
     * server's form, whose entries come with type 58; choosing one asks for its part (59).
     */
    @Test
    public void e_privacyModesFromTheFriendsSettingsAndTheServerForm() throws Exception {
        LocationHistoryScreen friends = friends();
        AppConfig reporter = (AppConfig) field(friends, "config");
        Object controls = field(friends, "controls");
        // Right moves to the settings tab: share, then hide.
        RunningApp.key(4);
        selectRow(field(controls, "topBar"), 2);
        assertEquals(0, reporter.mode);
        await("the share setting sent", 10000, () -> lastSharingSent() == 0);
        // The fix is reported (the queued report, and sharing again asks for a fresh one).
        await("the location report sent", 10000, () -> !sent(53).isEmpty());
        assertEquals(new Item(51500000, -120000),
                EmptyTile.decodeItem(sent(53).get(0).getRecord(1)));
        selectRow(field(controls, "bottomBar"), 2);
        assertEquals(2, reporter.mode);
        assertEquals(2, privacySetting());
        await("the hide setting sent", 10000, () -> lastSharingSent() == 2);

        // Back on the list tab, its last item opens the server's form.
        RunningApp.key(3);
        selectRow(field(controls, "hintD"), 2);
        await("the form", 3000, () -> task() instanceof MapScreen);
        MapScreen form = (MapScreen) task();
        await("the entries", 5000, () -> field(form, "mapData") != null
                && Integer.valueOf(1).equals(field(form, "state")));
        assertEquals(1, sent(58).size());
        // The stand-in answers with its six built-in entries.
        assertEquals(6, ((DataRecord) field(form, "mapData")).count(3));
        RunningApp.key(7);
        await("the choice", 5000, () -> Integer.valueOf(3).equals(field(form, "state")));
        assertEquals(1, sent(59).size());
        assertTrue(field(form, "downloadData") != null);
    }

    private static int mode() throws Exception {
        return onUi(() -> (int) friends().getState().getMode());
    }

    /**
     * Back closes the form; '#' turns the friends list into the map, with the popup of the
     * user's own entry over its marker; select opens the entry's details, whose status row takes
     * a message in a text box and sends it (type 38).
     */
    @Test
    public void f_theMapPopupTheOwnDetailsAndTheStatusMessage() throws Exception {
        for (int i = 0; i < 4 && task() != null; i++) {
            RunningApp.key(8);
        }
        assertNull(task());
        LocationHistoryScreen friends = friends();
        assertEquals(3, mode());
        onUi(() -> {
            engine.onKeyEvent(new KeyPress(35, 35, 13, false));
            return null;
        });
        assertEquals(1, mode());
        assertTrue(field(friends, "currentLayer") != null);
        RunningApp.key(7);
        assertEquals(2, mode());
        selectRow(field(field(friends, "controls"), "headerView"), 2);
        type("On my way");
        await("the status sent", 3000, () -> !sent(38).isEmpty());
        assertEquals("On my way", sent(38).get(0).getString(1));
    }
}
