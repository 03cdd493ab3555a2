package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.act;
import static unnamed.RunningApp.current;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.sendKeyOnUi;

import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Street View in part 001, as the program runs: the MIDlet starts headless against the map server
 * stand-in and the first-run terms are accepted; then the map point's menu or a street view link
 * of a place goes to the map screen, whose panorama window asks the server for the panorama and
 * its tiles; keys step along its links and turn it.
 */
public class StreetViewTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        RunningApp.closeScreens();
    }

    private static void release(int code) throws Exception {
        onUi(() -> {
            RunningApp.screen.onKeyReleased(KeyPress.createFromCode(code));
            return null;
        });
    }

    /** The id of the panorama the viewer shows, or null. */
    private static String shown(GameScreen viewer) throws Exception {
        ImageLoader loader = viewer.imageLoader;
        return loader == null || loader.tileSource == null ? null : loader.tileSource.baseName;
    }

    private static void awaitPanorama(GameScreen viewer, String id) throws Exception {
        RunningApp.await("the panorama " + id + ", shown " + shown(viewer), 5000,
                () -> id.equals(shown(viewer)) && viewer.image != null);
    }

    /** Waits until the viewer's picture shows the stand-in's panorama tiles (their ground). */
    private static void awaitTiles(GameScreen viewer) throws Exception {
        RunningApp.await("the panorama's tiles drawn", 5000, () -> {
            ImageWrapper picture = viewer.image;
            if (picture == null) {
                return false;
            }
            int[] rgb = new int[picture.getWidth() * picture.getHeight()];
            picture.getRgb(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            int ground = 0;
            for (int pixel : rgb) {
                if ((pixel & 0xffffff) == 0x4a5d3a) {
                    ground++;
                }
            }
            return ground > rgb.length / 4;
        });
    }

    @Test(timeout = 60000)
    public void aPanoramaIsShownSteppedAlongAndTurned() throws Exception {
        // Signed in, select on the map opens the menu of the point at its centre; down to its
        // street view row (there once the server has named the point) and select open the
        // panorama there, and the user stays signed in.
        RunningApp.signInAndConsent("sven", "secret");
        RunningApp.map().moveToTarget(new Coordinate(51500000, -120000));
        RunningApp.press(RunningApp.key(javax.microedition.lcdui.Canvas.FIRE));
        RunningApp.await("the point's menu", 3000, () -> current() instanceof SelectionScreen);
        SelectionScreen menu = (SelectionScreen) current();
        RunningApp.await("the street view row", 5000,
                () -> RunningApp.field(SelectionScreen.class, menu, "option7") != null);
        for (int i = 0; i < 10 && menu.scrollPane.getAttached()
                != RunningApp.field(SelectionScreen.class, menu, "option7"); i++) {
            RunningApp.press(RunningApp.key(javax.microedition.lcdui.Canvas.DOWN));
        }
        // The menu scrolls the row into view as it paints; select takes only a row in view.
        Widget row = (Widget) RunningApp.field(SelectionScreen.class, menu, "option7");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(
                RunningApp.canvas.getWidth(), RunningApp.canvas.getHeight());
        RunningApp.await("the street view row in view", 3000, () -> {
            RunningApp.paintInto(image);
            return row.isClipVisible(0, 0, row.width, row.height);
        });
        RunningApp.press(RunningApp.key(javax.microedition.lcdui.Canvas.FIRE));
        RunningApp.await("the panorama viewer", 3000, () -> current() instanceof GameScreen);
        GameScreen viewer = (GameScreen) current();
        assertTrue("signed out", AuthManager.isSignedIn());
        // The stand-in's panorama at a point has the id "sv:latitude:longitude"; its tiles come
        // only when the viewer asks for them.
        awaitPanorama(viewer, "sv:51500000:-120000");
        awaitTiles(viewer);

        // Up steps along the link ahead (north, about 11 m on), down back along the one behind.
        sendKeyOnUi(1);
        awaitPanorama(viewer, "sv:51500100:-120000");
        sendKeyOnUi(2);
        awaitPanorama(viewer, "sv:51500000:-120000");

        // Holding right turns the view until the key is let go. Headless, the view turns a frame
        // about each millisecond, so a hold of fixed length may come round to the same heading
        // (one time in 128): the key is held until the view has turned.
        int heading = viewer.imageLoader.angle;
        sendKeyOnUi(4);
        long held = System.currentTimeMillis() + 3000;
        while (viewer.imageLoader.angle == heading && System.currentTimeMillis() < held) {
            Thread.sleep(5);
        }
        boolean turning = viewer.imageLoader.angle != heading;
        release(4);
        Thread.sleep(300);
        int turned = viewer.imageLoader.angle;
        assertTrue("the view did not turn", turning);
        Thread.sleep(300);
        assertEquals("the view kept turning", turned, viewer.imageLoader.angle);

        sendKeyOnUi(8);
        RunningApp.await("the viewer closed", 3000, () -> current() == null);

        // The steps of a route, from the second: each names its panorama; up goes to the next.
        StringBuilder steps = new StringBuilder("streetview_directionstep:1");
        for (int i = 0; i < 3; i++) {
            int latitude = 51500000 + 100 * i;
            steps.append('\003').append(new Coordinate(latitude, -120000)).append('\004')
                    .append("sv:").append(latitude).append(":-120000").append('\004')
                    .append("Step ").append(i + 1);
        }
        act(steps.toString());
        RunningApp.await("the step viewer", 3000, () -> current() instanceof GameScreen);
        GameScreen stepViewer = (GameScreen) current();
        awaitPanorama(stepViewer, "sv:51500100:-120000");
        assertEquals("Step 2", stepViewer.imageLoader.getTitle());
        sendKeyOnUi(1);
        awaitPanorama(stepViewer, "sv:51500200:-120000");
        RunningApp.await("the third step's title", 3000,
                () -> "Step 3".equals(stepViewer.imageLoader.getTitle()));
        sendKeyOnUi(8);
        RunningApp.await("the viewer closed", 3000, () -> current() == null);
    }

    @Test(timeout = 30000)
    public void aPanoramaTheServerDoesNotKnowClosesTheViewer() throws Exception {
        // An id the server has no panorama for: the reply names none.
        act("streetview_panoid:nowhere\003" + new Coordinate(51500000, -120000));
        GameScreen viewer = (GameScreen) RunningApp.field(ScreenManager.class,
                RunningApp.screen.navController, "gameScreen");
        assertNotNull("no panorama viewer", viewer);
        RunningApp.await("the viewer closed", 5000, () -> viewer.closed && current() == null);
        assertTrue("the viewer was not closed", viewer.closed);
        assertEquals("a panorama was shown", null, viewer.image);
    }
}
