/*
 * Part of the map server stand-in: search (type 30) and the reverse lookup of a point (type 50).
 * Points are micro-degrees: a message with 1 latitude and 2 longitude.
 */
package standin;

import java.io.IOException;
import java.util.Locale;

final class Places {

    private Places() {
    }

    /** A point message: 1 latitude, 2 longitude. */
    static Proto point(int latitude, int longitude) {
        return new Proto().putInt(1, latitude).putInt(2, longitude);
    }

    /** A point geometry: 1 type 1, 2 the point. */
    static Proto geometry(int latitude, int longitude) {
        return new Proto().putInt(1, 1).putMessage(2, point(latitude, longitude));
    }

    /** The latitude and longitude of a point message; 0, 0 when there is none. */
    static int[] read(Proto point) {
        if (point == null) {
            return new int[] {0, 0};
        }
        return new int[] {(int) point.number(1, 0), (int) point.number(2, 0)};
    }

    /** The point of a point geometry (1 type, 2 point), or null. */
    static int[] readGeometry(Proto geometry) throws IOException {
        Proto point = geometry == null ? null : geometry.message(2);
        return point == null ? null : read(point);
    }

    static String degrees(int microDegrees) {
        return String.format(Locale.ROOT, "%.5f", microDegrees / 1e6);
    }

    static String text(int latitude, int longitude) {
        return degrees(latitude) + ", " + degrees(longitude);
    }

    /**
     * Request: 1 version, 2 query, 3 viewport (1 centre, 2 width, 3 height, 4 precision),
     * 4 offset, 5 count. Reply: 1 kind 0, 2 the query as the title of the result (what modify
     * search sends again), 3 the query, 7 the viewport asked, 8 one place named by
     * the query at the viewport's centre (first page only), its group 18 holding 19 that name
     * (what the parts mail and text the place by), 11 offset, 13 total 1. The place's
     * group 70 carries 71 a phone number made from the query (part 003 reads the number only
     * there, and so shows the place as a sponsored one), 72 and 73 the title and address of its
     * web page; the place's own 11 is the same phone number (the parts read 11 as a phone) and
     * 117 the panorama standing at it (see StreetView). A query that ends in "*" and a count
     * (as "cafe*25") finds that many places, named by the rest of the query and numbered from
     * 1 (in 2 and in 18/19), a hundredth of a degree apart going north from the centre: each
     * page asked (4 offset, 5 count) holds its share of them, 7 is centred on the page's first
     * place (where the parts choose the place to select), and 13 is the count; with more than
     * one page, 10 offers one refinement: the same name with the first page's count. Each place
     * has a KML file (see place): the parts load it as a search (query the file's link),
     * answered as any other.
     */
    static byte[] search(Proto request) throws IOException {
        String query = request.string(2);
        if (query == null) {
            query = "";
        }
        Proto viewport = request.message(3);
        int[] centre = read(viewport == null ? null : viewport.message(1));
        long width = viewport == null ? 0 : viewport.number(2, 0);
        long height = viewport == null ? 0 : viewport.number(3, 0);
        long offset = request.number(4, 0);
        int star = query.lastIndexOf('*');
        boolean counted = star > 0 && query.substring(star + 1).matches("[0-9]{1,3}");
        Proto reply = new Proto()
                .putInt(1, 0)
                .putString(2, query)
                .putString(3, query)
                .putMessage(7, new Proto().putMessage(1, point(centre[0]
                        + (counted ? (int) offset * 10000 : 0), centre[1]))
                        .putInt(2, width).putInt(3, height));
        if (counted) {
            String name = query.substring(0, star);
            int total = Integer.parseInt(query.substring(star + 1));
            long count = request.number(5, 10);
            for (long n = offset; n < Math.min(offset + count, total); n++) {
                String title = name + " " + (n + 1);
                reply.putMessage(8, place(title, query, centre[0] + (int) n * 10000, centre[1])
                        .putGroup(18, new Proto().putString(19, title)));
            }
            if (total > count) {
                reply.putString(10, name + "*" + count);
            }
            return reply.putInt(11, offset).putInt(13, total).framed();
        }
        if (offset == 0) {
            String where = text(centre[0], centre[1]);
            String title = query.length() > 0 ? query : where;
            reply.putMessage(8, place(title, query, centre[0], centre[1])
                    .putGroup(18, new Proto().putString(19, title)));
        }
        reply.putInt(11, offset).putInt(13, 1);
        return reply.framed();
    }

    /**
     * A found place: 1 kind 0, 2 title, 3 point, 4 address lines, 11 phone, 70 phone and web
     * page, 117 panorama, 22, and 90 its KML file: a group holding 94 with 8 the file's link (what
     * the page's KML item loads): found by a KML file's link (a query ending in ".kml"), it is one
     * of that file's places, with 2 the file's name; else a file made from the query.
     */
    private static Proto place(String title, String query, int latitude, int longitude) {
        String where = text(latitude, longitude);
        Proto place = new Proto()
                .putInt(1, 0)
                .putString(2, title)
                .putMessage(3, geometry(latitude, longitude))
                .putString(4, title)
                .putString(4, where)
                .putString(11, phone(query))
                .putGroup(70, new Proto().putString(71, phone(query))
                        .putString(72, title + " on the web")
                        .putString(73, "http://places.example/" + Math.floorMod(title.hashCode(), 100000)))
                .putString(117, StreetView.id(latitude, longitude))
                .putBool(22, true);
        boolean kml = query.endsWith(".kml");
        Proto file = new Proto().putString(8, kml ? query
                : "http://places.example/" + Math.floorMod(query.hashCode(), 100000) + ".kml");
        if (kml) {
            file.putString(2, query.substring(query.lastIndexOf('/') + 1, query.length() - 4));
        }
        place.putGroup(90, new Proto().putMessage(94, file));
        return place;
    }

    /** A phone number for a query: +1 555 and seven digits from the query's hash. */
    static String phone(String query) {
        int digits = Math.floorMod(query.hashCode(), 10000000);
        return String.format(Locale.ROOT, "+1 555 %03d %04d", digits / 10000, digits % 10000);
    }

    /**
     * Request: 1 point geometry, 3 area. Reply: 1 kind 0, 2 one entry: 1 (1 kind 0) and the
     * repeated 2 with the address line and a second line, both made from the point.
     */
    static byte[] reverse(Proto request) throws IOException {
        int[] at = readGeometry(request.message(1));
        if (at == null) {
            Proto area = request.message(3);
            at = read(area == null ? null : area.message(1));
        }
        String line = text(at[0], at[1]);
        String detail = hemisphere(at[0], 'N', 'S') + " " + hemisphere(at[1], 'E', 'W');
        Proto entry = new Proto()
                .putMessage(1, new Proto().putInt(1, 0))
                .putString(2, line)
                .putString(2, detail);
        return new Proto().putInt(1, 0).putMessage(2, entry).framed();
    }

    private static String hemisphere(int microDegrees, char positive, char negative) {
        char side = microDegrees < 0 ? negative : positive;
        return degrees(Math.abs(microDegrees)) + "\u00b0" + side;
    }
}
