/*
 * Builds one request that lists items with their paired numbers, then reads the reply. A reply
 * with status 0 goes to the display thread through a second MessageTask, whose run passes it to
 * the first task's form screen. Any other status is reported through SessionManager.sendStatus,
 * using the request id read from the reply.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class MessageTask implements Runnable, Storable {

	private ProtoMessage protoMessage;

	private MainCanvas mainCanvas;

	private MessageTask parent;

	private FormScreen formScreen;

	private Vector items;

	private LongList list;

	public int getKind() {
		return 59;
	}

	public boolean isActive() {
		return false;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isVisible() {
		return true;
	}

	public final void run() {
		this.parent.formScreen.setRemoteTree( this.protoMessage );
	}

	public MessageTask(final MessageTask parent, final ProtoMessage protoMessage) {
		this.parent = parent;
		this.protoMessage = protoMessage;
	}

	public MessageTask(final MainCanvas mainCanvas, final FormScreen formScreen,
			final Vector items, final LongList list) {
		this.mainCanvas = mainCanvas;
		this.formScreen = formScreen;
		this.items = items;
		this.list = list;
	}

	public void writeTo(final DataOutput dataOutput) throws IOException {
		final ProtoMessage root = new ProtoMessage(
				MessageDescriptors.DESCRIPTOR_1139 );
		// items and list are parallel: entry i of list is written beside item i, so list needs at
		// least items.size() entries.
		for ( int i = 0; i < this.items.size(); ++i ) {
			final ProtoMessage m = (ProtoMessage) this.items.elementAt( i );
			final int fc = (int) this.list.getAt( i );
			final ProtoMessage e = Place.createChildAt( root, 1 );
			e.setMessage( 2, m );
			e.setInt( 3, fc );
		}
		// Writes a four-byte length before the message bytes. The cast that follows requires
		// dataOutput to also be an OutputStream.
		dataOutput.writeInt( root.getSerializedSize() );
		root.writeTo( (OutputStream) dataOutput );
	}

	public boolean readFrom(final DataInput dataInput) {
		final ProtoMessage response = Place.readNode(
				MessageDescriptors.DESCRIPTOR_1134, dataInput );
		final int status = Place.getIntOrDefault( response, 1, -1 );
		final ProtoMessage m = response.getMessage( 2 );
		final int requestId = Place.getIntOrDefault( m, 1, -1 );
		boolean result = false;
		switch ( status ) {
		case 0: {
			// run executes later through callSerially and reads parent.formScreen, so the parent
			// must be a task built with the four-argument constructor.
			this.mainCanvas.runLater( new MessageTask( this, response ) );
			result = true;
			break;
		}
		default: {
			SessionManager.sendStatus( requestId, this.mainCanvas );
			result = true;
			break;
		}
		}
		return result;
	}
}
