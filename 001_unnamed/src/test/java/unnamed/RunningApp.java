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
 * The part running for a test class: the map server stand-in on a free port, the MIDlet started
 * headless with the JAD pointing at it, the first-start terms accepted and the page after them
 * closed, so the map canvas is current. One running app per JVM.
 */
final class RunningApp {

    static HttpServer server;
    static int port;
    /** When set before start, every request body the stand-in gets is kept in requests. */
    static boolean recordRequests;
    static final java.util.List<byte[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** App property lines added to the JAD before start. */
    static String jadExtra = "";
    static GameCanvas canvas;
    static MapScreen screen;
    /** Emulator options a test class adds before start (e.g. "--impl" and a JSR-75 file system). */
    static String[] extraArgs = new String[0];

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = standin.MapServer.start(port);
        if (recordRequests) {
            record();
        }
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/GoogleNav.jad")),
                StandardCharsets.UTF_8).replaceAll("(?m)^ServerURL:.*$",
                "ServerURL: http://127.0.0.1:" + port + "/").replaceAll("(?m)^LoginURL:.*$",
                "LoginURL: http://127.0.0.1:" + port + "/login").replaceAll("(?m)^CaptchaURL:.*$",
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

        await("the map canvas", 10000, () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameCanvas) {
                canvas = (GameCanvas) current;
                screen = (MapScreen) field(GameCanvas.class, canvas, "screen");
            }
            return screen != null;
        });
        // First run: the terms page; once the terms have loaded, down moves to the accept link
        // and select takes it.
        await("the terms accepted", 10000, () -> {
            if (screen.checkTerms()) {
                return true;
            }
            HelpView help = screen.navController.helpView;
            Object accept = help == null ? null : field(HelpView.class, help, "acceptItem");
            boolean onAccept = accept != null
                    && ((ScrollPane) field(HelpView.class, help, "currentPage")).getSelected() == accept;
            sendKeyOnUi(onAccept ? 7 : 2);
            Thread.sleep(200);
            return false;
        });
        await("a session with the server", 10000, AuthManager::isOnline);
        // Then the what's-new page: back (on the UI thread: closed beside a paint, the page threw
        // in IconWidget.paint) closes it and leaves the map.
        ScreenManager nav = (ScreenManager) field(MapScreen.class, screen, "navController");
        await("the map without screens", 5000, () -> {
            if (!nav.hasActiveState()) {
                return true;
            }
            sendKeyOnUi(8);
            Thread.sleep(100);
            return false;
        });
    }

    /** Keeps each request body the stand-in gets in requests, then lets the stand-in answer. */
    private static void record() {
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

    static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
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


    /** Runs the call on the UI thread between paints, as the phone delivers events. */
    static <T> T onUi(Callable<T> call) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        RunningApp.canvas.runLater(() -> {
            try {
                value.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the UI queue did not run the call", done.await(5, TimeUnit.SECONDS));
        if (failure.get() != null) {
            throw failure.get();
        }
        return value.get();
    }

    /** Waits for the text box a page opened, types into it and confirms it with OK. */
    static void type(String text) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        await("a text box", 3000, () -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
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
                onUi(() -> {
                    ((javax.microedition.lcdui.CommandListener) listener.invoke(box)).commandAction(ok, box);
                    return null;
                });
                return;
            }
        }
        throw new AssertionError("the text box has no OK command");
    }

    /** Starts as start() does with the phone's GPS at the point (degrees), and waits for its fix. */
    static void startAt(String latitude, String longitude) throws Exception {
        System.setProperty("gps.latitude", latitude);
        System.setProperty("gps.longitude", longitude);
        start();
        LocationReporter sources = (LocationReporter) field(MapScreen.class, screen, "locationReporter");
        await("a GPS fix", 5000, sources::hasCurrentFix);
    }

    /** The map view and its tiles. */
    static MapTileManager map() throws Exception {
        return (MapTileManager) field(MapScreen.class, screen, "mapTiles");
    }

    static GpsArrow gpsArrow() throws Exception {
        return (GpsArrow) field(MapScreen.class, screen, "gpsArrow");
    }

    /** The location sources the my-location arrow reads. */
    static LocationReporter sources() throws Exception {
        return (LocationReporter) field(GpsArrow.class, gpsArrow(), "reporter");
    }

    static ScreenManager nav() {
        return screen.navController;
    }

    /** The screen the navigation shows over the map, or null on the bare map. */
    static Object activeScreen() throws Exception {
        ScreenManager nav = nav();
        return nav.hasActiveState() ? nav.activeScreen : null;
    }

    /** The screen over the map as the UI thread sees it (null on the bare map). */
    static UiComponent current() throws Exception {
        return onUi(() -> nav().activeScreen);
    }

    /** The canvas key code of a game action (Canvas.UP, FIRE, ...). */
    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * A key code pressed and released on the canvas, as the phone's keypad sends it: on the UI
     * thread, between paints.
     */
    static void press(int keyCode) throws Exception {
        onUi(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            return null;
        });
    }

    /** Sends a key of the given kind (1 up, 2 down, 7 select, 8 back) to the map screen, on the UI thread. */
    static void sendKey(int kind) throws Exception {
        sendKeyOnUi(kind);
        Thread.sleep(60);
    }

    /** The canvas painted into the image on the UI thread, not beside its own paints. */
    static void paintInto(javax.microedition.lcdui.Image image) throws Exception {
        onUi(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
    }

    /** Sends a key of the given kind to the map screen on the UI thread. */
    static void sendKeyOnUi(int kind) throws Exception {
        onUi(() -> {
            screen.sendKeyAction(KeyPress.createFromCode(kind));
            return null;
        });
    }

    /** Chooses the menu's item (ActionBar's options) on the UI thread, as the phone delivers it. */
    static void softKeyOnUi(Mode option) throws Exception {
        onUi(() -> {
            screen.handleSoftKey(option);
            return null;
        });
    }

    /** Back (key 8, on the UI thread) until no screen is over the map, so a test starts there. */
    static void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (current() != null && System.currentTimeMillis() < end) {
            sendKeyOnUi(8);
        }
        org.junit.Assert.assertEquals("a screen stays open", null, current());
    }

    /**
     * Searches as a user does: the menu (left soft key) and its first item open the search page,
     * select on its query field opens the text box, the query is typed and OK sends it; waits for
     * the results; their list.
     */
    static UIHelper search(String query) throws Exception {
        chooseFromMenu(ActionBar.locationOption);
        await("the search page", 3000, () -> current() instanceof MemoryQueryOption);
        sendKey(7);
        type(query);
        SearchResultsPanel results = screen.mainController.searchResultsPanel;
        await("the place found", 5000, () -> results.model instanceof UIHelper
                && ((UIHelper) results.model).getCount() > 0
                && query.equals(((UIHelper) results.model).label)
                && screen.mainController.activePanel() == results);
        return (UIHelper) results.model;
    }

    /**
     * Chooses a menu item as a user does: the menu's soft key (5), down (2) to the first of the
     * items that the menu has, select (7).
     */
    static void chooseFromMenu(Mode... items) throws Exception {
        sendKey(5);
        ChoiceList menu = (ChoiceList) field(ActionBar.class, field(MapScreen.class, screen, "actionBar"), "choiceList");
        for (int i = 0; i < 15 && !java.util.Arrays.asList(items).contains(onUi(menu::getSelectedItem)); i++) {
            sendKey(2);
        }
        sendKey(7);
    }

    /** Whether the option menu is open. */
    static boolean menuOpen() throws Exception {
        return onUi(() -> ((ActionBar) field(MapScreen.class, screen, "actionBar")).isVisible());
    }

    /** The canvas as the user sees it once the map is still (no animation runs), as RGB pixels. */
    static int[] painted() throws Exception {
        await("a still map", 5000, () -> onUi(() -> field(MapScreen.class, screen, "animation") == null));
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        paintInto(image);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The fill of a panel's focused row, a colour no map tile has. */
    static final int FOCUSED_ROW = 0xb5d5f9;

    /** Whether the frame shows a panel's focused row (a band of its colour) over the map. */
    static boolean panelShown(int[] rgb) {
        int n = 0;
        for (int pixel : rgb) {
            n += (pixel & 0xffffff) == FOCUSED_ROW ? 1 : 0;
        }
        return n > 200;
    }

    /**
     * Whether the frame shows a callout over the map (a box of the route colours' fill) whose
     * pointer ends at the point: its outer colour within a pixel of it.
     */
    static boolean calloutAt(int[] rgb, Coordinate point) throws Exception {
        int[] colours = NavigationController.routeColors;
        int n = 0;
        for (int pixel : rgb) {
            n += (pixel & 0xffffff) == (colours[3] & 0xffffff) ? 1 : 0;
        }
        Point p = onUi(() -> map().getOffsetTo(point));
        boolean tip = false;
        for (int y = p.yCoord - 1; y <= p.yCoord + 1; y++) {
            for (int x = p.xCoord - 1; x <= p.xCoord + 1; x++) {
                tip |= (rgb[y * canvas.getWidth() + x] & 0xffffff) == (colours[0] & 0xffffff);
            }
        }
        return n > 50 && tip;
    }

    /** A chosen row of a place hands its link to the map screen, which acts on it. */
    static void act(String link) throws Exception {
        java.lang.reflect.Method run = MapScreen.class.getDeclaredMethod("runAction", String.class);
        run.setAccessible(true);
        onUi(() -> run.invoke(screen, link));
    }

    /** The payloads of the requests of the kind the stand-in got so far (with recordRequests). */
    static java.util.List<byte[]> payloads(int kind) throws Exception {
        java.util.List<byte[]> found = new java.util.ArrayList<>();
        for (byte[] body : requests) {
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(body));
            // Each batch: its header, then each request's type, length and payload.
            in.readShort();
            in.readLong();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            while (in.available() > 0) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == kind) {
                    found.add(payload);
                }
            }
        }
        return found;
    }

    static int requestsOfKind(int kind) throws Exception {
        return payloads(kind).size();
    }

    /** Moves the sign-in page's focus down (key 2) to its item, then selects it (key 7). */
    static void select(LocationPromptScreen page, String item) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (page.getFocused() != field(LocationPromptScreen.class, page, item)) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            sendKey(2);
        }
        sendKey(7);
    }

    /** Opens the sign-in page from the menu's sign-in item. */
    static LocationPromptScreen openSignInPage() throws Exception {
        softKeyOnUi(ActionBar.termsOption);
        await("the sign-in page", 3000, () -> activeScreen() instanceof LocationPromptScreen);
        return (LocationPromptScreen) activeScreen();
    }

    /** On the sharing consent page: up (key 1) to its sign-in item, select (7), recorded. */
    static void acceptConsent() throws Exception {
        SignInScreen consent = (SignInScreen) activeScreen();
        long end = System.currentTimeMillis() + 3000;
        while (((BorderedWidget) field(SignInScreen.class, consent, "borderedWidget")).getAttached()
                != field(SignInScreen.class, consent, "signInField")) {
            assertTrue("could not reach the consent's sign-in", System.currentTimeMillis() < end);
            sendKey(1);
        }
        sendKey(7);
        await("the consent to be recorded", 5000, NavigationController::hasAcceptedTerms);
    }

    /**
     * The menu's sign-in item opens the sign-in page: the user and password are typed in its
     * dialogs and its submit item posts them; the sharing consent that follows is accepted.
     */
    static void signInAndConsent(String user, String password) throws Exception {
        LocationPromptScreen page = openSignInPage();
        select(page, "userItem");
        type(user);
        select(page, "passwordItem");
        type(password);
        select(page, "submitItem");
        await("the consent page", 5000, () -> activeScreen() instanceof SignInScreen);
        acceptConsent();
    }

    /** Signs the user in with the password at the stand-in's sign-in service, as another phone. */
    static void signInElsewhere(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + port + "/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The friends panel (list, details and map layer). */
    static ChatListPanel friendsPanel() throws Exception {
        return (ChatListPanel) field(NavController.class, field(MapScreen.class, screen, "mainController"), "chatListPanel");
    }

    /**
     * The friends panel's entries (the first is the user), none before it has its list; read on
     * the UI thread, where the list's reply replaces them.
     */
    static java.util.List<PlayerSession> friendEntries() throws Exception {
        return onUi(() -> {
            java.util.List<PlayerSession> entries = new java.util.ArrayList<>();
            ChatListPanel panel = friendsPanel();
            if (panel.hasModel()) {
                ItemList model = (ItemList) field(NavigationController.class, panel, "model");
                for (int i = 0; i < model.getItemCount(); i++) {
                    entries.add(panel.getEntry(i));
                }
            }
            return entries;
        });
    }

    /** The friends list the panel last got from the server (each reply rebuilds the list view). */
    static Object friendsList() throws Exception {
        return field(ChatListPanel.class, friendsPanel(), "pendingContext");
    }

    /**
     * The menu's sign-in item, signed in and consented, shows the friends list and asks the server
     * for it again; waits for that list, since its reply rebuilds the list view and puts the focus
     * back on an entry (keys sent before would act on the old view). The sign-in's own list is
     * awaited first, so that its reply is not taken for this one.
     */
    static void openFriendsList() throws Exception {
        await("the sign-in's friends list", 5000, () -> friendsList() != null);
        Object before = friendsList();
        softKeyOnUi(ActionBar.termsOption);
        await("the friends list", 5000, () -> friendsList() != before);
    }

    /** The widget the friends panel's view has in focus, as the panel finds it. */
    static Object friendsFocus() throws Exception {
        Object view = field(NavigationController.class, friendsPanel(), "routeWidget");
        java.lang.reflect.Method root = ChatListPanel.class.getDeclaredMethod("findRoot", Widget.class);
        root.setAccessible(true);
        return view == null ? null : root.invoke(null, view);
    }
}
