/*
 * Part of the map server stand-in: the replies about the user and friends (types 38, 41, 43, 45,
 * 47, 48, 49, 51 to 54, 58, 59). Most carry a status: 1 status 0 (done), 2 a message with 1 the
 * detail code 0. The sharing setting sent with type 51 is kept per session and given back by
 * type 52. A cell lookup (type 41) gives a point made from the cell asked by a plain
 * deterministic mapping (see cellPoint), not a real cell's position. A friend invited by a
 * friends list edit (type 53, or 47) is kept for the signed-in user (for the session when no one
 * is signed in) and listed by the friends search (type 30, version 7) as sharing at once. A user
 * invited by name sees the inviter in its own list as an invite (status 1) until it answers with
 * the edit's id lists: 1 or 4 accept (then both list each other as sharing), 5 or 6 decline (the
 * invite is gone, and the inviter's list drops the name). The ids a type 54 removes (its 2) leave
 * the list: the friend invited is dropped, a sharing pair ends both ways, an invite is declined.
 * The status text a user (or session) sends with type 38 (its 1) is kept and given back on its
 * place in each friends list (details 90 -> 94 -> 8 and profile 113), whose places also carry
 * their names in 90 -> 94 -> 2. The server form's transactions (type 59) list the session's
 * contacts (the names it invited, the users it shares with or that invited it, the other users
 * the sign-in service knows) in each group asked, up to the count asked; a contact's id sent back
 * in an edit's 1 invites it.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    static final int SYNC = 38;
    static final int CELL = 41;
    static final int FRIENDS = 43;
    static final int PANORAMA_VISITED = 45;
    static final int PHOTOS = 48;
    static final int PLACE_EDIT = 49;
    static final int SHARING_SET = 51;
    static final int SHARING = 52;
    static final int FRIENDS_EDIT = 53;
    static final int INVITES = 47;
    static final int FRIEND_IDS = 54;
    static final int GROUPS = 58;
    static final int GROUPS_SET = 59;

    /** The groups the parts name themselves (their labels are the parts' own): 0 to 5. */
    static final int BUILT_IN_GROUPS = 6;

    /** The version of a search (type 30) that asks for the friends list. */
    static final int FRIENDS_SEARCH = 7;

    /** The names each user (or session, when no one is signed in) invited, in order. */
    private final Map<String, List<String>> friends = new ConcurrentHashMap<String, List<String>>();

    /** Per user name, the users whose invite it has not answered yet, in order. */
    private final Map<String, List<String>> invites = new ConcurrentHashMap<String, List<String>>();

    /** Per user name, the users it accepted the invite of or that accepted its invite. */
    private final Map<String, List<String>> accepted = new ConcurrentHashMap<String, List<String>>();

    /** The status text each user (or session, when no one is signed in) last sent (type 38, 1). */
    private final Map<String, String> statuses = new ConcurrentHashMap<String, String>();

    /** The last sharing setting each session sent (type 51), as sent. */
    private final Map<Long, byte[]> sharing = new ConcurrentHashMap<Long, byte[]>();

    byte[] answer(int type, byte[] payload, MapServer.Session session) throws IOException {
        switch (type) {
            case CELL:
                return cell(Proto.unframe(payload), session);
            case PHOTOS:
                return photos(Proto.unframe(payload));
            case PLACE_EDIT:
                return placeEdit(Proto.unframe(payload));
            case SHARING_SET:
                Proto.Field set = Proto.unframe(payload).first(1);
                if (set != null && set.value instanceof byte[]) {
                    sharing.put(session.id, (byte[]) set.value);
                }
                return status().framed();
            case SHARING:
                return sharing(session);
            case GROUPS:
                return groups();
            case FRIENDS_EDIT:
            case INVITES:
                return friendsEdit(Proto.unframe(payload), session);
            case FRIEND_IDS:
                return removeFriends(Proto.unframe(payload), session);
            case SYNC:
                // 1 the status text (the other fields, a name with a code or a message, are taken).
                String text = Proto.unframe(payload).string(1);
                if (text != null) {
                    statuses.put(owner(session), text);
                }
                return status().framed();
            case GROUPS_SET:
                return formEntries(payload, session);
            default:
                // 43, 45: done, nothing to add.
                return status().framed();
        }
    }

    /**
     * The friends list edit (type 53; part 001 sends the same form as type 47): 1 and 4 to 8 id
     * lists, 2 the names (phone numbers or addresses) to invite, 3 other names. Each name
     * invited (trimmed, not empty) is kept as the owner's friend, and the signed-in user as an
     * invite of that name (inviting one's inviter accepts its invite). The ids of 1 and 4 accept,
     * those of 5 and 6 decline, the signed-in user's invites from the users of those ids; an id
     * of 1 that no invite has but a contact (see contacts) has invites that contact by name.
     * Reply: 1 status 0, 2 (1 0).
     */
    private byte[] friendsEdit(Proto request, MapServer.Session session) throws IOException {
        List<String> list = list(friends, owner(session));
        for (Proto.Field field : request.fields) {
            if (field.tag == 2 && field.value instanceof byte[]) {
                invite(list, Proto.utf8((byte[]) field.value).trim(), session);
            } else if (field.tag == 1 && field.value instanceof Long
                    && !waiting(session.user, (Long) field.value)
                    && contact(session, (Long) field.value) != null) {
                // A contact's id (as a server form lists it, type 59) invites the contact.
                invite(list, contact(session, (Long) field.value), session);
            } else if (field.value instanceof Long && session.user != null
                    && (field.tag == 1 || (field.tag >= 4 && field.tag <= 6))) {
                answer(session.user, (Long) field.value, field.tag <= 4);
            }
        }
        return status().framed();
    }

    /**
     * The friends' ids (type 54): 1 the ids to show again (taken; the stand-in keeps no hidden
     * state), 2 the ids to remove. Each removed id leaves the owner's friends and, with a user
     * signed in, its sharing both ways; an invite of that id is declined. Reply: the status.
     */
    private byte[] removeFriends(Proto request, MapServer.Session session) {
        for (Proto.Field field : request.fields) {
            if (field.tag != 2 || !(field.value instanceof Long)) {
                continue;
            }
            long id = (Long) field.value;
            List<String> list = list(friends, owner(session));
            for (String name : list) {
                if (friendId(name) == id) {
                    list.remove(name);
                }
            }
            if (session.user != null) {
                for (String user : list(accepted, session.user)) {
                    if (friendId(user) == id) {
                        list(accepted, session.user).remove(user);
                        list(accepted, user).remove(session.user);
                    }
                }
                answer(session.user, id, false);
            }
        }
        return status().framed();
    }

    /** Invites the name (not empty) into the owner's list, as the edit's 2 does. */
    private void invite(List<String> list, String name, MapServer.Session session) {
        if (name.length() > 0 && !list.contains(name)) {
            list.add(name);
        }
        if (session.user != null && list(invites, session.user).contains(name)) {
            // Inviting a user whose invite waits for the answer accepts it.
            answer(session.user, friendId(name), true);
        }
        if (name.length() > 0 && session.user != null && !name.equals(session.user)
                && !list(accepted, name).contains(session.user)
                && !list(invites, name).contains(session.user)) {
            list(invites, name).add(session.user);
        }
    }

    /** Whether an invite from the user of the id waits for the user's answer. */
    private boolean waiting(String user, long id) {
        if (user != null) {
            for (String inviter : list(invites, user)) {
                if (friendId(inviter) == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The session's contacts, in order: the names the owner invited, then (signed in) the users it
     * shares with and those whose invite waits, then the other users the sign-in service knows.
     */
    private List<String> contacts(MapServer.Session session) {
        List<String> names = new java.util.ArrayList<String>(list(friends, owner(session)));
        List<String> more = new java.util.ArrayList<String>();
        if (session.user != null) {
            more.addAll(list(accepted, session.user));
            more.addAll(list(invites, session.user));
        }
        more.addAll(SignIn.users());
        for (String name : more) {
            if (!names.contains(name) && !name.equals(session.user)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The session's contact of the id, or null. */
    private String contact(MapServer.Session session, long id) {
        for (String name : contacts(session)) {
            if (friendId(name) == id) {
                return name;
            }
        }
        return null;
    }

    /**
     * The server form's transactions (type 59): repeated 1 (2 a group, as the groups reply, type
     * 58, gives it: 1 its number; 3 the most entries asked for it). Reply: the status, then a
     * group 3 per contact (see contacts) that some group asked has room for: 4 its id (as the
     * friends list gives it), 5 the name, 6 the address (the name), 7 0, 8 false (part 001's
     * reader needs it; the stand-in marks no contact), and a 9 per group asked with room left, in
     * order up to its count (the stand-in keeps no groups of its own). A payload in another form
     * gets no entries.
     */
    private byte[] formEntries(byte[] payload, MapServer.Session session) {
        Proto reply = status();
        try {
            List<Proto> groups = Proto.unframe(payload).messages(1);
            long[] room = new long[groups.size()];
            for (int i = 0; i < room.length; i++) {
                room[i] = groups.get(i).number(3, 0);
            }
            for (String name : contacts(session)) {
                Proto entry = new Proto().putInt(4, friendId(name)).putString(5, name)
                        .putString(6, name).putInt(7, 0).putBool(8, false);
                boolean listed = false;
                for (int i = 0; i < room.length; i++) {
                    Proto.Field group = groups.get(i).first(2);
                    if (room[i] > 0 && group != null && group.value instanceof byte[]) {
                        entry.putBytes(9, (byte[]) group.value);
                        room[i]--;
                        listed = true;
                    }
                }
                if (listed) {
                    reply.putGroup(3, entry);
                }
            }
        } catch (IOException | RuntimeException e) {
            return status().framed();
        }
        return reply.framed();
    }

    /** The user's answer to the invite from the user of the id: accepted, or declined. */
    private void answer(String user, long id, boolean accept) {
        for (String inviter : list(invites, user)) {
            if (friendId(inviter) == id) {
                list(invites, user).remove(inviter);
                if (accept) {
                    list(accepted, user).add(inviter);
                    list(accepted, inviter).add(user);
                } else {
                    list(friends, inviter).remove(user);
                }
            }
        }
    }

    /** The key the session's invited names are kept by: the signed-in user, or the session. */
    private static String owner(MapServer.Session session) {
        return session.user != null ? session.user : "session " + session.id;
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
    }

    /**
     * The friends search (type 30, version 7): the search reply's form (1 kind 0, 3 the query, 7
     * the viewport asked, 11 offset 0, 13 the count) with 8 a place per entry: first the user at
     * the viewport's centre (named when signed in: the "Auth" parameter's user), then each friend the session added, named by its address (2 and the
     * reference group 18 with 19; 22 true as a search's places; 90 its details; 110 its profile) at a point near
     * the centre made from the address; then the users whose invite the user accepted or who
     * accepted the user's, and last the users whose invite waits for the user's answer (status 1).
     */
    byte[] friendsList(Proto request, MapServer.Session session) throws IOException {
        Proto viewport = request.message(3);
        int[] centre = Places.read(viewport == null ? null : viewport.message(1));
        List<String> list = new java.util.ArrayList<String>(list(friends, owner(session)));
        if (session.user != null) {
            for (String user : list(accepted, session.user)) {
                if (!list.contains(user)) {
                    list.add(user);
                }
            }
        }
        int sharing = list.size();
        if (session.user != null) {
            list.addAll(list(invites, session.user));
        }
        Proto reply = new Proto().putInt(1, 0).putString(3, "")
                .putMessage(7, new Proto().putMessage(1, Places.point(centre[0], centre[1]))
                        .putInt(2, viewport == null ? 0 : viewport.number(2, 0))
                        .putInt(3, viewport == null ? 0 : viewport.number(3, 0)));
        Proto me = new Proto().putInt(1, 0).putString(2, session.user == null ? "" : session.user)
                .putMessage(3, Places.geometry(centre[0], centre[1])).putBool(22, true);
        if (session.user != null) {
            me.putString(4, session.user).putGroup(18, new Proto().putString(19, session.user));
        }
        String name = session.user == null ? "" : session.user;
        reply.putMessage(8, me.putGroup(90, details(name, owner(session)))
                .putGroup(110, profile(0, name, 2, owner(session))));
        int count = 1;
        for (String address : list) {
            int h = address.hashCode();
            int latitude = centre[0] + Math.floorMod(h, 2001) - 1000;
            int longitude = centre[1] + Math.floorMod(h >>> 11, 2001) - 1000;
            reply.putMessage(8, new Proto().putInt(1, 0).putString(2, address)
                    .putMessage(3, Places.geometry(latitude, longitude))
                    .putString(4, address)
                    .putGroup(18, new Proto().putString(19, address)).putBool(22, true)
                    .putGroup(90, details(address, address))
                    .putGroup(110, profile(friendId(address), address, count > sharing ? 1 : 2, address)));
            count++;
        }
        return reply.putInt(11, 0).putInt(13, count).framed();
    }

    /** A friend's id, made from the address: positive, the same for the same address. */
    static long friendId(String address) {
        return (address.hashCode() & 0x7fffffffL) + 1;
    }

    /**
     * The place's friend profile (group 110): 111 the id, 112 the name, 128 the status (2 sharing
     * with the user: the stand-in's friends take an invite at once; 1 an invite to the user, not
     * answered yet), 129 false, 134 true (sharing its location), and 113 the status text the
     * user of the key last sent (type 38), when it sent one.
     */
    private Proto profile(long id, String name, int status, String key) {
        Proto profile = new Proto().putInt(111, id).putString(112, name);
        String text = statuses.get(key);
        if (text != null && text.length() > 0) {
            profile.putString(113, text);
        }
        return profile.putInt(128, status).putBool(129, false).putBool(134, true);
    }

    /**
     * The place's details (group 90): 94 with 2 the name, when there is one, and 8 the status
     * text the user of the key last sent (type 38), when it sent one.
     */
    private Proto details(String name, String key) {
        Proto details = new Proto();
        if (name.length() > 0) {
            details.putString(2, name);
        }
        String text = statuses.get(key);
        if (text != null && text.length() > 0) {
            details.putString(8, text);
        }
        return new Proto().putMessage(94, details);
    }

    /** 1 status 0, 2 the detail (1 code 0). */
    static Proto status() {
        return new Proto().putInt(1, 0).putMessage(2, new Proto().putInt(1, 0));
    }

    /**
     * Request: 1 version, 2 a message whose 1 carries 3 the platform key the phone holds, and
     * whose repeated 4 carries 1 the cell (1 with 1 lac, 2 cell id, 3 mnc, 4 mcc). Reply: 1 status
     * 0, 2 with 3 the key (the one sent, or one made from the session when none was) and 2 one
     * fix: 1 status 0, 2 (1 the point in tenths of micro-degrees, 3 accuracy in metres, 4 0, which
     * part 001's reader also requires); status 1 when no cell was sent. Part 001's reader takes
     * the fix; part 003's reads only the key.
     */
    private static byte[] cell(Proto request, MapServer.Session session) throws IOException {
        Proto body = request.message(2);
        Proto identity = body == null ? null : body.message(1);
        String key = identity == null ? null : identity.string(3);
        if (key == null || key.length() == 0) {
            key = "standin-" + Long.toHexString(session.id);
        }
        Proto reply = new Proto().putString(3, key);
        Proto report = body == null ? null : body.message(4);
        Proto cell = report == null ? null : report.message(1);
        Proto tower = cell == null ? null : cell.message(1);
        if (tower == null) {
            reply.putMessage(2, new Proto().putInt(1, 1));
        } else {
            int[] at = cellPoint(tower.number(4, 0), tower.number(3, 0), tower.number(1, 0),
                    tower.number(2, 0));
            Proto fix = new Proto()
                    .putMessage(1, new Proto().putInt(1, at[0] * 10L).putInt(2, at[1] * 10L))
                    .putInt(3, CELL_ACCURACY)
                    .putInt(4, 0);
            reply.putMessage(2, new Proto().putInt(1, 0).putMessage(2, fix));
        }
        return new Proto().putInt(1, 0).putMessage(2, reply).framed();
    }

    /** The accuracy the stand-in gives a cell fix, in metres. */
    static final int CELL_ACCURACY = 1500;

    /**
     * Where the stand-in puts a cell (no real cell database here): a plain mapping of mcc, mnc,
     * lac and cell id to a point in micro-degrees, latitude within 60 degrees of the equator,
     * longitude anywhere; the same cell always gives the same point.
     */
    static int[] cellPoint(long mcc, long mnc, long lac, long cell) {
        long h = ((mcc * 1000 + mnc) * 65536 + (lac & 0xffff)) * 268435456L + (cell & 0xfffffff);
        h ^= h >>> 29;
        h *= 0x9e3779b97f4a7c15L;
        h ^= h >>> 32;
        return new int[] {(int) Math.floorMod(h, 120000000L) - 60000000,
            (int) Math.floorMod(h >>> 20, 360000000L) - 180000000};
    }

    /**
     * Request: repeated 1 (1 id, 2 width, 3 height). Reply: the status, then per entry in order a
     * group 3 with 4 a picture of the size asked.
     */
    private static byte[] photos(Proto request) throws IOException {
        Proto reply = status();
        for (Proto entry : request.messages(1)) {
            int id = (int) entry.number(1, 0);
            int width = (int) Math.max(1, Math.min(256, entry.number(2, 16)));
            int height = (int) Math.max(1, Math.min(256, entry.number(3, 16)));
            reply.putGroup(3, new Proto().putBytes(4, Replies.picture(id, width, height)));
        }
        return reply.framed();
    }

    /**
     * Request: 1 the header, 2 a group with the edit (3 text, 4 point, ...) when an edit is sent.
     * Reply: 1 true when an edit was sent (taken); otherwise 1 false and 2 (1 0): nothing to ask.
     */
    private static byte[] placeEdit(Proto request) throws IOException {
        if (request.has(2)) {
            return new Proto().putBool(1, true).framed();
        }
        return new Proto().putBool(1, false).putMessage(2, new Proto().putInt(1, 0)).framed();
    }

    /** The status and 3 (1 the setting last sent, or 1 0; 2 false). */
    private byte[] sharing(MapServer.Session session) {
        byte[] setting = sharing.get(session.id);
        if (setting == null) {
            setting = new Proto().putInt(1, 0).toByteArray();
        }
        return status().putMessage(3, new Proto().putBytes(1, setting).putBool(2, false)).framed();
    }

    /** The status and a group 3 per built-in group: 4 (1 its number). */
    private static byte[] groups() {
        Proto reply = status();
        for (int i = 0; i < BUILT_IN_GROUPS; i++) {
            reply.putGroup(3, new Proto().putMessage(4, new Proto().putInt(1, i)));
        }
        return reply.framed();
    }
}
