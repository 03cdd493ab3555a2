package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the emulator starts it (app properties from the part's JAD), with
 * the map server stand-in in the same JVM, and checks that it reaches its main map canvas.
 */
public class StartupTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try {
            server = standin.MapServer.start(8765);
        } catch (BindException e) {
            // A stand-in started by hand already listens there; the part talks to that one.
            server = null;
        }
        final String jad = System.getProperty("user.dir") + "/src/main/resources/GoogleNav.jad";
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", jad, "com.google.googlenav.GoogleNav"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Displayable waitForCurrent(Class expected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Displayable current = null;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                current = Display.getDisplay(midlet).getCurrent();
                if (expected.isInstance(current)) {
                    return current;
                }
            }
            Thread.sleep(100);
        }
        return current;
    }

    @Test
    public void startupReachesTheMapCanvas() throws Exception {
        Displayable current = waitForCurrent(GameCanvas.class, 8000);
        assertTrue("current displayable: " + current, current instanceof GameCanvas);
    }

    @Test
    public void aSecondDispatcherIsRefused() throws Exception {
        waitForCurrent(GameCanvas.class, 8000);
        assertTrue(MapTileManager.getInstance() != null);
        try {
            MapTileManager.create("http://127.0.0.1:8765/", "p", "1", "c");
            fail("a second request dispatcher was created");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().indexOf("multiple") >= 0);
        }
    }
}
