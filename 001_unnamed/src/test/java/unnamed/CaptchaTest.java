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
 * The captcha of sign-in in part 001: after two refused passwords in a row the stand-in's sign-in
 * service asks for a captcha; the program fetches its image (the JAD's CaptchaURL) and shows the
 * sign-in page again with the image and an item for the answer. The right password with the
 * answer signs in; a wrong answer is refused and a new captcha shown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptchaTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** From the menu's sign-in item: the user and a wrong password, refused. */
    private static void signInWrong(String user) throws Exception {
        LocationPromptScreen page = openSignInPage();
        select(page, "userItem");
        type(user);
        select(page, "passwordItem");
        type("wrong");
        select(page, "submitItem");
        await("the refusal", 5000, () -> !AuthState.hasActiveAuth());
    }

    private static Object pageField(String name) throws Exception {
        return field(LocationPromptScreen.class, activeScreen(), name);
    }

    /**
     * Waits for the sign-in page shown again with a captcha other than before; checks that its
     * image is the stand-in's PNG (its size) and returns the token.
     */
    private static String awaitCaptcha(String before) throws Exception {
        await("the captcha", 5000, () -> activeScreen() instanceof LocationPromptScreen
                && pageField("captchaImage") != null && pageField("captchaToken") != null
                && !pageField("captchaToken").equals(before));
        String token = (String) pageField("captchaToken");
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.net.URL(
                "http://127.0.0.1:" + RunningApp.port + "/accounts/Captcha?ctoken=" + token));
        ImageWrapper image = (ImageWrapper) pageField("captchaImage");
        assertEquals(png.getWidth(), image.getWidth());
        assertEquals(png.getHeight(), image.getHeight());
        assertNotNull(pageField("captchaItem"));
        return token;
    }

    /** On the page shown with the captcha: types the answer and the password, and submits. */
    private static void answer(String answer, String password) throws Exception {
        LocationPromptScreen page = (LocationPromptScreen) activeScreen();
        select(page, "captchaItem");
        type(answer);
        select(page, "passwordItem");
        type(password);
        select(page, "submitItem");
    }

    @Test
    public void a_aWrongAnswerWithTheRightPasswordIsRefusedAndANewCaptchaShown() throws Exception {
        signInElsewhere("carl", "right");
        signInWrong("carl");
        assertNull(activeScreen());
        signInWrong("carl");
        String token = awaitCaptcha(null);
        String right = standin.MapServer.captchaAnswer(token);
        answer(right.equals("abcde") ? "bcdef" : "abcde", "right");
        awaitCaptcha(token);
        assertTrue(!AuthState.hasActiveAuth());
        assertNull(AuthManager.getProperty("local"));
        sendKey(8);
        assertNull(activeScreen());
    }

    @Test
    public void b_twoWrongPasswordsThenTheCaptchaAndTheRightPasswordSignIn() throws Exception {
        signInElsewhere("bob", "right");
        signInWrong("bob");
        signInWrong("bob");
        String token = awaitCaptcha(null);
        answer(standin.MapServer.captchaAnswer(token), "right");
        await("the sign-in reply", 5000, () -> AuthManager.getProperty("local") != null
                && AuthManager.getProperty("local").equals(((java.util.Hashtable<?, ?>) field(
                MapTileManager.class, MapTileManager.getInstance(), "entryIndex")).get("Auth")));
    }
}
