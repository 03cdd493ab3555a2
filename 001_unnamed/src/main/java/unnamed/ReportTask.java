package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Location report (type 32, like the report with a fix) queued while the detected location is
 * not shared: it carries no location, only the time of the report, so the server learns that
 * the client is still there without learning where.
 */
public final class ReportTask implements Persistable {

    private final LocationReporter reporter;
    private final GameCanvas canvas;
    private final boolean showStatus;

    public ReportTask(LocationReporter reporter, GameCanvas canvas, boolean showStatus) {
        this.reporter = reporter;
        this.canvas = canvas;
        this.showStatus = showStatus;
    }

    public int getTypeId() {
        return 32;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isExclusive() {
        return showStatus;
    }

    public boolean isPersistent() {
        return true;
    }

    /** Length-prefixed message with only field 5, the time of the report in ms. */
    public void writeTo(DataOutput out) throws IOException {
        WireMessage message = new WireMessage(Protocol.COORDINATE);
        message.setLong(5, System.currentTimeMillis());
        out.writeInt(message.computeSize());
        message.writeTo((OutputStream) out);
    }

    /**
     * Field 1 is the result; a refusal hands the nested status in field 2 to the sign-in
     * handling. Field 3, when asked for, goes to the reporter's status line.
     */
    public boolean readFrom(DataInput in) throws IOException {
        WireMessage reply = Place.readMessage(Protocol.COORDINATE, in);
        int result = Place.getIntOrDefault(reply, 1, -1);
        if (result != 0) {
            AuthState.handleAuthResult(Place.getIntOrDefault(reply.getMessage(2), 1, -1), canvas);
        } else if (showStatus && reply.has(3)) {
            reporter.setTargetUrl(reply.getString(3), 2);
        }
        return true;
    }
}
