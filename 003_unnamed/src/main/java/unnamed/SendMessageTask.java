/*
 * Sends a text with a coordinate through AppState's submit as a length-prefixed protocol message.
 * Built instead from a record and an id, it only sets that record's store index when run.
 * postMessage creates the message form; the reply read back is parsed and dropped.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class SendMessageTask
implements Storable, Runnable {
    private SyncRecord record;
    private int messageId;

    public SendMessageTask(SyncRecord record, int messageId) {
        this.record = record;
        this.messageId = messageId;
    }

    private ProtoMessage message;

    public void run() {
        Updatable store = SyncRecord.getStore(record);
        store.setIndex(messageId);
    }
    
    private SendMessageTask(String messageText, Coordinate coordinate) {
        this.message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1178);
        // The sub-message is fetched, set back on field 1, then given the text in field 2 and the
        // coordinate buffer in field 3.
        ProtoMessage subMessage = this.message.getSubMessage(1);
        message.setMessage(1, subMessage);
        subMessage.setString(2, messageText);
        subMessage.setMessage(3, coordinate.toBuffer());
    }

    public boolean readFrom(DataInput in) {
        // The parsed reply is not kept and success is always reported.
        Place.readNode(MessageDescriptors.DESCRIPTOR_1162, in);
        return true;
    }

    public void writeTo(DataOutput out)
    throws IOException {
        out.writeInt(message.getSerializedSize());
        message.writeTo((OutputStream)out);
    }

    public int getKind() {
        return 45;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public static void postMessage(String messageText, Coordinate coordinate) {
        AppState.getInstance().submit(new SendMessageTask(messageText, coordinate));
    }
}
