/*
 * Single-leg route like DirectionsData but encoded with version 2, written as a 4-byte size then
 * the message bytes; the cast needs out to also be an OutputStream.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class TrailerMessage extends Route {
    public TrailerMessage(LayoutHost host) {
        super(host, (IconCache) null);
    }
    public TrailerMessage(IconCache iconCache) {
        super(iconCache);
    }

    public void writeTo(DataOutput out) throws IOException {
        ProtoMessage message = encodeWithVersion(2);
        out.writeInt(message.getSerializedSize());
        message.writeTo((OutputStream) out);
    }

    @Override
    public int getInitialLegIndex() {
        return 0;
    }

    public final int getMaxLegCount() {
        return 1;
    }
}
