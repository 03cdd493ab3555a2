package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The friends list's own menu in part 003, from the program's start against the stand-in: signed
 * in as dan and consented, with three friends dan invited (from another session of dan's, by the
 * part's own friends list edit), the menu's friends row shows the list; there the menu key opens
 * the list's menu, whose sort orders, remove (with its confirm) and code items act on the list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsMenuTest {

    private static final List<String> FRIENDS = Arrays.asList("zoe@x", "amy@x", "max@x");

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start(true);
        pickFriendsRow();
        LoginPage page = (LoginPage) currentScreen();
        select(field(page, "userItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox("dan");
        select(field(page, "passwordItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox("secret");
        select(field(page, "submitItem"), () -> page.scrollPane.asTopLevel());
        await("the consent page", 5000, () -> currentScreen() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) currentScreen();
        select(field(consent, "acceptLink"),
                () -> ((OutlinedText) field(consent, "panel")).asTopLevel());
        await("the consent to be recorded", 5000, () -> onUi(() -> MapScreen.areTermsAccepted()));
        invite(token("dan", "secret"), FRIENDS);
        pickFriendsRow();
        await("the friends in the list", 5000, () -> rows().size() == 3 && flags() == 3);
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }




    private static byte flags() throws Exception {
        return onUi(() -> ((UiHelper) field(MapScreen.class, panel(), "model")).getFlags());
    }

    /** The friends' rows of the list in view, top down (the user's own row left out). */
    private static List<Listener> rows() throws Exception {
        return onUi(() -> {
            List<Listener> rows = new ArrayList<>();
            ScrollPane pane = (ScrollPane) field(MapScreen.class, panel(), "currentScroll");
            for (int i = 0; pane != null && i < pane.getChildCount(); i++) {
                if (pane.getChild(i) instanceof LabeledRow) {
                    Listener entry = (Listener) field(pane.getChild(i), "listener");
                    if (!entry.pinned) {
                        rows.add(entry);
                    }
                }
            }
            return rows;
        });
    }

    private static List<String> rowNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Listener entry : rows()) {
            names.add(entry.getName());
        }
        return names;
    }

    /** The widget the panel's view has in focus, as the panel finds it. */
    private static Object focus() throws Exception {
        return onUi(() -> {
            Object view = field(MapScreen.class, panel(), "currentText");
            java.lang.reflect.Method root = LocationHistoryPanel.class.getDeclaredMethod("findRoot",
                    Widget.class);
            root.setAccessible(true);
            return view == null ? null : root.invoke(null, view);
        });
    }

    private static ItemListMenu menuHost() throws Exception {
        return (ItemListMenu) field(controller, "itemListMenu");
    }

    /** The menu key on the list opens its menu; down (2) to the item, select (7). */
    private static void chooseFromMenu(Tag item) throws Exception {
        handleKey(5);
        assertTrue("the list's menu did not open", onUi(() -> menuHost().isOwnMenuVisible()));
        ListMenu menu = (ListMenu) field(menuHost(), "ownMenu");
        for (int i = 0; i < 12 && onUi(() -> menu.getSelectedItem()) != item; i++) {
            handleKey(2);
        }
        assertTrue("no such item in the list's menu", onUi(() -> menu.getSelectedItem()) == item);
        handleKey(7);
        assertTrue(!onUi(() -> menuHost().isOwnMenuVisible()));
    }

    private static Tag item(String name) throws Exception {
        return (Tag) field(panel(), name);
    }

    /** The request message of the payload (a 4-byte size, then the message) in the form. */
    private static ProtoMessage message(byte[] payload, AttributedText form) throws Exception {
        return new ProtoMessage(form).mergeFrom(Arrays.copyOfRange(payload, 4, payload.length));
    }

    /** The user invites the names in one friends list edit (type 53) written by the part. */
    private static void invite(String token, List<String> names) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        new TextField(null, new Vector<>(names), null, null, null, null, null, null, canvas, null)
                .writeTo(new DataOutputStream(payload));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(23);
        out.writeLong(7L);
        out.writeUTF("test");
        out.writeUTF("test");
        out.writeUTF("");
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        DataOutputStream paramOut = new DataOutputStream(params);
        paramOut.writeByte(1);
        paramOut.writeUTF("Auth");
        paramOut.writeUTF(token);
        out.writeByte(25);
        out.writeInt(params.size());
        out.write(params.toByteArray());
        out.writeByte(TextField.KIND_FRIENDS_EDIT);
        out.writeInt(payload.size());
        out.write(payload.toByteArray());
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/")
                .openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toByteArray());
        assertEquals(200, http.getResponseCode());
        readAll(http.getInputStream());
    }

    /**
     * The menu key on the list opens the list's menu (back closes it and leaves the list as it
     * was); its name order lists the friends by name, its distance order by their distance from
     * the user's own place, as computed here from the entries.
     */
    @Test
    public void aTheMenuSortsTheListByNameAndByDistance() throws Exception {
        handleKey(5);
        assertTrue(onUi(() -> menuHost().isOwnMenuVisible()));
        handleKey(8);
        assertTrue(!onUi(() -> menuHost().isOwnMenuVisible()));
        assertEquals(3, flags());

        chooseFromMenu(((Tag[]) field(panel(), "sortItems"))[1]);
        List<String> byName = new ArrayList<>(FRIENDS);
        byName.sort(Comparator.naturalOrder());
        await("the list by name", 3000, () -> rowNames().equals(byName));

        chooseFromMenu(((Tag[]) field(panel(), "sortItems"))[2]);
        Coordinate me = onUi(() -> panel().getEntry(0).place.getLocation());
        List<Listener> byDistance = rows();
        byDistance.sort(Comparator.comparingInt(entry -> metres(entry.place.getLocation(), me)));
        List<String> expected = new ArrayList<>();
        for (Listener entry : byDistance) {
            expected.add(entry.getName());
        }
        assertTrue(!expected.equals(byName));
        // The rows' ages (the friends were listed just now): under a minute.
        for (Listener entry : byDistance) {
            assertTrue(entry.getTimestamp() >= 0 && entry.getTimestamp() < 60000);
        }
        await("the list by distance", 3000, () -> rowNames().equals(expected));
        assertEquals(3, flags());
    }

    /**
     * On a friend's row the menu's remove item asks first: cancel sends nothing and keeps the
     * friend; confirm sends the removal (type 54 with the friend's id) and the friend leaves the
     * list, and stays out of it when the list is asked again.
     */
    @Test
    public void bRemoveFromTheMenuAsksFirstAndTheFriendLeavesTheList() throws Exception {
        Listener zoe = rows().stream().filter(e -> "zoe@x".equals(e.getName())).findFirst().get();
        Object zoeRow = onUi(() -> ((Listener) field(panel(), "entryIndex")).getWidget(zoe.getKey()));
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; focus() != zoeRow; step++) {
            assertTrue("could not reach zoe's row", System.currentTimeMillis() < end);
            handleKey(step < 10 ? 2 : 1);
        }

        chooseFromMenu(item("removeItem"));
        assertTrue(currentScreen() instanceof OptionDialog);
        OptionDialog dialog = (OptionDialog) currentScreen();
        select(field(dialog, "cancelButton"),
                () -> ((ScrollPane) field(dialog, "scrollFormScreen")).asTopLevel());
        assertEquals(null, currentScreen());
        sleep(300);
        assertEquals(0, posted(54).size());
        assertTrue(rowNames().contains("zoe@x"));

        chooseFromMenu(item("removeItem"));
        OptionDialog confirm = (OptionDialog) currentScreen();
        select(field(confirm, "confirmButton"),
                () -> ((ScrollPane) field(confirm, "scrollFormScreen")).asTopLevel());
        await("the removal sent", 3000, () -> posted(54).size() == 1);
        ProtoMessage removal = message(posted(54).get(0), MessageDescriptors.DESCRIPTOR_1141);
        assertEquals(1, removal.countValues(2));
        assertEquals(zoe.getId(), removal.getLongAt(2, 0));
        assertEquals(0, removal.countValues(1));
        await("zoe gone from the list", 3000, () -> rowNames().equals(Arrays.asList("max@x", "amy@x"))
                || rowNames().equals(Arrays.asList("amy@x", "max@x")));
        assertEquals(3, flags());
        assertEquals(null, currentScreen());
        // The list asked again (new entries) still has no zoe: the stand-in dropped her.
        List<Listener> shown = rows();
        onUi(() -> { panel().requestList(); return null; });
        await("a new list without zoe", 5000, () -> rows().stream().noneMatch(shown::contains)
                && rowNames().size() == 2 && !rowNames().contains("zoe@x"));
    }

    /**
     * The menu's code item opens the code page, a box of 4 characters: a longer code does not go
     * in, letters send nothing (no type 38) and leave the field empty; 4 digits are sent as
     * the code (type 38, 3) with the user's name (2).
     */
    @Test
    public void cTheCodePageTakesFourDigitsOnly() throws Exception {
        int before = posted(38).size();
        chooseFromMenu(item("codeItem"));
        await("the code page", 3000, () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        assertEquals(4, box.getMaxSize());
        try {
            box.setString("12345");
            throw new AssertionError("a 5-digit code went in");
        } catch (IllegalArgumentException refused) {
            // the box takes 4 characters at most
        }
        typeIntoTextBox("12ab");
        sleep(500);
        assertEquals(before, posted(38).size());
        assertEquals("", onUi(() -> ((TextField) field(panel(), "entryField")).getText()));

        chooseFromMenu(item("codeItem"));
        typeIntoTextBox("0427");
        await("the code sent", 3000, () -> posted(38).size() == before + 1);
        ProtoMessage code = message(posted(38).get(before), MessageDescriptors.DESCRIPTOR_1199);
        assertEquals(427L, code.getLong(3));
        assertEquals("dan", code.getString(2));
        Displayable shown = display.getCurrent();
        assertTrue(String.valueOf(shown), shown instanceof MainCanvas);
    }

    /**
     * The menu's text item sends the status text typed (type 38, 1); the user's own entry shows
     * it, and so does the own entry of the list asked again.
     */
    @Test
    public void eTheStatusTextStaysInTheNextList() throws Exception {
        int before = posted(38).size();
        chooseFromMenu(item("textItem"));
        typeIntoTextBox("On my way");
        await("the text sent", 3000, () -> posted(38).size() == before + 1);
        assertEquals("On my way", message(posted(38).get(before),
                MessageDescriptors.DESCRIPTOR_1199).getString(1));
        await("the text on the own entry", 3000,
                () -> "On my way".equals(onUi(() -> panel().getEntry(0).getSubtitle())));
        Listener shown = onUi(() -> panel().getEntry(0));
        onUi(() -> { panel().requestList(); return null; });
        await("the text in the next list", 5000, () -> onUi(() -> panel().getEntry(0)) != shown
                && "On my way".equals(onUi(() -> panel().getEntry(0).getSubtitle())));
    }

    private static int privacySetting() throws Exception {
        byte[] bytes = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("LOCATION_REPORTER_PRIVACY_SETTING"));
        return bytes == null ? -1 : java.nio.ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * The menu's hide and share items set the privacy mode on the sharing reporter: each sends
     * its setting (type 51) and keeps the mode (2 hidden, 0 sharing), which the status line's
     * message after it leaves as it is; the list shows the hidden mode's notice while hidden. The
     * map point's menu sets the third (1, the point as the user's place).
     */
    @Test
    public void dHideAndShareFromTheMenu() throws Exception {
        int before = posted(51).size();
        chooseFromMenu(item("hideItem"));
        await("the hidden mode sent", 3000, () -> posted(51).size() == before + 1);
        assertEquals(2, privacySetting());
        await("the hidden notice on the list", 3000,
                () -> field(field(panel(), "pageLoad"), "privacyNotice") != null);
        chooseFromMenu(item("shareItem"));
        await("the sharing mode sent", 3000, () -> posted(51).size() == before + 2);
        assertEquals(0, privacySetting());
        await("no notice on the list", 3000,
                () -> field(field(panel(), "pageLoad"), "privacyNotice") == null);
        assertEquals(3, flags());
        LocationReporter sharing = (LocationReporter) field(panel(), "locationReporter");
        assertTrue(onUi(() -> sharing.isSharingNone()));

        // The map point's menu sets the third mode, the point as where the friends see the user:
        // the menu's clear map item leaves the map, where select opens the point's menu.
        onUi(() -> {
            controller.hideItem(ItemListMenu.itemRefresh);
            return null;
        });
        chooseMapPointItem(openMapPointMenu(), "item10");
        await("the manual mode sent", 3000, () -> posted(51).size() == before + 3);
        assertEquals(1, privacySetting());
        pickFriendsRow();
        await("the list again", 5000, () -> flags() == 3);
    }

    /** The server form's widget in focus. */
    private static Object formFocus(Object form) throws Exception {
        return onUi(() -> ((ScrollPane) field(form, "pane")).asTopLevel());
    }

    /**
     * The list's menu opens the server form (its groups, type 58); a group lists the contacts
     * (type 59); ticking a friend and applying (the review, then select) sends the friends edit
     * (type 53) with the friend's id, as the list gives it, in 1; the form hands its checked
     * entries to the list's listener, which sends nothing more.
     */
    @Test
    public void fTheServerFormSendsTheTickedContactsId() throws Exception {
        chooseFromMenu(item("pickItem"));
        await("the server form's groups", 5000, () -> currentScreen() instanceof FormScreen
                && !((java.util.Hashtable<?, ?>) field(currentScreen(), "indexByItem")).isEmpty());
        Object form = currentScreen();
        java.util.Hashtable<?, ?> groups = (java.util.Hashtable<?, ?>) field(form, "indexByItem");
        long end = System.currentTimeMillis() + 3000;
        while (!groups.containsKey(formFocus(form))) {
            assertTrue("could not reach a group", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        java.util.Hashtable<?, ?> boxes = (java.util.Hashtable<?, ?>) field(form, "checkBoxItems");
        await("the contacts", 5000, () -> !boxes.isEmpty());
        end = System.currentTimeMillis() + 3000;
        // Each contact's row (in focus) holds its check box.
        java.util.concurrent.Callable<Object> box = () -> formFocus(form) instanceof TooltipButton
                ? field(formFocus(form), "scrollable") : null;
        while (!(boxes.containsKey(box.call())
                && "amy@x".equals(((ProtoMessage) boxes.get(box.call())).getString(5)))) {
            assertTrue("could not reach amy@x", System.currentTimeMillis() < end);
            handleKey(2);
        }
        handleKey(7);
        assertTrue(((CheckBox) box.call()).checked);
        int before = posted(53).size();
        // Down to the apply button (enabled by the tick); select shows the review, select sends.
        select(field(form, "applyButton"), () -> ((ScrollPane) field(form, "pane")).asTopLevel());
        handleKey(7);
        await("the friends edit", 3000, () -> posted(53).size() == before + 1);
        long amy = rows().get(rowNames().indexOf("amy@x")).getId();
        ProtoMessage edit = message(posted(53).get(before), MessageDescriptors.DESCRIPTOR_1133);
        assertEquals(1, edit.countValues(1));
        assertEquals(amy, edit.getLong(1));
        // The list's listener sends no second edit (no names were typed); amy stays listed.
        Thread.sleep(300);
        assertEquals(before + 1, posted(53).size());
        assertTrue(rowNames().contains("amy@x"));
    }
}
