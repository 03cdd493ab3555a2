/*
 * Part of the map server stand-in: one answer per request type, built from the request.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

final class Replies {

    static final int VERSION_CHECK = 4;
    static final int ERROR_REPORT = 8;
    static final int EVENT_LOG = 10;
    static final int SESSION = 15;
    static final int SESSION_PARAMETERS = 25;
    static final int TILES = 26;
    static final int DIRECTIONS = 28;
    static final int SEARCH = 30;
    static final int RESOURCE = 39;
    static final int STREET_VIEW = 40;
    static final int REVERSE_LOOKUP = 50;

    /**
     * Tile planes: 4 carries traffic data, 3 is the photo layer, the others are drawn maps; but a
     * part that draws its map on plane 2 asks its photos on plane 6 as well (part 001).
     */
    static final int PLANE_TRAFFIC = 4;
    static final int PLANE_SATELLITE = 3;
    static final int PLANE_MAP = 2;
    static final int PLANE_SATELLITE_TOO = 6;

    /** The sessions that asked for tiles of plane 2: their plane 6 is a photo layer. */
    private final java.util.Set<Long> mapOnPlaneTwo = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final AtomicLong sessions = new AtomicLong(System.currentTimeMillis());
    private final Accounts accounts = new Accounts();

    byte[] answer(int type, byte[] payload, MapServer.Session session) throws IOException {
        switch (type) {
            case SESSION:
                return longBytes(sessions.incrementAndGet());
            case VERSION_CHECK:
                // Kind 0: the stand-in knows of no other version; it sends no upgrade or expiry.
                return new byte[] {0};
            case TILES:
                return tiles(payload, mapOnPlaneTwo, session.id);
            case RESOURCE:
                return resource(Proto.unframe(payload));
            case SEARCH:
                Proto search = Proto.unframe(payload);
                if (search.number(1, 0) == Accounts.FRIENDS_SEARCH) {
                    return accounts.friendsList(search, session);
                }
                return Places.search(search);
            case DIRECTIONS:
                return Directions.route(Proto.unframe(payload));
            case REVERSE_LOOKUP:
                return Places.reverse(Proto.unframe(payload));
            case STREET_VIEW:
                return StreetView.panorama(Proto.unframe(payload));
            case Accounts.SYNC:
            case Accounts.CELL:
            case Accounts.FRIENDS:
            case Accounts.PANORAMA_VISITED:
            case Accounts.PHOTOS:
            case Accounts.PLACE_EDIT:
            case Accounts.SHARING_SET:
            case Accounts.SHARING:
            case Accounts.FRIENDS_EDIT:
            case Accounts.INVITES:
            case Accounts.FRIEND_IDS:
            case Accounts.GROUPS:
            case Accounts.GROUPS_SET:
                return accounts.answer(type, payload, session);
            case SESSION_PARAMETERS:
                try {
                    session.user = SignIn.userOf(params(payload).get("Auth"));
                } catch (IOException e) {
                    // Parameters in another form: no user known.
                }
                return new byte[0];
            default:
                // Event logs, error reports and the other acknowledgements:
                // their readers take no payload.
                return new byte[0];
        }
    }

    /** The session parameters: byte count, then per parameter UTF key and UTF value. */
    static java.util.Map<String, String> params(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        for (int n = payload.length == 0 ? 0 : in.readUnsignedByte(); n > 0; n--) {
            params.put(in.readUTF(), in.readUTF());
        }
        return params;
    }

    private static byte[] longBytes(long value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(value);
        return bytes.toByteArray();
    }

    /** Request: short count, short 1, short 128, long 175, then per tile byte plane, int x,
     *  int y, byte zoom. Reply: short status 0, byte 0, short count, then per tile the tile as
     *  asked, short length and the tile's data. A session found asking plane 2 goes into
     *  mapOnPlaneTwo. */
    static byte[] tiles(byte[] payload, java.util.Set<Long> mapOnPlaneTwo, long session)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int count = in.readUnsignedShort();
        in.readShort();
        int size = in.readShort();
        in.readLong();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            int plane = in.readByte();
            int x = in.readInt();
            int y = in.readInt();
            int zoom = in.readUnsignedByte();
            if (plane == PLANE_MAP) {
                mapOnPlaneTwo.add(session);
            }
            boolean photo = plane == PLANE_SATELLITE_TOO && mapOnPlaneTwo.contains(session);
            byte[] data = plane == PLANE_TRAFFIC ? traffic(x, y, zoom, size)
                    : image(photo ? PLANE_SATELLITE : plane, x, y, zoom, size);
            out.writeByte(plane);
            out.writeInt(x);
            out.writeInt(y);
            out.writeByte(zoom);
            out.writeShort(data.length);
            out.write(data);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** A plain tile: a ground colour by plane, a border and the tile's own x, y and zoom. */
    static byte[] image(int plane, int x, int y, int zoom, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        boolean photo = plane == PLANE_SATELLITE;
        g.setColor(photo ? new Color(0x4a5d3a) : new Color(0xf2efe9));
        g.fillRect(0, 0, size, size);
        g.setColor(photo ? new Color(0x6b7f52) : new Color(0xd8d2c4));
        g.drawRect(0, 0, size - 1, size - 1);
        g.setColor(photo ? Color.WHITE : new Color(0x555555));
        g.drawString(x + "," + y, 6, size / 2);
        g.drawString("z" + zoom, 6, size / 2 + 14);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A picture of the size asked, its colour taken from the id (friends' photos). */
    static byte[] picture(int id, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x808080 ^ (id * 0x9e3779b1 & 0x7f7f7f)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Traffic data for a tile: "TRAF", one category with a line of segments across the tile,
     *  their speeds and heading taken from the tile's position. */
    static byte[] traffic(int x, int y, int zoom, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("TRAF");
        out.writeShort(1);
        out.writeUTF("road");
        out.writeUTF(x + "," + y + "," + zoom);
        out.writeBoolean(true);
        int segments = 4;
        out.writeShort(segments);
        for (int i = 0; i < segments; i++) {
            out.writeShort(i * size / segments);
            out.writeShort(size / 2);
            out.writeShort(90);
            out.writeByte((Math.abs(x * 31 + y * 17 + i * 13)) % 70);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Request field 4 is the address; the reply lists one entry: group 1 with the address
     *  (2), status (3), content (6) and type (7). */
    static byte[] resource(Proto request) throws IOException {
        String address = request.string(4);
        if (address == null) {
            address = "";
        }
        Page page = Page.forAddress(address);
        Proto entry = new Proto().putString(2, address).putInt(3, page.status);
        if (page.content != null) {
            entry.putBytes(6, page.content).putString(7, page.type);
        }
        return new Proto().putGroup(1, entry).framed();
    }
}
