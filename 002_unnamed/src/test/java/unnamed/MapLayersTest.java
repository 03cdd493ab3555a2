package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.count;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map layers as a user switches them in part 002: the MIDlet starts headless against the map
 * server stand-in, the terms are accepted with their soft command, then keys 2 and 7 and the
 * options menu (its soft command, down, select) go to the map canvas. The canvas is painted into
 * an image to see the satellite tiles the server sent.
 */
public class MapLayersTest {

    private static MenuCanvas canvas;
    private static Engine engine;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        canvas = RunningApp.canvas;
        engine = RunningApp.engine;
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static byte[] trafficRecord() {
        return AppConfig.getInstance().getStorage().read("TRAFFIC_ON");
    }

    /** The stand-in's satellite ground colour. */
    private static final int SATELLITE_GROUND = 0x4a5d3a;

    @Test
    public void keysAndMenuSwitchSatelliteTrafficAndClearTheMap() throws Exception {
        reachTheMap();
        if (engine.isSatelliteShown()) {
            press(Canvas.KEY_NUM2);
        }
        assertFalse(engine.isSatelliteShown());
        press(Canvas.KEY_NUM2);
        assertTrue("key 2 shows satellite", engine.isSatelliteShown());
        await("satellite tiles from the server", 5000, () -> count(SATELLITE_GROUND) > 1000);

        // Traffic shows from zoom 9: the JAD's AltZoomInKey (key 1) zooms in.
        TileMapController tiles = (TileMapController) field(engine, "tiles");
        for (int i = 0; i < 20 && tiles.zoom().level < 12; i++) {
            press(Canvas.KEY_NUM1);
        }
        assertTrue("zoomed in to " + tiles.zoom().level, tiles.zoom().level >= 12);
        if (engine.isTrafficOn()) {
            press(Canvas.KEY_NUM7);
        }
        press(Canvas.KEY_NUM7);
        assertTrue("key 7 shows traffic", engine.isTrafficOn());
        assertArrayEquals(new byte[] {1}, trafficRecord());

        // 45 idle minutes: the engine's tick turns traffic off and stores that.
        Field idle = Engine.class.getDeclaredField("lastActivityTime");
        idle.setAccessible(true);
        idle.setLong(engine, System.currentTimeMillis() - 45L * 60 * 1000 - 1000);
        await("traffic off after 45 idle minutes", 3000, () -> !engine.isTrafficOn());
        assertArrayEquals(new byte[] {0}, trafficRecord());

        press(Canvas.KEY_NUM2);
        assertFalse("key 2 again shows the map", engine.isSatelliteShown());
        await("map tiles back", 5000, () -> count(SATELLITE_GROUND) == 0);

        // The options menu: its soft key opens it, down to the traffic item, select.
        choose(ServiceTable.OPTIONS);
        assertTrue("options menu open", onUi(() -> ((ToolBar) field(engine, "toolBar")).isMenuOpen()));
        pickMenuItem(ToolBar.TRAFFIC);
        assertTrue("menu item shows traffic", engine.isTrafficOn());
        assertFalse("menu closed", onUi(() -> ((ToolBar) field(engine, "toolBar")).isMenuOpen()));

        // Clear map: traffic and every layer go off the map.
        choose(ServiceTable.OPTIONS);
        pickMenuItem(ToolBar.CLEAR_MAP);
        assertFalse("traffic cleared", engine.isTrafficOn());
        assertArrayEquals(new byte[] {0}, trafficRecord());
        assertFalse("map cleared", onUi(() -> engine.hasLayers()));
    }

    @Test
    public void satelliteIsRefusedWithItsMessageWhereTheFlagsTurnItOff() throws Exception {
        reachTheMap();
        if (engine.isSatelliteShown()) {
            press(Canvas.KEY_NUM2);
        }
        EmptyTile flags = EmptyTile.getInstance();
        // The build's feature flags: test build, China mode, no satellite, no traffic.
        EmptyTile.setDefault(new EmptyTile(false, false, true, false));
        try {
            ToolBar menu = new ToolBar(engine, canvas, true, AppConfig.getInstance());
            assertFalse("no satellite item where satellite is off",
                    ((java.util.Vector<?>) field(menu, "items")).contains(ToolBar.SATELLITE));
            AppConfig notifier = (AppConfig) field(engine, "notifier");
            press(Canvas.KEY_NUM2);
            assertFalse("satellite refused", engine.isSatelliteShown());
            assertEquals("the refusal message", AppConfig.getString(360), notifier.getMessage());
            Thread.sleep(300);
            assertTrue("map tiles stay", count(SATELLITE_GROUND) == 0);
        } finally {
            EmptyTile.setDefault(flags);
        }
    }

    @Test
    public void aTapOnThePlainMapIsTaken() throws Exception {
        reachTheMap();
        // Clear map from the options menu: no layer is in front.
        choose(ServiceTable.OPTIONS);
        pickMenuItem(ToolBar.CLEAR_MAP);
        MapCanvas map = (MapCanvas) field(engine, "mapCanvas");
        assertTrue("no layer in front", onUi(() -> map.getActiveLayer() == null));
        // A tap in the middle of the plain map goes through without an error.
        onUi(() -> {
            canvas.pointerPressed(canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.pointerReleased(canvas.getWidth() / 2, canvas.getHeight() / 2);
            return null;
        });
    }

    @Test
    public void vectorPathsFillTheRowAskedAndGrowForInsertedPoints() throws Exception {
        // A 4 by 3 pixel buffer: a span of row 2 lands in row 2.
        VectorPath buffer = new VectorPath(4, 3);
        buffer.fillSpan(new Component(0xFF112233, 0, 0, 0), 255, 1, 3, 2);
        assertEquals(0xFF112233, buffer.pixels[2 * 4 + 1]);
        assertEquals(0, buffer.pixels[1]);
        // A run filling the 1024 points: one point put after its first, then one added at its end.
        VectorPath path = new VectorPath(true, true);
        path.addRuns(new int[1024], new int[1024], 1024);
        path.replaceTail(0, new int[] {7}, new int[] {7}, 1);
        path.addSegment(9, 9);
        assertEquals(1026, path.lengths[0]);
        assertEquals(7, path.pixels[1]);
        assertEquals(9, path.pixels[1025]);
    }

    @Test
    public void theMapSessionRefreshesItsCells() throws Exception {
        SyncSession session = (SyncSession) field(engine, "syncSession");
        onUi(() -> {
            session.updateCells();
            return null;
        });
    }

    /** Moves the open menu's cursor down to the item and selects it, as the keys do. */
    private static void pickMenuItem(MenuCommand item) throws Exception {
        ToolBar toolBar = (ToolBar) field(engine, "toolBar");
        ListBox popup = (ListBox) field(toolBar, "popup");
        for (int i = 0; i < popup.getItemCount() && !item.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals("menu item reached", item, popup.getSelectedItem());
        press(canvas.getKeyCode(Canvas.FIRE));
    }
}
