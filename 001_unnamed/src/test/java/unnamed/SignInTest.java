package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sign-in in part 001, from the program's own start against the stand-in's sign-in service (the
 * JAD's LoginURL): the sign-in item of the menu opens the sign-in page, the user and the password
 * are typed in its text dialogs and its submit item posts them; the token of the reply is kept as
 * the "local" token and sent as the dispatcher's Auth, and the sharing consent follows; accepting
 * it records the sharing terms and starts the reporter's keep-alive. A wrong password gets no
 * token. The bad-input test runs first, while the sign-in page is what the item opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    /** The phone's file system (JSR-75): a photos folder with two pictures and a text file. */
    private static java.io.File photos;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        photos = new java.io.File(home, ".microemulator/filesystem/card/photos");
        assertTrue(photos.mkdirs());
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.photos", "file:///card/photos/");
        RunningApp.extraArgs = new String[] {"--impl", "org.microemu.cldc.file.FileSystem"};
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static Object focused(LocationPromptScreen page) throws Exception {
        return page.getFocused();
    }

    private static void signIn(String user, String password) throws Exception {
        LocationPromptScreen page = openSignInPage();
        select(page, "userItem");
        type(user);
        select(page, "passwordItem");
        type(password);
        select(page, "submitItem");
    }

    @Test
    public void a_0theFieldsTextDrawsTheLastIconsGlyph() throws Exception {
        // The fields of the sign-in page draw their text with UIHelper.textStyle's glyphs; the
        // key glyph is the last icon added.
        int[] size = new int[2];
        TextLayout.drawText(null, ColorFactory.createBodyStyle(true), "\u0001\ued3e", 0, 0, size,
                UIHelper.getInstance().textStyle);
        assertEquals(UIHelper.getInstance().iconLayers.getCharWidth('\ued3e'), size[0]);
    }

    @Test
    public void a_aBlankUserSendsNothingAndAWrongPasswordGetsNoToken() throws Exception {
        LocationPromptScreen page = openSignInPage();
        // The page trims the user; with none left its submit item can't be reached.
        select(page, "userItem");
        type("   ");
        assertEquals("", field(LocationPromptScreen.class, page, "user"));
        for (int i = 0; i < 4; i++) {
            sendKey(2);
        }
        assertTrue(focused(page) != field(LocationPromptScreen.class, page, "submitItem"));
        assertTrue(activeScreen() == page);
        assertTrue(!AuthState.hasActiveAuth());
        sendKey(8);
        assertNull(activeScreen());

        // bob's password is set elsewhere; another one is refused, and no token comes.
        signInElsewhere("bob", "right");
        signIn("bob", "wrong");
        await("the refusal", 5000, () -> !AuthState.hasActiveAuth());
        Thread.sleep(300);
        assertNull(AuthManager.getProperty("local"));
        assertTrue(!AuthManager.isSignedIn());
        assertTrue(!(activeScreen() instanceof SignInScreen));
    }

    @Test
    public void b_signInThenConsentToSharing() throws Exception {
        signIn("ann", "secret");
        // The reply's token is kept, and then sent as the dispatcher's Auth as the login ends.
        await("the sign-in reply", 5000, () -> AuthManager.getProperty("local") != null
                && AuthManager.getProperty("local").equals(((java.util.Hashtable<?, ?>) field(
                MapTileManager.class, MapTileManager.getInstance(), "entryIndex")).get("Auth")));
        assertTrue(!NavigationController.hasAcceptedTerms());

        // Signed in, the sharing session asks for the sharing state (type 52); none is set yet,
        // so the consent page opens.
        await("the consent page", 5000, () -> activeScreen() instanceof SignInScreen);
        assertTrue(!NavigationController.hasAcceptedTerms());
        assertTrue(AuthState.hasActiveAuth());

        // Its sign-in item sends the setting (type 51), and the reply records the consent: the
        // sharing terms count as accepted, and the location reporter's keep-alive runs.
        acceptConsent();
        byte[] setting = LocationReporter.getInstance().getStore().read("TERMS_ACCEPTED_SETTING");
        assertEquals(1, setting[3]);
        assertTrue(!AuthState.hasActiveAuth());
        await("the sharing keep-alive", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof WorkerThread && t.isAlive()));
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
     * lists its pictures only, each with its thumbnail loaded and its bytes readable.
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
                await("the thumbnail", 5000, () -> me.lastModified != 0);
                assertEquals(jpeg(8, 8).length, me.readFileBytes().length);
            }
        }
    }

    private static int privacySetting() throws Exception {
        byte[] bytes = LocationReporter.getInstance().getStore()
                .read("LOCATION_REPORTER_PRIVACY_SETTING");
        return bytes == null ? -1 : java.nio.ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * The privacy modes, as the friends settings set them on the sharing reporter once sharing is
     * on: hide keeps mode 2, share mode 0, a location set by hand mode 1 and reports it (each
     * also sends its setting, type 51); hiding twice leaves it as it is.
     */
    @Test
    public void d_privacyModesAreKept() throws Exception {
        LocationReporter reporter = (LocationReporter) field(MapScreen.class, screen, "reporter");
        reporter.setPrivacyDenied(true);
        reporter.setPrivacyDenied(true);
        assertEquals(2, privacySetting());
        reporter.setPrivacyOff(true);
        assertEquals(0, privacySetting());
        // Set by hand, the location is also reported (type 52); the server's answer repeats the
        // setting it holds, which the reporter follows.
        reporter.setManualLocation(new Coordinate(51500000, -120000), new Long(100), true);
        assertEquals(1, privacySetting());
        Thread.sleep(1000);
        assertEquals(1, privacySetting());
    }
}
