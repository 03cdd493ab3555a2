/*
 * Part of the map server stand-in: directions (type 28), a straight route from the start asked
 * to the end asked, in two steps, in the travel mode asked (0 driving, 1 transit, 2 walking).
 * A transit route is one ride through the midpoint, its stop times counted from the date and
 * time asked (or now) at the stand-in's transit speed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

final class Directions {

    /** The speed the stand-in's routes take, in metres a second (50 km/h). */
    static final double SPEED = 50 / 3.6;
    /** Transit and walking speeds, in metres a second (25 and 5 km/h). */
    static final double TRANSIT_SPEED = 25 / 3.6;
    static final double WALKING_SPEED = 5 / 3.6;

    static final int TRANSIT = 1;
    static final int WALKING = 2;
    /** Request field 4 (with a date in 3): 2 is arrive by, the others leave at the time. */
    static final int ARRIVE_BY = 2;

    private Directions() {
    }

    /**
     * Request: 1 travel mode, repeated 2 the waypoints (1 query, 2 point geometry), 3 the date
     * (1 seconds, 2 zone offset in minutes, zigzag) and 4 depart or arrive (transit), 5 leg count.
     * Reply: 1 kind 0, 2 the mode asked, 5 per endpoint a group (6 0, 7 the waypoint as asked), 8
     * a group with 9 the leg: 1 metres, 2 seconds, 3 0, 6 summary, 7 a group (8 line geometry:
     * 1 type 2, 3 a group with 6 the points; 9 the start point index of each step, two bytes
     * each), 10 the steps (1 kind, 2 instruction, 3 metres, 14 whether it ends the route, 100 the
     * street view panorama at the step's point), 11 0;
     * 13 units 0. An end given by its name only stands in the view asked (9), or else near the
     * other end (see found); an end with neither gets kind 4 (no route). Mode 1 is answered by
     * transit. An end named as a web address (from "www."), typed or a place found by that name,
     * is a place with that page: the reply has 16 its link (1 the name, 3 its first word as the
     * address), the arrival step 17 the link's index (0), and the leg comes without step offsets
     * (9), the leg that part 002 offers a route's links for.
     */
    static byte[] route(Proto request) throws IOException {
        List<Proto> waypoints = request.messages(2);
        if (waypoints.size() < 2) {
            return new Proto().putInt(1, 4).framed();
        }
        Proto start = waypoints.get(0);
        Proto end = waypoints.get(waypoints.size() - 1);
        int[] from = Places.readGeometry(start.message(2));
        int[] to = Places.readGeometry(end.message(2));
        boolean linked = String.valueOf(end.string(1)).startsWith("www.");
        // An end given by its name only stands in the view asked (9: 1 centre), as a search
        // finds it: a start at the centre, an end a hundredth of a degree north of it.
        Proto view = from != null && to != null ? null : request.message(9);
        if (view != null && view.message(1) != null) {
            int[] centre = Places.read(view.message(1));
            from = from == null && start.string(1) != null ? centre : from;
            to = to == null && end.string(1) != null ? new int[] {centre[0] + 10000, centre[1]} : to;
        }
        if (from == null) {
            from = found(start.string(1), to == null ? new int[2] : to);
        }
        if (to == null) {
            to = found(end.string(1), from);
        }
        if (from == null || to == null) {
            return new Proto().putInt(1, 4).framed();
        }
        String fromName = name(start, from);
        String toName = name(end, to);
        int mode = (int) request.number(1, 0);
        int metres = (int) Math.round(distance(from, to));
        int seconds = (int) Math.round(metres / (mode == WALKING ? WALKING_SPEED : SPEED));
        int[][] points = {from, {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2}, to};
        if (mode == TRANSIT) {
            return transit(request, start, end, fromName, toName, points, metres).framed();
        }

        Proto polyline = new Proto().putBytes(6, pointBytes(points));
        Proto line = new Proto()
                .putMessage(8, new Proto().putInt(1, 2).putGroup(3, polyline));
        if (!linked) {
            line.putBytes(9, new byte[] {0, 0, 0, (byte) (points.length - 1)});
        }
        Proto arrival = new Proto().putInt(1, 0)
                .putString(2, "Arrive at " + toName)
                .putInt(3, 0)
                .putBool(14, true)
                .putString(100, StreetView.id(to[0], to[1]));
        if (linked) {
            arrival.putInt(17, 0);
        }
        Proto leg = new Proto()
                .putInt(1, metres)
                .putInt(2, seconds)
                .putInt(3, 0)
                .putString(6, fromName + " to " + toName)
                .putGroup(7, line)
                .putMessage(10, new Proto().putInt(1, 0)
                        .putString(2, "Head " + heading(from, to) + " from " + fromName)
                        .putInt(3, metres)
                        .putBool(14, false)
                        .putString(100, StreetView.id(from[0], from[1])))
                .putMessage(10, arrival)
                .putInt(11, 0);
        Proto reply = new Proto()
                .putInt(1, 0)
                .putInt(2, mode)
                .putGroup(5, endpoint(start, fromName, from))
                .putGroup(5, endpoint(end, toName, to))
                .putGroup(8, new Proto().putMessage(9, leg))
                .putInt(13, 0);
        if (linked) {
            reply.putMessage(16, new Proto().putString(1, toName).putString(3, toName.split("[, ]")[0]));
        }
        return reply.framed();
    }

    /**
     * Mode 1: as route, with 2 mode 1 and 3 and 4 echoed when asked; the leg has 4 departure and
     * 5 arrival time and three steps (board, pass the midpoint, get off), each with 8 its time
     * (1 seconds, 2 zone offset) and 12 an icon key (zigzag; the part's reader needs a non-zero
     * key on every step but the last). Leaving at the time asked, or arriving by it.
     */
    private static Proto transit(Proto request, Proto start, Proto end, String fromName,
            String toName, int[][] points, int metres) throws IOException {
        int seconds = (int) Math.round(metres / TRANSIT_SPEED);
        Proto date = request.message(3);
        long when = date == null ? System.currentTimeMillis() / 1000 : date.number(1, 0);
        long offset = date == null ? 0 : date.number(2, 0);
        long depart = request.number(4, 0) == ARRIVE_BY && date != null ? when - seconds : when;
        String line = "Line " + (1 + Math.abs((fromName + toName).hashCode()) % 99);
        Proto polyline = new Proto().putBytes(6, pointBytes(points));
        Proto shape = new Proto()
                .putMessage(8, new Proto().putInt(1, 2).putGroup(3, polyline))
                .putBytes(9, new byte[] {0, 0, 0, 1, 0, 2});
        Proto leg = new Proto()
                .putInt(1, metres)
                .putInt(2, seconds)
                .putInt(3, 0)
                .putMessage(4, time(depart, offset))
                .putMessage(5, time(depart + seconds, offset))
                .putString(6, line + ", " + fromName + " to " + toName)
                .putGroup(7, shape)
                .putMessage(10, stop(1, "Board " + line + " at " + fromName, line, metres / 2,
                        time(depart, offset), 1))
                .putMessage(10, stop(1, "Pass " + Places.text(points[1][0], points[1][1]), line,
                        metres - metres / 2, time(depart + seconds / 2, offset), 1))
                .putMessage(10, stop(0, "Get off at " + toName, line, 0,
                        time(depart + seconds, offset), 0).putBool(14, true))
                .putInt(11, 0);
        Proto reply = new Proto().putInt(1, 0).putInt(2, TRANSIT);
        if (date != null) {
            reply.putMessage(3, time(when, offset)).putInt(4, request.number(4, 0));
        }
        return reply
                .putGroup(5, endpoint(start, fromName, points[0]))
                .putGroup(5, endpoint(end, toName, points[2]))
                .putGroup(8, new Proto().putMessage(9, leg))
                .putInt(13, 0);
    }

    /** A transit step: 1 kind, 2 name, 3 metres, 6 value (the line), 8 time, 12 icon key. */
    private static Proto stop(int kind, String name, String line, int metres, Proto time,
            long key) {
        return new Proto().putInt(1, kind).putString(2, name).putInt(3, metres)
                .putString(6, line).putMessage(8, time).putInt(12, key << 1);
    }

    /** A time: 1 seconds, 2 the zone offset in minutes as sent (zigzag). */
    private static Proto time(long seconds, long zigzagOffset) {
        return new Proto().putInt(1, seconds).putInt(2, zigzagOffset);
    }

    /**
     * Where the stand-in finds a place typed (it looks nothing up): a point made from the query by
     * a plain mapping, 0.001 to 0.01 degrees north and east of near (the other end, or 0, 0 when
     * both are typed); the same query near the same point is always found at the same place. Null
     * without a query or a point to be near.
     */
    static int[] found(String query, int[] near) {
        if (query == null || query.length() == 0 || near == null) {
            return null;
        }
        int h = query.hashCode();
        return new int[] {near[0] + 1000 + Math.floorMod(h, 9000),
            near[1] + 1000 + Math.floorMod(h >>> 16, 9000)};
    }

    private static String name(Proto waypoint, int[] at) {
        String query = waypoint.string(1);
        return query != null && query.length() > 0 ? query : Places.text(at[0], at[1]);
    }

    /** An endpoint as the route has it: 6 0 (no alternatives), 7 the waypoint with its point. */
    private static Proto endpoint(Proto asked, String name, int[] at) {
        Proto waypoint = new Proto()
                .putString(1, name)
                .putMessage(2, Places.geometry(at[0], at[1]));
        String fingerprint = asked.string(3);
        if (fingerprint != null) {
            waypoint.putString(3, fingerprint);
        }
        return new Proto().putInt(6, 0).putMessage(7, waypoint);
    }

    /** Points as the part reads them: short count, then int latitude and int longitude each. */
    private static byte[] pointBytes(int[][] points) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(points.length);
        for (int[] point : points) {
            out.writeInt(point[0]);
            out.writeInt(point[1]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Great-circle distance in metres. */
    static double distance(int[] a, int[] b) {
        double lat1 = Math.toRadians(a[0] / 1e6);
        double lat2 = Math.toRadians(b[0] / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((b[1] - a[1]) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String heading(int[] from, int[] to) {
        double north = to[0] - from[0];
        double east = (to[1] - from[1]) * Math.cos(Math.toRadians(from[0] / 1e6));
        if (north == 0 && east == 0) {
            return "on";
        }
        String[] names = {
            "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        double angle = Math.toDegrees(Math.atan2(east, north));
        return names[(int) Math.round((angle + 360) / 45) % 8];
    }
}
