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
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Answering invites in part 003. Another user (a session of its own with the stand-in: its sign-in
 * and its friends list edit, type 53, written by the part's TextField) invites "bob"; the app,
 * signed in as bob, opens the friends list, whose invites item opens the invite screen; its answer
 * goes back as one type 53 edit with the id lists, and the declined ids are kept in
 * FRIENDS_INVITE_REJECTED.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvitesTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        RunningApp.start(true);
        pickFriendsRow();
        LoginPage page = (LoginPage) currentScreen();
        select(field(page, "userItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox("bob");
        select(field(page, "passwordItem"), () -> page.scrollPane.asTopLevel());
        typeIntoTextBox("secret");
        select(field(page, "submitItem"), () -> page.scrollPane.asTopLevel());
        await("the consent page", 5000, () -> currentScreen() instanceof ConsentScreen);
        ConsentScreen consent = (ConsentScreen) currentScreen();
        select(field(consent, "acceptLink"),
                () -> ((OutlinedText) field(consent, "panel")).asTopLevel());
        await("the consent to be recorded", 5000, () -> onUi(() -> MapScreen.areTermsAccepted()));
        ann = token("ann", "pw");
        invite(ann, "bob");
        cal = token("cal", "pw");
        invite(cal, "bob");
        assertEquals(Integer.valueOf(2), listOf(cal).get("bob"));
        pickFriendsRow();
        await("the invites in the list", 5000, () -> entry("ann") != null && entry("ann").hasFavourite()
                && entry("cal") != null && entry("cal").hasFavourite());
    }

    /** The other users' tokens. */
    private static String ann;
    private static String cal;

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }




    /** The panel's entries by name (the first is the user). */
    private static List<Listener> entries() throws Exception {
        return onUi(() -> {
            List<Listener> entries = new ArrayList<>();
            LocationHistoryPanel panel = panel();
            if (panel.hasModel()) {
                for (int i = 0; i < ((UiHelper) field(MapScreen.class, panel, "model")).getWidth(); i++) {
                    entries.add(panel.getEntry(i));
                }
            }
            return entries;
        });
    }

    private static Listener entry(String name) throws Exception {
        for (Listener entry : entries()) {
            if (name.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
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

    /** The friends list's invites item, selected. */
    private static InviteScreen openInvites() throws Exception {
        await("the invites item", 3000, () -> field(field(panel(), "pageLoad"), "favoritesButton") != null);
        Object item = field(field(panel(), "pageLoad"), "favoritesButton");
        long end = System.currentTimeMillis() + 5000;
        for (int step = 0; focus() != item; step++) {
            assertTrue("could not reach the invites item", System.currentTimeMillis() < end);
            handleKey(step < 10 ? 1 : 2);
        }
        handleKey(7);
        await("the invite screen", 3000, () -> currentScreen() instanceof InviteScreen);
        return (InviteScreen) currentScreen();
    }

    /** On the invite screen: the option (0 the first) chosen, then its next button. */
    private static void answer(InviteScreen screen, int option) throws Exception {
        java.util.concurrent.Callable<Object> focus =
                () -> ((OutlinedText) field(screen, "panel")).asTopLevel();
        if (option > 0) {
            select(((TextField) field(screen, "textField")).getOption(option), focus);
        }
        select(field(screen, "nextButton"), focus);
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

    /** The user invites the name, by the part's own friends list edit (type 53). */
    private static void invite(String token, String name) throws Exception {
        Vector<String> names = new Vector<>();
        names.addElement(name);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        new TextField(null, names, null, null, null, null, null, null, canvas, null)
                .writeTo(new DataOutputStream(payload));
        post(token, TextField.KIND_FRIENDS_EDIT, payload.toByteArray());
    }

    /** The user's friends list as the stand-in gives it: name to status (profile 128). */
    private static java.util.Map<String, Integer> listOf(String token) throws Exception {
        byte[] search = {0, 0, 0, 2, 0x08, 0x07};
        ProtoMessage reply = Place.readNode(MessageDescriptors.DESCRIPTOR_1211,
                new DataInputStream(new ByteArrayInputStream(post(token, 30, search))));
        java.util.Map<String, Integer> list = new java.util.LinkedHashMap<>();
        for (int i = 0; i < reply.countValues(8); i++) {
            Place place = Place.wrap(reply.getMessageAt(8, i));
            list.put(place.getName(), Place.getIntAtOr(place.message, 110, 128, -1));
        }
        return list;
    }

    private static long[] rejected() throws Exception {
        byte[] stored = onUi(() -> LocationReporter.getInstance().getStorage()
                .readFile("FRIENDS_INVITE_REJECTED"));
        if (stored == null) {
            return new long[0];
        }
        LongList list = LongList.fromBytes(stored);
        long[] ids = new long[list.size];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getAt(i);
        }
        return ids;
    }

    /**
     * Ann and cal invite bob; bob's friends list has them as invites, keyed by their server ids;
     * the invites item opens the invite screen, whose first option accepts ann's: one edit (type
     * 53) with her id; back then leaves cal's unanswered. The list, asked again, has ann sharing,
     * as the stand-in's list for ann has bob.
     */
    @Test
    public void aAnInviteAcceptedMakesBothFriends() throws Exception {
        InviteScreen screen = openInvites();
        assertEquals(2, onUi(() -> ((java.util.Vector<?>) field(screen, "invites")).size()).intValue());
        Listener invite = entry("ann");
        assertEquals("ann", onUi(() -> invite.getSource()));
        assertTrue(invite.getId() > 0 && invite.getId() != "ann".hashCode());
        answer(screen, 0);
        handleKey(8);
        await("the invite screen to close", 3000, () -> !(currentScreen() instanceof InviteScreen));
        await("ann in bob's list as a friend", 5000, () -> entry("ann") != null
                && !entry("ann").hasFavourite()
                && Place.getIntAtOr(entry("ann").place.message, 110, 128, -1) == 2);
        assertEquals(Integer.valueOf(2), listOf(ann).get("bob"));
        assertTrue(entry("cal").hasFavourite());
        assertEquals(0, rejected().length);
    }

    /**
     * The invites item again has cal's; the third option declines it: cal's id is kept in
     * FRIENDS_INVITE_REJECTED, the list asked again has no cal, and cal's list no longer has bob.
     */
    @Test
    public void bAnInviteDeclinedIsKeptAsRejected() throws Exception {
        InviteScreen screen = openInvites();
        long id = entry("cal").getId();
        answer(screen, 2);
        await("the invite screen to close", 3000, () -> !(currentScreen() instanceof InviteScreen));
        await("the declined id kept", 3000, () -> rejected().length == 1 && rejected()[0] == id);
        await("cal gone from bob's list", 5000, () -> entry("cal") == null && entry("ann") != null);
        assertTrue(!listOf(cal).containsKey("bob"));
    }
}
