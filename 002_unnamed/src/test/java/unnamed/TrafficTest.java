package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.count;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traffic in part 002 as a user turns it on: the MIDlet starts headless against the map server
 * stand-in, the terms are accepted, key 1 (the JAD's AltZoomInKey) zooms in, key 7 turns traffic
 * on. The drawer asks the stand-in for the traffic tiles and draws their roads over the map tiles
 * in the colours of their speeds, seen by painting the canvas into an image.
 */
public class TrafficTest {

    /** The speed colours of the drawer: slow, middle (and its edge), fast. */
    private static final int[] TRAFFIC_COLOURS = {0x990000, 0xffe400, 0xffba00, 0x00bc00};

    private static Engine engine;
    private static TileMapController tiles;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        engine = RunningApp.engine;
        tiles = (TileMapController) field(engine, "tiles");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int trafficPixels() throws Exception {
        int n = 0;
        for (int colour : TRAFFIC_COLOURS) {
            n += count(colour);
        }
        return n;
    }

    private static void zoomTo(int level, boolean in) throws Exception {
        for (int i = 0; i < 20 && (in ? tiles.zoom().level < level : tiles.zoom().level > level); i++) {
            press(in ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3);
        }
    }

    private static void trafficOff() throws Exception {
        if (engine.isTrafficOn()) {
            press(Canvas.KEY_NUM7);
        }
        assertFalse(engine.isTrafficOn());
    }

    @Test
    public void key7DrawsTheTrafficOfTheTrafficTilesOverTheMap() throws Exception {
        reachTheMap();
        trafficOff();
        zoomTo(12, true);
        assertTrue("zoomed in to " + tiles.zoom().level, tiles.zoom().level >= 12);
        await("map tiles", 5000, () -> count(0xf2efe9) > 1000);
        assertEquals("no traffic drawn while it is off", 0, trafficPixels());

        press(Canvas.KEY_NUM7);
        assertTrue("key 7 turns traffic on", engine.isTrafficOn());
        await("traffic lines over the map", 5000, () -> trafficPixels() > 100);

        // The cache keeps what the stand-in sent for the tile in the view's middle: its one road
        // of four segments, at x 0, 32, 64, 96 and y 64 with heading 90.
        SyncSession cache = (SyncSession) field(engine, "refreshSession");
        TileKey middle = new TileKey((byte) 4, tiles.currentCenter(), tiles.zoom());
        CaptchaLoader traffic = (CaptchaLoader) cache.getValueFor(middle);
        assertTrue("traffic of the middle tile kept", traffic != null && traffic.hasSlots());
        assertEquals(1, traffic.slots.length);
        assertEquals(4, traffic.slots[0].length);
        assertEquals(64, traffic.slots[0][2].column);
        assertEquals(64, traffic.slots[0][2].level);
        assertEquals(90, traffic.slots[0][2].row);
        int speed = Math.abs(middle.tileX * 31 + middle.tileY * 17 + 2 * 13) % 70;
        assertEquals("the segment's speed", speed, traffic.slots[0][2].index);

        // Off again: the tiles are drawn without it.
        press(Canvas.KEY_NUM7);
        assertFalse(engine.isTrafficOn());
        await("traffic gone", 5000, () -> trafficPixels() == 0);
    }

    @Test
    public void noTrafficBelowZoom9AndABadTrafficRecordIsRefused() throws Exception {
        reachTheMap();
        trafficOff();
        zoomTo(7, false);
        assertTrue("zoomed out to " + tiles.zoom().level, tiles.zoom().level < 9);
        press(Canvas.KEY_NUM7);
        assertTrue(engine.isTrafficOn());
        AppConfig notifier = (AppConfig) field(engine, "notifier");
        assertEquals("the zoom-in message", AppConfig.getString(311), notifier.getMessage());
        Thread.sleep(1000);
        assertEquals("no traffic drawn below zoom 9", 0, trafficPixels());
        SyncSession cache = (SyncSession) field(engine, "refreshSession");
        TileKey middle = new TileKey((byte) 4, tiles.currentCenter(), tiles.zoom());
        assertNull("no traffic asked below zoom 9", cache.getValueFor(middle));
        press(Canvas.KEY_NUM7);

        // Replies with a wrong magic and with a heading past 360 are refused, and nothing is kept.
        TileKey key = new TileKey((byte) 4, 1200, 1500, ZoomLevel.of(12));
        for (byte[] data : new byte[][] {record("TRAX", 90), record("TRAF", 400)}) {
            CaptchaLoader entry = new CaptchaLoader(key);
            ItemGroup request = new ItemGroup(cache);
            request.addChild(entry);
            try {
                request.read(new DataInputStream(new java.io.ByteArrayInputStream(reply(key, data))));
                throw new AssertionError("a bad traffic record was read");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(
                        data[3] == 'X' ? "Bad traffic header @ 3" : "Azi wrong: 400"));
            }
            assertFalse("no traffic read", entry.hasSlots());
            assertNull("nothing kept", cache.getValueFor(key));
        }
    }

    /** Traffic data of one road with one segment. */
    private static byte[] record(String magic, int heading) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        out.writeShort(1);
        out.writeUTF("road");
        out.writeUTF("");
        out.writeBoolean(true);
        out.writeShort(1);
        out.writeShort(10);
        out.writeShort(20);
        out.writeShort(heading);
        out.writeByte(30);
        return bytes.toByteArray();
    }

    /** The type-26 reply element with the one tile's data. */
    private static byte[] reply(TileKey key, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(key.layer);
        out.writeInt(key.tileX);
        out.writeInt(key.tileY);
        out.writeByte(key.zoom.level);
        out.writeShort(data.length);
        out.write(data);
        return bytes.toByteArray();
    }
}
