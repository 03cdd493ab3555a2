package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.microemu.app.Headless;

/**
 * The MIDlet as the tests of part 003 run it: the map server stand-in on a free port, a copy of
 * the JAD with ServerURL pointed at it, the emulator started headless in a daemon thread, and the
 * first-run pages passed as a user passes them. Each test class runs in its own JVM, so there is
 * one running app per JVM, held in the static fields here; with the helpers the tests drive it by.
 */
final class RunningApp {

    static HttpServer server;
    static int port;
    /** Emulator options a test class adds before start (e.g. "--impl" and a JSR-75 file system). */
    static String[] extraArgs = new String[0];
    static MainCanvas canvas;
    static Controller controller;
    static Display display;
    /** When set before the start, every request body the stand-in gets is kept in requests. */
    static boolean recordRequests;
    static final java.util.List<byte[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private RunningApp() {
    }

    /**
     * Starts the stand-in and the MIDlet, waits for the map canvas, accepts the terms and, when
     * closeWhatsNew, closes the what's-new page that follows them with back.
     */
    static void start(boolean closeWhatsNew) throws Exception {
        LocationReporter before = LocationReporter.getInstance();
        startServerAndMidlet();
        awaitMap(before);
        acceptTerms();
        if (closeWhatsNew) {
            closeWhatsNew();
        }
    }

    /** Starts the stand-in on a free port and the MIDlet against it, without waiting for it. */
    static void startServerAndMidlet() throws Exception {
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
                "ServerURL: http://127.0.0.1:" + port + "/").replaceAll("(?m)^LoginURL:.*$",
                "LoginURL: http://127.0.0.1:" + port + "/login").replaceAll("(?m)^CaptchaURL:.*$",
                "CaptchaURL: http://127.0.0.1:" + port + "/accounts/Captcha?ctoken=");
        final File jadFile = File.createTempFile("GoogleNav", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms",
                "memory", "--appclassloader", "system", "--propertiesjad", jadFile.getPath()));
        args.addAll(java.util.Arrays.asList(extraArgs));
        args.add("com.google.googlenav.GoogleNav");
        Thread emulator = new Thread(() -> Headless.main(args.toArray(new String[0])));
        emulator.setDaemon(true);
        emulator.start();
    }

    /** Waits for this start's map canvas (not one of before's MIDlet) and its ready controller. */
    private static void awaitMap(LocationReporter before) throws Exception {
        await("the map canvas", 10000, () -> {
            LocationReporter reporter = LocationReporter.getInstance();
            MIDlet midlet = reporter == null || reporter == before ? null : reporter.getMidlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof MainCanvas) {
                Controller found = controllerOf((MainCanvas) current);
                if (found != null && found.stateController != null && found.isReady()) {
                    display = Display.getDisplay(midlet);
                    canvas = (MainCanvas) current;
                    controller = found;
                }
            }
            return controller != null;
        });
    }

    /**
     * First run: the terms page; down to its accept item once it has loaded, then select (the
     * controller's key codes 2 and 7).
     */
    private static void acceptTerms() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (onUi(() -> controller.stateController.currentScreen) instanceof HelpController
                && System.currentTimeMillis() < end) {
            onUi(() -> {
                HelpController help = (HelpController) controller.stateController.currentScreen;
                Object accept = field(help, "acceptItem");
                ScrollPane page = (ScrollPane) field(help, "currentPage");
                boolean onAccept = accept != null && page != null
                        && FormScreen.getSelectedItem(page) == accept;
                controller.handleKey(KeyPress.ofKeyCode(onAccept ? 7 : 2));
                return null;
            });
            Thread.sleep(30);
        }
        assertTrue("the terms were not accepted", onUi(() -> Controller.isTermsAccepted()));
    }

    /** Then the what's-new page: back closes it and leaves the map. */
    private static void closeWhatsNew() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (currentScreen() != null && System.currentTimeMillis() < end) {
            handleKey(8);
        }
        assertEquals("a first-run screen stayed", null, currentScreen());
    }

    /** Ends the MIDlet's dispatcher and stops the stand-in. */
    static void stop() {
        if (AppState.getCurrent() != null) {
            AppState.getCurrent().finish();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs on the UI thread, as key presses and paints do, and returns what the call returned. */
    static <T> T onUi(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                result.set(call.call());
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the UI thread did not run the call", done.await(5, TimeUnit.SECONDS));
        Throwable t = failure.get();
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return result.get();
    }

    /** The screen over the map, or null on the map itself. */
    static Screen currentScreen() throws Exception {
        return onUi(() -> controller.stateController.currentScreen);
    }

    /** Presses and lets go the key on the map canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            return null;
        });
    }

    /** Presses the key on the map canvas, without letting it go. */
    static void keyPressed(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            return null;
        });
    }

    /** Hands the controller the key press of the key code (5 menu, 7 select, 8 back, ...). */
    /** Menu (key 5), down (key 2) to the friends row; select (7). */
    static void pickFriendsRow() throws Exception {
        handleKey(5);
        ListMenu menu = (ListMenu) field(field(controller, "itemListMenu"), "menu");
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> menu.getSelectedItem()) != ItemListMenu.COMMAND_SIGN_IN
                && onUi(() -> menu.getSelectedItem()) != ItemListMenu.COMMAND_SIGN_IN_ALT) {
            assertTrue("no friends row in the menu", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
    }

    /** Moves the focus down (key 2) until it is on the item, and selects it (7). */
    static void select(Object item, Callable<Object> focus) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (onUi(focus) != item) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
    }

    /** The friends list panel. */
    static LocationHistoryPanel panel() throws Exception {
        return (LocationHistoryPanel) field(field(controller, "navigation"), "historyPanel");
    }

    static void handleKey(int keyCode) throws Exception {
        onUi(() -> {
            controller.handleKey(KeyPress.ofKeyCode(keyCode));
            return null;
        });
    }

    /** Hands the controller the key release of the key code. */
    static void handleKeyRelease(int keyCode) throws Exception {
        onUi(() -> {
            controller.handleKeyRelease(KeyPress.ofKeyCode(keyCode));
            return null;
        });
    }

    /** The key code of the fire (select) key on the map canvas. */
    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** Presses down until the scroll pane has the row on top; fails if ten presses do not reach it. */
    static void scrollTo(Callable<Object> pane, Callable<Object> row) throws Exception {
        for (int i = 0; i < 10
                && onUi(() -> ((ScrollPane) pane.call()).asTopLevel() != row.call()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        assertTrue("row not reached", onUi(() -> ((ScrollPane) pane.call()).asTopLevel() == row.call()));
    }

    /** The great-circle distance between the two points, in metres. */
    static int metres(Coordinate a, Coordinate b) {
        double lat1 = Math.toRadians(a.latitude / 1e6);
        double lat2 = Math.toRadians(b.latitude / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((b.longitude - a.longitude) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    static Controller controllerOf(MainCanvas canvas) throws Exception {
        return (Controller) field(MainCanvas.class, canvas, "controller");
    }

    /** The field of the owner's own class. */
    static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    /** The field as the type declares it. */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Checks every 50 ms until the check holds; fails after millis. */
    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Paints the map canvas into an image. */
    static Image paint() throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        return image;
    }

    /** Paints the map canvas and counts the pixels of the colour (RGB). */
    static int count(int rgb) throws Exception {
        Image image = paint();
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
     * The callout the map canvas paints: the bounds of its fill {x, y, width, height} and the
     * count of other pixels (its text) inside them; null when no callout is painted.
     */
    static int[] callout() throws Exception {
        Image image = paint();
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        int fill = MapScreen.outlineColors[OutlinedText.LAST_OUTLINE_INDEX] & 0xffffff;
        int x0 = w, y0 = h, x1 = -1, y1 = -1, text = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == fill) {
                x0 = Math.min(x0, i % w);
                x1 = Math.max(x1, i % w);
                y0 = Math.min(y0, i / w);
                y1 = Math.max(y1, i / w);
            }
        }
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                text += (pixels[y * w + x] & 0xffffff) == fill ? 0 : 1;
            }
        }
        return x1 < 0 ? null : new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1, text};
    }

    /** Waits for the text box a form opened, types into it and confirms it with OK. */
    static void typeIntoTextBox(String text) throws Exception {
        typeIntoTextBox(text, Command.OK);
    }

    /** As typeIntoTextBox, but leaves the box by its command of the type (Command.CANCEL). */
    static void typeIntoTextBox(String text, int commandType) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        Displayable box = null;
        while (System.currentTimeMillis() < end) {
            box = display.getCurrent();
            if (box instanceof TextBox) {
                break;
            }
            Thread.sleep(20);
        }
        assertTrue("no text box opened: " + box, box instanceof TextBox);
        TextBox textBox = (TextBox) box;
        textBox.setString(text);
        // The field ignores commands in the first second after it opened.
        Thread.sleep(1100);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Command ok = null;
        for (Object command : (Vector<?>) commands.invoke(textBox)) {
            if (((Command) command).getCommandType() == commandType) {
                ok = (Command) command;
            }
        }
        assertTrue("the text box has no such command", ok != null);
        final Command okCommand = ok;
        final CommandListener commandListener = (CommandListener) listener.invoke(textBox);
        onUi(() -> {
            commandListener.commandAction(okCommand, textBox);
            return null;
        });
    }

    /** The payloads of the requests of the type the MIDlet posted so far, in order. */
    static java.util.List<byte[]> posted(int type) throws Exception {
        java.util.List<byte[]> found = new java.util.ArrayList<>();
        for (byte[] body : requests) {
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

    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Signs the user in at the stand-in's sign-in service (another session); its token. */
    static String token(String user, String password) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + port + "/login").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("user=" + user + "&password=" + password)
                .getBytes(StandardCharsets.UTF_8));
        String reply = new String(readAll(http.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(reply, reply.startsWith("Auth="));
        return reply.substring(5).trim();
    }

    /**
     * Searches the query as a user does (menu, its search item, the text box), then opens the
     * place's page: '#' for the list, select its result. The results view, showing the page.
     */
    static SearchResultsView openPlacePage(String query) throws Exception {
        SearchResultsView results = controller.navigation.searchView;
        Object before = onUi(() -> results.getModel());
        handleKey(5);
        handleKey(7);
        handleKey(7);
        typeIntoTextBox(query);
        await("the result of " + query, 10000, () -> onUi(() -> results.getModel() != before
                && results.getModel().getWidth() > 0));
        showPlacePage(results);
        return results;
    }

    /** From the map with a result: '#' for the list, then select opens the place's page. */
    static void showPlacePage(SearchResultsView results) throws Exception {
        onUi(() -> {
            controller.handleKey(new KeyPress(35, 35, 13, false));
            return null;
        });
        handleKey(7);
        await("the place's page", 5000, () -> onUi(() -> results.getModel().getFlags() == 2
                && results.currentText instanceof TabbedPanel));
    }

    /**
     * Moves the focus on the place's page up or down onto the item and, once the page has
     * scrolled it into view, selects it.
     */
    static void selectOnPage(SearchResultsView page, Callable<Object> item) throws Exception {
        await("the item on the page", 5000, () -> onUi(() -> {
            ScrollPane pane = (ScrollPane) page.currentText.getContent();
            int at = pane.indexOfChild(pane.asTopLevel());
            int to = pane.indexOfChild((Widget) item.call());
            if (at != to) {
                controller.handleKey(KeyPress.ofKeyCode(at < to ? 2 : 1));
            }
            return at == to && ((Widget) item.call()).isInteractable();
        }));
        handleKey(7);
    }

    /** The item of the place's page the field of PlaceInfoItem holds. */
    static Callable<Object> pageItem(SearchResultsView page, String name) {
        return () -> field(PlaceInfoItem.class, page, name);
    }

    /**
     * Select (7) on the map opens the map point's menu; waits until both its lookups (street view
     * and what's here) have answered and the menu is built with their items (the stand-in has a
     * panorama everywhere, so with the street view item).
     */
    static SelectionScreen openMapPointMenu() throws Exception {
        handleKey(7);
        assertTrue("no map point menu: " + currentScreen(), currentScreen() instanceof SelectionScreen);
        SelectionScreen menu = (SelectionScreen) currentScreen();
        await("the map point's lookups", 5000, () -> onUi(() -> !(Boolean) field(menu, "requesting")
                && !(Boolean) field(menu, "fetching")
                && menu.scrollPane.indexOfChild((Widget) field(menu, "item7")) >= 0));
        return menu;
    }

    /**
     * Down (2) to the map point menu's item (its field: item1, item2, ...) and select (7), once the
     * menu has eased its scroll to the item (a select goes to the focused item only in view).
     */
    static void chooseMapPointItem(SelectionScreen menu, String item) throws Exception {
        Widget widget = (Widget) field(menu, item);
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> menu.scrollPane.getActiveChild()) != widget) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            handleKey(2);
        }
        await(item + " in view", 3000, () -> onUi(() -> widget.isInteractable()));
        handleKey(7);
    }

    /** Counts the pixels of the colour (RGB) on the emulator's display as the MIDlet last drew it. */
    static int shown(int rgb) throws Exception {
        int[] pixels = onUi(() -> ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage()).getData();
        int n = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }
}
