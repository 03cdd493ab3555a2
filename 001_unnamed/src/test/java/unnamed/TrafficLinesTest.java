package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.map;
import static unnamed.RunningApp.press;

import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lines part 001 draws over the map tiles with PathRasterizer, as a user gets them: the
 * MIDlet starts headless against the map server stand-in with a GPS fix, the terms are accepted,
 * a route comes back from the directions form and is drawn along its points (the step keys 6 and
 * 4 move the step and the map with it), and key 7 draws the traffic lines of the stand-in's
 * traffic tiles. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrafficLinesTest {

    private static final Coordinate HERE = new Coordinate(51500000, -120000);
    private static final Coordinate CAFE = new Coordinate(51510000, -100000);

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.startAt("51.5", "-0.12");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static void zoomTo(int level) throws Exception {
        await("zoom " + level, 8000, () -> {
            int now = map().getLevel().level;
            if (now == level) {
                return true;
            }
            press(now < level ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
            Thread.sleep(200);
            return false;
        });
    }

    /** The canvas as the user sees it now, as ARGB pixels. */
    private static int[] paint() throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        RunningApp.paintInto(image);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static int[] screenPoint(Coordinate c) throws Exception {
        Point p = new Point(0, 0);
        map().fillOffset(c, p);
        return new int[] {p.xCoord, p.yCoord};
    }

    /** The route's colour (blue, 0xa00000ff) over the light map: blue well above red. */
    private static boolean routeBlue(int[] rgb, int x, int y) {
        int w = canvas.getWidth();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int p = rgb[(y + dy) * w + x + dx];
                if ((p & 0xff) - (p >> 16 & 0xff) > 80) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Green (free), yellow (slower) or red (slow) traffic colour over the light map. */
    private static boolean trafficColour(int p) {
        int r = p >> 16 & 0xff;
        int g = p >> 8 & 0xff;
        int b = p & 0xff;
        return g - r > 25 && g - b > 25 || r - b > 70 && g - b > 70 || r - g > 40 && r - b > 40;
    }

    /** A run of 20 traffic-coloured pixels on row 66 or 67 of a drawn tile. */
    private static boolean hasTrafficRun(ImageWrapper image) {
        int[] rgb = new int[128 * 128];
        image.getRgb(rgb, 0, 128, 0, 0, 128, 128);
        for (int y = 66; y <= 67; y++) {
            int run = 0;
            for (int x = 0; x < 128; x++) {
                run = trafficColour(rgb[y * 128 + x]) ? run + 1 : 0;
                if (run >= 20) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Directions routeFromTheForm() throws Exception {
        DirectionStepsPanel panel = screen.mainController.directionStepsPanel;
        // A route from an earlier test may still be in the panel: wait for this form's own.
        Object earlier = panel.model;
        RunningApp.softKeyOnUi(ActionBar.placeOption);
        DirectionsWizard wizard = screen.navController.getNavTask();
        assertTrue(screen.navController.loadUrl("dirto:51.51,-0.1\u0003\u0003Cafe\u00031", ""));
        Object sendRow = field(DirectionsWizard.class, wizard, "toggleWidget");
        ScrollPane rows = (ScrollPane) field(ContentPage.class, wizard, "scrollPane");
        for (int i = 0; i < 10 && rows.getAttached() != sendRow; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        await("the route in the step panel", 5000, () -> panel.model instanceof DirectionsResponse
                && panel.model != earlier && screen.mainController.activePanel() == panel);
        return (Directions) panel.model;
    }

    @Test(timeout = 40000)
    public void a_routeLineIsDrawnAlongTheReplyAndTheStepKeysMoveTheStep() throws Exception {
        Directions route = routeFromTheForm();
        Coordinate[] line = route.getAllLegs();
        assertEquals(HERE, line[0]);
        assertEquals(CAFE, line[line.length - 1]);
        // Select shows the first step on the map (mode 1); zoom 14 puts the route across the view.
        press(key(Canvas.FIRE));
        assertEquals(1, route.getMode());
        assertEquals(0, route.getSelectedIndex());
        zoomTo(14);
        assertEquals(HERE, map().getCenter());

        int[] from = screenPoint(HERE);
        int[] to = screenPoint(CAFE);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The line runs from the start, at the centre, up and right towards the end: check the
        // part of it on screen, and that the mirrored side of the centre stays bare.
        await("the route line over the tiles", 5000, () -> {
            int[] rgb = paint();
            int drawn = 0;
            int checked = 0;
            for (int i = 2; i <= 18; i++) {
                int x = from[0] + (to[0] - from[0]) * i / 20;
                int y = from[1] + (to[1] - from[1]) * i / 20;
                if (x > 1 && y > 1 && x < w - 2 && y < h - 2) {
                    checked++;
                    if (routeBlue(rgb, x, y)) {
                        drawn++;
                    }
                    int mx = 2 * from[0] - x;
                    int my = 2 * from[1] - y;
                    assertFalse("route colour off the route at " + mx + "," + my, routeBlue(rgb, mx, my));
                }
            }
            assertTrue("no part of the route on screen", checked >= 3);
            Thread.sleep(100);
            return drawn == checked;
        });

        // Key 6: the next step, the end, comes to the centre; the line now ends there.
        press(Canvas.KEY_NUM6);
        assertEquals(1, route.getSelectedIndex());
        await("the map at the end", 3000, () -> CAFE.equals(map().getCenter()));
        int[] end = screenPoint(CAFE);
        int[] start = screenPoint(HERE);
        await("the route line up to the end", 5000, () -> {
            int[] rgb = paint();
            int x = end[0] + (start[0] - end[0]) / 5;
            int y = end[1] + (start[1] - end[1]) / 5;
            Thread.sleep(100);
            return routeBlue(rgb, x, y);
        });
        // Key 4: back to the start.
        press(Canvas.KEY_NUM4);
        assertEquals(0, route.getSelectedIndex());
        await("the map back at the start", 3000, () -> HERE.equals(map().getCenter()));
    }

    @Test(timeout = 40000)
    public void b_trafficLinesAreDrawnFromTheTrafficTiles() throws Exception {
        // Clear map (options menu): the route goes, so only traffic is drawn.
        RunningApp.softKeyOnUi(ActionBar.rerouteOption);
        assertFalse(screen.hasData());
        if (screen.hasTraffic()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", screen.hasTraffic());
        zoomTo(12);
        PlayerSession traffic = (PlayerSession) field(PlayerSession.class,
                field(MapScreen.class, screen, "session"), "owner");
        await("traffic segments read from the traffic tiles", 8000, () -> {
            paint();
            Thread.sleep(100);
            for (Enumeration e = PlayerSession.getEntriesMap(traffic).elements(); e.hasMoreElements();) {
                TrafficConnection entry = (TrafficConnection) e.nextElement();
                if (entry.hasEntries() && !entry.hasNoEntries()) {
                    return true;
                }
            }
            return false;
        });
        // The stand-in's segments run across each tile at its middle row, heading 90 (east): the
        // lane is set off by 5 / 2 px times sin 90, so the coloured run (3 px wide at zoom 12)
        // covers rows 66 and 67 of the tile, under its middle.
        assertEquals(250, MapTileManager.sin(90));
        assertEquals(125, MapTileManager.sin(30));
        assertEquals(125, MapTileManager.cos(60));
        // Each tile of the view is drawn with its overlay as the map draws it (decorateTile, on
        // the tile's own image); a fresh blank copy of each shows what the overlay adds.
        await("a traffic line on the map's tiles", 8000, () -> {
            paint();
            Thread.sleep(100);
            for (MapTile key : map().cache) {
                if (key == null || key.zoom.level != 12) {
                    continue;
                }
                TileImage tile = new TileImage(key, null);
                ImageWrapper blank = new ImageWrapper(Image.createImage(128, 128));
                GraphicsContext g = blank.getGraphics();
                g.setColor(0xf0ede5);
                g.fillRect(0, 0, 128, 128);
                tile.setImage(blank, 0);
                map().session.decorateTile(tile, false);
                if (tile.imageLevel != 0 && hasTrafficRun(tile.getImage())) {
                    return true;
                }
            }
            return false;
        });
        // And on the screen: the tiles the map keeps show the line under each tile's middle.
        int w = canvas.getWidth();
        await("a traffic line on the screen", 8000, () -> {
            int[] rgb = paint();
            Coordinate centre = map().getCenter();
            int tileTop = screenPoint(centre)[1] - Math.floorMod(centre.pixelYAt(map().getLevel()), 128);
            Thread.sleep(100);
            for (int top = tileTop - 128; top < canvas.getHeight(); top += 128) {
                for (int y = Math.max(top + 66, 0); y <= top + 67 && y < canvas.getHeight(); y++) {
                    int run = 0;
                    for (int x = 0; x < w; x++) {
                        run = trafficColour(rgb[y * w + x]) ? run + 1 : 0;
                        if (run >= 20) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        press(Canvas.KEY_NUM7);
        assertFalse(screen.hasTraffic());
    }

    /**
     * The sine table behind the GPS arrow's heading and the east-west part of distances: 0.01
     * degrees east at latitude 51.5 is 10000 * cos 51 / 250 microdegrees of the equator, 697 m
     * (distance gives metres squared); 0.01 degrees north is 1111 m.
     */
    @Test(timeout = 10000)
    public void d_distancesKeepTheirEastWestPart() {
        assertEquals(157, MapTileManager.cos(51));
        assertEquals(-250, MapTileManager.sin(270));
        assertEquals(697L * 697L, HERE.distance(new Coordinate(51500000, -110000)));
        assertEquals(1111L * 1111L, HERE.distance(new Coordinate(51510000, -120000)));
        assertEquals(697L * 697L + 1111L * 1111L, HERE.distance(new Coordinate(51510000, -110000)));
    }

    /**
     * The checks the drawing code makes: the step keys stop at the first and last step, a tile
     * renderer refuses an image of another size than its own, and the span of a route needs two
     * points.
     */
    @Test(timeout = 40000)
    public void c_badInputIsRefused() throws Exception {
        Directions route = routeFromTheForm();
        press(key(Canvas.FIRE));
        assertEquals(1, route.getMode());
        press(Canvas.KEY_NUM4);
        assertEquals("no step before the first", 0, route.getSelectedIndex());
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        assertEquals("no step after the last", route.getItemCount() - 1, route.getSelectedIndex());

        ShapeNode renderer = new ShapeNode(128, 128);
        try {
            renderer.renderToImage(new ImageWrapper(Image.createImage(64, 128)), new CompositeElement());
            fail("an image of another width was drawn on");
        } catch (IllegalArgumentException expected) {
            assertEquals("64", expected.getMessage());
        }
        try {
            map().findCenterLevel(new Coordinate[] {HERE}, null);
            fail("a route span of one point");
        } catch (IllegalArgumentException expected) {
            // its own check
        }
        // No length for no distance: computeAngle of a zero vector is 0, not a division by 0.
        assertEquals(0, PathRasterizer.computeAngle(0, 0));
        assertEquals(5 << 16, PathRasterizer.computeAngle(3 << 16, -4 << 16), 1 << 10);
    }

    /**
     * A dashed outline of two closed squares (10 pixels on, 4 off; 128 around, so each square's
     * last dash runs on into its first) keeps the first dash of each square, the second's too.
     */
    @Test(timeout = 40000)
    public void e_dashedSquaresKeepTheirFirstDash() throws Exception {
        ShapeNode root = new ShapeNode(false);
        root.beginPoly(0xff0000ff, 2, 1);
        for (int x = 10; x <= 60; x += 50) {
            root.moveTo(x << 8, 20 << 8);
            root.lineTo(x + 32 << 8, 20 << 8);
            root.lineTo(x + 32 << 8, 52 << 8);
            root.lineTo(x << 8, 52 << 8);
            root.lineTo(x << 8, 20 << 8);
        }
        root.endPoly();
        root.children.children[0].colors = new int[] {10 << 16, 4 << 16};
        ImageWrapper image = new ShapeNode(128, 128).renderToImage(
                new ImageWrapper(Image.createImage(128, 128)), root.children);
        int[] rgb = new int[128 * 128];
        image.getRgb(rgb, 0, 128, 0, 0, 128, 128);
        for (int x = 10; x <= 60; x += 50) {
            int p = rgb[20 * 128 + x + 5];
            assertTrue("the first dash of the square at " + x, (p & 0xff) - (p >> 16 & 0xff) > 80);
        }
    }
}
