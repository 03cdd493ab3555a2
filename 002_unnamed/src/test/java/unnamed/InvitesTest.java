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
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Answering invites in part 002. Two other users (each a session of its own with the stand-in:
 * its sign-in and its friends list edit, type 47, written by the part's TextEntryScreen) invite
 * "bob"; the app, signed in as bob and consenting, shows the friends list, whose invites item
 * opens the invite screen, drawn over the map; its answer goes back as one type 47 edit with
 * the id lists, and the declined ids are kept in FRIENDS_INVITE_REJECTED.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvitesTest {

    /** The other users' tokens. */
    private static String ann;
    private static String cal;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start();
        reachTheMap();
        ann = token("ann", "pw");
        invite(ann, "bob");
        cal = token("cal", "pw");
        invite(cal, "bob");
        assertEquals(Integer.valueOf(2), listOf(cal).get("bob"));

        // The options menu's friends item, the sign-in screen's rows, then the consent.
        await("the options command", 3000, () -> commandFor(ServiceTable.OPTIONS) != null);
        choose(ServiceTable.OPTIONS);
        ListBox popup = (ListBox) field(field(engine, "toolBar"), "popup");
        for (int i = 0; i < popup.getItemCount()
                && !ToolBar.copyAction.equals(popup.getSelectedItem()); i++) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the sign-in screen", 3000, () -> task() instanceof LoginScreen);
        LoginScreen login = (LoginScreen) task();
        await("the sign-in form", 3000, () -> field(login, "userWidget") != null);
        select(() -> ((MenuList) field(login, "form")).getActiveWidget(), field(login, "userWidget"));
        type("bob");
        select(() -> ((MenuList) field(login, "form")).getActiveWidget(), field(login, "passWidget"));
        type("secret");
        select(() -> ((MenuList) field(login, "form")).getActiveWidget(), field(login, "submitButton"));
        await("the consent screen", 5000, () -> task() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) task();
        long end = System.currentTimeMillis() + 3000;
        while (onUi(() -> ((MarkerFrame) field(consent, "panel")).getActiveWidget())
                != field(consent, "cmdPrimary")) {
            assertTrue("could not reach the consent item", System.currentTimeMillis() < end);
            press(canvas.getKeyCode(Canvas.UP));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        await("the consent to be recorded", 5000, NavigationHandler::isTermsAccepted);
        await("the invites in the list", 5000, () -> entry("ann") != null && entry("ann").needsReply()
                && entry("cal") != null && entry("cal").needsReply());
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    private static Object task() throws Exception {
        return onUi(() -> engine.currentTask());
    }

    /** Moves the focus down until it is on the widget, and selects it. */
    private static void select(java.util.concurrent.Callable<Object> focus, Object widget)
            throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (onUi(focus) != widget) {
            assertTrue("could not reach " + widget, System.currentTimeMillis() < end);
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    private static LocationHistoryScreen friends() throws Exception {
        return (LocationHistoryScreen) field(field(engine, "mapCanvas"), "overlay");
    }

    /** The friends list's entry named so, or null. */
    private static SyncSession entry(String name) throws Exception {
        return onUi(() -> {
            Vector<?> entries = (Vector<?>) field(friends(), "entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                SyncSession entry = (SyncSession) entries.elementAt(i);
                if (name.equals(entry.store.getLabel())) {
                    return entry;
                }
            }
            return null;
        });
    }

    /** The friends list's invites item, selected: the invite screen. */
    private static FriendInviteScreen openInvites() throws Exception {
        java.util.concurrent.Callable<Object> item = () -> field(field(friends(), "controls"), "hintC");
        await("the invites item", 3000, () -> item.call() != null);
        for (int i = 0; i < 16 && onUi(() -> ((WidgetContainer) field(friends(), "currentItem"))
                .getActiveWidget()) != item.call(); i++) {
            key(i < 8 ? 1 : 2);
        }
        key(7);
        await("the invite screen", 3000, () -> task() instanceof FriendInviteScreen);
        FriendInviteScreen screen = (FriendInviteScreen) task();
        assertTrue("the invite screen not drawn", shows((Widget) field(screen, "panel")));
        return screen;
    }

    /** On the invite screen: the option (0 the first) chosen, then its next button. */
    private static void answer(FriendInviteScreen screen, int option) throws Exception {
        java.util.concurrent.Callable<Object> focus =
                () -> ((OutlinedPanel) field(screen, "panel")).getActiveWidget();
        if (option > 0) {
            select(focus, ((TextEntryScreen) field(screen, "selection")).getItem(option));
        }
        select(focus, field(screen, "buttonNext"));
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
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/accounts/ClientLogin").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("Email=" + user + "&Passwd=" + password)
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

    /** The user invites the name, by the part's own friends list edit (type 47). */
    private static void invite(String token, String name) throws Exception {
        Vector<String> names = new Vector<>();
        names.addElement(name);
        TextEntryScreen edit = new TextEntryScreen(null, names, null, null, null, null, null, null,
                canvas, null);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        edit.write(new DataOutputStream(payload));
        edit.read(new DataInputStream(new ByteArrayInputStream(
                post(token, edit.getOrder(), payload.toByteArray()))));
    }

    /** The user's friends list as the stand-in gives it: name to status (profile 128). */
    private static java.util.Map<String, Integer> listOf(String token) throws Exception {
        byte[] search = {0, 0, 0, 2, 0x08, 0x07};
        DataRecord reply = Checker.readBag(null,
                new DataInputStream(new ByteArrayInputStream(post(token, 30, search))));
        java.util.Map<String, Integer> list = new java.util.LinkedHashMap<>();
        for (int i = 0; i < reply.count(8); i++) {
            DataRecord place = reply.getRecordAt(8, i);
            DataRecord profile = place.getRecord(110);
            list.put(place.getRecord(18).getString(19),
                    profile == null ? -1 : profile.getIntOrDefault(128, -1));
        }
        return list;
    }

    private static long[] rejected() throws Exception {
        byte[] stored = onUi(() -> AppConfig.getServices().getStorage()
                .read("FRIENDS_INVITE_REJECTED"));
        if (stored == null) {
            return new long[0];
        }
        LongList list = LongList.fromBytes(stored);
        long[] ids = new long[list.size];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    /**
     * Ann's and cal's invites are in bob's list; the invites item opens the invite screen (two
     * invites), whose first option, chosen at the start, accepts ann's: one edit (type 47) with
     * her id; back then leaves cal's unanswered. The stand-in's lists then have ann and bob
     * sharing with each other, and bob's list asked again has ann as a friend.
     */
    @Test
    public void aAnInviteAcceptedMakesBothFriends() throws Exception {
        FriendInviteScreen screen = openInvites();
        assertEquals(2, ((Vector<?>) field(screen, "queue")).size());
        SyncSession invite = entry("ann");
        assertEquals("ann", invite.getVersion());
        answer(screen, 0);
        key(8);
        await("the invite screen to close", 3000, () -> !(task() instanceof FriendInviteScreen));
        String bob = onUi(() -> EmptyTile.storedToken("local"));
        await("ann sharing with bob", 5000, () -> Integer.valueOf(2).equals(listOf(bob).get("ann")));
        assertEquals(Integer.valueOf(2), listOf(ann).get("bob"));
        await("ann in bob's list as a friend", 5000, () -> entry("ann") != null
                && entry("ann").isStateTwo());
        assertTrue(entry("cal").needsReply());
        assertEquals(0, rejected().length);
    }

    /**
     * The invites item again has cal's; the third option declines it: cal's id is kept in
     * FRIENDS_INVITE_REJECTED, bob's list has no cal, and cal's list no longer has bob.
     */
    @Test
    public void bAnInviteDeclinedIsKeptAsRejected() throws Exception {
        FriendInviteScreen screen = openInvites();
        long id = entry("cal").getUserId().longValue();
        answer(screen, 2);
        await("the invite screen to close", 3000, () -> !(task() instanceof FriendInviteScreen));
        await("the declined id kept", 3000, () -> rejected().length == 1 && rejected()[0] == id);
        await("cal gone from bob's list", 5000, () -> entry("cal") == null && entry("ann") != null);
        assertTrue(!listOf(cal).containsKey("bob"));
    }
}

