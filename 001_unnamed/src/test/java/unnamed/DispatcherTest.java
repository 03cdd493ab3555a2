package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The request dispatcher against the map server stand-in, in one JVM: the MIDlet is started
 * headless with ServerURL pointing at the stand-in, so GoogleNav.run creates the dispatcher
 * (MapTileManager.create) from the app property as on a phone. The session request (type 15) then
 * goes through the dispatcher's queue, framing and connection, and the test checks the session id
 * that the dispatcher's own reader (readSession) took from the reply.
 */
public class DispatcherTest {

    private static HttpServer server;
    private static String serverUrl;
    private static long serverStarted;
    private static String previousUrl;
    private static boolean startedHere;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = freePort();
        serverStarted = System.currentTimeMillis();
        server = standin.MapServer.start(port);
        serverUrl = "http://127.0.0.1:" + port + "/";
        if (MapTileManager.getInstance() == null) {
            startedHere = true;
            File jad = File.createTempFile("dispatcher", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(new File(System.getProperty("user.dir"),
                    "src/main/resources/GoogleNav.jad").toPath()), StandardCharsets.UTF_8);
            text = text.replaceAll("(?m)^ServerURL:.*$", "ServerURL: " + serverUrl);
            Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
            final String jadPath = jad.getPath();
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", jadPath, "com.google.googlenav.GoogleNav"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
        }
        waitFor("the MIDlet's startup to create the dispatcher", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return MapTileManager.getInstance() != null;
            }
        });
        final MapTileManager dispatcher = MapTileManager.getInstance();
        previousUrl = dispatcher.sessionName;
        // Started here: created from ServerURL. Started by another test of this JVM: it talks to
        // that test's server, so it is pointed at this one for the time of this test.
        dispatcher.sessionName = serverUrl;
        // The session request the dispatcher queued at startup is answered before the tests start,
        // so that no reply of it arrives during them.
        dispatcher.rootField.reset();
        waitFor("the startup's session request to be answered", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return dispatcher.triggerTime != 0L && !dispatcher.rootField.children.contains(dispatcher);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        MapTileManager dispatcher = MapTileManager.getInstance();
        if (dispatcher != null && previousUrl != null) {
            dispatcher.sessionName = previousUrl;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Queues the session request as the dispatcher's constructor does and asks the queue to send. */
    private static long requestSessionId(final MapTileManager dispatcher, long timeout) throws Exception {
        final long before = dispatcher.triggerTime;
        dispatcher.submit(dispatcher);
        dispatcher.rootField.reset();
        waitFor("a new session id", timeout, new Callable<Boolean>() {
            public Boolean call() {
                return dispatcher.triggerTime != before;
            }
        });
        return dispatcher.triggerTime;
    }

    @Test(timeout = 20000)
    public void sessionIdComesBackThroughTheDispatcher() throws Exception {
        MapTileManager dispatcher = MapTileManager.getInstance();
        if (startedHere) {
            assertEquals("GoogleNav.run took the server from ServerURL", serverUrl, previousUrl);
        }
        long before = dispatcher.triggerTime;
        long id = requestSessionId(dispatcher, 5000);
        // The stand-in numbers sessions upwards from the time it started.
        assertTrue("session id " + id + " (was " + before + ")", id > serverStarted);
        byte[] stored = LocationReporter.getInstance().getStore().read("SessionID");
        assertNotNull("the reader keeps the session id", stored);
        assertEquals(id, new DataInputStream(new ByteArrayInputStream(stored)).readLong());
        assertEquals("no back-off after a good reply", 0L, MapTileManager.getBackoffUntil(dispatcher));
    }

    @Test(timeout = 20000)
    public void failedSendKeepsTheRequestAndBacksOff() throws Exception {
        final MapTileManager dispatcher = MapTileManager.getInstance();
        long before = dispatcher.triggerTime;
        dispatcher.sessionName = "http://127.0.0.1:" + freePort() + "/";
        try {
            dispatcher.submit(dispatcher);
            dispatcher.rootField.reset();
            waitFor("the back-off after a failed send", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return MapTileManager.getBackoffUntil(dispatcher) == MapTileManager.baseBackoff;
                }
            });
            assertEquals("no reply was read", before, dispatcher.triggerTime);
        } finally {
            dispatcher.sessionName = serverUrl;
        }
        // The session request was put back: once the server is reachable it is answered.
        dispatcher.rootField.reset();
        final long failedWith = before;
        waitFor("the kept request to be answered", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return dispatcher.triggerTime != failedWith;
            }
        });
        assertTrue(dispatcher.triggerTime > serverStarted);
        waitFor("the back-off to be cleared", 2000, new Callable<Boolean>() {
            public Boolean call() {
                return MapTileManager.getBackoffUntil(dispatcher) == 0L;
            }
        });
    }
}
