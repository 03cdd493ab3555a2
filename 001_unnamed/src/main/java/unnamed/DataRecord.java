package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Walking directions (classifier type 2, travel mode 2): like driving directions, one leg
 * starting at index 0.
 */
public final class DataRecord extends Directions {

	public DataRecord(InputSource source) {
		super(source);
	}

	public DataRecord(Context context) {
		super(context, null);
	}

	/**
	 * Written length-prefixed, with the walking travel mode as the index.
	 */
	public final void writeTo(DataOutput out) throws IOException {
		WireMessage data = this.encodeWithIndex(2);
		out.writeInt(data.computeSize());
		data.writeTo((OutputStream) out);
	}

	public final int getInitialLegIndex() {
		return 0;
	}

	public final int getMaxLegCount() {
		return 1;
	}

	public WireMessage encodeOptions() {
		return options;
	}
}
