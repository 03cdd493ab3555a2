package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Street View, as the program runs: the MIDlet starts headless against the map server stand-in,
 * the first-run terms are accepted with a key, then a street view link of a place goes through the
 * map controller to the panorama viewer, which asks the server for the panorama and its tiles.
 */
public class StreetViewTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (currentScreen() != null && System.currentTimeMillis() < end) {
            press(8);
        }
        assertEquals("a screen stays open", null, currentScreen());
    }

    /** Keys go to the controller as key codes (5 menu, 7 select, 8 back, ...). */
    private static void press(int keyCode) throws Exception {
        handleKey(keyCode);
    }

    private static void release(int keyCode) throws Exception {
        handleKeyRelease(keyCode);
    }

    /** Waits until the viewer shows the panorama of that id with its picture. */
    private static void awaitPanorama(MenuPanel viewer, String id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(viewer.connected && viewer.background != null
                && viewer.mapLoader != null && id.equals(viewer.mapLoader.currentName))) {
            Thread.sleep(50);
        }
        assertEquals(id, viewer.mapLoader == null ? null : viewer.mapLoader.currentName);
        assertNotNull("no panorama picture", viewer.background);
    }

    /** Waits until the viewer's picture shows the stand-in's panorama tiles (their ground). */
    private static boolean awaitTiles(MenuPanel viewer) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Image picture = viewer.background.image;
            int[] rgb = new int[picture.getWidth() * picture.getHeight()];
            picture.getRGB(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(),
                    picture.getHeight());
            int ground = 0;
            for (int pixel : rgb) {
                if ((pixel & 0xffffff) == 0x4a5d3a) {
                    ground++;
                }
            }
            if (ground > rgb.length / 4) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void aPanoramaIsShownSteppedAlongAndTurned() throws Exception {
        // The street view item of the map point's menu (select on the map) hands over its point.
        SelectionScreen menu = openMapPointMenu();
        Coordinate point = onUi(() -> ((AppState) field(menu, "appState")).getPosition());
        chooseMapPointItem(menu, "item7");
        assertTrue("no panorama viewer: " + currentScreen(), currentScreen() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) currentScreen();
        // The stand-in's panorama at a point has the id "sv:latitude:longitude"; its tiles come
        // only when the viewer asks for them.
        String here = "sv:" + point.latitude + ":" + point.longitude;
        awaitPanorama(viewer, here);
        assertTrue("the panorama's tiles were not drawn", awaitTiles(viewer));

        // Up steps along the link ahead (north, about 11 m on), down back along the one behind.
        press(1);
        awaitPanorama(viewer, "sv:" + (point.latitude + 100) + ":" + point.longitude);
        press(2);
        awaitPanorama(viewer, here);

        // Holding right turns the view until the key is let go. Headless, the view turns a frame
        // about each millisecond, so a hold of fixed length may come round to the same heading
        // (one time in 128): the key is held until the view has turned.
        int heading = viewer.mapLoader.rotation;
        press(4);
        long end = System.currentTimeMillis() + 3000;
        while (viewer.mapLoader.rotation == heading && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        boolean turning = viewer.mapLoader.rotation != heading;
        release(4);
        Thread.sleep(200);
        int turned = viewer.mapLoader.rotation;
        assertTrue("the view did not turn", turning);
        Thread.sleep(300);
        assertEquals("the view kept turning", turned, viewer.mapLoader.rotation);

        press(8);
        assertEquals("the viewer stayed", null, currentScreen());
    }

    @Test
    public void aPanoramaTheServerDoesNotKnowClosesTheViewer() throws Exception {
        // An id the server has no panorama for: the reply names none.
        onUi(() -> {
            controller.loadUrl("streetview_panoid:nowhere\003" + new Coordinate(51500000, -120000));
            return null;
        });
        assertTrue("no panorama viewer: " + currentScreen(), currentScreen() instanceof MenuPanel);
        MenuPanel viewer = (MenuPanel) currentScreen();
        long end = System.currentTimeMillis() + 5000;
        while (currentScreen() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the viewer was not closed", viewer.closed);
        assertEquals("the viewer stayed", null, currentScreen());
        assertTrue("a panorama was shown", !viewer.connected);
    }
}
