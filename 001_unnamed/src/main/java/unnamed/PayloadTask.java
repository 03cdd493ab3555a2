/*
 * A task of type 43 that sends an empty message in the payload write format and keeps the parsed
 * reply in message. When run, it copies the reporter's current location and age into the session,
 * stamps the current time, and polls the session unless the chat panel's helper reports the
 * extended type. Its layout getters all return 0 and it reports priority 2 at every zoom level.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class PayloadTask implements PathItem, Persistable, Runnable {

    private PlayerSession session;
    private LocationReporter reporter;
    public WireMessage message;

    public int getOpcode() {
        return 43;
    }

    public int getBorder() {
        return 0;
    }

    public int getMaxWidth() {
        return 0;
    }

    public int getMinWidth() {
        return 0;
    }

    public int getMaxHeight() {
        return 0;
    }

    public int getMinHeight() {
        return 0;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public final boolean isVisible() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public final boolean isInteractive() {
        return true;
    }

    public Coordinate getChild() {
        return null;
    }

    public final int getPriority(ZoomLevel level) {
        return 2;
    }

    public boolean readResponse(DataInput dataInput) throws IOException {
        // Replaces message with the parsed reply and returns true; any IOException from parsing
        // propagates.
        this.message = Place.readMessage(Protocol.PAYLOAD_READ_FORMAT, dataInput);
        return true;
    }

    /**
     * Writes a fresh message's computed size as an int, then the message itself; the cast requires
     * dataOutput to also be an OutputStream, or it throws ClassCastException.
     */
    public void writeTo(DataOutput dataOutput) throws IOException {
        final WireMessage wireMessage = new WireMessage(Protocol.PAYLOAD_WRITE_FORMAT);
        dataOutput.writeInt(wireMessage.computeSize());
        wireMessage.writeTo((OutputStream)dataOutput);
    }

    public PayloadTask(PlayerSession session, LocationReporter locationReporter) {
        this.session = session;
        this.reporter = locationReporter;
    }

    public PayloadTask(boolean b) {
    }

    public PayloadTask() {
    }

    /**
     * Needs the session/reporter constructor; the other two constructors leave session and
     * reporter null.
     */
    public void run() {
        PlayerSession.setLocation(this.session, this.reporter.getCurrentLocation());
        PlayerSession.setExpiry(this.session, this.reporter.getCurrentAge());
        PlayerSession.setTtl(this.session, System.currentTimeMillis());
        if (!ChatListPanel.getHelper(PlayerSession.getChatPanel(this.session)).isExtendedType()) {
            this.session.poll();
        }
    }

    public int getTypeId() {
        return getOpcode();
    }

    public boolean isExclusive() {
        return isHidden();
    }

    public boolean isPersistent() {
        return isLocked();
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }
}
