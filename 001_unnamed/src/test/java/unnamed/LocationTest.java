package unnamed;

import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.map;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.sources;
import static unnamed.RunningApp.gpsArrow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My location as a user asks for it: the MIDlet starts headless against the map server stand-in,
 * the terms are accepted, then key 0 goes to the map canvas. The position comes from the JSR-179
 * stand-in, which reads the system properties gps.latitude and gps.longitude, or from the cell
 * the phone is in, which the server is asked for: the JAD names a Sony Ericsson phone, whose cell
 * comes from the com.sonyericsson.net system properties.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class LocationTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    @Test(timeout = 30000)
    public void a_withNoFixKeyZeroLeavesTheMap() throws Exception {
        assertFalse("no source has a fix", sources().hasCurrentFix());
        Coordinate before = map().getCenter();
        LocationReporter messages = (LocationReporter) field(GpsArrow.class, gpsArrow(), "secondaryReporter");
        messages.targetUrl = null;
        press(Canvas.KEY_NUM0);
        assertEquals("the map stays where it was", before, map().getCenter());
        assertFalse("no position marker", gpsArrow().isNearby());
        // The no-fix message is string 558; the status line takes it when the string table has it.
        String noFix = LocationReporter.getStringById(558);
        if (noFix != null && noFix.length() > 0) {
            assertEquals("the no-fix message", noFix, messages.targetUrl);
        }
    }

    @Test(timeout = 30000)
    public void b_keyZeroCentresOnTheGpsFix() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        await("a GPS fix", 8000, () -> "gps".equals(sources().getCurrentSource()));
        // The map goes to the first fix and may show its dialog there, which a first key closes.
        await("the first fix taken", 5000, () -> (Boolean) field(GpsArrow.class, gpsArrow(), "queried"));
        if (field(GpsArrow.class, gpsArrow(), "dialog") != null) {
            press(Canvas.KEY_NUM0);
        }
        map().moveToTarget(new Coordinate(48850000, 2350000));
        press(Canvas.KEY_NUM0);
        await("the map centred on the fix", 5000,
                () -> new Coordinate(51500000, -120000).equals(map().getCenter()));
        assertTrue("the position marker is on", gpsArrow().isNearby());
        // The marker (dot and accuracy ring) is drawn over the map at the fix: painting works.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        RunningApp.paintInto(image);
        Point dot = map().getOffsetTo(sources().getCurrentLocation());
        assertEquals("the dot at the centre", canvas.getWidth() / 2, dot.xCoord, 1);
        assertEquals("the dot at the centre", canvas.getHeight() / 2, dot.yCoord, 1);

        // Following: a new fix moves the map along.
        System.setProperty("gps.latitude", "51.51");
        await("the map following the fix", 5000,
                () -> new Coordinate(51510000, -120000).equals(map().getCenter()));
    }

    @Test(timeout = 60000)
    public void c_withNoGpsKeyZeroCentresOnTheCellLookedUp() throws Exception {
        System.clearProperty("gps.latitude");
        System.setProperty("com.sonyericsson.net.cellid", "1A2B");
        System.setProperty("com.sonyericsson.net.lac", "C3");
        System.setProperty("com.sonyericsson.net.cmcc", "234");
        System.setProperty("com.sonyericsson.net.cmnc", "15");
        // A fix takes over from the last GPS one once it is 11 s newer.
        Thread.sleep(11500);
        // Back on the map after another screen, the sources start again: the server is asked
        // where the cell is (41), and key 0 takes the map to the point it answers.
        RunningApp.onUi(() -> {
            canvas.hideNotify();
            canvas.showNotify();
            return null;
        });
        await("the cell looked up", 8000, () -> RunningApp.requestsOfKind(41) > 0);
        await("the cell's place", 8000, () -> "cellid".equals(sources().getCurrentSource()));
        press(Canvas.KEY_NUM0);
        int[] cell = standin.MapServer.cellPoint(234, 15, 0xC3, 0x1A2B);
        await("the map centred on the cell", 5000,
                () -> new Coordinate(cell[0], cell[1]).equals(map().getCenter()));
        // Requests go on after the lookup, with no failure notice over the map: zooming in there
        // asks for the new tiles.
        int tiles = RunningApp.requestsOfKind(26);
        press(Canvas.KEY_NUM3);
        await("the zoomed tiles asked for", 5000, () -> RunningApp.requestsOfKind(26) > tiles);
        assertEquals("the map shown", canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}
