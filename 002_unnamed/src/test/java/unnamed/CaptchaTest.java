package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The captcha of sign-in in part 002: after two refused passwords in a row the stand-in's sign-in
 * service asks for a captcha; the next sign-in screen fetches its image (the JAD's CaptchaURL) and
 * shows it with a code row. The right password with the code signs in; a wrong code is refused
 * and the next screen shows a new captcha.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptchaTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The options menu, down to the friends item, select: the sign-in form. */
    private static LoginScreen openSignIn() throws Exception {
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.copyAction.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the sign-in form", 5000, () -> engine.currentTask() instanceof LoginScreen
                && field(engine.currentTask(), "userWidget") != null);
        return (LoginScreen) engine.currentTask();
    }

    /** Moves the focus down to the row and selects it. */
    private static void select(LoginScreen screen, String row) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((MenuList) field(screen, "form")).getActiveWidget()) != field(screen, row)) {
            assertTrue("could not reach " + row, System.currentTimeMillis() < end);
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Signs in from the sign-in form, with the code when it shows a captcha. */
    private static void signIn(LoginScreen screen, String user, String password, String code)
            throws Exception {
        select(screen, "userWidget");
        type(user);
        select(screen, "passWidget");
        type(password);
        if (code != null) {
            select(screen, "codeWidget");
            type(code);
        }
        select(screen, "submitButton");
    }

    private static void signInWrong(String user) throws Exception {
        signIn(openSignIn(), user, "wrong", null);
        await("the refusal", 5000, () -> !AuthSession.hasPendingAuth());
        await("the map", 3000, () -> engine.currentTask() == null);
    }

    /** Signs the user in with the password at the stand-in, as another phone. */
    private static void signInElsewhere(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/accounts/ClientLogin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("Email=" + user + "&Passwd=" + password).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Opens the sign-in screen, which shows the captcha (a token other than before) with its code
     * row; checks that its image is the stand-in's PNG (its size).
     */
    private static LoginScreen openCaptcha(String before) throws Exception {
        LoginScreen screen = openSignIn();
        String token = (String) field(screen, "token");
        assertTrue(token != null && !token.equals(before));
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.net.URL(
                "http://127.0.0.1:" + port + "/accounts/Captcha?ctoken=" + token));
        ImageWrapper image = (ImageWrapper) field(screen, "logoImage");
        assertEquals(png.getWidth(), image.getImageWidth());
        assertEquals(png.getHeight(), image.getImageHeight());
        assertNotNull(field(screen, "codeWidget"));
        return screen;
    }

    @Test
    public void a_aWrongCodeWithTheRightPasswordIsRefusedAndANewCaptchaShown() throws Exception {
        signInElsewhere("carl", "right");
        signInWrong("carl");
        assertNull(field(openSignIn(), "logoImage"));
        key(8);
        await("the map", 3000, () -> engine.currentTask() == null);
        signInWrong("carl");
        LoginScreen screen = openCaptcha(null);
        String token = (String) field(screen, "token");
        String right = standin.MapServer.captchaAnswer(token);
        signIn(screen, "carl", "right", right.equals("abcde") ? "bcdef" : "abcde");
        await("the refusal", 5000, () -> !AuthSession.hasPendingAuth());
        assertNull(onUi(() -> EmptyTile.storedToken("local")));
        await("the map", 3000, () -> engine.currentTask() == null);
        openCaptcha(token);
        key(8);
        await("the map", 3000, () -> engine.currentTask() == null);
    }

    /** OK on the code row moves the focus on to the sign-in button. */
    @Test
    public void a_bTheCodeEnteredMovesTheFocusToSignIn() throws Exception {
        LoginScreen screen = openCaptcha(null);
        select(screen, "userWidget");
        type("carl");
        select(screen, "passWidget");
        type("right");
        select(screen, "codeWidget");
        type("abcde");
        Object focused = onUi(() -> ((MenuList) field(screen, "form")).getActiveWidget());
        Object submit = field(screen, "submitButton");
        key(8);
        await("the map", 3000, () -> engine.currentTask() == null);
        assertTrue(focused == submit);
    }

    @Test
    public void b_twoWrongPasswordsThenTheCaptchaAndTheRightPasswordSignIn() throws Exception {
        signInElsewhere("bob", "right");
        signInWrong("bob");
        signInWrong("bob");
        LoginScreen screen = openCaptcha(null);
        signIn(screen, "bob", "right", standin.MapServer.captchaAnswer((String) field(screen, "token")));
        await("the sign-in reply", 5000, () -> onUi(() -> EmptyTile.storedToken("local")) != null
                && onUi(() -> EmptyTile.storedToken("local")).equals(((java.util.Hashtable<?, ?>) field(
                TileMapController.current(), "tileIndex")).get("Auth")));
    }
}
