package unnamed;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Part 002 running for a test class: the map server stand-in on a free port, the MIDlet started
 * headless with the JAD pointing at it; reachTheMap accepts the first-start terms and closes the
 * page after them, as the user does. One running app per JVM.
 */
final class RunningApp {

    static HttpServer server;
    static MenuCanvas canvas;
    static Engine engine;
    static int port;
    /** Emulator options a test class adds before start (e.g. "--impl" and a JSR-75 file system). */
    static String[] extraArgs = new String[0];
    /** JAD lines a test class adds before start (e.g. "PlatformID: LG-x\n"). */
    static String jadExtra = "";
    /** When set before the start, every request body the stand-in gets is kept in requests. */
    static boolean recordRequests;
    static final java.util.List<byte[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = standin.MapServer.start(port);
        if (recordRequests) {
            standin.MapServer mapServer = new standin.MapServer();
            server.removeContext("/");
            server.createContext("/", exchange -> {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                byte[] body = bytes.toByteArray();
                requests.add(body);
                exchange.setStreams(new java.io.ByteArrayInputStream(body), null);
                mapServer.handle(exchange);
            });
        }
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GoogleNav.jad")),
                StandardCharsets.UTF_8).replaceAll("(?m)^ServerURL:.*$",
                "ServerURL: http://127.0.0.1:" + port + "/").replaceAll("(?m)^CaptchaURL:.*$",
                "CaptchaURL: http://127.0.0.1:" + port + "/accounts/Captcha?ctoken=") + jadExtra;
        File jadFile = File.createTempFile("GoogleNav", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms",
                "memory", "--appclassloader", "system", "--propertiesjad", jadFile.getPath()));
        args.addAll(java.util.Arrays.asList(extraArgs));
        args.add("com.google.googlenav.GoogleNav");
        Thread emulator = new Thread(() -> Headless.main(args.toArray(new String[0])));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 10000;
        while (engine == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof MenuCanvas) {
                canvas = (MenuCanvas) current;
                engine = (Engine) field(canvas, "screen");
            }
            Thread.sleep(50);
        }
        assertTrue("no map canvas", engine != null);
    }

    static <T> T onUi(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        canvas.runLater(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the UI thread did not run the call", done.await(5, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            return null;
        });
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * The native command shown for the spec, or null when the canvas does not offer it. Read on
     * the UI thread, whose tick changes the soft keys (the command list) as screens open and close.
     */
    static javax.microedition.lcdui.Command commandFor(MenuCommand spec) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return onUi(() -> {
            for (Object c : (java.util.Vector<?>) m.invoke(canvas)) {
                if (spec.equals(MenuCanvas.findSpec((javax.microedition.lcdui.Command) c))) {
                    return (javax.microedition.lcdui.Command) c;
                }
            }
            return null;
        });
    }

    /** Picks the command from the canvas's native menu, as the user does. */
    static void choose(MenuCommand spec) throws Exception {
        javax.microedition.lcdui.Command command = commandFor(spec);
        assertTrue("the canvas offers no command " + spec.label, command != null);
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        javax.microedition.lcdui.CommandListener listener =
                (javax.microedition.lcdui.CommandListener) m.invoke(canvas);
        onUi(() -> {
            listener.commandAction(command, canvas);
            return null;
        });
    }

    static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The right soft key accepts the terms; back leaves the what's-new page: the map shows. */
    static void reachTheMap() throws Exception {
        await("the terms page", 10000, () -> engine.currentTask() instanceof MainTask
                || Engine.termsAccepted());
        long end = System.currentTimeMillis() + 10000;
        while (engine.currentTask() != null || !Engine.termsAccepted()) {
            assertTrue("still on " + engine.currentTask(), System.currentTimeMillis() < end);
            if (engine.currentTask() instanceof MainTask) {
                if (commandFor(ServiceTable.CONFIRM) != null) {
                    choose(ServiceTable.CONFIRM);
                }
            } else {
                onUi(() -> {
                    engine.onKeyEvent(KeyPress.ofCode(8));
                    return null;
                });
            }
            Thread.sleep(100);
        }
        assertTrue("terms accepted", Engine.termsAccepted());
    }

    /** Paints the map canvas and counts the pixels of the colour (RGB). */
    static int count(int rgb) throws Exception {
        javax.microedition.lcdui.Image image =
                javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when the canvas shows the panel on top: painted again over it, it changes nothing (the
     * message bar, drawn over all, is put away first).
     */
    static boolean shows(Widget panel) throws Exception {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        javax.microedition.lcdui.Image shown = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Image over = javax.microedition.lcdui.Image.createImage(w, h);
        onUi(() -> {
            ((AppConfig) field(engine, "notifier")).clearMessage();
            canvas.paint(shown.getGraphics());
            over.getGraphics().drawImage(shown, 0, 0, 0);
            panel.paint(new Painter(over.getGraphics()), 0, 0);
            return null;
        });
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        shown.getRGB(a, 0, w, 0, 0, w, h);
        over.getRGB(b, 0, w, 0, 0, w, h);
        return java.util.Arrays.equals(a, b);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A key as the canvas hands it to the engine (KeyPress code: 1 up, 2 down, 3 left, 4 right, 8 back). */
    static void key(int code) throws Exception {
        onUi(() -> {
            engine.onKeyEvent(KeyPress.ofCode(code));
            return null;
        });
    }

    /** '#', as the phone's key and the touch button send it. */
    static void pressHash() throws Exception {
        onUi(() -> {
            engine.onKeyEvent(new KeyPress(35, 35, 13, false));
            return null;
        });
    }

    static void link(String url) throws Exception {
        onUi(() -> {
            engine.openLink(url);
            return null;
        });
    }

    static SearchResultsPanel results() throws Exception {
        return ((MapCanvas) field(engine, "mapCanvas")).resultsList;
    }

    static PageFactory page() throws Exception {
        return (PageFactory) field(results(), "state");
    }

    static Displayable shown() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the text box, types the text and presses its OK command. */
    static void type(String text) throws Exception {
        await("a text box", 3000, () -> shown() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) shown();
        box.setString(text);
        // The field ignores commands in the first second after it opened.
        Thread.sleep(1100);
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object command : (java.util.Vector<?>) commands.invoke(box)) {
            javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) command;
            if (ok.getCommandType() == javax.microedition.lcdui.Command.OK) {
                // Pressed on the UI thread, as the user does: the command closes the screen.
                onUi(() -> {
                    ((javax.microedition.lcdui.CommandListener) listener.invoke(box)).commandAction(ok, box);
                    return null;
                });
                await("back on the map canvas", 3000, () -> shown() == canvas);
                return;
            }
        }
        throw new AssertionError("the text box has no OK command");
    }

    /** The payloads of the requests of the type the MIDlet posted so far, in order. */
    static java.util.List<byte[]> posted(int type) throws Exception {
        java.util.List<byte[]> found = new java.util.ArrayList<>();
        for (byte[] body : RunningApp.requests) {
            java.io.DataInputStream in =
                    new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
            in.readShort();
            in.readLong();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            while (in.available() > 0) {
                int t = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (t == type) {
                    found.add(payload);
                }
            }
        }
        return found;
    }

    /** The requests of the type sent so far, in order, each as its message (after its length). */
    static java.util.List<DataRecord> sent(int type) throws Exception {
        java.util.List<DataRecord> found = new java.util.ArrayList<>();
        for (byte[] payload : posted(type)) {
            DataRecord record = new DataRecord(null);
            record.parse(java.util.Arrays.copyOfRange(payload, 4, payload.length));
            found.add(record);
        }
        return found;
    }
}
