/*
 * Route that holds a single leg of directions. parseDirections decodes it from a ProtoMessage,
 * prepare resets it, and writeTo writes it as a length-prefixed message encoded with version 0.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class DirectionsData extends Route {
    public static DirectionsData parseDirections(ProtoMessage protoMessage, IconCache iconCache) throws IOException {
        DirectionsData directions = new DirectionsData(iconCache);
        if (!directions.decodeFrom(protoMessage)) {
            // A false result from decodeFrom becomes an exception, so parseDirections never
            // returns a partly decoded route.
            throw new IOException("Malformed directions stream.");
        }
        return directions;
    }

    public DirectionsData(IconCache iconCache) {
        super(iconCache);
    }

    public DirectionsData(LayoutHost host) {
        super(host, (IconCache) null);
    }

    /** Makes the route a fresh request: no legs, not finished, nothing changed. */
    public final void prepare() {
        this.status = 0;
        this.legs = null;
        this.legCount = 0;
        this.dirty = false;
    }

    public void writeTo(DataOutput out)
    throws IOException {
        ProtoMessage message = encodeWithVersion(0);
        // A 4-byte size goes ahead of the bytes so a reader can tell where the message ends; the
        // cast needs out to also be an OutputStream.
        out.writeInt(message.getSerializedSize());
        message.writeTo((OutputStream)out);
    }

    @Override
    public final int getInitialLegIndex() {
        return 0;
    }

    @Override
    public final int getMaxLegCount() {
        return 1;
    }

    public final int getDirectionsCount() {
        // The count comes from the current leg's status, not from this route's own status.
        return getCurrentLeg().status;
    }
}
