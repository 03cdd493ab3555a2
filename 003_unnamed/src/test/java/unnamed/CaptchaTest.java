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
 * The captcha of sign-in in part 003: after two refused passwords in a row the stand-in's sign-in
 * service asks for a captcha; the program fetches its image (the JAD's CaptchaURL) and shows the
 * login page again with the image and an item for the answer. The right password with the answer
 * signs in; a wrong answer is refused and a new captcha shown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptchaTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Opens the login page from the options menu (key 5), down to the sign-in row, select. */
    private static LoginPage openLoginPage() throws Exception {
        handleKey(5);
        ListMenu menu = (ListMenu) field(field(controller, "itemListMenu"), "menu");
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> menu.getSelectedItem()) != ItemListMenu.COMMAND_SIGN_IN) {
            assertTrue("no sign-in row in the menu", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        assertTrue(currentScreen() instanceof LoginPage);
        return (LoginPage) currentScreen();
    }

    /** Moves the page's focus down (key 2) to its item, then selects it (key 7). */
    private static void select(LoginPage page, String item) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> page.scrollPane.asTopLevel() != field(page, item))) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
    }

    private static void signInWrong(String user) throws Exception {
        LoginPage page = openLoginPage();
        select(page, "userItem");
        typeIntoTextBox(user);
        select(page, "passwordItem");
        typeIntoTextBox("wrong");
        select(page, "submitItem");
        await("the refusal", 5000, () -> !SessionManager.isBusy());
    }

    /** Signs the user in with the password at the stand-in, as another phone. */
    private static void signInElsewhere(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Waits for the login page shown again with the captcha other than before; checks that its
     * image is the stand-in's PNG (its size) and returns the token.
     */
    private static String awaitCaptcha(String before) throws Exception {
        await("the captcha", 5000, () -> currentScreen() instanceof LoginPage
                && field(currentScreen(), "logo") != null
                && field(currentScreen(), "captchaToken") != null
                && !field(currentScreen(), "captchaToken").equals(before));
        LoginPage page = (LoginPage) currentScreen();
        String token = (String) field(page, "captchaToken");
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.net.URL(
                "http://127.0.0.1:" + port + "/accounts/Captcha?ctoken=" + token));
        GameImage logo = (GameImage) field(page, "logo");
        assertEquals(png.getWidth(), logo.getWidth());
        assertEquals(png.getHeight(), logo.getHeight());
        assertNotNull(field(page, "captchaItem"));
        return token;
    }

    /** On the page shown with the captcha: types the answer and the password, and submits. */
    private static void answer(String answer, String password) throws Exception {
        LoginPage page = (LoginPage) currentScreen();
        select(page, "captchaItem");
        typeIntoTextBox(answer);
        select(page, "passwordItem");
        typeIntoTextBox(password);
        select(page, "submitItem");
    }

    @Test
    public void a_aWrongAnswerWithTheRightPasswordIsRefusedAndANewCaptchaShown() throws Exception {
        signInElsewhere("carl", "right");
        signInWrong("carl");
        assertNull(currentScreen());
        signInWrong("carl");
        String token = awaitCaptcha(null);
        String right = standin.MapServer.captchaAnswer(token);
        answer(right.equals("abcde") ? "bcdef" : "abcde", "right");
        awaitCaptcha(token);
        assertTrue(!SessionManager.isBusy());
        assertNull(onUi(() -> FixedVector.getAuthToken("local")));
        assertTrue(!onUi(() -> SessionManager.hasLocalAccount()));
        handleKey(8);
        assertNull(currentScreen());
    }

    @Test
    public void b_twoWrongPasswordsThenTheCaptchaAndTheRightPasswordSignIn() throws Exception {
        signInElsewhere("bob", "right");
        signInWrong("bob");
        signInWrong("bob");
        String token = awaitCaptcha(null);
        answer(standin.MapServer.captchaAnswer(token), "right");
        await("the sign-in reply", 5000, () -> onUi(() -> FixedVector.getAuthToken("local")) != null
                && onUi(() -> FixedVector.getAuthToken("local")).equals(
                        onUi(() -> PersistentStore.getString("Auth"))));
        assertTrue(onUi(() -> SessionManager.hasLocalAccount()));
    }
}
