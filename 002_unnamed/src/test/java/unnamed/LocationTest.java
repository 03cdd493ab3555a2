package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.canvas;
import static unnamed.RunningApp.engine;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.press;
import static unnamed.RunningApp.reachTheMap;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * My location in part 002 as a user asks for it: the MIDlet starts headless against the map
 * server stand-in on the handset its JAD names (PlatformID, an LG one), whose cell the program
 * reads from the com.lge.net.* properties, and with no GPS fix. Key 0 goes to the map canvas.
 * First no source has a fix, no cell lookup is sent and the program says so; then the handset sees
 * a cell, the cell-id source asks the server where it is, with the cell's codes, and key 0
 * centres the map there; then the JSR-179 stand-in gets a fix from the gps.*
 * properties, key 0 centres on it with the accuracy circle drawn, and the map follows the fix;
 * last the menu of the map centre sets the location there by hand, which is reported.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static AppConfig sources() throws Exception {
        return (AppConfig) field(engine, "app");
    }

    private static TileMapController map() throws Exception {
        return (TileMapController) field(engine, "tiles");
    }

    private static AppConfig messages() throws Exception {
        return (AppConfig) field(engine, "notifier");
    }

    /** Paints the map canvas and counts the bluish pixels (the see-through accuracy circle). */
    private static int bluePixels() throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (b > r + 15 && b > g + 15) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_withNoFixKeyZeroLeavesTheMapAndSaysSo() throws Exception {
        assertFalse("no source has a fix", sources().isTracking());
        assertTrue("no cell, no cell lookup", RunningApp.posted(41).isEmpty());
        assertTrue("the sources are there, waiting", sources().isMoving());
        Item before = map().currentCenter();
        messages().clearMessage();
        press(Canvas.KEY_NUM0);
        assertEquals("the map stays", before, map().currentCenter());
        assertEquals("the no-fix message", AppConfig.getString(558), messages().getMessage());
        assertEquals("no accuracy circle", 0, bluePixels());
        assertEquals("no position dot", 0, RunningApp.count(0x1E5AFF));
    }

    @Test
    public void b_keyZeroCentresOnTheCellTheServerPlaces() throws Exception {
        System.setProperty("com.lge.net.cellid", "1a2b");
        System.setProperty("com.lge.net.lac", "3c");
        System.setProperty("com.lge.net.cmcc", "234");
        System.setProperty("com.lge.net.cmnc", "15");
        CellIdLoader cell = null;
        for (CellLocationRequest source : sources().sources) {
            if (source instanceof CellIdLoader) {
                cell = (CellIdLoader) source;
            }
        }
        assertTrue("a cell-id source", cell != null);
        // The source looks at the cell every 15 s; the test wakes it until it has (it may not be
        // waiting yet when first woken). Its lookup is not urgent (isReady is false while the
        // source runs), so it goes out with the channel's next batch, up to 5 s later: a slow path.
        CellIdLoader source = cell;
        await("a cell fix", 15000, () -> {
            synchronized (source.lock) {
                source.lock.notifyAll();
            }
            return sources().isTracking();
        });
        assertEquals("cellid", ((CellLocationRequest) sources().sources[1]).getEncoding());
        // The lookup's tower: 1 location area code, 2 cell id, 3 network code, 4 country code.
        DataRecord tower = RunningApp.sent(41).get(0).getRecord(2).getRecord(4).getRecord(1)
                .getRecord(1);
        assertArrayEquals(new int[] {0x3c, 0x1a2b, 15, 234}, new int[] {tower.getInt(1),
                tower.getInt(2), tower.getInt(3), tower.getInt(4)});
        Method where = Class.forName("standin.Accounts").getDeclaredMethod("cellPoint",
                long.class, long.class, long.class, long.class);
        where.setAccessible(true);
        int[] at = (int[]) where.invoke(null, 234L, 15L, 0x3cL, 0x1a2bL);
        Item cellPoint = new Item(at[0], at[1]);
        assertEquals(cellPoint, sources().getPosition());
        assertEquals("the cell radius", 1500, sources().getAccuracy());
        press(Canvas.KEY_NUM0);
        assertEquals("centred on the cell", cellPoint, map().currentCenter());
    }

    @Test
    public void c_keyZeroCentresOnTheGpsFixAndFollowsIt() throws Exception {
        System.setProperty("gps.accuracy", "200");
        System.setProperty("gps.latitude", "51.5");
        System.setProperty("gps.longitude", "-0.12");
        Item fix = new Item(51500000, -120000);
        await("a GPS fix", 5000, () -> fix.equals(sources().getPosition()));
        assertEquals(200, sources().getAccuracy());
        // The user looks elsewhere first.
        onUi(() -> {
            engine.moveTo(new Item(48850000, 2350000), false);
            return null;
        });
        await("the map elsewhere", 3000, () -> !fix.equals(map().currentCenter()));
        press(Canvas.KEY_NUM0);
        assertEquals("centred on the fix", fix, map().currentCenter());
        await("the accuracy circle drawn", 3000, () -> bluePixels() > 1000);
        assertTrue("the position dot drawn at the centre", RunningApp.count(0x1E5AFF) > 30);
        assertTrue("the accuracy message shown", messages().getMessage() != null);

        System.setProperty("gps.latitude", "51.51");
        await("the map following the fix", 5000,
                () -> new Item(51510000, -120000).equals(map().currentCenter()));

        // Panning by hand stops the following.
        int down = canvas.getKeyCode(Canvas.DOWN);
        onUi(() -> {
            canvas.keyPressed(down);
            canvas.keyReleased(down);
            return null;
        });
        Thread.sleep(300);
        Item panned = map().currentCenter();
        System.setProperty("gps.latitude", "51.52");
        Thread.sleep(1500);
        assertEquals("no following after a pan", panned, map().currentCenter());

        // The options menu offers the same item only on phones without a touch screen; the
        // emulator's has pointer events, so its menu leaves it out, as the code says.
        assertEquals(AppConfig.isTouch(), RunningApp.commandFor(ToolBar.MY_LOCATION) == null);
    }

    @Test
    public void d_theMapCentreSetAsMyLocationByHand() throws Exception {
        AppConfig reporter = (AppConfig) field(engine, "resultHandler");
        // The menu key opens the menu of the map centre; its last line sets my location there.
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(11));
            return null;
        });
        assertTrue("the map centre's menu", engine.currentTask() instanceof ChoiceMenuScreen);
        ChoiceMenuScreen menu = (ChoiceMenuScreen) engine.currentTask();
        for (int i = 0; i < 5; i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("the last line: my location here", 6, menu.code);
        assertEquals(null, engine.currentTask());
        assertTrue("the location is set by hand", reporter.isModeManual());
        assertArrayEquals(new byte[] {0, 0, 0, 1},
                AppConfig.getInstance().getStorage().read("LOCATION_REPORTER_PRIVACY_SETTING"));
        // The report of the location set by hand goes to the server.
        byte[] manual = "manual".getBytes("UTF-8");
        await("the manual location reported", 5000, () -> {
            for (byte[] body : RunningApp.requests) {
                if (indexOf(body, manual) >= 0) {
                    return true;
                }
            }
            return false;
        });
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
