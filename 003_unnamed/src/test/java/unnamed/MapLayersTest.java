package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map layers as a user switches them: the MIDlet starts headless against the map server stand-in,
 * the terms are accepted with the soft key, then keys 2 and 7 go to the map canvas. The canvas is
 * painted into an image to see the satellite tiles and the traffic the server sent.
 */
public class MapLayersTest {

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

    private static byte[] trafficRecord() {
        return LocationReporter.getInstance().getStorage().readFile("TRAFFIC_ON");
    }

    private static boolean menuHas(ItemListMenu menu, Tag tag) throws Exception {
        Field field = ItemListMenu.class.getDeclaredField("items");
        field.setAccessible(true);
        return ((Vector) field.get(menu)).contains(tag);
    }

    /** The stand-in's satellite ground colour and the three traffic speed colours. */
    private static final int SATELLITE_GROUND = 0x4a5d3a;
    private static final int[] TRAFFIC = {0xdd0000, 0xffcc00, 0x00aa00};

    private static int trafficPixels() throws Exception {
        int n = 0;
        for (int rgb : TRAFFIC) {
            n += count(rgb);
        }
        return n;
    }

    @Test
    public void keysSwitchSatelliteAndTrafficWhichTurnsOffWhenIdle() throws Exception {
        FixedVector.getConfig().setFlags(0);
        assertTrue("layer item offered where satellite is on",
                menuHas((ItemListMenu) field(controller, "itemListMenu"),
                        ItemListMenu.itemLayerFirst));
        if (controller.isLayerVisible()) {
            press(Canvas.KEY_NUM2);
        }
        assertFalse(controller.isLayerVisible());

        press(Canvas.KEY_NUM2);
        assertTrue("key 2 shows satellite", controller.isLayerVisible());
        await("satellite tiles from the server", 5000, () -> count(SATELLITE_GROUND) > 1000);

        if (controller.isTrafficVisible()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", controller.isTrafficVisible());
        assertArrayEquals(new byte[] {1}, trafficRecord());
        await("traffic drawn from the traffic tiles", 5000, () -> trafficPixels() > 20);
        // The traffic reply itself has the map drawn again: the lines show without another key.
        await("traffic on the display", 5000, () -> {
            int n = 0;
            for (int rgb : TRAFFIC) {
                n += shown(rgb);
            }
            return n > 20;
        });

        // 45 idle minutes: the next paint turns traffic off and stores that.
        controller.lastActivityTime = System.currentTimeMillis() - 45L * 60 * 1000 - 1000;
        assertTrue(trafficPixels() == 0);
        assertFalse("traffic off after 45 idle minutes", controller.isTrafficVisible());
        assertArrayEquals(new byte[] {0}, trafficRecord());

        press(Canvas.KEY_NUM2);
        assertFalse("key 2 again shows the map", controller.isLayerVisible());
        await("map tiles back", 5000, () -> count(SATELLITE_GROUND) == 0);

        // Clear map: the search results and the traffic go off the map.
        UiHelper search = new UiHelper("coffee", new Codec(new Coordinate(51500000, -120000), 15),
                3000, 2000, 0, 0);
        AppState.getCurrent().dispatchRequest(search);
        await("a search reply", 5000, () -> search.getItem(0) != null);
        press(Canvas.KEY_NUM7);
        onUi(() -> {
            controller.showResult(search, false);
            return null;
        });
        assertTrue("results on the map", onUi(() -> controller.hasMapData()));
        onUi(() -> {
            controller.hideItem(ItemListMenu.itemRefresh);
            return null;
        });
        assertFalse("map cleared", onUi(() -> controller.hasMapData()));
        assertEquals("only the favourites stay", controller.navigation.favoritesPanel,
                onUi(() -> controller.navigation.getActivePanel()));
        assertFalse("traffic cleared", controller.isTrafficVisible());
    }

    /**
     * Tiles asked for while the server fails are asked for again: once it answers, they show
     * without another key.
     */
    @Test
    public void tilesAskedWhileTheServerFailsComeOnceItAnswers() throws Exception {
        FixedVector.getConfig().setFlags(0);
        if (controller.isLayerVisible()) {
            press(Canvas.KEY_NUM2);
        }
        onUi(() -> {
            ((java.util.Hashtable<?, ?>) field(field(controller, "appState"), "tiles")).clear();
            return null;
        });
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            press(Canvas.KEY_NUM2);
            await("the failed batch", 5000, () -> controller.isOffline());
            assertEquals("no satellite tiles while the server fails", 0, count(SATELLITE_GROUND));
        } finally {
            server.removeContext("/");
            server.createContext("/", new standin.MapServer());
        }
        await("satellite tiles once the server answers", 5000,
                () -> count(SATELLITE_GROUND) > 1000);
        press(Canvas.KEY_NUM2);
    }

    @Test
    public void satelliteIsRefusedWithItsMessageWhereTheFlagsTurnItOff() throws Exception {
        if (controller.isLayerVisible()) {
            FixedVector.getConfig().setFlags(0);
            press(Canvas.KEY_NUM2);
        }
        FixedVector.getConfig().setFlags(1L << 2);
        try {
            assertFalse("no layer item where satellite is off",
                    menuHas(new ItemListMenu(controller, canvas, true,
                            (LocationReporter) field(controller, "locationReporter")),
                            ItemListMenu.itemLayerFirst));
            press(Canvas.KEY_NUM2);
            assertFalse("satellite refused", controller.isLayerVisible());
            Display display = Display.getDisplay(LocationReporter.getInstance().getMidlet());
            await("the refusal message", 3000, () -> display.getCurrent() instanceof Alert);
            display.setCurrent(canvas);
        } finally {
            FixedVector.getConfig().setFlags(0);
        }
    }
}
