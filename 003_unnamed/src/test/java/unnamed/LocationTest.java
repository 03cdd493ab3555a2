package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "My location" as a user asks for it: the MIDlet starts headless against the map server stand-in
 * with no GPS fix, the terms are accepted, and key 0 goes to the map canvas. First no source has a
 * fix; then the JSR-179 stand-in gets one from the gps.* system properties, key 0 centres the map
 * on it with the position dot drawn, and the map follows the fix when it moves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Key presses go to the map canvas, without their release. */
    private static void press(int keyCode) throws Exception {
        keyPressed(keyCode);
    }

    private static AppState map() throws Exception {
        return (AppState) field(controller, "appState");
    }

    private static LocationReporter sources() throws Exception {
        return (LocationReporter) field(controller, "locationReporter");
    }

    /** Paints the map canvas and counts the blue pixels (the dot and its circle) near its centre. */
    private static int bluePixelsAtCentre() throws Exception {
        Image image = paint();
        int cx = canvas.getWidth() / 2;
        int cy = canvas.getHeight() / 2;
        int[] pixels = new int[41 * 41];
        image.getRGB(pixels, 0, 41, cx - 20, cy - 20, 41, 41);
        int n = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (b > r + 40 && b > g + 20) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_withNoFixKeyZeroLeavesTheMapAndSaysSo() throws Exception {
        assertFalse("no source has a fix", onUi(() -> sources().hasPreciseFix()));
        Coordinate before = map().getCenter();
        press(Canvas.KEY_NUM0);
        assertEquals(before, map().getCenter());
        assertFalse(onUi(() -> ((HintController) field(controller, "hintController")).requested));
        LocationReporter dialogs = (LocationReporter) field(controller, "dialogReporter");
        String noFix = LocationReporter.getLocaleString(558);
        assertEquals("the no-fix message", noFix.isEmpty() ? null : noFix,
                field(dialogs, "sourceName"));
        assertEquals("no position dot", 0, bluePixelsAtCentre());
    }

    @Test
    public void b_keyZeroCentresOnTheGpsFixAndFollowsIt() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        await("a GPS fix", 5000, () -> onUi(() -> sources().hasPreciseFix()));
        assertEquals("gps", sources().getSourceName());
        // The first fix brings the first-run popup; any key closes it.
        HintController hint = (HintController) field(controller, "hintController");
        await("the first-fix popup", 5000, () -> onUi(() -> field(hint, "dialog")) != null);
        press(Canvas.KEY_NUM0);
        assertEquals(null, onUi(() -> field(hint, "dialog")));
        // The user looks elsewhere first.
        onUi(() -> {
            map().setPosition(new Coordinate(48850000, 2350000));
            return null;
        });
        press(Canvas.KEY_NUM0);
        assertEquals(new Coordinate(51500000, -120000), map().getCenter());
        assertTrue("position dot and accuracy circle drawn", bluePixelsAtCentre() > 20);

        System.setProperty("gps.latitude", "51.51");
        await("the map following the fix", 5000,
                () -> map().getCenter().equals(new Coordinate(51510000, -120000)));

        // Panning by hand stops the following.
        press(canvas.getKeyCode(Canvas.DOWN));
        Coordinate panned = map().getCenter();
        System.setProperty("gps.latitude", "51.52");
        Thread.sleep(1500);
        assertEquals("no following after a pan", panned, map().getCenter());
    }
}
