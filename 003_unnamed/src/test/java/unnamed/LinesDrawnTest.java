package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.RunningApp.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lines on the painted map of part 003, as a user sees them: the route line of a directions reply
 * (a dirto: link, the start picked on the map, the form sent; the step panel's map mode) and the
 * traffic lines of the stand-in's traffic tiles (key 7). The canvas is painted into an image and
 * the pixels are read where the input puts the lines.
 */
public class LinesDrawnTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static int at(Image image, int[] rgb, int x, int y) {
        return rgb[y * image.getWidth() + x] & 0xffffff;
    }

    /** The directions form from the main menu, a dirto: end, the map centre as start, sent. */
    private static Route sendRoute(Coordinate to) throws Exception {
        press(LocationReporter.leftSoftKey);
        ItemListMenu menu = (ItemListMenu) field(Controller.class, controller, "itemListMenu");
        ListMenu list = (ListMenu) field(ItemListMenu.class, menu, "menu");
        for (int i = 0; i < 10 && onUi(() -> list.getSelectedItem() != ItemListMenu.COMMAND_SET_PLACE); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(fire());
        DirectionsWizard wizard = (DirectionsWizard) currentScreen();
        onUi(() -> {
            controller.loadUrl("dirto:" + to.latitude / 1e6 + "," + to.longitude / 1e6
                    + "\u0003\u0003Cafe\u00031");
            return null;
        });
        press(fire());
        scrollTo(() -> field(DirectionsWizard.class, wizard, "stepPane"),
                () -> field(DirectionsWizard.class, wizard, "pickOnMapRow"));
        press(fire());
        press(fire());
        await("the form back", 3000, () -> wizard.state == 0);
        scrollTo(() -> wizard.scrollPane,
                () -> field(DirectionsWizard.class, wizard, "enabledButton"));
        press(fire());
        Route route = controller.getRoute();
        assertNotNull("no route sent", route);
        DirectionsPanel panel = controller.navigation.directionsPanel;
        await("the route in the step panel", 5000, () -> route.kind == 0
                && onUi(() -> controller.getActiveScreen()) == panel);
        return route;
    }

    @Test
    public void routeAndTrafficLinesAreDrawnWhereTheInputPutsThem() throws Exception {
        Coordinate to = new Coordinate(51510000, -100000);
        Route route = sendRoute(to);
        assertTrue("step panel in its map mode", route.getFlags() != 3);
        Coordinate[] line = route.getLines();
        assertEquals(to, line[line.length - 1]);
        AppState map = (AppState) field(Controller.class, controller, "appState");

        Image image = paint();
        int[] rgb = pixels(image);
        int blue = DirectionsPanel.ROUTE_COLOR & 0xffffff;
        int checked = 0;
        for (int i = 1; i < line.length; i++) {
            Point a = map.toScreenPoint(line[i - 1]);
            Point b = map.toScreenPoint(line[i]);
            double len = Math.hypot(b.x - a.x, b.y - a.y);
            for (int k = 1; k < 8; k++) {
                int x = a.x + (b.x - a.x) * k / 8;
                int y = a.y + (b.y - a.y) * k / 8;
                // Only where the step panel at the bottom and the menu bar leave the map seen.
                if (x < 10 || y < 20 || x >= image.getWidth() - 10 || y >= image.getHeight() * 2 / 3) {
                    continue;
                }
                // Five pixels wide: route blue within two pixels across (the selected step's
                // callout may lie over its middle), and ten pixels across the map again.
                int ox = (int) Math.round(-(b.y - a.y) * 10 / len);
                int oy = (int) Math.round((b.x - a.x) * 10 / len);
                boolean onLine = false;
                for (int d = -2; d <= 2; d++) {
                    onLine |= at(image, rgb, x + ox * d / 10, y + oy * d / 10) == blue;
                }
                assertTrue("route line at " + x + "," + y, onLine);
                assertTrue("route line too wide at " + x + "," + y,
                        at(image, rgb, x + ox, y + oy) != blue);
                checked++;
            }
        }
        assertTrue("no point of the route on the seen map", checked > 0);

        // Traffic (key 7): each segment of the tiles on screen is a stroke in its speed colour
        // from its point in its tile along its heading (90: east).
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", controller.isTrafficVisible());
        Listener layer = (Listener) field(Controller.class, controller, "listener");
        await("traffic tiles", 5000, () -> {
            paint();
            for (Enumeration<?> e = Listener.cachedSessions(layer).elements(); e.hasMoreElements(); ) {
                if (((TrafficSession) e.nextElement()).hasData()) {
                    return true;
                }
            }
            return false;
        });
        image = paint();
        rgb = pixels(image);
        int left = map.getCenter().getPixelX(map.getZoom()) - image.getWidth() / 2;
        int top = map.getCenter().getPixelY(map.getZoom()) - image.getHeight() / 2;
        int drawn = 0;
        for (Enumeration<?> e = Listener.cachedSessions(layer).keys(); e.hasMoreElements(); ) {
            MapTile tile = (MapTile) e.nextElement();
            TrafficSession session = (TrafficSession) Listener.cachedSessions(layer).get(tile);
            if (!session.hasData() || tile.zoom != map.getZoom()) {
                continue;
            }
            for (SpeedAzimuth[] category : session.categories) {
                for (SpeedAzimuth segment : category) {
                    assertEquals(90, segment.azimuth);
                    int x = tile.tileX * 128 - left + segment.x + 6;
                    int y = tile.tileY * 128 - top + segment.y;
                    if (x < 0 || y < 20 || x >= image.getWidth() || y >= image.getHeight() * 2 / 3
                            || at(image, rgb, x, y) == blue) {
                        continue;
                    }
                    assertEquals("traffic at " + x + "," + y,
                            AppState.trafficColor(segment) & 0xffffff, at(image, rgb, x, y));
                    assertEquals(AppState.trafficColor(segment) & 0xffffff, at(image, rgb, x, y + 1));
                    drawn++;
                }
            }
        }
        assertTrue("no traffic segment on the seen map", drawn > 0);
    }

    /** A record of the traffic data: column, row, azimuth and speed. */
    private static byte[] trafficRecord(int azimuth, int speed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(10);
        out.writeShort(64);
        out.writeShort(azimuth);
        out.writeByte(speed);
        return bytes.toByteArray();
    }

    /**
     * A traffic segment whose heading is outside 0 to 360 is refused as the data is read; one
     * without a speed is drawn grey, in none of the speed colours.
     */
    @Test
    public void badTrafficHeadingIsRefusedAndUnknownSpeedIsGrey() throws Exception {
        try {
            SpeedAzimuth.readAll(null, new DataInputStream(
                    new java.io.ByteArrayInputStream(trafficRecord(400, 30))));
            fail("a heading of 400 was read");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Azi wrong"));
        }
        SpeedAzimuth unknown = SpeedAzimuth.readAll(null, new DataInputStream(
                new java.io.ByteArrayInputStream(trafficRecord(90, -1))))[0];
        assertEquals(0xff808080, AppState.trafficColor(unknown));
        SpeedAzimuth slow = SpeedAzimuth.readAll(null, new DataInputStream(
                new java.io.ByteArrayInputStream(trafficRecord(90, 10))))[0];
        assertEquals(0xffdd0000, AppState.trafficColor(slow));
    }
}
