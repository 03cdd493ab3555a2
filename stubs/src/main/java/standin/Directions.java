/*
 * Part of the map server stand-in: directions (type 28), a straight route from the start asked
 * to the end asked, in two steps.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

final class Directions {

    /** The speed the stand-in's routes take, in metres a second (50 km/h). */
    static final double SPEED = 50 / 3.6;

    private Directions() {
    }

    /**
     * Request: repeated 2 the waypoints (1 query, 2 point geometry), 5 leg count. Reply: 1 kind
     * 0, 2 mode 0, 5 per endpoint a group (6 0, 7 the waypoint as asked), 8 a group with 9 the
     * leg: 1 metres, 2 seconds, 3 0, 6 summary, 7 a group (8 line geometry: 1 type 2, 3 a group
     * with 6 the points; 9 the start point index of each step, two bytes each), 10 the steps
     * (1 kind, 2 instruction, 3 metres, 14 whether it ends the route), 11 0; 13 units 0. A
     * request without a point at either end gets kind 4 (no route).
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
        if (from == null || to == null) {
            return new Proto().putInt(1, 4).framed();
        }
        String fromName = name(start, from);
        String toName = name(end, to);
        int metres = (int) Math.round(distance(from, to));
        int seconds = (int) Math.round(metres / SPEED);
        int[][] points = {from, {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2}, to};

        Proto polyline = new Proto().putBytes(6, pointBytes(points));
        Proto line = new Proto()
                .putMessage(8, new Proto().putInt(1, 2).putGroup(3, polyline))
                .putBytes(9, new byte[] {0, 0, 0, (byte) (points.length - 1)});
        Proto leg = new Proto()
                .putInt(1, metres)
                .putInt(2, seconds)
                .putInt(3, 0)
                .putString(6, fromName + " to " + toName)
                .putGroup(7, line)
                .putMessage(10, new Proto().putInt(1, 0)
                        .putString(2, "Head " + heading(from, to) + " from " + fromName)
                        .putInt(3, metres)
                        .putBool(14, false))
                .putMessage(10, new Proto().putInt(1, 0)
                        .putString(2, "Arrive at " + toName)
                        .putInt(3, 0)
                        .putBool(14, true))
                .putInt(11, 0);
        Proto reply = new Proto()
                .putInt(1, 0)
                .putInt(2, 0)
                .putGroup(5, endpoint(start, fromName, from))
                .putGroup(5, endpoint(end, toName, to))
                .putGroup(8, new Proto().putMessage(9, leg))
                .putInt(13, 0);
        return reply.framed();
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
