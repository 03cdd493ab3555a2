package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request that goes to the server through the dispatcher (MapTileManager.submit): it names its
 * type, writes its payload and reads the reply element of that type.
 */
public interface Persistable {

    /** Type id written before the payload; the reply element with this id comes back to it. */
    int getTypeId();

    /** True when adding the request should start a send at once instead of waiting for others. */
    boolean isEnabled();

    /** True when the user waits on the reply, so the send loop does not hold it back. */
    boolean isExclusive();

    /** True when the request stays queued and is sent again after a failed send. */
    boolean isPersistent();

    /** Writes the payload of this request. */
    void writeTo(DataOutput out) throws IOException;

    /** Reads the reply payload; false when the reply was not usable. */
    boolean readFrom(DataInput in) throws IOException;
}
