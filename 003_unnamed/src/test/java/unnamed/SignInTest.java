package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sign-in in part 003, from the program's own start against the stand-in's sign-in service (the
 * JAD's LoginURL): the menu's sign-in row opens the login page, the user and the password are typed
 * in its text dialogs, and its submit item posts them; the token of the reply is kept as the
 * "local" token, in the "Auth" setting and in the tokens' record the next start reads, and the
 * sharing consent follows; the friends settings' reset row signs out. A wrong password
 * gets no token. The bad-input test runs first, while the login page is still what sign-in opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    /** The phone's file system (JSR-75): a photos folder on its card. */
    private static java.io.File photos;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        photos = new java.io.File(home, ".microemulator/filesystem/card/photos");
        assertTrue(photos.mkdirs());
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.photos", "file:///card/photos/");
        RunningApp.extraArgs = new String[] {"--impl", "org.microemu.cldc.file.FileSystem"};
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /**
     * Opens the login page from the options menu (key 5): down (key 2) to the sign-in row, which
     * the sharing terms toggle, and select (key 7).
     */
    private static LoginPage openLoginPage() throws Exception {
        handleKey(5);
        ListMenu menu = (ListMenu) field(field(controller, "itemListMenu"), "menu");
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> menu.getSelectedItem()) != ItemListMenu.COMMAND_SIGN_IN) {
            assertTrue("no sign-in row in the menu", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        Object page = currentScreen();
        assertTrue("screen after sign-in: " + page, page instanceof LoginPage);
        return (LoginPage) page;
    }

    /** Moves the page's focus down to its item (key 2) and selects it (key 7). */
    private static void select(LoginPage page, String item) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> page.scrollPane.asTopLevel()
                != field(page, item))) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
    }

    /** Types the user and the password into the page and submits them. */
    private static void signIn(String user, String password) throws Exception {
        LoginPage page = openLoginPage();
        select(page, "userItem");
        typeIntoTextBox(user);
        select(page, "passwordItem");
        typeIntoTextBox(password);
        select(page, "submitItem");
    }

    private static String token() throws Exception {
        return onUi(() -> FixedVector.getAuthToken("local"));
    }

    /** The "local" token as the next start has it: the config made anew, as the start makes it. */
    private static String nextStartToken() throws Exception {
        return onUi(() -> {
            ((java.util.Hashtable<?, ?>) field(FixedVector.class, null, "authTokens")).clear();
            new FixedVector(false, false, false, false);
            return FixedVector.getAuthToken("local");
        });
    }

    @Test
    public void b_signInThenConsentToSharing() throws Exception {
        signIn("ann", "secret");
        // The reply's token is kept, and then stored as the "Auth" setting as the session ends.
        await("the sign-in reply", 5000, () -> token() != null
                && token().equals(onUi(() -> PersistentStore.getString("Auth"))));
        assertTrue(onUi(() -> SessionManager.hasLocalAccount()));
        assertTrue(!onUi(() -> MapScreen.areTermsAccepted()));
        // Kept for the next start, which reads it back.
        assertEquals(token(), nextStartToken());

        // Signed in, the sharing session asks for the sharing state; none is set yet, so the
        // consent page opens. Accepting it sends the setting (kind 51), and its reply records the
        // consent: the sharing terms count as accepted from then on.
        await("the consent page", 5000, () -> currentScreen() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) currentScreen();
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((OutlinedText) field(consent, "panel")).asTopLevel()
                != field(consent, "acceptLink"))) {
            assertTrue("could not reach accept", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        await("the consent to be recorded", 5000, () -> onUi(() -> MapScreen.areTermsAccepted()));
        assertEquals(null, currentScreen());
        byte[] setting = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("TERMS_ACCEPTED_SETTING"));
        assertEquals(1, setting[3]);
        // The sharing reporter's keep-alive runs now (type 52 every 40 minutes).
        await("the sharing keep-alive", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof KeepAliveThread && t.isAlive()));
    }

    /** Signs the user in with the password at the stand-in's sign-in service, as another phone. */
    private static void signInElsewhere(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void a_aBlankUserSendsNothingAndAWrongPasswordGetsNoToken() throws Exception {
        LoginPage page = openLoginPage();
        // The page trims the user it is given; with none left its submit item can't be reached.
        select(page, "userItem");
        typeIntoTextBox("   ");
        assertEquals("", field(page, "user"));
        assertTrue(!((MultiLineLabel) field(page, "submitItem")).ready);
        for (int i = 0; i < 4; i++) {
            handleKey(2);
        }
        assertTrue(onUi(() -> page.scrollPane.asTopLevel() != field(page, "submitItem")));
        assertTrue("the page closed without a user", currentScreen() == page);
        assertTrue(!SessionManager.isBusy());
        handleKey(8);
        assertEquals(null, currentScreen());

        // bob's password is set elsewhere; another one is refused, and no token comes.
        signInElsewhere("bob", "right");
        signIn("bob", "wrong");
        assertEquals(null, currentScreen());
        await("the refusal", 5000, () -> !SessionManager.isBusy());
        sleep(300);
        assertEquals(null, token());
        assertTrue(!onUi(() -> SessionManager.hasLocalAccount()));
        assertTrue(!(currentScreen() instanceof ConsentScreen));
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
     * lists its pictures only, each readable.
     */
    @Test
    public void c_thePhotoPickerListsThePicturesOfThePhotosFolder() throws Exception {
        java.nio.file.Files.write(new java.io.File(photos, "me.jpg").toPath(), jpeg(8, 8));
        java.nio.file.Files.write(new java.io.File(photos, "cat.JPEG").toPath(), jpeg(4, 4));
        java.nio.file.Files.write(new java.io.File(photos, "notes.txt").toPath(), new byte[] {1});
        // The browser opens the photos folder as it is made.
        FileBrowser browser = new FileBrowser(100);
        java.util.List<FileEntry> found = new java.util.ArrayList<>();
        await("the pictures listed", 5000, () -> {
            found.clear();
            for (Object item : new java.util.ArrayList<Object>(browser.entries)) {
                if (item instanceof FileEntry && !((FileEntry) item).isSingleLine()) {
                    found.add((FileEntry) item);
                }
            }
            return found.size() == 2;
        });
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (FileEntry entry : found) {
            paths.add(entry.getPath());
        }
        java.util.Collections.sort(paths);
        assertEquals(java.util.Arrays.asList("card/photos/cat.JPEG", "card/photos/me.jpg"), paths);
        for (FileEntry entry : found) {
            if (entry.getPath().endsWith("me.jpg")) {
                assertEquals(jpeg(8, 8).length, entry.readBytes().length);
            }
        }
    }

    private static int privacySetting() throws Exception {
        byte[] bytes = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("LOCATION_REPORTER_PRIVACY_SETTING"));
        return bytes == null ? -1 : java.nio.ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * The privacy modes, as the friends settings set them on the sharing reporter once sharing is
     * on: hide keeps mode 2, share mode 0, a location set by hand mode 1 and reports it (each
     * also sends its setting, kind 51); hiding twice leaves it as it is.
     */
    @Test
    public void d_privacyModesAreKeptThenSigningOutClearsTheToken() throws Exception {
        java.util.Vector<?> sessions = (java.util.Vector<?>) field(SessionManager.class, null,
                "listeners");
        java.util.Vector<?> children = (java.util.Vector<?>) field(MapScreen.class,
                sessions.elementAt(0), "children");
        LocationReporter reporter = (LocationReporter) children.elementAt(0);
        onUi(() -> {
            reporter.setPrivacyHidden(true);
            reporter.setPrivacyHidden(true);
            return null;
        });
        assertEquals(2, privacySetting());
        onUi(() -> {
            reporter.setPrivacyOff(true);
            return null;
        });
        assertEquals(0, privacySetting());
        // Set by hand, the location is also reported; the server's answer repeats the setting it
        // holds, which the reporter follows.
        onUi(() -> {
            reporter.setManualLocation(new Coordinate(51500000, -120000), new Long(100), true);
            return null;
        });
        assertEquals(1, privacySetting());
        Thread.sleep(1000);
        assertEquals(1, privacySetting());

        // Signing out, the reset row of the friends list's settings tab, clears the token, also
        // for the next start.
        pickFriendsRow();
        await("the friends list", 5000, () -> onUi(() -> field(panel(), "pageLoad") != null
                && field(field(panel(), "pageLoad"), "resetButton") != null));
        press(canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        RunningApp.select(field(field(panel(), "pageLoad"), "resetButton"), () -> {
            java.lang.reflect.Method root = LocationHistoryPanel.class.getDeclaredMethod("findRoot",
                    Widget.class);
            root.setAccessible(true);
            return root.invoke(null, field(MapScreen.class, panel(), "currentText"));
        });
        assertEquals(null, token());
        assertEquals(null, nextStartToken());
    }
}
