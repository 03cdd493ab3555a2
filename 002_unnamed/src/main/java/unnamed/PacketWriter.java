package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request whose payload is a ready-made byte block: map view changes (7), error reports (8)
 * and the event-log upload (10). Made with a results panel and a page instead, it is only the
 * task that shows the restored page. ready turns true once the block has been written to the
 * server, done once the reply has arrived; both wake whoever waits on the lock object.
 */
public class PacketWriter implements ServerRequest, Runnable {
	private final int type;
	private final byte[] data;
	/** Send at once instead of with the next batch. */
	private final boolean immediate;
	/** The reply is expected to carry something; without it any reply ends the request. */
	private final boolean expectsReply;
	private final Object lock;

	public volatile boolean ready;
	public volatile boolean done;
	/** The reply element, when one came back. */
	public byte[] reply;

	public PacketWriter(int type, byte[] data, boolean immediate, boolean expectsReply) {
		this(type, data, immediate, expectsReply, null);
	}

	public PacketWriter(int type, byte[] data, boolean immediate, boolean expectsReply, Object lock) {
		this.type = type;
		this.data = data;
		this.immediate = immediate;
		this.expectsReply = expectsReply;
		this.lock = lock;
	}

	/** The results panel and the saved page it shows again when this runs, or null. */
	private SearchResultsPanel panel;
	private PageFactory page;

	/** Shows a restored search page in the results panel when run (no request of its own). */
	public PacketWriter(SearchResultsPanel panel, PageFactory page) {
		this(0, new byte[0], false, false, null);
		this.panel = panel;
		this.page = page;
	}

	public void run() {
		panel.pushPage(page);
		panel.getInnerX();
		panel.showPage(page, false);
	}

	public int getOrder() {
		return type;
	}

	public boolean isReady() {
		return immediate;
	}

	public void write(DataOutput out) throws IOException {
		out.write(data);
		ready = true;
		if (!expectsReply) {
			done = true;
		}
		wake();
	}

	public void read(DataInput in) throws IOException {
		// The reply element is handed over limited to its own length.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try {
			while (true) {
				bytes.write(in.readUnsignedByte());
			}
		} catch (java.io.EOFException end) {
			reply = bytes.toByteArray();
		}
		done = true;
		wake();
	}

	private void wake() {
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}
