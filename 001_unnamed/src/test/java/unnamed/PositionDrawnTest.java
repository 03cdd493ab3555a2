package unnamed;

import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.map;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.sources;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My location as it is drawn: after key 0 with a GPS fix (the JSR-179 stand-in reads gps.latitude,
 * gps.longitude and gps.accuracy), the map canvas is painted into an image and the position dot
 * and its accuracy circle are looked for at the fix's point on the screen.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class PositionDrawnTest {

    /** The accuracy circle's fill: the ring colours' RGB part. */
    private static final int RING = 0x0000ff;
    /** The centre of the blue position dot. */
    private static final int DOT = 0x2060e0;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Key 0 on the fix, then key 3 (zoom in) up to the given level. */
    private static void showFixAt(String lat, String lon, int level) throws Exception {
        await("a GPS fix at " + lat, 8000, () -> sources().hasCurrentFix()
                && new Coordinate((int) (Double.parseDouble(lat) * 1e6), (int) (Double.parseDouble(lon) * 1e6))
                        .equals(sources().getCurrentLocation()));
        press(Canvas.KEY_NUM0);
        Coordinate fix = sources().getCurrentLocation();
        await("the map centred on the fix", 5000, () -> fix.equals(map().getCenter()));
        while (map().getLevel().level < level) {
            int before = map().getLevel().level;
            press(Canvas.KEY_NUM3);
            await("zoomed in from " + before, 5000, () -> map().getLevel().level > before);
        }
        await("the map centred on the fix", 5000, () -> fix.equals(map().getCenter()));
    }

    /** The canvas painted into an image, as RGB values. */
    private static int[] paint() throws Exception {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        RunningApp.paintInto(image);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private static int at(int[] rgb, int x, int y) {
        return rgb[y * canvas.getWidth() + x] & 0xffffff;
    }

    @Test(timeout = 30000)
    public void a_dotAndAccuracyCircleAtTheFix() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        showFixAt("51.5", "-0.12", 16);
        int[] rgb = paint();
        Point p = map().getOffsetTo(sources().getCurrentLocation());
        assertEquals("the fix at the screen's centre", canvas.getWidth() / 2, p.xCoord, 1);
        assertEquals("the dot's centre", DOT, at(rgb, p.xCoord, p.yCoord));
        // The circle's radius: 200 m at level 16 (256 << 15 pixels round the equator).
        int radius = (int) (400L * (256L << 15) / 40076000L) / 2;
        assertEquals(41, radius);
        assertEquals("inside the circle, left", RING, at(rgb, p.xCoord - radius + 3, p.yCoord));
        assertEquals("inside the circle, below", RING, at(rgb, p.xCoord, p.yCoord + radius - 3));
        assertNotEquals("outside the circle", RING, at(rgb, p.xCoord - radius - 3, p.yCoord));
        assertNotEquals("outside the circle", RING, at(rgb, p.xCoord, p.yCoord + radius + 3));

        // The stand-in's fixes have no speed, so no heading is drawn; a moving fix as the GPS
        // device reports one (5 m/s, course 0: north) adds the heading triangle above the dot:
        // its tip 4/3 of the 16 px icon away, its base at 3/8 of that.
        java.lang.reflect.Method best = LocationReporter.class.getDeclaredMethod("findBestProvider");
        best.setAccessible(true);
        LocationProviderHandler gps = (LocationProviderHandler) best.invoke(sources());
        gps.locationUpdated(null, new javax.microedition.location.Location(
                new javax.microedition.location.QualifiedCoordinates(51.5, -0.12, 150f), 5f, 0f,
                javax.microedition.location.Location.MTE_SATELLITE) { });
        assertEquals("the speed", 5, sources().getPrecision());
        rgb = paint();
        assertEquals("the heading triangle", 27567, at(rgb, p.xCoord, p.yCoord - 15));
        assertEquals("the dot's centre", DOT, at(rgb, p.xCoord, p.yCoord));
    }

    @Test(timeout = 30000)
    public void b_fixWithoutAccuracyHasTheDotButNoCircle() throws Exception {
        // No horizontal accuracy (NaN) is read as unknown, -1: the dot is drawn, the circle is not.
        System.setProperty("gps.accuracy", "NaN");
        System.setProperty("gps.latitude", "51.52");
        System.setProperty("gps.longitude", "-0.1");
        showFixAt("51.52", "-0.1", 16);
        assertEquals("unknown accuracy", -1, sources().getCurrentAge());
        int[] rgb = paint();
        Point p = map().getOffsetTo(sources().getCurrentLocation());
        assertEquals("the dot's centre", DOT, at(rgb, p.xCoord, p.yCoord));
        for (int d = 10; d < 40; d += 5) {
            assertNotEquals("no circle", RING, at(rgb, p.xCoord - d, p.yCoord));
        }
    }
}
