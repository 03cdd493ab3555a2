package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
 * Part 002's request dispatcher (TileMapController) against the map server stand-in, both in
 * this JVM: the MIDlet starts headless with its JAD's properties (ServerURL pointed at the
 * stand-in's port), so GoogleNav.run creates and starts the dispatcher as on a phone; then a
 * session request goes through it and its own reader stores the new session id in RMS.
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

        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
                "com.google.googlenav.GoogleNav"}));
        emulator.setDaemon(true);
        emulator.start();

        // GoogleNav.run creates the dispatcher; with no stored id it asks for a session first.
        long end = System.currentTimeMillis() + 15000;
        while (storedSessionId() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("GoogleNav.run created no dispatcher", TileMapController.getInstance());
        assertNotNull("the startup session request got no reply", storedSessionId());
    }

    @AfterClass
    public static void stop() {
        if (TileMapController.getInstance() != null) {
            TileMapController.getInstance().stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The session id the dispatcher's reader keeps in RMS "SessionID", or null. */
    private static Long storedSessionId() throws Exception {
        AppConfig config = AppConfig.getInstance();
        Storage storage = config == null ? null : config.getStorage();
        byte[] bytes = storage == null ? null : storage.read("SessionID");
        if (bytes == null || bytes.length != 8) {
            return null;
        }
        return Long.valueOf(new DataInputStream(new ByteArrayInputStream(bytes)).readLong());
    }

    @Test
    public void sessionRequestGoesOutAndItsReaderStoresTheNewId() throws Exception {
        Long first = storedSessionId();
        TileMapController dispatcher = TileMapController.getInstance();
        // As the dispatcher's constructor does when it has no session: it queues itself (type 15).
        dispatcher.addListener(dispatcher);

        // It is not urgent: its channel sends it with the next batch, at the latest after 5 s.
        long end = System.currentTimeMillis() + 15000;
        Long next = storedSessionId();
        while (first.equals(next) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            next = storedSessionId();
        }
        assertTrue("no new session id was read from the reply", !first.equals(next));
        // The stand-in hands out increasing ids.
        assertTrue("session id " + next + " after " + first, next.longValue() > first.longValue());
    }
}
