package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP reply, read at most once: hasBody tells whether any bytes came,
 * readBody returns them all.
 */
public class BodyReader {
	private InputStream in;
	private byte[] body;
	private boolean read;

	public BodyReader(InputStream in) {
		this.in = in;
	}

	private void load() {
		if (!read) {
			read = true;
			try {
				body = Checker.readAllBytes(in);
			} catch (IOException e) {
				EventLog.logError("HttpRequest", e);
				body = null;
			}
			in = null;
		}
	}

	public boolean hasBody() {
		load();
		return body != null && body.length > 0;
	}

	public byte[] readBody() {
		load();
		return body;
	}
}
