package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Help, terms, legal pages, diagnostics and the in-app page browser in part 001, from the
 * program's start against the map server stand-in: after the terms are accepted (and the
 * what's-new page that follows is closed), the menu's help item shows the pages of help13.dat,
 * fetched and cached; its links open its pages, the privacy and legal pages in the browser, whose
 * own links, anchors, forms and back history work with keys; the help's back link ends with the
 * diagnostics screen.
 */
public class HelpTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static void press(int keyCode) throws Exception {
        RunningApp.press(keyCode);
        Thread.sleep(150);
    }

    private static void texts(Object w, StringBuilder out, Set<Object> seen) throws Exception {
        if (w == null || !seen.add(w)) {
            return;
        }
        for (Class<?> c = w.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().equals("parent")
                        || f.getName().equals("page") || f.getName().equals("scrollPane")) {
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
                }
            }
        }
    }

    private static String text(Object widget) throws Exception {
        StringBuilder out = new StringBuilder();
        texts(widget, out, Collections.newSetFromMap(new IdentityHashMap<>()));
        return out.toString();
    }

    private static HelpView help() throws Exception {
        return nav().helpView;
    }

    private static ScrollPane helpPage() throws Exception {
        return (ScrollPane) field(HelpView.class, help(), "currentPage");
    }

    /** Moves the help page's focus to the n-th item with the label, as down and up do, and selects it. */
    private static void select(String label, int nth) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            ScrollPane page = helpPage();
            int want = -1;
            for (int i = 0, seen = 0; i < page.getChildCount() && want < 0; i++) {
                Widget w = page.getChild(i);
                if (w instanceof WrappedTextWidget && ((WrappedTextWidget) w).enabled
                        && label.equals(((WrappedTextWidget) w).getText()) && seen++ == nth) {
                    want = i;
                }
            }
            assertTrue(label + " is not on the page", want >= 0);
            int at = page.indexOf(page.getSelected());
            if (at == want) {
                press(canvas.getKeyCode(Canvas.FIRE));
                return;
            }
            press(canvas.getKeyCode(at < want ? Canvas.DOWN : Canvas.UP));
        }
        throw new AssertionError("could not select " + label);
    }

    private static BrowserWidget browser() throws Exception {
        Object screenNow = nav().activeScreen;
        assertTrue("screen: " + screenNow, screenNow instanceof BrowserWidget);
        return (BrowserWidget) screenNow;
    }

    private static int historyIndex() throws Exception {
        return (Integer) field(BrowserWidget.class, browser(), "historyIndex");
    }

    private static HtmlPage shownPage() throws Exception {
        Vector<?> pages = (Vector<?>) field(BrowserWidget.class, browser(), "pages");
        return (HtmlPage) pages.elementAt(historyIndex());
    }

    /** Waits until the browser's page has the text, and returns the page's text. */
    private static String awaitPage(String part) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String text = "";
        while (System.currentTimeMillis() < end) {
            text = text(shownPage());
            if (text.contains(part)) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(part + " not in the page: " + text);
    }

    /** The server's reply to a page request, as MapServer frames it: one entry, status 200, HTML. */
    private static DataInputStream pageReply(String address, String html) throws Exception {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        put(entry, 2, address.getBytes(StandardCharsets.UTF_8));
        entry.write(3 << 3);
        entry.write(200 & 0x7f | 0x80);
        entry.write(200 >> 7);
        put(entry, 6, html.getBytes(StandardCharsets.UTF_8));
        put(entry, 7, "text/html".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1 << 3 | 3);
        entry.writeTo(body);
        body.write(1 << 3 | 4);
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        new DataOutputStream(framed).writeInt(body.size());
        body.writeTo(framed);
        return new DataInputStream(new ByteArrayInputStream(framed.toByteArray()));
    }

    private static void put(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag << 3 | 2);
        for (int n = value.length; ; n >>>= 7) {
            if (n < 0x80) {
                out.write(n);
                break;
            }
            out.write(n & 0x7f | 0x80);
        }
        out.write(value, 0, value.length);
    }

    /** Presses down, then up, until the browser's focus is on the link or field with the text. */
    private static void focusLink(String label) throws Exception {
        for (int i = 0; i < 36; i++) {
            Widget at = shownPage().scrollPane.getAttached();
            String text = at instanceof WrappedText ? (String) field(WrappedText.class, at, "text")
                    : at instanceof FormInputWidget ? text(at) : "";
            if (text.contains(label)) {
                return;
            }
            press(canvas.getKeyCode(i < 12 ? Canvas.DOWN : Canvas.UP));
        }
        throw new AssertionError("no link " + label);
    }

    /** Opens the help as the menu's help item does and waits for its pages from help13.dat. */
    private static void openHelp() throws Exception {
        softKeyOnUi(ActionBar.satelliteOption);
        await("the help pages", 5000, () -> text(helpPage()).contains("About"));
    }

    private static String storedHelp() throws Exception {
        byte[] cached = LocationReporter.getInstance().getStore().readRaw("help13.dat_en");
        return cached == null ? null : new String(cached, StandardCharsets.ISO_8859_1);
    }

    @Test(timeout = 60000)
    public void helpPagesLinksBrowserAndDiagnostics() throws Exception {
        // The first start showed the what's-new page once; closing it recorded that.
        assertEquals(2, LocationReporter.getInstance().getStore().read("whatsnew")[0]);
        assertTrue(!WhatsNewScreen.shouldShowWhatsNew());

        openHelp();
        String home = text(helpPage());
        for (String heading : new String[] {"Searching", "Directions", "Notices", "Privacy", "About"}) {
            assertTrue(heading + " missing from " + home, home.contains(heading));
        }
        assertTrue("help13.dat was not cached", storedHelp().contains("Help file version 13."));

        // A heading's page; back returns to the first page.
        select("My location", 0);
        String location = text(helpPage());
        // "?" GPS keeps the next entry only with the GPS tag, "!" GPS only without: one shows.
        assertTrue(location, location.contains("The position comes from the phone's GPS.")
                != location.contains("No GPS is known on this phone."));
        press(LocationReporter.clearKey);
        assertTrue(helpPage() == field(HelpView.class, help(), "homePage"));

        // Privacy opens the browser on the page the server has for it.
        select("Privacy", 0);
        assertTrue(awaitPage("\nprivacy\n").contains("gmm://m.google.com/privacy"));
        assertEquals(0, historyIndex());
        // The server's next reply for this page has links, an anchor and a form.
        HtmlPage page = shownPage();
        new LocationReporter(page, page.pageUrl, 1).readResponse(pageReply(page.pageUrl,
                "<html><body><h1>links</h1><a href=\"#end\">to the end</a>"
                + "<p>one</p><p>two</p><p>three</p><p>four</p><p>five</p><p>six</p><p>seven</p>"
                + "<p>eight</p><a href=\"/legalnotices\">legal</a><p>nine</p><p>ten</p>"
                + "<p><a name=\"end\">the end</a></p>"
                + "<form action=\"/find\"><input name=\"q\" value=\"cafe\"/><input type=\"submit\"/>"
                + "</form></body></html>"));
        awaitPage("links");
        NavController scroll = page.scrollPane.navController;
        assertEquals(0, scroll.viewport.getY());
        focusLink("to the end");
        press(canvas.getKeyCode(Canvas.FIRE));
        assertTrue("the anchor did not scroll the page", scroll.viewport.getY() > 0);
        Widget end = (Widget) page.elementsById.get("end");
        int endY = end.getRelativeY(page.scrollPane) - page.scrollPane.getScrollOffsetY();
        assertTrue("the anchor is out of view", scroll.viewport.getY() <= endY
                && endY < scroll.viewport.getY() + scroll.viewport.getHeight());
        assertEquals(0, historyIndex());
        // A link: the resolved address is fetched and pushed on the history; back returns.
        focusLink("legal");
        press(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(awaitPage("\nlegalnotices\n").contains("gmm://m.google.com/legalnotices"));
        assertEquals(1, historyIndex());
        press(LocationReporter.clearKey);
        assertEquals(0, historyIndex());
        assertTrue(shownPage() == page);
        // The form is sent by GET with its field.
        focusLink("Submit");
        press(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(awaitPage("\nfind\n").contains("gmm://m.google.com/find?q=cafe"));
        assertEquals(1, historyIndex());
        press(LocationReporter.clearKey);
        press(LocationReporter.clearKey); // back on the first page closes the browser
        assertEquals(null, nav().activeScreen);

        // The last item of the help's first page opens the legal notices.
        openHelp();
        ScrollPane first = helpPage();
        select("", (int) java.util.stream.IntStream.range(0, first.getChildCount())
                .filter(i -> first.getChild(i) instanceof WrappedTextWidget
                        && "".equals(((WrappedTextWidget) first.getChild(i)).getText())
                        && ((WrappedTextWidget) first.getChild(i)).enabled).count() - 1);
        assertTrue(awaitPage("\nlegalnotices\n").contains("gmm://m.google.com/legalnotices"));
        press(LocationReporter.clearKey);
        assertEquals(null, nav().activeScreen);

        // The back link at the top of the help's first page ends the help with the diagnostics.
        openHelp();
        select("", 0);
        Object diagnostics = nav().activeScreen;
        assertTrue("screen: " + diagnostics, diagnostics instanceof DiagnosticsPanel);
        await("the diagnostics' figures", 3000, () -> text(diagnostics).contains("svp: "));
        String status = text(diagnostics);
        assertTrue(status, status.contains("myl: N/A") && status.contains(Legal.COPYRIGHT_NOTICE));
        press(LocationReporter.clearKey);
        assertEquals(null, nav().activeScreen);

        // The location toggle at the end of the location page turns my location on or off; the
        // program then closes the help and ends itself 3 s later, to start again with it.
        boolean on = !HelpView.shouldShowLocationPrompt();
        openHelp();
        select("My location", 0);
        select("", 0);
        assertEquals(!on, !HelpView.shouldShowLocationPrompt());
        // The log, with the toggle's event (50), is uploaded before the exit and starts anew.
        assertEquals(Arrays.asList("18 Exit"), events());
        assertEquals(null, nav().activeScreen);
        Field exit = MapScreen.class.getDeclaredField("exitDeadline");
        exit.setAccessible(true);
        long deadline = exit.getLong(screen);
        assertTrue(deadline - System.currentTimeMillis() <= 3000 && deadline != Long.MAX_VALUE);
        exit.setLong(screen, Long.MAX_VALUE); // this test's app goes on
    }

    /** A select with no option marked selected shows its first option, as a browser does. */
    @Test(timeout = 60000)
    public void aSelectWithNoOptionMarkedShowsItsFirst() throws Exception {
        nav().handleUrlAction("http://m.google.com/choose");
        awaitPage("\nchoose\n");
        HtmlPage page = shownPage();
        new LocationReporter(page, page.pageUrl, 1).readResponse(pageReply(page.pageUrl,
                "<html><body><h1>colours</h1><form action=\"/pick\"><select name=\"c\">"
                + "<option>red</option><option>blue</option></select></form></body></html>"));
        awaitPage("colours");
        focusLink("red");
        assertEquals("red", field(FormInputWidget.class, shownPage().scrollPane.getAttached(), "value"));
        press(LocationReporter.clearKey);
        assertEquals(null, nav().activeScreen);
    }

    /** The id and first text of each event in the event log. */
    private static java.util.List<String> events() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                LocationReporter.getInstance().getStore().read("EVENT_LOG")));
        in.readUnsignedShort();
        in.readLong();
        java.util.List<String> events = new java.util.ArrayList<>();
        while (in.available() > 0) {
            short id = in.readShort();
            in.readShort();
            events.add(id + " " + in.readUTF());
            in.readUTF();
        }
        return events;
    }


    /** A reply entry with the status and no content, as the server answers a page it lacks. */
    private static DataInputStream failedReply(String address, int status) throws Exception {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        put(entry, 2, address.getBytes(StandardCharsets.UTF_8));
        entry.write(3 << 3);
        entry.write(status & 0x7f | 0x80);
        entry.write(status >> 7);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1 << 3 | 3);
        entry.writeTo(body);
        body.write(1 << 3 | 4);
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        new DataOutputStream(framed).writeInt(body.size());
        body.writeTo(framed);
        return new DataInputStream(new ByteArrayInputStream(framed.toByteArray()));
    }

    @Test(timeout = 60000)
    public void aPageOrHelpFileThatFailsToLoadIsNotShown() throws Exception {
        // The server has no page for this address (404, no content): the browser keeps the
        // placeholder it showed while the page loaded.
        nav().handleUrlAction("http://m.google.com/missing13.dat");
        HtmlPage placeholder = shownPage();
        assertEquals("gmm://m.google.com/missing13.dat", placeholder.pageUrl);
        String before = text(placeholder);
        Thread.sleep(1500);
        assertTrue(shownPage() == placeholder);
        assertEquals(0, historyIndex());
        assertEquals(before, text(placeholder));
        assertTrue(before, !before.contains("\nmissing13.dat\n"));
        press(LocationReporter.clearKey);
        assertEquals(null, nav().activeScreen);

        // A help file answer that is not 200 is not kept: the cached copy is emptied, and the
        // next show asks the server again.
        openHelp();
        ScrollPane first = helpPage();
        int items = first.getChildCount();
        Widget last = first.getChild(items - 1);
        new LocationReporter("help13.dat", help()).readResponse(failedReply("help13.dat", 404));
        assertEquals(null, field(HelpView.class, help(), "helpData"));
        String stored = storedHelp();
        assertTrue("the failed help file was cached", stored == null || stored.isEmpty());
        // The shown pages stay as they were (the help has a terms page, so nothing is rebuilt).
        assertEquals(items, first.getChildCount());
        assertTrue(first.getChild(items - 1) == last);
        press(LocationReporter.clearKey);
        assertEquals(null, nav().activeScreen);
        openHelp();
        assertTrue(storedHelp().contains("Help file version 13."));
        press(LocationReporter.clearKey);
    }
}
