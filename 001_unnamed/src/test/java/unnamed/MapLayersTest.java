package unnamed;

import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.screen;
import static unnamed.RunningApp.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map layers as a user switches them: the MIDlet starts headless against the map server
 * stand-in, the terms are accepted, then keys 2 and 7 go to the map canvas (GameCanvas, which
 * hands them to MapScreen.sendKeyAction); key 2 paints the stand-in's photo tiles, and again the map.
 */
public class MapLayersTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static byte[] trafficRecord() {
        return LocationReporter.getInstance().getStore().read("TRAFFIC_ON");
    }

    /** Pixels of the stand-in's photo ground in the canvas painted into the image. */
    private static int photoPixels(Image image) throws Exception {
        RunningApp.paintInto(image);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return (int) java.util.Arrays.stream(rgb).filter(pixel -> (pixel & 0xffffff) == 0x4a5d3a).count();
    }

    @Test(timeout = 30000)
    public void aDisabledMenuItemIsNotChosenByItsShortcutKey() throws Exception {
        ChoiceList menu = new ChoiceList(null, null, ColorFactory.createBodyStyle(true), 200, 0, 0, 2, 10);
        menu.insertItem(ActionBar.starOption, new Character('*'), 0);
        menu.disableItem(ActionBar.starOption);
        assertEquals(-1, menu.findKeyHit(new KeyPress(42, '*', 0, false)));
    }

    @Test(timeout = 30000)
    public void keysSwitchSatelliteAndTrafficWhichTurnsOffWhenIdle() throws Exception {
        assertTrue(AuthManager.isSatelliteEnabled());
        if (screen.isAlternateView()) {
            press(Canvas.KEY_NUM2);
        }
        assertFalse(screen.isAlternateView());
        press(Canvas.KEY_NUM2);
        assertTrue("key 2 shows satellite", screen.isAlternateView());
        MapTileManager tiles = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        assertTrue("the tile view is the satellite one", tiles.isAlternateView());
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        await("photo tiles from the server", 8000, () -> photoPixels(image) > 1000);

        if (screen.hasTraffic()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", screen.hasTraffic());
        assertArrayEquals(new byte[] {1}, trafficRecord());
        // The traffic data comes with the traffic tiles (request 26) of the view, at zoom 9 and
        // closer: key 3 zooms in, painting the map asks for the tiles.
        PlayerSession traffic = (PlayerSession) field(PlayerSession.class,
                field(MapScreen.class, screen, "session"), "owner");
        MapTileManager view = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        await("zoom 11", 8000, () -> {
            if (view.getLevel().level >= 11) {
                return true;
            }
            press(Canvas.KEY_NUM3);
            Thread.sleep(300);
            return false;
        });
        await("traffic segments read from the traffic tiles", 8000, () -> {
            RunningApp.paintInto(image);
            Thread.sleep(100);
            for (Enumeration e = PlayerSession.getEntriesMap(traffic).elements(); e.hasMoreElements();) {
                TrafficConnection entry = (TrafficConnection) e.nextElement();
                if (entry.hasEntries() && !entry.hasNoEntries()) {
                    return true;
                }
            }
            return false;
        });

        // 45 idle minutes since the last key: the next frame turns traffic off and stores that.
        Field last = MapScreen.class.getDeclaredField("sessionStartTime");
        last.setAccessible(true);
        last.setLong(screen, System.currentTimeMillis() - 45L * 60 * 1000 - 1000);
        screen.updateFrame();
        assertFalse("traffic off after 45 idle minutes", screen.hasTraffic());
        assertArrayEquals(new byte[] {0}, trafficRecord());

        press(Canvas.KEY_NUM2);
        assertFalse("key 2 again shows the map", screen.isAlternateView());
        await("map tiles back", 8000, () -> photoPixels(image) == 0);

        // Clear map from the options menu: traffic goes off with the results and routes.
        press(Canvas.KEY_NUM7);
        assertTrue(screen.hasTraffic());
        RunningApp.softKeyOnUi(ActionBar.rerouteOption);
        assertFalse("map cleared of traffic", screen.hasTraffic());
        assertFalse("nothing left on the map", screen.hasData());
        assertArrayEquals(new byte[] {0}, trafficRecord());
    }

    @Test(timeout = 30000)
    public void satelliteIsRefusedWithItsMessageWhereTheFlagsTurnItOff() throws Exception {
        if (screen.isAlternateView()) {
            press(Canvas.KEY_NUM2);
        }
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object common = instance.get(null);
        java.util.jar.Manifest jad = (java.util.jar.Manifest) field(org.microemu.app.Common.class,
                common, "jad");
        jad.getMainAttributes().putValue("Satellite", "false");
        try {
            assertFalse(AuthManager.isSatelliteEnabled());
            LocationReporter alerts = (LocationReporter) field(MapScreen.class, screen, "alertReporter");
            alerts.targetUrl = null;
            press(Canvas.KEY_NUM2);
            assertFalse("satellite refused", screen.isAlternateView());
            assertFalse(((MapTileManager) field(MapScreen.class, screen, "mapTiles")).isAlternateView());
            // The message is string 360; the alert line takes it when the string table has it.
            String message = LocationReporter.getStringById(360);
            if (message != null && message.length() > 0) {
                assertEquals("the refusal message", message, alerts.targetUrl);
            }
        } finally {
            jad.getMainAttributes().remove(new java.util.jar.Attributes.Name("Satellite"));
        }
        assertTrue(AuthManager.isSatelliteEnabled());
    }

    @Test(timeout = 30000)
    public void anArrowKeyHeldDownKeepsPanningTheMap() throws Exception {
        MapTileManager tiles = (MapTileManager) field(MapScreen.class, screen, "mapTiles");
        int right = canvas.getKeyCode(Canvas.RIGHT);
        RunningApp.onUi(() -> {
            canvas.keyPressed(right);
            return null;
        });
        int first = tiles.getCenter().longitude;
        try {
            await("the map panning on while the key is held", 5000,
                    () -> tiles.getCenter().longitude != first);
        } finally {
            RunningApp.onUi(() -> {
                canvas.keyReleased(right);
                return null;
            });
        }
    }
}
