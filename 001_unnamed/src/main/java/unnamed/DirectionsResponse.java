/*
 * Directions with a single leg at index 0, read from a wire message and written out as a
 * length-prefixed message. parse throws IOException when decode rejects the message.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class DirectionsResponse extends Directions {
	
	public static DirectionsResponse parse(WireMessage message, InputSource source) throws IOException {
		DirectionsResponse response = new DirectionsResponse(source);
		if (!(response.decode(message))) {
			throw new IOException("Malformed directions stream.");
		}
		return response;
	}
	
	public DirectionsResponse(InputSource source) {
		super(source);
	}
	
	public DirectionsResponse(Context context) {
		super(context, null);
	}
	
	public final void writeTo(DataOutput out) throws IOException {
		WireMessage data = this.encodeWithIndex(0);
		// The size prefix tells a reader how many bytes the message body takes.
		out.writeInt(data.computeSize());
		// The cast requires out to also be an OutputStream, as a DataOutputStream is.
		data.writeTo((OutputStream) out);
	}

	public final int getDistance() {
		return getCurrentLeg().distance;
	}
	
	public final int getInitialLegIndex() {
		return 0;
	}

	public final int getMaxLegCount() {
		return 1;
	}

	public WireMessage encodeOptions() {
		return null;
	}

}
