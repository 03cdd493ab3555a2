/*
 * Part of the map server stand-in: the replies about the user and friends (types 38, 41, 43, 45,
 * 48, 49, 51 to 54, 58, 59). Most carry a status: 1 status 0 (done), 2 a message with 1 the
 * detail code 0. The sharing setting sent with type 51 is kept per session and given back by
 * type 52.
 */
package standin;

import java.io.IOException;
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
    static final int FRIEND_IDS = 54;
    static final int GROUPS = 58;
    static final int GROUPS_SET = 59;

    /** The groups the parts name themselves (their labels are the parts' own): 0 to 5. */
    static final int BUILT_IN_GROUPS = 6;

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
            default:
                // 38, 43, 45, 53, 54, 59: done, nothing to add (no friends are known here).
                return status().framed();
        }
    }

    /** 1 status 0, 2 the detail (1 code 0). */
    static Proto status() {
        return new Proto().putInt(1, 0).putMessage(2, new Proto().putInt(1, 0));
    }

    /**
     * Request: 1 version, 2 a message whose 1 carries 3 the platform key the phone holds. Reply:
     * 1 status 0, 2 with 3 the key: the one sent, or one made from the session when none was.
     */
    private static byte[] cell(Proto request, MapServer.Session session) throws IOException {
        Proto body = request.message(2);
        Proto identity = body == null ? null : body.message(1);
        String key = identity == null ? null : identity.string(3);
        if (key == null || key.length() == 0) {
            key = "standin-" + Long.toHexString(session.id);
        }
        return new Proto().putInt(1, 0).putMessage(2, new Proto().putString(3, key)).framed();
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
