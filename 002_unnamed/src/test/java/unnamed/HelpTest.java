package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.await;
import static unnamed.RunningApp.choose;
import static unnamed.RunningApp.field;
import static unnamed.RunningApp.key;
import static unnamed.RunningApp.onUi;
import static unnamed.RunningApp.reachTheMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Help, legal pages and the status screen in part 002, from the program's own start against the
 * map server stand-in: the menu's help item (label 268) shows the pages of help13.dat, fetched
 * and cached, filtered by the help tags; its legal item opens the page browser; the about page's
 * item leads to the status screen with the version and platform.
 */
public class HelpTest {

    private static Engine engine;
    /** The ground colour of the stand-in's map tiles. */
    private static final int GROUND = 0xf2efe9;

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

    private static BaseScreen task() throws Exception {
        return onUi(() -> engine.currentTask());
    }

    /** Every text under the widget, found through its widgets' fields. */
    private static void texts(Object w, StringBuilder out, Set<Object> seen) throws Exception {
        if (w == null || !seen.add(w)) {
            return;
        }
        for (Class<?> c = w.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        || f.getName().equals("parent") || f.getName().equals("lineCache")) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(w);
                if (v instanceof String) {
                    out.append(v).append('\n');
                } else if (v instanceof String[]) {
                    for (String line : (String[]) v) {
                        out.append(line).append('\n');
                    }
                } else if (v instanceof Widget) {
                    texts(v, out, seen);
                } else if (v instanceof Vector) {
                    for (Object child : (Vector<?>) v) {
                        if (child instanceof Widget) {
                            texts(child, out, seen);
                        }
                    }
                } else if (v instanceof Object[]) {
                    for (Object child : (Object[]) v) {
                        if (child instanceof Widget) {
                            texts(child, out, seen);
                        }
                    }
                }
            }
        }
    }

    private static String shown(MenuListScreen screen) throws Exception {
        StringBuilder out = new StringBuilder();
        onUi(() -> {
            texts(screen.widget, out, Collections.newSetFromMap(new IdentityHashMap<>()));
            return null;
        });
        return out.toString();
    }

    /** The selectable lines of the help page shown, in order. */
    private static List<String> items(MainTask help) throws Exception {
        return onUi(() -> {
            List<String> labels = new ArrayList<>();
            MenuList list = help.widget;
            for (int i = 0; i < list.childCount(); i++) {
                Widget w = list.childAt(i);
                if (w instanceof WrappedLabel) {
                    labels.add(((WrappedLabel) w).getText());
                }
            }
            return labels;
        });
    }

    /** Moves the focus to the line with the text and selects it. */
    private static void select(MainTask help, String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            Widget active = onUi(() -> help.widget.getActiveWidget());
            if (active instanceof WrappedLabel && text.equals(((WrappedLabel) active).getText())) {
                key(7);
                return;
            }
            // Down through the page, then up from its end.
            key(i < 20 ? 2 : 1);
        }
        throw new AssertionError("no line " + text + " in " + items(help));
    }

    /** The left soft key opens the options menu; down to the item, then fire, as a user does. */
    private static void menu(MenuCommand item) throws Exception {
        key(5);
        ToolBar toolBar = (ToolBar) field(engine, "toolBar");
        assertTrue("options menu open", onUi(() -> toolBar.isMenuOpen()));
        ListBox popup = (ListBox) field(toolBar, "popup");
        javax.microedition.lcdui.Canvas canvas = RunningApp.canvas;
        for (int i = 0; i < popup.getItemCount() && !item.equals(popup.getSelectedItem()); i++) {
            RunningApp.press(canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        }
        assertEquals("menu item reached", item, popup.getSelectedItem());
        RunningApp.press(canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** Moves the focus down to the last selectable line (the legal link) and selects it. */
    private static void selectLast(MainTask help) throws Exception {
        for (int i = 0; i < 30; i++) {
            boolean last = onUi(() -> {
                MenuList list = help.widget;
                Widget lastLine = null;
                for (int j = 0; j < list.childCount(); j++) {
                    if (list.childAt(j) instanceof WrappedLabel) {
                        lastLine = list.childAt(j);
                    }
                }
                return lastLine != null && lastLine == list.getActiveWidget();
            });
            if (last) {
                key(7);
                return;
            }
            key(2);
        }
        throw new AssertionError("the last line was not reached");
    }

    private static String shownIn(Object view) throws Exception {
        StringBuilder out = new StringBuilder();
        onUi(() -> {
            texts(view, out, Collections.newSetFromMap(new IdentityHashMap<>()));
            return null;
        });
        return out.toString();
    }

    @Test
    public void helpPagesFilteredByTagsAboutAndLegal() throws Exception {
        // The what's-new page closed after the terms is not shown again.
        assertFalse(WhatsNewScreen.shouldShow());
        await("map tiles", 5000, () -> RunningApp.count(GROUND) > 0);
        int mapGround = RunningApp.count(GROUND);
        menu(ToolBar.exitAction);
        await("the help", 3000, () -> task() instanceof MainTask);
        MainTask help = (MainTask) task();
        await("the help file", 5000, () -> items(help).contains("Directions"));
        // The first page: the link back, a link per page of the file, the legal link.
        List<String> items = items(help);
        assertEquals(items.toString(), "Searching", items.get(1));
        assertTrue(items.toString(), items.contains("About"));
        assertTrue(AppConfig.getInstance().getStorage().readFile("help13.dat_"
                + AppConfig.getLocale()) != null);

        // A page: its heading and lines; the tags (no GPS here) chose the line shown.
        String tags = (String) field(help, "helpTags");
        select(help, "My location");
        await("the page", 3000, () -> shown(help).contains("My location"));
        boolean gps = tags.contains(",GPS,");
        assertEquals(gps, shown(help).contains("The position comes from the phone's GPS."));
        assertEquals(!gps, shown(help).contains("No GPS is known on this phone."));
        key(8);
        await("the first page", 3000, () -> items(help).contains("Directions"));

        // The terms page shows the terms from the server.
        select(help, "Terms");
        await("the terms", 5000, () -> shown(help).contains("terms.html"));
        key(8);
        await("the first page", 3000, () -> items(help).contains("Directions"));

        // The legal link opens the legal notices in the page browser; back returns to the help.
        selectLast(help);
        await("the page browser", 3000, () -> task() instanceof HistoryBrowser);
        Object browser = task();
        await("the legal page", 5000, () -> shownIn(field(browser, "contentView"))
                .contains("m.google.com/legalnotices"));
        // A link in the page (as the page hands it over) opens the next page; back goes back
        // through the pages, then to the help.
        onUi(() -> {
            ((HistoryBrowser) browser).onPacket(null, 1, "gmm://m.google.com/privacy", 1, null);
            return null;
        });
        await("the linked page", 5000, () -> shownIn(field(browser, "contentView"))
                .contains("m.google.com/privacy"));
        key(8);
        await("the legal page again", 3000, () -> shownIn(field(browser, "contentView"))
                .contains("m.google.com/legalnotices"));
        key(8);
        await("the help again", 3000, () -> task() == help);

        // The about page's item ends the help for the status screen; its lines kept for the
        // figures get them, e.g. the phone's cell (LG properties) as my location.
        System.setProperty("com.lge.net.cellid", "1a2b");
        System.setProperty("com.lge.net.lac", "3c");
        System.setProperty("com.lge.net.cmcc", "234");
        System.setProperty("com.lge.net.cmnc", "15");
        select(help, "About");
        await("the about page", 3000, () -> shown(help).contains("Help file version 13."));
        select(help, "About");
        await("the status screen", 3000, () -> task() instanceof InfoScreen);
        InfoScreen status = (InfoScreen) task();
        await("the figures", 3000, () -> shownIn(status.frame()).contains("myl: 234:15:60:6699"));
        assertFalse(shownIn(status.frame()).contains("XXXXXXXXXXXXXXX"));
        // The status screen is drawn over the map.
        assertTrue(RunningApp.count(GROUND) < mapGround / 2);
        assertEquals(AppConfig.getInstance().getVersion(), field(status, "version"));
        assertEquals(((com.google.googlenav.GoogleNav) field(engine, "host")).getPlatformId(),
                field(status, "name"));
        key(8);
        await("the map", 3000, () -> task() == null);
    }

    @Test
    public void aboutItemOpensTheHelp() throws Exception {
        // The menu's item after the help (aboutAction) opens the help at its page, not the page
        // browser on an empty address.
        menu(ToolBar.aboutAction);
        await("the help", 3000, () -> task() instanceof MainTask);
        MainTask help = (MainTask) task();
        await("the help file", 5000, () -> items(help).contains("Directions"));
        key(8);
        await("the map", 3000, () -> task() == null);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    @Test
    public void helpFileThatBreaksOffOrFails() throws Exception {
        if (!(task() instanceof MainTask)) {
            menu(ToolBar.exitAction);
        }
        await("the help", 3000, () -> task() instanceof MainTask);
        MainTask help = (MainTask) task();
        await("the help file", 5000, () -> items(help).contains("Directions"));

        // A file that breaks off in its fourth entry: no pages, the fallback line, the error logged.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeChar('H');
        out.writeUTF("Alpha");
        out.writeChar('P');
        out.writeUTF("A line.");
        out.writeChar('H');
        out.writeUTF("Beta");
        out.writeChar('P');
        EventLog.takePendingLog();
        onUi(() -> {
            help.onPage("help13.dat", bytes.toByteArray());
            return null;
        });
        assertEquals(items(help).toString(), 1, items(help).size());
        String log = EventLog.takePendingLog();
        assertTrue(log, log != null && log.startsWith("UI-Help1: java.io.EOFException"));

        // A file the server did not have: the link back and the fallback line only, no pages.
        String cache = "help13.dat_" + AppConfig.getLocale();
        onUi(() -> {
            set(help, "helpPages", null);
            set(help, "helpData", null);
            AppConfig.getInstance().getStorage().tryDeleteFile(cache);
            help.onPage("help13.dat", null);
            return null;
        });
        assertEquals(1, items(help).size());
        assertTrue(AppConfig.getInstance().getStorage().readFile(cache) == null);

        // Opened again, the help asks the server again and shows its pages.
        key(8);
        await("the map", 3000, () -> task() == null);
        menu(ToolBar.exitAction);
        await("the help", 3000, () -> task() == help);
        await("the help file again", 5000, () -> items(help).contains("Directions"));
        assertFalse(items(help).contains("Alpha"));
        key(8);
        await("the map", 3000, () -> task() == null);
    }
}
