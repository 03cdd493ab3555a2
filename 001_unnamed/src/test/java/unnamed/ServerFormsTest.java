package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server form in part 001, from the program's own start against the stand-in: signed in and
 * consented, the friends list's last item opens the form, which asks the server for its category
 * tree (type 58) and lists the stand-in's groups; choosing one sends their transactions (type 59),
 * whose answer the form shows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerFormsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.recordRequests = true;
        RunningApp.start();
        signInAndConsent("cat", "secret");
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static int state(ItemListScreen form) throws Exception {
        return (Integer) field(ItemListScreen.class, form, "state");
    }

    private static long varint(java.io.DataInputStream in) throws Exception {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) {
                return value;
            }
        }
    }

    /** The transactions a 59 request names: field 3 of each entry (field 1) of its message. */
    private static java.util.List<Long> transactions(byte[] payload) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(payload));
        in.readInt();
        java.util.List<Long> values = new java.util.ArrayList<>();
        while (in.available() > 0) {
            long key = varint(in);
            assertEquals("an entry (1) of the request", 1 * 8 + 2, key);
            byte[] entry = new byte[(int) varint(in)];
            in.readFully(entry);
            java.io.DataInputStream fields = new java.io.DataInputStream(new java.io.ByteArrayInputStream(entry));
            while (fields.available() > 0) {
                long tag = varint(fields);
                if (tag == 3 * 8) {
                    values.add(varint(fields));
                } else {
                    fields.skipBytes((int) varint(fields));
                }
            }
        }
        return values;
    }

    /**
     * The friends list's last item opens the form: it loads the category tree (58) and lists the
     * stand-in's six groups; select on the first sends the transactions (59), whose answer (no
     * entries) the form shows as the group's page.
     */
    @Test
    public void aTheFormListsTheGroupsAndSendsTheChoice() throws Exception {
        openFriendsList();
        long end = System.currentTimeMillis() + 5000;
        while (friendsFocus() == null || friendsFocus() != ((RegionLoader) field(ChatListPanel.class, friendsPanel(), "widgets")).closeWidget) {
            assertTrue("could not reach the form item", System.currentTimeMillis() < end);
            sendKey(2);
        }
        sendKey(7);
        await("the form", 3000, () -> activeScreen() instanceof ItemListScreen);
        ItemListScreen form = (ItemListScreen) activeScreen();
        await("the groups", 5000, () -> state(form) == 1);
        assertTrue(requestsOfKind(58) >= 1);
        Hashtable<?, ?> groups = (Hashtable<?, ?>) field(ItemListScreen.class, form, "indexMap");
        assertEquals(6, groups.size());

        ScrollPane pane = (ScrollPane) field(ItemListScreen.class, form, "scrollPane");
        end = System.currentTimeMillis() + 3000;
        while (!groups.containsKey(pane.getAttached())) {
            assertTrue("could not reach a group", System.currentTimeMillis() < end);
            sendKey(2);
        }
        int before = requestsOfKind(59);
        sendKey(7);
        await("the group's page", 5000, () -> state(form) == 3);
        assertEquals(before + 1, requestsOfKind(59));
        // One transaction per group the stand-in named (0 to 5), each with its weight.
        assertEquals(java.util.Arrays.asList(250L, 250L, 20L, 100L, 100L, 100L),
                transactions(payloads(59).get(before)));
    }

    /** Moves the form's focus down (key 2) to the item and selects it (key 7). */
    private static void choose(ItemListScreen form, String item) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (((ScrollPane) field(ItemListScreen.class, form, "scrollPane")).getAttached()
                != field(ItemListScreen.class, form, item)) {
            assertTrue("could not reach " + item, System.currentTimeMillis() < end);
            sendKey(2);
        }
        sendKey(7);
    }

    /**
     * On the group's page (as the first test left it) the stand-in's answer has no entries, so
     * nothing is ticked: the apply item leads nowhere and nothing is sent; back shows the groups.
     */
    @Test
    public void bNothingTickedIsNotApplied() throws Exception {
        ItemListScreen form = (ItemListScreen) activeScreen();
        assertEquals(3, state(form));
        int edits = requestsOfKind(47);
        choose(form, "actionLabel");
        Thread.sleep(300);
        assertEquals(3, state(form));
        assertEquals(edits, requestsOfKind(47));
        sendKey(8);
        await("the groups again", 3000, () -> state(form) == 1);
    }

    /**
     * The groups page's add item takes an address typed in its dialog; the confirm page lists it
     * and its apply item sends it (a friends list edit, type 47) and closes the form; the friends
     * list then has the address.
     */
    @Test
    public void cAnAddressAddedIsSentAndListed() throws Exception {
        ItemListScreen form = (ItemListScreen) activeScreen();
        choose(form, "searchBox");
        type("dan@example.com");
        await("the confirm page", 3000, () -> state(form) == 4);
        int edits = requestsOfKind(47);
        choose(form, "primaryButton");
        await("the edit sent", 3000, () -> requestsOfKind(47) == edits + 1);
        await("the form closed", 3000, () -> activeScreen() == null);
        softKeyOnUi(ActionBar.termsOption);
        await("the address in the friends list", 5000, () -> friendEntries().stream()
                .anyMatch(entry -> "dan@example.com".equals(entry.getRecord())));
    }

    /**
     * The form again, once eve (another user of the service) has signed in: a group's page lists
     * the contacts the stand-in knows of cat, among them eve; her row ticked, apply opens the
     * confirm page, whose apply item sends her entry's id (type 47, 1); the friends list then has
     * eve.
     */
    @Test
    public void dATickedEntryIsSentAndListed() throws Exception {
        signInElsewhere("eve", "pw");
        openFriendsList();
        long end = System.currentTimeMillis() + 5000;
        while (friendsFocus() != ((RegionLoader) field(ChatListPanel.class, friendsPanel(), "widgets")).closeWidget) {
            assertTrue("could not reach the form item", System.currentTimeMillis() < end);
            sendKey(2);
        }
        sendKey(7);
        await("the groups", 5000, () -> activeScreen() instanceof ItemListScreen
                && state((ItemListScreen) activeScreen()) == 1);
        ItemListScreen form = (ItemListScreen) activeScreen();
        Hashtable<?, ?> groups = (Hashtable<?, ?>) field(ItemListScreen.class, form, "indexMap");
        ScrollPane pane = (ScrollPane) field(ItemListScreen.class, form, "scrollPane");
        for (end = System.currentTimeMillis() + 3000; !groups.containsKey(pane.getAttached()); sendKey(2)) {
            assertTrue("could not reach a group", System.currentTimeMillis() < end);
        }
        sendKey(7);
        await("the group's page", 5000, () -> state(form) == 3);
        Hashtable<?, ?> entries = (Hashtable<?, ?>) field(ItemListScreen.class, form, "entryItems");
        ScrollPane page = (ScrollPane) field(ItemListScreen.class, form, "scrollPane");
        java.util.concurrent.Callable<WireMessage> focused = () -> page.getAttached() instanceof ChildWidget
                ? (WireMessage) entries.get(field(ChildWidget.class, page.getAttached(), "container")) : null;
        for (end = System.currentTimeMillis() + 3000; focused.call() == null
                || !"eve".equals(focused.call().getString(5)); sendKey(2)) {
            assertTrue("could not reach eve's row", System.currentTimeMillis() < end);
        }
        long id = focused.call().getLong(4);
        sendKey(7);
        choose(form, "actionLabel");
        await("the confirm page", 3000, () -> state(form) == 4);
        int edits = requestsOfKind(47);
        choose(form, "primaryButton");
        await("the edit sent", 3000, () -> requestsOfKind(47) == edits + 1);
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(payloads(47).get(edits)));
        in.readInt();
        assertEquals(1 * 8, varint(in));
        assertEquals(id, varint(in));
        softKeyOnUi(ActionBar.termsOption);
        await("eve in the friends list", 5000, () -> friendEntries().stream()
                .anyMatch(entry -> "eve".equals(entry.getRecord())));
    }
}
