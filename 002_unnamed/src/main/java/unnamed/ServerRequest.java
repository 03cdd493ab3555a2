package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request the dispatcher (TileMapController) sends to the server. The dispatcher writes its type
 * id, then the payload that write produces; the reply element of the same type is handed to read,
 * on a stream limited to that element.
 */
public interface ServerRequest {
	/** The request type id written before the payload. */
	int getOrder();

	/** True when the request should go out at once rather than wait for the next batch. */
	boolean isReady();

	/** Writes the payload of the request. */
	void write(DataOutput out) throws IOException;

	/** Reads the reply element of this request's type. */
	void read(DataInput in) throws IOException;
}
