package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.count;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.link;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.reachTheMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Street View in part 002, as the program runs: the MIDlet starts headless against the map server
 * stand-in, the terms are accepted, then a street view link of a place goes to the engine, whose
 * street view screen asks the server for the panorama and then for its tiles, and draws them.
 */
public class StreetViewTest {

    private static Engine engine;

    /** The ground colour of the stand-in's panorama tiles. */
    private static final int GROUND = 0x4a5d3a;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        engine = RunningApp.engine;
        reachTheMap();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** Each test starts on the map: back closes what a test left open. */
    @Before
    public void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (engine.currentTask() != null && System.currentTimeMillis() < end) {
            key(8);
            Thread.sleep(50);
        }
        assertEquals("a screen stays open", null, engine.currentTask());
    }

    private static void release(int code) throws Exception {
        onUi(() -> {
            engine.onKeyReleased(KeyPress.ofCode(code));
            return null;
        });
    }

    private static void pointer(int type, int x, Offset drag) throws Exception {
        onUi(() -> {
            engine.onPointerEvent(new InputEvent(type, 0, x, 100, System.currentTimeMillis(), drag));
            return null;
        });
    }

    /** Waits until the viewer shows the panorama of that id with its picture from the tiles. */
    private static void awaitPanorama(PreviewController viewer, String id) throws Exception {
        await("panorama " + id, 5000, () -> viewer.session != null && viewer.picture != null
                && id.equals(viewer.session.getPanoramaId()) && !viewer.hasTask());
    }

    @Test
    public void aPanoramaIsShownSteppedAlongAndTurned() throws Exception {
        link("streetview_latlon:" + new Item(51500000, -120000));
        assertTrue("no street view: " + engine.currentTask(), engine.currentTask() instanceof StreetViewScreen);
        StreetViewScreen screen = (StreetViewScreen) engine.currentTask();
        PreviewController viewer = (PreviewController) field(screen, "preview");
        // The stand-in's panorama at a point has the id "sv:latitude:longitude".
        awaitPanorama(viewer, "sv:51500000:-120000");
        await("the panorama's tiles on the screen", 5000, () -> count(GROUND) > 2000);

        // Up steps along the link ahead (north, about 11 m on), down back along the one behind.
        key(1);
        awaitPanorama(viewer, "sv:51500100:-120000");
        await("the title of the panorama's point", 3000,
                () -> new Item(51500100, -120000).toString().equals(screen.title));
        key(2);
        awaitPanorama(viewer, "sv:51500000:-120000");

        // Holding right turns the view until the key is let go. Headless, the view turns a frame
        // about each millisecond, so a hold of fixed length may come round to the same heading
        // (one time in 128): the key is held until the view has turned.
        int heading = viewer.mode;
        key(4);
        long held = System.currentTimeMillis() + 3000;
        while (viewer.mode == heading && System.currentTimeMillis() < held) {
            Thread.sleep(5);
        }
        boolean turning = viewer.mode != heading;
        release(4);
        Thread.sleep(200);
        int turned = viewer.mode;
        assertTrue("the view did not turn", turning);
        Thread.sleep(300);
        assertEquals("the view kept turning", turned, viewer.mode);
        // Turned half round, up steps south; a drag of the finger turns the view too.
        viewer.mode = 32768;
        key(1);
        awaitPanorama(viewer, "sv:51499900:-120000");
        pointer(0, 150, null);
        pointer(2, 100, new Offset(50, 0));
        assertTrue("the drag did not turn the view", viewer.mode != 32768);
        pointer(1, 100, null);

        key(8);
        assertEquals("the viewer stayed", null, engine.currentTask());

        // The map point's menu (select on the map): its fifth item shows the street there.
        key(7);
        assertTrue("no map point menu: " + engine.currentTask(), engine.currentTask() instanceof ChoiceMenuScreen);
        for (int i = 0; i < 4; i++) {
            key(2);
        }
        key(7);
        await("the street view of the map centre", 3000, () -> engine.currentTask() instanceof StreetViewScreen);
        Item centre = ((TileMapController) field(engine, "tiles")).center();
        viewer = (PreviewController) field(engine.currentTask(), "preview");
        awaitPanorama(viewer, "sv:" + centre.latitude + ":" + centre.longitude);
        key(8);

        // The street view steps of a route: right goes on to the next step's panorama.
        link("streetview_directionstep:0\003"
                + new PanoramaStep("sv:51500000:-120000", new Item(51500000, -120000), "Head north").serialize()
                + "\003" + new PanoramaStep("sv:51500200:-120000", new Item(51500200, -120000), "Turn").serialize());
        viewer = (PreviewController) field(engine.currentTask(), "preview");
        awaitPanorama(viewer, "sv:51500000:-120000");
        key(4);
        awaitPanorama(viewer, "sv:51500200:-120000");
        key(8);
    }

    @Test
    public void aPanoramaTheServerDoesNotKnowClosesTheViewer() throws Exception {
        // The viewer closes itself as soon as the server has said no, which can be before the
        // test looks: the screen the link opened is taken on the UI thread, right after it.
        Object opened = onUi(() -> {
            engine.openLink("streetview_panoid:nowhere\003" + new Item(51500000, -120000));
            return engine.currentTask();
        });
        assertTrue("no street view: " + opened, opened instanceof StreetViewScreen);
        StreetViewScreen screen = (StreetViewScreen) opened;
        PreviewController viewer = (PreviewController) field(screen, "preview");
        await("the viewer closed", 5000, () -> engine.currentTask() == null);
        assertEquals("a panorama was shown", null, viewer.picture);
        assertEquals("the message for a view that could not start", AppConfig.getString(323),
                ((AppConfig) field(engine, "notifier")).getMessage());
        // A panorama link without its point opens nothing.
        link("streetview_panoid:sv:51500000:-120000");
        assertEquals(null, engine.currentTask());
    }
}
