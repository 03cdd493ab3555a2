package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Request type 45: posts a text message with a map position (the placemark message: centre,
 * width, height, zoom). When the reply comes, it is handed to the map screen, which records the
 * message as sent.
 */
public final class MessageRequest implements Persistable {

    /** The position the message refers to. */
    public final WireMessage placemark;

    private final String text;
    private final MapScreen screen;
    private int status = -1;

    public MessageRequest(WireMessage placemark, String text, MapScreen screen) {
        this.placemark = placemark;
        this.text = text;
        this.screen = screen;
    }

    public int getTypeId() {
        return 45;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isExclusive() {
        return false;
    }

    public boolean isPersistent() {
        return true;
    }

    /** Reply status: 0 when the server took the message, -1 before the reply. */
    public int getStatus() {
        return status;
    }

    /** Length-prefixed message: 1 text, 2 placemark. */
    public void writeTo(DataOutput out) throws IOException {
        WireMessage message = new WireMessage(Protocol.messageDescriptor);
        if (text != null) {
            message.setString(1, text);
        }
        message.setMessage(2, placemark);
        out.writeInt(message.computeSize());
        message.writeTo((OutputStream) out);
    }

    public boolean readFrom(DataInput in) throws IOException {
        WireMessage reply = Place.readMessage(Protocol.statusSchema, in);
        status = reply.has(1) ? Place.getIntField(reply, 1) : -1;
        if (screen != null) {
            screen.onEvent(this);
        }
        return true;
    }
}
