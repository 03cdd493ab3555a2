package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningApp.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Answering invites in part 001. Two other users (each a session of its own with the stand-in:
 * its sign-in and its list update, type 47, written by the part's TextField) invite "bob"; the
 * app, signed in as bob and consenting, shows the friends list, whose invites item opens the
 * invite screen, a page per invite; its answer goes back as one type 47 update with the id lists,
 * and the declined ids are kept in FRIENDS_INVITE_REJECTED.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvitesTest {

    /** The other users' tokens. */
    private static String ann;
    private static String cal;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        ann = token("ann", "pw");
        invite(ann, "bob");
        cal = token("cal", "pw");
        invite(cal, "bob");
        assertEquals(Integer.valueOf(2), listOf(cal).get("bob"));

        // The sign-in item: the sign-in page's rows, then the consent.
        signInAndConsent("bob", "secret");
        softKeyOnUi(ActionBar.termsOption);
        await("the invites in the list", 5000, () -> entry("ann") != null && entry("ann").isPending()
                && entry("cal") != null && entry("cal").isPending());
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** The list's entry of the user named so (its account, profile 112), or null. */
    private static PlayerSession entry(String name) throws Exception {
        for (PlayerSession entry : friendEntries()) {
            if (name.equals(entry.getRecord())) {
                return entry;
            }
        }
        return null;
    }

    /** The list's invites item, selected: the invite screen. */
    private static FriendInviteScreen openInvites() throws Exception {
        Object widgets = field(ChatListPanel.class, friendsPanel(), "widgets");
        java.util.concurrent.Callable<Object> item = () -> field(widgets.getClass(), widgets, "rightWidget");
        await("the invites item", 3000, () -> item.call() != null);
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; friendsFocus() != item.call(); step++) {
            assertTrue("could not reach the invites item", System.currentTimeMillis() < end);
            sendKey(step < 10 ? 1 : 2);
        }
        sendKey(7);
        await("the invite screen", 3000, () -> activeScreen() instanceof FriendInviteScreen);
        return (FriendInviteScreen) activeScreen();
    }

    /** On the invite screen: the option (0 the first) chosen, then its next button. */
    private static void answer(FriendInviteScreen invites, int option) throws Exception {
        java.util.concurrent.Callable<Object> focus = () -> ((BorderedWidget) field(
                FriendInviteScreen.class, invites, "page")).getAttached();
        if (option > 0) {
            select(focus, ((TextField) field(FriendInviteScreen.class, invites, "selector")).getItem(option));
        }
        select(focus, field(FriendInviteScreen.class, invites, "nextButton"));
    }

    private static void select(java.util.concurrent.Callable<Object> focus, Object widget)
            throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (focus.call() != widget) {
            assertTrue("could not reach " + widget, System.currentTimeMillis() < end);
            sendKey(2);
        }
        sendKey(7);
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Signs the user in at the stand-in's sign-in service; its token. */
    private static String token(String user, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/login")
                .openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("user=" + user + "&password=" + password)
                .getBytes(StandardCharsets.UTF_8));
        String reply = new String(readAll(http.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(reply, reply.startsWith("Auth="));
        return reply.substring(5).trim();
    }

    /** Posts one request as the signed-in user (a batch of its own); the reply element's bytes. */
    private static byte[] post(String token, int kind, byte[] payload) throws Exception {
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
        out.writeByte(kind);
        out.writeInt(payload.length);
        out.write(payload);
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/")
                .openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toByteArray());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                readAll(http.getInputStream())));
        assertEquals(23, in.readShort());
        while (true) {
            int type = in.readUnsignedByte();
            byte[] element = new byte[in.readInt()];
            in.readFully(element);
            if (type == kind) {
                return element;
            }
        }
    }

    /** The user invites the name, by the part's own list update (type 47). */
    private static void invite(String token, String name) throws Exception {
        Vector<String> names = new Vector<>();
        names.addElement(name);
        TextField update = new TextField(null, names, null, null, null, null, null, null, canvas, null);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        update.writeTo(new DataOutputStream(payload));
        post(token, update.getTypeCode(), payload.toByteArray());
    }

    /** The user's friends list as the stand-in gives it: account (profile 112) to status (128). */
    private static java.util.Map<String, Integer> listOf(String token) throws Exception {
        byte[] search = {0, 0, 0, 2, 0x08, 0x07};
        WireMessage reply = Place.readMessage(Protocol.summarySchema,
                new DataInputStream(new ByteArrayInputStream(post(token, 30, search))));
        java.util.Map<String, Integer> list = new java.util.LinkedHashMap<>();
        for (int i = 0; i < reply.getCount(8); i++) {
            WireMessage place = reply.getMessageAt(8, i);
            list.put(Place.getNestedString(place, 110, 112),
                    Place.getNestedIntOrDefault(place, 110, 128, -1));
        }
        return list;
    }

    private static long[] rejected() throws Exception {
        byte[] stored = LocationReporter.getInstance().getStore().read("FRIENDS_INVITE_REJECTED");
        if (stored == null) {
            return new long[0];
        }
        LongList list = LongList.fromByteArray(stored);
        long[] ids = new long[list.size];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getAt(i);
        }
        return ids;
    }

    /**
     * Ann's and cal's invites are in bob's list; the invites item opens the invite screen (two
     * invites), whose first option accepts ann's: one update (type 47) with her id; back then
     * leaves cal's unanswered. The stand-in's lists then have ann and bob sharing with each
     * other, and bob's list asked again has ann as a friend (status 2).
     */
    @Test
    public void aAnInviteAcceptedMakesBothFriends() throws Exception {
        FriendInviteScreen invites = openInvites();
        assertEquals(2, ((Vector<?>) field(FriendInviteScreen.class, invites, "invites")).size());
        answer(invites, 0);
        sendKey(8);
        await("the invite screen to close", 3000, () -> !(activeScreen() instanceof FriendInviteScreen));
        String bob = token("bob", "secret");
        await("ann sharing with bob", 5000, () -> Integer.valueOf(2).equals(listOf(bob).get("ann")));
        assertEquals(Integer.valueOf(2), listOf(ann).get("bob"));
        softKeyOnUi(ActionBar.termsOption);
        await("ann in bob's list as a friend", 5000, () -> entry("ann") != null
                && entry("ann").isConfirmed());
        assertTrue(entry("cal").isPending());
        assertEquals(0, rejected().length);
    }

    /**
     * The invites item again has cal's; the third option declines it: cal's id is kept in
     * FRIENDS_INVITE_REJECTED, bob's list asked again has no cal, and cal's list no longer has bob.
     */
    @Test
    public void bAnInviteDeclinedIsKeptAsRejected() throws Exception {
        FriendInviteScreen invites = openInvites();
        long id = entry("cal").getUserId().longValue();
        answer(invites, 2);
        await("the invite screen to close", 3000, () -> !(activeScreen() instanceof FriendInviteScreen));
        await("the declined id kept", 3000, () -> rejected().length == 1 && rejected()[0] == id);
        softKeyOnUi(ActionBar.termsOption);
        await("cal gone from bob's list", 5000, () -> entry("cal") == null && entry("ann") != null);
        assertTrue(!listOf(cal).containsKey("bob"));
    }
}
