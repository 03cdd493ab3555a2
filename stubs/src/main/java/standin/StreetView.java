/*
 * Part of the map server stand-in: street view (type 40). A panorama stands at the point asked;
 * its id carries that point ("sv:latitude:longitude"), so a panorama asked for by id is found at
 * the same place again, and its links lead to the panoramas a little to the north and south.
 */
package standin;

import java.io.IOException;

final class StreetView {

    static final String PREFIX = "sv:";
    /** How far apart linked panoramas stand, in micro-degrees of latitude (about 11 m). */
    static final int STEP = 100;
    static final int TILE_SIZE = 256;

    private StreetView() {
    }

    /**
     * Request: 1 a panorama id or 2 a point, 33 a group asking for tiles (36 how many, 37 a group
     * per tile with 39 x and 40 y). Reply: 2 the id, 3 the properties (1 a group: 2 false,
     * 3 width, 4 height, 5 height, 8 the id, 9 zoom levels, 10 the point, 11 the source,
     * 14 zoom level, 15 horizon row; 33 a group: 34 to 36 the projection; 49 a group
     * with a group 52 per link: 53 heading in 1/65536 turns, 54 id, 56 label), 17 the tiles asked
     * (19 zoom 0, a group 22 per tile: 23 x, 24 y, 25 image). An id the stand-in did not make
     * gets a reply without an id: no panorama there.
     */
    static byte[] panorama(Proto request) throws IOException {
        int[] at;
        String asked = request.string(1);
        if (asked != null) {
            at = parse(asked);
            if (at == null) {
                return new Proto().framed();
            }
        } else {
            at = Places.read(request.message(2));
        }
        String id = id(at[0], at[1]);
        Proto data = new Proto()
                .putBool(2, false)
                .putInt(3, 4 * TILE_SIZE)
                .putInt(4, 2 * TILE_SIZE)
                .putString(8, id)
                .putInt(9, 1)
                .putMessage(10, Places.point(at[0], at[1]))
                .putString(11, "stand-in")
                // Part 001 reads the picture's size from 4 and 5, its zoom levels from 14 and
                // its horizon row from 15.
                .putInt(5, 2 * TILE_SIZE)
                .putInt(14, 0)
                .putInt(15, TILE_SIZE);
        Proto links = new Proto()
                .putGroup(52, link(at[0] + STEP, at[1], 0, "North"))
                .putGroup(52, link(at[0] - STEP, at[1], 32768, "South"));
        Proto reply = new Proto()
                .putString(2, id)
                .putMessage(3, new Proto().putGroup(1, data)
                        // The projection: 34 the heading of the picture's left edge, 35 its tilt,
                        // 36 the tilt's heading (part 001 reads them).
                        .putGroup(33, new Proto().putInt(34, 0).putInt(35, 0).putInt(36, 0))
                        .putGroup(49, links));
        Proto tiles = request.message(33);
        if (tiles != null && tiles.has(37)) {
            long limit = tiles.number(36, 0);
            Proto answer = new Proto().putInt(19, 0);
            int count = 0;
            for (Proto window : tiles.messages(37)) {
                if (limit > 0 && count == limit) {
                    break;
                }
                int x = (int) window.number(39, 0);
                int y = (int) window.number(40, 0);
                answer.putGroup(22, new Proto().putInt(23, x).putInt(24, y)
                        .putBytes(25, Replies.image(Replies.PLANE_SATELLITE, x, y, 0, TILE_SIZE)));
                count++;
            }
            reply.putGroup(17, answer);
        }
        return reply.framed();
    }

    private static Proto link(int latitude, int longitude, int heading, String towards) {
        return new Proto()
                .putInt(53, heading)
                .putString(54, id(latitude, longitude))
                .putString(56, towards + " to " + Places.text(latitude, longitude));
    }

    static String id(int latitude, int longitude) {
        return PREFIX + latitude + ":" + longitude;
    }

    /** The point an id of this stand-in names, or null. */
    static int[] parse(String id) {
        if (!id.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = id.substring(PREFIX.length()).split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
