package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Part 003's request dispatcher against the map server stand-in, both in this JVM: the MIDlet
 * starts headless with its JAD's properties (ServerURL pointed at the stand-in's port), so
 * GoogleNav.run creates, starts and prepares the dispatcher as on a phone; then a search goes
 * through it and its own reader takes the reply.
 */
public class DispatcherTest {

    private static int port;
    private static HttpServer server;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = standin.MapServer.start(port);

        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GoogleNav.jad")),
                StandardCharsets.UTF_8).replaceAll("(?m)^ServerURL:.*$",
                "ServerURL: http://127.0.0.1:" + port + "/");
        final File jadFile = File.createTempFile("GoogleNav", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));

        // Another test of this JVM may have started the MIDlet already: wait for a new dispatcher.
        final AppState before = AppState.getCurrent();
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
                "com.google.googlenav.GoogleNav"}));
        emulator.setDaemon(true);
        emulator.start();

        // GoogleNav.run creates the dispatcher, then the UiHelper searches are measured with.
        long end = System.currentTimeMillis() + 10000;
        while ((AppState.getCurrent() == before || !hasUiHelper())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("GoogleNav.run created no dispatcher", AppState.getCurrent() != before);
        assertTrue("GoogleNav.run set no UiHelper", hasUiHelper());
    }

    private static boolean hasUiHelper() {
        try {
            return UiHelper.getInstance() != null;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stop() {
        if (AppState.getCurrent() != null) {
            AppState.getCurrent().finish();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** A search as Controller.sendRequest builds it, for the view around a point. */
    private static UiHelper search(String query, Coordinate centre) {
        return new UiHelper(query, new Codec(centre, 15), 3000, 2000, 0, 0);
    }

    /** Waits until the search's reader has taken a reply (it sets at least one place). */
    private static Place awaitFirstPlace(UiHelper search, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (search.getItem(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (Place) search.getItem(0);
    }

    @Test
    public void searchGoesOutAndItsReaderTakesThePlace() throws Exception {
        Coordinate centre = new Coordinate(51500000, -120000);
        UiHelper search = search("coffee", centre);
        AppState.getCurrent().dispatchRequest(search);

        Place place = awaitFirstPlace(search, 5000);
        assertNotNull("no place read from the reply", place);
        assertEquals("coffee", place.getTitle());
        assertEquals(centre.latitude, place.getLocation().latitude);
        assertEquals(centre.longitude, place.getLocation().longitude);
        assertTrue("no session id from the handshake", AppState.getCurrent().getSessionId() != -1);
    }

    /** A search the server refuses: its payload is not the framed message the server reads. */
    private static final class RefusedSearch implements Storable {
        volatile boolean written;
        volatile boolean read;

        public void writeTo(DataOutput out) {
            written = true;
        }

        public boolean readFrom(DataInput in) {
            read = true;
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isActive() {
            return true;
        }

        public int getKind() {
            return 30;
        }
    }

    @Test
    public void aRefusedBatchIsDroppedAndTheNextRequestIsAnswered() throws Exception {
        RefusedSearch refused = new RefusedSearch();
        AppState.getCurrent().dispatchRequest(refused);
        long end = System.currentTimeMillis() + 5000;
        while (!refused.written && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the refused request was not sent", refused.written);

        // The worker sends one batch at a time: once this later search is answered, the refused
        // batch (HTTP 400) is over.
        UiHelper next = search("tea", new Coordinate(48850000, 2350000));
        AppState.getCurrent().dispatchRequest(next);
        Place place = awaitFirstPlace(next, 5000);
        assertNotNull("the dispatcher stopped after the refused batch", place);
        assertEquals("tea", place.getTitle());
        assertTrue("a refused batch's request was handed a reply", !refused.read);
    }
}
