package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.BindException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starts the MIDlet in the headless emulator against the map server stand-in. */
public class StartupTest {

  private static HttpServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    try {
      server = standin.MapServer.start(8765);
    } catch (BindException alreadyRunning) {
      // another stand-in already serves 8765; the MIDlet talks to that one
      server = null;
    }
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void startsAndShowsTheMapCanvas() throws Exception {
    System.setProperty("java.awt.headless", "true");
    String jad = new File("src/main/resources/GoogleNav.jad").getAbsolutePath();
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--propertiesjad", jad, "com.google.googlenav.GoogleNav"});

    Displayable current = null;
    long deadline = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < deadline) {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
      if (current instanceof MenuCanvas) {
        break;
      }
      Thread.sleep(100);
    }
    assertTrue("current screen: " + current, current instanceof MenuCanvas);

    // Startup made the one request dispatcher; a second one is refused.
    try {
      TileMapController.create("http://127.0.0.1:8765/", "test", "", "1.0.0");
      fail("a second dispatcher was created");
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().indexOf("multiple") >= 0);
    }
  }
}
