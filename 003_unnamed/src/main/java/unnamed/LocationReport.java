package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The location report request: one fix with its source name and error radius, sent while
 * location sharing is on.
 */
public final class LocationReport implements Storable {

  private final Coordinate location;
  private final String sourceName;
  private final int errorRadius;
  private final boolean forceSend;
  private final boolean checkTextbox;
  private final boolean fromCallback;
  private final LocationReporter reporter;
  private final MainCanvas canvas;
  private final LocationReporter child;
  private boolean sent;

  public LocationReport(Coordinate location, String sourceName, int errorRadius, boolean forceSend,
      boolean checkTextbox, boolean fromCallback, LocationReporter reporter, MainCanvas canvas,
      LocationReporter child) {
    this.location = location;
    this.sourceName = sourceName;
    this.errorRadius = errorRadius;
    this.forceSend = forceSend;
    this.checkTextbox = checkTextbox;
    this.fromCallback = fromCallback;
    this.reporter = reporter;
    this.canvas = canvas;
    this.child = child;
  }

  public int getKind() {
    return 52;
  }

  /** Shown to the user when the report came from the location text box. */
  public boolean isVisible() {
    return checkTextbox;
  }

  public boolean isEnabled() {
    return forceSend;
  }

  public boolean isActive() {
    return sent;
  }

  /**
   * Length-prefixed message (schema DESCRIPTOR_1192): 1 location geometry, 2 error radius,
   * 3 source name, 4 forced, 5 time of sending, 6 sent from a provider callback.
   */
  public void writeTo(DataOutput out) throws IOException {
    ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1192);
    if (location != null) {
      message.setMessage(1, FixedVector.encodeLocation(location));
    }
    message.setInt(2, errorRadius);
    if (sourceName != null) {
      message.setString(3, sourceName);
    }
    message.setBool(4, forceSend);
    message.setLong(5, System.currentTimeMillis());
    message.setBool(6, fromCallback);
    byte[] body = message.toByteArray();
    out.writeInt(body.length);
    out.write(body);
    sent = true;
  }

  /**
   * Status 0 hands field 3 to the follow-up handling for the sending reporter; any other status
   * goes to the session manager.
   */
  public boolean readFrom(DataInput in) throws IOException {
    ProtoMessage message = Place.readNode(MessageDescriptors.DESCRIPTOR_1194, in);
    int status = message.hasField(1) ? message.getInt(1) : -1;
    if (status == 0) {
      if (message.hasField(3)) {
        // The sending reporter follows the server's sharing command (it has the friends panel).
        LocationCommandHandler.sendLocationRequest(message, canvas, reporter);
      }
      return true;
    }
    ProtoMessage statusMessage = message.getMessage(2);
    int errorCode = statusMessage != null && statusMessage.hasField(1) ? statusMessage.getInt(1) : -1;
    SessionManager.sendStatus(errorCode, canvas);
    return true;
  }
}
