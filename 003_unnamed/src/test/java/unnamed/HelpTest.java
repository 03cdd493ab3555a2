package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help, about and the in-app page browser in part 003, from the program's own start against the
 * map server stand-in: after the terms are accepted, the menu's help command shows the pages of
 * help13.dat (fetched and cached), and the help's links open its pages and the browser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        // The what's-new page that follows the terms stays: the tests close it as a user does.
        RunningApp.start(false);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /**
     * Closes the screens over the map (the what's-new page that follows the terms on a first run,
     * the favourites list) with the soft key that shows their back command.
     */
    private static void backToMap() throws Exception {
        long end = System.currentTimeMillis() + 4000;
        for (int i = 0; onUi(() -> controller.stateController.currentScreen) != null
                && System.currentTimeMillis() < end; i++) {
            press(i % 2 == 0 ? LocationReporter.leftSoftKey : LocationReporter.rightSoftKey);
            Thread.sleep(50);
        }
        assertEquals(null, onUi(() -> controller.stateController.currentScreen));
    }

    /** Every text the widget tree under w shows, found through its widgets' fields. */
    private static void texts(Object w, StringBuilder out, java.util.Set<Object> seen)
            throws Exception {
        if (w == null || !seen.add(w)) {
            return;
        }
        for (Class<?> c = w.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        || f.getName().equals("parent")) {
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
                } else if (v instanceof java.util.Vector) {
                    for (Object child : (java.util.Vector<?>) v) {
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

    private static String pageText(Object page) throws Exception {
        StringBuilder out = new StringBuilder();
        onUi(() -> {
            texts(page, out, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
            return null;
        });
        return out.toString();
    }

    private static Object screen() throws Exception {
        return onUi(() -> controller.stateController.currentScreen);
    }

    /**
     * Moves the help page's focus to the item with the label, waits until the page has eased its
     * scroll there (the focus may move with it), and selects it.
     */
    private static void select(String label) throws Exception {
        select(label, false);
    }

    /** As select(label), taking the first item with the label when first, else the last. */
    private static void select(String label, boolean first) throws Exception {
        Object help = screen();
        ScrollPane page = (ScrollPane) field(help, "currentPage");
        java.util.Vector<?> items = (java.util.Vector<?>) onUi(() -> {
            Field f = ContainerWidget.class.getDeclaredField("children");
            f.setAccessible(true);
            return f.get(page);
        });
        long end = System.currentTimeMillis() + 8000;
        int settled = 0;
        while (System.currentTimeMillis() < end) {
            Object top = onUi(() -> page.asTopLevel());
            int at = items.indexOf(top);
            int want = -1;
            for (int i = 0; i < items.size(); i++) {
                Object w = items.elementAt(i);
                if (w instanceof MultiLineLabel && ((MultiLineLabel) w).getLabel().equals(label)
                        && (want < 0 || !first)) {
                    want = i;
                }
            }
            assertTrue(label + " is not on the page", want >= 0);
            if (at == want) {
                if (++settled == 3) {
                    press(canvas.getKeyCode(Canvas.FIRE));
                    return;
                }
                Thread.sleep(400);
            } else {
                settled = 0;
                press(canvas.getKeyCode(at < want ? Canvas.DOWN : Canvas.UP));
            }
        }
        throw new AssertionError("could not select " + label);
    }

    /** Opens the help from the menu's help command and waits for its pages from help13.dat. */
    private static Object openHelp() throws Exception {
        backToMap();
        onUi(() -> {
            controller.onChange(ItemListMenu.COMMAND_HELP, null);
            return null;
        });
        Object help = screen();
        assertTrue("screen after help: " + help, help instanceof HelpController);
        long end = System.currentTimeMillis() + 5000;
        while (!pageText(field(help, "currentPage")).contains("About")
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return help;
    }

    /** The page the browser shows, once its text has the given part (or after a few seconds). */
    private static Object browserPage(String part) throws Exception {
        Object browser = screen();
        assertTrue("screen after link: " + browser, browser instanceof BrowserScreen);
        java.util.Vector<?> history = (java.util.Vector<?>) field(browser, "history");
        Object page = null;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            page = onUi(() -> history.elementAt((Integer) field(browser, "historyIndex")));
            if (pageText(page).contains(part)) {
                break;
            }
            Thread.sleep(100);
        }
        return page;
    }

    @Test
    public void helpFromTheMenuShowsItsPagesAboutAndPrivacy() throws Exception {
        Object help = openHelp();
        String root = pageText(field(help, "currentPage"));
        for (String heading : new String[] {"Searching", "Directions", "Terms", "Privacy", "About"}) {
            assertTrue(heading + " missing from " + root, root.contains(heading));
        }
        // A condition on a tag the phone lacks drops the next entry.
        assertTrue(!root.contains("The position comes from the phone's GPS."));
        byte[] cached = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("help13.dat_en"));
        assertNotNull("help13.dat was not cached", cached);
        assertTrue(new String(cached, StandardCharsets.ISO_8859_1).contains("Help file version 13."));

        select("About");
        String about = pageText(field(help, "currentPage"));
        assertTrue(about, about.contains("Help file version 13."));

        press(LocationReporter.leftSoftKey); // back to the help's first page
        assertTrue(onUi(() -> field(help, "currentPage") == field(help, "rootPage")));
        select("Privacy");
        // The browser asks for the page in its own gmm: form; the stand-in's page names it.
        Object page = browserPage("\nprivacy\n");
        assertEquals("gmm://m.google.com/privacy", field(page, "url"));
        assertTrue(pageText(page), pageText(page).contains("\nprivacy\ngmm://m.google.com/privacy"));
        // The last item of the help's first page opens the legal notices in the browser.
        openHelp();
        select("");
        Object legal = browserPage("\nlegalnotices\n");
        assertEquals("gmm://m.google.com/legalnotices", field(legal, "url"));
        assertTrue(pageText(legal), pageText(legal).contains("\nlegalnotices\n"));
        backToMap();

        // The root link at the top of the help's first page ends the help: the code then opens
        // the diagnostics screen, with the version and the platform.
        openHelp();
        select("", true);
        Object diagnostics = screen();
        assertTrue("screen after the last help item: " + diagnostics,
                diagnostics instanceof DiagnosticsPanel);
        String status = pageText(diagnostics);
        String platform = onUi(() -> ((com.google.googlenav.GoogleNav) field(controller, "host"))
                .getPlatformId());
        assertTrue(status, status.contains("1.0.0"));
        assertTrue(platform + " not in " + status, status.contains(platform));
        backToMap();

        // The link at the foot of the about page quits, dropping what the app had kept (this
        // test runs last).
        openHelp();
        select("About");
        select("About");
        await("the app to quit", 5000, () -> AppState.getCurrent() == null);
        assertEquals(null, LocationReporter.getInstance().getStorage().readFile("help13.dat_en"));
    }

    @Test
    public void aPageThatFailsToLoadKeepsItsPlaceholder() throws Exception {
        backToMap();
        String address = "http://m.google.com/missing13.dat";
        onUi(() -> {
            controller.stateController.searchNavigationText(address);
            return null;
        });
        Object placeholder = browserPage("missing13");
        String before = pageText(placeholder);
        Thread.sleep(2000); // the stand-in answers 404, with no page
        Object page = browserPage("missing13");
        assertTrue("the failed page was replaced", page == placeholder);
        assertEquals(before, pageText(page));
        // A page that loaded would show its name as its heading.
        assertTrue(pageText(page), !pageText(page).contains("\nmissing13.dat\n"));
        backToMap();
    }
}
