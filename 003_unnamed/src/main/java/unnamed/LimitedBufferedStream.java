/*
 * Reads at most a fixed number of bytes from another stream through a buffer of up to 4096 bytes.
 * Both read methods go through fill, which refills the buffer only once it is used up and never
 * asks for more than remains under the limit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedBufferedStream extends InputStream {

	private int count;

	private int remaining;

	private InputStream source;

	private int pos;

	private byte[] buffer;

	
	public final int read(byte[] dest, int offset, int length) throws IOException {

		if (fill()) {
			// Returns only what is already buffered, so a call can yield fewer bytes than asked.
			int n = Math.min(length, count - pos);
			System.arraycopy(buffer, pos, dest, offset, n);
			pos += n;
			remaining -= n;
			return n;
		}

		return -1;

	}

	
	public final int read() throws IOException {

		if (fill()) {
			remaining--;
			return buffer[pos++] & 0xff;
		}

		return -1;

	}

	
	private boolean fill() throws IOException {

		if (remaining > 0) {

			if (pos >= count) {
				count = source.read(buffer, 0, Math.min(remaining,
						buffer.length));

				// An end or empty read from the source zeroes all counters, so every later read
				// returns -1 without touching the source.
				if (count <= 0) {
					count = pos = 0;
					remaining = 0;
					return false;
				}

				pos = 0;
			}

			return true;
		}

		return false;

	}

	
	public LimitedBufferedStream(InputStream input, int limit) {

		source = input;

		remaining = limit;

		buffer = new byte[Math.min(limit, 4096)];

	}

	
	public final int available() {
		// Counts only the bytes already buffered, not those still under the limit.
		return count - pos;
	}

}
